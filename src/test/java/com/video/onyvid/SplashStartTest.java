/*
 * Starts SplashActivity under Robolectric over a media store seeded in each test, then checks the
 * screen it opens and the static lists it fills in AndroidUtils. A plain start with storage
 * permission creates the app folder and database and opens the main screen with the video list;
 * without permission it asks and stays. A VIEW intent opens the player for a video or an
 * unresolved content Uri, and the music screen for a song listed in the audio table. Background
 * work is waited for by polling rather than by one fixed wait.
 */
package com.video.onyvid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.video.onyvid.database.HiddenVideoDao;
import com.video.onyvid.model.VideoItem;
import com.video.onyvid.util.AndroidUtils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.*;
import java.util.*;
import java.util.concurrent.TimeUnit;

/** Start-up and opening a file from another app, from SplashActivity. */
@RunWith(RobolectricTestRunner.class)
public class SplashStartTest {
    private Application app;
    private Activity splash;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FakeMediaStore.install();
        // These static fields outlive a test in the same process, so they are reset to let each
        // test see only its own scan.
        AndroidUtils.playlist = new ArrayList<>();
        AndroidUtils.openedFromOtherApp = 0;
    }

    /** Starts the splash and returns what it opens within a few seconds, or null. */
    private Intent start(Intent intent) throws Exception {
        splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // Each round advances the looper 100 ms and sleeps 30 ms of wall time so background
        // threads can post; 200 rounds give up to 20 s of looper time before giving up with null.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(30);
        }
        return null;
    }

    static String file(String name) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // 2,048 zero bytes, so the file exists and is not empty.
            out.write(new byte[2048]);
        }
        return f.getAbsolutePath();
    }

    static String video(String name, String bucket, long taken) throws Exception {
        String path = file(name);
        ContentValues v = new ContentValues();
        v.put(MediaStore.Video.Media.DATA, path);
        v.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, bucket);
        v.put(MediaStore.Video.Media.DURATION, 61000);
        v.put(MediaStore.Video.Media.WIDTH, 640);
        v.put(MediaStore.Video.Media.HEIGHT, 360);
        v.put(MediaStore.Video.Media.DATE_TAKEN, taken);
        // The row's DATA points at the real file just written.
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
        return path;
    }

    private void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void startupPreparesStorageAndOpensMainWithVideosNewestFirstLessHidden() throws Exception {
        grant();
        // Taken at 1,000, 3,000 and 2,000; newest first with the hidden one left out gives newer
        // then older.
        String older = video("Movies/older.mp4", "Movies", 1000);
        String newer = video("Camera/newer.mp4", "Camera", 3000);
        String hidden = video("Movies/secret.mp4", "Movies", 2000);
        // Marked hidden before the splash starts.
        new HiddenVideoDao(app).insert(hidden);

        Intent next = start(new Intent(app, SplashActivity.class));

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The database is made in the app folder on external storage, and DATABASE_NAME holds its
        // absolute path.
        File db = new File(Environment.getExternalStorageDirectory(), "OnyVid/playlist_audio.db");
        assertTrue(db.isFile());
        assertEquals(db.getAbsolutePath(), AndroidUtils.DATABASE_NAME);
        List<String> paths = new ArrayList<>();
        for (VideoItem item : AndroidUtils.playlist) paths.add(item.path);
        assertEquals(List.of(newer, older), paths);
        assertEquals("newer.mp4", AndroidUtils.playlist.get(0).fileName);
    }

    @Test
    public void withoutPermissionTheSplashStays() throws Exception {
        video("Movies/a.mp4", "Movies", 1000);
        // Without permission the first intent started is the system permission request.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", start(new Intent(app, SplashActivity.class)).getAction());
        // -1 is PERMISSION_DENIED, so the splash neither moves on nor makes its folder.
        splash.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "OnyVid").exists());
    }

    @Test
    public void aViewIntentOpensThePlayerOrForAudioMusic() throws Exception {
        grant();
        String clip = file("Download/clip.mkv");
        Intent next = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(clip)), app, SplashActivity.class));
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        // A file Uri is handed on as its path, and the flag marks the player as opened from
        // another app.
        assertEquals(clip, next.getStringExtra("file"));
        assertEquals(1, AndroidUtils.openedFromOtherApp);

        // A content Uri the media store can't resolve, with no extension, is handed on as it is.
        String raw = "content://media/external/video/media/42";
        next = start(new Intent(Intent.ACTION_VIEW, Uri.parse(raw), app, SplashActivity.class));
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(raw, next.getStringExtra("file"));

        String song = file("Music/song.mp3");
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.DATA, song);
        v.put(MediaStore.Audio.Media.ARTIST, "Band");
        // The song is listed in the audio table with an artist.
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);

        next = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(song)), app, SplashActivity.class));
        assertEquals(MusicActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(song, next.getStringExtra("file"));
        // The music screen gets a one-item list built from the audio row, and folderItems refers
        // to that same list object.
        assertEquals(1, AndroidUtils.folderList.size());
        assertEquals("song.mp3", AndroidUtils.folderList.get(0).title);
        assertEquals("Band", AndroidUtils.folderList.get(0).artist);
        assertSame(AndroidUtils.folderList, AndroidUtils.folderItems);
    }

    @Test
    public void aSongTheRetrieverCannotReadIsLeftOutAndTheScanGoesOn() throws Exception {
        grant();
        String bad = file("Music/bad.mp3");
        String song = file("Music/song.mp3");
        // The retriever throws for bad, which gets the larger DATE_ADDED; the failing file is
        // dropped and the readable one still listed.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad), new IllegalArgumentException());
        for (String path : new String[]{bad, song}) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Audio.Media.DATA, path);
            v.put(MediaStore.Audio.Media.DATE_ADDED, path.equals(bad) ? 2 : 1);
            app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        }
        Intent next = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(song)), app, SplashActivity.class));
        assertEquals(MusicActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, AndroidUtils.folderList.size());
        assertEquals(song, AndroidUtils.folderList.get(0).path);
    }
}

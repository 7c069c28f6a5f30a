/*
 * Acts as the startup screen. It asks for external storage write access, creates a file in an
 * OnyVid folder and stores its path in AndroidUtils.DATABASE_NAME, then routes onward after one
 * second. A view intent for an audio extension scans MediaStore audio and opens MusicActivity, and
 * any other view intent opens PlayerActivity with the file. A plain launch scans MediaStore
 * videos, drops hidden ones and opens MainActivity, with the lists handed on through static
 * AndroidUtils fields. If the permission is denied, nothing after the request runs.
 */
package com.video.onyvid;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.video.onyvid.database.HiddenVideoDao;
import com.video.onyvid.model.VideoItem;
import com.video.onyvid.music.model.Song;
import com.video.onyvid.util.AndroidUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends AppCompatActivity {
    private HiddenVideoDao hiddenVideoDao;
    /**
     * Request code matched again in onRequestPermissionsResult.
     */
    private static int permissionRequestCode = 2;
    private static int grantedState = 1;
    /**
     * The path or URI string taken from a view intent, passed on as the "file" extra.
     */
    private String pendingPath = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        hiddenVideoDao = new HiddenVideoDao(this);

        // Below API 23 the permission is granted at install, so startup goes on directly;
        // otherwise it waits for onRequestPermissionsResult.
        boolean permissionsValid = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsValid = false;
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        }

        if (permissionsValid) {
            prepareStorage();
            scheduleStartup();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked, which matches the single permission requested; a
        // denial leaves the splash screen open with no further step.
        if (requestCode == permissionRequestCode &&
                grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            prepareStorage();
            scheduleStartup();
        }
    }

    /**
     * Creates the OnyVid folder and an empty file inside it if missing, and stores the file's
     * absolute path in AndroidUtils.DATABASE_NAME. On IOException that field is left unchanged.
     */
    private static void prepareStorage() {
        try {
            File dir = new File(Environment.getExternalStorageDirectory(), "OnyVid");

            if (!dir.exists()) dir.mkdir();
            File dbFile = new File(dir, "playlist_audio.db");

            if (!dbFile.exists()) {
                // Opening and closing a FileWriter with nothing written creates the file empty.
                FileWriter fw = new FileWriter(dbFile);

                fw.flush();
                fw.close();
            }
            AndroidUtils.DATABASE_NAME = dbFile.getAbsolutePath();
        } catch(IOException ie) {
            ie.printStackTrace();
        }
    }

    private void scheduleStartup() {
        // Waits one second on the main thread, then chooses the next screen from the launching
        // intent.
        new Handler().postDelayed(
            new Runnable() {
                @Override
                public void run() {
                    android.view.Display display = getWindowManager().getDefaultDisplay();
                    DisplayMetrics outMetrics = new DisplayMetrics();
                    display.getMetrics(outMetrics);

                    float density  = getResources().getDisplayMetrics().density;
                    float dpWidth  = outMetrics.widthPixels / density;

                    // Half the screen width in dp, cast before the division. For example, 1080 px
                    // at density 3 gives 360 dp and a thumbSize of 180.
                    AndroidUtils.thumbSize = (int) dpWidth / 2;
                    Intent receivedIntent = getIntent();

                    if (Intent.ACTION_VIEW.equals(receivedIntent.getAction())) {
                        AndroidUtils.openedFromOtherApp = 1;

                        Uri uri = receivedIntent.getData();
                        // A resolved file path is preferred, with the URI's own string as
                        // fallback. A null URI leaves pendingPath null, and then neither branch
                        // runs.
                        if (!AndroidUtils.isNullOrEmpty(AndroidUtils.getFilePath(SplashActivity.this, uri))) pendingPath = AndroidUtils.getFilePath(SplashActivity.this, uri);
                        else pendingPath = uri != null ? uri.toString() : null;
                        if (!AndroidUtils.isNullOrEmpty(pendingPath)) {
                            // audio files open in the music player, everything else in the video player
                            if (getFileExtension(pendingPath).toLowerCase().equals("mp3") ||
                                    getFileExtension(pendingPath).toLowerCase().equals("wav") ||
                                    getFileExtension(pendingPath).toLowerCase().equals("flac") ||
                                    getFileExtension(pendingPath).toLowerCase().equals("ogg"))
                                new AudioLoadTask().execute();
                            else {
                                Intent i = new Intent(SplashActivity.this, PlayerActivity.class);
                                i.putExtra("file", pendingPath);
                                startActivity(i);
                                finish();
                            }
                        }
                    } else new VideoLoadTask().execute();
                }
            }, 1000
        );
    }

    /**
     * Returns the text after the last dot, or an empty string when there is none or the path ends
     * in a dot. For example, "a/b.mp4" gives "mp4", "a/b." gives "", and "/dir.x/file" gives
     * "x/file".
     */
    private static String getFileExtension(String path) {
        String ext = "";

        if (path != null && path.length() > 0) {
            int li = path.lastIndexOf('.');
            if (li >= 0 && li < path.length() - 1) ext = path.substring(li + 1);
        }
        return ext;
    }

    /**
     * Scans audio off the main thread. Afterwards, back on the main thread, it stores the list in
     * AndroidUtils and opens MusicActivity with pendingPath.
     */
    final class AudioLoadTask extends AsyncTask {
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        protected final Object doInBackground(Object[] params) {
            return loadAudioFiles();
        }

        protected final void onPostExecute(Object result) {
            List<Song> folderList = (List<Song>) result;

            // loadAudioFiles always returns a list, so MusicActivity opens even when the scan
            // found nothing.
            if (folderList != null) {
                AndroidUtils.folderItems = folderList;
                AndroidUtils.folderList = folderList;

                Intent i = new Intent(SplashActivity.this, MusicActivity.class);

                i.putExtra("file", pendingPath);
                startActivity(i);
                finish();
            }
        }

        /**
         * Reads songs newest first by date added and fills each Song's picture through one shared
         * retriever. An exception outside the per-file try stops the scan and returns the songs
         * collected so far.
         */
        private List<Song> loadAudioFiles() {
            List<Song> results = new ArrayList<>();

            try {
                Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                String[] projection = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATE_ADDED };
                Cursor cursor = getContentResolver().query(uri, projection, null, null, MediaStore.Audio.Media.DATE_ADDED + " DESC");

                if (cursor != null) {
                    byte[] image;
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                    while (cursor.moveToNext()) {
                        String dateAdded = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED));
                        String pathFile  = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                        String duration  = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                        String artist    = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                        String album     = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                        // Entries with an flv extension are skipped; the comparison is
                        // case-sensitive.
                        if (!getFileExtension(pathFile).equals("flv")) {
                            // A file the retriever cannot read is left out and the scan goes on.
                            try {
                                retriever.setDataSource(pathFile);
                            } catch (Exception e) {
                                e.printStackTrace();
                                continue;
                            }
                            // Opens every file to read its picture; picture is null when none is
                            // embedded.
                            image = retriever.getEmbeddedPicture();
                            Song item = new Song();
                            item.picture = image;
                            item.artist = artist;
                            item.album = album;
                            item.dateAdded = dateAdded;
                            item.path = pathFile;
                            item.duration = duration;
                            // The title is the file name including its extension.
                            item.title = new File(pathFile).getName();
                            results.add(item);
                        }
                    }
                    cursor.close();
                    retriever.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return results;
        }
    }

    /**
     * Scans videos off the main thread, then stores the list in AndroidUtils.playlist and opens
     * MainActivity, even when the list is empty.
     */
    final class VideoLoadTask extends AsyncTask {
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        protected final Object doInBackground(Object[] params) {
            return loadVideoFiles();
        }

        protected final void onPostExecute(Object result) {
            List<VideoItem> videos = (List<VideoItem>) result;

            super.onPostExecute(videos);
            if (videos != null) AndroidUtils.playlist = videos;

            Intent i = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(i);
            finish();
        }

        /**
         * Reads videos newest first by date taken. A missing date, folder or duration becomes "",
         * "Unknown" or "0", while width and height may stay null. A failed query still passes
         * whatever was read to the hidden-list filter.
         */
        private List<VideoItem> loadVideoFiles() {
            List<VideoItem> results = new ArrayList<>();

            try {
                Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                String[] projection = { MediaStore.Video.Media.DATA, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT, MediaStore.Video.Media.DATE_TAKEN };
                Cursor cursor = getContentResolver().query(uri, projection, null, null, MediaStore.Video.Media.DATE_TAKEN + " DESC");

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String dateTaken    = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN));
                        String filePath     = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                        String folder       = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                        String duration     = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                        String width        = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH));
                        String height       = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT));

                        VideoItem item = new VideoItem();
                        item.dateTaken = dateTaken != null ? dateTaken : "";
                        item.path = filePath;
                        item.folder = folder != null ? folder : "Unknown";
                        item.duration = duration != null ? duration : "0";
                        item.width = width;
                        item.height = height;
                        item.fileName = new File(filePath).getName();
                        results.add(item);
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // leave out videos whose paths are stored in the hidden list
            List<String> hiddenPaths = hiddenVideoDao.getAll();
            List<VideoItem> newResults = new ArrayList<>();
            for (int i = 0; i < results.size(); i++) if (!hiddenPaths.contains(results.get(i).path)) newResults.add(results.get(i));
            // The helper is closed after this single read.
            hiddenVideoDao.helper.close();
            return newResults;
        }
    }
}

/*
 * Starts the OverlayVideo popup service with a file extra and checks its floating window, its
 * media player and the recent-video rows it writes. setUp builds a shared list of empty files,
 * a.mp4, b.wmv and c.mp4, that Robolectric's media player treats as one minute long, and keeps the
 * shadow of the latest media player. start() runs create and start command 1, drains the looper
 * and returns the first window view the service added. click() presses a button in that window and
 * drains the looper again. storeRow() and rows() write and read rows through RecentVideoDao, so
 * tests can check which position and subtitle settings survive next, end of file, fullscreen and
 * close.
 */
package com.video.onyvid;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import com.video.onyvid.database.RecentVideoDao;
import com.video.onyvid.model.TrackInfo;
import com.video.onyvid.model.VideoItem;
import com.video.onyvid.util.AndroidUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The popup player started as Android starts it, on files made here. */
@RunWith(RobolectricTestRunner.class)
public class OverlayVideoTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Paths of a.mp4 and c.mp4; b.wmv is only in the shared list.
     */
    private String a, c;
    private ShadowMediaPlayer media;
    /**
     * Set by start(); windows() reads the window manager of its service.
     */
    private ServiceController<OverlayVideo> service;

    /** Shared list a.mp4, b.wmv, c.mp4; each file is a minute long for the media player. */
    @Before
    public void setUp() throws Exception {
        AndroidUtils.videoItems = new ArrayList<>();
        a = video("a.mp4");
        video("b.wmv");
        c = video("c.mp4");
        ShadowMediaPlayer.setCreateListener((player, shadow) -> media = shadow);
    }

    /**
     * Creates an empty file under external storage and registers a 60000 ms duration for it. Adds
     * an item to the shared list only while that list is not null, and returns the path.
     */
    static String video(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // Parent folders are made first, so createNewFile does not fail on a missing folder.
        file.getParentFile().mkdirs();
        file.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        VideoItem item = new VideoItem();
        item.path = file.getPath();
        // With a null list the file still exists, but no item is added.
        if (AndroidUtils.videoItems != null) AndroidUtils.videoItems.add(item);
        return file.getPath();
    }

    /**
     * Writes a row with a fixed subtitle path, autoplay 1, delay -1500 and font size 26, so tests
     * can see which of them a later save keeps.
     */
    static void storeRow(Context context, String path, long position) {
        TrackInfo row = new TrackInfo();
        row.path = path;
        row.subtitlePath = "/sdcard/a.srt";
        row.startPosition = position;
        row.startAutoPlay = 1;
        row.subtitleDelay = -1500;
        row.subtitleFontSize = 26;
        new RecentVideoDao(context).insert(row);
    }

    static List<TrackInfo> rows(Context context, String path) {
        return new RecentVideoDao(context).findByFile(path);
    }

    private View start(String path) {
        service = Robolectric.buildService(OverlayVideo.class, new Intent(app, OverlayVideo.class).putExtra("file", path))
                .create().startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
        // The first view added to the window manager is the popup window.
        return windows().get(0);
    }

    private List<View> windows() {
        WindowManager wm = (WindowManager) service.get().getSystemService(Context.WINDOW_SERVICE);
        // Robolectric's window manager shadow lists the views that were added and not yet removed.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private void click(View window, int id) {
        window.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void windowPlaysTheVideoAndDraggingMovesIt() {
        View window = start(c);
        assertEquals(1, windows().size());
        View video = window.findViewById(R.id.video_view);
        // The video surface is a TextureView placed as the first child of the video_view group.
        assertTrue(((android.view.ViewGroup) video).getChildAt(0) instanceof TextureView);
        assertEquals(DataSource.toDataSource(c), media.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, media.getState());

        View root = window.findViewById(R.id.root_view);
        // The touch goes down at (50, 300) and moves to (80, 360), a shift of 30 right and 60
        // down; the checks read the window's new x and y.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 300, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 80, 360, 0));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        assertEquals(30, params.x);
        assertEquals(160, params.y);
    }

    @Test
    public void windowIsTheLayoutsSizeNotTheScreens() {
        View window = start(c);
        float density = app.getResources().getDisplayMetrics().density;
        // The window is 256 by 160 in dp, turned into pixels with the display density and rounded.
        assertEquals(Math.round(256 * density), window.getWidth());
        assertEquals(Math.round(160 * density), window.getHeight());
    }

    @Test
    public void pauseAndPlaySwapAndHoldThePosition() {
        View window = start(c);
        click(window, R.id.btn_pause);
        assertEquals(ShadowMediaPlayer.State.PAUSED, media.getState());
        assertEquals(View.VISIBLE, window.findViewById(R.id.btn_play).getVisibility());
        assertEquals(View.GONE, window.findViewById(R.id.btn_pause).getVisibility());
        int at = media.getCurrentPositionRaw();
        // While paused, 3000 ms of idling leave the raw position unchanged.
        ShadowLooper.idleMainLooper(3000);
        assertEquals(at, media.getCurrentPositionRaw());

        click(window, R.id.btn_play);
        assertEquals(ShadowMediaPlayer.State.STARTED, media.getState());
        assertEquals(View.GONE, window.findViewById(R.id.btn_play).getVisibility());
        assertEquals(View.VISIBLE, window.findViewById(R.id.btn_pause).getVisibility());
    }

    @Test
    public void nextAndPrevSkipWmvWrapAndSaveTheRowFirst() {
        // a has a saved row at 5000 ms, so it resumes there. After 2000 ms, next saves 7000 into
        // that same row rather than adding one.
        storeRow(app, a, 5000);
        View window = start(a);
        ShadowLooper.idleMainLooper(2000);
        click(window, R.id.btn_next);
        // b.wmv, between a and c, is passed over, so next from a opens c.
        assertEquals(DataSource.toDataSource(c), media.getDataSource());
        List<TrackInfo> saved = rows(app, a);
        assertEquals(1, saved.size());
        assertEquals(7000, saved.get(0).startPosition);

        // Next from c wraps to a, whose raw position is checked as 0 this time.
        click(window, R.id.btn_next);
        assertEquals(DataSource.toDataSource(a), media.getDataSource());
        assertEquals(0, media.getCurrentPositionRaw());
        // Prev from a wraps back to c, and a still has only one row.
        click(window, R.id.btn_prev);
        assertEquals(DataSource.toDataSource(c), media.getDataSource());
        assertEquals(1, rows(app, a).size());
    }

    @Test
    public void endOfFilePlaysTheNextAndStoresTheFinishedRowAtZero() {
        // c resumes at 50000 ms of its 60000, so 10001 ms of idling passes its end.
        storeRow(app, c, 50000);
        start(c);
        ShadowLooper.idleMainLooper(10001);
        // At the end, the last file wraps to the first, a, which starts playing.
        assertEquals(DataSource.toDataSource(a), media.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, media.getState());
        List<TrackInfo> saved = rows(app, c);
        assertEquals(1, saved.size());
        // c's row is saved with position 0 and keeps its subtitle path.
        assertEquals(0, saved.get(0).startPosition);
        assertEquals("/sdcard/a.srt", saved.get(0).subtitlePath);
    }

    /** With no shared list the playlist is empty: prev, next and the end keep the video. */
    @Test
    public void withAnEmptyPlaylistTheVideoStaysAndKeepsOneRow() {
        // Clears the shared list that setUp filled, so the service finds no playlist.
        AndroidUtils.videoItems = null;
        View window = start(c);
        click(window, R.id.btn_prev);
        click(window, R.id.btn_next);
        assertEquals(DataSource.toDataSource(c), media.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, media.getState());
        // 61000 ms passes the one-minute end; the row stored for c then has position 0.
        ShadowLooper.idleMainLooper(61000);
        assertEquals(0, rows(app, c).get(0).startPosition);
        click(window, R.id.btn_close);
        // Closing after the end still leaves only one row for c.
        assertEquals(1, rows(app, c).size());
    }

    /** Killed while started, the service asks to be started again with its file. */
    @Test
    public void aKilledServiceComesBackWithItsFile() {
        start(c);
        Intent again = new Intent(app, OverlayVideo.class).putExtra("file", c);
        // onStartCommand is called straight on the running service with the redelivery flag. Its
        // return value asks the system to start the service again with the same intent.
        assertEquals(Service.START_REDELIVER_INTENT, service.get().onStartCommand(again, Service.START_FLAG_REDELIVERY, 2));
        assertEquals(DataSource.toDataSource(c), media.getDataSource());
    }

    @Test
    public void fullscreenSavesTheRowOpensThePlayerAndCloses() {
        // A row at 5000 ms plus 1000 ms of play gives the 6000 checked after fullscreen.
        storeRow(app, c, 5000);
        View window = start(c);
        ShadowLooper.idleMainLooper(1000);
        click(window, R.id.btn_fullscreen);
        assertEquals(6000, rows(app, c).get(0).startPosition);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(c, next.getStringExtra("file"));
        // The intent is started from a service context, where Android requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The popup's player is released and the service stops itself; the window goes away only
        // once destroy runs.
        assertEquals(ShadowMediaPlayer.State.END, media.getState());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertTrue(windows().isEmpty());
        // A player screen built from that intent resumes c at the saved 6000 ms.
        Robolectric.buildActivity(PlayerActivity.class, next).setup();
        shadowOf(getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(c), media.getDataSource());
        assertEquals(6000, media.getCurrentPositionRaw());
    }

    /** The new row replaces the old one and keeps its subtitle, delay and font size. */
    @Test
    public void closeSavesTheRowReleasesThePlayerAndRemovesTheWindow() {
        // A row at 5000 ms plus 1500 ms of play gives the 6500 checked after close.
        storeRow(app, c, 5000);
        View window = start(c);
        ShadowLooper.idleMainLooper(1500);
        click(window, R.id.btn_close);
        List<TrackInfo> saved = rows(app, c);
        assertEquals(1, saved.size());
        TrackInfo row = saved.get(0);
        assertEquals(6500, row.startPosition);
        assertEquals("/sdcard/a.srt", row.subtitlePath);
        assertEquals(-1500, row.subtitleDelay);
        assertEquals(26, row.subtitleFontSize);
        assertEquals(ShadowMediaPlayer.State.END, media.getState());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertTrue(windows().isEmpty());
        // The shared PlayerManager's controller also reports not playing after close.
        assertFalse(com.video.onyvid.playerbackground.lib.PlayerManager.getInstance().controller.isPlaying());
    }
}

/*
 * Holds the state every player test shares: three empty files under external storage that the
 * shadow media player treats as one-minute videos, a fresh shared list holding them as a, b, c,
 * and helpers to open the player, run the main looper clock, read the title and position, and read
 * or write history rows. Tests change static state or store rows before calling open, because the
 * activity reads them while it starts.
 */
package com.video.onyvid;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.video.onyvid.database.RecentVideoDao;
import com.video.onyvid.model.TrackInfo;
import com.video.onyvid.model.VideoItem;
import com.video.onyvid.player.lib.PlayerManager;
import com.video.onyvid.util.AndroidUtils;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Shared set-up of the player tests: three minute-long videos a, b, c in the shared list. */
public abstract class PlayerBaseTest {

    final Application app = RuntimeEnvironment.getApplication();
    String a, b, c;
    /**
     * Kept so tests can send configuration changes to the activity opened last.
     */
    ActivityController<PlayerActivity> controller;

    /** A minute-long video, listed in the shared list when there is one. */
    static String video(String name) throws Exception {
        String path = file(name, "");
        // Registers a 60,000 ms duration for the path so the shadow player can prepare and
        // complete it, though the file itself is empty.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        VideoItem item = new VideoItem();
        item.path = path;
        item.fileName = name;
        item.duration = "60000";
        // Items are appended, so the order of calls sets the list order that previous and next
        // follow.
        if (AndroidUtils.videoItems != null) AndroidUtils.videoItems.add(item);
        return path;
    }

    static String file(String name, String text) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // mkdirs lets a name with a folder part still be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file.getPath();
    }

    @Before
    public void setUp() throws Exception {
        // AndroidUtils fields are static and outlive a test in the same process, so each test
        // starts with the flag cleared and a new, empty list before the three videos are added.
        AndroidUtils.openedFromOtherApp = 0;
        AndroidUtils.videoItems = new ArrayList<>();
        a = video("a.mp4");
        b = video("b.mp4");
        c = video("c.mp4");
    }

    PlayerActivity open(String path) {
        // setup() takes the activity through create, start and resume with the path as the "file"
        // extra; idle(0) then runs what start-up posted without moving the clock.
        controller = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(app, PlayerActivity.class).putExtra("file", path)).setup();
        idle(0);
        return controller.get();
    }

    static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task due by then; playback
        // positions in these tests move only with this clock.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static String title(PlayerActivity player) {
        return ((TextView) player.findViewById(R.id.txt_title)).getText().toString();
    }

    static long position() {
        // Reads from the single PlayerManager instance, so it reports whatever the player opened
        // last is playing.
        return PlayerManager.getInstance().player.getCurrentPosition();
    }

    List<TrackInfo> rows(String path) {
        // Empty when nothing is stored for the path.
        return new RecentVideoDao(app).findByFile(path);
    }

    /** Stores the history row that opening path resumes: its subtitle, position, delay and font size, auto play on. */
    void storeRow(String path, String subtitle, long position, int delay, int fontSize) {
        TrackInfo row = new TrackInfo();
        row.path = path;
        row.subtitlePath = subtitle;
        row.startPosition = position;
        row.startAutoPlay = 1;
        row.subtitleDelay = delay;
        row.subtitleFontSize = fontSize;
        // The tests call this before open, so the activity finds the row as it starts.
        new RecentVideoDao(app).insert(row);
    }
}

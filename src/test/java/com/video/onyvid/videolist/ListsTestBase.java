/*
 * Shared base for the list tests: it resets the static app state, writes files and media store
 * rows, starts MainActivity and drives its drawer, rows, popup menus, alert dialogs and pattern
 * view. Most helpers advance the main looper by a fixed time after acting, so that posted UI work
 * has run before a test reads the views. `await` polls a condition so that lists loaded off the
 * main thread can be waited for. Tests build their data first and then call `start`, because the
 * screen reads the store when it opens.
 */
package com.video.onyvid.videolist;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.andrognito.patternlockview.PatternLockView;
import com.google.android.material.navigation.NavigationView;
import com.video.onyvid.FakeMediaStore;
import com.video.onyvid.MainActivity;
import com.video.onyvid.R;
import com.video.onyvid.util.AndroidUtils;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Shared steps of the list tests: files, media store rows, the main screen, rows and their menus. */
abstract class ListsTestBase {
    Application app;
    MainActivity main;

    @Before
    public void prepare() {
        app = RuntimeEnvironment.getApplication();
        FakeMediaStore.install();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // These statics outlive a single test, so each test starts with an empty playlist and a
        // zero reload counter.
        AndroidUtils.playlist = new ArrayList<>();
        AndroidUtils.reloadDeviceList = 0;
    }

    static String file(String name) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // 1024 zero bytes; the share test checks this exact size through the content URI.
            out.write(new byte[1024]);
        }
        return f.getAbsolutePath();
    }

    String video(String name, String bucket, long taken, Integer width, int durationMs) throws Exception {
        String path = file(name);
        ContentValues v = new ContentValues();
        v.put(MediaStore.Video.Media.DATA, path);
        v.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, bucket);
        v.put(MediaStore.Video.Media.DURATION, durationMs);
        v.put(MediaStore.Video.Media.WIDTH, width);
        // A height of 360 is stored only when a width is given, so a null width leaves both sides
        // empty and the resolution unknown.
        v.put(MediaStore.Video.Media.HEIGHT, width == null ? null : 360);
        v.put(MediaStore.Video.Media.DATE_TAKEN, taken);
        app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
        return path;
    }

    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static void await(Callable<Boolean> done) throws Exception {
        // Up to 100 tries, each running 100 ms of looper time and then sleeping 20 ms of real time
        // so background threads can post results; that is at most 10 s of looper time.
        for (int i = 0; i < 100 && !done.call(); i++) {
            idle(100);
            Thread.sleep(20);
        }
        // Checks once more after the loop, so a condition still false after the last try fails the
        // test.
        assertTrue(done.call());
    }

    void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives the first load and layout time to run before a test looks at the screen.
        idle(500);
    }

    <T> T shown() {
        // Unchecked cast: the caller's target type decides the fragment type, and a wrong one
        // fails only where the result is used.
        return (T) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    void drawer(int id) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        // Gives the fragment switch that the menu item starts time to complete.
        idle(400);
    }

    Intent next() {
        // Returns null when no activity has been started since the last call, which tests use to
        // show that nothing opened.
        return shadowOf(main).getNextStartedActivity();
    }

    static View row(RecyclerView list, int position) {
        // Runs a layout pass first; without it the holder for the position can still be null.
        idle(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static String menu(RecyclerView list, int position, int itemId) {
        row(list, position).findViewById(R.id.btn_show_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The title is read before the listener runs, since the action may change the list or its
        // menu.
        String title = popup.getMenu().findItem(itemId).getTitle().toString();
        // Calls the menu's click listener directly instead of showing the popup and tapping the
        // item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle(300);
        return title;
    }

    static AlertDialog dialog() {
        // The most recent alert dialog shown; helpers always act on that one.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void yes() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    /** Draws the dots (0..8, row by row) on the pattern view of the latest dialog. */
    static void draw(int... dots) {
        PatternLockView lock = dialog().findViewById(R.id.pattern_lock_view);
        // The view is a 3x3 grid, so each cell is a third of the width, and the code also uses
        // that value for the height.
        float cell = lock.getWidth() / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            // Dot 5 is column 5 % 3 = 2, row 5 / 3 = 1, so it is touched at (2.5 cells, 1.5
            // cells), the cell's centre.
            float x = cell * (dots[i] % 3 + 0.5f), y = cell * (dots[i] / 3 + 0.5f);
            // The first dot opens the gesture and each later one moves the finger on, with event
            // times one millisecond apart.
            lock.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            // The lift comes at the last dot; with a single dot the gesture is a down and an up at
            // the same place.
            if (i == dots.length - 1) lock.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_UP, x, y, 0));
        }
    }
}

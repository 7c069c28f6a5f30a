/*
 * Builds MainActivity under Robolectric against FakeMediaStore with storage permissions granted.
 * It then drives the screen through the drawer, toolbar menu, list rows, back key, activity
 * results and rate prompt, and checks the shown fragment, toasts, preferences and the next started
 * Intent. List loads finish on other threads, so await polls while idling the main looper, and
 * settle steps the drawer's slide. Static fields in AndroidUtils and MainActivity are set afresh
 * before each test, and video paths come from SplashStartTest's file and video helpers.
 */
package com.video.onyvid;

import static com.video.onyvid.SplashStartTest.file;
import static com.video.onyvid.SplashStartTest.video;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.*;
import android.widget.*;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;

import com.andrognito.patternlockview.PatternLockView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.video.onyvid.database.*;
import com.video.onyvid.model.TrackInfo;
import com.video.onyvid.util.AndroidUtils;
import com.video.onyvid.videolist.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.ArrayList;
import java.util.concurrent.*;

/** The main screen: drawer, toolbar and rows reaching the lists, back and trim result. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Application app;
    /**
     * The activity built by start or prompt; the helpers read from whichever was built last.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registered before any activity queries the media store.
        FakeMediaStore.install();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // These statics are shared with the app code and can keep their values between tests, so
        // each test begins with an empty playlist in video mode.
        AndroidUtils.playlist = new ArrayList<>();
        AndroidUtils.reloadDeviceList = 0;
        MainActivity.currentMode = "video";
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs the tasks due in that time.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Idles until the condition holds: loads run on their own threads. */
    static void await(Callable<Boolean> done) throws Exception {
        // Up to 300 rounds of 100 ms looper time plus 30 ms of real sleep, roughly 30 s of looper
        // time in all; the final assert fails if the condition still does not hold.
        for (int i = 0; i < 300 && !done.call(); i++) {
            idle(100);
            Thread.sleep(30);
        }
        assertTrue(done.call());
    }

    private MainActivity start() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Returns once the loading bar is gone, which marks the first list load as done.
        await(() -> main.findViewById(R.id.loading_bar).getVisibility() == View.GONE);
        return main;
    }

    private VideoListFragment videos() {
        return (VideoListFragment) shown();
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Opens the drawer without animation, then runs the item's action as a tap on it would.
     */
    private void drawer(int id) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        settle();
    }

    /** Runs the drawer's slide frames (Robolectric draws nothing, so nothing else scrolls it). */
    private void settle() {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Ten 50 ms frames, 500 ms of looper time in all.
        for (int i = 0; i < 10; i++) {
            idle(50);
            drawer.computeScroll();
        }
    }

    private Intent next() {
        // Each call takes the next started Intent off the queue, or returns null if none was
        // started.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void drawerItemsSwitchListsOpenScreensAndClose() throws Exception {
        start();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        FloatingActionButton fab = main.findViewById(R.id.fab);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertEquals("OnyVid Player", toolbar.getTitle().toString());
        assertTrue(shown() instanceof VideoListFragment);

        drawer(R.id.nav_stream);
        assertTrue(shown() instanceof StreamVideoFragment);
        assertEquals(main.getString(R.string.menu_stream), toolbar.getTitle().toString());
        // The stream list hides the floating button; going back to the video list shows it again.
        assertTrue(fab.isOrWillBeHidden());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        drawer(R.id.nav_recent);
        assertTrue(shown() instanceof RecentVideoFragment);
        drawer(R.id.nav_video);
        assertTrue(shown() instanceof VideoListFragment);
        assertTrue(fab.isOrWillBeShown());

        drawer(R.id.nav_music);
        // The music item starts a screen whose "file" extra is empty.
        assertEquals("", next().getStringExtra("file"));

        drawer(R.id.nav_about);
        Intent about = next();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // The started Intent itself is used to build the About screen.
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("Version 1.0", text(screen, R.id.txt_version));
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    private void draw(PatternLockView lock, int... dots) {
        // The lock is a 3 by 3 grid in which dot d sits at column d % 3 and row d / 3. With a 300
        // px view the cell is 100, so dot 4 is touched at (150, 150) and dot 8 at (250, 250).
        float cell = lock.getWidth() / 3f;
        long t = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            float x = cell * (dots[i] % 3 + 0.5f), y = cell * (dots[i] / 3 + 0.5f);
            lock.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, x, y, 0));
            // The last dot also gets an UP at the same point, which ends the pattern.
            if (i == dots.length - 1) lock.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    private void unlockWith(int... dots) {
        drawer(R.id.nav_hide_video);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Confirm stays disabled until a pattern is drawn.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        draw(dialog.findViewById(R.id.pattern_lock_view), dots);
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(400);
    }

    @Test
    public void hiddenVideosOpenOnlyWithTheStoredPattern() throws Exception {
        start();
        drawer(R.id.nav_hide_video);
        // Asked before any hidden video or key is stored, the item only shows a toast.
        assertEquals("Hide video not ready", ShadowToast.getTextOfLatestToast());

        new HiddenVideoDao(app).insert(file("Movies/secret.mp4"));
        app.getSharedPreferences("video_key_hide", 0).edit().putString("hide_key", "012").apply();
        // The stored key "012" lists the dots in drawing order, so 0, 4, 8 is refused and the
        // video list stays, while 0, 1, 2 opens the hidden list.
        unlockWith(0, 4, 8);
        assertEquals("Sorry, error pattern", ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof VideoListFragment);

        unlockWith(0, 1, 2);
        assertTrue(shown() instanceof HideVideoFragment);
    }

    @Test
    public void folderChooserPlaysThePickedVideo() throws Exception {
        String clip = file("Movies/clip.mp4");
        file("Movies/notes.txt");
        start();
        drawer(R.id.nav_folder);
        ListView rows = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
        click(rows, "Movies");
        // The chooser's rows are java.io.File items; the text file is left out while the video is
        // listed.
        assertEquals(-1, find(rows, "notes.txt"));
        click(rows, "clip.mp4");
        assertEquals(clip, next().getStringExtra("file"));
    }

    private int find(ListView rows, String name) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((java.io.File) rows.getAdapter().getItem(i)).getName().equals(name)) return i;
        }
        return -1;
    }

    private void click(ListView rows, String name) {
        int i = find(rows, name);
        // Position and id are both the row index.
        rows.performItemClick(null, i, i);
        idle(100);
    }

    @Test
    public void fabPlaysTheNewestRecentElseTheFirstListedElseToasts() throws Exception {
        start();
        FloatingActionButton fab = main.findViewById(R.id.fab);
        fab.performClick();
        // With no recent or listed video, the button shows a toast and starts nothing.
        assertTrue(ShadowToast.showedToast("No Video"));
        assertNull(next());

        String first = video("Movies/first.mp4", "Movies", 1000);
        videos().refresh();
        await(() -> AndroidUtils.playlist.size() == 1);
        // Once the list holds the new video and no recent entry exists, the button plays the first
        // listed one.
        fab.performClick();
        assertEquals(first, next().getStringExtra("file"));

        TrackInfo played = new TrackInfo();
        played.path = "/sdcard/old.mp4";
        // The same TrackInfo is inserted twice with a new path each time, so last.mp4 is the newer
        // recent entry and the one the button plays.
        new RecentVideoDao(app).insert(played);
        played.path = file("Movies/last.mp4");
        new RecentVideoDao(app).insert(played);
        fab.performClick();
        assertEquals(played.path, next().getStringExtra("file"));
    }

    @Test
    public void toolbarAndRowsReachTheShownList() throws Exception {
        String beta = video("Movies/beta.mp4", "Movies", 2000);
        String alpha = video("Movies/alpha.mp4", "Movies", 1000);
        start();
        // beta, given 2000 against alpha's 1000, comes first in the default order and again after
        // sorting by date; sorted by name, alpha leads.
        await(() -> videos().videoAdapter != null && videos().videoRv.getChildCount() == 2);
        assertEquals(beta, videos().videos.get(0).path);

        shadowOf(main).clickMenuItem(R.id.action_sort_name);
        assertEquals(alpha, videos().videos.get(0).path);
        shadowOf(main).clickMenuItem(R.id.action_sort_date);
        assertEquals(beta, videos().videos.get(0).path);

        MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("alp", false);
        await(() -> videos().videoAdapter.getItemCount() == 1);
        search.collapseActionView();

        shadowOf(main).clickMenuItem(R.id.action_as_grid);
        assertTrue(videos().videoRv.getLayoutManager() instanceof GridLayoutManager);
        // Grid view is stored as 1 under status_key.
        assertEquals(1, app.getSharedPreferences("video_status_view", 0).getInt("status_key", 0));

        String gamma = video("Movies/gamma.mp4", "Movies", 3000);
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        await(() -> videos().videos.size() == 3);
        // Lets the refreshed rows bind before the first one is clicked.
        idle(500);

        videos().videoRv.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(300);
        Intent play = next();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // gamma, given the largest value, 3000, is now first and is the file the row plays.
        assertEquals(gamma, play.getStringExtra("file"));
        // The shown list itself, not a copy, is handed to AndroidUtils.videoItems.
        assertSame(videos().videos, AndroidUtils.videoItems);
    }

    @Test
    public void aRelaunchFromTheStreamListSortsTheDeviceList() throws Exception {
        video("Movies/beta.mp4", "Movies", 2000);
        String alpha = video("Movies/alpha.mp4", "Movies", 1000);
        start();
        drawer(R.id.nav_stream);
        // A second MainActivity is launched while the stream list was the last one shown; its
        // device list must still sort by name.
        start();
        await(() -> videos().videos != null && videos().videos.size() == 2);
        shadowOf(main).clickMenuItem(R.id.action_sort_name);
        assertEquals(alpha, videos().videos.get(0).path);
    }

    @Test
    public void backClosesSearchThenDrawerThenExitsOnASecondPress() throws Exception {
        start();
        MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        SearchView view = (SearchView) search.getActionView();
        // The first back press collapses the expanded search.
        main.onBackPressed();
        assertTrue(view.isIconified());

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // With the drawer open, back closes the drawer and the activity stays.
        main.onBackPressed();
        settle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());

        main.onBackPressed();
        // The next press only shows a toast. 3100 ms later a press counts as a first press again
        // and only shows the toast, and a press right after that one finishes the activity.
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        idle(3100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aTrimThatSavedRefreshesTheDeviceList() throws Exception {
        String clip = video("Movies/clip.mp4", "Movies", 1000);
        start();
        await(() -> videos().videos != null && videos().videos.size() == 1);
        // The trim callback starts TrimActivity for the clip.
        videos().callback.trim(clip, 61);
        Intent trim = next();
        assertEquals(TrimActivity.class.getName(), trim.getComponent().getClassName());

        video("OnyVid/clip_cut.mp4", "OnyVid", 2000);
        // A result of 0 leaves the list at one video even though clip_cut.mp4 now exists; a result
        // of 1 reloads the list, and both videos show.
        shadowOf(main).receiveResult(trim, MainActivity.RESULT_OK, new Intent().putExtra("result", 0));
        idle(1000);
        assertEquals(1, videos().videos.size());
        shadowOf(main).receiveResult(trim, MainActivity.RESULT_OK, new Intent().putExtra("result", 1));
        await(() -> videos().videos.size() == 2);
    }

    @Test
    public void detailScreenShowsItsExtrasPlaysAndCloses() throws Exception {
        String clip = file("Movies/clip.mp4");
        start();
        videos().callback.showDetail(clip, clip, "1:01", "640x360", "Movies", 0);
        Intent detail = next();
        VideoDetailActivity screen = Robolectric.buildActivity(VideoDetailActivity.class, detail).setup().get();
        assertEquals("clip.mp4", screen.getSupportActionBar().getTitle().toString());
        assertEquals(clip, text(screen, R.id.txt_path));
        assertEquals("clip.mp4", text(screen, R.id.txt_filename));
        assertEquals("2 KiB", text(screen, R.id.txt_size));
        assertEquals("640x360", text(screen, R.id.txt_resolution));
        assertEquals("Movies", text(screen, R.id.txt_folder));
        // The modified time depends on the file, so only its presence is checked.
        assertFalse(text(screen, R.id.txt_modified).isEmpty());

        screen.findViewById(R.id.fab).performClick();
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(clip, play.getStringExtra("file"));
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
        screen = Robolectric.buildActivity(VideoDetailActivity.class, detail).setup().get();
        // A fresh screen finishes on back as well as on the home arrow.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    private void played(int count) {
        for (int i = 0; i < count; i++) {
            TrackInfo track = new TrackInfo();
            // Each entry gets its own path; the rate prompt is checked against how many were
            // inserted.
            track.path = "/sdcard/v" + i + ".mp4";
            new RecentVideoDao(app).insert(track);
        }
    }

    /** The rate prompt 1 s after the main screen opens, or null. */
    private AlertDialog prompt() {
        // Cleared so that getLatestAlertDialog returns null unless this launch shows a dialog.
        ShadowAlertDialog.reset();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Just past the 1 s delay before the prompt appears.
        idle(1100);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private int rate(String key) {
        // -1 means the key was never written.
        return app.getSharedPreferences("rate_us", 0).getInt(key, -1);
    }

    @Test
    public void rateOpensTheStorePageAndStopsThePrompt() {
        // Six played videos pass the threshold of five, so the prompt shows.
        played(6);
        prompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(1, rate("is_rate_key"));
        assertEquals("market://details?id=com.video.onyvid", next().getDataString());
        played(20);
        // After rating, even 26 played videos bring no prompt.
        assertNull(prompt());
    }

    @Test
    public void theRateThresholdIsStrictAndLaterRaisesIt() {
        played(5);
        // Exactly five played videos are not enough, because the threshold is strict.
        assertNull(prompt());
        played(1);
        prompt().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(100);
        // Later raises the threshold from 5 to 11: eleven plays give no prompt, and twelve do.
        assertEquals(11, rate("time_key"));
        assertEquals(0, rate("is_rate_key"));
        played(5);
        assertNull(prompt());
        played(1);
        assertNotNull(prompt());
    }
}

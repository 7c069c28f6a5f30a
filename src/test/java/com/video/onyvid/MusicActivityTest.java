/*
 * Drives MusicActivity through Robolectric against three one-minute songs whose rows setUp puts
 * into the media store. Each test opens the activity with an intent. open() then runs the service
 * start command the activity asked for, on one shared ServiceController, so the service the
 * activity binds to and the one that plays are the same object. Tabs, panel, toolbar, dialog and
 * button state are read back after the main looper has run. panel() steps the sliding panel frame
 * by frame before reading its state.
 */
package com.video.onyvid;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.video.onyvid.music.model.Song;
import com.video.onyvid.util.AndroidUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** MusicActivity opened as Android opens it, on songs made here. */
@RunWith(RobolectricTestRunner.class)
public class MusicActivityTest {

    /**
     * Robolectric's application for the test; its content resolver receives the media rows and its
     * shadow records granted permissions and started services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The three songs from MusicPlayerServiceTest.library(), with artists set here to match the
     * rows inserted below.
     */
    private List<Song> queue;
    /**
     * One controller per test: open() binds the activity to its instance and later runs create and
     * the start command on that same instance.
     */
    private ServiceController<MusicPlayerService> service;

    @Before
    public void setUp() throws Exception {
        // Granted before any activity opens, so the app's storage permission check passes when the
        // activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Makes AsyncTask work run at once on the calling thread, so it has finished by the time
        // the call that triggered it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Installed before the inserts below, which all go through the application's content
        // resolver.
        FakeMediaStore.install();
        queue = MusicPlayerServiceTest.library();
        for (int i = 0; i < 3; i++) {
            queue.get(i).artist = new String[]{"Ann", "Bob", "Cy"}[i];
            // The date digits come from "132": a gets 1, b gets 3 and c gets 2, so the added dates
            // do not follow the path order.
            insert(queue.get(i).path, queue.get(i).artist, "132".charAt(i) - '0');
        }
        // Only built here; create runs later in open(), once the activity has asked for the
        // service.
        service = Robolectric.buildService(MusicPlayerService.class);
    }

    private void insert(String path, String artist, int date) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Audio.Media.DATA, path);
        row.put(MediaStore.Audio.Media.ARTIST, artist);
        row.put(MediaStore.Audio.Media.ALBUM, "Hits");
        row.put(MediaStore.Audio.Media.DURATION, "60000");
        row.put(MediaStore.Audio.Media.DATE_ADDED, String.valueOf(date));
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
    }

    /**
     * Opens the activity, then runs one second of simulated main-looper time. If the activity
     * started the service, that intent is delivered as start command 1 and the looper is drained.
     * With an empty file extra nothing is started and the service is never created, which the
     * first test relies on.
     */
    private MusicActivity open(Intent intent) {
        MusicActivity activity = MusicPlayerServiceTest.open(intent, service);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent started = shadowOf(activity).getNextStartedService();
        if (started != null) {
            service.create().withIntent(started).startCommand(0, 1);
            shadowOf(getMainLooper()).idle();
        }
        return activity;
    }

    private static Menu menu(MusicActivity activity) {
        // The toolbar's menu holds the search action that the back test expands.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** The panel's state once the frames of its slide have run, as the host's drawing runs them. */
    private static PanelState panel(MusicActivity activity) {
        SlidingUpPanelLayout layout = activity.findViewById(R.id.sliding_layout);
        // Sixty frames of 16 ms, about 960 ms in all. Each frame runs queued work and then
        // computeScroll, so the slide can advance and settle before the state is read.
        for (int frame = 0; frame < 60; frame++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            layout.computeScroll();
        }
        return layout.getPanelState();
    }

    @Test
    public void drawerOpensFourTabsWithThePanelHiddenAndNothingPlaying() {
        // An empty file extra opens the library without choosing a song.
        MusicActivity activity = open(MusicPlayerServiceTest.musicIntent(""));
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Playlists", tabs.getTabAt(3).getText().toString());
        assertEquals(PanelState.HIDDEN, panel(activity));
        // No song was chosen, so the player object was never made.
        assertNull(service.get().mediaPlayer);
        // With nothing playing, the equalizer button neither toasts nor starts the effect panel.
        MusicActivity.btnEq.performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anAudioFileFromAnotherAppPlaysWithTheLibraryAsQueue() {
        // Clears the shared library list that setUp filled, so the queue of three checked at the
        // end has to be built again after the hand-off from the splash screen.
        AndroidUtils.folderList = null;
        // An outside VIEW intent with a file Uri for b, as another app would send it.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new java.io.File(queue.get(1).path)));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, view).setup().get();
        // Two seconds of simulated time let the splash screen pass the intent on to MusicActivity.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MusicActivity.class.getName(), next.getComponent().getClassName());

        MusicActivity activity = open(next);
        // Opening with a chosen file shows the panel expanded and starts playing that file.
        assertEquals(PanelState.EXPANDED, panel(activity));
        assertTrue(service.get().mediaPlayer.isPlaying());
        assertEquals("b.mp3", MusicActivity.txtTitle.getText().toString());
        assertEquals(3, service.get().playlist.size());
    }

    @Test
    public void aSecondAudioFileOpenedWhileTheScreenIsOpenPlays() throws Exception {
        open(MusicPlayerServiceTest.musicIntent(queue.get(0).path));
        // With the standard launch mode Android makes a new screen for the second file.
        ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, MusicActivity.class), 0);
        assertEquals(ActivityInfo.LAUNCH_MULTIPLE, info.launchMode);
        // The host lists the music service as running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MusicPlayerService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // Opened straight through MusicPlayerServiceTest.open, so no second create or start
        // command runs on the controller. The new screen must reach the service that the first
        // open created.
        MusicPlayerServiceTest.open(MusicPlayerServiceTest.musicIntent(queue.get(1).path), service);
        shadowOf(getMainLooper()).idle();
        assertTrue(service.get().mediaPlayer.isPlaying());
        assertEquals("b.mp3", MusicActivity.txtTitle.getText().toString());
    }

    @Test
    public void equalizerOpensTheEffectPanelForTheSessionOrToasts() {
        MusicActivity activity = open(MusicPlayerServiceTest.musicIntent(queue.get(0).path));
        // No activity answers the effect-panel action yet, so the click only toasts.
        MusicActivity.btnEq.performClick();
        assertEquals("Not supported", ShadowToast.getTextOfLatestToast());

        Intent eq = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        // Registers an activity for the effect-panel action; the same click now starts it instead
        // of toasting.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(eq,
                ShadowResolveInfo.newResolveInfo("Effects", "system.effects", "system.effects.Panel"));
        MusicActivity.btnEq.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, started.getAction());
        // The default of -2 makes the check fail if the session extra is missing.
        assertEquals(service.get().mediaPlayer.getAudioSessionId(), started.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -2));
    }

    @Test
    public void backCollapsesThePanelThenTheSearchThenAsksToStop() {
        MusicActivity activity = open(MusicPlayerServiceTest.musicIntent(queue.get(0).path));
        // Back acts in steps: first the expanded panel, then an expanded search, then the stop
        // question.
        assertEquals(PanelState.EXPANDED, panel(activity));
        activity.onBackPressed();
        assertEquals(PanelState.COLLAPSED, panel(activity));
        // The collapsed panel shows its small play/pause button.
        assertEquals(View.VISIBLE, MusicActivity.btnPlayPause.getVisibility());
        MenuItem search = menu(activity).findItem(R.id.action_search);
        search.expandActionView();
        activity.onBackPressed();
        assertTrue(((SearchView) search.getActionView()).isIconified());
        // The two backs so far have only changed views; the screen is still open.
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Close the music player?", shadowOf(dialog).getMessage().toString());
        // Confirming stops the music service and finishes the screen; the looper is drained before
        // both are checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(MusicPlayerService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

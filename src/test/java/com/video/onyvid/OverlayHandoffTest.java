/*
 * Tests the hand-off of one video between PlayerActivity and the OverlayVideo popup service. setUp
 * adds a.mp4 and c.mp4 to the shared video list through OverlayVideoTest.video and keeps the
 * shadow of the most recently created media player in media. The first test goes from the player
 * screen, through the overlay-permission request, to the popup. It checks that the position saved
 * in c's recent-video row is where the popup resumes. The second test checks that opening the
 * player stops a popup listed as running.
 */
package com.video.onyvid;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.video.onyvid.util.AndroidUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;

/** Between the player screen and the popup. */
@RunWith(RobolectricTestRunner.class)
public class OverlayHandoffTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Path of c.mp4, the file both tests play.
     */
    private String c;
    /**
     * Replaced by each new media player, so it refers to the latest one, whichever component made
     * it.
     */
    private ShadowMediaPlayer media;

    @Before
    public void setUp() throws Exception {
        AndroidUtils.videoItems = new ArrayList<>();
        OverlayVideoTest.video("a.mp4");
        c = OverlayVideoTest.video("c.mp4");
        // The create listener is static Robolectric state; setting it in each setUp points it at
        // this test's field.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> media = shadow);
    }

    private PlayerActivity openPlayer() {
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(app, PlayerActivity.class).putExtra("file", c)).setup().get();
        shadowOf(getMainLooper()).idle();
        return player;
    }

    @Test
    public void overlayButtonAsksPermissionThenHandsTheFileToThePopup() {
        // Overlay permission starts denied, so the overlay button has to ask for it before any
        // service starts.
        ShadowSettings.setCanDrawOverlays(false);
        PlayerActivity player = openPlayer();
        // Four seconds of play before the button press, which the saved position checked below
        // reflects.
        ShadowLooper.idleMainLooper(4000);
        player.findViewById(R.id.btn_overlay).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowActivity.IntentForResult ask = shadowOf(player).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", ask.intent.getAction());
        // Nothing is started until the result comes back.
        assertNull(shadowOf(app).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        // Granting permission and returning RESULT_OK hands the file to the popup and finishes the
        // player screen.
        shadowOf(player).receiveResult(ask.intent, Activity.RESULT_OK, null);
        Intent popup = shadowOf(app).getNextStartedService();
        assertEquals(OverlayVideo.class.getName(), popup.getComponent().getClassName());
        assertEquals(c, popup.getStringExtra("file"));
        assertTrue(player.isFinishing());
        // The player's position is written into c's first recent-video row: 4000 ms of play puts
        // it between 4000 and 4999 ms.
        long saved = OverlayVideoTest.rows(app, c).get(0).startPosition;
        assertTrue(saved >= 4000 && saved < 5000);

        // The started intent is delivered to a new popup service, which opens c and resumes at the
        // saved position.
        Robolectric.buildService(OverlayVideo.class, popup).create().startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(c), media.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, media.getState());
        assertEquals(saved, media.getCurrentPositionRaw());
    }

    @Test
    public void openingThePlayerStopsTheRunningPopup() {
        Robolectric.buildService(OverlayVideo.class,
                new Intent(app, OverlayVideo.class).putExtra("file", c)).create().startCommand(0, 1);
        // The popup is listed as running in the activity manager before the player opens.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, OverlayVideo.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        openPlayer();
        // Opening the player stops the popup service through the application context.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(OverlayVideo.class.getName(), stopped.getComponent().getClassName());
    }
}

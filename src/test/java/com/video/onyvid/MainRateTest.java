package com.video.onyvid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.video.onyvid.database.RecentVideoDao;
import com.video.onyvid.model.TrackInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rate prompt (job 12) and its threshold. */
@RunWith(RobolectricTestRunner.class)
public class MainRateTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FakeMediaStore.install();
        prefs = app.getSharedPreferences("rate_us", 0);
    }

    private void played(int count) {
        RecentVideoDao recent = new RecentVideoDao(app);
        for (int i = 0; i < count; i++) {
            TrackInfo track = new TrackInfo();
            track.path = "/sdcard/v" + i + ".mp4";
            recent.insert(track);
        }
    }

    private MainActivity main;

    private AlertDialog prompt() {
        ShadowAlertDialog.reset();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainScreenTest.idle(1100);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void rateOpensTheStorePageAndStopsThePrompt() {
        played(6);
        AlertDialog dialog = prompt();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainScreenTest.idle(100);
        assertEquals(1, prefs.getInt("is_rate_key", 0));
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.video.onyvid", store.getDataString());

        played(20);
        assertNull(prompt());
    }

    @Test
    public void theThresholdIsStrictAndLaterRaisesIt() {
        played(5);
        assertNull(prompt());

        played(1);
        prompt().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        MainScreenTest.idle(100);
        assertEquals(11, prefs.getInt("time_key", 0));
        assertEquals(0, prefs.getInt("is_rate_key", 1));

        played(5);
        assertNull(prompt());
        played(1);
        assertNotNull(prompt());
    }
}

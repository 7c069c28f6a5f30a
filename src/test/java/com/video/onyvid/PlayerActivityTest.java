/*
 * Drives the player screen under Robolectric: each test opens one of the shared videos a, b or c,
 * runs the main looper clock so playback moves, then checks the title, the play state and the
 * history rows the activity writes. Previous, next and the end of a video move through the shared
 * list, or through the media store when that list is null. Each switch first stores the position
 * of the video being left. Back either saves and closes, or, when the player came from another
 * app, opens the main screen and saves nothing.
 */
package com.video.onyvid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.TextView;

import com.video.onyvid.model.TrackInfo;
import com.video.onyvid.player.lib.PlayerManager;
import com.video.onyvid.util.AndroidUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The player screen opened on files made here. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest extends PlayerBaseTest {

    @Test
    public void openResumesTheStoredRowWithItsSubtitle() throws Exception {
        // The stored row resumes at 4,000 ms with a 500 ms subtitle delay and font size 30, and
        // the file holds one cue from 5,000 to 9,000 ms.
        storeRow(c, file("c.srt", "1\n00:00:05,000 --> 00:00:09,000\nHello\n"), 4000, 500, 30);

        PlayerActivity player = open(c);
        assertEquals("c.mp4", title(player));
        assertTrue(PlayerManager.getInstance().isPlaying());
        assertEquals(4000, position());
        TextView subtitle = player.videoView.getSubtitle();
        // The font size is kept in sp, so the view's pixel size is 30 times the scaled density.
        assertEquals(30 * app.getResources().getDisplayMetrics().scaledDensity, subtitle.getTextSize(), 0.01);
        // At 4,000 + 1,300 = 5,300 ms nothing shows and at 5,700 ms the cue does, which fits a cue
        // start moved by the delay to 5,000 + 500 = 5,500 ms.
        idle(1300);
        assertEquals("", subtitle.getText().toString());
        idle(400);
        assertEquals("Hello", subtitle.getText().toString());
    }

    @Test
    public void prevAndNextWrapRoundTheListSavingTheRowFirst() {
        PlayerActivity player = open(a);
        idle(2000);
        long at = position();
        // The shared list is a, b, c in set-up order, so previous from the first item wraps to c;
        // the 600 ms idle lets the switch finish before the checks.
        player.findViewById(R.id.btn_prev).performClick();
        idle(600);
        assertEquals("c.mp4", title(player));
        // Leaving a stored the position read just before the click.
        assertEquals(at, rows(a).get(0).startPosition);
        assertTrue(PlayerManager.getInstance().isPlaying());
        idle(1000);
        at = position();
        player.findViewById(R.id.btn_next).performClick();
        idle(600);
        assertEquals("a.mp4", title(player));
        assertEquals(at, rows(c).get(0).startPosition);
        player.findViewById(R.id.btn_next).performClick();
        idle(600);
        assertEquals("b.mp4", title(player));
        // Coming back to a and leaving it again replaces its row rather than adding a second one.
        assertEquals(1, rows(a).size());
    }

    @Test
    public void atTheEndTheRowIsStoredAtZeroAndTheNextPlays() {
        PlayerActivity player = open(b);
        // 61,000 ms runs past the 60,000 ms duration set-up gives every video, so b completes and
        // c, next in the list, starts.
        idle(61000);
        assertEquals("c.mp4", title(player));
        assertEquals(1, rows(b).size());
        // A finished video is stored at 0, so opening it again starts from the beginning.
        assertEquals(0, rows(b).get(0).startPosition);
        assertTrue(PlayerManager.getInstance().isPlaying());
    }

    /** With no shared list, next reads the media store, newest first. */
    @Test
    public void withoutAListTheMediaStoreGivesTheNext() throws Exception {
        AndroidUtils.videoItems = null;
        FakeMediaStore.install();
        // Dates taken 100, 99 and 98 make c newest, then a, then b, so after a comes b and before
        // b comes a.
        String[] paths = {c, a, b};
        for (int i = 0; i < paths.length; i++) {
            ContentValues row = new ContentValues();
            row.put("_data", paths[i]);
            row.put("datetaken", 100L - i);
            row.put("duration", "60000");
            app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        }
        // AsyncTask work now runs at once on the calling thread, so the media store read is done
        // before the looper moves on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PlayerActivity player = open(a);
        idle(61000);
        // The extra 600 ms lets the switch that follows completion finish.
        idle(600);
        assertEquals("b.mp4", title(player));
        assertEquals(1, rows(a).size());
        assertEquals(0, rows(a).get(0).startPosition);
        // Reaching the end filled the shared list from the three media store rows.
        assertEquals(3, AndroidUtils.videoItems.size());
        player.findViewById(R.id.btn_prev).performClick();
        idle(600);
        assertEquals("a.mp4", title(player));
    }

    /** No shared list and nothing in the media store: next, previous and the end keep the video. */
    @Test
    public void withAnEmptyMediaStoreTheVideoStaysAndKeepsOneRow() {
        AndroidUtils.videoItems = null;
        FakeMediaStore.install();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PlayerActivity player = open(a);
        // With nothing in the media store there is no other video to move to.
        player.findViewById(R.id.btn_next).performClick();
        idle(600);
        player.findViewById(R.id.btn_prev).performClick();
        idle(600);
        assertEquals("a.mp4", title(player));
        assertTrue(PlayerManager.getInstance().isPlaying());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // the end stores the row at 0; back then replaces that row rather than adding one
        idle(61000);
        assertEquals(0, rows(a).get(0).startPosition);
        player.findViewById(R.id.btn_back).performClick();
        assertEquals(1, rows(a).size());
    }

    @Test
    public void backSavesTheRowAndClosesOrOpensTheApp() {
        PlayerActivity player = open(c);
        idle(3000);
        long at = position();
        player.findViewById(R.id.btn_back).performClick();
        TrackInfo row = rows(c).get(0);
        assertEquals(at, row.startPosition);
        // No row was stored for c in this test, so 20 is the font size saved when none was set.
        assertEquals(20, row.subtitleFontSize);
        assertTrue(player.isFinishing());

        // opened from another app: back opens the app and stores nothing
        AndroidUtils.openedFromOtherApp = 1;
        player = open(a);
        idle(1000);
        player.findViewById(R.id.btn_back).performClick();
        Intent next = shadowOf(player).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Back clears the flag once it has started the main screen.
        assertEquals(0, AndroidUtils.openedFromOtherApp);
        assertEquals(0, rows(a).size());
        assertTrue(player.isFinishing());
    }
}

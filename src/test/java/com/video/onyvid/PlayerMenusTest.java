/*
 * Works the player's popup menus and the dialogs they open through Robolectric shadows: a button
 * click shows a popup, pick runs its listener for an item by position, and the test then drives
 * the latest dialog. Subtitle timing checks pair an idle on the main looper clock with a cue time,
 * since that clock moves playback. The link test serves a WebVTT file from a local HTTP server and
 * polls, because that load runs off the main thread. Items are chosen by index, so reordering a
 * menu changes what these tests pick.
 */
package com.video.onyvid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;
import com.video.onyvid.player.lib.PlayerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;

/** The player's rotate, scale, screenshot, subtitle and more menus. */
@RunWith(RobolectricTestRunner.class)
public class PlayerMenusTest extends PlayerBaseTest {

    private PopupMenu menu(PlayerActivity player, int button) {
        // Meant for buttons that show a popup; otherwise the latest popup is an earlier one or
        // null.
        player.findViewById(button).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private void pick(PopupMenu popup, int item) {
        // Calls the click listener directly with the item at that position rather than tapping a
        // shown menu; idle(0) then runs anything the handler posted.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(item));
        idle(0);
    }

    private static View find(Dialog dialog, String text, int flags) {
        ArrayList<View> found = new ArrayList<>();
        // flags decide whether text or content description is matched; get(0) throws when nothing
        // matches, which fails the test.
        dialog.getWindow().getDecorView().findViewsWithText(found, text, flags);
        return found.get(0);
    }

    @Test
    public void rotateToggles() {
        PlayerActivity player = open(a);
        Configuration config = new Configuration(player.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The activity is told it is in landscape before the click.
        controller.configurationChange(config);
        player.findViewById(R.id.btn_fullscreen).performClick();
        // 1 is SCREEN_ORIENTATION_PORTRAIT, so in landscape the button asks for portrait; in
        // portrait it asks for 0, SCREEN_ORIENTATION_LANDSCAPE.
        assertEquals(1, player.getRequestedOrientation());
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(config);
        player.findViewById(R.id.btn_fullscreen).performClick();
        assertEquals(0, player.getRequestedOrientation());
    }

    @Test
    public void screenshotSavesAPngInTheAppFolder() {
        // Makes the background save run at once, so the toast exists after the idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PlayerActivity player = open(a);
        idle(1000);
        // the host's part: the picture's surface is there
        PlayerManager.getInstance().textureView.setSurfaceTexture(new SurfaceTexture(0));
        player.findViewById(R.id.btn_cut).performClick();
        idle(0);
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast holds the path after "Saved : ", which is 8 characters long, so substring(8)
        // is the file checked next.
        assertTrue(toast, toast.matches("Saved : .*/OnyVid/OnyPlayer_\\d+\\.png"));
        assertTrue(new File(toast.substring(8)).length() > 0);
    }

    @Test
    public void subtitleFromFileResyncFontColourAndDisable() throws Exception {
        file("s.srt", "1\n00:00:01,000 --> 00:00:03,000\nHello\n");
        PlayerActivity player = open(a);
        TextView subtitle = player.videoView.getSubtitle();
        PopupMenu popup = menu(player, R.id.btn_subtitle);
        // Item 2, resync, is disabled while no subtitle is loaded.
        assertFalse(popup.getMenu().getItem(2).isEnabled());
        pick(popup, 0);
        // Item 0 shows a list whose items are File objects; the loop clicks the one named s.srt.
        ListView rows = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < rows.getCount(); i++) {
            if (((File) rows.getItemAtPosition(i)).getName().equals("s.srt")) rows.performItemClick(null, i, i);
        }
        // The cue runs from 1,000 to 3,000 ms, so it shows at about 1,200 ms.
        idle(1200);
        assertEquals("Hello", subtitle.getText().toString());

        // resync: the preview follows - and +, Ok applies the delay
        pick(menu(player, R.id.btn_subtitle), 2);
        AlertDialog resync = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        TextView preview = resync.findViewById(R.id.txt_resync_parse);
        assertEquals("00:00:00,000", preview.getText().toString());
        View minus = resync.findViewById(R.id.btn_min_resync);
        minus.performClick();
        minus.performClick();
        minus.performClick();
        // Three clicks take the delay from 0 to -1,500 ms, so each minus step is 500 ms, and plus
        // moves back by the same step.
        assertEquals("-00:00:01,500", preview.getText().toString());
        resync.findViewById(R.id.btn_plus_resync).performClick();
        assertEquals("-00:00:01,000", preview.getText().toString());
        EditText delay = resync.findViewById(R.id.txt_resync_subtitle);
        delay.setText("2000");
        // Done parses the typed value into the delay and refreshes the preview.
        delay.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("00:00:02,000", preview.getText().toString());
        resync.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Playback is near 1,200 ms at Ok; a 2,000 ms delay moves the cue to 3,000 to 5,000 ms, so
        // it is hidden at about 1,400 ms and shows at about 3,200 ms.
        idle(200);
        assertEquals("", subtitle.getText().toString());
        idle(1800);
        assertEquals("Hello", subtitle.getText().toString());

        pick(menu(player, R.id.btn_subtitle), 3);
        // Item 3 opens the size dialog; one plus takes the size from 20 to 21 sp.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_plus_resize).performClick();
        assertEquals(21 * app.getResources().getDisplayMetrics().scaledDensity, subtitle.getTextSize(), 0.01);

        pick(menu(player, R.id.btn_subtitle), 4);
        Dialog picker = ShadowDialog.getLatestDialog();
        // Item 4 opens a colour picker whose swatches are found by content description; 0xFFF44336
        // is that colour with full alpha, and picking also closes the picker.
        find(picker, "#F44336", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
        assertEquals(0xFFF44336, subtitle.getCurrentTextColor());
        assertFalse(picker.isShowing());
        pick(menu(player, R.id.btn_subtitle), 4);
        picker = ShadowDialog.getLatestDialog();
        // The Default entry sets white and also closes the picker.
        find(picker, "Default", View.FIND_VIEWS_WITH_TEXT).performClick();
        assertEquals(Color.WHITE, subtitle.getCurrentTextColor());
        assertFalse(picker.isShowing());

        // Item 5 turns the subtitle off, clearing the shown text and emptying the stored path.
        pick(menu(player, R.id.btn_subtitle), 5);
        idle(1000);
        assertEquals("", subtitle.getText().toString());
        assertEquals("", player.currentVideo.subtitlePath);
        player.findViewById(R.id.btn_back).performClick();
        // Back stores the size chosen in the size dialog.
        assertEquals(21, rows(a).get(0).subtitleFontSize);
    }

    /** A lone "-" or a number past the int range is no change, on done, -, + and Ok. */
    @Test
    public void resyncLeavesAValueThatDoesNotParse() throws Exception {
        // The stored row has a 1,000 ms delay, so the preview starts at 00:00:01,000.
        storeRow(a, file("s.srt", "1\n00:00:01,000 --> 00:00:03,000\nHello\n"), 0, 1000, 20);
        PlayerActivity player = open(a);
        pick(menu(player, R.id.btn_subtitle), 2);
        AlertDialog resync = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        TextView preview = resync.findViewById(R.id.txt_resync_parse);
        EditText delay = resync.findViewById(R.id.txt_resync_subtitle);
        // "-" has no digits and 99999999999 is above Integer.MAX_VALUE, 2,147,483,647; for both,
        // done, minus and plus leave the typed text and the preview as they were.
        for (String typed : new String[]{"-", "99999999999"}) {
            delay.setText(typed);
            delay.onEditorAction(EditorInfo.IME_ACTION_DONE);
            resync.findViewById(R.id.btn_min_resync).performClick();
            resync.findViewById(R.id.btn_plus_resync).performClick();
            assertEquals(typed, delay.getText().toString());
            assertEquals("00:00:01,000", preview.getText().toString());
        }
        resync.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(1000, player.currentVideo.subtitleDelay);
        // With the kept 1,000 ms delay the cue sits at 2,000 to 4,000 ms, so it shows at about
        // 2,200 ms.
        idle(2200);
        assertEquals("Hello", player.videoView.getSubtitle().getText().toString());
    }

    @Test
    public void subtitleFromAVttLink() throws Exception {
        // Port 0 lets the system pick a free port, which the link below reads back from
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One cue covers the first minute, so it shows at whatever position playback has reached
        // when the load ends.
        byte[] vtt = "WEBVTT\n\n00:00.000 --> 01:00.000\nFrom the web\n".getBytes("UTF-8");
        server.createContext("/s.vtt", exchange -> {
            exchange.sendResponseHeaders(200, vtt.length);
            exchange.getResponseBody().write(vtt);
            exchange.close();
        });
        server.start();
        try {
            PlayerActivity player = open(a);
            // Item 1 shows a dialog whose view is a single EditText for the link.
            pick(menu(player, R.id.btn_subtitle), 1);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/s.vtt");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TextView subtitle = player.videoView.getSubtitle();
            // the link is read off the main thread
            for (long end = System.currentTimeMillis() + 60000;
                 subtitle.getText().length() == 0 && System.currentTimeMillis() < end; idle(0)) {
                Thread.sleep(50);
            }
            assertEquals("From the web", subtitle.getText().toString());
        } finally {
            // Stops the server even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void moreMenuListPlaysThePickAndRefreshRestarts() {
        PlayerActivity player = open(a);
        idle(5000);
        // Item 0 of the more menu shows the videos in a RecyclerView.
        pick(menu(player, R.id.btn_vert_more), 0);
        RecyclerView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.video_rv);
        // View holders exist only after layout, so the list is measured 800 px wide and laid out
        // here.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 800, 1000);
        // Position 1 holds b, second in the shared list; its 60,000 ms shows as 00:01:00.
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("b.mp4", ((TextView) row.findViewById(R.id.txt_title)).getText().toString());
        assertEquals("00:01:00 ~ unknown", ((TextView) row.findViewById(R.id.txt_desc)).getText().toString());
        long at = position();
        row.performClick();
        idle(600);
        assertEquals("b.mp4", title(player));
        // Picking from the list stores a's position first, as previous and next do.
        assertEquals(at, rows(a).get(0).startPosition);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        idle(4000);
        // Item 4 restarts the video: after 4 s of b the position is back under 1 s.
        pick(menu(player, R.id.btn_vert_more), 4);
        idle(0);
        assertTrue(PlayerManager.getInstance().isPlaying());
        assertTrue(position() < 1000);
    }
}

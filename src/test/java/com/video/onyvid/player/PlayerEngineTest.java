/*
 * Drives PlayerActivity under Robolectric against a shadow MediaPlayer and checks what the screen
 * and player state show in reply. Setup writes a small clip, then registers a create listener so
 * that `media` always holds the shadow of the newest player. Each test calls `open`, which
 * registers media info for the clip, starts the activity and runs the main looper. It then steps
 * the looper with `later` so that delayed work such as prepare, hide timers and progress updates
 * actually runs. The singleton PlayerManager carries the engine state between calls, so `tearDown`
 * clears its context after every test.
 */
package com.video.onyvid.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.video.onyvid.FakeMediaStore;
import com.video.onyvid.PlayerActivity;
import com.video.onyvid.R;
import com.video.onyvid.player.lib.PlayerManager;
import com.video.onyvid.player.lib.PlayerManager.PlayerState;
import com.video.onyvid.util.AndroidUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** The player engine and control panel from PlayerActivity. */
@RunWith(RobolectricTestRunner.class)
public class PlayerEngineTest {

    /**
     * Clip length in milliseconds; 600000 ms is ten minutes, which is why the total time reads
     * "10:00".
     */
    private static final int LENGTH = 600000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced by the create listener each time a MediaPlayer is built, so after a new file is set
     * up it refers to the new player, not the first one.
     */
    private ShadowMediaPlayer media;
    private String path;
    private PlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FakeMediaStore.install();
        // Resets the static list that the player reads its items from, so no test sees items left
        // by an earlier one.
        AndroidUtils.videoItems = new ArrayList<>();
        File file = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The player only needs the file to exist at a real path; 16 bytes are enough because
            // the shadow player reads its media info from the registration, not the file.
            out.write(new byte[16]);
        }
        path = file.getPath();
        // Without this listener `media` would stay null, because the test never creates the
        // MediaPlayer itself.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> media = shadow);
    }

    @After
    public void tearDown() {
        // PlayerManager is a singleton that outlives each test; clearing its context releases the
        // player, so the next test starts from IDLE.
        PlayerManager.getInstance().setContext(null);
    }

    /** Opens the player as the lists do; the file takes prepareMs to prepare, or fails if < 0. */
    private void open(int prepareMs) {
        // With a negative prepareMs no media info is registered for the path, so the shadow player
        // cannot handle the source and the engine ends in ERROR; with 0 it prepares as soon as the
        // looper runs.
        if (prepareMs >= 0) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(LENGTH, prepareMs));
        Intent intent = new Intent(app, PlayerActivity.class).putExtra("file", path);
        activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // Runs the posted work, including a zero-delay prepare, so a file with prepareMs 0 is
        // already playing when `open` returns.
        shadowOf(getMainLooper()).idle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private void later(long ms) {
        // Moves the looper clock forward and runs everything due in that window, which is how
        // playback time and delayed hides advance.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void playPauseSeekAndProgress() {
        open(0);
        assertEquals(PlayerState.PLAYING, PlayerManager.getInstance().state);
        assertTrue(media.isReallyPlaying());
        // Two seconds of looper time give 2000 ms of shadow playback, shown as "0:02".
        later(2000);
        assertEquals("0:02", ((TextView) view(R.id.txt_current_time)).getText().toString());
        assertEquals("10:00", ((TextView) view(R.id.txt_total_time)).getText().toString());

        view(R.id.btn_pause).performClick();
        assertFalse(media.isReallyPlaying());
        assertTrue(shown(R.id.btn_play));
        assertFalse(shown(R.id.btn_pause));
        view(R.id.btn_play).performClick();
        assertTrue(media.isReallyPlaying());
        assertTrue(shown(R.id.btn_pause));

        // A tap halfway along the bar seeks to the middle and plays on.
        SeekBar bar = (SeekBar) view(R.id.seek_bar);
        // Puts the touch at the centre of the track, not the view, because the padding on each
        // side is not part of the seek range; with width 200 and padding 10 on both sides x is 10
        // + 180 / 2 = 100.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
        // Seeking is handled through posted work, so the looper must run before the position is
        // read.
        shadowOf(getMainLooper()).idle();
        // The tolerance of 2 allows for rounding in how the bar turns a pixel position into
        // progress.
        assertEquals(50, bar.getProgress(), 2);
        // Progress 50 maps to 50 * 600000 / 100 = 300000 ms; the long cast keeps the product from
        // overflowing int.
        assertEquals(bar.getProgress() * (long) LENGTH / 100, media.getCurrentPositionRaw(), 100);
        assertTrue(media.isReallyPlaying());
        later(1000);
        // One second later the position is about 301000 ms, and 301000 * 100 / 600000 = 50, so the
        // periodic updates keep the bar on the position.
        assertEquals(bar.getProgress(), (int) (media.getCurrentPositionRaw() * 100L / LENGTH));
    }

    @Test
    public void tapToggleLockAndMute() {
        open(0);
        assertTrue(shown(R.id.layout_bottom));
        // The controls hide on a timer of about three seconds; 3100 ms is just past it.
        later(3100);
        assertFalse(shown(R.id.layout_bottom));
        // The tap target is the bar's parent panel, which shows or hides every control layout at
        // once.
        View panel = (View) view(R.id.layout_bottom).getParent();
        panel.performClick();
        assertTrue(shown(R.id.layout_bottom) && shown(R.id.layout_top) && shown(R.id.layout_left) && shown(R.id.layout_right));
        later(3100);
        assertFalse(shown(R.id.layout_top));

        panel.performClick();
        // The panel is tapped first so that the lock button is visible and can take a click.
        view(R.id.btn_lock).performClick();
        assertFalse(shown(R.id.layout_bottom) || shown(R.id.layout_top) || shown(R.id.layout_left) || shown(R.id.layout_right));
        assertTrue(shown(R.id.layout_unlock));
        later(3100);
        // While locked, a tap on the panel only brings back the unlock layout; the other controls
        // stay hidden.
        panel.performClick();
        assertTrue(shown(R.id.layout_unlock));
        assertFalse(shown(R.id.layout_bottom));
        view(R.id.btn_unlock).performClick();
        assertTrue(shown(R.id.layout_bottom));
        assertFalse(shown(R.id.layout_unlock));

        // Mute sets the player volume to 0 and swaps in the unmute button; unmute brings it back
        // to 1.
        view(R.id.btn_volume_on).performClick();
        assertEquals(0f, media.getLeftVolume(), 0);
        assertTrue(shown(R.id.btn_volume_off));
        view(R.id.btn_volume_off).performClick();
        assertEquals(1f, media.getLeftVolume(), 0);
        assertTrue(shown(R.id.btn_volume_on));
    }

    @Test
    public void errorRetryAndSpinner() {
        open(-1);
        assertEquals(PlayerState.ERROR, PlayerManager.getInstance().state);
        assertTrue(shown(R.id.layout_alert));
        // Text shown for a failure the engine does not map to a more specific message.
        assertEquals("Sorry, unknown error", ((TextView) view(R.id.txt_message_alert)).getText().toString());

        // Registered only now so that the retry finds the file; the 1000 ms prepare keeps the
        // spinner up long enough to check it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(LENGTH, 1000));
        view(R.id.btn_retry_alert).performClick();
        assertFalse(shown(R.id.layout_alert));
        assertTrue(shown(R.id.loading));
        // After the 1000 ms prepare has elapsed the engine plays and the spinner goes away.
        later(1000);
        assertEquals(PlayerState.PLAYING, PlayerManager.getInstance().state);
        assertFalse(shown(R.id.loading));
        // 701 and 702 are MediaPlayer's buffering-start and buffering-end info codes; the spinner
        // follows them.
        media.invokeInfoListener(701, 0);
        assertTrue(shown(R.id.loading));
        media.invokeInfoListener(702, 0);
        assertFalse(shown(R.id.loading));
    }

    @Test
    public void swipesSetBrightnessVolumeAndSeek() {
        open(0);
        View panel = (View) view(R.id.layout_bottom).getParent();
        float w = panel.getWidth(), h = panel.getHeight();
        // Saved before the swipes so the test can show that a swipe does not toggle the controls
        // as a tap does.
        boolean controls = shown(R.id.layout_bottom);

        // Left half, upwards: brighter than the middle, shown until the finger lifts.
        swipe(panel, w / 4, h * 3 / 4, w / 4, h / 4, false);
        assertTrue(shown(R.id.layout_operation));
        assertTrue(activity.getWindow().getAttributes().screenBrightness > 0.9f);
        touch(panel, MotionEvent.ACTION_UP, w / 4, h / 4);
        assertFalse(shown(R.id.layout_operation));
        assertEquals(controls, shown(R.id.layout_bottom));

        // Right half, downwards: the music volume goes to 0.
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A known non-zero start, so the drop to 0 shows that the downward swipe lowered the
        // volume.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // The swipe covers three quarters of the height, which is enough to take the volume from 5
        // to 0.
        swipe(panel, w * 3 / 4, h / 8, w * 3 / 4, h * 7 / 8, true);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Sideways over half the width (clear of the side buttons): a minute further, applied on lift.
        long start = media.getCurrentPositionRaw();
        // From one eighth to five eighths is half the width, and the assertions show that this
        // maps to 60000 ms.
        swipe(panel, w / 8, h / 3, w * 5 / 8, h / 3, false);
        assertTrue(shown(R.id.llProgressTime));
        // During the drag only the time preview changes; the player position stays put until the
        // finger lifts.
        assertEquals(start, media.getCurrentPositionRaw(), 100);
        touch(panel, MotionEvent.ACTION_UP, w * 5 / 8, h / 3);
        // The seek on lift goes through posted work, so the looper runs before the position is
        // read.
        shadowOf(getMainLooper()).idle();
        assertFalse(shown(R.id.llProgressTime));
        assertEquals(start + 60000, media.getCurrentPositionRaw(), 100);
    }

    @Test
    public void scaleMenuSizesThePicture() {
        // Replaces the listener from setUp so that the new player reports a 160x90 picture before
        // `open` creates it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            media = shadow;
            // The shadow keeps the video size in private fields, so reflection is the only way to
            // set it here.
            ReflectionHelpers.setField(shadow, "videoWidth", 160);
            ReflectionHelpers.setField(shadow, "videoHeight", 90);
        });
        open(0);
        View texture = PlayerManager.getInstance().textureView;
        float w = texture.getWidth(), h = texture.getHeight();
        // item -> expected picture width and height
        float fit = Math.min(w / 160, h / 90), crop = Math.max(w / 160, h / 90);
        // The rows are indexed by menu item id: 0 fit, 1 original 160x90, 2 the largest 16:9 box,
        // 3 the largest 4:3 box, 4 stretch to the view, 5 crop.
        float[][] expected = {{160 * fit, 90 * fit}, {160, 90}, {Math.min(w, h * 16 / 9), Math.min(w, h * 16 / 9) * 9 / 16},
                {Math.min(w, h * 4 / 3), Math.min(w, h * 4 / 3) * 3 / 4}, {w, h}, {160 * crop, 90 * crop}};
        // Counting down means each pick differs from the one before, so a menu item that leaves
        // the transform untouched would fail its own row.
        for (int item = 5; item >= 0; item--) {
            view(R.id.btn_scale).performClick();
            ShadowPopupMenu popup = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
            popup.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(item));
            float[] m = new float[9];
            // The texture view's transform scales its full size; scale times view size gives the
            // drawn picture size.
            PlayerManager.getInstance().textureView.getTransform(null).getValues(m);
            assertEquals("item " + item, expected[item][0], m[Matrix.MSCALE_X] * w, 1);
            assertEquals("item " + item, expected[item][1], m[Matrix.MSCALE_Y] * h, 1);
        }
    }

    @Test
    public void newFileStopsTheOldAndEndingPlaybackReleases() {
        open(0);
        ShadowMediaPlayer first = media;
        // A pause before the next file is prepared keeps it paused at its start position.
        PlayerManager.getInstance().player.setUp(activity, path);
        assertFalse(first.isReallyPlaying());
        PlayerManager.getInstance().player.setStartPosition(5000);
        PlayerManager.getInstance().player.play();
        // Pause comes before the looper runs, so the prepare finishes afterwards and must honour
        // the pause and the 5000 ms start position.
        PlayerManager.getInstance().player.pause();
        shadowOf(getMainLooper()).idle();
        assertEquals(PlayerState.PAUSED, PlayerManager.getInstance().state);
        assertEquals(5000, media.getCurrentPositionRaw());
        assertTrue(shown(R.id.btn_play));

        // Clearing the context releases the player, so the shadow reaches its END state and the
        // engine goes back to IDLE.
        PlayerManager.getInstance().setContext(null);
        assertEquals(ShadowMediaPlayer.State.END, media.getState());
        assertEquals(PlayerState.IDLE, PlayerManager.getInstance().state);
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal; the last 0 is the meta state.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // Returns the event to the MotionEvent pool once the view has handled it.
        e.recycle();
    }

    /** Finger down, then moved in steps to (x1, y1); lifted too when lift is true. */
    private static void swipe(View v, float x0, float y0, float x1, float y1, boolean lift) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        // Ten move steps feed gesture detection a gradual path, and the last step lands exactly on
        // (x1, y1) because i reaches 10.
        for (int i = 1; i <= 10; i++) {
            touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        // Without a lift the gesture stays open, so a test can check the feedback shown while the
        // finger is down.
        if (lift) touch(v, MotionEvent.ACTION_UP, x1, y1);
    }
}

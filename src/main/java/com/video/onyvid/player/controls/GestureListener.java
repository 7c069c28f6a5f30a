package com.video.onyvid.player.controls;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.video.onyvid.R;
import com.video.onyvid.player.lib.BaseControlPanel;
import com.video.onyvid.player.lib.PlayerManager;
import com.video.onyvid.util.TimeFormatter;

/**
 * Swipes on the control panel: up and down on the left half set the window's brightness, on the
 * right half the music stream's volume, sideways seeks. The level or the target time shows in the
 * panel's operation indicator while the finger is down; a seek is applied when it lifts.
 */
public class GestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

    /** A swipe across the whole width moves this far. */
    private static final long FULL_SWIPE_SEEK_MS = 120000;

    private enum Mode { NONE, BRIGHTNESS, VOLUME, SEEK }

    private final BaseControlPanel panel;
    private final AudioManager audioManager;
    private Mode mode = Mode.NONE;
    private float startBrightness;
    private int startVolume;
    private long startPosition, seekPosition = -1;

    public GestureListener(BaseControlPanel panel) {
        this.panel = panel;
        audioManager = (AudioManager) panel.getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Not consumed, so a plain tap still reaches the panel's click listener.
        mode = Mode.NONE;
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        int width = panel.getWidth(), height = panel.getHeight();
        if (e1 == null || width == 0 || height == 0) return false;
        float movedX = e2.getX() - e1.getX();
        float movedUp = e1.getY() - e2.getY();
        if (mode == Mode.NONE) begin(e1.getX() < width / 2f, Math.abs(movedX) > Math.abs(movedUp));
        if (mode == Mode.BRIGHTNESS) {
            float brightness = Math.max(0.01f, Math.min(1f, startBrightness + movedUp / height));
            WindowManager.LayoutParams attributes = ((Activity) panel.getContext()).getWindow().getAttributes();
            attributes.screenBrightness = brightness;
            ((Activity) panel.getContext()).getWindow().setAttributes(attributes);
            showLevel(R.drawable.ctrl_brightness, (int) (brightness * 100));
        } else if (mode == Mode.VOLUME) {
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int volume = Math.max(0, Math.min(max, startVolume + Math.round(movedUp / height * max)));
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            showLevel(volume == 0 ? R.drawable.ctrl_volume_off : R.drawable.ctrl_volume_on, max == 0 ? 0 : volume * 100 / max);
        } else if (mode == Mode.SEEK) {
            long duration = PlayerManager.getInstance().player.getDuration();
            if (duration <= 0) return true;
            seekPosition = Math.max(0, Math.min(duration, startPosition + (long) (movedX / width * FULL_SWIPE_SEEK_MS)));
            TextView progressTime = panel.findViewById(R.id.tvProgressTime);
            progressTime.setText(TimeFormatter.formatDuration(seekPosition) + " / " + TimeFormatter.formatDuration(duration));
            panel.showViews(panel.findViewById(R.id.llProgressTime));
        }
        return true;
    }

    private void begin(boolean leftHalf, boolean sideways) {
        if (sideways) {
            mode = PlayerManager.getInstance().player == null ? Mode.NONE : Mode.SEEK;
            if (mode == Mode.SEEK) startPosition = PlayerManager.getInstance().player.getCurrentPosition();
            seekPosition = -1;
        } else if (leftHalf && panel.getContext() instanceof Activity) {
            mode = Mode.BRIGHTNESS;
            startBrightness = ((Activity) panel.getContext()).getWindow().getAttributes().screenBrightness;
            // A negative value means the system's own brightness: start from the middle.
            if (startBrightness < 0) startBrightness = 0.5f;
        } else {
            mode = Mode.VOLUME;
            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
    }

    private void showLevel(int icon, int percent) {
        ImageView image = panel.findViewById(R.id.image_operation);
        ProgressBar level = panel.findViewById(R.id.loading_operation);
        image.setImageResource(icon);
        level.setProgress(percent);
        panel.showViews(panel.findViewById(R.id.layout_operation));
    }

    /**
     * Gets the events the detector leaves: when the finger lifts after a swipe, the indicator
     * hides, a seek is applied and the lift is turned into a cancel so the panel does not take it
     * for a tap.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mode != Mode.NONE) {
            panel.hideViews(panel.findViewById(R.id.layout_operation), panel.findViewById(R.id.llProgressTime));
            if (mode == Mode.SEEK && seekPosition >= 0) PlayerManager.getInstance().seekTo(seekPosition);
            mode = Mode.NONE;
            event.setAction(MotionEvent.ACTION_CANCEL);
        }
        return false;
    }
}

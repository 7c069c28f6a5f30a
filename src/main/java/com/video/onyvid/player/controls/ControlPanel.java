/*
 * Turns player lifecycle callbacks and user input into a video control overlay. initViews binds
 * the views from R.layout.control_player and routes every button and the seek bar back to this
 * panel. The callbacks (onPrepared, onLoading, onPlay, onPause, onPlayComplete, onError, buffering
 * and info) decide which layouts are visible. A hideRunnable posted on the view's handler hides
 * the controls 3000 ms after the last interaction while playing. The locked flag swaps the whole
 * control set for the unlock layout. A seek bar drag pauses playback, then resumes and seeks when
 * released, and most other buttons hand off to an OnControlListener.
 */
package com.video.onyvid.player.controls;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;

import com.video.onyvid.R;
import com.video.onyvid.player.lib.BaseControlPanel;
import com.video.onyvid.player.lib.PlayerManager;
import com.video.onyvid.util.TimeFormatter;

public class ControlPanel extends BaseControlPanel {

    /**
     * Delay in milliseconds that resetHideTimer uses before hideRunnable runs.
     */
    private final long hideDelayMillis = 3000;
    private LinearLayout topLayout, bottomLayout, alertLayout, operationLayout, progressTimeLayout;
    private ProgressBar loadingBar, operationLoadingBar;
    private AppCompatImageView coverImage, operationImage;
    private AppCompatImageButton backButton, fullscreenButton, subtitleButton, refreshButton, scaleButton, cutButton,
            volumeOnButton, volumeOffButton, playButton, pauseButton, nextButton, prevButton, overlayButton, moreButton;
    private AppCompatImageButton unlockButton, lockButton;
    private TextView retryButton, currentTimeText, totalTimeText, titleText, alertText, progressTimeText;
    private SeekBar seekBar;
    private RelativeLayout leftLayout, rightLayout, unlockLayout;
    protected GestureDetector gestureDetector;
    /**
     * When true, only unlockLayout is shown in place of the controls; the tap, play, pause and
     * completion handlers all branch on it, and only btn_lock and btn_unlock change it.
     */
    private boolean locked = false;
    /** Whether the video was playing when the seek bar drag began. */
    private boolean resumeAfterSeek;
    private OnControlListener controlListener;
    private final String tag = ControlPanel.class.getSimpleName();
    /**
     * Gates autoHideControls: when false the timer still fires but hides nothing.
     */
    public boolean usingTime = true;
    /**
     * A single instance is kept so that removeCallbacks in cancelHideTimer can match and remove
     * the one that was posted.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            autoHideControls();
        }
    };

    public ControlPanel(Context context) {
        super(context);
    }

    @Override
    public int getResourceId() {
        return R.layout.control_player;
    }

    @Override
    public void initViews(Context context) {
        super.initViews(context);

        // Find view items
        seekBar = findViewById(R.id.seek_bar);
        bottomLayout = findViewById(R.id.layout_bottom);
        topLayout = findViewById(R.id.layout_top);
        alertLayout = findViewById(R.id.layout_alert);
        leftLayout = findViewById(R.id.layout_left);
        rightLayout = findViewById(R.id.layout_right);
        unlockLayout = findViewById(R.id.layout_unlock);
        operationLayout = findViewById(R.id.layout_operation);
        progressTimeLayout = findViewById(R.id.llProgressTime);
        currentTimeText = findViewById(R.id.txt_current_time);
        totalTimeText = findViewById(R.id.txt_total_time);
        titleText = findViewById(R.id.txt_title);
        alertText = findViewById(R.id.txt_message_alert);
        progressTimeText = findViewById(R.id.tvProgressTime);
        retryButton = findViewById(R.id.btn_retry_alert);
        loadingBar = findViewById(R.id.loading);
        operationLoadingBar = findViewById(R.id.loading_operation);
        volumeOnButton = findViewById(R.id.btn_volume_on);
        volumeOffButton = findViewById(R.id.btn_volume_off);
        backButton = findViewById(R.id.btn_back);
        playButton = findViewById(R.id.btn_play);
        pauseButton = findViewById(R.id.btn_pause);
        nextButton = findViewById(R.id.btn_next);
        prevButton = findViewById(R.id.btn_prev);
        fullscreenButton = findViewById(R.id.btn_fullscreen);
        lockButton = findViewById(R.id.btn_lock);
        cutButton = findViewById(R.id.btn_cut);
        scaleButton = findViewById(R.id.btn_scale);
        refreshButton = findViewById(R.id.btn_refresh);
        subtitleButton = findViewById(R.id.btn_subtitle);
        unlockButton = findViewById(R.id.btn_unlock);
        overlayButton = findViewById(R.id.btn_overlay);
        moreButton = findViewById(R.id.btn_vert_more);
        coverImage = findViewById(R.id.video_cover);
        operationImage = findViewById(R.id.image_operation);

        // Click listeners
        backButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        volumeOnButton.setOnClickListener(this);
        volumeOffButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);
        subtitleButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        scaleButton.setOnClickListener(this);
        cutButton.setOnClickListener(this);
        unlockButton.setOnClickListener(this);
        lockButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        overlayButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);

        // Taps on the panel background toggle the visible controls only when a controller exists,
        // is ready and the player state is PLAYING; in any other state a tap does nothing. The
        // visibility of bottomLayout stands for the whole group of four.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controller == null) return;
                if (!controller.isReady()) return;
                if(PlayerManager.getInstance().state == PlayerManager.PlayerState.PLAYING){
                    // The timer is cancelled before the toggle and restarted after it, so a shown
                    // or hidden set gets a fresh 3000 ms window either way.
                    cancelHideTimer();

                    if (!locked) {
                        if (bottomLayout.getVisibility() == VISIBLE) {
                            hideViews(bottomLayout, topLayout, leftLayout, rightLayout);
                        } else {
                            showViews(bottomLayout, topLayout, leftLayout, rightLayout);
                        }
                    } else {
                        if (unlockLayout.getVisibility() == VISIBLE) {
                            hideViews(unlockLayout);
                        } else {
                            showViews(unlockLayout);
                        }
                    }

                    resetHideTimer();
                }
            }
        });

        // Touches go to the gesture detector first, and only events it does not consume fall
        // through to the listener's own onTouch.
        GestureListener gestureListener = new GestureListener(this);
        gestureDetector = new GestureDetector(getContext(), gestureListener);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector.onTouchEvent(event)) return true;
                return gestureListener.onTouch(v, event);
            }
        });

        // The unlock layout starts hidden to match locked starting as false.
        hideViews(unlockLayout);
    }

    @Override
    public void setSecondaryProgress(int secondaryProgress) {
        // A value of 0 is ignored, so a zero report never clears buffered progress already drawn.
        if (secondaryProgress != 0) seekBar.setSecondaryProgress(secondaryProgress);
    }

    @Override
    public void updateProgress(final int progress, final long currentTime, final long totalTime) {
        // Wrapped in post so that callers off the UI thread can report progress; the parameters
        // are final because the runnable captures them.
        post(new Runnable() {
            @Override
            public void run() {
                seekBar.setProgress(progress);
                currentTimeText.setText(TimeFormatter.formatDuration(currentTime));
                totalTimeText.setText(TimeFormatter.formatDuration(totalTime));
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes any pending hideRunnable so it does not run after the view leaves the window.
        cancelHideTimer();
    }

    /**
     * Cancel the autohide timer
     */
    private void cancelHideTimer() {
        // The handler may be null when the view is detached, and then there is nothing to remove.
        final Handler handler = getHandler();
        if (handler != null && hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
        }
    }

    /**
     * Resets the autohide timer
     */
    private void resetHideTimer() {
        cancelHideTimer();
        // Cancelling first keeps at most one hide pending, so repeated calls push the hide further
        // out rather than stacking runnables.
        postDelayed(hideRunnable, hideDelayMillis);
    }

    /**
     * Hide UI controls when using time elapsed
     */
    public void autoHideControls() {
        // Hides only if this panel's controller is still the active one and the player is playing,
        // so a late timer for a replaced or paused player leaves the controls alone.
        if (PlayerManager.getInstance().getActiveController() == controller) {
            if (PlayerManager.getInstance().isPlaying()) {
                if (usingTime) {
                    if (!locked) {
                        hideViews(bottomLayout, topLayout, leftLayout, rightLayout);
                    } else {
                        hideViews(unlockLayout);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The timer stays cancelled during the click and restarts at the end. The early returns in
        // the play and pause branches skip resetHideTimer, so no hide is left pending after them.
        cancelHideTimer();
        int id = v.getId();

        if (id == R.id.btn_fullscreen) {
            // Branches that call controlListener need setOnMyControl to have been called first.
            controlListener.toggleOrientation();
        } else if (id == R.id.btn_volume_on) {
            // Muting shows the volume-off button, and tapping that button unmutes and shows
            // volume-on again.
            PlayerManager.getInstance().setMuted(true);
            volumeOnButton.setVisibility(GONE);
            volumeOffButton.setVisibility(VISIBLE);
        } else if (id == R.id.btn_volume_off) {
            PlayerManager.getInstance().setMuted(false);
            showVolumeOnButton();
        } else if (id == R.id.btn_subtitle) {
            controlListener.onAddSubtitle(subtitleButton);
        } else if (id == R.id.btn_play) {
            if (controller == null) return;
            // A ready controller that is already playing ignores the tap, so play is not called a
            // second time.
            if (controller.isReady() && PlayerManager.getInstance().isPlaying()) return;
            showPauseButton();
            controller.play();
        } else if (id == R.id.btn_pause) {
            if (controller == null) return;
            showPlayButton();
            controller.pause();
        } else if (id == R.id.btn_back) {
            controlListener.goBack();
        } else if (id == R.id.btn_cut) {
            controlListener.takeScreenshot();
        } else if (id == R.id.btn_scale) {
            controlListener.onScale(scaleButton);
        } else if (id == R.id.btn_next) {
            controlListener.onNext(nextButton);
        } else if (id == R.id.btn_prev) {
            controlListener.onPrev(prevButton);
        } else if (id == R.id.btn_vert_more) {
            controlListener.onMoreVert(moreButton);
        } else if (id == R.id.btn_overlay) {
            controlListener.onOverlay(overlayButton);
        } else if (id == R.id.btn_lock) {
            // Locking hides the four control groups and shows only unlockLayout, and unlocking
            // reverses this; later show and hide calls read the flag to choose between the two
            // sets.
            hideViews(topLayout, bottomLayout, leftLayout, rightLayout);
            showViews(unlockLayout);
            locked = true;
        } else if (id == R.id.btn_unlock) {
            showViews(topLayout, bottomLayout, leftLayout, rightLayout);
            hideViews(unlockLayout);
            locked = false;
        } else if (id == R.id.btn_refresh) {
            controlListener.restartPlayer();
        }
        resetHideTimer();
    }

    @Override
    public void onError() {
        // Hides every control and the loading bar and shows the alert. Retry hides the alert and
        // calls controller.play; each error replaces the retry listener, so only one is attached.
        hideViews(leftLayout, rightLayout, topLayout, bottomLayout, loadingBar);
        showViews(alertLayout);

        alertText.setText("Sorry, unknown error");
        retryButton.setText("retry");
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controller != null) {
                    hideViews(alertLayout);
                    controller.play();
                }
            }
        });
    }

    @Override
    public void onPrepared() {
        // Resets to a pre-play look with the cover and loading bar shown, the pause and volume-on
        // buttons shown, and mute cleared so that the player matches the volume-on button.
        hideViews(leftLayout, rightLayout, topLayout, bottomLayout, alertLayout);
        showViews(coverImage, loadingBar);
        showPauseButton();
        showVolumeOnButton();
        PlayerManager.getInstance().setMuted(false);
        // Copies the title text from the control panel of the controller's parent video view,
        // checking each link of that chain for null first.
        if (controller != null && controller.getParentVideoView() != null && controller.getParentVideoView().getControlPanel() != null) {
            TextView textView = controller.getParentVideoView().getControlPanel().findViewById(R.id.txt_title);
            titleText.setText(textView.getText() == null ? "" : textView.getText());
        }
    }

    @Override
    public void onLoading() {
        // The loading bar stays hidden while the player is already playing or paused, so a load
        // during playback does not flash it.
        if (PlayerManager.getInstance().state == PlayerManager.PlayerState.PLAYING || PlayerManager.getInstance().state == PlayerManager.PlayerState.PAUSED)
            hideViews(loadingBar);
        else
            showViews(loadingBar);
        if (controller != null && controller.getParentVideoView() != null && controller.getParentVideoView().getControlPanel() != null) {
            TextView textView = controller.getParentVideoView().getControlPanel().findViewById(R.id.txt_title);
            titleText.setText(textView.getText() == null ? "" : textView.getText());
        }
    }

    @Override
    public void onBufferingStart() {
        showViews(loadingBar);
    }

    @Override
    public void onBufferingEnd() {
        hideViews(loadingBar);
    }

    @Override
    public void onPlay() {
        showPauseButton();
        // Shows either the unlock layout or the four control groups, depending on locked, then
        // starts the timer so the controls hide 3000 ms after playback begins.
        showViews(locked ? new View[]{unlockLayout} : new View[]{bottomLayout, topLayout, leftLayout, rightLayout});
        hideViews(coverImage, loadingBar, operationLayout, progressTimeLayout, alertLayout);
        resetHideTimer();
    }

    @Override
    public void onPause() {
        // Unlike onPlay, no hide timer is started, so the controls stay on screen while paused.
        showPlayButton();
        showViews(locked ? new View[]{unlockLayout} : new View[]{bottomLayout, rightLayout, leftLayout, topLayout});
        hideViews(coverImage, loadingBar, operationLayout, progressTimeLayout, alertLayout);
    }

    @Override
    public void onPlayComplete() {
        showPlayButton();
        showViews(locked ? new View[]{unlockLayout} : new View[]{bottomLayout, rightLayout, leftLayout, topLayout});
        // Shows the play button and the controls, then hands off to controlListener.reloadVideo.
        controlListener.reloadVideo();
    }

    /*
    * Controls which button is on screen depending on player state
    * */
    private void showPlayButton() {
        playButton.setVisibility(VISIBLE);
        pauseButton.setVisibility(GONE);
    }

    private void showPauseButton() {
        playButton.setVisibility(GONE);
        pauseButton.setVisibility(VISIBLE);
    }

    private void showVolumeOnButton() {
        volumeOnButton.setVisibility(VISIBLE);
        volumeOffButton.setVisibility(GONE);
    }

    @Override
    public void onInfo(int what) {
        // Buffering info codes drive the same loading-bar toggles as onBufferingStart and
        // onBufferingEnd.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            showViews(loadingBar);
        }
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            hideViews(loadingBar);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags update the time label, treating progress as a percentage of the
        // duration. Example: a duration of 200000 ms and progress 25 give 200000 * 25 / 100 =
        // 50000 ms, shown as 0:50; multiplying before the division keeps the whole-number result
        // exact.
        if (fromUser) {
            long mediaLength = PlayerManager.getInstance().player.getDuration();
            long newPosition = (mediaLength * progress / 100);
            currentTimeText.setText(TimeFormatter.formatDuration(newPosition));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Records whether playback was running before the pause, so that onStopTrackingTouch
        // resumes only in that case.
        resumeAfterSeek = PlayerManager.getInstance().isPlaying();
        PlayerManager.getInstance().pause();
        cancelHideTimer();

        // Asks every ancestor up the chain not to intercept touches, so a scrolling parent cannot
        // take over the drag; onStopTrackingTouch clears the flag on the same chain.
        ViewParent p = getParent();
        while (p != null) {
            p.requestDisallowInterceptTouchEvent(true);
            p = p.getParent();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // resume() runs before the seek, and only if the video was playing when the drag began.
        // The seek is applied only in the PLAYING or PAUSED state.
        if (resumeAfterSeek) {
            PlayerManager.getInstance().resume();
        }
        resetHideTimer();

        ViewParent p = getParent();
        while (p != null) {
            p.requestDisallowInterceptTouchEvent(false);
            p = p.getParent();
        }

        // Uses floating-point division here: progress 25 of 200000 ms gives 0.25 * 200000 = 50000
        // ms, the same position the label showed during the drag.
        if (PlayerManager.getInstance().state == PlayerManager.PlayerState.PLAYING || PlayerManager.getInstance().state == PlayerManager.PlayerState.PAUSED) {
            long mediaLength = PlayerManager.getInstance().player.getDuration();
            long newPosition = (long) (seekBar.getProgress() * 1.0 / 100 * mediaLength);
            PlayerManager.getInstance().seekTo(newPosition);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        event.getAction();
        // Returning false makes the panel's touch listener report any event the gesture detector
        // did not consume as unhandled.
        return false;
    }

    /**
     * Needed before any button that delegates to the listener is clicked and before onPlayComplete
     * runs.
     */
    public void setOnMyControl(OnControlListener controlListener) {
        this.controlListener = controlListener;
    }

    public void setTitle(String title) {
        // Works only after initViews has found titleText.
        titleText.setText(title);
    }

    public void setUsingTime(boolean usingTime) {
        this.usingTime = usingTime;
    }

}

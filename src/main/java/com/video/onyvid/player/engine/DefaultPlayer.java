/*
 * Wraps one reused MediaPlayer in a state machine, mirrored into PlayerManager.state while this
 * instance is the manager's player. setUp resets to IDLE and stores the path. play prepares
 * asynchronously from IDLE or ERROR, and onPrepared then seeks to the start position and either
 * starts or waits paused, depending on playWhenPrepared. While PLAYING, a main-thread Runnable
 * reports progress to the control panel every 500 ms; pause, completion, errors and resets remove
 * it. Whenever the media is not ready, lastPosition answers position queries.
 */
package com.video.onyvid.player.engine;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.video.onyvid.player.lib.AbstractPlayer;
import com.video.onyvid.player.lib.BaseControlPanel;
import com.video.onyvid.player.lib.PlayerManager;
import com.video.onyvid.player.lib.PlayerManager.PlayerState;

/**
 * The app's player: an android.media.MediaPlayer drawing on the video view's TextureView. It
 * keeps PlayerManager's state current and reports to the control panel.
 */
public class DefaultPlayer extends AbstractPlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnVideoSizeChangedListener {

    /**
     * Gap between progress reports while playing, in ms.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    private MediaPlayer mediaPlayer;
    private Context context;
    private String path;
    private Surface surface;
    /**
     * The single source of truth for which MediaPlayer calls are allowed; every change goes
     * through setState.
     */
    private PlayerState state = PlayerState.IDLE;
    private boolean muted;
    /** Cleared by a pause while preparing, so the prepared media waits paused. */
    private boolean playWhenPrepared = true;
    /** The position while no prepared media can tell it. */
    private long lastPosition;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            // The tick chain ends itself once the state leaves PLAYING, even if no removeCallbacks
            // ran.
            if (state != PlayerState.PLAYING) return;
            reportProgress();
            handler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    public DefaultPlayer() {
    }

    @Override
    public void setUp(Context context, String path) {
        // Resets any earlier media before the new path is stored, so callbacks of the old file
        // stop driving the panel.
        stopMedia();
        this.context = context;
        this.path = path;
        startPosition = 0;
        lastPosition = 0;
        setState(PlayerState.IDLE);
    }

    @Override
    public void setStartPosition(long ms) {
        super.setStartPosition(ms);
        // While not ready, getCurrentPosition returns lastPosition, so the pending start shows as
        // the position.
        if (!isReady()) lastPosition = ms;
    }

    @Override
    public void setSurface(Surface surface) {
        this.surface = surface;
        // Skipped in ERROR, but the surface is still kept and handed to the media player by the
        // next prepare.
        if (mediaPlayer != null && state != PlayerState.ERROR) mediaPlayer.setSurface(surface);
    }

    @Override
    public void play() {
        switch (state) {
            case PREPARING:
                // Re-arms playback that a pause during preparing had cancelled.
                playWhenPrepared = true;
                break;
            case PLAYING:
                break;
            case PREPARED:
            case PAUSED:
            case COMPLETED:
                start();
                break;
            // IDLE and ERROR land here: both need a fresh prepare of the stored path.
            default:
                prepare();
                break;
        }
    }

    private void prepare() {
        if (path == null) return;
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
        } else {
            // Returns the reused MediaPlayer to its idle state so setDataSource may be called
            // again after an error or an earlier file.
            mediaPlayer.reset();
        }
        // Every prepare starts out wanting playback; only a pause while PREPARING clears this.
        playWhenPrepared = true;
        setState(PlayerState.PREPARING);
        BaseControlPanel panel = getControlPanel();
        if (panel != null) panel.onPrepared();
        try {
            // content URIs are resolved through the context; any other string goes to
            // setDataSource(String) as a file path or link.
            if (path.startsWith("content://")) {
                mediaPlayer.setDataSource(context, Uri.parse(path));
            } else {
                mediaPlayer.setDataSource(path);
            }
            mediaPlayer.setSurface(surface);
            // Carries the stored mute flag over to the newly set data source.
            setMuted(muted);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // A failing setDataSource or prepareAsync ends in ERROR like a playback error, so a
            // later play prepares again.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void start() {
        mediaPlayer.start();
        setState(PlayerState.PLAYING);
        BaseControlPanel panel = getControlPanel();
        if (panel != null) panel.onPlay();
        // Removing first keeps a single tick chain; run reports at once and schedules the next
        // tick.
        handler.removeCallbacks(progressTick);
        progressTick.run();
    }

    @Override
    public void pause() {
        if (state == PlayerState.PREPARING) {
            playWhenPrepared = false;
        } else if (state == PlayerState.PLAYING) {
            mediaPlayer.pause();
            // Kept so the paused position is still known after a reset or release.
            lastPosition = mediaPlayer.getCurrentPosition();
            setState(PlayerState.PAUSED);
            handler.removeCallbacks(progressTick);
            BaseControlPanel panel = getControlPanel();
            if (panel != null) panel.onPause();
        }
    }

    @Override
    public void seekTo(long ms) {
        if (isReady()) {
            // Only prepared media can seek; otherwise the target becomes the start position of the
            // next prepare.
            mediaPlayer.seekTo((int) ms);
            lastPosition = ms;
            reportProgress(ms);
        } else {
            setStartPosition(ms);
        }
    }

    @Override
    public void setMuted(boolean muted) {
        this.muted = muted;
        if (mediaPlayer != null && state != PlayerState.ERROR) {
            mediaPlayer.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
        }
    }

    @Override
    public void release() {
        // Read before stopMedia sets IDLE, after which getCurrentPosition would only return the
        // stored value.
        lastPosition = getCurrentPosition();
        stopMedia();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Stops the progress updates and resets the media player, keeping it for the next file.
     */
    private void stopMedia() {
        handler.removeCallbacks(progressTick);
        // An IDLE player has already been reset (or never used), so a second reset is skipped.
        if (mediaPlayer != null && state != PlayerState.IDLE) {
            mediaPlayer.reset();
        }
        setState(PlayerState.IDLE);
    }

    @Override
    public boolean isReady() {
        return state == PlayerState.PREPARED || state == PlayerState.PLAYING
                || state == PlayerState.PAUSED || state == PlayerState.COMPLETED;
    }

    @Override
    public boolean isPlaying() {
        return state == PlayerState.PLAYING;
    }

    @Override
    public long getCurrentPosition() {
        // MediaPlayer is queried only when prepared; otherwise this is the start position or the
        // last paused, seeked or end position.
        if (isReady()) return mediaPlayer.getCurrentPosition();
        return lastPosition;
    }

    @Override
    public long getDuration() {
        return isReady() ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public int getVideoWidth() {
        return isReady() ? mediaPlayer.getVideoWidth() : 0;
    }

    @Override
    public int getVideoHeight() {
        return isReady() ? mediaPlayer.getVideoHeight() : 0;
    }

    private void setState(PlayerState state) {
        this.state = state;
        PlayerManager manager = PlayerManager.getInstance();
        // Only the manager's current player mirrors its state, so a replaced instance cannot
        // overwrite it.
        if (manager.player == this) manager.state = state;
    }

    private void reportProgress() {
        reportProgress(getCurrentPosition());
    }

    private void reportProgress(long position) {
        BaseControlPanel panel = getControlPanel();
        if (panel == null) return;
        long duration = getDuration();
        // Percent is computed in long arithmetic: position 30000 of 120000 ms gives
        // 30000*100/120000 = 25; an unknown length of 0 gives 0.
        panel.updateProgress(duration > 0 ? (int) (position * 100 / duration) : 0, position, duration);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setState(PlayerState.PREPARED);
        // Seeks before start so playback begins at the start position, not at zero.
        if (startPosition > 0) mp.seekTo((int) startPosition);
        BaseControlPanel panel = getControlPanel();
        if (getParentVideoView() != null) getParentVideoView().applyScale();
        if (playWhenPrepared) {
            start();
        } else {
            // Preparing was paused meanwhile: the media waits at the start position, and the panel
            // is told it is paused.
            lastPosition = startPosition;
            setState(PlayerState.PAUSED);
            reportProgress();
            if (panel != null) panel.onPause();
        }
        // Runs after either branch, once playing or paused has been reported.
        if (panel != null) panel.onLoading();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A completion after a failure must not replace ERROR with COMPLETED.
        if (state == PlayerState.ERROR) return;
        handler.removeCallbacks(progressTick);
        // The end of the media becomes the reported position, so the final progress shows 100
        // percent.
        lastPosition = mp.getDuration();
        setState(PlayerState.COMPLETED);
        reportProgress();
        BaseControlPanel panel = getControlPanel();
        if (panel != null) panel.onPlayComplete();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        handler.removeCallbacks(progressTick);
        setState(PlayerState.ERROR);
        BaseControlPanel panel = getControlPanel();
        if (panel != null) panel.onError();
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        BaseControlPanel panel = getControlPanel();
        if (panel == null) return false;
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            panel.onBufferingStart();
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            panel.onBufferingEnd();
        } else {
            panel.onInfo(what);
        }
        // Handled only when a panel is attached; with none, false is returned above.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        BaseControlPanel panel = getControlPanel();
        if (panel != null) panel.setSecondaryProgress(percent);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // A new video size changes every scale target, so the transform is recomputed.
        if (getParentVideoView() != null) getParentVideoView().applyScale();
    }
}

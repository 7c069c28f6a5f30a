package com.video.onyvid.player.lib;

import android.content.Context;
import android.view.Surface;

/**
 * A player the video view drives and the control panel controls. One instance plays file after
 * file: setUp stops the old media and binds the next one.
 */
public abstract class AbstractPlayer {

    protected VideoView parentVideoView;
    protected long startPosition;

    public VideoView getParentVideoView() {
        return parentVideoView;
    }

    void setParentVideoView(VideoView videoView) {
        parentVideoView = videoView;
    }

    /**
     * The panel of the view this player draws on, or null while none is attached.
     */
    protected BaseControlPanel getControlPanel() {
        return parentVideoView == null ? null : parentVideoView.getControlPanel();
    }

    /**
     * Where the next prepare starts playing, in ms.
     */
    public void setStartPosition(long ms) {
        startPosition = ms;
    }

    /**
     * Stops any media that plays and binds the path (a file path, a content URI or a link).
     */
    public abstract void setUp(Context context, String path);

    public abstract void setSurface(Surface surface);

    /**
     * Prepares and plays from the start position, resumes after a pause or an end, and prepares
     * again after an error. Does nothing while preparing or playing.
     */
    public abstract void play();

    public abstract void pause();

    public abstract void seekTo(long ms);

    public abstract void setMuted(boolean muted);

    public abstract void release();

    /**
     * True once the media is prepared, until it is set up again, fails or is released.
     */
    public abstract boolean isReady();

    public abstract boolean isPlaying();

    public abstract long getCurrentPosition();

    public abstract long getDuration();

    public abstract int getVideoWidth();

    public abstract int getVideoHeight();
}

package com.video.onyvid.player.lib;

import android.content.Context;
import android.view.TextureView;

/**
 * The one full-screen player of the app: the player that plays, its state and the picture it
 * draws on. The control panel acts on playback through here.
 */
public class PlayerManager {

    public enum PlayerState {
        IDLE, PREPARING, PREPARED, PLAYING, PAUSED, COMPLETED, ERROR
    }

    private static PlayerManager instance;

    public AbstractPlayer player;
    /** The picture of the current video view; a screenshot reads its bitmap. */
    public TextureView textureView;
    public PlayerState state = PlayerState.IDLE;
    public ScaleType scaleType = ScaleType.DEFAULT;

    public static synchronized PlayerManager getInstance() {
        if (instance == null) {
            instance = new PlayerManager();
        }
        return instance;
    }

    public AbstractPlayer getActiveController() {
        return player;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void setMuted(boolean muted) {
        if (player != null) player.setMuted(muted);
    }

    public void pause() {
        if (player != null) player.pause();
    }

    public void resume() {
        if (player != null) player.play();
    }

    public void seekTo(long ms) {
        if (player != null) player.seekTo(ms);
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        if (player != null && player.getParentVideoView() != null) {
            player.getParentVideoView().applyScale();
        }
    }

    /**
     * Ends playback: the current player is released and forgotten. The context is not kept, so a
     * closing activity (onDestroy) is not held by this singleton.
     */
    public void setContext(Context context) {
        if (player != null) {
            player.release();
        }
        player = null;
        state = PlayerState.IDLE;
    }
}

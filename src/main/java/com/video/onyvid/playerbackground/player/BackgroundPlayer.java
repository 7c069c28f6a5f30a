/*
 * Plays popup media through one android.media.MediaPlayer, made on the first setDataSource and
 * reused until release. The playback state is kept not here but in the PlayerManager singleton, so
 * VideoView reads whatever this class last wrote. setDataSource resets the player and binds the
 * file; start then prepares asynchronously or resumes; onPrepared seeks to the saved startPosition
 * before playing. seekTo and getCurrentPosition reach MediaPlayer only in PLAYING, PAUSED or
 * COMPLETED, and in other states they write and read startPosition.
 */
package com.video.onyvid.playerbackground.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

import com.video.onyvid.playerbackground.lib.PlayerController;
import com.video.onyvid.playerbackground.lib.PlayerListener;
import com.video.onyvid.playerbackground.lib.PlayerManager;
import com.video.onyvid.playerbackground.lib.PlayerManager.PlayerState;

/**
 * The popup player on android.media.MediaPlayer. It keeps the popup PlayerManager's state current;
 * a position given before the media is prepared is where playback starts.
 */
public class BackgroundPlayer implements PlayerController,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Null until the first setDataSource and again after release; its three listeners are set only
     * when it is created.
     */
    private MediaPlayer mediaPlayer;
    private PlayerListener listener;
    /**
     * Kept so that a surface set before the player exists, or before a reset, is applied again in
     * setDataSource.
     */
    private Surface surface;
    /**
     * context and path are kept so that start can bind the same media again after an error.
     */
    private Context context;
    private String path;
    /**
     * Milliseconds at which the next prepared playback begins; zeroed by setDataSource, and set by
     * seekTo outside the seekable states and by release.
     */
    private long startPosition = 0;

    public BackgroundPlayer() {
    }

    @Override
    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    @Override
    public void setDataSource(Context context, String path) {
        this.context = context.getApplicationContext();
        this.path = path;
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        } else {
            mediaPlayer.reset();
        }
        mediaPlayer.setSurface(surface);
        // A seek from the previous file must not carry over; a seekTo after this call sets where
        // the new file starts.
        startPosition = 0;
        setState(PlayerState.IDLE);
        try {
            // content:// strings and links go through a Uri, plain paths as they are
            if (path.contains("://")) {
                mediaPlayer.setDataSource(this.context, Uri.parse(path));
            } else {
                mediaPlayer.setDataSource(path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // ERROR makes the next start try the same bind again.
            setState(PlayerState.ERROR);
        }
    }

    @Override
    public void setSurface(Surface surface) {
        this.surface = surface;
        if (mediaPlayer != null) mediaPlayer.setSurface(surface);
    }

    @Override
    public void start() {
        if (mediaPlayer == null) return;
        // Chosen by the shared state. After setDataSource then seekTo(5000), the state is IDLE, so
        // start prepares, and onPrepared seeks to 5000 and plays.
        switch (state()) {
            case PAUSED:
            case COMPLETED:
                mediaPlayer.start();
                setState(PlayerState.PLAYING);
                break;
            case ERROR:
                // out of MediaPlayer's error state: bind the same media again, then prepare
                long position = startPosition;
                setDataSource(context, path);
                startPosition = position;
                // setDataSource zeroed startPosition, hence the save and restore above. If the
                // bind failed again, start stops here; otherwise it falls through to prepare.
                if (state() == PlayerState.ERROR) return;
            case IDLE:
                setState(PlayerState.PREPARING);
                // Returns at once; onPrepared does the actual start.
                mediaPlayer.prepareAsync();
                break;
            default:
                // already preparing or playing
                break;
        }
    }

    @Override
    public void seekTo(long ms) {
        PlayerState state = state();
        // MediaPlayer accepts a seek only once prepared; in IDLE, PREPARING or ERROR the position
        // is saved for onPrepared instead.
        if (mediaPlayer != null && (state == PlayerState.PLAYING || state == PlayerState.PAUSED || state == PlayerState.COMPLETED)) {
            mediaPlayer.seekTo((int) ms);
        } else {
            startPosition = ms;
        }
    }

    @Override
    public long getCurrentPosition() {
        PlayerState state = state();
        if (mediaPlayer != null && (state == PlayerState.PLAYING || state == PlayerState.PAUSED || state == PlayerState.COMPLETED)) {
            return mediaPlayer.getCurrentPosition();
        }
        // Before preparation the saved position reads back, so seekTo(3000) while PREPARING gives
        // 3000 here.
        return startPosition;
    }

    @Override
    public boolean isPlaying() {
        // Both the shared state and MediaPlayer's own flag must agree.
        return mediaPlayer != null && state() == PlayerState.PLAYING && mediaPlayer.isPlaying();
    }

    @Override
    public void pause() {
        if (isPlaying()) {
            mediaPlayer.pause();
            setState(PlayerState.PAUSED);
        }
    }

    @Override
    public void release() {
        if (mediaPlayer == null) return;
        // Read while the player still exists; after release, getCurrentPosition returns this saved
        // value.
        startPosition = getCurrentPosition();
        mediaPlayer.release();
        // Null makes a second release return early and makes the next setDataSource build a new
        // player.
        mediaPlayer = null;
        setState(PlayerState.IDLE);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A zero position skips the seek and plays from the start.
        if (startPosition > 0) mp.seekTo((int) startPosition);
        mp.start();
        setState(PlayerState.PLAYING);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // State is written before the listener runs, so a listener that binds the next file sets
        // IDLE after COMPLETED and is not overwritten.
        setState(PlayerState.COMPLETED);
        if (listener != null) listener.onCompletion();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // handled here, so MediaPlayer does not also report a completion that would skip ahead
        setState(PlayerState.ERROR);
        return true;
    }

    /**
     * The state lives in the PlayerManager singleton and is read and written without locking.
     */
    private PlayerState state() {
        return PlayerManager.getInstance().state;
    }

    private void setState(PlayerState state) {
        PlayerManager.getInstance().state = state;
    }
}

package com.video.onyvid.playerbackground.lib;

import android.content.Context;
import android.view.Surface;

/**
 * The popup player as the overlay service and its VideoView drive it. One instance is reused for
 * every file: setDataSource stops the old media first, and a seekTo before start becomes the
 * position playback begins at.
 */
public interface PlayerController {

    void setListener(PlayerListener listener);

    /** Binds a file path, content Uri string or link; playback waits for start(). */
    void setDataSource(Context context, String path);

    /** Where the picture goes; null detaches it. May come before or after the media. */
    void setSurface(Surface surface);

    /** Prepares and plays the bound media, or resumes it after a pause. */
    void start();

    void seekTo(long ms);

    long getCurrentPosition();

    boolean isPlaying();

    void pause();

    /** Frees the media player; a second call does nothing. */
    void release();
}

package com.video.onyvid.playerbackground.lib;

/**
 * Callback of the popup player, called on the main thread when the current file has played to
 * its end.
 */
public interface PlayerListener {

    void onCompletion();
}

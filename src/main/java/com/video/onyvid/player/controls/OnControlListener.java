package com.video.onyvid.player.controls;

import android.view.View;

/**
 * What the control panel's buttons ask of the screen that hosts it (PlayerActivity).
 */
public interface OnControlListener {

    void toggleOrientation();

    void goBack();

    void takeScreenshot();

    /**
     * Drops the player and plays the current file again from the start.
     */
    void restartPlayer();

    /**
     * Called when the current file has played to its end.
     */
    void reloadVideo();

    void onAddSubtitle(View anchor);

    void onMoreVert(View anchor);

    void onNext(View button);

    void onOverlay(View button);

    void onPrev(View button);

    void onScale(View anchor);
}

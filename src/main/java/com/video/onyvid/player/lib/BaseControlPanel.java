package com.video.onyvid.player.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

/**
 * A view laid over the video that shows the player's controls. It inflates its layout and finds
 * its views in the constructor; the player reports its progress and changes of state through the
 * callbacks below, on the main thread.
 */
public abstract class BaseControlPanel extends FrameLayout implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, View.OnTouchListener {

    /** The player of the video view this panel is attached to. */
    protected AbstractPlayer controller;

    public BaseControlPanel(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(getResourceId(), this, true);
        setClickable(true);
        initViews(context);
    }

    public abstract int getResourceId();

    public void initViews(Context context) {
    }

    public void hideViews(View... views) {
        for (View view : views) {
            if (view != null) view.setVisibility(GONE);
        }
    }

    public void showViews(View... views) {
        for (View view : views) {
            if (view != null) view.setVisibility(VISIBLE);
        }
    }

    /** Buffered part of the media, in percent. */
    public abstract void setSecondaryProgress(int secondaryProgress);

    /** Played part in percent (0-100), position and length in ms. */
    public abstract void updateProgress(int progress, long currentTime, long totalTime);

    /** Preparing has begun. */
    public abstract void onPrepared();

    public abstract void onLoading();

    public abstract void onBufferingStart();

    public abstract void onBufferingEnd();

    /** Other info codes of android.media.MediaPlayer. */
    public abstract void onInfo(int what);

    public abstract void onPlay();

    public abstract void onPause();

    public abstract void onPlayComplete();

    public abstract void onError();
}

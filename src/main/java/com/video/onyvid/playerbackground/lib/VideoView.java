package com.video.onyvid.playerbackground.lib;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

/**
 * The popup window's picture: a TextureView whose surface goes to PlayerManager's controller,
 * which this view binds files to and starts.
 */
public class VideoView extends FrameLayout implements TextureView.SurfaceTextureListener {

    private TextureView textureView;
    private Surface surface;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Stops what the controller played and binds path to it. */
    public void setUp(String path) {
        PlayerController controller = PlayerManager.getInstance().controller;
        controller.setSurface(surface);
        controller.setDataSource(getContext(), path);
    }

    /** Starts the bound file, or resumes it after a pause. */
    public void start() {
        PlayerManager.getInstance().controller.start();
    }

    /** True while a prepared file is playing or paused. */
    public boolean isPlaybackActive() {
        PlayerManager.PlayerState state = PlayerManager.getInstance().state;
        return PlayerManager.getInstance().controller != null
                && (state == PlayerManager.PlayerState.PLAYING || state == PlayerManager.PlayerState.PAUSED);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        if (PlayerManager.getInstance().controller != null) PlayerManager.getInstance().controller.setSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (PlayerManager.getInstance().controller != null) PlayerManager.getInstance().controller.setSurface(null);
        surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}

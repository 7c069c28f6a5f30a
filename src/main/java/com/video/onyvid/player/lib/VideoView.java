package com.video.onyvid.player.lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The full-screen video: a TextureView the player draws on, the subtitle line and the control
 * panel on top. It plays through PlayerManager's player.
 */
public class VideoView extends FrameLayout implements TextureView.SurfaceTextureListener {

    /**
     * Always fills the whole view; the picture's size comes only from the transform set in
     * applyScale.
     */
    private final TextureView textureView;
    private final TextView subtitle;
    private BaseControlPanel controlPanel;
    /**
     * Null until the SurfaceTexture is available and again after it is destroyed.
     */
    private Surface surface;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        subtitle = new TextView(context);
        subtitle.setTextColor(Color.WHITE);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setShadowLayer(3, 1, 1, Color.BLACK);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                getResources().getDisplayMetrics());
        addView(subtitle, params);
        // Registered at construction and again in setUp, so the manager points at the view most
        // recently created or set up.
        PlayerManager.getInstance().textureView = textureView;
    }

    public TextView getSubtitle() {
        return subtitle;
    }

    public BaseControlPanel getControlPanel() {
        return controlPanel;
    }

    /**
     * Binds the path to PlayerManager's player, stopping what it played before; the scale goes
     * back to DEFAULT.
     */
    public void setUp(String path) {
        PlayerManager manager = PlayerManager.getInstance();
        manager.textureView = textureView;
        // Each new file starts with the whole picture, aspect ratio kept.
        manager.scaleType = ScaleType.DEFAULT;
        AbstractPlayer player = manager.player;
        // Without a player nothing is bound, though the texture view and scale above are already
        // updated.
        if (player == null) return;
        player.setParentVideoView(this);
        // May be null before the SurfaceTexture exists; onSurfaceTextureAvailable hands the
        // surface over later.
        player.setSurface(surface);
        player.setUp(getContext(), path);
        if (controlPanel != null) controlPanel.controller = player;
        applyScale();
    }

    /**
     * Lays the panel over the whole video, taking it from any earlier parent first.
     */
    public void setControlPanel(BaseControlPanel panel) {
        if (panel.getParent() instanceof ViewGroup) {
            ((ViewGroup) panel.getParent()).removeView(panel);
        }
        controlPanel = panel;
        // May be null when no player exists yet; setUp sets it again once one is bound.
        panel.controller = PlayerManager.getInstance().player;
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The subtitle line stays readable over the panel's bars; it takes no touches.
        subtitle.bringToFront();
    }

    public void start() {
        AbstractPlayer player = PlayerManager.getInstance().player;
        if (player != null) player.play();
    }

    public void pause() {
        AbstractPlayer player = PlayerManager.getInstance().player;
        if (player != null) player.pause();
    }

    /**
     * Sizes the picture inside the view after PlayerManager's scale type and the video's size.
     * The TextureView fills the view, so the transform scales that full size to the target size.
     */
    public void applyScale() {
        AbstractPlayer player = PlayerManager.getInstance().player;
        float viewWidth = textureView.getWidth(), viewHeight = textureView.getHeight();
        // Only the view that owns the player may transform its picture.
        if (player == null || player.getParentVideoView() != this) return;
        float videoWidth = player.getVideoWidth(), videoHeight = player.getVideoHeight();
        // Sizes are 0 before layout and while the player has no prepared video; the earlier
        // transform then stays.
        if (viewWidth == 0 || viewHeight == 0 || videoWidth == 0 || videoHeight == 0) return;
        float width, height;
        switch (PlayerManager.getInstance().scaleType) {
            case SCALE_ORIGINAL:
                width = videoWidth;
                height = videoHeight;
                break;
            case SCALE_16_9:
                // Fits 16:9 inside the view: at 1080x1920 portrait, width = min(1080, 3413) = 1080
                // and height = 607.5.
                width = Math.min(viewWidth, viewHeight * 16 / 9);
                height = width * 9 / 16;
                break;
            case SCALE_4_3:
                width = Math.min(viewWidth, viewHeight * 4 / 3);
                height = width * 3 / 4;
                break;
            case SCALE_MATCH_PARENT:
                width = viewWidth;
                height = viewHeight;
                break;
            case SCALE_CENTER_CROP: {
                // The larger factor fills both sides: view 1920x1080, video 1440x1080 gives
                // max(1.333, 1) = 1.333, so 1920x1440 with the top and bottom cut off.
                float scale = Math.max(viewWidth / videoWidth, viewHeight / videoHeight);
                width = videoWidth * scale;
                height = videoHeight * scale;
                break;
            }
            default: {
                // The smaller factor fits both sides: view 1920x1080, video 1440x1080 gives
                // min(1.333, 1) = 1, so 1440x1080 with side bars.
                float scale = Math.min(viewWidth / videoWidth, viewHeight / videoHeight);
                width = videoWidth * scale;
                height = videoHeight * scale;
                break;
            }
        }
        Matrix matrix = new Matrix();
        // Factors are relative to the full view size the texture is stretched to, pivoted at the
        // centre: 1440x1080 in 1920x1080 scales x by 0.75 and y by 1.
        matrix.setScale(width / viewWidth, height / viewHeight, viewWidth / 2, viewHeight / 2);
        textureView.setTransform(matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted so the scale is computed after the children have been laid out at the new size.
        post(new Runnable() {
            @Override
            public void run() {
                applyScale();
            }
        });
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Wraps the new texture so the player can draw on it; it is kept for any later setUp.
        surface = new Surface(surfaceTexture);
        AbstractPlayer player = PlayerManager.getInstance().player;
        if (player != null && player.getParentVideoView() == this) player.setSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        applyScale();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        AbstractPlayer player = PlayerManager.getInstance().player;
        // The player stops drawing before its surface is released below.
        if (player != null && player.getParentVideoView() == this) player.setSurface(null);
        surface.release();
        surface = null;
        // True lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}

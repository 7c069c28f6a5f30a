/*
 * Wraps another drawable, passing alpha, colour filter and opacity to it, drawing it stretched to
 * this drawable's bounds, and reporting 24 dp at system density as intrinsic size.
 */
package com.obsez.android.lib.filechooser.a;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the file chooser's drawable wrapper, which no registry here serves: shows the
 * wrapped drawable (an app icon) at 24 x 24 dp and can be copied through its constant state.
 */
public class d extends Drawable {
    private final Drawable drawable;
    private final int size;

    public d(Drawable drawable) {
        this.drawable = drawable;
        this.size = Math.round(24 * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public void draw(Canvas canvas) {
        drawable.setBounds(getBounds());
        drawable.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        drawable.setColorFilter(colorFilter);
    }

    @Override
    @SuppressWarnings("deprecation")
    public int getOpacity() {
        return drawable.getOpacity();
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public Drawable mutate() {
        drawable.mutate();
        return this;
    }

    @Override
    public ConstantState getConstantState() {
        return new ConstantState() {
            @Override
            public Drawable newDrawable() {
                ConstantState state = drawable.getConstantState();
                return new d(state != null ? state.newDrawable() : drawable);
            }

            @Override
            public int getChangingConfigurations() {
                return 0;
            }
        };
    }
}

package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the pattern lock view, which no registry here serves. Draws 3 x 3 dots; a touch
 * drawn across them becomes the ordered list of dots it passed, each dot at most once. Listeners
 * hear the start (finger down on a dot), each new dot, the completion (finger up) and the clear
 * (a new drawing replacing a finished one).
 */
public class PatternLockView extends View {
    /**
     * Fixed at three in this stub, so getDotCount always gives 3; the library's view takes its dot
     * count from an XML attribute or from setDotCount.
     */
    private static final int DOT_COUNT = 3;

    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final ArrayList<Dot> pattern = new ArrayList<>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean drawing = false;

    public PatternLockView(Context context, AttributeSet attrs) {
        // The attributes go only to View; none of the library's own attributes (dot count,
        // colours, dot sizes) are read, so the grey and indigo paints are fixed here.
        super(context, attrs);
        dotPaint.setColor(Color.GRAY);
        selectedPaint.setColor(Color.rgb(0x3F, 0x51, 0xB5));
        selectedPaint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        listeners.add(listener);
    }

    public int getDotCount() {
        return DOT_COUNT;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int fallback = (int) (240 * getResources().getDisplayMetrics().density);
        int width = resolveSize(fallback, widthMeasureSpec);
        int height = resolveSize(fallback, heightMeasureSpec);
        int side = Math.min(width, height);
        setMeasuredDimension(side, side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellW = getWidth() / (float) DOT_COUNT;
        float cellH = getHeight() / (float) DOT_COUNT;
        float radius = Math.min(cellW, cellH) / 8;
        for (int i = 1; i < pattern.size(); i++) {
            Dot from = pattern.get(i - 1);
            Dot to = pattern.get(i);
            canvas.drawLine(cellW * (from.column + 0.5f), cellH * (from.row + 0.5f),
                    cellW * (to.column + 0.5f), cellH * (to.row + 0.5f), selectedPaint);
        }
        for (int row = 0; row < DOT_COUNT; row++) {
            for (int column = 0; column < DOT_COUNT; column++) {
                boolean selected = pattern.contains(Dot.of(row, column));
                canvas.drawCircle(cellW * (column + 0.5f), cellH * (row + 0.5f),
                        selected ? radius * 1.5f : radius, selected ? selectedPaint : dotPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!pattern.isEmpty()) {
                    clearPattern();
                }
                drawing = true;
                for (PatternLockViewListener listener : listeners) {
                    listener.onStarted();
                }
                addDotAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (drawing) {
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        addDotAt(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    addDotAt(event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (drawing) {
                    addDotAt(event.getX(), event.getY());
                    drawing = false;
                    List<Dot> done = new ArrayList<>(pattern);
                    for (PatternLockViewListener listener : listeners) {
                        listener.onComplete(done);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                drawing = false;
                clearPattern();
                return true;
            default:
                return false;
        }
    }

    /** Forgets the drawn dots and tells the listeners. */
    public void clearPattern() {
        pattern.clear();
        invalidate();
        for (PatternLockViewListener listener : listeners) {
            listener.onCleared();
        }
    }

    /** Adds the dot whose circle (a third of its cell across) holds the point, if not yet drawn. */
    private void addDotAt(float x, float y) {
        float cellW = getWidth() / (float) DOT_COUNT;
        float cellH = getHeight() / (float) DOT_COUNT;
        if (cellW <= 0 || cellH <= 0) {
            return;
        }
        int column = (int) (x / cellW);
        int row = (int) (y / cellH);
        if (row < 0 || row >= DOT_COUNT || column < 0 || column >= DOT_COUNT) {
            return;
        }
        float dx = x - cellW * (column + 0.5f);
        float dy = y - cellH * (row + 0.5f);
        float hit = Math.min(cellW, cellH) / 3;
        Dot dot = Dot.of(row, column);
        if (dx * dx + dy * dy > hit * hit || pattern.contains(dot)) {
            return;
        }
        pattern.add(dot);
        invalidate();
        List<Dot> progress = new ArrayList<>(pattern);
        for (PatternLockViewListener listener : listeners) {
            listener.onProgress(progress);
        }
    }

    /** One dot of the grid, by row and column. */
    public static class Dot {
        private final int row;
        private final int column;

        private Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }

        /**
         * Builds a new Dot on every call and accepts any row or column; the library hands out one
         * cached Dot per cell and throws IllegalArgumentException for a row or column outside the
         * grid. Here pattern.contains works only because equals and hashCode compare row and
         * column.
         */
        public static Dot of(int row, int column) {
            return new Dot(row, column);
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Dot && ((Dot) o).row == row && ((Dot) o).column == column;
        }

        @Override
        public int hashCode() {
            return row * DOT_COUNT + column;
        }
    }
}

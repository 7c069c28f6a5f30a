package com.andrognito.patternlockview.utils;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

/**
 * Stand-in for the pattern lock's helpers, which no registry here serves.
 */
public final class PatternLockUtils {
    private PatternLockUtils() {
    }

    /**
     * The dots' ids (row * dots per row + column) in drawing order, so the same drawing always
     * gives the same text; no dots give "".
     */
    public static String patternToString(PatternLockView patternLockView, List<PatternLockView.Dot> pattern) {
        if (pattern == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (PatternLockView.Dot dot : pattern) {
            builder.append(dot.getRow() * patternLockView.getDotCount() + dot.getColumn());
        }
        return builder.toString();
    }
}

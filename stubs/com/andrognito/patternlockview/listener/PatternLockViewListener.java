package com.andrognito.patternlockview.listener;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

/**
 * Stand-in for the pattern lock's listener, which no registry here serves. Told when a drawing
 * starts, each time it reaches a new dot, when the finger lifts, and when the pattern is cleared.
 */
public interface PatternLockViewListener {
    void onStarted();

    void onProgress(List<PatternLockView.Dot> progressPattern);

    void onComplete(List<PatternLockView.Dot> pattern);

    void onCleared();
}

package com.video.onyvid.player.lib;

import java.util.Locale;

/**
 * Formats a playback time for the control panel: "mm:ss", or "h:mm:ss" from one hour on.
 */
public class TimeText {

    public static String format(long ms) {
        long seconds = Math.max(ms, 0) / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}

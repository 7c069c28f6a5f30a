/*
 * Formats milliseconds as minutes:seconds, with an hours: prefix when the duration reaches one
 * hour.
 */
package com.video.onyvid.util;

public final class TimeFormatter {
    public static String formatDuration(long millis) {
        int hours = (int) (millis / 3600000);
        // Example: 3725000 ms gives 1 hour with 125000 ms left, which is 2 minutes and 5 seconds,
        // so the result is 1:2:05; seconds are padded to two digits and minutes are not.
        int part = (int) (millis % 3600000);
        String secondsText = "";
        String hoursText = hours > 0 ? hours + ":" : "";
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(hoursText);
        stringBuilder.append(part / 60000);
        stringBuilder.append(":");
        part = (int) ((millis % 60000) / 1000);
        if (part < 10) {
            StringBuilder paddedBuilder = new StringBuilder();
            paddedBuilder.append("0");
            paddedBuilder.append(String.valueOf(part));
            secondsText = paddedBuilder.toString();
        } else {
            secondsText = String.valueOf(part);
        }
        stringBuilder.append(secondsText);
        return stringBuilder.toString();
    }
}

package com.mivorio.dev731714.app796862;

import java.util.Locale;

/**
 * Formats a playback position or duration in milliseconds for the time labels: "m:ss", or
 * "h:mm:ss" from one hour on. For example 75000 gives "1:15" and 3725000 gives "1:02:05".
 */
public class TimeFormatter {
    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}

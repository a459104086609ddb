/*
 * Turns a playback position or duration in milliseconds into a clock string for display.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

import java.util.Locale;

/**
 * Formats track times for the controls bar.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on. For example 65000 gives "1:05" and
     * 3725000 gives "1:02:05". Negative values count as 0.
     */
    public static String format(int ms) {
        // Integer division drops the leftover milliseconds, so 999 gives 0:00. For 3725000 this
        // gives 3725 seconds, 1 hour, 62 % 60 = 2 minutes and 5 seconds.
        int totalSeconds = Math.max(ms, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;

        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device language is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}

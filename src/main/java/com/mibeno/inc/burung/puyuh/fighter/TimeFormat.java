package com.mibeno.inc.burung.puyuh.fighter;

import java.util.Locale;

/**
 * Formats a play position or a duration, given in milliseconds, as "m:ss", or as "h:mm:ss" from
 * an hour on.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(int millis) {
        // The division rounds down: 3725000 ms gives "1:02:05" and 59999 ms gives "0:59".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}

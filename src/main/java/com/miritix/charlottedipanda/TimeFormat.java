/*
 * Builds the m:ss text for player times; Locale.US keeps the digits ASCII on every device.
 */
package com.miritix.charlottedipanda;

import java.util.Locale;

/**
 * Formats playback times for the player controls.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Milliseconds as minutes and seconds: 0 gives "0:00", 65000 gives "1:05" and 3725000 gives
     * "62:05". Negative values count as 0.
     */
    public static String format(int millis) {
        // Integer division drops leftover milliseconds: 1999 gives 0:01.
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

package com.alleRel;

import java.util.Locale;

/**
 * Shows a playback time as minutes and seconds.
 */
public class TimeFormat {

    // m:ss of a time in milliseconds
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

package com.miritix.hlengiwemhlaba;

import java.util.Locale;

/** Formats a track time. */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as minutes and seconds, "m:ss". */
    static String format(int millis) {
        // Negative times show as 0:00. For example, 125500 ms gives 125 s, shown as "2:05".
        int seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

/*
 * Turns milliseconds into a clock string, truncating to whole seconds and splitting those seconds
 * into hours, minutes and seconds.
 */
package com.peldano.raftaar;

/**
 * Formats player positions and durations in milliseconds as "m:ss", or "h:mm:ss" from one hour
 * on. Negative values format as "0:00".
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Truncates, so 59999 ms shows as 0:59; 3723000 ms is 3723 s, which is 1 h, 2 min and 3 s
        // and formats as 1:02:03.
        int totalSeconds = Math.max(millis, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%d:%02d", minutes, seconds);
    }
}

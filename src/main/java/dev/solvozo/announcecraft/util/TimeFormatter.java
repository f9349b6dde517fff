/*
 * Turns millisecond counts into short strings, one form for display and one that fits back into
 * duration config values.
 */
package dev.solvozo.announcecraft.util;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String compact(long millis) {
        if (millis < 0L) return "Not scheduled";
        // Rounds up to whole seconds, so 1 ms shows as "1s" and 61500 ms as "1m 2s".
        long seconds = Math.max(0L, (millis + 999L) / 1000L);
        long d = seconds / 86_400L;
        long h = (seconds % 86_400L) / 3_600L;
        long m = (seconds % 3_600L) / 60L;
        long s = seconds % 60L;
        // Only the two largest units are shown. For example 90061 seconds gives "1d 1h" and drops
        // the minutes.
        if (d > 0L) return d + "d " + h + "h";
        if (h > 0L) return h + "h " + m + "m";
        if (m > 0L) return m + "m " + s + "s";
        return s + "s";
    }

    public static String configDuration(long millis) {
        // Picks the largest of hours, minutes and seconds that divides exactly, so 5400000 becomes
        // "90m" and 0 becomes "0s".
        if (millis % 3_600_000L == 0L && millis >= 3_600_000L) return millis / 3_600_000L + "h";
        if (millis % 60_000L == 0L && millis >= 60_000L) return millis / 60_000L + "m";
        if (millis % 1_000L == 0L) return millis / 1_000L + "s";
        return millis + "ms";
    }
}

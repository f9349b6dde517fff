/*
 * Converts duration text such as "1h 30m" or "1.5s" into milliseconds by adding up number-and-unit
 * tokens that may be separated only by whitespace.
 */
package dev.solvozo.announcecraft.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DurationParser {
    /**
     * "ms" comes before "m" in the alternation, so "5ms" is read as milliseconds and not as 5
     * minutes followed by "s".
     */
    private static final Pattern TOKEN = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(ms|s|m|h|d)", Pattern.CASE_INSENSITIVE);

    private DurationParser() {
    }

    public static long parseMillis(String input) {
        if (input == null || input.isBlank()) throw new IllegalArgumentException("Duration cannot be empty");
        String text = input.trim().toLowerCase(Locale.ROOT);
        Matcher matcher = TOKEN.matcher(text);
        long total = 0L;
        int cursor = 0;
        boolean found = false;
        while (matcher.find()) {
            found = true;
            String gap = text.substring(cursor, matcher.start());
            // Any non-whitespace text between tokens rejects the input, so "1h x 2m" fails while
            // "1h2m" is accepted.
            if (!gap.isBlank()) throw new IllegalArgumentException("Invalid duration: " + input);
            double value = Double.parseDouble(matcher.group(1));
            String unit = matcher.group(2).toLowerCase(Locale.ROOT);
            double multiplier = switch (unit) {
                case "ms" -> 1D;
                case "s" -> 1_000D;
                case "m" -> 60_000D;
                case "h" -> 3_600_000D;
                case "d" -> 86_400_000D;
                default -> throw new IllegalArgumentException("Unsupported duration unit: " + unit);
            };
            double addedDouble = value * multiplier;
            // Checked before adding, so the long total cannot overflow; infinite products are also
            // rejected.
            if (!Double.isFinite(addedDouble) || addedDouble > Long.MAX_VALUE - total) {
                throw new IllegalArgumentException("Duration is too large: " + input);
            }
            // Each token is rounded on its own. For example "2d 3.5h" adds 172800000 and 12600000,
            // giving 185400000.
            total += Math.round(addedDouble);
            cursor = matcher.end();
        }
        // Input with no token, such as a bare "10", or with leftover text after the last token is
        // rejected.
        if (!found || !text.substring(cursor).isBlank()) throw new IllegalArgumentException("Invalid duration: " + input);
        return total;
    }
}

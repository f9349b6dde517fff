/*
 * Fills {key} placeholders in message text, treating null input and null values as empty strings.
 */
package dev.solvozo.announcecraft.util;

import java.util.Map;

public final class TextUtil {
    private TextUtil() {
    }

    public static String replace(String input, Map<String, String> placeholders) {
        if (input == null) return "";
        String output = input;
        // Entries are applied in map order, so a value that contains another {key} can be replaced
        // by a later entry.
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            output = output.replace("{" + entry.getKey() + "}", entry.getValue() == null ? "" : entry.getValue());
        }
        return output;
    }

    public static String safe(String value) {
        return value == null ? "" : value;
    }
}

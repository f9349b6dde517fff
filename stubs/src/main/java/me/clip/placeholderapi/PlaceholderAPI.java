/*
 * Looks each lower-cased identifier up in the running PlaceholderAPIPlugin's map; without that
 * plug-in, or for null text, the text comes back unchanged.
 */
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;

/** Stand-in for PlaceholderAPI's static entry point. */
public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]*)%");

    private PlaceholderAPI() {
    }

    /** Replaces each %identifier_params% that a registered expansion answers; others stay. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        PlaceholderAPIPlugin plugin = PlaceholderAPIPlugin.getInstance();
        if (text == null || plugin == null) {
            return text;
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder output = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = plugin.expansions().get(matcher.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(output, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(output);
        return output.toString();
    }
}

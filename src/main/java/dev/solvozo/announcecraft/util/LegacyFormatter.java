package dev.solvozo.announcecraft.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Turns the tag markup that BukkitRichSender reads into § codes for sendMessage, item names, lore
 * and inventory titles. Tags that legacy text cannot show (gradient, rainbow, click, hover) are
 * dropped and their text kept; unknown tags stay as text.
 */
public final class LegacyFormatter {
    private static final Pattern HEX = Pattern.compile("#[0-9a-fA-F]{6}");
    private static final Map<String, Character> COLORS = Map.ofEntries(
        Map.entry("black", '0'), Map.entry("dark_blue", '1'), Map.entry("dark_green", '2'), Map.entry("dark_aqua", '3'),
        Map.entry("dark_red", '4'), Map.entry("dark_purple", '5'), Map.entry("gold", '6'), Map.entry("gray", '7'),
        Map.entry("grey", '7'), Map.entry("dark_gray", '8'), Map.entry("dark_grey", '8'), Map.entry("blue", '9'),
        Map.entry("green", 'a'), Map.entry("aqua", 'b'), Map.entry("red", 'c'), Map.entry("light_purple", 'd'),
        Map.entry("yellow", 'e'), Map.entry("white", 'f'));
    private static final Map<String, Character> DECORATIONS = Map.of(
        "bold", 'l', "italic", 'o', "underlined", 'n', "underline", 'n', "strikethrough", 'm', "obfuscated", 'k');
    private static final Set<String> DROPPED = Set.of("gradient", "rainbow", "click", "hover");

    private LegacyFormatter() {
    }

    /** null gives "". */
    public static String toLegacy(String input) {
        return convert(input, true);
    }

    public static String stripTags(String input) {
        return convert(input, false);
    }

    /**
     * Each applied opening tag pushes the style it replaced; its closing tag pops back to it, and
     * frames opened after it go too. A colour code resets decorations in legacy text, so a changed
     * colour or a restored style is written out whole.
     */
    private static String convert(String input, boolean legacy) {
        if (input == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        Deque<Frame> stack = new ArrayDeque<>();
        Style style = new Style("", new LinkedHashSet<>());
        int index = 0;
        while (index < input.length()) {
            int end = input.charAt(index) == '<' ? tagEnd(input, index + 1) : -1;
            if (end < 0) {
                out.append(input.charAt(index++));
                continue;
            }
            String raw = input.substring(index + 1, end).trim();
            boolean close = raw.startsWith("/");
            String body = close ? raw.substring(1).trim() : raw;
            String lower = body.toLowerCase(Locale.ROOT);
            int colon = lower.indexOf(':');
            String name = (colon < 0 ? lower : lower.substring(0, colon)).trim();
            String color = COLORS.containsKey(lower) ? "§" + COLORS.get(lower) : HEX.matcher(body).matches() ? hex(lower) : null;
            if (color == null && !DECORATIONS.containsKey(lower) && !name.equals("reset") && !DROPPED.contains(name)) {
                out.append(input.charAt(index++));
                continue;
            }
            index = end + 1;
            if (DROPPED.contains(name)) {
                continue;
            }
            if (name.equals("reset")) {
                stack.clear();
                style = new Style("", new LinkedHashSet<>());
            } else if (close) {
                Style before = restore(stack, lower);
                if (before == null) {
                    continue;
                }
                style = before;
            } else if (color != null) {
                stack.push(new Frame(lower, style));
                style = new Style(color, new LinkedHashSet<>(style.decorations()));
            } else {
                // A decoration adds to the style, so only its own code is written.
                stack.push(new Frame(lower, style));
                Set<Character> decorations = new LinkedHashSet<>(style.decorations());
                decorations.add(DECORATIONS.get(lower));
                style = new Style(style.color(), decorations);
                if (legacy) {
                    out.append('§').append(DECORATIONS.get(lower));
                }
                continue;
            }
            if (legacy) {
                out.append(style.color().isEmpty() ? "§r" : style.color());
                style.decorations().forEach(code -> out.append('§').append(code));
            }
        }
        return out.toString();
    }

    /** The style before the nearest open tag of that name, or null when none is open. */
    private static Style restore(Deque<Frame> stack, String name) {
        String wanted = name.equals("underline") ? "underlined" : name;
        for (Frame frame : stack) {
            if ((frame.name().equals("underline") ? "underlined" : frame.name()).equals(wanted)) {
                while (stack.pop() != frame) {
                    // Frames opened after the matched one close with it.
                }
                return frame.before();
            }
        }
        return null;
    }

    private static String hex(String lower) {
        StringBuilder code = new StringBuilder("§x");
        for (char digit : lower.substring(1).toCharArray()) {
            code.append('§').append(digit);
        }
        return code.toString();
    }

    /** The first '>' outside quotes, so hover text may hold tags of its own; -1 when none. */
    private static int tagEnd(String input, int start) {
        char quote = 0;
        for (int i = start; i < input.length(); i++) {
            char ch = input.charAt(i);
            if (ch == '\'' || ch == '"') {
                quote = quote == 0 ? ch : quote == ch ? 0 : quote;
            } else if (ch == '>' && quote == 0) {
                return i;
            }
        }
        return -1;
    }

    private record Style(String color, Set<Character> decorations) {
    }

    private record Frame(String name, Style before) {
    }
}

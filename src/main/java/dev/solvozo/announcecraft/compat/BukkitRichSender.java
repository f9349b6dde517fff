/*
 * Turns a tag-marked message into an SNBT text component and shows it to one player by running a
 * tellraw command as the console. send() first rewrites gradient and rainbow sections into
 * per-character hex colour tags. parse() then walks the result left to right, keeping a current
 * Style and a stack of frames that hold the style in force before each opening tag, and cuts the
 * text into Segments wherever a supported tag appears. toSnbt() and its helpers write each segment
 * with its full style, click and hover data, and any RuntimeException makes send() return false
 * instead of propagating.
 */
package dev.solvozo.announcecraft.compat;

import dev.solvozo.announcecraft.util.LegacyFormatter;

import java.awt.Color;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class BukkitRichSender {

    /**
     * Group 1 is the colon-separated colour list and group 2 the body; the lazy body ends at the
     * first closing gradient tag after the opening one.
     */
    private static final Pattern GRADIENT = Pattern.compile("<gradient:([^>]+)>(.*?)</gradient>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Anything after a colon in the opening tag is accepted and ignored; group 1 is the body.
     */
    private static final Pattern RAINBOW = Pattern.compile("<rainbow(?:[:][^>]*)?>(.*?)</rainbow>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Always used with matches() on a whole tag body, so it needs '#' followed by exactly six hex
     * digits.
     */
    private static final Pattern HEX = Pattern.compile("#[0-9a-fA-F]{6}");
    /**
     * Keyed by the lower-cased tag body; the value is the colour name written to the component, so
     * both grey spellings map to gray.
     */
    private static final Map<String, String> COLORS = new HashMap<>();

    static {
        COLORS.put("black", "black");
        COLORS.put("dark_blue", "dark_blue");
        COLORS.put("dark_green", "dark_green");
        COLORS.put("dark_aqua", "dark_aqua");
        COLORS.put("dark_red", "dark_red");
        COLORS.put("dark_purple", "dark_purple");
        COLORS.put("gold", "gold");
        COLORS.put("gray", "gray");
        COLORS.put("grey", "gray");
        COLORS.put("dark_gray", "dark_gray");
        COLORS.put("dark_grey", "dark_gray");
        COLORS.put("blue", "blue");
        COLORS.put("green", "green");
        COLORS.put("aqua", "aqua");
        COLORS.put("red", "red");
        COLORS.put("light_purple", "light_purple");
        COLORS.put("yellow", "yellow");
        COLORS.put("white", "white");
    }

    /**
     * Returns true only when dispatchCommand reports success; a null player gives false, and a
     * null message is treated as empty, which yields the bare component {text:''}.
     */
    public boolean send(Player player, String message) {
        if (player == null) {
            return false;
        }
        try {
            // Gradients are expanded before rainbows. Both only wrap each visible character in
            // <#rrggbb> and </#rrggbb>, so parse() sees nothing but ordinary colour tags.
            String source = expandGradients(message == null ? "" : message);
            String expanded = expandRainbow(source);
            List<Segment> segments = parse(expanded);
            String snbt = toSnbt(segments);
            // The player is targeted by name in the command text.
            String command = "minecraft:tellraw " + player.getName() + " " + snbt;
            return Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Text outside tags builds up in one buffer and is flushed as a Segment, with a snapshot of
     * the current style, just before each supported tag and at the end. For example,
     * "a<red>b</red>c" gives "a" with no colour, "b" red, then "c" with no colour again.
     */
    private List<Segment> parse(String input) {
        List<Segment> segments = new ArrayList<>();
        Style current = new Style();
        Deque<Frame> stack = new ArrayDeque<>();
        StringBuilder text = new StringBuilder();
        int index = 0;
        while (index < input.length()) {
            char ch = input.charAt(index);
            if (ch != '<') {
                // Reading whole code points keeps surrogate pairs together.
                int cp = input.codePointAt(index);
                text.appendCodePoint(cp);
                index += Character.charCount(cp);
                continue;
            }
            int end = findTagEnd(input, index + 1);
            String raw = end < 0 ? "" : input.substring(index + 1, end).trim();
            // For an unterminated '<' or an unsupported tag, only the '<' itself is literal, so a
            // tag after it is still read.
            if (end < 0 || !isSupportedTag(raw)) {
                text.append(ch);
                index++;
                continue;
            }
            // Flushing before the tag is applied keeps the preceding text in the old style.
            flush(segments, text, current);
            boolean close = raw.startsWith("/");
            String body = close ? raw.substring(1).trim() : raw;
            String name = tagName(body);
            if (close) {
                restore(name, stack, current);
            } else if (name.equals("reset")) {
                stack.clear();
                current.reset();
            } else {
                // The snapshot is taken before the tag changes anything, so the matching closing
                // tag returns to exactly this state.
                Style before = current.copy();
                // A click or hover tag that applyOpen rejects pushes no frame, but it is still
                // consumed as a tag and never shows as text.
                if (applyOpen(body, name, current)) {
                    stack.push(new Frame(name, before));
                }
            }
            index = end + 1;
        }
        flush(segments, text, current);
        return segments;
    }

    /**
     * Colour names and hex codes are checked against the whole body before the name switch. A hex
     * tag's name is the hex string itself, so it is closed by the same hex, for example
     * </#ff0000>. On false the style is left unchanged.
     */
    private boolean applyOpen(String body, String name, Style style) {
        String lower = body.toLowerCase(Locale.ROOT);
        if (COLORS.containsKey(lower)) {
            style.color = COLORS.get(lower);
            return true;
        }
        if (HEX.matcher(body).matches()) {
            style.color = body.toLowerCase(Locale.ROOT);
            return true;
        }
        switch (name) {
            case "bold" -> style.bold = true;
            case "italic" -> style.italic = true;
            case "underlined", "underline" -> style.underlined = true;
            case "strikethrough" -> style.strikethrough = true;
            case "obfuscated" -> style.obfuscated = true;
            case "click" -> {
                // Argument 0 is the tag name itself, so "click:run_command:/x" splits into three
                // pieces.
                List<String> args = splitArguments(body);
                if (args.size() < 3) {
                    return false;
                }
                String action = args.get(1).toLowerCase(Locale.ROOT);
                if (!action.equals("open_url") && !action.equals("run_command") && !action.equals("suggest_command") && !action.equals("copy_to_clipboard")) {
                    return false;
                }
                // The value is rejoined from every piece after the action, so colons inside it
                // come back: "click:run_command:/say a:b" splits into [click, run_command, /say a,
                // b] and yields "/say a:b".
                style.click = new ClickSpec(action, unquote(joinRemainder(args, 2)));
            }
            case "hover" -> {
                List<String> args = splitArguments(body);
                if (args.size() < 3 || !args.get(1).equalsIgnoreCase("show_text")) {
                    return false;
                }
                // The show_text value is unquoted and passed through LegacyFormatter.stripTags,
                // then written later as a plain string.
                style.hoverText = LegacyFormatter.stripTags(unquote(joinRemainder(args, 2)));
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Empty text adds nothing, so adjacent tags create no empty segments. The style is copied so
     * that later tag changes never alter segments already emitted.
     */
    private void flush(List<Segment> segments, StringBuilder text, Style style) {
        if (text.length() == 0) {
            return;
        }
        segments.add(new Segment(text.toString(), style.copy()));
        text.setLength(0);
    }

    /**
     * Pops frames down to the nearest one with a matching name and restores the style saved before
     * it. Frames above it are dropped, so closing an outer tag also ends the tags opened inside
     * it: "<bold><red>x</bold>y" leaves y with neither bold nor red. With no match, the stack is
     * rebuilt as it was and the closing tag has no effect.
     */
    private void restore(String name, Deque<Frame> stack, Style current) {
        if (stack.isEmpty()) {
            return;
        }
        List<Frame> savedTop = new ArrayList<>();
        Frame match = null;
        while (!stack.isEmpty()) {
            Frame frame = stack.pop();
            savedTop.add(frame);
            if (sameTag(frame.name, name)) {
                match = frame;
                break;
            }
        }
        if (match != null) {
            current.copyFrom(match.before);
            return;
        }
        // savedTop holds the frames top first, so they are pushed back in reverse to restore the
        // original order.
        for (int i = savedTop.size() - 1; i >= 0; i--) {
            stack.push(savedTop.get(i));
        }
    }

    /**
     * Names arrive lower-cased; only underline and underlined are treated as the same tag.
     */
    private boolean sameTag(String open, String close) {
        if (open.equals(close)) {
            return true;
        }
        return (open.equals("underline") && close.equals("underlined")) || (open.equals("underlined") && close.equals("underline"));
    }

    /**
     * Uses the same colour and name checks as applyOpen but does not check click or hover
     * arguments, so those tags are consumed even when applyOpen later rejects them.
     */
    private boolean isSupportedTag(String raw) {
        String body = raw.startsWith("/") ? raw.substring(1).trim() : raw;
        String name = tagName(body);
        String lower = body.toLowerCase(Locale.ROOT);
        return COLORS.containsKey(lower)
            || HEX.matcher(body).matches()
            || name.equals("bold")
            || name.equals("italic")
            || name.equals("underlined")
            || name.equals("underline")
            || name.equals("strikethrough")
            || name.equals("obfuscated")
            || name.equals("reset")
            || name.equals("click")
            || name.equals("hover");
    }

    /**
     * Takes the text before the first colon, trimmed and lower-cased, so "Click:run_command:x"
     * gives "click".
     */
    private String tagName(String body) {
        int colon = body.indexOf(':');
        String name = colon < 0 ? body : body.substring(0, colon);
        return name.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the index of the first '>' outside quotes, or -1 if there is none. A quote opened by
     * one kind closes only with the same kind, so "hover:show_text:'a>b'" ends at the final '>'.
     */
    private int findTagEnd(String input, int start) {
        char quote = 0;
        for (int i = start; i < input.length(); i++) {
            char ch = input.charAt(i);
            if (ch == '\'' || ch == '"') {
                if (quote == 0) {
                    quote = ch;
                } else if (quote == ch) {
                    quote = 0;
                }
                continue;
            }
            if (ch == '>' && quote == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Splits at colons outside quotes and keeps the quote characters in the pieces. It always
     * returns at least one piece, and empty pieces are kept.
     */
    private List<String> splitArguments(String body) {
        List<String> args = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        for (int i = 0; i < body.length(); i++) {
            char ch = body.charAt(i);
            if (ch == '\'' || ch == '"') {
                if (quote == 0) {
                    quote = ch;
                } else if (quote == ch) {
                    quote = 0;
                }
                current.append(ch);
                continue;
            }
            if (ch == ':' && quote == 0) {
                args.add(current.toString());
                current.setLength(0);
                continue;
            }
            current.append(ch);
        }
        args.add(current.toString());
        return args;
    }

    /**
     * Gives an empty string when start is at or past the end of the list.
     */
    private String joinRemainder(List<String> args, int start) {
        StringBuilder builder = new StringBuilder();
        for (int i = start; i < args.size(); i++) {
            if (i > start) {
                builder.append(':');
            }
            builder.append(args.get(i));
        }
        return builder.toString();
    }

    /**
     * Trims the value and removes one matching pair of surrounding quotes; quotes inside are kept,
     * and null gives "".
     */
    private String unquote(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        if (trimmed.length() >= 2 && ((trimmed.startsWith("'") && trimmed.endsWith("'")) || (trimmed.startsWith("\"") && trimmed.endsWith("\"")))) {
            return trimmed.substring(1, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * The root carries no style and every segment sits in extra, so each segment states its full
     * style. With no segments, extra is left out, since an empty list is not a valid component.
     */
    private String toSnbt(List<Segment> segments) {
        StringBuilder builder = new StringBuilder();
        builder.append(segments.isEmpty() ? "{text:''" : "{text:'',extra:[");
        for (int i = 0; i < segments.size(); i++) {
            if (i > 0) {
                builder.append(',');
            }
            appendSegment(builder, segments.get(i));
        }
        builder.append(segments.isEmpty() ? "}" : "]}");
        return builder.toString();
    }

    /**
     * Only colour, TRUE flags, click and hover are written, so unset properties are left out of
     * the segment.
     */
    private void appendSegment(StringBuilder builder, Segment segment) {
        Style style = segment.style;
        builder.append("{text:").append(quoteSnbt(segment.text));
        if (style.color != null) {
            builder.append(",color:").append(quoteSnbt(style.color));
        }
        if (Boolean.TRUE.equals(style.bold)) {
            builder.append(",bold:true");
        }
        if (Boolean.TRUE.equals(style.italic)) {
            builder.append(",italic:true");
        }
        if (Boolean.TRUE.equals(style.underlined)) {
            builder.append(",underlined:true");
        }
        if (Boolean.TRUE.equals(style.strikethrough)) {
            builder.append(",strikethrough:true");
        }
        if (Boolean.TRUE.equals(style.obfuscated)) {
            builder.append(",obfuscated:true");
        }
        if (style.click != null) {
            appendClick(builder, style.click);
        }
        if (style.hoverText != null) {
            builder.append(",hover_event:{action:'show_text',value:").append(quoteSnbt(style.hoverText)).append('}');
        }
        builder.append('}');
    }

    /**
     * The key that carries the value depends on the action; applyOpen only stores the four actions
     * listed, so each of them gets one.
     */
    private void appendClick(StringBuilder builder, ClickSpec click) {
        builder.append(",click_event:{action:").append(quoteSnbt(click.action));
        String field = switch (click.action) {
            case "open_url" -> "url";
            case "run_command", "suggest_command" -> "command";
            case "copy_to_clipboard" -> "value";
            default -> null;
        };
        if (field != null) {
            builder.append(',').append(field).append(':').append(quoteSnbt(click.value));
        }
        builder.append('}');
    }

    /**
     * Backslashes are escaped first so that the escapes added afterwards are not doubled; for
     * example, it's becomes 'it\'s'. Null gives ''.
     */
    private String quoteSnbt(String value) {
        if (value == null) {
            return "''";
        }
        String escaped = value
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t");
        return "'" + escaped + "'";
    }

    /**
     * Each gradient section is replaced by its coloured body. Colour parts that do not match HEX
     * are skipped, and with fewer than two valid colours the body is kept with its tags removed
     * but left uncoloured. quoteReplacement stops '$' and '\' in the body from being read as group
     * references.
     */
    private String expandGradients(String source) {
        Matcher matcher = GRADIENT.matcher(source);
        StringBuffer output = new StringBuffer();
        while (matcher.find()) {
            String spec = matcher.group(1);
            String body = matcher.group(2);
            List<Color> colors = new ArrayList<>();
            for (String part : spec.split(":")) {
                if (HEX.matcher(part.trim()).matches()) {
                    colors.add(Color.decode(part.trim()));
                }
            }
            if (colors.size() < 2) {
                matcher.appendReplacement(output, Matcher.quoteReplacement(body));
            } else {
                matcher.appendReplacement(output, Matcher.quoteReplacement(colorizeVisible(body, colors, false)));
            }
        }
        matcher.appendTail(output);
        return output.toString();
    }

    /**
     * Runs after gradients have been expanded, so any gradient colour tags inside a rainbow body
     * are copied through as complete tags.
     */
    private String expandRainbow(String source) {
        Matcher matcher = RAINBOW.matcher(source);
        StringBuffer output = new StringBuffer();
        while (matcher.find()) {
            String body = matcher.group(1);
            matcher.appendReplacement(output, Matcher.quoteReplacement(colorizeVisible(body, List.of(), true)));
        }
        matcher.appendTail(output);
        return output.toString();
    }

    /**
     * Complete tags are copied through and not counted. Every other code point is wrapped in its
     * own <#rrggbb> and closing tag, so the text after the section keeps its own colour, and a
     * stray '<' counts as visible. With nothing visible, the input is returned unchanged.
     */
    private String colorizeVisible(String input, List<Color> colors, boolean rainbow) {
        int visible = visibleCodePoints(input);
        if (visible <= 0) {
            return input;
        }
        StringBuilder builder = new StringBuilder();
        int index = 0;
        int cursor = 0;
        while (cursor < input.length()) {
            char ch = input.charAt(cursor);
            if (ch == '<') {
                int end = findTagEnd(input, cursor + 1);
                if (end >= 0) {
                    builder.append(input, cursor, end + 1);
                    cursor = end + 1;
                    continue;
                }
            }
            int codePoint = input.codePointAt(cursor);
            Color color;
            if (rainbow) {
                // The hue runs from 0 up to just below 1, so the last character does not wrap back
                // to the first hue; with four visible characters the hues are 0, 0.25, 0.5 and
                // 0.75.
                float hue = (float) index / Math.max(1, visible);
                color = Color.getHSBColor(hue, 0.85f, 1.0f);
            } else {
                // The ratio spreads 0 to 1 over the visible characters, so the first gets the
                // first colour and the last gets the last; a single character gets ratio 0.
                double ratio = visible <= 1 ? 0.0 : (double) index / (visible - 1);
                double scaled = ratio * (colors.size() - 1);
                // The clamp keeps the last character, where the ratio is 1, on the last colour
                // pair with local 1. With 3 colours and 5 characters, index 4 gives scaled 2,
                // which is clamped to segment 1, local 1, and so the third colour. Index 1 gives
                // scaled 0.5, the midpoint of the first two colours.
                int segment = Math.min(colors.size() - 2, (int) Math.floor(scaled));
                double local = scaled - segment;
                Color from = colors.get(segment);
                Color to = colors.get(segment + 1);
                color = new Color(
                    (int) Math.round(from.getRed() + (to.getRed() - from.getRed()) * local),
                    (int) Math.round(from.getGreen() + (to.getGreen() - from.getGreen()) * local),
                    (int) Math.round(from.getBlue() + (to.getBlue() - from.getBlue()) * local)
                );
            }
            // Lower-case hex matches HEX, so parse() later reads each wrapper as a colour tag.
            String hex = String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
            builder.append('<').append(hex).append('>').appendCodePoint(codePoint).append("</").append(hex).append('>');
            // Only visible code points advance index, the same ones visibleCodePoints counts, so
            // index ends at visible - 1.
            index++;
            cursor += Character.charCount(codePoint);
        }
        return builder.toString();
    }

    /**
     * Skips complete tags by the same findTagEnd rule colorizeVisible uses and counts the
     * remaining code points, including any stray '<'.
     */
    private int visibleCodePoints(String input) {
        StringBuilder stripped = new StringBuilder();
        int index = 0;
        while (index < input.length()) {
            char ch = input.charAt(index);
            if (ch == '<') {
                int end = findTagEnd(input, index + 1);
                if (end >= 0) {
                    index = end + 1;
                    continue;
                }
            }
            int codePoint = input.codePointAt(index);
            stripped.appendCodePoint(codePoint);
            index += Character.charCount(codePoint);
        }
        return stripped.codePointCount(0, stripped.length());
    }

    /**
     * Null means unset, and reset() returns every field to null; appendSegment writes a flag only
     * when it is TRUE.
     */
    private static final class Style {
        private String color;
        private Boolean bold;
        private Boolean italic;
        private Boolean underlined;
        private Boolean strikethrough;
        private Boolean obfuscated;
        private ClickSpec click;
        private String hoverText;

        private Style copy() {
            Style copy = new Style();
            copy.copyFrom(this);
            return copy;
        }

        /**
         * Copies references only; ClickSpec is a record and the other fields are Strings and
         * Booleans, so copies share these values.
         */
        private void copyFrom(Style other) {
            color = other.color;
            bold = other.bold;
            italic = other.italic;
            underlined = other.underlined;
            strikethrough = other.strikethrough;
            obfuscated = other.obfuscated;
            click = other.click;
            hoverText = other.hoverText;
        }

        private void reset() {
            color = null;
            bold = null;
            italic = null;
            underlined = null;
            strikethrough = null;
            obfuscated = null;
            click = null;
            hoverText = null;
        }
    }

    /**
     * Holds one run of text with the style snapshot taken when it was flushed.
     */
    private record Segment(String text, Style style) {
    }

    /**
     * Holds the opening tag's name and the style in force before that tag, which is restored when
     * a matching closing tag arrives.
     */
    private record Frame(String name, Style before) {
    }

    private record ClickSpec(String action, String value) {
    }
}

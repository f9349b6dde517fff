/*
 * Checks how LegacyFormatter turns tags into § codes: each closing tag re-emits the style in force
 * before its opener, or §r when none was, and a closer with nothing open adds nothing. Click and
 * hover tags vanish along with their hover text, while unknown tags and a lone < stay.
 */
package dev.solvozo.announcecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.solvozo.announcecraft.util.LegacyFormatter;

import org.junit.jupiter.api.Test;

class LegacyFormatterTest {
    @Test
    void closingTagsRestoreTheStyleBeforeThem() {
        assertEquals("§ca§lb§cc§rd", LegacyFormatter.toLegacy("<red>a<bold>b</bold>c</red>d"));
        assertEquals("§l§x§5§5§f§f§f§f§lx§r§l!§ry", LegacyFormatter.toLegacy("<bold><#55FFFF>x</#55ffff>!<reset>y"));
        assertEquals("§nu§r§ev§r", LegacyFormatter.toLegacy("<underline>u</underlined><yellow>v</yellow></bold>"));
    }

    @Test
    void unsupportedTagsAreDroppedAndUnknownOnesKept() {
        String text = "<click:open_url:'https://a.example/?q=<b>'><hover:show_text:'<yellow>Open</yellow>'><gold>go</gold></hover></click> <id> a<b";
        assertEquals("§6go§r <id> a<b", LegacyFormatter.toLegacy(text));
        assertEquals("go <id> a<b", LegacyFormatter.stripTags(text));
        assertEquals("", LegacyFormatter.toLegacy(null));
    }
}

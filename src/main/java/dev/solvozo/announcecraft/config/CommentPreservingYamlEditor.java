/*
 * Sets or adds the direct "enabled" flag of one entry under the "announcements" key by editing the
 * YAML file as plain text, so comments and layout elsewhere stay as they were. Nesting is judged
 * by indentation alone: the scan records the indent of the announcements key, of the entry IDs
 * beneath it and of the chosen entry's children. The edited lines are written to a sibling
 * temporary file, which is then moved over the original.
 */
package dev.solvozo.announcecraft.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CommentPreservingYamlEditor {
    /**
     * Matches a key line whose key does not start with "#" or whitespace; the colon must be
     * followed by whitespace or the line end, so "a: b" and "a:" match but "a:b" does not.
     */
    private static final Pattern KEY = Pattern.compile("^(\\s*)([^#\\s][^:]*):(?:\\s.*)?$");
    /**
     * Captures the indent, a literal true or false in any case, and the trailing whitespace and
     * comment, which the rewrite keeps.
     */
    private static final Pattern ENABLED = Pattern.compile("^(\\s*)enabled\\s*:\\s*(true|false)(\\s*(?:#.*)?)$", Pattern.CASE_INSENSITIVE);

    /**
     * Returns false, leaving the file untouched, when the ID is never found under announcements. A
     * deeper flag such as sound.enabled is ignored because its indent differs from the entry's
     * direct children.
     */
    public boolean setAnnouncementEnabled(Path file, String announcementId, boolean newValue) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        List<String> out = new ArrayList<>(lines);
        int announcementsIndent = -1;
        int announcementIndent = -1;
        int announcementKeyIndent = -1;
        int enabledIndent = -1;
        boolean inAnnouncements = false;
        boolean inAnnouncement = false;
        int insertAfter = -1;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
            Matcher key = KEY.matcher(line);
            if (key.matches()) {
                int indent = key.group(1).length();
                String name = unquote(key.group(2).trim());
                if (name.equals("announcements")) {
                    inAnnouncements = true;
                    inAnnouncement = false;
                    announcementsIndent = indent;
                    announcementKeyIndent = -1;
                    continue;
                }
                // A key at or above the announcements indent leaves the block; if the target entry
                // was already entered, this is where it ends.
                if (inAnnouncements && indent <= announcementsIndent) {
                    if (inAnnouncement) break;
                    inAnnouncements = false; inAnnouncement = false;
                }
                // The first key deeper than "announcements" fixes the indent that every entry ID
                // must have.
                if (inAnnouncements && indent > announcementsIndent && announcementKeyIndent < 0) {
                    announcementKeyIndent = indent;
                }
                if (inAnnouncements && indent == announcementKeyIndent) {
                    // Reaching the next sibling ID means the target entry ended without a direct
                    // enabled line.
                    if (inAnnouncement) break;
                    inAnnouncement = name.equals(announcementId);
                    // insertAfter points at the ID line, so a missing flag is inserted directly
                    // beneath it.
                    if (inAnnouncement) { announcementIndent = indent; insertAfter = i; enabledIndent = -1; }
                    continue;
                } else if (inAnnouncement && indent <= announcementIndent) {
                    break;
                } else if (inAnnouncement && indent > announcementIndent) {
                    // The first child key's indent becomes the indent a direct enabled line must
                    // match.
                    if (enabledIndent < 0) enabledIndent = indent;
                }
            }
            if (inAnnouncement) {
                Matcher enabled = ENABLED.matcher(line);
                if (enabled.matches()) {
                    int indent = enabled.group(1).length();
                    if (enabledIndent < 0) enabledIndent = indent;
                    if (indent == enabledIndent) {
                        // Example: "  enabled: TRUE # note" set to false becomes "  enabled: false
                        // # note".
                        out.set(i, enabled.group(1) + "enabled: " + newValue + enabled.group(3));
                        writeAtomically(file, out);
                        return true;
                    }
                }
            }
        }
        if (insertAfter >= 0) {
            // Example: an ID at indent 2 whose children were never seen gives 4 spaces; children
            // seen at 6 give 6.
            int indent = enabledIndent > announcementIndent ? enabledIndent : announcementIndent + 2;
            out.add(insertAfter + 1, " ".repeat(Math.max(0, indent)) + "enabled: " + newValue);
            writeAtomically(file, out);
            return true;
        }
        return false;
    }

    private void writeAtomically(Path file, List<String> lines) throws IOException {
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(temp, lines, StandardCharsets.UTF_8);
        try {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicFailure) {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private String unquote(String value) {
        // Strips one matching pair of quotes, so "\"daily\"" compares as daily; a lone quote
        // character is left alone.
        if (value.length() >= 2 && ((value.startsWith("\"") && value.endsWith("\"")) || (value.startsWith("'") && value.endsWith("'")))) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
}

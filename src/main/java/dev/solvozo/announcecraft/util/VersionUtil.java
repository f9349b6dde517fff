/*
 * Reads the running server's version as an array of up to three integers, compares such arrays and
 * prints them back as dotted text.
 */
package dev.solvozo.announcecraft.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

public final class VersionUtil {
    private static final Pattern NUMBER = Pattern.compile("\\d+");

    private VersionUtil() {
    }

    public static int[] serverVersion() {
        String text = Bukkit.getBukkitVersion();
        // Only the part before the first hyphen is used, so "1.20.4-R0.1-SNAPSHOT" yields 1, 20
        // and 4.
        String withoutSuffix = text == null ? "" : text.split("-", 2)[0];
        Matcher matcher = NUMBER.matcher(withoutSuffix);
        List<Integer> values = new ArrayList<>();
        while (matcher.find() && values.size() < 3) values.add(Integer.parseInt(matcher.group()));
        // Text without any digits gives {0} rather than an empty array.
        if (values.isEmpty()) return new int[]{0};
        int[] output = new int[values.size()];
        for (int i = 0; i < values.size(); i++) output[i] = values.get(i);
        return output;
    }

    public static int compare(int[] left, int[] right) {
        int length = Math.max(left.length, right.length);
        for (int i = 0; i < length; i++) {
            // A missing part counts as zero, so {1, 20} compares equal to {1, 20, 0}.
            int a = i < left.length ? left[i] : 0;
            int b = i < right.length ? right[i] : 0;
            if (a != b) return Integer.compare(a, b);
        }
        return 0;
    }

    public static String display(int[] version) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < version.length; i++) {
            if (i > 0) builder.append('.');
            builder.append(version[i]);
        }
        return builder.toString();
    }
}

/*
 * Title settings whose compact constructor turns null texts into empty strings and raises negative
 * fade and stay times to 0.
 */
package dev.solvozo.announcecraft.model;

public record TitleSpec(boolean enabled, String text, String subtitle, int fadeIn, int stay, int fadeOut) {
    public TitleSpec {
        text = text == null ? "" : text;
        subtitle = subtitle == null ? "" : subtitle;
        fadeIn = Math.max(0, fadeIn);
        stay = Math.max(0, stay);
        fadeOut = Math.max(0, fadeOut);
    }
}

/*
 * How AnnouncementConditions uses its world list: ignored, matched to allow, or matched to block.
 */
package dev.solvozo.announcecraft.model;

public enum WorldMode {
    ALL,
    WHITELIST,
    BLACKLIST
}

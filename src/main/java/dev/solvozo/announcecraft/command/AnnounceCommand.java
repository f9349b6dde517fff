/*
 * Handles the announcements command and its tab completion. onCommand lowercases the first
 * argument and dispatches to a handler for toggling, reloading, testing, validating or help. With
 * no argument it opens the GUI, shows help or shows toggle usage, depending on sender type and
 * permissions. The announcecraft.admin node grants every admin subcommand through hasAdmin.
 * Replies go through MessageService keys, and validate groups the manager's issues by source.
 */
package dev.solvozo.announcecraft.command;

import dev.solvozo.announcecraft.AnnounceCraftPlugin;
import dev.solvozo.announcecraft.gui.AnnouncementGui;
import dev.solvozo.announcecraft.model.Announcement;
import dev.solvozo.announcecraft.service.AnnouncementManager;
import dev.solvozo.announcecraft.service.MessageService;
import dev.solvozo.announcecraft.service.PlayerPreferenceService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class AnnounceCommand implements CommandExecutor, TabCompleter {
    private final AnnounceCraftPlugin plugin;
    private final AnnouncementManager manager;
    private final AnnouncementGui gui;
    private final PlayerPreferenceService preferences;
    private final MessageService messages;

    public AnnounceCommand(AnnounceCraftPlugin plugin, AnnouncementManager manager, AnnouncementGui gui, PlayerPreferenceService preferences, MessageService messages) {
        this.plugin = plugin;
        this.manager = manager;
        this.gui = gui;
        this.preferences = preferences;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A player with GUI access gets the GUI at page 0. A console with any admin node falls
        // through to help, and a toggle-only sender gets toggle usage.
        if (args.length == 0) {
            if (sender instanceof Player player && hasAdmin(sender, "announcecraft.command.gui")) {
                gui.open(player, 0);
                return true;
            }
            if (hasAnyAdminPermission(sender)) {
                sendAdminHelp(sender);
                return true;
            }
            if (sender.hasPermission("announcecraft.toggle")) {
                messages.send(sender, "toggle-usage");
                return true;
            }
            messages.send(sender, "no-permission");
            return true;
        }

        // Matching is case-insensitive, so "RELOAD" works. "on" passes disable=false and "off"
        // passes true. Unknown words get the same fallback as the no-argument case, minus the GUI.
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "on" -> handleToggle(sender, false);
            case "off" -> handleToggle(sender, true);
            case "reload" -> handleReload(sender);
            case "test" -> handleTest(sender, args);
            case "validate" -> handleValidate(sender);
            case "help" -> handleHelp(sender);
            default -> {
                if (hasAnyAdminPermission(sender)) sendAdminHelp(sender);
                else if (sender.hasPermission("announcecraft.toggle")) messages.send(sender, "toggle-usage");
                else messages.send(sender, "no-permission");
                yield true;
            }
        };
    }

    /**
     * The checks run in order: player-only, feature flag, permission, then unchanged state. For
     * example, "off" when isDisabled is already true sends the already-disabled message and writes
     * nothing. Every path returns true, so Bukkit never prints its own usage text.
     */
    private boolean handleToggle(CommandSender sender, boolean disable) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return true;
        }
        if (!plugin.config().vipToggleEnabled()) {
            messages.send(player, "toggle-disabled");
            return true;
        }
        if (!player.hasPermission("announcecraft.toggle")) {
            messages.send(player, "no-permission");
            return true;
        }
        if (preferences.isDisabled(player) == disable) {
            messages.send(player, disable ? "announcements-already-disabled" : "announcements-already-enabled");
            return true;
        }
        preferences.setDisabled(player, disable);
        messages.send(player, disable ? "announcements-disabled" : "announcements-enabled");
        return true;
    }

    private boolean handleReload(CommandSender sender) {
        if (!hasAdmin(sender, "announcecraft.command.reload")) {
            messages.send(sender, "no-permission");
            return true;
        }
        // The count is read after the reload, so it reflects the newly loaded announcements.
        if (plugin.reloadPluginState()) {
            messages.send(sender, "reload-success", Map.of("count", Integer.toString(manager.totalCount())));
        } else {
            messages.send(sender, "reload-failed");
        }
        return true;
    }

    /**
     * Permission is checked before sender type, so a console without the node gets no-permission
     * rather than player-only. The not-found reply echoes the raw argument, while the invalid
     * reply uses the stored id and the start reply uses the display name.
     */
    private boolean handleTest(CommandSender sender, String[] args) {
        if (!hasAdmin(sender, "announcecraft.command.test")) {
            messages.send(sender, "no-permission");
            return true;
        }
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return true;
        }
        if (args.length < 2) {
            messages.send(player, "test-usage");
            return true;
        }
        Announcement announcement = manager.get(args[1]);
        if (announcement == null) {
            messages.send(player, "announcement-not-found", Map.of("announcement", args[1]));
            return true;
        }
        if (!announcement.valid()) {
            messages.send(player, "announcement-invalid", Map.of("announcement", announcement.id()));
            return true;
        }
        messages.send(player, "test-start", Map.of("announcement", announcement.name()));
        manager.test(player, announcement);
        return true;
    }

    /**
     * The header comes first, then a check line for each clean file source and a line for each
     * announcement. Failing file sources follow with their errors, and a total taken from the full
     * issue list ends the report.
     */
    private boolean handleValidate(CommandSender sender) {
        if (!hasAdmin(sender, "announcecraft.command.validate")) {
            messages.send(sender, "no-permission");
            return true;
        }
        messages.sendRaw(sender, plugin.config().message("validate-header", "<gold><bold>AnnounceCraft Configuration Check</bold></gold>"));
        // LinkedHashMap keeps each source's errors in the order the manager reported them.
        Map<String, List<String>> issues = new LinkedHashMap<>();
        for (AnnouncementManager.ValidationIssue issue : manager.validationIssues()) {
            issues.computeIfAbsent(issue.source(), ignored -> new ArrayList<>()).add(issue.message());
        }

        if (!issues.containsKey("config.yml")) {
            messages.sendRaw(sender, "<green>✓</green> <gray>config.yml</gray>");
        }
        if (!issues.containsKey("announcements.yml")) {
            messages.sendRaw(sender, "<green>✓</green> <gray>announcements.yml format version</gray>");
        }
        if (!issues.containsKey("messages.yml")) {
            messages.sendRaw(sender, "<green>✓</green> <gray>messages.yml format version</gray>");
        }


        // Announcement lines look up issues by exact id, so an announcement with no entry in the
        // map is shown as passing.
        for (Announcement announcement : manager.all()) {
            List<String> errors = issues.get(announcement.id());
            if (errors == null || errors.isEmpty()) {
                // safeMini turns angle brackets into entities, so an id such as "<red>" is shown
                // literally instead of being parsed as a markup tag.
                messages.sendRaw(sender, "<green>✓</green> <gray>" + safeMini(announcement.id()) + "</gray>");
            } else {
                messages.sendRaw(sender, "<red>✗</red> <white>" + safeMini(announcement.id()) + "</white>");
                for (String error : errors) {
                    messages.sendRaw(sender, "  <dark_gray>•</dark_gray> <red>" + safeMini(error) + "</red>");
                }
            }
        }

        for (Map.Entry<String, List<String>> entry : issues.entrySet()) {
            // Announcement-keyed entries were already printed above, so only the three file
            // sources are listed here.
            if (!entry.getKey().equals("config.yml") && !entry.getKey().equals("announcements.yml") && !entry.getKey().equals("messages.yml")) continue;
            messages.sendRaw(sender, "<red>✗</red> <white>" + safeMini(entry.getKey()) + "</white>");
            for (String error : entry.getValue()) {
                messages.sendRaw(sender, "  <dark_gray>•</dark_gray> <red>" + safeMini(error) + "</red>");
            }
        }

        int errorCount = manager.validationIssues().size();
        if (errorCount == 0) {
            messages.send(sender, "validate-success");
        } else {
            messages.send(sender, "validate-failed", Map.of("errors", Integer.toString(errorCount)));
        }
        return true;
    }

    /**
     * The same permission fallback as the default branch: admin help first, then toggle usage,
     * otherwise no-permission.
     */
    private boolean handleHelp(CommandSender sender) {
        if (!hasAnyAdminPermission(sender) && !sender.hasPermission("announcecraft.toggle")) {
            messages.send(sender, "no-permission");
            return true;
        }
        if (hasAnyAdminPermission(sender)) {
            sendAdminHelp(sender);
        } else {
            messages.send(sender, "toggle-usage");
        }
        return true;
    }

    /**
     * An empty admin-help list falls back to a built-in one-line usage.
     */
    private void sendAdminHelp(CommandSender sender) {
        List<String> lines = plugin.config().messageList("admin-help");
        if (lines.isEmpty()) {
            messages.sendRaw(sender, "<gold><bold>AnnounceCraft</bold></gold> <gray>/announcements [reload|test|validate|on|off]</gray>");
            return;
        }
        for (String line : lines) {
            messages.sendRaw(sender, line);
        }
    }

    /**
     * True if the sender has any one of the five nodes; it decides help visibility, not access to
     * a specific subcommand.
     */
    private boolean hasAnyAdminPermission(CommandSender sender) {
        return sender.hasPermission("announcecraft.admin")
                || sender.hasPermission("announcecraft.command.gui")
                || sender.hasPermission("announcecraft.command.reload")
                || sender.hasPermission("announcecraft.command.test")
                || sender.hasPermission("announcecraft.command.validate");
    }

    private boolean hasAdmin(CommandSender sender, String permission) {
        return sender.hasPermission("announcecraft.admin") || sender.hasPermission(permission);
    }

    /**
     * A null value becomes an empty string, so a missing id or message never produces the text
     * "null".
     */
    private String safeMini(String value) {
        return value == null ? "" : value.replace("<", "&lt;").replace(">", "&gt;");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Suggestions are built only from the subcommands the sender may run, using the same
        // permission checks as onCommand.
        List<String> values = new ArrayList<>();
        if (args.length == 1) {
            if (sender.hasPermission("announcecraft.toggle")) {
                values.add("on");
                values.add("off");
            }
            if (hasAdmin(sender, "announcecraft.command.reload")) values.add("reload");
            if (hasAdmin(sender, "announcecraft.command.test")) values.add("test");
            if (hasAdmin(sender, "announcecraft.command.validate")) values.add("validate");
            if (hasAnyAdminPermission(sender) || sender.hasPermission("announcecraft.toggle")) values.add("help");
            return filter(values, args[0]);
        }
        // equalsIgnoreCase mirrors the lowercasing in onCommand, so "TEST" also completes
        // announcement ids.
        if (args.length == 2 && args[0].equalsIgnoreCase("test") && hasAdmin(sender, "announcecraft.command.test")) {
            for (Announcement announcement : manager.all()) {
                values.add(announcement.id());
            }
            return filter(values, args[1]);
        }
        // Returning an empty list rather than null stops Bukkit from falling back to suggesting
        // player names.
        return List.of();
    }

    /**
     * Case-insensitive prefix match, sorted: input "Re" becomes "re" and keeps "reload". A null
     * input matches every value.
     */
    private List<String> filter(List<String> values, String input) {
        String lower = input == null ? "" : input.toLowerCase(Locale.ROOT);
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lower)).sorted().toList();
    }
}

package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for Bukkit's PluginCommand: a command declared in a plugin.yml, run by its executor
 * while its plug-in is enabled. The constructor is public here so the stand-in server can make it.
 */
public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled()) {
            throw new IllegalStateException("Cannot execute command '" + commandLabel + "' in plugin "
                + owningPlugin.getName() + " - plugin is disabled.");
        }
        return executor != null && executor.onCommand(sender, this, commandLabel, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> completions = completer == null || !owningPlugin.isEnabled() ? null : completer.onTabComplete(sender, this, alias, args);
        return completions == null ? List.of() : completions;
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    public Plugin getPlugin() { return owningPlugin; }
}

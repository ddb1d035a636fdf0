// Stand-in for the Bukkit API, which no registry here serves: a command that plugin.yml declares.
package org.bukkit.command;

public final class PluginCommand extends Command {
    /**
     * Starts null here; Bukkit's PluginCommand starts with the owning plugin as executor.
     */
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public TabCompleter getTabCompleter() {
        return tabCompleter;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }
}

// Stand-in for the Bukkit API, which no registry here serves: who sends a command.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String name);
}

// Stand-in for the Bukkit API, which no registry here serves: a command.
package org.bukkit.command;

public abstract class Command {
}

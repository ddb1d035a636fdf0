// Stand-in for the Bukkit API, which no registry here serves: marks a class holding event handlers.
package org.bukkit.event;

public interface Listener {
}

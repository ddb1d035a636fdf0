// Stand-in for the Bukkit API, which no registry here serves: handlers run in this order.
package org.bukkit.event;

public enum EventPriority {
    /**
     * Bukkit also has LOW, HIGH, HIGHEST and MONITOR; handlers run in declaration order.
     */
    LOWEST, NORMAL
}

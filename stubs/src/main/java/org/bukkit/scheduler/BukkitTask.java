// Stand-in for the Bukkit API, which no registry here serves: a task queued on the main thread.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitTask {
    final int id;
    final JavaPlugin plugin;
    final Runnable task;
    /** 0 runs once. */
    final long period;
    long nextTick;

    BukkitTask(int id, JavaPlugin plugin, Runnable task, long nextTick, long period) {
        this.id = id;
        this.plugin = plugin;
        this.task = task;
        this.nextTick = nextTick;
        this.period = period;
    }

    public int getTaskId() {
        return id;
    }
}

// Stand-in for the Bukkit API, which no registry here serves: the server's main thread, which runs the
// queued tasks in ticks of 50 ms. Its methods may be called from any thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private static final long TICK_MS = 50;

    private final List<BukkitTask> tasks = new ArrayList<>();
    private volatile boolean running = true;
    private long tick;
    private int lastId;

    public BukkitScheduler() {
        Thread mainThread = new Thread(this::loop, "Server thread");
        mainThread.setDaemon(true);
        mainThread.start();
    }

    /** A delay below one tick runs on the next tick. */
    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    /**
     * A period of 0 makes this stub run the task once, while Bukkit treats 0 as one tick and
     * repeats it every tick.
     */
    public synchronized BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask queued = new BukkitTask(++lastId, plugin, task, tick + Math.max(1, delay), period);
        tasks.add(queued);
        return queued;
    }

    public synchronized void cancelTask(int taskId) {
        tasks.removeIf(task -> task.id == taskId);
    }

    public synchronized void cancelTasks(JavaPlugin plugin) {
        tasks.removeIf(task -> task.plugin == plugin);
    }

    public void stop() {
        running = false;
    }

    private void loop() {
        try {
            while (running) {
                long start = System.currentTimeMillis();
                synchronized (this) {
                    tick++;
                }
                // Taken one at a time, so that a task can still cancel another that is due in this tick.
                for (BukkitTask task = nextDue(); task != null; task = nextDue()) {
                    try {
                        task.task.run();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
                Thread.sleep(Math.max(0, TICK_MS - (System.currentTimeMillis() - start)));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private synchronized BukkitTask nextDue() {
        for (BukkitTask task : tasks) {
            if (task.nextTick <= tick) {
                if (task.period > 0) {
                    task.nextTick += task.period;
                } else {
                    tasks.remove(task);
                }
                return task;
            }
        }
        return null;
    }
}

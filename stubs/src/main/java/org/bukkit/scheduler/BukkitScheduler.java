package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

// Stand-in for Bukkit's BukkitScheduler: runs repeating tasks on the server's ticks
public class BukkitScheduler {

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick = 0;

    private static class Task {
        final Runnable runnable;
        final long period;
        long nextTick;

        Task(Runnable runnable, long nextTick, long period) {
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
        }
    }

    // The task runs after delay ticks, then every period ticks
    public synchronized void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(task, currentTick + delay, period));
    }

    // One server tick: runs the tasks that are due
    public synchronized void tick() {
        currentTick++;
        for (Task task : tasks) {
            if (task.nextTick <= currentTick) {
                task.nextTick += task.period;
                task.runnable.run();
            }
        }
    }
}

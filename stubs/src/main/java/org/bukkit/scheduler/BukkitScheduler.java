// Stand-in for the Paper API's BukkitScheduler: tasks run on the server's ticks; not the real API.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    /**
     * A delay below one tick runs on the next tick; a period of 0 or below runs once.
     */
    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(task, currentTick + Math.max(1L, delay), period));
    }

    public void runTask(JavaPlugin plugin, Runnable task) {
        runTaskTimer(plugin, task, 1L, 0L);
    }

    /**
     * Advances one tick and runs the tasks due on it, in the order they were scheduled.
     */
    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.nextTick > currentTick) {
                continue;
            }
            if (task.period > 0) {
                task.nextTick += task.period;
            } else {
                tasks.remove(task);
            }
            task.runnable.run();
        }
    }

    private static final class Task {
        private final Runnable runnable;
        private final long period;
        private long nextTick;

        private Task(Runnable runnable, long nextTick, long period) {
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
        }
    }
}

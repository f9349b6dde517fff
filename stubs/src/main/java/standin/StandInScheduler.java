package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Stand-in scheduler: the server thread calls tick() 20 times a second and runs the tasks due. */
public final class StandInScheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final Consumer<String> output;
    private long currentTick;

    StandInScheduler(Consumer<String> output) {
        this.output = output;
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0L);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1L, period));
    }

    private synchronized BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here, so code that catches that type will
            // not catch this IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        // A null runnable is accepted and fails only when the task runs, while Bukkit rejects it
        // when scheduling.
        Task task = new Task(plugin, runnable, currentTick + Math.max(1L, delay), period);
        tasks.add(task);
        return task;
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        tasks.forEach(task -> {
            if (task.owner == plugin) {
                task.cancel();
            }
        });
    }

    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(task -> task.cancelled);
            tasks.stream().filter(task -> task.nextRun <= currentTick).forEach(due::add);
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                output.accept("[WARNING] A task of " + task.owner.getName() + " threw an exception: " + e);
                e.printStackTrace();
            }
            if (task.period > 0) {
                task.nextRun = currentTick + task.period;
            } else {
                task.cancel();
            }
        }
    }

    private static final class Task implements BukkitTask {
        private final Plugin owner;
        private final Runnable runnable;
        private final long period;
        private volatile long nextRun;
        private volatile boolean cancelled;

        private Task(Plugin owner, Runnable runnable, long nextRun, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public void cancel() { cancelled = true; }
    }
}

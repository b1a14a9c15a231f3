/*
 * Unlike Bukkit, the plugin argument only groups async timers, so cancelTasks leaves queued sync
 * tasks; nothing checks the plugin is enabled, and timers run on wall-clock time, not server
 * ticks.
 */
package org.bukkit.scheduler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for Bukkit's scheduler: one server thread runs sync tasks in order; async timers run
 * on other threads, 20 ticks a second, a run never overlapping the previous one.
 */
public final class BukkitScheduler {

    private final ExecutorService server = Executors.newSingleThreadExecutor(r -> daemon(r, "Server thread"));
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(2, r -> daemon(r, "Async task"));
    private final Map<Plugin, List<Future<?>>> timers = new ConcurrentHashMap<>();

    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        return server.submit(task);
    }

    public void runTask(Plugin plugin, Runnable task) {
        server.execute(task);
    }

    public void runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        timers.computeIfAbsent(plugin, p -> new CopyOnWriteArrayList<>())
                .add(async.scheduleAtFixedRate(task, delayTicks * 50, periodTicks * 50, TimeUnit.MILLISECONDS));
    }

    public void cancelTasks(Plugin plugin) {
        List<Future<?>> tasks = timers.remove(plugin);
        if (tasks != null) {
            tasks.forEach(t -> t.cancel(false));
        }
    }

    public boolean isServerThread() {
        return Thread.currentThread().getName().equals("Server thread");
    }

    private static Thread daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }
}

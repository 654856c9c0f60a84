package de.tormetia.platform;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.MinecraftServer;

/**
 * Sync tasks run on the server thread via a tick loop; async tasks run on a
 * worker pool. Newly scheduled tasks are queued and moved into the task list
 * on the next tick.
 */
public final class ServerScheduler {

    /** Cancellable task handle. */
    public interface Task {
        void cancel();
        boolean isCancelled();
    }

    /**
     * nextRunTick is changed only by tick(). cancelled is volatile so a cancel from another thread
     * is seen on the next tick.
     */
    private static final class ScheduledTask implements Task {
        final Runnable runnable;
        long nextRunTick;
        final long periodTicks;
        final boolean repeating;
        volatile boolean cancelled;

        ScheduledTask(Runnable runnable, long nextRunTick, long periodTicks, boolean repeating) {
            this.runnable = runnable;
            this.nextRunTick = nextRunTick;
            this.periodTicks = periodTicks;
            this.repeating = repeating;
        }

        @Override public void cancel() { cancelled = true; }
        @Override public boolean isCancelled() { return cancelled; }
    }

    private final ExecutorService asyncPool;
    private final List<ScheduledTask> tasks = new ArrayList<>();
    private final List<ScheduledTask> pending = new ArrayList<>();
    private volatile MinecraftServer server;
    private long currentTick;

    public ServerScheduler() {
        AtomicInteger counter = new AtomicInteger();
        // Four daemon workers named TormeTia-Async-1 to -4; they do not keep the JVM alive.
        this.asyncPool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "TormeTia-Async-" + counter.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public void bind(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Runs a task off the server thread. */
    public void runAsync(Runnable task) {
        asyncPool.execute(task);
    }

    /** Runs a task on the server thread. */
    public void runSync(Runnable task) {
        // Before bind the task is dropped without notice.
        MinecraftServer s = server;
        if (s != null) {
            s.execute(task);
        }
    }

    /** Runs a task after the given delay (in ticks). */
    public Task runLater(Runnable task, long delayTicks) {
        // Counted from currentTick, and negative delays become 0. tick() increments before
        // checking, so at tick 5 a delay of 0 or 1 runs on the next tick and a delay of 10 on the
        // tenth.
        return schedule(new ScheduledTask(task, currentTick + Math.max(0, delayTicks), 0, false));
    }

    /** Runs a task after delay, then repeatedly every period ticks. */
    public Task runTimer(Runnable task, long delayTicks, long periodTicks) {
        // A period below 1 becomes 1, i.e. every tick.
        return schedule(new ScheduledTask(task, currentTick + Math.max(0, delayTicks), Math.max(1, periodTicks), true));
    }

    /**
     * Shares the lock with the hand-off in tick(), so worker threads can schedule. A task
     * scheduled from inside a running task lands in pending and starts next tick, not
     * mid-iteration.
     */
    private synchronized Task schedule(ScheduledTask task) {
        pending.add(task);
        return task;
    }

    /** Advances one tick and runs all due tasks. */
    public void tick() {
        currentTick++;
        synchronized (this) {
            if (!pending.isEmpty()) {
                tasks.addAll(pending);
                pending.clear();
            }
        }
        for (Iterator<ScheduledTask> it = tasks.iterator(); it.hasNext();) {
            ScheduledTask task = it.next();
            if (task.cancelled) {
                it.remove();
                continue;
            }
            if (currentTick >= task.nextRunTick) {
                // Catching here keeps one failing task from stopping the rest. A failed one-shot
                // is still removed and a failed repeating task is still rescheduled.
                try {
                    task.runnable.run();
                } catch (Exception e) {
                    System.err.println("[TormeTia] Scheduled task failed: " + e.getMessage());
                }
                if (task.repeating) {
                    // Measured from the tick it ran: runTimer(delay 0, period 20) at tick 0 runs
                    // at ticks 1, 21, 41.
                    task.nextRunTick = currentTick + task.periodTicks;
                } else {
                    it.remove();
                }
            }
        }
    }

    /**
     * Queued async work still finishes; scheduled sync tasks are dropped.
     */
    public void shutdown() {
        asyncPool.shutdown();
        tasks.clear();
        pending.clear();
    }
}

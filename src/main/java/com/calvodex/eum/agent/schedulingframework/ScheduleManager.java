package com.calvodex.eum.agent.schedulingframework;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs agent tasks on a pool of threads, once after a delay or repeatedly.
 */
public class ScheduleManager {

    private final ScheduledExecutorService executor;

    public ScheduleManager(int threads) {
        // The default thread factory makes non-daemon threads, so a pool that is never shut down
        // keeps the JVM running.
        executor = Executors.newScheduledThreadPool(threads);
    }

    /**
     * Delay and period are milliseconds; a period of 0 or less runs the task once.
     */
    public ScheduledFuture<?> scheduleTask(Runnable task, long delay, long period) {
        // scheduleAtFixedRate throws IllegalArgumentException for a period of 0 or less, hence
        // this one-shot branch.
        if (period <= 0) {
            return executor.schedule(task, delay, TimeUnit.MILLISECONDS);
        }
        // If a run throws, later runs are suppressed. A run longer than the period delays the next
        // run instead of overlapping it.
        return executor.scheduleAtFixedRate(task, delay, period, TimeUnit.MILLISECONDS);
    }
}

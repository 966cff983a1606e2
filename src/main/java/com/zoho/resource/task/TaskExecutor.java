package com.zoho.resource.task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Named thread pools for background tasks. The pools of ExecutorConstants are created on first use
 * with the size and queue length of the system properties {@code task.executor.<name>.threads}
 * (default 2) and {@code task.executor.<name>.queue} (default 10000); others by newExecutor.
 */
public class TaskExecutor {

	public enum ExecutorConstants {
		Default, AuditExecutor, BackupUserAuditExecutor, UserAuditExecutor, NotificationExecutor, PushNotifyAlertExecutor, MailAlertExecutor,
		SMSAlertExecutor, MonitorExecutor, SignOutExecutor, DCLUpdateExecutor, TokenResourceExecutor
	}

	/**
	 * Pools by name; ExecutorConstants use their constant names, so getInstance("Default") and
	 * getInstance(ExecutorConstants.Default) share a pool. Whichever call creates a pool fixes its
	 * sizes and rejection handler, and later calls get that pool unchanged.
	 */
	private static final Map<String, TaskExecutor> EXECUTORS = new ConcurrentHashMap<String, TaskExecutor>();
	private static ScheduledExecutorService scheduler;

	private final String name;
	private final ThreadPoolExecutor pool;

	private TaskExecutor(String name, int poolSize, int queueSize, RejectedExecutionHandler handler) {
		this.name = name;
		// Core size equals maximum size, so the pool never grows on its own. Tasks beyond the
		// threads wait in a queue of queueSize, and once that is full the handler gets the task.
		this.pool = new ThreadPoolExecutor(poolSize, poolSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(queueSize), r -> {
			// Every thread carries the pool's name. As daemons, they do not keep the JVM running.
			Thread t = new Thread(r, name);
			t.setDaemon(true);
			return t;
		}, handler);
	}

	public static TaskExecutor getInstance(ExecutorConstants executor) {
		// With no properties set, a pool has 2 threads and room for 10000 waiting tasks.
		// task.executor.AuditExecutor.threads=8 gives that pool 8 threads.
		return EXECUTORS.computeIfAbsent(executor.name(), n -> new TaskExecutor(n, Integer.getInteger("task.executor." + n + ".threads", 2),
				Integer.getInteger("task.executor." + n + ".queue", 10000),
				executor == ExecutorConstants.UserAuditExecutor ? new UserAuditTaskRunnableRejectionHandler() : new ThreadPoolExecutor.AbortPolicy()));
	}

	/** The named pool, created with the sizes of its system properties as getInstance(ExecutorConstants) does. */
	public static TaskExecutor getInstance(String name) {
		return EXECUTORS.computeIfAbsent(name, n -> new TaskExecutor(n, Integer.getInteger("task.executor." + n + ".threads", 2),
				Integer.getInteger("task.executor." + n + ".queue", 10000), new ThreadPoolExecutor.AbortPolicy()));
	}

	/** Creates the named pool; an existing pool of that name is kept. */
	public static TaskExecutor newExecutor(String name, int poolSize, int queueSize, RejectedExecutionHandler handler) {
		return EXECUTORS.computeIfAbsent(name, n -> new TaskExecutor(n, poolSize, queueSize, handler));
	}

	/** The named pool, or null when none was created. */
	public static TaskExecutor getExecutor(String name) {
		return EXECUTORS.get(name);
	}

	/** Tasks waiting in the named pool, 0 for a pool not created. */
	public static int getQueueSize(String name) {
		TaskExecutor e = EXECUTORS.get(name);
		return e == null ? 0 : e.getQueueSize();
	}

	public String getName() {
		return name;
	}

	public int getQueueSize() {
		return pool.getQueue().size();
	}

	/** One more thread for the pool (when one hangs); answers the threads now running tasks. */
	public synchronized int incrementCorePoolSize() {
		// The maximum is raised first because setCorePoolSize can refuse a core size above the
		// maximum. The size is never lowered again.
		pool.setMaximumPoolSize(pool.getMaximumPoolSize() + 1);
		pool.setCorePoolSize(pool.getCorePoolSize() + 1);
		return pool.getActiveCount();
	}

	public ThreadPoolExecutor getThreadPoolInstance() {
		return pool;
	}

	public Future<?> submitTask(TaskRunnable task) {
		return pool.submit(task);
	}

	public Future<?> submit(Runnable task) {
		return pool.submit(task);
	}

	/** Hands the task to this pool after the delay. */
	public ScheduledFuture<?> scheduleTaskDelay(TaskRunnable task, long delay, TimeUnit unit) {
		// One scheduler thread serves all pools and is created lazily under the class lock. It
		// only hands tasks on, so a slow task does not delay other schedules.
		synchronized (TaskExecutor.class) {
			if (scheduler == null) {
				scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
					Thread t = new Thread(r, "TaskExecutor-scheduler");
					t.setDaemon(true);
					return t;
				});
			}
		}
		// The future is done once the task is handed to the pool, not once it has run. A rejection
		// by a full pool shows up in that future.
		return scheduler.schedule(() -> pool.execute(task), delay, unit);
	}

	/** As scheduleTaskDelay; with repeat the task runs again the delay after each run, until it sets stopThread. */
	public ScheduledFuture<?> scheduleTaskDelay(TaskRunnable task, long delay, TimeUnit unit, boolean repeat) {
		if (!repeat) {
			return scheduleTaskDelay(task, delay, unit);
		}
		// Each run schedules the next only after it ends, so runs never overlap. Cancelling the
		// returned future stops only the first scheduling; later runs stop through setStopThread.
		return scheduleTaskDelay(new TaskRunnable() {
			@Override
			public void runTask() {
				// run logs and swallows failures, so a failing run is still scheduled again.
				task.run();
				if (!task.isStopThread()) {
					// The wrapper is what gets rescheduled; stopThread is read on the inner task.
					scheduleTaskDelay(this, delay, unit);
				}
			}
		}, delay, unit);
	}
}

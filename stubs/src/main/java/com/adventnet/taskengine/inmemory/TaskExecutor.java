// Stand-in for the host's task engine (com.adventnet.taskengine), which no registry serves: named in-memory thread
// pools with a bounded queue, for work handed off from a request.
package com.adventnet.taskengine.inmemory;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

	private static final Map<String, TaskExecutor> EXECUTORS = new ConcurrentHashMap<>();

	private final ThreadPoolExecutor pool;

	private TaskExecutor(String name, int poolSize, int queueSize, RejectedExecutionHandler handler) {
		pool = new ThreadPoolExecutor(poolSize, poolSize, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<>(queueSize), r -> {
			Thread t = new Thread(r, name);
			t.setDaemon(true);
			return t;
		}, handler);
	}

	/** Creates the named pool; an existing pool of that name is kept. */
	public static TaskExecutor newExecutor(String name, int poolSize, int queueSize, RejectedExecutionHandler handler) {
		return EXECUTORS.computeIfAbsent(name, n -> new TaskExecutor(n, poolSize, queueSize, handler));
	}

	/** The named pool, or null when none was created. */
	public static TaskExecutor getExecutor(String name) {
		return EXECUTORS.get(name);
	}

	public Future<?> submit(Runnable task) {
		return pool.submit(task);
	}
}

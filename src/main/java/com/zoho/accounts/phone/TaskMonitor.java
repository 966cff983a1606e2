/*
 * Acts as a watchdog: after a delay in seconds it checks whether a submitted task has finished. If
 * not, it logs both executors' queue sizes, grows the notification executor's core pool and sends
 * a hung-thread alert with the count the pool returns. invoke is the only way to create one, and
 * it schedules the check on the monitor executor.
 */
package com.zoho.accounts.phone;

import com.adventnet.iam.internal.Util;
import com.zoho.resource.task.TaskExecutor;
import com.zoho.resource.task.TaskExecutor.ExecutorConstants;
import com.zoho.resource.task.TaskRunnable;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskMonitor extends TaskRunnable {
	private Future future;
	private static final Logger LOGGER = Logger.getLogger(TaskMonitor.class.getName());

	private TaskMonitor( Future future) {
		this.future = future;
	}

	public void runTask() {
		synchronized (future) {
			// Any exception from the executors or the alert is logged here instead of escaping the
			// scheduled task.
			try {
				if (!future.isDone()) {
					LOGGER.log(Level.SEVERE, "Thread is Interrupted. Reason :: Thread got hunged." + "Notification Executor Queue Size :: " + TaskExecutor.getQueueSize(ExecutorConstants.NotificationExecutor.name()) + "Monitor Executor Queue Size :: " + TaskExecutor.getQueueSize(ExecutorConstants.MonitorExecutor.name()));
					TaskExecutor executor = TaskExecutor.getInstance(ExecutorConstants.NotificationExecutor);
					int activeCount = executor.incrementCorePoolSize();
					Util.sendThreadHungAlert(activeCount);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Monitor Thread is Interrupted.", e);
			}
		}

	}

	/**
	 * delay is read as seconds, and the returned scheduling runs this monitor once.
	 */
	public static void invoke(Future futureTask, long delay) throws Exception {

		TaskExecutor.getInstance(ExecutorConstants.MonitorExecutor).scheduleTaskDelay(new TaskMonitor( futureTask), delay, TimeUnit.SECONDS);
	}
}

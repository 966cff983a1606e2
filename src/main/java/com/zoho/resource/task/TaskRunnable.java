package com.zoho.resource.task;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A task run by a TaskExecutor: runTask does the work; a failure is logged, so it does not end
 * the pool's worker.
 */
public abstract class TaskRunnable implements Runnable {

	private static final Logger LOGGER = Logger.getLogger(TaskRunnable.class.getName());

	/** Set by a repeating task (see TaskExecutor.scheduleTaskDelay with repeat) to be run no more. */
	private volatile boolean stopThread;

	public abstract void runTask() throws Exception;

	public void setStopThread(boolean stopThread) {
		this.stopThread = stopThread;
	}

	public boolean isStopThread() {
		return stopThread;
	}

	/** A task that notifies (as announcements do) overrides this; by default there is nothing to notify. */
	public void runNotifyTask() {
	}

	@Override
	public void run() {
		try {
			runTask();
		} catch (Throwable t) {
			LOGGER.log(Level.WARNING, "Task " + getClass().getName() + " failed", t);
		}
	}
}

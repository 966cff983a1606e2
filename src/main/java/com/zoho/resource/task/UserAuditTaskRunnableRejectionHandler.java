package com.zoho.resource.task;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * For the user audit pool: a task the full pool rejects runs in the submitting thread marked as
 * rejected, so that it keeps its entry for later instead of writing it now.
 */
public class UserAuditTaskRunnableRejectionHandler implements RejectedExecutionHandler {

	private static final ThreadLocal<Boolean> REJECTED = ThreadLocal.withInitial(() -> Boolean.FALSE);

	public static boolean isRejected() {
		return REJECTED.get();
	}

	public static void resetIsRejected() {
		REJECTED.remove();
	}

	@Override
	public void rejectedExecution(Runnable task, ThreadPoolExecutor executor) {
		// The flag is set only while the task runs here, on the submitting thread, where the task
		// reads it through isRejected.
		REJECTED.set(Boolean.TRUE);
		try {
			task.run();
		} finally {
			// Removed in finally so a pooled submitting thread does not carry the flag into its
			// next task.
			REJECTED.remove();
		}
	}
}

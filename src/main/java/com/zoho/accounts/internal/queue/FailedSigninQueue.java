/*
 * Releases a user's sign-in failure lock away from the calling thread. releaseLock wraps the zuid
 * in a task and submits it to the audit executor, and runTask later asks the user API to release
 * the lock. Errors from either step are logged as warnings and are not rethrown.
 */
package com.zoho.accounts.internal.queue;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.internal.Util;
import com.zoho.resource.task.TaskExecutor;
import com.zoho.resource.task.TaskRunnable;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FailedSigninQueue extends TaskRunnable {

	private static final Logger LOGGER = Logger.getLogger(FailedSigninQueue.class.getName());
	private String zuid = null;
	
	FailedSigninQueue(String zuid) {
		this.zuid = zuid;
	}
	public static void releaseLock(String zuid) {
		try {
			TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.AuditExecutor).submitTask(new FailedSigninQueue(zuid));
		}
		catch(Exception e) {
			LOGGER.log(Level.WARNING, "@@@@SigninFailureLimitBlockPolicy: Exception while initiating thread to release lock", e);
		}
	}

	@Override
	public void runTask() {
		try {
			Util.USERAPI.releaseSigninFailureLock(zuid);
		}
		catch(IAMException e) {
			LOGGER.log(Level.WARNING, "Exception in releaseSigninFailureLock ", e);
		}		
	}
}

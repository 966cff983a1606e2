/*
 * Scheduled job that drains the cached set of rejected user-audit entries and resubmits each one
 * to the backup audit executor. It first reads the set's size: nothing is done when the set is
 * empty, and an alarm mail is sent when the size reaches the configured alert limit. Entries are
 * then fetched and removed in batches of up to 100 until a fetch returns nothing or fails.
 */
package com.zoho.accounts.scheduler;

import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.UserAuditTaskRunnableUpdater;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.accounts.internal.SchedulerSetUp;
import com.zoho.accounts.internal.util.Util;
import com.zoho.resource.task.TaskExecutor;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This Scheduler is used to monitor the Rejected task of
 * UserAuditTaskRunnable and submit the task again.
 */
public class UserAuditTaskRunnableRejectionScheduler extends SchedulerSetUp
{
	static final Logger LOGGER = Logger.getLogger(UserAuditTaskRunnableRejectionScheduler.class.getName());

	@Override
    public void run(long id) throws Exception
    {
		long size = MemCacheUtil.getCountInSet(MemCacheConstants.AUDIT,MemCacheConstants.getRejectedUserAuditsKey());
		LOGGER.log(Level.INFO,"@@@@UserAuditTaskRunnableRejectionScheduler: Size of RejectedUserAuditsKey {0}",size);
		if (size <= 0){
			return;
		}
		// The >= test means a size exactly at the limit also alerts, and the alarm does not stop
		// the draining below.
		if (size >= AccountsConfiguration.USER_AUDIT_ALERT_LIMIT.toLongValue()) {
			String message = "Hi,<br><br> Queue has exceeded in UserAuditTaskRunnable size <b>" + size + ".<br><br>";
			message += "<b>Solution</b>:Check Mysql and Kafka latency and Queue Size in all machines<br>";		
			message += "Thanks,<br>Zoho Accounts Team.<br><br>This e-mail is generated from Zoho Accounts.<br><br>";
	        Util.sendAlarm("Emergency:UserAuditTaskRunnable Queue Size Exceed", message);
		}
		Set<String> audits = null;
		do {
			try {
				// Fetch and remove happen in one call, so an entry that fails to resubmit below is
				// only logged and is not put back; a set of 250 entries is read as 100, 100 and
				// 50, and the fourth, empty fetch ends the run.
				audits = MemCacheInternalUtil.fetchAndRemoveFromSet(MemCacheConstants.AUDIT,MemCacheConstants.getRejectedUserAuditsKey(), 100);
				if(audits == null || audits.size() == 0){
					return;
				}
			}
			catch (Exception e) {
				// A fetch failure ends this run without rethrowing, so the scheduler does not see
				// it as a failure.
				LOGGER.log(Level.WARNING,"@@@@UserAuditTaskRunnableRejectionScheduler: Exception in getting RejectedUserAuditsKey {0}",e);
				return;
			}

			for (String audit : audits) {
				try {
					// Each entry is decoded from its stored string form back into an updater task;
					// a failure on one entry is logged and the loop moves on to the next.
					UserAuditTaskRunnableUpdater uatru = new UserAuditTaskRunnableUpdater(UserAuditTaskRunnableUpdater.convertByteStringEntry(audit));
					TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.BackupUserAuditExecutor).submitTask(uatru);
		        }
		        catch (Exception e) {
		        	LOGGER.log(Level.SEVERE, "Exception in BackupUserAuditExecutor enqueue :: ", e);
		        }
			}
		} while(true);
    }
}

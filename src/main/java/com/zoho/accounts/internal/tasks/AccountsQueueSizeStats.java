/*
 * Periodically logs the backlog of several internal queues and of every TaskExecutor queue, under
 * the "enable.queuesize.stats" configuration flag. startQueueSizeStats schedules one instance on
 * the monitor executor with a ten-minute delay when the flag is true and no instance is marked
 * started. Each run writes one snapshot line. If the flag has since turned off, the run stops its
 * own thread and clears the shared static started flag, so a later start call can schedule a new
 * instance.
 */
package com.zoho.accounts.internal.tasks;

import com.adventnet.iam.internal.PresenceDispatcher;
import com.adventnet.iam.internal.UserAuditTaskRunnableUpdater;
import com.adventnet.iam.internal.UserUpdateDispatcher;
import com.adventnet.zoho.SendMail;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.internal.AccountAuditQueue;
import com.zoho.accounts.internal.AccountsDigestQueue;
import com.zoho.resource.internal.AuditQueue;
import com.zoho.resource.task.TaskExecutor;
import com.zoho.resource.task.TaskRunnable;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AccountsQueueSizeStats extends TaskRunnable
{
	private static final Logger LOGGER = Logger.getLogger(AccountsQueueSizeStats.class.getName());
	
	@Override
	public void runTask() 
	{
		// Logs before checking the flag, so the run that finds stats disabled still emits one last
		// snapshot.
		LOGGER.info("@@@@QUEUESIZESTATS: "+getLog());
		boolean isEnabled = "true".equalsIgnoreCase(AccountsConfiguration.getConfiguration( "enable.queuesize.stats", "false" ));
		if(!isEnabled)
		{
			// Clearing isThreadStarted together with stopping lets startQueueSizeStats schedule
			// afresh once the flag is re-enabled.
			setStopThread(true);
			isThreadStarted = false;
		}
	}

	/**
	 * Builds entries of the form "name-size; " between START and END banners, preceded by the
	 * current time, for example "com.zoho.accounts.internal.AccountAuditQueue-42; ".
	 */
	private static String getLog()
	{
		StringBuilder sb = new StringBuilder("==============================START=========================\n");
		Calendar calendar = Calendar.getInstance();
		sb.append("TIME: ").append(calendar.getTime()).append(" ; ");
		appendData(sb, AccountAuditQueue.class, AccountAuditQueue.getQueueSize());
		appendData(sb, AccountsDigestQueue.class, AccountsDigestQueue.getQueueSize());
		appendData(sb, SendMail.class, SendMail.getQueueSize());
		appendData(sb, AuditQueue.class, AuditQueue.getQueueSize());
		appendData(sb, UserUpdateDispatcher.class, UserUpdateDispatcher.getQueueSize());
		appendData(sb, PresenceDispatcher.class, PresenceDispatcher.getQueueSize());
		appendData(sb, UserAuditTaskRunnableUpdater.class, UserAuditTaskRunnableUpdater.getQueueSize());
		// Adds one entry per ExecutorConstants value, keyed by its enum name, so newly added
		// executors show up without changes here.
		for(TaskExecutor.ExecutorConstants executor : TaskExecutor.ExecutorConstants.values())
		{
			appendData(sb, executor.name(), TaskExecutor.getQueueSize(executor.name()));
		}
		sb.append("==============================END=========================");
		return sb.toString();
	}

	/**
	 * Uses the fully qualified class name as the entry label.
	 */
	@SuppressWarnings("rawtypes")
	private static void appendData(StringBuilder sb, Class c, long size) 
	{
		appendData(sb, c.getName(), size);
	}
	
	private static void appendData(StringBuilder sb, String name, long size) 
	{
		sb.append(name).append("-").append(size).append("; ");
	}

	/**
	 * Static flag shared by every caller of startQueueSizeStats and by runTask; it is not reset
	 * anywhere else.
	 */
	private static boolean isThreadStarted=false;
	public static void startQueueSizeStats()
	{
		boolean isEnabled = "true".equalsIgnoreCase(AccountsConfiguration.getConfiguration( "enable.queuesize.stats", "false" ));
		if(isEnabled && !isThreadStarted)
		{
			AccountsQueueSizeStats stats = new AccountsQueueSizeStats();
			try 
			{
				TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.MonitorExecutor).scheduleTaskDelay(stats, 10, TimeUnit.MINUTES, true);
			}
			catch (Exception e)  { LOGGER.log(Level.WARNING, "@@@@QUEUESIZESTATS: Exception : ", e); }
			// The flag is set after the try, so it is set whether or not scheduling threw. Later
			// calls then skip scheduling until runTask clears it.
			isThreadStarted=true;
		}
	}
}

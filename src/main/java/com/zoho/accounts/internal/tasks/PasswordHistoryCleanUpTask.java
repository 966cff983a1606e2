/*
 * Background task that trims one user's password history down to a configured number of entries.
 * enqueue submits a task for a zaid and zuid to the default executor. runTask counts the stored
 * entries, fetches the surplus in modified-time order and deletes those rows by their modified
 * time.
 */
package com.zoho.accounts.internal.tasks;

import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.task.TaskExecutor;
import com.zoho.resource.task.TaskRunnable;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PasswordHistoryCleanUpTask extends TaskRunnable
{
	private static final Logger LOGGER = Logger.getLogger(PasswordHistoryCleanUpTask.class.getName());
	
	public static void enqueue(String zaid, String zuid)
	{
		try
		{
			// Submission failures are only logged, so the caller carries on and the history is
			// left as it is.
			TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.Default).submitTask(new PasswordHistoryCleanUpTask(zaid, zuid));
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "@@@@PWDHISTORYCLEANUP: Exception in submitting the task : "+zuid, e);
		}
	}
	
	
	String zaid = null;
	String zuid = null;
	
	
	private PasswordHistoryCleanUpTask(String zaid, String zuid)
	{
		this.zaid = zaid;
		this.zuid = zuid;
	}

	public void runTask()
	{
		try
		{
			// Falls back to 10 when passwordhistory.cleanup.threshold is not configured.
			int threshold = AccountsConfiguration.getConfigurationTyped("passwordhistory.cleanup.threshold", 10);
			int count = (int) Accounts.getPasswordHistoryURI(zaid, zuid).COUNT();
			if(count > threshold)
			{
				// Surplus to remove: a threshold of 10 and a count of 13 gives a limit of 3, so
				// three rows are fetched.
				int limit = count - threshold;
				AccountsProto.Account.User.PasswordHistory[] pwdHistories = (AccountsProto.Account.User.PasswordHistory[]) Accounts.getPasswordHistoryURI(zaid, zuid).getQueryString().setOrderBy(Accounts.RESOURCE.PASSWORDHISTORY.MODIFIED_TIME.column(), true).setLimit(0, limit).build().GETS();
				if(pwdHistories != null && pwdHistories.length > 0)
				{
					List<Long> idList = new ArrayList<Long>(pwdHistories.length);
					for (AccountsProto.Account.User.PasswordHistory pwdHistory : pwdHistories)
					{
						// Rows are matched for deletion by modified time, so this list holds times
						// rather than ids.
						idList.add(pwdHistory.getModifiedTime());
					}
					Accounts.getPasswordHistoryURI(zaid, zuid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.PASSWORDHISTORY.MODIFIED_TIME, Criteria.Comparator.IN, idList)).build().DELETE();
				}
			}
		}
		catch (ResourceException ex)
		{
			LOGGER.log(Level.WARNING, "@@@@PWDHISTORYCLEANUP: Exception in deleting the task : "+zuid, ex);
		}
	}
}

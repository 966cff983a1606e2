/*
 * Records an audit entry for a zid and its entity type off the caller's thread. enqueue submits a
 * task to the audit executor. runTask either sends the entry to Kafka or POSTs a ZIDAudit
 * resource, depending on ENABLE_DFS_AUDIT.
 */
package com.zoho.accounts.internal.tasks;

import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AuditResource;
import com.zoho.accounts.AuditResourceProto;
import com.zoho.accounts.internal.audit.WriteAuditToKafka;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.resource.ResourceException;
import com.zoho.resource.task.TaskExecutor;
import com.zoho.resource.task.TaskRunnable;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZIDAuditTask extends TaskRunnable
{
	private static final Logger LOGGER = Logger.getLogger(ZIDAuditTask.class.getName());
	
	public static void enqueue(String zid, AccountsInternalConst.ZIDEntities type)
	{
		ZIDAuditTask zidAT = new ZIDAuditTask(zid, type);
		try
		{
			TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.AuditExecutor).submitTask(zidAT);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "@@@@ZIDAUDITTASK: Exception at enqueuing {0}, {1}, {2}", new Object[] {zid, type, e});
		}
	}
	
	private String zid = null;
	private AccountsInternalConst.ZIDEntities type = null;
	
	public ZIDAuditTask(String zid, AccountsInternalConst.ZIDEntities type)
	{
		this.zid = zid;
		this.type = type;
	}
	
	public void runTask()
	{
		// A null zid makes the task do nothing.
		if(zid != null)
		{
			try
			{
				if(AccountsConfiguration.ENABLE_DFS_AUDIT.toBooleanValue())
				{
					// The Kafka path sends the enum name and a timestamp taken when the task runs,
					// not when it was enqueued. The resource path sends the enum's numeric value
					// instead.
					WriteAuditToKafka.enqZIDAudit(zid, type.name(), System.currentTimeMillis());
				}
				else
				{
					AuditResource.getZIDAuditURI().POST(AuditResourceProto.ZIDAudit.newBuilder().setZid(zid).setType(type.getValue()).build());
				}
			}
			catch (ResourceException e)
			{
				LOGGER.log(Level.WARNING, "@@@@ZIDAUDITTASK: Exception at enqueuing {0}, {1}, {2}", new Object[]{zid, type, e});
			}
		}
	}
}

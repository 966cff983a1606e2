/*
 * Audits one SMS transaction away from the caller: enqueue wraps a filled-in audit builder in a
 * task for the audit executor, and runTask later writes the record through one of two sinks chosen
 * by a configuration flag.
 */
package com.zoho.accounts.phone;

import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AuditResource;
import com.zoho.accounts.AuditResourceProto.ZAIDSMSAuditTemplate;
import com.zoho.accounts.internal.audit.WriteAuditToKafka;
import com.zoho.resource.task.TaskExecutor;
import com.zoho.resource.task.TaskExecutor.ExecutorConstants;
import com.zoho.resource.task.TaskRunnable;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * To Audit SMS transactions. Environment dependent. Can check {@link com.zoho.accounts.AccountsConfiguration} for more details.
 */
public class SMSAuditQueue extends TaskRunnable
{
	private static final Logger LOGGER = Logger.getLogger(SMSAuditQueue.class.getName());
	private ZAIDSMSAuditTemplate.Builder smsAuditBuilder =null;
	public SMSAuditQueue(ZAIDSMSAuditTemplate.Builder smsAuditBuilder) 
	{
		this.smsAuditBuilder=smsAuditBuilder;
	}
	
	/**
	 * Returns false for a null builder or when submission throws (logged), and true once the task
	 * is handed over; the audit itself happens later.
	 */
	public static boolean
		enqueue(ZAIDSMSAuditTemplate.Builder smsAuditBuilder) 
	{
		try
		{
			if(smsAuditBuilder == null)
			{
				return false;
			}
			TaskExecutor.getInstance(ExecutorConstants.AuditExecutor).submitTask(new SMSAuditQueue(smsAuditBuilder));
			return true;
		}
		catch (Exception ex) 
		{
			LOGGER.log(Level.WARNING, "Exception while enqueue in SMS AUdit Queue", ex);
		}
		return false;
	}
	public void 
		runTask() 
	{
		try
		{
			// The first branch passes the builder's fields one by one with the current time; the
			// other posts the whole built template.
			if(AccountsConfiguration.ENABLE_DFS_AUDIT.toBooleanValue())
			{
				WriteAuditToKafka.enqSMSAudit(smsAuditBuilder.getZaid(), smsAuditBuilder.getZid(), smsAuditBuilder.getMobileNo(), smsAuditBuilder.getType(), smsAuditBuilder.getUsecase(), smsAuditBuilder.getLanguageCode(), smsAuditBuilder.getResponse(), System.currentTimeMillis());
			}
			else
			{
				AuditResource.getZAIDSMSAuditTemplateURI().POST(smsAuditBuilder.build());	
			}
		}
		catch(Exception rex)
		{
			// Write failures are only logged; nothing retries the audit.
			LOGGER.log(Level.WARNING, "Error in auditing sms audit :: {0}", rex);
		}
	}
}

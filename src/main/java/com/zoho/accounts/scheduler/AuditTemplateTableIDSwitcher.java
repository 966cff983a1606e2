/*
 * Scheduled job that asks the AccountsSetup singleton to create template tables. It logs before
 * and after, and any exception is caught and logged as a warning, so run never propagates a
 * failure to the scheduler.
 */
package com.zoho.accounts.scheduler;

import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.SchedulerSetUp;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AuditTemplateTableIDSwitcher extends SchedulerSetUp {
	
	public static final Logger LOGGER = Logger.getLogger(AuditTemplateTableIDSwitcher.class.getName());
	
	@Override
	public void run(long jobID)
	{
		try
		{
			LOGGER.log(Level.INFO, "Template table initializer started");
			AccountsSetup.getInstance().createTemplateTables();
			LOGGER.log(Level.INFO, "Template table initialized");
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "Exception in TemplateTableInitializer ", e);
		}
	}
}

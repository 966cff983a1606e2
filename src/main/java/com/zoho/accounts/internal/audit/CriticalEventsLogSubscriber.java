/*
 * Audit sink that writes each event's field map as a JSON object to the "criticalevents" log
 * through AccountsSetup.pushToLogsApi.
 */
package com.zoho.accounts.internal.audit;

import com.zoho.accounts.internal.AccountsSetup;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CriticalEventsLogSubscriber implements AuditInterface{

	private static final Logger LOGGER = Logger.getLogger(CriticalEventsLogSubscriber.class.getName());

	/**
	 * Failures are logged with the map and swallowed, so the executor task ends normally.
	 */
	@Override
	public void pushAudit(AuditSubscriber.AuditEvents auditEvent, Map<String, Object> alertObj) {
		try{
			JSONObject messageJson = new JSONObject(alertObj);
			AccountsSetup.getInstance().pushToLogsApi("criticalevents", messageJson);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Exception while logging a critical event - {0}, exception - {1}", new Object[] {alertObj, e});
		}		
	}
}

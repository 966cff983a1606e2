/*
 * Converts the audit data map into a JSON object and sends it to the "criticalevents" log, tagged
 * with the agent's configured service name. Any exception is logged as a warning together with the
 * data map and is not rethrown, so callers never see a failure.
 */
package com.adventnet.iam.internal.audit;

import org.json.JSONObject;
import com.zoho.logs.logclient.logger.LogAPI;
import com.zoho.logs.manager.agent.AgentConf;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CriticalEventsLogSubscriber implements AuditInterface {
	private static final Logger LOGGER = Logger.getLogger(CriticalEventsLogSubscriber.class.getName());
	@Override
	public void pushAudit(AuditSubscriber.AuditEvents auditEvent, Map<String, Object> alertObj) {
		try {
			JSONObject messageJson =  new JSONObject(alertObj);
			LogAPI api = new LogAPI();
			api.log("criticalevents", AgentConf.globalConf.getServiceName(), messageJson);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while logging a critical event - {0}, exception - {1}", new Object[] {alertObj, e});
		}
	}
}

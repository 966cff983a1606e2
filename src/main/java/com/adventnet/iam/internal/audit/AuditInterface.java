/*
 * Contract for an audit destination receiving an event with its data.
 */
package com.adventnet.iam.internal.audit;

import java.util.Map;

public interface AuditInterface {
	public void pushAudit(AuditSubscriber.AuditEvents auditEvent, Map<String, Object> alertObj);
}

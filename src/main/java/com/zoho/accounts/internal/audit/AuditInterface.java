/*
 * Contract for an audit sink that receives one event and its fields.
 */
package com.zoho.accounts.internal.audit;

import java.util.Map;

public interface AuditInterface {
	public void pushAudit (AuditSubscriber.AuditEvents auditEvent, Map<String, Object> messageObj);
}

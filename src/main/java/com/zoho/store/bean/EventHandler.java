/*
 * Contract for scheduling a customer's cancellation and revoking that scheduled cancellation.
 */
package com.zoho.store.bean;

import org.json.JSONObject;

public interface EventHandler {

	public JSONObject scheduledCancel(String custid, JSONObject postparams) throws Exception;

	public JSONObject revokeScheduledCancel(String custid) throws Exception;
	
}

package com.zoho.accounts.handler;

import com.adventnet.iam.IAMUtil;
import com.adventnet.persistence.DataObject;
import com.zoho.accounts.internal.AutomationNotifyActionTask;
import com.google.protobuf.Message;
import com.zoho.resource.Transferer;
import com.zoho.resource.URI;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AutomationHandler {
	/**
	 * PRE automation runs synchronously inside the request so the PRE event is handled before the
	 * change goes ahead; service params stay an empty JSON object when there is no current
	 * request.
	 */
	public static void handleAutomationForPREAction(DataObject data, URI uri, List<Message> messages, Transferer.Method method, HashMap modifiedRows) throws Exception {
		
		JSONObject serviceParams = new JSONObject();
		if(IAMUtil.getCurrentRequest() != null) {
			serviceParams = AutomationNotifyActionTask.getServiceParamsAsJson(IAMUtil.getCurrentRequest());
		}
		
		// handle automation
		// Handle PRE action as PRE event is triggered here. So, handle it synchronously. (should not be moved to ActionTasks)
		AutomationNotifyActionTask.handleAutomation(data, uri, method, modifiedRows, serviceParams, AutomationNotifyActionTask.Type.PRE);
	}
	
	/**
	 * POST automation is only enqueued; params are read now because the current request is gone by
	 * the time the queued task runs.
	 */
	public static void handleAutomationForPOSTAction(DataObject data, URI uri, List<Message> messages, Transferer.Method method, HashMap modifiedRows) throws Exception {
		
		JSONObject serviceParams = new JSONObject();
		if(IAMUtil.getCurrentRequest() != null) {
			serviceParams = AutomationNotifyActionTask.getServiceParamsAsJson(IAMUtil.getCurrentRequest());
		}
		// Handle POST action as POST event is triggered here. So, enqueue it.
		AutomationNotifyActionTask.enqueue(data, uri, messages, method, modifiedRows, serviceParams);
		
	}
}

/*
 * Result of a task run: a JSON payload, a status of success, failure or continue, the owning ids,
 * and the handler that consumes it.
 */
package com.zoho.agent.task.intrface;

import org.json.JSONException;
import org.json.JSONObject;

public interface AgentTaskResponse {

	public enum Status {
		SUCCESS,
		FAILURE,
		CONTINUE
	}

	public JSONObject getResponse();

	public void setResponse(JSONObject responseMap) throws JSONException;

	public Status getStatus();

	public String getAgentId();

	public String getTaskId();

	public AgentTaskResponseHandler getResponseHandler() throws Exception;

}

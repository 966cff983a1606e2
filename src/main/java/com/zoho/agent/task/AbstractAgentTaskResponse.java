/*
 * Base class for single-task responses. Every field lives in one JSONObject under the keys
 * AGENT_ID, TASK_ID, H (the handler), RT (the response type), S (the status) and R (the result
 * payload). Both building constructors set RT to DEFAULT. deserializeTaskResponse parses a string
 * and picks a batch, success or failure class from RT and S, and it reads back the text that
 * toString produces. getResponseHandler turns the class name in H back into a handler instance.
 */
package com.zoho.agent.task;

import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.task.intrface.AgentTask;
import com.zoho.agent.task.intrface.AgentTaskResponse;
import com.zoho.agent.task.intrface.AgentTaskResponseHandler;
import com.zoho.agent.util.AgentTaskUtil;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractAgentTaskResponse implements AgentTaskResponse {
	protected JSONObject jsonObject=new JSONObject();

	protected AbstractAgentTaskResponse(String agentId, String taskId, String handler,Status status)
	{
		try
		{
			this.jsonObject.put("AGENT_ID",agentId);
			this.jsonObject.put("TASK_ID", taskId);
			this.jsonObject.put("H", handler);
			this.jsonObject.put("RT","DEFAULT");
			this.jsonObject.put("S", status);
		}catch (JSONException json){
			json.printStackTrace();
		}
	}

	protected AbstractAgentTaskResponse(AgentTask agentTask,Status stat)
	{
		try
		{
			this.jsonObject.put("AGENT_ID",agentTask.getAgentId());
			this.jsonObject.put("TASK_ID", agentTask.getTaskId());
			this.jsonObject.put("H",agentTask.getAgentTaskResponseHandler());
			this.jsonObject.put("RT","DEFAULT");
			this.jsonObject.put("S", stat.toString());
		}catch (JSONException json){
			json.printStackTrace();
		}		
	}


	/**
	 * If the text does not parse, the error is printed and jsonObject stays the empty object from
	 * its field initializer, so the later getters return null.
	 */
	protected AbstractAgentTaskResponse(String jsonStr)
	{
		try {
			this.jsonObject = new JSONObject(jsonStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create a batch, success or failure response from its serialized form
	 * 
	 * @param serializedJsonString
	 * @return
	 */
	public static AgentTaskResponse deserializeTaskResponse(String serializedJsonString) {
		try
		{
			AgentTaskUtil.stringValidate(serializedJsonString);			
			JSONObject jsonObject = new JSONObject(serializedJsonString);
			// RT is checked first: BATCH gives a batch response whatever S holds. Otherwise S
			// equal to SUCCESS gives a success response and any other status gives a failure
			// response. A missing S, or a name that is not in Status, throws, and the catch below
			// wraps it.
			if(jsonObject.has("RT") && jsonObject.getString("RT").equals("BATCH"))
				return new AgentBatchTaskResponse(serializedJsonString);
			
			else if (AgentTaskResponse.Status.valueOf(jsonObject.get("S").toString()) == AgentTaskResponse.Status.SUCCESS)
				return new SuccessTaskResponse(serializedJsonString);
			else
				return new FailureTaskResponse(serializedJsonString);

		}catch(Exception e)
		{
			// Every failure here, including a failed validation above, comes out as
			// ERROR_DURING_DESERIALIZATION carrying the input string.
			throw new ZRAgentException(ZRAgentErrorCodes.ERROR_DURING_DESERIALIZATION, new Object[]{serializedJsonString},e);
		}
	}

	@Override
	public JSONObject getResponse()  {
		try {
			return jsonObject.getJSONObject("R");
		} catch (JSONException e) {
			e.printStackTrace();        
			return  null;			
		}
	}

	@Override
	public void setResponse(JSONObject jsonObject) throws JSONException {
		this.jsonObject.put("R", jsonObject);
	}

	@Override
	public Status getStatus() {
		try {
			return Status.valueOf(jsonObject.get("S").toString());
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}


	@Override
	public String getAgentId() {
		try {
			return jsonObject.get("AGENT_ID").toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String getTaskId() {
		try {
			return jsonObject.getString("TASK_ID");
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String toString() {
		return jsonObject.toString();
	}

	@Override
	public AgentTaskResponseHandler getResponseHandler() throws Exception {
		String handler = jsonObject.getString("H");
		// Passing false loads the class named in H without running its static initializers. The
		// assignability check rejects any class that is not a handler before newInstance calls its
		// no-argument constructor.
		Class c = Class.forName(handler, false, AbstractAgentTaskResponse.class.getClassLoader()); // convert string classname to class 
		if(AgentTaskResponseHandler.class.isAssignableFrom(c)) {
			return (AgentTaskResponseHandler)c.newInstance();
		}
		else
			throw new ZRAgentException(ZRAgentErrorCodes.INVALID_HANDLER,null,null);
	}
}

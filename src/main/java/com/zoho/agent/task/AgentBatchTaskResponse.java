/*
 * Response for a task whose result is a list. It uses the same JSONObject layout as the single
 * responses, but RT is BATCH and R holds an object whose RS array has one entry per item.
 * setBatchResponse writes that shape, getResponseArray reads it back, and
 * getSingleConstructedResponse cuts one entry out as a batch response of its own. Errors are
 * logged through EUMLog instead of printed.
 */
package com.zoho.agent.task;

import com.calvodex.eum.util.EUMLog;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.task.intrface.AgentTask;
import com.zoho.agent.task.intrface.AgentTaskResponse;
import com.zoho.agent.task.intrface.AgentTaskResponseHandler;
import com.zoho.agent.util.AgentTaskUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgentBatchTaskResponse implements AgentTaskResponse {
	protected JSONObject jsonObject=new JSONObject();
		
	public AgentBatchTaskResponse(String agentId, String taskId, AgentTaskResponseHandler handler, Status status)
	{
		try
		{
			jsonObject.put("AGENT_ID",agentId);
			jsonObject.put("TASK_ID", taskId);
			// Only the handler's class name is stored, so getResponseHandler can later build a
			// fresh instance of it by reflection.
			jsonObject.put("H",handler.getClass().getName());
			this.jsonObject.put("RT","BATCH");
			this.jsonObject.put("S", status);
		}catch (JSONException json){
			EUMLog.log("Exception in AgentBatchTaskResponse constructor jsonobject::"+json);
		}
	}

	public AgentBatchTaskResponse(AgentTask agentTask,Status stat)
	{
		try
		{
			this.jsonObject.put("AGENT_ID",agentTask.getAgentId());
			this.jsonObject.put("TASK_ID", agentTask.getTaskId());
			this.jsonObject.put("H",agentTask.getAgentTaskResponseHandler());
			this.jsonObject.put("RT","BATCH");
			this.jsonObject.put("S", stat.toString());
		}catch (JSONException json){
			EUMLog.log("Exception in AgentBatchTaskResponse constructor jsonobject::"+json);
		}		
	}


	/**
	 * On a parse error the message is logged and jsonObject stays the empty object from its
	 * initializer.
	 */
	public AgentBatchTaskResponse(String jsonStr)
	{
		try {
			this.jsonObject = new JSONObject(jsonStr);
		} catch (JSONException e) {
			EUMLog.log("Exception in AgentBatchTaskResponse constructor jsonobject::"+e);
		}
	}

	/**
	 * Create a batch response from its serialized form
	 * 
	 * @param serializedJsonString
	 * @return
	 */
	public static AgentTaskResponse deserializeSingleTaskResponse(String serializedJsonString) {
		try
		{
			AgentTaskUtil.stringValidate(serializedJsonString);			
			// No RT check is made here, so any string that parses becomes a batch response.
			return new AgentBatchTaskResponse(serializedJsonString);

		}catch(Exception e)
		{
			throw new ZRAgentException(ZRAgentErrorCodes.ERROR_DURING_DESERIALIZATION, new Object[]{serializedJsonString},e);
		}
	}

	@Override
	public JSONObject getResponse()  {
		try {
			return jsonObject.getJSONObject("R");
		} catch (JSONException e) {
			EUMLog.log("Exception in AgentBatchTaskResponse getResponse jsonobject::"+e);
			return  null;			
		}
	}

	@Override
	public void setResponse(JSONObject jsonObject) throws JSONException {
		this.jsonObject.put("R", jsonObject);		
	}

	public JSONArray getResponseArray()  {
		try {
			return getResponse().getJSONArray("RS");
		} catch (JSONException e) {
			EUMLog.log("Exception in AgentBatchTaskResponse getResponse jsonobject::"+e);
			return  null;			
		}
	}
	
	/**
	 * Builds a copy with the same AGENT_ID, TASK_ID and H whose R is the index-th element of RS;
	 * for example, index 1 of RS [x, y, z] gives R = y. S is not copied, so getStatus on the copy
	 * returns null until setStatus is called. An index outside RS makes get throw, and the method
	 * then returns null.
	 */
	public AgentBatchTaskResponse getSingleConstructedResponse(int index)
	{
		try 
		{
			JSONObject singleConstructedResponse = new JSONObject();
			singleConstructedResponse.put("AGENT_ID",getAgentId());
			singleConstructedResponse.put("TASK_ID", getTaskId());
			singleConstructedResponse.put("H",this.jsonObject.getString("H"));
			singleConstructedResponse.put("RT","BATCH");
			singleConstructedResponse.put("R", getResponse().getJSONArray("RS").get(index));
			// Building through the string constructor gives the copy its own parsed JSONObject,
			// separate from this one.
			return new AgentBatchTaskResponse(singleConstructedResponse.toString());
		}catch (JSONException e) {
			EUMLog.log("Exception in AgentBatchTaskResponse getSingleConstructedResponse jsonobject::"+e);
			return  null;			
		}
	}

	@Override
	public Status getStatus() {
		try {
			return Status.valueOf(jsonObject.get("S").toString());
		} catch (JSONException e) {
			EUMLog.log("Exception in AgentBatchTaskResponse getStatus jsonobject::"+e);
			return null;
		}
	}
	
	public void setStatus(Status status) {
		try {
			jsonObject.put("S",status);
		} catch (JSONException e) {
			EUMLog.log("Exception in AgentBatchTaskResponse setStatus jsonobject::"+e);
		}
	}


	@Override
	public String getAgentId() {
		try {
			return jsonObject.get("AGENT_ID").toString();
		} catch (JSONException e) {
			EUMLog.log("Exception in AgentBatchTaskResponse getAgentId jsonobject::"+e);
			return null;
		}
	}

	@Override
	public String getTaskId() {
		try {
			return jsonObject.getString("TASK_ID");
		} catch (JSONException e) {
			EUMLog.log("Exception in AgentBatchTaskResponse getTaskId jsonobject::"+e);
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
		// Passing false skips static initialization. Only classes that implement
		// AgentTaskResponseHandler are instantiated, through their no-argument constructor.
		Class c = Class.forName(handler, false, AgentBatchTaskResponse.class.getClassLoader()); // convert string classname to class 
		if(AgentTaskResponseHandler.class.isAssignableFrom(c)) {
			return (AgentTaskResponseHandler)c.newInstance();
		}
		else
			throw new ZRAgentException(ZRAgentErrorCodes.INVALID_HANDLER,null,null);
	}
	
	/**
	 * Wraps the array as an object with the single key RS and stores it under R, replacing any
	 * earlier R. This is the layout that getResponseArray and getSingleConstructedResponse read.
	 */
	public void setBatchResponse(JSONArray jsonArray) throws JSONException
	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("RS", jsonArray);
		setResponse(jsonObject);
	}
}

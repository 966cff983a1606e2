package com.zoho.agent.task;

import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.factory.AgentTaskFactory;
import com.zoho.agent.system.task.AgentSystemTask;
import com.zoho.agent.task.intrface.AgentTask;
import com.zoho.agent.util.AgentTaskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link AgentTaskMessage} holds basic Task information
 * 
 * 
 */
public class AgentTaskMessage implements ZRAgentErrorCodes {

	JSONObject jsonObject = new JSONObject();
	
	/**
	 * Create Task Instance from String
	 * 
	 * @param serializedJsonString
	 * @return
	 */
	public static AgentTaskMessage deserializeTaskMessage(String serializedJsonString) throws ZRAgentException{

		try
		{
			AgentTaskUtil.stringValidate(serializedJsonString);
			return new AgentTaskMessage(new JSONObject(serializedJsonString));

		}catch(Exception e)
		{
			throw new ZRAgentException(ERROR_DURING_DESERIALIZATION, new Object[]{serializedJsonString},e);
		}
	}

	/**
	 * To Generate Task Id
	 * 
	 * @param agentId
	 * @param taskCategory
	 */
	public AgentTaskMessage(long agentId, String taskCategory) throws ZRAgentException{
		try{
			// Any validation or JSON failure comes out as CANNOT_INSTANTIATE_TASKOBJECT.
			AgentTaskUtil.longValidate(agentId);			
			jsonObject.put("AGENT_ID", agentId);
			// The id is agentId, the current milliseconds and a random number from 0 to 49999
			// joined without a separator; e.g. agent 7 at 1000 ms with 42 gives "7_100042", so
			// different parts can give the same id.
			jsonObject.put("TASK_ID", agentId+"_"+System.currentTimeMillis()+((int)(Math.random()*50000)));
			jsonObject.put("tc",taskCategory);
		}
		catch(Exception e)
		{
			throw new ZRAgentException(CANNOT_INSTANTIATE_TASKOBJECT, null, e);
		}
	}

	/**
	 * Instantiate with the specified <code>jsonObject</code>
	 * 
	 * @param jsonObject
	 * @throws ZRAgentException 
	 */
	public AgentTaskMessage(JSONObject jsonObject) throws ZRAgentException{
		// Keeps the given object, so later changes through either reference are shared.
		this.jsonObject = jsonObject;
	}

	/**
	 * To get Task Id
	 * 
	 * @return
	 */
	public final long getTaskId() {
		try {
			// Reads "I", not the TASK_ID key written by the id constructor, and returns 0 when it
			// is absent.
			return (jsonObject.getLong( "I"));
		} catch (JSONException e) {
			e.printStackTrace();
			return 0;
		}	
	}

	/**
	 * To get Task Type
	 * 
	 * @return
	 */
	public final String getTaskType(){
		try {
			// Reads "T"; returns null when absent.
			return jsonObject.getString( "T");
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}		
	}
	
	public final JSONObject getAgentTaskMessageJSONObject(){
		return jsonObject;
	}

	/**
	 * To set the Params
	 * 
	 * @param key
	 * @param value
	 */
	public  final void setParam(String key,String value){
		try {
			jsonObject.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * To get the String Value for specified <code>key</code>
	 * @param key
	 * @return
	 */
	public final String getParam(String key){
		AgentTaskUtil.stringValidate(key);
		try {
			return (jsonObject.get(key).toString());
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}		
	}

	/**
	 * To get Map for the Specified Key
	 * 
	 * @param key
	 * @return MAP
	 */
	public final Map<String, String> getMap(String key) {
		// Any JSON error leaves a partial or empty map instead of throwing.
		Map<String, String> toReturn = new HashMap<String, String>();
		AgentTaskUtil.stringValidate(key);
		try {
			JSONObject mapObject = jsonObject.getJSONObject(key);
			Iterator<String> mapIterator = mapObject.keys();

			while (mapIterator.hasNext()) {
				String mapKey = mapIterator.next();
				// Non-string values are converted to strings by toString.
				String mapValue = mapObject.get(mapKey).toString();
				toReturn.put(mapKey, mapValue);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return toReturn;
	}

	/**
	 * To get List for the specified Key
	 * 
	 * @param key
	 * @return
	 */
	public final List<String> getList(String key) {
		AgentTaskUtil.stringValidate(key);
		// Returns an empty or partial list on a JSON error.
		List<String> toReturn = new ArrayList<String>();
		try {
			JSONArray j = jsonObject.getJSONArray(key);
			for (int i = 0; i < j.length(); i++) {
				toReturn.add(j.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return toReturn;
	}


	/**
	 * To set the JSONObject in the Task
	 *
	 * @param key
	 * @param jsonObject
	 */
	public final void setJSONObject(String key,JSONObject jsonObject) {
		AgentTaskUtil.stringValidate(key);
		try {
			this.jsonObject.put(key, jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * To get the specified JSONObject
	 * 
	 * @param key
	 * @return 
	 */
	public final JSONObject getJsonObject(String key) {
		try {
			return jsonObject.getJSONObject(key);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * To set the MAP in the Task
	 *   
	 * @param key
	 * @param map
	 */
	public final void setMap(String key, Map<String, String> map) {
		AgentTaskUtil.mapValidate(map);
		// The map is copied into a new JSON object under key.
		setJSONObject(key, new JSONObject(map));
	}

	/**
	 * To set the List in the Task
	 * 
	 * @param key
	 * @param list
	 */
	public final void setList(String key, List<String> list) {
		AgentTaskUtil.listValidate(list);
		setJSONArray(key, new JSONArray(list));
	}

	/**
	 * To set JSONArray
	 * 
	 * @param key
	 * @param j
	 */
	public final void setJSONArray(String key, JSONArray j) {
		AgentTaskUtil.stringValidate(key);
		try {
			jsonObject.put(key, j);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	@Override
	public String toString() {
		return getAgentTaskMessageJSONObject().toString();
	}
	
	/**
	 * To get the DMSTaskMessage taken from an AgentTask
	 * 
	 * @param agentTask
	 * @return
	 */
	public static Hashtable getAsDMSMessage(AgentTask agentTask){
		HashMap reqParam = new HashMap();
		// Only system tasks put their params at the top level of the request; the cast relies on
		// SYSTEM_TASK always being an AgentSystemTask.
		if(AgentTask.TaskCategory.SYSTEM_TASK.equals(agentTask.getTaskCategory())){

			Map<String, String> paramMap = ((AgentSystemTask)agentTask).getSystemTaskParams();

			if(paramMap !=null && !paramMap.isEmpty()){
				for ( Map.Entry<String, String> entry : paramMap.entrySet() ) {
					reqParam.put(entry.getKey(), entry.getValue());
				}
			}		
		}	    
		// MSG is written after the params, so a param named MSG is overwritten.
		reqParam.put("MSG",agentTask.getTaskMessage().toString());
		return formWMSHashtable(agentTask.getRequestType(), String.valueOf(agentTask.getAgentId()), reqParam);
	}
	
	private static Hashtable formWMSHashtable(String requestType, String requestID, Map<String, String> reqParam){

		JSONObject jsonObj = new JSONObject();
		JSONArray jsonArray = new JSONArray(); 

		JSONObject jsonToSend = new JSONObject();

		try {
			jsonObj.put("REQUEST_TYPE", requestType);
			jsonObj.put("AGENT_REQUEST_ID", requestID);

			if(reqParam != null && !reqParam.isEmpty()){
				for (Iterator iterator = reqParam.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry entry = (Map.Entry) iterator.next();
					// Param keys can overwrite REQUEST_TYPE and AGENT_REQUEST_ID, since they are
					// written afterwards.
					jsonObj.put((String) entry.getKey(), entry.getValue());
				}
			}

			// The request always goes as a one-element RequestList under "content".
			jsonArray.put(0, jsonObj);
			jsonToSend.put("RequestList", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Hashtable dataTable = new Hashtable();
		dataTable.put("content",jsonToSend.toString());
		return dataTable;
	}
	

	public static AgentTask getAgentTaskFromHashTable(Hashtable info) throws JSONException  {
		String e = info.get("content").toString();
		JSONObject jsonmsg = null;
		jsonmsg = new JSONObject(e);
		JSONArray jsonarr = jsonmsg.getJSONArray("RequestList");
		// Reads only the first request; getAsDMSMessage never sends more than one.
		JSONObject keyvaluemsg = jsonarr.getJSONObject(0);
		AgentTaskMessage taskMsg = deserializeTaskMessage(keyvaluemsg.get("MSG").toString());
		return AgentTaskFactory.getAgentTask(taskMsg);
	}

}

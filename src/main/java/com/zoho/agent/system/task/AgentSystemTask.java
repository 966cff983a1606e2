package com.zoho.agent.system.task;

import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.intrface.AbstractAgentTask;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.intrface.AgentTask;
import com.zoho.agent.task.intrface.AgentTaskResponse;

import java.util.Map;

/**
 * {@link AgentSystemTask} holds system task types exchanged between Agent and
 * DMS
 * 
 * 
 */
public class AgentSystemTask extends AbstractAgentTask implements ZRAgentErrorCodes {
	public static final String SYSTEM_TASK_TYPE = "SYSTEM_TASK_TYPE";
	public static final String SYSTEM_TASK_PARAMS = "SYSTEM_TASK_PARAMS";

	
	/**
	 * {@link SystemTask} has list of system tasks
	 */
	public enum SystemTask{
		MODIFY_THREADPOOL("MODIFY_THREADPOOL"),
		MODIFY_STATUS_UPDATE_TIME(
				"MODIFY_STATUS_UPDATE_TIME"), RESTART("RESTART"), DISABLE_AGENT_SERVICE(
				"DISABLE_AGENT_SERVICE"), INITIATE_AGENT_UPGRADE(
				"INITIATE_AGENT_UPGRADE"), DOWNLOAD_LOGS("DOWNLOAD_LOGS"), ADD_UPDATE_PROPERTY("ADD_UPDATE_PROPERTY"), DELETE_AGENT_PROPERTY("DELETE_AGENT_PROPERTY"), TESTWMS("TESTWMS"), GET_AGENT_PROPERTIES("GET_AGENT_PROPERTIES"), GET_PROXY_MESSAGE("GET_PROXY_MESSAGE");

		String requestType;
		SystemTask(String requestType)
		{
			this.requestType = requestType;
		}

		public String getRequestType()
		{
			return this.requestType;
		}

	}

	/**
	 * Constructor to instantiate {@link AgentSystemTask} with the specified
	 * <code>agentID</code> and {@link SystemTask}
	 * 
	 * @param agentID
	 * @param sysTask
	 */
	public AgentSystemTask(long agentID, SystemTask sysTask) {
		super(agentID,AgentTask.TaskCategory.SYSTEM_TASK);
		// The constant name goes under SYSTEM_TASK_TYPE for getSystemTask(); the request type goes
		// separately under REQUESTTYPE.
		this.taskMessage.setParam(SYSTEM_TASK_TYPE, sysTask.toString());
		this.taskMessage.setParam("REQUESTTYPE", sysTask.getRequestType());
	}

	/**
	 * Constructor to instantiate {@link AgentSystemTask} with the specified
	 * <code>agentTaskMessage</code>
	 * 
	 * @param agentTaskMessage
	 */
	public AgentSystemTask(AgentTaskMessage agentTaskMessage) {
		super(agentTaskMessage);
	}

	/**
	 * To get system task params
	 * 
	 * @return
	 */
	public Map<String, String> getSystemTaskParams() {
		// Returns an empty map, not null, when no params were set, because getMap swallows the
		// missing key.
		return this.taskMessage.getMap(SYSTEM_TASK_PARAMS);
	}

	/**
	 * To get {@link SystemTask}
	 * 
	 * @return
	 */
	public SystemTask getSystemTask() {
		// Throws IllegalArgumentException when the stored type name matches no constant, and the
		// name is written with toString(), so renaming a constant breaks messages already
		// serialized under the old name.
		return SystemTask.valueOf(this.taskMessage.getParam(SYSTEM_TASK_TYPE));
	}

	/**
	 * To set the system task params
	 * 
	 */
	public void setSystemTaskParams(Map<String, String> paramMap) {
		// The map is copied into the message as a JSON object, so later changes to paramMap are
		// not seen.
		this.taskMessage.setMap(SYSTEM_TASK_PARAMS, paramMap);
	}

	@Override
	protected AgentTaskResponse performTask() {
		// System tasks do no work here and return no response.
		return null;
	}

}

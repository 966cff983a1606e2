/*
 * Contract for a unit of agent work: it reports its category, agent id, task id, request type and
 * message, runs via executeTask, and names its response handler as a string.
 */
package com.zoho.agent.task.intrface;

import com.zoho.agent.datasource.constants.ZROPDSConstants;
import com.zoho.agent.task.AgentTaskMessage;

public interface AgentTask  extends ZROPDSConstants {

	public enum TaskCategory {

		NORMAL_TASK,
		SYSTEM_TASK,
		CONFIG_TASK
	}

	public TaskCategory getTaskCategory();

	public long getAgentId();

	public String getTaskId();

	public AgentTaskResponse executeTask();

	public AgentTaskMessage getTaskMessage();

	public void setAgentTaskResponseHandler(String agentTaskResponseHandler);

	public String getAgentTaskResponseHandler();
	
	public String getRequestType();
}

/*
 * Contract for agents: run a task, report the agent id, and say whether the agent is local.
 */
package com.zoho.agent.intrface;

import com.zoho.agent.task.intrface.AgentTask;
import com.zoho.agent.task.intrface.AgentTaskResponse;

public interface Agent {

	AgentTaskResponse executeTask(AgentTask agentTask);

	long getAgentId();
	
	boolean isLocalAgent();
}

/*
 * Callback that receives a finished task's response for processing.
 */
package com.zoho.agent.task.intrface;

public interface AgentTaskResponseHandler {
	
	public void processAgentTaskResponse(AgentTaskResponse agentTaskResponse) throws Exception;
	
}

/*
 * Success response holding only the shared fields, with status SUCCESS when built from a task, or
 * parsed from JSON.
 */
package com.zoho.agent.task;

import com.zoho.agent.task.intrface.AgentTask;
import com.zoho.agent.task.intrface.AgentTaskResponse;

public class SuccessTaskResponse extends AbstractAgentTaskResponse {
	
	public SuccessTaskResponse(AgentTask agentTask) {
		super(agentTask,AgentTaskResponse.Status.SUCCESS);
	}
	
	public SuccessTaskResponse(String json) {
		super(json);
	}
}

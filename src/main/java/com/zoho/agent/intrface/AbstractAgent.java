/*
 * Base agent that holds its id and routes tasks; an id of zero or less marks a local agent, which
 * matches AgentFactory's choice.
 */
package com.zoho.agent.intrface;

import com.zoho.agent.task.intrface.AgentTask;
import com.zoho.agent.task.intrface.AgentTaskResponse;

public abstract class AbstractAgent implements Agent {

	 private long agentId;

	protected AbstractAgent(long agentId) {
		this.agentId = agentId;
	}

	@Override
	public final AgentTaskResponse executeTask(AgentTask task){
		// A local task runs in place and must extend AbstractAgentTask, or the cast fails; other
		// tasks go to remoteExecuteTask.
		return this.isLocalAgent() ?  ((AbstractAgentTask) task).performTask() : remoteExecuteTask(task);
	}

	protected abstract AgentTaskResponse remoteExecuteTask(AgentTask agentTask);

	@Override
	public final long getAgentId() {
		return this.agentId;
	}

	@Override
	public final boolean isLocalAgent() {
		return agentId <= 0;
	}
}

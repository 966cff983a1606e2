/*
 * Adds nothing to AbstractAgentTask; both constructors pass straight through, so user tasks share
 * its message layout and execution path.
 */
package com.zoho.agent.intrface;

import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.task.AgentTaskMessage;

public abstract class AbstractUserAgentTask extends AbstractAgentTask {

	public AbstractUserAgentTask(long agentId,TaskCategory taskCategory) throws ZRAgentException{
		super(agentId,taskCategory);
	}

	public AbstractUserAgentTask(AgentTaskMessage taskMessage) {
		super(taskMessage);
	}
}

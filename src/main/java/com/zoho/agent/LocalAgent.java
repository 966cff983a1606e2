/*
 * An agent that passes the fixed id -1 to the base class, and whose remote execution hook returns
 * null for every task.
 */
package com.zoho.agent;

import com.zoho.agent.intrface.AbstractAgent;
import com.zoho.agent.task.intrface.AgentTask;
import com.zoho.agent.task.intrface.AgentTaskResponse;

public class LocalAgent extends AbstractAgent {
	
	public LocalAgent() {
		super(-1L);
	}

	@Override
	protected AgentTaskResponse remoteExecuteTask(AgentTask task) {
		
		//Right now just return null
		return null;
		
	}

}

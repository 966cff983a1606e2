/*
 * An agent whose id is supplied by the caller and handed to the base class, and whose remote
 * execution hook returns null for every task.
 */
package com.zoho.agent;

import com.zoho.agent.intrface.AbstractAgent;
import com.zoho.agent.task.intrface.AgentTask;
import com.zoho.agent.task.intrface.AgentTaskResponse;

public class RemoteAgent extends AbstractAgent {
	
	public RemoteAgent(long agentId) {
		super(agentId);
	}

	@Override
	protected AgentTaskResponse remoteExecuteTask(AgentTask task) {
		
		//Right now just return null
		return null;
		
	}

}

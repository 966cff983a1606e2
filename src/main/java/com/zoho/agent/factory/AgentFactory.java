/*
 * Picks the agent by id: zero or a negative id such as -1 gives a LocalAgent, while 5 gives a
 * RemoteAgent.
 */
package com.zoho.agent.factory;

import com.zoho.agent.LocalAgent;
import com.zoho.agent.RemoteAgent;
import com.zoho.agent.intrface.Agent;

public class AgentFactory {

	public static Agent getAgent(long agentId) {
		return agentId <= 0 ? new LocalAgent():new RemoteAgent(agentId);
	}
}

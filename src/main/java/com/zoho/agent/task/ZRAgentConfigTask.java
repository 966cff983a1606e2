/*
 * Configuration task that carries initial properties under the INITIAL_PROPS key of its task
 * message and, when performed, applies them through ZRConf.updateZRConf. setJSONObject must store
 * the properties before performTask runs; otherwise the task reports INITIAL_PROPS_NULL.
 */
package com.zoho.agent.task;

import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.intrface.AbstractAgentTask;
import com.zoho.agent.task.intrface.AgentTask;
import com.zoho.agent.task.intrface.AgentTaskResponse;
import com.zoho.agent.util.ZRConf;

import org.json.JSONObject;

/**
 * {@link ZRAgentConfigTask} held for ZRagent initial setup.
 * 
 * 
 */
public class ZRAgentConfigTask extends AbstractAgentTask {

	/**
	 * To instantiate {@link ZRAgentConfigTask}
	 * 
	 * @param agentTaskMessage
	 */
	public ZRAgentConfigTask(AgentTaskMessage agentTaskMessage) {		
		super(agentTaskMessage);
	}

	/**
	 * To instantiate {@link ZRAgentConfigTask}
	 * 
	 * @param agentId
	 */
	public ZRAgentConfigTask(long agentId) {
		super(agentId,AgentTask.TaskCategory.CONFIG_TASK);
	}

	@Override
	protected AgentTaskResponse performTask() {
		AgentTaskResponse agentTaskResponse = null;
		try {
			// getJsonObject returns null when the key is absent or does not hold an object. Both
			// cases end as a FailureTaskResponse instead of an exception thrown to the caller.
			if (getConfProps() == null) {
				throw new ZRAgentException(ZRAgentErrorCodes.INITIAL_PROPS_NULL, null, null);
			}
			ZRConf.updateZRConf(getConfProps());
			SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
			agentTaskResponse = successTaskResponse;
		} catch (ZRAgentException zr) {
			FailureTaskResponse failureTaskResponse = new FailureTaskResponse(this, zr);
			agentTaskResponse = failureTaskResponse;
		}
		return agentTaskResponse;
	}

	public void setJSONObject(JSONObject props) {
		taskMessage.setJSONObject("INITIAL_PROPS", props);
	}

	public JSONObject getConfProps() {
		return taskMessage.getJsonObject("INITIAL_PROPS");
	}
}

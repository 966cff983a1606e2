/*
 * Base task that keeps all of its state in an AgentTaskMessage, reading and writing named
 * parameters and maps on it, so the message constructor can rebuild a task from its message. The
 * two-argument constructor starts a new message and fills in the class name, the request type and
 * the default response handler. executeTask hands the task to the agent AgentFactory returns for
 * -1, a LocalAgent. Subclasses supply the actual work in performTask.
 */
package com.zoho.agent.intrface;

import com.zoho.agent.credential.DataSourceCredential;
import com.zoho.agent.credential.ZRCredential;
import com.zoho.agent.datasource.constants.ZROPDSConstants;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.factory.AgentFactory;
import com.zoho.agent.factory.DSCredentialFactory;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.intrface.AgentTask;
import com.zoho.agent.task.intrface.AgentTaskResponse;

public abstract  class AbstractAgentTask implements AgentTask, ZROPDSConstants {

	protected AgentTaskMessage taskMessage;

	protected AbstractAgentTask(AgentTaskMessage taskMessage) {
		this.taskMessage = taskMessage;
	}

	protected AbstractAgentTask(long agentId,TaskCategory taskCategory) throws ZRAgentException{
		this.taskMessage = new AgentTaskMessage(agentId,taskCategory.toString());
		taskMessage.setParam("T",this.getClass().getCanonicalName()); //No I18N
		taskMessage.setParam("REQUESTTYPE","ZRAGENTTASK"); //No I18N
		setAgentTaskResponseHandler("com.zoho.reports.agent.response.handler.DefaultAgentTaskResponseHandler");//No I18N
	}

	@Override
	public long getAgentId() {
		// Throws NumberFormatException when the AGENT_ID parameter is missing or is not a number.
		return Long.parseLong(taskMessage.getParam("AGENT_ID"));//No I18N
	}

	@Override
	public final AgentTaskResponse executeTask() {
		return AgentFactory.getAgent(-1).executeTask(this);
	}
	
	protected abstract AgentTaskResponse performTask();

	@Override
	public AgentTaskMessage getTaskMessage() {
		return this.taskMessage;
	}

	@Override
	public TaskCategory getTaskCategory() {
		// valueOf throws IllegalArgumentException for a name that is not a TaskCategory constant,
		// and NullPointerException when tc is missing.
		return TaskCategory.valueOf(taskMessage.getParam("tc"));//No I18N
	}

	public void setDSCredential(DataSourceCredential dsCredential) {
		taskMessage.setMap("DS_CREDENTIAL",dsCredential.getMap());//No I18N
	}

	public DataSourceCredential getDSCredential() {
		// Returns null unless the stored map's ds_Cred_Type names SQLCredential, the only type
		// DSCredentialFactory builds.
		DataSourceCredential dsCredential = DSCredentialFactory.getDataSourceCredential(taskMessage.getMap("DS_CREDENTIAL"));//No I18N
		return dsCredential;
	}

	public void setZRCredential(ZRCredential zrCredential) {
		taskMessage.setMap("ZR_CREDENTIAL",zrCredential.getMap());//No I18N
	}

	public ZRCredential getZRCredential() {
		// Builds a new ZRCredential from the stored map on each call.
		return new ZRCredential(taskMessage.getMap("ZR_CREDENTIAL"));//No I18N
	}
	
	public String getDBToBeImported() {
		return taskMessage.getParam("DB_TO_BE_IMPORTED");//No I18N
	}
	
	public String getTableNameToBeImported() {
		return taskMessage.getParam("TABLE_TO_BE_IMPORTED");//No I18N
	}
	
	@Override
	public void setAgentTaskResponseHandler(String handler) {
		taskMessage.setParam("AgentResponseHandler",handler);//No I18N
	}

	@Override
	public String getAgentTaskResponseHandler() {
		return taskMessage.getParam("AgentResponseHandler");//No I18N
	}

	@Override
	public String getTaskId() {
		return taskMessage.getParam("TASK_ID");//No I18N
	}

	@Override
	public String getRequestType() {
		return taskMessage.getParam("REQUESTTYPE");//No I18N
	}
	
}

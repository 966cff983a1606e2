/*
 * Base for file tasks: the sending constructor stores the data source JSON and its file type in
 * the task message, and the receiving constructor together with getFileDataSource reads that JSON
 * back.
 */
package com.zoho.agent.datasource.file.task;

import com.zoho.agent.datasource.file.FileDataSource;
import com.zoho.agent.intrface.AbstractAgentTask;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.intrface.AgentTask;

public abstract class AbstractFileTask extends AbstractAgentTask {

    public AbstractFileTask(long agentId,FileDataSource fileDataSource) throws Exception{
        super(agentId, AgentTask.TaskCategory.NORMAL_TASK);
        taskMessage.setJSONObject("FILEDATASOURCE",fileDataSource.getJSONObject());
        taskMessage.setParam("filetype",fileDataSource.getFileCredential().getFileType());
    }

    public AbstractFileTask(AgentTaskMessage taskMessage) {
        super(taskMessage);
    }

    /**
     * Builds a new wrapper on each call.
     */
    public FileDataSource getFileDataSource() {
        return new FileDataSource(taskMessage.getJsonObject("FILEDATASOURCE"));
    }
}

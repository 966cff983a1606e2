/*
 * Base for SQL agent tasks. It stores the data source as JSON in the task message under
 * DBDATASOURCE, together with DB_TYPE, and rebuilds the data source on demand for subclasses.
 */
package com.zoho.agent.datasource.sql.task;

import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.intrface.AbstractAgentTask;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.intrface.AgentTask;

public abstract class AbstractSQLTask extends AbstractAgentTask {

    public AbstractSQLTask(long agentId, DBDataSource dbDataSource) throws Exception {
        super(agentId, AgentTask.TaskCategory.NORMAL_TASK);
        taskMessage.setJSONObject("DBDATASOURCE", dbDataSource.getJSONObject());
        taskMessage.setParam("DB_TYPE", dbDataSource.getSQLCredential().getDbtype());
    }

    public AbstractSQLTask(AgentTaskMessage taskMessage) {
        super(taskMessage);
    }

    public String getDbType(){
        return this.taskMessage.getParam("DB_TYPE");
    }

    /**
     * Builds a new DBDataSource from the stored JSON on every call, so each call returns a
     * separate instance.
     */
    public DBDataSource getDBDataSource(){
        return new DBDataSource(this.taskMessage.getJsonObject("DBDATASOURCE"));
    }

}

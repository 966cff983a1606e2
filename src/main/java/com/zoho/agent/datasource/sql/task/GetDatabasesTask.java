package com.zoho.agent.datasource.sql.task;

import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.SQL;
import com.zoho.agent.factory.DataSourceFactory;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.intrface.AgentTaskResponse;

/**
 * Asks for the database list, but the result is dropped and this task always returns null.
 */
public class GetDatabasesTask extends AbstractSQLTask{

    public  GetDatabasesTask(AgentTaskMessage taskMessage) {
        super(taskMessage);
    }

    public GetDatabasesTask(long agentId, DBDataSource dbDataSource) throws Exception {
        super(agentId, dbDataSource);
    }

    @Override
    protected AgentTaskResponse performTask() {

        // Runs outside the try block, so exceptions from building the data source escape.
        SQL sql = DataSourceFactory.getSQLDataSource(getDBDataSource().getSQLCredential());
        try {
            sql.getDatabases();
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
}

/*
 * Asks the connection for its database list and returns the names as one success batch, or a
 * failure response carrying the error. The batch has a single object whose DEFAULT_DB_COL_NAME key
 * holds all names in row order, e.g. [{"<key>": ["sales", "hr"]}]. A connection with no databases
 * listed still succeeds, with an empty array.
 */
package com.zoho.agent.datasource.sql.task;

import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.SQL;
import com.zoho.agent.datasource.sql.constants.DBConstants;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.factory.DataSourceFactory;
import com.zoho.agent.task.AgentBatchTaskResponse;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.FailureTaskResponse;
import com.zoho.agent.task.intrface.AgentTaskResponse;

import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the databases the connection sees and returns their names in one batch, keyed by
 * TABLE_CAT.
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

        SQL sql = DataSourceFactory.getSQLDataSource(getDBDataSource().getSQLCredential());
        AgentTaskResponse responseForGetDatabases;
        try {
            ResultSet rs = sql.getDatabases();
            JSONArray databases = new JSONArray();
            while (rs.next()) {
                // Each row contributes only the value of its DEFAULT_DB_COL_NAME column; no other
                // column is read.
                databases.put(rs.getString(DBConstants.DEFAULT_DB_COL_NAME));
            }
            AgentBatchTaskResponse abtr = new AgentBatchTaskResponse(this, AgentTaskResponse.Status.SUCCESS);
            abtr.setBatchResponse(new JSONArray().put(new JSONObject().put(DBConstants.DEFAULT_DB_COL_NAME, databases)));
            responseForGetDatabases = abtr;
        }catch (ZRAgentException e){
            responseForGetDatabases = new FailureTaskResponse(this, e);
        }catch (Exception e){
            // Unexpected exceptions become UNKNOWN_ERROR with the message as replacement value and
            // the original exception kept as cause.
            responseForGetDatabases = new FailureTaskResponse(this,
                    new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR, new Object[] { e.getMessage() }, e));
        }finally {
            // closing the connection closes its result set too
            sql.closeConnection();
        }
        // The finally block has already closed the connection by the time this returns, whichever
        // branch set the response.
        return responseForGetDatabases;
    }
}

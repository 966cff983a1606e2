/*
 * Fetches one kind of database metadata (tables, columns, or imported, exported or primary keys)
 * for a live connection and returns it as a serialized batch under METARESULT. performTask opens
 * the connection, reads the request from the data source's modules and lets
 * MetaFetcherForLiveConnect pick the SQL call by FETCHTYPE. It then copies the result into a
 * cached rowset, serializes it and builds the batch JSON. The connection is closed in finally on
 * both success and failure.
 */
package com.zoho.agent.datasource.sql.task;

import com.calvodex.eum.util.EUMLog;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.agent.datasource.sql.SQL;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.factory.DataSourceFactory;
import com.zoho.agent.task.AgentBatchTaskResponse;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.FailureTaskResponse;
import com.zoho.agent.task.intrface.AgentTaskResponse;

import java.sql.ResultSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMetaForLiveConnectTask extends AbstractSQLTask{

    public GetMetaForLiveConnectTask (AgentTaskMessage taskMessage) {
        super(taskMessage);
    }

    public GetMetaForLiveConnectTask (long agentId, DBDataSource dbDataSource) throws Exception {
        super(agentId, dbDataSource);
    }

    @Override
    protected AgentTaskResponse performTask() {
        SQL sql = DataSourceFactory.getSQLDataSource(getDBDataSource().getSQLCredential());
        ResultSet rs=null;
        ResultSet result=null;
        AgentTaskResponse agentTaskResponse=null;

        try {
            JSONObject metaToBeFetched=new JSONObject();
            sql.setConnection();
            DBDataSource dbDataSource = getDBDataSource();
            List<DBModule> dbModuleList = dbDataSource.getDbModules();
            // The loop overwrites metaToBeFetched, so only the last module's request is used. With
            // no modules it stays an empty object; getString("FETCHTYPE") then throws a
            // JSONException, and the task fails with UNKNOWN_ERROR.
            for (DBModule dbModule : dbModuleList) {
                metaToBeFetched=dbModule.getMetaToBeFetched();
            }
            rs=MetaFetcherForLiveConnect(metaToBeFetched,sql);
            result= sql.getCachedRowsetFromResultset(rs);
            String param = sql.getSerializedStrForResultset(result);
            JSONArray jsonArr=sql.getBatchAsJsonArray(param,"METARESULT",result);
            AgentBatchTaskResponse agentBatchTaskResponse= new AgentBatchTaskResponse(this, AgentTaskResponse.Status.SUCCESS);
            agentBatchTaskResponse.setBatchResponse(jsonArr);
            agentTaskResponse=agentBatchTaskResponse;

        }catch(ZRAgentException e) {

            FailureTaskResponse failureTaskResponse= new FailureTaskResponse(this, e);
            agentTaskResponse = failureTaskResponse;

        } catch (Exception e) {
            FailureTaskResponse failureTaskResponse= new FailureTaskResponse(this,new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR,new Object[]{e.getMessage()},e));
            agentTaskResponse = failureTaskResponse;
        } finally {
            // Both result sets are closed only when rs is set. If rs.close throws, result.close is
            // skipped. If result is still null because the copy step failed, the
            // NullPointerException from result.close is caught here and only logged.
            if(rs!=null){
                try {
                    rs.close();
                    result.close();
                } catch (Exception e) {
                    EUMLog.log("Exception in closing resultset - MetaForLiveConnect");
                }
            }
            sql.closeConnection();
        }

        return agentTaskResponse;
    }


    private ResultSet MetaFetcherForLiveConnect(JSONObject param,SQL sql) throws Exception{
        // FETCHTYPE must match one of the five labels exactly, letter case included; any other
        // value makes the method return null.
        switch (param.getString("FETCHTYPE")) {

            case "TABLE":
                return sql.getTablesForLiveConnect(param);

            case "COLUMN":
                return sql.getColumnForLiveConnect(param);

            case"IMPORTEDKEYS":
                return sql.getImportkeysForLiveConnect(param);

            case"EXPORTEDKEYS":
                return sql.getExportkeysForLiveConnect(param);

            case"PRIMARYKEYS":
                return sql.getPrimarykeysForLiveConnect(param);

        }
        return null;
    }


}

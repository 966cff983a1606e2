/*
 * Runs the query held by the data source's modules on a fresh SQL connection and returns the rows
 * as one batch response. performTask builds the SQL helper from the credential, opens the
 * connection, executes the query, serializes the result set and wraps the resulting JSON array in
 * a success response. Any exception becomes a failure response with UNKNOWN_ERROR carrying the
 * exception message, and the finally block closes the result set and then the connection on both
 * paths.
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

import org.json.JSONArray;

public class GetResultForQueryTask extends AbstractSQLTask{

	public GetResultForQueryTask(AgentTaskMessage taskMessage) {
		super(taskMessage);
	}
	public GetResultForQueryTask(long agentId,DBDataSource dbDataSource) throws Exception {
		super(agentId,dbDataSource);
	}
	@Override
	protected AgentTaskResponse performTask() {
		// Built before the try, so an exception while creating the helper leaves performTask
		// instead of becoming a failure response.
		SQL sql = DataSourceFactory.getSQLDataSource(this.getDBDataSource().getSQLCredential());
		AgentTaskResponse agentTaskResponse;
		ResultSet rs = null;
		try{
			String queryString = "";
			DBDataSource dbDataSource = this.getDBDataSource();
			// The last module's query is the one that gets executed
			for (DBModule dbModule : dbDataSource.getDbModules()) {
					queryString = dbModule.getQueryToExecute();
			}
			// The connection has to be open before getResultsetFromQuery runs.
			sql.setConnection();
			if(queryString != null)
			rs = sql.getResultsetFromQuery(queryString);
			String paramres = sql.getSerializedStrForResultset(rs);
			// The serialized string and the live result set are both passed in, and the rows come
			// back under the "QUERYRESULT" name.
			JSONArray jsonArr = sql.getBatchAsJsonArray(paramres, "QUERYRESULT",rs);
			AgentBatchTaskResponse abtr = new AgentBatchTaskResponse(this, AgentTaskResponse.Status.SUCCESS);
			abtr.setBatchResponse(jsonArr);
			agentTaskResponse = abtr;

		}
		catch(Exception e) {
			 FailureTaskResponse ftr = new FailureTaskResponse(this, new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR,new Object[]{e.getMessage()},e));
			 agentTaskResponse = ftr;
		}
		finally{
			if(rs != null){
			    try {
					rs.close();
				} catch (Exception e) {
					// A close failure is only logged, so it never replaces the response already
					// chosen.
					EUMLog.log("Exception in closing resultset - Live Connect Query Result");
				}
			}
			// Placed in finally so the connection is released whether the query succeeded or
			// threw.
			sql.closeConnection();
		}
		return agentTaskResponse;
	}

}

/*
 * Builds one CSV sample per module of the data source and returns them together as a batch
 * response. For each module, the module supplies a sample query built with the SQL helper, the
 * helper writes that query's result into a string, and the string is stored with the module's
 * reports table name in one JSON object. The objects keep module order in the batch array.
 * Failures are mapped to a failure response by exception type. setQuery and getQuery keep a query
 * string in the task message under the "QUERY" parameter.
 */
package com.zoho.agent.datasource.sql.task;

import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.agent.datasource.sql.SQL;
import com.zoho.agent.datasource.sql.constants.DBConstants;
import com.zoho.agent.datasource.sql.errorcode.LocalDatabaseErrorCodes;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.factory.DataSourceFactory;
import com.zoho.agent.task.AgentBatchTaskResponse;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.FailureTaskResponse;
import com.zoho.agent.task.intrface.AgentTaskResponse;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSampleCSVTask extends AbstractSQLTask implements DBConstants{

	public GetSampleCSVTask(AgentTaskMessage taskMessage) {
		super(taskMessage);

	}
	public GetSampleCSVTask(long agentId, DBDataSource dbDataSource)throws Exception {
	    super(agentId,dbDataSource);
	}


	@Override
	protected AgentTaskResponse performTask() {
		AgentTaskResponse agentTaskResponse = null;
		// Created outside the try, so an exception thrown here is not turned into a failure
		// response.
		SQL sql = DataSourceFactory.getSQLDataSource(this.getDBDataSource().getSQLCredential());
		try {
			DBDataSource dbDataSource = getDBDataSource();
			JSONArray jsonArray = new JSONArray();
			// Each module adds exactly one entry; with no modules the task still succeeds with an
			// empty array.
			for (DBModule dbModule : dbDataSource.getDbModules()) {
				JSONObject resJsonObject = new JSONObject();
				String csvString = sql.writeQueryResultSetIntoString(dbModule.getSampleQuery(sql));

				// The REPORTSTABLENAME key is left out entirely when the module has no reports
				// table name, rather than stored as null.
				if(dbModule.getTableNameInReports() != null){
					resJsonObject.put("REPORTSTABLENAME", dbModule.getTableNameInReports());
				}
				resJsonObject.put("FILESTRING",csvString);
				jsonArray.put(resJsonObject);
			}

			AgentBatchTaskResponse agentBatchTaskResponse = new AgentBatchTaskResponse(this, AgentTaskResponse.Status.SUCCESS);

			agentBatchTaskResponse.setBatchResponse(jsonArray);
			agentTaskResponse =  agentBatchTaskResponse;
		}
		catch(ZRAgentException zr){
			zr.printStackTrace();
			agentTaskResponse = new FailureTaskResponse(this, zr);
		}
		catch (SQLException ex) {
			ex.printStackTrace();
			// SQL failures are reported as SQL_EXCEPTION with the driver's message as the
			// argument.
			agentTaskResponse = new FailureTaskResponse(this, new ZRAgentException(LocalDatabaseErrorCodes.SQL_EXCEPTION,new Object[] {ex.getMessage()},ex));
		}
		catch(Exception e){
			e.printStackTrace();
			// Any other failure gets UNKNOWN_ERROR with no arguments, so its message is kept only
			// in the wrapped cause.
			agentTaskResponse = new FailureTaskResponse(this, new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR,null,e));
		}
		return agentTaskResponse;

	}
    /**
     * Written into the task message, so the value travels with the message and getQuery reads it
     * back from the same key.
     */
    public void setQuery(String query){
		this.taskMessage.setParam("QUERY", query);
	}
	public String getQuery(){
		return this.taskMessage.getParam("QUERY");
	}

}

/*
 * Lists the tables of the configured database and returns them as a batch response, split into
 * several JSON objects. performTask reads the credential, opens the connection and fetches table
 * metadata, then hands the result set to batchResultSet, which turns rows into batches under
 * configured limits and closes the result set. When no table comes back, MySQL and MariaDB are
 * queried again and every other type fails at once with NO_TABLES_FOUND. Each batch maps "CATALOG"
 * to the catalog and the database name to an array of table entries.
 */
package com.zoho.agent.datasource.sql.task;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.EUMLog;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.SQL;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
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

public class GetTablesTask extends AbstractSQLTask {


    public GetTablesTask(AgentTaskMessage taskMessage) {
	super(taskMessage);
    }

    public GetTablesTask(long agentId, DBDataSource dbDataSource) throws Exception {
	super(agentId, dbDataSource);
    }

    @Override
    protected AgentTaskResponse performTask() {
        // Built before the try, so an exception here propagates out of performTask instead of
        // becoming a failure response.
        SQL sqlDataSource = DataSourceFactory.getSQLDataSource(this.getDBDataSource().getSQLCredential());
        ResultSet rs=null;
        AgentTaskResponse responseForGetTables;

        try {
            SQLCredential sqlCre = this.getDBDataSource().getSQLCredential();
            String dbName = sqlCre.getDbName();
            Boolean isSchemaReq = sqlCre.getSchemaReq();
            // Read from the helper before the connection is opened and copied into every batch
            // object.
            String catalog = sqlDataSource.getCatalog();
            sqlDataSource.setConnection();
            rs = sqlDataSource.getTablesFromConnection(dbName,true);

            JSONArray responseArray = batchResultSet(rs,dbName,catalog,isSchemaReq);

            // A zero length means no rows at all, because batchResultSet only ever emits non-empty
            // batches.
            if (responseArray.length() == 0) {
                String databaseType = sqlCre.getDatabaseType();
                // MySQL and MariaDB get a second lookup with the other table listing mode
                if (databaseType.equals("MySQL") || databaseType.equals("MariaDB")) { //No I18N
                    // The first result set was already closed by batchResultSet, so reusing rs
                    // here is what lets the finally block close the second one.
                    rs = sqlDataSource.getTablesFromConnection(dbName, false);
                    responseArray = batchResultSet(rs, dbName, catalog, isSchemaReq);
                    if (responseArray.length() == 0) {
                        // Thrown inside the try, so the ZRAgentException catch below turns it into
                        // a failure response that keeps NO_TABLES_FOUND.
                        throw new ZRAgentException(ZRAgentErrorCodes.NO_TABLES_FOUND, null, null);
                    }
                } else {
                    throw new ZRAgentException(ZRAgentErrorCodes.NO_TABLES_FOUND, null, null);
                }
             }

            AgentBatchTaskResponse abtr = new AgentBatchTaskResponse(this,
                    AgentTaskResponse.Status.SUCCESS);

            abtr.setBatchResponse(responseArray);
            responseForGetTables = abtr;
            // The connection is closed here, once the success response has been built.
            sqlDataSource.closeConnection();
        } catch (ZRAgentException e) {
            responseForGetTables = new FailureTaskResponse(this,
                    e);
        } catch (Exception e) {
            responseForGetTables = new FailureTaskResponse(this,
                    new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR,
                         new Object[] { e.getMessage() }, e));


        }
        finally{
        	// batchResultSet already closes each result set it reads, so this close normally hits
        	// an already closed one.
        	if(rs != null){
      		    try {
					rs.close();
				} catch (Exception e) {
					EUMLog.log("Exception in closing resultset");
				}
        	}
        }
      return responseForGetTables;
    }

    /**
     * Each batch is flushed as soon as it holds TABLE_LIMIT_PER_BATCH tables, and reading stops
     * once the TABLELISTCOUNT cap is reached while RESTRICTTABLELIST is on; a trailing partial
     * batch is flushed after the loop.
     */
    private JSONArray batchResultSet(ResultSet rs,String dbname,String catalog,Boolean isSchemaReq) throws Exception{

		int tableCountPerBatch;
		boolean restrictTableList;
		int tableListCount;
		int tableCount = 0;

		JSONArray batchTaskResponse = new JSONArray();

		JSONArray tableswithSchemaArr = new JSONArray();
		// Defaults are 500 tables per batch, no restriction and a cap of 10000; a non-numeric
		// setting makes parseInt throw, which ends as UNKNOWN_ERROR in performTask.
		tableCountPerBatch = ((ServerAgentConstants.getAgentConfig().getProperty("TABLE_LIMIT_PER_BATCH"))!= null)? Integer.parseInt(ServerAgentConstants.getAgentConfig().getProperty("TABLE_LIMIT_PER_BATCH")):500;
		restrictTableList = ((ServerAgentConstants.getAgentConfig().getProperty("RESTRICTTABLELIST"))!= null)? Boolean.parseBoolean(ServerAgentConstants.getAgentConfig().getProperty("RESTRICTTABLELIST")):false;
		tableListCount = ((ServerAgentConstants.getAgentConfig().getProperty("TABLELISTCOUNT"))!= null)? Integer.parseInt(ServerAgentConstants.getAgentConfig().getProperty("TABLELISTCOUNT")):10000;
        try {
			while (rs.next()) {

				JSONObject tablewithSchema = new JSONObject();
				// The schema name is only read when the credential asks for schemas.
				if(isSchemaReq){
					tablewithSchema.put("SCH_NAME", rs.getString("TABLE_SCHEM"));
				}
				tablewithSchema.put("TBL_NAME", rs.getString("TABLE_NAME"));
				tableswithSchemaArr.put(tablewithSchema);
				// tableCount is incremented only when restriction is on, and for every table then.
				if((restrictTableList && (++tableCount == tableListCount)) || (tableswithSchemaArr.length() == tableCountPerBatch)) {

					JSONObject singleResponseJson = new JSONObject();

					singleResponseJson.put("CATALOG", catalog);
					// The key is the database name itself, not a fixed key, so readers must look
					// it up by that name.
					singleResponseJson.put(dbname, tableswithSchemaArr);
					batchTaskResponse.put(singleResponseJson);

					// A fresh array keeps the batch just stored from receiving later rows.
					tableswithSchemaArr = new JSONArray();
					// Rechecking restrictTableList matters: with restriction off tableCount stays
					// 0, so a configured cap of 0 would otherwise stop the loop.
					if((tableCount == tableListCount) && restrictTableList){
						break;

					}
				}

			}


			// Flushes the remainder; with default limits, 1234 tables give batches of 500, 500 and
			// 234.
			if (tableswithSchemaArr.length() > 0) {
				JSONObject singleResponseJson = new JSONObject();
				singleResponseJson.put("CATALOG", catalog);
				singleResponseJson.put(dbname, tableswithSchemaArr);
				batchTaskResponse.put(singleResponseJson);
			}
		} catch(Exception e){
			// Rethrown as is, so performTask does the error mapping while the finally below still
			// closes the result set.
			throw e;
		}
		finally{
			if(rs != null){
			    try {
					rs.close();
				} catch (Exception e) {
					EUMLog.log("Exception in closing resultset");
				}
			}
		}
		return batchTaskResponse;

    }


}

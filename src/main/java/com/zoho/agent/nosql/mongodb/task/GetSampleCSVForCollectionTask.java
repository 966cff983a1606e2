/*
 * Builds sample CSV text for every configured module and returns it as a batch success response.
 * One helper call normalizes the whole data source at once and returns a map from table name to
 * sample file path. Each module's file is then read as a string, using the credential's document
 * fetch size, into a JSON object. The finally block deletes every file in the map on success and
 * failure alike.
 */
package com.zoho.agent.nosql.mongodb.task;

import com.zoho.agent.datasource.file.FileUtil;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.nosql.mongodb.task.abstracted.AbstractMongoTask;
import com.zoho.agent.task.AgentBatchTaskResponse;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.intrface.AgentTaskResponse;
import com.zoho.agent.task.intrface.AgentTaskResponse.Status;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSampleCSVForCollectionTask extends AbstractMongoTask
  {
	public GetSampleCSVForCollectionTask(long agentId, DBDataSource dbDataSource) throws Exception
      {
		super(agentId, dbDataSource);
      }

	public GetSampleCSVForCollectionTask(AgentTaskMessage taskMessage)
      {
        super(taskMessage);
      }

    @Override
    protected AgentTaskResponse performTask()
      {
        JSONArray data = new JSONArray();
        HashMap<String,String> dataFiles = null;
        try
          {
            dataFiles = normaJsonAndGetSampleFilesForCollection();
            List<DBModule> dbModuleList = getDBDataSource().getDbModules();
            SQLCredential sqlCre = getDBDataSource().getSQLCredential();
            for (DBModule dbModule : dbModuleList)
              {
            	JSONObject resJsonObject = new JSONObject();
            	// Math.toIntExact throws ArithmeticException when the fetch size is outside the
            	// int range, and the handler reports that as an unknown error. A module whose
            	// table name has no entry in the map passes a null path.
            	String csvString = new FileUtil(null).getFileAsString(dataFiles.get(dbModule.getTableName()), Math.toIntExact(sqlCre.getDocFetchSize()));
            	// REPORTSTABLENAME is added only when the module has a reports table name, so
            	// otherwise the object carries FILESTRING alone.
            	resJsonObject = dbModule.getTableNameInReports()!=null?resJsonObject.put("REPORTSTABLENAME", dbModule.getTableNameInReports()):resJsonObject;
              	resJsonObject.put("FILESTRING" , csvString);
                data.put(resJsonObject);
              }
              AgentBatchTaskResponse  agentBatchTaskResponse = new AgentBatchTaskResponse (this, Status.SUCCESS);
              agentBatchTaskResponse .setBatchResponse(data);
              agentTaskResponse = agentBatchTaskResponse ;
          }
        catch (Exception e)
          {
            errorHandlingForMongoTask(e);
          }
        finally
          {
            // dataFiles stays null when the helper threw, and then there is nothing to delete. A
            // failed delete goes through the shared handler, which replaces even a stored success
            // response with a failure.
            if (NOTNULL.test(dataFiles)  && (!dataFiles.isEmpty()))
              {
                dataFiles.forEach((key, value) -> 
                 {
                  try
                    {
                      Files.deleteIfExists(Paths.get(value));
                    }
                   catch (IOException e)
                    {
                      errorHandlingForMongoTask(e);
                    }
                  });
              }
          }
        return agentTaskResponse;
      }
  }

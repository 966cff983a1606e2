/*
 * Builds sample CSV text for every configured module and returns the results as a batch success
 * response. Unlike the single-call variant, it normalizes one module at a time. Each module's
 * sample file path is recorded in a list as soon as it is produced, so the finally block can
 * delete every file created before any failure. Each entry holds the file text and, when the
 * module has one, its reports table name.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSampleCSVForMultipleCollectionTask extends AbstractMongoTask
  {
	public GetSampleCSVForMultipleCollectionTask(long agentId, DBDataSource dbDataSource) throws Exception
      {
		super(agentId, dbDataSource);
      }

	public GetSampleCSVForMultipleCollectionTask(AgentTaskMessage taskMessage)
      {
        super(taskMessage);
      }

    @Override
    protected AgentTaskResponse performTask()
      {
        JSONArray data = new JSONArray();
        List<String> files = new ArrayList<>();
        try
          {
            List<DBModule> dbModuleList = getDBDataSource().getDbModules();
            SQLCredential sqlCre = getDBDataSource().getSQLCredential();
            for (DBModule dbModule : dbModuleList)
              {
            	JSONObject resJsonObject = new JSONObject();
            	// Each call returns a map keyed by table name, and only this module's entry is
            	// read from it.
            	HashMap<String,String> dataFiles = normaJsonAndGetSampleFiles(dbModule);
            	// The path is recorded before the file is read, so a read failure still leaves the
            	// file in the list for deletion.
            	files.add(dataFiles.get(dbModule.getTableName()));
            	String csvString = new FileUtil(null).getFileAsString(dataFiles.get(dbModule.getTableName()), Math.toIntExact(sqlCre.getDocFetchSize()));
            	resJsonObject = dbModule.getTableNameInReports()!=null?resJsonObject.put("REPORTSTABLENAME", dbModule.getTableNameInReports()):resJsonObject;
              	resJsonObject.put("FILESTRING" , csvString);
                data.put(resJsonObject);
              }
              AgentBatchTaskResponse agentBatchTaskResponse  = new AgentBatchTaskResponse (this,Status.SUCCESS);
              agentBatchTaskResponse .setBatchResponse(data);
              agentTaskResponse = agentBatchTaskResponse ;
          }
        catch (Exception e)
          {
            errorHandlingForMongoTask(e);
          }
        finally
          {
            // files is created before the try and never reassigned, so the null test always
            // passes. A failed delete is reported through the shared handler, which overwrites any
            // stored success response with a failure.
            if (NOTNULL.test(files)  && (!files.isEmpty()))
              {
                files.forEach((value) -> 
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

/*
 * Builds a success response from the shared upload helper's JSON array and the data source's
 * connection id. The helper is the one behind createCSVFileAndUpload, which takes the whole data
 * source. Any exception is turned into a failure response by the shared error handler, and
 * performTask returns whichever response was stored last.
 */
package com.zoho.agent.nosql.mongodb.task;

import com.zoho.agent.datasource.sql.constants.DBConstants;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.nosql.mongodb.task.abstracted.AbstractMongoTask;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.SuccessTaskResponse;
import com.zoho.agent.task.intrface.AgentTaskResponse;

import org.json.JSONObject;

public class FetchMongoDataAndUploadCSVTask extends AbstractMongoTask implements DBConstants
  {
    public FetchMongoDataAndUploadCSVTask(long agentId, DBDataSource dbDataSource) throws Exception
      {
        super(agentId, dbDataSource);
      }

    public FetchMongoDataAndUploadCSVTask(AgentTaskMessage taskMessage)
      {
        super(taskMessage);
      }

    @Override
    protected AgentTaskResponse performTask()
      {
        try
          {
            // If this call throws, agentTaskResponse keeps whatever the error handler stores, so
            // the returned value is always the field rather than a local.
            agentTaskResponse = processDBModulesAndPushDataToZR();
          }
        catch (Exception e)
          {
            errorHandlingForMongoTask(e);
          }
        return agentTaskResponse;
      }

    private AgentTaskResponse processDBModulesAndPushDataToZR() throws Exception 
      {
        JSONObject resultJson = new JSONObject();
        // The upload runs before the connection id is read, so a failure in either step means no
        // success response is built at all.
        resultJson.put("RESULT", createCSVFileAndUpload())
                  .put("CONNECTIONID", getDBDataSource().getConnectionId());
        SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
        successTaskResponse.setResponse(resultJson);
        return successTaskResponse;
      }
  }

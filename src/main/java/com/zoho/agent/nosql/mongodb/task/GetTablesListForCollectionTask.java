/*
 * Normalizes the data source's JSON through the shared helper and returns the table names found in
 * the resulting metadata as a batch success response. The names are batched together with the
 * first module's collection name. An empty table list is raised as an agent error, so the shared
 * handler reports it as a failure.
 */
package com.zoho.agent.nosql.mongodb.task;

import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.nosql.mongodb.task.abstracted.AbstractMongoTask;
import com.zoho.agent.task.AgentBatchTaskResponse;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.intrface.AgentTaskResponse;
import com.zoho.agent.task.intrface.AgentTaskResponse.Status;
import com.zoho.jsonparser.json.components.ZAJSONMetaData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GetTablesListForCollectionTask extends AbstractMongoTask
  {
    public GetTablesListForCollectionTask(long agentId, DBDataSource dbDataSource) throws Exception
      {
        super(agentId, dbDataSource);
      }

    public GetTablesListForCollectionTask(AgentTaskMessage taskMessage)
      {
        super(taskMessage);
      }

    @Override
    protected AgentTaskResponse performTask()
      {
        try
          {
	         // Only the first module is used. An empty module list throws
	         // IndexOutOfBoundsException, which the handler reports as an unknown error.
	         String collectionName = getDBDataSource().getDbModules().get(0).getTableName();
        	 ZAJSONMetaData meta = getNormalizedTableMeta();
 	    	 List<String> collectionList = new ArrayList<>(meta.getTablesList());
	         if (collectionList.isEmpty())
	          {
	            throw new ZRAgentException(MONGODB_EMPTY_COLLECTION, null, null);
	          }
	         // The metadata itself, not the copied list, goes to the batching helper, with the
	         // collection name passed in the place the other overload uses for a database name.
	         JSONArray responseArray = batchCollectionList(meta, collectionName);
            //JSONArray will be added as data in AgentBatchTaskResponse
            AgentBatchTaskResponse agentBatchTaskResponse = new AgentBatchTaskResponse(this, Status.SUCCESS);
            agentBatchTaskResponse.setBatchResponse(responseArray);
            agentTaskResponse = agentBatchTaskResponse;
          }
        catch (Exception e)
          {
        	errorHandlingForMongoTask(e);
          }
        return agentTaskResponse;
      }
  }

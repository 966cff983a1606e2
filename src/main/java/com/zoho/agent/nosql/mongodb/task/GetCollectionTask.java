/*
 * Lists the collections of the credential's database over a Mongo connection and returns them as a
 * batch success response, grouped by the shared batching helper. The connection is opened from the
 * credential's connection string and used once, for the list. It is closed in the finally block
 * whether or not a later step failed. An empty list is raised as an agent error, which the shared
 * handler turns into a failure response.
 */
package com.zoho.agent.nosql.mongodb.task;

import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.nosql.mongodb.task.abstracted.AbstractMongoTask;
import com.zoho.agent.task.AgentBatchTaskResponse;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.intrface.AgentTaskResponse;
import com.zoho.agent.task.intrface.AgentTaskResponse.Status;
import com.zoho.analytics.db.nosql.ZNoSqlConnection;
import com.zoho.analytics.db.nosql.ZNoSqlConnectionManager;
import com.zoho.analytics.db.nosql.mongodb.ZMongoConnectionAdapter;

import java.util.List;

import org.json.JSONArray;

public class GetCollectionTask extends AbstractMongoTask
  {
    public GetCollectionTask(long agentId, DBDataSource dbDataSource) throws Exception
      {
        super(agentId, dbDataSource);
      }

    public GetCollectionTask(AgentTaskMessage taskMessage)
      {
        super(taskMessage);
      }

    @Override
    protected AgentTaskResponse performTask()
      {
        ZNoSqlConnection con = null;
        try
          {
            SQLCredential sqlCre = getDBDataSource().getSQLCredential();

            String dbName = sqlCre.getDbName();
            con = ZNoSqlConnectionManager.getConnection(new ZMongoConnectionAdapter(sqlCre.getConnStr()));
            List<String> collectionList = con.getTablesList(dbName);

            if (collectionList.isEmpty())
              {
                // Thrown inside the try, so the handler stores a failure response carrying this
                // code instead of the exception leaving the method.
                throw new ZRAgentException(NO_COLLECTION_FOUND, null, null);
              }

            JSONArray responseArray = batchCollectionList(collectionList, dbName);
            //JSONArray will be added as data in AgentBatchTaskResponse
            AgentBatchTaskResponse agentBatchTaskResponse = new AgentBatchTaskResponse(this, Status.SUCCESS);
            agentBatchTaskResponse.setBatchResponse(responseArray);
            agentTaskResponse = agentBatchTaskResponse;
          }
        catch (Exception e)
          {
            errorHandlingForMongoTask(e);
          }
        finally
          {
            // con is still null if reading the credential or opening the connection threw, so it
            // is closed only when it was actually obtained.
            if (NOTNULL.test(con))
              {
                con.close();
              }
          }
        return agentTaskResponse;
      }

  }

/*
 * Base class for the Mongo agent tasks: each subclass does its work in performTask, stores the
 * outcome in the shared agentTaskResponse field and returns it. The protected helpers delegate to
 * one ZMongoDB implementation created lazily on first use. They pass it the data source, its
 * credential or a single module. errorHandlingForMongoTask logs any exception and writes a failure
 * response into the same field, so a later call to it overwrites an earlier success.
 */
package com.zoho.agent.nosql.mongodb.task.abstracted;

import com.mongodb.MongoException;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.agent.datasource.sql.task.AbstractSQLTask;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.nosql.mongodb.util.MongoConstants;
import com.zoho.agent.nosql.mongodb.util.MongoErrorCodes;
import com.zoho.agent.nosql.mongodb.util.MongoImplMethods;
import com.zoho.agent.nosql.mongodb.util.ZMongoDB;
import com.zoho.agent.nosql.util.NoSqlApi;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.FailureTaskResponse;
import com.zoho.agent.task.intrface.AgentTaskResponse;
import com.zoho.jsonparser.json.components.ZAJSONMetaData;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public abstract class AbstractMongoTask extends AbstractSQLTask implements MongoErrorCodes,MongoConstants
  {
    public AbstractMongoTask(long agentId, DBDataSource dbDataSource) throws Exception
      {
        super(agentId, dbDataSource);
      }

    public AbstractMongoTask(AgentTaskMessage taskMessage)
      {
        super(taskMessage);
      }

    /**
     * Written by both the subclasses' success paths and the error handler; it stays null if
     * neither runs.
     */
    protected AgentTaskResponse agentTaskResponse;
    ZMongoDB zMongoDB;
    /**
     * Builds a MongoImplMethods only when the argument is null. Every caller passes the field
     * itself, so the implementation is built once and reused by later helper calls on the same
     * task.
     */
    ZMongoDB getMongoImplInstance(ZMongoDB zMongoDB)
      {
        if(ISNULL.test(zMongoDB))
          {
            this.zMongoDB = new MongoImplMethods();
          }
        return this.zMongoDB ;
      }

    protected JSONArray batchCollectionList(List<String> collectionList, String dbName) throws Exception
      {
        return getMongoImplInstance(zMongoDB).batchCollectionList(collectionList , dbName);
      }

    protected JSONArray batchCollectionList(ZAJSONMetaData metaData, String dbName) throws Exception
      {
        return getMongoImplInstance(zMongoDB).batchCollectionList(metaData , dbName);
      }
    
    protected ZAJSONMetaData getNormalizedTableMeta() throws Exception
    {
      return getMongoImplInstance(zMongoDB).normalizeJsonAndGetTableMeta(getDBDataSource());
    }
    
    protected HashMap<String,String> normaJsonAndGetSampleFilesForCollection() throws Exception
      {
      return getMongoImplInstance(zMongoDB).normalizeJsonAndGetSampleFiles(getDBDataSource());
      }
    
    protected HashMap<String,String> normaJsonAndGetSampleFiles(DBModule dbModule) throws Exception
      {
      return getMongoImplInstance(zMongoDB).normalizeJsonAndGetSampleFiles(getDBDataSource().getSQLCredential(), dbModule);
      }

    protected JSONArray createCSVFileAndUpload() throws Exception
      {
        return getMongoImplInstance(zMongoDB).normalizeJsonAndUploadFiles(getDBDataSource());
      }
    
    protected void errorHandlingForMongoTask(Exception e)
      {
    	NoSqlApi.printErrorLog(e);
    	// The cause's message is preferred over the wrapper's; if the chosen message is null, the
    	// exception's own string form is used instead.
    	String msg = NOTNULL.test(e.getCause())?e.getCause().getMessage():e.getMessage();
    	if(msg == null)
    	  {
    		msg = String.valueOf(e);
    	  }
        // Agent errors keep their own code. Mongo driver errors and IllegalArgumentException
        // become connectivity errors, and anything else becomes an unknown error. Both of these
        // carry the message with each comma replaced, so "host,port" becomes "host . port".
        if(e instanceof ZRAgentException)
          {
        	agentTaskResponse = new FailureTaskResponse(this, (ZRAgentException)e);
          }
        else if((e instanceof MongoException) || (e instanceof IllegalArgumentException))
          {
        	agentTaskResponse = new FailureTaskResponse(this, new ZRAgentException(MONGODB_CONNECTIVITY_EXCEPTION,new Object[] {msg.replaceAll(",", " . ")},e));
          }
        else
          {
        	agentTaskResponse = new FailureTaskResponse(this, new ZRAgentException(UNKNOWN_ERROR,new Object[] {msg.replaceAll(",", " . ")},e));
          }
      }
  }

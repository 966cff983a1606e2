/*
 * Concrete MongoDB implementation that fetches a collection into a temporary JSON file through the
 * base class, then hands it to NoSqlApi either to derive table metadata or to build per-module
 * files, which are then returned as samples or uploaded. It also splits collection names into
 * batches of TABLE_LIMIT_PER_BATCH (default 500) JSON objects keyed by the database name. Each
 * file-producing method writes to a fresh file and passes it to NoSqlApi's cleanup in a finally
 * block, even when the fetch fails.
 */
package com.zoho.agent.nosql.mongodb.util;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.zoho.agent.csv.FileUtil;
import com.zoho.agent.datasource.constants.ZROPDSConstants;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.nosql.util.NoSqlApi;
import com.zoho.analytics.db.nosql.ZNoSqlTimeOut;
import com.zoho.jsonparser.json.components.ZAJSONMetaData;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MongoImplMethods extends ZMongoDB {

    public MongoImplMethods()
    {
        // Bundles the four configured limits into the inherited timeout field, in the order wait
        // time, connection lifetime, socket connect, socket read.
        timeout=new ZNoSqlTimeOut(MAX_WAIT_TIME,MAX_CONNECTION_LIFETIME,SOCKET_CONNECT_TIMEOUT,SOCKET_READ_TIMEOUT);
    }

    @Override
    public ZAJSONMetaData normalizeJsonAndGetTableMeta(DBDataSource dbDataSource) throws Exception
    {
        String jsonFileName=null;
        FileOutputStream os=null;
        try
        {
            // Only the first module's table is read and normalized.
            DBModule dbModule=dbDataSource.getDbModules().get(0);
            jsonFileName = FileUtil.getJSONFileName(ZROPDSConstants.DsType.SQL);
            os = NoSqlApi.getOutputStream(jsonFileName,true,true);
            SQLCredential sqlCre=dbDataSource.getSQLCredential();
            // When the credential's document count is set it becomes the query limit, so metadata
            // comes from that many documents; MAX_FILESIZE is passed along as the file-size limit.
            writeCollectionToJson(sqlCre.getConnStr(),sqlCre.getDbName(),dbModule.getTableName(),sqlCre.getProcessDocSize(),null,os,MAX_FILESIZE);
            return NoSqlApi.normJsonAndGetTblMeta(jsonFileName,dbModule.getTableName(),MONGO_PKKEY);
        }
        finally
        {
            // Runs on success and failure alike, so the stream and file name are always handed
            // back to NoSqlApi, even as nulls if the file name lookup threw.
            NoSqlApi.writeJsonFinallyHandling(os,jsonFileName);
        }

    }

    @SuppressWarnings("unchecked")
    @Override
    public JSONArray batchCollectionList(List<String> collectionList, String dbname) throws Exception
    {
        JSONArray batchTaskResponse=new JSONArray();
        JSONArray tablesArr=new JSONArray();
        // Read on every call rather than fixed at load time like the MongoConstants limits; a
        // non-numeric value throws NumberFormatException.
        int tableCountPerBatch=ServerAgentConstants.getAgentConfig().getProperty(TABLE_LIMIT_PER_BATCH)!=null?Integer.parseInt(ServerAgentConstants.getAgentConfig().getProperty(TABLE_LIMIT_PER_BATCH)):500;
        JSONObject tables,singleResponseJson;
        for(String s:collectionList){
            tables=new JSONObject();
            tables.put("TBL_NAME", s);
            tablesArr.put(tables);
            // A batch is flushed as soon as it fills: 1200 names with a limit of 500 give batches
            // of 500, 500 and a final 200. With a limit of zero or less the length never matches,
            // so all names land in the final batch.
            if(tablesArr.length() == tableCountPerBatch)
            {
                singleResponseJson=new JSONObject();
                singleResponseJson.put("CATALOG", dbname);
                singleResponseJson.put(dbname, tablesArr);
                batchTaskResponse.put(singleResponseJson);
                tablesArr=new JSONArray();
            }
        }
        // Emits the leftover partial batch; an empty input list yields an empty array.
        if(tablesArr.length() > 0)
        {
            singleResponseJson=new JSONObject();
            singleResponseJson.put("CATALOG", dbname);
            singleResponseJson.put(dbname, tablesArr);
            batchTaskResponse.put(singleResponseJson);
        }
        return batchTaskResponse;
    }

    @SuppressWarnings("unchecked")
    @Override
    public JSONArray batchCollectionList(ZAJSONMetaData metaData, String dbname) throws Exception
    {
        JSONArray batchTaskResponse=new JSONArray();
        JSONArray tablesArr=new JSONArray();
        int tableCountPerBatch=ServerAgentConstants.getAgentConfig().getProperty(TABLE_LIMIT_PER_BATCH)!=null?Integer.parseInt(ServerAgentConstants.getAgentConfig().getProperty(TABLE_LIMIT_PER_BATCH)):500;
        JSONObject tables,singleResponseJson;
        // Copies the list so reordering leaves metaData untouched, then moves the parent table to
        // the front so it lands in the first batch; if the parent was not in the list it is still
        // added.
        List<String> tableList = new ArrayList<>(metaData.getTablesList());
        if(!tableList.isEmpty()){
            tableList.remove(metaData.getParentTableName());
            tableList.add(0,metaData.getParentTableName());
        }
        
        for(String s:tableList){
            tables=new JSONObject();
            tables.put("TBL_NAME", s);
            tablesArr.put(tables);
            if(tablesArr.length() == tableCountPerBatch)
            {
                singleResponseJson=new JSONObject();
                singleResponseJson.put("CATALOG", dbname);
                singleResponseJson.put(dbname, tablesArr);
                batchTaskResponse.put(singleResponseJson);
                tablesArr=new JSONArray();
            }
        }
        // Only the last batch carries PARENT_TABLE and METADATA; when the count is an
        // exact multiple of the batch size, the last full batch carries them.
        if(tablesArr.length() > 0)
        {
            singleResponseJson=new JSONObject();
            singleResponseJson.put("CATALOG", dbname);
            singleResponseJson.put("PARENT_TABLE", metaData.getParentTableName());
            singleResponseJson.put("METADATA", metaData.getMetaJSONObject());
            singleResponseJson.put(dbname, tablesArr);
            batchTaskResponse.put(singleResponseJson);
        }
        else if(batchTaskResponse.length() > 0)
        {
            // getJSONObject returns the stored object, so these puts change the batch already in
            // the response; if there were no tables at all, no batch carries the metadata.
            singleResponseJson=batchTaskResponse.getJSONObject(batchTaskResponse.length()-1);
            singleResponseJson.put("PARENT_TABLE", metaData.getParentTableName());
            singleResponseJson.put("METADATA", metaData.getMetaJSONObject());
        }
        return batchTaskResponse;
    }

    @Override
    public HashMap<String, String> normalizeJsonAndGetSampleFiles(DBDataSource dbDataSource) throws Exception
    {
        return processDocAndGetCSVFile(dbDataSource.getSQLCredential().getSrcTableName(),dbDataSource.getSQLCredential(),dbDataSource.getDbModules(),Boolean.FALSE);
    }

    /**
     * Groups modules by source table so each collection is read once in full and normalized into
     * one file per module; each module's file is then uploaded and its result appended.
     */
    @Override
    public JSONArray normalizeJsonAndUploadFiles(DBDataSource dbDataSource) throws Exception
    {
        JSONArray outputArray=new JSONArray();
        HashMap<String,ArrayList<DBModule>> tablesList=NoSqlApi.groupBySourceTableName(dbDataSource.getDbModules());
        for(Map.Entry<String, ArrayList<DBModule>> hm:tablesList.entrySet())
        {
            HashMap<String,String> fileList=processDocAndGetCSVFile(hm.getKey(),dbDataSource.getSQLCredential(),hm.getValue(),Boolean.TRUE);
            for(DBModule module:hm.getValue())
            {
                // Files are looked up by the module id rendered as a decimal string, e.g. id 42
                // reads key "42".
                String filePath=fileList.get(Long.toString(module.getModuleId()));
                outputArray.put(NoSqlApi.uploadFile(dbDataSource,module.getImportParams(),filePath,module.getTableNameInReports(),module.getModuleId(),module.getImportType()));
            }
        }
        return outputArray;
    }

    /**
     * Samples a single module by reading its source table with the credential's document limit.
     */
    @Override
    public HashMap<String,String> normalizeJsonAndGetSampleFiles(SQLCredential sqlCre, DBModule dbModule) throws Exception
    {
        return processDocAndGetCSVFile(sqlCre,dbModule,Boolean.FALSE);
    }
}

/*
 * Base class for the MongoDB agent that declares the operations a concrete class must provide and
 * supplies the shared fetch path. That path opens a connection, queries one collection with an
 * optional document limit, streams the results into an output stream and closes the connection.
 * The two processDocAndGetCSVFile helpers wrap this path with temp-file creation, normalization
 * through NoSqlApi and file cleanup; they differ only in taking a module list or a single module.
 */
package com.zoho.agent.nosql.mongodb.util;

import com.zoho.agent.csv.FileUtil;
import com.zoho.agent.datasource.constants.ZROPDSConstants;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.nosql.util.NoSqlApi;
import com.zoho.analytics.db.nosql.ZNoSqlConnection;
import com.zoho.analytics.db.nosql.ZNoSqlConnectionManager;
import com.zoho.analytics.db.nosql.ZNoSqlQuery;
import com.zoho.analytics.db.nosql.ZNoSqlQueryManager;
import com.zoho.analytics.db.nosql.ZNoSqlResultSet;
import com.zoho.analytics.db.nosql.ZNoSqlTimeOut;
import com.zoho.analytics.db.nosql.mongodb.ZMongoConnectionAdapter;
import com.zoho.analytics.db.nosql.mongodb.ZMongoQueryWrapper;
import com.zoho.jsonparser.json.components.ZAJSONMetaData;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ZMongoDB implements MongoConstants,MongoErrorCodes {

    /**
     * Holds the connection of the fetch in progress; each writeCollectionToJson call replaces it
     * and closes it in its finally block.
     */
    ZNoSqlConnection con;
    ZNoSqlTimeOut timeout;

    public abstract ZAJSONMetaData normalizeJsonAndGetTableMeta(DBDataSource dbDataSource) throws Exception;
    public abstract JSONArray batchCollectionList(List<String> collectionList, String dbname) throws Exception;
    public abstract JSONArray batchCollectionList(ZAJSONMetaData schemaMetaData, String dbname) throws Exception;
    public abstract HashMap<String,String> normalizeJsonAndGetSampleFiles(DBDataSource dbDataSource) throws Exception;
    public abstract JSONArray normalizeJsonAndUploadFiles(DBDataSource dbDataSource) throws Exception;
    public abstract HashMap<String,String> normalizeJsonAndGetSampleFiles(SQLCredential sqlCre, DBModule dbModule) throws Exception;

    protected void writeCollectionToJson(String connStr,String dbName,String collectionName,Long processingDocSize,JSONObject customQuery,FileOutputStream os,Long maxFileSize) throws Exception
    {
        try
        {
            con=ZNoSqlConnectionManager.getConnection(new ZMongoConnectionAdapter(connStr));
            // A limit applies only when NOTNULL rejects customQuery and accepts processingDocSize:
            // no custom query and a size of 1000 gives limit 1000, while a null size gives no
            // limit. The Long is narrowed with intValue, so values past Integer.MAX_VALUE wrap.
            Integer limit=NOTNULL.negate().test(customQuery) && NOTNULL.test(processingDocSize)?processingDocSize.intValue():null;
            ZNoSqlQuery query=ZNoSqlQueryManager.getQuery(new ZMongoQueryWrapper(null,null,null, limit,null,MAX_WAIT_TIME,null));
            ZNoSqlResultSet<Document> resultSet = con.executeQuery(dbName, collectionName, query);
            resultSet.writeResultInFile(os,processingDocSize,100L,maxFileSize);
        }
        finally
        {
            // Closing in finally releases the connection even when the query or the file write
            // throws.
            if(NOTNULL.test(con))
            {
                con.close();
            }
        }
    }

    protected HashMap<String,String> processDocAndGetCSVFile(String sourceTableName,SQLCredential sqlCre,List<DBModule> dbModules,boolean processFullDoc) throws Exception
    {
        String jsonFileName=null;
        FileOutputStream os=null;
        try
        {
            jsonFileName = FileUtil.getJSONFileName(ZROPDSConstants.DsType.SQL);
            os = NoSqlApi.getOutputStream(jsonFileName,Boolean.TRUE,Boolean.TRUE);
            // A processFullDoc of true passes a null size, so the whole collection is fetched,
            // while normalization still receives the credential's document size.
            writeCollectionToJson(sqlCre.getConnStr(),sqlCre.getDbName(),sourceTableName,(processFullDoc)?null:sqlCre.getProcessDocSize(),null,os,MongoConstants.MAX_FILESIZE);
            return NoSqlApi.normJsonAndGetFile(jsonFileName,dbModules,sourceTableName,sqlCre.getProcessDocSize(),MONGO_PKKEY);
        }
        finally
        {
            NoSqlApi.writeJsonFinallyHandling(os,jsonFileName);
        }
    }

    protected HashMap<String,String> processDocAndGetCSVFile(SQLCredential sqlCre, DBModule dbModule,boolean processFullDoc) throws Exception
    {
        String jsonFileName=null;
        FileOutputStream os=null;
        try
        {
            jsonFileName = FileUtil.getJSONFileName(ZROPDSConstants.DsType.SQL);
            os = NoSqlApi.getOutputStream(jsonFileName,Boolean.TRUE,Boolean.TRUE);
            writeCollectionToJson(sqlCre.getConnStr(),sqlCre.getDbName(),dbModule.getSourceTableName(),(processFullDoc)?null:sqlCre.getProcessDocSize(),null,os,MongoConstants.MAX_FILESIZE);
            // Wraps the single module in a mutable list so it goes through the same normalization
            // call as the multi-module variant.
            return NoSqlApi.normJsonAndGetFile(jsonFileName,new ArrayList<>(Collections.singletonList(dbModule)),dbModule.getSourceTableName(),sqlCre.getProcessDocSize(),MONGO_PKKEY);
        }
        finally
        {
            NoSqlApi.writeJsonFinallyHandling(os,jsonFileName);
        }
    }

}

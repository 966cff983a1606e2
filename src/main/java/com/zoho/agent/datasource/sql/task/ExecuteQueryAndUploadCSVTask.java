/*
 * Runs each module's select query on the configured database, writes the result to a CSV file and
 * uploads it with import options, then reports one status entry per module. performTask gets the
 * SQL data source from the credential and hands it to processDBModulesAndPushDataToZR, which calls
 * createCSVAndUpload for each module. Failures inside createCSVAndUpload are recorded as status 2,
 * so later modules still run. Only failures outside that method turn the whole task into a
 * FailureTaskResponse. The response holds the per-module array under RESULT and the connection id
 * under CONNECTIONID.
 */
package com.zoho.agent.datasource.sql.task;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.EUMLog;
import com.zoho.agent.datasource.sql.constants.DBConstants;
import com.zoho.agent.credential.ZRCredential;
import com.zoho.agent.csv.CSVUpload;
import com.zoho.agent.csv.FileUtil;
import com.zoho.agent.csv.UploadCSVFile;
import com.zoho.agent.datasource.constants.ZROPDSConstants;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.agent.datasource.sql.SQL;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.factory.DataSourceFactory;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.FailureTaskResponse;
import com.zoho.agent.task.SuccessTaskResponse;
import com.zoho.agent.task.intrface.AgentTaskResponse;
import com.zoho.agent.util.AgentTaskUtil;
import com.zoho.agent.util.UploadUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExecuteQueryAndUploadCSVTask extends AbstractSQLTask implements DBConstants {

    public ExecuteQueryAndUploadCSVTask(AgentTaskMessage taskMessage) {
        super(taskMessage);
    }

    public  ExecuteQueryAndUploadCSVTask(long agentId, DBDataSource dbDataSource) throws Exception {
        super(agentId, dbDataSource);
    }

    @Override
    protected AgentTaskResponse performTask() {
        AgentTaskResponse agentTaskResponse = null;
        SQL sql = DataSourceFactory.getSQLDataSource(getDBDataSource().getSQLCredential());
        try {

            agentTaskResponse = processDBModulesAndPushDataToZR(sql);

        } catch (ZRAgentException e) {
            e.printStackTrace();

            agentTaskResponse = new FailureTaskResponse(this, e);
        } catch (Exception ex) {
            // Any other exception becomes UNKNOWN_ERROR with only its message as replacement
            // value. The cause is not attached, since the third argument is null.
            FailureTaskResponse failureTaskResponse = new FailureTaskResponse(this, new ZRAgentException(AgentTaskUtil.UNKNOWN_ERROR, new Object[]{ex.getMessage()}, null));
            agentTaskResponse = failureTaskResponse;
        }

        return agentTaskResponse;
    }

    private AgentTaskResponse processDBModulesAndPushDataToZR(SQL sql) throws Exception {

        JSONObject resultJson = new JSONObject();
        DBDataSource dbDataSource = getDBDataSource();
        List<DBModule> dbModuleList = dbDataSource.getDbModules();

        Long connectorId = dbDataSource.getConnectionId();

        JSONArray outputArray = new JSONArray();

        for (DBModule dbModule : dbModuleList) {

            // getSelectQuery(sql) runs while the arguments are built, before createCSVAndUpload's
            // try block. An exception there therefore escapes the per-module catch and fails the
            // whole task in performTask.
            outputArray.put(createCSVAndUpload(sql, dbModule.getImportParams(), dbModule.getSelectQuery(sql), null, dbModule.getTableNameInReports(), dbModule.getModuleId(),dbModule.getImportType()));

        }

        resultJson.put("RESULT",outputArray);
        resultJson.put("CONNECTIONID",connectorId);

        SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
        successTaskResponse.setResponse(resultJson);

        return successTaskResponse;
    }

    private JSONObject createCSVAndUpload(SQL sql, Map<String, String> hm, String query, String tableName,String reportsTableName,Long objId,String importType) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        try {

            String csvFileName = FileUtil.getCSVFileName(ZROPDSConstants.DsType.SQL);

            jsonObject.put("IMPORTTYPE",importType);

            ZRCredential zrCredential = getDBDataSource().getZRCredential();
            zrCredential.setTableName(reportsTableName);

            UploadCSVFile uploadCsvFile = sql.writeQueryResultSetIntoCSV(query, getDBDataSource().getSQLCredential().getDbName(), csvFileName, zrCredential);


            // Mandatory CSV params go in first and the module's own params second, so a module
            // value under the same key overrides the mandatory one.
            uploadCsvFile.getImportParams().putAll(UploadUtil.getMandatoryCsvParams());
            uploadCsvFile.getImportParams().putAll(hm);

            // A missing or empty key counts as 0. A non-numeric one throws, and the generic catch
            // below then reports zrpt.unknown.error.
            String impErr = hm.get("ZOHO_ON_IMPORT_ERROR");
            int impErrKey = impErr == null || impErr.isEmpty() ? 0 : Integer.parseInt(impErr);
            // The numeric setting is rewritten as words and paired with a matching
            // ZOHO_ON_FORMAT_ERROR. "1" gives SKIPROW and "1", "2" gives ABORT and "2", and any
            // other number, such as "0" or "5", gives SETCOLUMNEMPTY and "0".
            if (impErrKey == 1) {
                uploadCsvFile.getImportParams().replace("ZOHO_ON_IMPORT_ERROR", "SKIPROW");
                uploadCsvFile.getImportParams().put("ZOHO_ON_FORMAT_ERROR", "1");
            }
            else if(impErrKey==2) {
                uploadCsvFile.getImportParams().replace("ZOHO_ON_IMPORT_ERROR", "ABORT");
                uploadCsvFile.getImportParams().put("ZOHO_ON_FORMAT_ERROR", "2");

            }
            else{
                uploadCsvFile.getImportParams().replace("ZOHO_ON_IMPORT_ERROR", "SETCOLUMNEMPTY");
                uploadCsvFile.getImportParams().put("ZOHO_ON_FORMAT_ERROR", "0");
            }

            // Boolean.parseBoolean yields true only for "true" in any letter case. When
            // DONOTDELETE is unset or holds any other value, the CSV is marked for deletion; only
            // DONOTDELETE=true keeps it.
            if (!Boolean.parseBoolean(ServerAgentConstants.getAgentConfig().getProperty("DONOTDELETE"))) {
                uploadCsvFile.setDeleteFileStatus(true);
            }

            CSVUpload.uploadFile(uploadCsvFile);

            // Status 7 marks a module that uploaded; both catch blocks below use 2 for a failed
            // one.
            jsonObject.put("STATUS", 7);
            jsonObject.put("OBJID", objId);

        } catch (ZRAgentException zrex) {
            EUMLog.log("AGENT","Error in executing query: "+query+"and writing it as csv for the table name - "+reportsTableName);
            zrex.printStackTrace();
            jsonObject.put("IMPORTTYPE",importType);
            jsonObject.put("OBJID", objId);

            jsonObject.put("STATUS", 2);
            // The error code's message key becomes REASON. Any replacement values are added as
            // VALS in Arrays.toString form; for example, values a and 3 give "[a, 3]".
            jsonObject.put("REASON", zrex.getZrAgentErrorCode().errorMsgKey);

            if(zrex.getValsToReplace()!=null) {
                jsonObject.put("VALS", Arrays.toString(zrex.getValsToReplace()));
            }

        } catch (Exception e) {
            e.printStackTrace();

            jsonObject.put("OBJID", objId);
            jsonObject.put("IMPORTTYPE",importType);
            jsonObject.put("STATUS", 2);
            // Failures other than ZRAgentException carry the fixed key zrpt.unknown.error and no
            // VALS.
            jsonObject.put("REASON", "zrpt.unknown.error");

        }

        return jsonObject;
    }

}

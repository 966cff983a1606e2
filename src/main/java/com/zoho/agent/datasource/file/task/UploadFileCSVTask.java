/*
 * Uploads every file module of the data source as CSV and reports one status object per module,
 * returned as {RESULT: [...], CONNECTIONID: id}. performTask walks the modules, and uploadFile
 * does one upload and catches its own errors, so a failed file is recorded and the loop moves on.
 * Errors raised while reading module fields outside uploadFile end the whole task with a failure
 * response.
 */
package com.zoho.agent.datasource.file.task;

import com.calvodex.eum.util.EUMLog;
import com.zoho.agent.credential.ZRCredential;
import com.zoho.agent.csv.CSVUpload;
import com.zoho.agent.csv.UploadCSVFile;
import com.zoho.agent.datasource.file.FileDataSource;
import com.zoho.agent.datasource.file.FileModule;
import com.zoho.agent.datasource.file.FileUtil;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.FailureTaskResponse;
import com.zoho.agent.task.SuccessTaskResponse;
import com.zoho.agent.task.intrface.AgentTaskResponse;
import com.zoho.agent.util.UploadUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadFileCSVTask extends AbstractFileTask {

    public UploadFileCSVTask(AgentTaskMessage taskMessage) {
        super(taskMessage);
    }

    public UploadFileCSVTask(long agentId, FileDataSource fileDataSource) throws Exception {
        super(agentId, fileDataSource);
    }

    @Override
    protected AgentTaskResponse performTask() {
        AgentTaskResponse agentTaskResponse = null;
        new FileUtil(getFileDataSource().getFileCredential());
        try {
            FileDataSource fileDataSource = getFileDataSource();
            Long connectorId = fileDataSource.getConnectionId();
            JSONArray jsonArray = new JSONArray();
            for(FileModule fileModule : fileDataSource.getFileModules()){
                JSONObject resJsonObject = new JSONObject();
                // All module fields are read before the upload starts; MAXFETCHLIMIT becomes the
                // batch size passed to the CSV upload.
                JSONObject status = uploadFile(fileModule.getFilePath(),fileModule.getTableNameInReports(),fileModule.getFileImportParams(),fileModule.getModuleId(),fileModule.getMaxFetchSize(),fileModule.getImportType());
                if(fileModule.getTableNameInReports()!= null) {
                    resJsonObject.put("REPORTSTABLENAME",fileModule.getTableNameInReports());
                }
                // FILESTATUS holds the object built by uploadFile, whether or not the upload
                // succeeded.
                resJsonObject.put("FILESTATUS",status);
                jsonArray.put(resJsonObject);
            }
            JSONObject resultJson = new JSONObject();
            resultJson.put("RESULT",jsonArray);
            resultJson.put("CONNECTIONID",connectorId);
            SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
            successTaskResponse.setResponse(resultJson);
            return successTaskResponse;
        } catch (ZRAgentException zr) {
            zr.printStackTrace();
            agentTaskResponse = new FailureTaskResponse(this, zr);
        }catch (Exception e) {
            e.printStackTrace();
            agentTaskResponse = new FailureTaskResponse(this,new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR,null,e));
        }
        return agentTaskResponse;
    }


    /**
     * Returns STATUS 7 with IMPORTTYPE and OBJID when CSVUpload.uploadFile returns normally, and
     * STATUS 2 with a REASON otherwise. The credential is rebuilt from the stored JSON on every
     * call, so the table name set here is not carried into the next module's credential object.
     */
    private JSONObject uploadFile(String filePath, String reportsTableName, Map<String,String> importParams, Long objId,int batchSize,String importType) throws Exception {
        JSONObject jsonObject = new JSONObject();
        try {
            ZRCredential zrCredential = getFileDataSource().getZRCredential();
            zrCredential.setTableName(reportsTableName);
            UploadCSVFile uploadCsvFile = new UploadCSVFile(zrCredential);
            File csvFile = new File(filePath);
            uploadCsvFile.setFile(csvFile);
            // Mandatory parameters go in first, so any same-named key from the module's own import
            // parameters overrides them.
            uploadCsvFile.getImportParams().putAll(UploadUtil.getMandatoryCsvParams());
            uploadCsvFile.getImportParams().putAll(importParams);
            CSVUpload.uploadFile(uploadCsvFile,batchSize);
            jsonObject.put("STATUS", 7);
            jsonObject.put("IMPORTTYPE",importType);
            jsonObject.put("OBJID", objId);
        } catch (ZRAgentException zrex) {
            EUMLog.log("AGENT","Error in uploading csv for the table name"+reportsTableName);
            zrex.printStackTrace();
            jsonObject.put("OBJID", objId);
            jsonObject.put("IMPORTTYPE",importType);
            jsonObject.put("STATUS",2);
            // REASON is the error's message key; VALS holds its replacement values as one string,
            // for example "[a, b]" from Arrays.toString.
            jsonObject.put("REASON",zrex.getZrAgentErrorCode().errorMsgKey);
            if(zrex.getValsToReplace()!=null){
                jsonObject.put("VALS", Arrays.toString(zrex.getValsToReplace()) );
            }
        }catch (Exception e){
            e.printStackTrace();
            jsonObject.put("OBJID", objId);
            jsonObject.put("IMPORTTYPE",importType);
            jsonObject.put("STATUS",2);
            // Errors other than ZRAgentException carry a fixed key and no VALS.
            jsonObject.put("REASON","zrpt.unknown.error");
        }
        return jsonObject;
    }
}

/*
 * Builds a preview of each file module. For every module it reads at most the credential's sample
 * size of lines, optionally reshaped by a PreCSVTransform looked up by table name, and it returns
 * them as {PREVIEW: [{REPORTSTABLENAME, FILESTRING}, ...]}. Any error aborts the whole preview and
 * yields a failure response instead.
 */
package com.zoho.agent.datasource.file.task;

import com.adventnet.zoho.client.report.PreCSVTransform;
import com.zoho.agent.datasource.sql.constants.DBConstants;
import com.zoho.agent.datasource.file.FileDataSource;
import com.zoho.agent.datasource.file.FileModule;
import com.zoho.agent.datasource.file.FileUtil;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.FailureTaskResponse;
import com.zoho.agent.task.SuccessTaskResponse;
import com.zoho.agent.task.intrface.AgentTaskResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSampleFileCSVTask extends AbstractFileTask {

    public GetSampleFileCSVTask(AgentTaskMessage taskMessage) {
        super(taskMessage);
    }

    public GetSampleFileCSVTask(long agentId, FileDataSource fileDataSource) throws Exception {
        super(agentId, fileDataSource);
    }

    @Override
    protected AgentTaskResponse performTask() {
        AgentTaskResponse agentTaskResponse = null;
        FileUtil fileUtil = new FileUtil(getFileDataSource().getFileCredential());
        try {
            FileDataSource fileDataSource = getFileDataSource();
            JSONArray jsonArray = new JSONArray();
            for(FileModule fileModule : fileDataSource.getFileModules()){
                JSONObject resJsonObject = new JSONObject();
                String csvString;
                // The transform is looked up by the module's table name and the column-addition
                // config file; when it reports no work to do, the plain overload is used and lines
                // pass through unchanged.
                PreCSVTransform preCSVTransform = PreCSVTransform.getInstance(fileModule.getTableNameInReports(),DBConstants.COLUMN_ADDITION_CONFIG_FILE);
                if(preCSVTransform.isPreTranformRequired()){
                    // The sample size here is a line count, read from MAXSAMPLESIZE in the file
                    // credential.
                    csvString = fileUtil.getFileAsString(fileModule.getFilePath(),fileUtil.getMaxSampleFetchSize(),preCSVTransform);
                } else{
                    csvString = fileUtil.getFileAsString(fileModule.getFilePath(),fileUtil.getMaxSampleFetchSize());
                }
                // REPORTSTABLENAME is left out for modules without a table name, while FILESTRING
                // is always set.
                if(fileModule.getTableNameInReports()!= null) {
                    resJsonObject.put("REPORTSTABLENAME",fileModule.getTableNameInReports());
                }
                resJsonObject.put("FILESTRING",csvString);
                jsonArray.put(resJsonObject);
            }
            JSONObject previewJsonObject = new JSONObject();
            previewJsonObject.put("PREVIEW",jsonArray);
            SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
            successTaskResponse.setResponse(previewJsonObject);
            return successTaskResponse;
        } catch (ZRAgentException zr) {
            zr.printStackTrace();
            agentTaskResponse = new FailureTaskResponse(this, zr);
        } catch (Exception e) {
            e.printStackTrace();
            agentTaskResponse = new FailureTaskResponse(this,new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR,null,e));
        }
         return agentTaskResponse;
    }
}

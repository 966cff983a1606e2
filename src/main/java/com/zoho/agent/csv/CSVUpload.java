/*
 * Uploads the CSV described by an UploadCSVFile into a remote table in batches, using the shared
 * ReportClient. The one-argument overload reads the batch size from configuration and delegates to
 * the other. The other sets the timeout, builds the table URI from owner, database and table name,
 * and imports. Any failure is logged and rethrown as a ZRAgentException, so the result is either
 * true or an exception.
 */
package com.zoho.agent.csv;

import com.adventnet.zoho.client.report.ReportClient;
import com.calvodex.eum.util.EUMLog;
import com.zoho.agent.CommunicationUtil.ZRAgentCommunicationUtil;
import com.zoho.agent.CommunicationUtil.ZRAgentReportClient;
import com.zoho.agent.datasource.sql.constants.DBConstants;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;

import java.io.File;

public class CSVUpload implements ZRAgentErrorCodes {

    public static boolean uploadFile(UploadCSVFile uploadCsvFile) {
        // The batch size is parsed outside the try block, so a non-numeric setting throws
        // NumberFormatException rather than ZRAgentException.
        return uploadFile(uploadCsvFile, Integer.parseInt(ZRAgentCommunicationUtil.getBatchsize()));
    }

    public static boolean uploadFile(UploadCSVFile uploadCsvFile, int batchSize) {
        try {
            ReportClient reportClient = ZRAgentReportClient.getInstance();
            reportClient.setConnectionTimeOut(Integer.parseInt(ZRAgentCommunicationUtil.getConnectionTimeOut()));
            // This lands in the object's live map, so the flag stays set for any later upload of
            // the same object.
            uploadCsvFile.getImportParams().put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
            String tableURI = reportClient.getURI(uploadCsvFile.getDbOwnerMailId(), uploadCsvFile.getDatabaseName(), uploadCsvFile.getTableName());
            reportClient.importDataInBatches(tableURI, uploadCsvFile.getImportType(), uploadCsvFile.getFileObject(), uploadCsvFile.getImportParams(), batchSize, uploadCsvFile.getTableName(), DBConstants.COLUMN_ADDITION_CONFIG_FILE);
        } catch (Exception ex) {
            ex.printStackTrace();
            EUMLog.log("AGENT",  "Failure uploading the file:" + uploadCsvFile.getTableName());
            throw new ZRAgentException(CSV_UPLOAD_ERROR, new Object[]{ex.getMessage().replace(",", "")}, null);
        } finally {
            try {
                // Runs on success and failure alike; deletion errors are printed and swallowed so
                // they never replace the upload outcome.
                if (uploadCsvFile.getDeleteFileStatus() && uploadCsvFile.getFileObject() != null) {
                    File file = uploadCsvFile.getFileObject();
                    if (file.exists()) {
                        file.delete();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        EUMLog.log("AGENT",  "Succesfully uploaded the file:" + uploadCsvFile.getTableName());
        return true;
    }
}

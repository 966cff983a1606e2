/*
 * Asks the server for an agent or JRE update, downloads the archive it points to into
 * ./update/update.zip, and can extract that archive over the working directory. The action string
 * picks the path in transferData, which catches errors and records them in isException. isUpdated
 * is set only after a JRE archive is written, so callers read both flags after run returns.
 */
package com.zoho.zr.agent.communication;

import com.calvodex.eum.agent.commframework.ProbeUpdator;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.agent.util.ZReportsAgentCommunicationUtil;
import com.calvodex.eum.util.EUMLog;
import com.zoho.agent.CommunicationUtil.ZRAgentReportClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

public class AgentProbeUpdateDownloader extends AbstractAgentDataSender implements DataSenderConstants {

    private final String action;
    private final boolean unzipData;
    /**
     * Callers read this after run, because transferData catches exceptions instead of rethrowing
     * them.
     */
    public boolean isException = Boolean.FALSE;
    public boolean isUpdated = Boolean.FALSE;

    AgentProbeUpdateDownloader(String action, boolean unzipData) {
        this.action = action;
        // The path is appended to the base URL that the parent constructor built.
        this.url = this.url + ServerAgentConstants.dr_url;
        this.unzipData = unzipData;
    }

    private void downloadAndWriteFile(String downloadUrl) throws IOException {
        FileOutputStream fis = null;
        BufferedInputStream bis = null;
        String fileName = "update.zip";
        try {
            File f = new File("." + File.separator + "update" + File.separator + fileName);
            // Any previous archive is deleted first; when none exists, the update directory is
            // created so the output stream can open.
            if (f.exists()) {
                EUMLog.log(MODULE, "[ Data Downloader ] Update File already Exist . Removing Old one");
                f.delete();
            } else {
                f.getParentFile().mkdirs();
            }
            URL url = new URL(downloadUrl);
            bis = new BufferedInputStream(url.openStream());
            fis = new FileOutputStream(f);

            // Copies the stream in 1024-byte chunks until read returns -1.
            byte[] buffer = new byte[1024];
            int count;
            while ((count = bis.read(buffer, 0, 1024)) != -1) {
                fis.write(buffer, 0, count);
            }

        }  finally {
            // Both streams are closed even when the copy throws, and the exception then propagates
            // without any extraction.
            if (ServerAgentConstants.NOTNULL.test(fis)) {
                fis.close();
            }
            if (ServerAgentConstants.NOTNULL.test(bis)) {
                bis.close();
            }
        }

        EUMLog.log(MODULE, "[ Data Downloader ] [Success ]");
        if (unzipData) {
            EUMLog.log(MODULE, "[ Data Downloader ] Going to extract the downloaded data ");
            // Extracts into the working directory, then sets the agent config to the value just
            // read back from it.
            ProbeUpdator.extractFiles("update" + File.separator + fileName, ".");
            ServerAgentConstants.setAgentConfig(ServerAgentConstants.getAgentConfig());
        }
    }

    @Override
    protected void transferData() throws Exception {
            EUMLog.log(MODULE, "[ UPDATE ] [ Get download url ]");
            // Actions other than the two below do nothing. Any exception is logged and recorded in
            // isException rather than rethrown.
            try {
                if ("INITIATE_AGENT_UPGRADE".equals(action)) {
                    executeProbeUpdate();
                }
                else if (DataSenderConstants.PATCH_JRE_UPDATE.equals(action)) {
                    executeProbeJreUpdate();
                }
            } catch (Exception ex) {
                EUMLog.log(MODULE, "[ Failed while checking if jre can be updated ]  " + ex.getMessage());
                isException = Boolean.TRUE;
            }
    }

    private void executeProbeJreUpdate() throws Exception {
        paramValues = ZReportsAgentCommunicationUtil.getInstance().getZRAgentCheckJreUpdateParamMap();
        EUMLog.log(MODULE, "[ Data Downloader - Starting Download ] - " + paramValues + "-------------" + action);
        HashMap resMap = ZRAgentReportClient.getInstance().checkJreUpdate(this.url, paramValues, headersPair);
        // Boolean.parseBoolean gives false for a missing value or any value other than "true", and
        // in that case nothing is downloaded.
        boolean isUpdateRequired = Boolean.parseBoolean((String) resMap.get("updaterequired"));
        if (isUpdateRequired) {
            EUMLog.log(MODULE, "[ JRE Update required ]");
            String downloadUrl = (String) resMap.get("headerurl");
            EUMLog.log(MODULE, "[ Data Downloader -  Header URL -" + downloadUrl);
            if (ServerAgentConstants.NOTNULL.test(downloadUrl)) {
                // A status check is scheduled before the download starts.
                ObjectHolder.getInstance().getStatusUpdateScheduleManager().scheduleTask(new ZRAgentStatusCheck(), 0L, ServerAgentConstants.pROBE_STATUS_UPDATE_TIME);
                downloadAndWriteFile(downloadUrl);
                isUpdated = Boolean.TRUE;
            }
        }
    }

    private void executeProbeUpdate() throws Exception {
        paramValues = ZReportsAgentCommunicationUtil.getInstance().getZRAgentDataDownloaderParamsMap();
        EUMLog.log(MODULE, "[ Data Downloader - Starting Download ] - " + paramValues + "-------------" + action);
        // Replaces the six inherited headers with the utility's five-header set, which has no
        // Accept header.
        headersPair = ZReportsAgentCommunicationUtil.getInstance().getHeadersPair();
        HashMap resMap = ZRAgentReportClient.getInstance().updateDownloader(this.url, paramValues, headersPair);
        // Unlike the JRE path, this path makes no updaterequired check and leaves isUpdated false;
        // a missing headerurl means nothing is downloaded.
        String downloadUrl = (String) resMap.get("headerurl");
        EUMLog.log(MODULE, "[ Data Downloader -  Header URL -" + downloadUrl);
        if (ServerAgentConstants.NOTNULL.test(downloadUrl)) {
            downloadAndWriteFile(downloadUrl);
        }
    }
}

/*
 * Zips the agent's log files under eum.home into logs.zip, posts that zip to the server's data
 * agent handler, and logs the status taken from the response headers. The constructors only choose
 * the optional token and file name. remoteConnection does all the work, and it deletes the zip
 * afterwards whether or not the upload succeeded.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.agent.util.ZReportsAgentCommunicationUtil;
import com.calvodex.eum.util.EUMLog;
import com.zoho.agent.CommunicationUtil.ZRAgentReportClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Sends the agent's logs (all of logs/, or one file of it) as a zip to the server's data agent
 * handler; the token, when given, goes along as DFS_KEY.
 */
public class FileUploader {

    private final String token;
    /**
     * When null, every top-level file of logs/ goes into the zip; otherwise only the file whose
     * name matches exactly.
     */
    private final String fileName;

    public FileUploader() {
        this(null, null);
    }

    public FileUploader(String token) {
        this(token, null);
    }

    public FileUploader(String token, String fileName) {
        this.token = token;
        this.fileName = fileName;
    }

    public void remoteConnection() {
        File logDir = new File(System.getProperty("eum.home", "."), "logs");
        File zip = new File(System.getProperty("eum.home", "."), "logs.zip");
        try {
            // The zip stream is closed before the upload starts, so the file on disk is complete
            // when it is sent.
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                File[] files = logDir.listFiles();
                // listFiles gives null when logs/ is missing or is not a folder; the empty array
                // then produces an empty zip, which is still uploaded.
                for (File file : files == null ? new File[0] : files) {
                    // Subfolders are skipped, and so are .lck files, such as the lock file that
                    // java.util.logging's FileHandler keeps beside agent.log.
                    if (file.isFile() && !file.getName().endsWith(".lck") && (fileName == null || fileName.equals(file.getName()))) {
                        out.putNextEntry(new ZipEntry(file.getName()));
                        try (FileInputStream in = new FileInputStream(file)) {
                            in.transferTo(out);
                        }
                        out.closeEntry();
                    }
                }
            }
            Map params = ZReportsAgentCommunicationUtil.getInstance().getFileUploaderParamsMap();
            if (token != null) {
                params.put("DFS_KEY", token);
            }
            // Built from the PROTOCOL, HOST and PORT settings plus dah_url, so with no settings it
            // targets https on localhost, port 443.
            String url = ServerAgentConstants.pROTOCOL + "://" + ServerAgentConstants.getServerHost() + ":" + ServerAgentConstants.getServerPort() + ServerAgentConstants.dah_url;
            HashMap resHeader = ZRAgentReportClient.getInstance().logFileUploader(url, params, ZReportsAgentCommunicationUtil.getInstance().getHeadersPair(), zip);
            EUMLog.log("AGENT", "Log upload status " + resHeader.get("status"));
        } catch (Exception e) {
            EUMLog.log("AGENT", "Log upload failed : " + e.getMessage());
        } finally {
            // Runs after success and after failure, so logs.zip is not left in eum.home; the
            // result of delete is ignored.
            zip.delete();
        }
    }
}

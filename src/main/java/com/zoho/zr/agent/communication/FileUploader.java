/*
 * Zips the agent's log files and uploads the archive to the server. transferData asks
 * getLogFileName for the archive path, which first rebuilds data.zip under the eum.home directory
 * through viewlogs. It then hands the file, the parameter map and freshly fetched headers to the
 * report client. The static logFetchType regex picks which log file names go into the archive and
 * is shared by every instance.
 */
package com.zoho.zr.agent.communication;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.agent.util.ZReportsAgentCommunicationUtil;
import com.calvodex.eum.util.EUMLog;
import com.zoho.agent.CommunicationUtil.ZRAgentReportClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class FileUploader extends AbstractAgentDataSender {

    /**
     * A file is zipped only if this pattern matches its whole name, so with the default empty
     * value no name matches and the archive holds no entries.
     */
    public static String logFetchType = "";

    FileUploader() {
        this.url = this.url+ServerAgentConstants.dah_url;
        this.paramValues = ZReportsAgentCommunicationUtil.getInstance().getFileUploaderParamsMap();
    }


    FileUploader(String logFetchType) {
        this.url = this.url+ServerAgentConstants.dah_url;
        this.paramValues = ZReportsAgentCommunicationUtil.getInstance().getFileUploaderParamsMap();
        // This assigns the static field, so the pattern also applies to every later upload,
        // including ones built with the no-argument constructor.
        this.logFetchType = logFetchType;
    }

    public static double viewlogs(String dpath){
         FileOutputStream dest = null;
         BufferedInputStream origin = null;
         ZipOutputStream out = null;
         FileInputStream fi = null;
        double size=0;
        double zipSizeInMB =0 ;
        String path="";
        String[] files= null;
        try{
             File f = new File(dpath+File.separator+"logs"+File.separator);
             files= f.list();
             path = dpath+File.separator+"data.zip";
             File toCheck = new File(path);
             if (toCheck.exists()) {
                 toCheck.delete();
             }
             dest = new FileOutputStream(path);
             out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            // Level 9 is the strongest Deflater compression, trading CPU time for a smaller
            // upload.
            out.setLevel(9);
            byte data[] = new byte[2048];
            EUMLog.log("AGENT", "Adding files");
            for (String file : files) {
                // Lock files are skipped outright, and every other name must fully match
                // logFetchType.
                if(!file.endsWith(".lck")){
                    if (Pattern.matches(logFetchType, file)) {
                        fi = new FileInputStream(dpath+ File.separator + "logs" + File.separator +file);
                        origin = new BufferedInputStream(fi, 2048);
                        ZipEntry entry = new ZipEntry(file);
                        out.putNextEntry(entry);
                        int count;
                        while ((count = origin.read(data, 0, 2048)) != -1) {
                            out.write(data, 0, count);
                        }
                        origin.close();
                        fi.close();
                    }
                }
            }
             out.close();
             File zipFile = new File(path);
             if (zipFile.exists()) {
                 // The size is reported in mebibytes: for example 3,145,728 bytes / 1024 = 3072,
                 // then / 1024 = 3.0. Zero is returned if the archive is missing or building it
                 // threw.
                 double f1 = zipFile.length();
                 double dbl = f1/1024.0;
                 size = dbl/1024.0;
                 zipSizeInMB =size;
             }else{
                    EUMLog.log("AGENT", "[ Zip File Not Exists ]" +path );
             }
        } catch (Exception e) {
            EUMLog.log("AGENT", "Problem in creating logs zip file");
            e.printStackTrace();
        }finally{
            try{
                dest.close();
                origin.close();
                out.close();
                fi.close();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return zipSizeInMB;
    }


    @Override
    protected void transferData() throws Exception {
        EUMLog.log("AGENT", "[ Logging ] : \nParams : "+this.paramValues.toString());
        File logfile = null;
        try {
            String filename = getLogFileName();
            logfile = new File(filename);
            this.headersPair =  ZReportsAgentCommunicationUtil.getInstance().getHeadersPair();
            // The response is a map whose status entry is only logged. Errors here are printed and
            // not rethrown, so the scheduler sees a normal completion.
            HashMap resHeader = ZRAgentReportClient.getInstance().logFileUploader(this.url, this.paramValues,this.headersPair,logfile);
            String status = (String) resHeader.get("status");
            EUMLog.log("AGENT", "MESSAGE SENDER STATUSCODE " + status);
            EUMLog.log("AGENT", "[ Logging Completed ] ");
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    private String getLogFileName() {
        String filename =null;
        String filePath = System.getProperty("eum.home");
        // The returned size is ignored, and the name is built from the same eum.home path that
        // viewlogs wrote to.
        viewlogs(filePath);
        filename = filePath + File.separator + "data.zip";
        return filename;
    }

}

/*
 * Fetches an update archive for the agent. transferData first asks the report client for download
 * details, using the downloader parameters and headers, and reads a "headerurl" entry from the
 * returned map. If that entry is present, it streams the URL into ./update/update.zip and, when
 * unzipData is set, extracts the archive into the working directory. run wraps this so that
 * failures only set isException.
 */
package com.zoho.zr.agent.communication;

import com.calvodex.eum.agent.commframework.ProbeUpdator;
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

class DataDownloader extends AbstractAgentDataSender {

    public String module = "AGENT";
    
    public String action = null;
    
    public boolean unzipData = false;
    
    public boolean isException = false;
    DataDownloader(String downloadAction){
        action = downloadAction;
        // Appends the download path to the url field inherited from the base class.
        url += ServerAgentConstants.dr_url;
    }
    
    DataDownloader(String downloadAction,Boolean unzip){
        action = downloadAction;
        url += ServerAgentConstants.dr_url;
        unzipData = unzip;
    }
    
    @Override
    public void run(){
        try {
            transferData();
        } catch (Exception ex) {
            // Any exception from transferData stops here and is not passed on, so callers must
            // read this flag after run returns to know whether the download failed.
            isException = true;
        }
    }

    @Override
    protected void transferData() throws Exception {
        
        paramValues = ZReportsAgentCommunicationUtil.getInstance()
                        .getZRAgentDataDownloaderParamsMap();
        
        EUMLog.log(module, "[ Data Downloader - Starting Download ] - " + paramValues+"-------------"+action);
        headersPair = ZReportsAgentCommunicationUtil.getInstance().getHeadersPair();
        HashMap responcehearder =  ZRAgentReportClient.getInstance().updateDownloader(url, paramValues, headersPair);
        EUMLog.log(module, "[ Data Downloader -  Download Completed ]");
        

        // A missing "headerurl" entry leaves this null, and the method then returns without
        // downloading anything or reporting an error.
        String downloadurl = (String) responcehearder.get("headerurl");
        
         EUMLog.log(module, "[ Data Downloader -  Header URL -"+downloadurl);

         
         String fileName = "update.zip";
         
         if (downloadurl != null) {
         
         BufferedInputStream bis = null;
         FileOutputStream fis = null;
         try {
             
            
             
             File file = null;
      
             // The path is relative to the process working directory.
             file = new File("."+File.separator+"update"+File.separator+fileName);
         
             
              // Deleting the old file means the directory already exists, so only a first download
              // needs mkdirs.
              if (file.exists()) {
                     EUMLog.log(module, "[ Data Downloader ] Update File already Exist . Removing Old one");
                    file.delete();
               }
              else {
                   file.getParentFile().mkdirs();
               }
            
             URL url = new URL(downloadurl);
        
             bis = new BufferedInputStream(url.openStream());
             fis = new FileOutputStream(file);
             byte[] buffer = new byte[1024];
             int count = 0;
             // Each pass writes exactly count bytes, so a final short read of, say, 300 bytes is
             // not padded out to 1024.
             while ((count = bis.read(buffer, 0, 1024)) != -1) {
                 fis.write(buffer, 0, count);
                                       }
               } catch (IOException e) {
            e.printStackTrace();
            // Rethrowing lets run set isException, and the finally block still closes both
            // streams.
            throw e;
        } finally {
             if (fis != null) {
                 fis.close();
             }
             if (bis != null) {
                 bis.close();
             }
        }
         EUMLog.log(module, "[ Data Downloader ] "+"[Success ]");
         if(unzipData == true){
             
             EUMLog.log(module, "[ Data Downloader ] Going to extract the downloaded data ");
             
             // The archive path matches the file just written, resolved against the same working
             // directory.
             ProbeUpdator.extractFiles("update"+File.separator+fileName, ".");
             ServerAgentConstants.setAgentConfig(ServerAgentConstants.getAgentConfig());
         }
}
    }
    
}

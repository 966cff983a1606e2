/*
 * Stores the file type and maximum sample size as strings in the inherited credential map, so they
 * survive a round trip through a plain string map.
 */
package com.zoho.agent.datasource.file.credential;

import com.zoho.agent.credential.DataSourceCredential;
import com.zoho.agent.datasource.constants.ZROPDSConstants;

import java.util.Map;

public class FileCredential extends DataSourceCredential {

    public FileCredential(){
        super(ZROPDSConstants.CredType.FileCredential);
    }

    public FileCredential(Map<String, String> credMap){
        super(credMap);
    }

    public void setMaxSampleFetchSize(Integer size){
        this.credMap.put("MAXSAMPLESIZE", size.toString());
    }

    /**
     * Integer.parseInt throws NumberFormatException when MAXSAMPLESIZE was never set.
     */
    public int getMaxSampleFetchSize(){
        String max = this.credMap.get("MAXSAMPLESIZE");
        return Integer.parseInt(max);
    }

    public void setFileType(String fileType) {
        this.credMap.put("FILETYPE", fileType);
    }

    public String getFileType(){
        return this.credMap.get("FILETYPE");
    }

}

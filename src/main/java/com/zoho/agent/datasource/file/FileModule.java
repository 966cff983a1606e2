/*
 * Holds one file module as a JSON object carrying the file path, target table name, fetch limit,
 * module id, import type and import options. Getters read single keys, and getFileImportParams
 * collects the options that are passed on to an upload.
 */
package com.zoho.agent.datasource.file;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FileModule {
    private static final String ZOHO = "ZOHO_";
    public enum ModuleType{
        CSV;
    }

    public JSONObject jsonObject;

    public FileModule(JSONObject jsonObject){
        this.jsonObject = jsonObject;
    }

    /**
     * Writes MODTYPE into the caller's params object and keeps that same object, so the caller
     * also sees the added key.
     */
    public FileModule(ModuleType moduleType,JSONObject params) throws Exception {
        params.put("MODTYPE",moduleType);
        jsonObject = params;
    }

    public Long getModuleId() throws Exception{
        return jsonObject.getLong("OBJID");
    }

    public String getTableNameInReports() {
        try {
            return jsonObject.getString("REPORTSTABLENAME");
        }catch (JSONException e){
            e.printStackTrace();
            return null;
        }
    }

    public String getFilePath(){
        try {
            return jsonObject.getString("FILEPATH");
        }catch (JSONException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * MAXFETCHLIMIT is stored as a string and parsed here; a missing key gives 0.
     */
    public int getMaxFetchSize(){
        try {
            return Integer.parseInt(jsonObject.getString("MAXFETCHLIMIT"));
        }catch (JSONException e){
            e.printStackTrace();
            return 0;
        }
    }

    public JSONObject getJsonObject(){
        return this.jsonObject;
    }

    /**
     * Starts with every key that begins with the ZOHO prefix, taking each value through toString.
     * It then maps MATCHINGCOLS (when not empty), CANADDNEWCOLUMN and FIRSTROWISFIELDS onto their
     * prefixed names, and these overwrite any same-named key copied first. Example:
     * {ZOHO_IMPORT_TYPE: APPEND, FILEPATH: /x.csv, FIRSTROWISFIELDS: true} yields
     * {ZOHO_IMPORT_TYPE=APPEND, ZOHO_LOCAL_FIRSTROWISFIELDS=true}.
     */
    public Map<String,String> getFileImportParams() throws Exception{
        Map<String,String> importParams = new HashMap();
        for(Iterator it=jsonObject.keys();it.hasNext();){
            String key = (String)it.next();
            String value = jsonObject.get(key).toString();
            if(value != null && key.startsWith(ZOHO))
                importParams.put(key,value);
        }
        if(jsonObject.has("MATCHINGCOLS") && jsonObject.get("MATCHINGCOLS") != null && !"".equals(jsonObject.get("MATCHINGCOLS"))){
            importParams.put("ZOHO_MATCHING_COLUMNS",jsonObject.getString("MATCHINGCOLS"));
        }
        if(jsonObject.has("CANADDNEWCOLUMN") && jsonObject.get("CANADDNEWCOLUMN") != null){
            importParams.put("ZOHO_LOCAL_CANADDNEWCOLUMN",jsonObject.getString("CANADDNEWCOLUMN"));
        }
        if(jsonObject.has("FIRSTROWISFIELDS") && jsonObject.get("FIRSTROWISFIELDS") != null){
            importParams.put("ZOHO_LOCAL_FIRSTROWISFIELDS",jsonObject.getString("FIRSTROWISFIELDS"));
        }
        return importParams;
    }

    public String getImportType() throws Exception{
        return jsonObject.getString("ZOHO_IMPORT_TYPE");
    }
}

/*
 * Wraps one JSON object describing a file-based data source: a connection id under CONNECTIONID,
 * two credential maps under ZR_CREDENTIAL and FILEDATASOURCE, and a FILEMODULES array of per-file
 * modules. The three-argument constructor and setFileModules build that object, and the getters
 * rebuild typed objects from it, so a source can travel as JSON and be read back on the other
 * side.
 */
package com.zoho.agent.datasource.file;

import com.zoho.agent.credential.ZRCredential;
import com.zoho.agent.datasource.file.credential.FileCredential;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileDataSource {

    /**
     * Backing state for every getter; the single-argument constructor replaces it with the given
     * object instead of copying it.
     */
    private JSONObject fileSourceObject = new JSONObject();

    public FileDataSource(JSONObject dbSourceObject) {
        this.fileSourceObject = dbSourceObject;
    }

    public FileDataSource(Long connectionId, FileCredential fileCredential, ZRCredential zrCredential) throws Exception {
        fileSourceObject.put("CONNECTIONID", connectionId);
        // Credential maps are stored as nested JSON objects so that getMap can turn them back into
        // string maps later.
        fileSourceObject.put("ZR_CREDENTIAL", new JSONObject(zrCredential.getMap()));
        fileSourceObject.put("FILEDATASOURCE", new JSONObject(fileCredential.getMap()));
    }

    public void setFileModules(List<FileModule> fileModules) throws Exception {
        JSONArray fileModuleArray = new JSONArray();
        for (FileModule fileModule : fileModules) {
            fileModuleArray.put(fileModule.getJsonObject());
        }
        // Replaces any earlier module list rather than appending to it.
        fileSourceObject.put("FILEMODULES", fileModuleArray);
    }

    public List<FileModule> getFileModules() throws Exception {
        List<FileModule> fileModules = new ArrayList();
        // getJSONArray throws when FILEMODULES is absent, so setFileModules, or a received object
        // that carries that key, must come first.
        JSONArray filemoduleArray = fileSourceObject.getJSONArray("FILEMODULES");
        for (int i=0;i<filemoduleArray.length();i++){
            FileModule fileModule = new FileModule(filemoduleArray.getJSONObject(i));
            fileModules.add(fileModule);
        }
        return fileModules;
    }

    public Long getConnectionId() throws Exception {
        return fileSourceObject.getLong("CONNECTIONID");
    }

    public ZRCredential getZRCredential() throws Exception{
        JSONObject jsonObject = fileSourceObject.getJSONObject("ZR_CREDENTIAL");
        return new ZRCredential(getMap(jsonObject));
    }

    public FileCredential getFileCredential(){
        try {
            JSONObject jsonObject = fileSourceObject.getJSONObject("FILEDATASOURCE");
            return new FileCredential(getMap(jsonObject));
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public JSONObject getJSONObject(){
        return this.fileSourceObject;
    }

    /**
     * Copies every key of a nested object into a new string map; if a JSONException stops the
     * loop, the entries gathered so far are returned.
     */
    private final Map<String,String> getMap(JSONObject mapObject){
        Map<String, String> toReturn = new HashMap<String, String>();
        try {
            Iterator<String> mapIterator = mapObject.keys();
            while (mapIterator.hasNext()) {
                String mapKey = mapIterator.next();
                String mapValue = mapObject.getString(mapKey);
                toReturn.put(mapKey, mapValue);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return toReturn;
    }
}

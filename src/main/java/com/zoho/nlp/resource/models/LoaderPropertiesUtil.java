/*
 * Turns configuration property values into loader settings. A model path value, either one path or
 * a JSON array of indexed paths, becomes an index-to-full-path map, and a companion key prefixed
 * with LOAD_ decides whether loading is on. Model paths are resolved against the NLPResource base
 * path; getFileLoaderProperties uses the one-argument getFullPath instead.
 */
package com.zoho.nlp.resource.models;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.resource.NLPResource;
import com.zoho.nlp.resource.NLPResourceManager;
import com.zoho.nlp.util.NLPUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoaderPropertiesUtil {

    /**
     * Only a value equal to "false", ignoring case, disables loading. A missing property or any
     * other text, such as "no" or "0", yields TRUE, so loading is on by default.
     */
    public static Boolean isModelLoadingEnabled(String propertyKey){
        String propValue = NLPUtil.getPropertyValue(propertyKey);
        if(propValue != null) {
            if (propValue.equalsIgnoreCase("false")) {
                return Boolean.FALSE;
            } else {
                return Boolean.TRUE;
            }
        } else {
            return Boolean.TRUE;
        }
    }
    
    /**
     * Example: key X becomes LOAD_X, the flag key that isModelLoadingEnabled reads.
     */
    public static String getLoadingPropertyKey(String propertyKey){
        return "LOAD_"+propertyKey;
    }
    
    public static ModelLoaderProperties getModelLoaderProperties(String propertyKey) throws NLPException {
        String path = NLPUtil.getPropertyValue(propertyKey);
        Boolean isLoadEnabled = isModelLoadingEnabled(getLoadingPropertyKey(propertyKey));
        return getModelLoaderProperties(path, isLoadEnabled);
    }
    
    /**
     * When loading is disabled the map stays empty. isLoadingEnable must not be null, because the
     * if unboxes it. Example: [{"MODEL_INDEX":1,"MODEL_FILEPATH":"a.bin"}] gives {1: full path of
     * a.bin}; a repeated MODEL_INDEX keeps the last path.
     */
    public static ModelLoaderProperties getModelLoaderProperties(String filePath, Boolean isLoadingEnable) throws NLPException {
        Map<Integer, String> indexVSFilePath = new HashMap<Integer, String>();
        
        NLPResource nlpResource = NLPResourceManager.getNLPResource();
        
        if(isLoadingEnable){
            try {
                JSONArray filePathJSONArr = new JSONArray(filePath);
                for(int i=0; i< filePathJSONArr.length(); i++){
                    JSONObject filePathJSONObj = filePathJSONArr.getJSONObject(i);
                    
                    Integer modelFileIndex = filePathJSONObj.getInt("MODEL_INDEX");
                    String relativePath = filePathJSONObj.getString("MODEL_FILEPATH");
                    
                    indexVSFilePath.put(modelFileIndex, NLPUtil.getFullPath(relativePath, nlpResource.getBasePath() ));
                }
            } catch (JSONException e) {
                // Not a JSON array: the value is a single model path, stored at index 0
                String fullPath = NLPUtil.getFullPath(filePath, nlpResource.getBasePath());
                indexVSFilePath.put(0,fullPath);
            }
        }
        
        return new ModelLoaderProperties(indexVSFilePath, isLoadingEnable);
    }

    /**
     * Unlike getModelLoaderProperties, the path is resolved even when loading is disabled.
     */
    public static FileLoaderProperties getFileLoaderProperties(String propertyKey) throws NLPException {
        String filePath = NLPUtil.getPropertyValue(propertyKey);
        Boolean isLoadEnabled = isModelLoadingEnabled(getLoadingPropertyKey(propertyKey));

        String fullFilePath = NLPUtil.getFullPath(filePath);
        return new FileLoaderProperties(fullFilePath,isLoadEnabled);
    }

}

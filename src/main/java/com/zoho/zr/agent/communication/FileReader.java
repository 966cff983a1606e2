/*
 * Loads a Java properties file into a new map of string keys to string values. readFile opens the
 * path, lets Properties parse it and copies each entry through String.valueOf, while
 * readConfigFile only delegates to a fresh instance. getInstance lazily creates one shared
 * instance, but neither read method uses any instance state.
 */
package com.zoho.zr.agent.communication;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

class FileReader {

    private static FileReader fileReader = null;

    Map<String,String> paramValues = new HashMap<String, String>();

    public static FileReader getInstance(){
        if(fileReader == null){
            fileReader = new FileReader();
        }
        return fileReader;
    }

    /**
     * Any failure while opening or parsing is printed and swallowed, so the caller gets whatever
     * entries were already copied, possibly an empty map.
     */
    public Map readFile(String configFilePath) {
        Map<String,String> paramValue=new HashMap<String,String>();
        FileInputStream config = null;
        try {
            config = new FileInputStream(configFilePath);
            Properties configProp=new Properties();
            configProp.load(config);
            Set set = configProp.entrySet();
            for (Object aSet : set) {
                Map.Entry entry = (Map.Entry) aSet;
                paramValue.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }catch(Exception ex){
            ex.printStackTrace();
        } finally
        {try {
            config.close();
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        }return paramValue;
    }


    public Map readConfigFile(String filePath) {

        FileReader fileRead = new FileReader();
        Map<String,String>  paramValues = fileRead.readFile(filePath);

        return paramValues;
    }

}

/*
 * Caches agent configuration and per-service URLs in two static maps, filling them lazily from the
 * eDiscovery server's agent configuration endpoint. getConfiguration loads the whole configuration
 * on first use, getServiceURL fetches one service URL at a time, and clearConfigurations empties
 * both maps so the next lookups fetch again.
 */
package com.zoho.accounts.ediscovery.agent;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.accounts.ediscovery.common.EDUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The class holds util method for eDiscovery Agent framework
 *
 */
public class EDiscoveryAgentUtil {

    private static final Logger LOGGER = Logger.getLogger(EDiscoveryAgentUtil.class.getName());
    
    /**
     * An empty map means configurations are not loaded; once a setter stores any value the map is
     * non-empty and getConfiguration no longer fetches from the server.
     */
    private static Map<String, String> agentConfiguration = new HashMap<>();

    /**
     * 512 * 1024 * 1024 = 536,870,912 bytes, which still fits in an int before widening to long.
     */
    private static final long DEFAULT_ZIP_SIZE_LIMIT = 512 * 1024 * 1024;// 512MB
    
    public static void setEARToken (String earToken) {
        
        agentConfiguration.put("ear_token", earToken);
    }
    
    static String getEARToken() {

        return getConfiguration("ear_token");
    }
    
    public static void setDFSNameNode (String dfsNameNode) {
        
        agentConfiguration.put("name_node", dfsNameNode);
    }
    
    public static String getDFSNameNode() {
        
        return getConfiguration("name_node");
    }
    
    public static long getZipSizeLimit() {

        String conf = getConfiguration("zip_size_limit");
        // A configured value such as "1048576" is returned as 1048576; without a value accepted by
        // EDUtil.isValid the default applies.
        if (EDUtil.isValid(conf)) {
            return Long.parseLong(conf);
        }

        return DEFAULT_ZIP_SIZE_LIMIT;
    }

    public static String getConfiguration(String configName) {

        initConfigurations();
        return agentConfiguration.get(configName);
    }
    
    public static void initConfigurations() {
        
        if (!isConfigurationsLoaded()) {
            reInitConfigurations();
        }
    }

    /**
     * Loads all the required configurations required for initiate the agent
     * 
     */
    private static void reInitConfigurations() {
        
        if(isConfigurationsLoaded()) {
            return;
        }
        
        try {
            // A null or failed response leaves the map empty, so the next getConfiguration call
            // asks the server again.
            JSONObject confJson = getAgentConfiguration(null);
            if(confJson == null) {
                return;
            }

            // Built in a separate map and swapped in at the end, so an exception while reading
            // keys leaves the previous map in place.
            Map<String, String> newConf = new HashMap<>();

            Iterator<String> itr = confJson.keys();
            while (itr.hasNext()) {
                String key = itr.next();
                // Every value is stored as text via String.valueOf, e.g. a numeric 1048576 becomes
                // "1048576".
                newConf.put(key, String.valueOf(confJson.get(key)));
            }

            agentConfiguration = newConf;
        }
        catch (Exception e) {
            LOGGER.log(Level.WARNING, "@@@ED_Agent Exception while loading configurations", e);
        }
    }
    
    public static boolean isConfigurationsLoaded() {
        
        return !agentConfiguration.isEmpty();
    }
    
    private static JSONObject getAgentConfiguration(String queryParam) throws Exception {
        
        String serverURL = EDUtil.getEDiscoveryServerURL();
        // With queryParam "service=abc" the URL becomes the server URL plus
        // /agent/configuration?iscsignature=<signature>&service=abc; without it only the signature
        // parameter is sent.
        String fullURL = serverURL + "/agent/configuration?iscsignature=" + SecurityUtil.sign();
        
        if (EDUtil.isValid(queryParam)) {
            fullURL = fullURL + "&" + queryParam;
        }

        String response = IAMUtil.connectAndGet(fullURL);
        
        if (EDUtil.isValid(response)) {
            return new JSONObject(response);
        }
        
        LOGGER.log(Level.WARNING, "@@@ED_Agent Invalid Response for Configuration request.");
        return null;
    }
    
    public static void clearConfigurations () {
        
        agentConfiguration.clear();
        
        SERVICE_URLS.clear();
    }
    
    private static final Map<String, String> SERVICE_URLS = new HashMap<String, String>();
    
    public static void setServiceUrl (String serviceName, String url) {
        
        SERVICE_URLS.put(serviceName, url);
    }
    
    public static String getServiceURL(String serviceName) {

        // Only URLs accepted by EDUtil.isValid are cached; otherwise every call asks the server
        // again and the map lookup returns null.
        if (!SERVICE_URLS.containsKey(serviceName)) {
            String url = getServiceURLFromServer(serviceName);
            if(EDUtil.isValid(url)) {
                
                SERVICE_URLS.put(serviceName, url);
            }
        }

        return SERVICE_URLS.get(serviceName);
    }

    private static String getServiceURLFromServer(String serviceName) {

        String queryParam = "service=" + serviceName;
        try {
            JSONObject result = getAgentConfiguration(queryParam);
            if (result == null) {
                return null;
            }

            // optString yields an empty string when the response lacks the service key.
            return result.optString(serviceName);
        }
        catch (Exception e) {
            LOGGER.log(Level.WARNING, "@@@ED_Agent Exception while fetching service url from agent", e);
        }

        return null;
    }
}

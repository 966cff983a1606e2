/*
 * Loads system properties for a node from a database query and applies them with
 * System.setProperty. The static previouslyLoadedMap holds the last applied set, so a load writes
 * properties only when the query result differs from it. The returned flag tells callers whether
 * that happened. Both no-argument entry points use ChangeDataController.nodeID and perform a full
 * load.
 */
package com.zoho.columnardb.admin;

import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ColDBPropsUtil
{
    private static final Logger LOGGER = Logger.getLogger( ColDBPropsUtil.class.getName() );
    /**
     * Holds the last applied property set; it is replaced as a whole on each changed load and
     * shared by all callers.
     */
    private static HashMap<String, String> previouslyLoadedMap = new HashMap<String, String>();

    public static StringBuffer loadColDBPropsUtil() throws Exception
    {
        return (StringBuffer) loadColDBPropsUtil(ChangeDataController.nodeID)[0];
    }

    /**
     * 
     * @return StringBuffer -  Logged message
     *        isPropLoaded - Whether Loads again or not
     * @throws Exception 
     */
    public static Object[] loadColDBPropsUtil(long nodeID) throws Exception
    {
        StringBuffer logMsg = new StringBuffer("Loading System Properties! \n");
        boolean isPropLoaded = false;
        try
        {
            // Runs the query named GetColDBProperties with the node id bound to NODEID;
            // getAsHashmap then fills newPropMap using result columns 1 and 2 as key and value.
            String query = QueryUtil.getSQLString("GetColDBProperties", new Object[][]{{"NODEID", nodeID}});
            HashMap<String, String> newPropMap = new HashMap<String, String>();
            log("Configuring props for node id =" + nodeID);
            SQLQueryAPI.getAsHashmap(query, newPropMap, 1, 2, false, new RptSlaveAdapter(ChangeDataController.adminCredential));
            String logMsgElse = "Please configure the properties\n";

            if (newPropMap.size() > 0){
                // For example, a first load returning {a=1} differs from the empty map, so a is
                // set and the flag is true; an identical second load sets nothing and returns
                // false. Keys dropped from the table keep their current system property value.
                if(!newPropMap.equals(previouslyLoadedMap)){
                    for(Map.Entry<String, String> entry : newPropMap.entrySet()){
                        System.setProperty( entry.getKey(), entry.getValue());
                        logMsg.append(entry.getKey().toString()).append("=").append(System.getProperty(entry.getKey().toString())).append("\n");
                    }
                    // The map is stored only after every property was set; if setProperty throws
                    // midway, the previous map remains and the next load applies the set again.
                    previouslyLoadedMap = newPropMap;
                    isPropLoaded = true;
                }else{
                    logMsg.append("Props not loaded as there is no changes at all");
                }
            }
            else
            {
                logMsg.append( logMsgElse );
            }
        }catch(Exception e){
            logMsg.append("Exception caught while loading System Properties:"+e);
        }
        
        log(logMsg.toString());
        return new Object[]{logMsg, isPropLoaded};
    }
    
    /**
     * @return true-if the prop is loaded
     *         false-if there is no change in the props(means properties are already exists)
     */
    public static boolean isPropertiesLoaded() throws Exception{
        // Runs a full load, which sets properties as a side effect, and returns only the flag.
        return (Boolean)loadColDBPropsUtil(ChangeDataController.nodeID)[1];
    }

    private static void log(String msg) {
        LOGGER.log( Level.INFO, msg );
    }

}

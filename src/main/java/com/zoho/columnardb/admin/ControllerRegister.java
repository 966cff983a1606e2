/*
 * Starts this node's controller: it takes the controller IP from a system property, loads
 * column-store settings and credentials, finds the node ID mapped to that IP, and then either
 * registers a new controller instance or reuses the one already stored. The node row is then bound
 * to that instance. Order matters: the node lookup uses the admin credential, and the column-store
 * server credential is loaded only afterwards. ColDBPropsUtil also needs the node ID. The resolved
 * instance and node IDs are published as static fields on ChangeDataController, where
 * QueryTableSyncLogger reads nodeID. Each query is fetched by name from QueryUtil and run through
 * SQLQueryAPI.
 */
package com.zoho.columnardb.admin;

import com.zoho.columnardb.controller.framework.ReUseRowStoreAdapter;
import com.zoho.columnardb.controller.util.ConsoleOut;
import com.zoho.columnardb.controller.util.DataGridInstanceFetchUtil;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.util.SyncConfigurationUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.commands.ScriptUtil;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ControllerRegister {

    private static final Logger LOGGER = Logger.getLogger(ControllerRegister.class.getName());
    /**
     * Any failure throws out of start, so a read-only grid that is set up wrongly or an IP with no
     * node mapping stops the controller before any registration happens.
     */
    public static void start() throws Exception {

        // Falls back to the loopback address when the property is unset; checkNodeID looks this IP
        // up in the node table.
        String ipAddress = System.getProperty("coldb.ipaddress", "127.0.0.1");
        if(ipAddress == null){
            ConsoleOut.println("Controller IPAddress is not assigned");
            throw new Exception("Controller IPAddress is not assigned");
        }

        ChangeDataController.loadColDBProperties();

        // Prefix for console and log messages: it stays empty on a normal grid and becomes "DR - "
        // on a read-only grid.
        String controllerName = "";

        // A read-only grid may start only if the other grid's database IP property is set and that
        // grid is the read-write master cluster; either failure prints and throws.
        if(DataGridInstanceFetchUtil.isReadOnlyDataGrid()) {
            controllerName = "DR - ";

            String otherGridJbossdbIp = System.getProperty("zdb.rowstore.othergrid.jbossDBIpAddr");
            if ((otherGridJbossdbIp != null) && (!otherGridJbossdbIp.isEmpty())) {
                if(!DataGridInstanceFetchUtil.isRWMasterCluster("OtherGrid") ) {
                    ConsoleOut.println("Please Enter proper Main mysql cluster IP for DR. ");
                    throw new Exception("Please Enter proper Main mysql cluster IP for DR. ");
                }
            } else {
                ConsoleOut.println("Currently configured mysql cluster in DR. Please give Main Grid JbossDB IP Address, User name & Password ");
                throw new Exception("Currently configured mysql cluster in DR. Please give Main Grid JbossDB IP Address, User name & Password");
            }
        }


        // Besides returning the node ID, this also sets ChangeDataController.dbType from the same
        // row.
        long nodeID = checkNodeID(ipAddress);

        // Loaded after the node lookup; checkInstanceID and updateInstnaceID below need
        // colDBServerIpCred.
        ChangeDataController.loadColDBServerCred();

        ColDBPropsUtil.loadColDBPropsUtil(nodeID);

        ChangeDataController.loadStaticVariables();
        
        // A result of 0 means the column store holds no instance ID yet, which is treated as a
        // first start.
        long instanceID = checkInstanceID();


        // New registration inserts a controller row to obtain a generated ID, then stores that ID
        // in the column store so the next restart finds it, and finally binds the node to it. The
        // restart branch only re-binds the node.
        if(instanceID == 0){
            ConsoleOut.println(controllerName+" New controller registration..");
            log(controllerName + " New controller registration..");
            instanceID = registerController();
            updateInstnaceID(instanceID);
            updateNodeStatus(nodeID,instanceID);
        }
        else{
            ConsoleOut.println(controllerName+" Controller restart");
            log(controllerName + " Controller restart");
            updateNodeStatus(nodeID,instanceID);
        }
        ConsoleOut.println(controllerName+" Controller Started.");
        
        if(ChangeDataController.isVWReadOnly){
            ConsoleOut.println("Controller starts with Read Only Mode");
        }
        log(controllerName+" Controller started..");
        // Published only after registration succeeds, so these statics are never left pointing at
        // a half-registered instance.
        ChangeDataController.instanceID= instanceID;
        ChangeDataController.nodeID = nodeID;
        
        // The parent node defaults to this node's own ID: with nodeID 7 the default string is "7",
        // which parses back to 7. A non-numeric property value makes parseLong throw and aborts
        // start.
        ChangeDataController.parentNodeID = Long.parseLong(System.getProperty("coldb.parent.nodeid", ""+nodeID));

        SyncConfigurationUtil.loadSyncConfigurationUtil();
        ColDBLogger.loadColDBLoggerProps();
        
        // Clears any sync lock this node left from a previous run; removeSyncLock does nothing
        // unless sync-with-flag is enabled.
        removeSyncLock(nodeID);
        ScriptUtil.executeSyncedFilesDeleteStartupTask();
        // Decryption runs last, over the column-store server credential.
        ServerRestartDecrypt.decryptAllTable((new RptSlaveAdapter(ChangeDataController.colDBServerIpCred)));
    }
    
    
    /**
     * Deletes the DeleteSyncLock rows for the node through the admin credential, and only when the
     * sync flag is enabled.
     */
    public static void removeSyncLock(long nodeID) throws Exception {
        if(ChangeDataController.isSyncWithFlagEnabled()) {
            String updateStatusStr;
            updateStatusStr = QueryUtil.getSQLString("DeleteSyncLock", new Object[][]{{"NODEID",nodeID}});
            SQLQueryAPI.executeUpdate(updateStatusStr,new RptSlaveAdapter(ChangeDataController.adminCredential));
        }   
    }
    
    /**
     * Reads the first row of GetNodeID for the IP. Column 0 is the node ID and column 1 is stored
     * as dbType. If there is no row or the ID is null, the method prints and throws, so an
     * unmapped IP halts startup.
     */
    public static long checkNodeID(String ipAddress) throws Exception{
        String checkNodeID = QueryUtil.getSQLString("GetNodeID",new Object[][] {{"IPADDRESS",ipAddress}});
        Object[] insID = (Object[])SQLQueryAPI.getFirstResultAsArray(checkNodeID,new RptSlaveAdapter(ChangeDataController.adminCredential));
        if (insID != null && insID[0] != null) {
            ChangeDataController.dbType = insID[1].toString();
            return Long.parseLong(insID[0].toString());
        }
        else{
            ConsoleOut.println("IP address is not mapped with node ID. Please assign using ControllerMgmt.jsp page before proceed");
            throw new Exception("IP address is not mapped with node ID. Please assign using ControllerMgmt.jsp page before proceed");
        }
    }
    /**
     * Writes the instance ID into the column store; this is the value checkInstanceID returns on
     * the next start.
     */
    public static void updateInstnaceID(long instanceID) throws Exception{
        String insertStr = QueryUtil.getSQLString("InsertIntoInstance",new Object[][] {{"INSTANCEID",instanceID}});
        Adapter coldbAdapter = new RptSlaveAdapter(ChangeDataController.colDBServerIpCred);
        SQLQueryAPI.executeUpdate(insertStr,coldbAdapter);
    }
    
    /**
     * Returns 0 when the query yields no value; a non-numeric value throws NumberFormatException.
     */
    public static long checkInstanceID() throws Exception{
        String checkInstanceID = QueryUtil.getSQLString("GetInstanceID");
        Adapter coldbAdapter = new RptSlaveAdapter(ChangeDataController.colDBServerIpCred);
        Object insID = SQLQueryAPI.getFirstValue(checkInstanceID,coldbAdapter);
        if(insID != null){
            return Long.parseLong(insID.toString());
        }
        return 0;
    }
    
    /**
     * The insert and the read of the generated ID share one ReUseRowStoreAdapter, so the ID read
     * follows the insert through the same adapter. The finally block closes it whether
     * registration returns or throws.
     */
    public static long registerController() throws Exception{

        ReUseRowStoreAdapter reuseRowStoreAdapter= new ReUseRowStoreAdapter(ChangeDataController.adminCredential);
        try{
        log("Admin IP Credential in registercontroller"+reuseRowStoreAdapter.credForGetConn.ipAddr);
        String insertStr = QueryUtil.getSQLString("InsertIntoColDBInstance",true);
        SQLQueryAPI.executeUpdate(insertStr,reuseRowStoreAdapter);
        String getControllerID = QueryUtil.getSQLString("GetLastInserID",true);
        Object insID = SQLQueryAPI.getFirstValue(getControllerID,reuseRowStoreAdapter);
        if(insID == null){
            ConsoleOut.println("Registration failure");
            throw new Exception("Registration failure");
        }
        return Long.parseLong(insID.toString());
        }
        finally{
            reuseRowStoreAdapter.closeReUsedCon();
        }   
    }

    /**
     * Records the instance ID on the node row through the admin credential; both the
     * new-registration and restart paths call it.
     */
    public static void updateNodeStatus(long nodeID, long instanceID) throws Exception{
        String updateStatusStr = QueryUtil.getSQLString("UpdateNodeStatus",new Object[][] {{"INSTANCEID",instanceID},{"NODEID",nodeID}});
        SQLQueryAPI.executeUpdate(updateStatusStr,new RptSlaveAdapter(ChangeDataController.adminCredential));
    }
    
    private static void log (Object msg){
        LOGGER.log(Level.INFO, msg.toString());		
    }
    
    public static void main(String[] args) throws Exception {

    }
}

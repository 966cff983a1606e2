/*
 * Decides once, at class load, whether this instance's default grid is the read-write master, and
 * answers role queries from that cached flag. isRWMasterCluster picks a MySQL or PostgreSQL
 * replica-status check by build type. The sync-flag variants combine the cached role with
 * SyncFlagType.
 */
package com.zoho.columnardb.controller.util;

import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.flag.SyncFlagType;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class deals with identifying the right DataBase Cluster - Master (or) Slave
 * */
public class DataGridInstanceFetchUtil {
    private static final Logger LOGGER = Logger.getLogger(DataGridInstanceFetchUtil.class.getName());
    /**
     * Set only by the static block; if that check throws, the flag keeps its default of false and
     * the instance is treated as read-only.
     */
    private static boolean isRWGridControllerInstance;

    static {
        try {
            isRWGridControllerInstance = isRWMasterCluster("DefaultGrid"); //No I18N
            log("RWGridControllerInstance flag is "+isRWGridControllerInstance);
        }catch(Exception ex){
            log(ex);
        }
    }

    public static boolean isReadWriteDataGrid(){ //No I18N
        return isRWGridControllerInstance;
    }

    public static boolean isReadOnlyDataGrid(){ //No I18N
        return !isRWGridControllerInstance;
    }

    /**
     *  Read-write grid WITH SyncFlag process
     */
    public static boolean isReadWriteDataGridWithSyncFlag(Long zuId, Long dbId){
        // On a read-only grid both sync-flag variants return false; on a read-write grid, exactly
        // one of them is true for a given zuId and dbId, provided isSyncFlagNeeded gives the same
        // answer both times.
        boolean isReadWriteWithSyncFlag = false;
        if (isReadWriteDataGrid() && SyncFlagType.isSyncFlagNeeded(zuId,dbId)){
            isReadWriteWithSyncFlag = true;
        }
        return isReadWriteWithSyncFlag;
    }
    /**
     *  Read-write grid WITHOUT SyncFlag process
     */
    public static boolean isReadWriteDataGridWithoutSyncFlag(Long zuId, Long dbId){
        boolean isReadWriteWithoutSyncFlag = false;
        if (isReadWriteDataGrid() && !SyncFlagType.isSyncFlagNeeded(zuId,dbId)){
            isReadWriteWithoutSyncFlag = true;
        }
        return isReadWriteWithoutSyncFlag;
    }

    public static boolean isRWMasterCluster(String gridMode) throws Exception{
        // The build type alone chooses which check runs.
        if (ChangeDataController.isPostgresBuild){
            return isPSQLRWMasterCluster(gridMode);
        }else{
            return isMySQLRWMasterCluster(gridMode);
        }
    }
    public static boolean isMySQLRWMasterCluster(String gridMode) throws Exception{
        boolean isRWMaster = false;
        String qry = QueryUtil.getSQLString("GetSlaveStatus"); //No I18N
        RptSlaveAdapter adapter = RowStoreUtil.jbossdbAdapter;
        // "OtherGrid" selects the other grid's adapter; any other mode, including "DefaultGrid",
        // uses the default adapter.
        if(gridMode.equals("OtherGrid")){ //No I18N
            adapter = RowStoreUtil.otherGridJbossdbAdapter;
        }
        Object[] row = SQLQueryAPI.getFirstResultAsArray(qry, adapter);
        // A server with no status row is not replicating, so it counts as master; with a row, it
        // is master only if the values at positions 10 and 11 are both "No", ignoring case.
        if(row != null) {
            String slaveIO = (String)row[10];
            String slaveSQL = (String)row[11];

            if("No".equalsIgnoreCase(slaveIO) && "No".equalsIgnoreCase(slaveSQL))
                isRWMaster = true;
        }else{
            isRWMaster = true;
        }
        return isRWMaster;
    }

    public static boolean isPSQLRWMasterCluster(String gridMode) throws Exception{
        boolean isRWMaster = false;
        String qry = QueryUtil.getSQLString("GetSlaveStatus", true); //No I18N
        RptSlaveAdapter adapter = RowStoreUtil.jbossdbAdapter;
        if(gridMode.equals("OtherGrid")){ //No I18N
            adapter = RowStoreUtil.otherGridJbossdbAdapter;
        }
        Object result = SQLQueryAPI.getFirstValue(qry,adapter);
        LOGGER.log(Level.INFO, "result="+(result!=null?result.toString():" is empty"));
        // Only "f" or "false", in any case, marks a master; a null result or any other value, such
        // as "t", leaves the flag false.
        if(result!=null && (result.toString().equalsIgnoreCase("f") || result.toString().equalsIgnoreCase("false"))){
            //this is master
            isRWMaster = true;
        }
        return isRWMaster;
    }

    public static void log(String message){
        LOGGER.log(Level.INFO, message.toString());
    }

    public static void log(Exception e){
        LOGGER.log(Level.INFO, "Exception caught on DataGridInstanceFetchUtil", e);
    }
}

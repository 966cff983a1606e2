/*
 * Decides from system properties whether a user or database id reads delayed data, and whether its
 * tables were synced recently enough to serve it. loadDelayedDataUserConfigMap fills the static
 * delay settings, and isDelayedDataEnabled applies the two global flags. The acceptable-delay
 * checks read per-table sync times from SyncMetaDataCache and compare them against the delay from
 * getConfiguredUserDelayTime, while putintoSyncedMap writes those sync times. The load method has
 * to run first, since commonUserDelayInSec is 0 until it does and the id maps start empty.
 */
package com.zoho.columnardb.sync.delayed;

import com.zoho.columnardb.sync.SyncMetaDataCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SyncDelayChecker {

    /**
     * Fallback delay in seconds for ids with no entry of their own; set from
     * common.sync.delay.time, default 300.
     */
    public static int commonUserDelayInSec;
    /**
     * Maps an id to its delay in seconds; both user ids and database ids are looked up as keys, so
     * one map serves both kinds.
     */
    public static HashMap<Long, Integer> delayedDataEnabledUsersMap = new HashMap<>();
    public static Set<Long> delayedDataDisabledUsersList = new HashSet<>();
    /**
     * Table id to last sync time, recorded only for forced DML syncs.
     */
    public static ConcurrentHashMap<Long, Long> dmlSyncForcedTablesMap = new ConcurrentHashMap<>();

    /**
     * Read once when the class loads; when false, isDelayedDataEnabled returns false for every id.
     */
    public static boolean isSyncDelayCheckerNeeded =  Boolean.parseBoolean(System.getProperty("sync.delay.checker.needed", "true"));
    /**
     * Read once when the class loads; when true, delayed data is on for every id except those in
     * the disabled set, instead of only for ids in the enabled map.
     */
    public static boolean isSyncDelayEnabled =  Boolean.parseBoolean(System.getProperty("sync.delay.enabled", "false"));

    public static void loadDelayedDataUserConfigMap() {
        commonUserDelayInSec = Integer.parseInt(System.getProperty("common.sync.delay.time", "300"));
        delayedDataEnabledUsersMap.clear();
        // Entries are id@seconds separated by '#'; for example "#12@600#34@120#" splits into "",
        // "12@600" and "34@120", skips the empty piece, and maps 12 to 600 and 34 to 120.
        String val = System.getProperty("sync.delay.enabled.users", "#1@1#");
        String[] temp = val.split("#");
        if (temp != null) {
            for (int i = 0; i < temp.length; i++) {
                if (!temp[i].isEmpty()) {
                    String[] tempVal = temp[i].split("@");
                    // An entry without '@' throws ArrayIndexOutOfBoundsException and a non-numeric
                    // part throws NumberFormatException, so one bad entry stops the rest of the
                    // load.
                    delayedDataEnabledUsersMap.put(Long.parseLong(tempVal[0]), Integer.parseInt(tempVal[1]));
                }
            }
        }

        // Plain ids separated by '#', for example "#12#34#"; the empty default adds nothing.
        val = System.getProperty("sync.delay.disabled.users", "");
        temp = val.split("#");
        if (temp != null) {
            for (String user : temp) {
                if (!user.isEmpty()) {
                    delayedDataDisabledUsersList.add(Long.parseLong(user));
                }
            }
        }
    }


    /**
     * In both modes a match on either the user id or the database id is enough.
     */
    public static boolean isDelayedDataEnabled(long zuId, long dbId) {
        if(isSyncDelayCheckerNeeded) {
            if(isSyncDelayEnabled){
                return !(delayedDataDisabledUsersList.contains(zuId) || delayedDataDisabledUsersList.contains(dbId));
            }
            return delayedDataEnabledUsersMap.containsKey(zuId) || delayedDataEnabledUsersMap.containsKey(dbId);
        }else{
            return false;
        }
    }

    public static boolean isUserConfiguredForDelayedData(long zuId, long dbId) {

        return delayedDataEnabledUsersMap.containsKey(zuId) || delayedDataEnabledUsersMap.containsKey(dbId);
    }

    /**
     * Every sync time goes to SyncMetaDataCache; the forced-DML map also gets it, but only when
     * isDMLForcedSync is set.
     */
    public static void putintoSyncedMap(long zuId, long dbId, Long tableId, Long syncedTime, boolean isDMLForcedSync) {
        SyncMetaDataCache.getInstance().updateCacheMeta(tableId, syncedTime);
        if(isDMLForcedSync) {
            dmlSyncForcedTablesMap.put(tableId, syncedTime);
        }
    }

    /**
     * A database id entry wins over a user id entry: with 12 mapped to 600 and 34 to 120, zuId 12
     * and dbId 34 give 120, and ids with no entry give commonUserDelayInSec.
     */
    public static int getConfiguredUserDelayTime(long zuId, long dbId) {
        int allowedDelayInSec = commonUserDelayInSec;
        if (delayedDataEnabledUsersMap.containsKey(zuId)) {
            allowedDelayInSec = delayedDataEnabledUsersMap.get(zuId);
        }
        if (delayedDataEnabledUsersMap.containsKey(dbId)) {
            allowedDelayInSec = delayedDataEnabledUsersMap.get(dbId);
        }
        return allowedDelayInSec;
    }


    public static boolean isLastSyncedDataInAcceptableDelay(long tableId, long zuId, long dbId, int type) {
        List<Long> tableList = new ArrayList<>();
        tableList.add(tableId);
        return isLastSyncedDataInAcceptableDelay(tableList, zuId, dbId, type);
    }


    /**
     * Types 2 and 6 pass if the newest sync among the tables is recent enough. Any other type
     * needs every table to pass and stops at the first one that fails. An empty list returns false
     * either way: the first branch checks a time of 0, and the loop in the second branch never
     * runs.
     */
    public static boolean isLastSyncedDataInAcceptableDelay(List<Long> tableIds, long zuId, long dbId, int type){

        boolean isSyncInDelay = false;
        if(type == 2 || type == 6){
            // uses the most recent sync time among the tables
            long lastSyncTime = 0;
            for (Long tableId : tableIds) {
                Long lastSyncedTimeInMilli = SyncMetaDataCache.getInstance().getTableSyncTime(tableId,true);
                // Tables with no cached time are skipped; if none has one, lastSyncTime stays 0
                // and the check fails.
                if(lastSyncedTimeInMilli != null && lastSyncedTimeInMilli > lastSyncTime) {
                    lastSyncTime = lastSyncedTimeInMilli;
                }
            }
            isSyncInDelay = isSyncInDelay(lastSyncTime, zuId, dbId);
        }
        else {

            // every table has to be within the allowed delay
            for (Long tableId : tableIds) {
                Long lastSyncedTimeInMilli = SyncMetaDataCache.getInstance().getTableSyncTime(tableId,true);
                isSyncInDelay = isSyncInDelay(lastSyncedTimeInMilli, zuId, dbId);
                if (!isSyncInDelay) {
                    break;
                }
            }
        }
    return isSyncInDelay;
    }

    /**
     * True when the sync happened within the allowed window. With a 300 second delay and now at
     * 1,000,000 ms, the cutoff is 700,000 ms, so a sync at 800,000 passes and one at 600,000
     * fails. A null or 0 time fails.
     */
    public static boolean isSyncInDelay(Long lastSyncedTimeInMilli, long zuId, long dbId) {
        boolean isSyncDelay = true;

        int allowedDelayInSec = getConfiguredUserDelayTime(zuId, dbId);

        if (lastSyncedTimeInMilli == null || lastSyncedTimeInMilli == 0)
        {
            isSyncDelay = false;
        } else if (System.currentTimeMillis() - (allowedDelayInSec * 1000) > lastSyncedTimeInMilli) {
            isSyncDelay = false;
        }
        return isSyncDelay;
    }

    /**
     * Because of the short-circuit, the sync cache is consulted only for ids that have delayed
     * data enabled.
     */
    public static boolean isSyncedDataInAcceptableDelayIfConfigured(List<Long> tableIdList, long zuId, long dbId, int tableType) {

        boolean isDataInAcceptableDelay = false;
        if(  isDelayedDataEnabled(zuId,dbId)  && isLastSyncedDataInAcceptableDelay(tableIdList, zuId, dbId, tableType)){
            isDataInAcceptableDelay = true;
        }
        return isDataInAcceptableDelay;


    }


}

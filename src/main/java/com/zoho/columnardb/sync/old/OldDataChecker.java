/*
 * Holds old-data and DML force-sync settings read from system properties, as static flags plus
 * three id sets filled from '#'-separated lists. loadOldDataConfiguredDetails clears the sets and
 * re-reads every property. isOldDataEnabled combines the flags, the engine type from
 * ChangeDataController and the sets, and defers to SyncDelayChecker where old data is not switched
 * on.
 */
package com.zoho.columnardb.sync.old;

import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.delayed.SyncDelayChecker;

import java.util.HashSet;
import java.util.Set;

public class OldDataChecker {

    public static Set<Long> oldDataEnabledUsersList = new HashSet<>();
    public static Set<Long> oldDataDisabledUsersList = new HashSet<>();
    public static Set<Long> dmlForceSyncDisableUserList = new HashSet<>();
    public static boolean isOldDataCheckerNeeded = Boolean.parseBoolean(System.getProperty("old.data.checker.needed", "true"));
    public static boolean isOldDataEnabled = Boolean.parseBoolean(System.getProperty("old.data.enabled", "true"));

    public static boolean isOldDataEnabledForCStoreUsers = Boolean.parseBoolean(System.getProperty("old.data.enable.cstore.users", "false"));

    /**
     * The sets are cleared before loading, so an id dropped from a property stops matching after a
     * reload. Here a missing cstore-users property yields true.
     */
    public static void loadOldDataConfiguredDetails() {
        oldDataEnabledUsersList.clear();
        oldDataDisabledUsersList.clear();
        dmlForceSyncDisableUserList.clear();

        isOldDataCheckerNeeded = Boolean.parseBoolean(System.getProperty("old.data.checker.needed", "true"));
        isOldDataEnabled = Boolean.parseBoolean(System.getProperty("old.data.enabled", "true"));
        isOldDataEnabledForCStoreUsers = Boolean.parseBoolean(System.getProperty("old.data.enable.cstore.users", "true"));

        String oldDataEnabledUsers = System.getProperty("old.data.enabled.users", "#1#");
        String oldDataDisabledUsers = System.getProperty("old.data.disabled.users", "#1#");
        String dmlForceSyncDisableUsers = System.getProperty("dml.forcesync.disabled.users", "#1#");

        loadUsersList(oldDataEnabledUsers, oldDataEnabledUsersList);
        loadUsersList(oldDataDisabledUsers, oldDataDisabledUsersList);
        loadUsersList(dmlForceSyncDisableUsers, dmlForceSyncDisableUserList);
    }

    /**
     * Splits on '#' and skips empty tokens, so "#12#34#" adds 12 and 34, and the default "#1#"
     * adds 1. A token that is not a number makes the Long constructor throw NumberFormatException,
     * and the tokens before it stay added.
     */
    public static void loadUsersList(String users, Set<Long> userList) {
        if (!users.isEmpty()) {
            String[] usersArray = users.split("#");
            if (usersArray != null) {
                for (String zuId : usersArray) {
                    if (!zuId.isEmpty()) {
                        userList.add(new Long(zuId));
                    }
                }
            }
        }
    }

    /**
     * Each set is checked with both zuId and dbId, so one list can hold either kind of id. With
     * the global flag on, the disabled list opts out; with it off, the enabled list or
     * SyncDelayChecker opts in.
     */
    public static boolean isOldDataEnabled(long zuId, long dbId) {
        if (isOldDataCheckerNeeded && (ChangeDataController.isVectorwiseEngine || (ChangeDataController.isPostgresEngine && isOldDataEnabledForCStoreUsers))) {
            if (isOldDataEnabled) {
                return !oldDataDisabledUsersList.contains(zuId) && !oldDataDisabledUsersList.contains(dbId);
            } else {
                return oldDataEnabledUsersList.contains(zuId) || oldDataEnabledUsersList.contains(dbId) || SyncDelayChecker.isDelayedDataEnabled(zuId, dbId);
            }
        }else{
            return SyncDelayChecker.isDelayedDataEnabled(zuId, dbId);
        }
    }

    public static boolean isDMForceSyncDisabledUser(long zuId) {
        // An entry of 0 makes this true for every user.
        return  dmlForceSyncDisableUserList.contains(zuId) || dmlForceSyncDisableUserList.contains((long)0);
    }

}

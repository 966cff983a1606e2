/*
 * Counts each user's requests per hour in memory, keyed by date and zuid. Once a day has passed,
 * it flushes those counts into an audit table. On a configured weekday it turns the audit rows
 * into active-hour configuration and reloads that configuration. It also tells callers whether the
 * current time falls inside a user's configured active hours, which is used to skip scheduled
 * sync. The expected flow is that updateUserActiveHourMap runs on each request, and
 * updateUserActiveHoursIntoTable runs periodically and calls saveUserActiveTimeAuditDetails and
 * then updateUserActiveHourConfiguration. The three feature flags are read from system properties
 * once, at class load.
 */
package com.zoho.columnardb.controller.util;

import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserActiveHoursInfoUtil {

    private static final Logger LOGGER = Logger.getLogger(UserActiveHoursInfoUtil.class.getName());
    /**
     * Outer key is the date string, '-' and the zuid; the inner map goes from hour to request
     * count.
     */
    public static ConcurrentMap<String, ConcurrentMap<Integer, Integer>> userActiveHourWeeklyMap = new ConcurrentHashMap<String, ConcurrentMap<Integer, Integer>>();
    public static boolean isSyncSkipAllowed = Boolean.parseBoolean(System.getProperty("zdb.scheduler.skip.allowed","false"));
    public static boolean isUserHourTrackAllowed = Boolean.parseBoolean(System.getProperty("zdb.user.active.hour.track.allowed","false"));
    /**
     * Defaults to 1 and is passed unchanged to
     * DateUtil.isThisConfiguredDayForUserActiveHourAutomation.
     */
    public static int configuredDayOfWeek = Integer.parseInt(System.getProperty("zdb.scheduler.user.activehour.day.week","1"));

    public static void updateUserActiveHourMap(long zuId) {
        if(isUserHourTrackAllowed) {
            // Index 0 of the returned array is used as the date string and index 1 as an Integer
            // hour; a null result skips the update.
            Object[] currentTimeObject = DateUtil.getCurrentTime();
            if (currentTimeObject != null) {
                String currentDate = currentTimeObject[0].toString();
                Integer currentHour = (Integer) currentTimeObject[1];
                String outerMapKey = currentDate + '-' + zuId;
                ConcurrentMap<Integer, Integer> userHourMap = userActiveHourWeeklyMap.get(outerMapKey);
                if (userHourMap == null) {
                    userHourMap = new ConcurrentHashMap<>();
                }
                // The first request in an hour stores 1, and each later one adds 1.
                Integer totalRequestCount = (userHourMap.get(currentHour) == null) ? 0: (userHourMap.get(currentHour));
                userHourMap.put(currentHour, totalRequestCount + 1);
                // The inner map is put back so a newly created one gets registered under its key.
                userActiveHourWeeklyMap.put(outerMapKey, userHourMap);
                log("Updated UserActiveHourWeeklyMap");
            }
        }
    }

    /**
     * Returns true only when skipping is enabled, an active-hour string is configured for the
     * zuid, and DateUtil reports that the current time falls within it.
     */
    public static boolean isDBSyncSkipped(Long customerZUID) {
        boolean isDBSyncSkipped = false;
        String userActiveHourString = null;
        if(isSyncSkipAllowed) {
            userActiveHourString = SyncConfigurationUtil.userActiveHourMap.get(customerZUID);
            if (userActiveHourString != null) {
                if (DateUtil.isCurrentTimeWithinUserActiveTime(userActiveHourString)) {
                    isDBSyncSkipped = true;
                    log("Scheduler SYNC has been skipped due to current time falls within user active time for ZUID" + customerZUID);
                }
            }
        }
        return isDBSyncSkipped;
    }

    /**
     * Performs the same check as isDBSyncSkipped without the isSyncSkipAllowed flag, and logs the
     * result on every call.
     */
    public static boolean isRequestTimeWithinUserActiveHours(Long customerZUID) {
        boolean isWithinUserActiveHours = false;
        String userActiveHourString = SyncConfigurationUtil.userActiveHourMap.get(customerZUID);
        if (userActiveHourString != null) {
            if (DateUtil.isCurrentTimeWithinUserActiveTime(userActiveHourString)) {
                isWithinUserActiveHours = true;
            }
        }
        log("isRequestTimeWithinUserActiveHours : " + isWithinUserActiveHours);
        return isWithinUserActiveHours;

    }
    /**
     * Drops the counts for the given date for each listed customer, whose zuid must be a Long in
     * column 0; a null list does nothing.
     */
    public static void removeUserActiveTimeMapEntry(String dateToUpdate, List<Object[]> customerList) {
        if (customerList != null) {
            for (Object[] customer : customerList) {
                Long customerZUID = (Long) customer[0];
                String key = dateToUpdate + '-' + customerZUID;
                userActiveHourWeeklyMap.remove(key);
                log("Map entry removed for userActiveHourWeeklyMap for ZUID" + customerZUID);
            }
        }
    }

    /**
     * Flushes today's counts without an extra customer list and reports the outcome as a message;
     * any exception becomes the failure message.
     */
    public static String updateUserActiveTimeAuditDetails() {
        String resultString = "";
        try{
            saveUserActiveTimeAuditDetails(DateUtil.getCurrentDate(), null);
            resultString = "User Active Time Audit Details Successfully Updated to Tables";
        }catch(Exception e){
            resultString = "Exception caught while saving User Audit Details to Tables";
        }
        return resultString;
    }

    /**
     * For each default customer on this node, writes every hour with a positive count to the audit
     * table, then removes that date's entry. It returns the zuids joined with trailing commas, for
     * example "11,22,". An exception from a write propagates and leaves the remaining entries in
     * the map.
     */
    public static String saveUserActiveTimeAuditDetails(String dateToUpdate, List<Object[]> customerList) throws Exception {
        String defaultCustomerZUIDQry = QueryUtil.getSQLString("ZDBGetDefaultCustomerZUID", new Object[][]{{"NODEID", ChangeDataController.nodeID}});
        List<Object[]> defaultCustomerList = SQLQueryAPI.getAsListOfArray(defaultCustomerZUIDQry, new RptSlaveAdapter(ChangeDataController.adminCredential));
        Map<Integer, Integer> userActiveHourMapToUpdate = null;

        String key = "";
        String defaultCustomerZUIDs = "";
        if (defaultCustomerList != null) {
            for (Object[] defaultCustomer : defaultCustomerList) {
                Long defaultCustomerZUID = (Long) defaultCustomer[0];
                key = dateToUpdate + '-' + defaultCustomerZUID;
                userActiveHourMapToUpdate =  userActiveHourWeeklyMap.get(key);
                if (userActiveHourMapToUpdate != null) {
                    Set<Integer> usageHourSet = userActiveHourMapToUpdate.keySet();
                    if (usageHourSet != null) {
                        for (Integer hourKey : usageHourSet) {
                            Integer totalRequestCount = userActiveHourMapToUpdate.get(hourKey);
                            if(totalRequestCount!=null && totalRequestCount>0) {
                                String insertUpdateQuery = QueryUtil.getSQLString("InsertIntoUserAudit", new Object[][]{{"ZUID", defaultCustomerZUID}, {"HOUR", hourKey}, {"COUNT", totalRequestCount}}, true);
                                SQLQueryAPI.executeUpdate(insertUpdateQuery, new RptSlaveAdapter(ChangeDataController.adminCredential));
                                log("Record inserted/updated in UserActiveTimeAudit for ZUID" + defaultCustomerZUID);
                            }
                        }
                    }
                }
                // Every default customer is appended, including those with no counts for the date.
                defaultCustomerZUIDs += defaultCustomerZUID + ",";
                userActiveHourWeeklyMap.remove(key);          // removing saved record from map
            }
        }
        removeUserActiveTimeMapEntry(dateToUpdate, customerList);
        return defaultCustomerZUIDs;
    }
    /**
     * On the configured day this runs once, guarded by SyncScheduler.isActiveHourUpdatedAlready.
     * It writes the active-hour configuration for the zuids, deletes their audit rows and reloads
     * the configuration. The delete runs only after the insert succeeded, so if the insert throws,
     * the flag stays false and the next call retries. On any other day the flag is reset so that
     * the next configured day runs again.
     */
    public static void updateUserActiveHourConfiguration(String defaultCustomerZUIDs) throws Exception {
        if(DateUtil.isThisConfiguredDayForUserActiveHourAutomation(configuredDayOfWeek)) {
            if(!SyncScheduler.isActiveHourUpdatedAlready && defaultCustomerZUIDs!=null && !defaultCustomerZUIDs.equals("")){
                // Strips the trailing separator, so "11,22," becomes "11,22".
                if (defaultCustomerZUIDs.endsWith(",")) {
                    defaultCustomerZUIDs = defaultCustomerZUIDs.substring(0, defaultCustomerZUIDs.length() - 1);
                }
                // A bare "," becomes empty here and is skipped.
                if(defaultCustomerZUIDs.length()>0) {
                    String insertUpdateQuery = QueryUtil.getSQLString("InsertIntoUserActiveHour", new Object[][]{{"ZUIDS", defaultCustomerZUIDs}}, true);
                    SQLQueryAPI.executeUpdate(insertUpdateQuery, new RptSlaveAdapter(ChangeDataController.adminCredential));
                    log("defaultCustomerZUIDs in userActiveHour Configuration : "+defaultCustomerZUIDs+"    Ins Query :"+ insertUpdateQuery);

                    insertUpdateQuery = QueryUtil.getSQLString("DeleteFromUserAudit", new Object[][]{{"ZUIDS", defaultCustomerZUIDs}});
                    SQLQueryAPI.executeUpdate(insertUpdateQuery, new RptSlaveAdapter(ChangeDataController.adminCredential));
                    SyncScheduler.isActiveHourUpdatedAlready = true;

                    log("record inserted/updated for UserActiveHourConfiguration & UserActiveTimeAudit tables");
                    SyncConfigurationUtil.loadUserActiveTimeDetails();
                }
            }
        }else{
            SyncScheduler.isActiveHourUpdatedAlready = false;
        }
    }

    /**
     * Runs only when tracking is enabled and DateUtil reports a new day since
     * lastActiveHourUpdateTime. It then flushes the counts for the date of that timestamp, not
     * today's.
     */
    public static void updateUserActiveHoursIntoTable(long lastActiveHourUpdateTime, List<Object[]> customerList) throws Exception {
        if(isUserHourTrackAllowed) {
            String defaultCustomerZUIDs = "";
            if (DateUtil.isNextDay(lastActiveHourUpdateTime)) {
                String dateToUpdate = DateUtil.getDate(lastActiveHourUpdateTime);
                defaultCustomerZUIDs = saveUserActiveTimeAuditDetails(dateToUpdate, customerList);
                updateUserActiveHourConfiguration(defaultCustomerZUIDs);
            }
        }
    }

    private static void log(Object msg){
        LOGGER.log(Level.INFO,msg.toString());
    }
}

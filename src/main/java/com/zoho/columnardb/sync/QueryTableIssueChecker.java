/*
 * Decides whether a sync that depends on query tables may be queued. The dependent ids are read
 * from the SyncDBObject's query table list and compared with a disabled-id list held in a system
 * property; the object is then either added to SyncQueue or rejected with a
 * QTSyncInterruptedException. The whole check can be turned off through the
 * coldb.check.disabled.qtlist property, which defaults to true.
 */
package com.zoho.columnardb.sync;

import com.zoho.columnardb.controller.util.SyncConfigurationUtil;
import com.zoho.columnardb.sync.exception.QTSyncInterruptedException;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryTableIssueChecker {

    private static final Logger LOGGER = Logger.getLogger(QueryTableIssueChecker.class.getName());

    /**
     * Checks whether any of the dependent query tables is in the disabled list.
     * Returns the hasNoErrorsOrDDLModified flag and the error id.
     */
    public static Object[] hasNoErrorsOrDDLModified(String dependentQueryTableIds, Map<Long, TableModDetails> tableModDetailsMap, boolean isMaterialize) throws Exception {
        // The default result means allowed, with error id 0.
        Object[] resultArray = {true, 0};
        if (Boolean.parseBoolean(System.getProperty("coldb.check.disabled.qtlist", "true"))) {
            if (dependentQueryTableIds != null && !dependentQueryTableIds.isEmpty()) {
                String[] dependentQTArr = dependentQueryTableIds.split(",");
                String disabledQTsList = System.getProperty("coldb.querytable.disabled.list", "");
                if (dependentQTArr != null && dependentQTArr.length > 0) {
                    // Check for disabled query table ids
                    for (String dependentQT : dependentQTArr) {
                        // Each trimmed id is compared with each separate id in the property value.
                        for (String disabledQT : disabledQTsList.split("[,#]")) {
                            if (disabledQT.trim().equals(dependentQT.trim())) {
                                return new Object[]{false, 0};
                            }
                        }
                    }
                }
            }
        }
        return resultArray;
    }

    /**
     * Throws QTSyncInterruptedException instead of queuing when any dependent query table is
     * disabled.
     */
    public static void addTableToQueueOrThrowError(SyncDBObject syncDBObject, Long tableId) throws Exception {
        boolean hasNoErrorsOrDDLModifiedFlag = true;
        Object[] resultArray = null;
        if (syncDBObject.syncQueryTableObject.getQueryTableList() != null) {
            String dependentQueryTableIds = syncDBObject.syncQueryTableObject.getQueryTableList().toString();
            // Removes the outer brackets of a bracketed toString such as a List's: "[12, 15]"
            // becomes "12, 15"; the spaces left after the commas are trimmed in the comparison.
            dependentQueryTableIds = dependentQueryTableIds.substring(1, dependentQueryTableIds.length() - 1);
            resultArray = hasNoErrorsOrDDLModified(dependentQueryTableIds, syncDBObject.syncQueryTableObject.getTableModDetailsMap(), syncDBObject.isMaterialize);
            // When the query table list is null, no check runs and the flag stays true, so the
            // object is queued.
            hasNoErrorsOrDDLModifiedFlag = (Boolean) resultArray[0];
        }
        if (hasNoErrorsOrDDLModifiedFlag) {
            SyncQueue.getQueue().addTable(syncDBObject);
            LOGGER.log(Level.INFO, "after adding into queuefor query table id {0}", new Object[]{tableId});
        } else {
            // The error id is mapped to a type string that is logged and passed into the
            // exception.
            int errorId = Integer.parseInt(resultArray[1].toString());
            String errorTypeValue = SyncConfigurationUtil.getQueryTableExceptionTypeString(errorId);
            LOGGER.log(Level.INFO, "Found Errors in QueryTables so exiting from syncing operation for query table id : {0} for exception type of {1}", new Object[]{tableId, errorTypeValue});
            throw new QTSyncInterruptedException("Query Table Sync Interrupted Exception", errorTypeValue);
        }
    }

    private static void log(Object msg) {
        LOGGER.log(Level.INFO, msg.toString());
    }
}

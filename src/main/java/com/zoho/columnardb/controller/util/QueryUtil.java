/*
 * Resolves named SQL templates through SQLQueryAPI, switching to a Postgres-specific template name
 * when asked. The overloads without a flag pass false, so only callers that pass true get the
 * switch.
 */
package com.zoho.columnardb.controller.util;

import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.reports.framework.query.SQLQueryAPI;

public class QueryUtil {
    private static String getQueryName(String queryName, boolean isCheckNeeded) {
        // On a Postgres build with the check requested, GetQueryTableIdsInDB becomes
        // GetQueryTableIdsInDB_pgsql; in every other case the name is used unchanged.
        if (isCheckNeeded && ChangeDataController.isPostgresBuild) {
            queryName = queryName + "_pgsql";
        }
        return queryName;
    }
    
    public static String getSQLString(String queryName) throws Exception {
        return getSQLString(queryName, false);
    }
    
    public static String getSQLString(String queryName, boolean isCheckNeeded) throws Exception {
        queryName = getQueryName(queryName, isCheckNeeded);
        return SQLQueryAPI.getSQLString(queryName);
    }
    
    public static String getSQLString(String queryName, Object[][] values) throws Exception {
        return getSQLString(queryName, values, false);
    }
    
    public static String getSQLString(String queryName, Object[][] values, boolean isCheckNeeded) throws Exception {
        queryName = getQueryName(queryName, isCheckNeeded);
        return SQLQueryAPI.getSQLString(queryName, values);
    }
}

/*
 * Serves GET requests on a data-cache node. The POPULATE action builds a cache table named T_ plus
 * the cache key from a stored select query through TableDataCachePopulator, and DELETE drops that
 * table. The response body is always "DATA_CACHE_OUTPUT:" followed by SUCCESS, FAILURE or an
 * exception message. Each populate run is also logged with its time taken and row count, both raw
 * and bucketed, as custom log fields that are removed again after the log line.
 */
package com.zoho.columnardb.dataCache;

import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.controller.vw.TableDataCachePopulator;
import com.zoho.columnardb.metadata.redis.cache.RedisQueryAPI;
import com.zoho.logs.logclient.LogClientThreadLocal;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DataCacheController extends HttpServlet implements DataCacheConstants {
    private static final Logger LOGGER = Logger.getLogger(DataCacheController.class.getName());
    public static final String[] DBTYPES = {"MySQL", "Vectorwise", "CStore", "Postgres"};

    /**
     * An unknown dbType makes the DBTYPES lookup throw, and that is caught and logged here. The
     * finally block removes every field added above, whether or not logging succeeded.
     */
    static void logCustomFields(long timeTaken, boolean status, String dbId, String cacheKey, int dbType, String job, String failureReason, long rowCount) {
        try {
            LogClientThreadLocal.addCustomField("application", "_c_time_taken", timeTaken);
            LogClientThreadLocal.addCustomField("application", "_c_cache_status", String.valueOf(status));
            LogClientThreadLocal.addCustomField("application", "_c_dbid", dbId);
            LogClientThreadLocal.addCustomField("application", "_c_cache_key", cacheKey);
            LogClientThreadLocal.addCustomField("application", "_c_source_type", DBTYPES[dbType]);
            LogClientThreadLocal.addCustomField("application", "_c_row_count", rowCount);
            LogClientThreadLocal.addCustomField("application", "_c_row_count_group", getRowCountGroup(rowCount));
            LogClientThreadLocal.addCustomField("application", "_c_time_taken_group", getTimeTakenGroup(timeTaken));
            LogClientThreadLocal.addCustomField("application", "_c_failure_reason", failureReason);
            LOGGER.log(Level.INFO, "DC for Job : {0} Time taken : {1} status : {2}", new Object[]{job, timeTaken, String.valueOf(status)});
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while trying logCustomFields for DC schedule request ", e);
        } finally {
            LogClientThreadLocal.removeCustomFields("application", new String[]{"_c_time_taken", "_c_cache_status", "_c_dbid", "_c_cache_key", "_c_source_type", "_c_row_count", "_c_row_count_group", "_c_time_taken_group", "_c_failure_reason"});
        }
    }

    /**
     * Sorts a duration in milliseconds into the smallest bucket whose upper bound is at or above
     * it. For example, 5000 gives "5s", 5001 gives "10s" and 61000 gives "2m". Zero and negative
     * values give "5s".
     */
    static String getTimeTakenGroup(long timeTaken) {
        if (timeTaken <= 5000) {
            return "5s";
        } else if (timeTaken <= 10000) {
            return "10s";
        } else if (timeTaken <= 20000) {
            return "20s";
        } else if (timeTaken <= 30000) {
            return "30s";
        } else if (timeTaken <= 40000) {
            return "40s";
        } else if (timeTaken <= 50000) {
            return "50s";
        } else if (timeTaken <= 60000) {
            return "1m";
        } else if (timeTaken <= 120000) {
            return "2m";
        } else if (timeTaken <= 180000) {
            return "3m";
        } else if (timeTaken <= 240000) {
            return "4m";
        } else if (timeTaken <= 300000) {
            return "5m";
        } else if (timeTaken <= 600000) {
            return "10m";
        } else {
            return ">10m";
        }
    }

    /**
     * Bucket upper bounds are inclusive. For example, 100000 gives "1L", 100001 gives "2.5L" and
     * anything above 1000000 gives ">1M".
     */
    static String getRowCountGroup(long rowCount) {
        if (rowCount <= 500L) {
            return "0.5K";
        } else if (rowCount <= 1000L) {
            return "1K";
        } else if (rowCount <= 2500L) {
            return "2.5K";
        } else if (rowCount <= 5000L) {
            return "5K";
        } else if (rowCount <= 10000L) {
            return "10K";
        } else if (rowCount <= 25000L) {
            return "25K";
        } else if (rowCount <= 50000L) {
            return "50K";
        } else if (rowCount <= 100000L) {
            return "1L";
        } else if (rowCount <= 250000L) {
            return "2.5L";
        } else if (rowCount <= 500000L) {
            return "5L";
        } else if (rowCount <= 750000L) {
            return "7.5L";
        } else if (rowCount <= 1000000L) {
            return "1M";
        } else {
            return ">1M";
        }
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (!ChangeDataController.isDataCacheEngine) {
            throw new RuntimeException("It is not a data cache node. Please check the configured controller values");
        } else {
            String action = request.getParameter("ACTION");
            // Missing id parameters default to -1, and a missing DBTYPE defaults to MYSQL. A
            // non-numeric value throws NumberFormatException out of doGet before anything is
            // written to the response.
            long dbId = request.getParameter("DBID") != null ? Long.parseLong(request.getParameter("DBID")) : -1L;
            long zuId = request.getParameter("ZUID") != null ? Long.parseLong(request.getParameter("ZUID")) : -1L;
            long zsoId = request.getParameter("ZSOID") != null ? Long.parseLong(request.getParameter("ZSOID")) : -1L;
            String vwReqId = request.getParameter("VWREQID") != null ? request.getParameter("VWREQID") : "-1";
            int dbType = request.getParameter("DBTYPE") != null ? Integer.parseInt(request.getParameter("DBTYPE")) : MYSQL;
            LogClientThreadLocal.setUserInfo(vwReqId, zuId);
            LogClientThreadLocal.setZOID("" + zsoId);
            PrintWriter out = response.getWriter();
            String result = "FAILURE";

            try {
                // POPULATE is matched case-insensitively and DELETE exactly. Any other action
                // leaves the result as FAILURE, and the custom fields are still recorded. A
                // missing ACTION throws inside the try, and the exception message becomes the
                // result.
                if (action.equalsIgnoreCase("POPULATE")) {
                    boolean status = populateDataCache(request);
                    result = status ? "SUCCESS" : "FAILURE";
                } else if (action.equals("DELETE")) {
                    deleteDataCache(request);
                    result = "SUCCESS";
                }

                Map<String, Object> customFields = new HashMap<>();
                customFields.put("_c_cache_status", result);
                customFields.put("_c_sync_status", result.equals("SUCCESS") ? 200 : 500);
                customFields.put("_c_cache_key", String.valueOf(request.getParameter("CACHEKEY")));
                customFields.put("_c_source_type", DBTYPES[dbType]);
                request.setAttribute("_custom_fields", customFields);
            } catch (Exception e) {
                // On any exception the response carries the exception's message, and the
                // _custom_fields attribute is not set.
                result = e.getMessage();
                LOGGER.log(Level.SEVERE, "Exception in Data cache controller ", e);
            }

            out.write("DATA_CACHE_OUTPUT:" + result);
            LOGGER.log(Level.INFO, "DataCacheController - Action : {0} Status : {1} ZSOID : {2} ZUID : {3} DBID : {4} VWREQID : {5}", new Object[]{action, result, zsoId, zuId, dbId, vwReqId});
        }
    }

    /**
     * DBTYPE is required here: a missing value throws NumberFormatException. The overload also
     * parses ZUID, so that parameter must be numeric as well.
     */
    public static boolean populateDataCache(HttpServletRequest request) throws Exception {
        String zsoId = request.getParameter("ZSOID");
        String cacheKey = request.getParameter("CACHEKEY");
        String sqlKey = request.getParameter("SELQUERYKEY");
        int dbType = Integer.parseInt(request.getParameter("DBTYPE"));
        String hostDBIP = request.getParameter("HOSTDBIP");
        String vwReqId = request.getParameter("VWREQID") != null ? request.getParameter("VWREQID") : "-1";
        return populateDataCache(zsoId, request.getParameter("ZUID"), request.getParameter("DBID"), dbType, hostDBIP, cacheKey, sqlKey, vwReqId, "DUMMY JOB");
    }

    /**
     * The measured time covers the query lookup, the unescaping step and the whole population run.
     * The table name "T_" plus cacheKey matches the one deleteDataCache drops.
     */
    public static boolean populateDataCache(String zsoId, String zuId, String dbId, int dbType, String hostDBIP, String cacheKey, String sqlKey, String vwReqId, String job) throws Exception {
        long startTime = System.currentTimeMillis();
        LogClientThreadLocal.setUserInfo(vwReqId, Long.parseLong(zuId));
        LogClientThreadLocal.setZOID("" + zsoId);

        String selQuery = RedisQueryAPI.getConvertedSQLQueryForDC(sqlKey);
        selQuery = replaceEscapedBackSlash(selQuery, dbType);

        TableDataCachePopulator tdcPopulator = new TableDataCachePopulator(zsoId, "T_" + cacheKey, selQuery, hostDBIP, dbType, LogClientThreadLocal.getRequestID(), true);
        tdcPopulator.setDBID(dbId);
        tdcPopulator.setZUID(zuId);
        boolean status = tdcPopulator.populateDataCache();

        long timeTaken = System.currentTimeMillis() - startTime;
        logCustomFields(timeTaken, status, dbId, cacheKey, dbType, job, tdcPopulator.getFailureReason(), tdcPopulator.getRowsPopulated());

        return status;
    }

    // Unescapes backslash-escaped underscores, quotes and backslashes for VW/CStore; each step can be limited to one dialect via system property.
    private static String replaceEscapedBackSlash(String sql, int dbType) {
        // Only VW and CStore queries are changed. Each property can be "0", which applies its step
        // to both types, or the dialect number of one type, which limits the step to that type.
        // Within a step, the doubled form is tried first. For example, two backslashes followed by
        // an underscore become one backslash and an underscore, while a single backslash before an
        // underscore becomes a plain underscore. Four backslashes become one; otherwise two become
        // one.
        if (dbType == VW || dbType == CSTORE) {
            int dialect = dbType == VW ? 13 : 4;
            try {
                String underscoreRemoval = System.getProperty("coldb.sql.remove.backslash.underscore", "0");
                String quoteRemoval = System.getProperty("coldb.sql.remove.backslash.quote", "0");
                String slashRemoval = System.getProperty("coldb.sql.remove.backslash", "0");

                if (underscoreRemoval.equals("0") || underscoreRemoval.equals(String.valueOf(dialect))) {
                    if (sql.matches("(.*)\\\\\\\\_(.*)")) {
                        sql = sql.replaceAll("\\\\\\\\_", "\\\\_");
                    } else if (sql.matches("(.*)\\\\_(.*)")) {
                        sql = sql.replaceAll("\\\\_", "_");
                    }
                }

                if (quoteRemoval.equals("0") || quoteRemoval.equals(String.valueOf(dialect))) {
                    if (sql.matches("(.*)\\\\\\\\\"(.*)")) {
                        sql = sql.replaceAll("\\\\\\\\\"", "\\\\\"");
                    } else if (sql.matches("(.*)\\\\\"(.*)")) {
                        sql = sql.replaceAll("\\\\\"", "\"");
                    }
                }

                if (slashRemoval.equals("0") || slashRemoval.equals(String.valueOf(dialect))) {
                    if (sql.matches("(.*)\\\\\\\\\\\\\\\\(.*)")) {
                        sql = sql.replaceAll("\\\\\\\\\\\\\\\\", "\\\\");
                    } else if (sql.matches("(.*)\\\\\\\\(.*)")) {
                        sql = sql.replaceAll("\\\\\\\\", "\\\\");
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while replacing backslash for SQL", e);
            }
        }

        return sql;
    }

    public static void deleteDataCache(HttpServletRequest request) throws Exception {
        String cacheKey = request.getParameter("CACHEKEY");
        deleteDataCache(cacheKey, request.getParameter("DBID"));
    }

    public static void deleteDataCache(String cacheKey, String dbId) throws Exception {
        TableDataCachePopulator.dropCacheTable("T_" + cacheKey);
        LOGGER.log(Level.INFO, "DC table : {0} Dropped for the DBID : {1}", new Object[]{cacheKey, dbId});
    }


    static long dcReqID = 0;

    /**
     * Post-increment, so the first call returns "DC_0" and each later call returns the next
     * number.
     */
    public static String getDCReqID() {
        return "DC_" + dcReqID++;
    }
}

/*
 * Checks whether a database's query tables can be rebuilt on a columnar test database, and reports
 * the outcome. syncMetadataForDB drives the run: getAdapters opens the columnar test and user
 * row-store connections, every base table gets its sync staging tables, and each query table is
 * recreated as CREATE TABLE T_<id> AS <converted query> by createTable. Each failure is added to
 * an analysis array, and the result is returned as JSON or as an HTML-like string. The connections
 * are closed in the finally block. The static stopProcess flag is shared by every instance, so a
 * stop request made through one instance affects any check in progress.
 */
package com.zoho.columnardb.controller.util;

import com.zoho.columnardb.controller.framework.CStoreServerIpCred;
import com.zoho.columnardb.controller.framework.ColDBServerIpCred;
import com.zoho.columnardb.controller.framework.ReUseRowStoreAdapter;
import com.zoho.columnardb.controller.framework.VWServerIpCred;
import com.zoho.columnardb.controller.relmodel.DBObject;
import com.zoho.columnardb.controller.relmodel.DBObjectCache;
import com.zoho.columnardb.controller.vw.ChangeDataApplier;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.controller.vw.SyncMetaDataCreator;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ANSICheckUtil {

    public long dbId;
    public long zuId;
    public long zsoId;
    /**
     * Names of base tables that have had staging tables created; viewCreated holds the query
     * tables that createTable rebuilt successfully.
     */
    List<String> tableCreated = new ArrayList<>();
    List<String> viewCreated = new ArrayList<>();
    /**
     * The adapters stay null until getAdapters runs, which is why the finally block checks them
     * before closing.
     */
    ReUseRowStoreAdapter colDBTestAdapter = null;
    ReUseRowStoreAdapter userTestAdapter = null;
    RptSlaveAdapter rptSlaveAdapter = null;
    private static final Logger LOGGER = Logger.getLogger(ANSICheckUtil.class.getName());
    /**
     * Static, so one StopAnsiProcess call makes every running instance skip its remaining query
     * tables.
     */
    public static boolean stopProcess = false;

    public ANSICheckUtil(long dbId, long zuId, long zsoId) {
        this.dbId = dbId;
        this.zuId = zuId;
        this.zsoId = zsoId;
        // Clears the shared flag for the new run, which also cancels a stop already requested for
        // a check that is still running.
        stopProcess = false;
    }

    /**
     * "CLEANUP" only drops the T_ tables, "StopAnsiProcess" sets the shared stop flag at the first
     * query table, and any other action runs the full check; the action also picks the result
     * format in the finally block.
     */
    public String syncMetadataForDB(String actionStr) {
        String status = "ANSI Standard Supported";
        JSONArray queryAnalysis = new JSONArray();
        int qtErrCount = 0;
        int qtAnalysisCount = 0;
        int qtCount = 0;
        // Ids of failed query tables, used only by the HTML fallback to list their names.
        List<Long> excQtList = new ArrayList();

        try {
            log("Enter into DB Ansi check");
            getAdapters();
            String sql = SQLQueryAPI.getSQLString("CheckIfIntegDocs", new Object[][]{{"DBID", dbId}});
            // When CheckIfIntegDocs returns no value, nothing is processed and the status stays
            // "ANSI Standard Supported".
            if (SQLQueryAPI.getFirstValue(sql, userTestAdapter) != null) {
                DBObject obj = DBObjectCache.getDBObject((Long) dbId, (Adapter) userTestAdapter);
                List<Long> tableList = obj.getAllTableList();
                List<Long> qtList = obj.getQryTableList();
                if (actionStr.equals("CLEANUP")) {
                    cleanup(qtList, tableList);
                } else {
                    if (tableList != null && !tableList.isEmpty()) {
                        for (int i = 0; i < tableList.size(); i++) {
                            long tableId = tableList.get(i);
                            String tableName = "T_" + tableId;
                            // Staging tables for every base table are created first, so the query
                            // tables built after them can refer to T_<id> on the columnar side.
                            SyncMetaDataCreator.createTriggersAndSyncStagingTables(tableName, userTestAdapter, colDBTestAdapter, tableId, new RptSlaveAdapter(ChangeDataController.adminCredential), new Object[]{false, 0L}, 0, false, null, true, false, false, false);
                            tableCreated.add(tableName);
                        }
                    }
                    if (qtList != null) {
                        qtCount = qtList.size();
                        for (int i = 0; i < qtCount; i++) {
                            if (actionStr.equals("StopAnsiProcess")) {
                                stopProcess = true;
                                break;
                            }
                            // Lets a stop requested through another instance end this loop early
                            // without marking an error.
                            if (!stopProcess) {
                                long tableId = qtList.get(i);
                                try {
                                    createTable(tableId);
                                } catch (Exception e) {
                                    // A single failing query table marks the whole database as not
                                    // supported, but the loop still tries the rest.
                                    status = "ANSI Standard Not Supported";
                                    log(e);
                                    // Each entry is [tableId, message, cause message], with quotes
                                    // removed and newlines and tabs turned into spaces, so the
                                    // entry embeds in the report.
                                    List<Object> exceptions = Arrays.asList(tableId, getEscapedString(e), getEscapedString(e.getCause() != null ? e.getCause().getMessage() : null));
                                    log(exceptions.toString());
                                    
                                    qtErrCount = qtErrCount + 1;
                                    excQtList.add(tableId);
                                    // With index qtErrCount - 1 the entries are appended in order:
                                    // the first failure goes to 0 and the second to 1.
                                    queryAnalysis.put(qtErrCount - 1, exceptions);
                                }
                            }

                        }
                    }
                }
            }
        } catch (Exception e) {
            // Covers failures outside the per-table loop, such as opening the adapters or loading
            // the DBObject.
            status = "ANSI Standard Not Supported";
            log(e);
        } finally {
            if (actionStr.equals("GETANSIUSERQUERY") || actionStr.equals("ANSIQUERYANALYSIS") || actionStr.equals("StopAnsiProcess")) {
                status = status + "<br><br>Total Queries Displayed:" + qtAnalysisCount + "<br><br>" + queryAnalysis;
            } else {
                try {
                    JSONObject json = new JSONObject();
                    json.put("DBID", dbId);
                    json.put("DBNAME", getEscapedString(getDBName()));
                    json.put("STATUS", status);
                    json.put("QTCOUNT", qtCount);
                    json.put("ERRORCOUNT", qtErrCount);
                    // addEscape backslashes the quotes in the serialized array, and the JSONObject
                    // escapes the string again when it is serialized.
                    json.put("QUERYANALYSIS", addEscape(queryAnalysis.toString()));
                    status = json.toString();
                } catch (Exception e) {
                    log(e);
                    // Fallback used only when the JSON cannot be built; it also appends an HTML
                    // table of the failed query tables.
                    status = "<br><br><br> Ansi check DBID = :" + dbId + " <br><br> Total Query Table Count : " + qtCount + "<br><br> Total Query Table Error Count" + qtErrCount + "<br> status = " + status + "<br> <BR>" + queryAnalysis;
                    status += getExceptionQtDetails(dbId, excQtList, userTestAdapter);
                }
            }
            // terminateX100ServerProcess runs its call through colDBTestAdapter, so it has to come
            // before the connection is closed.
            if (colDBTestAdapter != null) {
                terminateX100ServerProcess();
                colDBTestAdapter.closeReUsedCon();
            }
            if (userTestAdapter != null) {
                userTestAdapter.closeReUsedCon();
            }
        }
        return status;
    }

    /**
     * Returns null when the lookup throws; the error is logged, not rethrown.
     */
    private String getDBName() {
        String qry = "";
        String dbName = null;
        try {
            qry = QueryUtil.getSQLString("GetDBName", new Object[][]{{"DBID", dbId}});
            dbName = SQLQueryAPI.getFirstValue(qry, userTestAdapter).toString();
        } catch (Exception ex) {
            Logger.getLogger(ANSICheckUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        return dbName;
    }

    /**
     * Drops any earlier T_<id> table and its query-table view, then builds the statement; for
     * tableId 42 it becomes "CREATE TABLE T_42 AS <query>". Any exception reaches the caller,
     * which records it against this id.
     */
    private void createTable(long tableId) throws Exception {
        String tableName = "T_" + tableId;
        String delString = QueryUtil.getSQLString("DropTable", new Object[][]{{"TABLENAME", tableName}});
        SQLQueryAPI.executeUpdate(delString, colDBTestAdapter);
        ChangeDataApplier.dropQueryTableView(tableId, colDBTestAdapter, true);

        String createTableString = ChangeDataApplier.getQueryTableConvQuery(tableId, userTestAdapter);
        StringBuilder createViewAsTable = new StringBuilder();
        createViewAsTable.append("CREATE TABLE T_");
        // Backticks are removed and the query converted for the columnar engine; the replaceAll
        // below turns any remaining backticks into double quotes.
        createTableString = ChangeDataApplier.removeBackTickForCStore(createTableString);
        createTableString = ChangeDataApplier.getConvertedQuery(createTableString, true, colDBTestAdapter, false);
        createViewAsTable.append(tableId);
        createViewAsTable.append(" AS ");

        createViewAsTable.append(createTableString.replaceAll("`", "\""));

        log(ChangeDataApplier.getMaskedSQLForLogging(createViewAsTable.toString()));
        SQLQueryAPI.executeUpdate(createViewAsTable.toString(), colDBTestAdapter);
        viewCreated.add("T_" + tableId);
    }

    /**
     * For example, a"b becomes a\"b.
     */
    private String addEscape(String s) {
        return s.replace("\"", "\\\"");
    }

    /**
     * The credentials class is chosen from ChangeDataController.dbType, and both user-side
     * adapters use the credentials looked up for zsoId.
     */
    private void getAdapters() throws Exception {
        ColDBServerIpCred colDBServerIpCred = null;
        if (ChangeDataController.dbType.equalsIgnoreCase("Vectorwise")) {
            colDBServerIpCred = new VWServerIpCred(ChangeDataController.colDBHost, ChangeDataController.gridSystemUserName, ChangeDataController.colDBGridPasswd, ChangeDataController.colDBTestDatabase);
        } else if (ChangeDataController.dbType.equalsIgnoreCase("CStore")) {
            colDBServerIpCred = new CStoreServerIpCred(ChangeDataController.colDBHost, ChangeDataController.gridSystemUserName, ChangeDataController.colDBGridPasswd, ChangeDataController.colDBTestDatabase);
        }
        colDBTestAdapter = new ReUseRowStoreAdapter(colDBServerIpCred);
        rptSlaveAdapter = new RptSlaveAdapter(RowStoreUtil.getUserCredentials(zsoId), true, "timeout", 120L, "ANSI-Check");
        userTestAdapter = new ReUseRowStoreAdapter(RowStoreUtil.getUserCredentials(zsoId));
    }

    /**
     * Every drop has its own try, so one failed drop does not stop the others.
     */
    private void cleanup(List qtList, List tableList) {
        try {
            if (qtList != null) {
                for (Object tableId : qtList) {
                    try {
                        String tableName = "T_" + tableId;
                        String delString = QueryUtil.getSQLString("DropTable", new Object[][]{{"TABLENAME", tableName}});
                        SQLQueryAPI.executeUpdate(delString, colDBTestAdapter);
                        log("Cleanup completed");
                    } catch (Exception ex) {
                        log(ex);
                    }
                }
            }
            if (tableList != null) {
                for (Object tableId : tableList) {
                    try {
                        String tableName = "T_" + tableId;
                        String queryName = "DropTable";
                        // On a Postgres engine, base tables are dropped with the DropForeignTable
                        // query instead of DropTable.
                        if (ChangeDataController.isPostgresEngine) {
                            queryName = "DropForeignTable";
                        }
                        String delString = QueryUtil.getSQLString(queryName, new Object[][]{{"TABLENAME", tableName}});
                        SQLQueryAPI.executeUpdate(delString, colDBTestAdapter);
                    } catch (Exception ex) {
                        log(ex);
                    }
                }
            }
        } catch (Exception e) {
            log(e);
        }
    }

    /**
     * A null throwable or a null message gives the fixed text "Couldn't get the error message".
     */
    public String getEscapedString(Throwable throwable) {
        if (throwable != null) {
            return getEscapedString(throwable.getMessage());
        }
        return "Couldn't get the error message";
    }

    public String getEscapedString(String msg) {
        if (msg != null) {
            // For example, 'bad "col"' followed by a newline and 'x' becomes 'bad col x'.
            return msg.replaceAll("\"", "").replaceAll("\n", " ").replaceAll("\t", " ");
        }
        return "Couldn't get the error message";
    }

    /**
     * Acts only on the Vectorwise engine, and it logs errors instead of throwing them so that the
     * connections are still closed in the finally block.
     */
    public void terminateX100ServerProcess() {
        try {
            if (ChangeDataController.isVectorwiseEngine) {
                String terminateX100ServerQry = "call vectorwise(terminate '" + ChangeDataController.colDBTestDatabase + "')";
                SQLQueryAPI.executeUpdate(terminateX100ServerQry, colDBTestAdapter);
            }
        } catch (Exception e) {
            log(e);
        }
    }

    /**
     * Returns "" for an empty list; otherwise returns an HTML table with one row of id and name
     * for each row that GetTableName returns.
     */
    private static String getExceptionQtDetails(long dbId, List<Long> excQtList, Adapter userAdapter) {
        String exceptionStr = "";
        if (!excQtList.isEmpty()) {
            List<Object[]> exeDetails = null;
            try {
                String qry = QueryUtil.getSQLString("GetTableName", new Object[][]{{"TABLEIDS", excQtList.toArray()}});
                exeDetails = SQLQueryAPI.getAsListOfArray(qry, userAdapter);
            } catch (Exception ex) {
                Logger.getLogger(ANSICheckUtil.class.getName()).log(Level.SEVERE, null, ex);
            }
            exceptionStr += "<table cellpadding=3 cellspacing=2 border=2> <tr><th> Table ID <th>Table Name</tr>";
            for (int i = 0; i < exeDetails.size(); i++) {
                Object temp[] = exeDetails.get(i);
                exceptionStr += "<tr><td>" + temp[0] + "<td>" + temp[1] + "</tr>";
            }
            exceptionStr += "</table>";
        }
        return exceptionStr;
    }

    /**
     * Logs at INFO using the message's toString.
     */
    private static void log(Object msg) {
        LOGGER.log(Level.INFO, msg.toString());
    }

    /**
     * Calls with an Exception argument resolve to this overload and log at SEVERE with the stack
     * trace.
     */
    public static void log(Exception e) {
        LOGGER.log(Level.SEVERE, "Exception Caught on ANSICheckUtil", e);
    }
}

/*
 * Fetches rows from a source table in id-ordered batches and writes each batch to its own numbered
 * text file, handing each batch index to a ParallelConsumer as it goes. start drives the loop:
 * produce looks up the first id once, then writeBatchToFile finds the exclusive upper id of the
 * next batch, writes that range and moves startId forward until no upper id exists. On MySQL-style
 * builds the range is exported with SELECT INTO OUTFILE, optionally on a worker thread whose DB
 * session is killed after a timeout. On Postgres builds it is streamed through the COPY API into a
 * local file.
 */
package com.zoho.columnardb.controller.vw.load;

import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.zoho.columnardb.admin.SyncQueueCleanupUtil;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.commands.ScriptUtil;
import com.zoho.columnardb.sync.exception.QueryKilledException;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.ReUseRptSlaveAdapter;

import java.io.FileWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public class RowStoreFetcher {
    public static final Logger LOGGER = Logger.getLogger(RowStoreFetcher.class.getName());
    Connection con = null;
    Statement st = null;
    String queryStr = null;
    ReUseRptSlaveAdapter rowStoreUserAdapter;
    /**
     * startId 0 means the first id has not been looked up yet, and null means every batch has been
     * written; nextId holds the exclusive upper bound of the batch being written.
     */
    Long startId = 0L, nextId = null;
    /**
     * Number of batches written so far, which is also the index used in the next batch's file
     * name.
     */
    int count = 0;
    long rowsWritten = 0L;
    ParallelConsumer c;
    int limitSize;
    /**
     * The column that orders and splits the batches; the constructor switches it to row_id when
     * the query reads a _dml_cdc table.
     */
    String defaultColName = "__ZDBID";
    String idQueryStr = null;
    String requestThreadId = "";
    String tableName = "";

    public RowStoreFetcher(String queryStr, String idQueryStr, ParallelConsumer consumer, ReUseRptSlaveAdapter rowStoreUserAdapter, String tableName, int limitSize) {
        this.idQueryStr = idQueryStr;
        this.queryStr = queryStr;
        this.rowStoreUserAdapter = rowStoreUserAdapter;
        LOGGER.log(Level.INFO, queryStr);
        if (queryStr.contains("_dml_cdc")) {
            this.defaultColName = "row_id";
        }
        log(this.defaultColName);
        this.c = consumer;
        this.limitSize = limitSize;
        this.tableName = tableName;
    }

    /**
     * Returns the index of the batch just written (0 on the first call), or null when the first-id
     * lookup finds no row. start never calls this again once isFinished is true.
     */
    public Object produce() throws Exception {
        if (startId == 0) {
            startId = getFirstId();
            if (startId == null) return null;
        }
        rowsWritten += writeBatchToFile();
        log(rowsWritten);
        return count++;
    }

    /**
     * Each batch index except the last goes to addNewProduce, and the last goes to addLastProduce.
     * When the source is empty, produce returns null, so the loop is skipped, finished is still
     * called and 0 is returned.
     */
    public long start() throws Exception {
        Object data = produce();
        while (data != null) {
            if (isFinished()) {
                LOGGER.log(Level.FINE, "Row store add last");
                c.addLastProduce(data);
                data = null;
            } else {
                LOGGER.log(Level.FINE, "Row store add new");
                c.addNewProduce(data);
                data = produce();
            }
        }
        c.finished();
        return rowsWritten;
    }

    public boolean isFinished() {
        return startId == null;
    }

    /**
     * Example with limitSize 1000 and ids 1 to 2500: the ranges are [1,1001) and [1001,2001), then
     * [2001, end). The last range has no upper id because offset 1000 past 2001 finds no row, so
     * nextId and startId become null.
     */
    public long writeBatchToFile() throws Exception {
        nextId = getNextId(startId);
        long rowsRead = writeRange(startId, nextId, count);
        startId = nextId;
        return rowsRead;
    }

    private Long getFirstId() throws Exception {
        return getId("", "limit 1 offset 0");
    }

    /**
     * Picks the id that sits limitSize rows past id in column order, which becomes the exclusive
     * end of the batch starting at id. It returns null when fewer rows remain.
     */
    private Long getNextId(Long id) throws Exception {
        return getId("and " + defaultColName + ">=" + id, "limit 1 offset " + limitSize);
    }

    /**
     * Both id queries are extended by appending "and ..." conditions, so idQueryStr must already
     * end in a WHERE condition. The first value is cast to Long, and a null result means no row
     * was found at that offset.
     */
    private Long getId(String whereclause, String limitClause) throws Exception {
        return (Long) SQLQueryAPI.getFirstValue(this.idQueryStr + " " + whereclause + "  order by " + defaultColName + " " + limitClause, this.rowStoreUserAdapter);
    }

    private int writeRange(Long startId, Long endId, int count) throws Exception {
        int rowsRead = 0;
        // Checked before each batch, so any exception it raises stops the fetch before the file is
        // touched.
        SyncQueueCleanupUtil.throwErrorifSyncQueueCleanupInProgress();
        String whereClause = "and " + defaultColName + ">=" + startId;
        if (endId != null) {
            whereClause += " and " + defaultColName + "<" + endId;
        }
        String fileName = this.getFileName(count);
        String query = null;

        // Removes any file left at this path before writing, so a reused batch index starts from
        // an empty file.
        this.c.exec(this.getFileRemovalCommand(fileName), true);
        if (!ChangeDataController.isPostgresBuild) {
            // Rows are written comma-separated, with each field enclosed in double quotes and one
            // row per line.
            query = queryStr + " " + whereClause + " into outfile '" + fileName + "' FIELDS TERMINATED BY '\\,' ENCLOSED BY '\"' LINES TERMINATED BY '\\n'";
            // The killable path is used unless the property is set to false. The timeout defaults
            // to 300 seconds.
            if (Boolean.parseBoolean(System.getProperty("use.killable.option.for.data.fetch.query", "true"))) {
                rowsRead = this.writeDataToFile(query, Integer.getInteger("db.cluster.max.query.exec.time", 300));
            } else {
                rowsRead = SQLQueryAPI.executeSelectIntoOutQuery(query, this.rowStoreUserAdapter);
            }
        } else {
            String queryName = "SelectIntoOutFile_WithEscaping";
            query = QueryUtil.getSQLString(queryName, new Object[][]{{"QUERYSTRING", queryStr + " " + whereClause}, {"FILENAME", fileName}});
            // Postgres returns a long row count, which is narrowed to int to match the return
            // type.
            rowsRead = ((Long) copyOut(this.rowStoreUserAdapter.getConnection().createStatement().getConnection(), fileName, query)).intValue();
        }
        log(rowsRead);
        return rowsRead;
    }

    /**
     * Streams the COPY output of query into fileName through the Postgres CopyManager and returns
     * the number of rows copied. The finally block closes the writer when copying fails. On
     * success the writer is already closed, and closing it again has no effect.
     */
    private long copyOut(Connection conn, String fileName, String query) throws Exception {
        FileWriter fw = null;
        long rowCount = 0L;
        try {
            CopyManager cm = new CopyManager((BaseConnection) conn);
            fw = new FileWriter(fileName);
            rowCount = cm.copyOut(query, fw);
            fw.close();
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return rowCount;
    }

    public String getFileRemovalCommand(String fileName) {
        String command = "/usr/bin/python -c \"import os; os.remove('" + fileName + "')\"";
        // A ParallelFastLoader consumer gets the OS script's find-and-delete command in place of
        // the default python one-liner.
        if (c instanceof ParallelFastLoader) {
            command = ScriptUtil.getOSScript().getFindAndDeleteCommand(fileName);
        }
        return command;
    }

    /**
     * For example, with table names enabled, table "sales" and count 2, the name is sourceFileDir
     * + instanceID + "_sales_2.txt". Without table names the prefix is requestThreadId, which
     * stays empty unless setThreadId is called first.
     */
    public String getFileName(int count) {
        String filePrefix = ChangeDataController.useTablenamesInFileFetch ? this.tableName : this.requestThreadId;
        return ChangeDataController.sourceFileDir + ChangeDataController.instanceID + "_" + filePrefix + "_" + count + ".txt";
    }

    /**
     * Deletes the files for batch indexes 0 to count-1. A failed delete is logged and the loop
     * moves on to the remaining files.
     */
    public void removeFailedSyncFiles() {
        for (int i = 0; i < count; i++) {
            try {
                c.exec(getFileRemovalCommand(getFileName(i)), true);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while deleting failed sync files from source directory");
            }
        }
        LOGGER.log(Level.INFO, "Failed Sync files has been removed from source directory :: total files :: {0}", count);
    }


    private int writeDataToFile(String query, int queryKillTime) throws Exception {
        RunImpl rImpl = new RunImpl(query, this);
        return this.executeQueryWithThreadKillOpt(rImpl, queryKillTime);
    }

    // Runs the query on a separate thread; if it does not finish within queryKillTime seconds, the DB session is killed.
    private int executeQueryWithThreadKillOpt(RunImpl rImpl, int queryKillTime) throws Exception {
        // The worker is started while this thread holds rImpl's monitor. The worker's notify
        // therefore cannot run until wait has released the monitor, so a query that finishes at
        // once cannot be missed. wait takes milliseconds, hence the multiply by 1000.
        synchronized (rImpl) {
            Thread t = new Thread(rImpl);
            t.start();
            rImpl.wait(queryKillTime * 1000);
        }
        // State 0 means the worker had not finished when the wait ended. Its DB session is killed
        // through a separate connection from credForGetConn, and the fetch fails with
        // QueryKilledException.
        if (rImpl.state == 0) {
            KillSession(rImpl.connectionId, this.rowStoreUserAdapter.credForGetConn);
            throw new QueryKilledException("Sync Data Fetch Query Killed", "Exceeds the execution time (Timed Out : " + queryKillTime + ")");
        } else if (rImpl.state == 2) {
            // A failure in the worker is rethrown here as the original Exception or Error, or
            // wrapped in a RuntimeException for any other Throwable.
            if (rImpl.thrownEx instanceof Exception) {
                throw (Exception)rImpl.thrownEx;
            }

            if (rImpl.thrownEx instanceof Error) {
                throw (Error)rImpl.thrownEx;
            }

            throw new RuntimeException(rImpl.thrownEx);
        } else {
            // rowsRead is written before the volatile state, so reading state as 1 guarantees the
            // row count is visible here.
            return rImpl.rowsRead;
        }
    }


    // state: 0 = running, 1 = completed, 2 = failed
    private static class RunImpl implements Runnable {
        private volatile int state;
        private Throwable thrownEx;
        private String query;
        private int rowsRead;
        private RowStoreFetcher fetcher;
        public volatile String connectionId;

        RunImpl(String query, RowStoreFetcher fetcher) {
            this.state = 0;
            this.thrownEx = null;
            this.query = null;
            this.rowsRead = 0;
            this.connectionId = null;
            this.query = query;
            this.fetcher = fetcher;
        }

        @Override
        public void run() {
            try {
                // The connection id is recorded before the export starts so that the waiting
                // thread has a session id to kill if the export times out.
                String connectionIdQuery = QueryUtil.getSQLString("MySQL_Connection");
                this.connectionId = SQLQueryAPI.getFirstValue(connectionIdQuery, this.fetcher.rowStoreUserAdapter).toString();
                this.rowsRead = writeDataToFile(this.query);
                this.state = 1;
            } catch (Throwable exp) {
                this.thrownEx = exp;
                this.state = 2;
            } finally {
                // notify needs the monitor that executeQueryWithThreadKillOpt waits on. It runs in
                // finally, so the waiter wakes on success and on failure.
                synchronized (this) {
                    this.notify();
                }
            }
        }

        private int writeDataToFile(String query) throws Exception {
            return SQLQueryAPI.executeSelectIntoOutQuery(query, this.fetcher.rowStoreUserAdapter);
        }
    }

    /**
     * Returns 1 when the kill statement ran and 0 when any step threw. Any exception is logged,
     * not thrown, and the statement and connection are closed in that order.
     */
    public int KillSession(String connectionId, DBServerIpCred cred) {
        int res = 0;
        Connection con = null;
        Statement ps = null;

        try {
            String killQuery = QueryUtil.getSQLString("MySQL_Kill", new Object[][]{{"CONN_ID", connectionId}});
            con = cred.getConnection();
            ps = con.createStatement();
            ps.execute(killQuery);
            res = 1;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while killing data cache query", ex);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException ex) {
                    LOGGER.log(Level.SEVERE, "Exception while closing preparedstatement", ex);
                }
            }

            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ex) {
                    LOGGER.log(Level.SEVERE, "Exception while closing connection", ex);
                }
            }

        }

        return res;
    }

    public static void main(String[] args) throws Exception {
    }

    private static void log(Object msg) {
        LOGGER.log(Level.FINE, msg.toString());
    }

    public void setThreadId(String requestThreadId) {
        this.requestThreadId = requestThreadId;
    }

    public String getThreadId() {
        return requestThreadId;
    }
}

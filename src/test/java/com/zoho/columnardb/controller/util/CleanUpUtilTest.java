/*
 * Prepares row store tables and metadata over one shared JDBC statement, then runs the controller
 * as a child Java process from the on-premise settings. Each test drives the controller through
 * HTTP requests on port 9697 and checks the results in both the row store and the column store
 * schema named by `coldb_dbname`. `op`, `con`, `st` and `controller` are static and shared by all
 * tests, and every request goes through `get`, which retries until the controller answers. The
 * table sync scheduler test polls for up to 150 seconds, because only the scheduler's own timed
 * run can create its tables.
 */
package com.zoho.columnardb.controller.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.columnardb.admin.TomcatServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The on-premise controller, started as a user starts it from coldb/onpremise, in a JVM of its own (the build
 * settings are read once a JVM), on the tables made before it starts: the CDC table cleanup (CDCTableCleaner, and
 * the scheduler's daily run) deletes change rows that a sync has taken, a later one waits for the next sync; a
 * database sync, the ANSI check, the optimizer, the disk cleanup, the users' active hours and the table sync
 * scheduler's first run, a minute after the start.
 */
class CleanUpUtilTest {
    /**
     * Loaded once from the on-premise properties file. It supplies the port, the database and
     * schema names, the column store schema (`coldb_dbname`) and `source.dir` used by the tests.
     */
    static Properties op = new Properties();
    static Connection con;
    static Statement st;
    static Process controller;

    @BeforeAll
    static void startOnPremiseController() throws Exception {
        try (Reader in = new FileReader("coldb/onpremise/conf/coldb.properties")) {
            op.load(in);
        }
        // `currentSchema` is set to the row store database name, so the unqualified table names
        // used throughout resolve in that schema.
        String rowStore = "jdbc:postgresql://127.0.0.1:" + op.getProperty("coldb.postgres.conn.port") + "/"
                + op.getProperty("zdb.rowstore.onpremise.jbossDB.databaseName") + "?currentSchema=" + op.getProperty("zdb.rowstore.jbossDB.databaseName");
        // The same password is handed to the child controller as a system property, so both reach
        // the database with the same account.
        con = DriverManager.getConnection(rowStore, op.getProperty("zdb.rowstore.jbossDB.userName"), "postgres");
        st = con.createStatement();
        // Each synced table `T_n` can have a `T_n_dml_cdc` table of change rows keyed by
        // `__ZDBID`. All of them are dropped so a rerun starts with no leftover changes.
        st.execute("DROP TABLE IF EXISTS T_3900, T_3900_dml_cdc, T_3910, T_3910_dml_cdc, T_3920, T_3920_dml_cdc, T_3980, T_3980_dml_cdc, T_3981, T_3982, T_3982_dml_cdc");
        // The column store copies of the two scheduler tables are dropped, so the scheduler test
        // can only pass if the scheduler creates them again.
        st.execute("DROP FOREIGN TABLE IF EXISTS " + op.getProperty("coldb_dbname") + ".t_3980, " + op.getProperty("coldb_dbname") + ".t_3982");
        // Tracking and sync status rows from earlier runs are cleared, so the controller treats
        // these tables and this database as never synced.
        st.execute("DELETE FROM CDCTracking WHERE TABLEID IN (3900, 3910, 3920, 3980, 3982)");
        st.execute("DELETE FROM " + op.getProperty("coldb_dbname") + ".CustomerColTableSyncStatus WHERE TABLE_ID IN (3900, 3920, 3980, 3982)");
        st.execute("DELETE FROM " + op.getProperty("coldb_dbname") + ".CustomerColDBSyncStatus WHERE CUSTOMERDB_ID = 2320");
        // `ON CONFLICT DO NOTHING` lets reruns keep metadata rows that already exist without
        // failing.
        st.execute("INSERT INTO ZDBDatabase (ID, NAME) VALUES (2300, 'Site'), (2310, 'AnsiCheck_i30'), (2320, 'Shop_i30'), (2380, 'Stock') ON CONFLICT DO NOTHING");
        // The two `TYPE` 1 objects, 2911 and 2912, are the ones whose tables are given query table
        // entries below.
        st.execute("INSERT INTO ZDBDBObject (ID, DBID, NAME, TYPE) VALUES (2900, 2300, 'Visits', 0), (2910, 2310, 'Stores_i30', 0), "
                + "(2911, 2310, 'Big_i30', 1), (2912, 2310, 'Broken_i30', 1), (2920, 2320, 'Orders_i30', 0) ON CONFLICT DO NOTHING");
        // Table ids map to object ids, and each table id is also the number in its `T_n` table
        // name.
        st.execute("INSERT INTO ZDBTable (ID, OBJID) VALUES (3900, 2900), (3910, 2910), (3911, 2911), (3912, 2912), (3920, 2920), (3980, 2980), (3981, 2981), (3982, 2982) ON CONFLICT DO NOTHING");
        // Deleting first, then inserting without `ON CONFLICT`, makes sure the queries below are
        // the ones stored even if an earlier run left other text.
        st.execute("DELETE FROM ZDBQueryTable WHERE ID IN (3911, 3912)");
        // Query table 3912 reads `REGION`, which `T_3910` does not have, so the ANSI check finds
        // one error out of two query tables.
        st.execute("INSERT INTO ZDBQueryTable (ID, USERQUERY) VALUES (3911, 'select CITY from T_3910 where coalesce(SALES, 0) > 9'), (3912, 'select REGION from T_3910')");
        st.execute("CREATE TABLE T_3900 (__ZDBID BIGSERIAL PRIMARY KEY, PAGE VARCHAR(100))");
        st.execute("CREATE TABLE T_3910 (__ZDBID BIGSERIAL PRIMARY KEY, CITY VARCHAR(50), SALES INT)");
        st.execute("CREATE TABLE T_3920 (__ZDBID BIGSERIAL PRIMARY KEY, ITEM VARCHAR(50), QTY INT)");
        // The database sync test starts from `pen:3,ink:5`.
        st.execute("INSERT INTO T_3920 (ITEM, QTY) VALUES ('pen', 3), ('ink', 5)");
        // the table sync scheduler's user and database alone: two tables changed in the same millisecond an hour ago, one just now
        st.execute("INSERT INTO UserCredentials (ZSOID, ZUID, SCHEMANAME, USERNAME, PASSWORD, IPADDRESS, NODEID) "
                + "VALUES (3980, 3980, 'jbossdb', 'postgres', 'postgres', '127.0.0.1', 1) ON CONFLICT DO NOTHING");
        // Database 2380 is tied to the user 3980 added just above.
        st.execute("INSERT INTO ColDBAloneDatabase (DBID, ZUID, ZSOID, NODEID) VALUES (2380, 3980, 3980, 1) ON CONFLICT DO NOTHING");
        // These rows are deleted and reinserted rather than kept with `ON CONFLICT`, so their
        // modification times are recomputed on each run.
        st.execute("DELETE FROM ZDBDBObject WHERE ID IN (2980, 2981, 2982)");
        // The times are epoch milliseconds. 3600000 ms is one hour, so 2980 and 2982 look changed
        // an hour ago and 2981 looks changed at start.
        st.execute("INSERT INTO ZDBDBObject (ID, DBID, NAME, TYPE, LASTDATAMODTIME) VALUES (2980, 2380, 'Stock', 0, "
                + "CAST(EXTRACT(EPOCH FROM now()) * 1000 AS BIGINT) - 3600000), (2981, 2380, 'Fresh', 0, CAST(EXTRACT(EPOCH FROM now()) * 1000 AS BIGINT)), "
                + "(2982, 2380, 'Spare', 0, CAST(EXTRACT(EPOCH FROM now()) * 1000 AS BIGINT) - 3600000)");
        st.execute("CREATE TABLE T_3980 (__ZDBID BIGSERIAL PRIMARY KEY, ITEM VARCHAR(50), QTY INT)");
        st.execute("CREATE TABLE T_3981 (__ZDBID BIGSERIAL PRIMARY KEY, ITEM VARCHAR(50), QTY INT)");
        st.execute("CREATE TABLE T_3982 (__ZDBID BIGSERIAL PRIMARY KEY, ITEM VARCHAR(50), QTY INT)");
        // The PostgreSQL driver runs all three inserts, separated by semicolons, in one `execute`
        // call.
        st.execute("INSERT INTO T_3980 (ITEM, QTY) VALUES ('nut', 8), ('bolt', 2); INSERT INTO T_3981 (ITEM, QTY) VALUES ('cap', 1); INSERT INTO T_3982 (ITEM, QTY) VALUES ('nail', 6)");
        // The child JVM uses this JVM's `java` binary and classpath and runs `TomcatServer`'s main
        // method with the on-premise `server.dir`. Active hour tracking is switched on for the
        // active hours test. Its output goes to a log file that the scheduler test reads.
        controller = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dserver.dir=" + new File("coldb/onpremise").getAbsolutePath(),
                "-Dcatalina.base=" + new File("coldb").getAbsolutePath(), "-Dzdb.rowstore.jbossDB.password=postgres",
                "-Dzdb.transaction.timeout=0", "-Dzdb.user.active.hour.track.allowed=true", TomcatServer.class.getName())
                .redirectErrorStream(true).redirectOutput(new File("target/onpremise-controller.log")).start();
        get("ControllerStatusChecker");
    }

    @AfterAll
    static void stopOnPremiseController() throws Exception {
        // `waitFor` makes sure the child process has exited before the connection closes, so the
        // next run's process can bind the port.
        controller.destroy();
        controller.waitFor();
        con.close();
    }

    /**
     * The first sync gives a baseline. The second takes the two new rows, which the modification
     * time bump signals. A third row is added only after that sync.
     */
    @Test
    void syncedChangeRowsAreDeletedAndPendingOnesStay() throws Exception {
        String sync = "SyncStatusChecker?DBID=2300&ZUID=1000&ZSOID=1000&TABLETYPE=1&TABLEIDS=3900&DMLFORCEDSYNC=true";
        get(sync);
        st.execute("INSERT INTO T_3900 (PAGE) VALUES ('home'), ('help')");
        st.execute("UPDATE ZDBDBObject SET LASTDATAMODTIME = CAST(EXTRACT(EPOCH FROM now()) * 1000 AS BIGINT) WHERE ID = 2900");
        get(sync);
        st.execute("INSERT INTO T_3900 (PAGE) VALUES ('news')");
        // Only change rows already taken by a sync may be deleted, so the count is 2 (`home`,
        // `help`).
        String report = get("CDCTableCleaner?DBID=2300&ZUID=1000&ZSOID=1000");
        assertTrue(report.contains("Cleanup count 2 for table T_3900_dml_cdc"), report);
        // The join keeps only change rows whose source row still exists; `news` is the one left
        // pending.
        assertEquals("news", value("SELECT string_agg(PAGE, ',') FROM T_3900_dml_cdc c JOIN T_3900 t ON t.__ZDBID = c.__ZDBID"));
    }

    @Test
    void aDatabaseSyncBringsTheInsertsUpdatesAndDeletesOfItsTables() throws Exception {
        String sync = "SyncStatusChecker?DBID=2320&ZUID=1000&ZSOID=1000&DBSYNC=true&WAITFOR=true";
        // `WAITFOR=true` makes the request return only after the sync, so the checks below see its
        // result.
        assertEquals("SyncStatus:1", get(sync).trim());
        st.execute("INSERT INTO T_3920 (ITEM, QTY) VALUES ('pad', 7)");
        st.execute("UPDATE T_3920 SET QTY = 4 WHERE ITEM = 'pen'");
        st.execute("DELETE FROM T_3920 WHERE ITEM = 'ink'");
        // Without this bump the second sync would see no change to the table and copy nothing.
        st.execute("UPDATE ZDBDBObject SET LASTDATAMODTIME = CAST(EXTRACT(EPOCH FROM now()) * 1000 AS BIGINT) WHERE ID = 2920");
        assertEquals("SyncStatus:1", get(sync).trim());
        String rows = "SELECT string_agg(ITEM || ':' || QTY, ',' ORDER BY __ZDBID) FROM ";
        // The update on `pen` and the delete of `ink` show up alongside the insert: `pen:4,pad:7`.
        assertEquals("pen:4,pad:7", value(rows + "T_3920"));
        // The column store copy must match the row store row for row, in `__ZDBID` order.
        assertEquals("pen:4,pad:7", value(rows + op.getProperty("coldb_dbname") + ".t_3920"));
    }

    @Test
    void theAnsiCheckReportsTheQueryTablesThatTheTestDatabaseRefuses() throws Exception {
        String report = get("ANSIChecker?ACTION=ANSICHECK&DBID=2310&ZUID=1000&ZSOID=1000");
        // The report counts 2 query tables and 1 error.
        assertTrue(report.contains("\"QTCOUNT\":2") && report.contains("\"ERRORCOUNT\":1"), report);
        // The failing query table, 3912, is reported with the database's error text.
        assertTrue(report.contains("[[3912,") && report.contains("column region does not exist"), report);
    }

    @Test
    void theOptimizerAnalyzesAColumnStoreTableOfTheServersDatabase() throws Exception {
        // The table is created directly in the column store schema, so only the optimizer can have
        // produced its statistics.
        st.execute("DROP TABLE IF EXISTS " + op.getProperty("coldb_dbname") + ".t_3930");
        st.execute("CREATE TABLE " + op.getProperty("coldb_dbname") + ".t_3930 AS SELECT g AS n FROM generate_series(1, 20) g");
        // The upper-case name `T_3930` reaches the lower-case table `t_3930`.
        assertEquals("OptimizeDBstatus:true", get("Optimizer?TABLES=T_3930"));
        assertEquals("OptimizeDBstatus:false", get("Optimizer?TABLES=T_3939"));
        // The table has one column, so exactly one `pg_stats` row shows it was analyzed.
        assertEquals("1", value("SELECT COUNT(*) FROM pg_stats WHERE schemaname = '" + op.getProperty("coldb_dbname") + "' AND tablename = 't_3930'"));
    }

    @Test
    void theDiskCleanupDeletesTheFilesThatSyncsLeftADayAgo() throws Exception {
        // Both files are named after a synced table and placed in `source.dir`, where the disk
        // cleanup looks.
        File old = new File(op.getProperty("source.dir"), "T_3900_old.txt"), recent = new File(op.getProperty("source.dir"), "T_3900_new.txt");
        old.createNewFile();
        recent.createNewFile();
        // 2 × 24 × 3600 × 1000 = 172800000 ms, making the file two days old.
        old.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        String status = get("CleanUpDisk");
        // The status is HTML, so its arrow appears escaped as `--&gt;`.
        assertTrue(status.contains("Sync directory cleanup --&gt; true"), status);
        assertFalse(old.exists());
        // `delete` returns true only if the recent file survived the cleanup; it also removes the
        // file for later runs.
        assertTrue(recent.delete());
    }

    @Test
    void theSyncSettingsLoadTheUsersActiveHours() throws Exception {
        st.execute("DELETE FROM UserActiveHourConfiguration WHERE ZUID = 3940");
        // The hours are inserted out of order (14, then 9) and reported sorted as `9,14`.
        st.execute("INSERT INTO UserActiveHourConfiguration (ZUID, HOURKEY) VALUES (3940, 14), (3940, 9)");
        String status = get("SyncConfigurationLoader");
        assertTrue(status.contains("Configured User Active Time for ZUID : 3940 AS ACTIVEHOURS : 9,14"), status);
        st.execute("DELETE FROM UserAudit WHERE ZUID = 3950");
        st.execute("INSERT INTO UserCredentials (ZSOID, ZUID, SCHEMANAME, USERNAME, PASSWORD, IPADDRESS, NODEID) "
                + "VALUES (3950, 3950, 'jbossdb', 'postgres', 'postgres', '127.0.0.1', 1) ON CONFLICT DO NOTHING");
        get("SyncStatusChecker?DBID=2000&ZUID=3950&ZSOID=3950&TABLETYPE=1&TABLEIDS=3000&SYNCSTATUSONLY=true");
        assertEquals("User Active Time Audit Details Successfully Updated to Tables", get("SyncConfigurationLoader?USERSTATUS=true"));
        // `SUM` over the user's rows gives 1, matching the single request above.
        assertEquals("1", value("SELECT SUM(REQUESTCOUNT) FROM UserAudit WHERE ZUID = 3950"));
        st.execute("DELETE FROM UserCredentials WHERE ZSOID = 3950; DELETE FROM UserAudit WHERE ZUID = 3950");
    }

    @Test
    void theTableSyncSchedulerSyncsTheTablesChangedPastTheTimeDifference() throws Exception {
        String rows = "SELECT string_agg(ITEM || ':' || QTY, ',' ORDER BY __ZDBID) FROM ", synced = null;
        // Up to 150 polls one second apart, about 150 s, which allows for the scheduler's first
        // run one minute after the start.
        for (int i = 0; i < 150 && !"nut:8,bolt:2|nail:6".equals(synced); i++) {
            Thread.sleep(1000);
            try {
                // `value` throws until the scheduler's sync has created the column store table.
                synced = value(rows + op.getProperty("coldb_dbname") + ".t_3980") + "|" + value(rows + op.getProperty("coldb_dbname") + ".t_3982");
            } catch (SQLException notYetCreated) {
                // the scheduler's first sync of the table creates it
            }
        }
        // The copies must equal the row store contents: `nut:8,bolt:2` and `nail:6`.
        assertEquals(value(rows + "T_3980") + "|" + value(rows + "T_3982"), synced);
        // `T_3981` was marked changed at start, so the scheduler never copies it and no `t_3981`
        // table exists.
        assertEquals("0", value("SELECT COUNT(*) FROM information_schema.tables WHERE table_name = 't_3981' AND table_schema = '"
                + op.getProperty("coldb_dbname") + "'"));
        // The log written by the child process must show that the scheduler submitted its jobs.
        assertTrue(Files.readString(Paths.get("target/onpremise-controller.log")).contains("Table Sync Scheduler successfully submitted all jobs"));
        st.execute("DELETE FROM UserCredentials WHERE ZSOID = 3980; DELETE FROM ColDBAloneDatabase WHERE DBID = 2380");
    }

    /**
     * Returns the first column of the first row as text. `string_agg` over no rows gives null.
     */
    private static String value(String sql) throws Exception {
        try (ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getString(1);
        }
    }

    /** Waits for the controller to answer, a minute at most. */
    private static String get(String path) throws Exception {
        // Up to 61 attempts with a 1 s pause between failures. Any `IOException`, including an
        // HTTP error status, is retried; the last one is rethrown.
        for (int i = 0; ; i++) {
            try (InputStream in = new URL("http://127.0.0.1:9697/" + path).openStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                if (i == 60) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }
}

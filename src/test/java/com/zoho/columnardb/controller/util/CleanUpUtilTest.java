package com.zoho.columnardb.controller.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.columnardb.admin.TomcatServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The CDC table cleanup (CDCTableCleaner, and the scheduler's daily run) of the on-premise controller, started as a
 * user starts it from coldb/onpremise, in a JVM of its own (the build settings are read once a JVM): change rows
 * that a sync has taken are deleted, a later one waits for the next sync.
 */
class CleanUpUtilTest {

    @Test
    void syncedChangeRowsAreDeletedAndPendingOnesStay() throws Exception {
        Properties op = new Properties();
        try (Reader in = new FileReader("coldb/onpremise/conf/coldb.properties")) {
            op.load(in);
        }
        String rowStore = "jdbc:postgresql://127.0.0.1:" + op.getProperty("coldb.postgres.conn.port") + "/"
                + op.getProperty("zdb.rowstore.onpremise.jbossDB.databaseName") + "?currentSchema=" + op.getProperty("zdb.rowstore.jbossDB.databaseName");
        try (Connection con = DriverManager.getConnection(rowStore, op.getProperty("zdb.rowstore.jbossDB.userName"), "postgres");
             Statement st = con.createStatement()) {
            st.execute("DROP TABLE IF EXISTS T_3900, T_3900_dml_cdc");
            st.execute("DELETE FROM CDCTracking WHERE TABLEID = 3900");
            st.execute("DELETE FROM " + op.getProperty("coldb_dbname") + ".CustomerColTableSyncStatus WHERE TABLE_ID = 3900");
            st.execute("INSERT INTO ZDBDatabase (ID, NAME) VALUES (2300, 'Site') ON CONFLICT DO NOTHING");
            st.execute("INSERT INTO ZDBDBObject (ID, DBID, NAME, TYPE) VALUES (2900, 2300, 'Visits', 0) ON CONFLICT DO NOTHING");
            st.execute("INSERT INTO ZDBTable (ID, OBJID) VALUES (3900, 2900) ON CONFLICT DO NOTHING");
            st.execute("CREATE TABLE T_3900 (__ZDBID BIGSERIAL PRIMARY KEY, PAGE VARCHAR(100))");
            Process controller = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), "-Dserver.dir=" + new File("coldb/onpremise").getAbsolutePath(),
                    "-Dcatalina.base=" + new File("coldb").getAbsolutePath(), "-Dzdb.rowstore.jbossDB.password=postgres",
                    "-Dzdb.transaction.timeout=0", TomcatServer.class.getName())
                    .redirectErrorStream(true).redirectOutput(new File("target/onpremise-controller.log")).start();
            try {
                String sync = "SyncStatusChecker?DBID=2300&ZUID=1000&ZSOID=1000&TABLETYPE=1&TABLEIDS=3900&DMLFORCEDSYNC=true";
                get(sync);
                st.execute("INSERT INTO T_3900 (PAGE) VALUES ('home'), ('help')");
                st.execute("UPDATE ZDBDBObject SET LASTDATAMODTIME = CAST(EXTRACT(EPOCH FROM now()) * 1000 AS BIGINT) WHERE ID = 2900");
                get(sync);
                st.execute("INSERT INTO T_3900 (PAGE) VALUES ('news')");
                String report = get("CDCTableCleaner?DBID=2300&ZUID=1000&ZSOID=1000");
                assertTrue(report.contains("Cleanup count 2 for table T_3900_dml_cdc"), report);
            } finally {
                controller.destroy();
                controller.waitFor();
            }
            try (ResultSet rs = st.executeQuery("SELECT string_agg(PAGE, ',') FROM T_3900_dml_cdc c JOIN T_3900 t ON t.__ZDBID = c.__ZDBID")) {
                rs.next();
                assertEquals("news", rs.getString(1));
            }
        }
    }

    /** Waits for the controller to answer, a minute at most. */
    private static String get(String path) throws Exception {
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

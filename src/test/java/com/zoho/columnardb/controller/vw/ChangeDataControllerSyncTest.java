/*
 * freshTable registers database 2100 in the row store, with table T_3100 (object 2600) and query
 * table 3150 that depends on it. It also clears the column store's sync status rows for them.
 * rowStore applies changes and stamps fresh data-modified times, sync runs
 * ChangeDataController.dbSync and expects response 1, and columnStoreRows reads the column store
 * back. The main test relies on its order: insert and sync, change and sync again, then a sync
 * with no change, which must report 0.
 */
package com.zoho.columnardb.controller.vw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.zoho.columnardb.ColumnarTestController;
import com.zoho.columnardb.controller.util.RowStoreUtil;
import com.zoho.columnardb.controller.util.SyncUtil;
import com.zoho.columnardb.controller.vw.load.OnPremiseRowStoreFetcherAndLoader;
import com.zoho.columnardb.sync.SyncDBObject;
import com.zoho.columnardb.sync.exception.DBRemovedException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Copies a customer table of the row store into the column store, then applies its changes; a
 * query table over it is materialized from its converted query.
 */
class ChangeDataControllerSyncTest {
    /**
     * The ids match the rows freshTable writes; sync passes DBID and ZSOID to SyncDBObject.
     */
    static final long DBID = 2100, TABLEID = 3100, ZSOID = 1000;

    @BeforeAll
    static void freshTable() throws Exception {
        ColumnarTestController.start();
        try (Connection con = ColumnarTestController.rowStore(); Statement st = con.createStatement()) {
            st.execute("DROP TABLE IF EXISTS T_3100");
            st.execute("DROP TABLE IF EXISTS T_3100_dml_cdc");
            st.execute("DELETE FROM ZDBDatabase WHERE ID = 2100");
            st.execute("DELETE FROM ZDBDBObject WHERE ID IN (2600, 2650)");
            st.execute("DELETE FROM ZDBTable WHERE ID IN (3100, 3150)");
            st.execute("DELETE FROM ZDBQueryTable WHERE ID = 3150");
            st.execute("DELETE FROM ZDBQueryTableDependency WHERE QUERYTABLEID = 3150");
            st.execute("CREATE TABLE T_3100 (__ZDBID BIGINT AUTO_INCREMENT PRIMARY KEY, NAME VARCHAR(50), QTY INT)");
            // Removing any CDC tracking row for table 3100 keeps state from an earlier run from
            // carrying over into the first sync.
            st.execute("DELETE FROM coldb_admin.CDCTracking WHERE TABLEID = 3100");
            // ROUND(UNIX_TIMESTAMP(NOW(3)) * 1000) is the current time in epoch milliseconds.
            st.execute("INSERT INTO ZDBDatabase (ID, NAME, LASTDDLMODTIME) VALUES (2100, 'SyncTest', ROUND(UNIX_TIMESTAMP(NOW(3)) * 1000))");
            st.execute("INSERT INTO ZDBDBObject (ID, DBID, NAME, TYPE, LASTDDLMODTIME) VALUES (2600, 2100, 'Items', 0, ROUND(UNIX_TIMESTAMP(NOW(3)) * 1000))");
            st.execute("INSERT INTO ZDBTable (ID, OBJID) VALUES (3100, 2600)");
            // a query table over T_3100, written in MySQL's dialect
            st.execute("INSERT INTO ZDBDBObject (ID, DBID, NAME, TYPE, LASTDDLMODTIME) VALUES (2650, 2100, 'Stocked', 1, ROUND(UNIX_TIMESTAMP(NOW(3)) * 1000))");
            st.execute("INSERT INTO ZDBTable (ID, OBJID) VALUES (3150, 2650)");
            st.execute("INSERT INTO ZDBQueryTable (ID, USERQUERY) VALUES (3150, 'select `NAME` from T_3100 where IFNULL(`QTY`, 0) > 4 order by `NAME` limit 0, 10')");
            st.execute("INSERT INTO ZDBQueryTableDependency (QUERYTABLEID, TABLEID) VALUES (3150, 3100)");
        }
        // The column store's status rows are cleared too, so the first sync does not start from a
        // previous run's state.
        try (Connection con = ColumnarTestController.columnStore(); Statement st = con.createStatement()) {
            st.execute("DELETE FROM CustomerColTableSyncStatus WHERE TABLE_ID = 3100");
            st.execute("DELETE FROM CustomerQueryTableSyncStatus WHERE TABLE_ID = 3150");
            st.execute("DELETE FROM CustomerColDBSyncStatus WHERE CUSTOMERDB_ID = 2100");
        }
    }

    private static void rowStore(String... sql) throws Exception {
        try (Connection con = ColumnarTestController.rowStore(); Statement st = con.createStatement()) {
            for (String s : sql) {
                st.execute(s);
            }
            // Stamping database 2100 and object 2600 with a new data-modified time is what marks
            // them changed. The final check shows that a database with no newer change is reported
            // synced without a run (response 0).
            st.execute("UPDATE ZDBDatabase SET LASTDATAMODTIME = ROUND(UNIX_TIMESTAMP(NOW(3)) * 1000) WHERE ID = 2100");
            st.execute("UPDATE ZDBDBObject SET LASTDATAMODTIME = ROUND(UNIX_TIMESTAMP(NOW(3)) * 1000) WHERE ID = 2600");
        }
    }

    private static List<String> columnStoreRows(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection con = ColumnarTestController.columnStore(); Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                // Each row's values are joined with ":", so (1, 'pen', 5) becomes "1:pen:5"; a SQL
                // NULL would print as "null".
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append(i > 1 ? ":" : "").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private static void sync() throws Exception {
        // A response of 1 is what a sync that ran gives here, while the unchanged case at the end
        // gives 0.
        SyncDBObject syncDBObject = new SyncDBObject(DBID, 1000, ZSOID, 0);
        ChangeDataController.dbSync(syncDBObject, true);
        assertEquals(1, syncDBObject.getResponse());
    }

    @Test
    void rowsInsertedChangedAndDeletedInTheRowStoreReachTheColumnStore() throws Exception {
        rowStore("INSERT INTO T_3100 (NAME, QTY) VALUES ('pen', 5), ('ink', 7), ('pad', 1)");
        sync();
        // __ZDBID counts up from 1 in insert order, and the column store's table and column names
        // are lower case.
        assertEquals(List.of("1:pen:5", "2:ink:7", "3:pad:1"), columnStoreRows("SELECT __zdbid, name, qty FROM t_3100 ORDER BY 1"));
        // The query table keeps names with QTY over 4: pen (5) and ink (7), not pad (1). It is
        // ordered by name, so ink comes first.
        assertEquals(List.of("ink", "pen"), columnStoreRows("SELECT name FROM t_3150 ORDER BY 1"));

        // The 20 ms pause makes the new millisecond stamps later than those of the first sync.
        Thread.sleep(20);
        rowStore("UPDATE T_3100 SET QTY = 9 WHERE NAME = 'ink'", "DELETE FROM T_3100 WHERE NAME = 'pad'",
                "INSERT INTO T_3100 (NAME, QTY) VALUES ('cap', 2)");
        sync();
        // ink now has QTY 9 and pad (id 3) is gone, while cap takes id 4 because the
        // auto-increment id 3 is not reused.
        assertEquals(List.of("1:pen:5", "2:ink:9", "4:cap:2"), columnStoreRows("SELECT __zdbid, name, qty FROM t_3100 ORDER BY 1"));

        // nothing changed since: the database is reported synced without a run
        SyncDBObject unchanged = new SyncDBObject(DBID, 1000, ZSOID, 0);
        ChangeDataController.dbSync(unchanged, true);
        assertEquals(0, unchanged.getResponse());
    }

    @Test
    void aDatabaseMissingFromTheRowStoreIsReportedRemoved() throws Exception {
        // A database id with no row in the row store makes isDBSynced throw DBRemovedException.
        assertThrows(DBRemovedException.class, () -> SyncUtil.isDBSynced(987654321L, RowStoreUtil.getUserCredentials(ZSOID)));
    }

    @Test
    void aCommandWritingMoreThanAPipeHoldsEnds() {
        // The command writes 1,000,000 bytes to standard output. exec must read that output while
        // the process runs, or the pipe fills, the process blocks and the 30-second timeout fails
        // the test.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> OnPremiseRowStoreFetcherAndLoader.exec("head -c 1000000 /dev/zero"));
    }
}

package com.zoho.columnardb.controller.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.columnardb.ColumnarTestController;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The CDC table cleanup of an on-premise build (CDCTableCleaner and the scheduler's daily run): change rows
 * older than the table's last sync, less the transaction time, are deleted; later ones wait for the next sync.
 */
class CleanUpUtilTest {

    @Test
    void syncedChangeRowsAreDeletedAndPendingOnesStay() throws Exception {
        ColumnarTestController.start();
        long lastSync = System.currentTimeMillis() - 10 * 60 * 1000;
        try (Connection con = ColumnarTestController.rowStore(); Statement st = con.createStatement()) {
            st.execute("DROP TABLE IF EXISTS T_3900_dml_cdc");
            st.execute("DELETE FROM ZDBDBObject WHERE DBID = 2300");
            st.execute("DELETE FROM ZDBTable WHERE ID = 3900");
            st.execute("INSERT INTO ZDBDBObject (ID, DBID, NAME, TYPE) VALUES (2900, 2300, 'Visits', 0)");
            st.execute("INSERT INTO ZDBTable (ID, OBJID) VALUES (3900, 2900)");
            st.execute(QueryUtil.getSQLString("ZDBCreateCDCTable", new Object[][]{{"TABLENAME", "T_3900"}}));
            st.execute("INSERT INTO T_3900_dml_cdc (__ZDBID, MODTIME) VALUES (1, NOW(3) - INTERVAL 2 HOUR), (2, NOW(3) - INTERVAL 3 HOUR), (3, NOW(3))");
        }
        try (Connection con = ColumnarTestController.columnStore(); Statement st = con.createStatement();
             PreparedStatement synced = con.prepareStatement("INSERT INTO CustomerColTableSyncStatus VALUES (2300, 3900, ?, ?, 1, 1, ?)")) {
            st.execute("DELETE FROM CustomerColTableSyncStatus WHERE TABLE_ID = 3900");
            synced.setLong(1, ChangeDataController.instanceID);
            synced.setLong(2, lastSync);
            synced.setLong(3, lastSync);
            synced.execute();
        }
        String report;
        ChangeDataController.isOnPremiseBuild = true;
        try {
            report = CleanUpUtil.doCDCTableCleanup(List.of(2300L), ChangeDataController.getSyncMetaAdapter(),
                    new RptSlaveAdapter(RowStoreUtil.getUserCredentials(1000)));
        } finally {
            ChangeDataController.isOnPremiseBuild = false;
        }
        assertTrue(report.contains("Cleanup count 2 for table T_3900_dml_cdc"), report);
        try (Connection con = ColumnarTestController.rowStore(); Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT GROUP_CONCAT(__ZDBID) FROM T_3900_dml_cdc")) {
            rs.next();
            assertEquals("3", rs.getString(1));
        }
    }
}

/*
 * Checks that the optimizer collects planner statistics for the column store tables it is given by
 * name, and that it reports failure for a table that does not exist. It uses the shared controller
 * start and reads `pg_stats` over a plain column store connection.
 */
package com.zoho.columnardb.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.columnardb.ColumnarTestController;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class OptimizerTest {

    @Test
    void optimizingGathersTheStatisticsOfEachNamedColumnStoreTable() throws Exception {
        ColumnarTestController.start();
        try (Connection con = ColumnarTestController.columnStore(); Statement st = con.createStatement()) {
            // Both tables are dropped first, so a rerun starts from new tables and stale
            // statistics cannot satisfy the final count.
            st.execute("DROP TABLE IF EXISTS t_3800, t_3810");
            st.execute("CREATE TABLE t_3800 AS SELECT g AS n FROM generate_series(1, 20) g");
            st.execute("CREATE TABLE t_3810 AS SELECT g AS n FROM generate_series(1, 20) g");
        }
        // The names are passed upper-case and comma-separated, yet the lower-case tables get their
        // statistics, so each name in the list reaches its table.
        assertTrue(Optimizer.optimizeTables("T_3800,T_3810"));
        // No table `t_3899` is created, so this call must return false.
        assertFalse(Optimizer.optimizeTables("T_3899"));
        try (Connection con = ColumnarTestController.columnStore(); Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(DISTINCT tablename) FROM pg_stats WHERE tablename IN ('t_3800', 't_3810')")) {
            rs.next();
            assertEquals(2, rs.getInt(1));
        }
    }
}

/*
 * Adds a uniquely named row to `T_3000` in the row store and marks database 2000 and object 2500
 * as changed. It then runs the scheduler once and polls the column store until the row appears
 * there.
 */
package com.zoho.columnardb.controller.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.columnardb.ColumnarTestController;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class SyncSchedulerTest {

    @Test
    void aScheduledRunSyncsTheDatabasesOfTheNodesCustomers() throws Exception {
        ColumnarTestController.start();
        // `System.nanoTime` makes the name unique to this run, so rows left by earlier runs cannot
        // satisfy the count of exactly 1.
        String name = "scheduled-" + System.nanoTime();
        try (Connection con = ColumnarTestController.rowStore(); Statement st = con.createStatement();
             PreparedStatement insert = con.prepareStatement("INSERT INTO T_3000 (NAME, AMOUNT, ORDERED) VALUES (?, 1, NOW())")) {
            insert.setString(1, name);
            insert.execute();
            // These are MySQL-dialect functions giving epoch milliseconds. Both the database and
            // the object must look changed for the scheduler to pick them up.
            st.execute("UPDATE ZDBDatabase SET LASTDATAMODTIME = ROUND(UNIX_TIMESTAMP(NOW(3)) * 1000) WHERE ID = 2000");
            st.execute("UPDATE ZDBDBObject SET LASTDATAMODTIME = ROUND(UNIX_TIMESTAMP(NOW(3)) * 1000) WHERE ID = 2500");
        }
        // `run` is called directly on this thread, but the copy finishes later, hence the polling
        // below.
        new SyncScheduler().run();
        boolean copied = false;
        // At most 100 polls 200 ms apart, about 20 s.
        for (int i = 0; i < 100 && !copied; i++) {
            Thread.sleep(200);
            try (Connection con = ColumnarTestController.columnStore();
                 PreparedStatement st = con.prepareStatement("SELECT COUNT(*) FROM t_3000 WHERE name = ?")) {
                st.setString(1, name);
                ResultSet rs = st.executeQuery();
                copied = rs.next() && rs.getInt(1) == 1;
            } catch (java.sql.SQLException notYetCreated) {
                // the first sync of the table creates it
            }
        }
        assertTrue(copied);
    }
}

/*
 * Registers customer database 2200 in the row store with table T_3700 and two query tables. Query
 * table 3710 is in MySQL's dialect (backticks, IFNULL), and 3720 selects a REGION column that
 * T_3700 lacks. syncMetadataForDB then returns a JSON status, and the test checks its counts and
 * per-query error text. A second test expects extractSwizzStmnt to throw on an update statement.
 */
package com.zoho.columnardb.controller.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.columnardb.ColumnarTestController;

import java.sql.Connection;
import java.sql.Statement;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The ANSI check rebuilds a database's tables and query tables in the column store's test database
 * (reports_test) and reports the query tables that PostgreSQL refuses.
 */
class ANSICheckUtilTest {

    @Test
    void queryTablesThatThePostgresTestDatabaseRefusesAreReportedWithTheirError() throws Exception {
        ColumnarTestController.start();
        try (Connection con = ColumnarTestController.rowStore(); Statement st = con.createStatement()) {
            // Clearing the ids first lets the test rerun on a row store left from an earlier run.
            st.execute("DROP TABLE IF EXISTS T_3700, T_3700_dml_cdc");
            st.execute("DELETE FROM ZDBDatabase WHERE ID = 2200");
            st.execute("DELETE FROM ZDBDBObject WHERE DBID = 2200");
            st.execute("DELETE FROM ZDBTable WHERE ID IN (3700, 3710, 3720)");
            st.execute("DELETE FROM ZDBQueryTable WHERE ID IN (3710, 3720)");
            st.execute("CREATE TABLE T_3700 (__ZDBID BIGINT AUTO_INCREMENT PRIMARY KEY, CITY VARCHAR(50), SALES INT)");
            st.execute("INSERT INTO ZDBDatabase (ID, NAME) VALUES (2200, 'AnsiCheck')");
            // The two TYPE 1 objects, 2710 and 2720, are the query tables; their ZDBTable ids 3710
            // and 3720 link to the queries inserted below.
            st.execute("INSERT INTO ZDBDBObject (ID, DBID, NAME, TYPE) VALUES (2700, 2200, 'Stores', 0), (2710, 2200, 'Big', 1), (2720, 2200, 'Broken', 1)");
            st.execute("INSERT INTO ZDBTable (ID, OBJID) VALUES (3700, 2700), (3710, 2710), (3720, 2720)");
            st.execute("INSERT INTO ZDBQueryTable (ID, USERQUERY) VALUES (3710, 'select `CITY` from T_3700 where IFNULL(`SALES`, 0) > 9'), (3720, 'select `REGION` from T_3700')");
        }
        // Of the two query tables only 3720 fails, so QTCOUNT is 2 and ERRORCOUNT is 1. PostgreSQL
        // names the missing column in lower case, as "region".
        JSONObject status = new JSONObject(new ANSICheckUtil(2200, 1000, 1000).syncMetadataForDB("ANSICHECK"));
        assertEquals("AnsiCheck", status.getString("DBNAME"));
        assertEquals("ANSI Standard Not Supported", status.getString("STATUS"));
        assertEquals(2, status.getInt("QTCOUNT"));
        assertEquals(1, status.getInt("ERRORCOUNT"));
        String analysis = status.getString("QUERYANALYSIS");
        // The analysis text is an array of entries, and the first entry starts with the failing
        // query table's id, 3720.
        assertTrue(analysis.startsWith("[[3720,") && analysis.contains("column region does not exist"), analysis);
    }

    @Test
    void aQueryTheParserCannotReadIsReportedToTheCaller() {
        assertThrows(Exception.class, () -> ANSICheckAnalysisUtil.extractSwizzStmnt("update T_3700 set SALES = 1", true, false, ""));
    }
}

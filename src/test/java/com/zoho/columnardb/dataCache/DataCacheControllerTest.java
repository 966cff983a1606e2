/*
 * Builds a source table in the row store, stores the cache's SQL in Redis and populates the cache.
 * It then checks that each value reached `t_dctest3850` in the column store, including quotes,
 * commas, backslashes, newlines and NULLs. Finally it deletes the cache and checks that the table
 * is gone.
 */
package com.zoho.columnardb.dataCache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.columnardb.ColumnarTestController;
import com.zoho.columnardb.controller.util.RowStoreUtil;
import com.zoho.columnardb.metadata.redis.cache.RedisQueryAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * A data cache copies the rows of a MariaDB query (dumped with SELECT ... INTO OUTFILE into the controller's
 * import folder, which the MariaDB start makes) into a column store table, and drops it again.
 */
class DataCacheControllerTest {

    @Test
    void populateCopiesTheSourceRowsIntoTheCacheTableAndDeleteDropsIt() throws Exception {
        ColumnarTestController.start();
        // The source table is made through the row store connection of user 1000, the same user
        // passed to `populateDataCache` below.
        try (Connection con = RowStoreUtil.getUserCredentials(1000).getConnection(); Statement st = con.createStatement()) {
            st.execute("DROP TABLE IF EXISTS T_3850");
            st.execute("CREATE TABLE T_3850 (__ZDBID BIGINT PRIMARY KEY, NOTE VARCHAR(50), QTY INT)");
            // The Java escapes produce MySQL string escapes. Row 2 stores `say "hi", back\slash`,
            // row 3 stores a real newline, and rows 2 and 4 each hold a NULL, testing how the dump
            // handles them.
            st.execute("INSERT INTO T_3850 VALUES (1, 'plain', 4), (2, 'say \"hi\", back\\\\slash', NULL), (3, 'two\\nlines', 6), (4, NULL, 7)");
        }
        try (Jedis jedis = RedisQueryAPI.getColDBRedisConnection()) {
            // The query the cache runs is read from Redis under a prefix plus the cache name.
            jedis.set(RedisQueryAPI.REDIS_DC_CONV_SQL_KEY_PREFIX + "dctest3850", "SELECT __ZDBID, NOTE, QTY FROM T_3850");
        }
        // The cache name `dctest3850` becomes the column store table `t_dctest3850`.
        assertTrue(DataCacheController.populateDataCache("1000", "1000", "2000", DataCacheConstants.MYSQL, "DUMMY", "dctest3850", "dctest3850", "-1", "test"));
        List<String> rows = new ArrayList<>();
        try (Connection con = ColumnarTestController.columnStore(); Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT __zdbid, note, qty FROM t_dctest3850 ORDER BY 1")) {
            while (rs.next()) {
                // `getObject` keeps a NULL `qty` as `null`, instead of the 0 that `getInt` would
                // give.
                rows.add(rs.getLong(1) + "|" + rs.getString(2) + "|" + rs.getObject(3));
            }
        }
        assertEquals(List.of("1|plain|4", "2|say \"hi\", back\\slash|null", "3|two\nlines|6", "4|null|7"), rows);

        DataCacheController.deleteDataCache("dctest3850", "2000");
        try (Connection con = ColumnarTestController.columnStore(); Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT to_regclass('t_dctest3850')")) {
            rs.next();
            // `to_regclass` returns NULL when no relation has that name, so the table was dropped.
            assertNull(rs.getObject(1));
        }
    }
}

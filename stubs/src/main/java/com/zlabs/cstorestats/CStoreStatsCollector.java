// Stand-in for the column-store stats agent: reads table sizes from the PostgreSQL store set in
// StatsProperties and writes them as a CSV file into the stats directory. The upload to the
// reporting service is that service's part and is not done here.
package com.zlabs.cstorestats;

import com.zlabs.cstorestats.utils.StatsLogger;
import com.zlabs.cstorestats.utils.StatsProperties;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Level;

public class CStoreStatsCollector {
    public static void pushStats() throws Exception {
        StatsProperties p = StatsProperties.INSTANCE;
        File dir = new File(p.getCStoreStatsDirectory());
        dir.mkdirs();
        File out = new File(dir, "cstore_stats_" + System.currentTimeMillis() + ".csv");
        try (Connection con = DriverManager.getConnection(p.getConnectionURL(), p.getUserName(), p.getPassword());
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("select relname, n_live_tup, pg_total_relation_size(relid) from pg_stat_user_tables");
             PrintWriter w = new PrintWriter(out, "UTF-8")) {
            w.println("table,rows,bytes");
            while (rs.next()) {
                w.println(rs.getString(1) + "," + rs.getLong(2) + "," + rs.getLong(3));
            }
        }
        StatsLogger.getLogger().log(Level.INFO, "CStore stats written to {0}", out);
    }
}

// Stand-in for the analytics NoSQL layer's connection manager.
package com.zoho.analytics.db.nosql;

public class ZNoSqlConnectionManager {

    public static ZNoSqlConnection getConnection(ZNoSqlConnectionAdapter adapter) throws Exception {
        return adapter.connect();
    }
}

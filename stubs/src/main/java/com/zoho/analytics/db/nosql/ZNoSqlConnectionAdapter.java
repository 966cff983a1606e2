// Stand-in for the analytics NoSQL layer: opens a connection to one kind of store.
package com.zoho.analytics.db.nosql;

public interface ZNoSqlConnectionAdapter {

    ZNoSqlConnection connect() throws Exception;
}

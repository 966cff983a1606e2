// Stand-in for the analytics NoSQL layer's connection: lists a database's tables (collections)
// and reads documents.
package com.zoho.analytics.db.nosql;

import java.util.List;

public interface ZNoSqlConnection {

    List<String> getTablesList(String database) throws Exception;

    <T> ZNoSqlResultSet<T> executeQuery(String database, String table, ZNoSqlQuery query) throws Exception;

    void close();
}

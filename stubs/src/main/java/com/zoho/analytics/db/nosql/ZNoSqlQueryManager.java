// Stand-in for the analytics NoSQL layer's query manager.
package com.zoho.analytics.db.nosql;

public class ZNoSqlQueryManager {

    public static ZNoSqlQuery getQuery(ZNoSqlQuery query) {
        return query;
    }
}

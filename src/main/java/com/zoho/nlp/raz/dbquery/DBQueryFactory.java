/*
 * Creates DBQuery implementations by query type and hands each one the stored connection settings.
 * Call setConnectionProperties before getDBQuery, since the settings are read at creation time. A
 * null or unhandled type gives null.
 */
package com.zoho.nlp.raz.dbquery;

import com.zoho.nlp.aql.dbquery.DBQueryType;

import java.util.Properties;

public class DBQueryFactory {

    //Connection settings handed to every created query
    private static Properties connectionProperties = null;

    public static DBQuery getDBQuery(DBQueryType queryType) {
        if (queryType != null) {
            switch (queryType) {
                case SQL_QUERY:
                    return new SQLQuery(connectionProperties);
            }
        }
        return null;
    }

    public static void setConnectionProperties(Properties connectionProperties) {
        DBQueryFactory.connectionProperties = connectionProperties;
    }
}

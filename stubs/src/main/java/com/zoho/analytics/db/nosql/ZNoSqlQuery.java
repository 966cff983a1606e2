// Stand-in for the analytics NoSQL layer's query: what a connection of its kind runs.
package com.zoho.analytics.db.nosql;

public interface ZNoSqlQuery {
}

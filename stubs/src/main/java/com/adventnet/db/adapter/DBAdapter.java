// Stand-in for the persistence framework's database adapter (com.adventnet.db.adapter.DBAdapter), with
// the member the accounts server calls: whether a table is present in the database, read off the
// JDBC metadata of the connection.
package com.adventnet.db.adapter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DBAdapter {

	/** The space names the data space; every space lives in the connection's database here. */
	public boolean isTablePresentInDB(Connection con, String space, String tableName) throws SQLException {
		try (ResultSet rs = con.getMetaData().getTables(con.getCatalog(), null, tableName, new String[] { "TABLE" })) {
			return rs.next();
		}
	}
}

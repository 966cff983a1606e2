// Stand-in for the persistence framework's result set callback (com.adventnet.ds.ResultSetHandler):
// a data source bean runs a query and hands the result set to the handler to read.
package com.adventnet.ds;

import java.sql.ResultSet;

public interface ResultSetHandler {

	void populate(ResultSet rs);
}

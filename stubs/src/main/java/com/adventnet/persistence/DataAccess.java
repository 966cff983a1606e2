// Stand-in for the persistence framework's static data access (com.adventnet.persistence.DataAccess).
// createTableInstance makes the instance table of a template table (<base>_<instance>) in the database
// with the columns and keys of the base table; generateValues fills the generated columns of a new row;
// getTransactionManager hands out the one transaction manager (see ThreadTransactionManager).
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.Statement;

public class DataAccess {

	private static final javax.transaction.TransactionManager TRANSACTION_MANAGER = new ThreadTransactionManager();

	public static javax.transaction.TransactionManager getTransactionManager() {
		return TRANSACTION_MANAGER;
	}

	/** Creates table baseTableName_instanceID like the base table (which the connection creates when it is defined); options are not read. */
	public static void createTableInstance(String baseTableName, String instanceID, Object options) throws DataAccessException {
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.executeUpdate("CREATE TABLE IF NOT EXISTS " + RelationalAPI.quote(baseTableName + "_" + instanceID) + " LIKE " + RelationalAPI.quote(baseTableName));
		} catch (java.sql.SQLException ex) {
			throw new DataAccessException(ex);
		}
	}

	/** The rows of the table that meet the criteria (read by the Persistence stand-in). */
	public static DataObject get(String tableName, com.adventnet.ds.query.Criteria criteria) throws DataAccessException {
		return new Persistence().get(tableName, criteria);
	}

	/** Sets the empty generated columns of the row (read by the Persistence stand-in). */
	public static void generateValues(Row row) throws DataAccessException {
		new Persistence().generateValues(row);
	}

	/** A new, empty data object. */
	public static DataObject constructDataObject() {
		return new WritableDataObject();
	}
}

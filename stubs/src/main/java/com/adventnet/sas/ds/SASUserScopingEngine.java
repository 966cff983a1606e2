// Stand-in for the user-space data store's scoping engine (com.adventnet.sas.ds.SASUserScopingEngine):
// finds the column that scopes the rows of user-space tables to a user, their AUTO_ID column.
package com.adventnet.sas.ds;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.List;

public class SASUserScopingEngine {

	public static final String SCOPE_COLUMN = "AUTO_ID";

	/** The AUTO_ID column of the first table, or null when one of the tables is undefined or has none. */
	public static ColumnDefinition getScopeColumn(List<String> tableNames) throws MetaDataException {
		ColumnDefinition scope = null;
		for (String tableName : tableNames) {
			TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
			ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(SCOPE_COLUMN);
			if (cd == null) {
				return null;
			}
			if (scope == null) {
				scope = cd;
			}
		}
		return scope;
	}
}

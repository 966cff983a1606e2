// Stand-in for the persistence framework's metadata registry (com.adventnet.db.persistence.metadata.util):
// table definitions by name, case-insensitively.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaDataUtil {

	private static final Map<String, TableDefinition> TABLES = new ConcurrentHashMap<String, TableDefinition>();

	public static void addTableDefinition(TableDefinition td) {
		TABLES.put(td.getTableName().toLowerCase(), td);
	}

	/** null for a table that is not defined. */
	public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException {
		return tableName == null ? null : TABLES.get(tableName.toLowerCase());
	}

	public static boolean hasTableDefinition(String tableName) {
		return tableName != null && TABLES.containsKey(tableName.toLowerCase());
	}

	public static List<String> getTableNames() {
		List<String> names = new ArrayList<String>();
		for (TableDefinition td : TABLES.values()) {
			names.add(td.getTableName());
		}
		return names;
	}
}

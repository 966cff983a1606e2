// Stand-in for the persistence framework's metadata registry (com.adventnet.db.persistence.metadata.util):
// table definitions by name, case-insensitively, and the data dictionary of each module that defines tables.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaDataUtil {

	private static final Map<String, TableDefinition> TABLES = new ConcurrentHashMap<String, TableDefinition>();

	private static final Map<String, DataDictionary> MODULES = new LinkedHashMap<String, DataDictionary>();

	public static void addTableDefinition(TableDefinition td) {
		TABLES.put(td.getTableName().toLowerCase(), td);
	}

	/** Defines the table and adds it to the data dictionary of the module (made when the module has none yet). */
	public static void addTableDefinition(String moduleName, TableDefinition td) {
		addTableDefinition(td);
		synchronized (MODULES) {
			MODULES.computeIfAbsent(moduleName, DataDictionary::new).addTableDefinition(td);
		}
	}

	/** null for a module that defines no tables. */
	public static DataDictionary getDataDictionary(String moduleName) {
		synchronized (MODULES) {
			return MODULES.get(moduleName);
		}
	}

	/** The modules that define tables, in the order they were first added. */
	public static List<String> getModuleNames() {
		synchronized (MODULES) {
			return new ArrayList<String>(MODULES.keySet());
		}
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

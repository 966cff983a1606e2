// Stand-in for the persistence framework's data dictionary (com.adventnet.db.persistence.metadata):
// the table definitions of one module, in the order they were defined.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class DataDictionary {

	private final String moduleName;
	private final List<TableDefinition> tables = new ArrayList<TableDefinition>();

	public DataDictionary(String moduleName) {
		this.moduleName = moduleName;
	}

	public String getModuleName() {
		return moduleName;
	}

	/** Replaces an earlier definition of the same table. */
	public synchronized void addTableDefinition(TableDefinition td) {
		tables.removeIf(t -> t.getTableName().equalsIgnoreCase(td.getTableName()));
		tables.add(td);
	}

	public synchronized List<TableDefinition> getTableDefinitions() {
		return new ArrayList<TableDefinition>(tables);
	}
}

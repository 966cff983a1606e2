// Stand-in for the persistence framework's foreign key definition (com.adventnet.db.persistence.metadata).
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition {

	private final String name;
	private final String slaveTableName;
	private final String masterTableName;
	private final List<ForeignKeyColumnDefinition> columns;

	public ForeignKeyDefinition(String name, String slaveTableName, String masterTableName, List<ForeignKeyColumnDefinition> columns) {
		this.name = name;
		this.slaveTableName = slaveTableName;
		this.masterTableName = masterTableName;
		this.columns = columns;
	}

	public String getName() {
		return name;
	}

	public String getSlaveTableName() {
		return slaveTableName;
	}

	public String getMasterTableName() {
		return masterTableName;
	}

	public List<ForeignKeyColumnDefinition> getForeignKeyColumns() {
		return columns;
	}

	/** The local column names. */
	public List<String> getFkColumns() {
		List<String> names = new ArrayList<String>();
		for (ForeignKeyColumnDefinition c : columns) {
			names.add(c.getLocalColumnDefinition().getColumnName());
		}
		return names;
	}

	public String childTableName() {
		return slaveTableName;
	}

	public String parentTableName() {
		return masterTableName;
	}

	/** The local (child) column names, in order. */
	public List<String> childColumnNames() {
		return getFkColumns();
	}

	/** The referenced (parent) column names, in order. */
	public List<String> parentColumnNames() {
		List<String> names = new ArrayList<String>();
		for (ForeignKeyColumnDefinition c : columns) {
			names.add(c.getReferencedColumnDefinition().getColumnName());
		}
		return names;
	}
}

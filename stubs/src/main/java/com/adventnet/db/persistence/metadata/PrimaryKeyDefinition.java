// Stand-in for the persistence framework's primary key definition (com.adventnet.db.persistence.metadata).
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class PrimaryKeyDefinition {

	private final List<String> columnList;
	private String name;
	private String tableName;

	/** An empty key, set up through addColumnName, setName and setTableName. */
	public PrimaryKeyDefinition() {
		this(new ArrayList<String>());
	}

	public void addColumnName(String columnName) {
		columnList.add(columnName);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public PrimaryKeyDefinition(List<String> columnList) {
		this.columnList = columnList;
	}

	public List<String> getColumnList() {
		return columnList;
	}
}

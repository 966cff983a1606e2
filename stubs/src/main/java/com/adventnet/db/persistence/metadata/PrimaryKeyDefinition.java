// Stand-in for the persistence framework's primary key definition (com.adventnet.db.persistence.metadata).
package com.adventnet.db.persistence.metadata;

import java.util.List;

public class PrimaryKeyDefinition {

	private final List<String> columnList;

	public PrimaryKeyDefinition(List<String> columnList) {
		this.columnList = columnList;
	}

	public List<String> getColumnList() {
		return columnList;
	}
}

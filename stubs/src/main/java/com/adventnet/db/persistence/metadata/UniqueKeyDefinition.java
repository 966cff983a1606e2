// Stand-in for the persistence framework's unique key definition (com.adventnet.db.persistence.metadata).
package com.adventnet.db.persistence.metadata;

import java.util.List;

public class UniqueKeyDefinition {

	private final String name;
	private final List<String> columns;

	public UniqueKeyDefinition(String name, List<String> columns) {
		this.name = name;
		this.columns = columns;
	}

	public String getName() {
		return name;
	}

	public List<String> getColumns() {
		return columns;
	}
}

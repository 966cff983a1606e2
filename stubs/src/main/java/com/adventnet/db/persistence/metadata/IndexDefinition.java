// Stand-in for the persistence framework's index definition (com.adventnet.db.persistence.metadata).
package com.adventnet.db.persistence.metadata;

import java.util.List;

public class IndexDefinition {

	private final String name;
	private final List<String> columns;

	public IndexDefinition(String name, List<String> columns) {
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

// Stand-in for the persistence framework's alter table query (com.adventnet.ds.query.AlterTableQuery):
// the alter operations of one table, in order.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class AlterTableQuery {

	private final String tableName;
	private final List<AlterOperation> alterOperations = new ArrayList<AlterOperation>();

	public AlterTableQuery(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public AlterTableQuery addAlterOperation(AlterOperation operation) {
		alterOperations.add(operation);
		return this;
	}

	public List getAlterOperations() {
		return alterOperations;
	}
}

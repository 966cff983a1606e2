// Stand-in for the persistence framework's alter operation (com.adventnet.ds.query.AlterOperation): one
// change of a table (operation type 1 adds the column of the ColumnDefinition given as its object).
package com.adventnet.ds.query;

public class AlterOperation {

	public static final int ADD_COLUMN = 1;

	private final String tableName;
	private final int operationType;
	private final Object alterObject;

	public AlterOperation(String tableName, int operationType, Object alterObject) {
		this.tableName = tableName;
		this.operationType = operationType;
		this.alterObject = alterObject;
	}

	public String getTableName() {
		return tableName;
	}

	public int getOperationType() {
		return operationType;
	}

	public Object getAlterObject() {
		return alterObject;
	}
}

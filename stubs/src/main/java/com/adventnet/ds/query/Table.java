// Stand-in for the persistence framework's query table (com.adventnet.ds.query.Table): a table by name,
// with the alias the query gives it.
package com.adventnet.ds.query;

public class Table implements Cloneable {

	private final String tableName;
	private final String tableAlias;

	public Table(String tableName) {
		this(tableName, tableName);
	}

	public Table(String tableName, String tableAlias) {
		this.tableName = tableName;
		this.tableAlias = tableAlias == null ? tableName : tableAlias;
	}

	public static Table getTable(String tableName) {
		return new Table(tableName);
	}

	public static Table getTable(String tableName, String tableAlias) {
		return new Table(tableName, tableAlias);
	}

	public String getTableName() {
		return tableName;
	}

	public String getTableAlias() {
		return tableAlias;
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return tableName.equals(tableAlias) ? tableName : tableName + " " + tableAlias;
	}
}

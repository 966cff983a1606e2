// Stand-in for the persistence framework's query column (com.adventnet.ds.query.Column): a column
// of a table, by table alias and column name; functions and operations on columns are Column
// subclasses.
package com.adventnet.ds.query;

import java.util.Objects;

public class Column implements Cloneable {

	private String tableAlias;
	private String columnName;
	private String columnAlias;
	private int type = java.sql.Types.OTHER;

	protected Column() {
	}

	public Column(String tableAlias, String columnName) {
		this.tableAlias = tableAlias;
		this.columnName = columnName;
	}

	public Column(String tableAlias, String columnName, String columnAlias) {
		this(tableAlias, columnName);
		this.columnAlias = columnAlias;
	}

	public static Column getColumn(String tableAlias, String columnName) {
		return new Column(tableAlias, columnName);
	}

	public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
		return new Column(tableAlias, columnName, columnAlias);
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public void setTableAlias(String tableAlias) {
		this.tableAlias = tableAlias;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getColumnAlias() {
		return columnAlias != null ? columnAlias : columnName;
	}

	public void setColumnAlias(String columnAlias) {
		this.columnAlias = columnAlias;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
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
	public boolean equals(Object o) {
		if (!(o instanceof Column)) {
			return false;
		}
		Column c = (Column) o;
		return String.valueOf(tableAlias).equalsIgnoreCase(String.valueOf(c.tableAlias)) && String.valueOf(columnName).equalsIgnoreCase(String.valueOf(c.columnName));
	}

	@Override
	public int hashCode() {
		return Objects.hash(String.valueOf(tableAlias).toLowerCase(), String.valueOf(columnName).toLowerCase());
	}

	@Override
	public String toString() {
		return tableAlias == null ? columnName : tableAlias + "." + columnName;
	}
}

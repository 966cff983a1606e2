// Stand-in for the persistence framework's query column (com.adventnet.ds.query.Column): a column
// of a table, by table alias and column name; functions and operations on columns are Column
// subclasses.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.Objects;

public class Column implements Cloneable {

	private String tableAlias;
	private String columnName;
	private String columnAlias;
	private int type = java.sql.Types.OTHER;
	private boolean distinct;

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

	/** The definition of the column in its table, or null (a "*" column, a function, an undefined table). */
	public ColumnDefinition getDefinition() {
		try {
			TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableAlias);
			return td == null || columnName == null ? null : td.getColumnDefinitionByName(columnName);
		} catch (Exception ex) {
			return null;
		}
	}

	/** The 1-based position of the column in its table's definition (as Row.get(int) reads it), or -1. */
	public int getColumnIndex() {
		try {
			TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableAlias);
			List<String> names = td == null ? new ArrayList<String>() : td.getColumnNames();
			for (int i = 0; i < names.size(); i++) {
				if (names.get(i).equalsIgnoreCase(columnName)) {
					return i + 1;
				}
			}
		} catch (Exception ex) {
			// an undefined table has no positions
		}
		return -1;
	}

	/** This column with its values taken once each (DISTINCT), as in a count. */
	public Column distinct() {
		Column c = (Column) clone();
		c.distinct = true;
		return c;
	}

	public boolean isDistinct() {
		return distinct;
	}

	/** COUNT of this column. */
	public Function count() {
		return createFunction("COUNT", new Object[] { this });
	}

	/** A SQL function of the given arguments (columns or values). */
	public static Function createFunction(String functionName, Object[] args) {
		return new Function(functionName, args);
	}

	public static Operation createOperation(Operation.operationType type, Object lhs, Object rhs) {
		return new Operation(type, lhs, rhs);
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

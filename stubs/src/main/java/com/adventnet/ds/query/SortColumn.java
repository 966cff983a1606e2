// Stand-in for the persistence framework's sort column (com.adventnet.ds.query.SortColumn): a column
// of the query and its order.
package com.adventnet.ds.query;

public class SortColumn implements Cloneable {

	private final Column column;
	private final boolean ascending;

	public SortColumn(Column column, boolean ascending) {
		this.column = column;
		this.ascending = ascending;
	}

	public SortColumn(String tableAlias, String columnName, boolean ascending) {
		this(Column.getColumn(tableAlias, columnName), ascending);
	}

	/** caseSensitive is not kept: the database orders by the column's collation. */
	public SortColumn(String tableAlias, String columnName, boolean ascending, boolean caseSensitive) {
		this(tableAlias, columnName, ascending);
	}

	public Column getColumn() {
		return column;
	}

	public String getTableAlias() {
		return column.getTableAlias();
	}

	public String getColumnName() {
		return column.getColumnName();
	}

	public boolean isAscending() {
		return ascending;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SortColumn && column.equals(((SortColumn) o).column) && ascending == ((SortColumn) o).ascending;
	}

	@Override
	public int hashCode() {
		return column.hashCode() * 2 + (ascending ? 1 : 0);
	}

	@Override
	public String toString() {
		return column + (ascending ? " ASC" : " DESC");
	}
}

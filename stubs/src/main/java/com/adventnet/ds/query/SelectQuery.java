// Stand-in for the persistence framework's select query (com.adventnet.ds.query.SelectQuery): columns,
// tables and joins, criteria, grouping, order and range of a SELECT, turned into SQL by the
// RelationalAPI stand-in.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Cloneable {

	List<Table> getTableList();

	/** A copy of the selected columns, in order. */
	List<Column> getSelectColumns();

	void addSelectColumn(Column column);

	void addSelectColumns(List<Column> columns);

	void removeSelectColumn(Column column);

	void removeSelectColumn(int index);

	void addJoin(Join join);

	/** A copy of the joins, in order; each join is the query's own. */
	List<Join> getJoins();

	Criteria getCriteria();

	void setCriteria(Criteria criteria);

	void addSortColumn(SortColumn sortColumn);

	void removeSortColumn(SortColumn sortColumn);

	List<SortColumn> getSortColumns();

	GroupByClause getGroupByClause();

	void setGroupByClause(GroupByClause groupByClause);

	Range getRange();

	void setRange(Range range);

	boolean isDistinct();

	void setDistinct(boolean distinct);

	Object clone();
}

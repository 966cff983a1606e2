// Stand-in for the persistence framework's select query (com.adventnet.ds.query.SelectQueryImpl): a
// SELECT from a base table with its joins.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the parts of a SELECT; the table list starts with the base table and each added join
 * appends its referenced table. Clone copies the lists and clones each join but shares the
 * criteria, group by clause, range, columns and tables.
 */
public class SelectQueryImpl implements SelectQuery {

	private List<Table> tables = new ArrayList<Table>();
	private List<Column> selectColumns = new ArrayList<Column>();
	private List<Join> joins = new ArrayList<Join>();
	private Criteria criteria;
	private List<SortColumn> sortColumns = new ArrayList<SortColumn>();
	private GroupByClause groupByClause;
	private Range range;
	private boolean distinct;

	public SelectQueryImpl(Table baseTable) {
		tables.add(baseTable);
	}

	@Override
	public List<Table> getTableList() {
		return new ArrayList<Table>(tables);
	}

	@Override
	public List<Column> getSelectColumns() {
		return new ArrayList<Column>(selectColumns);
	}

	@Override
	public void addSelectColumn(Column column) {
		selectColumns.add(column);
	}

	@Override
	public void addSelectColumns(List<Column> columns) {
		selectColumns.addAll(columns);
	}

	@Override
	public void removeSelectColumn(Column column) {
		selectColumns.remove(column);
	}

	@Override
	public void removeSelectColumn(int index) {
		selectColumns.remove(index);
	}

	@Override
	public void addJoin(Join join) {
		joins.add(join);
		tables.add(join.getReferencedTable());
	}

	@Override
	public List<Join> getJoins() {
		return new ArrayList<Join>(joins);
	}

	@Override
	public Criteria getCriteria() {
		return criteria;
	}

	@Override
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	@Override
	public void addSortColumn(SortColumn sortColumn) {
		sortColumns.add(sortColumn);
	}

	@Override
	public void removeSortColumn(SortColumn sortColumn) {
		sortColumns.remove(sortColumn);
	}

	@Override
	public List<SortColumn> getSortColumns() {
		return new ArrayList<SortColumn>(sortColumns);
	}

	@Override
	public GroupByClause getGroupByClause() {
		return groupByClause;
	}

	@Override
	public void setGroupByClause(GroupByClause groupByClause) {
		this.groupByClause = groupByClause;
	}

	@Override
	public Range getRange() {
		return range;
	}

	@Override
	public void setRange(Range range) {
		this.range = range;
	}

	@Override
	public boolean isDistinct() {
		return distinct;
	}

	@Override
	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	@Override
	public Object clone() {
		try {
			SelectQueryImpl c = (SelectQueryImpl) super.clone();
			c.tables = new ArrayList<Table>(tables);
			c.selectColumns = new ArrayList<Column>(selectColumns);
			c.joins = new ArrayList<Join>();
			for (Join j : joins) {
				c.joins.add((Join) j.clone());
			}
			c.sortColumns = new ArrayList<SortColumn>(sortColumns);
			return c;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return "SELECT " + selectColumns + " FROM " + tables + " " + joins + " WHERE " + criteria + " ORDER BY " + sortColumns + " " + range;
	}
}

// Stand-in for the persistence framework's GROUP BY clause (com.adventnet.ds.query.GroupByClause).
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a copy of the given grouping columns.
 */
public class GroupByClause implements Cloneable {

	private final List<Column> groupByColumns;

	public GroupByClause(List<Column> groupByColumns) {
		this.groupByColumns = new ArrayList<Column>(groupByColumns);
	}

	public List<Column> getGroupByColumns() {
		return groupByColumns;
	}

	@Override
	public String toString() {
		return "GROUP BY " + groupByColumns;
	}
}

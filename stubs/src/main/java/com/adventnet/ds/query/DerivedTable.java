// Stand-in for the persistence framework's derived table (com.adventnet.ds.query.DerivedTable): a
// sub-query used as a table under an alias.
package com.adventnet.ds.query;

public class DerivedTable extends Table {

	private final SelectQuery subQuery;

	public DerivedTable(String tableAlias, SelectQuery subQuery) {
		super(tableAlias, tableAlias);
		this.subQuery = subQuery;
	}

	public SelectQuery getSubQuery() {
		return subQuery;
	}
}

// Stand-in for the persistence framework's delete query implementation (com.adventnet.ds.query.DeleteQueryImpl).
package com.adventnet.ds.query;

/**
 * Holds a delete's table name, criteria and row limit.
 */
public class DeleteQueryImpl implements DeleteQuery {

	private final String tableName;
	private Criteria criteria;
	private int limit = -1;

	public DeleteQueryImpl(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public int getLimit() {
		return limit;
	}
}

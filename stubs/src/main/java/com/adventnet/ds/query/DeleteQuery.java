// Stand-in for the persistence framework's delete query (com.adventnet.ds.query.DeleteQuery): the rows of a
// table that a criteria picks (all rows without one), at most limit of them when a limit is set.
// Persistence.delete runs it.
package com.adventnet.ds.query;

public interface DeleteQuery {

	String getTableName();

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void setLimit(int limit);

	/** -1: no limit. */
	int getLimit();
}

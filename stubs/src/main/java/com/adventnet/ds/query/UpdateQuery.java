// Stand-in for the persistence framework's update query (com.adventnet.ds.query.UpdateQuery): the columns
// to set to new values in the rows of a table that a criteria picks. Persistence.update runs it.
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery {

	String getTableName();

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void setUpdateColumn(String columnName, Object value);

	Map<String, Object> getUpdateColumns();
}

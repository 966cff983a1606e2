// Stand-in for the persistence framework's data object (com.adventnet.persistence.DataObject): rows of
// several tables read or to be written together, with the rows added, updated and deleted in it. A
// condition row picks the rows of a table that it is tied to by a foreign key (or by a join's
// columns), or, in its own table, the rows with its values.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;

import java.util.Iterator;
import java.util.List;

public interface DataObject extends Cloneable {

	void addJoin(Join join) throws DataAccessException;

	boolean hasJoin(Join join);

	boolean removeJoin(Join join);

	void addRow(Row row) throws DataAccessException;

	/** Adds the other data object's rows, with the operations pending on them. */
	void append(DataObject other) throws DataAccessException;

	/** Adds the other data object's rows that this one does not hold. */
	void merge(DataObject other) throws DataAccessException;

	void updateRow(Row row) throws DataAccessException;

	/** Marks a row updated that was not read first (it is written by its key). */
	void updateBlindly(Row row) throws DataAccessException;

	void deleteRow(Row row) throws DataAccessException;

	void deleteRowIgnoreFK(Row row) throws DataAccessException;

	void deleteRows(String tableName, Criteria condition) throws DataAccessException;

	void deleteRows(String tableName, Row condition) throws DataAccessException;

	void deleteRowsIgnoreFK(String tableName, Criteria condition) throws DataAccessException;

	void deleteRowsIgnoreFK(String tableName, Row condition) throws DataAccessException;

	/** The operations that make this data object into the other: its rows added, updated and deleted. */
	DataObject diff(DataObject other) throws DataAccessException;

	DataObject diff(DataObject other, boolean processOnlySelectCols) throws DataAccessException;

	/** The row of this data object with the same key as the given row, or null. */
	Row findRow(Row row) throws DataAccessException;

	/** The values of the column in every row of the table. */
	Iterator get(String tableName, int columnIndex) throws DataAccessException;

	Iterator get(String tableName, String columnName) throws DataAccessException;

	/** The rows of the given tables tied to the instance row (its ancestors and descendants). */
	DataObject getDataObject(List tableNames, Row instance) throws DataAccessException;

	Row getFirstRow(String tableName) throws DataAccessException;

	Row getFirstRow(String tableName, Row condition) throws DataAccessException;

	Row getFirstRow(String tableName, Row condition, Join join) throws DataAccessException;

	Object getFirstValue(String tableName, int columnIndex) throws DataAccessException;

	Object getFirstValue(String tableName, String columnName) throws DataAccessException;

	/** The rows with an operation pending (added, updated, deleted), in the order of the operations. */
	List getOperations();

	Row getRow(String tableName) throws DataAccessException;

	Row getRow(String tableName, Criteria condition) throws DataAccessException;

	Row getRow(String tableName, Criteria condition, Join join) throws DataAccessException;

	Row getRow(String tableName, Row condition) throws DataAccessException;

	Row getRow(String tableName, Row condition, Join join) throws DataAccessException;

	Iterator getRows(String tableName) throws DataAccessException;

	Iterator getRows(String tableName, Criteria condition) throws DataAccessException;

	Iterator getRows(String tableName, Criteria condition, Join join) throws DataAccessException;

	Iterator getRows(String tableName, Row condition) throws DataAccessException;

	Iterator getRows(String tableName, Row condition, Join join) throws DataAccessException;

	Iterator<Row> getAddedRows(String tableName);

	Iterator<Row> getUpdatedRows(String tableName);

	Iterator<Row> getDeletedRows(String tableName);

	/** Names of the tables that hold rows. */
	List getTableNames() throws DataAccessException;

	Object getValue(String tableName, int columnIndex, Criteria condition) throws DataAccessException;

	Object getValue(String tableName, int columnIndex, Row condition) throws DataAccessException;

	Object getValue(String tableName, int columnIndex, Row condition, Join join) throws DataAccessException;

	Object getValue(String tableName, String columnName, Criteria condition) throws DataAccessException;

	Object getValue(String tableName, String columnName, Row condition) throws DataAccessException;

	Object getValue(String tableName, String columnName, Row condition, Join join) throws DataAccessException;

	/** Sets the column in the first row of the table. */
	void set(String tableName, int columnIndex, Object value) throws DataAccessException;

	void set(String tableName, String columnName, Object value) throws DataAccessException;

	/** Rows of the table, -1 when the table is not in the data object. */
	int size(String tableName);

	boolean isEmpty();

	boolean containsTable(String tableName) throws DataAccessException;

	/** Checks every row against its table definition (mandatory columns set, lengths kept). */
	void validate() throws DataAccessException;

	boolean isValidated();

	Object clone();
}

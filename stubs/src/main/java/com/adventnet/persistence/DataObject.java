// Stand-in for the persistence framework's data object (com.adventnet.persistence.DataObject): rows of
// several tables read or to be written together, with the rows added, updated and deleted in it.
package com.adventnet.persistence;

import java.util.Iterator;
import java.util.List;

public interface DataObject extends Cloneable {

	void addRow(Row row) throws DataAccessException;

	void updateRow(Row row) throws DataAccessException;

	void deleteRow(Row row) throws DataAccessException;

	/** Deletes every row of the table. */
	void deleteRows(String tableName) throws DataAccessException;

	void deleteRowIgnoreFK(Row row) throws DataAccessException;

	void deleteRowsIgnoreFK(String tableName) throws DataAccessException;

	/** The first row of the table, or null. */
	Row getRow(String tableName) throws DataAccessException;

	Row getFirstRow(String tableName) throws DataAccessException;

	Iterator<Row> getRows(String tableName) throws DataAccessException;

	Object getFirstValue(String tableName, String columnName) throws DataAccessException;

	/** The column value in the first row of the table, or null. */
	Object getValue(String tableName, String columnName) throws DataAccessException;

	/** Rows of the table, -1 when the table is not in the data object. */
	int size(String tableName);

	boolean isEmpty();

	boolean containsTable(String tableName);

	List<String> getTableNames();

	List<Row> getAddedRows();

	List<Row> getUpdatedRows();

	List<Row> getDeletedRows();

	/** Adds the other data object's rows that this one does not hold. */
	void merge(DataObject other) throws DataAccessException;

	Object clone();
}

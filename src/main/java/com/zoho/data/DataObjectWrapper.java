/*
 * Wraps another DataObject, passes its calls through to it, and adds a write lock that can be
 * switched on and off at runtime. Callers first install the target with setDataObject and then use
 * the wrapper wherever a DataObject is expected. Reads, diffs, lookups, validation and join
 * changes go straight through. While the lock flag is set, row additions, updates, deletions,
 * appends, merges and column sets throw DataAccessException before they reach the wrapped object,
 * so that object is left unchanged. The only state is the wrapped reference and the flag, both
 * held per wrapper instance.
 */
package com.zoho.data;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.List;

public class DataObjectWrapper implements DataObject {

    /**
     * The wrapped target starts as null, so any forwarding method called before setDataObject
     * fails with a NullPointerException.
     */
    DataObject dataObject = null;
    
    /**
     * Every guarded write method throws with this one message, so all lock failures read the same
     * no matter which operation was refused.
     */
    private static final String DATA_OBJECT_IS_LOCKED_FOR_WRITING = "DataObject is locked for Adding / Updating/ Deleting rows";
    private static final long serialVersionUID = -7509695807944618231L;

	/**
	 * The write-lock flag is false by default, so a new wrapper accepts writes until
	 * lockDataObject(true) is called. Each mutating method reads the flag when it is called, so
	 * the flag set at the time of the call decides the outcome.
	 */
	boolean isLocked = false;

    /**
     * Replaces the target without touching the lock flag, so a locked wrapper stays locked over
     * the new object. It returns this so that creation and setup chain, for example new
     * DataObjectWrapper().setDataObject(dobj).lockDataObject(true) is not possible, but new
     * DataObjectWrapper().setDataObject(dobj) is.
     */
    public DataObjectWrapper setDataObject(DataObject newDataObject) {
        this.dataObject = newDataObject;
        return this;
    }
    
    public DataObject getDataObject() {
        return dataObject;
    }

    /**
     * Passing false re-enables writes. Only later calls are affected, and writes that were already
     * forwarded stay in the wrapped object.
     */
    public void lockDataObject(boolean lock) {
        isLocked = lock;
    }
    
    public boolean isLocked() {
        return isLocked;
    }

    @Override
    public synchronized void addJoin(Join join) throws DataAccessException {
        dataObject.addJoin(join);
    }
    
    @Override
    public void addRow(Row newRow) throws DataAccessException {
        // The guard runs before delegation, so a locked wrapper throws without the wrapped object
        // ever seeing the row. The same check-then-forward pattern repeats in every mutating
        // method below.
        if (isLocked) {
            throw new DataAccessException(DATA_OBJECT_IS_LOCKED_FOR_WRITING);
        }
        dataObject.addRow(newRow);     
    }

    @Override
    public void append(DataObject other) throws DataAccessException {
        if (isLocked) {
            throw new DataAccessException(DATA_OBJECT_IS_LOCKED_FOR_WRITING);
        }
        // The other DataObject is only read through its own methods, so it may itself be a locked
        // wrapper and the append still proceeds.
        dataObject.append(other);
    }

    @Override
    public Object clone() {
        // Returns the wrapped object's clone rather than a new wrapper, so the copy carries no
        // lock and can be written freely.
        return dataObject.clone();
    }

    @Override
    public boolean containsTable(String tableName) throws DataAccessException {
        return dataObject.containsTable(tableName);
    }
    
    @Override
    public void deleteRow(Row delRow) throws DataAccessException {
        if (isLocked) {
            throw new DataAccessException(DATA_OBJECT_IS_LOCKED_FOR_WRITING);
        }
        dataObject.deleteRow(delRow);
    }

    @Override
    public void deleteRowIgnoreFK(Row delRow) throws DataAccessException {
        if (isLocked) {
            throw new DataAccessException(DATA_OBJECT_IS_LOCKED_FOR_WRITING);
        }
        dataObject.deleteRowIgnoreFK(delRow);
    }

    @Override
    public void deleteRows(String tableName, Criteria condition) throws DataAccessException {
        if (isLocked) {
            throw new DataAccessException(DATA_OBJECT_IS_LOCKED_FOR_WRITING);
        }
        dataObject.deleteRows(tableName, condition);
    }

    @Override
    public void deleteRows(String tableName, Row condition) throws DataAccessException {
        if (isLocked) {
            throw new DataAccessException(DATA_OBJECT_IS_LOCKED_FOR_WRITING);
        }
        dataObject.deleteRows(tableName, condition);
    }

    @Override
    public void deleteRowsIgnoreFK(String tableName, Criteria condition) throws DataAccessException {
        if (isLocked) {
            throw new DataAccessException(DATA_OBJECT_IS_LOCKED_FOR_WRITING);
        }
        dataObject.deleteRowsIgnoreFK(tableName, condition);
    }

    @Override
    public void deleteRowsIgnoreFK(String tableName, Row condition) throws DataAccessException {
        if (isLocked) {
            throw new DataAccessException(DATA_OBJECT_IS_LOCKED_FOR_WRITING);
        }
        dataObject.deleteRowsIgnoreFK(tableName, condition);
    }

    /**
     * The resulting diff comes back as the wrapped object produced it and is not wrapped, so it
     * has no lock of its own.
     */
    @Override
    public DataObject diff(DataObject other) throws DataAccessException {
        return dataObject.diff(other);
    }

    @Override
    public DataObject diff(DataObject other, boolean processOnlySelectCols) throws DataAccessException {
        return dataObject.diff(other, processOnlySelectCols);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and the hash code both come from the wrapped object, which keeps the two
        // consistent with each other. A wrapper is therefore not compared by its own identity.
        return dataObject.equals(obj);
    }

    @Override
    public Row findRow(Row row) throws DataAccessException {
        return dataObject.findRow(row);
    }

    @Override
    public Iterator get(String tableName, int columnIndex) throws DataAccessException {
        // Read methods like this one pass through with no lock check, so a locked wrapper still
        // answers every query.
        return dataObject.get(tableName, columnIndex);
    }

    @Override
    public Iterator get(String tableName, String columnName) throws DataAccessException {
        return dataObject.get(tableName, columnName);
    }

    @Override
    public DataObject getDataObject(List tableNames, Row instance) throws DataAccessException {
        // The sub-DataObject is returned unwrapped, so writes made to it are not blocked by this
        // wrapper's lock.
        return dataObject.getDataObject(tableNames, instance);
    }

    @Override
    public Row getFirstRow(String tableName, Row condition, Join join) throws DataAccessException {
        return dataObject.getFirstRow(tableName, condition, join);
    }

    @Override
    public Row getFirstRow(String tableName, Row condition) throws DataAccessException {
        return dataObject.getFirstRow(tableName, condition);
    }

    @Override
    public Row getFirstRow(String tableName) throws DataAccessException {
        return dataObject.getFirstRow(tableName);
    }

    @Override
    public Object getFirstValue(String tableName, int columnIndex) throws DataAccessException {
        return dataObject.getFirstValue(tableName, columnIndex);
    }

    @Override
    public Object getFirstValue(String tableName, String columnName) throws DataAccessException {
        return dataObject.getFirstValue(tableName, columnName);
    }

    @Override
    public List getOperations() {
        // The operation list is the wrapped object's own. Writes refused while locked never reach
        // it, so they add nothing here.
        return dataObject.getOperations();
    }

    @Override
    public Row getRow(String tableName, Criteria condition, Join join) throws DataAccessException {
        return dataObject.getRow(tableName, condition, join);
    }

    @Override
    public Row getRow(String tableName, Criteria condition) throws DataAccessException {
        return dataObject.getRow(tableName, condition);
    }

    @Override
    public Row getRow(String tableName, Row condition, Join join) throws DataAccessException {
        return dataObject.getRow(tableName, condition, join);
    }

    @Override
    public Row getRow(String tableName, Row condition) throws DataAccessException {
        return dataObject.getRow(tableName, condition);
    }

    @Override
    public Row getRow(String tableName) throws DataAccessException {
        return dataObject.getRow(tableName);
    }

    @Override
    public Iterator getRows(String tableName, Criteria criteria, Join join) throws DataAccessException {
        return dataObject.getRows(tableName, criteria, join);
    }

    @Override
    public Iterator getRows(String tableName, Criteria condition) throws DataAccessException {
        return dataObject.getRows(tableName, condition);
    }

    @Override
    public Iterator getRows(String tableName, Row condition, Join join) throws DataAccessException {
        return dataObject.getRows(tableName, condition, join);
    }

    @Override
    public Iterator getRows(String tableName, Row condition) throws DataAccessException {
        return dataObject.getRows(tableName, condition);
    }

    @Override
    public Iterator getRows(String tableName) throws DataAccessException {
        return dataObject.getRows(tableName);
    }

    @Override
    public List getTableNames() throws DataAccessException {
        return dataObject.getTableNames();
    }

    // No-op: rows are left in their current order.
    public void sortRows(String tableAlias, SortColumn ...sortCols) throws DataAccessException {  }

    /**
     * All value getters forward unchanged, whether the column is picked by index or by name and
     * whether the filter is a Criteria or a condition Row with an optional Join.
     */
    @Override
    public Object getValue(String tableName, int columnIndex, Criteria criteria) throws DataAccessException {
        return dataObject.getValue(tableName, columnIndex, criteria);
    }

    @Override
    public Object getValue(String tableName, int columnIndex, Row condition, Join join) throws DataAccessException {
        return dataObject.getValue(tableName, columnIndex, condition, join);
    }

    @Override
    public Object getValue(String tableName, int columnIndex, Row condition) throws DataAccessException {
        return dataObject.getValue(tableName, columnIndex, condition);
    }

    @Override
    public Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException {
        return dataObject.getValue(tableName, columnName, criteria);
    }

    @Override
    public Object getValue(String tableName, String columnName, Row condition, Join join) throws DataAccessException {
        return dataObject.getValue(tableName, columnName, condition, join);
    }

    @Override
    public Object getValue(String tableName, String columnName, Row condition) throws DataAccessException {
        return dataObject.getValue(tableName, columnName, condition);
    }

    public DataObject getDataObject(String tableName, Criteria condition) throws DataAccessException {
        return null;
    }
    
    @Override
    public int hashCode() {
       return dataObject.hashCode();
    }    
    
    @Override
    public synchronized boolean hasJoin(Join join) {
        // Synchronized together with addJoin and removeJoin, so a check made here does not overlap
        // a join change made on the same wrapper.
        return dataObject.hasJoin(join);
    }    
    
    @Override
    public boolean isEmpty() {
        return dataObject.isEmpty();
    }    
    
    @Override
    public boolean isValidated() {
        return dataObject.isValidated();
    }    

    /**
     * Merges the specified DataObject into the wrapped one.
     *      
     * @param other
     * @throws DataAccessException if this wrapper is locked
     */
    @Override
    public void merge(DataObject other) throws DataAccessException {
        // The guard comes before the merge, so a locked wrapper refuses it before any row of other
        // is applied.
        if (isLocked) {
            throw new DataAccessException(DATA_OBJECT_IS_LOCKED_FOR_WRITING);
        }
        dataObject.merge(other);
    }
    
    @Override
    public synchronized boolean removeJoin(Join join) {
        return dataObject.removeJoin(join);
    }
    
    @Override
    public void set(String tableName, int columnIndex, Object value) throws DataAccessException {
        // Both set overloads, by column index and by column name, are guarded the same way, so a
        // locked wrapper cannot be changed by either path.
        if (isLocked) {
            throw new DataAccessException(DATA_OBJECT_IS_LOCKED_FOR_WRITING);
        }
        dataObject.set(tableName, columnIndex, value);
    }
    
    @Override
    public void set(String tableName, String columnName, Object value) throws DataAccessException {
        if (isLocked) {
            throw new DataAccessException(DATA_OBJECT_IS_LOCKED_FOR_WRITING);
        }
        dataObject.set(tableName, columnName, value);
    }
    
    @Override
    public int size(String tableName) {
        // Size is a read and works while locked; it reports the wrapped object's row count for the
        // table.
        return dataObject.size(tableName);
    }
    
    @Override
    public String toString() {
        // The text is the wrapped object's, so logs show no sign of the wrapper or of its lock
        // state.
        return dataObject.toString();
    }
    
    @Override
    public void updateRow(Row modifRow) throws DataAccessException {
        if (isLocked) {
            throw new DataAccessException(DATA_OBJECT_IS_LOCKED_FOR_WRITING);
        }
        dataObject.updateRow(modifRow);
    }
    
    @Override
    public void validate() throws DataAccessException {
        // Validation is not treated as a write and runs even while the wrapper is locked.
        dataObject.validate();
    }
    
    @Override
    public void updateBlindly(Row row) throws DataAccessException {
        // A blind update is guarded like updateRow, so neither kind of update gets past the lock.
        if (isLocked) {
            throw new DataAccessException(DATA_OBJECT_IS_LOCKED_FOR_WRITING);
        }
        dataObject.updateBlindly(row);
    }
    
    @Override
    public Iterator<Row> getAddedRows(String tableName) {
        // These change-tracking readers are not guarded, so rows recorded before locking stay
        // visible after it.
        return dataObject.getAddedRows(tableName);
    }
    
    @Override
    public Iterator<Row> getUpdatedRows(String tableName) {
        return dataObject.getUpdatedRows(tableName);
    }
    
    @Override
    public Iterator<Row> getDeletedRows(String tableName) {
        return dataObject.getDeletedRows(tableName);
    }
}

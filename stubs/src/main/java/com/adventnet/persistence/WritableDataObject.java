// Stand-in for the persistence framework's in-memory data object (com.adventnet.persistence): rows by
// table in insertion order, tracking which were added, updated and deleted.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WritableDataObject implements DataObject {

	private LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<String, List<Row>>();
	private List<Row> added = new ArrayList<Row>();
	private List<Row> updated = new ArrayList<Row>();
	private List<Row> deleted = new ArrayList<Row>();

	private List<Row> rows(String tableName, boolean create) {
		for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
			if (e.getKey().equalsIgnoreCase(tableName)) {
				return e.getValue();
			}
		}
		if (!create) {
			return null;
		}
		List<Row> l = new ArrayList<Row>();
		tables.put(tableName, l);
		return l;
	}

	/** Puts a row read from the store: neither added nor updated. */
	public void loadRow(Row row) {
		row.clearChanges();
		rows(row.getTableName(), true).add(row);
	}

	@Override
	public void addRow(Row row) {
		rows(row.getTableName(), true).add(row);
		added.add(row);
	}

	@Override
	public void updateRow(Row row) {
		List<Row> l = rows(row.getTableName(), true);
		if (!l.contains(row)) {
			l.add(row);
		}
		if (!added.contains(row) && !updated.contains(row)) {
			updated.add(row);
		}
	}

	@Override
	public void deleteRow(Row row) {
		List<Row> l = rows(row.getTableName(), false);
		if (l != null && l.remove(row)) {
			if (!added.remove(row)) {
				updated.remove(row);
				deleted.add(row);
			}
		}
	}

	@Override
	public void deleteRows(String tableName) {
		List<Row> l = rows(tableName, false);
		if (l != null) {
			for (Row r : new ArrayList<Row>(l)) {
				deleteRow(r);
			}
		}
	}

	@Override
	public void deleteRowIgnoreFK(Row row) {
		deleteRow(row);
	}

	@Override
	public void deleteRowsIgnoreFK(String tableName) {
		deleteRows(tableName);
	}

	@Override
	public Row getRow(String tableName) {
		List<Row> l = rows(tableName, false);
		return l == null || l.isEmpty() ? null : l.get(0);
	}

	@Override
	public Row getFirstRow(String tableName) {
		return getRow(tableName);
	}

	@Override
	public Iterator<Row> getRows(String tableName) {
		List<Row> l = rows(tableName, false);
		return l == null ? new ArrayList<Row>().iterator() : new ArrayList<Row>(l).iterator();
	}

	@Override
	public Object getFirstValue(String tableName, String columnName) {
		return getValue(tableName, columnName);
	}

	@Override
	public Object getValue(String tableName, String columnName) {
		Row r = getRow(tableName);
		return r == null ? null : r.get(columnName);
	}

	@Override
	public int size(String tableName) {
		List<Row> l = rows(tableName, false);
		return l == null ? -1 : l.size();
	}

	@Override
	public boolean isEmpty() {
		for (List<Row> l : tables.values()) {
			if (!l.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean containsTable(String tableName) {
		List<Row> l = rows(tableName, false);
		return l != null && !l.isEmpty();
	}

	@Override
	public List<String> getTableNames() {
		List<String> names = new ArrayList<String>();
		for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
			if (!e.getValue().isEmpty()) {
				names.add(e.getKey());
			}
		}
		return names;
	}

	@Override
	public List<Row> getAddedRows() {
		return added;
	}

	@Override
	public List<Row> getUpdatedRows() {
		return updated;
	}

	@Override
	public List<Row> getDeletedRows() {
		return deleted;
	}

	/** Marks everything stored: no row is added, updated or deleted any more. */
	public void clearOperations() {
		for (Row r : added) {
			r.clearChanges();
		}
		for (Row r : updated) {
			r.clearChanges();
		}
		added.clear();
		updated.clear();
		deleted.clear();
	}

	@Override
	public void merge(DataObject other) {
		for (String t : other.getTableNames()) {
			for (Iterator<Row> it = ((WritableDataObject) other).getRows(t); it.hasNext();) {
				Row r = it.next();
				if (!rows(t, true).contains(r)) {
					rows(t, true).add(r);
				}
			}
		}
	}

	@Override
	public Object clone() {
		WritableDataObject c = new WritableDataObject();
		for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
			List<Row> l = new ArrayList<Row>();
			for (Row r : e.getValue()) {
				Row cr = (Row) r.clone();
				l.add(cr);
				if (added.contains(r)) {
					c.added.add(cr);
				} else if (updated.contains(r)) {
					c.updated.add(cr);
				}
			}
			c.tables.put(e.getKey(), l);
		}
		return c;
	}

	@Override
	public String toString() {
		return tables.toString();
	}
}

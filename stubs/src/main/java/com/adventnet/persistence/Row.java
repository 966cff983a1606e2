// Stand-in for the persistence framework's row (com.adventnet.persistence.Row): the column values of
// one row of a table, by column name (case-insensitively) or 1-based index, with the columns
// changed since the row was made.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class Row implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	private final String tableName;
	private ArrayList<String> columns = new ArrayList<String>();
	private ArrayList<Object> values = new ArrayList<Object>();
	private TreeSet<Integer> changed = new TreeSet<Integer>();
	private ArrayList<Object> stored;

	/** A row of a defined table starts with all its columns, null. */
	public Row(String tableName) {
		this.tableName = tableName;
		if (MetaDataUtil.hasTableDefinition(tableName)) {
			try {
				for (String c : MetaDataUtil.getTableDefinitionByName(tableName).getColumnNames()) {
					columns.add(c);
					values.add(null);
				}
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
		}
	}

	public String getTableName() {
		return tableName;
	}

	public List<String> getColumns() {
		return new ArrayList<String>(columns);
	}

	private int indexOf(String column) {
		for (int i = 0; i < columns.size(); i++) {
			if (columns.get(i).equalsIgnoreCase(column)) {
				return i;
			}
		}
		return -1;
	}

	public Object get(String column) {
		int i = indexOf(column);
		return i < 0 ? null : values.get(i);
	}

	/** 1-based. */
	public Object get(int index) {
		return values.get(index - 1);
	}

	public void set(String column, Object value) {
		int i = indexOf(column);
		if (i < 0) {
			columns.add(column.toUpperCase());
			values.add(value);
			i = columns.size() - 1;
		} else {
			values.set(i, value);
		}
		changed.add(i + 1);
	}

	/** 1-based. */
	public void set(int index, Object value) {
		values.set(index - 1, value);
		changed.add(index);
	}

	/** 1-based indices of the columns set since the row was made or last marked unchanged. */
	public List<Integer> getChangedColumnIndices() {
		return new ArrayList<Integer>(changed);
	}

	/** Marks every column unchanged (after the row is stored or loaded); the values are kept as the stored ones. */
	public void clearChanges() {
		changed.clear();
		stored = new ArrayList<Object>(values);
	}

	/** The column's value as last stored or loaded; the current value for a row never stored. */
	public Object getOriginalValue(String column) {
		int i = indexOf(column);
		return i < 0 ? null : stored != null && i < stored.size() ? stored.get(i) : values.get(i);
	}

	public Map<String, Object> getAsMap() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < columns.size(); i++) {
			m.put(columns.get(i), values.get(i));
		}
		return m;
	}

	@Override
	public Object clone() {
		try {
			Row r = (Row) super.clone();
			r.columns = new ArrayList<String>(columns);
			r.values = new ArrayList<Object>(values);
			r.changed = new TreeSet<Integer>(changed);
			r.stored = stored == null ? null : new ArrayList<Object>(stored);
			return r;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return tableName + getAsMap();
	}
}

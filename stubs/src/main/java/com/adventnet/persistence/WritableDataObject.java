// Stand-in for the persistence framework's in-memory data object (com.adventnet.persistence): rows by
// table in insertion order, tracking which were added, updated and deleted. Rows of two tables are
// tied by the foreign keys of the table definitions (or by a join's columns).
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Holds rows per table, matching table names without regard to case, and records each add, update
 * and delete both in its own list and in one operations list. Rows of two tables are related
 * through a foreign key of the table definitions or through a join's columns. When no key ties the
 * tables directly, the lookup walks up through the condition row's parent rows.
 */
public class WritableDataObject implements DataObject {

	private LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<String, List<Row>>();
	private List<Row> added = new ArrayList<Row>();
	private List<Row> updated = new ArrayList<Row>();
	private List<Row> deleted = new ArrayList<Row>();
	private List<Row> operations = new ArrayList<Row>();
	private List<Join> joins = new ArrayList<Join>();
	private boolean validated;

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

	private static boolean contains(List<Row> l, Row r) {
		for (Row x : l) {
			if (x == r) {
				return true;
			}
		}
		return false;
	}

	private static boolean remove(List<Row> l, Row r) {
		for (Iterator<Row> it = l.iterator(); it.hasNext();) {
			if (it.next() == r) {
				it.remove();
				return true;
			}
		}
		return false;
	}

	/** Puts a row read from the store: neither added nor updated. */
	public void loadRow(Row row) {
		row.clearChanges();
		rows(row.getTableName(), true).add(row);
	}

	/** Marks everything stored: no row is added, updated or deleted any more. */
	public void clearOperations() {
		for (Row r : operations) {
			r.clearChanges();
		}
		added.clear();
		updated.clear();
		deleted.clear();
		operations.clear();
	}

	@Override
	public void addJoin(Join join) {
		joins.add(join);
	}

	@Override
	public boolean hasJoin(Join join) {
		return joins.contains(join);
	}

	@Override
	public boolean removeJoin(Join join) {
		return joins.remove(join);
	}

	@Override
	public void addRow(Row row) {
		// a column left empty takes its default, as the stored row will
		try {
			TableDefinition td = MetaDataUtil.getTableDefinitionByName(row.getTableName());
			for (ColumnDefinition cd : td == null ? new ArrayList<ColumnDefinition>() : td.getColumnList()) {
				if (cd.getDefaultValue() != null && row.get(cd.getColumnName()) == null) {
					row.set(cd.getColumnName(), cd.getDefaultValue());
				}
			}
		} catch (MetaDataException ex) {
			throw new IllegalStateException(ex);
		}
		rows(row.getTableName(), true).add(row);
		added.add(row);
		operations.add(row);
		validated = false;
	}

	@Override
	public void append(DataObject other) throws DataAccessException {
		for (Object t : other.getTableNames()) {
			for (Iterator<?> it = other.getRows((String) t); it.hasNext();) {
				Row r = (Row) it.next();
				rows(r.getTableName(), true).add(r);
			}
		}
		if (other instanceof WritableDataObject) {
			WritableDataObject o = (WritableDataObject) other;
			added.addAll(o.added);
			updated.addAll(o.updated);
			deleted.addAll(o.deleted);
			operations.addAll(o.operations);
		}
	}

	@Override
	public void merge(DataObject other) throws DataAccessException {
		for (Object t : other.getTableNames()) {
			for (Iterator<?> it = other.getRows((String) t); it.hasNext();) {
				Row r = (Row) it.next();
				if (findRow(r) == null) {
					rows(r.getTableName(), true).add(r);
				}
			}
		}
	}

	@Override
	public void updateRow(Row row) {
		List<Row> l = rows(row.getTableName(), true);
		if (!contains(l, row)) {
			l.add(row);
		}
		if (!contains(added, row) && !contains(updated, row)) {
			updated.add(row);
			operations.add(row);
		}
		validated = false;
	}

	@Override
	public void updateBlindly(Row row) {
		updateRow(row);
	}

	@Override
	public void deleteRow(Row row) {
		List<Row> l = rows(row.getTableName(), false);
		if (l != null && remove(l, row)) {
			if (remove(added, row)) {
				remove(operations, row);
			} else {
				remove(updated, row);
				deleted.add(row);
				if (!contains(operations, row)) {
					operations.add(row);
				}
			}
		}
	}

	@Override
	public void deleteRowIgnoreFK(Row row) {
		deleteRow(row);
	}

	private List<Row> select(String tableName, Criteria condition) {
		List<Row> l = new ArrayList<Row>();
		List<Row> all = rows(tableName, false);
		if (all != null) {
			for (Row r : all) {
				if (condition == null || condition.matches(r)) {
					l.add(r);
				}
			}
		}
		return l;
	}

	@Override
	public void deleteRows(String tableName, Criteria condition) {
		for (Row r : select(tableName, condition)) {
			deleteRow(r);
		}
	}

	@Override
	public void deleteRows(String tableName, Row condition) throws DataAccessException {
		for (Row r : related(tableName, condition, null)) {
			deleteRow(r);
		}
	}

	@Override
	public void deleteRowsIgnoreFK(String tableName, Criteria condition) {
		deleteRows(tableName, condition);
	}

	@Override
	public void deleteRowsIgnoreFK(String tableName, Row condition) throws DataAccessException {
		deleteRows(tableName, condition);
	}

	/** The key columns of the table: its primary key, else all its columns. */
	private static List<String> keyColumns(Row row) {
		try {
			TableDefinition td = MetaDataUtil.getTableDefinitionByName(row.getTableName());
			if (td != null && td.getPrimaryKey() != null) {
				return td.getPrimaryKey().getColumnList();
			}
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
		return row.getColumns();
	}

	private static boolean sameKey(Row a, Row b) {
		if (!a.getTableName().equalsIgnoreCase(b.getTableName())) {
			return false;
		}
		for (String c : keyColumns(a)) {
			if (!Objects.equals(a.get(c), b.get(c))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Row findRow(Row row) {
		List<Row> l = rows(row.getTableName(), false);
		if (l != null) {
			for (Row r : l) {
				if (r == row || sameKey(r, row)) {
					return r;
				}
			}
		}
		return null;
	}

	@Override
	public DataObject diff(DataObject other) throws DataAccessException {
		return diff(other, false);
	}

	@Override
	public DataObject diff(DataObject other, boolean processOnlySelectCols) throws DataAccessException {
		WritableDataObject d = new WritableDataObject();
		for (Object t : other.getTableNames()) {
			for (Iterator<?> it = other.getRows((String) t); it.hasNext();) {
				Row o = (Row) it.next();
				Row mine = findRow(o);
				if (mine == null) {
					d.addRow(o);
				} else if (!mine.getAsMap().equals(o.getAsMap())) {
					Row u = (Row) mine.clone();
					for (Map.Entry<String, Object> e : o.getAsMap().entrySet()) {
						if (!Objects.equals(u.get(e.getKey()), e.getValue()) && (!processOnlySelectCols || mine.getColumns().contains(e.getKey()))) {
							u.set(e.getKey(), e.getValue());
						}
					}
					d.rows(u.getTableName(), true).add(u);
					d.updated.add(u);
					d.operations.add(u);
				}
			}
		}
		for (List<Row> l : tables.values()) {
			for (Row r : l) {
				if (other.findRow(r) == null) {
					d.deleted.add(r);
					d.operations.add(r);
				}
			}
		}
		return d;
	}

	private static String columnName(String tableName, int columnIndex) {
		try {
			return MetaDataUtil.getTableDefinitionByName(tableName).getColumnList().get(columnIndex - 1).getColumnName();
		} catch (Exception ex) {
			throw new IllegalArgumentException("No column " + columnIndex + " in " + tableName, ex);
		}
	}

	@Override
	public Iterator get(String tableName, int columnIndex) {
		return get(tableName, columnName(tableName, columnIndex));
	}

	@Override
	public Iterator get(String tableName, String columnName) {
		List<Object> l = new ArrayList<Object>();
		for (Row r : select(tableName, null)) {
			l.add(r.get(columnName));
		}
		return l.iterator();
	}

	/** The pairs (column of a, column of b) on which rows of tables a and b are tied, or null. */
	private List<String[]> ties(String a, String b, Join join) throws DataAccessException {
		List<String[]> pairs = new ArrayList<String[]>();
		if (join != null) {
			boolean forward = join.getBaseTableName().equalsIgnoreCase(a);
			for (int i = 0; i < join.getBaseTableColumns().length; i++) {
				String bc = join.getBaseTableColumns()[i], rc = join.getReferencedTableColumns()[i];
				pairs.add(forward ? new String[] { bc, rc } : new String[] { rc, bc });
			}
			return pairs;
		}
		try {
			String[][] orders = { { a, b }, { b, a } };
			for (int o = 0; o < 2; o++) {
				TableDefinition td = MetaDataUtil.getTableDefinitionByName(orders[o][0]);
				if (td == null) {
					continue;
				}
				for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
					if (fk.getMasterTableName().equalsIgnoreCase(orders[o][1])) {
						for (ForeignKeyColumnDefinition c : fk.getForeignKeyColumns()) {
							String local = c.getLocalColumnDefinition().getColumnName(), ref = c.getReferencedColumnDefinition().getColumnName();
							pairs.add(o == 0 ? new String[] { local, ref } : new String[] { ref, local });
						}
						return pairs;
					}
				}
			}
		} catch (Exception ex) {
			throw new DataAccessException(ex.getMessage(), ex);
		}
		return null;
	}

	/** The rows of the table tied to the condition row: the same values in its own table, else by foreign key or join. */
	private List<Row> related(String tableName, Row condition, Join join) throws DataAccessException {
		List<Row> l = new ArrayList<Row>();
		boolean own = condition.getTableName().equalsIgnoreCase(tableName);
		List<String[]> pairs = own ? null : ties(tableName, condition.getTableName(), join);
		if (!own && pairs == null) {
			// an ancestor further up: the rows tied to the condition row's parent rows
			TableDefinition td;
			try {
				td = join != null ? null : MetaDataUtil.getTableDefinitionByName(condition.getTableName());
			} catch (Exception ex) {
				throw new DataAccessException(ex.getMessage(), ex);
			}
			for (ForeignKeyDefinition fk : td == null ? new ArrayList<ForeignKeyDefinition>() : td.getForeignKeyList()) {
				if (!fk.getMasterTableName().equalsIgnoreCase(condition.getTableName())) {
					for (Row parent : related(fk.getMasterTableName(), condition, null)) {
						l.addAll(related(tableName, parent, null));
					}
					return l;
				}
			}
			throw new DataAccessException("No relation between " + tableName + " and " + condition.getTableName());
		}
		for (Row r : select(tableName, null)) {
			boolean match = true;
			if (own) {
				for (Map.Entry<String, Object> e : condition.getAsMap().entrySet()) {
					match &= e.getValue() == null || Objects.equals(e.getValue(), r.get(e.getKey()));
				}
			} else {
				for (String[] p : pairs) {
					match &= r.get(p[0]) != null && Objects.equals(r.get(p[0]), condition.get(p[1]));
				}
			}
			if (match) {
				l.add(r);
			}
		}
		return l;
	}

	@Override
	public DataObject getDataObject(List tableNames, Row instance) throws DataAccessException {
		WritableDataObject d = new WritableDataObject();
		d.rows(instance.getTableName(), true).add(instance);
		for (boolean up : new boolean[] { true, false }) {
			List<Row> reached = new ArrayList<Row>();
			reached.add(instance);
			for (int i = 0; i < reached.size(); i++) {
				Row from = reached.get(i);
				for (Object t : tableNames) {
					String table = (String) t;
					List<String[]> pairs = table.equalsIgnoreCase(from.getTableName()) ? null : ties(table, from.getTableName(), null);
					if (pairs == null || isMaster(table, from.getTableName()) != up) {
						continue;
					}
					for (Row r : related(table, from, null)) {
						if (!contains(reached, r)) {
							reached.add(r);
							d.rows(r.getTableName(), true).add(r);
						}
					}
				}
			}
		}
		return d;
	}

	/** Whether the table is the master of the other (the other's foreign key refers to it). */
	private static boolean isMaster(String table, String other) {
		try {
			TableDefinition td = MetaDataUtil.getTableDefinitionByName(other);
			if (td != null) {
				for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
					if (fk.getMasterTableName().equalsIgnoreCase(table)) {
						return true;
					}
				}
			}
			return false;
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static Row first(List<Row> l) {
		return l.isEmpty() ? null : l.get(0);
	}

	@Override
	public Row getRow(String tableName) {
		return first(select(tableName, null));
	}

	@Override
	public Row getFirstRow(String tableName) {
		return getRow(tableName);
	}

	@Override
	public Row getFirstRow(String tableName, Row condition) throws DataAccessException {
		return getRow(tableName, condition);
	}

	@Override
	public Row getFirstRow(String tableName, Row condition, Join join) throws DataAccessException {
		return getRow(tableName, condition, join);
	}

	@Override
	public Row getRow(String tableName, Criteria condition) {
		return first(select(tableName, condition));
	}

	@Override
	public Row getRow(String tableName, Criteria condition, Join join) {
		// The join is ignored in this stub, and rows are picked by the criteria alone, whereas the
		// library uses the join to reach the table.
		return getRow(tableName, condition);
	}

	@Override
	public Row getRow(String tableName, Row condition) throws DataAccessException {
		return first(related(tableName, condition, null));
	}

	@Override
	public Row getRow(String tableName, Row condition, Join join) throws DataAccessException {
		return first(related(tableName, condition, join));
	}

	@Override
	public Iterator getRows(String tableName) {
		return select(tableName, null).iterator();
	}

	@Override
	public Iterator getRows(String tableName, Criteria condition) {
		return select(tableName, condition).iterator();
	}

	@Override
	public Iterator getRows(String tableName, Criteria condition, Join join) {
		// The join is ignored in this stub, as in getRow above, whereas the library uses the join
		// to reach the table.
		return getRows(tableName, condition);
	}

	@Override
	public Iterator getRows(String tableName, Row condition) throws DataAccessException {
		return related(tableName, condition, null).iterator();
	}

	@Override
	public Iterator getRows(String tableName, Row condition, Join join) throws DataAccessException {
		return related(tableName, condition, join).iterator();
	}

	private static Iterator<Row> ofTable(List<Row> l, String tableName) {
		List<Row> r = new ArrayList<Row>();
		for (Row x : l) {
			if (x.getTableName().equalsIgnoreCase(tableName)) {
				r.add(x);
			}
		}
		return r.iterator();
	}

	@Override
	public Iterator<Row> getAddedRows(String tableName) {
		return ofTable(added, tableName);
	}

	@Override
	public Iterator<Row> getUpdatedRows(String tableName) {
		return ofTable(updated, tableName);
	}

	@Override
	public Iterator<Row> getDeletedRows(String tableName) {
		return ofTable(deleted, tableName);
	}

	/** Rows added, in the order they were added. */
	public List<Row> getAddedRows() {
		return added;
	}

	public List<Row> getUpdatedRows() {
		return updated;
	}

	public List<Row> getDeletedRows() {
		return deleted;
	}

	@Override
	public List getOperations() {
		return new ArrayList<Row>(operations);
	}

	@Override
	public Object getFirstValue(String tableName, int columnIndex) {
		return getFirstValue(tableName, columnName(tableName, columnIndex));
	}

	@Override
	public Object getFirstValue(String tableName, String columnName) {
		Row r = getRow(tableName);
		return r == null ? null : r.get(columnName);
	}

	private static Object value(Row r, String columnName) {
		return r == null ? null : r.get(columnName);
	}

	@Override
	public Object getValue(String tableName, int columnIndex, Criteria condition) {
		return value(getRow(tableName, condition), columnName(tableName, columnIndex));
	}

	@Override
	public Object getValue(String tableName, int columnIndex, Row condition) throws DataAccessException {
		return value(getRow(tableName, condition), columnName(tableName, columnIndex));
	}

	@Override
	public Object getValue(String tableName, int columnIndex, Row condition, Join join) throws DataAccessException {
		return value(getRow(tableName, condition, join), columnName(tableName, columnIndex));
	}

	@Override
	public Object getValue(String tableName, String columnName, Criteria condition) {
		return value(getRow(tableName, condition), columnName);
	}

	@Override
	public Object getValue(String tableName, String columnName, Row condition) throws DataAccessException {
		return value(getRow(tableName, condition), columnName);
	}

	@Override
	public Object getValue(String tableName, String columnName, Row condition, Join join) throws DataAccessException {
		return value(getRow(tableName, condition, join), columnName);
	}

	@Override
	public void set(String tableName, int columnIndex, Object value) throws DataAccessException {
		set(tableName, columnName(tableName, columnIndex), value);
	}

	@Override
	public void set(String tableName, String columnName, Object value) throws DataAccessException {
		Row r = getRow(tableName);
		if (r == null) {
			throw new DataAccessException("No row of " + tableName);
		}
		r.set(columnName, value);
		updateRow(r);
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
	public void validate() throws DataAccessException {
		for (List<Row> l : tables.values()) {
			for (Row r : l) {
				try {
					TableDefinition td = MetaDataUtil.getTableDefinitionByName(r.getTableName());
					if (td == null) {
						continue;
					}
					for (ColumnDefinition cd : td.getColumnList()) {
						Object v = r.get(cd.getColumnName());
						if (v == null && !cd.isNullable() && cd.getDefaultValue() == null && cd.getUniqueValueGeneration() == null) {
							throw new DataAccessException("Column " + cd.getColumnName() + " of " + r.getTableName() + " cannot be null", -1, r.getTableName());
						}
						if (v instanceof String && cd.getMaxLength() > 0 && ((String) v).length() > cd.getMaxLength()) {
							throw new DataAccessException("Value of " + cd.getColumnName() + " of " + r.getTableName() + " is longer than " + cd.getMaxLength(), -1, r.getTableName());
						}
					}
				} catch (DataAccessException ex) {
					throw ex;
				} catch (Exception ex) {
					throw new DataAccessException(ex.getMessage(), ex);
				}
			}
		}
		validated = true;
	}

	@Override
	public boolean isValidated() {
		return validated;
	}

	@Override
	public Object clone() {
		WritableDataObject c = new WritableDataObject();
		for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
			List<Row> l = new ArrayList<Row>();
			for (Row r : e.getValue()) {
				Row cr = (Row) r.clone();
				l.add(cr);
				if (contains(added, r)) {
					c.added.add(cr);
					c.operations.add(cr);
				} else if (contains(updated, r)) {
					c.updated.add(cr);
					c.operations.add(cr);
				}
			}
			c.tables.put(e.getKey(), l);
		}
		c.joins = new ArrayList<Join>(joins);
		return c;
	}

	@Override
	public String toString() {
		return tables.toString();
	}
}

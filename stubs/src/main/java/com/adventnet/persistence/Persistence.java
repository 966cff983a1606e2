// Stand-in for the persistence framework's persistence bean (com.adventnet.persistence.Persistence):
// reads data objects with select queries and writes the rows added, updated and deleted in a data
// object, over JDBC (the DataSourceBean stand-in's database), in one transaction per write. Rows are
// read under their defined table and column names and told apart by their primary key. Also creates and
// drops tables, and fills the generated columns of new rows.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.DataSourceBean;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Persistence {

	private final DataSourceBean dataSource;

	public Persistence(DataSourceBean dataSource) {
		this.dataSource = dataSource;
	}

	public Persistence() {
		this(new DataSourceBean());
	}

	/** A new, empty data object. */
	public DataObject constructDataObject() {
		return new WritableDataObject();
	}

	/** Creates the table in the database (CREATE TABLE IF NOT EXISTS) and adds its definition to the module. */
	public void createTable(String moduleName, TableDefinition td) throws DataAccessException {
		try (Connection con = dataSource.getConnection(); Statement st = con.createStatement()) {
			st.executeUpdate(RelationalAPI.getInstance().getCreateTableSQL(td));
		} catch (SQLException ex) {
			throw new DataAccessException(ex.getMessage(), ex).setTableName(td.getTableName());
		}
		MetaDataUtil.addTableDefinition(moduleName, td);
	}

	/** Drops the table from the database. */
	public void dropTable(String tableName) throws DataAccessException {
		try (Connection con = dataSource.getConnection(); Statement st = con.createStatement()) {
			st.executeUpdate("DROP TABLE " + RelationalAPI.quote(tableName));
		} catch (SQLException ex) {
			throw new DataAccessException(ex.getMessage(), ex).setTableName(tableName);
		}
	}

	/** Sets the generated columns left empty in the rows of the data object (see generateValues). */
	public void fillGeneratedValues(DataObject dO) throws DataAccessException {
		for (Object table : dO.getTableNames()) {
			java.util.Iterator<?> rows = dO.getRows((String) table);
			while (rows.hasNext()) {
				generateValues((Row) rows.next());
			}
		}
	}

	/** The last value handed out for each generated column ("table.column"), read off the table's largest value at first. */
	private static final Map<String, Long> GENERATED = new java.util.concurrent.ConcurrentHashMap<String, Long>();

	/** Sets each empty column of the row that its table generates (a unique value generation) to the next value of the column. */
	void generateValues(Row r) throws DataAccessException {
		TableDefinition td;
		try {
			td = MetaDataUtil.getTableDefinitionByName(r.getTableName());
		} catch (Exception ex) {
			throw new DataAccessException(ex.getMessage(), ex);
		}
		if (td == null) {
			return;
		}
		for (ColumnDefinition cd : td.getColumnList()) {
			if (cd.getUniqueValueGeneration() == null || r.get(cd.getColumnName()) != null) {
				continue;
			}
			String key = (td.getTableName() + "." + cd.getColumnName()).toLowerCase();
			synchronized (GENERATED) {
				Long last = GENERATED.get(key);
				if (last == null) {
					try (Connection con = dataSource.getConnection(); Statement st = con.createStatement();
						 ResultSet rs = st.executeQuery("SELECT MAX(" + RelationalAPI.quote(cd.getColumnName()) + ") FROM " + RelationalAPI.quote(td.getTableName()))) {
						last = rs.next() ? rs.getLong(1) : 0L;
					} catch (SQLException ex) {
						throw new DataAccessException(ex.getMessage(), ex).setTableName(td.getTableName());
					}
				}
				GENERATED.put(key, last + 1);
				r.set(cd.getColumnName(), last + 1);
			}
		}
	}

	public DataObject get(SelectQuery query) throws DataAccessException {
		List<Object> params = new ArrayList<Object>();
		String sql = RelationalAPI.getInstance().getSelectSQL(query, params);
		WritableDataObject dO = new WritableDataObject();
		try (Connection con = dataSource.getConnection()) {
			PreparedStatement ps = con.prepareStatement(sql);
			bind(ps, params);
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				int n = md.getColumnCount();
				String[] tables = new String[n + 1];
				String[] columns = new String[n + 1];
				for (int i = 1; i <= n; i++) {
					TableDefinition td = MetaDataUtil.getTableDefinitionByName(md.getTableName(i));
					tables[i] = td != null ? td.getTableName() : md.getTableName(i);
					String defined = td != null ? td.getDefinedColumnName(md.getColumnName(i)) : null;
					columns[i] = defined != null ? defined : md.getColumnName(i).toUpperCase();
				}
				Map<String, Row> seen = new LinkedHashMap<String, Row>();
				while (rs.next()) {
					Map<String, Row> current = new LinkedHashMap<String, Row>();
					Map<String, Boolean> hasValue = new LinkedHashMap<String, Boolean>();
					for (int i = 1; i <= n; i++) {
						Row r = current.computeIfAbsent(tables[i], Row::new);
						Object v = rs.getObject(i);
						r.set(columns[i], v);
						hasValue.merge(tables[i], v != null, Boolean::logicalOr);
					}
					for (Row r : current.values()) {
						String key = key(r);
						if (hasValue.get(r.getTableName()) && !seen.containsKey(key)) {
							seen.put(key, r);
							dO.loadRow(r);
						}
					}
				}
			}
		} catch (SQLException ex) {
			throw new DataAccessException(ex.getMessage() + " (" + sql + ")", ex);
		} catch (Exception ex) {
			throw new DataAccessException(ex.getMessage(), ex);
		}
		return dO;
	}

	/** The rows of the table that meet the criteria. */
	public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
		sq.addSelectColumn(Column.getColumn(tableName, "*"));
		sq.setCriteria(criteria);
		return get(sq);
	}

	/** Adds every row of the data object. */
	public DataObject add(DataObject dO) throws DataAccessException {
		WritableDataObject wdo = writable(dO);
		for (Object t : wdo.getTableNames()) {
			for (java.util.Iterator<?> it = wdo.getRows((String) t); it.hasNext();) {
				Row r = (Row) it.next();
				if (!wdo.getAddedRows().contains(r)) {
					wdo.getAddedRows().add(r);
				}
			}
		}
		return update(wdo);
	}

	/** Writes the rows deleted (slaves first), added (masters first) and updated in the data object. */
	public DataObject update(DataObject dO) throws DataAccessException {
		WritableDataObject wdo = writable(dO);
		try (Connection con = dataSource.getConnection()) {
			con.setAutoCommit(false);
			try {
				List<Row> deleted = sorted(wdo.getDeletedRows());
				Collections.reverse(deleted);
				for (Row r : deleted) {
					delete(con, r);
				}
				for (Row r : sorted(wdo.getAddedRows())) {
					insert(con, r);
				}
				for (Row r : wdo.getUpdatedRows()) {
					update(con, r);
				}
				con.commit();
			} catch (Exception ex) {
				con.rollback();
				throw ex;
			}
		} catch (SQLException ex) {
			throw new DataAccessException(ex.getMessage(), ex);
		} catch (DataAccessException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new DataAccessException(ex.getMessage(), ex);
		}
		wdo.clearOperations();
		return wdo;
	}

	/** Deletes the row (found by its key as last stored). */
	/** Runs the update query; returns the count of rows it changed. */
	public int update(UpdateQuery query) throws DataAccessException {
		List<Object> params = new ArrayList<Object>();
		String sql = RelationalAPI.getInstance().getUpdateSQL(query, params);
		try (Connection con = dataSource.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			bind(ps, params);
			return ps.executeUpdate();
		} catch (SQLException ex) {
			throw new DataAccessException(ex);
		}
	}

	/** Deletes the rows the query picks; answers how many were deleted. */
	public int delete(DeleteQuery query) throws DataAccessException {
		List<Object> params = new ArrayList<Object>();
		String sql = RelationalAPI.getInstance().getDeleteSQL(query, params);
		try (Connection con = dataSource.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			bind(ps, params);
			return ps.executeUpdate();
		} catch (SQLException ex) {
			throw new DataAccessException(ex);
		}
	}

	public void delete(Row row) throws DataAccessException {
		try (Connection con = dataSource.getConnection()) {
			delete(con, row);
		} catch (DataAccessException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new DataAccessException(ex.getMessage(), ex);
		}
	}

	private static WritableDataObject writable(DataObject dO) throws DataAccessException {
		if (!(dO instanceof WritableDataObject)) {
			throw new DataAccessException("Not a data object of this persistence: " + (dO == null ? null : dO.getClass().getName()));
		}
		return (WritableDataObject) dO;
	}

	private static List<Row> sorted(List<Row> rows) throws Exception {
		List<String> tables = new ArrayList<String>();
		for (Row r : rows) {
			if (!tables.contains(r.getTableName())) {
				tables.add(r.getTableName());
			}
		}
		List<Row> l = new ArrayList<Row>();
		for (String t : PersistenceUtil.sortTables(tables)) {
			for (Row r : rows) {
				if (r.getTableName().equals(t)) {
					l.add(r);
				}
			}
		}
		return l;
	}

	private static String key(Row r) {
		StringBuilder sb = new StringBuilder(r.getTableName().toLowerCase());
		for (String c : keyColumns(r)) {
			sb.append('\u0000').append(r.get(c));
		}
		return sb.toString();
	}

	private static List<String> keyColumns(Row r) {
		try {
			TableDefinition td = MetaDataUtil.getTableDefinitionByName(r.getTableName());
			return td != null && td.getPrimaryKey() != null ? td.getPrimaryKey().getColumnList() : r.getColumns();
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			ps.setObject(i + 1, params.get(i));
		}
	}

	private void insert(Connection con, Row r) throws Exception {
		TableDefinition td = MetaDataUtil.getTableDefinitionByName(r.getTableName());
		List<String> cols = new ArrayList<String>();
		List<Object> params = new ArrayList<Object>();
		String generated = null;
		for (Map.Entry<String, Object> e : r.getAsMap().entrySet()) {
			ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(e.getKey());
			if (e.getValue() == null && cd != null && cd.getUniqueValueGeneration() != null) {
				generated = cd.getColumnName();
			} else {
				// every column is written; an unset one takes its defined default
				cols.add(RelationalAPI.quote(e.getKey()));
				params.add(e.getValue() == null && cd != null ? cd.getDefaultValue() : e.getValue());
			}
		}
		String sql = "INSERT INTO " + RelationalAPI.quote(r.getTableName()) + " (" + String.join(", ", cols) + ") VALUES (" + String.join(", ", Collections.nCopies(cols.size(), "?")) + ")";
		try (PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			bind(ps, params);
			ps.executeUpdate();
			if (generated != null) {
				try (ResultSet keys = ps.getGeneratedKeys()) {
					if (keys.next()) {
						r.set(generated, keys.getLong(1));
					}
				}
			}
		} catch (SQLException ex) {
			throw new DataAccessException(ex.getMessage(), ex).setTableName(r.getTableName());
		}
	}

	/** "C1 = ? AND C2 = ?" over the row's key as last stored, with its values added to params. */
	private static String where(Row r, List<Object> params) {
		List<String> terms = new ArrayList<String>();
		for (String c : keyColumns(r)) {
			Object v = r.getOriginalValue(c);
			if (v == null) {
				terms.add(RelationalAPI.quote(c) + " IS NULL");
			} else {
				terms.add(RelationalAPI.quote(c) + " = ?");
				params.add(v);
			}
		}
		return String.join(" AND ", terms);
	}

	private void update(Connection con, Row r) throws Exception {
		List<String> sets = new ArrayList<String>();
		List<Object> params = new ArrayList<Object>();
		List<String> columns = r.getColumns();
		for (Integer i : r.getChangedColumnIndices()) {
			sets.add(RelationalAPI.quote(columns.get(i - 1)) + " = ?");
			params.add(r.get(i));
		}
		if (sets.isEmpty()) {
			return;
		}
		String sql = "UPDATE " + RelationalAPI.quote(r.getTableName()) + " SET " + String.join(", ", sets) + " WHERE " + where(r, params);
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			bind(ps, params);
			ps.executeUpdate();
		} catch (SQLException ex) {
			throw new DataAccessException(ex.getMessage(), ex).setTableName(r.getTableName());
		}
	}

	private void delete(Connection con, Row r) throws Exception {
		List<Object> params = new ArrayList<Object>();
		String sql = "DELETE FROM " + RelationalAPI.quote(r.getTableName()) + " WHERE " + where(r, params);
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			bind(ps, params);
			ps.executeUpdate();
		} catch (SQLException ex) {
			throw new DataAccessException(ex.getMessage(), ex).setTableName(r.getTableName());
		}
	}
}

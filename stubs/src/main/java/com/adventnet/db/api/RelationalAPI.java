// Stand-in for the persistence framework's relational API (com.adventnet.db.api.RelationalAPI): turns a
// select query into the SQL of the MySQL / MariaDB dialect. getSelectSQL writes the values into the
// text (escaped), as its callers run the SQL as it is; getSelectSQL(query, params) puts a "?" for each
// value and hands the values back in order, for a prepared statement. getCreateTableSQL writes the
// table of a table definition; getConnection and getDBAdapter give the database behind the data spaces.
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;

import com.adventnet.ds.DataSourceBean;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RelationalAPI {

	private static final RelationalAPI INSTANCE = new RelationalAPI();
	private static final DBAdapter DB_ADAPTER = new DBAdapter();

	public static RelationalAPI getInstance() {
		return INSTANCE;
	}

	/** A connection to the database of the data spaces (the DataSourceBean stand-in's). */
	public Connection getConnection() throws SQLException {
		return new DataSourceBean().getConnection();
	}

	/** Runs an SQL statement on the connection. */
	public void execute(Connection con, String sql) throws SQLException {
		try (java.sql.Statement st = con.createStatement()) {
			st.execute(sql);
		}
	}

	public DBAdapter getDBAdapter() {
		return DB_ADAPTER;
	}

	public String getSelectSQL(SelectQuery query) {
		return getSelectSQL(query, null);
	}

	/** The SQL of the query; with params given, values are "?" and added to params in order. */
	public String getSelectSQL(SelectQuery query, List<Object> params) {
		StringBuilder sb = new StringBuilder("SELECT ");
		if (query.isDistinct()) {
			sb.append("DISTINCT ");
		}
		List<Column> columns = query.getSelectColumns();
		if (columns.isEmpty()) {
			throw new IllegalArgumentException("No column to select: " + query);
		}
		for (Iterator<Column> it = columns.iterator(); it.hasNext();) {
			column(sb, it.next(), params);
			if (it.hasNext()) {
				sb.append(", ");
			}
		}
		sb.append(" FROM ");
		table(sb, query.getTableList().get(0), params);
		for (Join join : query.getJoins()) {
			sb.append(join.getJoinType() == QueryConstants.LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ");
			table(sb, join.getReferencedTable(), params);
			sb.append(" ON ");
			if (join.getCriteria() != null) {
				criteria(sb, join.getCriteria(), params);
			} else {
				String[] b = join.getBaseTableColumns(), r = join.getReferencedTableColumns();
				for (int i = 0; i < b.length; i++) {
					sb.append(i > 0 ? " AND " : "").append(quote(join.getBaseTableAlias())).append('.').append(quote(b[i])).append(" = ").append(quote(join.getReferencedTableAlias())).append('.').append(quote(r[i]));
				}
			}
		}
		if (query.getCriteria() != null) {
			sb.append(" WHERE ");
			criteria(sb, query.getCriteria(), params);
		}
		if (query.getGroupByClause() != null) {
			sb.append(" GROUP BY ");
			for (Iterator<Column> it = query.getGroupByClause().getGroupByColumns().iterator(); it.hasNext();) {
				column(sb, it.next(), params);
				sb.append(it.hasNext() ? ", " : "");
			}
		}
		List<SortColumn> sorts = query.getSortColumns();
		if (!sorts.isEmpty()) {
			sb.append(" ORDER BY ");
			for (Iterator<SortColumn> it = sorts.iterator(); it.hasNext();) {
				SortColumn sc = it.next();
				column(sb, sc.getColumn(), params);
				sb.append(sc.isAscending() ? " ASC" : " DESC").append(it.hasNext() ? ", " : "");
			}
		}
		Range range = query.getRange();
		if (range != null) {
			sb.append(" LIMIT ").append(range.getNumberOfObjects() > 0 ? range.getNumberOfObjects() : Long.MAX_VALUE).append(" OFFSET ").append(Math.max(range.getStartIndex() - 1, 0));
		}
		return sb.toString();
	}

	/** The UPDATE of the query, its values "?" added to params in order. */
	public String getUpdateSQL(UpdateQuery query, List<Object> params) {
		StringBuilder sb = new StringBuilder("UPDATE ").append(quote(query.getTableName())).append(" SET ");
		for (Iterator<Map.Entry<String, Object>> it = query.getUpdateColumns().entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Object> e = it.next();
			sb.append(quote(e.getKey())).append(" = ?").append(it.hasNext() ? ", " : "");
			params.add(e.getValue());
		}
		if (query.getCriteria() != null) {
			sb.append(" WHERE ");
			criteria(sb, query.getCriteria(), params);
		}
		return sb.toString();
	}

	/** The DELETE of the query, its values "?" added to params in order. */
	public String getDeleteSQL(DeleteQuery query, List<Object> params) {
		StringBuilder sb = new StringBuilder("DELETE FROM ").append(quote(query.getTableName()));
		if (query.getCriteria() != null) {
			sb.append(" WHERE ");
			criteria(sb, query.getCriteria(), params);
		}
		if (query.getLimit() > 0) {
			sb.append(" LIMIT ").append(query.getLimit());
		}
		return sb.toString();
	}

	/** CREATE TABLE IF NOT EXISTS of the table, with its keys; a foreign key deletes the rows referring to a deleted row and follows a changed key. */
	public String getCreateTableSQL(TableDefinition td) {
		List<String> parts = new ArrayList<String>();
		for (ColumnDefinition cd : td.getColumnList()) {
			StringBuilder c = new StringBuilder(quote(cd.getColumnName())).append(' ').append(sqlType(cd));
			c.append(cd.isNullable() ? " NULL" : " NOT NULL");
			if (cd.getUniqueValueGeneration() != null) {
				c.append(" AUTO_INCREMENT");
			} else if (cd.getDefaultValue() != null) {
				StringBuilder d = new StringBuilder();
				value(d, cd.getDefaultValue(), null);
				c.append(" DEFAULT ").append(d);
			}
			parts.add(c.toString());
		}
		if (td.getPrimaryKey() != null) {
			parts.add("PRIMARY KEY (" + quote(td.getPrimaryKey().getColumnList()) + ")");
		}
		for (UniqueKeyDefinition uk : td.getUniqueKeys()) {
			parts.add("UNIQUE KEY " + quote(uk.getName()) + " (" + quote(uk.getColumns()) + ")");
		}
		for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
			List<String> local = new ArrayList<String>(), ref = new ArrayList<String>();
			for (ForeignKeyColumnDefinition c : fk.getForeignKeyColumns()) {
				local.add(c.getLocalColumnDefinition().getColumnName());
				ref.add(c.getReferencedColumnDefinition().getColumnName());
			}
			parts.add("CONSTRAINT " + quote(fk.getName()) + " FOREIGN KEY (" + quote(local) + ") REFERENCES " + quote(fk.getMasterTableName()) + " (" + quote(ref) + ") ON DELETE CASCADE ON UPDATE CASCADE");
		}
		return "CREATE TABLE IF NOT EXISTS " + quote(td.getTableName()) + " (" + String.join(", ", parts) + ")";
	}

	/** A table or column name as MariaDB reads it whatever it is (a reserved word such as KEY). */
	public static String quote(String name) {
		return "*".equals(name) ? name : "`" + name.replace("`", "``") + "`";
	}

	public static String quote(List<String> names) {
		List<String> l = new ArrayList<String>();
		for (String n : names) {
			l.add(quote(n));
		}
		return String.join(", ", l);
	}

	private static String sqlType(ColumnDefinition cd) {
		int n = cd.getMaxLength();
		switch (cd.getSQLType()) {
		case java.sql.Types.INTEGER: return "INT";
		case java.sql.Types.BIGINT: return "BIGINT";
		case java.sql.Types.SMALLINT: case java.sql.Types.TINYINT: return "SMALLINT";
		case java.sql.Types.BOOLEAN: case java.sql.Types.BIT: return "BOOLEAN";
		case java.sql.Types.DOUBLE: return "DOUBLE";
		case java.sql.Types.REAL: case java.sql.Types.FLOAT: return "FLOAT";
		case java.sql.Types.DECIMAL: case java.sql.Types.NUMERIC: return "DECIMAL(" + (n > 0 ? n : 19) + ", 4)";
		case java.sql.Types.CHAR: return "CHAR(" + (n > 0 ? n : 1) + ")";
		case java.sql.Types.DATE: return "DATE";
		case java.sql.Types.TIMESTAMP: return "DATETIME";
		case java.sql.Types.BINARY: case java.sql.Types.VARBINARY: return n > 0 ? "VARBINARY(" + n + ")" : "LONGBLOB";
		case java.sql.Types.BLOB: case java.sql.Types.LONGVARBINARY: return "LONGBLOB";
		default: return n > 0 ? "VARCHAR(" + n + ")" : "TEXT";
		}
	}

	private void table(StringBuilder sb, Table table, List<Object> params) {
		if (table instanceof DerivedTable) {
			sb.append('(').append(getSelectSQL(((DerivedTable) table).getSubQuery(), params)).append(") ").append(quote(table.getTableAlias()));
		} else {
			sb.append(quote(table.getTableName()));
			if (!table.getTableName().equals(table.getTableAlias())) {
				sb.append(' ').append(quote(table.getTableAlias()));
			}
		}
	}

	private void column(StringBuilder sb, Column c, List<Object> params) {
		if (c instanceof Function) {
			Function f = (Function) c;
			sb.append(f.getFunctionName()).append('(');
			Object[] args = f.getFunctionArguments();
			for (int i = 0; i < args.length; i++) {
				sb.append(i > 0 ? ", " : "");
				operand(sb, args[i], params);
			}
			sb.append(')');
			return;
		}
		if (c instanceof Operation) {
			Operation o = (Operation) c;
			sb.append('(');
			operand(sb, o.getLHSArgument(), params);
			sb.append(' ').append(o.getOperation().getOperator()).append(' ');
			operand(sb, o.getRHSArgument(), params);
			sb.append(')');
			return;
		}
		if (c.isDistinct()) {
			sb.append("DISTINCT ");
		}
		if (c.getTableAlias() != null) {
			sb.append(quote(c.getTableAlias())).append('.');
		}
		sb.append(quote(c.getColumnName()));
	}

	private void operand(StringBuilder sb, Object o, List<Object> params) {
		if (o instanceof Column) {
			column(sb, (Column) o, params);
		} else {
			value(sb, o, params);
		}
	}

	private void value(StringBuilder sb, Object v, List<Object> params) {
		if (params != null) {
			sb.append('?');
			params.add(v);
		} else if (v == null) {
			sb.append("NULL");
		} else if (v instanceof Number) {
			sb.append(v);
		} else if (v instanceof Boolean) {
			sb.append(((Boolean) v) ? "TRUE" : "FALSE");
		} else if (v instanceof byte[]) {
			sb.append("X'");
			for (byte b : (byte[]) v) {
				sb.append(String.format("%02x", b));
			}
			sb.append('\'');
		} else {
			sb.append('\'').append(v.toString().replace("\\", "\\\\").replace("'", "''")).append('\'');
		}
	}

	private static List<Object> values(Object value) {
		List<Object> l = new ArrayList<Object>();
		if (value instanceof Collection) {
			l.addAll((Collection<?>) value);
		} else if (value != null && value.getClass().isArray() && !(value instanceof byte[])) {
			for (int i = 0; i < Array.getLength(value); i++) {
				l.add(Array.get(value, i));
			}
		} else {
			l.add(value);
		}
		return l;
	}

	private static String escapeLike(String s) {
		return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}

	private void criteria(StringBuilder sb, Criteria c, List<Object> params) {
		if (c.getOperator() != null) {
			sb.append('(');
			criteria(sb, c.getLeftCriteria(), params);
			sb.append(' ').append(c.getOperator()).append(' ');
			criteria(sb, c.getRightCriteria(), params);
			sb.append(')');
			return;
		}
		// an enum value is compared as its name
		Object v = c.getValue() instanceof Enum ? ((Enum<?>) c.getValue()).name() : c.getValue();
		int op = c.getComparator();
		boolean text = !(v instanceof Column) && (v instanceof String || op == QueryConstants.LIKE || op == QueryConstants.NOT_LIKE || op >= QueryConstants.STARTS_WITH && op <= QueryConstants.NOT_CONTAINS);
		// A case-sensitive text comparison compares binary strings (the columns' collation ignores case).
		boolean binary = text && c.isCaseSensitive();
		sb.append(binary ? "BINARY " : "");
		column(sb, c.getColumn(), params);
		if (v == null && (op == QueryConstants.EQUAL || op == QueryConstants.NOT_EQUAL)) {
			sb.append(op == QueryConstants.EQUAL ? " IS NULL" : " IS NOT NULL");
			return;
		}
		switch (op) {
		case QueryConstants.EQUAL: sb.append(" = "); break;
		case QueryConstants.NOT_EQUAL: sb.append(" <> "); break;
		case QueryConstants.GREATER_THAN: sb.append(" > "); break;
		case QueryConstants.GREATER_EQUAL: sb.append(" >= "); break;
		case QueryConstants.LESS_THAN: sb.append(" < "); break;
		case QueryConstants.LESS_EQUAL: sb.append(" <= "); break;
		case QueryConstants.IN: case QueryConstants.NOT_IN:
			sb.append(op == QueryConstants.IN ? " IN (" : " NOT IN (");
			// an IN of no values matches no row
			sb.append(op == QueryConstants.IN && values(v).isEmpty() ? "NULL" : "");
			for (Iterator<Object> it = values(v).iterator(); it.hasNext();) {
				operand(sb, it.next(), params);
				sb.append(it.hasNext() ? ", " : "");
			}
			sb.append(')');
			return;
		case QueryConstants.BETWEEN: case QueryConstants.NOT_BETWEEN:
			List<Object> range = values(v);
			sb.append(op == QueryConstants.BETWEEN ? " BETWEEN " : " NOT BETWEEN ");
			operand(sb, range.get(0), params);
			sb.append(" AND ");
			operand(sb, range.get(1), params);
			return;
		case QueryConstants.LIKE: case QueryConstants.NOT_LIKE:
			// '*' is the wildcard of a LIKE value, as '%' is
			sb.append(op == QueryConstants.LIKE ? " LIKE " : " NOT LIKE ");
			value(sb, String.valueOf(v).replace('*', '%'), params);
			return;
		default:
			String s = escapeLike(String.valueOf(v));
			String pattern = op == QueryConstants.STARTS_WITH ? s + "%" : op == QueryConstants.ENDS_WITH ? "%" + s : "%" + s + "%";
			sb.append(op == QueryConstants.NOT_CONTAINS ? " NOT LIKE " : " LIKE ");
			value(sb, pattern, params);
			return;
		}
		if (binary) {
			sb.append("BINARY ");
		}
		operand(sb, v, params);
	}
}

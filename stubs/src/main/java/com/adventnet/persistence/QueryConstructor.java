// Stand-in for the persistence framework's query builder (com.adventnet.persistence.QueryConstructor):
// a select query of all columns of the given tables, the first being the base table, each other table
// joined to one before it by a foreign key of the table definitions (a left join for an optional
// table, else an inner join).
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QueryConstructor {

	public static TableDefinition getTableDefinition(String tableName) throws DataAccessException {
		try {
			TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
			if (td == null) {
				throw new DataAccessException("Unknown table " + tableName, -1, tableName);
			}
			return td;
		} catch (DataAccessException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new DataAccessException(ex.getMessage(), ex);
		}
	}

	public static SelectQuery get(List<String> tableNames, Criteria criteria) throws DataAccessException {
		return get(tableNames, Collections.<String>emptyList(), criteria);
	}

	public static SelectQuery get(String tableName, Criteria criteria) throws DataAccessException {
		return get(Collections.singletonList(tableName), criteria);
	}

	/** The tables whose flag is true are optional (left joined). */
	public static SelectQuery get(List<String> tableNames, boolean[] optional, Criteria criteria) throws DataAccessException {
		List<String> optionalTables = new ArrayList<String>();
		for (int i = 0; i < tableNames.size(); i++) {
			if (optional[i]) {
				optionalTables.add(tableNames.get(i));
			}
		}
		return get(tableNames, optionalTables, criteria);
	}

	public static SelectQuery get(List<String> tableNames, List<String> optionalTables, Criteria criteria) throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(Table.getTable(tableNames.get(0)));
		List<String> joined = new ArrayList<String>();
		joined.add(tableNames.get(0));
		List<String> pending = new ArrayList<String>(tableNames.subList(1, tableNames.size()));
		while (!pending.isEmpty()) {
			boolean progress = false;
			for (String t : new ArrayList<String>(pending)) {
				Join join = join(joined, t, optionalTables.contains(t) ? QueryConstants.LEFT_JOIN : QueryConstants.INNER_JOIN);
				if (join != null) {
					sq.addJoin(join);
					joined.add(t);
					pending.remove(t);
					progress = true;
				}
			}
			if (!progress) {
				throw new DataAccessException("No foreign key joins " + pending + " to " + joined);
			}
		}
		for (String t : tableNames) {
			sq.addSelectColumn(Column.getColumn(t, "*"));
		}
		sq.setCriteria(criteria);
		return sq;
	}

	/** The join of the table to one of the joined tables by a foreign key of either, or null. */
	private static Join join(List<String> joined, String table, int joinType) throws DataAccessException {
		TableDefinition td = getTableDefinition(table);
		for (String j : joined) {
			for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
				if (fk.getMasterTableName().equalsIgnoreCase(j)) {
					return new Join(Table.getTable(j), Table.getTable(table), columns(fk, false), columns(fk, true), joinType);
				}
			}
			for (ForeignKeyDefinition fk : getTableDefinition(j).getForeignKeyList()) {
				if (fk.getMasterTableName().equalsIgnoreCase(table)) {
					return new Join(Table.getTable(j), Table.getTable(table), columns(fk, true), columns(fk, false), joinType);
				}
			}
		}
		return null;
	}

	private static String[] columns(ForeignKeyDefinition fk, boolean local) {
		List<String> l = new ArrayList<String>();
		for (ForeignKeyColumnDefinition c : fk.getForeignKeyColumns()) {
			l.add((local ? c.getLocalColumnDefinition() : c.getReferencedColumnDefinition()).getColumnName());
		}
		return l.toArray(new String[0]);
	}
}

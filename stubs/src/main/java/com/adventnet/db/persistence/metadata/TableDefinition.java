// Stand-in for the persistence framework's table definition (com.adventnet.db.persistence.metadata):
// the columns, keys and indexes of a table.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition {

	private String tableName;
	private final List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();
	private PrimaryKeyDefinition primaryKey;
	private final List<UniqueKeyDefinition> uniqueKeys = new ArrayList<UniqueKeyDefinition>();
	private final List<ForeignKeyDefinition> foreignKeys = new ArrayList<ForeignKeyDefinition>();
	private final List<IndexDefinition> indexes = new ArrayList<IndexDefinition>();
	private boolean template;

	public TableDefinition(String tableName) {
		this.tableName = tableName;
	}

	/** A table without a name yet, set up through setTableName and the add methods. */
	public TableDefinition() {
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/** The type name of the column (see ColumnDefinition.getDataType), null for a column the table does not have. */
	public String getColumnType(String columnName) {
		ColumnDefinition cd = getColumnDefinitionByName(columnName);
		return cd == null ? null : cd.getDataType();
	}

	public String getTableName() {
		return tableName;
	}

	public TableDefinition addColumnDefinition(ColumnDefinition cd) {
		cd.setTableName(tableName);
		columns.add(cd);
		return this;
	}

	public List<ColumnDefinition> getColumnList() {
		return columns;
	}

	public List<String> getColumnNames() {
		List<String> names = new ArrayList<String>();
		for (ColumnDefinition cd : columns) {
			names.add(cd.getColumnName());
		}
		return names;
	}

	/** Case-insensitive; null for a column the table does not have. */
	public ColumnDefinition getColumnDefinitionByName(String name) {
		for (ColumnDefinition cd : columns) {
			if (cd.getColumnName().equalsIgnoreCase(name)) {
				return cd;
			}
		}
		return null;
	}

	/** The column's name as the table defines it, for a name in any case. */
	public String getDefinedColumnName(String name) {
		ColumnDefinition cd = getColumnDefinitionByName(name);
		return cd == null ? null : cd.getColumnName();
	}

	public TableDefinition setPrimaryKey(PrimaryKeyDefinition pk) {
		this.primaryKey = pk;
		for (String c : pk.getColumnList()) {
			ColumnDefinition cd = getColumnDefinitionByName(c);
			if (cd != null) {
				cd.setKey(true);
			}
		}
		return this;
	}

	public PrimaryKeyDefinition getPrimaryKey() {
		return primaryKey;
	}

	public TableDefinition addUniqueKey(UniqueKeyDefinition uk) {
		uniqueKeys.add(uk);
		return this;
	}

	public List<UniqueKeyDefinition> getUniqueKeys() {
		return uniqueKeys;
	}

	public UniqueKeyDefinition getUniqueKeyDefinitionByName(String name) {
		for (UniqueKeyDefinition uk : uniqueKeys) {
			if (uk.getName().equalsIgnoreCase(name)) {
				return uk;
			}
		}
		return null;
	}

	public TableDefinition addForeignKey(ForeignKeyDefinition fk) {
		foreignKeys.add(fk);
		return this;
	}

	public List<ForeignKeyDefinition> getForeignKeyList() {
		return foreignKeys;
	}

	public TableDefinition addIndex(IndexDefinition index) {
		indexes.add(index);
		return this;
	}

	public List<IndexDefinition> getIndexes() {
		return indexes;
	}

	public boolean isTemplate() {
		return template;
	}

	public TableDefinition setTemplate(boolean template) {
		this.template = template;
		return this;
	}
}

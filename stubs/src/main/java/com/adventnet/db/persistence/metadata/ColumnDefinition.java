// Stand-in for the persistence framework's column definition (com.adventnet.db.persistence.metadata):
// name, SQL type, maximum length, nullability, default and allowed values of a table's column.
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition {

	private String tableName;
	private String columnName;
	private int sqlType = java.sql.Types.VARCHAR;
	private int maxLength;
	private boolean nullable = true;
	private Object defaultValue;
	private AllowedValues allowedValues;
	private boolean key;
	private UniqueValueGeneration uniqueValueGeneration;

	public ColumnDefinition(String columnName, int sqlType, int maxLength, boolean nullable, Object defaultValue) {
		this.columnName = columnName;
		this.sqlType = sqlType;
		this.maxLength = maxLength;
		this.nullable = nullable;
		this.defaultValue = defaultValue;
	}

	/** An empty, nullable VARCHAR column, set up through the setters. */
	public ColumnDefinition() {
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	/** A type name: CHAR (a string column), INTEGER, BIGINT, BOOLEAN, DOUBLE, FLOAT, DECIMAL, DATE, DATETIME, TIMESTAMP, TIME, BLOB, or any java.sql.Types name. */
	public void setDataType(String dataType) {
		switch (dataType.toUpperCase()) {
		case "CHAR": this.sqlType = java.sql.Types.VARCHAR; break;
		case "DATETIME": this.sqlType = java.sql.Types.TIMESTAMP; break;
		default:
			try {
				this.sqlType = java.sql.Types.class.getField(dataType.toUpperCase()).getInt(null);
			} catch (ReflectiveOperationException ex) {
				throw new IllegalArgumentException("unknown data type " + dataType);
			}
		}
	}

	/** The type name of the column (CHAR for a string column, DATETIME for a timestamp). */
	public String getDataType() {
		switch (sqlType) {
		case java.sql.Types.CHAR: case java.sql.Types.VARCHAR: case java.sql.Types.LONGVARCHAR: case java.sql.Types.CLOB: return "CHAR";
		case java.sql.Types.TIMESTAMP: return "DATETIME";
		case java.sql.Types.INTEGER: return "INTEGER";
		case java.sql.Types.BIGINT: return "BIGINT";
		case java.sql.Types.SMALLINT: case java.sql.Types.TINYINT: return "TINYINT";
		case java.sql.Types.BOOLEAN: case java.sql.Types.BIT: return "BOOLEAN";
		case java.sql.Types.DOUBLE: return "DOUBLE";
		case java.sql.Types.REAL: case java.sql.Types.FLOAT: return "FLOAT";
		case java.sql.Types.DECIMAL: case java.sql.Types.NUMERIC: return "DECIMAL";
		case java.sql.Types.DATE: return "DATE";
		case java.sql.Types.TIME: return "TIME";
		default: return "BLOB";
		}
	}

	/**
	 * The column this one finally refers to through the foreign keys of its table (and of the tables
	 * those refer to), or this column when it refers to none.
	 */
	public ColumnDefinition getRootColumn() {
		TableDefinition td;
		try {
			td = com.adventnet.db.persistence.metadata.util.MetaDataUtil.getTableDefinitionByName(tableName);
		} catch (MetaDataException ex) {
			throw new IllegalStateException(ex);
		}
		if (td != null) {
			for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
				for (ForeignKeyColumnDefinition fkc : fk.getForeignKeyColumns()) {
					if (fkc.getLocalColumnDefinition().getColumnName().equalsIgnoreCase(columnName) && fkc.getReferencedColumnDefinition() != this) {
						return fkc.getReferencedColumnDefinition().getRootColumn();
					}
				}
			}
		}
		return this;
	}

	public String getTableName() {
		return tableName;
	}

	void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	/** A java.sql.Types constant. */
	public int getSQLType() {
		return sqlType;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public boolean isNullable() {
		return nullable;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public AllowedValues getAllowedValues() {
		return allowedValues;
	}

	public ColumnDefinition setAllowedValues(AllowedValues allowedValues) {
		this.allowedValues = allowedValues;
		return this;
	}

	/** How the column's value is generated, or null when it is given. */
	public UniqueValueGeneration getUniqueValueGeneration() {
		return uniqueValueGeneration;
	}

	public ColumnDefinition setUniqueValueGeneration(UniqueValueGeneration uniqueValueGeneration) {
		this.uniqueValueGeneration = uniqueValueGeneration;
		return this;
	}

	/** Part of the primary key. */
	public boolean isKey() {
		return key;
	}

	void setKey(boolean key) {
		this.key = key;
	}
}

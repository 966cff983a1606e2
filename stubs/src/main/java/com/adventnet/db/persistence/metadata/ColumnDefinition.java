// Stand-in for the persistence framework's column definition (com.adventnet.db.persistence.metadata):
// name, SQL type, maximum length, nullability, default and allowed values of a table's column.
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition {

	private String tableName;
	private final String columnName;
	private final int sqlType;
	private final int maxLength;
	private final boolean nullable;
	private final Object defaultValue;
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

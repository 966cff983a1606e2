/*
 * Builds SQL text for SQLiteHandler: a create-table statement from Column definitions, a statement
 * that deletes all rows, and the SQLite type name for each SQLiteDataType.
 */
package com.zoho.nlp.sqlite;

import com.zoho.nlp.sql.Column;

public class SQLiteUtil {

	/**
	 * Returns null for an empty array, or as soon as any column name is null, which throws away
	 * the text built so far. A null array throws.
	 */
	public static String getCreateClause(String table, Column[] columns, Boolean dontCreateIfExists) {
		StringBuilder createClauseBuilder = new StringBuilder("");
		StringBuilder colBuilder = new StringBuilder("");
		
		// Each column adds "'name' type ", then "primary key ", "not null " and "unique " as its
		// flags require. Columns id (BIG_INT_20, primary) and name (TEXT, not null) give "create
		// table t ('id' bigint(20) primary key , 'name' text not null )".
		for(int i = 0; i < columns.length;i++)
		{
			Column column = columns[i];
			String colName = column.getColName();
			SQLiteDataType dataType = SQLiteDataType.valueOf(column.getDataType());
			Boolean isPrimaryKey = column.isPrimaryKey();
			Boolean nullValueAllowed = column.isNullValueAllowed();
			Boolean uniqueValue = column.isValueUnique();
			
			if(colName == null)
			{
				return null;
			}
			
			colBuilder.append("'");
			colBuilder.append(colName);
			colBuilder.append("'");
			colBuilder.append(" ");
			colBuilder.append(getSQLiteDataType(dataType));
			colBuilder.append(" ");
			// The three Boolean flags are unboxed here, so each must be non-null.
			if(isPrimaryKey)
			{
				colBuilder.append(SQLiteConstants.SQLITE_PRIMARY_KEY);
				colBuilder.append(" ");
			}
			if(!nullValueAllowed)
			{
				colBuilder.append(SQLiteConstants.SQLITE_NOT_NULL);
				colBuilder.append(" ");
			}
			if(uniqueValue)
			{
				colBuilder.append(SQLiteConstants.SQLITE_UNIQUE);
				colBuilder.append(" ");
			}
			// Puts ", " after every column except the last.
			if(i != columns.length - 1)
			{
				colBuilder.append(",");
				colBuilder.append(" ");
			}
		}
		// colBuilder is empty only when the array had no columns.
		if(colBuilder.length() > 0)
		{
			createClauseBuilder.append("create table ");
			createClauseBuilder.append(table);
			createClauseBuilder.append(" (");
			createClauseBuilder.append(colBuilder.toString());
			createClauseBuilder.append(")");
			return createClauseBuilder.toString();
		}
		return null;
	}
	
	public static String getTruncateClause(String table)
	{
		return "delete from " + table ;
	}
	
	/**
	 * Each of the six constants has its own case; a null type and the default branch both give
	 * varchar(100).
	 */
	public static String getSQLiteDataType(SQLiteDataType dataType)
	{
		if(dataType != null)
		{
			switch(dataType)
			{
				case VARCHAR_100:
					return SQLiteConstants.SQLITE_DATATYPE_VARCHAR100;
				case TEXT:
					return SQLiteConstants.SQLITE_DATATYPE_TEXT;
				case TINY_INT_1:
					return SQLiteConstants.SQLITE_DATATYPE_TINYINT_1;
				case BIG_INT_20:
					return SQLiteConstants.SQLITE_DATATYPE_BIGINT_20;
				case DOUBLE:
					return SQLiteConstants.SQLITE_DATATYPE_DOUBLE;
				case DATETIME:
					return SQLiteConstants.SQLITE_DATATYPE_DATETIME;
				default:
					return SQLiteConstants.SQLITE_DATATYPE_VARCHAR100;
			}
		}
		return SQLiteConstants.SQLITE_DATATYPE_VARCHAR100;
	}
}

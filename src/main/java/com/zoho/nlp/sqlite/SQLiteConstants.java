/*
 * SQL type names and column constraint keywords that SQLiteUtil splices into create-table text,
 * each followed there by a space.
 */
package com.zoho.nlp.sqlite;

public class SQLiteConstants {
	
	/**
	 * getSQLiteDataType picks one of these strings, with varchar(100) as its fallback.
	 */
	public static final String SQLITE_DATATYPE_VARCHAR100 = "varchar(100)";
	public static final String SQLITE_DATATYPE_TEXT = "text";
	public static final String SQLITE_DATATYPE_TINYINT_1 = "tinyint(1)";
	public static final String SQLITE_DATATYPE_BIGINT_20 = "bigint(20)";
	public static final String SQLITE_DATATYPE_DOUBLE = "double";
	public static final String SQLITE_DATATYPE_DATETIME = "datetime";
	
	public static final String SQLITE_PRIMARY_KEY = "primary key";
	public static final String SQLITE_NOT_NULL = "not null";
	public static final String SQLITE_UNIQUE = "unique";
}

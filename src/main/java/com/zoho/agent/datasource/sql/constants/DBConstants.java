/*
 * Shared constants for the SQL data source: JDBC metadata column names, key-type and pattern keys,
 * the CSV delimiter and quote characters, fetch, batch and timeout limits, and the path of the
 * column-addition config. Because this is an interface, classes that implement it can use these
 * names unqualified.
 */
package com.zoho.agent.datasource.sql.constants;

public interface DBConstants {

	/**
	 * Column labels returned by JDBC DatabaseMetaData result sets: TABLE_CAT holds the catalog,
	 * TABLE_NAME the table.
	 */
	public static final String DEFAULT_DB_COL_NAME = "TABLE_CAT";
	public static final String SQL_TABLE_NAME = "TABLE_NAME";
	public static final String TABLE = "TABLE";
	public static final String COLUMN = "COLUMN";

	public static final String EXPORTEDKEYS = "EXPORTEDKEYS";
	public static final String IMPORTEDKEYS = "IMPORTEDKEYS";
	public static final String PRIMARYKEYS = "PRIMARYKEYS";

	public static final String MAX_FILE_SIZE = "MAX_FILE_SIZE";
	public static final String MAX_COLUMN_COUNT = "MAX_COLUMN_COUNT";
	/**
	 * Field delimiter and quote character for written CSV rows.
	 */
	public static final char CONSTDELIM = ',';
	public static final char CONSTQUOTE = '"';
	public static final int DEFAULT_FETCH_SIZE = 1000;
	public static final long QUERY_TIME_OUT = 60000;
	public static final long FILE_WRITE_TIME_OUT = 60000;
	public static final int MAX_BATCH_SIZE = 1000000;

	public static final String SCHEMAPATTERN = "SCHEMAPATTERN";
	public static final String TABLENAMEPATTERN = "TABLENAMEPATTERN";
	public static final String COLUMNNAMEPATTERN = "COLUMNNAMEPATTERN";
	public static final String CATALOG = "CATALOG";

	/**
	 * Per-table columns added to every uploaded row (read by PreCSVTransform); none when absent.
	 */
	public static final String COLUMN_ADDITION_CONFIG_FILE = "." + java.io.File.separator + "conf" + java.io.File.separator + "columnaddition.json";

}

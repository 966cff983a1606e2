/*
 * Names SQLite column type strings and groups ColumnType values into date, numeric, double and two
 * text groups. Each group is given both as an array and as a Set for membership tests.
 */
package com.zoho.nlp.raz.insights.sql.sqlite;

import com.zoho.nlp.matchfinder.dbmeta.ColumnType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SQLiteHandlerConstants {
	
	public static final String SQLITE_DATATYPE_NUMERIC = "NUMERIC";
    public static final String SQLITE_DATATYPE_REAL = "REAL";
    public static final String SQLITE_DATATYPE_BLOB = "BLOB";
    public static final String SQLITE_DATATYPE_VARCHAR100 = "VARCHAR(100)";
    public static final String SQLITE_DATATYPE_VARCHAR250 = "VARCHAR(250)";
    public static final String SQLITE_DATATYPE_DOUBLE = "DOUBLE";
    
    /**
     * The five groups share no ColumnType, so any type falls in at most one of them.
     */
    public static final ColumnType[] DATE_COLUMNTYPES = { ColumnType.DATE };
    public static final ColumnType[] NUMERIC_COLUMNTYPES = { ColumnType.NUMBER, ColumnType.POSITIVE_NUMBER };
    public static final ColumnType[] DOUBLE_COLUMNTYPES = { ColumnType.CURRENCY, ColumnType.DECIMAL_NUMBER, ColumnType.PERCENT };
    public static final ColumnType[] VARCHAR100_COLUMNTYPES = { ColumnType.EMAIL, ColumnType.ENUM, ColumnType.GEO, ColumnType.ORG, ColumnType.PERSON, ColumnType.PLAIN, ColumnType.URL };
    public static final ColumnType[] VARCHAR250_COLUMNTYPES = { ColumnType.MULTI_LINE };
    
    /**
     * Each set copies its array when the class loads, so later writes to the public arrays do not
     * change the sets.
     */
    public static final Set<ColumnType> DATE_COLUMNTYPES_SET = new HashSet<>(
        Arrays.asList(DATE_COLUMNTYPES));
    public static final Set<ColumnType> NUMERIC_COLUMNTYPES_SET = new HashSet<>(
        Arrays.asList(NUMERIC_COLUMNTYPES));
    public static final Set<ColumnType> DOUBLE_COLUMNTYPES_SET = new HashSet<>(
        Arrays.asList(DOUBLE_COLUMNTYPES));
    public static final Set<ColumnType> VARCHAR100_COLUMNTYPES_SET = new HashSet<>(
        Arrays.asList(VARCHAR100_COLUMNTYPES));
    public static final Set<ColumnType> VARCHAR250_COLUMNTYPES_SET = new HashSet<>(
        Arrays.asList(VARCHAR250_COLUMNTYPES));
}

/*
 * Maps a java.sql.Types code to the matchfinder ColumnType, folding JDBC types into plain,
 * whole-number, decimal, date and boolean kinds.
 */
package com.zoho.nlp.raz.remotedb;

import java.sql.Types;

import com.zoho.nlp.matchfinder.dbmeta.ColumnType;

public class RAZMySQLUtil {

	public static ColumnType getColumnType(int columnType) {
		switch (columnType) { 
		case Types.BOOLEAN : return ColumnType.BOOLEAN;
		case Types.CHAR : return ColumnType.PLAIN;
		case Types.DATE : return ColumnType.DATE;
		case Types.DECIMAL : return ColumnType.DECIMAL_NUMBER;
		case Types.NUMERIC : return ColumnType.NUMBER;
		case Types.TIME : return ColumnType.DATE;
		case Types.TIMESTAMP : return ColumnType.DATE;
		case Types.VARCHAR : return ColumnType.PLAIN;
		
		case Types.INTEGER : return ColumnType.NUMBER;
		case Types.FLOAT : return ColumnType.DECIMAL_NUMBER;
		case Types.DOUBLE : return ColumnType.DECIMAL_NUMBER; 
		case Types.BIGINT : return ColumnType.NUMBER;
		case Types.TINYINT : return ColumnType.NUMBER;
		}
		// Any code without a case, such as Types.SMALLINT or Types.BLOB, falls through to plain
		// text.
		return ColumnType.PLAIN;
	}

}

package com.zoho.nlp.raz.demo;

import com.zoho.nlp.matchfinder.dbmeta.ColumnType;

/**
 * A column of a demo table: its name, its type and, for a date column, the pattern of its values
 * in the data file.
 */
public class ColumnProp {

	private final String colName;
	private final ColumnType colType;
	/**
	 * The constructor does not set this, so it stays null until setDateFormat is called.
	 */
	private String dateFormat;

	public ColumnProp(String colName, ColumnType colType) {
		this.colName = colName;
		this.colType = colType;
	}

	public String getColName() {
		return colName;
	}

	public ColumnType getColType() {
		return colType;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}
}

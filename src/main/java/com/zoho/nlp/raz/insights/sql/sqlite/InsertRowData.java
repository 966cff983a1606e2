/*
 * Holds the cell values of one row to insert, keyed by Column; the no-argument constructor uses a
 * LinkedHashMap, so values come back in the order they were added.
 */
package com.zoho.nlp.raz.insights.sql.sqlite;

import com.zoho.nlp.sql.Column;

import java.util.LinkedHashMap;
import java.util.Map;

public class InsertRowData {
	private String tblName;
	private Map<Column, String> colNameVSVal ;
	public InsertRowData() {
		colNameVSVal = new LinkedHashMap<>();
	}
	public InsertRowData(Map<Column, String> colNameVSVal) {
		this.colNameVSVal = colNameVSVal;
	}
	
	/**
	 * Adding the same column again replaces its value but keeps its first position.
	 */
	public void addData(Column column,String cellValue) {
		colNameVSVal.put(column, cellValue);
	}
	public String getValue(Column colName) {
		return colNameVSVal.get(colName);
	}
	public Map<Column,String> getValueMap(){
		return this.colNameVSVal;
	}
}

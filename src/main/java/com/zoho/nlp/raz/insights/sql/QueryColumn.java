/*
 * Pairs one InsightColumn with the SQLFunction applied to it in a query. Table, column name, data
 * type, function and column type all come from the wrapped column, and a display name joins table,
 * column and function.
 */
package com.zoho.nlp.raz.insights.sql;

import com.zoho.nlp.function.Function;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.raz.insights.InsightColumn;
import com.zoho.nlp.raz.insights.SQLUtil;
import com.zoho.nlp.raz.insights.sql.sqlite.SQLFunction;

/*
 * Represent the column used in query and also contains 
 * column function used in query
 */
public class QueryColumn {
	private InsightColumn insightColumn;
	private SQLFunction sqlFunction;
	
	public QueryColumn( InsightColumn column , SQLFunction sqlFunction) {
		this.insightColumn = column;
		this.sqlFunction = sqlFunction;
	}
	
	public SQLFunction getSQLFunction() {
		return this.sqlFunction;
	}
	
	/**
	 * Joins the table name, column name and SQLUtil's function string with underscores, so table
	 * orders and column amount give orders_amount_ followed by that string. QueryRowData keys
	 * cells by this name, so two columns that share all three parts collide.
	 */
	public String getDispColName() {
		String tblName = insightColumn.getTblName();
		String colName = insightColumn.getColName();
		String function = SQLUtil.getFunStr(sqlFunction);
		
		return tblName + "_" + colName + "_" + function;
	}

	public String getTblName() {
		return insightColumn.getTblName();
	}
	
	public String getColName() {
		return insightColumn.getColName();
	}
	
	public int getSQLDataType() {
		return insightColumn.getDataType();
	}
	public Function getFunction() {
		return insightColumn.getFunction();
	}
	public ColumnType getColumnType(){
		return insightColumn.getColumnType();
	}
	
	public InsightColumn getInsightCol() {
		return this.insightColumn;
	}
}

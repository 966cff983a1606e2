/*
 * A Column that also carries an aggregate function and a column type, and matches another only
 * when table name, column name, type and function all agree. equals and hashCode must stay in
 * step: hashCode mixes only the function and the type, which equal columns always share.
 */
package com.zoho.nlp.raz.insights;

import com.zoho.nlp.function.Function;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.sql.Column;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InsightColumn extends Column
{

	private Function function;
	private ColumnType columnType;

	private static final Logger LOGGER = Logger.getLogger(InsightColumn.class.getName());

	public InsightColumn(String tblName, String colName, int dataType, ColumnType columnType, Function function)
	{
		super(tblName, colName, dataType);
		this.function = function;
		this.columnType = columnType;
	}

	public Function getFunction()
	{
		return function;
	}

	public ColumnType getColumnType()
	{
		return columnType;
	}

	@Override
	public boolean equals(Object obj)
	{
		try
		{
			if(obj!=null && obj instanceof InsightColumn)
			{
				InsightColumn targetCol = (InsightColumn) obj;
				Function	  targetFun	= targetCol.getFunction();
				ColumnType	  columnType = targetCol.getColumnType();
				String targetColName = targetCol.getColName();
				String targetTblName = targetCol.getTblName();

				// Type and function are compared by reference; a null table or column name on the
				// argument throws here and is logged, giving false.
				return targetTblName.equals(tblName) && targetColName.equals(colName) && columnType==this.columnType  && targetFun==function ;

			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occured", e);
		}
		return Boolean.FALSE;
	}
	@Override
	public int hashCode()
	{
		int hash = 3;
		// Objects.hashCode maps a null function or type to 0, so null fields still hash.
		hash = 97 * hash + Objects.hashCode(this.function);
		hash = 97 * hash + Objects.hashCode(this.columnType);
		return hash;
	}
}

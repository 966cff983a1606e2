/*
 * Holds what a column reference needs besides its name: metadata, the text spans where the column
 * and its function were found, and one untyped extra property. Subclasses store the name, table,
 * function, type and formula flag themselves and implement the abstract accessors. isTableAlone
 * reads the shared metadata.
 */
package com.zoho.nlp.raz.dataholder;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.function.Function;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;

import opennlp.tools.util.Span;

public abstract class Column 
{
	
	/**
	 * Assigned by the subclasses' setMetaDataInformation; stays null until that is called.
	 */
	protected MetaDataInfo columnDetails;
	
    protected Span columnSpan;
	protected Span columnFunctionSpan;
	protected Object nlpColumnMiscProp;
	
		
	public abstract void setMetaDataInformation(MetaDataInfo columnDetails);
	
	public abstract void setColumnName(String columnName);
	
	public abstract void setFunction(Function function);
	
	public abstract void setTableName(String tableName);
	
	public abstract void setColumnType(ColumnType type);
	
	public abstract void setFormulaColumnStatus(Boolean isFormulaColumn);
	
	public abstract String getColumnName();
	
	public abstract Function getFunction();

	public abstract String getTableName();
	
	public abstract Boolean isFormulaColumn();
	
	public abstract ColumnType getColumnType();
	
	public abstract MetaDataInfo getMetaDataInformation();
	
	
	public void setColumnSpan(Span columnSpan)
	{
		this.columnSpan = columnSpan;
	}
	
	
	public void setColumnFunctionSpan(Span columnFunctionSpan)
	{
		this.columnFunctionSpan = columnFunctionSpan;
	}
	
	public void setNLPColumnMiscProp(Object nlpColumnMiscProp) 
	{
		this.nlpColumnMiscProp = nlpColumnMiscProp;
	}
	
	
	public Span getColumnSpan()
	{
		return columnSpan;
	}

	
	public Span getColumnFunctionSpan()
	{
		return columnFunctionSpan;
	}
  
	public Object getNLPColumnMiscProp()
	{
		return this.nlpColumnMiscProp;
	}
	
	
	/**
	 * Returns null rather than false when no metadata is set, so unboxing the result to boolean
	 * without a check throws NullPointerException.
	 */
	public Boolean isTableAlone()
	{
		if(columnDetails != null)
		{
			return columnDetails.isTableAlone();
		}
		
		return null;
	}
}

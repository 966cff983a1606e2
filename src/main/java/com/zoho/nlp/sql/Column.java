/*
 * Describes one table column: the table and column names, an integer type code that is read
 * through SQLiteDataType, and primary key, nullable and unique flags that SQLiteUtil turns into
 * create-table constraints. The constructor starts a column as not primary, nullable and not
 * unique, and the setters change those flags afterwards.
 */
package com.zoho.nlp.sql;

import java.util.logging.Logger;

/**
 * Keeps Object's equals and hashCode, so when Column objects are keys in a Map<Column, String>
 * such as the one insertRow reads, two objects with the same names count as separate keys.
 */
public class Column implements Cloneable {
	private static final Logger LOGGER = Logger.getLogger(Column.class.getName());  
	
	protected String tblName;
	protected String colName;
	/**
	 * Code passed to SQLiteDataType.valueOf; the declared constants use 0 to 5.
	 */
	protected int dataType;
	/**
	 * getCreateClause unboxes these flags, so a setter given null makes that call throw.
	 */
	protected Boolean isPrimaryKey;
	protected Boolean nullValueAllowed;
	protected Boolean valueUnique;
	
	public Column(String tblName,String colName,int dataType)
	{
		this.tblName = tblName;
		this.colName = colName;
		this.dataType = dataType;
		this.isPrimaryKey = false;
		this.nullValueAllowed = true;
		this.valueUnique = false;
	}
	
	public void setPrimaryKey(Boolean isPrimaryKey)
	{
		this.isPrimaryKey = isPrimaryKey;
	}
	
	public void setNullValue(Boolean nullValueAllowed)
	{
		this.nullValueAllowed = nullValueAllowed;
	}
	
	public void setUnique(Boolean valueUnique)
	{
		this.valueUnique = valueUnique;
	}
	
	public String getTblName() {
		return tblName;
	}
	
	public String getColName() {
		return colName;
	}

	public int getDataType() {
		return dataType;
	}
	
	public Boolean isPrimaryKey()
	{
		return isPrimaryKey;
	}
	
	public Boolean isNullValueAllowed()
	{
		return nullValueAllowed;
	}
	
	public Boolean isValueUnique()
	{
		return valueUnique;
	}
 

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The copy keeps the table name, column name and type, and the primary key, null and
		// unique flags.
		Column copy = new Column(this.tblName,this.colName,this.dataType);
		copy.setPrimaryKey(this.isPrimaryKey);
		copy.setNullValue(this.nullValueAllowed);
		copy.setUnique(this.valueUnique);
		return copy;
	}
	
	/**
	 * Leaves out the type and the flags.
	 */
	@Override
	public String toString()
	{
		return "Table: "+this.tblName+" "+"Column: "+this.colName;
	}
}

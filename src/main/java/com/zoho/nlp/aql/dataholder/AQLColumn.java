/*
 * Holds one column of an AQL query: its IDHolder, display name, function, column type and
 * category, plus number and date formatting settings that the constructor fixes to defaults.
 */
package com.zoho.nlp.aql.dataholder;

import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;

public abstract class AQLColumn {


	private final IDHolder columnID;
	private final String function;
	private final Boolean caseInSensitive;
	private final String dispCol;
	private final ColumnType colType;
	private final Double rangeInterval;
    private final String thousandSeperator;
    private final int decimalPoints;
    private final Boolean signEnabled;
    private String prefix;
    private String dateFormat;
	private AQLColumnCategory aqlColumnCategory;

		
	/**
	 * Defaults set here: case sensitive, no range interval, "," as thousand separator, 2 decimal
	 * points, sign off, empty prefix and date format "YYYY-MM-dd"; of these only prefix and
	 * dateFormat can change later, through their setters.
	 */
	public AQLColumn(IDHolder columnID, String dispCol,String function,ColumnType colType,
			AQLColumnCategory aqlColumnCategory) {

		this.columnID = columnID;
		this.function = function;
		this.caseInSensitive = false;
		this.dispCol = dispCol;
		this.colType = colType;
		this.rangeInterval = null;		
		this.thousandSeperator=",";
		this.decimalPoints=2;
		this.signEnabled=false;
		this.prefix="";
		this.aqlColumnCategory=aqlColumnCategory;
		this.dateFormat="YYYY-MM-dd";
		
	}
	public void setDateFormat(String dateFormat){
		this.dateFormat = dateFormat;
	}

	public IDHolder getColumnID() {
		return columnID;
	}
	public String getColName() {		
		return dispCol;
	}
	public String getFunction() {
		return function;
	}
	
	/**
	 * Returns a Boolean that is always false for objects built by the constructor above; callers
	 * unboxing it to boolean rely on it being non-null.
	 */
	public Boolean isCaseInSensitive() {
		return caseInSensitive;
	}
	
	public Double getRangeInterval() {
		return rangeInterval;
	}
	
	public ColumnType getColumnType() {
		return colType;
	}
	
	public String getThousandSeperator() {
		return thousandSeperator;
	}
	
	public int getDecimalPoints() {
		return decimalPoints;
	}
	
	public Boolean getSignEnabled() {
		return signEnabled;
	}
	
	public String getPrefix() {
		return prefix;
	}
	
	public void setPrefix(final String prefix) {
		this.prefix = prefix;
	}
	
	public AQLColumnCategory getAqlColumnCategory() {
		return aqlColumnCategory;
	}
	public String getDateFormat(){
		return dateFormat;
	}
	

}

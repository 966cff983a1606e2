/*
 * A filter column of an AQL query, adding a filter type, the values to match and whether those
 * values are included or excluded.
 */
package com.zoho.nlp.aql.dataholder;

import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;

import org.json.JSONArray;

public class AQLFilterColumn extends AQLColumn {
	
    private int filterType;
	private Boolean filterIncluded;
	/**
	 * Starts as an empty array; setFilterValues can replace it with any array, including null.
	 */
	private JSONArray filterValues=new JSONArray();
	

	public AQLFilterColumn(IDHolder columnID, String dispCol,String function, ColumnType columnType,
			AQLColumnCategory aqlColumnCategory, int filterType, Boolean filterIncluded) {		
		
		super(columnID, dispCol, function, columnType,aqlColumnCategory);
		
		this.filterType = filterType;		
		this.filterIncluded = filterIncluded;
		
	}
	
	public void setFilterValues(JSONArray filterValues){
		this.filterValues=filterValues;	
	}
	
	public  int getFilterType(){
		return this.filterType;
	}
	/**
	 * AQLEngine negates this value to get the filter mode, so it must be non-null there, and true
	 * gives filter mode false.
	 */
	public  Boolean areFilterValsIncluded(){
		return this.filterIncluded;
	}
	
	public JSONArray getFilterValues(){		
		return this.filterValues;
	}
	
	public void setFilterType(int filterType){
		this.filterType=filterType;
	}
	
	public void setFilterIncluded(Boolean filterIncluded){
		this.filterIncluded=filterIncluded;
	}

	
}

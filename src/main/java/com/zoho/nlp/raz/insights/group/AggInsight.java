/*
 * Holds an aggregate column, the columns it is grouped by and the SQL function to apply. All three
 * are set once in the constructor and only read back, since there are no setters.
 */
package com.zoho.nlp.raz.insights.group;

import com.zoho.nlp.raz.insights.sql.sqlite.SQLFunction;
import com.zoho.nlp.sql.Column;

import java.util.Arrays;

public class AggInsight {
	private Column aggCol;
	private Column[] groupByCols;
	private SQLFunction function;
	
	public AggInsight(Column aggCol,Column[] groupByCols,SQLFunction function)
	{
		this.aggCol = aggCol;
		this.groupByCols = groupByCols; 
		this.function = function;
	}

	public Column getAggCol() {
		return aggCol;
	}

	/**
	 * Returns the same array passed to the constructor, so changes made through it show up in this
	 * object.
	 */
	public Column[] getGroupByCols() {
		return groupByCols;
	}

	public SQLFunction getFunction() {
		return function;
	}
	
	@Override
	public String toString()
	{
		// Arrays.asList needs a non-null groupByCols array, so toString throws
		// NullPointerException when the grouping array is null.
		return "AggCol: "+aggCol+" GroupByCols:"+Arrays.asList(groupByCols)+" Function:"+function;
	}
}

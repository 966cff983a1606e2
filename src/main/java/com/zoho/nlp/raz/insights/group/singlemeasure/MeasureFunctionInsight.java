/*
 * Collects, for one group-by column, the result of each SQL function. Each result is the aggregate
 * value paired with the group-by values it belongs to. Results are added one function at a time
 * and looked up by function.
 */
package com.zoho.nlp.raz.insights.group.singlemeasure;

import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.raz.insights.sql.sqlite.SQLFunction;
import com.zoho.nlp.sql.Column;

import java.util.HashMap;
import java.util.Map;

public class MeasureFunctionInsight {
	
	private Column groupByCol;
	/**
	 * Holds one entry per function; each pair stores the group-by values first and the aggregate
	 * value second.
	 */
	private Map<SQLFunction,Pair<String[],String>> functionVSVal = new HashMap<>();

	public void setGroupByCol(Column groupByCol)
	{
		this.groupByCol = groupByCol;
	}
	/**
	 * The arguments give the aggregate before the group-by values, the reverse of the pair's
	 * order. A second call with the same function replaces the earlier pair.
	 */
	public void setFunctionVal(SQLFunction function, String aggValue, String[] groupByValues)
	{
		Pair<String[],String> value = new Pair<String[],String>(groupByValues, aggValue);
		functionVSVal.put(function, value);
	}
	public Column getGroupByCol()
	{
		return groupByCol;
	}
	/**
	 * Returns the live map, not a copy, so changes made through it affect this object.
	 */
	public Map<SQLFunction,Pair<String[],String>> getFunctionVSVal()
	{
		return functionVSVal;
	}
	public Pair<String[],String> getVal(SQLFunction function)
	{
		// Returns null for a function that has never been set.
		return functionVSVal.get(function);
	}
}

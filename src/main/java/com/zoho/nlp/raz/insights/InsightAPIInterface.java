/*
 * Declares the data-access operations insights rely on: grouped query data with a condition
 * column, sorting and dimension and measure filters; the most common values of a column; and
 * minimum and maximum queries over given dimensions.
 */
package com.zoho.nlp.raz.insights;

import com.zoho.nlp.raz.insights.sql.QueryColumn;
import com.zoho.nlp.sqlite.Sort;

import java.util.Map;
import java.util.Set;

public interface InsightAPIInterface {
	
	public QueryData getQueryData(QueryColumn[] dimensions, QueryColumn[] measures,
			QueryColumn conditionColumn, Sort sort, FilterColumn[] dimensionFilters, FilterColumn[] measureFilters);
	
	public Map<Integer, Set<String>> getMostCommonValue(InsightColumn column);
	
	public QueryData getMinValue(QueryColumn[] dimensions, QueryColumn conditionColumn);
	
	public QueryData getMaxValue(QueryColumn[] dimensions, QueryColumn conditionColumn);

}

/*
 * Collects filter values for one insight column together with an optional SQL function, and builds
 * the column's display name with that function applied.
 */
package com.zoho.nlp.raz.insights;

import com.zoho.nlp.raz.insights.sql.sqlite.SQLFunction;

import java.util.ArrayList;
import java.util.List;

public class FilterColumn<T> {

	private InsightColumn insightColumn;
	private List<T> filterData;
	private SQLFunction sqlFunction;

	public FilterColumn(InsightColumn insightColumn, SQLFunction sqlFunction) {
		this.insightColumn = insightColumn;
		this.sqlFunction = sqlFunction;
		this.filterData = new ArrayList<>();
	}

	public void addFilterData(T data) {
		filterData.add(data);
	}

	/**
	 * Returns the list itself, so additions made through it reach this filter.
	 */
	public List<T> getFilterData() {
		return filterData;
	}

	public InsightColumn getInsightColumn() {
		return insightColumn;
	}

	/**
	 * With no function or ACTUAL, the bare column name is shown; any other function wraps the name
	 * as the SQLUtil function string followed by the name in parentheses.
	 */
	public String getDispColName() {
		if (sqlFunction != null && (sqlFunction != SQLFunction.ACTUAL)) {
			String function = SQLUtil.getFunStr(sqlFunction);
			return function + "(" + insightColumn.getColName() + ")";
		} else {
			return insightColumn.getColName();
		}

	}
}

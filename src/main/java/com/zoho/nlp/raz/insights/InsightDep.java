/*
 * Holds the inputs for generating insights on one measure: a fixed data column, plus a group-by
 * column, filter columns and three insight values, each set later through its setter. Any of those
 * left unset reads back as null.
 */
package com.zoho.nlp.raz.insights;

/**
 * This class contains all the details required to generate insights
 */

public class InsightDep
{
	/**
	 * Final: the data column is fixed at construction, while every other field can be replaced.
	 */
	private final InsightDataColumn insightDataColumn;
	private InsightGroupByColumn insightGroupByColumn;
	private InsightFilterColumn[] insightFilterColumnArr;
	private InsightValue primaryInsight;
	private InsightValue secondaryInsight;
	private InsightValue ternaryInsight;

	public InsightDep(InsightDataColumn insightDataColumn)
	{
		this.insightDataColumn = insightDataColumn;
	}
	public void setInsightGroupByColumn(InsightGroupByColumn insightGroupByColumn)
	{
		this.insightGroupByColumn = insightGroupByColumn;
	}
	public void setInsightFilterColumns(InsightFilterColumn[] insightFilterColumnArr)
	{
		this.insightFilterColumnArr = insightFilterColumnArr;
	}
	public void setPrimaryValue(InsightValue primaryValue)
	{
		this.primaryInsight = primaryValue;
	}
	public void setSecondaryValue(InsightValue secondaryValue)
	{
		this.secondaryInsight = secondaryValue;
	}
	public void setTernaryValue(InsightValue ternaryValue)
	{
		this.ternaryInsight = ternaryValue;
	}

	public InsightDataColumn getInsightDataColumn()
	{
		return insightDataColumn;
	}

	public InsightGroupByColumn getInsightGroupByColumn()
	{
		return insightGroupByColumn;
	}
	/**
	 * These getters return whatever the matching setter last stored, with no copy.
	 */
	public InsightValue getPrimaryInsightValue(){return primaryInsight;}
	public InsightValue getSecondaryValue(){return secondaryInsight;}
	public InsightValue getTernaryValue(){return ternaryInsight;}


}

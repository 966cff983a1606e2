package com.zoho.nlp.raz.narration.dataHolder;

import com.zoho.nlp.raz.dataholder.Criteria;

public class CriteriaChartInfoHolder extends Criteria implements ColumnChartInfoHolder {
	
	//Used for chart engine to improve the column narration
	
	public CriteriaChartInfoHolder(Criteria criteria) {
		// Adds no state; it only tags a copied Criteria as chart column info.
		super(criteria);
	}
	
	
}

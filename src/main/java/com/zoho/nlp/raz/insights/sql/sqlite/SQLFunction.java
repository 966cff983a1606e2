package com.zoho.nlp.raz.insights.sql.sqlite;

/*
 * defines the available sql functions
 * 	
 * DISTINCT_COUNT --> distinct count
 * COUNT -->  count
 * SUM --> sum
 * AVG --> average
 * MIN --> minimum
 * MAX --> maximum
 * ACTUAL --> returns the column as such, which is used in case of projection
 */

public enum SQLFunction {
	
	/**
	 * ACTUAL applies no aggregate and is used for projected columns.
	 */
	DISTINCT_COUNT, COUNT,SUM,AVG,MIN,MAX,ACTUAL
}

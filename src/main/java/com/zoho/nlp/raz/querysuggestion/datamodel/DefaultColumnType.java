package com.zoho.nlp.raz.querysuggestion.datamodel;

/**
 * The part of the suggested query a chosen column is recorded under.
 */
public enum DefaultColumnType {
	/**
	 * One type per chosen column. Criteria are not split into measure and dimension criteria.
	 */
	MEASURE, DIMENSION, CRITERIA
}

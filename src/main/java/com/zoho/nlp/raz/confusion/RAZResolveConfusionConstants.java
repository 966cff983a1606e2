/*
 * Holds the tag names and connector word lists that the confusion-resolution code compares
 * against. These are the generic column type, the compound tags that join two tags found at the
 * same start, and the words that can sit just before a criteria-confusing tag.
 */
package com.zoho.nlp.raz.confusion;

import java.util.Arrays;
import java.util.HashSet;

public class RAZResolveConfusionConstants {
  
	//types
	public static final String TYPE_COLUMN = "column";
	
	//confusing types
	public static final String CONFUSING_TYPE_MEASURE_FUNCTION = "measure_function";
	public static final String CONFUSING_TYPE_DIMENSION_FUNCTION = "dimension_function";
	public static final String CONFUSING_TYPE_CK_FUNCTION = "criteriaKey_function";
	
	public static final String CONFUSING_TYPE_MEASURE_CRITERIA = "measure_criteria";
	public static final String CONFUSING_TYPE_DIMENSION_CRITERIA = "dimension_criteria";
	public static final String CONFUSING_TYPE_CK_CRITERIA = "criteriaKey_criteria";
	/**
	 * Used when one span start carries measure, dimension and criteria at once.
	 */
	public static final String CONFUSING_TYPE_MEASURE_DIMENSION_CRITERIA = "measure_dimension_criteria";
	
	public static final String CONFUSING_TYPE_MEASURE_DATEFUNCTION = "measure_datefunction";
	public static final String CONFUSING_TYPE_DIMENSION_DATEFUNCTION = "dimension_datefunction";
	public static final String CONFUSING_TYPE_CK_DATEFUNCTION = "criteriaKey_datefunction";
	public static final String CONFUSING_TYPE_MEASURE_DIMENSION = "measure_dimension";
	
	/**
	 * A criteria-confusing tag that follows one of these words resolves to criteria. Lookups are
	 * exact and case-sensitive.
	 */
	public static final HashSet<String> CRITERIA_CONNECTORS_ARR = new HashSet<>(Arrays.asList("in", "for", "on", "is", "at"));
	/**
	 * A criteria-confusing tag that follows one of these words resolves to its column type
	 * instead.
	 */
	public static final HashSet<String> COLUMN_CONNECTOR_ARRAY = new HashSet<>(Arrays.asList("across", "by", "wise", "where", "vs", "from"));
}

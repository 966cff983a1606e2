/*
 * Caps how many columns of each kind one suggestion lists: five each for misc, dimensions,
 * measures and string criteria keys, and three each for date and numeric criteria keys.
 */
package com.zoho.nlp.raz.autosuggestion.suggester.column;

/**
 * Most columns of each kind that one suggestion lists.
 */
public class AssociatedColumnDetailsConstants {

	public static final Integer MAX_MISC = 5;
	public static final Integer MAX_TOTAL_DIMENSIONS = 5;
	public static final Integer MAX_TOTAL_MEASURES = 5;
	public static final Integer MAX_TOTAL_STRINGCRITERIAKEYS = 5;
	public static final Integer MAX_TOTAL_DATECRITERIAKEYS = 3;
	public static final Integer MAX_TOTAL_NUMERICCRITERIAKEYS = 3;
}

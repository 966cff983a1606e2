/*
 * Holds fixed match scores from 0.25 to 1.0, and three contribution weights, for rating how query
 * or dictionary text matched table and column metadata. The class has only constants and no
 * behaviour, so changing a value shifts every score built from it.
 */
package com.zoho.nlp.matchfinder.dbmeta;

public class DBMetaConstants {

	/**
	 * Query forms score actual 1.0, stemmed 0.8, actual split 0.75 and stemmed split 0.6. Stemming
	 * alone costs 0.2, splitting alone costs 0.25, and both together cost 0.4.
	 */
	public static final double QUERY_CATEGORY_ACTUAL = 1.0;
	public static final double QUERY_CATEGORY_STEMMED = 0.8;
	public static final double QUERY_CATEGORY_ACTUAL_SPLITTED = 0.75;
	public static final double QUERY_CATEGORY_STEMMED_SPLITTED = 0.6;
	
	/**
	 * Each dictionary match kind scores 1.0 in order and 0.95 unordered, a fixed 0.05 drop.
	 */
	public static final double DICT_META_PROBABILITY_DIRECT_COLUMN = 1.0;
	public static final double DICT_PROBABILITY_DIRECT_COLUMN_UNORDERED = 0.95;
	public static final double DICT_META_PROBABILITY_DIRECT_TABLE = 1.0;
	public static final double DICT_PROBABILITY_DIRECT_TABLE_UNORDERED = 0.95;
	public static final double DICT_META_PROBABILITY_DIRECT_TABLE_COLUMN = 1.0;
	public static final double DICT_PROBABILITY_DIRECT_TABLE_COLUMN_UNORDERED = 0.95;
	
	/**
	 * Each unordered constant below scores lower than its ordered counterpart here. For example,
	 * direct column is 1.0 against 0.90, and direct table is 0.98 against 0.86.
	 */
	public static final double META_PROBABILITY_DIRECT_TABLE_COLUMN = 0.99;
	public static final double META_PROBABILITY_DIRECT_COLUMN = 1.0;
	public static final double META_PROBABILITY_SYNONYM = 1.0;
	public static final double META_PROBABILITY_DIRECT_TABLE = 0.98;
	public static final double META_PROBABILITY_SYNONYM_TABLE = 0.98;
	public static final double META_PROBABILITY_STEM_TABLE_COLUMN = 0.93;
	public static final double META_PROBABILITY_STEM_COLUMN = 0.95;
	public static final double META_PROBABILITY_STEMMED_TABLE = 0.91;
    public static final double META_PROBABILITY_SYNONYM_STEMMED_TABLE = 0.91;

	/**
	 * Unordered drops are not uniform: 0.10 for column, synonym and stem kinds, 0.11 for table
	 * column, 0.12 for table, and 0.12 for synonym-with-table (0.95 to 0.83).
	 */
	public static final double META_PROBABILITY_DIRECT_TABLE_COLUMN_UNORDERED = 0.88;
	public static final double META_PROBABILITY_DIRECT_COLUMN_UNORDERED = 0.90;
	public static final double META_PROBABILITY_SYNONYM_UNORDERED = 0.90;
	public static final double META_PROBABILITY_DIRECT_TABLE_UNORDERED = 0.86;
    public static final double META_PROBABILITY_SYNONYM_TABLE_UNORDERED = 0.86;
	public static final double META_PROBABILITY_STEM_TABLE_COLUMN_UNORDERED = 0.83;
    public static final double META_PROBABILITY_SYNONYM_WITH_TABLE_UNORDERED = 0.83;
	public static final double META_PROBABILITY_STEM_COLUMN_UNORDERED = 0.85;
	public static final double META_PROBABILITY_STEMMED_TABLE_UNORDERED = 0.81;
    public static final double META_PROBABILITY_SYNONYM_STEMMED_TABLE_UNORDERED = 0.81;
	/**
	 * Partial match at 0.60 and backup at 0.30 are the lowest of the match-kind scores.
	 */
	public static final double META_PROBABILITY_UNORDERED_COMBO = 0.70;
	public static final double META_PROBABILITY_PARTIAL_MATCH = 0.60;
	public static final double META_PROBABILITY_BACKUP = 0.30;
    public static final double META_PROBABILITY_SYNONYM_WITH_TABLE = 0.95;


    public static final double META_PROBABILITY_STEM_SYNONYM = 0.80;
    public static final double META_PROBABILITY_STEM_SYNONYM_UNORDERED = 0.75;
    public static final double META_PROBABILITY_STEM_SYNONYM_WITH_TABLE = 0.75;



	/**
	 * Ordering and completeness rank ascending 1.0, unordered 0.95, ascending missing few 0.90,
	 * then unordered missing few 0.80, so a missing part costs more than lost order.
	 */
	public static final double META_PROBABILITY_ASCENDING = 1.0;
	public static final double META_PROBABILITY_UNORDERED = 0.95;
	public static final double META_PROBABILITY_ASCENDING_MISSING_FEW = 0.90;
	public static final double META_PROBABILITY_UNORDERED_MISSING_FEW = 0.80;
	public static final double META_PROBABILITY_TABLE_DEFAULT = 1.0;
	public static final double META_PROBABILITY_TABLE_COLUMN = 0.90;
	/**
	 * A column match preference of 1.0 is double the table preference of 0.50, and a non-default
	 * table gets a quarter of the default table score.
	 */
	public static final double META_PROBABILITY_COLUMNMATCH_PREFERENCE = 1.0;
	public static final double META_PROBABILITY_TABLEMATCH_PREFERENCE = 0.50;
    public static final double META_PROBABILITY_TABLE_NONDEFAULT = 0.25;
	/**
	 * The three contributions add up to 0.5 + 0.4 + 0.1 = 1.0. Unlike the rest, they are boxed
	 * Double values.
	 */
	public static final Double DBMETA_STAGE_CONTRIBUTION = 0.5;
	public static final Double DBMETA_PROBABILITY_CONTRIBUTION = 0.4;
	public static final Double DBMETA_NERTYPE_CONTRIBUTION = 0.1;
}

/*
 * Holds fixed match probabilities for data matches, one for each kind of match (direct, stemmed,
 * synonym, synonym plus stemmed) in an ordered and an unordered form, plus two equal contribution
 * weights of 0.5.
 */
package com.zoho.nlp.matchfinder.dbdata;

public class DBDataConstants {

    public static final Double DATA_PROBABILITY_DIRECT_DATA = 1.0;

    public static final Double DATA_PROBABILITY_STEMMED_DATA = 0.90;

    public static final Double DATA_PROBABILITY_SYNONYM_DATA = 0.95;

    public static final Double DATA_PROBABILITY_SYNONYM_STEMMED_DATA = 0.80;

    /**
     * Each unordered value sits 0.05 below its ordered counterpart; for example, direct drops from
     * 1.0 to 0.95.
     */
    public static final Double DATA_PROBABILITY_DIRECT_DATA_UNORDERED = 0.95;

    public static final Double DATA_PROBABILITY_STEMMED_DATA_UNORDERED = 0.85;

    public static final Double DATA_PROBABILITY_SYNONYM_DATA_UNORDERED = 0.90;

    public static final Double DATA_PROBABILITY_SYNONYM_STEMMED_DATA_UNORDERED = 0.75;

    public static final Double DATA_STAGE_CONTRIBUTION = 0.5;

    public static final Double DATA_PROBABILITY_CONTRIBUTION = 0.5;
    
}

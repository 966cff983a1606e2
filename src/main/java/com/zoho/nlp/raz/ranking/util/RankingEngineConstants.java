/*
 * Shared weights and a penalty for ranking.
 */
package com.zoho.nlp.raz.ranking.util;

public class RankingEngineConstants 
{
	public static final double ILLEGAL_ENTITIES_PENALTY = -0.2;
	
	/**
	 * These five probabilities, leaving out NO_OF_ENTITIES, add up to 1.0.
	 */
	public static final double COLUMNDETAILS_FUNCTION_RANKING_PROBABILITY = 0.1;
	public static final double COLUMNDETAILS_ENTITY_RANKING_PROBABILITY = 0.2;
	
	public static final double CREAED_ENTITIES_PROBABILITY = 0.2;
	public static final double NO_OF_ENTITIES = 2;
	public static final double COLUMNDETAILS_DATAMATCH_RANKING_PROBABILITY = 0.2;
	public static final double RELATIONAL_DISTANCE_RANKING_PROBABILITY = 0.3;
	
	/**
	 * The five rank contributions add up to 1.0, so a weighted sum of ranks that each lie between
	 * 0 and 1 also stays between 0 and 1.
	 */
	public static final double FINDER_RANK_CONTRIBUTION = 0.30;
	public static final double HISTORY_RANK_CONTRIBUTION = 0.10;
	public static final double FUNCTION_RANK_CONTRIBUTION = 0.10;
	public static final double PROPERTY_RANK_CONTRIBUTION = 0.20;
	public static final double RELATIONAL_DISTANCE_RANK_CONTRIBUTION = 0.30;
}

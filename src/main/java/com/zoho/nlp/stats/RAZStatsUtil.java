/*
 * Holds the ordered list of StatsConstants keys used as stat labels. It runs from identity and
 * timestamp keys, through token counts, method timing labels, fetch and trie details, status and
 * input type, to connector, sentence, user and plan keys. Not every StatsConstants string is here:
 * for example QUERY_MODE, the FETCH_ values and TRANSLATIONENGINE_TRANSLATE are absent.
 */
package com.zoho.nlp.stats;

public class RAZStatsUtil {

	/**
	 * The array order is the label order callers receive, so inserting or moving an entry shifts
	 * the position of every label after it.
	 */
	public static final String[] STATS_LABELS = {
		
			StatsConstants.DBID, StatsConstants.ZUID, StatsConstants.ORGID, StatsConstants.TIME_STAMP,
			
			StatsConstants.TEMPLATE_TOKENS, StatsConstants.TOKENS_SELECTED, StatsConstants.MEASURE_TOKENS,
			StatsConstants.DIMENSION_TOKENS,StatsConstants.DATECRITERIA_TOKENS, StatsConstants.NUMERICCRITERIA_TOKENS,
			StatsConstants.STRINGCRITERIA_TOKENS,StatsConstants.CRITERIAKEY_TOKENS, StatsConstants.REPORTSTYPE_TOKENS, StatsConstants.GRAPH_ENGINE,
			
			StatsConstants.ASINTERPRETER_GETMODIFIEDORGASSPANS, StatsConstants.ASINTERPRETER_GETNEXTTEMPLATEFORSUGGESTION, 
			StatsConstants.ASINTERPRETER_GETNLPQUERYDETAILS, StatsConstants.JSONTOASQUERYDETAILS_UPDATEMETADATAHOLDER,
			StatsConstants.NLPCOREENGINE_GETNERSPANS, StatsConstants.RAZENGINE_INTERPRET, 
			StatsConstants.DATAMODELHANDLER_GETNLPDATABASE_FROM_REDIS, StatsConstants.DATAMODELHANDLER_GETNLPDATABASE_FROM_SERVICE, 
			StatsConstants.DATAMODELHANDLER_GETNLPCLUSTER_FROM_REDIS, StatsConstants.DATAMODELHANDLER_GETNLPCLUSTER_FROM_SERVICE,
			StatsConstants.EXPLICITENITITYMATCHER_POPULATEEXPLICITENTITIES, StatsConstants.IMPLICITENTITYMATCHER_GETMAPPERCOMBINATIONS,
			StatsConstants.INTERPRETATIONENGINE_GETRAZDETAILS, StatsConstants.RANKINGENGINE_GETSORTEDMAPPERCOMB, 
			StatsConstants.MAPPER_COMBINATIONS,
			
			StatsConstants.DATA_FETCH_TYPE, StatsConstants.META_FETCH_TYPE, StatsConstants.DATA_TRIE_SIZE, 
			StatsConstants.META_TRIE_SIZE, StatsConstants.STATUS,
			
			StatsConstants.QUERY_INPUT_TYPE, 
	
		    StatsConstants.DB_CONNECTOR_TYPE, StatsConstants.SENTENCE, StatsConstants.REPORTS_GRAPHENGINE,
			StatsConstants.TIME_TAKEN, StatsConstants.USER_COUNTRY, StatsConstants.USER_LANGUAGE,
			StatsConstants.USER_TIMEZONE, StatsConstants.PLAN_NAME, StatsConstants.DB_PERMISSION_TYPE, StatsConstants.POS_SENTENCE

	};
	
	/**
	 * Returns the shared array itself rather than a copy, so a write to an element is seen by
	 * every later caller.
	 */
	public static String[] getStatsLabels()
	{
		return STATS_LABELS;
	}

}

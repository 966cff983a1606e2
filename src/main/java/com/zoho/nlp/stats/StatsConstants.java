/*
 * Holds the string keys and value strings for stats records, plus a lookup from connector keys to
 * connector type names. The label keys are the ones RAZStatsUtil lists, method timing labels are
 * written as Class.method, and the value strings belong to fetch source, query input and connector
 * types. The static block fills connectorKeyMapForStats once, and getConnectorType reads it.
 */
package com.zoho.nlp.stats;

import java.util.HashMap;
import java.util.Map;

public class StatsConstants {
	
	/**
	 * Keys for the query sentence and its POS form; both appear in RAZStatsUtil.STATS_LABELS.
	 */
	public static final String SENTENCE = "SENTENCE";
	public static final String POS_SENTENCE = "POS_SENTENCE";
	/**
	 * QUERY_MODE and its three value strings are not among RAZStatsUtil's labels.
	 */
	public static final String QUERY_MODE = "QUERY_MODE";
	public static final String QUERY_MODE_QUERYSUGGESTION = "QUERY_MODE_QUERYSUGGESTION";
	public static final String QUERY_MODE_RECENTQUERY = "QUERY_MODE_RECENTQUERY";
	public static final String QUERY_MODE_FREESTYLE = "QUERY_MODE_FREESTYLE";
	
	
	public static final String DBID = "DBID";
	public static final String ZUID = "ZUID";
	public static final String ORGID = "ORGID";
	public static final String TIME_STAMP = "TIME_STAMP";
	public static final String TEMPLATE_TOKENS = "TEMPLATE_TOKENS";
	public static final String TOKENS_SELECTED = "TOKENS_SELECTED";
	public static final String MEASURE_TOKENS = "MEASURE_TOKENS";
	public static final String DIMENSION_TOKENS = "DIMENSION_TOKENS";
	public static final String DATECRITERIA_TOKENS = "DATECRITERIA_TOKENS";
	public static final String NUMERICCRITERIA_TOKENS = "NUMERICCRITERIA_TOKENS";
	public static final String STRINGCRITERIA_TOKENS = "STRINGCRITERIA_TOKENS";
	public static final String CRITERIAKEY_TOKENS = "CRITERIAKEY_TOKENS";
	public static final String REPORTSTYPE_TOKENS = "REPORTSTYPE_TOKENS";
	public static final String GRAPH_ENGINE = "GRAPH_ENGINE";
	
	/**
	 * Timing labels are stored as these exact "Class.method" texts, so editing a string changes
	 * the label that gets recorded.
	 */
	public static final String ASINTERPRETER_GETMODIFIEDORGASSPANS = "ASInterpreter.getModifiedOrgASSpans";
	public static final String ASINTERPRETER_GETNEXTTEMPLATEFORSUGGESTION = "ASInterpreter.getNextTemplateForSuggestion";
	public static final String ASINTERPRETER_GETNLPQUERYDETAILS = "ASInterpreter.getNLPQueryDetails";
	public static final String JSONTOASQUERYDETAILS_UPDATEMETADATAHOLDER = "JSONToASQueryDetails.updatedMetaDataHolder";
	public static final String NLPCOREENGINE_GETNERSPANS = "NLPCoreEngine.getNERSpans";
	public static final String RAZENGINE_INTERPRET = "RAZEngine.interpret";
	
	public static final String DATAMODELHANDLER_GETNLPDATABASE = "DataModelHander.getNLPDataBase";
	public static final String DATAMODELHANDLER_GETNLPDATABASE_FROM_REDIS = "DataModelHander.getNLPDataBaseFromRedis";
	public static final String DATAMODELHANDLER_GETNLPDATABASE_FROM_SERVICE = "DataModelHander.getNLPDataBaseFromService"; 
	public static final String DATAMODELHANDLER_GETNLPCLUSTER = "DataModelHander.getNLPCluster";
	public static final String DATAMODELHANDLER_GETNLPCLUSTER_FROM_REDIS = "DataModelHander.getNLPClusterFromRedis";
	public static final String DATAMODELHANDLER_GETNLPCLUSTER_FROM_SERVICE = "DataModelHander.getNLPClusterFromService";
	
	public static final String EXPLICITENITITYMATCHER_POPULATEEXPLICITENTITIES = "ExplicitEntityMatchFinder.populateExplicitEntityMatches";
	public static final String IMPLICITENTITYMATCHER_GETMAPPERCOMBINATIONS = "ImplicitEntityMatchFinder.getMapperCombinations";
	
	public static final String INTERPRETATIONENGINE_GETRAZDETAILS = "InterpretationEngine.getRAZDetails";
	public static final String RANKINGENGINE_GETSORTEDMAPPERCOMB = "RankingEngine.getSortedMapperCombinations";
	public static final String TRANSLATIONENGINE_TRANSLATE = "TranslationEngine.translate";

	public static final String MAPPER_COMBINATIONS = "MAPPER_COMBINATIONS";
	
	/**
	 * LRU, REDIS and SERVICE are value strings, not label keys.
	 */
	public static final String FETCH_LRU = "LRU";
	public static final String FETCH_REDIS = "REDIS";
	public static final String FETCH_SERVICE = "SERVICE";
	public static final String DATA_FETCH_TYPE = "DATA_FETCH_TYPE";
	public static final String META_FETCH_TYPE = "META_FETCH_TYPE";
	public static final String DATA_TRIE_SIZE = "DATA_TRIE_SIZE";
	public static final String META_TRIE_SIZE = "META_TRIE_SIZE";
	public static final String STATUS = "STATUS";
	
	/**
	 * A label key followed by three values; the stored text is the string, not the constant name,
	 * so QUERY_INPUT_TEXTBOX_VOICE records TEXT_BOX_ASK.
	 */
	public static final String QUERY_INPUT_TYPE = "QUERY_INPUT_TYPE";
	public static final String QUERY_INPUT_TEXTBOX_TYPED = "TEXT_BOX_TYPED";
	public static final String QUERY_INPUT_TEXTBOX_VOICE = "TEXT_BOX_ASK";
	public static final String QUERY_INPUT_QUERYSUGGESTION = "QUERY_SUGGESTION";
	
	/**
	 * Connector type values; MULTI_CONNECTOR and NO_CONNECTOR have no key in
	 * connectorKeyMapForStats.
	 */
	public static final String DB_CONNECTOR_TYPE = "DB_CONNECTOR_TYPE";
	public static final String ZOHO_CRM_CONNECTOR = "ZOHO_CRM";
	public static final String ZOHO_PROJECTS_CONNECTOR = "ZOHO_PROJECTS";
	public static final String ZOHO_BOOKS_CONNECTOR = "ZOHO_BOOKS";
	public static final String ZOHO_DESK_CONNECTOR = "ZOHO_DESK";
	public static final String MULTI_CONNECTOR = "MULTI_CONNECTOR";
	public static final String NO_CONNECTOR = "NO_CONNECTOR";
	
	/**
	 * Lower-case connector keys that the static block maps to the type names above.
	 */
	public static final String ZOHO_CRM_CONNECTOR_KEY = "zohocrm";
	public static final String ZOHO_PROJECTS_CONNECTOR_KEY = "projects";
	public static final String ZOHO_BOOKS_CONNECTOR_KEY = "zbooks";
	public static final String ZOHO_DESK_CONNECTOR_KEY = "zohodesk";
	
	public static final String USER_COUNTRY = "USER_COUNTRY";
	public static final String USER_LANGUAGE = "USER_LANGUAGE";
	public static final String USER_TIMEZONE = "USER_TIMEZONE";
	
	public static final String REPORTS_GRAPHENGINE = "REPORTS_GRAPHENGINE";
	
	public static final String TIME_TAKEN = "TIME_TAKEN";
	
	public static final String PLAN_NAME = "PLAN_NAME";
	
	public static final String DB_PERMISSION_TYPE = "DB_PERMISSION_TYPE";
	
	/**
	 * Public and mutable, and filled with four entries when the class loads; any later put changes
	 * what getConnectorType returns for every caller.
	 */
	public static Map<String,String> connectorKeyMapForStats = new HashMap<String,String>();
	
	static
	{
		connectorKeyMapForStats.put(ZOHO_CRM_CONNECTOR_KEY, ZOHO_CRM_CONNECTOR);
		connectorKeyMapForStats.put(ZOHO_PROJECTS_CONNECTOR_KEY, ZOHO_PROJECTS_CONNECTOR);
		connectorKeyMapForStats.put(ZOHO_BOOKS_CONNECTOR_KEY, ZOHO_BOOKS_CONNECTOR);
		connectorKeyMapForStats.put(ZOHO_DESK_CONNECTOR_KEY, ZOHO_DESK_CONNECTOR);
	}
	
	/**
	 * A key found in the map returns its mapped name, so "zbooks" gives ZOHO_BOOKS; any other key
	 * is returned upper-cased, so "abc" gives ABC. A null key is not in the map, so it reaches
	 * toUpperCase and throws.
	 */
	public static String getConnectorType(String connectorKey)
	{
		if(connectorKeyMapForStats.containsKey(connectorKey))
		{
			return connectorKeyMapForStats.get(connectorKey);
		}
		return connectorKey.toUpperCase();
	}
}

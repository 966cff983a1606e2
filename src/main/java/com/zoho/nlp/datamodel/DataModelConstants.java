/*
 * Gathers fixed defaults for the data model: mapper limits, LRU cache sizes and mechanisms, names
 * of configurable properties, and probability thresholds and weights.
 */
package com.zoho.nlp.datamodel;

public class DataModelConstants
{
	/**
	 * Set to Integer.MAX_VALUE, the largest int, so no int value can exceed either cap.
	 */
	public static final Integer MAPPER_MAX_RELATIONAL_DISTANCE = Integer.MAX_VALUE;
	public static final Integer MAPPER_MAX_TABLES_INVOLVED = Integer.MAX_VALUE;
	
	public static final Integer DATAMODEL_UNORDEREDCOMBO_LIMIT = 2;


	public static final String LRU_MECHANISM_COUNT = "count";
	public static final String LRU_MECHANISM_MEMORY = "memory";
	/**
	 * Aliases the memory mechanism, so the default is "memory" rather than "count".
	 */
	public static final String DEFAULT_LRU_MECHANISM =  LRU_MECHANISM_MEMORY;
	public static final Integer LRU_LIMIT = 5;
	public static final String IS_NLPDATABASE_ACCESSED_IN_REQUEST = "is_nlpdb_accessed";
	public static final String RAZPROPERTY_DEMO_DM_XML_PATH = "DEMO_DM_XML_PATH";
	
	public static final String APPPROPERTY_THRESHOLD_MEM_FOR_LRU_META =  "THRESHOLD_MEM_FOR_LRU_META";
	/**
	 * 50000000 bytes is the decimal 50 MB, not 50 MiB (52428800 bytes).
	 */
	public static final long DEFAULT_MEM_ALLOCATED_FOR_META = 50000000;   // 50MB
	
	/**
	 * The constant name omits SRL, but its value, the key that is actually used, includes it, so
	 * lookups go by the value.
	 */
	public static final String APPPROPERTY_THRESHOLD_MEM_FOR_LRU_DATA =  "THRESHOLD_MEM_FOR_LRU_SRL_DATA";
	
	public static final String APPPROPERTY_LRU_MECHANISM_FOR_META =  "LRU_MECHANISM_FOR_META";
	public static final Double THRESHOLD_DICTIONARY_PARTIAL_MATCH_PROBABILITY = 0.3;
	
	public static final long DEFAULT_MEM_ALLOCATED_FOR_SRL_DATA = 50000000;   // 50MB
	public static final String APPPROPERTY_LRU_MECHANISM_FOR_SRL_DATA =  "LRU_MECHANISM_FOR_SRL_DATA";
	
	public static final String RAZPROPERTY_DICTIONARY_THRESHOLD_PROBABILITY =  "DICTIONARY_THRESHOLD_PROB";
	
	/**
	 * At 10000000, this default is one fifth of the 50000000 allocation defaults.
	 */
	public static final long DEFAULT_THRESHOLD_MEM_FOR_META = 10000000;   // 10MB
	public static final String APPPROPERTY_METADATA_LRU_LIMIT =  "METADATA_LRU_LIMIT";
	
	public static final String APPPROPERTY_MAX_MEM_FOR_LRU_DATA =  "MAX_MEM_FOR_LRU_SRL_DATA";
	public static final long DEFAULT_THRESHOLD_MEM_FOR_DATA = 10000000;   // 10MB
	
	public static final String APPPROPERTY_MAX_MEM_FOR_META =  "MAX_MEM_FOR_LRU_META";
	
	public static final String APPPROPERTY_THRESHOLD_DATA_DICT_PROB =  "THRESHOLD_DATA_DICT_PROB";
	public static final Double DEFAULT_THRESHOLD_DATA_DICT_PROB = 1.0;
	
	public static final String APPPROPERTY_DATAMODEL_URL = "DATAMODEL_URL";
	
	public static final Integer DEFAULT_FUZZY_MATCH_EDIT_DISTANCE = 2;
	
	/**
	 * The name and the value differ here: the value starts with RAZ_ and drops DEFAULT_, so search
	 * by the value when tracing where the setting is read.
	 */
	public static final String APPPROPERTY_IS_DEFAULT_LRU_STORAGE_ENABLED = "RAZ_LRU_STORAGE_ENABLED";
	public static final String FUZZY_MATCH_EDIT_DISTANCE = "FUZZY_MATCH_EDIT_DISTANCE";
	public static final String APPPROPERTY_IS_DEFAULT_SECONDARY_STORAGE_ENABLED = "RAZ_SECONDARY_STORAGE_ENABLED";
	public static final String APPPROPERTY_DATAMODEL_SECONDARY_STORAGE_IMPL_CLASS ="META_SECONDARY_STORAGE_IMPL";
	
	public static final String IS_NLPDATABASEENUMDATA_ACCESSED_IN_REQUEST = "is_nlpdbenumdata_accessed";
	public static final Long DEFAULT_DB_ID = 0L;
	public static final String APPPROPERTY_COLUMNDATA_SECONDARY_STORAGE_IMPL_CLASS = "DATA_SECONDARY_STORAGE_IMPL";
	
	
	public static final Integer DEFAULT_ENUMDATAMAP_SIZE_LIMIT = 5;
	public static final String APPPROPERTY_ENUMDATA_LRU_LIMIT = "ENUMDATA_LRU_LIMIT";
	
	public static final String APPPROPERTY_ENUMDATA_CREATOR_IMPL_CLASS = "ENUMDATA_CREATOR_IMPL";
	
	/**
	 * These contribution weights are plain fractions; the DBMETA probability and NER-type weights,
	 * 0.4 and 0.1, add up to 0.5, and each STAGE weight is 0.5.
	 */
	public static final Double DATA_STAGE_CONTRIBUTION = 0.5;
	public static final Double DBMETA_PROBABILITY_CONTRIBUTION = 0.4;
	public static final Double DATAMATCH_PROBABILITY_CONTRIBUTION = 0.5;
	public static final Double DBMETA_NERTYPE_CONTRIBUTION = 0.1;
	public static final Double DATAMATCH_STAGE_CONTRIBUTION = 0.5;
	public static final Double DATA_PROBABILITY_CONTRIBUTION = 0.5;
	public static final Double DBMETA_STAGE_CONTRIBUTION = 0.5;
	
	public static final Double LOW_THRESHOLD_PROBABILITY_FOR_DICT_DIRECT_MATCH = 0.5;

	/**
	 * This is a plain int, unlike the boxed Integer constants above, so it is a compile-time
	 * constant that can be used in switch labels and annotations.
	 */
	public static final int MAX_SQLREQUEST_COUNT = 3;
	
	public static final Double DEFAULT_DICTIONARY_PROB = 0.65;
	public static final Double DEFAULT_MEASURE_DICTIONARY_PROB = 0.65;
	/**
	 * 0.64 sits just below the 0.65 shared by the neighbouring dictionary defaults.
	 */
	public static final Double DEFAULT_DATE_DETECTOR_DICTIONARY_PROB = 0.64;
	public static final Double NLPCONTSTANT_ENTITIES_DICT_PORB = 0.65;
	public static final Double DEFAULT_DIMENSION_DICTIONARY_PROB = 0.65;
	public static final Double DEFAULT_CRITERIA_DICTIONARY_PROB = 0.65;
}

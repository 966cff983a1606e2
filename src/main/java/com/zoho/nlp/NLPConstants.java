/*
 * Holds the configuration property names, file paths and default values shared across the NLP
 * code. Most String fields are names of configuration properties, not their values. For example,
 * NLPCoreFactory passes APPPROPERTY_NLPCORE_CLASS to NLPUtil.getPropertyValue and acts on the
 * String that comes back. The Integer and Boolean constants are fallbacks declared next to the
 * keys they pair with. Two fields, isTraining and trainingDictionaryResourcePath, are non-final
 * statics, so they are process-wide state that any class can change.
 */
package com.zoho.nlp;

/**
 * Has only static members, so nothing needs an instance of it.
 */
public class NLPConstants {
    
    // APP PROPERTY
    public static final String APPPROPERTY_NLP_API_CLASS = "NLP_API_CLASS";
    /**
     * Read by NLPCoreFactory through NLPUtil.getPropertyValue. The value must be the fully
     * qualified name of an NLPCoreAPI class with an accessible no-argument constructor. If the
     * class cannot be found, accessed or instantiated, the factory falls back to NLPCoreImpl.
     */
    public static final String APPPROPERTY_NLPCORE_CLASS = "NLPCORE_CLASS";
    public static final String APPPROPERTY_NLPINTERPRETATION_CLASS = "NLPINTERPRETATION_CLASS";
    public static final String APPPROPERTY_ENTITYMATCHPOPULATOR_CLASS = "ENTITYMATCHPOPULATOR_CLASS";

    //NLP PROPERTY
    public static final String NLPPROPERTY_DEFAULT_MERGE_SPAN_IMPLEMENTATION = "NLP_DEFAULT_MERGE_SPAN_IMPLEMENTATION_FOR_SERVICE";
    /**
     * Like the other *_CLASS keys, these hold property names whose values are class names rather
     * than data.
     */
    public static final String NLPPROPERTY_DM_META_CLASS = "NLP_DM_META_CLASS";
    public static final String NLPPROPERTY_DM_DATA_CLASS = "NLP_DM_DATA_CLASS";
    public static final String NLPPROPERTY_DM_CONNECTOR_META_CLASS = "NLP_DM_CONNECTOR_META_CLASS";
    
    // NLP PROPERTY
    public static final String NLPPROPERTY_INTERPRETER_CLASS = "NLP_INTERPRETER_CLASS";
    public static final String NLPPROPERTY_FUNCTION_CLASS = "NLP_FUNCTION_CLASS";
    public static final String NLPPROPERTY_MAPPER_CLASS = "NLP_MAPPER_CLASS";
    public static final String NLPPROPERTY_CONVERSATION_CLASS = "NLP_CONVERSATION_CLASS";
    public static final String NLPPROPERTY_IS_CONVERSATION_ENABLED = "NLP_IS_CONVERSATION_ENABLED";
    public static final String NLPPROPERTY_RANKER_CLASS = "NLP_RANKER_CLASS";
    public static final String NLPPROPERTY_DICT_CONST_CLASS = "NLP_DICT_CONST_CLASS";
    public static final String NLPPROPERTY_CACHE_CLASS = "NLP_CACHE_CLASS";
    public static final String NLPPROPERTY_PERMISSON_CLASS = "NLP_PERMISSION_CLASS";

    //Services
    public static final String APPPROPERTY_TRACING_VALUE = "TRACING";

    
    /**
     * Public, static and not final: it starts as false, and a change made by any caller is seen by
     * every later reader in the same JVM.
     */
    public static Boolean isTraining = false; 


    // PROPERTY KEY FOR CONSTANT SYNONYMS FILE PATH
    public static final String NLP_CONSTANT_SYNONYMS_FILE_PATH = "RAZ_CONSTANT_SYNONYMS_FILE_PATH";
    public static final String APPPROPERTY_POLARITY_DATA = "POLARITY_DATA";

    //Default value for checking if seperate string allowed param
    public static final Boolean DEFAULT_RAZ_SEPARATING_ALLOWED = true;

    //KEY OF SEPARATING ALLOWED PROPERTY
    public static final String APP_PROPERTY_RAZ_SEPARATING_ALLOWED = "RAZ_SEPARATING_ALLOWED";

    //DEFAULT MAX LENGTH OF QUERY
    public static final Integer MAX_CHARACTERS_ALLOWED_IN_QUERY = 500;
    //DEFAULT DB ID 
    public static final String APPPROPERTY_DEFAULT_DB_ID = "DEFAULT_DB_ID";
    /**
     * Holds the same property name as RAZPROPERTY_USE_CONNECTOR_SYNONYMS, so both constants read
     * one setting.
     */
    public static final String NLPPROPERTY_USE_CONNECTOR_SYNONYMS ="USE_CONNECTOR_SYNONYMS";

    public static final String NLPPROPERTY_USE_CHUNKER_RULES ="USE_CHUNKER_RULES";

    /**
     * Text form of false, paired with BOOLEAN_TRUE_STRING, for comparing with property values,
     * which NLPUtil.getPropertyValue returns as String.
     */
    public static final String BOOLEAN_FALSE_STRING = "false";
    
    //NLP TRACER
    public static final String NLPTRACER_ACCESS_USERS = "NLPTRACER_ACCESS_USERS";

    /**
     * The leading slash makes this an absolute classpath name when given to Class.getResource or
     * getResourceAsStream, unlike the relative ./conf paths below.
     */
    public static final String NER_TOKEN_CLASS_FEATURE_TRAIN_FILE = "/training_tokenclass_dictionary.txt";

    public static final String NLPPROPERTY_USE_DATE_DETECTOR_NER = "USE_DATE_DETECTOR_NER";

    /**
     * Not final and not assigned here, so it stays null until some code sets it at run time.
     */
    public static String trainingDictionaryResourcePath;

    //PATH FOR STRING CRITERIA
    public static final String APPPROPERTY_STRING_CRITERIA_TRAINING_RESOURCE_PATH = "STRING_CRITERIA_TRAINING_RESOURCE_PATH";
    //RAZ TRAINING RESOURCE PATH
    public static final String APPPROPERTY_TRAINING_RESOURCE_PATH = "TRAINING_RESOURCE_PATH";

    //STRING CRITERIA USE STRING_DETECTOR_NER
    public static final String RAZPROPERTY_USE_STRING_DETECTOR_NER = "USE_STRING_CRITERIA_DETECTOR_NER";

    public static final String BOOLEAN_TRUE_STRING = "true";

    public static final String STR_CONSTANT_LOAD = "LOAD";

    public static final String RAZPROPERTY_USE_CONNECTOR_SYNONYMS ="USE_CONNECTOR_SYNONYMS";
    /**
     * These are relative paths, so if opened as files they resolve against the JVM's working
     * directory.
     */
    public static final String NLP_SERVICE_PROPERTIES_FILE_NAME = "./conf/nlp_service_properties.txt";
    public static final String NLP_PROPERTIES_FILE_NAME = "./conf/nlp_properties.txt";
    public static final String NLP_ENGLISH_DICTIONARY_WORDS_FILE_PATH = "NLP_ENGLISH_DICTIONARY_WORDS_FILE_PATH";
    public static final String NLP_PHRASE_SYNONYMS_FILE_PATH = "NLP_PHRASE_SYNONYMS_FILE_PATH";
    
    public static final String APPPROPERTY_DBMETA_CLASS = "DBMETA_CLASS";
    public static final String APPPROPERTY_DBDATA_CLASS = "DBDATA_CLASS";

    //NER PROB FOR CONSTANT ENTITIES
    public static final String NLPPROPERTY_NER_DICTIONARY_PROB_CONSTANTENTITIES ="NER_DICTIONARY_CONSTANTENTITIES_PROB";

    //DEFAULT RAZ ENTITIES PROCESSING ITERATIONS COUNT
    public static final Integer DEFAULT_RAZ_ENTITIES_PROCESSING_ITERATIONS_COUNT =  2;
    /**
     * Key paired with the default of 2 declared just above it.
     */
    public static final String APP_PROPERTY_RAZ_ENTITIES_PROCESSING_ITERATIONS_COUNT = "RAZ_ENTITIES_PROCESSING_ITERATIONS_COUNT";

    public static final Integer DEFAULT_MAX_INPUT_FOR_NEXT_PASS = 2;

    /**
     * Key paired with DEFAULT_MAX_INPUT_FOR_NEXT_PASS, whose fallback value is 2.
     */
    public static final String APP_PROPERTY_MAX_INPUT_FOR_NEXT_PASS  = "MAX_INPUT_FOR_NEXT_PASS";

    public static final String RAZ_CONV_QD_STRING = "qd";
    public static final String RAZ_INIT_CONV = "initConv";

    public static final String NLPPROPERTY_GRAPHMODEL_STATUS = "NLP_GRAPHMODEL_STATUS";
    public static final String NLPPROPERTY_USE_PARTIAL_DICT_MATCHES = "NLP_USE_PARTIAL_DICT_MATCHES";
    public static final String NLPPROPERTY_GRAPHMODEL_CLASS = "NLP_GRAPHMODEL_CLASS";
    public static final String NLPPROPERTY_TRASHHANDLER_CLASS = "NLP_TRASH_HANDLER"; 

    /**
     * Two-letter ISO 639-1 codes for English and Spanish.
     */
    public static final String LANGUAGE_ENGLISH = "en";
    public static final String LANGUAGE_SPANISH = "es";

    //Dictionary for training in resources folder
    public static final String TRAINING_DICTIONARY_FILE = "/training_dictionary.xml";

    //NE tag classes that cannot conflict
    public static final String TRAINING_CONFLICTING_TAGS_FILE = "/conflicting_tags.txt";

    public static final String APPPROPERTY_PATH_TO_DATE_DETECTOR_TOKEN_CLASS_FILE = "DATE_DETECTOR_TOKEN_CLASS_FILE";

    public static final String APPPROPERTY_PATH_TO_NUMERIC_DETECTOR_TOKEN_CLASS_FILE = "NUMERIC_DETECTOR_TOKEN_CLASS_FILE";


    public static final String NDFA_TRANSITION_TABLE_PATH = "NDFA_TRANSITION_FILE_PATH";

    //NLPTRANSLATION
    public static final String APPPROPERTY_USE_DEFAULT_VALUES_FOR_BOOLEAN_COLUMN = "USE_DEFAULT_VALUES_FOR_BOOLEAN";
    
    /**
     * This key and the false-value key below pair with
     * APPPROPERTY_USE_DEFAULT_VALUES_FOR_BOOLEAN_COLUMN.
     */
    public static final String APPPROPERTY_DEFAULT_BOOLEAN_TRUE_VALUE = "DEFAULT_BOOLEAN_COLUMN_TRUE_VALUE";
    
    public static final String APPPROPERTY_DEFAULT_BOOLEAN_FALSE_VALUE = "DEFAULT_BOOLEAN_COLUMN_FALSE_VALUE";

    public static final String NLPPROPERTY_USE_NORMAL_FLOW_FOR_TRIE_FUZZY_MATCH = "USE_NORMAL_FLOW_FOR_TRIE_FUZZY_MATCH";
 

}

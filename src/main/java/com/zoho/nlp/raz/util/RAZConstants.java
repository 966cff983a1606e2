/*
 * Holds the shared names and numbers for the reports NLP library: configuration key strings, NER
 * tag names with their short codes, JSON keys for query details, probability thresholds, default
 * limits, and sets of column and scalar types that sort columns into dimension-like or
 * measure-like roles. The class implements NLPDefaultConstants, so that interface's constants are
 * reachable through RAZConstants as well. Nearly every member is static final. The exceptions are
 * three public static fields that any caller may reassign and one value computed from RAZUtil
 * while the class initializes.
 */
package com.zoho.nlp.raz.util;

import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchSubStage;
import com.zoho.nlp.scalarIdentifier.datamodel.Datatype;
import com.zoho.nlp.util.NLPDefaultConstants;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Constants specific for Reports NLP
 */
public class RAZConstants implements NLPDefaultConstants {

    /* Library Properties */

    public static final String APPPROPERTY_COMBINATION_VALIDATOR_IMPL_CLASS = "COMBINATION_VALIDATOR_IMPL";
    /**
     * Most strings in this block are configuration key names. The Java constant can be renamed
     * freely, but changing the quoted text changes the key that every lookup through this constant
     * uses.
     */
    public static final String RAZ_PROPERTY_RAZAPI_CLASS = "RAZ_API_IMPL";
    public static final String RAZPROPERTY_TOKENIZER_MODEL = "TOKENIZER_MODEL";
    public static final String RAZPROPERTY_NEW_TOKENIZER_MODEL = "NEW_TOKENIZER_MODEL";
    public static final String RAZPROPERTY_TOKENIZER_CLASS_TYPE = "RAZ_TOKENIZER_CLASS_TYPE";
    public static final String RAZPROPERTY_STATSPUSH_CLASS_TYPE = "RAZ_STATSPUSH_CLASS_TYPE";
    public static final String RAZPROPERTY_POS_MODEL = "POS_MODEL";
    public static final String RAZPROPERTY_SIMILAR_CRITERIA = "SIMILAR_CRITERIA_PATH";
    public static final String RAZPROPERTY_NER_MODEL_GENERAL = "NER_MODEL_GENERAL";
    public static final String RAZPROPERTY_NER_MODEL_GENERAL_UNBIASED = "NER_MODEL_GENERAL_UNBIASED";
    public static final String RAZPROPERTY_DATE_DETECTOR_NER_MODEL = "DATE_DETECTOR_NER_MODEL";
    public static final String RAZPROPERTY_STRING_DETECTOR_NER_MODEL = "STRING_DETECTOR_NER_MODEL";
    public static final String RAZPROPERTY_NUMERIC_DETECTOR_NER_MODEL = "NUMERIC_DETECTOR_NER_MODEL";
    public static final String RAZPROPERTY_CONVERSATION_NER_MODEL = "CONVERSATION_NER_MODEL";
    public static final String RAZPROPERTY_CONVERSATION_INPUT_DETECTOR_MODEL = "CONVERSATION_INPUT_DETECTOR_MODEL";
    public static final String RAZPROPERTY_MAPPER_COMBINATION_THRESHOLD = "NLP_MAPPER_COMBINATION_THRESHOLD";
    /**
     * Domain identifiers in mixed case. String.equals is case-sensitive, so a lookup by equals
     * treats "general" and "General" as different domains.
     */
    public static final String DOMAIN_GENRAL = "General";
    public static final String DOMAIN_PROJECTANALYTICS = "ProjectAnalytics";
    public static final String DOMAIN_CRMANALYTICS = "CRMAnalytics";
    public static final String RAZ_CREAMY_AUTOSUGGEST_MODEL = "RAZ_CREAMY_AUTOSUGGEST_MODEL";
    public static final String RAZ_NONCREAMY_AUTOSUGGEST_MODEL = "RAZ_NONCREAMY_AUTOSUGGEST_MODEL";
    public static final String RAZ_BACKUP_AUTOSUGGEST_MODEL = "RAZ_BACKUP_AUTOSUGGEST_MODEL";
    public static final String RAZPROPERTY_NER_TRANSLATION_DATECRITERIA = "TRANSLATION_NER_MODEL_DATE";
    public static final String RAZPROPERTY_NER_TRANSLATION_MULTIDATECRITERIA = "TRANSLATION_NER_MODEL_MULTIDATECRITERIA";
    public static final String RAZPROPERTY_NER_TRANSLATION_MULTICRITERIA = "TRANSLATION_NER_MODEL_MULTICRITERIA";
    public static final String RAZPROPERTY_NER_TRANSLATION_NUMERICCRITERIA = "TRANSLATION_NER_MODEL_NUMERICCRITERIA";
    public static final String RAZPROPERTY_CHUNKER_TRANSLATION_DATECRITERIA = "TRANSLATION_CHUNKER_MODEL_DATE";
    public static final String RAZPROPERTY_CHUNKER_TRANSLATION_MULTIDATECRITERIA = "TRANSLATION_CHUNKER_MODEL_MULTIDATECRITERIA";
    public static final String RAZPROPERTY_CHUNKER_TRANSLATION_NUMERICCRITERIA = "TRANSLATION_CHUNKER_MODEL_NUMERICCRITERIA";
    public static final String RAZPROPERTY_NER_DICTIONARY_PROB_DIMENSION = "NER_DICTIONARY_DIMENSION_PROB";
    public static final String RAZPROPERTY_NER_DICTIONARY_PROB_MEASURE = "NER_DICTIONARY_MEASURE_PROB";
    public static final String RAZPROPERTY_NER_DICTIONARY_PROB_CRITERIA = "NER_DICTIONARY_MEASURE_PROB";
    public static final String APPPROPERTY_MAPPERENGINE_CLASS = "MAPPERENGINE_CLASS";
    public static final String APPPROPERTY_COLUMNDATA_CLASS = "COLUMNVALUES_CLASS";
    public static final String APPPROPERTY_MAPPER_CLUSTER_COMBINATION_LIMIT = "MAPPER_CLUSTER_COMBINATION_LIMIT";
    public static final String APPPROPERTY_DATAMODEL_CREATOR_IMPL_CLASS = "DATAMODEL_CREATOR_IMPL";
    public static final String APPPROPERTY_RANKING_ENGINE_MULTITHREADFLOW_ENABLED =
            "RANKING_ENGINE_MULTITHREADFLOW_ENABLED";
    public static final String APPPROPERTY_RANKING_ENGINE_IMPL = "RANKING_ENGINE_IMPL";
    public static final String APPPROPERTY_NARRATION_ENGINE_NEW_FLOW_ENABLED = "NARRATION_ENGINE_NEW_FLOW_ENABLED";
    public static final String APPPROPERTY_CHUNKER_MODEL = "CHUNKER_MODEL";
    public static final String APPPROPERTY_UNBIASED_CHUNKER_MODEL = "CHUNKER_MODEL_UNBIASED";
    public static final String APPPROPERTY_NERMODEL_TYPE = "NERMODEL_TYPE";
    public static final String APPPROPERTY_CUSTOM_FEATURE_XML = "CUSTOM_FEATURE_XML";
    public static final String RAZPROPERTY_CORPORA_CONNECTOR_WORDS_FILE = "CORPORA_CONNECTOR_WORDS_FILE";
    public static final String RAZPROPERTY_IS_SENTENCE_LOGGING_ENABLED = "RAZ_STATS_LOG_SENTENCE";
    public static final String RAZPROPERTY_IS_FORECAST_ENABLED = "RAZ_IS_FORECAST_ENABLED";
    public static final String APPPROPERTY_PATH_TO_DATE_DETECTOR_CUSTOM_FEATURE_XML =
            "DATE_DETECTOR_CUSTOM_FEATURE_XML";
    public static final String APPPROPERTY_PATH_TO_DATE_DETECTOR_TOKEN_CLASS_FILE = "DATE_DETECTOR_TOKEN_CLASS_FILE";
    public static final String APPPROPERTY_PATH_TO_DATE_DETECTOR_CONSTANT_DICTIONARY_FILE =
            "DATE_DETECTOR_CONSTANT_DICTIONARY_FILE";
    public static final String APPPROPERTY_PATH_TO_STRING_DETECTOR_CUSTOM_FEATURE_XML =
            "STRING_DETECTOR_CUSTOM_FEATURE_XML";
    public static final String APPPROPERTY_PATH_TO_STRING_DETECTOR_TOKEN_CLASS_FILE =
            "STRING_DETECTOR_TOKEN_CLASS_FILE";
    public static final String APPPROPERTY_PATH_TO_NUMERIC_DETECTOR_CUSTOM_FEATURE_XML =
            "NUMERIC_DETECTOR_CUSTOM_FEATURE_XML";
    public static final String APPPROPERTY_PATH_TO_NUMERIC_DETECTOR_TOKEN_CLASS_FILE =
            "NUMERIC_DETECTOR_TOKEN_CLASS_FILE";

    /**
     * Public, static and not final, so one value is shared by every caller in the class loader and
     * any code may change it. It starts as the boxed false; if null is ever assigned, code that
     * unboxes it throws NullPointerException.
     */
    public static Boolean isStandAloneSetup = false;

    /**
     * Has no initializer, so it is null until some code assigns it, and readers must allow for
     * null.
     */
    public static String stringCriteriaTrainingDictionaryResourcePath;
    /**
     * Set explicitly to null at start and, like the field above, can be reassigned by any caller.
     */
    public static String demo_DM_XML_PATH = null;

    /* Library Resources */

    public static final String RAZ_TRAINING_DICTIONARY_FILE = "/training_dictionary.xml";
    public static final String RAZ_TRAINING_CONFLICTING_TAGS_FILE = "/conflicting_tags.txt";
    public static final String NER_POS_TRAIN_FILE = "/training_pos_dictionary.txt";

    /**
     * Two value strings whose names pair them with the NERMODEL_TYPE key declared above. They are
     * upper case and compared as exact text.
     */
    public static final String NERMODEL_TYPE_DEVSETUP = "DEVSETUP";
    public static final String NERMODEL_TYPE_NORMAL = "NORMAL";
    public static final String APPPROPERTY_PATH_TO_UMBC_DATA = "PATH_TO_UMBC_DATA";
    public static final String APPPROPERTY_EXPLICIT_CHUNKER_MODEL = "EXPLICIT_CHUNKER_MODEL";
    public static final String APPPROPERTY_PATTERN_LIMIT = "PATTERN_LIMIT";
    public static final String APPPROPERTY_LEX_DATA = "LEXDATA";
    public static final String APPPROPERTY_CHUNKER_TYPE = "CHUNKER_TYPE";
    public static final String APPPROPERTY_DATAMODEL_VERSION = "DATAMODEL_VERSION";
    /**
     * Lower-case values named for the DATAMODEL_VERSION key, unlike the upper-case key strings
     * around them; a case-sensitive compare against "Current" would fail.
     */
    public static final String APPPROPERTY_DATAMODEL_VERSION_CURRENT = "current";

    public static final String APPPROPERTY_DATAMODEL_VERSION_NEW = "new";
    public static final String APPPROPERTY_CHECKIN_FILE = "CHECKIN_FILE";
    public static final String APPPROPERTY_TARGET_ADDRESS = "TARGET_ADDRESS";
    public static final String APPPROPERTY_CHECKIN_LOGFILEPATH = "CHECKIN_LOGFILE";
    public static final String APPPROPERTY_IS_TRAINING_FILE_CHECKIN_ENABLED = "IS_TRAINING_FILE_CHECKIN_ENABLED";
    public static final String APPPROPERTY_SCALARIDENTIFIER_KEYWORDS_FILE_PATH =
            "SCALARIDENTIFIER_KEYWORDS_FILE_PATH";
    public static final String APPPROPERTY_SCALARIDENTIFIER_GEODATA = "SCALARIDENTIFIER_GEODATA";
    public static final String APPPROPERTY_QUERY_SUGGESTION_TEMPLATE_FILE_PATH =
            "RAZ_QUERY_SUGGESTION_TEMPLATE_FILE_PATH";
    public static final String APPPROPERTY_QUERY_SUGGESTION_TEMPLATE_XML_FILE_PATH =
            "RAZ_QUERY_SUGGESTION_TEMPLATE_XML_FILE_PATH";
    public static final String APPPROPERTY_INTEGRATED_QUERY_SUGGESTION_TEMPLATE_XML_FILE_PATH =
            "RAZ_INTEGRATED_QUERY_SUGGESTION_TEMPLATE_XML_FILE_PATH";
    public static final String APPPROPERTY_INTEGRATED_QUERY_SUGGESTION_TEMPLATE_FILE_PATH =
            "RAZ_INTEGRATED_QUERY_SUGGESTION_TEMPLATE_FILE_PATH";
    public static final String APPPROPERTY_WORDNET_PATH = "WORDNET_PATH";
    public static final String APPPROPERTY_EDIT_DISTANCE = "EDIT_DISTANCE";

    /**
     * Minimum span probabilities per NER tag kind, from lowest to highest: datefunction 0.35,
     * criteria 0.42, datecriteria 0.45, then default, dimension/measure and function all at 0.5,
     * and group at 0.65. For example, a span scored 0.44 reaches the criteria and datefunction
     * minimums but not datecriteria or any of the 0.5 values.
     */
    public static final double MINIMUM_SPAN_PROBABILITY_NER_DEFAULT = 0.5;
    public static final double MINIMUM_SPAN_PROBABILITY_NER_DIMENSION_MEASURE = 0.50;
    public static final double MINIMUM_SPAN_PROBABILITY_NER_DATEFUNCTION = 0.35;
    public static final double MINIMUM_SPAN_PROBABILITY_NER_GROUP = 0.65;
    public static final double MINIMUM_SPAN_PROBABILITY_NER_CRITERIA = 0.42;
    public static final double MINIMUM_SPAN_PROBABILITY_NER_DATECRITERIA = 0.45;
    public static final double MINIMUM_SPAN_PROBABILITY_NER_FUNCTION = 0.5;

    /* NER TAGS */

    public static final String TYPE_TABLE = "table";
    public static final String TYPE_DIMENSION = "dimension";
    public static final String TYPE_DATEFUNCTION = "datefunction";
    public static final String TYPE_MEASURE = "measure";
    public static final String TYPE_COLUMN = "column";
    public static final String TYPE_GROUP = "group";
    public static final String TYPE_CRITERIA = "criteria";
    public static final String TYPE_NEGATION = "negation";
    public static final String TYPE_DATECRITERIA = "datecriteria";
    public static final String TYPE_TOPBOTTOM = "topbottom";
    public static final String TYPE_NUMERICCRITERIA = "numericcriteria";
    public static final String TYPE_RANGE = "range";
    public static final String TYPE_GREATER = "greater";
    public static final String TYPE_LESSER = "lesser";
    public static final String TYPE_FUNCTION = "function";
    public static final String TYPE_WINDOWFUNCTION = "windowfunction";
    public static final String TYPE_CRITERIAKEY = "criteriaKey";
    public static final String TYPE_SORT = "sort";
    public static final String TYPE_REPORTTYPE = "reporttype";
    /**
     * start and continue are not entity kinds. Neither is in EXISTING_NER_TAGS_ARR.
     */
    public static final String TAG_START = "start";
    public static final String TAG_CONTINUE = "continue";
    public static final String TYPE_OTHER = "other";
    public static final String TYPE_YETTOFIND = "yetToFind";
    public static final String TYPE_ACTION = "action";
    public static final String TYPE_CONCEPT = "concept";
    public static final String TYPE_FORECAST = "forecast";

    /**
     * Set of known tag names, built once when the class initializes. It is a plain HashSet:
     * contains is a hash lookup, iteration does not follow the listed order, and an add or remove
     * by any caller changes it for all. It excludes table, column, start, continue, yetToFind and
     * connector. "whType" has no named constant in this class, and the literals "action" and
     * "concept" equal TYPE_ACTION and TYPE_CONCEPT by value.
     */
    public static final HashSet<String> EXISTING_NER_TAGS_ARR = new HashSet<>(Arrays
            .asList(TYPE_DIMENSION, TYPE_DATEFUNCTION, TYPE_MEASURE, TYPE_CRITERIA, TYPE_NEGATION, TYPE_DATECRITERIA,
                    TYPE_TOPBOTTOM, TYPE_NUMERICCRITERIA, TYPE_RANGE, TYPE_GREATER, TYPE_LESSER, TYPE_FUNCTION,
                    TYPE_WINDOWFUNCTION, TYPE_CRITERIAKEY, TYPE_SORT, TYPE_REPORTTYPE, TYPE_OTHER, TYPE_GROUP,
                    "whType", "action", TYPE_FORECAST, "concept"));

    /**
     * Short codes for most long tags; table, column, other, action, concept and forecast have
     * none. Some codes are prefixes of others, so a startsWith check on "d" would also accept "df"
     * and "dc", and one on "c" would accept "ck". Only an exact match separates them.
     */
    public static final String SHORT_TYPE_DIMENSION = "d";
    public static final String SHORT_TYPE_DATEFUNCTION = "df";
    public static final String SHORT_TYPE_MEASURE = "m";
    public static final String SHORT_TYPE_GROUP = "g";
    public static final String SHORT_TYPE_CRITERIA = "c";
    public static final String SHORT_TYPE_DATECRITERIA = "dc";
    public static final String SHORT_TYPE_TOPBOTTOM = "tb";
    public static final String SHORT_TYPE_NUMERICCRITERIA = "nc";
    public static final String SHORT_TYPE_RANGE = "r";
    public static final String SHORT_TYPE_GREATER = "gr";
    public static final String SHORT_TYPE_LESSER = "le";
    public static final String SHORT_TYPE_FUNCTION = "f";
    public static final String SHORT_TYPE_CRITERIAKEY = "ck";
    public static final String SHORT_TYPE_SORT = "s";
    public static final String SHORT_TYPE_NEGATION = "neg";
    public static final String SHORT_TYPE_WINDOWFUNCTION = "wf";
    public static final String SHORT_TYPE_REPORTTYPE = "rt";
    /**
     * Finer kinds of criteria key split by data type. Their text ends in lower-case "criteriakey",
     * while TYPE_CRITERIAKEY is "criteriaKey", so neither equals nor a case-sensitive endsWith
     * links the two.
     */
    public static final String GRANULAR_TYPE_NUMERICCRITERIAKEY = "numericcriteriakey";
    public static final String GRANULAR_TYPE_DATECRITERIAKEY = "datecriteriakey";
    public static final String GRANULAR_TYPE_STRINGCRITERIAKEY = "stringcriteriakey";

    /**
     * The fourteen tags that may sit inside a group. Group itself, reporttype, windowfunction,
     * other, table and column are absent. An array has no contains method, so a membership test
     * must scan it, for instance through Arrays.asList.
     */
    public static final String[] TYPE_ALLOWED_IN_GROUP =
            {TYPE_DIMENSION, TYPE_DATEFUNCTION, TYPE_MEASURE, TYPE_CRITERIAKEY, TYPE_CRITERIA, TYPE_NEGATION,
                    TYPE_FUNCTION, TYPE_NUMERICCRITERIA, TYPE_RANGE, TYPE_DATECRITERIA, TYPE_TOPBOTTOM, TYPE_GREATER,
                    TYPE_LESSER, TYPE_SORT};
    /**
     * The seven criteria-like tags. Each one is also in TYPE_ALLOWED_IN_GROUP, so a tag found here
     * also passes that group check. criteriaKey and negation are not included here.
     */
    public static final String[] TYPE_CRITERIA_ARR =
            {TYPE_CRITERIA, TYPE_DATECRITERIA, TYPE_TOPBOTTOM, TYPE_NUMERICCRITERIA, TYPE_RANGE, TYPE_GREATER,
                    TYPE_LESSER};

    public static final String NUMERIC_FUNCTION_SUM = "sum";
    public static final String NUMERIC_FUNCTION_MAX = "max";
    public static final String NUMERIC_FUNCTION_MIN = "min";
    public static final String NUMERIC_FUNCTION_AVG = "avg";
    /**
     * The standard deviation function is spelled "sd", not "stddev" or "standarddeviation".
     */
    public static final String NUMERIC_FUNCTION_STANDARDDEVIATION = "sd";
    public static final String NUMERIC_FUNCTION_VARIANCE = "variance";
    public static final String NUMERIC_FUNCTION_COUNT = "count";
    public static final String NUMERIC_FUNCTION_DISTINCTCOUNT = "distinctcount";
    /**
     * These three values equal TYPE_MEASURE, TYPE_DIMENSION and TYPE_RANGE character for
     * character. A bare string therefore cannot tell a function name from a tag with the same
     * text; the caller has to know which namespace it holds.
     */
    public static final String NUMERIC_FUNCTION_MEASURE = "measure";
    public static final String NUMERIC_FUNCTION_DIMENSION = "dimension";
    public static final String NUMERIC_FUNCTION_RANGE = "range";

    public static final String DATE_FUNCTION_YEAR = "year";
    public static final String DATE_FUNCTION_MONTH = "month";
    public static final String DATE_FUNCTION_WEEK = "week";
    /**
     * "day" stands for day of month and "hour" for hour of day, as the constant names say; the
     * strings themselves carry no such qualifier.
     */
    public static final String DATE_FUNCTION_DAY_OF_MONTH = "day";
    public static final String DATE_FUNCTION_HOUR_OF_DAY = "hour";
    public static final String DATE_FUNCTION_QUARTER = "quarter";
    /**
     * Same text as TYPE_OTHER. The two are separate constants, so changing one leaves the other as
     * it was.
     */
    public static final String CHUNK_OTHER = "other";

    public static final String REPORT_TYPE_CHART = "chart";

    public static final String WORDNET_SYSTEMPROP_KEY = "wordnet.database.dir";

    /* query details json  */

    public static final String QD_DIMENSION = "dimension";
    public static final String QD_MEASURE = "measure";
    public static final String QD_CRITERIA = "criteria";
    public static final String QD_REPORTTYPE = "reporttype";
    public static final String QD_TOKENS = "tokens";
    public static final String QD_FUNCTIONTOKENS = "function_tokens";
    public static final String QD_DATATYPE = "data_type";
    public static final String QD_ID = "id";
    public static final String QD_C_COLUMNTOKENS = "column_tokens";
    public static final String QD_C_RELATEDID = "related_id";
    public static final String QD_C_CRITERIATYPE = "criteria_type";

    /**
     * The criteria column probabilities step down as the scope widens: restricted 1.0, restricted
     * table 0.95, all 0.90. The narrowest scope keeps the highest value.
     */
    public static final double DATAMODEL_WEIGHT_DEFAULT = 1.0;
    public static final double RESTRICTED_CRITERIA_COLUMN_PROBABILITY = 1.0;
    public static final double RESTRICTED_TABLE_CRITERIA_COLUMN_PROBABILITY = 0.95;
    public static final double ALL_CRITERIA_COLUMN_PROBABILITY = 0.90;

    public static final double TRIE_BACKUP_RATIO_THRESHOLD = 0.75;

    /**
     * Lower-case map keys for a column location record: table, column, weight, type and property.
     */
    public static final String LOCATION_TABLENAME = "tablename";
    public static final String LOCATION_COLUMNNAME = "columnname";
    public static final String LOCATION_WEIGHT = "weight";
    public static final String LOCATION_COLTYPE = "coltype";
    public static final String LOCATION_COLPROPERTY = "colproperty";

    /**
     * Boxed Integer limits. Compare them with equals or after unboxing: == between two Integer
     * objects compares identity, and it only seems to work for small values such as 25 because
     * Integer.valueOf caches -128 to 127.
     */
    public static final Integer DEFAULT_METADATAMAP_SIZE_LIMIT = 25;

    public static final Integer RAZ_OUTPUTS_LIMIT = 5;

    public static final String TRAINING_TEMP_DIR = "TrainingTempDir";
    public static final String MODELTYPE = "MODELTYPE";

    /**
     * "CHUNKERTYPE" has no underscore, so it is a different key from the "CHUNKER_TYPE" string
     * declared earlier.
     */
    public static final String CHUNKER_TYPE = "CHUNKERTYPE";
    /**
     * Chunker codes 0, 1 and 2.
     */
    public static final Integer DEFAULT_CHUNKER = 0;
    public static final Integer EXPLICIT_CHUNKER = 1;
    public static final Integer HYBRID_CHUNKER = 2;

    /**
     * Model codes that reuse 0 and 1, the same numbers as the chunker codes. An int alone does not
     * say which code set it belongs to.
     */
    public static final Integer BIASED_MODEL = 0;
    public static final Integer UNBIASED_MODEL = 1;

    public static final String RAZ_VISUALIZATION_SUGGESTIONS_FILE_PATH = "RAZ_VISUALIZATION_SUGGESTIONS_FILE_PATH";
    public static final String RAZ_SERVICE_CONF_FILE_PATH = "RAZ_SERVICE_CONF_FILE_PATH";
    /**
     * Dotted lower-case keys, unlike the upper-case underscore keys elsewhere in this class.
     */
    public static final String REPORTSNLP_CAN_USE_DATA = "reports.nlp.can.use.data";
    public static final String REPORTSNLP_CAN_USE_DATA_FOR_AUTOSUGGEST_VALIDATION =
            "reports.nlp.can.use.data.autosuggestvalidation";

    public static final String APPPROPERTY_REPORTS_NLP_TESTING_MODE = "REPORTS_NLP_TESTING_MODE";
    public static final String APPPROPERTY_REPORTS_NLP_TEST_CASES_PATH = "REPORTS_NLP_TESTCASES_FILE_PATH";
    public static final String APPPROPERTY_REPORTS_NLP_AUTOSUGGEST_TEST_CASES_PATH =
            "REPORTS_NLP_AUTOSUGGEST_TESTCASES_FILE_PATH";
    public static final String APPPROPERTY_NLP_CONVERSATION_USERS_LIST = "nlp.conversation.userslist";
    public static final String RAZ_NDFA_TRANSITION_TABLE_PATH = "NDFA_TRANSITION_FILE_PATH";
    public static final String RAZ_SERVICE_STATS_LABELS = "RAZ_SERVICE_STATS_LABELS";

    /* Table Columns Analyzers default values (start) */

    public static final Set<ColumnType> BEST_DIMENSION_TYPE_SET = new HashSet<>(Arrays
            .asList(ColumnType.PLAIN, ColumnType.DATE, ColumnType.GEO));

    public static final Set<ColumnType> BEST_DIMENSION_TYPE_SET_WITHOUT_DATE = new HashSet<>(Arrays
            .asList(ColumnType.PLAIN, ColumnType.GEO));

    /**
     * Every column type a dimension may have: the best set plus AUTO, MULTI_LINE, EMAIL, URL and
     * BOOLEAN. It shares no member with the measure sets.
     */
    public static final Set<ColumnType> DIMENSION_TYPE_SET = new HashSet<>(Arrays
            .asList(ColumnType.AUTO, ColumnType.PLAIN, ColumnType.MULTI_LINE, ColumnType.EMAIL, ColumnType.URL,
                    ColumnType.DATE, ColumnType.BOOLEAN, ColumnType.GEO));

    /**
     * MEASURE, BEST_MEASURE and NUMERIC sets list the same five types but are three separate
     * HashSet instances. Editing one, or changing its declaration, does not change the others.
     */
    public static final Set<ColumnType> MEASURE_TYPE_SET = new HashSet<>(Arrays
            .asList(ColumnType.NUMBER, ColumnType.POSITIVE_NUMBER, ColumnType.DECIMAL_NUMBER, ColumnType.CURRENCY,
                    ColumnType.PERCENT));

    public static final Set<ColumnType> BEST_MEASURE_TYPE_SET = new HashSet<>(Arrays
            .asList(ColumnType.NUMBER, ColumnType.POSITIVE_NUMBER, ColumnType.DECIMAL_NUMBER, ColumnType.CURRENCY,
                    ColumnType.PERCENT));

    public static final Set<ColumnType> DATE_TYPE_SET = new HashSet<>(Arrays.asList(ColumnType.DATE));

    /**
     * The dimension set minus AUTO, DATE and BOOLEAN, which leaves the text-like and geographic
     * types.
     */
    public static final Set<ColumnType> STRING_TYPE_SET = new HashSet<>(Arrays
            .asList(ColumnType.PLAIN, ColumnType.MULTI_LINE, ColumnType.EMAIL, ColumnType.URL, ColumnType.GEO));

    public static final Set<ColumnType> NUMERIC_TYPE_SET = new HashSet<>(Arrays
            .asList(ColumnType.NUMBER, ColumnType.POSITIVE_NUMBER, ColumnType.DECIMAL_NUMBER, ColumnType.CURRENCY,
                    ColumnType.PERCENT));

    /**
     * Geographic scalar datatypes from continent down to city or town.
     */
    public static final Set<Datatype> WHERE_SCALAR_TYPE_SET = new HashSet<>(Arrays
            .asList(Datatype.CONTINENT, Datatype.COUNTRY, Datatype.STATE_PROVINCE, Datatype.COUNTY, Datatype.CITY_TOWN));

    public static final String NLP_LOGGER_ENABLE = "NLP_LOGGER_ENABLE";
    public static final String APPPROPERTY_ASSOCIATED_MATCH_LIMIT = "ASSOCIATED_MATCH_LIMIT";
    public static final String APPPROPERTY_ASSOCIATED_MATCH_HOP_LIMIT = "ASSOCIATED_MATCH_HOP_LIMIT";
    public static final String APPPROPERTY_ASSOCIATED_MATCH_LIMITER_TYPE = "ASSOCIATED_MATCH_LIMITER_TYPE";
    public static final String HOP_LIMIT = "HOP_LIMIT";
    /**
     * Computed by calling RAZUtil once, during class initialization, so later changes to whatever
     * that method reads do not reach this field. While the call runs, the non-constant fields
     * declared further down, such as the boxed Integers and the arrays, are still null. If the
     * call throws, class initialization fails and RAZConstants cannot be used.
     */
    public static final Integer HOP_LIMIT_VALUE = RAZUtil.getAssociatedMatchLimit();
    public static final String COUNT_LIMIT = "COUNT_LIMIT";
    public static final String RAZPROPERTY_NUMBER_OF_TABLES_LIMIT = "NUMBER_OF_TABLES_LIMIT";
    /**
     * Default for the NUMBER_OF_TABLES_LIMIT key declared just above.
     */
    public static final Integer DEFAULT_NUMBER_OF_TABLES_LIMIT = 5;
    public static final String APPLY_IMPLICITDATECRITERIA_FOR_DATEFUNCTION =
            "APPLY_IMPLICITDATECRITERIA_FOR_DATEFUNCTION";
    public static final String APPPROPERTY_RAZ_USE_DISTINCT_QUERY_FOR_ENUM =
            "RAZ_USE_DISTINCT_QUERY_FOR_ENUM";
    public static final String APPPROPERTY_RAZ_USE_DEFAULT_VALUES_FOR_BOOLEAN_COLUMN = "USE_DEFAULT_VALUES_FOR_BOOLEAN";
    public static final String APPPROPERTY_DEFAULT_BOOLEAN_TRUE_VALUE = "DEFAULT_BOOLEAN_COLUMN_TRUE_VALUE";
    public static final String APPPROPERTY_DEFAULT_BOOLEAN_FALSE_VALUE = "DEFAULT_BOOLEAN_COLUMN_FALSE_VALUE";
    public static final String RAZPROPERTY_ENTITIES_REORDERING_ALLOWED = "RAZ_ENTITIES_REORDERING_ALLOWED";
    /**
     * Boxed default true for the entity reordering key on the previous line.
     */
    public static final Boolean RAZPROPERTY_ENTITIES_REORDERING_ALLOWED_DEFAULT = true;
    /**
     * Fully qualified class names held as plain strings. The compiler does not check them, so
     * renaming or moving those classes leaves these values pointing at names that no longer exist.
     */
    public static final String NLP_RAZ_NER_FACTORY_CLASS_NAME =
            "com.zoho.nlp.raz.features.CustomTokenNameFinderFactory";
    public static final String NLP_RAZ_NER_BIOCODEC_CLASS_NAME =
            "com.zoho.nlp.features.CustomBioCodec";
    public static final String NLP_DATE_DETECTOR_NER_FACTORY_CLASS_NAME =
            "com.zoho.nlp.translation.translator.datedetector.features.CustomTokenNameFinderFactory";
    public static final String NLP_STRING_DETECTOR_NER_FACTORY_CLASS_NAME =
            "com.zoho.nlp.translation.translator.stringcriteriadetector.features.StringCriteriaDetectorTokenNameFinderFactory";
    public static final String NLP_NUMERIC_DETECTOR_NER_FACTORY_CLASS_NAME =
            "com.zoho.nlp.translation.translator.numericdetector.features.CustomTokenNameFinderFactory";
    public static final String MAX_CANDIDATES_FUZZY_MATCH = "MAX_CANDIDATES_FUZZY_MATCH";
    /**
     * Matcher and dictionary names. "trie" is written as a separate literal in three constants;
     * they are equal by value but not linked, so editing one leaves the others as they were.
     */
    public static final String NLP_COLUMN_MATCHER_REGEX = "regex";
    public static final String NLP_COLUMN_MATCHER_TRIE = "trie";
    public static final String NLP_COLUMN_MATCHER_REGEXTRIE = "regex_trie";
    public static final String NLP_COLUMN_DICTIONARY_OPENNLP = "opennlp";
    public static final String NLP_COLUMN_DICTIONARY_TRIE = "trie";
    /**
     * Default for the MAX_CANDIDATES_FUZZY_MATCH key above.
     */
    public static final Integer DEFAULT_MAX_CANDIDATES_FUZZY_MATCH = 500;
    public static final String NLP_COLUMN_MATCHER_DEFAULT = "trie";
    /**
     * Positions of the cluster, table, column and synonym parts in a four-part id, in that order,
     * from 0 to 3.
     */
    public static final Integer CLUSTER_ID_INDEX = 0;
    public static final Integer TABLE_ID_INDEX = 1;
    public static final Integer COLUMN_ID_INDEX = 2;
    public static final Integer SYNONYM_ID_INDEX = 3;

    /**
     * Parts joined with this separator must not contain it themselves: joining "a_b" and "c" gives
     * "a_b_c", which splits back into three parts instead of two.
     */
    public static final String CLIENT_ID_SEPERATOR = "_";


    public static final String MAX_COLUMNS_START_END_TIME_KEY = "MAX_COLUMNS_START_END_TIME";
    /**
     * Default for the key on the previous line.
     */
    public static final Integer DEFAULT_COLUMNS_START_END_TIME = 1;

    /**
     * Suggestion limits: 30 per category, and 1000 for the valid-combination check on other
     * columns. The mapper combination default below uses the same 1000.
     */
    public static final Integer MAX_SUGGESTIONS_FOR_CATEGORY = 30;
    public static final Integer OTHER_COLUMNS_SUGG_VALID_COMB_LIMIT_CHECK = 1000;

    public static final Integer DEFAULT_MAX_MAPPER_COMBINATIONS_THRESHOLD = 1000;

    /**
     * Dictionary matches start from a lower base than match-finder matches, 0.65 against 1.0. The
     * 0.5 dictionary match threshold lies below both bases.
     */
    public static final Double BASE_PROBABILITY_FOR_MATCH_FINDER = 1.0;
    public static final Double BASE_PROBABILITY_FOR_DICT = 0.65;
    public static final Double THRESHOLD_PROBABILITY_FOR_DICT_MATCH = 0.5;

    /**
     * Twelve exact-match stages: column, then table, then table-column. Within each, actual names
     * come before synonyms and direct forms before stemmed ones. Any code that walks the array
     * sees this order.
     */
    public static final DBMetaMatchSubStage[] EXACT_MATCH_STAGES = new DBMetaMatchSubStage[]{
            DBMetaMatchSubStage.COLUMN_ACTUAL_DIRECT,
            DBMetaMatchSubStage.COLUMN_ACTUAL_STEMMED,
            DBMetaMatchSubStage.COLUMN_SYNONYM_DIRECT,
            DBMetaMatchSubStage.COLUMN_SYNONYM_STEMMED,
            DBMetaMatchSubStage.TABLE_ACTUAL_DIRECT,
            DBMetaMatchSubStage.TABLE_ACTUAL_STEMMED,
            DBMetaMatchSubStage.TABLE_SYNONYM_DIRECT,
            DBMetaMatchSubStage.TABLE_SYNONYM_STEMMED,
            DBMetaMatchSubStage.TABLE_COLUMN_ACTUAL_DIRECT,
            DBMetaMatchSubStage.TABLE_COLUMN_ACTUAL_STEMMED,
            DBMetaMatchSubStage.TABLE_COLUMN_SYNONYM_DIRECT,
            DBMetaMatchSubStage.TABLE_COLUMN_SYNONYM_STEMMED
    };


    /**
     * Regex for one or more whitespace characters. "top  5 sales".split(SPACE_SPLITTER_PATTERN)
     * gives three tokens despite the double space, but a leading space produces an empty first
     * element.
     */
    public static final String SPACE_SPLITTER_PATTERN = "\\s+";
    /**
     * A single double-quote character; it has no special meaning in a regex, so it also matches
     * literally.
     */
    public static final String DOUBLE_QUOTE_PATTERN = "\"";

    public static final String APPPROPERTY_SENTENCE_LOG_FILE_PATH = "SENTENCE_LOG_FILE_PATH";

    public static final String APPPROPERTY_COLUMN_MATCHER_APPROACH = "RAZ_COLUMN_MATCHER_APPROACH";
    public static final String COLUMN_MATCHER_APPROACH1 = "APPROACH1";
    public static final String COLUMN_MATCHER_APPROACH2 = "APPROACH2";
    /**
     * The default is set from COLUMN_MATCHER_APPROACH2 itself, so editing that string changes the
     * default too.
     */
    public static final String DEFAULT_COLUMN_MATCHER_APPROACH = COLUMN_MATCHER_APPROACH2;

    public static final String APPPROPERTY_RAZ_TOKENIZER_PREPROCESSING_ENABLE = "RAZ_TOKENIZER_PREPROCESSING_ENABLE";
    /**
     * Flag values held as strings, not booleans, so they are compared as text.
     */
    public static final String RAZ_TOKENIZER_PREPROCESSING_TRUE = "true";
    public static final String RAZ_TOKENIZER_PREPROCESSING_FALSE = "false";
    public static final String DEFAULT_RAZ_TOKENIZER_PREPROCESSING_ENABLE = "true";

    /**
     * Column caps: 100 when alternate suggestions are built, 10 for regular suggestions.
     */
    public static final Integer MAX_COLUMNS_FOR_ALTERNATE_SUGGESTIONS = 100;
    public static final Integer MAX_COLUMNS_FOR_SUGGESTIONS = 10;

    /**
     * Default 0.2 for the key on the next line.
     */
    public static final Double THRESHOLD_DATA_MATCH_PROB = 0.2;
    public static final String THRESHOLD_DATA_MATCH_PROB_KEY = "THRESHOLD_DATA_MATCH_PROB";

    public static final String MAX_DATA_ENDSWITH_CONTAINS_CHECK = "MAX_DATA_FOR_ENDS_CONTAINS_CHECK";
    /**
     * Default for the ends-with and contains check key above.
     */
    public static final Integer DEFAULT_MAX_DATA_ENDSWITH_CONTAINS_CHECK = 1000;

    public static final String DUMMY_TOKEN_VALUE = "asdgaebzcsdgasdgawe";

    public static final String THRASHED_ENTITIES_HANDLING = "THRASHED_ENTITIES_HANDLING";
    /**
     * Handling defaults to on, with a count of 2.
     */
    public static final Boolean DEFAULT_THRASHED_ENTITIES_HANDLING = Boolean.TRUE;
    public static final String THRASHED_ENTITIES_HANDLING_COUNT = "THRASHED_ENTITIES_HANDLING_COUNT";
    public static final Integer DEFAULT_THRASHED_ENTITIES_HANDLING_COUNT = 2;

    public static final String RAZ_DATA_MATCHER_APPROACH = "RAZ_DATA_MATCHER_APPROACH";
    public static final String RAZ_DATA_MATCHER_APPROACH_1 = "RAZ_DATA_MATCHER_APPROACH_1";
    public static final String RAZ_DATA_MATCHER_APPROACH_2 = "RAZ_DATA_MATCHER_APPROACH_2";
    /**
     * Set from RAZ_DATA_MATCHER_APPROACH_2 itself, so the default follows any change to that
     * constant.
     */
    public static final String DEFAULT_RAZ_DATA_MATCHER_APPROACH = RAZ_DATA_MATCHER_APPROACH_2;
    /**
     * Boxed true defaults for the date criteria refinement and table view keys declared below.
     */
    public static final Boolean DEFAULT_RAZ_DATE_CRITERIA_REFINEMENT_ALLOWED = true;
    public static final Boolean DEFAULT_RAZ_TABLE_VIEW_ALLOWED = true;

    /* Library Resources (end) */

    /* App Properties (start) */

    public static final String APP_PROPERTY_DATE_CRITERIA_REFINEMENT_ALLOWED = "RAZ_DATE_CRITERIA_REFINEMENT_ALLOWED";
    public static final String APP_PROPERTY_RAZ_TABLE_VIEW_ALLOWED = "RAZ_TABLE_VIEW_ALLOWED";
    public static final String APP_PROPERTY_UPLOAD_RAZ_STATS = "UPLOAD_RAZ_STATS";
    public static final String RAZ_PROPERTY_MAPPER_COMB_VALIDATOR = "RAZ_MAPPER_COMB_VALIDATOR";
    public static final String APP_PROPERTY_BLACKLISTED_TABLES_RELATIONSHIP = "RAZ_ALLOW_BLACKLISTED_TABLES_FOR_RELATIONSHIP";
    public static final String APP_PROPERTY_ASENGINE_AFTER_CREATEREPORT = "RAZ_ASENGINE_AFTER_CREATEREPORT";
    public static final String APP_PROPERTY_FIND_INSIGHTS = "RAZ_FIND_INSIGHTS";
    /**
     * A numeric value of 5 placed among the key strings; it is not a property name.
     */
    public static final Integer IMPLICIT_COLUMNS_COUNT = 5;
    public static final String APP_PROPERTY_TESTCASE_TAGS= "RAZ_TESTCASE_TAGS";
    public static final String APP_PROPERTY_ADVANCED_UNSTRUCTURED_TO_STRUCTURED_ALLOWED = "RAZ_ALLOW_ADVANCED_UNSTRUCTURED_TO_STRUCTURED_IMPL";
    public static final String APP_PROPERTY_INCOMPLETE_SENTENCE_HANDLING_ALLOWED = "RAZ_ALLOW_INCOMPLETE_SENTENCE_HANDLING";
    public static final String APP_PROPERTY_AGGREGATE_CHUNKING_ALLOWED = "RAZ_ALLOW_AGGREGATE_CHUNKING";
    public static final String APP_PROPERTY_ALLOW_PARTAL_MATCHES = "RAZ_ALLOW_PARTIAL_MATCHES";

    /* App Properties (end) */

    /*App Tags */

    public static final String ADD_UNIT_TEST = "ADD_UNIT_TEST";

    /* Codes */

    public static final String RAZ_CONV_QD_STRING = "qd";

    /**
     * Keys for switching the date and string detector NER. The same text appears as literals in
     * DYNAMIC_APPPROPERTIES, so renaming either key string means updating that list as well.
     */
    public static final String RAZPROPERTY_USE_DATE_DETECTOR_NER = "USE_DATE_DETECTOR_NER";
    public static final String RAZPROPERTY_USE_STRING_DETECTOR_NER = "USE_STRING_CRITERIA_DETECTOR_NER";

    /**
     * Test case tag names in mixed case. Equals matching against them is case-sensitive, so "ner"
     * does not match "NER".
     */
    public static final String[] DEFAULT_TESTCASE_TAGS = {"NER","DateDetector","Chunker","MapperEngine","RankingEngine","MatchFinder","FunctionFinder","SRL","UnstructuredQueries","ThrashEntitiesHandler","Tokenizer","DictionarySpans","AGGNER","ResolveConfusions","ExtractQueryDetails","DataModelHandler","ExplicitEntitiesHandler","ImplicitEntitiesHandler","MultiPass","Visualization","Narration","Conversation"};
    /**
     * Property keys collected in a plain array. Entries written as literals are not linked to the
     * constants of the same text. Because it is an array, repeated values are kept and a
     * membership test has to scan it from start to end.
     */
    public static final String[] DYNAMIC_APPPROPERTIES = {"APPLY_IMPLICITDATECRITERIA_FOR_DATEFUNCTION", "METADATA_LRU_LIMIT", "ENUMDATA_LRU_LIMIT",
            "LRU_MECHANISM_FOR_SRL_DATA", "LRU_MECHANISM_FOR_META", "MAX_MEM_FOR_LRU_META", "MAX_MEM_FOR_LRU_SRL_DATA", "MAPPER_CLUSTER_COMBINATION_LIMIT",
            "RAZ_LRU_STORAGE_ENABLED", "RAZ_SECONDARY_STORAGE_ENABLED", "TRACING", "NLPTRACER_ACCESS_USERS", "RAZ_COLUMN_MATCHER_APPROACH", "RAZ_TOKENIZER_PREPROCESSING_ENABLE", "ASSOCIATED_MATCH_LIMIT",
            "THRESHOLD_MEM_FOR_LRU_META", "THRESHOLD_MEM_FOR_LRU_SRL_DATA", "MAX_DATA_FOR_ENDS_CONTAINS_CHECK", "RAZ_TOKENIZER_CLASS_TYPE", "THRESHOLD_DATA_MATCH_PROB","REPORTS_NLP_TESTING_MODE","THRESHOLD_DATA_DICT_PROB",
            "USE_DATE_DETECTOR_NER", "USE_STRING_CRITERIA_DETECTOR_NER", "USE_CONNECTOR_SYNONYMS", DUMMY_TOKEN_VALUE,THRASHED_ENTITIES_HANDLING, "RAZ_ENTITIES_PROCESSING_ITERATIONS_COUNT", "DICTIONARY_THRESHOLD_PROB", "MAX_INPUT_FOR_NEXT_PASS",APPPROPERTY_RANKING_ENGINE_MULTITHREADFLOW_ENABLED,
            "RAZ_DATA_MATCHER_APPROACH",APPPROPERTY_NARRATION_ENGINE_NEW_FLOW_ENABLED,"RAZ_SEPARATING_ALLOWED","RAZ_DATE_CRITERIA_REFINEMENT_ALLOWED",APP_PROPERTY_RAZ_TABLE_VIEW_ALLOWED, APP_PROPERTY_ASENGINE_AFTER_CREATEREPORT, "RAZ_SERVICE_STATS_LABELS","UPLOAD_RAZ_STATS","RAZ_STATS_LOG_SENTENCE",
            "RAZ_TESTCASE_TAGS","NUMBER_OF_TABLES_LIMIT","RAZ_FIND_INSIGHTS","SCALAR_IDENTIFIER_GEO_MODEL_TYPE", APPPROPERTY_RANKING_ENGINE_IMPL, APP_PROPERTY_ADVANCED_UNSTRUCTURED_TO_STRUCTURED_ALLOWED, APP_PROPERTY_FIND_INSIGHTS,
            APP_PROPERTY_INCOMPLETE_SENTENCE_HANDLING_ALLOWED, ADD_UNIT_TEST, APPPROPERTY_NLP_CONVERSATION_USERS_LIST
            ,APP_PROPERTY_ALLOW_PARTAL_MATCHES,"NLP_IS_CONVERSATION_ENABLED",RAZPROPERTY_IS_FORECAST_ENABLED};
    /**
     * JSON keys for tracer output. Two of them contain spaces, so they must be used exactly as
     * written.
     */
    public static final String NLP_TRACER_JSON_METHOD_ID = "Method ID";
    public static final String NLP_TRACER_JSON_TOTAL_TIME = "Total Time";
    public static final String NLP_TRACER_JSON_IS_INCLUDE_FOR_PERFORMANCE_STATS = "isIncludeForPerformanceStats";
    /**
     * A relative path. Used as a file path, it resolves against the working directory of the
     * running process.
     */
    public static final String PATH_TO_WRITE_COLUMN_DETAILS = "./conf/nlp/models/zreports";
    /**
     * Tag string declared apart from the other TYPE_ tags. It is not in EXISTING_NER_TAGS_ARR.
     */
    public static final String TYPE_CONNECTOR = "connector";
    public static final String APPPROPERTY_DATAMODELREQ_CLASS = "DATAMODELREQ_CLASS";
    public static final String APPPROPERTY_RESOLVECONFUSION_CLASS = "RESOLVECONFUSION_CLASS";
    public static final String APPPROPERTY_RANKINGENGINE_CLASS = "RANKINGENGINE_CLASS";

    /**
     * Key, with a default of 2 on the next line.
     */
    public static final String SPELLING_CORRECTION_MINIMUM_INITIAL_CHARACTERS = "SPELLING_CORRECTION_MINIMUM_INITIAL_CHARACTERS";
    public static final Integer SPELLING_CORRECTION_MINIMUM_INITIAL_CHARACTERS_DEFAULT = 2;

}

/*
 * Holds the property keys and names used to find and label translation models, dictionaries and
 * pattern files. Many keys are not literals but come from TranslationModelUtil.getValue, which
 * pairs a TranslationType with one of four resource kinds, so they are computed once when the
 * class initializes. Two static maps link NER and chunker model keys to short domain names, and
 * parallel arrays list the keys and names for the six criteria types. Static fields and blocks run
 * in source order, so each map must be declared, and each derived key assigned, before the block
 * that fills it.
 */
package com.zoho.nlp.translation.model;

import com.zoho.nlp.translation.TranslationEngine;

import java.util.HashMap;
import java.util.Map;

/**
 *Class for accessing all model constants related to translation
 */
@SuppressWarnings("javadoc")
public class TranslationModelConstants {

	/**
	 * Maps each NER model property key to a short domain name. The first static block fills it
	 * with nine entries: six criteria types plus three detectors.
	 */
	public static final Map<String, String> TRANSLATION_NER_MODEL_MAP = new HashMap<String, String>();
	/**
	 * Does the same for chunker model keys, filled later with six entries and no detectors. Both
	 * maps are declared first so they exist when the static blocks run.
	 */
	public static final Map<String, String> TRANSLATION_CHUNKER_MODEL_MAP = new HashMap<String, String>();

	/**
	 * Resource-kind selectors passed to TranslationModelUtil.getValue together with a
	 * TranslationType. ModelHandler uses the same four when probing the translation properties for
	 * a type.
	 */
	public static final String TRANSLATION_NER = "TRANSLATION_NER";
	public static final String TRANSLATION_CHUNKER = "TRANSLATION_CHUNKER";
	public static final String TRANSLATION_DICTIONARY = "TRANSLATION_DICTIONARY";
	public static final String DETECTOR_NER = "DETECTOR_NER";

	// ****************************Translation NER Models*************************************
	public static final String TRANSLATION_NER_MODEL_DATE = TranslationModelUtil.getValue(TranslationEngine.TranslationType.DATE_CRITERIA, TRANSLATION_NER);
	public static final String TRANSLATION_NER_MODEL_NUMERICCRITERIA = TranslationModelUtil.getValue(TranslationEngine.TranslationType.NUMERIC_CRITERIA, TRANSLATION_NER);
	public static final String TRANSLATION_NER_MODEL_STRINGCRITERIA = TranslationModelUtil.getValue(TranslationEngine.TranslationType.STRING_CRITERIA, TRANSLATION_NER);
	public static final String TRANSLATION_NER_MODEL_TOPBOTTOMCRITERIA = TranslationModelUtil.getValue(TranslationEngine.TranslationType.TOP_BOTTOM_CRITERIA, TRANSLATION_NER);
	public static final String TRANSLATION_NER_MODEL_MULTIDATECRITERIA = TranslationModelUtil.getValue(TranslationEngine.TranslationType.MULTI_DATE_CRITERIA, TRANSLATION_NER);
	public static final String TRANSLATION_NER_MODEL_MULTICRITERIA = TranslationModelUtil.getValue(TranslationEngine.TranslationType.MULTI_CRITERIA, TRANSLATION_NER);
	/**
	 * Detector keys use DETECTOR_NER instead of TRANSLATION_NER. Only date, string and numeric
	 * criteria have one, and these three keys are absent from APPPROPERTY_NER_MODEL.
	 */
	public static final String TRANSLATION_NER_MODEL_DATE_DETECTOR = TranslationModelUtil.getValue(TranslationEngine.TranslationType.DATE_CRITERIA,DETECTOR_NER);
	public static final String TRANSLATION_NER_MODEL_STRING_CRITERIA_DETECTOR = TranslationModelUtil.getValue(TranslationEngine.TranslationType.STRING_CRITERIA,DETECTOR_NER);
	public static final String TRANSLATION_NER_MODEL_NUMERIC_DETECTOR = TranslationModelUtil.getValue(TranslationEngine.TranslationType.NUMERIC_CRITERIA,DETECTOR_NER);

	/**
	 * Lists the six criteria NER keys in the same order as the names in DOMAIN_NER_ALL, so index i
	 * of one matches index i of the other.
	 */
	public static final String APPPROPERTY_NER_MODEL[] = {          
			TRANSLATION_NER_MODEL_DATE,              
			TRANSLATION_NER_MODEL_NUMERICCRITERIA,     
			TRANSLATION_NER_MODEL_STRINGCRITERIA,      
			TRANSLATION_NER_MODEL_TOPBOTTOMCRITERIA,
			TRANSLATION_NER_MODEL_MULTIDATECRITERIA,
			TRANSLATION_NER_MODEL_MULTICRITERIA};

	/**
	 * Short domain names stored as the map values. As literals they are compile-time constants,
	 * unlike the keys above, which exist only after getValue has run.
	 */
	public static final String TRANSLATION_DATE = "date_criteria";
	public static final String TRANSLATION_NUMERICCRITERIA = "numeric_criteria";
	public static final String TRANSLATION_STRINGCRITERIA = "string_criteria";
	public static final String TRANSLATION_TOPBOTTOMCRITERIA = "topbottom_criteria";
	public static final String TRANSLATION_MULTIDATECRITERIA = "multi_date_criteria";
	public static final String TRANSLATION_MULTICRITERIA = "multi_criteria";
	public static final String TRANSLATION_DATE_DETECTOR="date_detector";
	public static final String TRANSLATION_NUMERIC_DETECTOR="numeric_detector";
	public static final String TRANSLATION_STRING_DETECTOR="string_detector";

	static {

		// Runs after all nine NER keys above are assigned; moved above them, it would find those
		// keys still null. A repeated key would replace the earlier entry, because HashMap.put
		// overwrites.
		TRANSLATION_NER_MODEL_MAP.put(TRANSLATION_NER_MODEL_DATE, TRANSLATION_DATE);
		TRANSLATION_NER_MODEL_MAP.put(TRANSLATION_NER_MODEL_NUMERICCRITERIA, TRANSLATION_NUMERICCRITERIA);
		TRANSLATION_NER_MODEL_MAP.put(TRANSLATION_NER_MODEL_STRINGCRITERIA, TRANSLATION_STRINGCRITERIA);
		TRANSLATION_NER_MODEL_MAP.put(TRANSLATION_NER_MODEL_TOPBOTTOMCRITERIA, TRANSLATION_TOPBOTTOMCRITERIA);
		TRANSLATION_NER_MODEL_MAP.put(TRANSLATION_NER_MODEL_MULTIDATECRITERIA, TRANSLATION_MULTIDATECRITERIA);
		TRANSLATION_NER_MODEL_MAP.put(TRANSLATION_NER_MODEL_MULTICRITERIA, TRANSLATION_MULTICRITERIA);
		// Detector entries map to their own names, such as date_detector, not to the criteria
		// names.
		TRANSLATION_NER_MODEL_MAP.put(TRANSLATION_NER_MODEL_DATE_DETECTOR, TRANSLATION_DATE_DETECTOR);
		TRANSLATION_NER_MODEL_MAP.put(TRANSLATION_NER_MODEL_NUMERIC_DETECTOR, TRANSLATION_NUMERIC_DETECTOR);
		TRANSLATION_NER_MODEL_MAP.put(TRANSLATION_NER_MODEL_STRING_CRITERIA_DETECTOR, TRANSLATION_STRING_DETECTOR);
	}

	/**
	 * Holds the six criteria domain names, without the detector names that
	 * TRANSLATION_NER_MODEL_MAP also carries.
	 */
	public static final String DOMAIN_NER_ALL[] = {
			TRANSLATION_DATE,
			TRANSLATION_NUMERICCRITERIA,
			TRANSLATION_STRINGCRITERIA,
			TRANSLATION_TOPBOTTOMCRITERIA,
			TRANSLATION_MULTIDATECRITERIA,
			TRANSLATION_MULTICRITERIA
	};
	// ****************************************Chunk Model**********************************************************************
	public static final String TRANSLATION_CHUNKER_MODEL_DATE = TranslationModelUtil.getValue(TranslationEngine.TranslationType.DATE_CRITERIA, TRANSLATION_CHUNKER);
	public static final String TRANSLATION_CHUNKER_MODEL_NUMERICCRITERIA = TranslationModelUtil.getValue(TranslationEngine.TranslationType.NUMERIC_CRITERIA, TRANSLATION_CHUNKER);
	public static final String TRANSLATION_CHUNKER_MODEL_STRINGCRITERIA = TranslationModelUtil.getValue(TranslationEngine.TranslationType.STRING_CRITERIA, TRANSLATION_CHUNKER);
	public static final String TRANSLATION_CHUNKER_MODEL_TOPBOTTOMCRITERIA = TranslationModelUtil.getValue(TranslationEngine.TranslationType.TOP_BOTTOM_CRITERIA, TRANSLATION_CHUNKER);
	public static final String TRANSLATION_CHUNKER_MODEL_MULTIDATECRITERIA = TranslationModelUtil.getValue(TranslationEngine.TranslationType.MULTI_DATE_CRITERIA, TRANSLATION_CHUNKER);
	public static final String TRANSLATION_CHUNKER_MODEL_MULTICRITERIA = TranslationModelUtil.getValue(TranslationEngine.TranslationType.MULTI_CRITERIA, TRANSLATION_CHUNKER);

	/**
	 * Chunker keys in the same six-type order as APPPROPERTY_NER_MODEL and DOMAIN_NER_ALL.
	 */
	public static final String APPPROPERTY_CHUNK_MODEL[] = {          
			TRANSLATION_CHUNKER_MODEL_DATE,              
			TRANSLATION_CHUNKER_MODEL_NUMERICCRITERIA,     
			TRANSLATION_CHUNKER_MODEL_STRINGCRITERIA,      
			TRANSLATION_CHUNKER_MODEL_TOPBOTTOMCRITERIA,
			TRANSLATION_CHUNKER_MODEL_MULTIDATECRITERIA,
			TRANSLATION_CHUNKER_MODEL_MULTICRITERIA
	};

	// Placed after the chunker model keys so that they are initialized before use.
	static {
		// Each chunker key maps to the same domain name as the NER key of its type, so both maps
		// agree on the name for a given TranslationType.
		TRANSLATION_CHUNKER_MODEL_MAP.put(TRANSLATION_CHUNKER_MODEL_DATE, TRANSLATION_DATE);
		TRANSLATION_CHUNKER_MODEL_MAP.put(TRANSLATION_CHUNKER_MODEL_NUMERICCRITERIA, TRANSLATION_NUMERICCRITERIA);
		TRANSLATION_CHUNKER_MODEL_MAP.put(TRANSLATION_CHUNKER_MODEL_STRINGCRITERIA, TRANSLATION_STRINGCRITERIA);
		TRANSLATION_CHUNKER_MODEL_MAP.put(TRANSLATION_CHUNKER_MODEL_TOPBOTTOMCRITERIA, TRANSLATION_TOPBOTTOMCRITERIA);
		TRANSLATION_CHUNKER_MODEL_MAP.put(TRANSLATION_CHUNKER_MODEL_MULTIDATECRITERIA, TRANSLATION_MULTIDATECRITERIA);
		TRANSLATION_CHUNKER_MODEL_MAP.put(TRANSLATION_CHUNKER_MODEL_MULTICRITERIA, TRANSLATION_MULTICRITERIA);
	}

	// ****************************Translation Group
	public static final String TRANSLATION_GROUP_DATE = "date_criteria";
	/**
	 * Group names repeat the literals of the TRANSLATION_* names above.
	 * TRANSLATION_GROUP_MULTIFILTERS holds multi_criteria, matching TRANSLATION_MULTICRITERIA.
	 */
	public static final String TRANSLATION_GROUP_NUMERICCRITERIA = "numeric_criteria";
	public static final String TRANSLATION_GROUP_STRINGCRITERIA = "string_criteria";
	public static final String TRANSLATION_GROUP_TOPBOTTOMCRITERIA = "topbottom_criteria";
	public static final String TRANSLATION_GROUP_MULTIDATECRITERIA = "multi_date_criteria";
	public static final String TRANSLATION_GROUP_MULTIFILTERS = "multi_criteria";

	/**
	 * Same six names, in the same order, as DOMAIN_NER_ALL.
	 */
	public static final String DOMAIN_GROUP_ALL[] = {
			TRANSLATION_GROUP_DATE,
			TRANSLATION_GROUP_NUMERICCRITERIA,
			TRANSLATION_GROUP_STRINGCRITERIA,
			TRANSLATION_GROUP_TOPBOTTOMCRITERIA,
			TRANSLATION_GROUP_MULTIDATECRITERIA,
			TRANSLATION_GROUP_MULTIFILTERS
	};
	// ****************************Dictionary Files**********************************************************************
	public static final String TRANSLATION_DATEDICTIONARY_FILE = TranslationModelUtil.getValue(TranslationEngine.TranslationType.DATE_CRITERIA, TRANSLATION_DICTIONARY);
	/**
	 * Built by the same getValue call as the TranslationDictionary enum constants, so each key
	 * equals the key of the matching constant.
	 */
	public static final String TRANSLATION_NUMERICDICTIONARY_FILE = TranslationModelUtil.getValue(TranslationEngine.TranslationType.NUMERIC_CRITERIA, TRANSLATION_DICTIONARY);
	public static final String TRANSLATION_TOPBOTTOMDICTIONARY_FILE = TranslationModelUtil.getValue(TranslationEngine.TranslationType.TOP_BOTTOM_CRITERIA, TRANSLATION_DICTIONARY);
	/**
	 * For STRING_CRITERIA the dictionary key names a pattern file. ModelHandler loads it through
	 * StringCriteriaPatternHandler rather than DictionaryHandler.
	 */
	public static final String TRANSLATION_STRINGCRITERIA_PATTERNS_FILE = TranslationModelUtil.getValue(TranslationEngine.TranslationType.STRING_CRITERIA, TRANSLATION_DICTIONARY);

	// ************************************************Properties Files******************************************************************
	public static final String TRANSLATION_DATE_DEFAULT_PROPERTIES_FILE = "TRANSLATION_DATE_DEFAULT_PROPERTIES";
	/**
	 * Unlike the derived keys above, these are fixed literal keys and do not depend on
	 * TranslationModelUtil.
	 */
	public static final String TRANSLATION_DATE_SERVICE_PROPERTIES_FILE = "TRANSLATION_DATE_SERVICE_PROPERTIES";
	public static final String TRANSLATION_DATE_DETECTOR_DICTIONARY_FILE = "DATE_DETECTOR_CONSTANT_DICTIONARY_FILE";
	/**
	 * Unlike its neighbours, this is a relative file path, not a key name.
	 */
	public static final String TRANSLATION_PROPERTIES_FILE_NAME = "./conf/nlp_translation_properties.txt";
	public static final String TRANSPROPERTY_DATE_DETECTOR_NER_MODEL = "DATE_CRITERIA_DETECTOR_NER";
	public static final String TRANSPROPERTY_STRING_DETECTOR_NER_MODEL = "STRING_CRITERIA_DETECTOR_NER";
	public static final String TRANSPROPERTY_NUMERIC_DETECTOR_NER_MODEL = "NUMERIC_CRITERIA_DETECTOR_NER";

}

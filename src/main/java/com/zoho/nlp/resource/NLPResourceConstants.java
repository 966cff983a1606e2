/*
 * Holds the string keys used to look up model locations, the model index, and conversation synonym
 * and response resources among the application properties.
 */
package com.zoho.nlp.resource;

/**
 * <p>
 * Constant class used in NLPResource
 * <p>
 * 
 *
 */
public class NLPResourceConstants
{
	public static final String APPPROPERTY_MODEL_FILEPATH = "MODEL_FILEPATH";
	public static final String APPPROPERTY_CONV_NER_MODELS = "CONV_NER_MODELS";
	public static final String APPPROPERTY_POS_MODELS = "POS_MODEL";
	public static final String APPPROPERTY_CHUNKER_MODELS = "CHUNKER_MODELS";
	public static final String APPPROPERTY_NER_MODELS = "NER_MODELS";
	public static final String APPPROPERTY_MODEL_INDEX = "MODEL_INDEX";
	public static final String APPPROPERTY_CONV_DOCCAT_MODELS = "CONV_DOCCAT_MODELS";
	public static final String APPPROPERTY_CONV_SYNONYMS = "CONV_SYNONYMS";
	/**
	 * Lookups match on the string value, so property files must use the CHITCHAT spelling in the
	 * value.
	 */
	public static final String APPPROPERTY_CONV_CHICHAT_SYNONYMS = "CONV_CHITCHAT_SYNONYMS";
	public static final String APPPROPERTY_CONV_CHICHAT_RESPONSES= "CONV_CHITCHAT_RESPONSES";
}

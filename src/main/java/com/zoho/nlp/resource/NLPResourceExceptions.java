/*
 * Defines the error codes raised while loading NLP resources; each pairs a numeric code with a
 * name and a message for NLPException. Codes are grouped by range: 100 to 105 for general resource
 * and property loading, 110 to 114 for individual models, and 120 to 123 for dictionaries, NDFA
 * handling and the Markov model.
 */
package com.zoho.nlp.resource;

import com.jalvevia.exception.NLPErrorCode;

/**
 * 
 * <p>
 * Defines the exception that are used in resource management
 * </p>
 *
 */
public class NLPResourceExceptions
{
	/**
	 * The general fallback code; every number across the groups is distinct.
	 */
	public static final NLPErrorCode NLPRESOURCE_EXCEPTION = new NLPErrorCode(100, "NLPRESOURCE_EXCEPTION",
			"Some Exception occoured in NLPResources");
	
	public static final NLPErrorCode CANONICALPATH_NOT_FOUND = new NLPErrorCode(101, "CANONICALPATH_NOT_FOUND",
			"Canonical path is incorrect");
	
	public static final NLPErrorCode BASEPATH_NOT_FOUND = new NLPErrorCode(102, "BASEPATH_NOT_FOUND",
			"Provided Basepath is incorrect");
	
	public static final NLPErrorCode FILE_CONTENTS_NOT_READ = new NLPErrorCode(103, "FILE_CONTENTS_NOT_READ",
			"Cannot Read the File Contents");
	
	/**
	 * Raised by the resource implementation when either properties file is missing, with the
	 * configured file name passed as the parameter.
	 */
	public static final NLPErrorCode NLP_PROPERTIES_NOT_LOADED = new NLPErrorCode(104, 
			"NLP_PROPERTIES_NOT_LOADED", "Cannot Load NLP Properties");
	
	/**
	 * Raised by the resource implementation's auth check while the models-loaded flag is unset;
	 * this guards the getters reached through the proxy.
	 */
	public static final NLPErrorCode MODELS_NOT_LOADED = new NLPErrorCode(105, "MODELS_NOT_LOADED",
			"Models are not Loaded");
	
	//Model specific Exceptions
	public static final NLPErrorCode NER_MODEL_NOT_LOADED = new NLPErrorCode(110, "NER_MODEL_NOT_LOADED",
			"Unable to load NER Model");
	
	public static final NLPErrorCode CHUNKER_MODEL_NOT_LOADED = new NLPErrorCode(111, "CHUNKER_MODEL_NOT_LOADED",
			"Unable to load Chunker Model");
	
	public static final NLPErrorCode POS_MODEL_NOT_LOADED = new NLPErrorCode(112, "POS_MODEL_NOT_LOADED",
			"Unable to load POS Model");
	
	public static final NLPErrorCode DOCCAT_MODEL_NOT_LOADED = new NLPErrorCode(113, "DOCCAT_MODEL_NOT_LOADED",
			"Unable to load DOCCAT Model");
	
	public static final NLPErrorCode TOKENIZER_MODEL_NOT_LOADED = new NLPErrorCode(114, 
			"TOKENIZER_MODEL_NOT_LOADED", "Unable to load Tokenizer Model");
	
	// Dictionary error
	public static final NLPErrorCode CONSTANTS_DICTIONARY_EXCEPTION = new NLPErrorCode(120, 
			"CONSTANTS_DICTIONARY_EXCEPTION", "Exception occured while Loading constant Dictionary");
	
	public static final NLPErrorCode PHRASESYN_DICTIONARY_EXCEPTION = new NLPErrorCode(121, 
			"PHRASESYN_DICTIONARY_EXCEPTION", "Exception occured while Loading Phrase Synonyms");
	
	// NDFA error
	public static final NLPErrorCode NDFA_EXCEPTION = new NLPErrorCode(122, 
			"NDFA_EXCEPTION", "Exception occured while handling NDFA");
	
	// Markov model
	public static final NLPErrorCode MARKOV_EXCEPTION = new NLPErrorCode(123, 
			"MARKOV_EXCEPTION", "Exception occured while creating Markov model");
}

/*
 * Holds the relative path of the scalar identifier properties file and the keys that
 * ScalarIdentifierEngineUtil and the engine factory look up for the keyword file, geo model type,
 * English dictionary and implementation class.
 */
package com.zoho.nlp.scalarIdentifier;

public class ScalarIdentifierEngineConstants {
     
    public static final String SCALAR_IDENTIFIER_PROPERTIES_FILE_NAME    = "./conf/nlp_scalar_identifier_properties.txt";
  
    public static final String SCALAR_IDENTIFIER_KEYWORD_FILE_PATH_KEY         = "SCALARIDENTIFIER_KEYWORDS_FILE_PATH";
    public static final String SCALAR_IDENTIFIER_GEO_MODEL_TYPE_KEY            = "SCALAR_IDENTIFIER_GEO_MODEL_TYPE";
    public static final String RAZ_ENGLISH_DICTIONARY_WORDS_FILE_PATH          = "RAZ_ENGLISH_DICTIONARY_WORDS_FILE_PATH";
    public static final String SCALAR_IDENTIFIER_IMPL_CLASS = "SCALAR_IDENTIFIER_IMPL_CLASS";
 
  
}

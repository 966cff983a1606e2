/*
 * Names of the XML elements and attributes the dictionary loader reads, the criteria type strings,
 * and the weight given to each synonym name finder.
 */
package com.zoho.nlp.translation.core;

public class DictionaryHandlerConstants {
    public static final String TRANSLATION_DICTIONARY_ELEMENT_DATECRITERIA_TYPE = "dateCriteria";
    public static final String TRANSLATION_DICTIONARY_ELEMENT_NUMERICCRITERIA_TYPE = "numericCriteria";
    public static final String TRANSLATION_DICTIONARY_ELEMENT_TOPBOTTOMCRITERIA_TYPE = "topBottomCriteria";
    
    /**
     * Stored as the value for every DictionaryNameFinder that DictionaryHandlerUtil puts into a
     * criteria dictionary.
     */
    public static final Double TRANSLATION_SYNONYMS_PROB = 0.25d;
    
    /**
     * Root tag that DictionaryHandlerUtil checks; a file with any other root yields no entries.
     */
    public static final String TRANSALTION_DICTIONARY_ELEMENT = "dictionary";
    public static final String TRANSALTION_ENTITY_ELEMENT = "entity";
    public static final String TRANSALTION_ENTITY_ELEMENT_PHRASE_ATTRIBUTE = "phrase";
    public static final String TRANSALTION_ENTITY_ELEMENT_TYPE_ATTRIBUTE = "type";
    public static final String TRANSALTION_ENTITY_ELEMENT_DEFAULTVALUE_ATTRIBUTE = "defaultValue";
    public static final String TRANSALTION_ENTITY_ELEMENT_STARTINCLUDE_TYPE = "startinclude";
    
}

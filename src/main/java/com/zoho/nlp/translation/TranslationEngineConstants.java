/*
 * String constants naming the criteria translation types (numeric, date, string, multi, multi-date
 * and top/bottom) in underscore form, followed by helper labels for some of them; the class only
 * holds values and has no behaviour.
 */
package com.zoho.nlp.translation;

public class TranslationEngineConstants {

    public static final String TRANSLATION_TYPE_NUMERICCRITERIA = "numeric_criteria";
    public static final String TRANSLATION_TYPE_DATECRITERIA = "date_criteria";
    public static final String TRANSLATION_TYPE_STRINGCRITERIA = "string_criteria";
    public static final String TRANSLATION_TYPE_MULTICRITERIA = "multi_criteria";
    public static final String TRANSLATION_TYPE_MULTIDATECRITERIA = "multi_date_criteria";
    public static final String TRANSLATION_TYPE_TOPBOTTOMCRITERIA = "topbottom_criteria";
    
    /**
     * Helper labels spell the type with a space where the type constants use an underscore.
     */
    public static final String TRANSLATION_TYPE_DATECRITERIA_HELPER = "date criteria";
    public static final String TRANSLATION_TYPE_NUMERICCRITERIA_HELPER = "numeric criteria";    
    public static final String TRANSLATION_TYPE_MULTIFILTEREXTRACTOR_HELPER = "";
    public static final String TRANSLATIONN_TYPE_TOPBOTTOMCRITERIA_HELPER = "";
}

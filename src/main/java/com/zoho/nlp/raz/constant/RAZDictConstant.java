/*
 * Supplies the constant dictionary types for this module by returning the shared static array from
 * the getConstantDictTypes override.
 */
package com.zoho.nlp.raz.constant;

import com.zoho.nlp.datamodel.dict.constant.NLPDictConstant;

public class RAZDictConstant extends NLPDictConstant {

    public static final String[] CONSTANT_DICT_TYPES = new String[]{"function", "windowfunction", "datefunction", "negation", "reporttype", "sort", "datecriteria"};

    @Override
    public String[] getConstantDictTypes() {
        return CONSTANT_DICT_TYPES;
    }

}

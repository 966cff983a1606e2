package com.zoho.nlp.datamodel.dict.constant;

import com.zoho.nlp.NLPRequestContext;

/**
 * The dictionary types of an engine whose entries are fixed words rather than values of the
 * user's data.
 */
public abstract class NLPDictConstant extends NLPRequestContext {

    public abstract String[] getConstantDictTypes();
}

/*
 * Lets tree matching read constant-dictionary entries: it looks up each original text by ID and
 * turns type codes into names.
 */
package com.zoho.nlp.datamodel.dict.constant;

import com.zoho.nlp.datamodel.dict.NLPConstantDictionaryUtil;
import com.zoho.nlp.matchfinder.data.TreeDataInterface;

import java.util.Map;

/**
 * Original texts and type names of the constants dictionary, for matching over its tree.
 */
public class NLPConstantsDataImpl<T> implements TreeDataInterface<T> {

    /**
     * Keeps the caller's map itself, so later changes to that map show in the lookups.
     */
    private final Map<Long, String> idVSConstantData;

    public NLPConstantsDataImpl(Map<Long, String> idVSConstantData) {
        this.idVSConstantData = idVSConstantData;
    }

    @Override
    public String getData(T dataID) {
        // The keys are Long, so only a Long ID can find an entry; any other ID type, or an unknown
        // ID, yields null.
        return idVSConstantData.get(dataID);
    }

    @Override
    public String getDictType(byte dictType) {
        // Delegates the mapping from type code to name entirely to NLPConstantDictionaryUtil.
        return NLPConstantDictionaryUtil.getConstantType(dictType);
    }
}

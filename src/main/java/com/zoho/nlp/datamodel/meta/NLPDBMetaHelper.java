/*
 * Builds once, at class load, a two-way map from each meta dictionary type name reported by the
 * NLPDMMeta implementation to its position in that array.
 */
package com.zoho.nlp.datamodel.meta;

import com.zoho.nlp.datastructure.BidirectionalMap;
import com.zoho.nlp.util.NLPUtil;

public class NLPDBMetaHelper {

    public final static BidirectionalMap<String, Byte> META_TYPES_MAP;
    
    
    static {
        META_TYPES_MAP = new BidirectionalMap<>();
        
        NLPDMMeta nlpDataModel                          =           NLPUtil.getNLPDMMetaImpl();
        String[] metaDictTypes                          =           nlpDataModel.getMetaDictTypes();
        
        for(int i=0;i<metaDictTypes.length;i++){
            // Indices are cast to byte, so an index of 128 is stored as -128.
            META_TYPES_MAP.put(metaDictTypes[i], (byte) i);
        }
    }
}

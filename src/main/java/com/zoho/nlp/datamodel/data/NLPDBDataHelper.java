package com.zoho.nlp.datamodel.data;

import com.zoho.nlp.datastructure.BidirectionalMap;
import com.zoho.nlp.util.NLPUtil;

/**
 * Builds, once at class load, a two-way map between data dictionary type names and their byte
 * codes (the position of the name in NLPDMData.getDataDictTypes()).
 */
public class NLPDBDataHelper {

    public final static BidirectionalMap<String, Byte> DATA_TYPES_MAP;

    static {
        DATA_TYPES_MAP = new BidirectionalMap<>();
        // Runs in the static initializer. If getDataDictTypes throws, the class fails to
        // initialize and every later use of it fails too.
        String[] dataDictTypes = NLPUtil.getNLPDMDataImpl().getDataDictTypes();
        for (int i = 0; i < dataDictTypes.length; i++) {
            // The position is cast to byte, so a 129th name (index 128) gets code -128.
            DATA_TYPES_MAP.put(dataDictTypes[i], (byte) i);
        }
    }
}

package com.zoho.nlp.matchfinder.dbdata;

import java.io.Serializable;

/**
 * DataMatchStage enum to differentiate the data stage
 */
public enum DBDataMatchStage implements Serializable {

    /**
     * Coarse stages used for DBDataDictSpanCategory equality.
     */
    DATA_ACTUAL_DIRECT, DATA_ACTUAL_STEMMED, DATA_ACTUAL_PARTIAL, MISC;

}

package com.zoho.nlp.matchfinder;

import java.io.Serializable;

/**
 * How a phrase matched a plain data dictionary entry: word for word, through word stems, or
 * within the allowed edits.
 */
public enum DataMatchStage implements Serializable {
    /**
     * The order of the constants sets their ordinals and compareTo order.
     */
    DATA_ACTUAL_DIRECT, DATA_ACTUAL_STEMMED, DATA_ACTUAL_PARTIAL;
}

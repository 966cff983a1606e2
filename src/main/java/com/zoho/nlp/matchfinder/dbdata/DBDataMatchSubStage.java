/*
 * Lists six sub-stages: direct, stemmed and partial, each in an actual and a synonym form.
 */
package com.zoho.nlp.matchfinder.dbdata;

public enum DBDataMatchSubStage {

    DATA_ACTUAL_DIRECT, DATA_SYNONYM_DIRECT, DATA_ACTUAL_STEMMED, DATA_SYNONYM_STEMMED, DATA_ACTUAL_PARTIAL, DATA_SYNOYM_PARTIAL

}

package com.zoho.nlp.datamodel.meta;

import com.zoho.nlp.matchfinder.dbmeta.ColumnType;

/**
 * A column as the interpretation reads it (implemented by MetaDataInfo).
 */
public interface ColumnDetails {

    /**
     * The only column attribute reached through this interface.
     */
    ColumnType getColumnType();
}

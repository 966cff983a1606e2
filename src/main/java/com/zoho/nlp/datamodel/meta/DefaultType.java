package com.zoho.nlp.datamodel.meta;

/**
 * Default role a column takes in a query (for example dimension or measure); implemented by the
 * enums of each engine.
 */
public interface DefaultType {

    public int getDefaultType();

    /**
     * Exposes the ordinal, which the interface cannot reach on its own.
     */
    public int enumOrdinal();
}

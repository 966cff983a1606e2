package com.zoho.nlp.querydetails;

/**
 * Kind of entity found in a query; implemented by the enums of each engine.
 */
public interface QDEntityType {

    /**
     * Kinds are compared by this code, for example 100 for WH_TYPE.
     */
    public int getQDEntityType();
}

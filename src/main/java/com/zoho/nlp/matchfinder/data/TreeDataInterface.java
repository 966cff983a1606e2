package com.zoho.nlp.matchfinder.data;

/**
 * Gives the original text of a plain data dictionary entry from its id.
 */
public interface TreeDataInterface<T> {

    public String getData(T dataID);
}

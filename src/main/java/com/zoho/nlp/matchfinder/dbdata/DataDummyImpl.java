package com.zoho.nlp.matchfinder.dbdata;

import com.zoho.nlp.matchfinder.data.TreeDataInterface;

/**
 * For dictionaries whose original texts are not kept (keywords): no text or type name for any id, so only
 * matches found in the tree itself count.
 */
public class DataDummyImpl<T> implements TreeDataInterface<T> {

    @Override
    public String getData(T dataID) {
        // Always null, whatever the id, so there is never an original text or type name to check a
        // tree match against.
        return null;
    }

    @Override
    public String getDictType(byte dictType) {
        return null;
    }
}

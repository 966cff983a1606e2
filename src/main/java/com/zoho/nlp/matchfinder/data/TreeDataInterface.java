package com.zoho.nlp.matchfinder.data;

/**
 * Gives the original text of a plain data dictionary entry from its id, and the name of a
 * dictionary type byte stored in the tree.
 */
public interface TreeDataInterface<T> {

    /**
     * The text is returned as given. DataMatchFinder preprocesses it, and a null result makes a
     * partial hit fail.
     */
    public String getData(T dataID);

    public String getDictType(byte dictType);
}

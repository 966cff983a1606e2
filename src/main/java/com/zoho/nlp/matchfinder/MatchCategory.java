package com.zoho.nlp.matchfinder;

/**
 * What a dictionary entry was built from (a name, its stem, a synonym, a split word, ...); each
 * kind has a fixed integer code.
 */
public interface MatchCategory {

    /**
     * Codes must fit in a byte, since leaves keep them cast to byte and filtering compares those
     * bytes.
     */
    public int getMatchCategory();
}

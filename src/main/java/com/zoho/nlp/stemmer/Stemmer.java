package com.zoho.nlp.stemmer;

/**
 * Reduces a word to its stem.
 */
public interface Stemmer {

    public String stem(String token);
}

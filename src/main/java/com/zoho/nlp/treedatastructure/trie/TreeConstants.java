package com.zoho.nlp.treedatastructure.trie;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Constants of the dictionary trees.
 */
public class TreeConstants {

    /**
     * Characters that can stand in a query as markers while it is preprocessed for NER; the first
     * one not found in the query is used.
     */
    public static final String[] NER_PREPROCESSING_SPECIAL_CHAR = {"~", "^", "|", "`", "#", "$"};

    /**
     * Holds the same characters as the array, for membership checks.
     */
    public static final Set<String> NER_PREPROCESSING_SPECICL_CHAR_SET = new HashSet<>(Arrays.asList(NER_PREPROCESSING_SPECIAL_CHAR));
}

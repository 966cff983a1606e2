package com.zoho.nlp.matchfinder;

import com.zoho.nlp.treedatastructure.TreeUtil;

/**
 * Text helpers of the match finders.
 */
public class MatchFinderUtil {

    /**
     * Uses the default locale's lower-casing; null passes through as null.
     */
    public static String getLowerCasedValue(String value) {
        return value == null ? null : value.toLowerCase();
    }

    public static String[] splitByWhiteSpace(String value) {
        // Null gives an empty array, so callers can loop without a null check.
        return value == null ? new String[0] : TreeUtil.splitByWhiteSpace(value);
    }

    /**
     * The words of the (preprocessed) text, each stemmed.
     */
    public static String[] getStemmedTokens(String value) {
        // Each word is stemmed on its own, so the result has exactly one entry per word.
        String[] tokens = splitByWhiteSpace(value);
        String[] stemmed = new String[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            stemmed[i] = TreeUtil.getStemmedValue(tokens[i]);
        }
        return stemmed;
    }

    /**
     * Lower-cased text with every word stemmed.
     */
    public static String getStemmedValue(String value) {
        return TreeUtil.getStemmedValue(getLowerCasedValue(value));
    }
}

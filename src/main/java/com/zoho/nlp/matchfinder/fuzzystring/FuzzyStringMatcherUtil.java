package com.zoho.nlp.matchfinder.fuzzystring;

import com.zoho.nlp.treedatastructure.TreeUtil;

/**
 * Fuzzy comparison of two strings.
 */
public class FuzzyStringMatcherUtil {

    /**
     * Whether the strings are at most editDistance edits (insertions, deletions, replacements)
     * apart.
     */
    public static boolean isFuzzyMatch(String target, String test, int editDistance) {
        if (target == null || test == null) {
            return false;
        }
        // Cheap early reject: the edit distance is never less than the length difference.
        if (Math.abs(target.length() - test.length()) > editDistance) {
            return false;
        }
        return TreeUtil.getEditDistance(target, test) <= editDistance;
    }

    /**
     * Words are the same when equal ignoring case.
     */
    static boolean isSameWord(String reference, String org) {
        return reference != null && org != null && reference.trim().equalsIgnoreCase(org.trim());
    }
}

package com.zoho.nlp.scalarIdentifier.Util;

import com.zoho.nlp.treedatastructure.TreeUtil;

/**
 * Column names are normalised the way the dictionary trees are.
 */
public class PreProcessorUtil {

    /**
     * Kept as a delegate so that column names and tree entries always follow the same rules.
     */
    public static String preProcessValue(String value) {
        return TreeUtil.preProcessValue(value);
    }

    public static String[] splitByWhiteSpace(String value) {
        return TreeUtil.splitByWhiteSpace(value);
    }
}

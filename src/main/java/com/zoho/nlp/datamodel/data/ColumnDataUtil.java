package com.zoho.nlp.datamodel.data;

import com.zoho.nlp.treedatastructure.TreeUtil;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Helpers over the distinct values of a column: the standard form values are compared in, and the
 * keys column data is cached under.
 */
public class ColumnDataUtil {

    public static String getDBClusterKey(Long dbID, Long clusterID) {
        // Example: dbID 5, clusterID 7 gives "5_7". A null cluster gives "5_null".
        return dbID + "_" + clusterID;
    }

    /**
     * The form values are compared in (that of the data trie): lower case, punctuation dropped,
     * single spaces.
     */
    public static String getStdData(String data) {
        return data == null ? null : TreeUtil.preProcessValue(data);
    }

    public static Set<String> getPreProcessedCriteria(String[] distinctData) {
        // Keeps first-seen order. Values that reduce to the same standard form are kept once.
        Set<String> stdData = new LinkedHashSet<>();
        if (distinctData != null) {
            for (String data : distinctData) {
                if (data != null) {
                    stdData.add(getStdData(data));
                }
            }
        }
        return stdData;
    }

    /**
     * The distinct value that reads the same as the criteria in standard form, or null.
     */
    public static String getMatchedData(String[] distinctData, String criteria) {
        // A null criteria gives null. The scan runs in array order, so the first value with the
        // same standard form wins.
        String stdCriteria = getStdData(criteria);
        if (distinctData == null || stdCriteria == null) {
            return null;
        }
        for (String data : distinctData) {
            if (data != null && stdCriteria.equals(getStdData(data))) {
                return data;
            }
        }
        return null;
    }

    /**
     * Maps the standard form of each whole value to the values that have it (complete data), and
     * each word of it to the values that hold the word (partial data).
     */
    public static void updateCompletePartialDataVSOrgData(Map<String, HashSet<String>> completeDataVSOrgData, Map<String, HashSet<String>> partialDataVSOrgData, String[] distinctData) {
        if (distinctData == null) {
            return;
        }
        for (String data : distinctData) {
            if (data == null) {
                continue;
            }
            String stdData = getStdData(data);
            // Several original values may share one standard form, so each key maps to a set.
            completeDataVSOrgData.computeIfAbsent(stdData, k -> new HashSet<>()).add(data);
            for (String word : TreeUtil.splitByWhiteSpace(stdData)) {
                // Empty words are not indexed.
                if (!word.isEmpty()) {
                    partialDataVSOrgData.computeIfAbsent(word, k -> new HashSet<>()).add(data);
                }
            }
        }
    }

    /**
     * The byte code of a data dictionary type: its position, the same rule NLPDBDataHelper uses
     * for the type names.
     */
    public static byte getDataType(DBDataDictType dictType) {
        // The code is the enum position, so reordering or inserting constants changes stored
        // codes. The cast wraps past 127 into negatives.
        return (byte) dictType.ordinal();
    }
}

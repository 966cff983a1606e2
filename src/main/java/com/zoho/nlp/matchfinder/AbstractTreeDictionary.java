package com.zoho.nlp.matchfinder;

import com.zoho.nlp.matchfinder.dbdata.DBDataUtil;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaDictionary;
import com.zoho.nlp.treedatastructure.Leaf;
import com.zoho.nlp.treedatastructure.TreeInterface;
import com.zoho.nlp.treedatastructure.TreeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Common steps of the dictionaries that find which words of a query stand for entries of a
 * dictionary tree: the leaves each word hits, the runs of adjacent words that hit something, and
 * the checks on the word positions of a match.
 */
public abstract class AbstractTreeDictionary {

    /**
     * Per word index, the leaves the word hits as typed (ACTUAL: exact, or, with maxEdits above
     * 0 and no exact hit, within maxEdits edits) and, when doStemMatch is set, as stemmed
     * (STEMMED: exact hits of the stem, counted as stemmed matches). Words that hit nothing are
     * left out.
     */
    protected Map<Integer, Map<QueryCategory, Set<Leaf>>> getIndexWiseMatches(String[] tokens, TreeInterface tree, String modelKey,
            MatchFinderType matchFinderType, Object treeDataImpl, Boolean doStemMatch, int maxEdits, Long dbID) {
        // A TreeMap keeps the word indices in ascending order.
        Map<Integer, Map<QueryCategory, Set<Leaf>>> indexWiseMatches = new TreeMap<>();
        // A null tree or null tokens give an empty map.
        if (tree == null || tokens == null) {
            return indexWiseMatches;
        }
        for (int i = 0; i < tokens.length; i++) {
            String token = TreeUtil.preProcessValue(tokens[i]);
            // Skipped words keep their index, so the keys still line up with the positions in
            // tokens.
            if (token == null || token.isEmpty()) {
                continue;
            }
            Map<QueryCategory, Set<Leaf>> queryCategoryVSLeaves = new LinkedHashMap<>();
            Map<MatchType, Set<Leaf>> actualMatches = tree.search(token);
            Set<Leaf> actualLeaves = new LinkedHashSet<>();
            // Only EXACT hits are taken from the plain search; other match types are ignored here.
            if (actualMatches.containsKey(MatchType.EXACT)) {
                actualLeaves.addAll(actualMatches.get(MatchType.EXACT));
            }
            // Fuzzy search runs only when there is no exact hit and the word is longer than twice
            // maxEdits. Example: maxEdits 1 needs at least 3 characters, and maxEdits 2 needs at
            // least 5.
            if (actualLeaves.isEmpty() && maxEdits > 0 && token.length() > 2 * maxEdits) {
                actualLeaves.addAll(tree.searchFuzzy(token, maxEdits));
            }
            if (!actualLeaves.isEmpty()) {
                queryCategoryVSLeaves.put(QueryCategory.ACTUAL, actualLeaves);
            }
            if (Boolean.TRUE.equals(doStemMatch)) {
                String stemmedToken = TreeUtil.getStemmedValue(token);
                // The stemmed search runs even when the word already has an ACTUAL hit. Its result
                // is converted for the finder type before the EXACT hits are taken; other finder
                // types pass through unchanged.
                Map<MatchType, Set<Leaf>> stemmedMatches = convertToStemmedMatchCategory(matchFinderType, tree.search(stemmedToken));
                if (stemmedMatches.containsKey(MatchType.EXACT)) {
                    queryCategoryVSLeaves.put(QueryCategory.STEMMED, new LinkedHashSet<>(stemmedMatches.get(MatchType.EXACT)));
                }
            }
            // A word is kept only if at least one category hit something.
            if (!queryCategoryVSLeaves.isEmpty()) {
                indexWiseMatches.put(i, queryCategoryVSLeaves);
            }
        }
        return indexWiseMatches;
    }

    private static Map<MatchType, Set<Leaf>> convertToStemmedMatchCategory(MatchFinderType matchFinderType, Map<MatchType, Set<Leaf>> matches) {
        switch (matchFinderType) {
            case DB_DATA:
                return DBDataUtil.convertToStemmedMatchCategory(matches);
            case DB_META:
                return DBMetaDictionary.convertToStemmedMatchCategory(matches);
            default:
                return matches;
        }
    }

    /**
     * The runs of adjacent word indices that hit something, e.g. hits at 0, 1 and 3 give
     * {0, 1} and {3}.
     */
    protected Integer[][] getProbablePhraseIndeces(Map<Integer, ? extends Object> indexWiseMatches) {
        // Sorting makes the result independent of the map's key order.
        List<Integer> indices = new ArrayList<>(indexWiseMatches.keySet());
        Collections.sort(indices);
        List<Integer[]> phrases = new ArrayList<>();
        List<Integer> phrase = new ArrayList<>();
        for (Integer index : indices) {
            // The int arithmetic unboxes index, so values are compared, not Integer identity.
            // Example: at index 3 after 0 and 1, 1 + 1 != 3, so {0, 1} is closed.
            if (!phrase.isEmpty() && phrase.get(phrase.size() - 1) + 1 != index) {
                phrases.add(phrase.toArray(new Integer[phrase.size()]));
                phrase = new ArrayList<>();
            }
            phrase.add(index);
        }
        // The last run is added after the loop; an empty map gives an empty array.
        if (!phrase.isEmpty()) {
            phrases.add(phrase.toArray(new Integer[phrase.size()]));
        }
        return phrases.toArray(new Integer[phrases.size()][]);
    }

    /**
     * Smallest index; null for none.
     */
    protected Integer getMinIndex(Integer[] indices) {
        // Null entries are skipped; an empty or all-null array gives null.
        Integer min = null;
        for (Integer index : indices) {
            if (index != null && (min == null || index < min)) {
                min = index;
            }
        }
        return min;
    }

    /**
     * Whether the positions, once sorted, follow one another without a gap (the list is sorted
     * in place).
     */
    protected boolean allTokensPresentAdjacentToEach(ArrayList<Byte> tokenPositions) {
        // Sorts the caller's list in place. Duplicates fail the check (a gap of 0), and an empty
        // or one-element list passes. Example: [3, 1, 2] passes, [1, 3] fails.
        Collections.sort(tokenPositions);
        for (int i = 1; i < tokenPositions.size(); i++) {
            // Byte values unbox to int for the subtraction.
            if (tokenPositions.get(i) - tokenPositions.get(i - 1) != 1) {
                return false;
            }
        }
        return true;
    }
}

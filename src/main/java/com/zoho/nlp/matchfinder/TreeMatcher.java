package com.zoho.nlp.matchfinder;

import com.zoho.nlp.treedatastructure.Leaf;
import com.zoho.nlp.treedatastructure.TreeInterface;
import com.zoho.nlp.treedatastructure.TreeUtil;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Common steps of the matchers that look a whole search text up in a dictionary tree.
 */
public abstract class TreeMatcher {

    /**
     * For completion of a text being typed: per word index, the leaves of the words the query
     * word equals, and for the last word, which may be unfinished, also of the words it starts;
     * one leaf per entry, so that an entry put in the tree in several forms (e.g. as typed and
     * stemmed) counts once per query word.
     */
    protected Map<Integer, Set<Leaf>> getIndexWiseMetaInfoForStartsWith(String query, TreeInterface tree, Long dbID) {
        Map<Integer, Set<Leaf>> indexWiseLeaves = new LinkedHashMap<>();
        if (tree == null || query == null) {
            return indexWiseLeaves;
        }
        // Preprocessing comes before the split so words line up with the forms the tree holds.
        String[] tokens = MatchFinderUtil.splitByWhiteSpace(TreeUtil.preProcessValue(query));
        for (int i = 0; i < tokens.length; i++) {
            Map<MatchType, Set<Leaf>> matches = tree.search(tokens[i]);
            Set<Leaf> leaves = new LinkedHashSet<>();
            if (matches.containsKey(MatchType.EXACT)) {
                leaves.addAll(matches.get(MatchType.EXACT));
            }
            // Only the last word may be unfinished, so earlier words take exact hits alone.
            if (i == tokens.length - 1 && matches.containsKey(MatchType.STARTS_WITH)) {
                leaves.addAll(matches.get(MatchType.STARTS_WITH));
            }
            Map<Object, Leaf> idVSLeaf = new LinkedHashMap<>();
            for (Leaf leaf : leaves) {
                // The first leaf per entry id wins. Exact leaves are added first, so an exact hit
                // stands for its entry.
                idVSLeaf.putIfAbsent(leaf.getID(), leaf);
            }
            // A word with no hits still gets an empty set, so indices run 0 to n-1 without gaps.
            indexWiseLeaves.put(i, new LinkedHashSet<>(idVSLeaf.values()));
        }
        return indexWiseLeaves;
    }
}

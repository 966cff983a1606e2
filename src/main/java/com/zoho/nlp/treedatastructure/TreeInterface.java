package com.zoho.nlp.treedatastructure;

import com.zoho.nlp.matchfinder.LookupStatus;
import com.zoho.nlp.matchfinder.MatchType;

import java.util.Map;
import java.util.Set;

/**
 * A dictionary tree of words, each pointing to the leaves of the entries it occurs in.
 */
public interface TreeInterface {

    /**
     * The word should be in the same normalised form that lookups use, or search will not find it.
     */
    public void insert(String word, Leaf leaf);

    /**
     * Leaves of the word itself (EXACT), of the longer words it starts (STARTS_WITH), and of the
     * words close to it that can be typos of it (PARTIAL).
     */
    public Map<MatchType, Set<Leaf>> search(String word);

    /**
     * Leaves of the words within maxEdits edits of the word.
     */
    public Set<Leaf> searchFuzzy(String word, int maxEdits);

    public LookupStatus contains(String word);

    public long getTotalNodes();

    public long getTotalLeaves();

    /**
     * An estimate from counts, not a measured size.
     */
    public long getApproxMemBytes();
}

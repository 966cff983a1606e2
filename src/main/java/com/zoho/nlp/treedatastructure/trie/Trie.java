/*
 * Keeps words in a character trie, with the leaves of each word on the node where the word ends,
 * and answers exact, prefix, near-miss and edit-distance lookups over them. insert creates missing
 * nodes, stamping each with its depth and raising the node and leaf counters that
 * getApproxMemBytes reads. search walks the longest stored prefix of the word and picks which kind
 * of match to return from how far it got. searchFuzzy carries one edit-distance row down each
 * branch, and contains reuses the plain walk of getNode.
 */
package com.zoho.nlp.treedatastructure.trie;

import com.zoho.nlp.matchfinder.LookupStatus;
import com.zoho.nlp.matchfinder.MatchType;
import com.zoho.nlp.treedatastructure.Leaf;
import com.zoho.nlp.treedatastructure.TreeInterface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Character trie of words. Partial matches are the words that share all but the last characters
 * of the longest prefix found and whose length is within two of the searched word; callers check
 * them by edit distance.
 */
public class Trie implements TreeInterface, Serializable {

    private static final long serialVersionUID = 1L;

    private static final int PARTIAL_LENGTH_SLACK = 2;

    private static class Node implements Serializable {
        private static final long serialVersionUID = 1L;
        private final Map<Character, Node> children = new HashMap<>();
        private List<Leaf> leaves;
        /**
         * Set once when the node is created to its parent's depth plus one, so it equals the
         * length of the word ending here (the root stays 0); collectByLength filters on it.
         */
        private int depth;
    }

    private final Node root = new Node();
    /**
     * Starts at 1 to count the root.
     */
    private long totalNodes = 1;
    private long totalLeaves = 0;

    @Override
    public void insert(String word, Leaf leaf) {
        // Null or empty words are skipped, so the root never holds leaves.
        if (word == null || word.isEmpty()) {
            return;
        }
        Node node = root;
        for (char c : word.toCharArray()) {
            Node child = node.children.get(c);
            if (child == null) {
                child = new Node();
                child.depth = node.depth + 1;
                node.children.put(c, child);
                totalNodes++;
            }
            node = child;
        }
        // The list is created lazily and is a list, so inserting the same leaf twice keeps and
        // counts it twice; search copies leaves into sets, which merges such repeats.
        if (node.leaves == null) {
            node.leaves = new ArrayList<>(1);
        }
        node.leaves.add(leaf);
        totalLeaves++;
    }

    @Override
    public Map<MatchType, Set<Leaf>> search(String word) {
        Map<MatchType, Set<Leaf>> matches = new LinkedHashMap<>();
        if (word == null || word.isEmpty()) {
            return matches;
        }
        Node node = root;
        int matched = 0;
        for (char c : word.toCharArray()) {
            Node child = node.children.get(c);
            if (child == null) {
                break;
            }
            node = child;
            matched++;
        }
        if (matched == word.length()) {
            if (node.leaves != null) {
                matches.put(MatchType.EXACT, new LinkedHashSet<>(node.leaves));
            }
            Set<Leaf> startsWith = new LinkedHashSet<>();
            // The node's own leaves go under EXACT only; the unbounded depth collects every longer
            // word below it.
            for (Node child : node.children.values()) {
                collect(child, startsWith, Integer.MAX_VALUE);
            }
            if (!startsWith.isEmpty()) {
                matches.put(MatchType.STARTS_WITH, startsWith);
            }
        } else if (matched > 0) {
            // Backs off one character from the walked prefix, but never below one character; for
            // "sales" with only "sale" walked, the base is "sal", which also reaches siblings such
            // as "salt". getNode cannot return null here, since this prefix was walked.
            Node base = getNode(word.substring(0, Math.max(1, matched - 1)));
            Set<Leaf> partial = new LinkedHashSet<>();
            // For a 5-letter word, words of 3 to 7 letters under the base are kept; for a 1- or
            // 2-letter word the lower bound is zero or below, so only the upper bound filters.
            collectByLength(base, partial, word.length() - PARTIAL_LENGTH_SLACK, word.length() + PARTIAL_LENGTH_SLACK);
            if (!partial.isEmpty()) {
                matches.put(MatchType.PARTIAL, partial);
            }
        }
        return matches;
    }

    /**
     * Leaves of the words within the given edit (Levenshtein) distance of the word, found by
     * walking the trie with one row of the distance table per node and leaving a branch as soon
     * as no cell of its row is within the distance.
     */
    @Override
    public Set<Leaf> searchFuzzy(String word, int maxEdits) {
        Set<Leaf> leaves = new LinkedHashSet<>();
        if (word == null || word.isEmpty()) {
            return leaves;
        }
        int[] firstRow = new int[word.length() + 1];
        for (int j = 0; j <= word.length(); j++) {
            firstRow[j] = j;
        }
        for (Map.Entry<Character, Node> child : root.children.entrySet()) {
            searchFuzzy(child.getValue(), child.getKey(), word, firstRow, leaves, maxEdits);
        }
        return leaves;
    }

    private static void searchFuzzy(Node node, char c, String word, int[] previousRow, Set<Leaf> leaves, int maxEdits) {
        int n = word.length();
        int[] row = new int[n + 1];
        // Column 0 grows by one per level, so it equals the node's depth: the cost of deleting
        // every character on the path.
        row[0] = previousRow[0] + 1;
        int rowMin = row[0];
        for (int j = 1; j <= n; j++) {
            int cost = word.charAt(j - 1) == c ? 0 : 1;
            row[j] = Math.min(Math.min(row[j - 1] + 1, previousRow[j] + 1), previousRow[j - 1] + cost);
            rowMin = Math.min(rowMin, row[j]);
        }
        // The last cell is the distance between the whole word and the word ending at this node.
        if (row[n] <= maxEdits && node.leaves != null) {
            leaves.addAll(node.leaves);
        }
        // The smallest cell of a row never shrinks further down a branch, so once it exceeds
        // maxEdits no deeper word can qualify.
        if (rowMin <= maxEdits) {
            for (Map.Entry<Character, Node> child : node.children.entrySet()) {
                searchFuzzy(child.getValue(), child.getKey(), word, row, leaves, maxEdits);
            }
        }
    }

    @Override
    public LookupStatus contains(String word) {
        Node node = getNode(word);
        // A node reached only as a prefix of longer words has no leaves and counts as MIS_MATCH.
        return node != null && node.leaves != null ? LookupStatus.MATCH : LookupStatus.MIS_MATCH;
    }

    @Override
    public long getTotalNodes() {
        return totalNodes;
    }

    @Override
    public long getTotalLeaves() {
        return totalLeaves;
    }

    /**
     * Rough size: a node with its child map entry, and a reference per leaf.
     */
    @Override
    public long getApproxMemBytes() {
        // Fixed per-item estimates; for example, 10 nodes and 4 leaves give 640 + 192 = 832 bytes.
        return totalNodes * 64L + totalLeaves * 48L;
    }

    private Node getNode(String word) {
        if (word == null) {
            return null;
        }
        Node node = root;
        for (char c : word.toCharArray()) {
            node = node.children.get(c);
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    private static void collect(Node node, Set<Leaf> leaves, int maxDepth) {
        if (node.depth > maxDepth) {
            return;
        }
        if (node.leaves != null) {
            leaves.addAll(node.leaves);
        }
        for (Node child : node.children.values()) {
            collect(child, leaves, maxDepth);
        }
    }

    private static void collectByLength(Node node, Set<Leaf> leaves, int minLength, int maxLength) {
        // Depth only grows downward, so a node deeper than maxLength ends its whole branch.
        if (node == null || node.depth > maxLength) {
            return;
        }
        if (node.leaves != null && node.depth >= minLength) {
            leaves.addAll(node.leaves);
        }
        for (Node child : node.children.values()) {
            collectByLength(child, leaves, minLength, maxLength);
        }
    }
}

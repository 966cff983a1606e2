package com.zoho.nlp.matchfinder.dbmeta;

import com.zoho.nlp.treedatastructure.TreeUtil;
import com.zoho.nlp.treedatastructure.trie.Trie;

/**
 * Meta dictionary of a data model: every word of the table and column names and synonyms in a
 * trie, pointing back to the table or column.
 */
public class DBMetaMatchFinderModel {

    private final Trie tree = new Trie();

    /**
     * Adds each word of the (already normalised) name with its position in the name; the leaf
     * holds the category's byte code of DBMetaMatchUtil, which the meta implementations read.
     */
    public void updateTree(String meta, byte[] dictTypes, DBMetaMatchCategory matchCategory, DBMetaIDHolder idHolder) {
        // A null name adds nothing.
        if (meta == null) {
            return;
        }
        String[] tokens = TreeUtil.splitByWhiteSpace(meta);
        // Only the first 128 words are indexed, as the position is kept in a byte. For example,
        // "order line item" gives three leaves with count 3 and positions 0, 1 and 2.
        for (int position = 0; position < tokens.length && position <= Byte.MAX_VALUE; position++) {
            tree.insert(tokens[position], new DBMetaLeaf(idHolder, (byte) tokens.length, (byte) position,
                    DBMetaMatchUtil.getDBMetaMatchCategory(matchCategory), dictTypes));
        }
    }

    public Trie getTree() {
        return tree;
    }
}

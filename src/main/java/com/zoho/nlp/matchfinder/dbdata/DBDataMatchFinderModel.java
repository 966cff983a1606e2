package com.zoho.nlp.matchfinder.dbdata;

import com.zoho.nlp.matchfinder.idholder.dbdata.DBDataIDHolder;
import com.zoho.nlp.treedatastructure.TreeUtil;
import com.zoho.nlp.treedatastructure.trie.Trie;

/**
 * Data dictionary of a data model: every word of every column value in a trie, pointing back to
 * the value. Words shorter than the minimum length are not put in the tree.
 */
public class DBDataMatchFinderModel {

    private final String modelKey;
    private final int minCharsToMatch;
    private final Trie tree = new Trie();

    public DBDataMatchFinderModel(String modelKey, int minCharsToMatch) {
        this.modelKey = modelKey;
        this.minCharsToMatch = minCharsToMatch;
    }

    /**
     * Adds each word of the (already normalised) value with its position in the value.
     */
    public void updateDataTree(String data, byte[] dictTypes, DBDataMatchCategory matchCategory, DBDataIDHolder idHolder) {
        // An empty string yields no words, so nothing is inserted.
        if (data == null) {
            return;
        }
        String[] tokens = TreeUtil.splitByWhiteSpace(data);
        // Positions stop at 127 so the byte cast never wraps.
        for (int position = 0; position < tokens.length && position <= Byte.MAX_VALUE; position++) {
            // Short words are skipped, but tokens.length still counts them, so counts and
            // positions stay those of the full value.
            if (tokens[position].length() >= minCharsToMatch) {
                tree.insert(tokens[position], new DBDataLeaf(idHolder, (byte) tokens.length, (byte) position,
                        (byte) matchCategory.getMatchCategory(), dictTypes));
            }
        }
    }

    public Trie getTree() {
        return tree;
    }

    public String getModelKey() {
        return modelKey;
    }
}

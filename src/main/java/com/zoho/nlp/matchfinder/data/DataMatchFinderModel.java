/*
 * Fills a trie with the words of dictionary values. Each word goes under its own text with a
 * DataLeaf recording the value's id, word count, word position and category byte. A value can go
 * in up to three forms: as written, stemmed, and split into one-word entries. All forms share one
 * id, so finders tell them apart only by category.
 */
package com.zoho.nlp.matchfinder.data;

import com.zoho.nlp.treedatastructure.AbstractIDHolder;
import com.zoho.nlp.treedatastructure.TreeUtil;
import com.zoho.nlp.treedatastructure.trie.Trie;

/**
 * A plain data dictionary (constants, keywords) in a trie.
 */
public class DataMatchFinderModel {

    private final String modelKey;
    private final Trie tree = new Trie();

    public DataMatchFinderModel(String modelKey) {
        this.modelKey = modelKey;
    }

    /**
     * Adds the words of the value; with addStemmed the stemmed words are added too, and with
     * addSplit each word is also added as a one-word entry.
     */
    public void updateDataTree(String data, byte[] dictTypes, Boolean addStemmed, Boolean addSplit, AbstractIDHolder id) {
        String preProcessed = TreeUtil.preProcessValue(data);
        if (preProcessed == null || preProcessed.isEmpty()) {
            return;
        }
        insert(preProcessed, dictTypes, DataMatchCategory.DATA, id);
        if (Boolean.TRUE.equals(addStemmed)) {
            insert(TreeUtil.getStemmedValue(preProcessed), dictTypes, DataMatchCategory.DATA_STEMMED, id);
        }
        if (Boolean.TRUE.equals(addSplit)) {
            // Each split word becomes its own entry, so its leaf has word count 1 and position 0
            // under DATA_SPLIT.
            for (String token : TreeUtil.splitByWhiteSpace(preProcessed)) {
                insert(token, dictTypes, DataMatchCategory.DATA_SPLIT, id);
            }
        }
    }

    private void insert(String value, byte[] dictTypes, DataMatchCategory matchCategory, AbstractIDHolder id) {
        String[] tokens = TreeUtil.splitByWhiteSpace(value);
        // Positions stop at Byte.MAX_VALUE (127) so each one fits in a byte; words past the 128th
        // are not inserted.
        for (int position = 0; position < tokens.length && position <= Byte.MAX_VALUE; position++) {
            tree.insert(tokens[position], new DataLeaf(id, (byte) tokens.length, (byte) position,
                    DataMatchUtil.getDBMetaMatchCategory(matchCategory), dictTypes));
        }
    }

    public Trie getTree() {
        return tree;
    }

    public String getModelKey() {
        return modelKey;
    }
}

/*
 * Gathers the trees of the metadata and data finder models, where present, and splits the query
 * against them and the English dictionary through WordSplitterUtil.
 */
package com.zoho.nlp.matchfinder.wordsplitter;

import com.zoho.nlp.matchfinder.dbdata.DBDataMatchFinderModel;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchFinderModel;
import com.zoho.nlp.treedatastructure.TreeInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class WordSplitter {
    private static final Logger LOGGER = Logger.getLogger(WordSplitter.class.getName());

    public static WordSplitHolder getWordSplit(String query, Boolean useUserDictForSplit, DBMetaMatchFinderModel dbMetaMatchFinderModel, DBDataMatchFinderModel dbDataMatchFinderModel, Long dbID, Long clusterId ) {

        List<TreeInterface> dbBasedTrie = new ArrayList<>();

        if(dbMetaMatchFinderModel != null) {
            TreeInterface tree=dbMetaMatchFinderModel.getTree();
            if (tree != null) {
                dbBasedTrie.add(tree);
            }
        }
        if(dbDataMatchFinderModel != null) {
            TreeInterface tree=dbDataMatchFinderModel.getTree();
            if (tree != null) {
                dbBasedTrie.add(tree);
            }
        }
        // The metadata tree is placed before the data tree, and WordSplitterUtil tries user trees
        // in this order, so its splits come first in the result.
        return WordSplitterUtil.getWordSplit(query, useUserDictForSplit, dbBasedTrie.toArray(new TreeInterface[dbBasedTrie.size()]));
    }
}

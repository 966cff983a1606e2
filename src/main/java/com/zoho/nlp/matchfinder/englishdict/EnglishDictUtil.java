/*
 * Builds one shared trie of English dictionary entries and maps byte codes to dictionary types.
 * loadEnglishDictTrie reads the configured file only when loading is enabled and no trie exists
 * yet, then hands the lines to updateEnglishDictTrie. updateEnglishDictTrie replaces the whole
 * trie, inserting each whitespace token of each preprocessed entry. Any failure while loading
 * leaves an empty trie, and getEnglishDictTrie returns whatever trie is current.
 */
package com.zoho.nlp.matchfinder.englishdict;

import com.zoho.nlp.datastructure.BidirectionalMap;
import com.zoho.nlp.matchfinder.data.DataLeaf;
import com.zoho.nlp.matchfinder.data.DataMatchCategory;
import com.zoho.nlp.matchfinder.data.DataMatchUtil;
import com.zoho.nlp.matchfinder.idholder.data.DataIDHolder;
import com.zoho.nlp.resource.models.FileLoaderProperties;
import com.zoho.nlp.treedatastructure.AbstractIDHolder;
import com.zoho.nlp.treedatastructure.Leaf;
import com.zoho.nlp.treedatastructure.TreeUtil;
import com.zoho.nlp.treedatastructure.trie.Trie;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EnglishDictUtil {

    private static Trie englishDictTrie = null;

    private static final BidirectionalMap<String, Byte> ENGLISH_DICT_TYPE_MAP = new BidirectionalMap<String, Byte>();
    /**
     * Only code 0 for DICT_WORD is registered, so every leaf built below carries that single code.
     */
    private static final BidirectionalMap<Byte, EnglishDictType> ENGLISH_DICT_ENUMTYPE_MAP = new BidirectionalMap<Byte, EnglishDictType>();

    private static final Logger LOGGER = Logger.getLogger(EnglishDictUtil.class.getName());

    static {
        ENGLISH_DICT_ENUMTYPE_MAP.put((byte) 0, EnglishDictType.DICT_WORD);
    }


    /**
     * Returns null until loadEnglishDictTrie or updateEnglishDictTrie has run.
     */
    public static Trie getEnglishDictTrie() {
        return englishDictTrie;
    }

    public static synchronized void loadEnglishDictTrie(FileLoaderProperties properties) throws IOException{

        try {
            // The null check makes loading a one-time step: once any trie exists, even an empty
            // one from a failed load, later calls do nothing, while updateEnglishDictTrie can
            // still replace it.
            if (properties.isLoadingEnabled() && englishDictTrie == null) {
                String[] dictContents = TreeUtil.readFileContents(properties.getFilePath());
                updateEnglishDictTrie(dictContents);
            }
        }
        catch(Exception e) {
            // On failure the trie becomes empty rather than null, so callers that look up words
            // find nothing and later loads are skipped.
            englishDictTrie = new Trie();
            LOGGER.log(Level.SEVERE, "Exception occured while loading englishDictWords to Trie", e);
        }
    }

    public static synchronized void updateEnglishDictTrie(String[] dictContents) {
        englishDictTrie = new Trie();
        for (int i = 0; i < dictContents.length; i++) {
            String data = dictContents[i];
            // The entry's array index is its id, so all tokens of one entry share it; entry 3 "ice
            // cream" gives two leaves with id 3, token count 2 and positions 0 and 1.
            AbstractIDHolder id = new DataIDHolder(Long.valueOf(i), (short) 0);

            String stdData = TreeUtil.preProcessValue(data);
            // Entries that preprocess to null are skipped, but they still use up their index.
            if (stdData != null) {
                String[] stdDataTokens = TreeUtil.splitByWhiteSpace(stdData);

                // Every token of the entry gets a leaf carrying its position and the token count
                for (Byte k = 0; k < stdDataTokens.length; k++) {
                    byte[] dictTypes = new byte[] { getGeoTypeValue(EnglishDictType.DICT_WORD) };
                    byte dataMatchCategory = DataMatchUtil.getDBMetaMatchCategory(DataMatchCategory.DATA);

                    Leaf trieLeaf = new DataLeaf(id, (byte) stdDataTokens.length, k, dataMatchCategory, dictTypes);
                    englishDictTrie.insert(stdDataTokens[k], trieLeaf);
                }
            }
        }
    }

    public static EnglishDictType getGeoTypeValue(byte geoTypeValue) {
        return ENGLISH_DICT_ENUMTYPE_MAP.getVal(geoTypeValue);
    }

    public static byte getGeoTypeValue(EnglishDictType geoTypeValue) {
        return ENGLISH_DICT_ENUMTYPE_MAP.getKey(geoTypeValue);
    }

    /**
     * Converts each code in order, so the result has the same length as the input.
     */
    public static EnglishDictType[] getGeoTypes(byte[] geoTypeValues) {
        EnglishDictType[] geoTypes = new EnglishDictType[geoTypeValues.length];
        for (int i = 0; i < geoTypeValues.length; i++) {
            geoTypes[i] = ENGLISH_DICT_ENUMTYPE_MAP.getVal(geoTypeValues[i]);
        }
        return geoTypes;
    }
}

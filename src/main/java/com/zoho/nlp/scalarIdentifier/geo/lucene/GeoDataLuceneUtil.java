package com.zoho.nlp.scalarIdentifier.geo.lucene;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.FSDirectory;

/**
 * Opens the Lucene index of place names used by the index-based geo column finder. A document of
 * the index is a place name: its normalised text in NAME_FIELD and its geo dictionary type in
 * DICT_TYPE_FIELD (stored).
 */
public class GeoDataLuceneUtil {

    private static final Logger LOGGER = Logger.getLogger(GeoDataLuceneUtil.class.getName());

    public static final String NAME_FIELD = "name";
    public static final String DICT_TYPE_FIELD = "dictType";

    private static IndexSearcher searcher;

    /**
     * The searcher stays null when the index cannot be opened.
     */
    public static synchronized void loadSearcher(String filePath) {
        try {
            // A successful open replaces any earlier searcher.
            searcher = new IndexSearcher(DirectoryReader.open(FSDirectory.open(Paths.get(filePath))));
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Unable to open the geo index at " + filePath, e);
            // On failure any earlier searcher is dropped too, so the finders return null until a
            // load succeeds.
            searcher = null;
        }
    }

    /**
     * Package-private: only classes in this package read it.
     */
    static IndexSearcher getSearcher() {
        return searcher;
    }
}

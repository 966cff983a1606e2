/*
 * Guesses the kind of place a column holds from sample values, using the Lucene index that
 * GeoDataLuceneUtil opens. Each value is normalised and looked up as one exact term. The
 * dictionary types of its hits are tallied once per value. The type named by more than half of the
 * counted values wins. Otherwise the result is null.
 */
package com.zoho.nlp.scalarIdentifier.geo.lucene;

import com.zoho.nlp.scalarIdentifier.data.geo.GeoColumnFinderInterface;
import com.zoho.nlp.scalarIdentifier.geo.datamodel.GeoType;
import com.zoho.nlp.treedatastructure.TreeUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;

/**
 * Finds the kind of place a column holds from the Lucene index of place names: the kind that
 * more than half of the non-empty values name.
 */
public class LuceneGeoColumnFinder implements GeoColumnFinderInterface {

    private static final Logger LOGGER = Logger.getLogger(LuceneGeoColumnFinder.class.getName());

    /**
     * Caps the hits read for one name. A name stored under more than ten documents may miss some
     * of its types.
     */
    private static final int MAX_HITS = 10;

    @Override
    public GeoType getGeoType(String[] sampleData) {
        // The shared searcher is null until loadSearcher succeeds, and then no type is found.
        IndexSearcher searcher = GeoDataLuceneUtil.getSearcher();
        if (searcher == null) {
            return null;
        }
        Map<Long, Integer> dictTypeVSCount = new HashMap<>();
        int values = 0;
        try {
            for (String value : sampleData) {
                // Normalised the way the dictionary trees are, so the term can equal the
                // normalised text in NAME_FIELD. Values empty after that are skipped and not
                // counted.
                String name = TreeUtil.preProcessValue(value);
                if (name == null || name.isEmpty()) {
                    continue;
                }
                values++;
                // A set, so a value with several hits of one type adds only one to that type.
                Set<Long> dictTypes = new HashSet<>();
                for (ScoreDoc hit : searcher.search(new TermQuery(new Term(GeoDataLuceneUtil.NAME_FIELD, name)), MAX_HITS).scoreDocs) {
                    // The type is read from the stored field and parsed as a Long.
                    dictTypes.add(Long.valueOf(searcher.storedFields().document(hit.doc).get(GeoDataLuceneUtil.DICT_TYPE_FIELD)));
                }
                for (Long dictType : dictTypes) {
                    dictTypeVSCount.merge(dictType, 1, Integer::sum);
                }
            }
        } catch (IOException e) {
            // One failed search drops the whole sample.
            LOGGER.log(Level.SEVERE, "Exception occured while searching the geo index", e);
            return null;
        }
        Long bestDictType = null;
        int bestCount = 0;
        for (Map.Entry<Long, Integer> entry : dictTypeVSCount.entrySet()) {
            // The strict comparison keeps the first type reached on a tie, in HashMap iteration
            // order.
            if (entry.getValue() > bestCount) {
                bestCount = entry.getValue();
                bestDictType = entry.getKey();
            }
        }
        // With 7 counted values a type needs 4 (8 > 7). With none counted bestDictType is null and
        // so is the result.
        return bestDictType != null && bestCount * 2 > values ? GeoType.getGeoType(bestDictType) : null;
    }
}

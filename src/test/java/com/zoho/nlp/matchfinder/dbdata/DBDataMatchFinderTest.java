/*
 * Fills a DBDataMatchFinderModel by hand, adding each of four city values twice, preprocessed and
 * stemmed, under the same column and value index. It then queries the model through
 * DBDataMatchFinder, with Values answering data reads from the same array. The tests check the
 * match stage and probability for a two-word query, that prefix completion reports each value only
 * once, and that a value of more than 127 words is still indexed.
 */
package com.zoho.nlp.matchfinder.dbdata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.nlp.datamodel.data.DBDataInterface;
import com.zoho.nlp.matchfinder.idholder.dbdata.DBDataIDHolder;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.treedatastructure.TreeUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Matching query words against the values of a column, as the data model puts them in the tree
 * (each value as typed and stemmed).
 */
class DBDataMatchFinderTest {

    private static final String[] VALUES = {"New York", "York", "Newark", "San Francisco"};
    private static final IDHolder COLUMN = new IDHolder(1L, 2L, 3L);
    private static DBDataMatchFinder finder;

    @BeforeAll
    static void buildTree() {
        DBDataMatchFinderModel model = new DBDataMatchFinderModel("cities", 1);
        // The loop index is a short because DBDataIDHolder takes the value's index as one. It must
        // equal the value's position in VALUES, since getData reads the value back by that index.
        for (short i = 0; i < VALUES.length; i++) {
            String value = TreeUtil.preProcessValue(VALUES[i]);
            model.updateDataTree(value, new byte[]{0}, DBDataMatchCategory.DATA, new DBDataIDHolder(COLUMN, i));
            // The stemmed entry carries the very same id as the plain one.
            model.updateDataTree(TreeUtil.getStemmedValue(value), new byte[]{0}, DBDataMatchCategory.DATA_STEMMED, new DBDataIDHolder(COLUMN, i));
        }
        finder = new DBDataMatchFinder(model, new Values(), 1L);
    }

    @Test
    void aValueAllOfWhoseWordsMatchRanksAboveOneMatchedInPart() {
        Map<String, DBDataMatch> matches = new LinkedHashMap<>();
        // Matches are keyed by their original text. "Newark" and "San Francisco" share no word
        // with the query, so they do not appear.
        for (DBDataMatch match : finder.getMatches("new york", true, null, null, 1)) {
            matches.put(match.getOrgData(), match);
        }
        assertEquals(Set.of("New York", "York"), matches.keySet());
        // "New York" matches every query word and "York" only one of them, so their stages differ;
        // the full match gets probability 1.0.
        assertEquals(DBDataMatchStage.DATA_ACTUAL_DIRECT, matches.get("New York").getDataMatchStage());
        assertEquals(DBDataMatchStage.DATA_ACTUAL_PARTIAL, matches.get("York").getDataMatchStage());
        assertEquals(1.0, matches.get("New York").getProbability());
    }

    @Test
    void aValueIsCompletedOnceThoughItStandsInTheTreeTwice() throws Exception {
        // "New York" stands in the tree both as typed and stemmed under one id, yet the result set
        // holds it once; "san" completes only to "San Francisco".
        assertEquals(Map.of(COLUMN, Set.of("New York")), finder.getDataThatStartWith("new yo"));
        assertEquals(Map.of(COLUMN, Set.of("San Francisco")), finder.getDataThatStartWith("san"));
    }

    @Test
    void aValueOfMoreThan127WordsIsIndexed() {
        DBDataMatchFinderModel model = new DBDataMatchFinderModel("notes", 1);
        // 130 words, and the tree is expected to report 128 leaves for them.
        String value = "word ".repeat(130).trim();
        model.updateDataTree(value, new byte[]{0}, DBDataMatchCategory.DATA, new DBDataIDHolder(COLUMN, (short) 0));
        assertEquals(128, model.getTree().getTotalLeaves());
    }

    /**
     * Serves values from VALUES by index; there are no synonyms, and the dictionary answers are
     * fixed.
     */
    private static class Values implements DBDataInterface {
        public String[] getDistinctData(Long dbID, Long clusterID, Long tableID, Long columnID) {
            return VALUES;
        }

        public String getData(Long dbID, Long clusterID, Long tableID, Long columnID, Integer dataIndex) {
            return VALUES[dataIndex];
        }

        public String[] getDataSynonyms(Long dbID, Long clusterID, Long tableID, Long columnID, Integer dataIndex) {
            return null;
        }

        public String getDictType(byte dictType) {
            return "data";
        }

        public byte getStemmedMatchCategory(byte matchCategory) {
            return -1;
        }
    }
}

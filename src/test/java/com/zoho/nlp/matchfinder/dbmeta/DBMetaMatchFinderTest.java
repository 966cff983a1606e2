/*
 * Fills a DBMetaMatchFinderModel with three column names, each added both as typed and stemmed
 * under the same DBMetaIDHolder. The column ID of that holder is the name's index in COLUMNS,
 * which lets Columns look the name back up. The test searches for an exact name and a misspelled
 * one, reading the top-ranked ColumnWrapper's display name and its match stage from the data-model
 * rank.
 */
package com.zoho.nlp.matchfinder.dbmeta;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.nlp.datamodel.meta.ColumnProperty;
import com.zoho.nlp.datamodel.meta.DBMetaInterface;
import com.zoho.nlp.function.Function;
import com.zoho.nlp.matchfinder.ColumnWrapper;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.treedatastructure.TreeUtil;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Matching a search text against the column names of the meta dictionary, as the data model
 * puts them in the tree (each name as typed and stemmed).
 */
class DBMetaMatchFinderTest {

    private static final String[] COLUMNS = {"Order Date", "Order Priority", "Sales"};
    private static DBMetaMatchFinder finder;

    @BeforeAll
    static void buildTree() {
        DBMetaMatchFinderModel model = new DBMetaMatchFinderModel();
        for (int i = 0; i < COLUMNS.length; i++) {
            // Database 1, table 1, column i. getColumnName indexes COLUMNS by the column ID, so
            // the two must agree.
            DBMetaIDHolder id = new DBMetaIDHolder(new IDHolder(1L, 1L, (long) i), (byte) 0, (byte) -1);
            String name = TreeUtil.preProcessValue(COLUMNS[i]);
            model.updateTree(name, new byte[]{0}, DBMetaMatchCategory.COLUMN_NAME, id);
            // Both entries share the id, so a hit on either one names the same column.
            model.updateTree(TreeUtil.getStemmedValue(name), new byte[]{0}, DBMetaMatchCategory.COLUMN_NAME_STEMMED, id);
        }
        finder = new DBMetaMatchFinder(model, new Columns(), 1L, 1L);
    }

    @Test
    void aNameWithATypoMatchesOnlyInPart() throws Exception {
        // getRankedMatches()[0] is the top match; every word of "order date" matches, which gives
        // DIRECT.
        ColumnWrapper exact = finder.getMatches("order date", null, null, null, true, 1).getRankedMatches()[0];
        assertEquals("Order Date", exact.getDispColName());
        assertEquals(DBMetaMatchStage.DIRECT, ((DBMetaRank) exact.getRank(RankStage.DataModel)).getMetaMatchStage());

        // With one word misspelled, Order Date still ranks first, but its stage drops to PARTIAL.
        ColumnWrapper typo = finder.getMatches("ordr date", null, null, null, true, 1).getRankedMatches()[0];
        assertEquals("Order Date", typo.getDispColName());
        assertEquals(DBMetaMatchStage.PARTIAL, ((DBMetaRank) typo.getRank(RankStage.DataModel)).getMetaMatchStage());
    }

    /**
     * Answers every column as PLAIN in table Orders, with no synonyms and fixed dictionary types.
     */
    private static class Columns implements DBMetaInterface {
        public String getColumnName(Long dbID, Long clusterID, Long tableID, Long columnID) {
            return COLUMNS[columnID.intValue()];
        }

        public ColumnType getColumnType(Long dbID, Long clusterID, Long tableID, Long columnID) {
            return ColumnType.PLAIN;
        }

        public String getTableName(Long dbID, Long clusterID, Long tableID, Long columnID) {
            return "Orders";
        }

        public String[] getSynonyms(Long dbID, Long clusterID, Long tableID, Long columnID) {
            return null;
        }

        public String getDictType(byte dictType) {
            return "column";
        }

        public byte getStemmedMatchCategory(byte matchCategory) {
            return -1;
        }

        public String getMetaDictType(DBMetaMatchCategory category, ColumnType columnType, ColumnProperty columnProperty, Function dimensionFunction, Function measureFunction) {
            return "column";
        }
    }
}

/*
 * Exercises keyword-based column typing and geo typing. Each lookup passes a column name, the
 * column's base type and a splitter flag to findMatchedScalarInfoForColumnNames, and gets back
 * predicted scalar infos that carry a datatype and a measure function. The keyword file and the
 * English word list are loaded once in load(), before any test runs, and every lookup reads what
 * those loads put in place. The geo test builds its own finder from a name list and types a column
 * by its values rather than its name.
 */
package com.zoho.nlp.scalarIdentifier.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.nlp.matchfinder.englishdict.EnglishDictUtil;
import com.zoho.nlp.resource.models.FileLoaderProperties;
import com.zoho.nlp.scalarIdentifier.datamodel.ColumnBaseType;
import com.zoho.nlp.scalarIdentifier.datamodel.Datatype;
import com.zoho.nlp.scalarIdentifier.datamodel.Function;
import com.zoho.nlp.scalarIdentifier.datamodel.PredictedScalarInfo;
import com.zoho.nlp.scalarIdentifier.geo.advDataStructure.AdvDataStructureGeoColumnFinder;
import com.zoho.nlp.scalarIdentifier.geo.advDataStructure.model.GeoDataModelUtil;
import com.zoho.nlp.scalarIdentifier.geo.datamodel.GeoType;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KeywordBasedColumnTypeFinderTest {

    @BeforeAll
    static void load() throws Exception {
        KeywordBasedColumnTypeFinder.loadKeywords(new FileLoaderProperties("conf/nlp/scalar_identifier_keywords.xml", true));
        EnglishDictUtil.loadEnglishDictTrie(new FileLoaderProperties("conf/nlp/english_words.txt", true));
    }

    /**
     * Wraps the single name in the one-element array the finder takes, so each call types exactly
     * one column.
     */
    private static List<PredictedScalarInfo> find(String name, ColumnBaseType baseType, boolean useSplitter) {
        return KeywordBasedColumnTypeFinder.findMatchedScalarInfoForColumnNames(new String[]{name}, baseType, useSplitter);
    }

    @Test
    void aColumnNameGivesItsType() {
        List<PredictedScalarInfo> matches = find("Email Address", ColumnBaseType.TEXT, false);
        assertEquals(1, matches.size());
        assertEquals(Datatype.EMAIL, matches.get(0).getDatatype());

        // With splitting on, the joined name still yields EMAIL, but possibly among other matches,
        // so the test uses anyMatch rather than a size check.
        List<PredictedScalarInfo> split = find("customeremail", ColumnBaseType.TEXT, true);
        assertTrue(split.stream().anyMatch(info -> info.getDatatype() == Datatype.EMAIL));
    }

    @Test
    void aColumnNameSharingOneWordWithAKeywordIsNotOfItsType() {
        // as MySQLRAZDMData asks for a column's type before loading its values
        assertTrue(find("Order_Priority", ColumnBaseType.TEXT, true).stream().noneMatch(info -> info.getDatatype() == Datatype.DATE));
        // Order_Date shares the word Order with Order_Priority and still gives DATE, so the rule
        // rejects a partial overlap rather than the word Order itself.
        assertEquals(Datatype.DATE, find("Order_Date", ColumnBaseType.DATE, true).get(0).getDatatype());
    }

    @Test
    void aMeasureTypeIsDroppedForATextColumn() {
        // The same name gives nothing on a TEXT column but CURRENCY with SUM on a NUMERIC one, so
        // the base type filters out measure types.
        assertTrue(find("Price", ColumnBaseType.TEXT, false).isEmpty());
        List<PredictedScalarInfo> numeric = find("Price", ColumnBaseType.NUMERIC, false);
        assertEquals(Datatype.CURRENCY, numeric.get(0).getDatatype());
        assertEquals(Function.SUM, numeric.get(0).getScalarMeasureFunction());
    }

    @Test
    void aTypesFirstKeywordStillNamesItAfterLoading() {
        // This lookup takes a plain word list and no base type, and the first keyword of the
        // currency type must still resolve to it.
        assertEquals(Datatype.CURRENCY, KeywordBasedColumnTypeFinder.getSuggestedColumnTypeUsingString(Arrays.asList("Price")).getDatatype());
    }

    @Test
    void placeNamesGiveTheirGeoType() {
        // The first column has mixed case and one value outside the list, yet gives COUNTRY, so
        // some misses and case differences are tolerated; the second, mostly person names with one
        // city, gives null.
        AdvDataStructureGeoColumnFinder finder = new AdvDataStructureGeoColumnFinder(GeoDataModelUtil.loadGeoModel("conf/nlp/geo_names.txt"));
        assertEquals(GeoType.COUNTRY, finder.getGeoType(new String[]{"India", "germany", "USA", "Atlantis"}));
        assertNull(finder.getGeoType(new String[]{"Asha", "Ben", "Chennai"}));
    }
}

/*
 * Serializable container for lookups derived from a data model's tables. It holds column ids
 * grouped by column type, by predicted scalar type and by default type, the set of all column ids,
 * the tables left out, a two-way map between table names and ids, and a meta match finder model.
 * Every collection is created empty and final, and the getters return it directly, so code that
 * fills the index writes into the same objects that readers see later.
 */
package com.zoho.nlp.datamodel.meta;

import com.zoho.nlp.datastructure.BidirectionalMap;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchFinderModel;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.scalarIdentifier.datamodel.Datatype;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import opennlp.tools.dictionary.Dictionary;

/**
 * Lookups computed from the tables of a data model when it is sealed
 * (NLPDataModelUtil.populateComputedData): columns by type, by predicted scalar type and by
 * default type, all column IDs, the tables left out, DB table names, and the name trie.
 */
public class DataModelPreprocessedIndex implements Serializable {

    private final Map<ColumnType, List<IDHolder>> columnTypeWiseNLPIDMap = new HashMap<>();
    private final Map<Datatype, List<IDHolder>> scalarTypeWiseNLPIDMap = new HashMap<>();
    private final Map<DefaultType, List<IDHolder>> defaultTypeWiseNLPIDMap = new HashMap<>();
    /**
     * Linked hash sets hold each id once and iterate in the order the ids were first added.
     */
    private final Set<IDHolder> allColumnIDs = new LinkedHashSet<>();
    private final Set<IDHolder> blackListedTableIDs = new LinkedHashSet<>();
    private final BidirectionalMap<String, IDHolder> tblDBNameVSTblID = new BidirectionalMap<>();
    private final DBMetaMatchFinderModel tableColumnMatchFinderModel = new DBMetaMatchFinderModel();

    /**
     * No constructor or setter in this class assigns the three dictionaries, so they start null
     * and their getters can return null.
     */
    private MetaDictionary dimensionDictionary;
    private MetaDictionary measureDictionary;
    private MetaDictionary tableDictionary;

    /**
     * An OpenNLP dictionary of names of one kind.
     */
    public static class MetaDictionary implements Serializable {

        private final Dictionary dictionary;

        /**
         * The given dictionary is stored as is; null is accepted and is then returned by
         * getDictionary.
         */
        public MetaDictionary(Dictionary dictionary) {
            this.dictionary = dictionary;
        }

        public Dictionary getDictionary() {
            return dictionary;
        }
    }

    public Map<ColumnType, List<IDHolder>> getColumnTypeWiseNLPIDMap() {
        return columnTypeWiseNLPIDMap;
    }

    public Map<Datatype, List<IDHolder>> getScalarTypeWiseNLPIDMap() {
        return scalarTypeWiseNLPIDMap;
    }

    public Map<DefaultType, List<IDHolder>> getDefaultTypeWiseNLPIDMap() {
        return defaultTypeWiseNLPIDMap;
    }

    public Set<IDHolder> getAllColumnIDs() {
        return allColumnIDs;
    }

    public Set<IDHolder> getBlackListedTableIDs() {
        return blackListedTableIDs;
    }

    public BidirectionalMap<String, IDHolder> getTblDBNameVSTblID() {
        return tblDBNameVSTblID;
    }

    public DBMetaMatchFinderModel getTableColumnMatchFinderModel() {
        return tableColumnMatchFinderModel;
    }

    public MetaDictionary getDimensionDictionary() {
        return dimensionDictionary;
    }

    public MetaDictionary getMeasureDictionary() {
        return measureDictionary;
    }

    public MetaDictionary getTableDictionary() {
        return tableDictionary;
    }
}

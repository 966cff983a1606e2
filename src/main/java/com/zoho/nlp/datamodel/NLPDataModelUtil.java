/*
 * Builds lookup indexes and a word-match tree from cluster metadata, and offers small helpers over
 * table IDs and tokens. The populateComputedData overloads walk every cluster, then every table,
 * then every column. For each table they record its DB name against an IDHolder and blacklist it
 * when its inclusion flag is FALSE. For each included table they insert its name variants into a
 * DBMetaMatchFinderModel through updatedTrieForTable and updateTrieForColumn, group column IDs by
 * default type, column type and predicted scalar type, and finally hand the cluster's table IDs
 * and relation metadata to the DBGraphModel. One overload pair reads and writes the collections
 * held by a DataModelPreprocessedIndex; the other pair takes each target collection as a separate
 * argument, so callers choose where results land.
 */
package com.zoho.nlp.datamodel;

import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.datamodel.graph.DBGraphModel;
import com.zoho.nlp.datamodel.graph.DBRelMetaData;
import com.zoho.nlp.datamodel.meta.ColumnProperty;
import com.zoho.nlp.datamodel.meta.DBMetaFactory;
import com.zoho.nlp.datamodel.meta.DBMetaType;
import com.zoho.nlp.datamodel.meta.DBMetaUtil;
import com.zoho.nlp.datamodel.meta.DataModelPreprocessedIndex;
import com.zoho.nlp.datamodel.meta.DefaultType;
import com.zoho.nlp.datamodel.meta.NLPCluster;
import com.zoho.nlp.datamodel.meta.NLPColumn;
import com.zoho.nlp.datamodel.meta.NLPDBMeta;
import com.zoho.nlp.datamodel.meta.NLPDataBase;
import com.zoho.nlp.datamodel.meta.NLPTable;
import com.zoho.nlp.datastructure.BidirectionalMap;
import com.zoho.nlp.function.Function;
import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaIDHolder;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchCategory;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchFinderModel;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.matchfinder.wordsplitter.WordSplitHolder;
import com.zoho.nlp.scalarIdentifier.datamodel.Datatype;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.treedatastructure.TreeUtil;
import com.zoho.nlp.util.NLPUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * All members are static and the only field is the logger, so the class holds no state of its own;
 * everything it builds is written into the maps, sets and models passed in by the caller.
 */
public class NLPDataModelUtil {

    /**
     * Used only by getShortestDistanceByBFS, to report a search that ends without reaching the
     * second table.
     */
    private static final Logger LOGGER = Logger.getLogger(NLPDataModelUtil.class.getName());

    /**
     * Runs the per-cluster overload once per cluster, in the iteration order of
     * getAllClusters().values(). The same dataModelIndex and dbGraphModel receive every cluster's
     * results, so their lists and sets accumulate across clusters rather than being reset per
     * cluster.
     */
    public static void populateComputedData(DataModelPreprocessedIndex dataModelIndex, NLPDataBase nlpDataBase,
                                            DBGraphModel dbGraphModel) {
        for (NLPCluster nlpCLuster : nlpDataBase.getAllClusters().values()) {
            populateComputedData(dataModelIndex, nlpCLuster, dbGraphModel);
        }
    }

    /**
     * Collection-based counterpart of the index-based loop: each cluster is fed into the same
     * caller-supplied collections, so entries from all clusters end up side by side in them.
     */
    public static void populateComputedData(DBMetaMatchFinderModel dbMetaMatchFinderModel, HashMap<ColumnType, List<IDHolder>> typeWiseColumns, HashMap<Datatype, List<IDHolder>> scalarTypeWiseNLPIDsMap, Map<DefaultType, List<IDHolder>> defaultTypeWiseNLPIDsMap, Set<IDHolder> allColumnIDHolders, Set<IDHolder> blackListedTableIDs, NLPDataBase nlpDataBase, BidirectionalMap<String, IDHolder> dbTblNameVSTblID, DBGraphModel dbGraphModel) {
        for (NLPCluster nlpCLuster : nlpDataBase.getAllClusters().values()) {
            populateComputedData(dbMetaMatchFinderModel, typeWiseColumns, scalarTypeWiseNLPIDsMap, defaultTypeWiseNLPIDsMap, allColumnIDHolders, blackListedTableIDs, nlpCLuster, dbTblNameVSTblID, dbGraphModel);
        }
    }

    /**
     * Fills the index for one cluster: registers table DB names, blacklists excluded tables, loads
     * the match tree with table and column name variants, and groups column IDs by default type,
     * column type and scalar type. Graph relation data is updated last, once all of the cluster's
     * tables are registered.
     */
    public static void populateComputedData(DataModelPreprocessedIndex dataModelIndex, NLPCluster nlpCluster, DBGraphModel dbGraphModel) {
        // Start time in nanoseconds; the elapsed time is logged under "Preprocess meta data" at
        // the end of the method.
        Long time = System.nanoTime();
        Map<ColumnType, List<IDHolder>> typeWiseColumns = dataModelIndex.getColumnTypeWiseNLPIDMap();
        // Seeds an empty list for each ColumnType not yet present, so the column loop can call
        // get(columnType).add without a null check. Lists left by earlier clusters are kept, not
        // replaced.
        for (ColumnType cType : ColumnType.values()) {
            if (!typeWiseColumns.containsKey(cType)) {
                typeWiseColumns.put(cType, new ArrayList<IDHolder>(0));
            }
        }
        Map<Datatype, List<IDHolder>> scalarTypeWiseNLPIDsMap = dataModelIndex.getScalarTypeWiseNLPIDMap();
        // Same seeding for every Datatype, so scalarTypeWiseNLPIDsMap.get(scalarType) below always
        // finds a list for any enum value.
        for (Datatype scalarType : Datatype.values()) {
            if (!scalarTypeWiseNLPIDsMap.containsKey(scalarType)) {
                scalarTypeWiseNLPIDsMap.put(scalarType, new ArrayList<IDHolder>(0));
            }
        }

        // Cluster-local name map, separate from the shared index map, so that the graph update at
        // the end sees only this cluster's tables.
        BidirectionalMap<String, IDHolder> clusterDBTblNameVSTblID = new BidirectionalMap<>();

        Long clusterID = nlpCluster.getClusterID();
        for (NLPTable nlpTable : nlpCluster.getAllTables().values()) {
            Long tableID = nlpTable.getTableID();
            String dbTblName = nlpTable.getDBTableName();
            // When the table has no DB name, its logical name is used as the key instead.
            if (dbTblName == null) {
                dbTblName = nlpTable.getTableName();
            }

            BidirectionalMap<String, IDHolder> dbTblNameVSTblID = dataModelIndex.getTblDBNameVSTblID();
            // Registration happens before the inclusion check, so excluded tables stay resolvable
            // by DB name and still take part in the graph update.
            dbTblNameVSTblID.put(dbTblName, new IDHolder(clusterID, tableID, null));
            clusterDBTblNameVSTblID.put(dbTblName, new IDHolder(clusterID, tableID, null));

            Boolean isTableNeededForZia = nlpTable.isTableIncludedForZia();
            // Only an explicit Boolean.FALSE blacklists the table; a null flag is treated as
            // included.
            if (isTableNeededForZia != null && Objects.equals(isTableNeededForZia, Boolean.FALSE)) {
                dataModelIndex.getBlackListedTableIDs().add(new IDHolder(clusterID, tableID, null));
            }

            // Excluded tables stop here: they add no tree entries, no column IDs and no type
            // groupings.
            if (isTableNeededForZia != null && isTableNeededForZia == false) {
                continue;
            }

            // Table name is lower-cased before tree insertion; getTableName must be non-null at
            // this point, or toLowerCase throws.
            String tableName = nlpTable.getTableName().toLowerCase();
            String[] tableSynonyms = nlpTable.getSynonyms();
            WordSplitHolder splittedTableNames = nlpTable.getSplittedTableNames();
            List<WordSplitHolder> splittedTableSynonyms = nlpTable.getSplittedSynonyms();

            BidirectionalMap<DefaultType, Long> defaultTypeVsColIDMap = new BidirectionalMap<>();

            // Table-level holder: the column part is null, which distinguishes it from the column
            // holders built below.
            IDHolder tableIDHolder = new IDHolder(clusterID, tableID, null);
            updatedTrieForTable(dataModelIndex.getTableColumnMatchFinderModel(), tableName, tableIDHolder, tableSynonyms, splittedTableNames, splittedTableSynonyms);

            Map<DefaultType, NLPColumn> defaultTypeVSNLPColumn = nlpTable.getDefaultTypeVSNLPColMap();

            // Each (default type, column) pair of the table is appended to the shared default-type
            // map, creating the list the first time a default type is seen. Repeated calls for the
            // same table append the same IDs again.
            for (Iterator iterator = defaultTypeVSNLPColumn.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<DefaultType, NLPColumn> entry = (Map.Entry<DefaultType, NLPColumn>) iterator.next();
                DefaultType defaultType = entry.getKey();
                NLPColumn nlpColumn = entry.getValue();
                IDHolder idHolder = new IDHolder(clusterID, tableID, nlpColumn.getColumnID());

                if (dataModelIndex.getDefaultTypeWiseNLPIDMap().containsKey(defaultType)) {
                    dataModelIndex.getDefaultTypeWiseNLPIDMap().get(defaultType).add(idHolder);
                } else {
                    List<IDHolder> idHolders = new ArrayList<>();
                    idHolders.add(idHolder);
                    dataModelIndex.getDefaultTypeWiseNLPIDMap().put(defaultType, idHolders);
                }
            }

            // Each column is added to the all-columns set, to the list for its column type, to the
            // list for its predicted scalar type when there is one, and to the match tree.
            for (NLPColumn nlpColumn : nlpTable.getAllColumnDetails().values()) {
                Long columnID = nlpColumn.getColumnID();
                IDHolder idHolder = new IDHolder(clusterID, tableID, columnID);

                dataModelIndex.getAllColumnIDs().add(idHolder);

                DefaultType defaultType;
                if ((defaultType = (DefaultType) defaultTypeVsColIDMap.getKey(columnID)) != null) {
                    (dataModelIndex.getDefaultTypeWiseNLPIDMap().get(defaultType)).add(idHolder);
                }
                ColumnType columnType = nlpColumn.getColumnType();
                // Depends on the seeding loop above having created a list for every ColumnType.
                typeWiseColumns.get(columnType).add(idHolder);
                Datatype scalarType = nlpColumn.getPredictedDataType();
                // Columns whose predicted type is null or UNIDENTIFIED are left out of the
                // scalar-type grouping; they still appear in the column-type list.
                if (scalarType != null && scalarType != Datatype.UNIDENTIFIED) {
                    scalarTypeWiseNLPIDsMap.get(scalarType).add(idHolder);
                }
                ColumnProperty columnProperty = nlpColumn.getColumnProperty();
                // Column names are lower-cased the same way table names are before reaching the
                // tree.
                String columnName = nlpColumn.getColumnName().toLowerCase();
                String[] synonyms = nlpColumn.getSynonyms();
                WordSplitHolder columnSplitHolder = nlpColumn.getSplittedColumnNames();
                WordSplitHolder[] splitSynonyms = nlpColumn.getSplittedSynonyms();
                Function defaultDimensionFunction = nlpColumn.getDefaultUserDimensionFunction();
                Function defaultMeasureFunction = nlpColumn.getDefaultUserMeasureFunction();
                updateTrieForColumn(dataModelIndex.getTableColumnMatchFinderModel(), columnName, idHolder, synonyms, columnSplitHolder, splitSynonyms, columnType, columnProperty, defaultDimensionFunction, defaultMeasureFunction);
            }
        }

        // The graph is updated only when NLPUtil.canCreateDBGraphModel() allows it. The cluster's
        // table IDs are copied into a new LinkedHashSet, so dbGraphModel receives its own set in
        // the iteration order of getValSet().
        if (NLPUtil.canCreateDBGraphModel()) {
            Set<IDHolder> clusterTableIDs = clusterDBTblNameVSTblID.getValSet();
            LinkedHashSet<IDHolder> clonedClusterTableIDs = new LinkedHashSet<>(Arrays.asList(clusterTableIDs.toArray(new IDHolder[clusterTableIDs.size()])));

            // Relation metadata for the cluster, paired with this cluster's table IDs only.
            Set<DBRelMetaData> clusterDBRelMetaData = nlpCluster.getClonedRelMetaData();
            dbGraphModel.updateRelMetaData(clusterDBRelMetaData, clonedClusterTableIDs);
        }

        // Reports elapsed nanoseconds for the whole cluster pass.
        NLPTracer.updatedModuleTimeLog("Preprocess meta data", System.nanoTime() - time);
    }

    /**
     * Same per-cluster pass as the index-based overload, but every target collection is a separate
     * argument. typeWiseColumns and scalarTypeWiseNLPIDsMap are seeded here with empty lists; the
     * other collections must already exist.
     */
    public static void populateComputedData(DBMetaMatchFinderModel dbMetaMatchFinderModel, HashMap<ColumnType, List<IDHolder>> typeWiseColumns, HashMap<Datatype, List<IDHolder>> scalarTypeWiseNLPIDsMap, Map<DefaultType, List<IDHolder>> defaultTypeWiseNLPIDsMap, Set<IDHolder> allColumnIDHolders, Set<IDHolder> blackListedTableIDs, NLPCluster nlpCluster, BidirectionalMap<String, IDHolder> dbTblNameVSTblID, DBGraphModel dbGraphModel) {

        Long time = System.nanoTime();

        for (ColumnType cType : ColumnType.values()) {
            // Ensures each ColumnType has a list before any column is processed; existing lists
            // are left untouched.
            if (!typeWiseColumns.containsKey(cType)) {
                typeWiseColumns.put(cType, new ArrayList<IDHolder>(0));
            }
        }

        for (Datatype scalarType : Datatype.values()) {
            // Seeds empty lists for Datatype values not yet present, for the scalar-type grouping
            // below.
            if (!scalarTypeWiseNLPIDsMap.containsKey(scalarType)) {
                scalarTypeWiseNLPIDsMap.put(scalarType, new ArrayList<IDHolder>(0));
            }
        }

        // Holds only this cluster's tables for the graph update, while dbTblNameVSTblID gathers
        // tables from every cluster passed in.
        BidirectionalMap<String, IDHolder> clusterDBTblNameVSTblID = new BidirectionalMap<>();

        Long clusterID = nlpCluster.getClusterID();
        for (NLPTable nlpTable : nlpCluster.getAllTables().values()) {
            Long tableID = nlpTable.getTableID();
            String dbTblName = nlpTable.getDBTableName();
            // Falls back to the logical table name as the key when no DB table name is set.
            if (dbTblName == null) {
                dbTblName = nlpTable.getTableName();
            }
            // Written before the exclusion check, so excluded tables are still mapped by name.
            dbTblNameVSTblID.put(dbTblName, new IDHolder(clusterID, tableID, null));
            clusterDBTblNameVSTblID.put(dbTblName, new IDHolder(clusterID, tableID, null));

            Boolean isTableNeededForZia = nlpTable.isTableIncludedForZia();
            // Only an explicit Boolean.FALSE adds the table to blackListedTableIDs; null means
            // included.
            if (isTableNeededForZia != null && Objects.equals(isTableNeededForZia, Boolean.FALSE)) {
                blackListedTableIDs.add(new IDHolder(clusterID, tableID, null));
            }

            // Excluded tables are skipped from here on and contribute nothing to the tree or the
            // column groupings.
            if (isTableNeededForZia != null && isTableNeededForZia == false) {
                continue;
            }

            String tableName = nlpTable.getTableName().toLowerCase();
            String[] tableSynonyms = nlpTable.getSynonyms();
            WordSplitHolder splittedTableNames = nlpTable.getSplittedTableNames();
            List<WordSplitHolder> splittedTableSynonyms = nlpTable.getSplittedSynonyms();

            BidirectionalMap<DefaultType, Long> defaultTypeVsColIDMap = new BidirectionalMap<>();

            IDHolder tableIDHolder = new IDHolder(clusterID, tableID, null);
            // Loads the table name, its stemmed form, synonyms and split words into the tree under
            // a holder whose column part is null.
            updatedTrieForTable(dbMetaMatchFinderModel, tableName, tableIDHolder, tableSynonyms, splittedTableNames, splittedTableSynonyms);

            Map<DefaultType, NLPColumn> defaultTypeVSNLPColumn = nlpTable.getDefaultTypeVSNLPColMap();

            // Groups the table's default-type columns into defaultTypeWiseNLPIDsMap, creating the
            // list on first use of a default type.
            for (Iterator iterator = defaultTypeVSNLPColumn.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<DefaultType, NLPColumn> entry = (Map.Entry<DefaultType, NLPColumn>) iterator.next();
                DefaultType defaultType = entry.getKey();
                NLPColumn nlpColumn = entry.getValue();
                IDHolder idHolder = new IDHolder(clusterID, tableID, nlpColumn.getColumnID());

                if (defaultTypeWiseNLPIDsMap.containsKey(defaultType)) {
                    defaultTypeWiseNLPIDsMap.get(defaultType).add(idHolder);
                } else {
                    List<IDHolder> idHolders = new ArrayList<>();
                    idHolders.add(idHolder);
                    defaultTypeWiseNLPIDsMap.put(defaultType, idHolders);
                }
            }

            // Every column of an included table goes into allColumnIDHolders and the column-type
            // list, and into the scalar-type list only when its predicted type is set and not
            // UNIDENTIFIED.
            for (NLPColumn nlpColumn : nlpTable.getAllColumnDetails().values()) {
                Long columnID = nlpColumn.getColumnID();
                IDHolder idHolder = new IDHolder(clusterID, tableID, columnID);

                allColumnIDHolders.add(idHolder);

                DefaultType defaultType;
                if ((defaultType = (DefaultType) defaultTypeVsColIDMap.getKey(columnID)) != null) {
                    defaultTypeWiseNLPIDsMap.get(defaultType).add(idHolder);
                }

                ColumnType columnType = nlpColumn.getColumnType();
                // Safe to call get here only because of the seeding loop above.
                typeWiseColumns.get(columnType).add(idHolder);
                Datatype scalarType = nlpColumn.getPredictedDataType();
                if (scalarType != null && scalarType != Datatype.UNIDENTIFIED) {
                    scalarTypeWiseNLPIDsMap.get(scalarType).add(idHolder);
                }
                ColumnProperty columnProperty = nlpColumn.getColumnProperty();
                String columnName = nlpColumn.getColumnName().toLowerCase();
                String[] synonyms = nlpColumn.getSynonyms();
                WordSplitHolder columnSplitHolder = nlpColumn.getSplittedColumnNames();
                WordSplitHolder[] splitSynonyms = nlpColumn.getSplittedSynonyms();
                Function defaultDimensionFunction = nlpColumn.getDefaultUserDimensionFunction();
                Function defaultMeasureFunction = nlpColumn.getDefaultUserMeasureFunction();
                // The column's type, property and default functions are passed along because they
                // select the dictionary byte stored with each tree entry.
                updateTrieForColumn(dbMetaMatchFinderModel, columnName, idHolder, synonyms, columnSplitHolder, splitSynonyms, columnType, columnProperty, defaultDimensionFunction, defaultMeasureFunction);
            }
        }

        // Graph update is optional, depending on NLPUtil.canCreateDBGraphModel(); it receives a
        // fresh LinkedHashSet copy of this cluster's table IDs.
        if (NLPUtil.canCreateDBGraphModel()) {
            Set<IDHolder> clusterTableIDs = clusterDBTblNameVSTblID.getValSet();
            LinkedHashSet<IDHolder> clonedClusterTableIDs = new LinkedHashSet<>(Arrays.asList(clusterTableIDs.toArray(new IDHolder[clusterTableIDs.size()])));

            Set<DBRelMetaData> clusterDBRelMetaData = nlpCluster.getClonedRelMetaData();
            dbGraphModel.updateRelMetaData(clusterDBRelMetaData, clonedClusterTableIDs);
        }

        NLPTracer.updatedModuleTimeLog("Preprocess meta data", System.nanoTime() - time);
    }

    /**
     * Adds map2's counts into map1 in place; map2 is not changed. Keys present in both are summed,
     * and new keys are copied. Example: map1 {A=2}, map2 {A=3, B=1} gives map1 {A=5, B=1}.
     */
    public static void mergeHashMaps(HashMap<IDHolder, Integer> map1, HashMap<IDHolder, Integer> map2) {
        for (IDHolder key : map2.keySet()) {
            Integer newValue = map2.get(key);
            if (map1.containsKey(key)) {
                newValue = newValue + map1.get(key);
            }
            map1.put(key, newValue);
        }
    }

    /**
     * Counts how often each table ID occurs in the list. Example: [5, 7, 5] gives {5=2, 7=1}; an
     * empty list gives an empty map.
     */
    private static HashMap<Long, Integer> getDistinctTableIDs(List<Long> tableIDs) {
        HashMap<Long, Integer> tableIDWeightMap = new HashMap<>();
        for (Long tableID : tableIDs) {
            Integer value = tableIDWeightMap.containsKey(tableID) ? tableIDWeightMap.get(tableID) + 1 : 1;
            tableIDWeightMap.put(tableID, value);
        }
        return tableIDWeightMap;
    }

    /**
     * Same occurrence count, keyed by the table ID of each entity's metadata information.
     */
    private static HashMap<Long, Integer> getDistinctTableIDs(EntityInfo[] entityInformationArr) {
        HashMap<Long, Integer> tableIDWeightMap = new HashMap<>();
        for (EntityInfo entityInformation : entityInformationArr) {
            Long tableID = entityInformation.getMetaDataInformation().getTableID();
            Integer value = tableIDWeightMap.containsKey(tableID) ? tableIDWeightMap.get(tableID) + 1 : 1;
            tableIDWeightMap.put(tableID, value);
        }
        return tableIDWeightMap;
    }

    /**
     * Measures the hop distance between two tables by walking parent and child links out from the
     * first table while the second stays fixed. Each frontier entry holds a (current, target) pair
     * and its distance. A pair whose table IDs match offers its distance as the minimum. Any other
     * pair is expanded to all neighbours at distance+1, but only while its distance is below the
     * best found so far. No visited set is kept, so tables reached again are expanded again; the
     * round cap and that distance check bound the work. Equal inputs return 0 after one round.
     */
    public static Integer getShortestDistanceByBFS(IDHolder tableID1, IDHolder tableID2, NLPCluster nlpCluster) {
        // Level-by-level walk over the neighbours of the first table until it meets the second table.
        Set<Pair<Pair<NLPTable, NLPTable>, Integer>> secondNextSetOfNodesToCheck = new HashSet<>();
        NLPTable relNode1 = nlpCluster.getTable(tableID1.getTableID());
        NLPTable relNode2 = nlpCluster.getTable(tableID2.getTableID());
        // Each do-while pass is one level. The count is checked after it is incremented, so at
        // most 11 levels are explored.
        int maxNumberOfIterationsLimit = 10;
        int currentiterationCount = 0;
        // Starting minimum and also the "not found" result: if no matching pair is ever reached,
        // this value is returned unchanged and an error is logged.
        Integer minDist = DataModelConstants.MAPPER_MAX_RELATIONAL_DISTANCE;
        secondNextSetOfNodesToCheck.add(new Pair<>(new Pair<>(relNode1, relNode2), 0));

        // Example: A is a child of B and B is a child of C, distance from A to C. Round 1 expands
        // (A,C,0) to (B,C,1). Round 2 expands that to (A,C,2) and (C,C,2). Round 3 sets the
        // minimum to 2 from (C,C,2), so later pairs at distance 2 or more are no longer expanded.
        // The search ends when the frontier empties, returning 2.
        do {
            currentiterationCount++;

            Set<Pair<Pair<NLPTable, NLPTable>, Integer>> nextSetOfNodesToCheck = secondNextSetOfNodesToCheck;
            secondNextSetOfNodesToCheck = new HashSet<>();

            for (Pair<Pair<NLPTable, NLPTable>, Integer> nextSet : nextSetOfNodesToCheck) {
                Pair<NLPTable, NLPTable> nodesToCompare = nextSet.getFirst();
                Integer curDist = nextSet.getSecond();

                // Table IDs are compared, not NLPTable references, so two objects for the same
                // table still count as a match.
                if (nodesToCompare.getFirst().getTableID().equals(nodesToCompare.getSecond().getTableID())) {
                    if (minDist > curDist) {
                        minDist = curDist;
                    }
                    continue;
                } else {
                    // Prunes any path already as long as the best one found; only shorter paths
                    // keep growing.
                    if (curDist < minDist) {
                        relNode1 = nodesToCompare.getFirst();
                        relNode2 = nodesToCompare.getSecond();
                        List<NLPTable> allNeighboursOfRelNode1 = getAllNeighbours(relNode1);
                        for (NLPTable node : allNeighboursOfRelNode1) {
                            secondNextSetOfNodesToCheck.add(new Pair<>(new Pair<>(node, relNode2), (curDist + 1)));
                        }
                    }
                }
            }

        } while(currentiterationCount <= maxNumberOfIterationsLimit && !secondNextSetOfNodesToCheck.isEmpty());

        // Equality with the sentinel means no matching pair was reached within the level cap or
        // the frontier.
        if (Objects.equals(minDist, DataModelConstants.MAPPER_MAX_RELATIONAL_DISTANCE)) {
            LOGGER.log(Level.SEVERE, "Error! Unable to find distance between nodes");
        }

        return minDist;
    }

    /**
     * Neighbours are the parent tables followed by the child tables; a table that is both appears
     * twice, which the HashSet of pairs in the caller may merge.
     */
    private static List<NLPTable> getAllNeighbours(NLPTable relNode) {
        List<NLPTable> neighbourNodes = new ArrayList<>();
        neighbourNodes.addAll(relNode.getParentTables());
        neighbourNodes.addAll(relNode.getChildTables());
        return neighbourNodes;
    }

    /**
     * Concatenates the two arrays in order into a new array. Example: ["a","b"] and ["c"] give
     * ["a","b","c"]. Neither input may be null.
     */
    private static String[] mergeTokensArray(String[] arr1, String[] arr2) {
        Integer arr1Length = arr1.length;
        Integer arr2Length = arr2.length;
        String mergedArr[] = new String[arr1Length + arr2Length];
        Integer index = 0;
        for (String val : arr1) {
            mergedArr[index++] = val;
        }
        for (String val : arr2) {
            mergedArr[index++] = val;
        }
        return mergedArr;
    }

    /**
     * Produces every ordering of the tokens as strings, but only when there are at least two
     * tokens and no more than DATAMODEL_UNORDEREDCOMBO_LIMIT. A single token or an over-limit
     * input returns an empty set. The limit matters because n tokens yield n! orderings, e.g. 4
     * tokens give 24.
     */
    private static HashSet<String> getCombinationData(String tokens[]) {
        HashSet<String> finalCombinations = new HashSet<>();
        Integer size = tokens.length;

        if (size > 1 && size <= DataModelConstants.DATAMODEL_UNORDEREDCOMBO_LIMIT) {
            unorderedCombinationGenerator(new String[0], tokens, finalCombinations);
        }

        return finalCombinations;
    }

    /**
     * Recursive permutation builder. Each call moves one remaining token onto the end of the
     * prefix and recurses on the rest; when no input is left, the prefix is joined with
     * DataModelUtil.arrayToString and stored. Example: ["x","y"] records the joins of [x,y] and
     * [y,x]. Repeated tokens produce equal strings, which the HashSet collapses.
     */
    private static void unorderedCombinationGenerator(String prefix[], String input[], HashSet<String> finalCombinations) {
        int inputLength = input.length;
        if (inputLength == 0) {
            finalCombinations.add(DataModelUtil.arrayToString(prefix));
        } else {
            for (int i = 0; i < inputLength; i++) {
                // Fresh copies of input and prefix are made for each branch, so sibling branches
                // never see each other's changes.
                ArrayList<String> alist = new ArrayList<String>(Arrays.asList(input));
                alist.remove(i);
                String[] arr = new String[alist.size()];
                arr = alist.toArray(arr);

                ArrayList<String> preList = new ArrayList<String>(Arrays.asList(prefix));
                preList.add(input[i]);
                String[] newPrefix = new String[preList.size()];
                newPrefix = preList.toArray(newPrefix);

                unorderedCombinationGenerator(newPrefix, arr, finalCombinations);
            }
        }
    }

    /**
     * Returns one or two lookup keys for a value. It preprocesses the value, splits it on single
     * spaces and stems each token. key1 joins the raw tokens with no separator. key2 uses the raw
     * token where it contains its stem, and the stem otherwise. Example: if "orders" had stem
     * "order" it would stay "orders", while a token whose stem is not a substring of it is
     * replaced by the stem. stemTokens must return at least as many tokens as it was given, since
     * tokens is indexed by the stemmed length.
     */
    private static Set<String> getSearchTokens(String value) {
        Set<String> searchTokenSet = new HashSet<>(1);
        String[] tokens = TreeUtil.preProcessValue(value).split(" ");
        String[] stemmedTokens = NLPUtil.stemTokens(tokens);
        Integer size = stemmedTokens.length;
        String key1 = "";
        String key2 = "";

        for (int i = 0; i < size; i++) {
            key1 += tokens[i];
            key2 += (tokens[i].contains(stemmedTokens[i])) ? tokens[i] : stemmedTokens[i];
        }
        searchTokenSet.add(key1);
        // key2 is added only when it differs, so the usual result is a single key.
        if (!key1.equals(key2)) {
            searchTokenSet.add(key2);
        }

        return searchTokenSet;
    }

    /**
     * Inserts a table's name forms into the match tree, each tagged with the table holder, a meta
     * type and a position byte, plus a one-byte dictionary type from NLPDBMeta for its match
     * category. The name and its stemmed form are always both inserted, even when they are equal.
     * Synonyms get one plain and one stemmed entry each, carrying the synonym's position. Split
     * words add one entry per non-null side of each pair.
     */
    public static void updatedTrieForTable(DBMetaMatchFinderModel dbMetaMatchFinderModel, String tableName, IDHolder idHolder, String[] tableSynonyms, WordSplitHolder splittedTableNames, List<WordSplitHolder> splittedTableSynonyms) {
        Long startTime = System.nanoTime();

        String stdTableName = TreeUtil.preProcessValue(tableName);
        String stemmedTableName = DataModelUtil.getStemmedValue(stdTableName);

        // The DB meta implementation returned by DBMetaFactory must be an NLPDBMeta, otherwise
        // this cast throws ClassCastException.
        NLPDBMeta dataModelAPI = (NLPDBMeta) DBMetaFactory.getDBMetaImpl();

        byte dbMetaTypeTableName = DBMetaUtil.getDBMetaType(DBMetaType.ACTUAL_META);
        // Non-synonym entries carry -1 as the position byte; synonym entries below carry their
        // index instead.
        DBMetaIDHolder dbMetaIDHolderTableName = new DBMetaIDHolder(idHolder, dbMetaTypeTableName, (byte) -1);
        // Table categories pass null for the column type, property and default functions, so the
        // dictionary type depends only on the match category.
        String tableMetaDictType = dataModelAPI.getMetaDictType(DBMetaMatchCategory.TABLE_NAME, null, null, null, null);
        byte[] dimDictTypesTableName = new byte[]{dataModelAPI.getMetaDictVal(tableMetaDictType)};
        dbMetaMatchFinderModel.updateTree(stdTableName, dimDictTypesTableName, DBMetaMatchCategory.TABLE_NAME, dbMetaIDHolderTableName);

        byte dbMetaTypeTableNameStemmed = DBMetaUtil.getDBMetaType(DBMetaType.ACTUAL_META);
        DBMetaIDHolder dbMetaIDHolderTableNameStemmed = new DBMetaIDHolder(idHolder, dbMetaTypeTableNameStemmed, (byte) -1);
        String tableStemmedMetaDictType = dataModelAPI.getMetaDictType(DBMetaMatchCategory.TABLE_NAME_STEMMED, null, null, null, null);
        byte[] dimDictTypesTableNameStemmed = new byte[]{dataModelAPI.getMetaDictVal(tableStemmedMetaDictType)};
        dbMetaMatchFinderModel.updateTree(stemmedTableName, dimDictTypesTableNameStemmed, DBMetaMatchCategory.TABLE_NAME_STEMMED, dbMetaIDHolderTableNameStemmed);

        // A null synonym array simply adds no synonym entries.
        if (tableSynonyms != null) {
            for (int i = 0; i < tableSynonyms.length; i++) {
                String synonym = tableSynonyms[i];

                String stdSynonym = TreeUtil.preProcessValue(synonym);
                String stemmedSynonym = DataModelUtil.getStemmedValue(stdSynonym);

                byte dbMetaTypeTableSyn = DBMetaUtil.getDBMetaType(DBMetaType.SYNONYM);
                // The synonym's array index is stored as a byte so a tree match can be traced back
                // to the exact synonym.
                DBMetaIDHolder dbMetaIDHolderTableSyn = new DBMetaIDHolder(idHolder, dbMetaTypeTableSyn, (byte) i);
                String tableSynonymMetaDictType = dataModelAPI.getMetaDictType(DBMetaMatchCategory.TABLE_SYNONYM, null, null, null, null);
                byte[] dimDictTypesTableSyn = new byte[]{dataModelAPI.getMetaDictVal(tableSynonymMetaDictType)};
                dbMetaMatchFinderModel.updateTree(stdSynonym, dimDictTypesTableSyn, DBMetaMatchCategory.TABLE_SYNONYM, dbMetaIDHolderTableSyn);

                byte dbMetaTypeTableSynStemmed = DBMetaUtil.getDBMetaType(DBMetaType.SYNONYM);
                DBMetaIDHolder dbMetaIDHolderTableSynStemmed = new DBMetaIDHolder(idHolder, dbMetaTypeTableSynStemmed, (byte) i);
                String tableSynonymStemmedMetaDictType = dataModelAPI.getMetaDictType(DBMetaMatchCategory.TABLE_SYNONYM_STEMMED, null, null, null, null);
                byte[] dimDictTypesTableSynStemmed = new byte[]{dataModelAPI.getMetaDictVal(tableSynonymStemmedMetaDictType)};
                dbMetaMatchFinderModel.updateTree(stemmedSynonym, dimDictTypesTableSynStemmed, DBMetaMatchCategory.TABLE_SYNONYM_STEMMED, dbMetaIDHolderTableSynStemmed);
            }
        }

        // Each split-word pair is (split form, stemmed split form); either side is inserted only
        // when non-null, both under META_SPLIT with position -1.
        if (splittedTableNames != null) {
            Set<Pair<String, String>> splittedTableNameStemmedNamePair = splittedTableNames.getSplitWordStemmedSplitWord();
            for (Pair<String, String> splittedTableNameStemmedName : splittedTableNameStemmedNamePair) {
                String splittedTableName = splittedTableNameStemmedName.getFirst();
                String splittedTableStemmedName = splittedTableNameStemmedName.getSecond();
                if (splittedTableName != null) {
                    byte dbMetaTypeTableSplit = DBMetaUtil.getDBMetaType(DBMetaType.META_SPLIT);
                    DBMetaIDHolder dbMetaIDHolderTableSplit = new DBMetaIDHolder(idHolder, dbMetaTypeTableSplit, (byte) -1);
                    String tableSplitMetaDictType = dataModelAPI.getMetaDictType(DBMetaMatchCategory.TABLE_NAME_SPLIT, null, null, null, null);
                    byte[] dimDictTypesTableSplit = new byte[]{dataModelAPI.getMetaDictVal(tableSplitMetaDictType)};
                    dbMetaMatchFinderModel.updateTree(splittedTableName, dimDictTypesTableSplit, DBMetaMatchCategory.TABLE_NAME_SPLIT, dbMetaIDHolderTableSplit);
                }

                if (splittedTableStemmedName != null) {
                    byte dbMetaTypeTableSplitStemmed = DBMetaUtil.getDBMetaType(DBMetaType.META_SPLIT);
                    DBMetaIDHolder dbMetaIDHolderTableSplitStemmed = new DBMetaIDHolder(idHolder, dbMetaTypeTableSplitStemmed, (byte) -1);
                    String tableSplitStemmedMetaDictType = dataModelAPI.getMetaDictType(DBMetaMatchCategory.TABLE_NAME_SPLIT_STEMMED, null, null, null, null);
                    byte[] dimDictTypesTableSplitStemmed = new byte[]{dataModelAPI.getMetaDictVal(tableSplitStemmedMetaDictType)};
                    dbMetaMatchFinderModel.updateTree(splittedTableStemmedName, dimDictTypesTableSplitStemmed, DBMetaMatchCategory.TABLE_NAME_SPLIT_STEMMED, dbMetaIDHolderTableSplitStemmed);
                }
            }
        }

        // The list index is the synonym's position, stored in the holder as a byte; null list
        // elements are skipped.
        if (splittedTableSynonyms != null) {
            for (int i = 0; i < splittedTableSynonyms.size(); i++) {
                WordSplitHolder splittedTableSynonym = splittedTableSynonyms.get(i);
                if (splittedTableSynonym != null) {
                    Set<Pair<String, String>> splittedSynonymTableNameStemmedNamePair = splittedTableSynonym.getSplitWordStemmedSplitWord();
                    for (Pair<String, String> splittedSynonymTableNameStemmedName : splittedSynonymTableNameStemmedNamePair) {
                        String splittedSynonymTableName = splittedSynonymTableNameStemmedName.getFirst();
                        String splittedTableStemmedName = splittedSynonymTableNameStemmedName.getSecond();
                        if (splittedSynonymTableName != null) {
                            byte dbMetaTypeTableSplitSyn = DBMetaUtil.getDBMetaType(DBMetaType.SYNONYM_SPLIT);
                            DBMetaIDHolder dbMetaIDHolderSplitSyn = new DBMetaIDHolder(idHolder, dbMetaTypeTableSplitSyn, (byte) i);
                            String tableSynSplitMetaDictType = dataModelAPI.getMetaDictType(DBMetaMatchCategory.TABLE_SYNONYM_SPLIT, null, null, null, null);
                            byte[] dimDictTypesTableSplitSyn = new byte[]{dataModelAPI.getMetaDictVal(tableSynSplitMetaDictType)};
                            dbMetaMatchFinderModel.updateTree(splittedSynonymTableName, dimDictTypesTableSplitSyn, DBMetaMatchCategory.TABLE_SYNONYM_SPLIT, dbMetaIDHolderSplitSyn);
                        }

                        if (splittedTableStemmedName != null) {
                            byte dbMetaTypeTableSplitSynStemmed = DBMetaUtil.getDBMetaType(DBMetaType.SYNONYM_SPLIT);
                            DBMetaIDHolder dbMetaIDHolderSplitSynStemmed = new DBMetaIDHolder(idHolder, dbMetaTypeTableSplitSynStemmed, (byte) i);
                            String tableSynSplitStemmedMetaDictType = dataModelAPI.getMetaDictType(DBMetaMatchCategory.TABLE_SYNONYM_SPLIT_STEMMED, null, null, null, null);
                            byte[] dimDictTypesTableSplitSynStemmed = new byte[]{dataModelAPI.getMetaDictVal(tableSynSplitStemmedMetaDictType)};
                            dbMetaMatchFinderModel.updateTree(splittedTableStemmedName, dimDictTypesTableSplitSynStemmed, DBMetaMatchCategory.TABLE_SYNONYM_SPLIT_STEMMED, dbMetaIDHolderSplitSynStemmed);
                        }
                    }
                }
            }
        }

        // Elapsed nanoseconds are logged under "updatedTrieForTable".
        Long endTime = System.nanoTime();
        NLPTracer.updatedModuleTimeLog("updatedTrieForTable", (endTime - startTime));
    }

    /**
     * Inserts a column's name forms into the match tree, as for tables. Here the dictionary byte
     * is derived from the column type, property and default dimension and measure functions as
     * well as the category, so the same word in two differently typed columns can carry different
     * bytes. The stemmed column name is inserted only when it differs from the plain name, whereas
     * synonyms always get both forms.
     */
    public static void updateTrieForColumn(DBMetaMatchFinderModel dbMetaMatchFinderModel, String columnName, IDHolder idHolder, String[] synonyms, WordSplitHolder splitColumnHolder, WordSplitHolder[] splitSynonymsHolder, ColumnType columnType, ColumnProperty columnProperty, Function defaultDimensionFunction, Function defaultMeasureFunction) {

        Long startTime = System.nanoTime();

        // Same preprocessing and stemming as the table path, so the tree keys for tables and
        // columns are built alike.
        String stdColName = TreeUtil.preProcessValue(columnName);
        String stemmedStdColName = DataModelUtil.getStemmedValue(stdColName);

        byte dbMetaTypeColumn = DBMetaUtil.getDBMetaType(DBMetaType.ACTUAL_META);
        DBMetaIDHolder dbMetaIDHolderColumn = new DBMetaIDHolder(idHolder, dbMetaTypeColumn, (byte) -1);
        NLPDBMeta dataModelAPI = (NLPDBMeta) DBMetaFactory.getDBMetaImpl();
        String colNameDicType = dataModelAPI.getMetaDictType(DBMetaMatchCategory.COLUMN_NAME, columnType, columnProperty, defaultDimensionFunction, defaultMeasureFunction);
        byte[] dimDictTypesColumn = new byte[]{dataModelAPI.getMetaDictVal(colNameDicType)};
        dbMetaMatchFinderModel.updateTree(stdColName, dimDictTypesColumn, DBMetaMatchCategory.COLUMN_NAME, dbMetaIDHolderColumn);

        // Skips a second, identical key when stemming leaves the name unchanged.
        if (!stemmedStdColName.equals(stdColName)) {
            byte dbMetaTypeColumnStemmed = DBMetaUtil.getDBMetaType(DBMetaType.ACTUAL_META);
            DBMetaIDHolder dbMetaIDHolderColumnStemmed = new DBMetaIDHolder(idHolder, dbMetaTypeColumnStemmed, (byte) -1);
            String colNameStemmedDicType = dataModelAPI.getMetaDictType(DBMetaMatchCategory.COLUMN_NAME_STEMMED, columnType, columnProperty, defaultDimensionFunction, defaultMeasureFunction);
            byte[] dimDictTypesColumnStemmed = new byte[]{dataModelAPI.getMetaDictVal(colNameStemmedDicType)};
            dbMetaMatchFinderModel.updateTree(stemmedStdColName, dimDictTypesColumnStemmed, DBMetaMatchCategory.COLUMN_NAME_STEMMED, dbMetaIDHolderColumnStemmed);
        }

        // Each synonym adds a plain and a stemmed entry, both carrying the synonym's index as the
        // position byte; a null array adds nothing.
        if (synonyms != null) {
            for (int i = 0; i < synonyms.length; i++) {
                String synonym = synonyms[i];
                String stdSynonym = TreeUtil.preProcessValue(synonym);

                String stemmedSynonym = DataModelUtil.getStemmedValue(stdSynonym);

                byte dbMetaTypeColumnSyn = DBMetaUtil.getDBMetaType(DBMetaType.SYNONYM);
                DBMetaIDHolder dbMetaIDHolderColumnSyn = new DBMetaIDHolder(idHolder, dbMetaTypeColumnSyn, (byte) i);
                String colSynDicType = dataModelAPI.getMetaDictType(DBMetaMatchCategory.COLUMN_SYNONYM, columnType, columnProperty, defaultDimensionFunction, defaultMeasureFunction);
                byte[] dimDictTypesColumnSyn = new byte[]{dataModelAPI.getMetaDictVal(colSynDicType)};
                dbMetaMatchFinderModel.updateTree(stdSynonym, dimDictTypesColumnSyn, DBMetaMatchCategory.COLUMN_SYNONYM, dbMetaIDHolderColumnSyn);

                byte dbMetaTypeColumnSynStemmed = DBMetaUtil.getDBMetaType(DBMetaType.SYNONYM);
                DBMetaIDHolder dbMetaIDHolderColumnSynStemmed = new DBMetaIDHolder(idHolder, dbMetaTypeColumnSynStemmed, (byte) i);
                String colSynStemmedDicType = dataModelAPI.getMetaDictType(DBMetaMatchCategory.COLUMN_SYNONYM_STEMMED, columnType, columnProperty, defaultDimensionFunction, defaultMeasureFunction);
                byte[] dimDictTypesColumnSynStemmed = new byte[]{dataModelAPI.getMetaDictVal(colSynStemmedDicType)};
                dbMetaMatchFinderModel.updateTree(stemmedSynonym, dimDictTypesColumnSynStemmed, DBMetaMatchCategory.COLUMN_SYNONYM_STEMMED, dbMetaIDHolderColumnSynStemmed);
            }
        }

        // Split-name pairs add a META_SPLIT entry for each non-null side, with position -1.
        if (splitColumnHolder != null) {
            Set<Pair<String, String>> splitColumnStemmedSplitColumnArr = splitColumnHolder.getSplitWordStemmedSplitWord();
            for (Pair<String, String> splitColumnStemmedSplitColumn : splitColumnStemmedSplitColumnArr) {
                String stdSplitColumnName = splitColumnStemmedSplitColumn.getFirst();
                String stemmedSplitColumnName = splitColumnStemmedSplitColumn.getSecond();

                DataModelUtil.splitByWhiteSpace(stemmedSplitColumnName);

                if (stdSplitColumnName != null) {
                    byte dbMetaTypeColumnSplit = DBMetaUtil.getDBMetaType(DBMetaType.META_SPLIT);
                    DBMetaIDHolder dbMetaIDHolderColumnSplit = new DBMetaIDHolder(idHolder, dbMetaTypeColumnSplit, (byte) -1);
                    String colNameSplitDicType = dataModelAPI.getMetaDictType(DBMetaMatchCategory.COLUMN_NAME_SPLIT, columnType, columnProperty, defaultDimensionFunction, defaultMeasureFunction);
                    byte[] dimDictTypesColumnSplit = new byte[]{dataModelAPI.getMetaDictVal(colNameSplitDicType)};
                    dbMetaMatchFinderModel.updateTree(stdSplitColumnName, dimDictTypesColumnSplit, DBMetaMatchCategory.COLUMN_NAME_SPLIT, dbMetaIDHolderColumnSplit);
                }

                if (stemmedSplitColumnName != null) {
                    byte dbMetaTypeColumnSplitStemmed = DBMetaUtil.getDBMetaType(DBMetaType.META_SPLIT);
                    DBMetaIDHolder dbMetaIDHolderColumnSplitStemmed = new DBMetaIDHolder(idHolder, dbMetaTypeColumnSplitStemmed, (byte) -1);
                    String colNameSplitStemmedDicType = dataModelAPI.getMetaDictType(DBMetaMatchCategory.COLUMN_NAME_SPLIT_STEMMED, columnType, columnProperty, defaultDimensionFunction, defaultMeasureFunction);
                    byte[] dimDictTypesColumnSplitStemmed = new byte[]{dataModelAPI.getMetaDictVal(colNameSplitStemmedDicType)};
                    dbMetaMatchFinderModel.updateTree(stemmedSplitColumnName, dimDictTypesColumnSplitStemmed, DBMetaMatchCategory.COLUMN_NAME_SPLIT_STEMMED, dbMetaIDHolderColumnSplitStemmed);
                }
            }
        }

        // One split holder per synonym; each pair in it adds SYNONYM_SPLIT entries for its
        // non-null sides, with position -1 on every entry.
        if (splitSynonymsHolder != null) {
            for (int i = 0; i < splitSynonymsHolder.length; i++) {
                WordSplitHolder splitSynonymHolder = splitSynonymsHolder[i];
                Set<Pair<String, String>> splitSynonymStemmedSplitSynonymArr = splitSynonymHolder.getSplitWordStemmedSplitWord();
                for (Pair<String, String> splitSynonymStemmedSplitSynonym : splitSynonymStemmedSplitSynonymArr) {
                    String stdSplitSynonym = splitSynonymStemmedSplitSynonym.getFirst();
                    String stemmedSplitSynonym = splitSynonymStemmedSplitSynonym.getSecond();
                    if (stdSplitSynonym != null) {
                        byte dbMetaTypeColumnSplitSyn = DBMetaUtil.getDBMetaType(DBMetaType.SYNONYM_SPLIT);
                        DBMetaIDHolder dbMetaIDHolderColumnSplitSyn = new DBMetaIDHolder(idHolder, dbMetaTypeColumnSplitSyn, (byte) -1);
                        String colSynSplitDicType = dataModelAPI.getMetaDictType(DBMetaMatchCategory.COLUMN_SYNONYM_SPLIT, columnType, columnProperty, defaultDimensionFunction, defaultMeasureFunction);
                        byte[] dimDictTypesColumnSplitSyn = new byte[]{dataModelAPI.getMetaDictVal(colSynSplitDicType)};
                        dbMetaMatchFinderModel.updateTree(stdSplitSynonym, dimDictTypesColumnSplitSyn, DBMetaMatchCategory.COLUMN_SYNONYM_SPLIT, dbMetaIDHolderColumnSplitSyn);
                    }

                    if (stemmedSplitSynonym != null) {
                        byte dbMetaTypeColumnSplitSynStemmed = DBMetaUtil.getDBMetaType(DBMetaType.SYNONYM_SPLIT);
                        DBMetaIDHolder dbMetaIDHolderColumnSplitSynStemmed = new DBMetaIDHolder(idHolder, dbMetaTypeColumnSplitSynStemmed, (byte) -1);
                        String colSynSplitStemmedDicType = dataModelAPI.getMetaDictType(DBMetaMatchCategory.COLUMN_SYNONYM_SPLIT_STEMMED, columnType, columnProperty, defaultDimensionFunction, defaultMeasureFunction);
                        byte[] dimDictTypesColumnSplitSynStemmed = new byte[]{dataModelAPI.getMetaDictVal(colSynSplitStemmedDicType)};
                        dbMetaMatchFinderModel.updateTree(stemmedSplitSynonym, dimDictTypesColumnSplitSynStemmed, DBMetaMatchCategory.COLUMN_SYNONYM_SPLIT_STEMMED, dbMetaIDHolderColumnSplitSynStemmed);
                    }
                }
            }
        }

        // Elapsed nanoseconds are logged under "updateTrieForColumn".
        Long endTime = System.nanoTime();
        NLPTracer.updatedModuleTimeLog("updateTrieForColumn", (endTime - startTime));
    }

}

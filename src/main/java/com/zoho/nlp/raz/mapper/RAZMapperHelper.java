/*
 * Maps parsed query entities (dimensions, measures and criteria, each with candidate columns) to
 * lists of MapperCombination, one column per entity. getMappedColumns either builds a plain cross
 * product of criteria candidates or calls getMapperComb. getMapperComb buckets candidates by
 * cluster, match stage and table, then runs processCluster once per cluster. processCluster asks
 * processBatch to check every table assignment through the Mapper; if none passes,
 * stripAndFindEntityIndexToReplace finds the fewest entities to drop and replaceAndProcess retries
 * them at a later stage. getMapperCombination expands valid assignments into column combinations,
 * getSubList orders them, and all steps share one flat entity order: dimensions, measures,
 * dimension criteria, measure criteria.
 */
package com.zoho.nlp.raz.mapper;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.datamodel.meta.RelationalInformation;
import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.mapper.Mapper;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchStage;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaRank;
import com.zoho.nlp.matchfinder.dbmeta.RankStage;
import com.zoho.nlp.matchfinder.idholder.RankHolder;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.raz.MapperEngineUtil;
import com.zoho.nlp.raz.dataholder.core.QDCriteria;
import com.zoho.nlp.raz.dataholder.core.QDCriteriaSubHolder;
import com.zoho.nlp.raz.datamodel.meta.RelNode;
import com.zoho.nlp.raz.datamodelapi.RAZDataModelAPI;
import com.zoho.nlp.raz.querydetails.RAZQDEntityType;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.trace.dataholder.TimeNotation;
import com.zoho.nlp.util.NLPUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

/**
 * Keeps no instance fields; every method works only from its arguments, the static logger and the
 * criteria-type sets.
 */
public class RAZMapperHelper {

    private static final Logger LOGGER = Logger.getLogger(RAZMapperHelper.class.getName());

    /**
     * Criteria types grouped with measures: getMapperComb puts a criteria whose type is in this
     * set into the measure-criteria batch, and a criteria of any other type into the
     * dimension-criteria batch.
     */
    private static final HashSet<QDCriteria.QDCriteriaType> MEASURE_CRITEIRA_SET = new HashSet<>(Arrays.asList(QDCriteria.QDCriteriaType.NUMERIC_CRITERIA, QDCriteria.QDCriteriaType.TOP_BOTTOM_CRITERIA));
    private static final HashSet<QDCriteria.QDCriteriaType> DIMESION_CRITEIRA_SET = new HashSet<>(Arrays.asList(QDCriteria.QDCriteriaType.DATE_CRITERIA, QDCriteria.QDCriteriaType.STRING_CRITERIA, QDCriteria.QDCriteriaType.UNKNOWN_CRITERIA));

    /**
     * Same as the four-argument form with no cluster restriction, so every cluster found among the
     * candidates is considered.
     */
    public List<MapperCombination> getMappedColumns(QDEntityInfo[] qdEntityInfoArr, Boolean isAutoSuggestFlow, Long zdbID) {
        return getMappedColumns(qdEntityInfoArr, isAutoSuggestFlow, zdbID, null);
    }

    /**
     * Never returns null. If any step throws, the catch logs it and ends the trace, and the caller
     * gets whatever list exists at that point. This includes a null isAutoSuggestFlow, which
     * throws on unboxing. When getMapperComb throws, that list is the initial empty one, because
     * the assignment never happens.
     */
    public List<MapperCombination> getMappedColumns(QDEntityInfo[] qdEntityInfoArr, Boolean isAutoSuggestFlow, Long zdbID, Long clusterID) {
        NLPTracer.startMethodAction("InterpretationEngine.getMapperCombinations", new StringTrace(""));
        Long startTime = System.currentTimeMillis();
        List<MapperCombination> mapperCombinationList = new ArrayList<>();
        try {

            QDEntityInfo[] qDDimensionArray = RAZMapperUtil.getTargetQDEntityInfo(qdEntityInfoArr, RAZQDEntityType.DIMENSION);
            QDEntityInfo[] qDMeasureArray = RAZMapperUtil.getTargetQDEntityInfo(qdEntityInfoArr, RAZQDEntityType.MEASURE);
            QDEntityInfo[] qDCriteriaArray = RAZMapperUtil.getTargetQDEntityInfo(qdEntityInfoArr, RAZQDEntityType.CRITERIA);

            // Auto-suggest with criteria only. No cluster grouping, table validation or relational
            // scoring happens on this path. Each combination gets the fixed values 0.0 and 1 in
            // the slots that getMapperCombination fills with the mean relational score and the
            // table count. Example: two criteria with 2 and 3 candidate columns give 6
            // combinations.
            if (isAutoSuggestFlow && qDDimensionArray.length == 0 && qDMeasureArray.length == 0 && qDCriteriaArray.length > 0) {

                EntityInfo[][] criteriaColumnDetailsCombs = getCriteriaColumnDetailsComb(qDCriteriaArray);
                for (EntityInfo[] criteriaColumnDetailsComb : criteriaColumnDetailsCombs) {
                    MapperCombination mapperComb = new MapperCombination(criteriaColumnDetailsComb, 0.0, 1);
                    mapperCombinationList.add(mapperComb);
                }

            } else {

                // Every other case goes through cluster-wise validation, including auto-suggest
                // with any dimension or measure; zdbID and clusterID are only passed along.
                mapperCombinationList = getMapperComb(qdEntityInfoArr, zdbID, clusterID);

            }

            Long endTime = System.currentTimeMillis();
            NLPTracer.endMethodAction("InterpretationEngine.getMapperCombinations", new StringTrace(""), true, startTime, endTime, TimeNotation.MILLI_SECOND, false);
        } catch (Exception e) {
            NLPTracer.exceptionEndMethodAction("InterpretationEngine.getMapperCombinations", new StringTrace(""));
            LOGGER.log(Level.SEVERE, "Exception occured while getting mapper combinations", e);
        }
        if (mapperCombinationList != null) {
            return mapperCombinationList;
        } else {
            return new ArrayList<>();
        }
    }
    

    /**
     * Every element must be a QDCriteria, or the cast throws. An empty input yields an empty
     * array. A criteria with no candidate columns empties the whole result, because no list gets
     * extended. In each combination the columns follow input criteria order, and the last criteria
     * varies fastest.
     */
    private static EntityInfo[][] getCriteriaColumnDetailsComb(QDEntityInfo[] qdEntityInfoArr) {
        ArrayList<ArrayList<EntityInfo>> entityInformationCombs = new ArrayList<>();
        for (int i = 0; i < qdEntityInfoArr.length; i++) {
            QDCriteria qdCriteria = (QDCriteria) qdEntityInfoArr[i];
            MetaDataInfo[] metaDataInformationArr = qdCriteria.getMetaDataInformation();
            String[] tokens = qdCriteria.getTokens();
            // The first criteria opens one list per candidate column. Each later criteria extends
            // every existing list with each of its candidate columns in turn, so the lists form
            // the full cross product of candidates, one column per criteria.
            if (i == 0) {
                for (int j = 0; j < metaDataInformationArr.length; j++) {
                    ArrayList<EntityInfo> entityInformationList = new ArrayList<EntityInfo>();
                    EntityInfo entityInformation = getEntityInformation(qdCriteria, metaDataInformationArr[j]);
                    entityInformationList.add(entityInformation);
                    entityInformationCombs.add(entityInformationList);
                }
            } else {
                // Example: lists [a1] and [a2] with candidates b1, b2, b3 become [a1,b1], [a1,b2],
                // [a1,b3], [a2,b1], [a2,b2], [a2,b3]. Each is a fresh copy, so no two combinations
                // share an ArrayList.
                ArrayList<ArrayList<EntityInfo>> newEntityInformationCombs = new ArrayList<>();
                for (int j = 0; j < entityInformationCombs.size(); j++) {
                    for (int k = 0; k < metaDataInformationArr.length; k++) {
                        EntityInfo entityInformation = getEntityInformation(qdCriteria, metaDataInformationArr[k]);
                        ArrayList<EntityInfo> newEntityInformationList = new ArrayList<>(entityInformationCombs.get(j));
                        newEntityInformationList.add(entityInformation);
                        newEntityInformationCombs.add(newEntityInformationList);
                    }
                }
                entityInformationCombs = newEntityInformationCombs;
            }
        }
        // Converts to the jagged EntityInfo[][] that getMappedColumns wraps into MapperCombination
        // objects, one row per combination.
        ArrayList<EntityInfo[]> entityInformationCombList = new ArrayList<EntityInfo[]>();
        for (ArrayList<EntityInfo> entityInformationComb : entityInformationCombs) {
            entityInformationCombList.add(entityInformationComb.toArray(new EntityInfo[entityInformationComb.size()]));
        }
        return entityInformationCombList.toArray(new EntityInfo[entityInformationCombList.size()][]);
    }

    /**
     * Wraps one candidate column with the criteria's tokens, span, value spans and selection
     * flags. The entity type here is always CRITERIA, whereas
     * getEntityInformationForQDEntityCategorizedByCluster takes the type from the entity itself.
     */
    private static EntityInfo getEntityInformation(QDCriteria qdCriteria, MetaDataInfo metaDataInformation) {
        String[] tokens = qdCriteria.getTokens();
        Span span = qdCriteria.getSpan();
        Span[] criteriaValSpanArr = qdCriteria.getCriteriaValSpan();
        EntityInfo entityInformation = new RAZEntityInfo(tokens, span, criteriaValSpanArr, metaDataInformation, RAZQDEntityType.CRITERIA, qdCriteria.isSelected(), qdCriteria.isDataSelected());
        return entityInformation;
    }

    /**
     * Builds combinations cluster by cluster and concatenates them, stopping once the running
     * total reaches RAZUtil.getMapperCombThresholdLimit(). Before that check, getSubList trims
     * each cluster's results to at most 50. The total can therefore pass the threshold by no more
     * than one cluster's trimmed list.
     */
    private List<MapperCombination> getMapperComb(QDEntityInfo[] qdEntityInfoArr, Long zdbID, Long selectedClusterID) {
        List<QDEntityInfo> dimensionCriteriaList = new ArrayList<>();
        List<QDEntityInfo> measureCriteriaList = new ArrayList<>();
        Integer criteriaValuesCount = 0;
        QDEntityInfo[] multipleMeasureColumnDetailsArr = RAZMapperUtil.getTargetQDEntityInfo(qdEntityInfoArr, RAZQDEntityType.MEASURE);
        QDEntityInfo[] multipleDimensionColumnDetailsArr = RAZMapperUtil.getTargetQDEntityInfo(qdEntityInfoArr, RAZQDEntityType.DIMENSION);
        QDEntityInfo[] multipleCriteriaColumnDetailsArr = RAZMapperUtil.getTargetQDEntityInfo(qdEntityInfoArr, RAZQDEntityType.CRITERIA);

        for (QDEntityInfo entityInfo : multipleCriteriaColumnDetailsArr) {
            QDCriteria criteria = (QDCriteria) entityInfo;
            // Split by criteria type only; the dimension and measure entities themselves are read
            // separately above.
            if (MEASURE_CRITEIRA_SET.contains(criteria.getCriteriaType())) {
                measureCriteriaList.add(entityInfo);
            } else {
                dimensionCriteriaList.add(entityInfo);
            }

            List<QDCriteriaSubHolder> criteriaValueHolder = criteria.getQDCriteriaSubHolderList();
            // Criteria are also counted by value: a criteria with n sub-holders adds n, and one
            // with a null or empty list adds 1.
            criteriaValuesCount += criteriaValueHolder != null && !criteriaValueHolder.isEmpty() ? criteriaValueHolder.size() : 1;
        }
        // Reference count used by getSubList to rank combinations by how many entities they leave
        // out. Measures enter twice (once in the full array, once again here), and each criteria
        // adds its value count on top of its own entry. Example: one dimension, one measure and
        // one criteria with two values give 3 + 1 + 2 = 6.
        Integer noOfEntities = qdEntityInfoArr.length + multipleMeasureColumnDetailsArr.length + criteriaValuesCount;

        /**
         * Here we group the EntityInfo information with Cluster → DMStage →
         * Table, one HashMap per entity kind.
         */
        HashMap<IDHolder, List<MapperEntityObject>> clusterWiseDimensionEntityMapperObject = new HashMap<>();
        // Once filled below, each map takes a cluster key to one MapperEntityObject per entity
        // that has at least one candidate column in that cluster, in input order. An entity with
        // no candidates in a cluster is absent from that cluster's list.
        HashMap<IDHolder, List<MapperEntityObject>> clusterWiseMeasureEntityMapperObject = new HashMap<>();
        HashMap<IDHolder, List<MapperEntityObject>> clusterWiseDimensionCriteriaEntityMapperObject = new HashMap<>();
        HashMap<IDHolder, List<MapperEntityObject>> clusterWiseMeasureCriteriaEntityMapperObject = new HashMap<>();

        /**
         * Each entity's candidate columns are stored per cluster as
         * HashMap<DBMetaMatchStage, HashMap<IDHolder (Table ID), List<EntityInfo>>>
         */
        populateClusteredAndBatchedEntityHolder(multipleDimensionColumnDetailsArr, clusterWiseDimensionEntityMapperObject, MapperEntityType.DIMENSION);
        populateClusteredAndBatchedEntityHolder(multipleMeasureColumnDetailsArr, clusterWiseMeasureEntityMapperObject, MapperEntityType.MEASURE);
        populateClusteredAndBatchedEntityHolder(dimensionCriteriaList.toArray(new QDEntityInfo[dimensionCriteriaList.size()]), clusterWiseDimensionCriteriaEntityMapperObject, MapperEntityType.DIM_CRITERIA);
        populateClusteredAndBatchedEntityHolder(measureCriteriaList.toArray(new QDEntityInfo[measureCriteriaList.size()]), clusterWiseMeasureCriteriaEntityMapperObject, MapperEntityType.MEAS_CRITERIA);

        // Soft cap passed to getSubList for each cluster; getSubList also applies a hard cap of
        // 50.
        Integer combinationLimit = RAZUtil.getMapperClusterCombinationLimit();
        Boolean needToSubList = combinationLimit > 0;

        List<MapperCombination> mapperCombinations = new ArrayList<>();

        // Generate the combinations, for generating mapper combination for a particular cluster
        Set<IDHolder> clusterSet = new HashSet<>();
        // A cluster is included if any of the four kinds has a candidate there. HashSet iteration
        // order is unspecified, so which clusters run before the threshold stops the loop is not
        // fixed.
        clusterSet.addAll(clusterWiseDimensionEntityMapperObject.keySet());
        clusterSet.addAll(clusterWiseMeasureEntityMapperObject.keySet());
        clusterSet.addAll(clusterWiseDimensionCriteriaEntityMapperObject.keySet());
        clusterSet.addAll(clusterWiseMeasureCriteriaEntityMapperObject.keySet());

        /**
         * Below clusterWise information will be passed to process cluster
         * method which will process the combinations with different strategy
         * and combine them at the end
         *
         */
        for (IDHolder clusterID : clusterSet) {

            // With a selected cluster, every cluster whose IDHolder is not equal to
            // selectedClusterID is skipped before any work is done.
            if (selectedClusterID != null && !clusterID.equals(selectedClusterID)) {
                continue;
            }

            List<MapperEntityObject> dimensionEntities = clusterWiseDimensionEntityMapperObject.get(clusterID);
            List<MapperEntityObject> measureEntities = clusterWiseMeasureEntityMapperObject.get(clusterID);
            List<MapperEntityObject> dimensionCriteriaEntities = clusterWiseDimensionCriteriaEntityMapperObject.get(clusterID);
            List<MapperEntityObject> measureCriteriaEntities = clusterWiseMeasureCriteriaEntityMapperObject.get(clusterID);

            // Missing kinds become empty lists so processCluster can loop over all four without
            // null checks.
            if (dimensionEntities == null) {
                dimensionEntities = new ArrayList<>(0);
            }
            if (measureEntities == null) {
                measureEntities = new ArrayList<>(0);
            }
            if (dimensionCriteriaEntities == null) {
                dimensionCriteriaEntities = new ArrayList<>(0);
            }
            if (measureCriteriaEntities == null) {
                measureCriteriaEntities = new ArrayList<>(0);
            }

            if (dimensionEntities.isEmpty() && measureEntities.isEmpty() && dimensionCriteriaEntities.isEmpty() && measureCriteriaEntities.isEmpty()) {
                continue;
            }

            // Count from earlier clusters, passed down so the threshold checks in processCluster
            // and getMapperCombination also count across clusters.
            int existingMapperCombinations = mapperCombinations.size();
            List<MapperCombination> mcHolderList = processCluster(zdbID, clusterID, dimensionEntities, measureEntities, dimensionCriteriaEntities, measureCriteriaEntities, existingMapperCombinations);
            mapperCombinations.addAll(getSubList(mcHolderList, combinationLimit, noOfEntities));

            // Stops scanning further clusters once the accumulated total reaches the threshold.
            if (mapperCombinations.size() >= RAZUtil.getMapperCombThresholdLimit()) {
                break;
            }
        }
        return mapperCombinations;
    }

    /**
     * Orders one cluster's combinations by two keys, both ascending: first how many entities a
     * combination leaves out (noOfEntities minus its own entity count), then how many tables it
     * involves. Whole groups are appended until comboLimit is reached, so the list can exceed
     * comboLimit by most of the last group. Example: comboLimit 10 and groups of 4 and 8 at the
     * first two keys give 12. The result is then cut to at most 50.
     */
    private List<MapperCombination> getSubList(List<MapperCombination> mcList, Integer comboLimit, Integer noOfEntities) {

        HashMap<Integer, HashMap<Integer, List<MapperCombination>>> entitiesCountTableInvolvedCountMCMap = new HashMap<>();

        for (MapperCombination mc : mcList) {
            // A smaller key means the combination reports more entities.
            Integer key = noOfEntities - mc.getNumberOfEntities();
            handleOuterMapUpdate(key, entitiesCountTableInvolvedCountMCMap, mc);

        }

        List<MapperCombination> mcFinalList = new ArrayList<>();
        List<Integer> keySet = new ArrayList<>(entitiesCountTableInvolvedCountMCMap.keySet());
        // HashMap keys come back unordered, so both key levels are sorted explicitly; within one
        // group, the order of mcList is kept.
        Collections.sort(keySet);

        outer:
        for (Integer key : keySet) {
            List<Integer> innerKeySet = new ArrayList<>(entitiesCountTableInvolvedCountMCMap.get(key).keySet());
            Collections.sort(innerKeySet);
            for (Integer innerKey : innerKeySet) {
                mcFinalList.addAll(entitiesCountTableInvolvedCountMCMap.get(key).get(innerKey));
                if (mcFinalList.size() >= comboLimit) {
                    break outer;
                }
            }
        }

        // subList gives a view over mcFinalList rather than a copy; mcFinalList is not touched
        // again after this.
        return mcFinalList.size() >= 50 ? mcFinalList.subList(0, 50) : mcFinalList;

    }

    /**
     * Get-or-create for the outer map: files mc under its missing-entity key, then under its
     * involved-table count through handleInnerMapUpdate.
     */
    private void handleOuterMapUpdate(Integer key, HashMap<Integer, HashMap<Integer, List<MapperCombination>>> map, MapperCombination mc) {
        Integer tablesCount = mc.getInvolvedTblsCount();
        HashMap<Integer, List<MapperCombination>> innerMap;
        if (map.containsKey(key)) {
            innerMap = map.get(key);
            handleInnerMapUpdate(tablesCount, innerMap, mc);
        } else {
            innerMap = new HashMap<>();
            handleInnerMapUpdate(tablesCount, innerMap, mc);
            map.put(key, innerMap);
        }
    }

    /**
     * Appends mc to the list for its table count and creates that list on first use, so
     * combinations with equal keys stay in arrival order.
     */
    private void handleInnerMapUpdate(Integer key, HashMap<Integer, List<MapperCombination>> map, MapperCombination mc) {
        List<MapperCombination> mcList;

        if (map.containsKey(key)) {
            map.get(key).add(mc);
        } else {
            mcList = new ArrayList<>();
            mcList.add(mc);
            map.put(key, mcList);
        }
    }

    /**
     * Turns each entity's candidates into one MapperEntityObject per cluster, tagged with meType.
     * It appends each one to that cluster's list in clusterWiseEntityMapperObjHolder, which the
     * caller owns and this method fills in place.
     */
    private void populateClusteredAndBatchedEntityHolder(QDEntityInfo[] entityInfoArr, HashMap<IDHolder, List<MapperEntityObject>> clusterWiseEntityMapperObjHolder,
            MapperEntityType meType) {
        /**
         * For EntityInfo, the batched and clustered information is fetched
         */
        for (QDEntityInfo entityInfo : entityInfoArr) {
            HashMap<IDHolder, HashMap<DBMetaMatchStage, HashMap<IDHolder, List<EntityInfo>>>> clusterWiseBatchedPossibleEntityList = getEntityInformationForQDEntityCategorizedByCluster(entityInfo);
            for (IDHolder cluster : clusterWiseBatchedPossibleEntityList.keySet()) {
                MapperEntityObject meo = new MapperEntityObject(meType, clusterWiseBatchedPossibleEntityList.get(cluster));
                if (clusterWiseEntityMapperObjHolder.containsKey(cluster)) {
                    clusterWiseEntityMapperObjHolder.get(cluster).add(meo);
                } else {

                    List<MapperEntityObject> holderList = new ArrayList<>();
                    holderList.add(meo);
                    clusterWiseEntityMapperObjHolder.put(cluster, holderList);
                }
            }
        }
    }

    /**
     * Here EntityInfo will be categorized based on the Cluster → DMStage →
     * Table. Columns without a DataModel rank fall under the MISC stage.
     *
     * @param entityInfo
     */
    private static HashMap<IDHolder, HashMap<DBMetaMatchStage, HashMap<IDHolder, List<EntityInfo>>>> getEntityInformationForQDEntityCategorizedByCluster(QDEntityInfo entityInfo) {

        // Result shape is cluster IDHolder → match stage → table IDHolder → candidate columns. An
        // entity with no candidate columns returns the empty map and so joins no cluster.
        HashMap<IDHolder, HashMap<DBMetaMatchStage, HashMap<IDHolder, List<EntityInfo>>>> clusterWiseBatchedPossibleEntityList = new HashMap<>();
        MetaDataInfo[] columnDetailsArr = entityInfo.getMetaDataInformation();

        if (columnDetailsArr.length > 0) {

            String[] tokens = entityInfo.getTokens();
            Span span = entityInfo.getSpan();
            // Only criteria carry value spans and a data-selected flag; other entity kinds get
            // null and FALSE.
            Span[] criteriaValueSpanArr = null;
            Boolean isColumnSelected = entityInfo.isSelected();
            Boolean isDataSelected = Boolean.FALSE;
            if (entityInfo instanceof QDCriteria) {
                criteriaValueSpanArr = ((QDCriteria) entityInfo).getCriteriaValSpan();
                isDataSelected = ((QDCriteria) entityInfo).isDataSelected();
            }

            /**
             * A single EntityInfo holder consists array of Columns that can be
             * mapped to it. We will set into a EntityInfo holder created for
             * each column.
             */
            for (MetaDataInfo columnDetails : columnDetailsArr) {

                // One RAZEntityInfo per candidate column. All of them share the entity's tokens,
                // span and flags, and each keeps the entity's own type.
                EntityInfo entityInformation = new RAZEntityInfo(tokens, span, criteriaValueSpanArr, columnDetails, entityInfo.getEntityType(), isColumnSelected, isDataSelected);

                // Cluster keys leave the table and third slots null; table keys also carry the
                // cluster id.
                IDHolder clusterID = new IDHolder(columnDetails.getClusterID(), null, null);
                IDHolder tableID = new IDHolder(columnDetails.getClusterID(), columnDetails.getTableID(), null);
                RankHolder rankHolder;
                DBMetaRank dbMetaRank;
                DBMetaMatchStage dmStage;
                // The stage comes from the column's DataModel rank; a column without that rank is
                // filed under MISC.
                if ((rankHolder = columnDetails.getRank(RankStage.DataModel)) != null) {
                    dbMetaRank = (DBMetaRank) rankHolder;
                    dmStage = dbMetaRank.getMetaMatchStage();
                } else {
                    dmStage = DBMetaMatchStage.MISC;
                }

                // Get-or-create at each of the three levels. Example: c1 and c2 (cluster 1, stage
                // S, table 10) and c3 (cluster 2, no rank, table 20) give {1:{S:{10:[c1,c2]}},
                // 2:{MISC:{20:[c3]}}}.
                if (clusterWiseBatchedPossibleEntityList.containsKey(clusterID)) {// Cluster is available in the Hashmap

                    HashMap<DBMetaMatchStage, HashMap<IDHolder, List<EntityInfo>>> stageEntityListMap = clusterWiseBatchedPossibleEntityList.get(clusterID);
                    if (stageEntityListMap.containsKey(dmStage)) { // DMstage is already available for the same Cluster in Hashmap

                        HashMap<IDHolder, List<EntityInfo>> tableWiseEIMap = stageEntityListMap.get(dmStage);
                        if (tableWiseEIMap.containsKey(tableID)) {
                            tableWiseEIMap.get(tableID).add(entityInformation);
                        } else {
                            List<EntityInfo> eiList = new ArrayList<>();
                            eiList.add(entityInformation);
                            tableWiseEIMap.put(tableID, eiList);
                        }

                    } else {
                        List<EntityInfo> holderList = new ArrayList<>();
                        holderList.add(entityInformation);
                        HashMap<IDHolder, List<EntityInfo>> tableWiseEIMap = new HashMap<>();
                        tableWiseEIMap.put(tableID, holderList);
                        stageEntityListMap.put(dmStage, tableWiseEIMap);
                    }

                } else {
                    /**
                     * First column of this entityInfo in the cluster, so a
                     * new entry is created for the cluster.
                     */

                    List<EntityInfo> holderList = new ArrayList<>();
                    holderList.add(entityInformation);
                    HashMap<IDHolder, List<EntityInfo>> tableWiseEIMap = new HashMap<>();
                    tableWiseEIMap.put(tableID, holderList);

                    HashMap<DBMetaMatchStage, HashMap<IDHolder, List<EntityInfo>>> stageEntityListMap = new HashMap<>();
                    stageEntityListMap.put(dmStage, tableWiseEIMap);
                    clusterWiseBatchedPossibleEntityList.put(clusterID, stageEntityListMap);
                }
            }

            return clusterWiseBatchedPossibleEntityList;
        }

        return clusterWiseBatchedPossibleEntityList;
    }

    /**
     * Method - processCluster will be gets called for all the entity over a
     * single cluster. For each entity, its best DMStage and the tables of that
     * stage are passed on for validation.
     */
    private List<MapperCombination> processCluster(Long dbID, IDHolder clusterID, List<MapperEntityObject> dimensions, List<MapperEntityObject> measures,
            List<MapperEntityObject> dimensionCriteria, List<MapperEntityObject> measureCriteria, int existingMapperCombCount) {

        // Per-kind lists of (stage, candidate tables) for each entity, passed to processBatch in
        // this same kind order.
        List<Pair<DBMetaMatchStage, Set<IDHolder>>> entityWiseDimensionDetails = new ArrayList<>();
        List<Pair<DBMetaMatchStage, Set<IDHolder>>> entityWiseMeasureDetails = new ArrayList<>();

        List<Pair<DBMetaMatchStage, Set<IDHolder>>> entityWiseDimensionCriteriaDetails = new ArrayList<>();
        List<Pair<DBMetaMatchStage, Set<IDHolder>>> entityWiseMeasureCriteriaDetails = new ArrayList<>();

        // Maps flat position → entity, numbering dimensions first, then measures, dimension
        // criteria and measure criteria. processBatch concatenates its four lists in the same
        // order, so position i in any returned table combination belongs to
        // entityWiseBatchMap.get(i). Changing the order on either side breaks the lookups in
        // getMapperCombination and replaceAndProcess.
        HashMap<Integer, MapperEntityObject> entityWiseBatchMap = new HashMap<>();
        Integer position = 0;

        for (MapperEntityObject meo : dimensions) {
            // getNextBestStage(null) gives each entity's starting stage, and the tables that
            // getAllTables returns for that stage become its options.
            DBMetaMatchStage dmStage = meo.getNextBestStage(null);
            entityWiseDimensionDetails.add(new Pair<>(dmStage, meo.getAllTables(dmStage)));
            entityWiseBatchMap.put(position++, meo);
        }

        for (MapperEntityObject meo : measures) {
            DBMetaMatchStage dmStage = meo.getNextBestStage(null);
            entityWiseMeasureDetails.add(new Pair<>(dmStage, meo.getAllTables(dmStage)));
            entityWiseBatchMap.put(position++, meo);
        }

        for (MapperEntityObject meo : dimensionCriteria) {
            DBMetaMatchStage dmStage = meo.getNextBestStage(null);
            entityWiseDimensionCriteriaDetails.add(new Pair<>(dmStage, meo.getAllTables(dmStage)));
            entityWiseBatchMap.put(position++, meo);
        }

        for (MapperEntityObject meo : measureCriteria) {
            DBMetaMatchStage dmStage = meo.getNextBestStage(null);
            entityWiseMeasureCriteriaDetails.add(new Pair<>(dmStage, meo.getAllTables(dmStage)));
            entityWiseBatchMap.put(position++, meo);
        }

        List<MapperCombination> mcList = new ArrayList<>();

        Pair<List<List<Pair<IDHolder, DBMetaMatchStage>>>, List<Pair<List<Pair<IDHolder, DBMetaMatchStage>>, List<Integer>>>> processedResults
                = processBatch(dbID, entityWiseDimensionDetails, entityWiseMeasureDetails, entityWiseDimensionCriteriaDetails, entityWiseMeasureCriteriaDetails);

        List<List<Pair<IDHolder, DBMetaMatchStage>>> validTableCombinations = processedResults.getFirst();
        Long mapperCombStartTime = System.nanoTime();

        // Valid table assignments at the starting stages are used directly. The strip-and-retry
        // path below runs only when none passed.
        if (!validTableCombinations.isEmpty()) {
            for (List<Pair<IDHolder, DBMetaMatchStage>> tableCombination : validTableCombinations) {
                mcList.addAll(getMapperCombination(tableCombination, entityWiseBatchMap, dbID, clusterID, existingMapperCombCount));
                // The threshold counts earlier clusters plus everything built in this cluster so
                // far. Once it is exceeded, the partial list is returned and the remaining table
                // combinations are not expanded.
                if (existingMapperCombCount + mcList.size() > RAZUtil.getMapperCombThresholdLimit()) {
                    LOGGER.log(Level.SEVERE, "MapperCombinations exceed the threshold limit ");
                    return mcList;
                }
            }
        } else {
            // Strip information is null when processBatch also had no invalid assignments. For
            // example, an entity with no tables yields zero assignments, so nothing is retried.
            List<Pair<List<Pair<IDHolder, DBMetaMatchStage>>, List<Integer>>> stripIndexList = processedResults.getSecond();
            if (stripIndexList != null) {
                for (Pair<List<Pair<IDHolder, DBMetaMatchStage>>, List<Integer>> stripIndex : stripIndexList) {
                    // Each strip candidate names entities to move to a later stage.
                    // replaceAndProcess returns a renumbered entity map that matches its
                    // combinations, and that map, not entityWiseBatchMap, must be used to expand
                    // them.
                    Pair<List<List<Pair<IDHolder, DBMetaMatchStage>>>, HashMap<Integer, MapperEntityObject>> replacedValidCombiInfo = replaceAndProcess(stripIndex, entityWiseBatchMap, dbID);
                    List<List<Pair<IDHolder, DBMetaMatchStage>>> replacedValidCombinations = replacedValidCombiInfo.getFirst();
                    HashMap<Integer, MapperEntityObject> replacedEntityWiseBatch = replacedValidCombiInfo.getSecond();
                    for (List<Pair<IDHolder, DBMetaMatchStage>> tableCombination : replacedValidCombinations) {
                        mcList.addAll(getMapperCombination(tableCombination, replacedEntityWiseBatch, dbID, clusterID, existingMapperCombCount));
                        if (existingMapperCombCount + mcList.size() > RAZUtil.getMapperCombThresholdLimit()) {
                            LOGGER.log(Level.SEVERE, "MapperCombinations exceed the threshold limit ");
                            return mcList;
                        }
                    }
                }
            }
        }

        return mcList;
    }

    /**
     * Rebuilds the per-kind inputs from a failed table combination. Entities in the strip index
     * move to the stage getNextBestStage gives after their current one, and are dropped when it
     * returns null. All other entities stay at their stage. Positions are renumbered densely.
     * Example: three entities with entity 1 stripped and no later stage give {0:e0, 1:e2}.
     */
    private Pair<List<List<Pair<IDHolder, DBMetaMatchStage>>>, HashMap<Integer, MapperEntityObject>> replaceAndProcess(Pair<List<Pair<IDHolder, DBMetaMatchStage>>, List<Integer>> stripIndex,
            HashMap<Integer, MapperEntityObject> entityWiseBatchMap, Long dbID) {
        List<Pair<IDHolder, DBMetaMatchStage>> originalCombination = stripIndex.getFirst();
        List<Integer> stripIndexList = stripIndex.getSecond();
        Integer noOFEntities = originalCombination.size();

        List<Pair<DBMetaMatchStage, Set<IDHolder>>> entityWiseDimensionDetails = new ArrayList<>();
        List<Pair<DBMetaMatchStage, Set<IDHolder>>> entityWiseMeasureDetails = new ArrayList<>();

        List<Pair<DBMetaMatchStage, Set<IDHolder>>> entityWiseDimensionCriteriaDetails = new ArrayList<>();
        List<Pair<DBMetaMatchStage, Set<IDHolder>>> entityWiseMeasureCriteriaDetails = new ArrayList<>();
        HashMap<Integer, MapperEntityObject> strippedEntityWiseBatchMap = new HashMap<>();

        Integer stripMEOIndex = 0;
        // The old flat order is already grouped by kind. Appending to the per-kind lists while
        // numbering stripMEOIndex in step therefore keeps the new flat order aligned with how
        // processBatch concatenates the lists.
        for (int i = 0; i < noOFEntities; i++) {
            Set<IDHolder> tableIDs;
            DBMetaMatchStage dmStage = originalCombination.get(i).getSecond();
            MapperEntityObject meo = entityWiseBatchMap.get(i);

            // A stripped entity with no later stage is left out of this retry entirely, so the
            // rebuilt combination has fewer positions.
            if (stripIndexList.contains(i)) {
                dmStage = meo.getNextBestStage(dmStage);
                if (dmStage == null) {
                    continue;
                }
                tableIDs = meo.getAllTables(dmStage);
                strippedEntityWiseBatchMap.put(stripMEOIndex++, meo);
            } else {
                // Non-stripped entities are not pinned to the table they had in the failed
                // combination; all tables of their current stage are offered again.
                tableIDs = meo.getAllTables(dmStage);
                strippedEntityWiseBatchMap.put(stripMEOIndex++, meo);
            }

            MapperEntityType meType = meo.getMapperEntityType();
            switch (meType) {
                case DIMENSION:
                    entityWiseDimensionDetails.add(new Pair<>(dmStage, tableIDs));
                    break;
                case MEASURE:
                    entityWiseMeasureDetails.add(new Pair<>(dmStage, tableIDs));
                    break;
                case DIM_CRITERIA:
                    entityWiseDimensionCriteriaDetails.add(new Pair<>(dmStage, tableIDs));
                    break;
                case MEAS_CRITERIA:
                    entityWiseMeasureCriteriaDetails.add(new Pair<>(dmStage, tableIDs));
                    break;
            }
        }

        // Same validation as the first pass, now with shifted stages and possibly fewer entities.
        Pair<List<List<Pair<IDHolder, DBMetaMatchStage>>>, List<Pair<List<Pair<IDHolder, DBMetaMatchStage>>, List<Integer>>>> processedResults
                = processBatch(dbID, entityWiseDimensionDetails, entityWiseMeasureDetails, entityWiseDimensionCriteriaDetails, entityWiseMeasureCriteriaDetails);
        List<List<Pair<IDHolder, DBMetaMatchStage>>> validTableCombinations = processedResults.getFirst();
        if (validTableCombinations.isEmpty()) {
            List<Pair<List<Pair<IDHolder, DBMetaMatchStage>>, List<Integer>>> curStripIndexList = processedResults.getSecond();
            if (curStripIndexList != null) {
                for (Pair<List<Pair<IDHolder, DBMetaMatchStage>>, List<Integer>> curStripIndex : curStripIndexList) {
                    replaceAndProcess(curStripIndex, strippedEntityWiseBatchMap, dbID);
                }
            }
        }
        // The renumbered map is returned with the combinations because their positions index into
        // it, not into the caller's map.
        return new Pair<>(validTableCombinations, strippedEntityWiseBatchMap);
    }

    /**
     * Expands one valid table assignment into column-level combinations. For each position it
     * takes that entity's candidate columns at the assigned stage and table, then forms their
     * cross product. Both criteria kinds share one criteria group.
     */
    private List<MapperCombination> getMapperCombination(List<Pair<IDHolder, DBMetaMatchStage>> tableCombination, HashMap<Integer, MapperEntityObject> entityWiseBatchMap,
            Long dbID, IDHolder clusterID, int existingMapperCombCount) {
        Integer entitySize = tableCombination.size();
        List<EntityInfo[]> dimensions = new ArrayList<>();
        List<EntityInfo[]> measures = new ArrayList<>();
        List<EntityInfo[]> criteria = new ArrayList<>();
        for (int i = 0; i < entitySize; i++) {
            Pair<IDHolder, DBMetaMatchStage> entityInfo = tableCombination.get(i);

            IDHolder tableID = entityInfo.getFirst();
            DBMetaMatchStage dmStage = entityInfo.getSecond();
            MapperEntityObject meo = entityWiseBatchMap.get(i);
            // Position i pairs with entityWiseBatchMap.get(i), so the map must be the one whose
            // numbering produced tableCombination.
            List<EntityInfo> eiList = meo.getPossibleEntities(dmStage, tableID);
            switch (meo.getMapperEntityType()) {
                case DIMENSION:
                    dimensions.add(eiList.toArray(new EntityInfo[eiList.size()]));
                    break;
                case MEASURE:
                    measures.add(eiList.toArray(new EntityInfo[eiList.size()]));
                    break;
                case DIM_CRITERIA:
                case MEAS_CRITERIA:
                    criteria.add(eiList.toArray(new EntityInfo[eiList.size()]));
                    break;
            }
        }

        Integer noOfDimensions = dimensions.size();
        Integer noOFMeasures = measures.size();
        Integer noOFCriteria = criteria.size();

        List<EntityInfo[]> allEntityInformation = new ArrayList<>();

        if (noOfDimensions > 0) {
            allEntityInformation.addAll(dimensions);
        }
        if (noOFMeasures > 0) {
            allEntityInformation.addAll(measures);
        }
        if (noOFCriteria > 0) {
            allEntityInformation.addAll(criteria);
        }

        // Rows are ordered dimensions, measures, criteria, and the index walk below relies on this
        // when slicing each pattern back into the three arrays.
        EntityInfo[][] combinationArray = allEntityInformation.toArray(new EntityInfo[allEntityInformation.size()][]);
        // Example: two dimensions with 2 and 1 candidate columns and one measure with 3 give 2 × 1
        // × 3 = 6 patterns.
        Integer[][] patternIndex = getCombinationPatternIndex(combinationArray);
        Integer size = patternIndex.length;
        List<MapperCombination> mcList = new ArrayList<>();
        RelationalInformation relInfo = null;
        for (int i = 0; i < size; i++) {
            Integer[] intArr = patternIndex[i];
            EntityInfo[] dimensionArr = new EntityInfo[dimensions.size()];
            EntityInfo[] measureArr = new EntityInfo[measures.size()];
            EntityInfo[] criteriaArr = new EntityInfo[criteria.size()];

            Integer entityIndex = 0;
            for (int j = 0; j < noOfDimensions; j++) {
                dimensionArr[j] = combinationArray[entityIndex][intArr[entityIndex]];
                entityIndex++;
            }
            for (int j = 0; j < noOFMeasures; j++) {
                measureArr[j] = combinationArray[entityIndex][intArr[entityIndex]];
                entityIndex++;
            }
            for (int j = 0; j < noOFCriteria; j++) {
                criteriaArr[j] = combinationArray[entityIndex][intArr[entityIndex]];
                entityIndex++;
            }
            // Relational information is fetched once, from the first pattern, and reused for every
            // pattern in this call. Every pattern draws each entity's columns from the same stage
            // and table entry. A failure is logged and relInfo stays null.
            if (relInfo == null) {
                try {
                    relInfo = RAZDataModelAPI.getRelationalInformation(dimensionArr, measureArr, criteriaArr, dbID, clusterID.getClusterID());
                } catch (Exception ex) {
                    Logger.getLogger(RAZMapperHelper.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            // The check runs before adding. Example: with an existing count of 97 and a limit of
            // 100, patterns 0 and 1 are added, and the call returns at pattern 2 because 97 + 3 =
            // 100. existingMapperCombCount leaves out combinations built earlier in the same
            // processCluster call; processCluster checks those itself.
            int mapperCombinationLimit = RAZUtil.getMapperCombThresholdLimit();

            if (existingMapperCombCount + (i + 1) >= mapperCombinationLimit) {
                LOGGER.log(Level.WARNING, "MapperCombinations exceeded the threshold limit {0} ", mapperCombinationLimit);
                return mcList;
            }

            // The stored order is measures, dimensions, criteria, unlike the dimensions-first
            // order passed to getRelationalInformation.
            List<EntityInfo> targetEntityInfoList = new ArrayList<>();
            targetEntityInfoList.addAll(Arrays.asList(measureArr));
            targetEntityInfoList.addAll(Arrays.asList(dimensionArr));
            targetEntityInfoList.addAll(Arrays.asList(criteriaArr));

            mcList.add(new MapperCombination(targetEntityInfoList.toArray(new EntityInfo[targetEntityInfoList.size()]), relInfo.getMeanRelScore(), relInfo.getNumberOfTablesInvolved()));
        }
        return mcList;
    }

    /**
     * Counts hops between two tables over parent and child links, level by level. Only the first
     * node moves, and a pair matches when its table IDs are equal. A branch stops expanding once
     * its distance reaches the best match. Returns null when the frontier empties without a match.
     * Example: A has child B, B has child C; from A to C the levels give (B,C) at 1 and (C,C) at
     * 2, so the result is 2.
     */
    private Integer getShortestDistanceByBFS(Long tableID1, Long tableID2, Map<Long, RelNode> tableIDRelNodeMap) {
        List<Pair<Pair<RelNode, RelNode>, Integer>> secondNextSetOfNodesToCheck = new ArrayList<>();
        RelNode relNode1 = tableIDRelNodeMap.get(tableID1), relNode2 = tableIDRelNodeMap.get(tableID2);
        Integer minDist = Integer.MAX_VALUE;
        secondNextSetOfNodesToCheck.add(new Pair<>(new Pair<>(relNode1, relNode2), 0));

        do {
            List<Pair<Pair<RelNode, RelNode>, Integer>> nextSetOfNodesToCheck = secondNextSetOfNodesToCheck;
            secondNextSetOfNodesToCheck = new ArrayList<>();
            for (Pair<Pair<RelNode, RelNode>, Integer> nextSet : nextSetOfNodesToCheck) {
                Pair<RelNode, RelNode> nodesToCompare = nextSet.getFirst();
                Integer curDist = nextSet.getSecond();
                if (nodesToCompare.getFirst().getTableID().equals(nodesToCompare.getSecond().getTableID())) {
                    if (minDist > curDist) {
                        minDist = curDist;
                    }
                } else if (curDist < minDist) {
                    relNode1 = nodesToCompare.getFirst();
                    relNode2 = nodesToCompare.getSecond();
                    List<RelNode> allNeighboursOfRelNode1 = getAllNeighbours(relNode1);
                    for (RelNode node : allNeighboursOfRelNode1) {
                        secondNextSetOfNodesToCheck.add(new Pair<>(new Pair<>(node, relNode2), curDist + 1));
                    }
                }
            }
        } while (!secondNextSetOfNodesToCheck.isEmpty());

        if (minDist == Integer.MAX_VALUE) {
            LOGGER.log(Level.SEVERE, "Error! Unable to find distance between nodes");
            return null;
        } else {
            return minDist;
        }
    }

    /**
     * Parents first, then children; nothing removes a node that appears in both lists.
     */
    private List<RelNode> getAllNeighbours(RelNode relNode) {
        List<RelNode> neighbourNodes = new ArrayList<>();
        neighbourNodes.addAll(relNode.getParentNodeList());
        neighbourNodes.addAll(relNode.getChildNodeList());
        return neighbourNodes;
    }

    /**
     * Counts candidate columns per table. Example: columns from tables 5, 5 and 7 give {5=2, 7=1}.
     */
    private HashMap<Long, Integer> getDistinctTableIDs(EntityInfo[] entityInformationArr) {
        HashMap<Long, Integer> tableIDWeightMap = new HashMap<>();

        for (EntityInfo entityInformation : entityInformationArr) {
            Long tableID = entityInformation.getMetaDataInformation().getTableID();
            Integer value = tableIDWeightMap.containsKey(tableID) ? tableIDWeightMap.get(tableID) + 1 : 1;
            tableIDWeightMap.put(tableID, value);
        }
        return tableIDWeightMap;
    }

    // <editor-fold defaultstate="collapsed" desc="Batch processing">
    private Pair<List<List<Pair<IDHolder, DBMetaMatchStage>>>, List<Pair<List<Pair<IDHolder, DBMetaMatchStage>>, List<Integer>>>> processBatch(
            Long dbID,
            List<Pair<DBMetaMatchStage, Set<IDHolder>>> viewDimensions,
            List<Pair<DBMetaMatchStage, Set<IDHolder>>> viewMeasures,
            List<Pair<DBMetaMatchStage, Set<IDHolder>>> filterDimensions,
            List<Pair<DBMetaMatchStage, Set<IDHolder>>> filterMeasures) {

        // Validates every way of giving each entity one of its candidate tables. Entities are
        // flattened as view dimensions, view measures, filter dimensions, filter measures, and
        // this order fixes the positions in every returned list. Returns the valid assignments
        // plus strip suggestions. The suggestions are present only when nothing passed but
        // something failed; otherwise the second element is null.
        Mapper mapper = NLPUtil.getNLPMapperImpl();
        Integer dimensionTableSize = viewDimensions.size();
        Integer measureTableSize = viewMeasures.size();
        Integer filterDimensionTableSize = filterDimensions.size();
        Integer filterMeasureTableSize = filterMeasures.size();
        List<IDHolder[]> allEntityTableIDList = new ArrayList<>(); // store all entities possible table ids
        List<DBMetaMatchStage> entityWiseStage = new ArrayList<>(); // Store all enitities Stage

        for (Pair<DBMetaMatchStage, Set<IDHolder>> entity : viewDimensions) {
            entityWiseStage.add(entity.getFirst()); // storing stage
            Set<IDHolder> tableIDSet = entity.getSecond();
            // Set iteration order decides each table's index within its entity, and so the order
            // in which assignments are tried and returned.
            allEntityTableIDList.add(tableIDSet.toArray(new IDHolder[tableIDSet.size()]));
        }
        for (Pair<DBMetaMatchStage, Set<IDHolder>> entity : viewMeasures) {
            entityWiseStage.add(entity.getFirst()); // storing stage
            Set<IDHolder> tableIDSet = entity.getSecond();
            allEntityTableIDList.add(tableIDSet.toArray(new IDHolder[tableIDSet.size()]));
        }
        for (Pair<DBMetaMatchStage, Set<IDHolder>> entity : filterDimensions) {
            entityWiseStage.add(entity.getFirst()); // storing stage
            Set<IDHolder> tableIDSet = entity.getSecond();
            allEntityTableIDList.add(tableIDSet.toArray(new IDHolder[tableIDSet.size()]));
        }
        for (Pair<DBMetaMatchStage, Set<IDHolder>> entity : filterMeasures) {
            entityWiseStage.add(entity.getFirst()); // storing stage
            Set<IDHolder> tableIDSet = entity.getSecond();
            allEntityTableIDList.add(tableIDSet.toArray(new IDHolder[tableIDSet.size()]));
        }

        IDHolder[][] entityWiseTablesAllCombinations = allEntityTableIDList.toArray(new IDHolder[allEntityTableIDList.size()][]);
        // One pattern per assignment, with the last entity's table varying fastest. An entity with
        // an empty table set makes the product zero, so nothing is validated and both lists stay
        // empty.
        Integer[][] patternIndex = getCombinationPatternIndex(entityWiseTablesAllCombinations);
        Integer size = patternIndex.length;
        Integer numberOfEntities = allEntityTableIDList.size();
        List<List<Pair<IDHolder, DBMetaMatchStage>>> validTableCombinations = new ArrayList<>();
        List<List<Pair<IDHolder, DBMetaMatchStage>>> invalidTableCombinations = new ArrayList<>();
        // Stores the Mapper's verdicts for this call, keyed by MapperValidationHolder. A repeated
        // key reuses the stored verdict instead of calling isCombinationValid again.
        HashMap<MapperValidationHolder, STATUS> validatedSet = new HashMap<>();

        for (int i = 0; i < size; i++) {
            try {
                IDHolder[] entityWiseTableID = new IDHolder[numberOfEntities];
                Integer[] intArr = patternIndex[i];
                IDHolder[] viewDimensionIDs = new IDHolder[dimensionTableSize];
                IDHolder[] viewMeasureIDs = new IDHolder[measureTableSize];
                IDHolder[] filterDimensionIDs = new IDHolder[filterDimensionTableSize];
                IDHolder[] filterMeasureIDs = new IDHolder[filterMeasureTableSize];

                Integer entityIndex = 0;
                for (int j = 0; j < dimensionTableSize; j++) {
                    IDHolder val = entityWiseTablesAllCombinations[entityIndex][intArr[entityIndex]];
                    entityWiseTableID[entityIndex++] = val;
                    viewDimensionIDs[j] = val;
                }
                for (int j = 0; j < measureTableSize; j++) {
                    IDHolder val = entityWiseTablesAllCombinations[entityIndex][intArr[entityIndex]];
                    entityWiseTableID[entityIndex++] = val;
                    viewMeasureIDs[j] = val;
                }
                for (int j = 0; j < filterDimensionTableSize; j++) {
                    IDHolder val = entityWiseTablesAllCombinations[entityIndex][intArr[entityIndex]];
                    entityWiseTableID[entityIndex++] = val;
                    filterDimensionIDs[j] = val;
                }

                for (int j = 0; j < filterMeasureTableSize; j++) {
                    IDHolder val = entityWiseTablesAllCombinations[entityIndex][intArr[entityIndex]];
                    entityWiseTableID[entityIndex++] = val;
                    filterMeasureIDs[j] = val;
                }

                MapperValidationHolder mvHolder = new MapperValidationHolder(viewDimensionIDs, filterDimensionIDs, viewMeasureIDs, filterMeasureIDs);
                STATUS status = validatedSet.get(mvHolder);
                Boolean isValid;
                if (status == null) {
                    // The stored pair list records table and stage per position, for later
                    // expansion or stripping.
                    if (mapper.isCombinationValid(MapperEngineUtil.getHashMapOfColumnIds(viewDimensionIDs, viewMeasureIDs, filterDimensionIDs, filterMeasureIDs), dbID)) {
                        validTableCombinations.add(getEntityWiseStageListForCombination(entityWiseTableID, entityWiseStage));
                        isValid = true;
                    } else {
                        invalidTableCombinations.add(getEntityWiseStageListForCombination(entityWiseTableID, entityWiseStage));
                        isValid = false;
                    }
                    if (isValid) {
                        validatedSet.put(mvHolder, STATUS.VALID);
                    } else {
                        validatedSet.put(mvHolder, STATUS.INVALID);
                    }
                } else {
                    if (status.equals(STATUS.VALID)) {
                        validTableCombinations.add(getEntityWiseStageListForCombination(entityWiseTableID, entityWiseStage));
                    } else {
                        invalidTableCombinations.add(getEntityWiseStageListForCombination(entityWiseTableID, entityWiseStage));
                    }
                }

            } catch (Exception ex) {
                // An exception for one assignment is logged, and that assignment goes into neither
                // list, so it is never stripped either.
                Logger.getLogger(RAZMapperHelper.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        List<Pair<List<Pair<IDHolder, DBMetaMatchStage>>, List<Integer>>> stripInformation = null;

        // Stripping runs only when nothing passed. Each invalid assignment is split back into its
        // four roles using the same flat order, then searched for the smallest set of positions to
        // drop, starting from one.
        if (validTableCombinations.isEmpty() && !invalidTableCombinations.isEmpty()) {
            stripInformation = new ArrayList<>();
            for (List<Pair<IDHolder, DBMetaMatchStage>> val : invalidTableCombinations) {
                List<IDHolder> viewDimensionIDs = new ArrayList<>(dimensionTableSize);
                List<IDHolder> viewMeasureIDs = new ArrayList<>(measureTableSize);
                List<IDHolder> filterDimensionIDs = new ArrayList<>(filterDimensionTableSize);
                List<IDHolder> filterMeasureIDs = new ArrayList<>(filterMeasureTableSize);
                Integer index = 0;
                for (int i = 0; i < dimensionTableSize; i++) {
                    viewDimensionIDs.add(val.get(index++).getFirst());
                }
                for (int i = 0; i < measureTableSize; i++) {
                    viewMeasureIDs.add(val.get(index++).getFirst());
                }
                for (int i = 0; i < filterDimensionTableSize; i++) {
                    filterDimensionIDs.add(val.get(index++).getFirst());
                }
                for (int i = 0; i < filterMeasureTableSize; i++) {
                    filterMeasureIDs.add(val.get(index++).getFirst());
                }
                try {
                    // A failure while stripping one assignment is logged, and the other
                    // assignments still get their suggestions.
                    stripInformation.addAll(stripAndFindEntityIndexToReplace(dbID, viewDimensionIDs, viewMeasureIDs, filterDimensionIDs, filterMeasureIDs, 1, val));
                } catch (Exception ex) {
                    Logger.getLogger(RAZMapperHelper.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return new Pair<>(validTableCombinations, stripInformation);
    }

    /**
     * Zips position i's table with position i's stage; both inputs follow the flat entity order,
     * so their lengths match.
     */
    private List<Pair<IDHolder, DBMetaMatchStage>> getEntityWiseStageListForCombination(IDHolder[] entityWiseTableID, List<DBMetaMatchStage> entityWiseDMStage) {
        List<Pair<IDHolder, DBMetaMatchStage>> holder = new ArrayList<>();

        Integer tableSize = entityWiseTableID.length;
        for (int position = 0; position < tableSize; position++) {
            holder.add(new Pair<>(entityWiseTableID[position], entityWiseDMStage.get(position)));
        }
        return holder;
    }

    /**
     * Tries removing removeCount positions, then one more each round, up to one fewer than the
     * entity count. It returns at the first size that yields valid remainders, with every valid
     * removal set of that size, each paired with the unchanged original combination. If
     * removeCount already equals the entity count, or nothing validates, the result is empty.
     */
    private List<Pair<List<Pair<IDHolder, DBMetaMatchStage>>, List<Integer>>> stripAndFindEntityIndexToReplace(
            Long dbID,
            List<IDHolder> viewDimensionIDList,
            List<IDHolder> viewMeasureIDList,
            List<IDHolder> filterDimensionIDList,
            List<IDHolder> filterMeasureIDList,
            Integer removeCount,
            List<Pair<IDHolder, DBMetaMatchStage>> originalCombination) throws Exception {

        Mapper mapper = NLPUtil.getNLPMapperImpl();
        // Flat positions map to roles through cumulative sizes. Example: 2 view dimensions, 1 view
        // measure and 1 filter dimension give vmsCumulative 3 and fdsCumulative 4. Positions 0 and
        // 1 are dimensions, 2 is measure 0, and 3 is filter dimension 0.
        Integer viewDimensionSize = viewDimensionIDList.size(),
                viewMeasureSize = viewMeasureIDList.size(),
                filterDimensionSize = filterDimensionIDList.size(),
                filterMeasureSize = filterMeasureIDList.size(),
                numberOfEntities = viewDimensionSize + viewMeasureSize + filterDimensionSize + filterMeasureSize,
                vmsCumulative = viewMeasureSize + viewDimensionSize,
                fdsCumulative = filterDimensionSize + viewMeasureSize + viewDimensionSize;

        while (!Objects.equals(removeCount, numberOfEntities)) {
            List<List<Integer>> stripIndexList = getStripIndexList(numberOfEntities, removeCount++);
            List<Pair<List<Pair<IDHolder, DBMetaMatchStage>>, List<Integer>>> strippedCombinations = new ArrayList<>();
            // The verdict store is rebuilt for each removal size.
            HashMap<MapperValidationHolder, STATUS> validatedStatusMap = new HashMap<>();
            for (List<Integer> stripList : stripIndexList) {
                List<IDHolder> newDimensionTableIDs = new ArrayList<>(viewDimensionIDList);
                List<IDHolder> newMeasureTableIDs = new ArrayList<>(viewMeasureIDList);
                List<IDHolder> newFilterDimensionTableIDs = new ArrayList<>(filterDimensionIDList);
                List<IDHolder> newFilterMeasureTableIDs = new ArrayList<>(filterMeasureIDList);

                List<Integer> dimensionStripIndex = new ArrayList<>();
                List<Integer> measureStripIndex = new ArrayList<>();
                List<Integer> filterDimensionStripIndex = new ArrayList<>();
                List<Integer> filterMeasureStripIndex = new ArrayList<>();

                // stripIndex keeps flat positions, which replaceAndProcess later matches against
                // positions in the original combination and the batch map.
                List<Integer> stripIndex = new ArrayList<>();

                for (int val : stripList) {
                    if (val < viewDimensionSize) {
                        dimensionStripIndex.add(val);
                        stripIndex.add(val);
                    } else if (val < vmsCumulative) {
                        int relativeIndex = val - viewDimensionSize;
                        measureStripIndex.add(relativeIndex);
                        stripIndex.add(val);
                    } else if (val < fdsCumulative) {
                        int relativeIndex = val - vmsCumulative;
                        filterDimensionStripIndex.add(relativeIndex);
                        stripIndex.add(val);
                    } else {
                        int relativeIndex = val - fdsCumulative;
                        filterMeasureStripIndex.add(relativeIndex);
                        stripIndex.add(val);
                    }
                }

                // to remove from lastside
                Collections.reverse(dimensionStripIndex);
                Collections.reverse(measureStripIndex);
                Collections.reverse(filterDimensionStripIndex);
                Collections.reverse(filterMeasureStripIndex);

                // The loop variable is an int, so List.remove(int) removes by index; with an
                // Integer it would call remove(Object). Indices arrive ascending from
                // getStripIndexList and are reversed above. Removing [0,1] therefore deletes index
                // 1, then 0, so the earlier index still points at the right element.
                for (int index : dimensionStripIndex) {
                    newDimensionTableIDs.remove(index);
                }
                for (int index : measureStripIndex) {
                    newMeasureTableIDs.remove(index);
                }
                for (int index : filterDimensionStripIndex) {
                    newFilterDimensionTableIDs.remove(index);
                }
                for (int index : filterMeasureStripIndex) {
                    newFilterMeasureTableIDs.remove(index);
                }

                IDHolder[] vdArr = newDimensionTableIDs.toArray(new IDHolder[newDimensionTableIDs.size()]);
                IDHolder[] vmArr = newMeasureTableIDs.toArray(new IDHolder[newMeasureTableIDs.size()]);
                IDHolder[] fdArr = newFilterDimensionTableIDs.toArray(new IDHolder[newFilterDimensionTableIDs.size()]);
                IDHolder[] fmArr = newFilterMeasureTableIDs.toArray(new IDHolder[newFilterMeasureTableIDs.size()]);

                MapperValidationHolder mvHolder = new MapperValidationHolder(vdArr, vmArr, fdArr, fmArr);
                Boolean isValid;

                Long start = System.nanoTime();
                STATUS status = validatedStatusMap.get(mvHolder);
                if (status == null) {
                    // A role list emptied by stripping is passed as an empty array.
                    isValid = mapper.isCombinationValid(MapperEngineUtil.getHashMapOfColumnIds(vdArr, vmArr, fdArr, fmArr), dbID);

                    if (isValid) {
                        // Every valid removal set of this size is kept, not just the first.
                        strippedCombinations.add(new Pair<>(originalCombination, stripIndex));
                        validatedStatusMap.put(mvHolder, STATUS.VALID);
                    } else {
                        validatedStatusMap.put(mvHolder, STATUS.INVALID);
                    }

                } else {
                    if (status.equals(STATUS.VALID)) {
                        strippedCombinations.add(new Pair<>(originalCombination, stripIndex));
                    }
                }
            }

            // Returning at the first size with any success means larger removals are never tried.
            if (!strippedCombinations.isEmpty()) {
                return strippedCombinations;
            }
        }
        return new ArrayList<>(0);
    }

    /**
     * Returns all subsets of size removeCount from 0..numberOfTables-1, each ascending, in
     * lexicographic order. Example: 4 and 2 give [0,1], [0,2], [0,3], [1,2], [1,3], [2,3], which
     * is C(4,2) = 6.
     */
    private List<List<Integer>> getStripIndexList(Integer numberOfTables, Integer removeCount) {
        Integer[] arr = new Integer[numberOfTables];
        for (int i = 0; i < numberOfTables; i++) {
            arr[i] = i;
        }
        List<List<Integer>> holder = new ArrayList<>();
        generateCombinations(arr, removeCount, 0, new Integer[removeCount], holder);
        return holder;
    }

    /**
     * Fills result from left to right: slot result.length - len gets arr[i]. i stops at arr.length
     * - len so enough elements remain for the open slots. result is reused across branches, so
     * each finished subset is copied. A removeCount of 0 yields one empty subset.
     */
    private void generateCombinations(Integer[] arr, int len, int startPosition, Integer[] result, List<List<Integer>> finalResult) {
        if (len == 0) {
            finalResult.add(new ArrayList<>(Arrays.asList(result)));
            return;
        }
        for (int i = startPosition; i <= arr.length - len; i++) {
            result[result.length - len] = arr[i];
            generateCombinations(arr, len - 1, i + 1, result, finalResult);
        }
    }

    /*
    Index combinations for every row of a 2D array
     */
    private static Integer[][] getCombinationPatternIndex(Object[][] twoDimensionalArray) { // passing 2D array but we have to get an index so will pass Integer or String instead of Object
        // Each row i gets a pair: its length, and the product of the lengths of later rows, which
        // is how many consecutive patterns hold row i at one index. Any object 2D array is
        // accepted through array covariance, such as EntityInfo[][] or IDHolder[][]. At least one
        // row is required, because the first pair is read unconditionally.
        List<Pair<Integer, Integer>> limitRepetitionRangePairList = new ArrayList<>();
        Integer size = twoDimensionalArray.length;

        for (int i = 0; i < size; i++) {
            Integer limit = twoDimensionalArray[i].length;
            Integer repetitionRange = 1;

            for (int j = i + 1; j < size; j++) {
                repetitionRange *= twoDimensionalArray[j].length;
            }
            Pair<Integer, Integer> newPair = new Pair<>(limit, repetitionRange);
            limitRepetitionRangePairList.add(newPair);
        }

        // The pattern count is the product of all row lengths. Example: rows of lengths 2 and 3
        // give pairs (2,3) and (3,1) and 6 patterns: [0,0], [0,1], [0,2], [1,0], [1,1], [1,2].
        Integer[][] pattern = new Integer[limitRepetitionRangePairList.get(0).getSecond() * limitRepetitionRangePairList.get(0).getFirst()][size];
        size = limitRepetitionRangePairList.size();

        for (int i = 0; i < size; i++) {
            Pair<Integer, Integer> pair = limitRepetitionRangePairList.get(i);
            Integer outerIndex = pattern.length;
            Integer value = 0;

            // Column i steps up after every repetition-range rows and wraps back to 0 at its row
            // length, like an odometer digit. With pair (2,3) the column reads 0,0,0,1,1,1.
            for (int j = 0; j < outerIndex; j++) {
                pattern[j][i] = value;
                if ((j + 1) % pair.getSecond() == 0) {
                    value++;
                }
                if (Objects.equals(value, pair.getFirst())) {
                    value = 0;
                }
            }
        }
        return pattern;
    }
    // </editor-fold>
}

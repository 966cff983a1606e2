/*
 * Turns the meta-data matches of query entities into ranked mapper combinations. Matches are
 * grouped per cluster, and within a cluster by match stage and table, into one MapperEntityObject
 * per entity. For each cluster, every table choice across its entities is tried at their best
 * stage and checked with the Mapper from NLPUtil. When no choice passes, some entities are moved
 * to their next best stage, or dropped, and the choices are checked again. Valid table choices are
 * expanded into every pick of concrete EntityInfo values, scored with relation information from
 * DataModelAPI, then ordered, trimmed and concatenated per cluster, with counters passed along to
 * keep totals within fixed limits.
 */
package com.zoho.nlp.mapper;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.NLPRequestContext;
import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.datamodel.meta.RelationalInformation;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchStage;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaRank;
import com.zoho.nlp.matchfinder.dbmeta.RankStage;
import com.zoho.nlp.matchfinder.idholder.RankHolder;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.util.NLPUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

/**
 * Declares no fields; every intermediate map is built locally per call and passed down the private
 * methods as arguments.
 */
public abstract class NLPMapper extends NLPRequestContext implements Mapper {

    private final static Logger LOGGER = Logger.getLogger(NLPMapper.class.getName());

    /**
     * Delegates with a null cluster ID, which the four-argument overload treats as processing
     * every cluster found in the entities' meta matches.
     */
    @Override
    public List<MapperCombination> getMapperCombinations(
            QDEntityInfo[] qdColumnDetailsArr,
            Boolean isAutoSuggestFlow,
            Long dbID) {
        return getMapperCombinations(qdColumnDetailsArr, isAutoSuggestFlow, dbID, null);
    }

    /**
     * Groups entities by cluster, then processes each cluster in the HashMap's key order, which is
     * not fixed, and appends at most 50 trimmed combinations from each. When clusterID is given,
     * only that cluster is processed. The running count handed to processCluster lets its early
     * exits account for results already gathered from earlier clusters.
     */
    @Override
    public List<MapperCombination> getMapperCombinations(
            QDEntityInfo[] qdColumnDetailsArr,
            Boolean isAutoSuggestFlow,
            Long dbID,
            Long clusterID) {
        HashMap<Long, List<MapperEntityObject>>  clusterWiseDimensionEntityMapperObject = getPartitionedDataBasedOnMetaMatches(qdColumnDetailsArr);
        List<MapperCombination> mapperCombinations = new ArrayList<>();
        // Passed to getSubList as the point at which it stops adding buckets; getSubList then cuts
        // its result to at most 50.
        Integer combinationLimit = 100;
        Integer noOfEntities = 0;
        // Total entity count over all query entities, summed from getNumberOfEntities; getSubList
        // subtracts each combination's covered count from it to rank combinations by how many
        // entities they leave out.
        for (QDEntityInfo entityInfo : qdColumnDetailsArr) {
            noOfEntities = noOfEntities + getNumberOfEntities(entityInfo);
        }
        Set<Long> clusterSet = clusterWiseDimensionEntityMapperObject.keySet();
        for (Long currClusterID : clusterSet) {
            if (clusterID == null || currClusterID.equals(clusterID)) {
                List<MapperEntityObject> entitiesArr = clusterWiseDimensionEntityMapperObject.get(currClusterID);
                if (entitiesArr.isEmpty()) { // If no entities present under this cluster
                    continue;
                }
                int existingMapperCombinations = mapperCombinations.size(); // Currently processed mapperCombinations count.
                // Build the mapper combinations of this cluster along with their relation score
                List<MapperCombination> mcHolderList = processCluster(dbID, currClusterID, entitiesArr, existingMapperCombinations);
                mapperCombinations.addAll(getSubList(mcHolderList, combinationLimit, noOfEntities));
                // Stops taking further clusters once 1000 combinations are gathered; since each
                // cluster adds at most 50, that needs at least 20 clusters.
                if (mapperCombinations.size() >= 1000) {
                    break;
                }
            }
        }
        return mapperCombinations;
    }

    /**
     * Builds the mapper combinations for the entities of a cluster.
     *
     * @param clusterID
     * @param entityObjArr
     * @return
     */
    private List<MapperCombination> processCluster(Long dbID, Long clusterID, List<MapperEntityObject> entityObjArr, int existingMapperCombCount) {
        // Positions 0..n-1 follow the order of entityObjArr, and entityWiseBatchMap ties each
        // position back to its entity, because the table holders produced later only carry a list
        // index for the entity.
        HashMap<Integer, MapperEntityObject> entityWiseBatchMap = new HashMap<>();
        List<Pair<DBMetaMatchStage, MapperEntityObject>> entityWiseColumnDetails = new ArrayList<>();
        Integer position = 0;
        for (MapperEntityObject meo : entityObjArr) {
            // A null previous stage asks for the entity's first available stage in enum order, so
            // every entity starts at its most preferred match stage.
            DBMetaMatchStage dmStage = meo.getNextBestStage(null);
            entityWiseColumnDetails.add(new Pair<>(dmStage, meo)); // Pair[stage, entity]
            entityWiseBatchMap.put(position++, meo);
        }
        List<MapperCombination> mcList = new ArrayList<>();

        // The first element lists valid table choices; the second lists, for invalid choices,
        // which positions could be stripped to make them valid, and is null whenever at least one
        // choice was valid.
        Pair<List<List<MapperValidationTableHolder>>, List<Pair<List<MapperValidationTableHolder>, List<Integer>>>> processedResults = processBatch(dbID, entityWiseColumnDetails);
        List<List<MapperValidationTableHolder>> validTableCombinations = processedResults.getFirst();
        Long Combinations = System.nanoTime();

        /* If validTableCombination is empty, strip some of the entities and get validTableCombination */
        if (!validTableCombinations.isEmpty()) { // If at least one valid pattern, straight forward mapping.
            // Each valid table choice expands into its own set of entity picks, all built against
            // the original position map.
            for (List<MapperValidationTableHolder> tableCombination : validTableCombinations) {
                mcList.addAll(getMapperCombination(tableCombination, entityWiseBatchMap, dbID, clusterID, existingMapperCombCount));
                // The cap counts combinations from earlier clusters too: with 80 already gathered,
                // this cluster stops once its own list passes 20 and returns what it has, which
                // can exceed the cap by the size of the last batch.
                if ((existingMapperCombCount + mcList.size()) > 100) {
                    LOGGER.log(Level.SEVERE, "MapperCombinations exceed the threshold limit ");
                    return mcList;
                }
            }
        } else { // Else, strip one or more stages and reprocess.
            // Each entry pairs an invalid table choice with the positions whose removal made it
            // valid; replaceAndProcess moves those positions to their next stage and returns its
            // own renumbered entity map, which must be used instead of entityWiseBatchMap because
            // positions may have shifted.
            List<Pair<List<MapperValidationTableHolder>, List<Integer>>> stripIndexList = processedResults.getSecond();
            if (stripIndexList != null) {
                for (Pair<List<MapperValidationTableHolder>, List<Integer>> stripIndex : stripIndexList) {
                    Pair<List<List<MapperValidationTableHolder>>, HashMap<Integer, MapperEntityObject>> replacedValidCombiInfo = replaceAndProcess(stripIndex, entityWiseBatchMap, dbID);
                    List<List<MapperValidationTableHolder>> replacedValidCombinations = replacedValidCombiInfo.getFirst();
                    HashMap<Integer, MapperEntityObject> replacedEntityWiseBatch = replacedValidCombiInfo.getSecond();
                    // Combinations from the replaced path are built with the renumbered map from
                    // replaceAndProcess, so an entity dropped there takes no position in them.
                    for (List<MapperValidationTableHolder> tableCombination : replacedValidCombinations) {
                        mcList.addAll(getMapperCombination(tableCombination, replacedEntityWiseBatch, dbID, clusterID, existingMapperCombCount));
                        if ((existingMapperCombCount + mcList.size()) > 100) {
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
     * Buckets the cluster's combinations by uncovered entities, then by tables involved, and takes
     * buckets in ascending order of both until comboLimit is reached. Example: with noOfEntities
     * 3, a combination covering 3 entities over 2 tables lands in bucket (0, 2) and is taken
     * before one covering 2 entities over 1 table, bucket (1, 1). Whole buckets are added, so the
     * list can pass comboLimit before the final cut to 50.
     */
    private List<MapperCombination> getSubList(
            List<MapperCombination> mcList,
            Integer comboLimit,
            Integer noOfEntities) {
        HashMap<Integer, HashMap<Integer, List<MapperCombination>>> entitiesCountTableInvolvedCountMCMap = new HashMap<>();
        // Let X = [..., (1, [(1, [MC1, MC2]), (2, [MC3, MC4])]), ...]
        // Divide mapperCombinations based on the number of entities coverage with mapped tables count.
        for (MapperCombination mc : mcList) {
            Integer key = noOfEntities - mc.getNumberOfEntities();
            handleOuterMapUpdate(key, entitiesCountTableInvolvedCountMCMap, mc);
        }
        List<MapperCombination> mcFinalList = new ArrayList<>();
        List<Integer> keySet = new ArrayList<>(entitiesCountTableInvolvedCountMCMap.keySet());
        Collections.sort(keySet);
        outerLoop:
        for (Integer key : keySet) { // Sorted based on no. of entities not covered by mapperCombinations
            List<Integer> innerKeySet = new ArrayList<>(entitiesCountTableInvolvedCountMCMap.get(key).keySet());
            Collections.sort(innerKeySet);
            for (Integer innerKey : innerKeySet) { // Sorted based on no. of mapped tables for the above entities coverage.
                // All combinations of a bucket go in together, in the order they were bucketed.
                mcFinalList.addAll(entitiesCountTableInvolvedCountMCMap.get(key).get(innerKey));
                if (mcFinalList.size() >= comboLimit) {
                    break outerLoop;
                }
            }
        }
        // Limiting the sub List of the above MapperCombinations.
        return mcFinalList.size() >= 50
                ? mcFinalList.subList(0, 50)
                : mcFinalList;
    }

    /**
     * Method to update mapperCombinations map.
     */
    private void handleOuterMapUpdate(
            Integer key,
            HashMap<Integer, HashMap<Integer, List<MapperCombination>>> map,
            MapperCombination mc) {
        // Creates the inner map for a new uncovered-count key before inserting, so each outer key
        // always maps to a non-null inner map keyed by involved table count.
        Integer tablesCount = mc.getInvolvedTblsCount();
        if (map.containsKey(key)) {
            handleInnerMapUpdate(tablesCount, map.get(key), mc);
        } else {
            HashMap<Integer, List<MapperCombination>> innerMap = new HashMap<>();
            handleInnerMapUpdate(tablesCount, innerMap, mc);
            map.put(key, innerMap);
        }
    }

    /**
     * Appends to the list for this table count, creating it on first use, so each list keeps the
     * order in which getSubList's loop supplied the combinations.
     */
    private void handleInnerMapUpdate(Integer key, HashMap<Integer, List<MapperCombination>> map, MapperCombination mc) {
        if (map.containsKey(key)) {
            map.get(key).add(mc);
        } else {
            List<MapperCombination> mcList = new ArrayList<>();
            mcList.add(mc);
            map.put(key, mcList);
        }
    }

    /**
     * Moves the stripped entities to their next best stage and validates the
     * resulting table combinations again.
     */
    private Pair<List<List<MapperValidationTableHolder>>, HashMap<Integer, MapperEntityObject>> replaceAndProcess(Pair<List<MapperValidationTableHolder>, List<Integer>> stripIndex, HashMap<Integer, MapperEntityObject> entityWiseBatchMap, Long dbID) {
        // Position i of originalCombination and key i of entityWiseBatchMap refer to the same
        // entity, so the loop can read both by index.
        List<MapperValidationTableHolder> originalCombination = stripIndex.getFirst();
        List<Integer> stripIndexList = stripIndex.getSecond();
        Integer noOFEntities = originalCombination.size();
        List<Pair<DBMetaMatchStage, MapperEntityObject>> entityWiseColumnDetails = new ArrayList<>();
        HashMap<Integer, MapperEntityObject> strippedEntityWiseBatchMap = new HashMap<>();
        Integer stripMEOIndex = 0;
        for (int i = 0; i < noOFEntities; i++) {
            DBMetaMatchStage dmStage = originalCombination.get(i).getMetaStage(); // getDMStage of holder object.
            MapperEntityObject meo = entityWiseBatchMap.get(i);
            // A stripped position moves its entity to the next stage after the one it was tried
            // at; an entity with no later stage is left out entirely and gets no position.
            if (stripIndexList.contains(i)) {
                dmStage = meo.getNextBestStage(dmStage); // Next best dmStage
                if (dmStage == null) {
                    continue;
                }
                meo.getAllTables(dmStage);
                // stripMEOIndex only advances for kept entities, so the new map stays numbered
                // 0..k-1 in step with entityWiseColumnDetails. Example: stripping position 1 of
                // three when its entity has no later stage turns old positions 0 and 2 into new
                // positions 0 and 1.
                strippedEntityWiseBatchMap.put(stripMEOIndex++, meo);
            } else {
                // Entities not in the strip list keep the stage they were tried at.
                meo.getAllTables(dmStage);
                strippedEntityWiseBatchMap.put(stripMEOIndex++, meo);
            }
            entityWiseColumnDetails.add(new Pair<>(dmStage, meo));
        }
        // The reduced set is validated exactly like a fresh batch, so its strip suggestions refer
        // to the new numbering.
        Pair<List<List<MapperValidationTableHolder>>, List<Pair<List<MapperValidationTableHolder>, List<Integer>>>> processedResults = processBatch(dbID, entityWiseColumnDetails);
        List<List<MapperValidationTableHolder>> validTableCombinations = processedResults.getFirst();
        if (validTableCombinations.isEmpty()) { // If Valid Table Combination empty strip further or exit
            List<Pair<List<MapperValidationTableHolder>, List<Integer>>> curStripIndexList = processedResults.getSecond();
            if (curStripIndexList != null) {
                // When still no choice is valid, each suggested strip is tried recursively on the
                // renumbered map, and the first one that yields any valid choice is returned
                // together with that deeper map.
                for (Pair<List<MapperValidationTableHolder>, List<Integer>> curStripIndex : curStripIndexList) {
                    Pair<List<List<MapperValidationTableHolder>>, HashMap<Integer, MapperEntityObject>> curReplacedValidCombiInfo = replaceAndProcess(curStripIndex, strippedEntityWiseBatchMap, dbID);
                    if (!curReplacedValidCombiInfo.getFirst().isEmpty()) {
                        return curReplacedValidCombiInfo;
                    }
                }
            }
        }
        // Reached either with valid choices at this level or after every deeper attempt came back
        // empty; in the latter case the valid list is empty and processCluster adds nothing for
        // this strip.
        return new Pair<>(validTableCombinations, strippedEntityWiseBatchMap);
    }

    /**
     * entities = [E1, E2]
     *
     * @param tableCombination
     * @param entityWiseBatchMap
     * @return
     */
    private List<MapperCombination> getMapperCombination(
            List<MapperValidationTableHolder> tableCombination,
            HashMap<Integer, MapperEntityObject> entityWiseBatchMap,
            Long dbID,
            Long clusterID,
            int existingMapperCombCount) {
        // Position i of tableCombination pairs with key i of entityWiseBatchMap, so the map must
        // be the one whose numbering produced this combination.
        Integer entitySize = tableCombination.size();
        List<EntityInfo[]> allEntities = new ArrayList<>();
        for (int i = 0; i < entitySize; i++) {
            MapperValidationTableHolder entityInfo = tableCombination.get(i);
            IDHolder tableID = entityInfo.getTableId();
            DBMetaMatchStage dmStage = entityInfo.getMetaStage();
            MapperEntityObject meo = entityWiseBatchMap.get(i);
            // Lists every EntityInfo the entity matched in this table at this stage; these become
            // the candidates for position i.
            List<EntityInfo> eiList = meo.getPossibleEntities(dmStage, tableID);
            allEntities.add(eiList.toArray(new EntityInfo[eiList.size()]));
        }
        Integer noOfEntities = allEntities.size();
        EntityInfo[][] combinationArray = allEntities.toArray(new EntityInfo[allEntities.size()][]);
        // Every pick of one EntityInfo per position is enumerated; with two positions holding 2
        // and 3 candidates that is 6 patterns.
        Integer[][] patternIndex = getCombinationPatternIndex((Object[][]) combinationArray);
        Integer size = patternIndex.length;
        List<MapperCombination> mcList = new ArrayList<>();
        RelationalInformation relInfo = null;
        for (int i = 0; i < size; i++) {
            Integer[] intArr = patternIndex[i];
            EntityInfo[] entitiesArr = new EntityInfo[allEntities.size()];
            Integer entityIndex = 0;
            for (int j = 0; j < (int) noOfEntities; j++) {
                // entityIndex and j advance together, so position j takes candidate intArr[j] from
                // its own row.
                entitiesArr[j] = combinationArray[entityIndex][intArr[entityIndex++]];
            }
            // Get distance and tables involved for the above entities.
            // Get relationship information of entitiesArr
            if (relInfo == null) {
                // Runs only while relInfo is still unset, so the lookup uses the first pattern's
                // entities, and its mean score and table count are reused for each later pattern
                // of this table choice; a failed lookup is logged and tried again on the next
                // pattern.
                try {
                    relInfo = DataModelAPI.getRelationalInformation(
                            entitiesArr,
                            dbID,
                            clusterID
                    );
                } catch (Exception ex) {
                    Logger.getLogger(NLPMapper.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            // mapperCombination construction.
            if ((existingMapperCombCount + (i + 1)) >= 100) {
                // Counts patterns rather than added combinations: with 90 combinations from
                // earlier clusters the loop returns at pattern index 9, before adding it, leaving
                // nine added.
                LOGGER.log(Level.SEVERE, "MapperCombinations exceeded the threshold limit 1000 ");
                return mcList;
            }
            // If the relation lookup threw, relInfo stays null and this pattern is skipped.
            if (relInfo == null) {
                continue;
            }
            // Each combination carries the shared relation score and table count; getSubList later
            // ranks by that table count.
            mcList.add(new MapperCombination(entitiesArr, relInfo.getMeanRelScore(), relInfo.getNumberOfTablesInvolved()));
        }
        return mcList;
    }

    /**
     * entityWiseColumnDetails = pair{stage of entity E1, entity}
     */
    private Pair<List<List<MapperValidationTableHolder>>, List<Pair<List<MapperValidationTableHolder>, List<Integer>>>> processBatch(Long dbID, List<Pair<DBMetaMatchStage, MapperEntityObject>> entityWiseColumnDetails) {
        // The validating Mapper comes from NLPUtil rather than this instance, so the check used is
        // whatever implementation NLPUtil returns.
        Mapper mapper = NLPUtil.getNLPMapperImpl();
        int columnEntitySize = entityWiseColumnDetails.size();
        List<IDHolder[]> allEntityTableIDList = new ArrayList<>();
        List<MapperEntityType> allEntityQDTypeList = new ArrayList<>();
        List<DBMetaMatchStage> entityWiseStage = new ArrayList<>();
        for (Pair<DBMetaMatchStage, MapperEntityObject> entity : entityWiseColumnDetails) {
            DBMetaMatchStage metaStage = entity.getFirst();
            MapperEntityObject mapperEntityObj = entity.getSecond();
            entityWiseStage.add(metaStage);
            // Each position's candidate tables are the keys of its stage map, in set order; a
            // stage the entity lacks yields no tables, and then the product below has no patterns
            // at all.
            Set<IDHolder> tableIDSet = mapperEntityObj.getAllTables(metaStage);
            allEntityTableIDList.add(tableIDSet.toArray(new IDHolder[tableIDSet.size()]));
            allEntityQDTypeList.add(mapperEntityObj.getEntityType());
        }
        IDHolder[][] entityWiseTablesAllCombinations = allEntityTableIDList.toArray(new IDHolder[allEntityTableIDList.size()][]);
        Integer[][] patternIndex = getCombinationPatternIndex((Object[][]) entityWiseTablesAllCombinations);
        Integer size = patternIndex.length;
        Integer numberOfEntities = allEntityTableIDList.size();
        List<List<MapperValidationTableHolder>> validTableCombinations = new ArrayList<>();
        List<List<MapperValidationTableHolder>> invalidTableCombinations = new ArrayList<>();
        // Caches a verdict per set of table IDs, so two choices naming the same tables in another
        // order, or repeating a table, are validated only once within this batch.
        HashMap<MapperValidationHolder, STATUS> validatedSet = new HashMap<>();
        for (int i = 0; i < size; i++) {
            try {
                IDHolder entityWiseTableID[] = new IDHolder[numberOfEntities];
                Integer[] intArr = patternIndex[i];
                Integer entityIndex = 0;

                // Groups the chosen tables by entity type because isCombinationValid takes the
                // tables per type rather than per position.
                HashMap<MapperEntityType, ArrayList<IDHolder>> entityTypeVsColumnIds = new HashMap<>();
                IDHolder columnIDs[] = new IDHolder[columnEntitySize];
                for (int j = 0; j < columnEntitySize; j++) {
                    IDHolder val = entityWiseTablesAllCombinations[entityIndex][intArr[entityIndex]];
                    MapperEntityType currEntityType = allEntityQDTypeList.get(entityIndex);
                    entityWiseTableID[entityIndex++] = val;
                    columnIDs[j] = val;
                    if (entityTypeVsColumnIds.containsKey(currEntityType)) {
                        ArrayList<IDHolder> columnIdsArr = entityTypeVsColumnIds.get(currEntityType);
                        columnIdsArr.add(val);
                    } else {
                        ArrayList<IDHolder> columnIdsArr = new ArrayList<>();
                        columnIdsArr.add(val);
                        entityTypeVsColumnIds.put(currEntityType, columnIdsArr);
                    }
                }
                MapperValidationHolder mvHolder = new MapperValidationHolder(columnIDs);
                // A hit reuses the earlier verdict without another isCombinationValid call, yet
                // the choice is still recorded, so either list can hold several entries for the
                // same table set.
                STATUS status = validatedSet.get(mvHolder);
                if (status == null) {

                    Boolean isValid;
                    if (mapper.isCombinationValid(entityTypeVsColumnIds, dbID)) {
                        // Both lists keep one holder per position in original order, so callers
                        // can line them up with their entity maps.
                        validTableCombinations.add(getEntityWiseStageListForCombination(entityWiseTableID, entityWiseStage, allEntityQDTypeList));
                        isValid = true;
                    } else {
                        invalidTableCombinations.add(getEntityWiseStageListForCombination(entityWiseTableID, entityWiseStage, allEntityQDTypeList));
                        isValid = false;
                    }
                    if (isValid) {
                        validatedSet.put(mvHolder, STATUS.VALID);
                    } else {
                        validatedSet.put(mvHolder, STATUS.INVALID);
                    }
                } else if (status.equals(STATUS.VALID)) {
                    validTableCombinations.add(getEntityWiseStageListForCombination(entityWiseTableID, entityWiseStage, allEntityQDTypeList));
                } else {
                    invalidTableCombinations.add(getEntityWiseStageListForCombination(entityWiseTableID, entityWiseStage, allEntityQDTypeList));
                }

            } catch (Exception ex) {
                // A failure in one pattern is logged and that pattern is dropped, while the rest
                // of the batch still runs.
                Logger.getLogger(NLPMapper.class.getName()).log(Level.SEVERE, null, ex);
            }
        }


        // Find strip combinations from the invalid table combinations.
        List<Pair<List<MapperValidationTableHolder>, List<Integer>>> stripInformation = null;
        // If valid combination is empty.
        if (validTableCombinations.isEmpty() && !invalidTableCombinations.isEmpty()) {
            // Strip suggestions are computed only when no choice passed; each invalid choice gets
            // its own search, starting from removing a single position.
            stripInformation = new ArrayList<>();
            for (List<MapperValidationTableHolder> val : invalidTableCombinations) {
                List<IDHolder> viewColumnIDs = new ArrayList<>(columnEntitySize);
                Integer index = 0;
                for (int i = 0; i < columnEntitySize; i++) {
                    // index and i move together, so viewColumnIDs holds the choice's tables in
                    // position order.
                    viewColumnIDs.add(val.get(index++).getTableId());
                }
                try {
                    // Find strip and give back stages
                    stripInformation.addAll(stripAndFindEntityIndexToReplace(dbID, viewColumnIDs, 1, val));
                } catch (Exception ex) {
                    Logger.getLogger(NLPMapper.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        Pair pair = new Pair<>(validTableCombinations, stripInformation);
        return pair;
    }

    /**
     * Tries removing 1 position, then 2, and so on up to one less than the entity count, returning
     * as soon as some removal size yields a passing subset, so only the smallest working size is
     * reported. Example: for tables [A, B, C], size 1 checks {B, C}, {A, C} and {A, B}; if only
     * {A, C} passes, the result is one pair of the original choice with strip list [1]. An empty
     * list means no subset passed.
     */
    private List<Pair<List<MapperValidationTableHolder>, List<Integer>>> stripAndFindEntityIndexToReplace(Long dbID, List<IDHolder> viewColumnIdList, Integer removeCount,
            List<MapperValidationTableHolder> originalCombination) throws Exception {
        Mapper mapper = NLPUtil.getNLPMapperImpl();
        List<IDHolder> tableIdsArr = getTableIds(originalCombination);
        List<MapperEntityType> entityTypesArr = getEntityTypes(originalCombination);
        Integer numberOfEntities = tableIdsArr.size();

        // Stops before removing every position, so a choice of a single entity never gets strip
        // suggestions.
        while (!Objects.equals(removeCount, numberOfEntities)) {
            List<List<Integer>> stripIndexList = getStripIndexList(numberOfEntities, removeCount++);
            List<Pair<List<MapperValidationTableHolder>, List<Integer>>> strippedCombinations = new ArrayList<>();
            // The cache starts fresh for each removal size and lives only within this call.
            HashMap<MapperValidationHolder, STATUS> validatedStatusMap = new HashMap<>();
            for (List<Integer> stripList : stripIndexList) {
                HashMap<MapperEntityType, ArrayList<IDHolder>> entityTypeVsColumnIds = new HashMap<>();
                List<IDHolder> newColumnTableIDs = new ArrayList<>();
                for (int i = 0; i < tableIdsArr.size(); i++) {
                    IDHolder tableId = tableIdsArr.get(i);
                    MapperEntityType currEntityType = entityTypesArr.get(i);
                    // Kept tables are grouped by entity type in the same way processBatch groups
                    // them before validation.
                    if (!stripList.contains(i)) {
                        newColumnTableIDs.add(tableId);
                        if (entityTypeVsColumnIds.containsKey(currEntityType)) {
                            ArrayList<IDHolder> columnIdsArr = entityTypeVsColumnIds.get(currEntityType);
                            columnIdsArr.add(tableId);
                        } else {
                            ArrayList<IDHolder> columnIdsArr = new ArrayList<>();
                            columnIdsArr.add(tableId);
                            entityTypeVsColumnIds.put(currEntityType, columnIdsArr);
                        }
                    }
                }
                IDHolder[] colIdArr = newColumnTableIDs.toArray(new IDHolder[newColumnTableIDs.size()]);
                // Set up the validatedStatusMap
                MapperValidationHolder mvHolder = new MapperValidationHolder(colIdArr);
                Long prevValidation = System.nanoTime();
                STATUS status = validatedStatusMap.get(mvHolder);
                if (status == null) {
                    Boolean isValid = mapper.isCombinationValid(entityTypeVsColumnIds, dbID);
                    if (isValid) {
                        // The pair keeps the unstripped choice, since replaceAndProcess needs the
                        // stage each position was tried at.
                        strippedCombinations.add(new Pair<>(originalCombination, stripList));
                        validatedStatusMap.put(mvHolder, STATUS.VALID);
                    } else {
                        validatedStatusMap.put(mvHolder, STATUS.INVALID);
                    }
                } else if (status.equals(STATUS.VALID)) {
                    strippedCombinations.add(new Pair<>(originalCombination, stripList));
                }
            }
            if (!strippedCombinations.isEmpty()) {
                return strippedCombinations;
            }
        }
        return new ArrayList<>(0);
    }

    /**
     * Get table id list for given pack of combination details.
     *
     * @param originalCombination
     * @return
     */
    private ArrayList<IDHolder> getTableIds(List<MapperValidationTableHolder> originalCombination) {
        // Order follows the holders, so index i is still position i of the combination.
        ArrayList<IDHolder> tableIdsArr = new ArrayList<>();
        for (MapperValidationTableHolder holder : originalCombination) { // MapperValidationTableHolder Object
            IDHolder tableId = holder.getTableId();
            tableIdsArr.add(tableId);
        }
        return tableIdsArr;
    }

    /**
     * Get entityType list for given pack of combination details.
     *
     * @param originalCombination
     * @return
     */
    private ArrayList<MapperEntityType> getEntityTypes(List<MapperValidationTableHolder> originalCombination) {
        // Built in the same position order as getTableIds, so the two lists can be read by a
        // shared index.
        ArrayList<MapperEntityType> entityTyps = new ArrayList<>();
        for (MapperValidationTableHolder holder : originalCombination) { // MapperValidationTableHolder Object
            MapperEntityType currEntityType = holder.getEntityType();
            entityTyps.add(currEntityType);
        }
        return entityTyps;
    }

    /**
     * Returns every choice of removeCount indexes out of numberOfTables.
     *
     * @param numberOfTables
     * @param removeCount
     * @return
     */
    private List<List<Integer>> getStripIndexList(Integer numberOfTables, Integer removeCount) {
        // Positions are 0..numberOfTables-1 and each returned list is ascending; for 4 tables and
        // removeCount 2 there are six lists, from [0, 1] to [2, 3].
        Integer[] arr = new Integer[numberOfTables];
        for (int i = 0; i < numberOfTables; i++) {
            arr[i] = i;
        }
        List<List<Integer>> holder = new ArrayList<>();
        generateCombinations(arr, removeCount, 0, new Integer[removeCount], holder);
        return holder;
    }

    /**
     * Fills result from left to right: result.length - len is the slot being set, and starting the
     * next level at i + 1 keeps chosen indexes increasing, so no choice repeats. The loop bound
     * leaves enough elements for the remaining slots. The result array is reused and overwritten,
     * which is why each finished choice is copied into a new list.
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

    /**
     * Partition info based on value meta mapping.
     *
     * @param entityInfoArr
     * @return
     */
    private HashMap<Long, List<MapperEntityObject>> getPartitionedDataBasedOnMetaMatches(QDEntityInfo[] entityInfoArr) {
        // An entity whose matches span several clusters yields one MapperEntityObject in each,
        // built from only that cluster's matches. Entities rejected by isQDEntityAllowedForMapper
        // appear in no cluster.
        HashMap<Long, List<MapperEntityObject>> clusterWiseDimensionEntityMapperObject = new HashMap<>();
        /**
         * entityInfo - Token meta info finder
         */
        for (QDEntityInfo entityInfo : entityInfoArr) {
            if (isQDEntityAllowedForMapper(entityInfo)) { // Check Entity validity.
                // Map<ClusterID, Map<DataStage, Map<Table, List<EntityInfo>>>>
                HashMap<Long, HashMap<DBMetaMatchStage, HashMap<IDHolder, List<EntityInfo>>>> clusterWiseBatchedPossibleEntityList = getEntityInfoForQDEntityCategorizedByCluster(entityInfo);
                for (Long cluster : clusterWiseBatchedPossibleEntityList.keySet()) {
                    MapperEntityObject meo = new MapperEntityObject(clusterWiseBatchedPossibleEntityList.get(cluster), getMapperEntityType(entityInfo));
                    if (clusterWiseDimensionEntityMapperObject.containsKey(cluster)) {
                        clusterWiseDimensionEntityMapperObject.get(cluster).add(meo);
                    } else {
                        List<MapperEntityObject> holderList = new ArrayList<>();
                        holderList.add(meo);
                        clusterWiseDimensionEntityMapperObject.put(cluster, holderList);
                    }
                }
            }
        }
        return clusterWiseDimensionEntityMapperObject;
    }

    /**
     * For each QDEntityInfo[] , return map containing clusterwise
     * possibleEntityListBatchedInfo.
     *
     * @param entityInfo
     * @return
     */
    private HashMap<Long, HashMap<DBMetaMatchStage, HashMap<IDHolder, List<EntityInfo>>>> getEntityInfoForQDEntityCategorizedByCluster(QDEntityInfo entityInfo) {
        // Each meta match is filed under its cluster, then its data-model match stage, then its
        // table, so the same table can appear under several stages. An entity with no meta matches
        // returns an empty map and so contributes to no cluster.
        HashMap<Long, HashMap<DBMetaMatchStage, HashMap<IDHolder, List<EntityInfo>>>> clusterWiseBatchedPossibleEntityList = new HashMap<>();
        MetaDataInfo[] columnDetailsArr = entityInfo.getMetaDataInformation();
        if (columnDetailsArr.length > 0) {
            String[] columnName = entityInfo.getTokens();
            Span span = entityInfo.getSpan();
            Span[] criteriaValueSpanArr = null;
            Boolean isEntityExistInQDSuggestion = entityInfo.isSelected(); // Entity present in suggestion or not.
            // Collect all entityInfo in the column for the tokens.
            for (MetaDataInfo columnDetails : columnDetailsArr) {
                EntityInfo entityInformation = getEntityInformation(entityInfo, columnDetails);
                Long clusterID = columnDetails.getClusterID();
                // The third part is always null here, so the key depends only on the cluster and
                // table IDs.
                IDHolder tableID = new IDHolder(columnDetails.getClusterID(), columnDetails.getTableID(), null); // C1_TB1_null
                DBMetaMatchStage dmStage;
                RankHolder holder;
                // A match without a DataModel rank is placed in the MISC stage, so its preference
                // in getNextBestStage depends on where MISC stands in the enum.
                if ((holder = columnDetails.getRank(RankStage.DataModel)) != null) {
                    dmStage = ((DBMetaRank) holder).getMetaMatchStage();
                } else {
                    dmStage = DBMetaMatchStage.MISC;
                }
                if (clusterWiseBatchedPossibleEntityList.containsKey(clusterID)) {
                    HashMap<DBMetaMatchStage, HashMap<IDHolder, List<EntityInfo>>> stageEntityListMap = clusterWiseBatchedPossibleEntityList.get(clusterID);
                    if (stageEntityListMap.containsKey(dmStage)) {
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
     * Returns the index pattern of every combination that picks one element
     * from each row of the given two dimensional array.
     *
     * @param twoDimensionalArray
     * @return
     */
    private Integer[][] getCombinationPatternIndex(Object[][] twoDimensionalArray) {
        // Each row gets a pair of its length and the product of all later row lengths, its
        // repetition range; the pattern count is the first row's length times its range, which is
        // the product of all lengths. Example: lengths 2 and 3 give pairs (2, 3) and (3, 1) and
        // six patterns, column 0 reading 0,0,0,1,1,1 and column 1 reading 0,1,2,0,1,2. A row of
        // length zero makes the count zero.
        List<Pair<Integer, Integer>> limitRepetitionRangePairList = new ArrayList<>();
        Integer size = twoDimensionalArray.length;
        for (int i = 0; i < size; i++) {
            Integer limit = twoDimensionalArray[i].length;
            Integer repetitionRange = 1;
            for (int j = i + 1; j < size; j++) {
                repetitionRange = repetitionRange * twoDimensionalArray[j].length;
            }
            Pair<Integer, Integer> newPair = new Pair<>(limit, repetitionRange);
            limitRepetitionRangePairList.add(newPair);
        }
        // Create new two dimensional array 
        Integer[][] pattern = new Integer[limitRepetitionRangePairList.get(0).getSecond() * limitRepetitionRangePairList.get(0).getFirst()][size];
        size = limitRepetitionRangePairList.size();
        for (int i = 0; i < size; i++) {
            Pair<Integer, Integer> pair = limitRepetitionRangePairList.get(i);
            Integer outerIndex = pattern.length;
            Integer value = 0;
            // The value for column i advances after every range-th pattern and wraps to 0 at the
            // row length, so later columns cycle fastest.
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

    /**
     * entityWiseTableID - [table1, table2,....]; entityWiseDMStage - [stage1,
     * stage2,stage3,stageM...]
     *
     * @param entityWiseTableID
     * @param entityWiseDMStage
     * @return
     */
    private List<MapperValidationTableHolder> getEntityWiseStageListForCombination(IDHolder[] entityWiseTableID, List<DBMetaMatchStage> entityWiseDMStage, List<MapperEntityType> allEntityQDTypeList) {
        // Position i combines table i, stage i and type i, so the three inputs must share length
        // and order.
        List<MapperValidationTableHolder> holder = new ArrayList<>();
        Integer tableSize = entityWiseTableID.length;
        for (int position = 0; position < tableSize.intValue(); position++) {
            MapperValidationTableHolder tableHolder = new MapperValidationTableHolder(entityWiseTableID[position], entityWiseDMStage.get(position), allEntityQDTypeList.get(position));
            holder.add(tableHolder);
        }
        return holder;
    }

    /**
     * Cached verdict for a set of table IDs; the shown methods store VALID or INVALID and treat a
     * missing map entry as not yet checked.
     */
    enum STATUS {
        VALID,
        INVALID,
        UNKNOWN
    }

    /**
     * One query entity's matches within a single cluster, keyed by stage then table; the stage in
     * use is not stored here but passed into each call, so processCluster and replaceAndProcess
     * track it through their pairs and holders.
     */
    class MapperEntityObject {

        private final HashMap<DBMetaMatchStage, HashMap<IDHolder, List<EntityInfo>>> batchedTableEIMap;
        private final MapperEntityType entityType;

        public MapperEntityType getEntityType() {
            return this.entityType;
        }

        public MapperEntityObject(
                HashMap<DBMetaMatchStage, HashMap<IDHolder, List<EntityInfo>>> batchedTableEIMap,
                MapperEntityType entityType) {
            this.batchedTableEIMap = batchedTableEIMap;
            this.entityType = entityType;
        }

        /**
         * Returns a view of the stage map's keys, so removing from it would alter this object; an
         * absent or null stage gives an empty set.
         */
        public Set<IDHolder> getAllTables(DBMetaMatchStage dmStage) {
            if (dmStage != null && this.batchedTableEIMap.containsKey(dmStage)) {
                return this.batchedTableEIMap.get(dmStage).keySet();
            } else {
                return new HashSet<>(0);
            }
        }

        /**
         * Returns null when the stage exists but has no entry for the table; an absent or null
         * stage gives an empty list.
         */
        public List<EntityInfo> getPossibleEntities(DBMetaMatchStage dmStage, IDHolder tableID) {
            if (dmStage != null && this.batchedTableEIMap.containsKey(dmStage)) {
                return this.batchedTableEIMap.get(dmStage).get(tableID);
            } else {
                return new ArrayList<>(0);
            }
        }

        /**
         * Scans stages in enum declaration order, starting just after prevStage, and returns the
         * first one this entity has matches for; that order is therefore the preference order, and
         * null means no later stage remains. Example: with matches under the second and fourth
         * constants, null gives the second, and the second gives the fourth.
         */
        public DBMetaMatchStage getNextBestStage(DBMetaMatchStage prevStage) {
            for (int i = (prevStage == null ? 0 : prevStage.ordinal() + 1); i < DBMetaMatchStage.values().length; i++) {
                final DBMetaMatchStage dmStage = DBMetaMatchStage.values()[i];
                if (this.batchedTableEIMap.containsKey(dmStage)) {
                    return dmStage;
                }
            }
            return null;
        }
    }

    /**
     * One position of a table choice, holding the chosen table, the stage it came from and the
     * entity type, so strip handling can recover each position's stage without the entity map.
     */
    class MapperValidationTableHolder {

        private IDHolder tableId;
        private DBMetaMatchStage metaStage;
        private MapperEntityType entityType;

        public MapperValidationTableHolder(IDHolder tableId, DBMetaMatchStage metaStage, MapperEntityType entityType) {
            this.tableId = tableId;
            this.metaStage = metaStage;
            this.entityType = entityType;
        }

        public IDHolder getTableId() {
            return this.tableId;
        }

        public DBMetaMatchStage getMetaStage() {
            return this.metaStage;
        }

        public MapperEntityType getEntityType() {
            return this.entityType;
        }

    }

    /**
     * Cache key for a table choice that ignores order and repeats: equality is set equality of
     * table IDs, and the hash comes from the set's own hash, which agrees with that equality.
     */
    class MapperValidationHolder {

        private final Set<IDHolder> columnIds;
        Pair<Double, Integer> relDistanceAndNoOftables;

        public MapperValidationHolder(Set<IDHolder> columnIDs) {
            this.columnIds = columnIDs;
            this.relDistanceAndNoOftables = null;
        }

        public MapperValidationHolder(IDHolder[] columnIDs) {
            this(new HashSet<>(Arrays.asList(columnIDs)));
        }

        public Set<IDHolder> getColumnIds() {
            return this.columnIds;
        }

        public void setRelInfo(Pair<Double, Integer> relInfo) {
            this.relDistanceAndNoOftables = relInfo;
        }

        public Pair<Double, Integer> getRelInfo() {
            return this.relDistanceAndNoOftables;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof MapperValidationHolder) {
                MapperValidationHolder mvHolder = (MapperValidationHolder) obj;
                // Compare this.columnIds --> ColumnIdset
                if (this.columnIds.size() == mvHolder.columnIds.size() && this.columnIds.containsAll(mvHolder.columnIds)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            int hash = 7;
            hash = 11 * hash + Objects.hashCode(this.columnIds);
            return hash;
        }
    }

    public Comparator<MapperCombination> getMapperCombinationComparator() {
        return new MapperCombinationComparator();
    }
}

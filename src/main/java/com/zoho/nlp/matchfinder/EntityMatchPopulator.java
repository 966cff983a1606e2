/*
 * Resolves query entities to metadata matches in two passes that a subclass steers through the
 * abstract hooks at the end. populateExplicitEntityMatches sorts the query's entities with
 * getEntityOrder and drains them from a deque. Implicit entities are flagged and skipped; each
 * other entity's matches come from getEntityMatches, may be re-ranked, and are stamped with its
 * id. populateImplicitEntityMatches then expands every mapper combination with each mix of related
 * implicit entities and scores each result with DataModelAPI relational information. The explicit
 * pass is meant to run first: it sets the implicit flags and metadata that the implicit pass's
 * hooks can read from the entity map.
 */
package com.zoho.nlp.matchfinder;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.dataholder.core.QDWhType;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.datamodel.DataModelConstants;
import com.zoho.nlp.datamodel.meta.RelationalInformation;
import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.mapper.dataholder.EntityInformationHolder;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.querydetails.QueryDetails;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

public abstract class EntityMatchPopulator {

    /**
     * This method is used to populate the metaDataInfoArr of each QDentityInfo
     * in the list (explicit entities)
     *
     * @param queryDetails query details
     * @param limitNoOfEntities limit number of entities
     * @param dbId database identifier
     * @param clusterID cluster identifier
     */
    public final void populateExplicitEntityMatches(QueryDetails queryDetails, Boolean limitNoOfEntities, Long dbId, Long clusterID) {
        Long startTime = System.currentTimeMillis();
        NLPTracer.startMethodAction("EntityMatchPopulator.populateExplicitEntityMatches", new StringTrace("Populating Explicit Entity Matches"));
        // Per-call cache from entity id to its final match array, handed to getEntityMatches so a
        // later entity can see the matches chosen for earlier ones.
        HashMap<Integer, MetaDataInfo[]> idVSMetadataInfoStore = new HashMap<>();
        List<QDEntityInfo> sortedQDEntityInfos = queryDetails.getQdEntityInfoList();
        // This must run before the sort so the reserved wh-type entity gets its place in
        // getEntityOrder and is drained by the loop like any other entity.
        addReservedEntites(sortedQDEntityInfos, queryDetails);// add QDWhType if it exists in the query
        Collections.sort(sortedQDEntityInfos, getEntityOrder());
        // Computed after the wh-type entity is added, so the hook sees the full list; the anyMatch
        // below requires a non-null array here.
        Integer[] implicitEntityIDs = getImplicitEntityIDs(sortedQDEntityInfos, dbId, clusterID);
        Deque<QDEntityInfo> qdEntityInfoStack = new ArrayDeque<>();
        // The deque is filled in sorted order and polled from the head, so entities are handled in
        // comparator order.
        qdEntityInfoStack.addAll(sortedQDEntityInfos);

        // prepare a new list and add the entity info after filling metadata info
        ArrayList<QDEntityInfo> newQdEnityList = new ArrayList();
        while (qdEntityInfoStack.peek() != null) {
            QDEntityInfo qdEntityInfo = qdEntityInfoStack.poll();
            // Added before the implicit check, so implicit entities stay in the result list; an
            // earlier entry with the same id is dropped and this one moves to the end.
            addToNewList(newQdEnityList, qdEntityInfo);

            // skip implicit columns from here
            if (Arrays.stream(implicitEntityIDs).anyMatch(x -> Objects.equals(x, qdEntityInfo.getId()))) {
                // Implicit entities get no metadata in this pass; only their flag is set.
                qdEntityInfo.setImplicitEntity(Boolean.TRUE);
                continue;
            }
            // The deque itself is passed, so the hook can add or remove entities that are still
            // waiting to be processed.
            MetaDataInfo[] entityMatches = getEntityMatches(qdEntityInfo, limitNoOfEntities, dbId, clusterID, idVSMetadataInfoStore, qdEntityInfoStack);
            // A null result leaves the entity's existing metadata untouched and stores nothing
            // under its id.
            if (entityMatches != null) {
                if (rankEntities()) {
                    entityMatches = getRankedEntityMatches(entityMatches, dbId, clusterID);
                }
                Integer id = qdEntityInfo.getId();
                // Stamping and storing happen after ranking, so the cache holds the ranked array.
                populateID(id, entityMatches, idVSMetadataInfoStore);
                qdEntityInfo.setMetaDataInformation(entityMatches);
            }
        }

        // The result keeps processing order, not the original order of the query's list.
        queryDetails.setQdEntityInfoList(newQdEnityList);

        Long endTime = System.currentTimeMillis();
        NLPTracer.endMethodAction("EntityMatchPopulator.populateExplicitEntityMatches", new StringTrace("Time Taken to populate all Explicit entities =" + (endTime - startTime) + "ms"));
    }

    /**
     * This method is used to populate the implicit entities (columns) for the
     * mapper combinations (if required)
     *
     * @param mapperCombinations mapper combinations
     * @param queryDetails queryDetails identifier
     * @param dbID database identifier
     * @param clusterID cluster identifier
     * @return list of mapper combinations
     */
    public final List<Pair<MapperCombination, Map<Integer, QDEntityInfo>>> populateImplicitEntityMatches(MapperCombination[] mapperCombinations,
                QueryDetails queryDetails, Long dbID, Long clusterID) {
        List<Pair<MapperCombination, Map<Integer, QDEntityInfo>>> refinedMapperCombList = new ArrayList();

        Long startTime = System.currentTimeMillis();
        NLPTracer.startMethodAction("EntityMatchPopulator.populateImplicitEntityMatches", new StringTrace("Populating Implicit Entity Matches"));
        // One map is built per call; every returned pair refers to this same map instance.
        Map<Integer, QDEntityInfo> idQDEntityMap = getIdVsQDEntityInfo(queryDetails);
        List<QDEntityInfo> sortedQDEntityInfos = queryDetails.getQdEntityInfoList();
        // Re-sorted here so the implicit ids are taken from the same ordering the explicit pass
        // used.
        Collections.sort(sortedQDEntityInfos, getEntityOrder());
        Integer[] implicitEntityIds = getImplicitEntityIDs(sortedQDEntityInfos, dbID, clusterID);

        // With no implicit ids, control drops to the end and the input combinations come back
        // unchanged apart from their indexes.
        if (implicitEntityIds != null && implicitEntityIds.length > 0) {
            // Called once per pass, before the null/empty check below, so the hook can receive a
            // null or empty array.
            int limitColumns = getNumberofImplicitColumns(mapperCombinations);
            if (mapperCombinations != null && mapperCombinations.length > 0) {
                for (MapperCombination mapperCombination : mapperCombinations) {
                    // Holds the partial mixes of implicit entities built for this one combination;
                    // it is reset for each combination.
                    List<EntityInformationHolder> combinationList = new ArrayList();
                    // Not a copy: it is the same map as idQDEntityMap, so changes made by
                    // getRelatedImplicitEntities are seen by later targets and by every pair built
                    // below.
                    Map<Integer, QDEntityInfo> clonedIdQDEntityMap = idQDEntityMap;
                    for (Integer targetEntity : implicitEntityIds) {
                        // find the nearest implicit columns for this "mapper combination" 
                        //  QDEntityInfo needs to be updated against each implicit entity 
                        QDEntityInfo targetEntityInfo = clonedIdQDEntityMap.get(targetEntity);
                        // The cluster for the search is derived from this combination's explicit
                        // entities only.
                        Long tempClusterId = getClusterIdForImplicitEntity(mapperCombination.getEntityInfoArr(), clusterID);
                        List<EntityInfo[]> relatedImplicitEntities = getRelatedImplicitEntities(mapperCombination,
                                targetEntityInfo, clonedIdQDEntityMap, queryDetails.getNERTags(),
                                queryDetails.getChunkTags(), limitColumns, dbID, tempClusterId);
                        // Each array in the list is a set of alternatives; the loop below forms a
                        // cross product over all arrays of all targets. Example: arrays [A,B],
                        // [C], [D,E] give {A},{B}, then {A,C},{B,C}, then
                        // {A,C,D},{A,C,E},{B,C,D},{B,C,E}.
                        if(relatedImplicitEntities != null && relatedImplicitEntities.size() > 0) {
                            // iterate through each implicit entity found, and create new mapper combination item as given below
                            for(int i = 0; i < relatedImplicitEntities.size(); i++) {
                                // The first array seeds one holder per entity; an array with no
                                // elements met at a later step empties the list, so the next array
                                // seeds it again.
                                if(combinationList.isEmpty()) {
                                    // Create new mapper combinations
                                    EntityInfo[] implicitEntityInfos = relatedImplicitEntities.get(i);
                                    for(EntityInfo relatedImplicitEntity : implicitEntityInfos) {
                                        EntityInformationHolder combination = new EntityInformationHolder();
                                        combination.addEntityInfo(relatedImplicitEntity);
                                        combinationList.add(combination);
                                    }
                                }
                                else {
                                    List<EntityInformationHolder> tempCombinationList = new ArrayList();
                                    // Add to existing mapper combination list
                                    // create required number of copy of this mapper combination, and add the related entity info
                                    for(int k = 0; k < combinationList.size(); k++) {
                                        List<EntityInfo> existingEntityInfosList = new ArrayList();
                                        EntityInfo[] implicitEntityInfos = relatedImplicitEntities.get(i);
                                        for(EntityInfo relatedImplicitEntity : implicitEntityInfos) {
                                            EntityInformationHolder clonedCombination = null;
                                            try {
                                                // Each alternative gets its own clone of the holder,
                                                // so the entity is appended to that copy's list
                                                // rather than to the shared original.
                                                clonedCombination = (EntityInformationHolder) combinationList.get(k).clone();
                                            } catch (CloneNotSupportedException ex) {
                                                // On a clone failure the copy starts empty and
                                                // carries only the new entity, losing the earlier
                                                // picks for that branch.
                                                clonedCombination = new EntityInformationHolder();
                                                Logger.getLogger(EntityMatchPopulator.class.getName()).log(Level.SEVERE, "EntityInformationHolder Could'nt be cloned", ex);
                                            }
                                            existingEntityInfosList = clonedCombination.getEntityInformationList();
                                            existingEntityInfosList.add(relatedImplicitEntity);
                                            tempCombinationList.add(clonedCombination);
                                        }
                                    }
                                    combinationList.clear();
                                    // The products replace the old holders, so the count
                                    // multiplies by the array length, e.g. 2 holders times 3
                                    // alternatives gives 6.
                                    combinationList.addAll(tempCombinationList);
                                } 
                            }
                        }
                    }
                    // A combination whose implicit search produced no holders adds no refined
                    // entries for itself.
                    EntityInfo[] existingExplicitEntities = mapperCombination.getEntityInfoArr();
                    for(EntityInformationHolder combination : combinationList) {
                        List<EntityInfo> newEntityInfoList = new ArrayList();
                        // Explicit entities come first and implicit ones follow in target order;
                        // cloning the array keeps the input combination's array out of the new
                        // list.
                        newEntityInfoList.addAll(Arrays.asList(existingExplicitEntities.clone()));
                        newEntityInfoList.addAll(combination.getEntityInformationList());
                        EntityInfo[] newEntityInfoArray = newEntityInfoList.toArray(new EntityInfo[newEntityInfoList.size()]);
                        // The cluster is derived again from the full array, since the added
                        // implicit entities can change it.
                        Long currentClusterId = getClusterIdForImplicitEntity(newEntityInfoArray, clusterID);
                        RelationalInformation relInfo = DataModelAPI.getRelationalInformation(
                            newEntityInfoArray, dbID, currentClusterId);
                        // Without relational information the combination keeps the
                        // MAPPER_MAX_RELATIONAL_DISTANCE and MAPPER_MAX_TABLES_INVOLVED values.
                        Double meanRelScore = DataModelConstants.MAPPER_MAX_RELATIONAL_DISTANCE.doubleValue();
                        Integer numberOfTablesInvolved = DataModelConstants.MAPPER_MAX_TABLES_INVOLVED;
                        if(relInfo != null) {
                            meanRelScore = relInfo.getMeanRelScore();
                            numberOfTablesInvolved = relInfo.getNumberOfTablesInvolved();
                        }
                        MapperCombination refinedMapperCombination = new MapperCombination(newEntityInfoArray, 
                                meanRelScore, numberOfTablesInvolved);
                        Pair<MapperCombination, Map<Integer, QDEntityInfo>> refinedMapperCombPair = new Pair(refinedMapperCombination, clonedIdQDEntityMap);
                        refinedMapperCombList.add(refinedMapperCombPair);
                    }
                    
                    
                }
                // Only when no combination yielded any refined entry does it fall back to the
                // input combinations.
                if (refinedMapperCombList.size() > 0) {
                    Long endTime = System.currentTimeMillis();
                    NLPTracer.endMethodAction("EntityMatchPopulator.populateImplicitEntityMatches", new StringTrace("Time Taken to populate all Implicit entities =" + (endTime - startTime) + "ms"));
                    return refinedMapperCombList;
                }
                else {
                    Long endTime = System.currentTimeMillis();
                    NLPTracer.endMethodAction("EntityMatchPopulator.populateImplicitEntityMatches", new StringTrace("Time Taken to populate all Implicit entities =" + (endTime - startTime) + "ms"));
                    return getMapperCombPair(mapperCombinations, idQDEntityMap);
                }
            }
            else {
                // mapper combination could be empty, in this case, create a dummy mapper combination and
                //  pass it through "combinations"
                MapperCombination[] dummyMapperCombinations = {new MapperCombination(new EntityInfo[0], 0.0, 0)};
                Long endTime = System.currentTimeMillis();
                NLPTracer.endMethodAction("EntityMatchPopulator.populateImplicitEntityMatches", new StringTrace("Time Taken to populate all Implicit entities =" + (endTime - startTime) + "ms"));
                // The recursive call takes the non-empty branch; if nothing is found there, the
                // single dummy combination is returned as index 0.
                return populateImplicitEntityMatches(dummyMapperCombinations, queryDetails, dbID, clusterID);
            }

        }
        Long endTime = System.currentTimeMillis();
        NLPTracer.endMethodAction("EntityMatchPopulator.populateImplicitEntityMatches", new StringTrace("Time Taken to populate all Implicit entities =" + (endTime - startTime) + "ms"));
        // On this path mapperCombinations must be non-null, as getMapperCombPair reads its length.
        return getMapperCombPair(mapperCombinations, idQDEntityMap);
    }

    /**
     * call this method to populate the idVSMetadataInfoStore with the given id
     * and metadata information
     *
     * @param id
     * @param entityMatches
     * @param idVSMetadataInfoStore
     */
    private void populateID(Integer id, MetaDataInfo[] entityMatches, Map<Integer, MetaDataInfo[]> idVSMetadataInfoStore) {
        // Null slots are skipped but stay in the stored array.
        for (MetaDataInfo mdi : entityMatches) {
            if (mdi != null) {
                mdi.setUniqueID(id);
            }
        }
        // The same array is stored that the caller sets on the entity, so a later change to one is
        // seen through the other.
        idVSMetadataInfoStore.put(id, entityMatches);
    }

    /**
     * add the given QDEntityInfo to the end of the list; if an entity with
     * the same id already exists, it is removed first
     *
     * @param newQdEnityList QDEntityInfo list
     * @param qdEntityInfo QDEntityInfo
     */
    private void addToNewList(ArrayList<QDEntityInfo> newQdEnityList, QDEntityInfo qdEntityInfo) {
        // Ids in the list must be non-null, as equals is called on them.
        for (QDEntityInfo targetQD : newQdEnityList) {
            Integer targetID = targetQD.getId();
            if (targetID.equals(qdEntityInfo.getId())) {
                newQdEnityList.remove(targetQD);
                // Leaving the for-each right after the removal is needed; going on would make the
                // iterator throw ConcurrentModificationException.
                break;
            }
        }
        newQdEnityList.add(qdEntityInfo);
    }

    /**
     * Mutates the given combinations: each gets its array position as index, e.g. the third
     * becomes 2, and all pairs share one map.
     */
    private List<Pair<MapperCombination, Map<Integer, QDEntityInfo>>> getMapperCombPair(MapperCombination[] mapperCombinations,
            Map<Integer, QDEntityInfo> idQDEntityMap) {
        List<Pair<MapperCombination, Map<Integer, QDEntityInfo>>> mapperCombPair = new ArrayList();
        for (int i = 0; i < mapperCombinations.length; i++) {
            mapperCombinations[i].setMapperCombIndex(i);
            mapperCombPair.add(new Pair(mapperCombinations[i], idQDEntityMap));
        }
        return mapperCombPair;
    }

    private void addReservedEntites(List<QDEntityInfo> sortedQDEntityInfos, QueryDetails queryDetails) {
        QDWhType qw = queryDetails.getQdWhType();
        if(qw != null) {
            // QDWhType is a QDEntityInfo, so it is appended to the list and ordered later by the
            // sort.
            sortedQDEntityInfos.add(qw);
        }
    }

    /**
     * Used for sorting in both passes; it decides processing order in the explicit pass.
     */
    public abstract Comparator<QDEntityInfo> getEntityOrder();

    /**
     * Returned ids are matched with Objects.equals against QDEntityInfo ids and, in the implicit
     * pass, used as keys into the getIdVsQDEntityInfo map.
     */
    public abstract Integer[] getImplicitEntityIDs(List<QDEntityInfo> qDEntityInfos, Long dbId, Long clusterID);

    /**
     * Returning null means no match; the deque and store let the hook read earlier results and
     * reshape the pending queue.
     */
    public abstract MetaDataInfo[] getEntityMatches(QDEntityInfo qdEntityInfo, Boolean limitNoOfEntities, Long dbId, Long clusterID, HashMap<Integer, MetaDataInfo[]> idVSMetadataInfoStore, Deque<QDEntityInfo> qdEntityInfoStack);
    
    /**
     * Called only when rankEntities returns true, before ids are stamped.
     */
    public abstract MetaDataInfo[] getRankedEntityMatches(MetaDataInfo[] entityMatches, Long dbId, Long clusterID);

    public abstract boolean rankEntities();

    /**
     * The returned limit is passed unchanged to every getRelatedImplicitEntities call of the pass.
     */
    public abstract int getNumberofImplicitColumns(MapperCombination[] mapperCombinations);

    /**
     * Each array in the returned list is one set of alternatives that multiplies the combination
     * count; null or empty adds nothing for this target.
     */
    public abstract List<EntityInfo[]> getRelatedImplicitEntities(MapperCombination mapperCombination,
            QDEntityInfo targetEntityInfo, Map<Integer, QDEntityInfo> clonedIdQDEntityMap,
            Span[] nerSpanArr, Span[] chunkSpanArr,
            int limitColumns, Long dbID, Long clusterID);

    /**
     * Called per target with the explicit entities and again per refined combination with the full
     * array.
     */
    public abstract Long getClusterIdForImplicitEntity(EntityInfo[] entityInfoArr, Long clusterID);

    public abstract Map<Integer, QDEntityInfo> getIdVsQDEntityInfo(QueryDetails queryDetails);

    public abstract Integer getNumberOfOutputsLimit();

}

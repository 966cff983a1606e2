/*
 * Ranks NLP results, mapper combinations and column metadata suggestions by score and returns them
 * highest first. Scores come from the ranker given by NLPUtil.getNLPRankerImpl, and candidates are
 * bucketed in maps keyed by their Double score, then read back in descending order. For mapper
 * combinations, getSortedMapperCombinations scores each one, groups it by score and match stage,
 * has reOrderCombinations sort every bucket with the mapper's comparator, then walks down the
 * scores, preferring direct and stemmed matches and trimming by entity count and size limits.
 * Column suggestions are scored, optionally lowered by relational information, then deduplicated
 * by column ID and capped by the map-based getRankedSuggestions. The class keeps no instance
 * fields, only a static logger and comparator.
 */
package com.zoho.nlp.ranking;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.NLPDetails;
import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.datamodel.meta.RelationalInformation;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.matchfinder.dbmeta.RankStage;
import com.zoho.nlp.matchfinder.dbmeta.UsageFrequencyRank;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.ranking.datamodel.MapperCombinationMatchStage;
import com.zoho.nlp.ranking.datamodel.ModuleScoreHolder;
import com.zoho.nlp.stats.LongStats;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.trace.dataholder.TimeNotation;
import com.zoho.nlp.util.NLPUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RankingEngineAPI {

    private static final Logger LOGGER = Logger.getLogger(RankingEngineAPI.class.getName());

    /**
     * Groups details by their combination's score in a descending TreeMap, skipping details with
     * no combination, and appends whole score groups until the size reaches maxRazDetails. Ties
     * keep input order. Because a whole group is added before the check, the result can exceed the
     * limit: with a limit of 2 and scores 0.9 (one item) and 0.8 (three items), all four are
     * returned.
     */
    public static List<NLPDetails> getSortedNLPDetails(NLPDetails[] razDetailsArr, Integer maxRazDetails, Long zdbid, Long clusterID) {
        // The reversed comparator makes iteration start at the highest score.
        Map<Double, List<NLPDetails>> rankVSRAZDetails = new TreeMap<Double, List<NLPDetails>>(Collections.reverseOrder());
        for (NLPDetails razDetails : razDetailsArr) {
            MapperCombination mapperCombination = razDetails.getMapperCombination();
            if (mapperCombination != null) {
                Double rank = mapperCombination.getScore();
                if (rankVSRAZDetails.containsKey(rank)) {
                    rankVSRAZDetails.get(rank).add(razDetails);
                } else {
                    List<NLPDetails> razDetailsList = new ArrayList<NLPDetails>();
                    razDetailsList.add(razDetails);
                    rankVSRAZDetails.put(rank, razDetailsList);
                }
            }
        }
        List<NLPDetails> sortedRAZDetails = new LinkedList<NLPDetails>();
        for (Iterator iterator = rankVSRAZDetails.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<Double, List<NLPDetails>> entry = (Map.Entry<Double, List<NLPDetails>>) iterator.next();
            List<NLPDetails> tempRAZDetailsList = entry.getValue();
            if (tempRAZDetailsList != null && tempRAZDetailsList.size() > 0) {
                sortedRAZDetails.addAll(tempRAZDetailsList);
            }
            // Checked after each whole group is appended, so a group is never split.
            if (sortedRAZDetails.size() >= maxRazDetails) {
                break;
            }
        }
        return sortedRAZDetails;
    }

    /**
     * Scores every combination, writes the score back onto it, buckets it by score and match
     * stage, and builds the result from the highest score down. In the auto-suggest flow,
     * combinations that fully match the explicit entities directly or by stem take priority over
     * everything else. The outer score loop and the inner stage loop each have their own exits,
     * described below.
     */
    public static MapperCombination[] getSortedMapperCombinations(MapperCombination[] mapperCombinations, Integer maxNofCombinations, Integer totalExplicitEntities, Boolean autoSuggestFlow, Integer outputLimit, Long dbID, Long clusterID) {
        NLPTracer.startMethodAction("RankingEngine.getSortedMapperCombinations", new StringTrace(""), true);
        Long startTime = System.currentTimeMillis();
        TreeMap<Double, Map<MapperCombinationMatchStage, ArrayList<MapperCombination>>> rankedMapperCombinations = new TreeMap<Double, Map<MapperCombinationMatchStage, ArrayList<MapperCombination>>>(Collections.reverseOrder());

        List<MapperCombination> allEntitiesDirectlyMatchedEntitesCombinations = new ArrayList<>();
        for (MapperCombination mapperCombination : mapperCombinations) {
            try {
                // The ranker is fetched afresh for each combination.
                NLPRanker nlpRanker = NLPUtil.getNLPRankerImpl();

                ModuleScoreHolder moduleScoreHolder = nlpRanker.getAggScore(mapperCombination, totalExplicitEntities, dbID, clusterID);
                Double mapperSetScore = moduleScoreHolder.getTotalScore();
                // Combinations scoring null or exactly zero are dropped entirely, so they reach
                // neither the shortcut list nor the ranked buckets.
                if (mapperSetScore != null && mapperSetScore != 0) {
                    MapperCombinationMatchStage mapperCombinationMatchStage = moduleScoreHolder.getMapperCombinationMatchStage();
                    Integer mapperCombTotalExplicitEntities = moduleScoreHolder.getTotalExplicitEntities();
                    // Collects DIRECT or STEMMED combinations whose explicit-entity count equals
                    // the query's; Objects.equals lets a null count on both sides match.
                    if ((mapperCombinationMatchStage.equals(MapperCombinationMatchStage.DIRECT) || mapperCombinationMatchStage.equals(MapperCombinationMatchStage.STEMMED)) && Objects.equals(mapperCombTotalExplicitEntities, totalExplicitEntities)) {
                        allEntitiesDirectlyMatchedEntitesCombinations.add(mapperCombination);
                    }
                    if (mapperSetScore != null) {
                        mapperCombination.setScore(mapperSetScore);
                        Map<MapperCombinationMatchStage, ArrayList<MapperCombination>> stageWiseMapperCombination;
                        if (rankedMapperCombinations.containsKey(mapperSetScore)) {
                            stageWiseMapperCombination = rankedMapperCombinations.get(mapperSetScore);

                        } else {
                            stageWiseMapperCombination = new HashMap<>();
                        }
                        // Within one score, combinations are split by match stage so the stages
                        // can be treated differently below.
                        ArrayList<MapperCombination> tempMapperCombinations = stageWiseMapperCombination.containsKey(mapperCombinationMatchStage) ? stageWiseMapperCombination.get(mapperCombinationMatchStage) : new ArrayList<>();
                        tempMapperCombinations.add(mapperCombination);
                        stageWiseMapperCombination.put(mapperCombinationMatchStage, tempMapperCombinations);
                        rankedMapperCombinations.put(mapperSetScore, stageWiseMapperCombination);
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occured while Ranking Mapper Combinations", e);
                // A combination whose scoring throws is skipped, and the loop keeps going with
                // the rest.
            }
        }

        // Sorts every bucket in place before any bucket is read, so order within a bucket comes
        // from the mapper comparator rather than from input order.
        reOrderCombinations(rankedMapperCombinations);
        ArrayList<MapperCombination> sortedMapperCombinations = new ArrayList<>();

        // Auto-suggest shortcut: any full direct or stemmed match wins. Those matches are returned
        // in input order, ignoring score order, maxNofCombinations and outputLimit, and this path
        // skips the timing calls at the end.
        if (autoSuggestFlow && allEntitiesDirectlyMatchedEntitesCombinations.size() > 0) {
            return allEntitiesDirectlyMatchedEntitesCombinations.toArray(new MapperCombination[allEntitiesDirectlyMatchedEntitesCombinations.size()]);
        }

        int noOfIterations = 0;
        Iterator it = rankedMapperCombinations.entrySet().iterator();
        boolean exactMatchAvailable = false;
        // The top score is handled on its own. If it holds DIRECT or STEMMED matches, they are
        // taken with DIRECT first, any PARTIAL list at that score is left out, and exact matching
        // is recorded for the lower scores. Otherwise only its PARTIAL list is taken.
        if (it.hasNext()) {
            Map.Entry<Double, Map<MapperCombinationMatchStage, ArrayList<MapperCombination>>> firstEntry = (Map.Entry<Double, Map<MapperCombinationMatchStage, ArrayList<MapperCombination>>>) it.next();
            if (firstEntry.getValue().containsKey(MapperCombinationMatchStage.DIRECT) || firstEntry.getValue().containsKey(MapperCombinationMatchStage.STEMMED)) {
                ArrayList<MapperCombination> directMatches = firstEntry.getValue().get(MapperCombinationMatchStage.DIRECT);
                if (directMatches != null) {
                    sortedMapperCombinations.addAll(directMatches);
                }
                ArrayList<MapperCombination> stemmedMatches = firstEntry.getValue().get(MapperCombinationMatchStage.STEMMED);
                if (stemmedMatches != null) {
                    sortedMapperCombinations.addAll(stemmedMatches);
                }
                exactMatchAvailable = true;
            } else if (firstEntry.getValue().containsKey(MapperCombinationMatchStage.PARTIAL)) {
                sortedMapperCombinations.addAll(firstEntry.getValue().get(MapperCombinationMatchStage.PARTIAL));
            }
        }
        // Remaining scores, highest first. Every break inside only leaves the stage loop, so after
        // any break the walk moves on to the next lower score.
        while (it.hasNext()) {
            Map.Entry<Double, Map<MapperCombinationMatchStage, ArrayList<MapperCombination>>> entry = (Map.Entry<Double, Map<MapperCombinationMatchStage, ArrayList<MapperCombination>>>) it.next();
            Map<MapperCombinationMatchStage, ArrayList<MapperCombination>> stageWiseMapperCombination = entry.getValue();
            for (Map.Entry<MapperCombinationMatchStage, ArrayList<MapperCombination>> entry1 : stageWiseMapperCombination.entrySet()) {
                ArrayList<MapperCombination> equalRankedCombintaionList = entry1.getValue();
                MapperCombinationMatchStage mapperMatchStage = entry1.getKey();
                // The entity count of the first collected combination is the reference. When a
                // bucket has fewer entities, the rest of that score's stages are skipped. Stage
                // order comes from a HashMap and is not defined, so which stages get skipped can
                // vary.
                if (!sortedMapperCombinations.isEmpty()) {
                    Integer prevSize = getNumberOfEntities(sortedMapperCombinations.get(0));
                    Integer curSize = getNumberOfEntities(equalRankedCombintaionList.get(0));
                    if (prevSize > curSize) {
                        break;
                    } else if (prevSize < curSize) {
                        // A lower score carrying more entities than the top result is only logged;
                        // its bucket is still considered.
                        LOGGER.log(Level.SEVERE, "Possibility of error in ranking engine. Combination with lesser thrashed entities are available, which failed to make it to the top");
                    }
                }
                // Counts stage buckets examined, not score levels.
                noOfIterations++;
                // Appending Exactmatch or lesser granular match
                if (mapperMatchStage.equals(MapperCombinationMatchStage.DIRECT) || mapperMatchStage.equals(MapperCombinationMatchStage.STEMMED)) {
                    sortedMapperCombinations.addAll(equalRankedCombintaionList);
                } else if (!exactMatchAvailable) {
                    sortedMapperCombinations.addAll(equalRankedCombintaionList);
                }
                Integer sortedMapperComboSize = sortedMapperCombinations.size();
                // In auto-suggest only the first bucket below the top score is considered, and the
                // result is cut to maxNofCombinations when it reaches that size.
                if (noOfIterations == 1 && autoSuggestFlow) {
                    if (maxNofCombinations != null && sortedMapperComboSize >= maxNofCombinations) {
                        sortedMapperCombinations = new ArrayList<>(sortedMapperCombinations.subList(0, maxNofCombinations));
                    }
                    break;
                }

                // Trimming keeps the first maxNofCombinations entries. Later buckets that append
                // are trimmed back again when their turn comes, so the final size never exceeds
                // the maximum.
                if (maxNofCombinations != null && sortedMapperComboSize >= maxNofCombinations) {
                    sortedMapperCombinations = new ArrayList<>(sortedMapperCombinations.subList(0, maxNofCombinations));
                    break;
                }
                else if (sortedMapperComboSize >= outputLimit) {
                    break;
                }
            }
        }
        // Timing is recorded only when the method reaches its normal end.
        Long endTime = System.currentTimeMillis();
        NLPTracer.endMethodAction("RankingEngine.getSortedMapperCombinations", new StringTrace(""), true, startTime, endTime, TimeNotation.MILLI_SECOND, true);
        NLPTracer.updateStats("RankingEngine.getSortedMapperCombinations", new LongStats(endTime - startTime, true));

        return sortedMapperCombinations.toArray(new MapperCombination[sortedMapperCombinations.size()]);
    }

    /**
     * Sorts by each combination's stored score, descending, with ties kept in input order. If any
     * score is null, the input array itself is returned unsorted.
     */
    @Deprecated
    public static MapperCombination[] getSortedMapperComb(MapperCombination[] mapperCombArr) {
        Map<Double, List<MapperCombination>> scoreVSMapperCombList = new TreeMap<Double, List<MapperCombination>>(Collections.reverseOrder());
        for (MapperCombination mapperComb : mapperCombArr) {
            Double score = mapperComb.getScore();
            if (score == null) {
                return mapperCombArr;
            }
            if (scoreVSMapperCombList.containsKey(score)) {
                scoreVSMapperCombList.get(score).add(mapperComb);
            } else {
                List<MapperCombination> tempComp = new ArrayList<MapperCombination>();
                tempComp.add(mapperComb);
                scoreVSMapperCombList.put(score, tempComp);
            }
        }
        List<MapperCombination> mapperCombinationList = new ArrayList<MapperCombination>();
        for (Iterator iterator = scoreVSMapperCombList.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<Double, List<MapperCombination>> entry = (Map.Entry<Double, List<MapperCombination>>) iterator.next();
            List<MapperCombination> value = entry.getValue();
            mapperCombinationList.addAll(value);
        }
        return mapperCombinationList.toArray(new MapperCombination[mapperCombinationList.size()]);
    }

    /**
     * The entity count is the length of the combination's entity info array.
     */
    private static Integer getNumberOfEntities(MapperCombination mapperCombination) {
        return mapperCombination.getEntityInfoArr().length;
    }

    /**
     * Orders ascending by usage-frequency rank. It casts the rank stored under
     * RankStage.UsageFrequency to UsageFrequencyRank, so every compared item must carry that type
     * at that stage.
     */
    private static final Comparator<MetaDataInfo> USAGE_COUNT_COMPARATOR = new Comparator<MetaDataInfo>() {
        @Override
        public int compare(MetaDataInfo cd1, MetaDataInfo cd2) {
            if (((UsageFrequencyRank) cd1.getRank(RankStage.UsageFrequency)).getRank() > ((UsageFrequencyRank) cd2.getRank(RankStage.UsageFrequency)).getRank()) {
                return 1;
            } else if (((UsageFrequencyRank) cd2.getRank(RankStage.UsageFrequency)).getRank() > ((UsageFrequencyRank) cd1.getRank(RankStage.UsageFrequency)).getRank()) {
                return -1;
            }
            return 0;
        }

    };

    /**
     * Sorts the caller's list in place using the ascending usage comparator.
     */
    @Deprecated
    public void rankMetaDataInformationByMetaDataScore(List<MetaDataInfo> columnDeatils) {

        Collections.sort(columnDeatils, USAGE_COUNT_COMPARATOR);

    }

    /**
     * Scores every column of every pair and lowers it by 0.02 times the sum of mean relation score
     * and tables involved. For example, 0.9 with mean 0.5 and 2 tables becomes 0.9 - 2.5 * 0.02 =
     * 0.85. The same column may appear under several pairs with different scores; the later dedupe
     * keeps its highest.
     */
    private static HashMap<Double, List<MetaDataInfo>> getScoreWiseMetaDataInformation(Pair<MapperCombination, MetaDataInfo[]>[] mapperCombinationSuggestionColumnsPairArr, String nerType, Long dbID, Long clusterId) {

        HashMap<Double, List<MetaDataInfo>> scoreColumnListMap = new HashMap();
        for (Pair<MapperCombination, MetaDataInfo[]> mapperCombinationSuggestionColumns : mapperCombinationSuggestionColumnsPairArr) {
            MetaDataInfo[] columnDetailsArr = mapperCombinationSuggestionColumns.getSecond();
            for (MetaDataInfo columnDetails : columnDetailsArr) {
                NLPRanker nlpRanker = NLPUtil.getNLPRankerImpl();
                // Scoring uses the passed clusterId, while the relational lookup below uses the
                // column's own cluster ID.
                Double score = nlpRanker.getASColumnDetailScore(columnDetails, nerType, dbID, clusterId);

                //Reducing score to put columns from less relation combination low
                RelationalInformation relationalInformation = DataModelAPI.getRelationalInformation(mapperCombinationSuggestionColumns.getFirst(), columnDetails, nerType, dbID, columnDetails.getClusterID());
                if (relationalInformation != null) {
                    score = score - ((relationalInformation.getMeanRelScore() + relationalInformation.getNumberOfTablesInvolved())) * 0.02;
                }
                // Buckets use exact Double equality, so scores differing only by rounding land in
                // separate lists.
                if (scoreColumnListMap.containsKey(score)) {
                    scoreColumnListMap.get(score).add(columnDetails);
                } else {
                    List<MetaDataInfo> holderList = new ArrayList();
                    holderList.add(columnDetails);
                    scoreColumnListMap.put(score, holderList);
                }
            }
        }
        return scoreColumnListMap;
    }

    /**
     * Same bucketing as the pair variant but with no relational penalty.
     */
    private static HashMap<Double, List<MetaDataInfo>> getScoreWiseMetaDataInformation(MetaDataInfo[] columnDetailsArr, String nerType, Long dbID, Long clusterId) {

        HashMap<Double, List<MetaDataInfo>> scoreColumnListMap = new HashMap();
        for (MetaDataInfo columnDetails : columnDetailsArr) {
            NLPRanker nlpRanker = NLPUtil.getNLPRankerImpl();
            Double score = nlpRanker.getASColumnDetailScore(columnDetails, nerType, dbID, clusterId);

            if (scoreColumnListMap.containsKey(score)) {
                scoreColumnListMap.get(score).add(columnDetails);
            } else {
                List<MetaDataInfo> holderList = new ArrayList();
                holderList.add(columnDetails);
                scoreColumnListMap.put(score, holderList);
            }
        }
        return scoreColumnListMap;
    }

    /**
     * Reads buckets from highest score down, keeping the first occurrence of each column ID and at
     * most maxColumns columns; null means no cap. Example with a cap of 2 and buckets 0.9 [A], 0.5
     * [A, C]: A is taken at 0.9, its repeat is skipped, then C, giving [A, C].
     */
    private static MetaDataInfo[] getRankedSuggestions(HashMap<Double, List<MetaDataInfo>> scoreColumnListMap, Integer maxColumns) {
        List<Double> scoreList = new ArrayList<>(scoreColumnListMap.keySet());
        Collections.sort(scoreList);
        Collections.reverse(scoreList);
        List<MetaDataInfo> finalList = new ArrayList<>();
        Set<Long> duplicateColumnIDList = new HashSet<>();
        int counter = 0;
        for (Double score : scoreList) {

            List<MetaDataInfo> colDetailsList = scoreColumnListMap.get(score);
            for (MetaDataInfo columnDetails : colDetailsList) {
                Long columnID = columnDetails.getColumnID();
                if (!duplicateColumnIDList.contains(columnID)) {
                    if (maxColumns != null) {
                        // The cap is checked only for new columns, and once hit no later column
                        // can be added, although the outer loop still runs.
                        if (counter >= maxColumns) {
                            break;
                        }
                    }
                    finalList.add(columnDetails);
                    duplicateColumnIDList.add(columnID);
                    counter++;
                }
            }
        }
        return finalList.toArray(new MetaDataInfo[finalList.size()]);
    }

    /**
     * Puts the existing filters first, each re-fetched from the data model in set iteration order
     * and dropped if not found. Then come ranked suggestions whose IDHolder is not already among
     * the filters. Any exception returns the input array unranked.
     */
    public static MetaDataInfo[] getRankedMetaDataInfoForASFilterSuggestions(Set<IDHolder> existingFilterIDHolders, MetaDataInfo[] metaDataInfoArr, Long dbID, Long clusterId) {
        try {
            // Ranked with no NER type and no column cap.
            MetaDataInfo[] rankedMetaDataInfoArr = getRankedSuggestions(metaDataInfoArr, null, null, dbID, clusterId);
            // When no filters exist yet, the ranked suggestions are returned as they are.
            if (existingFilterIDHolders.size() <= 0) {
                return rankedMetaDataInfoArr;
            }
            List<MetaDataInfo> refinedRankedMetaDataInfoList = new ArrayList<>();
            for (IDHolder idHolder : existingFilterIDHolders) {
                MetaDataInfo tempMetaDataInfo = DataModelAPI.getMetaCandidate(dbID, idHolder.getClusterID(), idHolder.getTableID(), idHolder.getColumnID());
                if (tempMetaDataInfo != null) {
                    refinedRankedMetaDataInfoList.add(tempMetaDataInfo);
                }
            }
            for (MetaDataInfo metaDataInfo : rankedMetaDataInfoArr) {
                IDHolder tempIDHolder = metaDataInfo.getIDHolder();
                if (!existingFilterIDHolders.contains(tempIDHolder)) {
                    refinedRankedMetaDataInfoList.add(metaDataInfo);
                }
            }
            return refinedRankedMetaDataInfoList.toArray(new MetaDataInfo[refinedRankedMetaDataInfoList.size()]);
        } catch (Exception e) {
            return metaDataInfoArr;
        }

    }

    /**
     * If scoring throws, the assignment never happens and the map stays empty, so an empty array
     * is returned rather than the input.
     */
    public static MetaDataInfo[] getRankedSuggestions(MetaDataInfo[] columnDetails, String nerType, Integer maxColumns, Long dbID, Long clusterId) {

        HashMap<Double, List<MetaDataInfo>> scoreColumnListMap = new HashMap();
        try {
            scoreColumnListMap = getScoreWiseMetaDataInformation(columnDetails, nerType, dbID, clusterId);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured", ex);
        }
        return getRankedSuggestions(scoreColumnListMap, maxColumns);
    }

    /**
     * Pair-based counterpart of the method above; a scoring failure likewise yields an empty
     * array.
     */
    public static MetaDataInfo[] getRankedSuggestions(Long dbID, Long clusterId, String nerType, Integer maxColumns, Pair<MapperCombination, MetaDataInfo[]>... mapperCombinationSuggestionColumnsPairArr) {

        HashMap<Double, List<MetaDataInfo>> scoreColumnListMap = new HashMap();
        try {
            scoreColumnListMap = getScoreWiseMetaDataInformation(mapperCombinationSuggestionColumnsPairArr, nerType, dbID, clusterId);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured", ex);
        }
        return getRankedSuggestions(scoreColumnListMap, maxColumns);
    }

    /**
     * Sorts each stage bucket in place with the mapper implementation's comparator, fetched once
     * per bucket; keys and buckets are left unchanged.
     */
    private static void reOrderCombinations(TreeMap<Double, Map<MapperCombinationMatchStage, ArrayList<MapperCombination>>> rankedMapperCombinations) {
        Iterator it = rankedMapperCombinations.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Double, Map<MapperCombinationMatchStage, ArrayList<MapperCombination>>> item = (Map.Entry<Double, Map<MapperCombinationMatchStage, ArrayList<MapperCombination>>>) it.next();
            Map<MapperCombinationMatchStage, ArrayList<MapperCombination>> stageWiseMapperCombination = item.getValue();
            Iterator it1 = stageWiseMapperCombination.entrySet().iterator();
            while (it1.hasNext()) {
                Map.Entry<MapperCombinationMatchStage, ArrayList<MapperCombination>> item1 = (Map.Entry<MapperCombinationMatchStage, ArrayList<MapperCombination>>) it1.next();
                ArrayList<MapperCombination> mapperCombinationArr = item1.getValue();

                Comparator mappComparator = NLPUtil.getNLPMapperImpl().getMapperCombinationComparator();
                Collections.sort(mapperCombinationArr, mappComparator);
            }
        }
    }

}

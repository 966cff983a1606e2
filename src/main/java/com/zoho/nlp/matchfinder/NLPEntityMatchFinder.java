/*
 * Finds database columns that match a token string and returns them deduplicated, optionally
 * limited to one match stage, and ordered by their data-model rank. getMatchingColumns optionally
 * preprocesses the text with TreeUtil, then delegates the search to a DBMetaMatchFinder built for
 * each call. Any exception from the search is logged and replaced with an empty MetaMatch. The
 * ranked matches then pass through stage filtering, per-column deduplication and a descending sort
 * before being set back on the result.
 */
package com.zoho.nlp.matchfinder;

import com.zoho.nlp.datamodel.meta.DBMetaInterface;
import com.zoho.nlp.datastructure.BidirectionalMap;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchFinder;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchFinderModel;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchStage;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaRank;
import com.zoho.nlp.matchfinder.dbmeta.MetaMatch;
import com.zoho.nlp.matchfinder.dbmeta.RankStage;
import com.zoho.nlp.treedatastructure.TreeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

import org.json.JSONException;

public class NLPEntityMatchFinder {

    private static final Logger LOGGER = Logger.getLogger(NLPEntityMatchFinder.class.getName());

 
    /**
     * canBePreProcessed must be non-null, as it is unboxed in the test below.
     */
    public static MetaMatch getMatchingColumns(String tokens, Boolean canBePreProcessed, String nerType, Set<ColumnType> restrictToColumnType, DBMetaMatchStage restrictToStage,
        DBMetaMatchFinderModel dbMetaMatchFinderModel, Set<Long> allowedClusters,
        DBMetaInterface dbMetaImpl, int editDistance, Long dbID, Long clusterId) throws JSONException {
        MetaMatch metaMatches = new MetaMatch();
        String processedKey = tokens;
        if (canBePreProcessed) {
            processedKey = TreeUtil.preProcessValue(tokens);
        }

        // If searchAndRank returns a MetaMatch whose ranked matches are null, the next lines throw.
        metaMatches = searchAndRank(processedKey, nerType, restrictToColumnType, dbMetaMatchFinderModel, allowedClusters, canBePreProcessed, dbMetaImpl, editDistance, dbID, clusterId);
        ColumnWrapper[] columnWrappers = metaMatches.getRankedMatches();
        columnWrappers = removeDuplicatesAndApplyFilters(columnWrappers, restrictToStage);
        columnWrappers = sortByDataModelRank(columnWrappers);
        metaMatches.setRankedMatches(columnWrappers);
        return metaMatches;
    }

    /**
     * Keeps one wrapper per column id. Between duplicates the one whose stage compares lower wins;
     * on equal stages the higher probability wins, and on equal probability the wrapper seen first
     * stays. Every wrapper must carry a DBMetaRank for RankStage.DataModel.
     */
    private static ColumnWrapper[] removeDuplicatesAndApplyFilters(ColumnWrapper[] columnWrappers, DBMetaMatchStage restrictToStage) {
        // Duplicate Check And Removal
        BidirectionalMap<Long, ColumnWrapper> biMap = new BidirectionalMap<>();
        for (ColumnWrapper columnWrapper : columnWrappers) {
            DBMetaRank dmRank1 = (DBMetaRank) columnWrapper.getRank(RankStage.DataModel);
            // Restricting to required stages
            if (restrictToStage == null || dmRank1.getMetaMatchStage().equals(restrictToStage)) {
                Long id = columnWrapper.getDBMetaIDHolder().getColumnID();
                ColumnWrapper duplicateColumnWrapper;

                if ((duplicateColumnWrapper = biMap.getVal(id)) != null) {
                    // Duplicate Present
                    DBMetaRank dmRank2 = (DBMetaRank) duplicateColumnWrapper.getRank(RankStage.DataModel);
                    int stageRank = dmRank1.getMetaMatchStage().compareTo(dmRank2.getMetaMatchStage());
                    ColumnWrapper bestColumnWrapper;
                    if (stageRank < 0) {
                        bestColumnWrapper = columnWrapper;
                    } else if (stageRank > 0) {
                        bestColumnWrapper = duplicateColumnWrapper;
                    } else {
                        Double prob1 = dmRank1.getProbability();
                        Double prob2 = dmRank2.getProbability();
                        // Strict greater-than keeps the wrapper already stored when both
                        // probabilities are equal.
                        bestColumnWrapper = prob1 > prob2 ? columnWrapper : duplicateColumnWrapper;
                    }
                    biMap.put(id, bestColumnWrapper);
                } else {
                    biMap.put(id, columnWrapper);
                }
            }
        }
        return biMap.getValSet().toArray(new ColumnWrapper[biMap.size()]);
    }

    /**
     * Returns the tokens that lie outside the given spans, treating each span as half-open [start,
     * end) and assuming spans in ascending order. Example: tokens [show, sales, in, march] with
     * one span [1, 2) give [show, in, march]. When every token is covered, the original array
     * comes back instead of an empty one.
     */
    private static String[] getTokensToBeSearched(String[] tokens, Span[] spanArr) {
        List<String> tokenList = new ArrayList<>();
        Integer prevSpanEnd = 0;
        Integer tokenLength = tokens.length;
        for (Span span : spanArr) {
            Integer curSpanStart = span.getStart();
            for (int i = prevSpanEnd; i < curSpanStart; i++) {
                tokenList.add(tokens[i]);
            }
            prevSpanEnd = span.getEnd();
        }
        for (int i = prevSpanEnd; i < tokenLength; i++) {
            tokenList.add(tokens[i]);
        }
        if (tokenList.isEmpty()) {
            return tokens;
        }
        return tokenList.toArray(new String[tokenList.size()]);
    }

    /**
     * Never throws: any failure is logged and an empty MetaMatch comes back, so the caller still
     * gets a result.
     */
    private static MetaMatch searchAndRank(String entity, String nerType, Set<ColumnType> restrictToTypes, DBMetaMatchFinderModel dbMetaMatchFinderModel, Set<Long> allowedClusters, Boolean canBePreProcessed, DBMetaInterface dbMetaImpl, int editDistance, Long dbID, Long clusterId) {
        MetaMatch metaMatches = new MetaMatch();
        try {
            metaMatches = searchAndRankUsingTrie(entity, nerType, restrictToTypes, dbMetaMatchFinderModel, allowedClusters, canBePreProcessed, dbMetaImpl, editDistance, dbID, clusterId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while finding matches for " + entity, e);
        }
        return metaMatches;
    }

    private static MetaMatch searchAndRankUsingTrie(String entity, String nerType, Set<ColumnType> restrictToTypes, DBMetaMatchFinderModel dbMetaMatchFinderModel, Set<Long> allowedClusters, Boolean canBePreProcessed, DBMetaInterface dbMetaImpl, int editDistance, Long dbID, Long clusterId) throws InterruptedException, JSONException, Exception {
        // A new finder is made for every search, bound to the given model, metadata source,
        // database and cluster.
        DBMetaMatchFinder dbMetaMatchFinder = new DBMetaMatchFinder(dbMetaMatchFinderModel, dbMetaImpl, dbID, clusterId);

        MetaMatch metaMatches = null;

        try {
            metaMatches = dbMetaMatchFinder.getMatches(entity, nerType, restrictToTypes, allowedClusters, canBePreProcessed, editDistance);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Some exception while search and ranking the columns using Trie", ex);
        }
        // Turns a null result or a logged failure into an empty MetaMatch.
        return metaMatches != null ? metaMatches : new MetaMatch();
    }

    private static ColumnWrapper[] sortByDataModelRank(ColumnWrapper[] columnWrappers) {
        // Arrays.asList is backed by the input array, so the sort also reorders columnWrappers
        // itself.
        List<ColumnWrapper> columnWrapperList = Arrays.asList(columnWrappers);
        if(columnWrapperList != null)
        {
            try 
            {
                Collections.sort(columnWrapperList, new Comparator<ColumnWrapper>() {
                @Override
                public int compare(ColumnWrapper column1, ColumnWrapper column2) {
                    // Example: ranks 0.4 and 0.9 make the first comparison true and return 1,
                    // placing 0.9 before 0.4.
                    if (column1.getDoubleValueOfDataModelRank() < column2.getDoubleValueOfDataModelRank()) {
                        // Bigger value should come first since the ranking should be largest to smallest
                        return 1;
                    } else if (Objects.equals(column1.getDoubleValueOfDataModelRank(), column2.getDoubleValueOfDataModelRank())) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
            });
            } catch (Exception e) {
                // A comparator failure is logged at INFO and the list is returned in whatever
                // order the sort left.
                Logger.getLogger(NLPEntityMatchFinder.class.getName()).log(Level.INFO, "NLPEntityMatchFinder : Error with comparator{0}",  e);
            }
            
            return columnWrapperList.toArray(new ColumnWrapper[columnWrapperList.size()]);
        }
        return columnWrappers;
    }
}

/*
 * Matches a user phrase against database column values indexed in a token tree, and turns the hits
 * into ranked DBDataMatch results or prefix suggestions. The main path, getMatchedData2, first
 * preprocesses the phrase. It then looks up each token, original and stemmed, through a per-thread
 * cache or the tree, and folds the leaf hits into per-item match details. Those details are split
 * into fully and partially matched spans, each hit is resolved to its stored value through
 * getDistinctData, and only the best-ranked match per data item is kept. getDataThatStartWith
 * instead counts query-token hits per data item to suggest values that begin with the query, and
 * the private getMatchedData with getDataMatches scores hits straight from occurrence counts.
 */
package com.zoho.nlp.matchfinder.dbdata;

import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.datamodel.data.DBDataInterface;
import com.zoho.nlp.matchfinder.AbstractMisc;
import com.zoho.nlp.matchfinder.DictInfo;
import com.zoho.nlp.matchfinder.MatchCategory;
import com.zoho.nlp.matchfinder.MatchDetails;
import com.zoho.nlp.matchfinder.MatchFinderUtil;
import com.zoho.nlp.matchfinder.MatchType;
import com.zoho.nlp.matchfinder.QueryCategory;
import com.zoho.nlp.matchfinder.TreeMatcher;
import com.zoho.nlp.matchfinder.idholder.dbdata.AbstractDBDataIDHolder;
import com.zoho.nlp.matchfinder.idholder.dbdata.DBDataIDHolder;
import com.zoho.nlp.matchfinder.idholder.dbdata.DBDataRank;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.threadlocal.NLPThreadLocal;
import com.zoho.nlp.treedatastructure.AbstractIDHolder;
import com.zoho.nlp.treedatastructure.Leaf;
import com.zoho.nlp.treedatastructure.TreeInterface;
import com.zoho.nlp.treedatastructure.TreeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

import org.json.JSONException;

/**
 * Builds on TreeMatcher, whose getIndexWiseMetaInfoForStartsWith supplies the per-token leaf sets
 * used by the prefix-suggestion path.
 */
public class DBDataMatcher extends TreeMatcher {

    private static final Logger LOGGER = Logger.getLogger(DBDataMatcher.class.getName());

    /**
     * Returns, per column, the stored values that begin with the query. Each query token position
     * contributes its leaves, and every leaf adds one to its data item's count. Only items whose
     * count equals the number of query tokens reach getDataVSMetaDataInfo. For example, "new yo"
     * has two tokens, so a data item must be hit from both positions to qualify.
     */
    public Map<IDHolder, Set<String>> getDataThatStartWith(String query, DBDataMatchFinderModel dbDataMatchFinderModel, Set<IDHolder> allowedIDHolders, DBDataInterface dbDataImpl, Long dbID) throws Exception {
        Map<Integer, Set<Leaf>> indexVSMetaInfoSet = getIndexWiseMetaInfoForStartsWith(query, dbDataMatchFinderModel.getTree(), dbID);
        Iterator iterator = indexVSMetaInfoSet.entrySet().iterator();
        Map<DBDataIDHolder, Integer> dataIDHolderVSCount = new HashMap<>();
        // The lowercased query, and not the preprocessed one, is what candidate values are
        // prefix-tested against later. The preprocessed form is used only here to count tokens.
        String lowerCasedQuery = MatchFinderUtil.getLowerCasedValue(query);
        String preProcessedQuery = TreeUtil.preProcessValue(lowerCasedQuery);
        String[] preProcessedEntityTokens = MatchFinderUtil.splitByWhiteSpace(preProcessedQuery);
        int queryTokensCount = preProcessedEntityTokens.length;
        // Entries are visited in the map's iteration order, but the counts they build do not
        // depend on that order.
        while (iterator.hasNext()) {
            Map.Entry<Integer, Set<Leaf>> entry = (Map.Entry<Integer, Set<Leaf>>) iterator.next();
            Integer key = entry.getKey();
            Set<Leaf> aggregateMetaInfoSet = entry.getValue();
            updateIDHolderVSData(aggregateMetaInfoSet, dataIDHolderVSCount, allowedIDHolders);
        }
        // Pass queryTokensCount so that only data items hit by every query token are resolved to
        // values.
        return getDataVSMetaDataInfo(dataIDHolderVSCount, queryTokensCount, lowerCasedQuery, preProcessedQuery, dbDataImpl, dbID);
    }

    /**
     * Fills an insertion-ordered map holding at most one best-ranked match per data item, then
     * filters and groups it. An empty tree, or no hits, yields a holder with an empty map and an
     * empty array. canBePreProcessed is unboxed, so it must be non-null.
     */
    public DBDataMatchHolder getMatchedData2(String entity, DBDataMatchFinderModel dbDataMatchFinderModel, DBDataInterface dbDataImpl, Boolean canBePreProcessed, Set<DBDataMatchStage> allowedDataMatchStages, Set<IDHolder> allowedIDHolders, int editDistanceFuzzyMatch, Long dbID) throws InterruptedException, JSONException, Exception {
        Map<AbstractIDHolder, DBDataMatchDetails> idHolderVSMetaDataInfo = new LinkedHashMap<AbstractIDHolder, DBDataMatchDetails>();
        Long startTime = System.currentTimeMillis();

        String preProcessedString = entity;
        // When preprocessing is skipped, the caller must pass an entity that is already in the
        // tree's preprocessed form, because tokens are searched as given.
        if (canBePreProcessed) {
            preProcessedString = TreeUtil.preProcessValue(entity);
        }
        DBDataMatch[] dataMatchArr = new DBDataMatch[0];
        updateIDHolderVSDBDataMatchDetails(preProcessedString, dbDataMatchFinderModel, dbDataImpl, allowedIDHolders, idHolderVSMetaDataInfo, editDistanceFuzzyMatch, dbID);
        return getRestrictedDBDataMatches(idHolderVSMetaDataInfo, allowedIDHolders);
    }

    /**
     * Groups the kept matches by their sub-stage and also returns them as one flat array in the
     * map's insertion order. A null or empty allowedIDHolders disables column filtering here. Keys
     * that are not DBDataIDHolder are dropped.
     */
    private DBDataMatchHolder getRestrictedDBDataMatches(Map<AbstractIDHolder, DBDataMatchDetails> idHolderVSMetaDataInfo, Set<IDHolder> allowedIDHolders) {
        Map<DBDataMatchSubStage, List<DBDataMatch>> dbDataMatchSubStageVSDBMatchList = new HashMap<>();
        List<DBDataMatch> dbDataMatchList = new ArrayList<>();
        try {
            for (Map.Entry<AbstractIDHolder, DBDataMatchDetails> entry : idHolderVSMetaDataInfo.entrySet()) {
                AbstractIDHolder abstractIDHolder = entry.getKey();
                DBDataMatchDetails dbDataMatchDetails = entry.getValue();
                DBDataMatch dbDataMatch = dbDataMatchDetails.getDBDataMatch();
                DBDataMatchSubStage dbDataMatchSubStage = dbDataMatchDetails.getDBDataMatchStage();
                if (abstractIDHolder != null && abstractIDHolder instanceof DBDataIDHolder) {
                    DBDataIDHolder dbDataIDHolder = (DBDataIDHolder) abstractIDHolder;
                    IDHolder idHolder = dbDataIDHolder.getIDHolder();
                    // An empty set means "no restriction" in this method. In
                    // getDeDuplicatedMetaInfoArr and updateIDHolderVSData, by contrast, an empty
                    // set excludes every column.
                    if (allowedIDHolders != null && !allowedIDHolders.isEmpty()) {
                        if (!allowedIDHolders.contains(idHolder)) {
                            continue;
                        }
                    }
                    // Lazily creates one list per sub-stage, so each list keeps the order in which
                    // matches were met.
                    if (dbDataMatchSubStageVSDBMatchList.containsKey(dbDataMatchSubStage)) {
                        dbDataMatchSubStageVSDBMatchList.get(dbDataMatchSubStage).add(dbDataMatch);
                    } else {
                        List<DBDataMatch> tempDBataMatchList = new ArrayList<>();
                        tempDBataMatchList.add(dbDataMatch);
                        dbDataMatchSubStageVSDBMatchList.put(dbDataMatchSubStage, tempDBataMatchList);
                    }
                    dbDataMatchList.add(dbDataMatch);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while getting the data matches", e);
        }
         return new DBDataMatchHolder(dbDataMatchSubStageVSDBMatchList, dbDataMatchList.toArray(new DBDataMatch[dbDataMatchList.size()]));
    }

    /**
     * Runs the token search, span building and value resolution for one preprocessed phrase,
     * writing into idHolderVSMetaDataInfo. If the model has no tree, the map is left untouched.
     */
    private void updateIDHolderVSDBDataMatchDetails(String preProcessedEntity, DBDataMatchFinderModel dbDataMatchFinderModel, DBDataInterface dbDataImpl, Set<IDHolder> allowedIDHolders,
            Map<AbstractIDHolder, DBDataMatchDetails> idHolderVSMetaDataInfo, int editDistanceFuzzyMatch, Long dbID) {
        Map<String, Map<AbstractIDHolder, Map<MatchCategory, MatchDetails>>> dataVSIDHolderIndexMatchDetailsMap = new HashMap<>();
        TreeInterface tree = dbDataMatchFinderModel.getTree();
        if (tree != null) {
            String[] preProcessedEntityTokens = MatchFinderUtil.splitByWhiteSpace(preProcessedEntity);
            // Stemmed tokens are matched position by position with the whitespace tokens.
            // updateDataMatches tolerates a shorter stemmed array.
            String[] stemmedEntityTokens = MatchFinderUtil.getStemmedTokens(preProcessedEntity);
            Map<AbstractIDHolder, Map<MatchCategory, MatchDetails>> dataIDHolderVSMatchDetailsMap = new LinkedHashMap<>();
            // Filled by TreeUtil.getMatchDetails during the token loop, and read again when spans
            // are built, so the same map instance must reach both calls.
            Map<AbstractIDHolder, Map<String, LinkedHashSet<Byte>>> idHolderVSTokenPositions = new HashMap<>(); // stores how the token was matched with data for each data

            updateDataMatches(preProcessedEntityTokens, stemmedEntityTokens, dataIDHolderVSMatchDetailsMap, allowedIDHolders, dbDataImpl, tree, Boolean.TRUE, idHolderVSTokenPositions, editDistanceFuzzyMatch, dbID);
            // The map holds a single entry keyed by the whole phrase, so the loop below runs once
            // for it.
            dataVSIDHolderIndexMatchDetailsMap.put(preProcessedEntity, dataIDHolderVSMatchDetailsMap);

            Map<Span, Set<DictInfo>> spanVSAllTokensMatchedDataIDS = new HashMap<>();
            Map<Span, Set<DictInfo>> spanVSPartialTokensMatchedDataIDS = new HashMap<>();
            Iterator dataIterator = dataVSIDHolderIndexMatchDetailsMap.entrySet().iterator();
            while (dataIterator.hasNext()) {
                Map.Entry<String, Map<AbstractIDHolder, Map<MatchCategory, MatchDetails>>> entry = (Map.Entry<String, Map<AbstractIDHolder, Map<MatchCategory, MatchDetails>>>) dataIterator.next();
                String preProcessedSplitColName = entry.getKey();
                Map<AbstractIDHolder, Map<MatchCategory, MatchDetails>> tempColIDOccurencesMap = entry.getValue();
                String[] preProcessedSplitColTokens = MatchFinderUtil.splitByWhiteSpace(preProcessedSplitColName);
                // This token count of the phrase is what span building measures full and partial
                // matches against.
                int tempEntityTokensCount = preProcessedSplitColTokens.length;
                AbstractMisc dbMetaMiscImpl = new DBDataMiscImpl();
                TreeUtil.updateProbableDictEntries(tempColIDOccurencesMap, spanVSAllTokensMatchedDataIDS, spanVSPartialTokensMatchedDataIDS, dbDataImpl, tempEntityTokensCount, dbMetaMiscImpl, idHolderVSTokenPositions, preProcessedSplitColName, dbID);
            }
            // Spans that matched all tokens are resolved before partially matched spans. Because
            // updateMetaMatches replaces an entry only on a strictly higher rank, a tie keeps the
            // earlier, all-tokens result.
            updateDBDataMatches(spanVSAllTokensMatchedDataIDS, spanVSPartialTokensMatchedDataIDS, 0, idHolderVSMetaDataInfo, dbDataImpl, dbID);
        }
    }

    /**
     * Converts span hits into DBDataMatch entries. For hits from the all-tokens spans, a match is
     * exact only when the user phrase token count, the number of phrase tokens that hit the item,
     * and the item's own token count are all equal. For example, the phrase "new york" against
     * "New York" gives 2, 2 and 2, so the match is exact. Against "New York City" the item has 3
     * tokens, so the match is ranked as partial.
     */
    private void updateDBDataMatches(Map<Span, Set<DictInfo>> spanVSAllTokensMatchedDataIDS, Map<Span, Set<DictInfo>> spanVSPartialTokensMatchedDataIDS, int phraseStartIndex, Map<AbstractIDHolder, DBDataMatchDetails> idHolderVSMetaDataInfo, DBDataInterface dbDataImpl, Long dbID) {
        for (Map.Entry<Span, Set<DictInfo>> entry : spanVSAllTokensMatchedDataIDS.entrySet()) {
            Set<DictInfo> dictMetaSet = entry.getValue();
            Span matchSpan = entry.getKey();
            for (DictInfo dataDictMeta : dictMetaSet) {
                int phraseTokensCount = dataDictMeta.getUserPhraseTokensCount();
                int enteredTokensMatchCount = dataDictMeta.getMatchDetails().getOccurenceCount();
                int metaTokensCount = dataDictMeta.getMatchDetails().getActualTokensCount();
                String query = dataDictMeta.getQuery();
                AbstractIDHolder abstractIDHolder = dataDictMeta.getIDHolder();
                if (abstractIDHolder != null) {
                    if (abstractIDHolder instanceof DBDataIDHolder) {
                        DBDataIDHolder dbDataIDHolder = (DBDataIDHolder) abstractIDHolder;
                        // The value is read from the distinct-value array of the holder's cluster,
                        // table and column. The holder's data index addresses that array.
                        String[] distinctData = dbDataImpl.getDistinctData(dbID, dbDataIDHolder.getClusterID(), dbDataIDHolder.getTableID(), dbDataIDHolder.getColumnID());
                        if (distinctData != null) {
                            int targetDataIndex = dbDataIDHolder.getDataIndex();
                            // Only the upper bound of the index is checked here. A null array or a
                            // higher index silently drops the hit.
                            if (targetDataIndex < distinctData.length) {
                                String targetData = distinctData[targetDataIndex];
                                if (enteredTokensMatchCount == phraseTokensCount && metaTokensCount == phraseTokensCount) {
                                    updateExactDataMatches(targetData, abstractIDHolder, DBDataUtil.getDirectlyMatchedDataStageRank(dataDictMeta.getMatchDetails(), phraseTokensCount), matchSpan, query, idHolderVSMetaDataInfo);
                                } else {
                                    // The partial rank is computed from the item's own token
                                    // count, not from the phrase length.
                                    updatePartialDataMatches(targetData, abstractIDHolder, DBDataUtil.getPartialMatchedDataStageRank(dataDictMeta.getMatchDetails(), metaTokensCount), matchSpan, query, idHolderVSMetaDataInfo);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Every hit from a partially matched span is ranked as partial, whatever its counts.
        for (Map.Entry<Span, Set<DictInfo>> entry : spanVSPartialTokensMatchedDataIDS.entrySet()) {
            Set<DictInfo> dictMetaSet = entry.getValue();
            Span matchSpan = entry.getKey();
            for (DictInfo dataDictMeta : dictMetaSet) {
                int metaTokensCount = dataDictMeta.getMatchDetails().getActualTokensCount();
                String query = dataDictMeta.getQuery();
                AbstractIDHolder abstractIDHolder = dataDictMeta.getIDHolder();
                if (abstractIDHolder != null) {
                    if (abstractIDHolder instanceof DBDataIDHolder) {
                        DBDataIDHolder dbDataIDHolder = (DBDataIDHolder) abstractIDHolder;
                        String[] distinctData = dbDataImpl.getDistinctData(dbID, dbDataIDHolder.getClusterID(), dbDataIDHolder.getTableID(), dbDataIDHolder.getColumnID());
                        if (distinctData != null) {
                            int targetDataIndex = dbDataIDHolder.getDataIndex();
                            if (targetDataIndex < distinctData.length) {
                                String targetData = distinctData[targetDataIndex];
                                updatePartialDataMatches(targetData, abstractIDHolder, DBDataUtil.getPartialMatchedDataStageRank(dataDictMeta.getMatchDetails(), metaTokensCount), matchSpan, query, idHolderVSMetaDataInfo);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Wraps an exact hit as DATA_ACTUAL_DIRECT. The 1.0 probability is a starting value that
     * updateMetaMatches overwrites with the rank.
     */
    private void updateExactDataMatches(String targetData, AbstractIDHolder abstractIDHolder, Pair<DBDataMatchSubStage, DBDataMatchRank> dbDataMatchSubStageVSDBDataMatchRankMap, Span matchSpan, String query, Map<AbstractIDHolder, DBDataMatchDetails> idHolderVSMetaDataInfo) {
        if (abstractIDHolder != null) {
            if (abstractIDHolder instanceof DBDataIDHolder) {
                DBDataIDHolder dbDataIDHolder = (DBDataIDHolder) abstractIDHolder;
                DBDataMatch dbDataMatch = new DBDataMatch(targetData, dbDataIDHolder.getIDHolder(), DBDataMatchStage.DATA_ACTUAL_DIRECT, 1.0 ,  matchSpan);
                updateMetaMatches(abstractIDHolder, dbDataMatchSubStageVSDBDataMatchRankMap, dbDataMatch, matchSpan, query, idHolderVSMetaDataInfo);
            }
        }
    }

    /**
     * Same as updateExactDataMatches but tagged DATA_ACTUAL_PARTIAL. The probability is again
     * replaced by the rank in updateMetaMatches.
     */
    private void updatePartialDataMatches(String targetData, AbstractIDHolder abstractIDHolder, Pair<DBDataMatchSubStage, DBDataMatchRank> dbDataMatchSubStageVSDBDataMatchRankMap, Span matchSpan, String query, Map<AbstractIDHolder, DBDataMatchDetails> idHolderVSMetaDataInfo) {
        if (abstractIDHolder != null) {
            if (abstractIDHolder instanceof DBDataIDHolder) {
                DBDataIDHolder dbDataIDHolder = (DBDataIDHolder) abstractIDHolder;
                DBDataMatch dbDataMatch = new DBDataMatch(targetData, dbDataIDHolder.getIDHolder(), DBDataMatchStage.DATA_ACTUAL_PARTIAL,1.0, matchSpan);
                updateMetaMatches(abstractIDHolder, dbDataMatchSubStageVSDBDataMatchRankMap, dbDataMatch, matchSpan, query, idHolderVSMetaDataInfo);
            }
        }
    }

    /**
     * Keeps one entry per data item: the first one seen, or a later one with a strictly higher
     * rank. Whichever is stored gets its probability set to its rank. For example, an existing
     * rank of 3 followed by a new rank of 5 replaces the entry and sets its probability to 5,
     * while a new rank of 3 is ignored.
     */
    private void updateMetaMatches(AbstractIDHolder abstractIDHolder, Pair<DBDataMatchSubStage, DBDataMatchRank> dataMatchStageRankMap, DBDataMatch dbDataMatch, Span matchSpan, String query, Map<AbstractIDHolder, DBDataMatchDetails> idHolderVSMetaDataInfo) {
        try {
            DBDataMatchDetails newMetaMatchDetails = getDataMatchSubStageVSDataModeRank(dataMatchStageRankMap, dbDataMatch, matchSpan, query);
            if (idHolderVSMetaDataInfo.containsKey(abstractIDHolder)) {
                DBDataMatchDetails existingMetaMatchDetails = idHolderVSMetaDataInfo.get(abstractIDHolder);
                DBDataRank newDBDataRank = newMetaMatchDetails.getDBDataRank();
                DBDataRank  exisitingDBDataRank = existingMetaMatchDetails.getDBDataRank();
                if (newDBDataRank.getRank() > exisitingDBDataRank.getRank()) {
                    newMetaMatchDetails.getDBDataMatch().setProbability(newDBDataRank.getRank());
                    idHolderVSMetaDataInfo.put(abstractIDHolder, newMetaMatchDetails);
                }
            } else {
                newMetaMatchDetails.getDBDataMatch().setProbability(newMetaMatchDetails.getDBDataRank().getRank());
                idHolderVSMetaDataInfo.put(abstractIDHolder, newMetaMatchDetails);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while updating the rank", e);
        }
    }

    /**
     * The pair's first element becomes the sub-stage used for grouping. The second supplies both
     * the stage and the numeric rank copied into a new DBDataRank.
     */
    private DBDataMatchDetails getDataMatchSubStageVSDataModeRank(Pair<DBDataMatchSubStage, DBDataMatchRank> dataMatchStageDateModelRankPair, DBDataMatch dbDataMatch, Span span , String query) {
        DBDataMatchRank dataMatchRank = dataMatchStageDateModelRankPair.getSecond();
        DBDataRank dbDataRank = new DBDataRank(dataMatchRank.getDBDataMatchStage(), dataMatchRank.getRank());
        return new DBDataMatchDetails(dataMatchStageDateModelRankPair.getFirst(), dbDataMatch, dbDataRank, span,query);
    }

    /**
     * The prefix keeps this matcher's per-token cache entries apart from other attributes stored
     * on the same thread-local.
     */
    private String getMetaMatchKey(String preProcessedEntityToken) {
        return "trieDBDataMatcher " + preProcessedEntityToken;
    }

    /**
     * For each phrase token, gathers tree leaves for its original form, category ACTUAL, and for
     * its stemmed form, category STEMMED. It turns them into MatchDetails and records them against
     * token position i in dataIDHolderVSMatchDetailsMap.
     */
    private void updateDataMatches(String[] preProcessedEntityTokens, String[] stemmedEntityTokens, Map<AbstractIDHolder, Map<MatchCategory, MatchDetails>> dataIDHolderVSMatchDetailsMap, Set<IDHolder> allowedIDHolders, DBDataInterface dbDataImpl, TreeInterface tree, Boolean usePartialMatches, Map<AbstractIDHolder, Map<String, LinkedHashSet<Byte>>> idHolderVSTokenPositions, int editDistanceFuzzyMatch, Long dbID) {
        for (int i = 0; i < preProcessedEntityTokens.length; i++) {
            String preProcessedEntityToken = preProcessedEntityTokens[i];
            String stemmedEntityToken = null;
            // A missing stemmed token at this position leaves the stemmed search out. A stem is
            // still computed below for getMatchDetails.
            if (i < stemmedEntityTokens.length) {
                stemmedEntityToken = stemmedEntityTokens[i];
            }
            String preProcessedEntityTokeMetaMatchKey = getMetaMatchKey(preProcessedEntityToken);
            String stemmedEntityTokeMetaMatchKey = null;
            if (stemmedEntityToken != null) {
                stemmedEntityTokeMetaMatchKey = getMetaMatchKey(stemmedEntityToken);
            }
            Map<MatchType, Set<Leaf>> matchTypeVSDataInfoSetForOrgToken = null;
            Map<MatchType, Set<Leaf>> matchTypeVSDataInfoSetForStemmedToken = null;
            try {
                // The thread-local is only read here. A miss falls back to searching the tree, and
                // the result is not written back by this method.
                Object preProcessedTokenMetaMatches = NLPThreadLocal.getAttribute(preProcessedEntityTokeMetaMatchKey);
                if(preProcessedTokenMetaMatches != null) {
                    matchTypeVSDataInfoSetForOrgToken = (Map<MatchType, Set<Leaf>>) preProcessedTokenMetaMatches;
                }
                
                if(stemmedEntityTokeMetaMatchKey != null) {
                    Object stemmedTokenMetaMatches = NLPThreadLocal.getAttribute(stemmedEntityTokeMetaMatchKey);
                    if(stemmedTokenMetaMatches != null) {
                        matchTypeVSDataInfoSetForStemmedToken = (Map<MatchType, Set<Leaf>>) stemmedTokenMetaMatches;
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occured while reading the meta matches from request object", e);
            }
            
            if(matchTypeVSDataInfoSetForOrgToken == null) {
                matchTypeVSDataInfoSetForOrgToken = tree.search(preProcessedEntityToken);
            }
            
            if(matchTypeVSDataInfoSetForStemmedToken == null && stemmedEntityToken != null) {
                matchTypeVSDataInfoSetForStemmedToken = tree.search(stemmedEntityToken);
                // Only results from a fresh tree search pass through this conversion. A cached
                // stemmed entry is used as it was stored.
                matchTypeVSDataInfoSetForStemmedToken = DBDataUtil.convertToStemmedMatchCategory(matchTypeVSDataInfoSetForStemmedToken);
            }
            Map<QueryCategory, Set<Leaf>> queryCategoryVSTrieLeafSet = new LinkedHashMap<>();
            // Starts-with and fuzzy fallback are enabled for the original token but passed as
            // FALSE for the stemmed one, so the STEMMED category only ever receives exact leaves.
            updateTrieLeaves(matchTypeVSDataInfoSetForOrgToken, queryCategoryVSTrieLeafSet, QueryCategory.ACTUAL, preProcessedEntityToken, dbDataImpl, usePartialMatches, Boolean.TRUE, editDistanceFuzzyMatch, dbID);
            if (stemmedEntityToken != null) {
                updateTrieLeaves(matchTypeVSDataInfoSetForStemmedToken, queryCategoryVSTrieLeafSet, QueryCategory.STEMMED, stemmedEntityToken, dbDataImpl, usePartialMatches, Boolean.FALSE, editDistanceFuzzyMatch, dbID);
            }
            if (stemmedEntityToken == null) {
                stemmedEntityToken = TreeUtil.getStemmedValue(preProcessedEntityToken);
            }
            Set<MatchDetails> matchDetails = TreeUtil.getMatchDetails(stemmedEntityToken, queryCategoryVSTrieLeafSet, idHolderVSTokenPositions);
            // The token index i ties these details to their phrase position, which span building
            // relies on.
            DBDataUtil.updateDataOccurencesMap(matchDetails.toArray(new MatchDetails[matchDetails.size()]), null, dataIDHolderVSMatchDetailsMap, i);
        }
    }

    /**
     * Puts the leaf set for one query category into the map. Exact leaves are always used. Only
     * when there are none, and both flags are on, it adds starts-with leaves plus partial leaves
     * that pass the fuzzy edit-distance check. The entry is stored even when empty.
     * matchTypeVSTrieLeaves must be non-null.
     */
    private void updateTrieLeaves(Map<MatchType, Set<Leaf>> matchTypeVSTrieLeaves, Map<QueryCategory, Set<Leaf>> queryCategoryVSTrieLeavesMap, QueryCategory queryCategory, String token, DBDataInterface trieDataImpl, Boolean usePartialMatches, Boolean useStartsWith, int editDistanceFuzzyMatch, Long dbID) {
        Set<Leaf> trieLeafSet = new LinkedHashSet<>();
        if (matchTypeVSTrieLeaves.containsKey(MatchType.EXACT)) {
            trieLeafSet.addAll(matchTypeVSTrieLeaves.get(MatchType.EXACT));
        }

        if (usePartialMatches && trieLeafSet.isEmpty() && useStartsWith) {
            if (matchTypeVSTrieLeaves.containsKey(MatchType.STARTS_WITH)) {
                trieLeafSet.addAll(matchTypeVSTrieLeaves.get(MatchType.STARTS_WITH));
            }
            if (matchTypeVSTrieLeaves.containsKey(MatchType.PARTIAL)) {
                Set<Leaf> probableTypoCandidates = matchTypeVSTrieLeaves.get(MatchType.PARTIAL);
                // Partial leaves are only candidates. Only those within editDistanceFuzzyMatch of
                // the token, as judged by TreeUtil.getFuzzyMatchedDBDataInfo, are kept.
                Set<Leaf> typoCandidates = TreeUtil.getFuzzyMatchedDBDataInfo(probableTypoCandidates, token, Boolean.FALSE, trieDataImpl, editDistanceFuzzyMatch, dbID);
                if (typoCandidates.size() > 0) {
                    trieLeafSet.addAll(typoCandidates);
                }
            }
        }
        queryCategoryVSTrieLeavesMap.put(queryCategory, trieLeafSet);
    }

    /**
     * Returns the flat, insertion-ordered array from getMatchedData2 and drops the per-sub-stage
     * grouping.
     */
    public DBDataMatch[] getMatchedData(String entity, DBDataMatchFinderModel dbDataMatchFinderModel, DBDataInterface dbDataImpl, Boolean canBePreProcessed, Set<DBDataMatchStage> allowedDataMatchStages, Set<IDHolder> allowedIDHolders, DBDataInterface trieDataImpl, int editDistanceFuzzyMatch, Long dbID) throws InterruptedException, JSONException, Exception {
        DBDataMatchHolder dbDataMatchHolder = getMatchedData2(entity, dbDataMatchFinderModel, dbDataImpl, canBePreProcessed, allowedDataMatchStages, allowedIDHolders, editDistanceFuzzyMatch, dbID);
        return dbDataMatchHolder.getDataMatches();
    }

    /**
     * Builds, for each token position, a deduplicated array of leaves and scores them through
     * getDataMatches. It takes exact leaves from both the original and the stemmed token. Only if
     * neither has any does it fall back to fuzzy-filtered starts-with and partial leaves of the
     * original token. It expects the stemmed array to be at least as long as the whitespace split,
     * since it is indexed without a bounds check.
     */
    private DBDataMatch[] getMatchedData(String preProcessedEntity, DBDataMatchFinderModel dbDataMatchFinderModel, Set<DBDataMatchStage> allowedDataMatchStages, Set<IDHolder> allowedIDHolders, int userEntitiesCount, DBDataInterface dbDataImpl, int editDistanceForFuzzyMatch, Long dbID) throws InterruptedException, JSONException, Exception {

        Long startTime = System.currentTimeMillis();

        TreeInterface tree;
        Map<Integer, Leaf[]> indexWiseMetaInfoArr = new HashMap<>();
        tree = dbDataMatchFinderModel.getTree();

        if (tree != null) {
            String[] preProcessedEntityTokens = MatchFinderUtil.splitByWhiteSpace(preProcessedEntity);
            String[] stemmedEntityTokens = MatchFinderUtil.getStemmedTokens(preProcessedEntity);
            for (int i = 0; i < preProcessedEntityTokens.length; i++) {
                String preProcessedEntityToken = preProcessedEntityTokens[i];
                String stemmedEntityToken = stemmedEntityTokens[i];

                Set<Leaf> metaInfoSet = new LinkedHashSet<>();
                Map<MatchType, Set<Leaf>> matchTypeVSMetaInfoSetForOrgToken = tree.search(preProcessedEntityToken);
                Map<MatchType, Set<Leaf>> matchTypeVSMetaInfoSetForStemmedToken = tree.search(stemmedEntityToken);
                if (matchTypeVSMetaInfoSetForOrgToken.containsKey(MatchType.EXACT)) {
                    metaInfoSet.addAll(matchTypeVSMetaInfoSetForOrgToken.get(MatchType.EXACT));
                }

                if (matchTypeVSMetaInfoSetForStemmedToken.containsKey(MatchType.EXACT)) {
                    metaInfoSet.addAll(matchTypeVSMetaInfoSetForStemmedToken.get(MatchType.EXACT));
                }

                // The fallback runs per token position, so a position with no exact hit can still
                // contribute fuzzy hits while its neighbours use exact ones.
                if (metaInfoSet.isEmpty()) {
                    if (matchTypeVSMetaInfoSetForOrgToken.containsKey(MatchType.STARTS_WITH)) {
                        Set<Leaf> probableTypoCandidates = matchTypeVSMetaInfoSetForOrgToken.get(MatchType.STARTS_WITH);
                        Set<Leaf> typoCandidates = TreeUtil.getFuzzyMatchedDBDataInfo(probableTypoCandidates, preProcessedEntityToken, Boolean.FALSE, dbDataImpl, editDistanceForFuzzyMatch, dbID);
                        if (typoCandidates.size() > 0) {
                            metaInfoSet.addAll(typoCandidates);
                        }
                    }

                    if (matchTypeVSMetaInfoSetForOrgToken.containsKey(MatchType.PARTIAL)) {
                        Set<Leaf> probableTypoCandidates = matchTypeVSMetaInfoSetForOrgToken.get(MatchType.PARTIAL);
                        Set<Leaf> typoCandidates = TreeUtil.getFuzzyMatchedDBDataInfo(probableTypoCandidates, preProcessedEntityToken, Boolean.FALSE, dbDataImpl, editDistanceForFuzzyMatch, dbID);
                        if (typoCandidates.size() > 0) {
                            metaInfoSet.addAll(typoCandidates);
                        }
                    }

                }
                // Deduplication ensures each data item appears at most once per position, so
                // getDataMatches can treat its counts as "positions hit".
                Leaf[] deDuplicatedMetaInfoArr = getDeDuplicatedMetaInfoArr(metaInfoSet, allowedIDHolders);
                indexWiseMetaInfoArr.put(i, deDuplicatedMetaInfoArr);
            }
        }

        return getDataMatches(indexWiseMetaInfoArr, allowedDataMatchStages, userEntitiesCount, dbDataImpl, dbID);
    }

    /**
     * Counts, per data item, how many token positions hit it, and notes the item's own token
     * count. Equal counts on all three sides give DATA_ACTUAL_DIRECT with probability 1.0.
     * Anything else gives DATA_ACTUAL_PARTIAL, scored by TreeUtil.getPartiallyMatchedRank. Stage
     * filters apply only when allowedDataMatchStages is non-null. The output order follows a
     * HashMap, so it is unspecified.
     */
    private DBDataMatch[] getDataMatches(Map<Integer, Leaf[]> indexWiseMetaInfoArr, Set<DBDataMatchStage> allowedDataMatchStages, int userEntitiesCount, DBDataInterface dbDataImpl, Long dbID) throws Exception {

        Map<AbstractIDHolder, Byte> idHolderDataIndexVSDataTokensCount = new HashMap<>();
        Map<AbstractIDHolder, Integer> idHolderDataIndexVSOccurences = new HashMap<>();

        Iterator iterator = indexWiseMetaInfoArr.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Leaf[]> entry = (Map.Entry<Integer, Leaf[]>) iterator.next();
            Leaf[] metaInfoArr = entry.getValue();
            for (Leaf metaInfo : metaInfoArr) {
                DBDataLeaf trieDBDataLeaf = (DBDataLeaf) metaInfo;
                AbstractIDHolder abstractIDHolder = metaInfo.getID();
                DBDataIDHolder tempIDHolder = null;
                if (abstractIDHolder != null) {
                    if (abstractIDHolder instanceof DBDataIDHolder) {
                        tempIDHolder = (DBDataIDHolder) abstractIDHolder;
                    }
                }
                Byte dataTokensCount = trieDBDataLeaf.getActualTokensCount();
                // Each leaf overwrites the stored token count, so the value kept is the one from
                // the last leaf seen for that item.
                idHolderDataIndexVSDataTokensCount.put(tempIDHolder, dataTokensCount);
                if (idHolderDataIndexVSOccurences.containsKey(tempIDHolder)) {
                    Integer existingCount = idHolderDataIndexVSOccurences.get(tempIDHolder);
                    idHolderDataIndexVSOccurences.put(tempIDHolder, existingCount + 1);
                } else {
                    idHolderDataIndexVSOccurences.put(tempIDHolder, 1);
                }
            }
        }
        List<DBDataMatch> dataMatchList = new ArrayList<>();

        Iterator dataIterator = idHolderDataIndexVSOccurences.entrySet().iterator();
        while (dataIterator.hasNext()) {
            Map.Entry<AbstractIDHolder, Integer> entry = (Map.Entry<AbstractIDHolder, Integer>) dataIterator.next();
            AbstractIDHolder abstractIDHolder = entry.getKey();
            AbstractDBDataIDHolder abstractDBDataIDHolder = (AbstractDBDataIDHolder) abstractIDHolder;
            Integer occurencesCount = entry.getValue();
            int targetDataIndex = abstractDBDataIDHolder.getDataIndex();
            // Results are reported at column level, so a new IDHolder is built from the item's
            // cluster, table and column.
            IDHolder idHolder = new IDHolder(abstractDBDataIDHolder.getClusterID(), abstractDBDataIDHolder.getTableID(), abstractDBDataIDHolder.getColumnID());
            if (idHolderDataIndexVSDataTokensCount.containsKey(abstractIDHolder)) {
                String[] distinctData = dbDataImpl.getDistinctData(dbID, idHolder.getClusterID(), idHolder.getTableID(), idHolder.getColumnID());
                if (distinctData != null && targetDataIndex < distinctData.length) {
                    String targetData = distinctData[targetDataIndex];
                    int actualTokensCount = idHolderDataIndexVSDataTokensCount.get(abstractIDHolder);
                    // For example, "san jose" (2 tokens) against "San Jose" (2 tokens, hit at both
                    // positions) gives 2, 2 and 2, which is direct. Against "San Jose State" it is
                    // partial, with rank getPartiallyMatchedRank(3, 2, 2).
                    if (occurencesCount == actualTokensCount && actualTokensCount == userEntitiesCount) {
                        // When direct matches are not allowed, the item is skipped outright rather
                        // than downgraded to partial.
                        if (allowedDataMatchStages != null && !allowedDataMatchStages.contains(DBDataMatchStage.DATA_ACTUAL_DIRECT)) {
                            continue;
                        }
                        DBDataMatch dataMatch = new DBDataMatch(targetData, idHolder, DBDataMatchStage.DATA_ACTUAL_DIRECT, 1.0, null);
                        dataMatchList.add(dataMatch);
                    } else if ((allowedDataMatchStages == null || allowedDataMatchStages.contains(DBDataMatchStage.DATA_ACTUAL_PARTIAL)) && (allowedDataMatchStages == null || allowedDataMatchStages.contains(DBDataMatchStage.DATA_ACTUAL_PARTIAL))) {
                        Double probability = TreeUtil.getPartiallyMatchedRank(actualTokensCount, occurencesCount, userEntitiesCount);
                        DBDataMatch dataMatch = new DBDataMatch(targetData, idHolder, DBDataMatchStage.DATA_ACTUAL_PARTIAL, probability, null);
                        dataMatchList.add(dataMatch);
                    }
                }
            }
        }
        return dataMatchList.toArray(new DBDataMatch[dataMatchList.size()]);
    }

    /**
     * Keeps the first leaf per data item in the set's iteration order, so with the caller's
     * LinkedHashSet exact hits win over fuzzy ones. Leaves from columns outside a non-null
     * allowedIDHolders are dropped, and an empty set drops every leaf.
     */
    private Leaf[] getDeDuplicatedMetaInfoArr(Set<Leaf> metaInfoSet, Set<IDHolder> allowedIDHolders) {
        List<Leaf> deDuplicatedMetaInfoList = new ArrayList<>();
        Set<AbstractIDHolder> visitedIDHolderSet = new HashSet<>();
        for (Leaf metaInfo : metaInfoSet) {
            AbstractIDHolder abstractIDHolder = metaInfo.getID();
            DBDataIDHolder dbDataIDHolder = (DBDataIDHolder) abstractIDHolder;
            IDHolder idHolder = dbDataIDHolder.getIDHolder();
            if (allowedIDHolders != null && !allowedIDHolders.contains(idHolder)) {
                continue;
            }
            if (visitedIDHolderSet.contains(dbDataIDHolder)) {
                continue;
            }
            deDuplicatedMetaInfoList.add(metaInfo);
            visitedIDHolderSet.add(dbDataIDHolder);
        }
        return deDuplicatedMetaInfoList.toArray(new Leaf[deDuplicatedMetaInfoList.size()]);
    }

    /**
     * Takes the first entry the iterator returns and, for each data index of that column hit by
     * exactly queryTokensCount tokens, records the value under its display string. An empty map
     * makes next() throw NoSuchElementException.
     */
    private Map<String, Set<IDHolder>> getTargetDataVSIDHolders(Map<IDHolder, Map<Integer, Integer>> idHolderVSDataIndexVSCount, String lowerCasedQuery, int queryTokensCount, DBDataInterface dbDataImpl, Long dbID) throws Exception {
        Map<String, Set<IDHolder>> dataVSIDHolders = new LinkedHashMap<>();
        Iterator iterator = idHolderVSDataIndexVSCount.entrySet().iterator();
        Map.Entry<IDHolder, Map<Integer, Integer>> entry = (Map.Entry<IDHolder, Map<Integer, Integer>>) iterator.next();
        IDHolder idHolder = entry.getKey();
        Map<Integer, Integer> dataIndexVSCount = entry.getValue();
        Iterator dataIndexIterator = dataIndexVSCount.entrySet().iterator();
        while (dataIndexIterator.hasNext()) {
            Map.Entry<Integer, Integer> dataIndexEntry = (Map.Entry<Integer, Integer>) dataIndexIterator.next();
            Integer targetDataIndex = dataIndexEntry.getKey();
            Integer count = dataIndexEntry.getValue();
            if (queryTokensCount == count) {
                updateDataVSIDHolders(dataVSIDHolders, idHolder, targetDataIndex, lowerCasedQuery, dbDataImpl, dbID);
            }
        }
        return dataVSIDHolders;
    }

    /**
     * The comparison form of the value comes from MatchFinderUtil.getStemmedValue and is then
     * preprocessed. Both forms are tested against the query in updateDataInfoList.
     */
    private void updateDataVSIDHolders(Map<String, Set<IDHolder>> dataVSIDHolders, IDHolder idHolder, int targetDataIndex, String lowerCasedQuery, DBDataInterface dbDataImpl, Long dbID) throws Exception {
        String[] distinctData = dbDataImpl.getDistinctData(dbID, idHolder.getClusterID(), idHolder.getTableID(), idHolder.getColumnID());
        if (distinctData != null) {
            if (targetDataIndex < distinctData.length) {
                String targetData = distinctData[targetDataIndex];
                String lowerCasedData = MatchFinderUtil.getStemmedValue(targetData);
                String preProcessedData = TreeUtil.preProcessValue(lowerCasedData);
                updateDataInfoList(lowerCasedQuery, lowerCasedData, preProcessedData, targetData, idHolder, dataVSIDHolders);
            }
        }
    }

    /**
     * Picks the key to display. The original value is used if its stemmed form starts with the
     * query, otherwise the preprocessed form if that starts with it, otherwise nothing is
     * recorded. Columns that yield the same display string share one key and are collected into
     * its set.
     */
    private void updateDataInfoList(String lowerCasedQuery, String lowerCasedData, String preProcessedData, String orgData, IDHolder idHolder, Map<String, Set<IDHolder>> dataVSIDHolders) {
        String displayColName = null;
        if (lowerCasedData.startsWith(lowerCasedQuery)) {
            displayColName = orgData;
        } else if (preProcessedData.startsWith(lowerCasedQuery)) {
            displayColName = preProcessedData;
        }
        if (displayColName != null) {
            if (dataVSIDHolders.containsKey(displayColName)) {
                dataVSIDHolders.get(displayColName).add(idHolder);
            } else {
                Set<IDHolder> idHolderSet = new HashSet<>();
                idHolderSet.add(idHolder);
                dataVSIDHolders.put(displayColName, idHolderSet);
            }
        }
    }

    /**
     * Adds one to a data item's count for each of its leaves in this position's set. Leaves from
     * columns outside a non-null allowedIDHolders are skipped, as are items whose data index is
     * -1.
     */
    private void updateIDHolderVSData(Set<Leaf> metaInfoSet, Map<DBDataIDHolder, Integer> idHolderVSDataPosCount, Set<IDHolder> allowedIDHolders) {
        for (Leaf metaInfo : metaInfoSet) {
            AbstractIDHolder abstractIDHolder = metaInfo.getID();
            DBDataIDHolder dbDataIDHolder = (DBDataIDHolder) abstractIDHolder;
            IDHolder idHolder = dbDataIDHolder.getIDHolder();
            if (allowedIDHolders != null && !allowedIDHolders.contains(idHolder)) {
                continue;
            }
            long targetDataIndex = dbDataIDHolder.getDataIndex();
            // A data index of -1 marks a leaf with no concrete value, so it could not be resolved
            // to a stored value later.
            if (targetDataIndex == -1) {
                continue;
            }
            if (idHolderVSDataPosCount.containsKey(dbDataIDHolder)) {
                int existingCount = idHolderVSDataPosCount.get(dbDataIDHolder);
                idHolderVSDataPosCount.put(dbDataIDHolder, existingCount + 1);
            } else {
                idHolderVSDataPosCount.put(dbDataIDHolder, 1);
            }
        }

    }

    /**
     * Turns qualifying counts into suggestions. Only items hit by every query token are
     * considered. A value identical to the trimmed query is not suggested. A value whose lowercase
     * form starts with the query is returned as stored. Otherwise its preprocessed form is
     * returned if it starts with the query without being equal to it.
     */
    private Map<IDHolder, Set<String>> getDataVSMetaDataInfo(Map<DBDataIDHolder, Integer> dbDataIDHolderVSCount, int queryTokensCount, String lowerCasedUserQueryData, String preProcessedData, DBDataInterface dbDataImpl, Long dbID) throws Exception {
        String trimmedLowerCasedData = lowerCasedUserQueryData.trim();
        Map<IDHolder, Set<String>> idHolderVSTargetData = new LinkedHashMap<>();
        Iterator iterator = dbDataIDHolderVSCount.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<DBDataIDHolder, Integer> entry = (Map.Entry<DBDataIDHolder, Integer>) iterator.next();
            DBDataIDHolder dbDataIDHolder = entry.getKey();
            IDHolder idHolder = dbDataIDHolder.getIDHolder();
            Integer occurenceCount = entry.getValue();
            Integer dataIndex = dbDataIDHolder.getDataIndex();
            if (occurenceCount == queryTokensCount) {
                String[] distinctData = dbDataImpl.getDistinctData(dbID, idHolder.getClusterID(), idHolder.getTableID(), idHolder.getColumnID());
                if(distinctData != null && dataIndex < distinctData.length) {
                    String targetData = distinctData[dataIndex];
                    String lowerCasedTargetData = MatchFinderUtil.getLowerCasedValue(targetData);
                    // For example, the query "new york" never suggests "New York" itself, but "New
                    // York City" passes this check and, since it starts with the query, is
                    // returned unchanged.
                    if (!trimmedLowerCasedData.equals(lowerCasedTargetData)) {
                        // The prefix test uses the untrimmed query, while the equality test above
                        // uses the trimmed one. A trailing space therefore affects only this test.
                        if (lowerCasedTargetData.startsWith(lowerCasedUserQueryData)) {
                            updateTargetDataMap(targetData, idHolder, idHolderVSTargetData);
                        } else {
                            String preProcessedTargetData = TreeUtil.preProcessValue(lowerCasedTargetData);
                            if (!preProcessedTargetData.equals(lowerCasedUserQueryData)) {
                                if (preProcessedTargetData.startsWith(lowerCasedUserQueryData)) {
                                    updateTargetDataMap(preProcessedTargetData, idHolder, idHolderVSTargetData);
                                }
                            }
                        }
                    }
                }
               
            }
        }
        return idHolderVSTargetData;
    }

    /**
     * Each column collects its values in a LinkedHashSet, so they stay in discovery order and a
     * repeated value is stored once.
     */
    private void updateTargetDataMap(String data, IDHolder idHolder, Map<IDHolder, Set<String>> idHolderVSTargetData) {
        if (idHolderVSTargetData.containsKey(idHolder)) {
            idHolderVSTargetData.get(idHolder).add(data);
        } else {
            Set<String> tempDataList = new LinkedHashSet<>();
            tempDataList.add(data);
            idHolderVSTargetData.put(idHolder, tempDataList);
        }
    }

}

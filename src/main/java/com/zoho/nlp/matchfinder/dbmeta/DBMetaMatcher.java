/*
 * Ranks tables and columns for a search text in one pass. Each word is looked up exactly in the
 * trie, or fuzzily when it has no exact hit, and also through its stem. The hits are merged per
 * entry and category and split by TreeUtil into fully and partly matched spans, and each entry
 * keeps its best ranked ColumnWrapper. The result is sorted by rank and also grouped by sub-stage.
 * getColumnsThatStartWith instead keeps the columns hit by every word of a text, grouped by column
 * type, and getColumnWrapper builds the returned wrappers for both.
 */
package com.zoho.nlp.matchfinder.dbmeta;

import com.zoho.nlp.datamodel.meta.DBMetaInterface;
import com.zoho.nlp.matchfinder.ColumnWrapper;
import com.zoho.nlp.matchfinder.DictInfo;
import com.zoho.nlp.matchfinder.MatchCategory;
import com.zoho.nlp.matchfinder.MatchDetails;
import com.zoho.nlp.matchfinder.MatchFinderUtil;
import com.zoho.nlp.matchfinder.MatchType;
import com.zoho.nlp.matchfinder.QueryCategory;
import com.zoho.nlp.matchfinder.TreeMatcher;
import com.zoho.nlp.matchfinder.ranking.FinderRankCollector;
import com.zoho.nlp.matchfinder.ranking.FinderRankStage;
import com.zoho.nlp.matchfinder.ranking.dbmeta.DBMetaMatchRankHolder;
import com.zoho.nlp.treedatastructure.AbstractIDHolder;
import com.zoho.nlp.treedatastructure.Leaf;
import com.zoho.nlp.treedatastructure.TreeInterface;
import com.zoho.nlp.treedatastructure.TreeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import opennlp.tools.util.Span;

/**
 * Looks a search text up in the meta dictionary and returns the tables and columns it names,
 * ranked by how they matched.
 */
public class DBMetaMatcher extends TreeMatcher {

    /**
     * Only Boolean.TRUE preprocesses the query first; null or false passes it on as given.
     */
    public MetaMatch getMatchedColumns(String query, String nerType, Set<ColumnType> restrictToColumnType, DBMetaMatchFinderModel dbMetaMatchFinderModel,
            Set<Long> allowedClusters, Boolean canBePreProcessed, DBMetaInterface dbMetaImpl, int editDistanceFuzzyMatch, Long dbID, Long clusterID) throws Exception {
        String entity = Boolean.TRUE.equals(canBePreProcessed) ? TreeUtil.preProcessValue(query) : query;
        return getMatchedColumns(entity, nerType, restrictToColumnType, dbMetaMatchFinderModel, allowedClusters, dbMetaImpl, editDistanceFuzzyMatch, dbID, clusterID);
    }

    /**
     * Every name hit by the words of the (preprocessed) entity: those all of whose words were
     * hit by all the entity's words (none of them only as a probable typo) rank as direct or
     * stemmed matches, the others as partial ones; the best match per table or column entry is kept, best first.
     */
    public MetaMatch getMatchedColumns(String preProcessedEntity, String nerType, Set<ColumnType> restrictToColumnType, DBMetaMatchFinderModel dbMetaMatchFinderModel,
            Set<Long> allowedClusters, DBMetaInterface dbMetaImpl, int editDistanceFuzzyMatch, Long dbID, Long clusterID) throws Exception {
        MetaMatch metaMatch = new MetaMatch();
        TreeInterface tree = dbMetaMatchFinderModel.getTree();
        // tokens.length is the query word count used both for the all-words test and for the
        // partial share.
        String[] tokens = MatchFinderUtil.splitByWhiteSpace(TreeUtil.preProcessValue(preProcessedEntity));
        Map<AbstractIDHolder, Map<String, LinkedHashSet<Byte>>> idHolderVSTokenPositions = new HashMap<>();
        Map<AbstractIDHolder, Map<MatchCategory, MatchDetails>> idHolderMatchDetails = new LinkedHashMap<>();
        // Query word positions that got only fuzzy hits; any of these makes a match partial.
        Set<Byte> fuzzyMatchedPositions = new LinkedHashSet<>();
        for (int i = 0; i < tokens.length; i++) {
            Map<QueryCategory, Set<Leaf>> queryCategoryVSLeaves = new LinkedHashMap<>();
            Set<Leaf> actual = new LinkedHashSet<>();
            Map<MatchType, Set<Leaf>> matches = tree.search(tokens[i]);
            if (matches.containsKey(MatchType.EXACT)) {
                actual.addAll(matches.get(MatchType.EXACT));
            } else if (editDistanceFuzzyMatch > 0 && tokens[i].length() > 2 * editDistanceFuzzyMatch) {
                actual.addAll(tree.searchFuzzy(tokens[i], editDistanceFuzzyMatch));
                fuzzyMatchedPositions.add((byte) i);
            }
            queryCategoryVSLeaves.put(QueryCategory.ACTUAL, actual);
            String stemmedToken = TreeUtil.getStemmedValue(tokens[i]);
            // Stemmed hits are relabelled to stemmed categories and only their EXACT hits are
            // kept, so a stem is never matched fuzzily.
            Map<MatchType, Set<Leaf>> stemmedMatches = DBMetaDictionary.convertToStemmedMatchCategory(tree.search(stemmedToken));
            if (stemmedMatches.containsKey(MatchType.EXACT)) {
                queryCategoryVSLeaves.put(QueryCategory.STEMMED, stemmedMatches.get(MatchType.EXACT));
            }
            // Fills idHolderVSTokenPositions, which updateProbableDictEntries reads again through
            // DBMetaMiscImpl.
            Set<MatchDetails> matchDetails = TreeUtil.getMatchDetails(stemmedToken, queryCategoryVSLeaves, idHolderVSTokenPositions);
            for (MatchDetails details : matchDetails) {
                DBMetaIDHolder idHolder = (DBMetaIDHolder) details.getIDHolder();
                if (allowedClusters != null && !allowedClusters.contains(idHolder.getClusterID())) {
                    continue;
                }
                MatchCategory category = DBMetaMatchUtil.getDBMetaMatchCategory(details.getMatchCategory());
                Map<MatchCategory, MatchDetails> categoryVSDetails = idHolderMatchDetails.computeIfAbsent(idHolder, k -> new LinkedHashMap<>());
                // putIfAbsent returns the earlier accumulator, which is then changed in place; the
                // first hit of an entry and category becomes the accumulator itself.
                MatchDetails existing = categoryVSDetails.putIfAbsent(category, details);
                if (existing != null) {
                    for (Byte metaTokenPos : details.getMetaTokenPosList()) {
                        existing.addMetaTokenPos(metaTokenPos);
                    }
                } else {
                    existing = details;
                }
                existing.addUserTokenPos((byte) i);
            }
        }
        Map<Span, Set<DictInfo>> exactlyMatched = new LinkedHashMap<>(), partiallyMatched = new LinkedHashMap<>();
        TreeUtil.updateProbableDictEntries(idHolderMatchDetails, exactlyMatched, partiallyMatched, dbMetaImpl, tokens.length,
                new DBMetaMiscImpl(), idHolderVSTokenPositions, preProcessedEntity, dbID);

        Map<DBMetaIDHolder, ColumnWrapper> best = new LinkedHashMap<>();
        Map<DBMetaIDHolder, DBMetaMatchSubStage> bestSubStage = new HashMap<>();
        // Exact spans are walked before partial ones. A later entry replaces the stored wrapper
        // only when its rank is higher, so on an equal rank the first one, the exact one, stays.
        for (Map<Span, Set<DictInfo>> spanVSDictInfos : List.of(exactlyMatched, partiallyMatched)) {
            for (Map.Entry<Span, Set<DictInfo>> entry : spanVSDictInfos.entrySet()) {
                for (DictInfo dictInfo : entry.getValue()) {
                    DBMetaIDHolder idHolder = (DBMetaIDHolder) dictInfo.getIDHolder();
                    MatchDetails details = dictInfo.getMatchDetails();
                    // The column type filter applies only to columns; table entries have no column
                    // id and always pass.
                    if (restrictToColumnType != null && !restrictToColumnType.isEmpty() && idHolder.getColumnID() != null
                            && !restrictToColumnType.contains(dbMetaImpl.getColumnType(dbID, idHolder.getClusterID(), idHolder.getTableID(), idHolder.getColumnID()))) {
                        continue;
                    }
                    // a word matched only as a probable typo makes the match partial
                    boolean allWordsMatched = spanVSDictInfos == exactlyMatched && details.getOccurenceCount() == tokens.length
                            && Collections.disjoint(details.getUserTokenPosList(), fuzzyMatchedPositions);
                    // Example: entity "order date" against a column named "order date", if
                    // TreeUtil puts it among the exact spans, has 2 hits for 2 words and no fuzzy
                    // positions, giving COLUMN_ACTUAL_DIRECT with rank 1.0. If "date" had been
                    // typed "dat" and found only fuzzily, the same entry becomes
                    // COLUMN_ACTUAL_PARTIAL, ranked 0.7 times TreeUtil's share.
                    DBMetaMatchSubStage subStage = DBMetaDictionary.getMetaMatchSubStage(details.getMatchCategory(), allWordsMatched);
                    DBMetaMatchRank matchRank = new DBMetaMatchRank(DBMetaDictionary.getMetaMatchStage(subStage),
                            DBMetaDictionary.getRank(subStage, details, tokens.length));
                    ColumnWrapper existing = best.get(idHolder);
                    if (existing != null && existing.getDoubleValueOfDataModelRank() >= matchRank.getRank()) {
                        continue;
                    }
                    best.put(idHolder, getColumnWrapper(idHolder, matchRank, entry.getKey(), preProcessedEntity, dbMetaImpl, dbID));
                    // The sub-stage is kept in its own map because the wrapper is built from the
                    // stage and rank only; it is replaced together with the wrapper.
                    bestSubStage.put(idHolder, subStage);
                }
            }
        }
        List<ColumnWrapper> ranked = new ArrayList<>(best.values());
        // Sorts by rank, highest first. List.sort is stable, so equal ranks keep the order in
        // which entries were first stored.
        ranked.sort((a, b) -> Double.compare(b.getDoubleValueOfDataModelRank(), a.getDoubleValueOfDataModelRank()));
        Map<DBMetaMatchSubStage, List<ColumnWrapper>> stageWise = new LinkedHashMap<>();
        for (ColumnWrapper columnWrapper : ranked) {
            // ranked is walked in order, so each sub-stage list is also best first.
            stageWise.computeIfAbsent(bestSubStage.get(columnWrapper.getDBMetaIDHolder()), k -> new ArrayList<>()).add(columnWrapper);
        }
        metaMatch.setRankedMatches(ranked.toArray(new ColumnWrapper[ranked.size()]));
        metaMatch.setStageWiseMatches(stageWise);
        return metaMatch;
    }

    /**
     * Columns whose name or synonym contains all the words of the text, the last one possibly
     * unfinished, by column type.
     */
    public Map<ColumnType, List<ColumnWrapper>> getColumnsThatStartWith(String query, DBMetaMatchFinderModel dbMetaMatchFinderModel, Set<Long> allowedClusters,
            DBMetaInterface dbMetaImpl, Long dbID) throws Exception {
        Map<Integer, Set<Leaf>> indexWiseLeaves = getIndexWiseMetaInfoForStartsWith(query, dbMetaMatchFinderModel.getTree(), dbID);
        Map<DBMetaIDHolder, Set<Integer>> idHolderVSHitIndices = new LinkedHashMap<>();
        Map<DBMetaIDHolder, Leaf> idHolderVSLeaf = new HashMap<>();
        for (Map.Entry<Integer, Set<Leaf>> entry : indexWiseLeaves.entrySet()) {
            for (Leaf leaf : entry.getValue()) {
                DBMetaIDHolder idHolder = (DBMetaIDHolder) leaf.getID();
                // Only column entries count here; table entries have no column id.
                if (idHolder.getColumnID() == null || (allowedClusters != null && !allowedClusters.contains(idHolder.getClusterID()))) {
                    continue;
                }
                idHolderVSHitIndices.computeIfAbsent(idHolder, k -> new LinkedHashSet<>()).add(entry.getKey());
                // The first leaf seen for an entry supplies the name word count used for its rank.
                idHolderVSLeaf.putIfAbsent(idHolder, leaf);
            }
        }
        Map<ColumnType, List<ColumnWrapper>> columnTypeVSColumns = new LinkedHashMap<>();
        for (Map.Entry<DBMetaIDHolder, Set<Integer>> entry : idHolderVSHitIndices.entrySet()) {
            // An entry must be hit at every index: with three words, a column hit only at indexes
            // 0 and 2 is dropped.
            if (entry.getValue().size() != indexWiseLeaves.size()) {
                continue;
            }
            DBMetaIDHolder idHolder = entry.getKey();
            Leaf leaf = idHolderVSLeaf.get(idHolder);
            // After the filter the hits always equal the word count, so the share TreeUtil returns
            // varies only with the name's own word count.
            double rank = TreeUtil.getPartiallyMatchedRank(leaf.getActualTokensCount(), entry.getValue().size(), indexWiseLeaves.size());
            DBMetaMatchRank matchRank = new DBMetaMatchRank(DBMetaMatchStage.PARTIAL, rank);
            // Columns are grouped by the type dbMetaImpl reports, in the order they were first
            // hit, and each span covers all the words.
            ColumnType columnType = dbMetaImpl.getColumnType(dbID, idHolder.getClusterID(), idHolder.getTableID(), idHolder.getColumnID());
            columnTypeVSColumns.computeIfAbsent(columnType, k -> new ArrayList<>())
                    .add(getColumnWrapper(idHolder, matchRank, new Span(0, indexWiseLeaves.size()), query, dbMetaImpl, dbID));
        }
        return columnTypeVSColumns;
    }

    /**
     * The display text is the column name for a column entry and the table name otherwise. A
     * synonym entry (index 0 or more) shows that synonym instead when dbMetaImpl returns an array
     * long enough, and otherwise keeps the name. The rank is stored twice: as a
     * DBMetaMatchRankHolder under the collector's DBMETARANK stage, and as the wrapper's
     * DBMetaRank.
     */
    private static ColumnWrapper getColumnWrapper(DBMetaIDHolder idHolder, DBMetaMatchRank matchRank, Span span, String query, DBMetaInterface dbMetaImpl, Long dbID) {
        String displayName = idHolder.getColumnID() != null
                ? dbMetaImpl.getColumnName(dbID, idHolder.getClusterID(), idHolder.getTableID(), idHolder.getColumnID())
                : dbMetaImpl.getTableName(dbID, idHolder.getClusterID(), idHolder.getTableID(), idHolder.getColumnID());
        if (idHolder.getIndex() >= 0) {
            String[] synonyms = dbMetaImpl.getSynonyms(dbID, idHolder.getClusterID(), idHolder.getTableID(), idHolder.getColumnID());
            if (synonyms != null && idHolder.getIndex() < synonyms.length) {
                displayName = synonyms[idHolder.getIndex()];
            }
        }
        FinderRankCollector finderRankCollector = new FinderRankCollector();
        finderRankCollector.setRankHolder(new DBMetaMatchRankHolder(matchRank.getMetaMatchStage(), matchRank.getRank()),
                FinderRankStage.DBMETARANK.getRankStage());
        return new ColumnWrapper(idHolder, displayName, idHolder.getIndex(), span, query,
                new DBMetaRank(matchRank.getMetaMatchStage(), matchRank.getRank()), finderRankCollector);
    }
}

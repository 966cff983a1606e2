/*
 * Builds the meta dictionary spans of a query while it is constructed. The inherited
 * getIndexWiseMatches gives the trie hits per word index, and getProbablePhraseIndeces groups
 * those indexes into phrases. Each phrase's hits are merged per table or column entry and
 * category, and TreeUtil.updateProbableDictEntries splits them into spans whose words all matched
 * and spans matched in part. addDictSpans turns the kept entries into typed spans in dictSpan. The
 * sub-stage, stage, rank and stemmed-category helpers are also used by DBMetaMatcher.
 */
package com.zoho.nlp.matchfinder.dbmeta;

import com.zoho.nlp.datamodel.meta.DBMetaInterface;
import com.zoho.nlp.matchfinder.AbstractTreeDictionary;
import com.zoho.nlp.matchfinder.DBMetaDictSpanCategory;
import com.zoho.nlp.matchfinder.DictInfo;
import com.zoho.nlp.matchfinder.MatchCategory;
import com.zoho.nlp.matchfinder.MatchDetails;
import com.zoho.nlp.matchfinder.MatchFinderType;
import com.zoho.nlp.matchfinder.MatchType;
import com.zoho.nlp.matchfinder.QueryCategory;
import com.zoho.nlp.treedatastructure.AbstractIDHolder;
import com.zoho.nlp.treedatastructure.Leaf;
import com.zoho.nlp.treedatastructure.TreeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

/**
 * Finds which runs of words of a query stand for table and column names or synonyms of the meta
 * dictionary, as DBMetaDictSpan entries with their stage, dictionary type and probability.
 */
public class DBMetaDictionary extends AbstractTreeDictionary {

    private static final Logger LOGGER = Logger.getLogger(DBMetaDictionary.class.getName());

    /**
     * Fixed ranks per stage, with synonyms 0.05 below the name itself; partial matches scale
     * PARTIAL_RANK by the share that TreeUtil returns.
     */
    private static final double DIRECT_RANK = 1.0d;
    private static final double SYNONYM_DIRECT_RANK = 0.95d;
    private static final double STEMMED_RANK = 0.9d;
    private static final double SYNONYM_STEMMED_RANK = 0.85d;
    private static final double PARTIAL_RANK = 0.7d;

    /**
     * Collects the spans of every phrase and is filled only from the constructor, so getDictSpan
     * returns the finished result.
     */
    private final DBMetaDictSpan dictSpan = new DBMetaDictSpan();

    private final DBMetaInterface dbMetaImpl;

    public DBMetaDictionary(String[] tokens, DBMetaMatchFinderModel dbMetaMatchFinderModel, Set<Long> allowedClusters,
            DBMetaInterface dbMetaImpl, Boolean doStemming, int maxEdits, Long dbID, Long clusterID) {
        this.dbMetaImpl = dbMetaImpl;
        // Any exception is logged and not rethrown, so dictSpan then holds only the spans added
        // before it, possibly none.
        try {
            Map<Integer, Map<QueryCategory, Set<Leaf>>> indexWiseMatches = getIndexWiseMatches(tokens, dbMetaMatchFinderModel.getTree(), null,
                    MatchFinderType.DB_META, dbMetaImpl, doStemming, maxEdits, dbID);
            // Each phrase is an array of query word indexes handled on its own with fresh maps, so
            // hits from different phrases never merge into one name.
            for (Integer[] phrase : getProbablePhraseIndeces(indexWiseMatches)) {
                updateDictSpans(phrase, indexWiseMatches, allowedClusters, tokens, dbID);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while getting spans using meta dictionary", e);
        }
    }

    public DBMetaDictSpan getDictSpan() {
        return dictSpan;
    }

    private void updateDictSpans(Integer[] phrase, Map<Integer, Map<QueryCategory, Set<Leaf>>> indexWiseMatches, Set<Long> allowedClusters,
            String[] tokens, Long dbID) {
        // Filled by getMatchDetails and read again by updateProbableDictEntries through
        // DBMetaMiscImpl, so both calls must get this same map.
        Map<AbstractIDHolder, Map<String, LinkedHashSet<Byte>>> idHolderVSTokenPositions = new HashMap<>();
        Map<AbstractIDHolder, Map<MatchCategory, MatchDetails>> idHolderMatchDetails = new LinkedHashMap<>();
        for (Integer index : phrase) {
            String stemmedToken = TreeUtil.getStemmedValue(TreeUtil.preProcessValue(tokens[index]));
            Set<MatchDetails> matchDetails = TreeUtil.getMatchDetails(stemmedToken, indexWiseMatches.get(index), idHolderVSTokenPositions);
            updateMetaOccurencesMap(matchDetails, allowedClusters, idHolderMatchDetails, index);
        }
        Map<Span, Set<DictInfo>> exactlyMatched = new LinkedHashMap<>(), partiallyMatched = new LinkedHashMap<>();
        // phrase.length is the query word count that the partial share is taken against; no entity
        // text is passed here.
        TreeUtil.updateProbableDictEntries(idHolderMatchDetails, exactlyMatched, partiallyMatched, dbMetaImpl, phrase.length,
                new DBMetaMiscImpl(), idHolderVSTokenPositions, null, dbID);
        // Exact entries are added first with allWordsMatched true, so their sub-stage can be
        // direct or stemmed; partial entries always get a partial sub-stage.
        addDictSpans(exactlyMatched, true);
        addDictSpans(partiallyMatched, false);
    }

    private void addDictSpans(Map<Span, Set<DictInfo>> spanVSDictInfos, boolean allWordsMatched) {
        for (Map.Entry<Span, Set<DictInfo>> entry : spanVSDictInfos.entrySet()) {
            Span span = entry.getKey();
            for (DictInfo dictInfo : entry.getValue()) {
                MatchDetails matchDetails = dictInfo.getMatchDetails();
                ArrayList<Byte> userTokenPositions = new ArrayList<>(matchDetails.getUserTokenPosList());
                // each query word has to stand for a word of its own of the name, and the words
                // have to be next to each other
                if (matchDetails.getOccurenceCount() != userTokenPositions.size() || !allTokensPresentAdjacentToEach(userTokenPositions)) {
                    continue;
                }
                DBMetaMatchSubStage subStage = getMetaMatchSubStage(matchDetails.getMatchCategory(), allWordsMatched);
                double rank = getRank(subStage, matchDetails, span.length());
                byte[] dictTypes = matchDetails.getTrieLeaf().getDictTypes();
                // Only the first dictionary type of the leaf names the span; with no types or no
                // dbMetaImpl the type is null.
                String dictType = dictTypes != null && dictTypes.length > 0 && dbMetaImpl != null ? dbMetaImpl.getDictType(dictTypes[0]) : null;
                // The span carries the type and uses the rank as its probability, and it is both
                // the key and part of the category in dictSpan.
                Span typedSpan = new Span(span.getStart(), span.getEnd(), dictType, rank);
                dictSpan.addDictSpanCategory(typedSpan, new DBMetaDictSpanCategory(typedSpan, dictType, subStage,
                        isOrdered(matchDetails.getMetaTokenPosList()), rank));
            }
        }
    }

    /**
     * Merges one query word's hits into idHolderVSMatchDetails, dropping entries of clusters
     * outside allowedClusters (when non-null) and hits whose byte code maps to no
     * DBMetaMatchCategory. The first MatchDetails for an entry and category becomes the
     * accumulator and is changed in place; later ones only add their name word positions, and
     * every kept hit adds wordPos. Example: words 0 and 1 both hitting a COLUMN_NAME entry leave
     * one MatchDetails holding user positions 0 and 1.
     */
    private static void updateMetaOccurencesMap(Set<MatchDetails> matchDetailsSet, Set<Long> allowedClusters,
            Map<AbstractIDHolder, Map<MatchCategory, MatchDetails>> idHolderVSMatchDetails, int wordPos) {
        for (MatchDetails matchDetails : matchDetailsSet) {
            AbstractIDHolder idHolder = matchDetails.getIDHolder();
            if (allowedClusters != null && idHolder instanceof DBMetaIDHolder
                    && !allowedClusters.contains(((DBMetaIDHolder) idHolder).getClusterID())) {
                continue;
            }
            DBMetaMatchCategory category = DBMetaMatchUtil.getDBMetaMatchCategory(matchDetails.getMatchCategory());
            if (category == null) {
                continue;
            }
            Map<MatchCategory, MatchDetails> categoryVSMatchDetails = idHolderVSMatchDetails.computeIfAbsent(idHolder, k -> new LinkedHashMap<>());
            MatchDetails existing = categoryVSMatchDetails.get(category);
            if (existing == null) {
                categoryVSMatchDetails.put(category, matchDetails);
                existing = matchDetails;
            } else {
                for (Byte metaTokenPos : matchDetails.getMetaTokenPosList()) {
                    existing.addMetaTokenPos(metaTokenPos);
                }
            }
            existing.addUserTokenPos((byte) wordPos);
        }
    }

    /**
     * The sub-stage of a match of the given category (a DBMetaMatchUtil byte code): table,
     * column or table-and-column; actual name or synonym; direct, stemmed, or partial when not
     * all words of the name were hit or only a split word of it was.
     */
    static DBMetaMatchSubStage getMetaMatchSubStage(byte matchCategory, boolean allWordsMatched) {
        DBMetaMatchCategory category = DBMetaMatchUtil.getDBMetaMatchCategory(matchCategory);
        String name = category.name();
        // TABLE_COLUMN is tested before TABLE because both share the TABLE prefix; every other
        // name counts as a column.
        String target = name.startsWith("TABLE_COLUMN") ? "TABLE_COLUMN" : name.startsWith("TABLE") ? "TABLE" : "COLUMN";
        boolean synonym = name.contains("SYNONYM");
        String mode;
        // A split word never counts as a full match: TABLE_NAME_SPLIT_STEMMED with allWordsMatched
        // true gives TABLE_ACTUAL_PARTIAL. The partial synonym constants are spelled
        // SYNOYM_PARTIAL, and this string has to match them.
        if (!allWordsMatched || name.contains("_SPLIT")) {
            mode = synonym ? "SYNOYM_PARTIAL" : "ACTUAL_PARTIAL";
        } else {
            // Example: TABLE_SYNONYM_STEMMED with all words matched gives TABLE_SYNONYM_STEMMED,
            // and COLUMN_NAME gives COLUMN_ACTUAL_DIRECT.
            mode = (synonym ? "SYNONYM_" : "ACTUAL_") + (name.endsWith("STEMMED") ? "STEMMED" : "DIRECT");
        }
        // The composed name must be a DBMetaMatchSubStage constant, otherwise valueOf throws
        // IllegalArgumentException.
        return DBMetaMatchSubStage.valueOf(target + "_" + mode);
    }

    /**
     * Reads the stage from the sub-stage's suffix, testing PARTIAL, then STEMMED, and otherwise
     * DIRECT.
     */
    static DBMetaMatchStage getMetaMatchStage(DBMetaMatchSubStage subStage) {
        String name = subStage.name();
        return name.endsWith("PARTIAL") ? DBMetaMatchStage.PARTIAL : name.endsWith("STEMMED") ? DBMetaMatchStage.STEMMED : DBMetaMatchStage.DIRECT;
    }

    /**
     * Direct and stemmed stages get fixed ranks. A partial rank is 0.7 times what
     * TreeUtil.getPartiallyMatchedRank gives from the name's word count, the hit count and
     * queryTokensCount. The synonym flag changes only the direct and stemmed ranks, so partial
     * synonyms rank like partial names.
     */
    static double getRank(DBMetaMatchSubStage subStage, MatchDetails matchDetails, int queryTokensCount) {
        boolean synonym = subStage.name().contains("SYNONYM") || subStage.name().contains("SYNOYM");
        switch (getMetaMatchStage(subStage)) {
            case DIRECT:
                return synonym ? SYNONYM_DIRECT_RANK : DIRECT_RANK;
            case STEMMED:
                return synonym ? SYNONYM_STEMMED_RANK : STEMMED_RANK;
            default:
                return PARTIAL_RANK * TreeUtil.getPartiallyMatchedRank(matchDetails.getActualTokensCount(), matchDetails.getOccurenceCount(), queryTokensCount);
        }
    }

    /**
     * Whether the name's words were hit in their own order.
     */
    static boolean isOrdered(ArrayList<Byte> metaTokenPositions) {
        // Positions need only be non-decreasing, so repeats pass, and an empty or one-element list
        // counts as ordered; [0, 2, 1] gives false.
        for (int i = 1; i < metaTokenPositions.size(); i++) {
            if (metaTokenPositions.get(i) < metaTokenPositions.get(i - 1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same hits with the category of each leaf turned into its stemmed form, for hits of a
     * stemmed query word.
     */
    public static Map<MatchType, Set<Leaf>> convertToStemmedMatchCategory(Map<MatchType, Set<Leaf>> matchTypeVSLeaves) {
        // A null input gives an empty map rather than null, so callers can test its keys directly.
        Map<MatchType, Set<Leaf>> converted = new LinkedHashMap<>();
        if (matchTypeVSLeaves == null) {
            return converted;
        }
        for (Map.Entry<MatchType, Set<Leaf>> entry : matchTypeVSLeaves.entrySet()) {
            Set<Leaf> leaves = new LinkedHashSet<>();
            for (Leaf leaf : entry.getValue()) {
                DBMetaMatchCategory category = DBMetaMatchUtil.getDBMetaMatchCategory(leaf.getMatchCategory());
                DBMetaMatchCategory stemmed = category == null ? null : DBMetaMatchUtil.getStemmedType(category);
                // Only leaves whose category has a different stemmed form and whose id is a
                // DBMetaIDHolder are copied with the stemmed byte code. The copy keeps the id,
                // word count, position and dictionary types, and the trie's own leaf is left
                // unchanged.
                if (stemmed != null && stemmed != category && leaf.getID() instanceof DBMetaIDHolder) {
                    leaves.add(new DBMetaLeaf((DBMetaIDHolder) leaf.getID(), leaf.getActualTokensCount(), leaf.getTokenPosition(),
                            DBMetaMatchUtil.getDBMetaMatchCategory(stemmed), leaf.getDictTypes()));
                } else {
                    leaves.add(leaf);
                }
            }
            converted.put(entry.getKey(), leaves);
        }
        return converted;
    }
}

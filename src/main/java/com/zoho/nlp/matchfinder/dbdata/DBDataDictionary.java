/*
 * Finds spans of a token array that match database data values held in the model's tree, and
 * collects them as ranked categories in one DBDataDictSpan. The constructor runs the whole
 * pipeline. Per-token leaf matches are grouped into probable phrases. Each phrase's tokens are
 * lower-cased, stemmed and merged into per-ID-holder match details, which TreeUtil splits into
 * exact and partial span entries. Each entry that passes the adjacency check becomes a category
 * whose span probability is its rank. Failures are logged rather than thrown.
 */
package com.zoho.nlp.matchfinder.dbdata;

import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.datamodel.data.DBDataInterface;
import com.zoho.nlp.matchfinder.AbstractMisc;
import com.zoho.nlp.matchfinder.AbstractTreeDictionary;
import com.zoho.nlp.matchfinder.DictInfo;
import com.zoho.nlp.matchfinder.MatchCategory;
import com.zoho.nlp.matchfinder.MatchDetails;
import com.zoho.nlp.matchfinder.MatchFinderType;
import com.zoho.nlp.matchfinder.QueryCategory;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaDictionary;
import com.zoho.nlp.treedatastructure.AbstractIDHolder;
import com.zoho.nlp.treedatastructure.Leaf;
import com.zoho.nlp.treedatastructure.TreeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

public class DBDataDictionary extends AbstractTreeDictionary {

    private static final Logger LOGGER = Logger.getLogger(DBMetaDictionary.class.getName());

    private DBDataDictSpan dictSpan;

    private DBDataInterface trieDBDataImpl;

    public DBDataDictionary(
            String[] tokens,
            DBDataMatchFinderModel dbDataMatchFinderModel,
            DBDataInterface trieDataImpl,
            Boolean doStemMatch,
            int maxEdits,
            Long dbID
    ) throws Exception {
        // Delegates with null as the allowed-cluster set.
        this(tokens, dbDataMatchFinderModel, null, trieDataImpl, doStemMatch, maxEdits, dbID);
        this.trieDBDataImpl = trieDataImpl;
    }

    public DBDataDictionary(
            String[] tokens,
            DBDataMatchFinderModel dbDataMatchFinderModel,
            Set<Long> allowedClusters,
            DBDataInterface trieDataImpl,
            Boolean doStemMatch,
            int maxEdits,
            Long dbID
    ) throws Exception {
        // Must be set before updateDictSpans runs, because the tree lookup and
        // updateProbableDictEntries both read this field.
        this.trieDBDataImpl = trieDataImpl;
        // Created before matching so the add methods have a target; if matching throws part way,
        // getDictSpans still returns whatever was added before the failure.
        dictSpan = new DBDataDictSpan();
        try {
            updateDictSpans(tokens, dbDataMatchFinderModel, allowedClusters, doStemMatch, maxEdits, dbID);
        } catch (Exception e) {
            // The exception is swallowed here, so callers cannot tell a failed match from a phrase
            // with no matches.
            LOGGER.log(Level.SEVERE, "Exception occured while getting spans using column dictionary", e);
        }
    }

    public DBDataDictSpan getDictSpans() {
        return dictSpan;
    }

    private void updateDictSpans(String[] tokens, DBDataMatchFinderModel dbDataMatchFinderModel, Set<Long> allowedClusters, Boolean doStemMatch, int maxEdits, Long dbID) throws Exception {
        // Maps each token index to the leaves it matched, grouped by query category, looked up in
        // the model's tree; the stemming flag and edit limit are passed through to this lookup.
        Map<Integer, Map<QueryCategory, Set<Leaf>>> tokenWiseMatches = getIndexWiseMatches(tokens, dbDataMatchFinderModel.getTree(), dbDataMatchFinderModel.getModelKey(), MatchFinderType.DB_DATA, trieDBDataImpl, doStemMatch, maxEdits, dbID);
        // Each row lists the token indexes of one probable phrase.
        Integer[][] indeces = getProbablePhraseIndeces(tokenWiseMatches);
        for (int i = 0; i < indeces.length; i++) {
            int phraseTokensCount = indeces[i].length;
            // The row's smallest index is taken as the phrase start; rows for which this comes
            // back null are skipped.
            Integer phraseStartIndexCount = getMinIndex(indeces[i]);
            if (phraseStartIndexCount != null) {
                updateDictSpans(indeces[i], tokenWiseMatches, allowedClusters, phraseTokensCount, phraseStartIndexCount, tokens, dbID);
            }
        }
    }

    private void updateDictSpans(
            Integer[] probablePhraseIndeces,
            Map<Integer, Map<QueryCategory, Set<Leaf>>> indexWiseMatchInfo,
            Set<Long> allowedClusters,
            int phraseTokensCount,
            int phraseStartIndex,
            String[] tokens,
            Long dbID
    ) throws IOException, Exception {

        // Filled by TreeUtil.getMatchDetails for every token of the phrase and later handed to
        // updateProbableDictEntries, so one map has to cover the whole phrase.
        Map<AbstractIDHolder, Map<String, LinkedHashSet<Byte>>> idHolderVSTokenPositions;
        idHolderVSTokenPositions = new HashMap<>();
        Map<AbstractIDHolder, Map<MatchCategory, MatchDetails>> idHolderMatchDetails;
        idHolderMatchDetails = new HashMap<>();
        String lowerCasedToken, stemmedEntityToken;
        for (int i = 0; i < probablePhraseIndeces.length; i++) {
            // The token index is narrowed to a short for the word position; an index above
            // Short.MAX_VALUE would wrap to a negative value.
            short wordPos = probablePhraseIndeces[i].shortValue();
            Map<QueryCategory, Set<Leaf>> queryCategoryVSLeaves = indexWiseMatchInfo.get(probablePhraseIndeces[i]);
            // Every token is lower-cased and then stemmed here, whatever the doStemMatch flag was.
            lowerCasedToken = tokens[probablePhraseIndeces[i]].toLowerCase();
            stemmedEntityToken = TreeUtil.getStemmedValue(lowerCasedToken);
            Set<MatchDetails> matchDetails2 = TreeUtil.getMatchDetails(stemmedEntityToken, queryCategoryVSLeaves, idHolderVSTokenPositions);
            // Merges this token's match details into idHolderMatchDetails, together with the
            // allowed clusters and the token's word position.
            DBDataUtil.updateDataOccurencesMap(matchDetails2.toArray(new MatchDetails[matchDetails2.size()]), allowedClusters, idHolderMatchDetails, wordPos);
        }
        // The exact-match map and the partial-match map, both keyed by span, start empty and are
        // filled by updateProbableDictEntries.
        Map<Span, Set<DictInfo>> exactlyMatchedEntries = new HashMap<>(), partiallyMatchedEntries = new HashMap<>();
        AbstractMisc dbDataMiscImpl = new DBDataMiscImpl();
        // Splits the accumulated per-ID-holder details into exact and partial span entries, using
        // DBDataMiscImpl for the data-specific parts and null for the argument after the token
        // positions.
        TreeUtil.updateProbableDictEntries(idHolderMatchDetails, exactlyMatchedEntries, partiallyMatchedEntries, trieDBDataImpl, phraseTokensCount, dbDataMiscImpl, idHolderVSTokenPositions, null, dbID);
        updateDictSpans(exactlyMatchedEntries, partiallyMatchedEntries, phraseTokensCount, phraseStartIndex, dbID);
    }

    private void updateDictSpans(
            Map<Span, Set<DictInfo>> spanVSAllTokensMatchedColIDS,
            Map<Span, Set<DictInfo>> spanVSPartialTokensMatchedColIDs,
            int phraseTokensCount,
            int phraseStartIndex,
            Long dbID
    ) throws Exception {
        Iterator allTokensMatchedIterator = spanVSAllTokensMatchedColIDS.entrySet().iterator();
        while (allTokensMatchedIterator.hasNext()) {
            Map.Entry<Span, Set<DictInfo>> entry = (Map.Entry<Span, Set<DictInfo>>) allTokensMatchedIterator.next();
            Span span = entry.getKey();
            Set<DictInfo> dictMetaSet = entry.getValue();
            for (DictInfo dictMeta : dictMetaSet) {
                // An exact entry is kept only when its occurrence count equals its number of user
                // token positions: for example, 3 occurrences with 3 positions pass, while 2
                // occurrences with 3 positions are dropped.
                int enteredTokensMatchCount = dictMeta.getMatchDetails().getOccurenceCount();
                int subPhraseTokensCount = dictMeta.getMatchDetails().getUserTokenPosList().size();
                if (enteredTokensMatchCount == subPhraseTokensCount) {
                    updateAllTokensMatchedDictSpans(dictMeta, span, phraseTokensCount, dbID);
                }
            }
        }
        Iterator partialColIterator = spanVSPartialTokensMatchedColIDs.entrySet().iterator();
        while (partialColIterator.hasNext()) {
            Map.Entry<Span, Set<DictInfo>> entry = (Map.Entry<Span, Set<DictInfo>>) partialColIterator.next();
            Span span = entry.getKey();
            Set<DictInfo> dictMetaSet = entry.getValue();
            // Partial entries skip the occurrence-count check and go straight to the adjacency
            // check.
            for (DictInfo dictMeta : dictMetaSet) {
                updatePartialTokensMatchedDictSpans(dictMeta, span, phraseTokensCount, dbID);
            }
        }
    }

    private void updateAllTokensMatchedDictSpans(DictInfo dictMeta, Span span, Integer entitiesCount, Long dbID) throws Exception {
        // The adjacency check receives a copy, so the list stored in MatchDetails is not handed to
        // it; the list must be an ArrayList for this cast to succeed.
        ArrayList<Byte> userTokenPostList = (ArrayList) dictMeta.getMatchDetails().getUserTokenPosList().clone();
        // Entries that fail the adjacency check add nothing.
        if (!allTokensPresentAdjacentToEach(userTokenPostList)) {
            return;
        }
        MatchDetails matchDetails = dictMeta.getMatchDetails();
        // Derives a sub-stage and a rank from the match details and the phrase token count; only
        // the rank is used below.
        Pair<DBDataMatchSubStage, DBDataMatchRank> dbDataMatchSubStageVSDBDataMatchRank = DBDataUtil.getDirectlyMatchedDataStageRank(matchDetails, entitiesCount);
        DBDataMatchRank dbDataMatchRank = dbDataMatchSubStageVSDBDataMatchRank.getSecond();
        // Rebuilds the span with the same bounds and type but with the rank as its probability,
        // and this new span becomes the key in DBDataDictSpan.
        span = new Span(span.getStart(), span.getEnd(), span.getType(), dbDataMatchRank.getRank());
        // The category takes its stage from the rank and holds one ID, the DictInfo's ID holder.
        DBDataDictSpanCategory dictSpanCategory = new DBDataDictSpanCategory(dbDataMatchRank.getDBDataMatchStage(), span);
        dictSpanCategory.addID(dictMeta.getIDHolder());
        dictSpan.addDictSpanCategory(span, dictSpanCategory);

    }

    private void updatePartialTokensMatchedDictSpans(DictInfo dictMeta, Span span, Integer entitiesCount, Long dbID) throws Exception {
        ArrayList<Byte> userTokenPostList = (ArrayList) dictMeta.getMatchDetails().getUserTokenPosList().clone();
        if (!allTokensPresentAdjacentToEach(userTokenPostList)) {
            return;
        }
        MatchDetails matchDetails = dictMeta.getMatchDetails();
        // Same steps as the exact path, but the stage and rank come from the partial-match rule.
        Pair<DBDataMatchSubStage, DBDataMatchRank> dbDataMatchSubStageVSDBDataMatchRank = DBDataUtil.getPartialMatchedDataStageRank(matchDetails, entitiesCount);
        DBDataMatchRank dbDataMatchRank = dbDataMatchSubStageVSDBDataMatchRank.getSecond();
        // Unlike the exact path, the ID here comes from the trie leaf, which must be a DBDataLeaf
        // or the cast throws.
        DBDataLeaf trieDBDataLeaf = (DBDataLeaf) matchDetails.getTrieLeaf();
        span = new Span(span.getStart(), span.getEnd(), span.getType(), dbDataMatchRank.getRank());
        DBDataDictSpanCategory dictSpanCategory = new DBDataDictSpanCategory(dbDataMatchRank.getDBDataMatchStage(), span);
        dictSpanCategory.addID(trieDBDataLeaf.getID());
        dictSpan.addDictSpanCategory(span, dictSpanCategory);

    }

}

/*
 * Looks query words up in the trie of a DataMatchFinderModel in two ways. getMatches scores each
 * dictionary value by how many of its word positions the query words hit, as typed or stemmed.
 * findDict finds runs of consecutive tokens that spell a whole entry, starting from its first
 * word. Both read only the model's trie and filter leaves by the category byte the model stored
 * them under. findDict also asks the TreeDataInterface for an entry's original text, for
 * edit-distance checks, and for the name of its dictionary type.
 */
package com.zoho.nlp.matchfinder.data;

import com.zoho.nlp.matchfinder.DataDictSpanCategory;
import com.zoho.nlp.matchfinder.DataMatch;
import com.zoho.nlp.matchfinder.DataMatchStage;
import com.zoho.nlp.matchfinder.MatchType;
import com.zoho.nlp.matchfinder.idholder.data.DataIDHolder;
import com.zoho.nlp.treedatastructure.AbstractIDHolder;
import com.zoho.nlp.treedatastructure.Leaf;
import com.zoho.nlp.treedatastructure.TreeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import opennlp.tools.util.Span;

/**
 * Finds the values of a plain data dictionary (keywords, constants) that a query names.
 */
public class DataMatchFinder {

    private final DataMatchFinderModel dataMatchFinderModel;

    /**
     * Used only by findDict. getData receives the id held inside a DataIDHolder, and getDictType
     * turns a leaf's first dict type byte into the span's type.
     */
    private final TreeDataInterface treeDataImpl;

    public DataMatchFinder(DataMatchFinderModel dataMatchFinderModel, TreeDataInterface treeDataImpl) {
        this.dataMatchFinderModel = dataMatchFinderModel;
        this.treeDataImpl = treeDataImpl;
    }

    /**
     * Each value whose words the query holds, best first. A value scores the share of its words
     * found in the query, over the longer of the two, so "price" gives 1 for the keyword "price"
     * and 0.5 for "unit price"; a value known under several texts takes its best one.
     */
    public DataMatch[] getMatches(String query, Boolean queryPreProcessing) {
        if (dataMatchFinderModel == null || query == null) {
            return new DataMatch[0];
        }
        // Only an explicit TRUE preprocesses; null or FALSE uses the query as given. Tokens that
        // differ from the preprocessed form stored in the tree then find no exact match.
        String value = Boolean.TRUE.equals(queryPreProcessing) ? TreeUtil.preProcessValue(query) : query;
        String[] tokens = TreeUtil.splitByWhiteSpace(value);
        // Each form is checked against its own category: a raw token counts only DATA leaves and
        // its stem only DATA_STEMMED leaves. DATA_SPLIT leaves are never counted here.
        byte dataCategory = DataMatchUtil.getDBMetaMatchCategory(DataMatchCategory.DATA);
        byte stemmedCategory = DataMatchUtil.getDBMetaMatchCategory(DataMatchCategory.DATA_STEMMED);

        // Maps each entry (id plus text index) to the set of its word positions hit by any query
        // token. Being a set, a word hit both as typed and through its stem, or by a repeated
        // query word, counts once.
        Map<DataIDHolder<?>, Set<Byte>> entryVSPositions = new LinkedHashMap<>();
        // Word count of each entry, taken from the last of its leaves seen.
        Map<DataIDHolder<?>, Byte> entryVSTokensCount = new HashMap<>();
        for (String token : tokens) {
            addLeaves(token, dataCategory, entryVSPositions, entryVSTokensCount);
            addLeaves(TreeUtil.getStemmedValue(token), stemmedCategory, entryVSPositions, entryVSTokensCount);
        }

        Map<Object, Double> idVSProbability = new LinkedHashMap<>();
        for (Map.Entry<DataIDHolder<?>, Set<Byte>> entry : entryVSPositions.entrySet()) {
            int entryTokens = entryVSTokensCount.get(entry.getKey());
            // Example: for the entry "unit price" (2 words) and the query "price list", only
            // position 1 is hit, so the score is 1 / max(2, 2) = 0.5. The keyword "price" against
            // the query "unit price" gives 1 / max(1, 2) = 0.5.
            double probability = (double) entry.getValue().size() / Math.max(entryTokens, tokens.length);
            // The main text and the alternate texts of one value share this id, so the value keeps
            // the highest of their scores. Insertion order is first-hit order, and the stable sort
            // keeps it among equal scores.
            Object dataID = entry.getKey().getID();
            Double previous = idVSProbability.get(dataID);
            if (previous == null || previous < probability) {
                idVSProbability.put(dataID, probability);
            }
        }
        List<DataMatch> matches = new ArrayList<>();
        for (Map.Entry<Object, Double> entry : idVSProbability.entrySet()) {
            matches.add(new DataMatch<>(entry.getKey(), entry.getValue()));
        }
        DataMatch[] dataMatches = matches.toArray(new DataMatch[matches.size()]);
        Arrays.sort(dataMatches, (a, b) -> Double.compare(b.getProbability(), a.getProbability()));
        return dataMatches;
    }

    private void addLeaves(String token, byte matchCategory, Map<DataIDHolder<?>, Set<Byte>> entryVSPositions, Map<DataIDHolder<?>, Byte> entryVSTokensCount) {
        // Only exact whole-word hits count; a token with no exact hit adds nothing.
        Set<Leaf> leaves = dataMatchFinderModel.getTree().search(token).get(MatchType.EXACT);
        if (leaves == null) {
            return;
        }
        for (Leaf leaf : leaves) {
            if (leaf.getMatchCategory() != matchCategory || !(leaf.getID() instanceof DataIDHolder)) {
                continue;
            }
            DataIDHolder<?> id = (DataIDHolder<?>) leaf.getID();
            entryVSPositions.computeIfAbsent(id, k -> new HashSet<>()).add(leaf.getTokenPosition());
            entryVSTokensCount.put(id, leaf.getActualTokensCount());
        }
    }

    /**
     * The spans of the tokens that name a whole dictionary entry, its words in order. A word
     * matches as it is, through its stem (with tokensStemming), or within editDistanceFuzzyMatch
     * edits of the entry's original text; the span takes the loosest stage of its words and the
     * name of the entry's first dictionary type.
     */
    public DataDictSpan findDict(String[] tokens, Boolean tokensStemming, int editDistanceFuzzyMatch) {
        DataDictSpan dataDictSpan = new DataDictSpan();
        if (dataMatchFinderModel == null || tokens == null) {
            return dataDictSpan;
        }
        // Holds, for each token, a map of the leaves it can stand for and how each matched. Index
        // i belongs to tokens[i], and the span offsets below rely on that.
        List<Map<Leaf, DataMatchStage>> tokenWiseLeaves = new ArrayList<>();
        for (String token : tokens) {
            tokenWiseLeaves.add(getTokenLeaves(TreeUtil.preProcessValue(token), tokensStemming, editDistanceFuzzyMatch));
        }
        for (int start = 0; start < tokens.length; start++) {
            // Only a leaf at position 0 starts a candidate span, whose length is the entry's word
            // count. The candidate is dropped if it would run past the last token.
            for (Map.Entry<Leaf, DataMatchStage> first : tokenWiseLeaves.get(start).entrySet()) {
                Leaf leaf = first.getKey();
                int count = leaf.getActualTokensCount();
                if (leaf.getTokenPosition() != 0 || start + count > tokens.length) {
                    continue;
                }
                DataMatchStage stage = first.getValue();
                // Each following token must hold a leaf of the same id at the next position, and
                // the loop stops as soon as one is missing. Example: the entry "new york city"
                // starting at token 2 needs position 1 at token 3 and position 2 at token 4.
                for (int k = 1; k < count && stage != null; k++) {
                    DataMatchStage next = getStage(tokenWiseLeaves.get(start + k), leaf.getID(), k);
                    // Stages are ordered DIRECT, STEMMED, PARTIAL, so the span keeps the loosest
                    // one. Example: direct, stemmed, direct gives STEMMED, while a null ends the
                    // match.
                    stage = next == null ? null : (next.ordinal() > stage.ordinal() ? next : stage);
                }
                if (stage != null) {
                    // Leaves with an empty dict type array, as the models from DataMatcherUtil
                    // have, give a span with a null type.
                    String type = leaf.getDictTypes() != null && leaf.getDictTypes().length > 0 ? treeDataImpl.getDictType(leaf.getDictTypes()[0]) : null;
                    // The span end is exclusive, and its probability is fixed at 1.
                    Span span = new Span(start, start + count, type, 1d);
                    DataDictSpanCategory dictSpanCategory = new DataDictSpanCategory(stage, span);
                    dictSpanCategory.addID(leaf.getID());
                    // addDictSpanCategory folds this into an equal category already stored under
                    // the span.
                    dataDictSpan.addDictSpanCategory(span, dictSpanCategory);
                }
            }
        }
        return dataDictSpan;
    }

    private Map<Leaf, DataMatchStage> getTokenLeaves(String token, Boolean tokensStemming, int editDistance) {
        // putIfAbsent in the later passes means a leaf found directly is never downgraded to a
        // stemmed or fuzzy stage.
        Map<Leaf, DataMatchStage> leaves = new LinkedHashMap<>();
        if (token == null || token.isEmpty()) {
            return leaves;
        }
        byte dataCategory = DataMatchUtil.getDBMetaMatchCategory(DataMatchCategory.DATA);
        Map<MatchType, Set<Leaf>> matches = dataMatchFinderModel.getTree().search(token);
        // An exact hit counts only under DATA, that is, as one of the entry's own words.
        for (Leaf leaf : matches.getOrDefault(MatchType.EXACT, new HashSet<>())) {
            if (leaf.getMatchCategory() == dataCategory) {
                leaves.put(leaf, DataMatchStage.DATA_ACTUAL_DIRECT);
            }
        }
        if (Boolean.TRUE.equals(tokensStemming)) {
            byte stemmedCategory = DataMatchUtil.getDBMetaMatchCategory(DataMatchCategory.DATA_STEMMED);
            // The stemmed token is searched separately and matched only against DATA_STEMMED
            // leaves, which exist only if the model was built with stemming.
            Set<Leaf> stemmed = dataMatchFinderModel.getTree().search(TreeUtil.getStemmedValue(token)).get(MatchType.EXACT);
            for (Leaf leaf : stemmed == null ? new HashSet<Leaf>() : stemmed) {
                if (leaf.getMatchCategory() == stemmedCategory) {
                    leaves.putIfAbsent(leaf, DataMatchStage.DATA_ACTUAL_STEMMED);
                }
            }
        }
        // Fuzzy candidates are the PARTIAL results of the raw token's search. isWithinEdits then
        // keeps only those within editDistance of the original word.
        if (editDistance > 0) {
            for (Leaf leaf : matches.getOrDefault(MatchType.PARTIAL, new HashSet<>())) {
                if (leaf.getMatchCategory() == dataCategory && leaf.getID() instanceof DataIDHolder && isWithinEdits(leaf, token, editDistance)) {
                    leaves.putIfAbsent(leaf, DataMatchStage.DATA_ACTUAL_PARTIAL);
                }
            }
        }
        return leaves;
    }

    private boolean isWithinEdits(Leaf leaf, String token, int editDistance) {
        // Compares against the entry's original text fetched by id and preprocessed again, not
        // against the trie key. A null text means no fuzzy match.
        String data = TreeUtil.preProcessValue(treeDataImpl.getData(((DataIDHolder<?>) leaf.getID()).getID()));
        if (data == null) {
            return false;
        }
        String[] words = TreeUtil.splitByWhiteSpace(data);
        // A leaf position past the end of the text's words gives false instead of an index error.
        return leaf.getTokenPosition() < words.length && TreeUtil.getEditDistance(words[leaf.getTokenPosition()], token) <= editDistance;
    }

    /**
     * Returns the tightest stage (lowest ordinal) among leaves of this id at this position in one
     * token's map, or null if there is none. Equality of the id holders decides what counts as the
     * same entry.
     */
    private static DataMatchStage getStage(Map<Leaf, DataMatchStage> leaves, AbstractIDHolder id, int tokenPosition) {
        DataMatchStage stage = null;
        for (Map.Entry<Leaf, DataMatchStage> entry : leaves.entrySet()) {
            if (entry.getKey().getTokenPosition() == tokenPosition && entry.getKey().getID().equals(id)
                    && (stage == null || entry.getValue().ordinal() < stage.ordinal())) {
                stage = entry.getValue();
            }
        }
        return stage;
    }
}

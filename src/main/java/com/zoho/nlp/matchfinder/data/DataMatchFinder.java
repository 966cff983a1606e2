package com.zoho.nlp.matchfinder.data;

import com.zoho.nlp.matchfinder.DataMatch;
import com.zoho.nlp.matchfinder.MatchType;
import com.zoho.nlp.matchfinder.idholder.data.DataIDHolder;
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

/**
 * Finds the values of a plain data dictionary (keywords, constants) that a query names.
 */
public class DataMatchFinder {

    private final DataMatchFinderModel dataMatchFinderModel;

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
        String value = Boolean.TRUE.equals(queryPreProcessing) ? TreeUtil.preProcessValue(query) : query;
        String[] tokens = TreeUtil.splitByWhiteSpace(value);
        byte dataCategory = DataMatchUtil.getDBMetaMatchCategory(DataMatchCategory.DATA);
        byte stemmedCategory = DataMatchUtil.getDBMetaMatchCategory(DataMatchCategory.DATA_STEMMED);

        Map<DataIDHolder<?>, Set<Byte>> entryVSPositions = new LinkedHashMap<>();
        Map<DataIDHolder<?>, Byte> entryVSTokensCount = new HashMap<>();
        for (String token : tokens) {
            addLeaves(token, dataCategory, entryVSPositions, entryVSTokensCount);
            addLeaves(TreeUtil.getStemmedValue(token), stemmedCategory, entryVSPositions, entryVSTokensCount);
        }

        Map<Object, Double> idVSProbability = new LinkedHashMap<>();
        for (Map.Entry<DataIDHolder<?>, Set<Byte>> entry : entryVSPositions.entrySet()) {
            int entryTokens = entryVSTokensCount.get(entry.getKey());
            double probability = (double) entry.getValue().size() / Math.max(entryTokens, tokens.length);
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
}

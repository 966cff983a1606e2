package com.zoho.nlp.matchfinder.dbdata;

import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.matchfinder.MatchCategory;
import com.zoho.nlp.matchfinder.MatchDetails;
import com.zoho.nlp.matchfinder.MatchType;
import com.zoho.nlp.matchfinder.idholder.dbdata.AbstractDBDataIDHolder;
import com.zoho.nlp.matchfinder.idholder.dbdata.DBDataIDHolder;
import com.zoho.nlp.treedatastructure.AbstractIDHolder;
import com.zoho.nlp.treedatastructure.Leaf;
import com.zoho.nlp.treedatastructure.TreeUtil;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Steps of the data dictionary matching: collecting the hits of the query words per value, and
 * the stage and rank of a match from its category and how many words matched.
 */
public class DBDataUtil {

    /**
     * Base ranks step down from direct to stemmed to partial; each synonym sits 0.05 below its own
     * form.
     */
    private static final double DIRECT_RANK = 1.0d;
    private static final double SYNONYM_DIRECT_RANK = 0.95d;
    private static final double STEMMED_RANK = 0.9d;
    private static final double SYNONYM_STEMMED_RANK = 0.85d;
    private static final double PARTIAL_RANK = 0.7d;
    private static final double SYNONYM_PARTIAL_RANK = 0.65d;

    /**
     * Adds the hits of the query word at wordPos to the hits collected per value and category;
     * values of clusters outside allowedClusters (when given) are left out.
     */
    public static void updateDataOccurencesMap(MatchDetails[] matchDetailsArr, Set<Long> allowedClusters,
            Map<AbstractIDHolder, Map<MatchCategory, MatchDetails>> idHolderVSMatchDetails, int wordPos) {
        for (MatchDetails matchDetails : matchDetailsArr) {
            AbstractIDHolder idHolder = matchDetails.getIDHolder();
            // A null allowedClusters keeps everything, and ids of other holder types are never
            // filtered out.
            if (allowedClusters != null && idHolder instanceof AbstractDBDataIDHolder
                    && !allowedClusters.contains(((AbstractDBDataIDHolder) idHolder).getClusterID())) {
                continue;
            }
            MatchCategory matchCategory = DBDataMatchUtil.getDBDataMatchCategory(matchDetails.getMatchCategory());
            // Leaves with a code outside DBDataMatchCategory are skipped.
            if (matchCategory == null) {
                continue;
            }
            Map<MatchCategory, MatchDetails> categoryVSMatchDetails = idHolderVSMatchDetails.computeIfAbsent(idHolder, k -> new LinkedHashMap<>());
            MatchDetails existing = categoryVSMatchDetails.get(matchCategory);
            if (existing == null) {
                // The first details object is stored and then mutated by later hits, so the
                // caller's object changes.
                categoryVSMatchDetails.put(matchCategory, matchDetails);
                existing = matchDetails;
            } else {
                for (Byte metaTokenPos : matchDetails.getMetaTokenPosList()) {
                    existing.addMetaTokenPos(metaTokenPos);
                }
            }
            // Runs for new and merged details alike. For "new york pizza" hitting the value "new
            // york" at words 0 and 1, the count ends at 2.
            existing.addUserTokenPos((byte) wordPos);
        }
    }

    /**
     * The same hits with the category of each leaf turned into its stemmed form, for hits of a
     * stemmed query word.
     */
    public static Map<MatchType, Set<Leaf>> convertToStemmedMatchCategory(Map<MatchType, Set<Leaf>> matchTypeVSLeaves) {
        // Null input gives an empty map, and the input leaves are never changed.
        Map<MatchType, Set<Leaf>> converted = new LinkedHashMap<>();
        if (matchTypeVSLeaves == null) {
            return converted;
        }
        for (Map.Entry<MatchType, Set<Leaf>> entry : matchTypeVSLeaves.entrySet()) {
            Set<Leaf> leaves = new LinkedHashSet<>();
            for (Leaf leaf : entry.getValue()) {
                DBDataMatchCategory category = DBDataMatchUtil.getDBDataMatchCategory(leaf.getMatchCategory());
                DBDataMatchCategory stemmed = DBDataMatchUtil.getStemmedType(category);
                // Already-stemmed leaves, unknown codes and other id types pass through as they
                // are.
                if (stemmed != null && stemmed != category && leaf.getID() instanceof DBDataIDHolder) {
                    // Rebuilt as a new leaf so the stemmed hit groups under the stemmed category,
                    // apart from hits as typed.
                    leaves.add(new DBDataLeaf((DBDataIDHolder) leaf.getID(), leaf.getActualTokensCount(), leaf.getTokenPosition(),
                            DBDataMatchUtil.getDBDataMatchCategory(stemmed), leaf.getDictTypes()));
                } else {
                    leaves.add(leaf);
                }
            }
            converted.put(entry.getKey(), leaves);
        }
        return converted;
    }

    /**
     * A value all of whose words were hit: direct, or stemmed when it was hit through stems;
     * synonyms rank a little below the value itself.
     */
    public static Pair<DBDataMatchSubStage, DBDataMatchRank> getDirectlyMatchedDataStageRank(MatchDetails matchDetails, int entitiesCount) {
        DBDataMatchCategory category = DBDataMatchUtil.getDBDataMatchCategory(matchDetails.getMatchCategory());
        boolean synonym = DBDataMatchUtil.isSynonym(category);
        // The stemmed check comes first, so a stemmed synonym gets DATA_SYNONYM_STEMMED with rank
        // 0.85.
        if (DBDataMatchUtil.isStemmed(category)) {
            return new Pair<>(synonym ? DBDataMatchSubStage.DATA_SYNONYM_STEMMED : DBDataMatchSubStage.DATA_ACTUAL_STEMMED,
                    new DBDataMatchRank(DBDataMatchStage.DATA_ACTUAL_STEMMED, synonym ? SYNONYM_STEMMED_RANK : STEMMED_RANK));
        }
        // Synonyms share the stage of the value itself and differ only in sub-stage and rank.
        return new Pair<>(synonym ? DBDataMatchSubStage.DATA_SYNONYM_DIRECT : DBDataMatchSubStage.DATA_ACTUAL_DIRECT,
                new DBDataMatchRank(DBDataMatchStage.DATA_ACTUAL_DIRECT, synonym ? SYNONYM_DIRECT_RANK : DIRECT_RANK));
    }

    /**
     * A value hit in part: ranked by the share of its words and of the query words that matched.
     */
    public static Pair<DBDataMatchSubStage, DBDataMatchRank> getPartialMatchedDataStageRank(MatchDetails matchDetails, int entitiesCount) {
        DBDataMatchCategory category = DBDataMatchUtil.getDBDataMatchCategory(matchDetails.getMatchCategory());
        // An unknown category is not a synonym, so it ranks as the value itself.
        boolean synonym = DBDataMatchUtil.isSynonym(category);
        double share = TreeUtil.getPartiallyMatchedRank(matchDetails.getActualTokensCount(), matchDetails.getOccurenceCount(), entitiesCount);
        // The base rank is scaled by the share: a share of 0.5 gives 0.35, or 0.325 for a synonym.
        return new Pair<>(synonym ? DBDataMatchSubStage.DATA_SYNOYM_PARTIAL : DBDataMatchSubStage.DATA_ACTUAL_PARTIAL,
                new DBDataMatchRank(DBDataMatchStage.DATA_ACTUAL_PARTIAL, (synonym ? SYNONYM_PARTIAL_RANK : PARTIAL_RANK) * share));
    }
}

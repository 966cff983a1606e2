package com.zoho.nlp.treedatastructure;

import com.zoho.nlp.datamodel.data.DBDataInterface;
import com.zoho.nlp.matchfinder.AbstractMisc;
import com.zoho.nlp.matchfinder.DictInfo;
import com.zoho.nlp.matchfinder.MatchCategory;
import com.zoho.nlp.matchfinder.MatchDetails;
import com.zoho.nlp.matchfinder.QueryCategory;
import com.zoho.nlp.matchfinder.dbdata.DBDataMatchStage;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchSubStage;
import com.zoho.nlp.matchfinder.idholder.dbdata.AbstractDBDataIDHolder;
import com.zoho.nlp.stemmer.SnowballStemmer;
import com.zoho.nlp.stemmer.Stemmer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import opennlp.tools.util.Span;

/**
 * Text normalisation for the dictionary trees (every word is put in the tree and looked up in
 * the same form) and the checks made on tree matches.
 */
public class TreeUtil {

    /**
     * One stemmer is shared by every call of getStemmedValue.
     */
    private static final Stemmer STEMMER = new SnowballStemmer();

    /**
     * Lower-cased value with every character other than a letter or digit turned into a space
     * and the spaces collapsed; null for null.
     */
    public static String preProcessValue(String value) {
        String preProcessed = preProcessValueWithCase(value);
        return preProcessed == null ? null : preProcessed.toLowerCase();
    }

    /**
     * Same as preProcessValue but keeps the letter case.
     */
    public static String preProcessValueWithCase(String value) {
        if (value == null) {
            return null;
        }
        // A run of any non-letter, non-digit characters, whitespace included, becomes one space.
        // For example, "Sales-Q1  (EU)!" gives "Sales Q1 EU", and preProcessValue then gives
        // "sales q1 eu".
        return value.replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    /**
     * The value must not be null.
     */
    public static String[] splitByWhiteSpace(String value) {
        String trimmed = value.trim();
        // Splitting an empty string would give one empty word, so blank input gives no words.
        return trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
    }

    /**
     * Every word replaced by its stem.
     */
    public static String getStemmedValue(String value) {
        if (value == null) {
            return null;
        }
        // A blank value comes back as an empty string.
        String[] tokens = splitByWhiteSpace(value);
        for (int i = 0; i < tokens.length; i++) {
            tokens[i] = STEMMER.stem(tokens[i]);
        }
        return String.join(" ", tokens);
    }

    public static String mergeWithoutSpace(String value) {
        return value == null ? null : value.replaceAll("\\s+", "");
    }

    /**
     * Direct and stemmed matches are full matches; partial ones are not.
     */
    public static Boolean isFullMatch(DBMetaMatchSubStage metaMatchStage) {
        if (metaMatchStage == null) {
            return null;
        }
        // Goes by constant names: any stage not ending in _PARTIAL counts as full.
        return !metaMatchStage.name().endsWith("_PARTIAL");
    }

    public static Boolean isFullMatch(DBDataMatchStage dataMatchStage) {
        if (dataMatchStage == null) {
            return null;
        }
        // Only these two stages are full; every other stage counts as partial.
        return dataMatchStage == DBDataMatchStage.DATA_ACTUAL_DIRECT || dataMatchStage == DBDataMatchStage.DATA_ACTUAL_STEMMED;
    }

    /**
     * Share of the value's words and of the query's words that matched: occurrences divided by
     * the larger of the two word counts.
     */
    public static Double getPartiallyMatchedRank(int actualTokensCount, Integer occurencesCount, int userEntitiesCount) {
        // Dividing by the larger count caps the rank below 1 when either side has extra words. For
        // example, a 3-word value and a 2-word query with 2 occurrences give 2/3. No words or a
        // null count gives 0.
        int total = Math.max(actualTokensCount, userEntitiesCount);
        if (total <= 0 || occurencesCount == null) {
            return 0d;
        }
        return Math.min(1d, occurencesCount / (double) total);
    }

    /**
     * The non-blank lines of a file.
     */
    public static String[] readFileContents(String filePath) throws IOException {
        List<String> lines = new ArrayList<>();
        // Reads the whole file as UTF-8 and throws IOException if it cannot be read. Kept lines
        // are trimmed.
        for (String line : Files.readAllLines(Paths.get(filePath), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                lines.add(line.trim());
            }
        }
        return lines.toArray(new String[lines.size()]);
    }

    /**
     * Of the leaves found as probable typos of the token, those whose word in the column value is
     * within the edit distance of the token (compared stemmed when useStemmedData is set).
     */
    public static Set<Leaf> getFuzzyMatchedDBDataInfo(Set<Leaf> candidates, String token, Boolean useStemmedData, DBDataInterface dbDataImpl, int editDistance, Long dbID) {
        Set<Leaf> matched = new LinkedHashSet<>();
        if (candidates == null || token == null) {
            return matched;
        }
        for (Leaf leaf : candidates) {
            // Only database-value entries have a column value to compare against, so other leaves
            // are dropped.
            if (!(leaf.getID() instanceof AbstractDBDataIDHolder)) {
                continue;
            }
            AbstractDBDataIDHolder id = (AbstractDBDataIDHolder) leaf.getID();
            String[] distinctData = dbDataImpl.getDistinctData(dbID, id.getClusterID(), id.getTableID(), id.getColumnID());
            // Missing column data, or an index past its end, drops the leaf rather than failing.
            if (distinctData == null || id.getDataIndex() >= distinctData.length) {
                continue;
            }
            // The value is normalised, and stemmed if asked, the way tree words are, so the leaf's
            // token position indexes the same words. The token must already be in that form.
            String value = preProcessValue(distinctData[id.getDataIndex()]);
            if (Boolean.TRUE.equals(useStemmedData)) {
                value = getStemmedValue(value);
            }
            String[] words = splitByWhiteSpace(value);
            int position = leaf.getTokenPosition();
            // A position beyond the value's word count drops the leaf.
            if (position < words.length && getEditDistance(words[position], token) <= editDistance) {
                matched.add(leaf);
            }
        }
        return matched;
    }

    /**
     * Levenshtein distance between two words.
     */
    public static int getEditDistance(String a, String b) {
        // Keeps only two rows of the table, so memory grows with b alone. For example, "kitten"
        // against "sitting" gives 3.
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            // Swapping makes previous hold the last finished row. An empty a returns b's length.
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[b.length()];
    }

    /**
     * One MatchDetails per entry and match category hit by the query word (as typed and
     * stemmed), holding the positions of the entry's words it hit; the positions are also
     * recorded per entry under the (stemmed) query word.
     */
    public static Set<MatchDetails> getMatchDetails(String stemmedToken, Map<QueryCategory, Set<Leaf>> queryCategoryVSLeaves,
            Map<AbstractIDHolder, Map<String, LinkedHashSet<Byte>>> idHolderVSTokenPositions) {
        // Keyed by entry id and match category, so several hits on one entry share one
        // MatchDetails. List.of rejects nulls, so a leaf id must not be null.
        Map<List<Object>, MatchDetails> matchDetailsMap = new LinkedHashMap<>();
        if (queryCategoryVSLeaves == null) {
            return new LinkedHashSet<>();
        }
        for (Map.Entry<QueryCategory, Set<Leaf>> entry : queryCategoryVSLeaves.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            for (Leaf leaf : entry.getValue()) {
                List<Object> key = List.of(leaf.getID(), leaf.getMatchCategory());
                MatchDetails matchDetails = matchDetailsMap.get(key);
                if (matchDetails == null) {
                    // The query category of the first leaf seen for the key is the one kept.
                    matchDetails = new MatchDetails(leaf, entry.getKey());
                    matchDetailsMap.put(key, matchDetails);
                }
                matchDetails.addMetaTokenPos(leaf.getTokenPosition());
                if (idHolderVSTokenPositions != null) {
                    // Positions are grouped per stemmed query word; the set keeps each position
                    // once, in hit order.
                    idHolderVSTokenPositions.computeIfAbsent(leaf.getID(), k -> new LinkedHashMap<>())
                            .computeIfAbsent(stemmedToken, k -> new LinkedHashSet<>()).add(leaf.getTokenPosition());
                }
            }
        }
        // Order is that in which each entry was first hit.
        return new LinkedHashSet<>(matchDetailsMap.values());
    }

    /**
     * Sorts the entries hit by the query words into those all of whose words were hit (each by a
     * query word of its own) and those hit in part, keyed by the span of the query words that hit
     * them.
     */
    public static void updateProbableDictEntries(Map<AbstractIDHolder, Map<MatchCategory, MatchDetails>> idHolderVSMatchDetails,
            Map<Span, Set<DictInfo>> exactlyMatchedEntries, Map<Span, Set<DictInfo>> partiallyMatchedEntries, Object treeDataImpl,
            int phraseTokensCount, AbstractMisc misc, Map<AbstractIDHolder, Map<String, LinkedHashSet<Byte>>> idHolderVSTokenPositions,
            String query, Long dbID) {
        for (Map.Entry<AbstractIDHolder, Map<MatchCategory, MatchDetails>> entry : idHolderVSMatchDetails.entrySet()) {
            AbstractIDHolder idHolder = entry.getKey();
            for (MatchDetails matchDetails : entry.getValue().values()) {
                ArrayList<Byte> userTokenPositions = matchDetails.getUserTokenPosList();
                // With no query positions no span can be built, since Collections.min fails on an
                // empty list.
                if (userTokenPositions.isEmpty()) {
                    continue;
                }
                ArrayList<Byte> refined = misc.getRefinedMetaTokensList(matchDetails.getMatchCategory(), matchDetails.getMetaTokenPosList(),
                        idHolderVSTokenPositions, dbID, idHolder);
                matchDetails.setMetaTokenPosList(refined);
                // Occurrences never exceed either side. For example, 3 entry words hit by 2 query
                // words gives 2.
                matchDetails.setOccurenceCount(Math.min(refined.size(), userTokenPositions.size()));
                // The span end is exclusive and covers any words between. For example, query
                // positions 2 and 4 give span 2 to 5.
                Span span = new Span(Collections.min(userTokenPositions), Collections.max(userTokenPositions) + 1);
                DictInfo dictInfo = new DictInfo(idHolder, matchDetails, phraseTokensCount, query);
                // The entry is exact only when the refined hits cover as many words as the entry
                // has.
                Map<Span, Set<DictInfo>> target = refined.size() == matchDetails.getActualTokensCount() ? exactlyMatchedEntries : partiallyMatchedEntries;
                // Several entries can share one span.
                target.computeIfAbsent(span, k -> new LinkedHashSet<>()).add(dictInfo);
            }
        }
    }
}

/*
 * Rebuilds a preprocessed token sequence into a structured one by walking dictionary spans in the
 * order of their start/end pairs. It copies tokens and inserts a comma or "in" between touching
 * spans, so that neighbouring entities stay apart. Alongside, it fills a bidirectional map from
 * each structured token position to the preprocessed position it came from, with inserted
 * separators given entries through RefineSentenceUtil. Any exception is logged, and the map built
 * so far is returned with empty tokens.
 */
package com.zoho.nlp.raz.incomplete;

import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.datastructure.BidirectionalMap;
import com.zoho.nlp.engine.AggregateNamedEntityRecognizer;
import com.zoho.nlp.engine.unstructured.RefineSentenceInterface;
import com.zoho.nlp.engine.unstructured.RefineSentenceUtil;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaDictSpan;
import com.zoho.nlp.raz.util.RAZConstants;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.util.NLPUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

public class RefineSentenceDefaultImpl implements RefineSentenceInterface {
    private static final Logger LOGGER = Logger.getLogger(AggregateNamedEntityRecognizer.class.getName());

    @Override
    public Pair<String[], BidirectionalMap<Integer, Integer>> getPreProcessedTokensAndStructuredPreProcessedTokensIndexMapPair(Span[] dictSpanArr, String[] preProcessedTokens, Long dbID, Long clusterID) {

        BidirectionalMap<Integer, Integer> structuredTokenVSPreProcessedTokenIndexMap = new BidirectionalMap<>();
        String[] structuredQueryTokens = new String[0];
        try {
            // Spans with the same start and end are grouped under one pair, so all entities
            // recognized over the same tokens are tested together.
            Map<Pair<Integer, Integer>, List<Span>> startEndIndexSpansMap = RefineSentenceUtil.getStartEndIndexSpans(dictSpanArr);

            StringBuilder stringBuilder = new StringBuilder("");
            Map<Integer, String> tokensMap = new HashMap<>();
            for (int i = 0; i < preProcessedTokens.length; i++) {
                tokensMap.put(i, preProcessedTokens[i]);
            }

            Integer start = 0, end = null;
            // Pairs are taken in the map's key order, and each step compares one pair with the
            // next.
            List<Pair<Integer, Integer>> startEndIndexPairs = new ArrayList<Pair<Integer, Integer>>(startEndIndexSpansMap.keySet());
            int structuredTokensIndexCounter = 0;

            // Stops one before the last pair because each step emits only the first span of its
            // pair; the last span's tokens are copied later as plain tokens by the trailing loop.
            // With zero or one pair this loop does not run and every token is copied verbatim.
            for (int i = 0; i < startEndIndexPairs.size() - 1; i++) {

                Pair<Integer, Integer> firstStartEndIndexPair = startEndIndexPairs.get(i);
                Pair<Integer, Integer> secondStartEndIndexPair = startEndIndexPairs.get(i + 1);
                end = firstStartEndIndexPair.getFirst();

                List<Span> firstSpanList = startEndIndexSpansMap.get(firstStartEndIndexPair);
                List<Span> secondSpanList = startEndIndexSpansMap.get(secondStartEndIndexPair);

                // Copies the tokens in the gap between the previous span's end and this span's
                // start, giving each its own structured index.
                for (int intermediate = start; intermediate < end; intermediate++) {

                    structuredTokenVSPreProcessedTokenIndexMap.put(structuredTokensIndexCounter, intermediate);

                    structuredTokensIndexCounter++;
                    stringBuilder.append(tokensMap.get(intermediate)).append(" ");

                }

                Integer firstSpanStartIndex = firstStartEndIndexPair.getFirst();
                Integer firstSpanEndIndex = firstStartEndIndexPair.getSecond();
                Integer secondSpanStartIndex = secondStartEndIndexPair.getFirst();
                Integer secondSpanEndIndex = secondStartEndIndexPair.getSecond();

                String firstSpanToken = NLPUtil.getTokenUsingStartAndEndIndex(firstSpanStartIndex, (firstSpanEndIndex-1), preProcessedTokens);

                // Records the positions of the span's tokens in the index map and returns the
                // advanced counter; the span text itself is appended in the branches below.
                structuredTokensIndexCounter = RefineSentenceUtil.updateStructuredTokenVSPreProcessedTokensIndexMap(structuredTokenVSPreProcessedTokenIndexMap, firstSpanStartIndex, firstSpanEndIndex, structuredTokensIndexCounter);

                // Separators are considered only when the spans touch, that is, when the first
                // span ends where the second starts.
                if (Objects.equals(firstSpanEndIndex, secondSpanStartIndex)) {

                    if (RAZUtil.areFirstSecondSpansAreColumnEntities(firstSpanList, secondSpanList)) {

                        // Two touching column entities are joined and looked up in the dictionary;
                        // for example, spans [2,3) and [3,5) join tokens 2 to 4, checked over the
                        // refined range [0,3). If the joined text is not a full match, a comma
                        // keeps them as two entities.
                        String targetToken = NLPUtil.getTokenUsingStartAndEndIndex(firstSpanStartIndex, (secondSpanEndIndex -1), preProcessedTokens);

                        DBMetaDictSpan dbMetaDictSpan = DataModelAPI.getDictionarySpans(RAZUtil.splitByWhiteSpace(targetToken), Boolean.FALSE, Boolean.TRUE, dbID, clusterID);
                        Integer refinedStartIndex = 0;
                        Integer refinedEndIndex = secondSpanEndIndex - firstSpanStartIndex;

                        if (!RefineSentenceUtil.isFullMatch(dbMetaDictSpan, refinedStartIndex, refinedEndIndex)) {

                            // " , " is later split into its own token, so the comma needs its own
                            // map entry through the counter update.
                            stringBuilder.append(firstSpanToken).append(" , ");
                            structuredTokensIndexCounter = RefineSentenceUtil.updateStructuredTokenVSPreProcessedTokensIndexMapForComma(structuredTokenVSPreProcessedTokenIndexMap, structuredTokensIndexCounter);

                        } else {
                            stringBuilder.append(firstSpanToken).append(" ");
                        }

                    } else if(RAZUtil.areFirstSecondSpansAreCriteria(firstSpanList, secondSpanList)) {
                        stringBuilder.append(firstSpanToken).append(" , ");
                        structuredTokensIndexCounter = RefineSentenceUtil.updateStructuredTokenVSPreProcessedTokensIndexMapForComma(structuredTokenVSPreProcessedTokenIndexMap, structuredTokensIndexCounter);
                    } else if (RefineSentenceUtil.isTargetEntityPresent(secondSpanList, "datecriteria")) {
                        // "in" also takes one structured position, so it is mapped with the same
                        // helper as a comma.
                        stringBuilder.append(firstSpanToken).append(" in ");
                        structuredTokensIndexCounter = RefineSentenceUtil.updateStructuredTokenVSPreProcessedTokensIndexMapForComma(structuredTokenVSPreProcessedTokenIndexMap, structuredTokensIndexCounter);
                    } else if (RefineSentenceUtil.isTargetEntityPresent(secondSpanList, "datefunction")) {
						// Before a date function, a comma is inserted only when the first span's
						// text is one of the existing NER tag names.
						if (RAZConstants.EXISTING_NER_TAGS_ARR.contains(firstSpanToken)) {
							stringBuilder.append(firstSpanToken).append(" , ");
                            structuredTokensIndexCounter = RefineSentenceUtil.updateStructuredTokenVSPreProcessedTokensIndexMapForComma(structuredTokenVSPreProcessedTokenIndexMap, structuredTokensIndexCounter);
                        } else {
                            stringBuilder.append(firstSpanToken).append(" ");
                        }
                    } else {
                        stringBuilder.append(firstSpanToken).append(" ");
                    }
                } else {
                    stringBuilder.append(firstSpanToken).append(" ");
                }
                // The next gap starts at the end of this first span.
                start = firstStartEndIndexPair.getSecond();
            }
            // Copies the remaining tokens, including those of the last span, each mapped one to
            // one.
            for (int intermediate = start; intermediate < preProcessedTokens.length; intermediate++) {
                structuredTokenVSPreProcessedTokenIndexMap.put(structuredTokensIndexCounter, intermediate);
                structuredTokensIndexCounter++;
                stringBuilder.append(tokensMap.get(intermediate)).append(" ");
            }
            // Trimming drops the trailing space, and splitting on whitespace turns each inserted
            // comma into a separate token that matches its map entry.
            structuredQueryTokens = RAZUtil.splitByWhiteSpace(stringBuilder.toString().trim());

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while getting the refined base query",e);
        }

        return new Pair<>(structuredQueryTokens, structuredTokenVSPreProcessedTokenIndexMap);
    }
}

/*
 * Turns a raw sentence into QueryDetails by standardizing and tokenizing the text with the help of
 * dictionary matches, stemming the tokens, running the double-quote preprocessor, finding
 * named-entity spans and chunking them, then handing everything to the NLPCoreAPI implementation
 * for query details and entity extraction before tagging wh-question words. Every processSentence
 * overload funnels, directly or through the 11-argument one, into the 12-argument version, filling
 * in defaults such as the default database id, empty span arrays and an empty metadata map. When
 * connector synonyms are enabled, NER runs on a base token sequence in which each accepted
 * connector phrase is replaced by the words of its span type, and two StartEndIndex maps carry
 * spans between the two sequences. Recognizer output, produced on preprocessed tokens, is finally
 * rebuilt onto the standardized-token positions that the rest of the pipeline indexes.
 */
package com.zoho.nlp;

import com.zoho.nlp.chunker.ChunkerUtil;
import com.zoho.nlp.dataholder.core.QDWhType;
import com.zoho.nlp.datamodel.DataModelConstants;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.datamodel.dict.NERDictMatcher;
import com.zoho.nlp.engine.AggregateNamedEntityRecognizer;
import com.zoho.nlp.engine.PreProcessedInfo;
import com.zoho.nlp.engine.PreprocessDoubleQuotes;
import com.zoho.nlp.ner.MergeSpansInterface;
import com.zoho.nlp.phrasesyn.PhraseSynUtil;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.querydetails.QueryDetails;
import com.zoho.nlp.querydetails.QueryDetailsExtractorUtil;
import com.zoho.nlp.querydetails.Sentence;
import com.zoho.nlp.stats.LongStats;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.trace.dataholder.TimeNotation;
import com.zoho.nlp.util.NLPUtil;
import com.zoho.nlp.wh.WhType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

import org.json.JSONArray;
import org.json.JSONException;

/**
  * This class is used to get the query details for a sentence
  */
public class NLPCoreEngine{
    
    private static final Logger LOGGER = Logger.getLogger(NLPCoreEngine.class.getName());
    
     public QueryDetails processSentence (String sentence) throws CloneNotSupportedException, JSONException, Exception {
        return processSentence(sentence,Boolean.FALSE);
    }
    
    // This is for getting details of the sentence
    public QueryDetails processSentence( String sentence , Boolean usePartialDictMatches) throws CloneNotSupportedException, JSONException, Exception {
        // Uses the default database id with a null cluster id and no autosuggest spans; the
        // five-argument overload it reaches then goes through the 11-argument version.
        Long dbId = NLPUtil.getDefaultDBId();
        return processSentence(sentence, new Span[]{}, usePartialDictMatches, dbId, null);
    }
    
    //This is for getting details of the query which uses autosuggestions
    
    public QueryDetails processSentence ( String sentence , Span[] historicalSpans,Boolean usePartialDictMatches ) throws CloneNotSupportedException, JSONException, Exception {
        // Same defaults as the two-argument form, but the caller's historical spans are kept and
        // flow into the pipeline as its autosuggest spans.
        Long dbId = NLPUtil.getDefaultDBId();
        return processSentence(sentence, historicalSpans, usePartialDictMatches, dbId, null);
    }
    
    // This is for getting details of the sentence along with NER tags
    public QueryDetails processSentence( String sentence , Span[] nerTagsArr , Span[] historicalSpans ,Boolean usePartialDictMatches) throws CloneNotSupportedException, JSONException, Exception {
        Long dbId = NLPUtil.getDefaultDBId();
        // Supplied NER spans bypass the recognizer in getNERSpans and are returned untouched, so
        // they must already index the standardized tokens; tokens, stems and chunks are still
        // computed.
        return processSentence(sentence, null, null, null, nerTagsArr, null, new HashMap<Span,MetaDataInfo[]>(), historicalSpans, usePartialDictMatches, dbId, null,new JSONArray());
    }
    
    // This is for getting details of the sentence along with NER tags and Chunk tags
    public QueryDetails processSentence(String sentence, Span[] nerTagsArr, Span[] chunkTagsArr, Span[] historicalSpans, Boolean usePartialDictMatches ) throws CloneNotSupportedException, JSONException, Exception {
        Long dbId = NLPUtil.getDefaultDBId();
        // Supplying chunk spans as well bypasses the chunker, so both arrays are used exactly as
        // given.
        return processSentence(sentence, null, null, null, nerTagsArr, chunkTagsArr, new HashMap<Span,MetaDataInfo[]>(), historicalSpans, usePartialDictMatches, dbId, null,new JSONArray());
    }
    
    //This is for getting details of the sentence taking into consideration other parameters like chunck,Location and autosuggestions.
    
       public QueryDetails processSentence(String sentence, Span[] chunkTagsArr, HashMap<Span, MetaDataInfo[]> spanWiseLocations, Span[] historicalSpans, Boolean usePartialDictMatches, Long zdbID, Long clusterID) throws CloneNotSupportedException, JSONException, Exception {
           // The per-span metadata map is handed unchanged to getQueryDetails and then stored as
           // preferred metadata on the result; NER and tokenization are computed here.
           return processSentence(sentence, null, null, null, null, chunkTagsArr, spanWiseLocations, historicalSpans, usePartialDictMatches, zdbID, clusterID, new JSONArray());
       }

       public QueryDetails processSentence(String sentence, Boolean usePartialDictMatches, Long zdbID, Long clusterID) throws CloneNotSupportedException, JSONException, Exception {
           // Goes through the 11-argument overload with an empty autosuggest array and an empty
           // metadata map.
           return processSentence(sentence, null, null, null, null, null, new HashMap<Span, MetaDataInfo[]>(), new Span[0], usePartialDictMatches, zdbID, clusterID);
       }

       public QueryDetails processSentence(String sentence, Span[] historicalSpans, Boolean usePartialDictMatches, Long zdbID, Long clusterID) throws CloneNotSupportedException, JSONException, Exception {
           // historicalSpans may be null here, because the 11-argument overload replaces null with
           // an empty array.
           return processSentence(sentence, null, null, null, null, null, new HashMap<Span, MetaDataInfo[]>(), historicalSpans, usePartialDictMatches, zdbID, clusterID);
       }

    /*Overloaded method of process Sentece*/

    public QueryDetails processSentence(String sentence, String[] queryTokens, String[] stdQueryTokens, Span[] nerTagsArr, Span[] chunkTagsArr, Boolean usePartialDictMatches, Long zdbID, Long clusterID) throws IOException, CloneNotSupportedException, JSONException, Exception {
        // A non-null queryTokens makes the sentence count as already standardized, and a non-null
        // stdQueryTokens replaces the dictionary-aware tokenization.
        return processSentence(sentence, queryTokens, stdQueryTokens, null, nerTagsArr, chunkTagsArr, new HashMap<Span, MetaDataInfo[]>(), new Span[0], usePartialDictMatches, zdbID, clusterID);
    }

   

    public QueryDetails processSentence(String sentence, String[] queryTokens, String[] stdQueryTokens, Span[] nerTagsArr, Span[] chunkTagsArr, Span[] historicalSpans, Boolean usePartialDictMatches, Long zdbID, Long clusterID) throws IOException, CloneNotSupportedException, JSONException, Exception {
        // Same as the previous overload, except that the caller's historical spans become the
        // autosuggest spans instead of an empty array.
        return processSentence(sentence, queryTokens, stdQueryTokens, null, nerTagsArr, chunkTagsArr, new HashMap<Span, MetaDataInfo[]>(), historicalSpans, usePartialDictMatches, zdbID, clusterID);
    }

   
    public QueryDetails processSentence(String sentence, Span[] nerTagsArr, Span[] chunkTagsArr, HashMap<Span, MetaDataInfo[]> spanLocations, Span[] historicalSpans, Boolean usePartialDictMatches, Long zdbID, Long clusterID) throws IOException, CloneNotSupportedException, JSONException, Exception {
        // No pre-split tokens or stems are supplied, so standardization, tokenization and stemming
        // all run; the given metadata map is passed through.
        return processSentence(sentence, null, null, null, nerTagsArr, chunkTagsArr, spanLocations, historicalSpans, usePartialDictMatches, zdbID, clusterID);
    }

    
    public static PreProcessedInfo getPreProcessedInfo(String[] standardizedTokens, Boolean usePartialDictMatches, Long dbID, Long clusterID) {
        // Static so the same double-quote preprocessing can be run outside processSentence. The
        // returned info carries the preprocessed tokens, their stems, dictionary spans, a quote
        // flag and the rebuild maps that getNERSpans and getAutoSuggestSpansAfterPreProcessing
        // both depend on. Timing is taken in nanoseconds.
        Long preprocessStartTime = System.nanoTime();
        NLPTracer.startMethodAction("DoubleQuotesPreprocessor", new StringTrace(""), Boolean.TRUE);
        PreprocessDoubleQuotes doubleQuotePreprocessor = new PreprocessDoubleQuotes();
        PreProcessedInfo preProcessedInfo = doubleQuotePreprocessor.getPreProcessedInfo(standardizedTokens, usePartialDictMatches, dbID, clusterID);
        Long preprocessEndTime = System.nanoTime();
        NLPTracer.endMethodAction("DoubleQuotesPreprocessor", new StringTrace(""), preprocessStartTime, preprocessEndTime, TimeNotation.NANO_SECOND, Boolean.TRUE);
        return preProcessedInfo;
    }

    
    public static Span[] getAutoSuggestSpansAfterPreProcessing(String[] standardizedTokens, Span[] autosuggestSpanArr, PreProcessedInfo preProcessedInfo) {
        // preProcessedInfo must be non-null. Its quote flag and autosuggest rebuild map move the
        // caller's spans onto preprocessed token positions, so the recognizer sees them on the
        // same tokens it works on. Only the elapsed time is logged, without a start and end trace.
        Long preprocessStartTime = System.nanoTime();
        PreprocessDoubleQuotes doubleQuotePreprocessor = new PreprocessDoubleQuotes();
        Span[] preProcessedAutoSuggestSpans = doubleQuotePreprocessor.getAutoSuggestSpanArr(standardizedTokens, autosuggestSpanArr, preProcessedInfo.hasDoubleQuotes(), preProcessedInfo.getAutosuggestSpanRebuildMap());
        Long preprocessEndTime = System.nanoTime();
        NLPTracer.updatedModuleTimeLog("getAutoSuggestSpansAfterPreProcessing", (preprocessEndTime - preprocessStartTime));
        return preProcessedAutoSuggestSpans;
    }

   
    public Span[] getNERSpans(Span[] existingNERSpans, String standardizedQuery, String[] standardizedTokens, PreProcessedInfo preProcessedInfo, String[] stemmedTokens, Boolean usePartialDictMatches, Long zdbID, Long clusterID) throws IOException, Exception {
        // Delegates with an empty autosuggest array.
        return getNERSpans(existingNERSpans, standardizedQuery, standardizedTokens, preProcessedInfo, stemmedTokens, new Span[0], usePartialDictMatches, zdbID, clusterID);
    }


    public Span[] getNERSpans(Span[] existingNERSpans, String standardizedQuery, String[] standardizedTokens, PreProcessedInfo preProcessedInfo, String[] stemmedTokens, Span[] autoSuggestSpanAftePreProessing, Boolean usePartialDictMatches, Long zdbID, Long clusterID) {
        NLPTracer.startMethodAction("NLPCoreEngine.getNERSpans", new StringTrace(""), Boolean.TRUE);
        Long startTime = System.currentTimeMillis();
        Span[] preProcessedDictSpans = preProcessedInfo.getPreProcessedDictSpans();
        String[] preProcessedTokens = preProcessedInfo.getPreProcessedTokens();
        String[] stemmedPreprocessedTokens = preProcessedInfo.getStemmedPreProcessedQueryTokens();
        PreprocessDoubleQuotes preprocessDoubleQuotes = new PreprocessDoubleQuotes();
        Span[] namedEntitySpanArr = new Span[0];
        // Supplied spans skip both the recognizer and the rebuild step at the end of the method,
        // so they must already be in standardized-token positions.
        if (existingNERSpans != null) {
            namedEntitySpanArr = existingNERSpans;
        } else {
            AggregateNamedEntityRecognizer namedEntityRecognizer = new AggregateNamedEntityRecognizer();
            Long nerStartTime=System.currentTimeMillis();
            try {
                // Any exception in this branch, including one in the index mapping, drops to the
                // catch block, which runs the recognizer once more on the preprocessed tokens
                // without connector spans.
                if (NLPUtil.useConnectorSynonyms()) {
                    Long standardizeStartTime = System.currentTimeMillis();
                    NLPTracer.startMethodAction("standardizeSentence", new StringTrace(""), Boolean.TRUE);
                    Span[] connectorSynonymsSpanArr = PhraseSynUtil.getPhraseSynMatches(preProcessedTokens);
                    // Connector phrases that overlap a dictionary term are dropped unless partial
                    // dictionary matches are allowed and the overlapping terms score low enough;
                    // see getValidConnectorSynonyms.
                    Set<Span> validConnSpans = getValidConnectorSynonyms(connectorSynonymsSpanArr, preProcessedDictSpans, usePartialDictMatches);
                    String baseQuery = getBaseQuery(preProcessedTokens, validConnSpans);
                    // For tokens [a, b, c, d] and a connector span (1,3) typed "x y z", the base
                    // tokens are [a, x, y, z, d].
                    String[] baseQueryTokens = getBaseQueryTokens(preProcessedTokens, validConnSpans);
                    Map<StartEndIndex, StartEndIndex> baseVsOrgStartEndIndex = new LinkedHashMap<>();
                    Map<StartEndIndex, StartEndIndex> orgStartVSBaseVsEndIndex = new LinkedHashMap<>();
                    // Both maps come from one walk over the sorted connector spans: the
                    // original-to-base map carries input spans forward, and the base-to-original
                    // map brings NER output back.
                    updateBaseAndOrgStartEndIndexMap(validConnSpans, preProcessedTokens, baseVsOrgStartEndIndex, orgStartVSBaseVsEndIndex);
                    String[] baseStemmedTokens = NLPUtil.stemTokens(baseQueryTokens, Boolean.TRUE);
                    // Autosuggest spans whose edge tokens fall outside every mapped range are
                    // dropped by getBaseSpans.
                    Span[] baseAutoSuggestSpanArr = getBaseSpans(orgStartVSBaseVsEndIndex, autoSuggestSpanAftePreProessing);
                    
                    //rebuild dictionary spans in case connector synonym affects dictionary term
                    Span[] baseDictionarySpanArr = getBaseSpans(orgStartVSBaseVsEndIndex, preProcessedDictSpans);
                    Long standardizeEndTime = System.currentTimeMillis();
                    NLPTracer.endMethodAction("standardizeSentence", new StringTrace(""), standardizeStartTime, standardizeEndTime, TimeNotation.MILLI_SECOND, Boolean.TRUE);
                    
                    // Only the valid connector spans are passed, mapped to base positions like the
                    // tokens and other spans passed here.
                    Span[] baseConnectorSpanArr = getBaseSpans(orgStartVSBaseVsEndIndex, validConnSpans.toArray(new Span[validConnSpans.size()]));
                    Span[] baseNERSpans = namedEntityRecognizer.find(baseQueryTokens, baseDictionarySpanArr, baseAutoSuggestSpanArr, usePartialDictMatches, baseConnectorSpanArr, zdbID, clusterID, NLPUtil.getBooleanPropertyValue(NLPConstants.DEFAULT_RAZ_SEPARATING_ALLOWED, "RAZ_SEPARATING_ALLOWED"));
                    Long rebuildStandardizeStartTime = System.currentTimeMillis();
                    NLPTracer.startMethodAction("rebuildStandardizSentence", new StringTrace(""), Boolean.TRUE);
                    // Maps base spans back to preprocessed-token positions; a span whose edges
                    // cannot be resolved is left out rather than raising an error.
                    namedEntitySpanArr = getOrgQuerySpans(baseVsOrgStartEndIndex, baseNERSpans);
                    Long rebuildStandardizeEndTime = System.currentTimeMillis();
                    NLPTracer.endMethodAction("rebuildStandardizSentence", new StringTrace(""), rebuildStandardizeStartTime, rebuildStandardizeEndTime, TimeNotation.MILLI_SECOND, Boolean.TRUE);
                } else {
                    // Without connector synonyms the recognizer works directly on the preprocessed
                    // tokens and dictionary spans.
                    namedEntitySpanArr = namedEntityRecognizer.find(preProcessedTokens, preProcessedDictSpans, autoSuggestSpanAftePreProessing, usePartialDictMatches, new Span[0], zdbID, clusterID, NLPUtil.getBooleanPropertyValue(NLPConstants.DEFAULT_RAZ_SEPARATING_ALLOWED, "RAZ_SEPARATING_ALLOWED"));
                }
            } catch (Exception e) {
                // Retries without connector spans. If this also fails, the error is logged and the
                // result stays the empty array set above, so recognizer failures do not propagate
                // from this method.
                try {
                    namedEntitySpanArr = namedEntityRecognizer.find(preProcessedTokens, preProcessedDictSpans, autoSuggestSpanAftePreProessing, usePartialDictMatches, new Span[0], zdbID, clusterID, NLPUtil.getBooleanPropertyValue(NLPConstants.DEFAULT_RAZ_SEPARATING_ALLOWED, "RAZ_SEPARATING_ALLOWED"));
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception occured while finding ner spans", ex);
                }
            }
            
            // Recognizer output indexes preprocessed tokens; the NER rebuild map moves it back
            // onto standardized tokens. This runs only for computed spans, never for supplied
            // ones.
            namedEntitySpanArr = preprocessDoubleQuotes.rebuildOutputSpanArr(preProcessedInfo.getPreProcessedTokens(), namedEntitySpanArr, preProcessedInfo.getNEROutputSpanRebuildMap(), preProcessedInfo.hasDoubleQuotes());
        }
        Long endTime = System.currentTimeMillis();
        NLPTracer.endMethodAction("NLPCoreEngine.getNERSpans", new StringTrace(""), Boolean.TRUE, startTime, endTime, TimeNotation.MILLI_SECOND, Boolean.TRUE);
        NLPTracer.updateStats("NLPCoreEngine.getNERSpans", new LongStats((endTime - startTime), Boolean.TRUE));

        return namedEntitySpanArr;
    }

    /**
     * Maps spans over original tokens into base-query positions. Each edge token is looked up in
     * the entry whose original range contains it, so connector replacements inside or at the edges
     * of the span are handled.
     */
    private Span[] getBaseSpans(Map<StartEndIndex, StartEndIndex> orgStartVSBaseVsEndIndex, Span[] orgSpans) {
        // A null input array yields an empty result.
        List<Span> baseSpans = new ArrayList<>();
        if(orgSpans!=null){
        for (Span orgSpan : orgSpans) {
            // Each edge token is looked up in the entry whose original range contains it.
            Integer baseStartIndex = null, baseEndIndex = null;
            for (Map.Entry<StartEndIndex, StartEndIndex> entry : orgStartVSBaseVsEndIndex.entrySet()) {
                StartEndIndex orgStartEndIndex = entry.getKey();
                // Worked example with tokens [a, b, c, d] and connector (1,3) typed "x y z": the
                // entries are (0,0)->(0,0), (1,2)->(1,3) and (3,3)->(4,4). Span (1,4) starts
                // inside (1,2), giving base start 1, and its last token 3 lies in (3,3), giving
                // base end 4.
                if (orgStartEndIndex.getStartIndex() <= orgSpan.getStart() && orgSpan.getStart() <= orgStartEndIndex.getEndIndex()) {
                    baseStartIndex = entry.getValue().getStartIndex();
                }
                // getEnd is exclusive, so the last covered token is getEnd()-1. An edge that falls
                // inside a connector's original range takes that connector's outer base bound, so
                // the span widens to cover the whole replacement.
                if (orgStartEndIndex.getStartIndex() <= orgSpan.getEnd() - 1 && orgSpan.getEnd() - 1 <= orgStartEndIndex.getEndIndex()) {
                    baseEndIndex = entry.getValue().getEndIndex();
                }
            }
            // A span is dropped when either edge lies outside all mapped ranges; type and
            // probability are carried over.
            if (baseStartIndex != null && baseEndIndex != null) {
                // Span end is exclusive, and the stored base end index is inclusive.
                baseSpans.add(new Span(baseStartIndex, baseEndIndex + 1, orgSpan.getType(), orgSpan.getProb()));
            }
        }
        }
        return baseSpans.toArray(new Span[baseSpans.size()]);
    }

    private StartEndIndex getBaseStartEndIndex(Span orgSpan, Map<StartEndIndex, StartEndIndex> orgStartVSBaseVsEndIndex) {
        // Tries an exact match on (start, end-1) first, then looks up the first and last tokens as
        // single-token keys. An edge token inside a multi-token connector entry has no such key,
        // so null is returned, as it also is on any exception.
        try {
            StartEndIndex orgStartEndIndex = new StartEndIndex(orgSpan.getStart(), orgSpan.getEnd() - 1);
            if (orgStartVSBaseVsEndIndex.containsKey(orgStartEndIndex)) {
                return orgStartVSBaseVsEndIndex.get(orgStartEndIndex);
            } else {
                Integer startIndex = orgSpan.getStart();
                Integer endIndex = orgSpan.getEnd();
                Integer baseStartIndex = null;
                Integer baseEndIndex = null;
                for (int i = startIndex; i < endIndex; i++) {
                    StartEndIndex tempOrgStartEndIndex = new StartEndIndex(i, i);
                    if (orgStartVSBaseVsEndIndex.containsKey(tempOrgStartEndIndex)) {
                        StartEndIndex refinedStartEndIndex = orgStartVSBaseVsEndIndex.get(tempOrgStartEndIndex);
                        if (i == startIndex) {
                            baseStartIndex = refinedStartEndIndex.getStartIndex();
                        }
                        if (i == endIndex - 1) {
                            baseEndIndex = refinedStartEndIndex.getEndIndex();
                        }
                    }
                }
                if (baseStartIndex != null && baseEndIndex != null) {
                    return new StartEndIndex(baseStartIndex, baseEndIndex);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while getting base start and end indeces", e);
        }
        return null;
    }

    /**
     * Inclusive token range used as a HashMap key in the index maps. Equality and hash use both
     * bounds, so lookups with freshly built instances find the stored entries.
     */
    class StartEndIndex implements Comparable<StartEndIndex> {

        /**
         * endIndex is -1 only when the single-argument constructor is used; getOrgQuerySpans then
         * treats the range as ending at its start.
         */
        private Integer startIndex, endIndex;

        public StartEndIndex(Integer startIndex) {
            this.startIndex = startIndex;
            this.endIndex = -1;
        }

        /**
         * Both bounds are inclusive token indexes.
         */
        public StartEndIndex(Integer startIndex, Integer endIndex) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }

        public Integer getStartIndex() {
            return startIndex;
        }

        public Integer getEndIndex() {
            return endIndex;
        }

        /**
         * Orders by startIndex only, in descending order: an instance with a smaller start
         * compares as greater. endIndex plays no part, so two ranges with the same start compare
         * as 0.
         */
        @Override
        public int compareTo(StartEndIndex otherStartEndIndex) {
            if (otherStartEndIndex.startIndex > startIndex) {
                return 1;
            } else if (Objects.equals(otherStartEndIndex.startIndex, startIndex)) {
                return 0;
            } else {
                return -1;
            }
        }

        /**
         * Both bounds must be equal, compared with Integer.equals.
         */
        @Override
        public boolean equals(Object otherObject) {
            StartEndIndex otherStartEndIndex = (StartEndIndex) otherObject;
            return startIndex.equals(otherStartEndIndex.getStartIndex()) && endIndex.equals(otherStartEndIndex.getEndIndex());
        }

        /**
         * Combines both bounds, matching the fields that equals compares.
         */
        @Override
        public int hashCode() {
            int hash = 7;
            hash = 83 * hash + Objects.hashCode(this.startIndex);
            hash = 83 * hash + Objects.hashCode(this.endIndex);
            return hash;
        }

    }

    /**
     * Builds the two index maps between the original tokens and the base query, in which each
     * connector span is replaced by the whitespace-split tokens of its type string. Plain tokens
     * map one to one as (i,i). A connector span maps original (start, end-1) to base (first, last)
     * and is entered in both maps.
     */
    private void updateBaseAndOrgStartEndIndexMap(Set<Span> connNERSpans, String[] orgQueryTokens, Map<StartEndIndex, StartEndIndex> baseVsOrgStartEndIndexMap, Map<StartEndIndex, StartEndIndex> orgVSBaseStartEndIndexMap) {
        NLPTracer.startMethodAction("NLPCoreEngine.updateBaseAndOrgStartEndIndexMap", new StringTrace(""), Boolean.TRUE);
        Long startTime = System.currentTimeMillis();
        // The spans are sorted here because the walk below assumes ascending, non-overlapping
        // spans, as getBaseQueryTokens sorts them too.
        Span[] sortedConnSpans = NLPUtil.getSortedSpans(connNERSpans);

        // Trace for tokens [a, b, c, d] and one connector (1,3) typed "x y z": token 0 gives
        // (0,0)<->(0,0). The connector gives original (1,2) <-> base (1,3), taking three base
        // slots, and the tail token 3 gives (3,3)<->(4,4).
        Integer start = 0, end = null;
        Integer baseIndexCounter = 0;

        for (Span connNERSpan : sortedConnSpans) {
            end = connNERSpan.getStart();
            for (int intermediate = start; intermediate < end; intermediate++) {
                StartEndIndex orgStartEndIndex = new StartEndIndex(intermediate, intermediate);
                // Arguments are evaluated left to right, so both bounds receive the counter's old
                // value and the counter then advances by one.
                StartEndIndex baseStartEndIndex = new StartEndIndex(baseIndexCounter, baseIndexCounter++);
                baseVsOrgStartEndIndexMap.put(baseStartEndIndex, orgStartEndIndex);
                orgVSBaseStartEndIndexMap.put(orgStartEndIndex, baseStartEndIndex);
            }
            //Need to enter conn Span details
            Integer orgSpanStart = connNERSpan.getStart();
            Integer orgSpanEnd = connNERSpan.getEnd();
            String spanType = connNERSpan.getType();
            // The number of base slots a connector takes is the number of whitespace-separated
            // words in its type, however many original tokens it covers.
            Integer spanTypeTokensCount = NLPUtil.splitByWhiteSpace(spanType).length;

            Integer baseSpanStart = baseIndexCounter;
            baseIndexCounter += spanTypeTokensCount;
            StartEndIndex orgStartEndIndex = new StartEndIndex(orgSpanStart, orgSpanEnd - 1);
            StartEndIndex baseStartEndIndex = new StartEndIndex(baseSpanStart, baseIndexCounter - 1);
            baseVsOrgStartEndIndexMap.put(baseStartEndIndex, orgStartEndIndex);
            orgVSBaseStartEndIndexMap.put(orgStartEndIndex, baseStartEndIndex);
            // The next plain run resumes at the connector's exclusive end.
            start = connNERSpan.getEnd();
        }

        // Tokens after the last connector, or all tokens when there are no connectors, map one to
        // one.
        for (int intermediate = start; intermediate < orgQueryTokens.length; intermediate++) {
            StartEndIndex orgStartEndIndex = new StartEndIndex(intermediate, intermediate);
            StartEndIndex baseStartEndIndex = new StartEndIndex(baseIndexCounter, baseIndexCounter++);
            baseVsOrgStartEndIndexMap.put(baseStartEndIndex, orgStartEndIndex);
            orgVSBaseStartEndIndexMap.put(orgStartEndIndex, baseStartEndIndex);
        }
        Long endTime = System.currentTimeMillis();
        NLPTracer.endMethodAction("NLPCoreEngine.updateBaseAndOrgStartEndIndexMap", new StringTrace(""), startTime, endTime, TimeNotation.MILLI_SECOND, Boolean.TRUE);
    }

    private Span[] getOrgQuerySpans(Map<StartEndIndex, StartEndIndex> baseVSOrgStartEndIndex, Span[] baseNERSpans) {
        List<Span> orgSpanList = new ArrayList<>();
        for (Span baseNERSpan : baseNERSpans) {
            Integer startIndex = baseNERSpan.getStart();
            Integer endIndex = baseNERSpan.getEnd();
            String spanType = baseNERSpan.getType();
            double probablity = baseNERSpan.getProb();
            // Exact match first: with the example maps, base span (1,4) has key (1,3), which maps
            // to original (1,2) and becomes span (1,3), the two tokens the connector replaced.
            StartEndIndex startEndIndex = new StartEndIndex(startIndex, endIndex - 1);
            if (baseVSOrgStartEndIndex.containsKey(startEndIndex)) {
                StartEndIndex orgStartEndIndex = baseVSOrgStartEndIndex.get(startEndIndex);
                Span orgSpan = new Span(orgStartEndIndex.getStartIndex(), orgStartEndIndex.getEndIndex() + 1, spanType, probablity);
                orgSpanList.add(orgSpan);
            } else {
                // single end index mismatch case
                StartEndIndex tempBaseStartEndIndex1 = new StartEndIndex(startIndex, startIndex);
                // The fallback looks up the first and last base tokens as single-token keys. With
                // the example maps, base span (0,5) has no exact key, but (0,0) gives original
                // start 0 and (4,4) gives original end 3, so it becomes (0,4).
                StartEndIndex tempOrgStartEndIndex1 = baseVSOrgStartEndIndex.get(tempBaseStartEndIndex1);
                StartEndIndex tempBaseStartEndIndex2 = new StartEndIndex(endIndex - 1, endIndex - 1);
                StartEndIndex tempOrgStartEndIndex2 = baseVSOrgStartEndIndex.get(tempBaseStartEndIndex2);
                // If either edge token belongs to a multi-token replacement, it has no
                // single-token key and the span is dropped; for example, base span (0,4) ends on
                // z.
                if (tempOrgStartEndIndex1 != null && tempOrgStartEndIndex2 != null) {
                    Integer orgStartIndex = tempOrgStartEndIndex1.getStartIndex();
                    Integer orgEndIndex = tempOrgStartEndIndex2.getStartIndex();
                    // The maps built by updateBaseAndOrgStartEndIndexMap always carry real ends,
                    // so the entry's end index is what gets used there.
                    if (tempOrgStartEndIndex2.getEndIndex() != -1) {
                        orgEndIndex = tempOrgStartEndIndex2.getEndIndex();
                    }
                    Span orgSpan = new Span(orgStartIndex, orgEndIndex + 1, spanType, probablity);
                    orgSpanList.add(orgSpan);
                }
            }

        }
        return orgSpanList.toArray(new Span[orgSpanList.size()]);
    }

    private String getBaseQuery(String[] standardizedTokens, Set<Span> baseSpans) {
        // Joins tokens with single spaces, writing each span's type string in place of the tokens
        // it covers; for [a, b, c, d] and (1,3) typed "x y z" it returns "a x y z d".
        StringBuilder baseQueryBuilder = new StringBuilder("");
        HashMap<Integer, String> tokensMap = new HashMap<>();
        for (int i = 0; i < standardizedTokens.length; i++) {
            tokensMap.put(i, standardizedTokens[i]);
        }
        Integer start = 0, end = null;
        // Spans are taken in the set's iteration order without sorting, so they must already be
        // ascending and non-overlapping for the output to follow the tokens.
        for (Span nerSpan : baseSpans) {
            end = nerSpan.getStart();
            String spanType = nerSpan.getType();
            for (int intermediate = start; intermediate < end; intermediate++) {
                baseQueryBuilder.append(tokensMap.get(intermediate));
                baseQueryBuilder.append(" ");
            }
            baseQueryBuilder.append(spanType);
            start = nerSpan.getEnd();
            baseQueryBuilder.append(" ");
        }

        for (int intermediate = start; intermediate < standardizedTokens.length; intermediate++) {
            baseQueryBuilder.append(tokensMap.get(intermediate));
            baseQueryBuilder.append(" ");
        }
        return baseQueryBuilder.toString().trim();
    }


    private String[] getBaseQueryTokens(String[] standardizedTokens, Set<Span> baseSpans) {
        // Same substitution as getBaseQuery, but it returns tokens, splitting each type on
        // whitespace.
        List<String> baseTokens = new ArrayList<>();
        int start = 0;
        // Sorting here matches the sort in updateBaseAndOrgStartEndIndexMap, so token positions
        // line up with the index maps.
        for (Span nerSpan : NLPUtil.getSortedSpans(baseSpans)) {
            for (int intermediate = start; intermediate < nerSpan.getStart(); intermediate++) {
                baseTokens.add(standardizedTokens[intermediate]);
            }
            for (String typeToken : NLPUtil.splitByWhiteSpace(nerSpan.getType())) {
                baseTokens.add(typeToken);
            }
            start = nerSpan.getEnd();
        }
        for (int intermediate = start; intermediate < standardizedTokens.length; intermediate++) {
            baseTokens.add(standardizedTokens[intermediate]);
        }
        return baseTokens.toArray(new String[baseTokens.size()]);
    }

    public Span[] getChunkSpans(Span[] existingChunkSpans, Span[] namedEntitySpanArr, String[] standardizedTokens, String[] stemmedTokens, Long zdbID) {
        // Supplied chunk spans are returned as they are.
        if (existingChunkSpans != null) {
            return existingChunkSpans;
        }
        Span[] chunkSpanArr = new Span[]{};
        // The chunker runs on the standardized tokens, then the rule pass adjusts its output using
        // the NER spans. On failure the error is logged and the last assigned value is returned:
        // empty if the first stage failed, the unrefined chunks if the rule pass failed.
        try {
            chunkSpanArr = ChunkerUtil.getChunkerSpans(standardizedTokens, namedEntitySpanArr);
            chunkSpanArr = ChunkerUtil.getChunkerSpansUsingRules(namedEntitySpanArr, chunkSpanArr);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while finding chunker spans", e);
        }


        return chunkSpanArr;
    }

    public String[] tokenizeOrgSentence(String orgSentence, String[] stdTokens) throws IOException {
        try {
            // Recovers each standardized token's original spelling by removing spaces from the
            // sentence and cutting consecutive pieces of the same lengths. "Show Sales" with
            // tokens [show, sales] gives [Show, Sales]. The pieces line up only while
            // standardization keeps every token's character count.
            String spaceTrimmedOrgSentence = NLPUtil.removeSpaces(orgSentence);
            List<String> orgSentenceTokens = new ArrayList<>();
            int counter = 0;
            for (String token : stdTokens) {
                int startIndex = counter, endIndex = counter + token.length();
                counter = endIndex;
                String orgToken = spaceTrimmedOrgSentence.substring(startIndex, endIndex);
                orgSentenceTokens.add(orgToken);
            }
            return orgSentenceTokens.toArray(new String[orgSentenceTokens.size()]);
        } catch (Exception e) {
            // Any exception, such as a substring running past the end, falls back to plain
            // tokenization of the original sentence.
            return NLPUtil.tokenize(orgSentence);
        }
    }

  
    public QueryDetails processSentence(String sentence, String[] queryTokens, String[] stdQueryTokens, String[] stemmedQueryTokens, Span[] existingNERSpans, Span[] existingChunkSpans, Map<Span, MetaDataInfo[]> spanWiseMetaDataInformation, Span[] historicalSpans, Boolean usePartialDictMatches, Long zdbID, Long clusterID) throws CloneNotSupportedException, JSONException, Exception {
        // Null historical spans become empty, so on this path the 12-argument version always
        // receives a non-null autosuggest array.
        if (historicalSpans == null) {
            historicalSpans = new Span[]{};
        }
        return processSentence(sentence, queryTokens, stdQueryTokens, stemmedQueryTokens, existingNERSpans, existingChunkSpans, spanWiseMetaDataInformation, historicalSpans, usePartialDictMatches, zdbID, clusterID, new JSONArray());
    }

    public QueryDetails processSentence(String sentence, String[] queryTokens, String[] stdQueryTokens, String[] stemmedQueryTokens, Span[] existingNERSpans, Span[] existingChunkSpans, Map<Span, MetaDataInfo[]> spanWiseMetaDataInformation, Span[] autoSuggestSpans, Boolean usePartialDictMatches, Long zdbID, Long clusterID, JSONArray timeLogger) throws IOException, CloneNotSupportedException, JSONException, Exception {
        // The core implementation is fetched from the factory on every call; it supplies
        // standardization, query details and extraction.
        NLPCoreAPI nlpCoreImpl = NLPCoreFactory.getNLPCoreImpl();
        Long startNLPCoreEngineTime = System.currentTimeMillis();
        NLPTracer.startMethodAction("NLPCoreEngine.processSentence", new StringTrace(sentence));
        LOGGER.log(Level.INFO, "Processing query - {0}", sentence);
        String standardizedQuery;
        // queryTokens is checked only for null: when it is given, the sentence is taken as already
        // standardized and is not passed through standardize.
        if (queryTokens == null) {
            standardizedQuery = nlpCoreImpl.standardize(sentence);
        } else {
            standardizedQuery = sentence;

        }
        // A sentence of NLPConstants.MAX_CHARACTERS_ALLOWED_IN_QUERY characters or more stops
        // processing with an exception.
        if(sentence!=null&&sentence.length()>=NLPConstants.MAX_CHARACTERS_ALLOWED_IN_QUERY){
            throw new Exception("Query is size exceeds 500. So is killed");
        }
        String[] standardizedTokens;
        if (stdQueryTokens == null) {
            // Dictionary matches over the plain whitespace tokens are handed to the tokenizer,
            // scoped by the database and cluster ids.
            String tokens[] = NLPUtil.splitByWhiteSpace(standardizedQuery);
            Span dictSpanArr[] =NERDictMatcher.getDictionaryMatches(tokens, Boolean.FALSE, zdbID, clusterID, usePartialDictMatches);
            standardizedTokens = NLPUtil.tokenize(standardizedQuery,dictSpanArr);
        } else {
            standardizedTokens = stdQueryTokens;
        }
        // Trimming first keeps leading and trailing spaces out of the character slicing in
        // tokenizeOrgSentence.
        String[] tokensAfterTokenization = tokenizeOrgSentence(sentence.trim(), standardizedTokens);

        String[] stemmedTokens;
        if (stemmedQueryTokens == null) {
            stemmedTokens = NLPUtil.stemTokens(standardizedTokens, Boolean.TRUE);
        } else {
            stemmedTokens = stemmedQueryTokens;
        }
        // A count mismatch is only logged; processing continues with both arrays as they are.
        if (stemmedTokens.length != standardizedTokens.length) {
            LOGGER.log(Level.WARNING, "Number of stemmed tokens NOT equal to number of tokens. This will cause problems during extraction.");
        }
        // Space-joined forms of the standardized and stemmed tokens are stored in the Sentence
        // alongside the raw sentence and the standardized query.
        String queryFromStandardizedTokens = getQueryUsingTokens(standardizedTokens);
        String queryFromStemmedTokens = getQueryUsingTokens(stemmedTokens);
        Long dicCreationStartTime = System.currentTimeMillis();
        Long dicCreationEndTime = System.currentTimeMillis();
        NLPTracer.addMessageAction("NLPCoreEngine.processSentence", new StringTrace("Total time taken for dictionary map creation=" + (dicCreationEndTime - dicCreationStartTime) + "ms"));
        // Preprocessing must come first, because the autosuggest remapping and NER both read its
        // result.
        PreProcessedInfo preProcessedInfo = getPreProcessedInfo(standardizedTokens, usePartialDictMatches, zdbID,clusterID);
        //preProcess autoSuggest Spans
        Span[] autoSuggestSpansAfterPreProcessing = getAutoSuggestSpansAfterPreProcessing(standardizedTokens, autoSuggestSpans, preProcessedInfo);
        // The resulting NER spans index the standardized tokens, which is how the chunker and wh
        // detection below use them.
        Span[] nerSpans = getNERSpans(existingNERSpans, standardizedQuery, standardizedTokens, preProcessedInfo, stemmedTokens, autoSuggestSpansAfterPreProcessing, usePartialDictMatches, zdbID, clusterID);
        Span[] chunkSpans = getChunkSpans(existingChunkSpans, nerSpans, standardizedTokens, stemmedTokens, zdbID);
        Long startQueryDetails = System.currentTimeMillis();
        Sentence qdSentence = new Sentence(sentence, standardizedQuery, queryFromStandardizedTokens, queryFromStemmedTokens, standardizedTokens, tokensAfterTokenization, stemmedTokens);
        // getQueryDetails receives the caller's autosuggest spans as given, not the preprocessed
        // ones produced above.
        QueryDetails queryDetails = nlpCoreImpl.getQueryDetails(qdSentence, nerSpans, chunkSpans, autoSuggestSpans, spanWiseMetaDataInformation);
        // add sentence to query details
        queryDetails.setSentence(qdSentence);
        // set NER Tags
        queryDetails.setNERTags(nerSpans);
        //set Chunk Span
        queryDetails.setChunkSpan(chunkSpans);

        //set preferredMetaData
        queryDetails.setPreferredMetaData(spanWiseMetaDataInformation);
        // extract the entities from the sentence and add it to query details
        List<QDEntityInfo> entityInfoList = nlpCoreImpl.extract(queryDetails);
        // Extraction runs only after the sentence, NER tags, chunks and preferred metadata are set
        // on queryDetails; its entity list is stored back on the same object.
        queryDetails.setQdEntityInfoList(entityInfoList);
        

        
        // Wh detection runs last and reads the standardized tokens from the Sentence set above.
        updateWhQuestions(queryDetails, qdSentence, nerSpans, chunkSpans);
        Long endQueryDetails = System.currentTimeMillis();
        NLPTracer.appendTimeLog(startQueryDetails, endQueryDetails, "NLPCoreEngine.processSentence.getChunkSpans", timeLogger);
        Long endNLPCoreEngineTime = System.currentTimeMillis();
        NLPTracer.endMethodAction("NLPCoreEngine.processSentence", new StringTrace("Total time taken is=" + (endNLPCoreEngineTime - startNLPCoreEngineTime) + "ms"));
        return queryDetails;
    }

    private void updateWhQuestions(QueryDetails queryDetails, Sentence sentence, Span[] namedEntities, Span[] chunkSpans) {
        String[] stdTokens = sentence.getStandardizedTokens();

        // Walks NER spans in the TreeMap's ascending key order. For each span typed whType
        // (case-insensitive) whose words name a known question form, a QDWhType is stored, so with
        // several such spans setQdWhType is called once per span in that order.
        TreeMap<Integer, Span> namedEntitiesMap = QueryDetailsExtractorUtil.createMapWithStart(namedEntities);
        if (namedEntitiesMap.size() > 0) {
            Iterator entities = namedEntitiesMap.values().iterator();

            while (entities.hasNext()) {
                Span span = (Span) entities.next();
                String type = span.getType();
                if (type.equalsIgnoreCase("whType")) {
                    WhType whType = getWhType(stdTokens, span);
                    if (whType != WhType.NONE) {
                        // The QDWhType carries the span's tokens, the span itself, the resolved
                        // type and a fresh unique id.
                        QDWhType qdWhType = new QDWhType(QueryDetailsExtractorUtil.getTokensCorrespondingToSpan(span, stdTokens), span, whType, NLPUtil.getUniqueID());
                        queryDetails.setQdWhType(qdWhType);
                    }
                }
            }
        }
    }

    private WhType getWhType(String[] tokensArr, Span whTypeSpan) {
        if (whTypeSpan != null) {
            // Joins the span's tokens with single spaces and compares the phrase
            // case-insensitively; tokens [How, many] give "How many" and therefore HOW_MANY. A
            // null span or any other phrase gives NONE.
            String whToken = "";
            for (int i = whTypeSpan.getStart(); i < whTypeSpan.getEnd(); i++) {
                whToken += tokensArr[i] + " ";
            }
            whToken = whToken.trim();
            if (whToken.equalsIgnoreCase("what")) {
                return WhType.WHAT;
            } else if (whToken.equalsIgnoreCase("when")) {
                return WhType.WHEN;
            } else if (whToken.equalsIgnoreCase("how many")) {
                return WhType.HOW_MANY;
            } else if (whToken.equalsIgnoreCase("how much")) {
                return WhType.HOW_MUCH;
            } else if (whToken.equalsIgnoreCase("which")) {
                return WhType.WHICH;
            } else if (whToken.equalsIgnoreCase("where")) {
                return WhType.WHERE;
            } else if (whToken.equalsIgnoreCase("who")) {
                return WhType.WHO;
            }
        }
        return WhType.NONE;
    }

    /**
     * get valid connector synonyms excluding the spans which is already used in
     * dictionary
     *
     * @param phraseSpanArr
     * @param dictSpanArr
     * @return validConnSpans Set
     */
    private Set<Span> getValidConnectorSynonyms(Span[] phraseSpanArr, Span[] dictSpanArr, Boolean usePartialDictMatches) throws Exception {
        // Dictionary spans are first merged with the service's default merge implementation, so
        // overlaps are checked against the merged terms.
        MergeSpansInterface mergeSpanImpl = NLPUtil.getDefaultMergeSpansImplForService();
        dictSpanArr = mergeSpanImpl.mergeSpans(dictSpanArr);
        // LinkedHashSet keeps the accepted connector spans in the order the phrase matcher
        // returned them.
        Set<Span> validConnSpans = new LinkedHashSet<>();
        // A connector with no overlapping dictionary span is always kept. With overlaps it is kept
        // only when partial matches are allowed and the terms score low: a lone conflict must
        // score below LOW_THRESHOLD_PROBABILITY_FOR_DICT_DIRECT_MATCH, and with several conflicts
        // none may score above it. With partial matches off, any overlap drops it.
        for (Span connectorSpan : phraseSpanArr) {
            Span[] conflictSpanArr = getConflictSpans(dictSpanArr, connectorSpan);
            if (conflictSpanArr.length == 0) {
                validConnSpans.add(connectorSpan);
            } else if (conflictSpanArr.length > 0 && usePartialDictMatches) {
                if(conflictSpanArr.length==1){
                    if(conflictSpanArr[0].getProb() < DataModelConstants.LOW_THRESHOLD_PROBABILITY_FOR_DICT_DIRECT_MATCH) 
                        validConnSpans.add(connectorSpan);
                }else{
                    Boolean hasDirectMatch = Boolean.FALSE;
                    for(Span conflictSpan : conflictSpanArr){
                        if(conflictSpan.getProb() > DataModelConstants.LOW_THRESHOLD_PROBABILITY_FOR_DICT_DIRECT_MATCH){
                            hasDirectMatch = Boolean.TRUE;
                            break;
                        }
                    }
                    if(!hasDirectMatch)
                        validConnSpans.add(connectorSpan);
                }
            }
        }
        return validConnSpans;
    }

    /**
     * Get the spans from nerSpanArr which overlaps with newSpan
     *
     * @param nerSpanArr
     * @param newSpan
     * @return
     */
    private Span[] getConflictSpans(Span[] nerSpanArr, Span newSpan) {
        ArrayList<Span> conflictSpanArr = new ArrayList<>();
        int start = newSpan.getStart();
        int end = newSpan.getEnd();
        int nerSpanArrLen = nerSpanArr.length;
        // Overlap test on half-open spans. For newSpan (2,4), (3,5) conflicts because 4 > 3, (0,3)
        // conflicts because 2 < 3, and (0,2) does not because 2 < 2 fails. Any span starting at 2
        // conflicts whatever its length.
        for (int i = 0; i < nerSpanArrLen; i++) {
            Span currSpan = nerSpanArr[i];
            int currSpanStart = currSpan.getStart();
            int currSpanEnd = currSpan.getEnd();

            if (start < currSpanStart) {
                if (end > currSpanStart) {
                    conflictSpanArr.add(currSpan);
                }
            } else if (start > currSpanStart) {
                if (start < currSpanEnd) {
                    conflictSpanArr.add(currSpan);
                }
            } else {
                conflictSpanArr.add(currSpan);
            }
        }
        return conflictSpanArr.toArray(new Span[conflictSpanArr.size()]);
    }

    private Map<Integer, Integer> getBaseVsOrgIndeces(Set<Span> validConnSpans) {
        // Maps each base position up to the last connector to the number of original tokens it
        // stands for: 1 for a plain token, the span length for a connector. Spans {(1,3)} give
        // {0->1, 1->2}. Tokens after the last connector get no entry, and spans are read in the
        // set's order.
        Map<Integer, Integer> baseVSOrgIndecesMap = new LinkedHashMap<>();
        Integer start = 0;
        Integer end = null;
        Integer counter = 0;
        for (Span validConnSpan : validConnSpans) {
            end = validConnSpan.getStart();
            for (int intermediate = start; intermediate < end; intermediate++) {
                baseVSOrgIndecesMap.put(counter++, 1);
            }
            //Need to enter conn Span details
            Integer baseTokenCounter = 0;
            for (int i = validConnSpan.getStart(); i < validConnSpan.getEnd(); i++) {
                baseTokenCounter++;
            }
            baseVSOrgIndecesMap.put(counter++, baseTokenCounter);
            start = validConnSpan.getEnd();
        }
        return baseVSOrgIndecesMap;
    }

    private Span[] convertCharacterToWordSpans(Span[] characterSpans, String[] tokens) {
        List<Span> wordSpans = new ArrayList<>();
        // Assumes the tokens are joined by single spaces: each token's start offset and exclusive
        // end offset are keyed to its index. For [show, sales] the starts are 0->0 and 5->1 and
        // the ends 4->0 and 10->1, so character span (5,10) becomes word span (1,2).
        Map<Integer, Integer> wordEndIndexVsArrayIndex = new HashMap<Integer, Integer>();
        Map<Integer, Integer> wordStartIndexVsArrayIndex = new HashMap<Integer, Integer>();
        int counter = 0;
        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i];
            int tokenLength = token.length();
            wordStartIndexVsArrayIndex.put(counter, i);
            counter += tokenLength;
            wordEndIndexVsArrayIndex.put(counter, i);
            // Skips the one separating space before the next token's start offset.
            counter++;
        }
        for (Span characterSpan : characterSpans) {
            Integer startWordSpan = null, endWordSpan = null;
            Integer startCharSpan = characterSpan.getStart(), endCharSpan = characterSpan.getEnd();
            String spantype = characterSpan.getType();
            if (wordStartIndexVsArrayIndex.containsKey(startCharSpan)) {
                startWordSpan = wordStartIndexVsArrayIndex.get(startCharSpan);
            }
            if (wordEndIndexVsArrayIndex.containsKey(endCharSpan)) {
                endWordSpan = wordEndIndexVsArrayIndex.get(endCharSpan);
            }
            // Spans not aligned to token boundaries at both ends are dropped, and probabilities
            // are not carried over.
            if (startWordSpan != null && endWordSpan != null) {
                Span span = new Span(startWordSpan, endWordSpan + 1, spantype);
                wordSpans.add(span);
            }
        }
        return wordSpans.toArray(new Span[wordSpans.size()]);
    }

    private String getQueryUsingTokens(String[] tokens) {
        // Joins tokens with single spaces; an empty array gives an empty string.
        StringBuilder builder = new StringBuilder();
        for (String token : tokens) {
            builder.append(token).append(" ");
        }
        String sentence = builder.toString();
        // Removes the trailing space left by the loop.
        sentence = sentence.trim();
        return sentence;
    }

    public static String getNERInStringFormat(QueryDetails queryDetails) {
        // Reads back from a QueryDetails built by processSentence, which sets the Sentence relied
        // on here; NER spans are rendered against the standardized tokens.
        String[] standardizedTokens = queryDetails.getSentence().getStandardizedTokens();
        Span[] nerSpans = queryDetails.getNERTags();
        return NLPUtil.convertSpansToString(nerSpans, standardizedTokens);
    }

    public static String getChunkerInStringFormat(QueryDetails queryDetails) {
        // Chunk spans are rendered against the same standardized tokens as the NER spans.
        String[] standardizedTokens = queryDetails.getSentence().getStandardizedTokens();
        Span[] chunkSpans = queryDetails.getChunkTags();
        return NLPUtil.convertSpansToString(chunkSpans, standardizedTokens);
    }

    public static String getTokenizedSentenceFromQueryDetails(QueryDetails queryDetails) {
        // Returns the original-spelling tokens produced by tokenizeOrgSentence, joined into one
        // string.
        return DataModelUtil.arrayToString(queryDetails.getSentence().getTokensAfterTokenization());
    }

}

/*
 * Declares the core NLP pipeline: standardize and stem text, tokenize it around given spans,
 * select and reconcile named-entity spans, chunk, and then build and extract QueryDetails. Each
 * stage works on OpenNLP Span arrays. Parameter names such as aggregateNERSpans and
 * finalAggregateChunkSpans mark which earlier result a call takes. NLPCoreFactory picks the
 * implementation at run time.
 */
package com.zoho.nlp;

import com.zoho.nlp.chunker.ChunkerProp;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.querydetails.QueryDetails;
import com.zoho.nlp.querydetails.Sentence;

import java.util.List;
import java.util.Map;

import opennlp.tools.util.Span;

/**
 * Interface Methods for NLP Core Service methods.
 */
public interface NLPCoreAPI {
    /**
     * NLPCoreImpl has no models and only logs here.
     */
    void loadNLPServiceModels() throws Exception;
    
    public String standardize(String query);

    public String stem(String query);

    public String[] tokenize(String query, Span[] commaSpans);

    /**
     * The map is keyed by Integer. NLPCoreImpl returns the entry under key 0, or an empty array
     * when the map is empty.
     */
    public Span[] getNERSpans(Map<Integer, Span[]> nerSpansFromModel);

    public Span[] resolveNERConflicts(Span[] dictionarySpans, Span[] nerSpansFromModel, Span[] aggregateNERSpans);

    public Span[] interpretNERTags(String[] tokens, Span[] aggregateNERSpans, Span[] nerSpansFromModel, Span[] conflictingNERSpansFromModel);

    public Span[] resolveConfusions(String[] tokens, Span[] aggregateNERSpans);

    public Span[] chunk(ChunkerProp chunkerProp);

    public Span[] applyChunkRules(Span[] aggregateNERSpans, Span[] chunkSpansFromModel);

    public QueryDetails getQueryDetails(Sentence sentenceClone, Span[] finalAggregateNERSpans, Span[] finalAggregateChunkSpans, Span[] preferredSpans, Map<Span, MetaDataInfo[]> preferredSpanSnippetMetaDataMap);

    public List<QDEntityInfo> extract(QueryDetails qd);
}

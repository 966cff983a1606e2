/*
 * Provides the default NLPCoreAPI, returned when no other class is configured or reflection fails.
 * Standardizing delegates to NLPStandardizer, and stemming builds a SnowballStemmer on each call.
 * Tokenizing wraps the query and the dictionary spans in an NLPModelTokenizer. The NER, conflict,
 * confusion and chunk-rule stages hand back one of their arguments unchanged, and chunk yields no
 * spans. getQueryDetails and extract throw UnsupportedOperationException, so a pipeline that
 * reaches QueryDetails needs another implementation.
 */
package com.zoho.nlp;

import com.zoho.nlp.chunker.ChunkerProp;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.querydetails.QueryDetails;
import com.zoho.nlp.querydetails.Sentence;
import com.zoho.nlp.standardizer.NLPStandardizer;
import com.zoho.nlp.stemmer.SnowballStemmer;
import com.zoho.nlp.stemmer.Stemmer;
import com.zoho.nlp.tokenizer.NLPModelTokenizer;
import com.zoho.nlp.tokenizer.Tokenizer;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

public class NLPCoreImpl implements NLPCoreAPI {
    private static final Logger LOGGER = Logger.getLogger(NLPCoreImpl.class.getName());

    @Override
    public String standardize(String requestQuery){
        return NLPStandardizer.standardize(requestQuery);
    }

    @Override
    public String stem(String standardizedQuery) {
        Stemmer stemmer = new SnowballStemmer();                
        return stemmer.stem(standardizedQuery);
    }

    @Override
    public String[] tokenize(String standardizedQuery, Span[] aggregateDictionarySpans) {
        // The interface names this second parameter commaSpans; here it is passed to the tokenizer
        // as the dictionary spans.
        Tokenizer tokenizer = new NLPModelTokenizer(standardizedQuery, aggregateDictionarySpans);
        return tokenizer.tokenize();
    }

    @Override
    public Span[] getNERSpans(Map<Integer, Span[]> nerSpansFromModelsMap) {
        // Only key 0 is read. For a non-empty map without that key, such as one holding only key
        // 1, Map.get returns null rather than an empty array.
        if(nerSpansFromModelsMap.size()>0){
            return nerSpansFromModelsMap.get(0);
        }else{
            return new Span[0];
        }
    }

    @Override
    public Span[] resolveNERConflicts(Span[] aggregateNERSpans, Span[] aggregateDictionarySpans, Span[] customNERSpans) {
        // Returns the first argument as is and ignores the dictionary and custom spans.
        return aggregateNERSpans;
    }

    @Override
    public Span[] interpretNERTags(String[] tokens, Span[] aggregateNERSpans, Span[] aggregateDictionarySpans, Span[] customNERSpans){
        // Passes the NER spans through untouched; the tokens and the other span arrays are not
        // read.
        return aggregateNERSpans;
    }

    @Override
    public Span[] resolveConfusions(String[] tokens, Span[] aggregateNERSpans) {
        return aggregateNERSpans;
    }


    @Override
    public Span[] chunk(ChunkerProp chunkerprop) {
        return new Span[0];
    }

    @Override
    public Span[] applyChunkRules(Span[] commaSpan, Span[] finalExtraChunkSpans) {
        // Returns the second argument, the chunk spans, and ignores the first.
        return finalExtraChunkSpans;
    }

    @Override
    public QueryDetails getQueryDetails(Sentence sentence,
                                        Span[] aggregateNERSpans,
                                        Span[] chunkSpans, 
                                        Span[] preferredSpans,
                                        Map<Span, MetaDataInfo[]> spanToSnippetMetadataHash) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<QDEntityInfo> extract(QueryDetails qd) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void loadNLPServiceModels() throws Exception{
        // Only logs, since this implementation loads nothing.
        LOGGER.log(Level.INFO, "There are no service models");

    }

}

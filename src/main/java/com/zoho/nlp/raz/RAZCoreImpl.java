/*
 * Implements the core NLP interface by delegation: each method builds a new helper or calls a
 * static one, passes its arguments on unchanged and returns that helper's result. The class keeps
 * no fields, so calls share no state and it imposes no call order of its own; span arrays returned
 * by one method are parameters of others, and callers pass them along.
 */
package com.zoho.nlp.raz;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.NLPCoreAPI;
import com.zoho.nlp.chunker.ChunkerProp;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.querydetails.QueryDetails;
import com.zoho.nlp.querydetails.Sentence;
import com.zoho.nlp.raz.chunker.Chunker;
import com.zoho.nlp.raz.chunker.ChunkerFactory;
import com.zoho.nlp.raz.chunker.ChunkerModelType;
import com.zoho.nlp.raz.chunker.ChunkerRulesImpl;
import com.zoho.nlp.raz.confusion.RAZResolveConfusionsImpl;
import com.zoho.nlp.raz.ner.RAZNER;
import com.zoho.nlp.raz.ner.RAZNERInterpreter;
import com.zoho.nlp.raz.querydetails.RAZQueryDetails;
import com.zoho.nlp.raz.querydetails.RAZQueryDetailsExtractor;
import com.zoho.nlp.raz.resource.models.RAZModelsLoader;
import com.zoho.nlp.standardizer.NLPStandardizer;
import com.zoho.nlp.stemmer.SnowballStemmer;
import com.zoho.nlp.stemmer.Stemmer;
import com.zoho.nlp.tokenizer.NLPModelTokenizer;
import com.zoho.nlp.tokenizer.Tokenizer;

import java.util.List;
import java.util.Map;

import opennlp.tools.util.Span;

public class RAZCoreImpl implements NLPCoreAPI {

	@Override
	public String standardize(String query) {
		return NLPStandardizer.standardize(query);
	}

	@Override
	public String stem(String query) {
		// A new stemmer is built on every call, so no stemmer state carries over from one query to
		// the next.
		Stemmer stemmer = new SnowballStemmer();
		return stemmer.stem(query);
	}

	@Override
	public String[] tokenize(String query, Span[] dictSpans) {
		// The dictionary spans go to the tokenizer's constructor along with the query, so each
		// query gets its own tokenizer.
		Tokenizer tokenizer = new NLPModelTokenizer(query, dictSpans);
		return tokenizer.tokenize();
	}
	
	@Override
	public Span[] getNERSpans(Map<Integer, Span[]> nerSpansMap) {
		RAZNER razNER = new RAZNER();
		return razNER.getNERSpans(nerSpansMap);
	}

	@Override
	public Span[] resolveNERConflicts(Span[] nerSpans, Span[] dictSpans, Span[] preferredSpans) {
		// A new instance is made per call, so conflict resolution shares no state with an earlier
		// getNERSpans call made through this class.
		RAZNER razNER = new RAZNER();
		return razNER.resolveConflicts(nerSpans, dictSpans, preferredSpans);
	}

	@Override
	public Span[] interpretNERTags(String[] tokens, Span[] aggregateNERSpans, Span[] dictSpans, Span[] nerSpans) {
		RAZNERInterpreter interpreter = new RAZNERInterpreter();
		return interpreter.interpretNERTags(tokens, aggregateNERSpans, dictSpans, nerSpans);
	}

	@Override
	public Span[] resolveConfusions(String[] tokens, Span[] aggregateNERSpans) {
		RAZResolveConfusionsImpl resolveConfusionsImpl = new RAZResolveConfusionsImpl();
		return resolveConfusionsImpl.resolveNERConfusions(tokens, aggregateNERSpans);

	}
	
	@Override
	public Span[] chunk(ChunkerProp chunkerProp) {
		// The factory is asked for the chunker of the EXPLICIT model type on every call; the type
		// is fixed here, so chunkerProp cannot choose another.
		Chunker chunker = ChunkerFactory.getChunkerInstance(ChunkerModelType.EXPLICIT.getChunkerModelType());
		return chunker.chunk(chunkerProp);
	}

	@Override
	public Span[] applyChunkRules(Span[] nerSpanArr, Span[] chunkSpanArr) {
		// The rules object takes both span arrays when it is built, and its result is read back as
		// the updated chunk spans.
		ChunkerRulesImpl chunkerRulesImpl = new ChunkerRulesImpl(nerSpanArr, chunkSpanArr);
		return chunkerRulesImpl.getUpdatedChunkSpans();
	}
	

	@Override
	public QueryDetails getQueryDetails(Sentence sentence, Span[] nerSpans, Span[] chunkerSpans, Span[] preferredSpans, Map<Span, MetaDataInfo[]> preferredMetaDataInfo) {
		// Returns a new details object built from all five arguments; this class does nothing else
		// with them.
		return new RAZQueryDetails(sentence, nerSpans, chunkerSpans,preferredSpans,preferredMetaDataInfo);
	}

	@Override
	public List<QDEntityInfo> extract(QueryDetails queryDetails) {
		RAZQueryDetailsExtractor razQueryDetailsExtractor = new RAZQueryDetailsExtractor();
		return razQueryDetailsExtractor.extract(queryDetails);
	}
	
	@Override
	public void loadNLPServiceModels() throws Exception {
		// Any failure while loading reaches the caller, since the exception is not caught here.
		RAZModelsLoader razModelsLoader = new RAZModelsLoader();
		razModelsLoader.loadModels();
	}


	
	
	
}

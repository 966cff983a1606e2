/*
 * Runs named entity recognition over a tokenized query and merges the result with dictionary and
 * autosuggest spans. When separation is requested, an NLPInterpreter first rewrites the tokens.
 * The input spans are then moved onto the rewritten token indices, recognition runs there, and the
 * output spans are moved back; whenever a mapping fails, find calls itself again with separation
 * off. The merge step keeps a DictionaryHolder in a thread-local while NERUtil and the NLPCoreAPI
 * implementation produce, resolve and interpret spans in two rounds before sorting.
 */
package com.zoho.nlp.engine;

import com.zoho.nlp.DictionaryHolder;
import com.zoho.nlp.NLPCoreAPI;
import com.zoho.nlp.NLPCoreFactory;
import com.zoho.nlp.datastructure.BidirectionalMap;
import com.zoho.nlp.interpreter.NLPInterpreter;
import com.zoho.nlp.ner.NERUtil;
import com.zoho.nlp.threadlocal.NLPThreadLocal;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.trace.dataholder.TimeNotation;
import com.zoho.nlp.unstructured.StrQryInfo;
import com.zoho.nlp.util.NLPUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

import org.json.JSONException;

public class AggregateNamedEntityRecognizer 
{
    private static final Logger LOGGER = Logger.getLogger(AggregateNamedEntityRecognizer.class.getName());
	
    /**
     * For callers without dictionary, autosuggest or connector spans; each is passed as an empty
     * array.
     */
    @Deprecated
	public Span[] find(String orgTokens[],Long zdbID, Long clusterID,Boolean doSeparating) throws JSONException, Exception
	{
		return find(orgTokens, new Span[0], new Span[0], new Span[0], zdbID, clusterID, doSeparating);
	}
	
	public Span[] find(String orgTokens[],Span[] dictSpanArr, Span[] autosuggestSpanArr, Span[] connectorSpans, Long zdbID, Long clusterID,Boolean doSeparating) throws JSONException, Exception
	{ 
		// Partial dictionary matches are off in this overload.
		return find(orgTokens, dictSpanArr, autosuggestSpanArr, Boolean.FALSE, connectorSpans, zdbID, clusterID,doSeparating);
	}
	public Span[] find(String orgTokens[],Span[] dictSpanArr, Span[] autosuggestSpanArr, Boolean usePartialDictMatches, Span[] connectorSpans, Long zdbID, Long clusterID,Boolean doSeparating) throws JSONException, Exception
	{ 
		NLPCoreAPI nlpCoreImpl	= NLPCoreFactory.getNLPCoreImpl();
		// Stays null unless separation succeeds. getRefinedSpans reads it through getKey and
		// getActualSpans through getVal, so both directions must describe the same token
		// correspondence.
		BidirectionalMap<Integer, Integer> refinedTokenVSActualTokenIndexMap = null;
		if(doSeparating)
		{
			Long startSeperatorTime = System.currentTimeMillis();
			NLPInterpreter nlpInterpreter = NLPUtil.getNLPInterpreterImpl();
			StrQryInfo strQryInfo = nlpInterpreter.getStrQryInfo(orgTokens, dictSpanArr, autosuggestSpanArr, usePartialDictMatches, zdbID, clusterID);
			if(strQryInfo!=null)
			{
				String refinedTokens[] = strQryInfo.getStructuredQueryTokens();
				refinedTokenVSActualTokenIndexMap = strQryInfo.getActualQueryVSRefinedQueryTokens();
				Span []refinedDictSpans = getRefinedSpans(dictSpanArr, refinedTokenVSActualTokenIndexMap);
				Span []refinedAutoSpans = getRefinedSpans(autosuggestSpanArr, refinedTokenVSActualTokenIndexMap);
				// Any failed mapping drops separation and recomputes from the caller's tokens and
				// spans. This includes a null input span array, which makes the loop in
				// getRefinedSpans throw and return null.
				if(refinedDictSpans == null || refinedAutoSpans == null || refinedTokenVSActualTokenIndexMap == null || refinedTokens == null) {
				    return find(orgTokens, dictSpanArr, autosuggestSpanArr, usePartialDictMatches, connectorSpans, zdbID, clusterID,Boolean.FALSE);
				}
				// From here on the locals hold the rewritten tokens and spans, and every later
				// step, including the fallback calls near the end, sees these values rather than
				// the caller's.
				orgTokens = refinedTokens;
				dictSpanArr = refinedDictSpans;
				autosuggestSpanArr = refinedAutoSpans;
				NLPTracer.endMethodAction("Separator", new StringTrace("Refined Tokens "+Arrays.toString(orgTokens)
				+" RefinedDictSpans "+Arrays.toString(dictSpanArr)+" RefinedAutoSuggestSpans "+Arrays.toString(autosuggestSpanArr)),false,startSeperatorTime, System.currentTimeMillis(),TimeNotation.MILLI_SECOND,Boolean.TRUE);
			}
			else
			{
				// With no query info, recognition continues on the original tokens and the final
				// remapping step is skipped.
				doSeparating=Boolean.FALSE;
			}
		}
		Long aggregateNamedEntityRecognizerStartTime = System.currentTimeMillis();
		NLPTracer.startMethodAction("AggregateNamedEntityRecognizer.find", new StringTrace("Original Tokens : "+Arrays.toString(orgTokens)),Boolean.TRUE);
        if(autosuggestSpanArr!=null)
        {
        	// Runs after separation, whose remapping keeps each span's probability unchanged, so
        	// the merge step always receives the 1.0 values.
        	autosuggestSpanArr = updateAutoSuggestSpanArrProbability(autosuggestSpanArr);
        }
		DictionaryHolder dictionaryHolder = new DictionaryHolder(dictSpanArr, autosuggestSpanArr, usePartialDictMatches, zdbID, clusterID);
		// The holder is visible to code on this thread until the removal after sorting; an
		// exception thrown in between skips that removal.
		NLPThreadLocal.setAttribute("NLP_THREADLOCAL_DICTIONARY_HOLDER", dictionaryHolder);
		Span[] nerSpanArr = new Span[0];
		
		NLPTracer.startMethodAction("OpenNLP NER", new StringTrace(""),Boolean.TRUE);
		Long startOpenNLPTime = System.currentTimeMillis();
		// NERUtil returns spans grouped under Integer keys; the core implementation turns that map
		// into a single span array.
		Map<Integer,Span[]> nerSpansMap = NERUtil.getNERSpans(orgTokens);
		nerSpanArr = nlpCoreImpl.getNERSpans(nerSpansMap);
		
		Long endOpenNLPTime = System.currentTimeMillis();
		NLPTracer.endMethodAction("OpenNLP NER", new StringTrace(""),startOpenNLPTime,endOpenNLPTime,TimeNotation.MILLI_SECOND,Boolean.TRUE);
		
		// Two rounds follow. The first resolves NER spans against dictionary spans and interprets
		// the survivors. The second passes that output in the dictionary slot of
		// resolveNERConflicts, while interpretNERTags still receives the original dictionary and
		// NER spans.
		Span[] conflictsRemovedSpanArr = nlpCoreImpl.resolveNERConflicts( nerSpanArr , dictSpanArr, autosuggestSpanArr);
		Span []outputSpanArr = nlpCoreImpl.interpretNERTags(orgTokens, conflictsRemovedSpanArr, dictSpanArr,nerSpanArr);
		outputSpanArr = nlpCoreImpl.resolveNERConflicts( nerSpanArr , outputSpanArr, autosuggestSpanArr);
		outputSpanArr = nlpCoreImpl.interpretNERTags(orgTokens, outputSpanArr, dictSpanArr,nerSpanArr);
		// Sorts by Span's natural order, so callers get the spans ordered by position.
		Arrays.sort(outputSpanArr); 
		NLPThreadLocal.removeAttribute("NLP_THREADLOCAL_DICTIONARY_HOLDER");
		Long aggregateNamedEntityRecognizerEndTime = System.currentTimeMillis();
		NLPTracer.endMethodAction("AggregateNamedEntityRecognizer.find", new StringTrace("Output : "+Arrays.toString(outputSpanArr)+"\nNER Span Arr : "+Arrays.toString(nerSpanArr)+
				     "    Dictionary Span Arr after Merge : "+Arrays.toString(dictSpanArr)+"   Autosuggest Span Arr : "+Arrays.toString(autosuggestSpanArr)+
				     "   Merged Span Arr : "+Arrays.toString(conflictsRemovedSpanArr)
				     +" and time taken is="+(aggregateNamedEntityRecognizerEndTime-aggregateNamedEntityRecognizerStartTime)+"ms"),aggregateNamedEntityRecognizerStartTime,aggregateNamedEntityRecognizerEndTime,TimeNotation.MILLI_SECOND,Boolean.TRUE);
		
		if(doSeparating)
		{
			Long startSeperatorTime = System.currentTimeMillis();
			NLPTracer.startMethodAction("Seperator.end", new StringTrace(""),Boolean.TRUE);
			if(refinedTokenVSActualTokenIndexMap == null)
			{
				return find(orgTokens, dictSpanArr, autosuggestSpanArr, usePartialDictMatches, connectorSpans, zdbID, clusterID,Boolean.FALSE);
			}
			// Maps each output span back to original token indices; spans whose first or last
			// token has no counterpart are dropped rather than failing the call.
			Span[] refinedOutputSpans = getActualSpans(outputSpanArr, refinedTokenVSActualTokenIndexMap);
			if(refinedOutputSpans == null) {
				// The rerun gets the rewritten tokens and spans now held in the locals, with
				// separation off, so its result indexes those rewritten tokens.
				return find(orgTokens, dictSpanArr, autosuggestSpanArr, usePartialDictMatches, connectorSpans, zdbID, clusterID,Boolean.FALSE);
			}
			outputSpanArr = refinedOutputSpans;
			NLPTracer.endMethodAction("Seperator.end", new StringTrace("RefinedOutputSpans "+Arrays.toString(outputSpanArr)),false,startSeperatorTime, System.currentTimeMillis(),TimeNotation.MILLI_SECOND, Boolean.TRUE);
		}
		
		return outputSpanArr;
	}

	//sets the probability of every autosuggest span to 1.0
    private static Span[] updateAutoSuggestSpanArrProbability(Span[] autosuggestSpanArr)
    {
    	// Builds new spans with the same start, end and type in a new array, leaving the caller's
    	// array and spans unchanged; an empty input gives an empty result.
    	Span[] updatedAutoSuggestSpanArr = new Span[autosuggestSpanArr.length];
    	for(int i=0;i<autosuggestSpanArr.length;i++)
    	{
    		Span eachSpan = autosuggestSpanArr[i];
    		Span updatedSpan = new Span(eachSpan.getStart(), eachSpan.getEnd(), eachSpan.getType(),1d);
    		updatedAutoSuggestSpanArr[i] = updatedSpan;
    	}
    	
		return updatedAutoSuggestSpanArr;
	}
    
	
	private Span[] getActualSpans(Span[] orgSpans,BidirectionalMap<Integer, Integer> actualTokenIndexVSRefinedTokenIndex)
	    {
		try
		{
		List<Span> actualSpans = new ArrayList<>();
		
		for(Span orgSpan : orgSpans)
		{
			// Span ends are exclusive, so the last covered token is end-1, and one is added back
			// after mapping. Example: a span [2,4) whose tokens 2 and 3 map to 4 and 6 becomes
			// [4,7), which also covers original token 5.
			Integer actualSpanStartIndex = actualTokenIndexVSRefinedTokenIndex.getVal(orgSpan.getStart());
			Integer actualSpanEndIndex = actualTokenIndexVSRefinedTokenIndex.getVal(orgSpan.getEnd()-1);
            
			if(actualSpanStartIndex!=null && actualSpanEndIndex!=null)
			{
				Span actualSpan = new Span(actualSpanStartIndex,actualSpanEndIndex+1,orgSpan.getType(),orgSpan.getProb());
				actualSpans.add(actualSpan);
			}
		}
		
		return actualSpans.toArray(new Span[actualSpans.size()]);
		
		}
		catch(Exception e)
		{
			// Any exception, such as one from a null span array, is logged and turned into null,
			// which makes find fall back to a run without separation.
			LOGGER.log(Level.SEVERE, "Exception occured while generating the actual spans", e);
		}
		return null;
    }

    private Span[] getRefinedSpans(Span[] orgSpans, BidirectionalMap<Integer, Integer> actualTokenIndexVSRefinedTokenIndex)
	{
    	try
    	{
    	List<Span> refinedSpans = new ArrayList<>();
		
		for(Span orgSpan : orgSpans)
		{
			// Lookups go through getKey, the opposite direction from getActualSpans. Example: span
			// [1,3) whose tokens 1 and 2 map to 0 and 1 becomes [0,2).
			Integer refinedSpanStartIndex = actualTokenIndexVSRefinedTokenIndex.getKey(orgSpan.getStart());
			Integer refinedSpanEndIndex = actualTokenIndexVSRefinedTokenIndex.getKey(orgSpan.getEnd()-1);
			if(refinedSpanStartIndex != null && refinedSpanEndIndex !=null)
			{
				Span refinedSpan = new Span(refinedSpanStartIndex,refinedSpanEndIndex+1,orgSpan.getType(),orgSpan.getProb());
				refinedSpans.add(refinedSpan);
			}
			else 
			{
			    // Unlike getActualSpans, one unmappable span voids the whole conversion, so find
			    // abandons separation instead of losing an input span.
			    return null;
			}
		}
		
		return refinedSpans.toArray(new Span[refinedSpans.size()]);
    	}
        catch(Exception e)
        {
        	LOGGER.log(Level.SEVERE, "Exception occured while generating the refined spans", e);
        }
		return null;
	}
    
    
    
}

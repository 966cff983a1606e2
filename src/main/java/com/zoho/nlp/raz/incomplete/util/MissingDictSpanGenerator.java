/*
 * Re-runs the aggregate named entity recognizer over the preprocessed tokens, seeded with the
 * given dictionary spans forced to probability 1.0, and returns the spans it finds. The
 * constructor only stores its arguments by reference; getDictionarySpans does all the work with a
 * fresh recognizer on each call.
 */
package com.zoho.nlp.raz.incomplete.util;

import com.zoho.nlp.engine.AggregateNamedEntityRecognizer;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import opennlp.tools.util.Span;

public class MissingDictSpanGenerator {

    private Span[] dictSpanArr;
    private String[] preProcessedTokens;
    private Long dbID;
    private Long clusterID;
    private HttpServletRequest request;

    private static final Logger LOGGER = Logger.getLogger(MissingDictSpanGenerator.class.getName());


    public MissingDictSpanGenerator(Span[] dictSpanArr, String[] preProcessedTokens, Long dbID, Long clusterID) {
	this.dictSpanArr = dictSpanArr;
	this.preProcessedTokens = preProcessedTokens;
	this.dbID = dbID;
	this.clusterID = clusterID;
	this.request = request;
    }

    /**
     * Separation is turned off and the two extra recognizer arguments are passed as null. If find
     * throws anything, the error is logged and the original input span array is returned, so a
     * failure falls back to the spans given at construction.
     */
    public Span[] getDictionarySpans() {

	AggregateNamedEntityRecognizer aggrNER = new AggregateNamedEntityRecognizer();
	Boolean doSeperating = Boolean.FALSE;
	Span[] updatedDictSpans = dictSpanArr;
	try {
	    updatedDictSpans = aggrNER.find(preProcessedTokens, updateDictSPanProbability(dictSpanArr), null, null, dbID, clusterID, doSeperating);
	} catch (Exception e) {
	    LOGGER.log(Level.SEVERE, "Error While generating missing Dictspans using NER", e);
	}

	return updatedDictSpans;
    }

    /**
     * Builds new Span objects that keep start, end and type but set probability to 1.0; the input
     * array and its spans are not modified.
     */
    private Span[] updateDictSPanProbability(Span[] dictSpanArr) {

	List<Span> dictSpanList = new ArrayList<>();
	Span redefSpan = null;
	for (Span span : dictSpanArr) {
	    redefSpan = new Span(span.getStart(), span.getEnd(), span.getType(), 1.0);
	    dictSpanList.add(redefSpan);
	}

	return dictSpanList.toArray(new Span[dictSpanList.size()]);
    }

}

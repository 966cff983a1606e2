/*
 * Runs a named-entity model, loaded under the key "numeric_detector", over a token array and
 * returns the spans it finds, minus any typed "other". The second entry point takes that same
 * result and replaces each span's probability with a fixed 0.65. If the model fails to load with
 * an NLPException, the error is logged and an empty array is returned.
 */
package com.zoho.nlp.translation.translator.numericdetector;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.translation.model.ModelHandler;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.namefind.NameFinderME;
import opennlp.tools.namefind.TokenNameFinderModel;
import opennlp.tools.util.Span;

public class NumericDetector {

	public static Span[] detectNumeriCriteria(String[] tokensArr){
		try {
			TokenNameFinderModel tokenNameFinderModel = ModelHandler.getNERModel("numeric_detector");
           
			// A new finder is built on every call, so no finder state is shared between calls or
			// threads.
			NameFinderME nameFinder = new NameFinderME(tokenNameFinderModel);             
			Span[] nerSpanArr = nameFinder.find(tokensArr);
			nerSpanArr  = removeOtherTags(nerSpanArr);
			return nerSpanArr;
		} 	catch (NLPException ex) {
				Logger.getLogger(NumericDetector.class.getName()).log(Level.SEVERE, null, ex);
		}
		return new Span[0];
		
	}
	
	public static Span[] detectNumericCriteriaWithDictionaryProbability(String[] tokensArr) {
		// Get the Custom NER detected span array
		Span[] nerSpanArr = detectNumeriCriteria(tokensArr);

		for (int i = 0; i < nerSpanArr.length; i++) {
			Span currSpan = nerSpanArr[i];
			int start = currSpan.getStart();
			int end = currSpan.getEnd();
			String type = currSpan.getType();
			// A fresh Span is built because the probability is passed in through the constructor.
			// For example, (2, 4, "num", 0.91) becomes (2, 4, "num", 0.65).
			Span updatedSpan = new Span(start, end, type, 0.65);
			nerSpanArr[i] = updatedSpan;
		}
		return nerSpanArr;	
	}
	
	//removing the other tags in numeric criteria span
	private static Span[] removeOtherTags(Span[] nerSpanArr) {
		ArrayList<Span> nerSpanList = new ArrayList<Span>();

		for (Span span : nerSpanArr) {
			String type = span.getType();
			// The match is exact and case-sensitive, and the remaining spans keep their original
			// order.
			if (!type.equals("other")) {
				nerSpanList.add(span);
			}
		}

		return nerSpanList.toArray(new Span[nerSpanList.size()]);
	}

}

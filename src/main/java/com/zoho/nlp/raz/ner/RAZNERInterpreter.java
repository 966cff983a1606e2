/*
 * Cleans and reinterprets named-entity spans for a tokenized query. It drops spans typed "other",
 * passes the rest to the ResolveConfusion implementation held in a field, and keeps only types
 * listed in RAZConstants.EXISTING_NER_TAGS_ARR. In interpretNERTags, when the resolver reports
 * confusing columns, model spans that overlap none of the resolved spans are merged in. Invalid
 * function spans then become "criteria" and some concept spans become "forecast". If no dimension
 * or measure span remains but a criteriaKey does, a dictionary column span with exactly the same
 * range replaces it, and the result is returned sorted.
 */
package com.zoho.nlp.raz.ner;

import com.zoho.nlp.datamodel.DataModelConstants;
import com.zoho.nlp.ner.NERInterpreter;
import com.zoho.nlp.raz.confusion.ResolveConfusion;
import com.zoho.nlp.raz.function.EntityFunction;
import com.zoho.nlp.raz.util.RAZConstants;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.util.SpanUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import opennlp.tools.util.Span;

public class RAZNERInterpreter implements NERInterpreter {
	
	/**
	 * Shared across calls: getInterpretedTags asks it hasConfusingColumns only after
	 * resolveNERConfusions has run on it, so the two calls must stay in that order on one
	 * instance.
	 */
	ResolveConfusion razResolveConfusion = RAZUtil.getResolveConfusionImpl();

	@Override
	public Span[] interpretNERTags(String[] tokens, Span[] conflictsRemovedSpanArr, Span[] dictSpanArr,
			Span[] nerModelSpanArr) {
		
		conflictsRemovedSpanArr = removeOtherTags(conflictsRemovedSpanArr);
		// The raw model spans are filtered too, so "other" spans cannot come back in through the
		// merge in getInterpretedTags.
		nerModelSpanArr = removeOtherTags(nerModelSpanArr);
		
		Span[] nerSpanArrWithResolvedConfusions = razResolveConfusion.resolveNERConfusions(tokens, conflictsRemovedSpanArr);
		 Span[] outputNerSpanArr = getInterpretedTags(tokens , nerSpanArrWithResolvedConfusions, dictSpanArr, nerModelSpanArr);
		 // Runs after interpretation, so the "criteria" and "forecast" spans created there survive
		 // only if their types are in EXISTING_NER_TAGS_ARR.
		 outputNerSpanArr = removeUnWantedTags(outputNerSpanArr);
		return outputNerSpanArr;
	}
	
	@Override
	public Span[] resolveConfusions(String[] tokens , Span[] spanArr) {
		
		spanArr = removeOtherTags(spanArr);
		Span[] spanArrWithResolvedConfusions = razResolveConfusion.resolveNERConfusions(tokens, spanArr);
		spanArrWithResolvedConfusions = removeUnWantedTags(spanArrWithResolvedConfusions);
		
		return spanArrWithResolvedConfusions;
	}
	
	/**
	 * Keeps the input order; an empty input gives an empty array.
	 */
	private Span[] removeUnWantedTags(Span[] spanArr) {
		ArrayList<Span> newNERSpanArr = new ArrayList<Span>();
		for(Span span : spanArr) {
			if(RAZConstants.EXISTING_NER_TAGS_ARR.contains(span.getType())) {
				newNERSpanArr.add(span);
			}
		}
		return newNERSpanArr.toArray(new Span[newNERSpanArr.size()]);
	}
	
	/**
	 *  other tag is not used 
	 *  
	*/
	public Span[] removeOtherTags(Span[] nerSpanArr) {
		ArrayList<Span> nerSpanList = new ArrayList<Span>();
		
		for(Span span : nerSpanArr) {
			String type = span.getType();
			// The comparison is case-sensitive, so a type such as "Other" is kept.
			if(type.equals("other"))
				continue;
			nerSpanList.add(span);
		}
		
		return nerSpanList.toArray(new Span[nerSpanList.size()]);
	}
	
	/**
	 * 1.invalid function tags become 'criteria' and concept tags may become 'forecast'
	 * 2.if no columns are tagged, criteriaKey tags are replaced by matching dictionary column (measure/dimension) tags
	 * 
	 */
	private Span[] getInterpretedTags(String[] tokens, Span[] nerSpanArrWithResolvedConfusions, Span[] dictSpanArr, Span[] nerModelSpanArr) {
		 
		 if(razResolveConfusion.hasConfusingColumns()) {
		// adding NER model spans that do not overlap the resolved spans
			ArrayList<Span> updatedNEROutputSpanArr = new ArrayList<Span>(Arrays.asList(nerSpanArrWithResolvedConfusions));
			Collections.sort(updatedNEROutputSpanArr);
			for(Span span : nerModelSpanArr) {
				// Spans added earlier in this loop are checked against as well, so two overlapping
				// model spans cannot both be added.
				if (isValidSpan(span , updatedNEROutputSpanArr)) {
					updatedNEROutputSpanArr.add(span);
				}
			}
			// The array is replaced only when at least one model span was added.
			if(updatedNEROutputSpanArr.size()>nerSpanArrWithResolvedConfusions.length)
				nerSpanArrWithResolvedConfusions = updatedNEROutputSpanArr.toArray(new Span[updatedNEROutputSpanArr.size()]);
			
		 }
		
		Boolean hasColumns = false;
		Boolean hasCriteriaKeyColumn = false;
		ArrayList<Span> updatedSpanArr = new ArrayList<Span>();
		for(Span span : nerSpanArrWithResolvedConfusions) {
			String type = span.getType();
			int start = span.getStart();
			int end = span.getEnd();
			
			if(type.equals("dimension") || type.equals("measure")) {
				hasColumns = true;
			}else if(type.equals("criteriaKey")) {
				hasCriteriaKeyColumn = true;
			}
			if(type.equals("function")) {
				// Joins the span's tokens with single spaces, e.g. tokens "sum","of" in [2,4) give
				// "sum of".
				String val = "";
				for (int i = start; i < end; i++) {
					val += tokens[i] + " ";
				}
				val = val.trim();
				if (!EntityFunction.isValidFunction(val)) {
					// Keeps the same range but takes the dictionary default probability.
					Span updatedSpan = new Span(start, end, "criteria",
							DataModelConstants.DEFAULT_DICTIONARY_PROB);
					updatedSpanArr.add(updatedSpan);
					continue;
				}
			}else if (type.equalsIgnoreCase("concept")) {
				updatedSpanArr.add(getGranularAction(tokens, span));
				continue;
			}
			updatedSpanArr.add(span);
		}
		nerSpanArrWithResolvedConfusions = updatedSpanArr.toArray(new Span[updatedSpanArr.size()]);
		
	
		// The flags were set from the types before conversion, so a function span turned into
		// criteria does not count.
		if (!hasColumns) {
			if (hasCriteriaKeyColumn) {
				// if dictionary tag type is column, it should replace correspondingly in NER span Arr.
				Arrays.sort(nerSpanArrWithResolvedConfusions);
				// Both arrays are sorted in place, which changes the caller's dictSpanArr order.
				// The inner loop relies on this sort to stop at the first dictionary span that
				// starts after this span's end.
				Arrays.sort(dictSpanArr);
				for (int i = 0; i < nerSpanArrWithResolvedConfusions.length; i++) {
					Span span = nerSpanArrWithResolvedConfusions[i];
					int start = span.getStart();
					int end = span.getEnd();
					String nerSpanType = span.getType();
					if (nerSpanType.equals("criteriaKey")) {
						for (int j = 0; j < dictSpanArr.length; j++) {
							Span dictSpan = dictSpanArr[j];
							int dictStart = dictSpan.getStart();
							int dictEnd = dictSpan.getEnd();
							String dictType = dictSpan.getType();
							if (start == dictStart && end == dictEnd) {
								if (dictType.equals("dimension") || dictType.equals("measure")) {
									// E.g. criteriaKey [1,3) with dictionary spans [0,1) and [1,3)
									// measure: the dictionary span, including its probability,
									// takes its place.
									nerSpanArrWithResolvedConfusions[i] = dictSpan;
								}
							} else if (end < dictStart) {
								break;
							}
						}
					}

				}
			}
		}
		Arrays.sort(nerSpanArrWithResolvedConfusions);

		return nerSpanArrWithResolvedConfusions;
	}
	
	/**
	 * True when the span starts at a different token from every listed span and overlaps none of
	 * them; an empty list gives true. E.g. against [2,4), both [0,2) and [4,5) pass, while [3,6)
	 * and [2,3) fail.
	 */
	private static Boolean isValidSpan(Span span, ArrayList<Span> nerOutputSpanArr) {
		Boolean flag = true;
		for (Span eachOutputSpan : nerOutputSpanArr) {
			int start = eachOutputSpan.getStart();
			int end = eachOutputSpan.getEnd();
			int dictStart = span.getStart();
			int dictEnd = span.getEnd();
			if (dictStart < start) {
			
				if (dictEnd > start) {
					flag = false;
					break;
				}
				
			} else if (dictStart > start) {
				
				if (dictStart < end) {
					flag = false;
					break;
				}
				
				
			} else {
				flag = false;
				break;
				
			}
		}
		
		return flag;
	}
	
	
	/**
	 * Turns the span into "forecast" when its text is in FORECAST_ACTION_TYPES_ARR, keeping its
	 * range and probability; otherwise the same span is returned.
	 */
	private Span getGranularAction(String[] tokens ,Span span) {
		String tokenVal = SpanUtil.getTokenFromSpan(tokens, span);
	if (RAZNERInterpreterConstants.FORECAST_ACTION_TYPES_ARR.contains(tokenVal))
	{
		return new Span(span.getStart(), span.getEnd(), "forecast", span.getProb());
	}
		return span;
	}
	
	

}

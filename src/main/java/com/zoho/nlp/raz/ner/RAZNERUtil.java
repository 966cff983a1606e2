/*
 * Converts between Span arrays and Annotation lists, and removes overlapping annotations from a
 * mixed list of NER, dictionary and autosuggest annotations. removeConflicts sorts the list in
 * place and walks it with a stack of kept annotations. It compares each new annotation with the
 * stacked ones from the top down, and each conflict deletes either the current or the stacked
 * annotation from the list itself. For equal ranges the annotation source and span type decide;
 * for crossing ranges autosuggest and then probability decide. For nested ranges,
 * hasExactDictionaryReplacement may retype or insert annotations before the choice is made.
 */
package com.zoho.nlp.raz.ner;

import com.zoho.nlp.engine.Annotation;
import com.zoho.nlp.engine.AnnotationType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import opennlp.tools.util.Span;

public class RAZNERUtil {

	public static List<Annotation> spanToAnnotation(Span[] nerSpans, AnnotationType annotationType) {
		List<Annotation> annotationsArr = new ArrayList<Annotation>();
		for (Span span : nerSpans) {
			// Each annotation takes its span's own probability; all of them share the given type,
			// and order is kept.
			annotationsArr.add(new Annotation(span, span.getProb(), annotationType));
		}
		return annotationsArr;
	}

	public static Span[] annotationToSpanArr(List<Annotation> annotationsArr) {
		ArrayList<Span> spanArr = new ArrayList<Span>();
		for (Annotation annotation : annotationsArr) {
			spanArr.add(annotation.getSpan());
		}
		return spanArr.toArray(new Span[spanArr.size()]);
	}
	
	public static void removeConflicts(List<Annotation> allAnnotations) {
		// Zero or one annotation cannot conflict, and such lists are left unsorted.
		if (allAnnotations.size() < 2) {
			return;
		}
		// The sweep and hasExactDictionaryReplacement both depend on the order Annotation defines.
		// The latter reads the annotations at later indexes of this sorted list.
		Collections.sort(allAnnotations);
		List<Annotation> stack = new ArrayList<>();
		stack.add(allAnnotations.get(0));
		// ai is stepped back after every removal, so after the increment it points to the
		// annotation that now fills the same position.
		for (int ai = 1; ai < allAnnotations.size(); ai++) {
			Annotation currentAnnotation = allAnnotations.get(ai);
			Span currentSpan = currentAnnotation.getSpan();
			AnnotationType currentAnnotationType = currentAnnotation.getType();
			String currentSpanType = currentSpan.getType();
			double currentAnnotationProbability = currentAnnotation.getProb();
			
			boolean addAnnotationToStack = true;
			// Stack entries that neither equal, cross nor nest with the current range are dropped
			// from the stack only, not from the list.
			for (int ki = stack.size() - 1; ki >= 0; ki--) {
				Boolean removeCurrentAnnotation = false;
				Boolean removePreviousAnnotation = false;
				Annotation previousAnnotation = stack.get(ki);
				Span previousSpan = previousAnnotation.getSpan();
				AnnotationType previousAnnotationType = previousAnnotation.getType();
				String previousSpanType = previousSpan.getType();
				double previousAnnotationProbability = previousAnnotation.getProb();
				
				if (areSpanEqual(previousSpan, currentSpan)) {
					Boolean isReplacable = areReplacableAnnotations(previousAnnotation, currentAnnotation);
					// Same range and type is a duplicate: NER wins first, then autosuggest, and
					// otherwise the stacked one stays.
					if (previousSpanType.equals(currentSpanType)) {
						if (previousAnnotationType == AnnotationType.NER) {
							removeCurrentAnnotation = true;
						} else if (currentAnnotationType == AnnotationType.NER) {
							removePreviousAnnotation = true;
						} else if (previousAnnotationType == AnnotationType.AUTOSUGGEST) {
							removeCurrentAnnotation = true;
						} else if (currentAnnotationType == AnnotationType.AUTOSUGGEST) {
							removePreviousAnnotation = true;
						} else {
							removeCurrentAnnotation = true;
						}
					} else {
						// Two dictionary matches of one range with different types are both kept,
						// and the current one goes onto the stack without further checks.
						if ((previousAnnotationType == AnnotationType.DICTIONARY && currentAnnotationType == AnnotationType.DICTIONARY)) {
							break;
						}
						if (previousAnnotationType == AnnotationType.AUTOSUGGEST) {
							removeCurrentAnnotation = true;
						} else if (currentAnnotationType == AnnotationType.AUTOSUGGEST) {
							removePreviousAnnotation = true;
						} else {
							// If the next annotation is another dictionary match of this same
							// range, the stacked annotation gives way so the dictionary
							// alternatives survive together.
							Boolean hasMoreThanOneDictMatch = false;
							if (allAnnotations.size() > ai + 1) {
								Annotation nextAnnotation = allAnnotations.get(ai + 1);
								Span nextSpan = nextAnnotation.getSpan();
								if (areSpanEqual(currentSpan, nextSpan)
										&& currentAnnotation.getType() == AnnotationType.DICTIONARY
										&& nextAnnotation.getType() == AnnotationType.DICTIONARY) {
									hasMoreThanOneDictMatch = true;
								}
							}
							if (hasMoreThanOneDictMatch) {
								removePreviousAnnotation = true;
							} else if (previousAnnotationProbability > currentAnnotationProbability
									|| previousSpanType.equals("criteriaKey")) {
								removeCurrentAnnotation = true;
							} else {
								if (previousAnnotationType == AnnotationType.DICTIONARY && isReplacable) {
									removeCurrentAnnotation = true;
								} else if (currentAnnotationType == AnnotationType.DICTIONARY && isReplacable) {
									removePreviousAnnotation = true;
								} else {
									removePreviousAnnotation = true;
								}
							}
						}
					}

				}
				
				else if (spanIntersect(previousSpan, currentSpan)) {
					// For crossing ranges such as [0,3) and [2,5), an autosuggest side wins,
					// because removeCurrentAnnotation is checked before removePreviousAnnotation
					// below. Otherwise the higher probability wins, and a tie removes the stacked
					// one.
					if (previousAnnotationType == AnnotationType.AUTOSUGGEST) {
						removeCurrentAnnotation = true;
					} else if (currentAnnotationType == AnnotationType.AUTOSUGGEST) {
						removePreviousAnnotation = true;
					}
					if (!removePreviousAnnotation && previousAnnotationProbability > currentAnnotationProbability) {
						removeCurrentAnnotation = true;
					} else {
						removePreviousAnnotation = true;
					}
				}
				
				
				

				else if (spanSubsume(previousSpan, currentSpan)) {
					// The wider stacked annotation goes only when hasExactDictionaryReplacement
					// returns true, and that call may also edit the list; otherwise the nested
					// current annotation goes.
					if (hasExactDictionaryReplacement(previousAnnotation, allAnnotations, ai) == true) {
						removePreviousAnnotation = true;
					} else {
						removeCurrentAnnotation = true;
					}
				} else if (spanSubsume(currentSpan, previousSpan)) {
					// The current span is the wider one here, but the check is still made on the
					// stacked annotation. A true result removes the current annotation, and false
					// removes the stacked one.
					if (hasExactDictionaryReplacement(previousAnnotation, allAnnotations, ai) == true) {
						removeCurrentAnnotation = true;
					} else {
						removePreviousAnnotation = true;
					}
				} else {
					stack.remove(ki);
					continue;
				}
				if (removeCurrentAnnotation) {
					// This ends the stack scan for the current annotation and keeps it off the
					// stack.
					allAnnotations.remove(ai);
					ai--;
					// force current to be removed.
					addAnnotationToStack = false;
					removeCurrentAnnotation = false;
					removePreviousAnnotation = false;
					break;
				} else if (removePreviousAnnotation) {
					// The stacked annotation leaves both the stack and the list, and the current
					// annotation is then compared with the remaining stack entries.
					allAnnotations.remove(stack.remove(ki));
					// force previous to be removed
					ai--;
					removeCurrentAnnotation = false;
					removePreviousAnnotation = false;
					continue;
				}
			}
			if (addAnnotationToStack) {
				stack.add(currentAnnotation);
			}
		}
	}
	
	/**
	 * Compares ranges only; types are ignored.
	 */
	private static Boolean areSpanEqual(Span spanOne, Span spanTwo) {
		int oneStart = spanOne.getStart();
		int oneEnd = spanOne.getEnd();
		int twoStart = spanTwo.getStart();
		int twoEnd = spanTwo.getEnd();
		
		return (oneStart == twoStart && oneEnd == twoEnd); 
	}
	
	/**
	 * True only for differently typed spans that are not both column types and where neither is
	 * "other". If the previous annotation is NER, its span must not be numericcriteria; otherwise
	 * the current one's span is checked, when it is NER.
	 */
	private static Boolean areReplacableAnnotations(Annotation prev , Annotation curr) {
		
	         
		Span prevSpan = prev.getSpan();
		Span currSpan = curr.getSpan();
		
		
		String prevSpanType = prevSpan.getType();
		String currSpanType = currSpan.getType();
		
		
		if(prevSpanType.equals(currSpanType)) {
			return false;
		}
		
		if(isColumnSpan(prevSpan) && isColumnSpan(currSpan)){
			return false;
		}
		
		if(prev.getSpan().getType().equals("other") || curr.getSpan().getType().equals("other") )
			return false;
		
		
		 if (prev.getType() == AnnotationType.NER ) {
			if(isIrreplacableSpan(prevSpan))
				return false;
		} else if (curr.getType() == AnnotationType.NER) {
			if (isIrreplacableSpan(currSpan))
				return false;
		} 
		 
		
		return true;
	}
	
	
	
	private static Boolean isColumnSpan(Span span){
		String spanType = span.getType();
		if(spanType.equals("measure") || spanType.equals("dimension") || spanType.equals("criteriaKey") )
			return true;
		return false;
	}


	/**
	 * True only for partial overlaps where neither span contains the other, e.g. [0,3) and [2,5).
	 * Touching spans such as [0,2) and [2,4) give false, and so do nested spans.
	 */
	private static boolean spanIntersect(Span spanOne, Span spanTwo) {
		int oneStart = spanOne.getStart();
		int oneEnd = spanOne.getEnd();
		int twoStart = spanTwo.getStart();
		int twoEnd = spanTwo.getEnd();
		return ((oneStart < twoStart && twoStart < oneEnd && oneEnd < twoEnd)
				|| (twoStart < oneStart && oneStart < twoEnd && twoEnd < oneEnd));
	}

	private static boolean spanSubsume(Span spanOne, Span spanTwo) {
		// Inclusive on both ends, so equal ranges subsume each other; removeConflicts tests
		// equality before this.
		return spanOne.getStart() <= spanTwo.getStart() && spanTwo.getEnd() <= spanOne.getEnd();
	}
	
	/**
	 * Decides whether a NER span can yield to the annotations starting at index. A true result
	 * comes from a chain of adjacent annotations that tiles its range with mixed types, or from
	 * autosuggest annotations that were met.
	 */
	private static Boolean hasExactDictionaryReplacement(Annotation prevAnn, List<Annotation> allAnnotations,
			int index) {
		Span prev = prevAnn.getSpan();
		int prevStart = prev.getStart();
		int prevEnd = prev.getEnd();
		String prevNERType = prev.getType();
		double prevProb = prev.getProb();
		
		AnnotationType prevAnnotationType = prevAnn.getType();
		
		Boolean isExact = false;
		Boolean isSameType = true;
		
		
		ArrayList<Annotation> autoSuggestSpanArr = new ArrayList<Annotation>();
		// Only NER annotations that are not numericcriteria qualify; any other source returns
		// false at once.
		if (prevAnnotationType == AnnotationType.NER) {
			if (isIrreplacableSpan(prev))
				return false;
		} else
			return false;
		
		
		
		int oldSpanStart = index;
		int oldSpanEnd = index;
		String oldNERType = "";
		
		// The annotation at index must start where the NER span starts. After that, repeats of the
		// last range are skipped, and each link must begin at the last end without passing the NER
		// end. Reaching the NER end exactly sets isExact.
		for (int i = index; i < allAnnotations.size(); i++) {
			
			Annotation currAnn = allAnnotations.get(i);
			AnnotationType annotationType = currAnn.getType();
			Span currSpan = currAnn.getSpan();
			int currStart = currSpan.getStart();
			int currEnd = currSpan.getEnd();
			String currentType = currSpan.getType();

			if (annotationType == AnnotationType.AUTOSUGGEST) {
				autoSuggestSpanArr.add(currAnn);
			}

			if (i == index) {
				if (currStart != prevStart)
					break;

				oldSpanStart = currStart;
				oldSpanEnd = currEnd;
				oldNERType = currentType;
			} else {

				if (oldSpanStart == currStart && oldSpanEnd == currEnd) {
					// same span as the previous one, its type is not compared
					continue;
				} else if (oldSpanEnd == currStart && currEnd <= prevEnd) {

					if (currEnd == prevEnd) {
						// reached the last token
						if (!currentType.equals(oldNERType))
							isSameType = false;

						isExact = true;
						break;
					}

					oldSpanStart = currStart;
					oldSpanEnd = currEnd;

				} else {
					break;
				}
			}
			if (!currentType.equals(oldNERType)) {
				isSameType = false;
			}

		}

		// E.g. criteriaKey NER [0,3) tiled by measure [0,1) and dimension [1,3): both are retyped
		// criteriaKey, keeping their probability and annotation type. An exact chain of a single
		// type, with no autosuggest met, returns false.
		if (isExact && !isSameType) {
			
			if(prev.getType().equals("criteriaKey")) {
			
			for(int i= index;i<allAnnotations.size();i++) {
				 
				Span span = allAnnotations.get(i).getSpan();
				int start = span.getStart();
				int end = span.getEnd();
				String type = span.getType();
				double probablility = span.getProb();
				if (type.equals("measure") || type.equals("dimension")) {
					Span newSpan = new Span(start, end, prevNERType, probablility);
					Annotation newAnnotation = new Annotation(newSpan, probablility, allAnnotations.get(i).getType());
					allAnnotations.set(i, newAnnotation);
				}
				
				if (end == prevEnd) {
					break;
				}
				
				 
			}
			
			}
		}
		else if (autoSuggestSpanArr.size() > 0) {
			// Each gap before an autosuggest annotation is filled with a new annotation of the NER
			// span's type and probability. E.g. NER [0,4) with autosuggest [1,2) adds [0,1). The
			// list is then re-sorted, and true is returned.
			int prevAutoStart = prevStart;
			for (int i = 0; i < autoSuggestSpanArr.size(); i++) {
				Annotation currAnn = autoSuggestSpanArr.get(i);
				Span autoSpan = currAnn.getSpan();
				
				if (prevAutoStart < autoSpan.getStart()) {
					Span newSpan = new Span(prevAutoStart, autoSpan.getStart(), prevNERType, prevProb);
					allAnnotations.add(new Annotation(newSpan, prevProb, prevAnnotationType));
				}
				allAnnotations.add(currAnn);

				prevAutoStart = autoSpan.getEnd();
			}
			Collections.sort(allAnnotations);
			isExact = true;
		} else
			isExact = false;
		return isExact;
	}
	
	/**
	 * Only numericcriteria spans are irreplaceable, and the match is case-sensitive.
	 */
	private static Boolean isIrreplacableSpan(Span span) {
		String type = span.getType();
		if(type.equals("numericcriteria")) {
			return true;
		}
		return false;
	}
}

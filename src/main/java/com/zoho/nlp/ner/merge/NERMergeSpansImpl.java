/*
 * Merges overlapping NER spans tier by tier. Spans are grouped by probability, highest first, and
 * each tier at or above a threshold is laid over the spans kept by earlier tiers. containsSpan and
 * hasSubsumes decide whether an overlapping span may enter, a start-index map keeps the longest
 * span per start, and a left-to-right sweep drops nested spans and crossing pairs. At the end,
 * spans above a low threshold get the default dictionary probability, and the result is sorted.
 */
package com.zoho.nlp.ner.merge;

import com.zoho.nlp.datamodel.DataModelConstants;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.ner.MergeSpansInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import opennlp.tools.util.Span;

public class NERMergeSpansImpl implements MergeSpansInterface {
	/**
	 * Picks the threshold: a fixed constant while training, otherwise DataModelUtil's value; it is
	 * unboxed in mergeSpans, so it must not be null.
	 */
	private Boolean isTraining;

	public NERMergeSpansImpl() {
		this.isTraining = Boolean.FALSE;
	}

	public NERMergeSpansImpl(Boolean isTraining) {
		this.isTraining = isTraining;
	}

	@Override
	public Span[] mergeSpans(Span[] rawSpans) {
		Span[] outputSpanArr = {};
		HashMap<Integer, ArrayList<Span>> startIndexSpanMap = new HashMap<Integer, ArrayList<Span>>();
		Double thresholdProbablilty = DataModelConstants.THRESHOLD_DICTIONARY_PARTIAL_MATCH_PROBABILITY;
		if(!isTraining) {
			thresholdProbablilty = DataModelUtil.getThresholdProbablilityForDictionaryMatches(); 
		}
		
		Map<Double, ArrayList<Span>> probabilityVsSpanArrMap = getProbabilityBasedSpanMap(rawSpans);
		
		for(Map.Entry<Double, ArrayList<Span>> eachStageEntry : probabilityVsSpanArrMap.entrySet()) {
			Double stageProbablility = eachStageEntry.getKey();
			ArrayList<Span> stageSpanArr = eachStageEntry.getValue();
			// Tiers come in descending probability, so once one tier falls below the threshold
			// every later tier does too, and only the leading run of tiers contributes.
			if(stageProbablility < thresholdProbablilty) {
				continue;
			}	
			
			// The map and the sorted array must hold the spans kept by earlier tiers before this
			// tier is tested, since containsSpan scans the array in ascending start order.
			updateStartIndexMap(startIndexSpanMap, outputSpanArr);
			Arrays.sort(outputSpanArr);
			
			for(Span span: stageSpanArr) {
				// An overlapping span is skipped unless the tier is above the low direct-match
				// threshold and the span fully covers the kept spans it touches.
				if(containsSpan(outputSpanArr, span, stageProbablility)){
					continue;
				}
				
				Integer start = span.getStart();
				Integer end = span.getEnd();
				
				// Only the longest span per start survives; an equal-length span whose type
				// differs from the first holder joins its list, and a shorter or same-typed one is
				// dropped. Example: holder [2,4) is replaced by [2,6), while [2,4) of another type
				// is added beside it.
				if(startIndexSpanMap.containsKey(start)) {
					ArrayList<Span> holder = startIndexSpanMap.get(start);
					Integer holderEnd = holder.get(0).getEnd();
					
					if(end > holderEnd) {
						ArrayList<Span> spanList = new ArrayList<Span>();
						spanList.add(span);
						startIndexSpanMap.put(start, spanList);
					} else if(end.equals(holderEnd) && (!span.getType().equals(holder.get(0).getType()))) {
						ArrayList<Span> spanList = startIndexSpanMap.get(start);
						spanList.add(span);
					}
				} else {
					ArrayList<Span> spanList = new ArrayList<Span>();
					spanList.add(span);
					startIndexSpanMap.put(start, spanList);
				}
			}
			List<Integer> keySet = new ArrayList<Integer>(startIndexSpanMap.keySet());
			// Returns early, skipping the probability rewrite, when no span is held at all.
			if(keySet.isEmpty()) {
				return new Span[0];
			}
			
			Collections.sort(keySet);
			List<Span> finalSpanList = new ArrayList<Span>();
			Span topSpan = null;
			ArrayList<Span> topSpanArr = null;
			Integer size = keySet.size();
			Integer curStart = null, curEnd = null, topEnd = null;
			Set<Integer> skipKeySet = new HashSet<Integer>(); 
			// Sweep in start order: topSpan is the group waiting to be emitted; a group starting
			// at or after its end emits it and takes its place, and a group ending inside it is
			// dropped as nested.
			for(int i = 0; i < size; i++) {
				Integer key = keySet.get(i);
				if(skipKeySet.contains(key)) {
					continue;
				}
				
				if(topSpan == null) {
					topSpanArr = startIndexSpanMap.get(key);
					topSpan = topSpanArr.get(0);
					continue;
				}
				
				ArrayList<Span> curSpanArr = startIndexSpanMap.get(key);
				Span curSpan = curSpanArr.get(0);
				curStart = curSpan.getStart();
				curEnd = curSpan.getEnd();	
				topEnd = topSpan.getEnd();
				
				if(curStart >= topEnd) {
					finalSpanList.addAll(topSpanArr);
					topSpan = curSpan; 
					topSpanArr = curSpanArr;
				} else if((curStart < topEnd) && (curEnd > topEnd)) {
					// drop every later span that also crosses the current top span's end
					for(int j = (i+1); j < size; j ++ ) {
						Integer jKey = keySet.get(j);
						Span jSpan = startIndexSpanMap.get(jKey).get(0);
						
						Integer jStart = jSpan.getStart();
						Integer jEnd = jSpan.getEnd();
								
						if((jStart < topEnd) && (jEnd >= topEnd)) {
							skipKeySet.add(jKey);
						}
					} 
					// Clearing the top without emitting it drops both crossing spans; the next
					// unskipped key becomes the new top. Example: top [0,3), current [1,5) and a
					// later [2,4) are all dropped.
					topSpan = null;
				}
			}
			
			// The last top group has no successor to trigger its emission, so it is added here.
			if(topSpan != null) {
				finalSpanList.addAll(topSpanArr);
			}
			
			outputSpanArr = finalSpanList.toArray(new Span[finalSpanList.size()]);
		}

		// Applied only after all tiers, so the rewritten probabilities never affect how spans are
		// grouped into tiers.
		outputSpanArr = getProbabilityUpdatedSpanArr(outputSpanArr);
		
		Arrays.sort(outputSpanArr);
		return outputSpanArr;
	}

	/**
	 * Builds a new array: spans above the low direct-match threshold are recreated with the
	 * default dictionary probability, and the others are reused as they are.
	 */
	private Span[] getProbabilityUpdatedSpanArr(Span[] outputSpanArr) {
		Span[] updatedOutputSpanArr = new Span[outputSpanArr.length];
		for(int i =0; i < outputSpanArr.length; i ++) {
			Span currSpan = outputSpanArr[i];
			if(currSpan.getProb() > DataModelConstants.LOW_THRESHOLD_PROBABILITY_FOR_DICT_DIRECT_MATCH){
				Span updatedSpan = new Span(currSpan.getStart(), currSpan.getEnd(), currSpan.getType(), DataModelConstants.DEFAULT_DICTIONARY_PROB);
				updatedOutputSpanArr[i] = updatedSpan;
			} else {
				updatedOutputSpanArr[i] = currSpan;
			}
			
		}	
		return updatedOutputSpanArr;
	}

	/**
	 * The caller's map is cleared and rebuilt from the given spans, grouped by start index.
	 */
	private void updateStartIndexMap(HashMap<Integer, ArrayList<Span>> startIndexSpanMap, Span[] nerSpanArr) {
		startIndexSpanMap.clear();
		
		for(Span span: nerSpanArr) {
			int start = span.getStart();
			if(startIndexSpanMap.containsKey(start)) {
				ArrayList<Span> spanArr = startIndexSpanMap.get(start);
				spanArr.add(span);
			} else {
				ArrayList<Span> spanArr = new ArrayList<Span>();
				spanArr.add(span);
				startIndexSpanMap.put(start, spanArr);
			}
		}
	}

	/**
	 * Returns true when newSpan overlaps the first kept span it reaches in array order and
	 * hasSubsumes does not let it in. A span that starts strictly inside a kept span always gets
	 * true, because hasSubsumes rejects it at that same index. Example: with kept [2,4), a new
	 * [1,5) is let in at a high tier but rejected at or below the low threshold.
	 */
	private Boolean containsSpan(Span[] nerSpanArr, Span newSpan, Double currentStageProbablility) {
		Boolean flag = Boolean.FALSE;
		int start = newSpan.getStart();
		int end = newSpan.getEnd();
		
		int nerSpanArrLen = nerSpanArr.length;
		for(int i =0; i < nerSpanArrLen; i++) {
			Span currSpan = nerSpanArr[i];
			
			int currSpanStart = currSpan.getStart();
			int currSpanEnd = currSpan.getEnd();
			
			if(start < currSpanStart) {
				if(end > currSpanStart) {
					if((currentStageProbablility > DataModelConstants.LOW_THRESHOLD_PROBABILITY_FOR_DICT_DIRECT_MATCH) &&
							hasSubsumes(nerSpanArr, i, newSpan)) {
						flag = Boolean.FALSE;
						break;
					}
					flag = Boolean.TRUE;
					break;
				}
			} else if(start <= currSpanStart) {
				if((currentStageProbablility > DataModelConstants.LOW_THRESHOLD_PROBABILITY_FOR_DICT_DIRECT_MATCH) &&
						hasSubsumes(nerSpanArr, i, newSpan)) {
					flag = Boolean.FALSE;
					break;
				}
				flag = Boolean.TRUE;
				break;
			} else if(start < currSpanEnd) {
				if((currentStageProbablility > DataModelConstants.LOW_THRESHOLD_PROBABILITY_FOR_DICT_DIRECT_MATCH) &&
						hasSubsumes(nerSpanArr, i, newSpan)) {
					flag = Boolean.FALSE;
					break;
				}
				flag = Boolean.TRUE;
				break;
			}
		}
		return flag;
	}

	/**
	 * Checks kept spans from index onward and stops at the first that starts at or after the new
	 * span's end. It fails on an identical span, or on one that either end of the new span cuts
	 * through: [1,5) subsumes [2,4) and [3,5), but not [1,5) or [4,7).
	 */
	private Boolean hasSubsumes(Span[] nerSpanArr, int index, Span span) {
		Boolean isSubsume = Boolean.TRUE;
		int start = span.getStart();
		int end = span.getEnd();
		
		for(int i = index; i < nerSpanArr.length; i++) {
			Span currSpan = nerSpanArr[i];
			int currStart = currSpan.getStart();
			int currEnd = currSpan.getEnd();
			
			if(end <= currStart) {
				break;
			}
			
			if(start == currStart && end == currEnd) {
				isSubsume = Boolean.FALSE;
				break;
			} else if((end > currStart) && (end < currEnd)) {
				isSubsume = Boolean.FALSE;
				break;
			} else if((start > currStart) && (start < currEnd)) {
				isSubsume = Boolean.FALSE;
				break;
			}
		}
		return isSubsume;
	}
	
	private Map<Double, ArrayList<Span>> getProbabilityBasedSpanMap(Span[] rawSpans) {
		// The reverse-ordered TreeMap yields tiers from highest probability down; spans of equal
		// probability keep their input order within a tier.
		Map<Double, ArrayList<Span>> probabilityBasedSpanMap = new TreeMap<Double, ArrayList<Span>>(Collections.reverseOrder());
		for(Span span: rawSpans) {
			Double probability = span.getProb();
			ArrayList<Span> spanArr = null;
			if(probabilityBasedSpanMap.containsKey(probability)) {
				spanArr = probabilityBasedSpanMap.get(probability);
				spanArr.add(span);
			} else {
				spanArr = new ArrayList<Span>();
				spanArr.add(span);
				probabilityBasedSpanMap.put(probability, spanArr);
			}
			
		}
		return probabilityBasedSpanMap;
	}
}

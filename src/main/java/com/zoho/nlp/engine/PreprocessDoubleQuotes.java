/*
 * Merges each double-quoted phrase in a token array into one underscore-joined token, records how
 * many original tokens each merge removed, and later uses those records to move token spans
 * between original and merged positions. getPreProcessedInfo does the merge, stems the query and
 * looks up date, string-criteria and dictionary spans on the tokens. Callers then pass its maps
 * and hasDoubleQuotes flag to getAutoSuggestSpanArr (original to merged) or rebuildOutputSpanArr
 * (merged to original). Both share rebuildSpanArr, differing only in whether recorded counts are
 * subtracted or added.
 */
package com.zoho.nlp.engine;

import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.util.NLPUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

public class PreprocessDoubleQuotes {

	private PreProcessedInfo preProcessedInfo = null;
	private static final String DOUBLE_QUOTE_PATTERN = "\"";
	private static final Logger LOGGER = Logger.getLogger(PreprocessDoubleQuotes.class.getName());

	public PreProcessedInfo getPreProcessedInfo( String[] tokens, Boolean usePartialDictMatches,
			Long dbID, Long clusterID) {
		String[] preProcessedTokens = tokens;
		HashMap<Integer, DoubleQuotesChangeInfo> autosuggestSpanRebuildMap = new HashMap<Integer, DoubleQuotesChangeInfo>();
		HashMap<Integer, DoubleQuotesChangeInfo> nerOutputSpanRebuildMap = new HashMap<Integer, DoubleQuotesChangeInfo>();
		String query = DataModelUtil.arrayToString(tokens);
		Boolean hasDoubleQuotes = Boolean.FALSE;
		String preProcessedQuery ="";
		String stemmedPreProcessedQuery ="";
		// A quote anywhere, even inside a token, triggers the rewrite; otherwise the input tokens
		// pass through unchanged and both maps stay empty.
		if (query.contains(DOUBLE_QUOTE_PATTERN)) {
			String updatedSentence = "";
			hasDoubleQuotes = Boolean.TRUE;
			// prevChange and nextChange count lone opening and closing quote tokens, currentChange
			// counts extra content tokens folded into the phrase, and currentIndex is the position
			// in the rewritten token list.
			int prevChange = 0, currentChange = 0, nextChange = 0;
			int start = 0, end = 0;
			int doubleQuoteCount = 0;
			int currentIndex = 0;
			String currentReplacableToken = "";

			for (int i = 0; i < tokens.length; i++) {

				String currenToken = tokens[i].trim();
				Boolean isTokenContainsDoubleQuotes = Boolean.FALSE;

				// A lone quote token is dropped: an opening one records the next index as the
				// phrase start, a closing one records its own index as the end so it is excluded.
				if (currenToken.equals(DOUBLE_QUOTE_PATTERN)) {
					if (doubleQuoteCount == 0) {
						prevChange++;
						start = i + 1;
						doubleQuoteCount++;
						continue;
					} else {
						nextChange++;
						end = i;
						doubleQuoteCount++;
					}
				} else {
					// A quote attached to a word marks start or end on that word; a token such as
					// "sales" with both counts twice and closes the phrase at once.
					if (currenToken.startsWith(DOUBLE_QUOTE_PATTERN)) {
						start = i;
						doubleQuoteCount++;
						isTokenContainsDoubleQuotes = Boolean.TRUE;
					}
					if (currenToken.endsWith(DOUBLE_QUOTE_PATTERN)) {
						end = i + 1;
						doubleQuoteCount++;
						isTokenContainsDoubleQuotes = Boolean.TRUE;
					}
				}
				if (isTokenContainsDoubleQuotes && doubleQuoteCount == 1) {
					currentReplacableToken += getPreprocessedToken(tokens[i]) + " ";
				} else if (doubleQuoteCount == 1) {
					currentReplacableToken += tokens[i] + " ";
				} else if (doubleQuoteCount == 2) {
					if (isTokenContainsDoubleQuotes) {
						currentReplacableToken += getPreprocessedToken(tokens[i]) + " ";
					}
					currentChange = end - start - 1;
					updatedSentence += currentReplacableToken.trim().replaceAll("\\s+", "_") + " ";
					// The NER map is keyed by rewritten index, the autosuggest map by original
					// start index; all counters are then reset for the next phrase.
					addToMap(currentIndex, prevChange, currentChange, nextChange,nerOutputSpanRebuildMap);
					addToAutoSuggestMap(start, prevChange, currentChange, nextChange, autosuggestSpanRebuildMap);
					currentIndex++;
					prevChange = 0;
					currentChange = 0;
					nextChange = 0;
					start = 0;
					end = 0;
					doubleQuoteCount = 0;
					currentReplacableToken = "";

				} else {
					updatedSentence += tokens[i] + " ";
					currentIndex++;
				}
			}
			// An unclosed quote emits its gathered words space-separated rather than joined and
			// records only an NER-map entry, with currentChange still zero.
			if (doubleQuoteCount == 1) {
				updatedSentence += currentReplacableToken.trim();
				addToMap(currentIndex, prevChange, currentChange, nextChange,nerOutputSpanRebuildMap);
			}

			preProcessedQuery = updatedSentence.trim();
			preProcessedTokens = preProcessedQuery.split("\\s+");

		}

		stemmedPreProcessedQuery = DataModelUtil.getStemmedValue(preProcessedQuery);

		ArrayList<Span> existingDictSpanArr = new ArrayList<Span>();

		// Span lookups use preProcessedTokens, which are the input tokens when no quote was seen;
		// date and string-criteria spans are found first and passed to getDictSpans as existing
		// spans.
		Span[] dateNERSpanArr = NLPUtil.getDateDictSpans(preProcessedTokens);

		existingDictSpanArr.addAll(Arrays.asList(dateNERSpanArr));

		Span[] stringCriteriaNERSpanArr = NLPUtil.getStringCriteriaDictSpans(preProcessedTokens);
		existingDictSpanArr.addAll(Arrays.asList(stringCriteriaNERSpanArr));

		Span[] dictSpans = NLPUtil.getDictSpans(preProcessedTokens, existingDictSpanArr.toArray(new Span[existingDictSpanArr.size()]), dbID, clusterID, usePartialDictMatches);	
		

		return new PreProcessedInfo(preProcessedQuery, stemmedPreProcessedQuery, preProcessedTokens, autosuggestSpanRebuildMap,
				nerOutputSpanRebuildMap, hasDoubleQuotes, dictSpans);
	}

	private String getPreprocessedToken(String token) {
		return token.replaceAll(DOUBLE_QUOTE_PATTERN, "").trim();
	}

	private void addToMap(int currentIndex, int prevChange, int currentChange, int nextChange,
			HashMap<Integer, DoubleQuotesChangeInfo> nerOutputSpanRebuildMap){
		// A phrase that removed no tokens, such as a single quoted word, gets no entry, so
		// rebuilding treats its position as unchanged.
		if(prevChange > 0 || currentChange > 0|| nextChange > 0) {
			DoubleQuotesChangeInfo indexInfo = new DoubleQuotesChangeInfo(prevChange, currentChange, nextChange);
			nerOutputSpanRebuildMap.put(currentIndex, indexInfo);
		}
	}
	private void addToAutoSuggestMap(int start, int prevChange, int tokenLength, int nextChange,
			HashMap<Integer, DoubleQuotesChangeInfo> autosuggestSpanRebuildMap) {
		if(prevChange > 0 || tokenLength > 0|| nextChange > 0) {
			DoubleQuotesChangeInfo indexInfo = new DoubleQuotesChangeInfo(prevChange, tokenLength, nextChange);
			autosuggestSpanRebuildMap.put(start, indexInfo);
		}

	}

	public Span[] getAutoSuggestSpanArr(String[] tokensArr, Span[] autoSuggestSpanArr, Boolean hasDoubleQuotes,
			HashMap<Integer, DoubleQuotesChangeInfo> autosuggestSpanRebuildMap) {

		return rebuildSpanArr(autosuggestSpanRebuildMap, tokensArr, autoSuggestSpanArr, Boolean.FALSE, hasDoubleQuotes);

	}

	public Span[] rebuildOutputSpanArr(String[] tokensArr, Span[] nerSpanArr,
			HashMap<Integer, DoubleQuotesChangeInfo> nerOutputSpanRebuildMap, Boolean hasDoubleQuotes) {

		return rebuildSpanArr(nerOutputSpanRebuildMap, tokensArr, nerSpanArr, Boolean.TRUE, hasDoubleQuotes);
	}

	/**
	 * Walks token indices with a running indexChange, the total tokens added or removed before the
	 * current position. Spans are sorted in place and consumed in order; only a span whose start
	 * equals the current index is rebuilt, and spans must not overlap because the walk jumps to
	 * each span's last token. Without quotes the array is returned as given.
	 */
	private Span[] rebuildSpanArr(HashMap<Integer, DoubleQuotesChangeInfo> rebuildingMap, String[] tokensArr,
			Span[] spanArr, Boolean isAddition, Boolean hasDoubleQuotes) {

		if (hasDoubleQuotes) {
			Arrays.sort(spanArr);

			ArrayList<Span> updatedNERSpanArr = new ArrayList<Span>();
			int indexChange = 0;
			int spanArrIndex = 0;

			for (int i = 0; i < tokensArr.length; i++) {

				if (spanArrIndex < spanArr.length && spanArr[spanArrIndex].getStart() == i) {
					Span span = spanArr[spanArrIndex];
					int start = span.getStart();
					int end = span.getEnd();
					String type = span.getType();
					int prevChange = 0, currChange = 0, nextChange = 0;

					// Changes inside the span widen or narrow it; the first entry's previous
					// change shifts the start instead, and the last entry's next change falls
					// outside the span.
					for (int j = start; j < end; j++) {
						if (rebuildingMap.containsKey(j)) {
							DoubleQuotesChangeInfo indexChangeInfo = rebuildingMap.get(j);
							if (j == start && j == end - 1) {
								prevChange = indexChangeInfo.previousChange;
								currChange = indexChangeInfo.currentChange;
								nextChange = indexChangeInfo.nextChange;
							} else if (j == start) {
								prevChange = indexChangeInfo.previousChange;
								currChange += indexChangeInfo.currentChange + indexChangeInfo.nextChange;
							} else if (j == end - 1) {
								currChange += indexChangeInfo.currentChange + indexChangeInfo.previousChange;
								nextChange = indexChangeInfo.nextChange;
							} else {
								currChange += indexChangeInfo.previousChange + indexChangeInfo.currentChange
										+ indexChangeInfo.nextChange;
							}
						}
					}

					Span updatedSpan = null;

					// Adding: merged show, new_york, sales with entry 1 -> (1,1,1) turns span
					// (1,2) into (2,4), indexChange becomes 3, and sales (2,3) becomes (5,6).
					// Subtracting: original show, "new, york", sales with entry 1 -> (0,1,0) turns
					// span (1,3) into (1,2) and sales (3,4) into (2,3).
					if (isAddition) {
						updatedSpan = new Span(start + indexChange + prevChange, end + indexChange + prevChange + currChange, type);
					} else {
						updatedSpan = new Span(start - indexChange - prevChange, end - indexChange - prevChange - currChange, type);
					}
					indexChange = indexChange + prevChange + currChange + nextChange;
					updatedNERSpanArr.add(updatedSpan);
					spanArrIndex++;
					i = end - 1;
				} else if (rebuildingMap.containsKey(i)) {
					DoubleQuotesChangeInfo indexChangeInfo = rebuildingMap.get(i);
					indexChange = indexChange + indexChangeInfo.previousChange + indexChangeInfo.currentChange + indexChangeInfo.nextChange;
				}
			}
			spanArr = updatedNERSpanArr.toArray(new Span[updatedNERSpanArr.size()]);
		}

		return spanArr;
	}
}

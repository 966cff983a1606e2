package com.zoho.nlp.raz.unstructured;

import com.zoho.nlp.datastructure.BidirectionalMap;
import com.zoho.nlp.raz.autosuggestion.phrasepredictor.ndfa.NDFAPhrasePredictorUtil;
import com.zoho.nlp.raz.incomplete.UnstructuredConstants;
import com.zoho.nlp.raz.incomplete.util.TemplateGenerator;
import com.zoho.nlp.unstructured.StrQryInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

/**
 * Support for unstructured queries: the entities found in the query ("sales region") are written
 * as an autosuggestion template, the template is standardized through the NDFA (which puts the
 * connecting words in, "measure by dimension"), and the query tokens are rebuilt from it ("sales
 * by region"). Each rebuilt token that comes from the query keeps the index of its original token.
 */
public class RAZUnStrQrySup {

	private static final Logger LOGGER = Logger.getLogger(RAZUnStrQrySup.class.getName());

	/**
	 * Returns null when the query has no entity spans or its template cannot be standardized.
	 */
	public StrQryInfo getStrQryInfo(String[] tokens, Span[] dictSpans, Span[] autosuggestSpanArr, Boolean useParialDictMatches, Long dbID, Long clusterID) {
		// Any exception from building or standardizing the template is logged and turned into
		// null, the same as a query that cannot be structured.
		try {
			Span[] entitySpans = getEntitySpans(dictSpans, autosuggestSpanArr);
			if (tokens == null || entitySpans.length == 0) {
				return null;
			}
			String rawTemplate = TemplateGenerator.getRawASTemplateFromDictSpans(entitySpans, tokens);
			String stdTemplate = NDFAPhrasePredictorUtil.convertToStdTemplate(rawTemplate,
					UnstructuredConstants.symbol_code_wise_synonym_symbols, UnstructuredConstants.state_code_wise_synonym_symbols);
			if (stdTemplate == null || stdTemplate.isEmpty()) {
				return null;
			}
			// rebuildTokens pairs the raw template tokens by position with the entity spans and
			// the plain query words, so both templates must split on single spaces.
			return rebuildTokens(tokens, entitySpans, rawTemplate.split(" "), stdTemplate.split(" "));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while structuring the query", e);
			return null;
		}
	}

	/**
	 * The dictionary and autosuggest spans in order, leaving out any that overlaps one before it.
	 */
	private static Span[] getEntitySpans(Span[] dictSpans, Span[] autosuggestSpans) {
		List<Span> spans = new ArrayList<Span>();
		if (dictSpans != null) {
			spans.addAll(Arrays.asList(dictSpans));
		}
		if (autosuggestSpans != null) {
			spans.addAll(Arrays.asList(autosuggestSpans));
		}
		// Sorted by start, so overlap only has to be checked against the last span kept.
		spans.sort(null);
		List<Span> entitySpans = new ArrayList<Span>();
		for (Span span : spans) {
			// Ends are exclusive, so a span that starts at the last kept end is adjacent, not
			// overlapping. Example: with [0,2) kept, [1,3) is dropped and [2,4) is kept.
			if (entitySpans.isEmpty() || entitySpans.get(entitySpans.size() - 1).getEnd() <= span.getStart()) {
				entitySpans.add(span);
			}
		}
		return entitySpans.toArray(new Span[entitySpans.size()]);
	}

	/**
	 * Walks the standardized template against the raw one. A template token of an entity gives
	 * back the entity's query tokens, a query word kept by the standardization gives back itself,
	 * and a connecting word that the standardization added is new and maps to no query token.
	 */
	static StrQryInfo rebuildTokens(String[] tokens, Span[] entitySpans, String[] rawTemplateTokens, String[] stdTemplateTokens) {
		// For each raw template token: the query tokens it stands for
		List<int[]> rawTokenRanges = new ArrayList<int[]>();
		// Runs parallel to rawTokenRanges and is true where the range is a whole entity span.
		List<Boolean> isEntity = new ArrayList<Boolean>();
		int tokenIndex = 0;
		for (Span span : entitySpans) {
			// Each query word before the entity is one raw template token of its own.
			for (; tokenIndex < span.getStart(); tokenIndex++) {
				rawTokenRanges.add(new int[] { tokenIndex, tokenIndex + 1 });
				isEntity.add(Boolean.FALSE);
			}
			rawTokenRanges.add(new int[] { span.getStart(), span.getEnd() });
			isEntity.add(Boolean.TRUE);
			tokenIndex = span.getEnd();
		}
		// Query words after the last entity.
		for (; tokenIndex < tokens.length; tokenIndex++) {
			rawTokenRanges.add(new int[] { tokenIndex, tokenIndex + 1 });
			isEntity.add(Boolean.FALSE);
		}

		List<String> structuredTokens = new ArrayList<String>();
		BidirectionalMap<Integer, Integer> refinedVSActual = new BidirectionalMap<Integer, Integer>();
		int rawIndex = 0;
		for (String stdToken : stdTemplateTokens) {
			// Only up to the next entity: query words beyond it belong to later connections
			int match = -1;
			// Also bounded by isEntity, so a raw template longer than the ranges is never read
			// past them.
			for (int i = rawIndex; i < rawTemplateTokens.length && i < isEntity.size(); i++) {
				if (rawTemplateTokens[i].equals(stdToken)) {
					match = i;
					break;
				}
				// The search does not go past an entity, so entities are matched in order and none
				// is skipped.
				if (isEntity.get(i)) {
					break;
				}
			}
			// No raw token matched, so this is a connecting word added by standardization and it
			// gets no entry in refinedVSActual.
			if (match < 0) {
				structuredTokens.add(stdToken);
				continue;
			}
			int[] range = rawTokenRanges.get(match);
			for (int actual = range[0]; actual < range[1]; actual++) {
				// Key is the index in structuredTokens and value the query token index. Example:
				// query "sales region", raw "a b", std "a by b" gives sales, by, region with 0→0
				// and 2→1.
				refinedVSActual.put(structuredTokens.size(), actual);
				structuredTokens.add(tokens[actual]);
			}
			// Later standardized tokens search only after this match, so each raw token is used at
			// most once.
			rawIndex = match + 1;
		}
		return new StrQryInfo(structuredTokens.toArray(new String[structuredTokens.size()]), refinedVSActual);
	}
}

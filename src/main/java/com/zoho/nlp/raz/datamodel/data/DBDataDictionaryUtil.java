/*
 * Builds "criteria" spans from database data-dictionary matches and weights each by the configured
 * criteria probability. Each key span in the map is handled on its own. Its full matches, plus its
 * partial matches when partial entries are allowed, are collected first. Only when that yields
 * nothing and partial matching is enabled are strong partial actual matches used as a fallback.
 */
package com.zoho.nlp.raz.datamodel.data;

import com.zoho.nlp.matchfinder.dbdata.DBDataDictSpanCategory;
import com.zoho.nlp.matchfinder.dbdata.DBDataMatchStage;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.treedatastructure.TreeUtil;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import opennlp.tools.util.Span;

public class DBDataDictionaryUtil {
	
	/**
	 * Inclusive cut-off: a partial match of 0.5 qualifies and one of 0.49 does not.
	 */
	private static final Double PARTIAL_MATCH_THRESHOLD = 0.5d;
	
	public static Span[] getDataSpans(Map<Span, List<DBDataDictSpanCategory>> dictSpanCategoryMap, Boolean partialDictEntries) {
		Double baseProbability = RAZUtil.getCriteriaProb();
		Set<Span> dataSpans = new LinkedHashSet<>();
		for(Map.Entry<Span, List<DBDataDictSpanCategory>> entry : dictSpanCategoryMap.entrySet()) {
			List<DBDataDictSpanCategory> dictSpanCategories = entry.getValue();
			// Reset for every key span, so the fallback decision below is made per span.
			Set<Span> directAndActualMatches = new LinkedHashSet<>();
			for(DBDataDictSpanCategory dictSpanCategory : dictSpanCategories) {
				DBDataMatchStage dataMatchStage = dictSpanCategory.getDataMatchStage();
				if(allowPartialEntries(dataMatchStage, partialDictEntries)) {
					Double dictProb = dictSpanCategory.getProbability();
					// Exact actual-data matches get full confidence. Other stages keep their own
					// probability; for example, 0.7 with a base of 0.9 scores 0.63.
					if(dataMatchStage == DBDataMatchStage.DATA_ACTUAL_DIRECT || dataMatchStage == DBDataMatchStage.DATA_ACTUAL_STEMMED) {
						dictProb = 1.0d;
					}
					Span span = new Span(dictSpanCategory.getSpan().getStart(), dictSpanCategory.getSpan().getEnd(), "criteria", dictProb*baseProbability);
					directAndActualMatches.add(span);
				}
			}

			// Fall back to strong partial matches only when nothing else matched this span
			if(RAZUtil.isPartialMatchEnabled() && directAndActualMatches.isEmpty()) {
				// This pass ignores partialDictEntries and allowPartialEntries; it is gated only
				// by the global switch. A partial match of 0.6 is promoted to 1.0 and scores the
				// base probability alone.
				for(DBDataDictSpanCategory dictSpanCategory : dictSpanCategories) {
					DBDataMatchStage dataMatchStage = dictSpanCategory.getDataMatchStage();
					Double dictProb = dictSpanCategory.getProbability();
					if(dataMatchStage == DBDataMatchStage.DATA_ACTUAL_PARTIAL && dictProb >= PARTIAL_MATCH_THRESHOLD) {
						dictProb = 1.0d;
						Span span = new Span(dictSpanCategory.getSpan().getStart(), dictSpanCategory.getSpan().getEnd(), "criteria", dictProb*baseProbability);
						directAndActualMatches.add(span);
					}
				}
			}
			
			// Merging into the shared LinkedHashSet collapses equal spans found under different
			// keys.
			dataSpans.addAll(directAndActualMatches);
		}
		
		return dataSpans.toArray(new Span[dataSpans.size()]);
	}
	
	/**
	 * Same rule as the meta version: full-match stages always pass, partial ones only with an
	 * explicit TRUE flag.
	 */
	private static Boolean allowPartialEntries(DBDataMatchStage metaMatchStage, Boolean partialDictEntries) {
		Boolean fullMatchStatus = TreeUtil.isFullMatch(metaMatchStage);
		if(Objects.equals(fullMatchStatus, Boolean.TRUE)) {
			return Boolean.TRUE;
		}
		if(Objects.equals(partialDictEntries, Boolean.TRUE)) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
}

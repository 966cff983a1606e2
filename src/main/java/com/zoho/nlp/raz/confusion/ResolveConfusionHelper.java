package com.zoho.nlp.raz.confusion;

import java.util.HashMap;

import opennlp.tools.util.Span;

/**
 * Holds the flags and the pattern index map for one query, so an instance is not meant to be
 * shared across queries that run at the same time.
 */
public abstract class ResolveConfusionHelper implements ResolveConfusion {

	protected Boolean hasResolvableConfusingColumns;
	protected Boolean hasConfusingColumns;
	protected HashMap<Integer, Integer> indexMap = new HashMap<>();

	public ResolveConfusionHelper() {
		hasResolvableConfusingColumns = Boolean.FALSE;
		hasConfusingColumns = Boolean.FALSE;
		indexMap = new HashMap<>();
	}

	
	/**
	 * This method resets the instance variable before every execution.
	 */
	@Override
	public void resetVariables() {

		hasResolvableConfusingColumns = Boolean.FALSE;
		hasConfusingColumns = Boolean.FALSE;
		indexMap = new HashMap<>();
	}

	/**
	 * This method returns if there is any confusion among the NER tags.
	 * 
	 * @return Whether a query has confusing NER tags. (Boolean)
	 */
	@Override
	public Boolean hasConfusingColumns() {
		return hasConfusingColumns;
	}

	/**
	 * This method resolves the confusion between the pre-defined NER tags.
	 * 
	 * @param tokens
	 * @param nerSpanArr
	 * @return Resolved NER spans (Span[]);
	 */
	@Override
	public Span[] resolveNERConfusions(String[] tokens, Span[] nerSpanArr) {
		
		// Runs first so the flags and index map reflect only this query.
		resetVariables();
		nerSpanArr = identifyConfusionTypes(nerSpanArr);
		String[] patternArr;
		// The pattern pass runs only when some group matched a known combination. Otherwise the
		// spans from identifyConfusionTypes are returned unchanged.
		if (this.hasResolvableConfusingColumns) {

			String pattern = convertToPattern(tokens, nerSpanArr);
			patternArr = pattern.split("\\s+");

			for (int i = 0; i < patternArr.length; i++) {
				// Indices run left to right, so tags already settled on the left feed into the
				// later decisions.
				patternArr = updateNERTags(patternArr, i);
			}

			nerSpanArr = buildSpanFromPatternArr(patternArr);

		}
		return nerSpanArr;
	}

	/**
	 * This method identifies the confusions between the resolvable NER tags only. Ex : measures and dimensions, measures and functions, dimensions and functions.
	 * 
	 * @param nerSpanArr
	 * @return updated Span Array (Span[]).
	 */
	protected abstract Span[] identifyConfusionTypes(Span[] nerSpanArr);

	/**
	 * This method returns the updated NER tags of the given index value.
	 * 
	 * @param patternArr
	 * @param index
	 * @return updated pattern Array (String[]).
	 */
	public abstract String[] updateNERTags(String[] patternArr, int index);

	/**
	 * This method converts the NER tagged token to the query with NER tags. 
	 * 
	 * Ex: WORKSPACE_ID_CRITERIA to WORKSPACE_ID_NER_TAG_CRITERIA 325 to 1 col_3 and col_5 And col_8 - This function converts the query to
	 * "WORKSPACE_ID_NER_TAG_CRITERIA 1 col_3 and col_5 And col_8".
	 * 
	 * @param tokens
	 * @param nerSpanArr
	 * @return pattern of the given query (String).
	 */

	protected abstract String convertToPattern(String[] tokens, Span[] nerSpanArr);

	/**
	 * This method convert the NER updated patterns to the corresponding List of Span Array object.
	 * 
	 * @param patternArr
	 * @return Span[] after resolving confusion.
	 */

	protected abstract Span[] buildSpanFromPatternArr(String[] patternArr);
	
}

package com.zoho.nlp.translation.plugin.reports;

import java.util.HashMap;
import java.util.regex.Pattern;

import opennlp.tools.namefind.RegexNameFinder;
import opennlp.tools.util.Span;

/**
 * Classifies sort phrases using regex finders built once from the pattern constants.
 */
public class ReportsSortTypePlugin {

	private static RegexNameFinder sortTypeFinder, subSortTypeFinder;

	static {
		HashMap<String, Pattern[]> sortTypePatternMap = new HashMap<>();
		sortTypePatternMap.put("ascending", ReportsPluginConstants.ASCENDINGSORT_PATTERNS);
		sortTypePatternMap.put("descending", ReportsPluginConstants.DESCENDINGSORT_PATTERNS);

		sortTypeFinder = new RegexNameFinder(sortTypePatternMap);

		HashMap<String, Pattern[]> subSortTypePatternMap = new HashMap<>();
		subSortTypePatternMap.put("subSortType1", ReportsPluginConstants.SUB_SORTTYPE1_PATTERNS);
		subSortTypePatternMap.put("subSortType2", ReportsPluginConstants.SUB_SORTTYPE2_PATTERNS);
		subSortTypePatternMap.put("subSortType3", ReportsPluginConstants.SUB_SORTTYPE3_PATTERNS);

		subSortTypeFinder = new RegexNameFinder(subSortTypePatternMap);

	}

	/**
	 * Gets the sort type of the input token
	 * 
	 * @param sortToken
	 *            the input token
	 * @return value for the sort type
	 */
	public static String getSortType(String sortToken) {
		Span[] sortTypeSpans = sortTypeFinder.find(sortToken);
		if (sortTypeSpans.length != 0) {
			Span sortBestSpan = getBestSpan(sortTypeSpans);
			return sortBestSpan.getType();
		}
		return null;
	}

	/**
	 * Gets the sub sort type of the input token
	 * 
	 * @param sortToken
	 *            the input token
	 * @return value for the sub sort type
	 */
	public static String getSubSortType(String sortToken) {
		String lowerCasedSortToken = sortToken.toLowerCase();
		Span[] sortTypeSpans = subSortTypeFinder.find(lowerCasedSortToken);
		if (sortTypeSpans.length != 0) {
			Span sortBestSpan = getBestSpan(sortTypeSpans);
			return sortBestSpan.getType();
		}
		return null;
	}

	/**
	 * Gets the best span from the given span array
	 * 
	 * @param spans
	 *            span array
	 * @return best span
	 */
	private static Span getBestSpan(Span[] spans) {
		Span bestSpan = null;
		int spanDiff = 0;
		for (int i = 0; i < spans.length; i++) {
			Span tempSpan = spans[i];
			int tempSpanDiff = tempSpan.getEnd() - tempSpan.getStart();
			if (tempSpanDiff >= spanDiff) {
				bestSpan = tempSpan;
				spanDiff = tempSpanDiff;
			}
		}

		return bestSpan;
	}

	/**
	 * Gets the sort type from the array of input token
	 * 
	 * @param sortTokens
	 *            array of input token
	 * @return value for the sort type
	 */
	public String getSortType(String[][] sortTokens) {
		String defaultSortType = "ascending";
		String sortType = null;
		if (sortTokens != null) {
			for (String[] sortToken : sortTokens) {
				StringBuilder stringBuilder = new StringBuilder("");
				for (String sortIndvToken : sortToken) {
					stringBuilder.append(" ").append(sortIndvToken);
				}
				// Always non-zero for a group with at least one token, because a leading space is
				// added; an empty group is skipped.
				if (stringBuilder.length() != 0) {
					String groupSortType = getSortType(stringBuilder.toString().trim());
					if (groupSortType != null) {
						sortType = groupSortType;
					}
				}
			}
		}
		if (sortType == null) {
			return defaultSortType;
		}
		return sortType;
	}

}

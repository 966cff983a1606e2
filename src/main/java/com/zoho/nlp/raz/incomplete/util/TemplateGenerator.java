/*
 * Turns tokens plus their dictionary spans into an autosuggestion template string, replacing each
 * span with a template token and keeping the words outside spans verbatim. The public method walks
 * the spans in order and asks getASTemplateToken for each, passing the previous and next spans so
 * that context-dependent types such as function, sort and criteriaKey are resolved from their
 * neighbours. The gap loops assume spans are sorted and non-overlapping, with ends inside the
 * token array.
 */
package com.zoho.nlp.raz.incomplete.util;

import com.zoho.nlp.raz.autosuggestion.ASTemplateGenerator;
import com.zoho.nlp.raz.incomplete.UnstructuredConstants;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.translation.translator.date.util.DateTimeUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

public class TemplateGenerator {

	private static final Logger LOGGER = Logger.getLogger(TemplateGenerator.class.getName());

	/*
	 * Get AS template using missingSpans and with text content of non dictionary spans
	 * 
	 */
	public static String getRawASTemplateFromDictSpans(Span[] dictSpans, String[] tokens) {

		// Null or empty span arrays give an empty string. Example: tokens [show, sales, by,
		// region] with spans measure [1,2) and dimension [3,4) give "show", then "measure", the
		// gap word "by", then "dimension", so the result is "show measure by dimension".
		if (dictSpans != null && dictSpans.length > 0) {

			StringBuilder templateBuilder = new StringBuilder("");

			// start index to first spanned index
			int start = 0;
			int end = dictSpans[0].getStart();
			for (int mid = start; mid < end; mid++) {
				templateBuilder.append(tokens[mid]).append(" ");
			}

			Span prevSpan = null;
			Span firstSpan = null;
			Span secondSpan = null;
			String templateToken = null;
			// Stops one short of the end so each span sees its successor; the last span is handled
			// after the loop with no next span.
			for (int i = 0; i < dictSpans.length - 1; i++) {

				//Preps
				prevSpan = i == 0 ? null : dictSpans[i - 1];
				firstSpan = dictSpans[i];
				secondSpan = dictSpans[i + 1];

				templateToken = getASTemplateToken(prevSpan, firstSpan, secondSpan, tokens);

				// check the next span is immediate next word to the existing one
				if (firstSpan.getEnd() == secondSpan.getStart()) {
					templateBuilder.append(templateToken).append(" ");
				} else {
					templateBuilder.append(templateToken).append(" ");

					// add in-between non dictionaryspans word
					for (int mid = firstSpan.getEnd(); mid < secondSpan.getStart(); mid++) {
						templateBuilder.append(tokens[mid]).append(" ");
					}
				}
			}

			// With a single span there is neither a previous nor a next span, so context-dependent
			// types fall back to their defaults.
			templateToken = getASTemplateToken(dictSpans.length == 1 ? null : dictSpans[dictSpans.length - 2], dictSpans[dictSpans.length - 1], null, tokens);

			// append last dictSpan's template to template builder
			templateBuilder.append(templateToken).append(" ");

			// last dictSpan to lasttoken
			start = dictSpans[dictSpans.length - 1].getEnd();
			end = tokens.length;
			for (int mid = start; mid < end; mid++) {
				templateBuilder.append(tokens[mid]).append(" ");
			}

			// Every piece is followed by a space, so trim removes the trailing one.
			return templateBuilder.toString().trim();
		}

		return new String();
	}

	/**
	 * Defaults to the span type itself and remaps only five types. The span text is taken from
	 * start to end-1, the last token inside the span. Any exception from a helper is logged and
	 * the span type is returned.
	 */
	private static String getASTemplateToken(Span prevDictSpan, Span dictSpan, Span nextDictsSpan, String[] tokens) {

		String spanType = dictSpan.getType();

		String spanValue = RAZUtil.getTokenUsingStartAndEndIndex(dictSpan.getStart(), dictSpan.getEnd() - 1, tokens);

		String templateToken = spanType;
		try {
			switch (spanType) {
				case "datecriteria":
					templateToken = ASTemplateGenerator.getDateCriteriaTemplate(spanValue);
					break;
				case "datefunction":
					templateToken = getDateFunctionType(spanType, spanValue);
					break;
				case "function":
					templateToken = getFunctionType(prevDictSpan, nextDictsSpan);
					break;
				case "sort":
					templateToken = getSortType(nextDictsSpan);
					break;
				case "criteriaKey":
					templateToken = getCriteriaKeyType(prevDictSpan, nextDictsSpan);
					break;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception While Generating AS Template using Dictionary Spans", e);
		}

		return templateToken;
	}

	/**
	 * The next span is checked before the previous one, so with criteria before and datecriteria
	 * after the result is datecriteriakey; with no criteria-like neighbour it falls back to
	 * dimension.
	 */
	private static String getCriteriaKeyType(Span prevDictSpan, Span nextDictSpan) {

		if (nextDictSpan != null) {
			String nextSpantype = nextDictSpan.getType();
			if (nextSpantype.equals("criteria")) {
				return "stringcriteriakey";
			} else if (nextSpantype.equals("numericcriteria")) {
				return "numericcriteriakey";
			} else if (nextSpantype.equals("datecriteria")) {
				return "datecriteriakey";
			}
		}

		if (prevDictSpan != null) {
			String prevSpantype = prevDictSpan.getType();
			if (prevSpantype.equals("criteria")) {
				return "stringcriteriakey";
			} else if (prevSpantype.equals("numericcriteria")) {
				return "numericcriteriakey";
			} else if (prevSpantype.equals("datecriteria")) {
				return "datecriteriakey";
			}
		}

		return "dimension";

	}

	/* Function can be measurefunction or dimensionfunction */
	private static String getFunctionType(Span prevDictSpan, Span nextDictSpan) {
		if (nextDictSpan != null) {

			String nextSpanType = nextDictSpan.getType();
			if (nextSpanType.equals("dimension")) {
				return "dimensionfunction";
			} else if (nextSpanType.equals("measure")) {
				return "measurefunction";
			}
		}

		if (prevDictSpan != null) {
			String prevSpanType = prevDictSpan.getType();
			if (prevSpanType.equals("dimension")) {
				return "dimensionfunction";
			} else if (prevSpanType.equals("measure")) {
				return "measurefunction";
			}
		}

		// If both prev and next span is null then it should be measure

		return "measurefunction";

	}

	/**
	 * Returns the first key of DATE_FUNCTION_TYPE_MAP, in the map's iteration order, whose set
	 * contains the span text; if none does, the given type is returned unchanged.
	 */
	private static String getDateFunctionType(String spanType, String spanValue) {

		Map<String, Set<String>> dateFunctionMap = UnstructuredConstants.DATE_FUNCTION_TYPE_MAP;
		for (String dft : dateFunctionMap.keySet()) {
			if (dateFunctionMap.get(dft).contains(spanValue)) {
				return dft;
			}
		}
		return spanType;

	}

	/**
	 * Uses the type of the first span DateTimeUtil finds in the text, or the given type when the
	 * list is empty.
	 */
	private static String getGranularDateType(String spanType, String spanValue) {

		List<Span> dateSpans = DateTimeUtil.getDateFormat(spanValue);
		if (!dateSpans.isEmpty()) {
			return dateSpans.get(0).getType();
		}

		return spanType;

	}

	/*
	 * Sort token has to be of either Measure function OR Dimension function.
	 */
	private static String getSortType(Span nextDictsSpan) {

		if (nextDictsSpan != null) {

			String nextSpanType = nextDictsSpan.getType();
			if (nextSpanType.equals("measure"))
				return "measurefunction";

		}

		return "dimensionfunction";

	}

}

/*
 * Builds numeric criteria suggestions for the numeric columns a query refers to.
 * getDeDuplicatedNumericCriteria passes an empty list and the key type "numericcriteriakey" to the
 * inherited getCriteriaKeyColumDetails, and whatever that list holds afterwards is removed from
 * the suggestions. getColDetailsWiseNumericCriteria reads each column's min and max from
 * ColumnDataAPI, getNumericCriteria derives the quarter and middle points from them, and format
 * writes the numbers as whole numbers or with up to two decimals.
 */
package com.zoho.nlp.raz.autosuggestion.suggester.criteria;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.autosuggestion.datastructure.ASSpan;
import com.zoho.nlp.autosuggestion.datastructure.GroupInfo;
import com.zoho.nlp.datamodel.data.ColumnData;
import com.zoho.nlp.datamodel.data.ColumnDataAPI;
import com.zoho.nlp.datamodel.data.NumericColumnData;
import com.zoho.nlp.raz.autosuggestion.suggester.SuggestionValueHolder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

/**
 * Suggests numeric criteria ("above 500", "below 500", "between 250 and 750", "500") for numeric
 * columns, with the numbers taken from the column's smallest and largest value.
 */
public class NumericCriteriaSuggester extends CriteriaSuggester {

	private static final Logger LOGGER = Logger.getLogger(NumericCriteriaSuggester.class.getName());

	public Map<MetaDataInfo, SuggestionValueHolder> getDeDuplicatedNumericCriteria(List<GroupInfo> groupInfoList, MetaDataInfo[] colEntityMetaDataInformation,
			ASSpan[] asSpans, String numericCriteriaType, Map<Span, List<MetaDataInfo>> spanWiseMetaDataInformation, Long dbID, Long clusterID) {
		// Any exception, from finding the key columns or from the column lookups, is logged and
		// turned into an empty map, so a failure gives no suggestions instead of reaching the
		// caller.
		try {
			List<String> existingNumericCriteria = new ArrayList<String>();
			MetaDataInfo[] criteriaKeyColumns = getCriteriaKeyColumDetails(groupInfoList, colEntityMetaDataInformation, asSpans,
					spanWiseMetaDataInformation, existingNumericCriteria, "numericcriteriakey", Boolean.TRUE);
			return getColDetailsWiseNumericCriteria(numericCriteriaType, criteriaKeyColumns, existingNumericCriteria, dbID, clusterID);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Some error occured while trying to find the suggestions for numeric criteria ", e);
			return new LinkedHashMap<>();
		}
	}

	/**
	 * Columns without a numeric range are left out of the map.
	 */
	public Map<MetaDataInfo, SuggestionValueHolder> getColDetailsWiseNumericCriteria(String numericCriteriaType, MetaDataInfo[] columnsDetail,
			List<String> existingCriteriaValues, Long dbID, Long clusterID) {
		Map<MetaDataInfo, SuggestionValueHolder> colDetailsWiseCriteria = new LinkedHashMap<MetaDataInfo, SuggestionValueHolder>();
		if (columnsDetail == null) {
			return colDetailsWiseCriteria;
		}
		for (MetaDataInfo columnDetails : columnsDetail) {
			ColumnData columnData = ColumnDataAPI.getColumnData(columnDetails.getIDHolder(), dbID, clusterID);
			// Also skips null column data, since instanceof is false for null.
			if (!(columnData instanceof NumericColumnData)) {
				continue;
			}
			BigDecimal min = toNumber(((NumericColumnData) columnData).getMinValue());
			BigDecimal max = toNumber(((NumericColumnData) columnData).getMaxValue());
			// A min or max that is missing or does not parse as a number leaves the column out of
			// the map entirely.
			if (min == null || max == null) {
				continue;
			}
			// The LinkedHashSet keeps the generated order but drops duplicates: with min = max =
			// 5, "numericcriteria" gives "5" three times and the set keeps one.
			LinkedHashSet<String> values = new LinkedHashSet<String>(getNumericCriteria(numericCriteriaType, min, max));
			if (existingCriteriaValues != null) {
				values.removeAll(existingCriteriaValues);
			}
			colDetailsWiseCriteria.put(columnDetails, new SuggestionValueHolder(values));
		}
		return colDetailsWiseCriteria;
	}

	/**
	 * With min 0 and max 1000 the spread is 1000 and a quarter is 250, giving lowerQuarter 250,
	 * middle 500 and upperQuarter 750, so "greater" yields above 250, above 500, above 750.
	 * Dividing by 4 or 2 always ends in an exact decimal, so divide without a scale never throws
	 * here.
	 */
	static List<String> getNumericCriteria(String numericCriteriaType, BigDecimal min, BigDecimal max) {
		List<String> values = new ArrayList<String>();
		String lowerQuarter = format(min.add(max.subtract(min).divide(BigDecimal.valueOf(4))));
		String middle = format(min.add(max).divide(BigDecimal.valueOf(2)));
		String upperQuarter = format(max.subtract(max.subtract(min).divide(BigDecimal.valueOf(4))));
		// A null type makes the string switch throw NullPointerException, which
		// getDeDuplicatedNumericCriteria catches; an unknown type falls to default and gives an
		// empty list.
		switch (numericCriteriaType) {
		case "greater":
			values.add("above " + lowerQuarter);
			values.add("above " + middle);
			values.add("above " + upperQuarter);
			break;
		case "lesser":
			values.add("below " + upperQuarter);
			values.add("below " + middle);
			values.add("below " + lowerQuarter);
			break;
		case "range":
			values.add("between " + lowerQuarter + " and " + upperQuarter);
			values.add("between " + format(min) + " and " + middle);
			values.add("between " + middle + " and " + format(max));
			break;
		case "numericcriteria":
			values.add(middle);
			values.add(format(min));
			values.add(format(max));
			break;
		default:
		}
		return values;
	}

	// Whole numbers when the value has no fraction, else at most two decimals
	private static String format(BigDecimal value) {
		// 500 becomes 500.00, then 5E+2 after stripping, which has a negative scale and is reset
		// to scale 0 to print "500"; 2.5 prints "2.5" and 12.345 rounds half up to "12.35".
		BigDecimal rounded = value.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
		return rounded.scale() < 0 ? rounded.setScale(0).toPlainString() : rounded.toPlainString();
	}

	private static BigDecimal toNumber(Object value) {
		if (value == null) {
			return null;
		}
		try {
			// Works on the value's string form, trimmed, so both number objects and padded strings
			// like " 42 " parse; anything BigDecimal rejects, such as a Double NaN, gives null.
			return new BigDecimal(value.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}

package com.zoho.nlp.raz.autosuggestion.suggester.reportstype;

import com.zoho.nlp.autosuggestion.datastructure.ASSpan;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.raz.dataholder.Dimension;
import com.zoho.nlp.raz.dataholder.Measure;
import com.zoho.nlp.raz.interpretation.VisualizationType;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the report types that fit a query from how many dimensions and measures it has and
 * whether its first dimension is a date.
 */
public class ReportsTypeFinder {

	/**
	 * Report types for the dimensions and measures of an interpreted query, best first.
	 */
	public static String[] getVisualizationType(Dimension[] dimArr, Measure[] measureArr) {
		int dimensions = dimArr == null ? 0 : dimArr.length;
		int measures = measureArr == null ? 0 : measureArr.length;
		// Only the first dimension decides whether the report is treated as over time.
		boolean dateDimension = dimensions > 0 && dimArr[0].getColumnType() != null
				&& DataModelUtil.isEntityTypeDate(dimArr[0].getColumnType());
		return getReportsTypes(dimensions, measures, dateDimension);
	}

	/**
	 * The visualization a report type name stands for, or null for a name that is not known.
	 */
	public static VisualizationType getVisualizationType(String reportsType) {
		if (reportsType == null) {
			return null;
		}
		// Names are lower-cased and trimmed before the lookup, so "Bar Chart " finds CHART__BAR;
		// keys in ReportsTypeLoader must therefore be lower case.
		return ReportsTypeLoader.getReportsTypes().get(reportsType.toLowerCase().trim());
	}

	/**
	 * Report types to suggest for the dimension and measure spans typed so far.
	 */
	public static String[] getChartType(ASSpan[] asSpans) {
		int dimensions = 0;
		int measures = 0;
		boolean dateDimension = false;
		if (asSpans != null) {
			for (ASSpan asSpan : asSpans) {
				String type = asSpan.getSpanType();
				// Date function spans count as dimensions, and the first dimension-like span sets
				// dateDimension, just as the first dimension does for interpreted queries.
				if ("dimension".equals(type) || "datefunction".equals(type) || "datefunctiontype2".equals(type)) {
					if (dimensions == 0) {
						dateDimension = !"dimension".equals(type);
					}
					dimensions++;
				} else if ("measure".equals(type)) {
					measures++;
				}
			}
		}
		return getReportsTypes(dimensions, measures, dateDimension);
	}

	/**
	 * Branches are tried in order. Three or more dimensions with a measure get only pivot and
	 * summary, and no columns at all give an empty array. One date dimension with two measures
	 * gives line chart, combo chart, web chart, pivot, summary.
	 */
	static String[] getReportsTypes(int dimensions, int measures, boolean dateDimension) {
		List<String> types = new ArrayList<String>();
		if (dimensions == 0 && measures == 1) {
			types.add("widget");
		} else if (dimensions == 0 && measures == 2) {
			types.add("scatter chart");
		} else if (dimensions == 0 && measures > 2) {
			types.add("bubble chart");
		} else if (dimensions == 1 && measures == 1) {
			if (dateDimension) {
				types.add("line chart");
				types.add("area chart");
				types.add("bar chart");
			} else {
				types.add("bar chart");
				types.add("pie chart");
				types.add("funnel chart");
			}
		} else if (dimensions == 1 && measures > 1) {
			types.add(dateDimension ? "line chart" : "bar chart");
			types.add("combo chart");
			types.add("web chart");
		} else if (dimensions == 2 && measures >= 1) {
			types.add("stacked bar chart");
			types.add("ring chart");
		} else if (dimensions > 0 && measures == 0) {
			types.add("table");
		}
		if (dimensions + measures > 0) {
			types.add("pivot");
			types.add("summary");
		}
		return types.toArray(new String[types.size()]);
	}
}

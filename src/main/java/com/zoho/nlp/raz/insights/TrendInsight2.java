/*
 * Declares the same trend fields as TrendInsight1, from overall direction and run maps to peak,
 * dip, start, end and last percent change, but has no constructor or methods, so each field keeps
 * its default value.
 */
package com.zoho.nlp.raz.insights;

import com.zoho.nlp.genericnumber.Numeric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TrendInsight2 {

	private TrendType overallTrendType;
	private Map<List<Long>, Numeric> upwardTrendVSValue;
	private Map<List<Long>, Numeric> downwardTrendsVSValue;
	private LongTrend longTrend;
	private ArrayList<Long> biggestUpTrend;
	private ArrayList<Long> biggestDownTrend;
	private Numeric biggestUpTrendValue;
	private Numeric biggestDownTrendValue;
	private Map<Long, List<Long>> timestampVSTrend;
	private Long peakTimeStamp;
	private Long dipTimeStamp;
	private Numeric startValue;
	private Numeric endValue;
	private Long startTimeStamp;
	private Long endTimeStamp;
	private Double lastTimeStampTrend = null;
}

/*
 * Collects measure values keyed by epoch-millisecond timestamps for one primary dimension value
 * and derives time-series insights from them. Callers add points through updateValMap, and every
 * getter then calls analyze. analyze walks the timestamps in ascending order once and splits the
 * series into alternating up and down runs, storing each run's timestamps with the sum of its
 * values. Along the way it tracks the largest run of each direction, the peak, dip, start, end and
 * total, and passes each finished run to the LongTrend. Because analyze runs only once, points
 * added after the first getter call change no result.
 */
package com.zoho.nlp.raz.insights;

import com.zoho.nlp.genericnumber.GenericArithmeticHelper;
import com.zoho.nlp.genericnumber.Numeric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DateInsightHolder extends InsightSubGrp {

	/**
	 * Kept in ascending timestamp order because it is a TreeMap; analyze relies on that order to
	 * compare each point with its predecessor. A repeated timestamp overwrites the earlier value.
	 */
	private Map<Long, Numeric> yearVSValue;

	/**
	 * Timestamps of the up and down runs whose value sums are largest; each stays null until
	 * analyze closes at least one run of that direction.
	 */
	private ArrayList<Long> biggestUpTrend;
	private ArrayList<Long> biggestDownTrend;

	private Numeric biggestUpTrendValue;
	private Numeric biggestDownTrendValue;

	/**
	 * Every finished run, in the order the runs ended, keyed by its timestamp list and mapped to
	 * the sum of the run's values.
	 */
	private Map<List<Long>, Numeric> upwardTrendVSValue;
	private Map<List<Long>, Numeric> downwardTrendsVSValue;
	/**
	 * Maps each timestamp to the run containing it; a turning point shared by two consecutive runs
	 * ends up mapped to the later run.
	 */
	private Map<Long, List<Long>> yearVSTrend;

	private LongTrend longTrend;

	private Long peakTimeStamp;

	private Long dipTimeStamp;

	private Long startTimeStamp;

	private Long endTimeStamp;

	private Numeric startValue;

	private Numeric endValue;

	private TrendType overallTrendType;
	/**
	 * Percentage change from the second-to-last value to the last; stays null with fewer than two
	 * points or when either of those values is null.
	 */
	private Double lastYearTrend = null;

	private Numeric overallVal;

	/**
	 * Set to TRUE at the end of analyze and never reset, so the analysis runs once per instance.
	 */
	private Boolean analyzeDone;

	private String primaryDimVal;

	private static final Logger LOGGER = Logger
			.getLogger(DateInsightHolder.class.getName());

	public DateInsightHolder(InsightColumn2 primaryMeaCol,
			InsightColumn2 primaryDimCol, InsightColumn2 secondaryDimCol,
			String primaryDimVal) {
		super(primaryMeaCol, primaryDimCol, secondaryDimCol, primaryDimVal);
		this.yearVSValue = new TreeMap<>();
		this.upwardTrendVSValue = new LinkedHashMap<>();
		this.downwardTrendsVSValue = new LinkedHashMap<>();
		this.yearVSTrend = new HashMap<>();
		this.longTrend = new LongTrend();
		this.primaryDimVal = primaryDimVal;
		this.analyzeDone = Boolean.FALSE;
	}

	/**
	 * Keys that do not parse as a long are logged and dropped, so that point is simply absent from
	 * the series.
	 */
	public void updateValMap(String dimKey, Numeric meaVal) {
		try {
			Long timeInMs = Long.parseLong(dimKey);
			yearVSValue.put(timeInMs, meaVal);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while converting the datevalue to long in insightDateSubGrp module",e);
		}

	}

	/**
	 * Like every getter below, this triggers analyze first, so the first call to any getter fixes
	 * the results for the whole series.
	 */
	public Numeric getOverallValue() {
		analyze();
		return overallVal;
	}

	public Numeric getPeakValue() {
		analyze();
		return peakVal;
	}

	public Numeric getDipValue() {
		analyze();
		return dipVal;
	}

	public Long getPeakTimeStamp() {
		analyze();
		return peakTimeStamp;
	}

	public Long getDipTimeStamp() {
		analyze();
		return dipTimeStamp;
	}

	public Numeric getStartValue() {
		analyze();
		return startValue;
	}

	public Numeric getEndValue() {
		analyze();
		return endValue;
	}

	public Long getStartTimeStamp() {
		analyze();
		return startTimeStamp;
	}

	public Long getEndTimeStamp() {
		analyze();
		return endTimeStamp;
	}

	public TrendType getOverallTrend() {
		analyze();
		return overallTrendType;
	}

	public List<Long> getBiggestUpTrend() {
		analyze();
		return biggestUpTrend;
	}

	public List<Long> getBiggestDownTrend() {
		analyze();
		return biggestDownTrend;

	}
	
	public Double getLastYearTrend(){
		analyze();
		return lastYearTrend;
	}

	/**
	 * Returns the internal map itself, so changes made through it after analysis are not reflected
	 * in the derived values.
	 */
	public Map<Long, Numeric> getValue() {
		analyze();
		return yearVSValue;
	}

	public LongTrend getLongTrend() {
		analyze();
		return longTrend;
	}

	/**
	 * Worked example, with values 10, 20, 15, 25 at t0..t3: the runs become up [t0,t1] with sum
	 * 30, down [t1,t2] with sum 15 and up [t2,t3] with sum 25. The biggest up run is [t0,t1], the
	 * total is 70, the peak is 25 at t3, the dip is 10 at t0, and the overall trend is UPTREND
	 * since 10 < 25. With zero or one point, no run is recorded and the trend is UNKNOWN.
	 */
	public void analyze() {

		if (Objects.equals(analyzeDone, Boolean.FALSE)) {
			Set<Long> years = yearVSValue.keySet();
			Long[] yearArr = years.toArray(new Long[years.size()]);
			GenericArithmeticHelper genericArithmeticHelper = new GenericArithmeticHelper<>();
			ArrayList<Long> yearList = new ArrayList<>();
			Numeric trendTempValue = null;
			TrendType trendType = null;
			// Computed from the same sorted key array, using only its last two entries.
			updateLastYearTrend(yearArr);
			for (int i = 0; i < yearArr.length; i++) {
				Numeric value = yearVSValue.get(yearArr[i]);
				// From the second point on, each value is compared with its predecessor; equality
				// counts as rising, so flat stretches extend or start an up run.
				if (i > 0) {
					Numeric previousValue = yearVSValue.get(yearArr[i-1]);
				    // The point after the current one is looked up so LongTrend can see what
				    // follows a finished run; both stay null at the last index.
				    Numeric nextValue = null;
				    Long nextTimeStamp = null;
				    if(i < (yearArr.length-1)) {
				    	nextTimeStamp = yearArr[i+1];
				    	nextValue = yearVSValue.get(nextTimeStamp);
				    }
					if (genericArithmeticHelper.compareTo(value, previousValue) >= 0) {
						// First comparison: yearList already holds the first timestamp and
						// trendTempValue its value, so the first run starts with two points and
						// their sum.
						if (trendType == null) {
							trendType = TrendType.UPTREND;
							yearList.add(yearArr[i]);
							trendTempValue = genericArithmeticHelper
									.add(trendTempValue, value);
						} else {
							switch (trendType) {
							case UPTREND:
								yearList.add(yearArr[i]);
								trendTempValue = genericArithmeticHelper
										.add(trendTempValue, value);
								break;
							// Direction changed: the down run so far is cloned and stored with its
							// sum. It is then passed to LongTrend with the turning value and the
							// following point, indexed per timestamp and checked against the
							// biggest down run.
							default:
								ArrayList<Long> tempDownTrend = (ArrayList<Long>) yearList
										.clone();
								downwardTrendsVSValue.put(tempDownTrend,
										trendTempValue);
								longTrend.updateLongDownTrend(tempDownTrend,primaryDimVal,value,nextTimeStamp,nextValue);
								updateTrend(tempDownTrend);
								updateBiggestDownTrend(trendTempValue,
										tempDownTrend);
								// The new run starts at the previous run's last timestamp, so
								// consecutive runs share their turning point, but its sum starts
								// from the current value only and excludes the shared point's
								// value.
								yearList = new ArrayList<>();
								if (tempDownTrend.size() >= 1) {
									yearList.add(tempDownTrend
											.get(tempDownTrend.size() - 1));
								}
								yearList.add(yearArr[i]);
								trendTempValue = value;
								trendType = TrendType.UPTREND;
								break;
							}
						}
					} else {
						if (trendType == null) {
							trendType = TrendType.DOWNTREND;
							yearList.add(yearArr[i]);
							trendTempValue = genericArithmeticHelper
									.add(trendTempValue, value);
						} else {
							switch (trendType) {
							case DOWNTREND:
								yearList.add(yearArr[i]);
								trendTempValue = genericArithmeticHelper
										.add(trendTempValue, value);
								break;
							// Mirror of the up-after-down case above: closes an up run when the
							// value falls.
							default:
								ArrayList<Long> tempUpTrend = (ArrayList<Long>) yearList
										.clone();
								upwardTrendVSValue.put(tempUpTrend,
										trendTempValue);
								longTrend.updateLongUpTrend(tempUpTrend,primaryDimVal,value,nextTimeStamp,nextValue);
								updateTrend(tempUpTrend);
								updateBiggestUpTrend(trendTempValue,
										tempUpTrend);
								yearList = new ArrayList<>();
								if (tempUpTrend.size() >= 1) {
									yearList.add(tempUpTrend
											.get(tempUpTrend.size() - 1));
								}
								yearList.add(yearArr[i]);
								trendTempValue = value;
								trendType = TrendType.DOWNTREND;
								break;
							}
						}
					}
					// Overall value
					if (value != null) {
						// Entries after the first are added here, and null values leave the total
						// unchanged.
						if (overallVal == null) {
							overallVal = genericArithmeticHelper.subtract(
									value, value);
						}
						overallVal = genericArithmeticHelper
								.add(overallVal, value);
					}
				}
				// The first entry sets the start values and seeds the first run; it is added to
				// overallVal, which begins at zero here.
				if (i == 0) {
					// peakTimeStamp is not set here; the peak check below sets it because the
					// value compares equal to itself.
					peakVal = value;
					dipVal = value;
					dipTimeStamp = yearArr[i];
					startValue = value;
					startTimeStamp = yearArr[i];
					yearList.add(yearArr[i]);
					trendTempValue = value;
					if (overallVal == null) {
						overallVal = genericArithmeticHelper.subtract(value,
								value);
					}
					if (value != null) {
						overallVal = genericArithmeticHelper.add(overallVal, value);
					}
				} else if (i == yearArr.length - 1) {
					// Reached only when the last index is not also the first, so with a single
					// point endValue stays null and the overall trend becomes UNKNOWN.
					endValue = value;
					endTimeStamp = yearArr[i];
				}

				// Because this test uses >=, the peak lands on the last timestamp holding the
				// maximum, while the strict < below keeps the dip at the first timestamp holding
				// the minimum.
				if (peakVal == null
						|| genericArithmeticHelper.compareTo(value, peakVal) >= 0) {
					peakVal = value;
					peakTimeStamp = yearArr[i];
				}
				if (dipVal == null
						|| genericArithmeticHelper.compareTo(value, dipVal) < 0) {
					dipVal = value;
					dipTimeStamp = yearArr[i];
				}
			}

			// Closes the run still open after the last point; LongTrend gets that run's last value
			// and no following point.
			if (trendType != null) {
				if (trendType == TrendType.UPTREND) {
					ArrayList<Long> upTrendTimeStamp = (ArrayList<Long>) yearList
							.clone();
					upwardTrendVSValue.put(upTrendTimeStamp, trendTempValue);
					if(upTrendTimeStamp.size()>0){
					 	Numeric tempValue = yearVSValue.get(upTrendTimeStamp.get(upTrendTimeStamp.size()-1));
					 	longTrend.updateLongUpTrend(upTrendTimeStamp,primaryDimVal,tempValue,null,null);
					}
					updateTrend(upTrendTimeStamp);
					updateBiggestUpTrend(trendTempValue, upTrendTimeStamp);
				} else {
					ArrayList<Long> downTrendTimeStamp = (ArrayList<Long>) yearList
							.clone();
					downwardTrendsVSValue
							.put(downTrendTimeStamp, trendTempValue);
					if(downTrendTimeStamp.size() > 0) {
					  Numeric tempValue = yearVSValue.get(downTrendTimeStamp.get(downTrendTimeStamp.size()-1));
						longTrend.updateLongDownTrend(downTrendTimeStamp,primaryDimVal,tempValue,null,null);
					}
					updateTrend(downTrendTimeStamp);
					updateBiggestDownTrend(trendTempValue, downTrendTimeStamp);
				}
			}
			// The overall direction compares only the first and last values and ignores everything
			// in between.
			if ((startValue != null) && (endValue != null)) {
				int diff = genericArithmeticHelper.compareTo(startValue,
						endValue);
				if (diff > 0) {
					overallTrendType = TrendType.DOWNTREND;
				} else if (diff < 0) {
					overallTrendType = TrendType.UPTREND;
				} else {
					overallTrendType = TrendType.FLAT;
				}
			} else {
				overallTrendType = TrendType.UNKNOWN;
			}
			analyzeDone = Boolean.TRUE;
		}
	}
	
	/**
	 * Needs at least two points and uses the two latest timestamps from the sorted array, older
	 * value first.
	 */
	private void updateLastYearTrend(Long[] yearArr){
		GenericArithmeticHelper genericArithmeticHelper = new GenericArithmeticHelper<>();
		if(yearArr.length >= 2){
			Numeric lastBeforeYear = yearVSValue.get(yearArr[yearArr.length-2]);
			Numeric lastYear = yearVSValue.get(yearArr[yearArr.length-1]);
			if(lastBeforeYear != null && lastYear != null){
				lastYearTrend = genericArithmeticHelper.changeInPercent(lastBeforeYear, lastYear);
			}
		}
	}

	private void updateTrend(ArrayList<Long> tempTrend) {
		for (Long trendTimeStamp : tempTrend) {
			yearVSTrend.put(trendTimeStamp, tempTrend);
		}
	}

	/**
	 * A run replaces the current biggest when its sum is equal or larger, so ties go to the later
	 * run. Size is judged by the sum of the run's values, not by how far it rose or fell.
	 */
	private void updateBiggestDownTrend(Numeric trendValue,
			ArrayList<Long> downTrend) {
		GenericArithmeticHelper genericArithmeticHelper = new GenericArithmeticHelper<>();
		if (biggestDownTrendValue == null
				|| genericArithmeticHelper.compareTo(trendValue,
						biggestDownTrendValue) == 0
				|| genericArithmeticHelper.compareTo(trendValue,
						biggestDownTrendValue) > 0) {
			biggestDownTrendValue = trendValue;
			biggestDownTrend = downTrend;
		}
	}

	/**
	 * Same rule as updateBiggestDownTrend, applied to up runs.
	 */
	private void updateBiggestUpTrend(Numeric trendValue,
			ArrayList<Long> upTrend) {
		GenericArithmeticHelper genericArithmeticHelper = new GenericArithmeticHelper<>();
		if (biggestUpTrendValue == null
				|| genericArithmeticHelper.compareTo(trendValue,
						biggestUpTrendValue) == 0
				|| genericArithmeticHelper.compareTo(trendValue,
						biggestUpTrendValue) > 0) {
			biggestUpTrendValue = trendValue;
			biggestUpTrend = upTrend;
		}
	}

	/**
	 * Does not call analyze, so before any getter it prints only fields already set; trim removes
	 * the leading space and the trailing newline.
	 */
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder("");
		if (overallTrendType != null)
			stringBuilder.append(" TrendType:").append(overallTrendType);
		if (overallVal != null)
			stringBuilder.append(" OverallValue:" + overallVal.toString());
		if (biggestUpTrend != null)
			stringBuilder.append(" BiggestUpTrend:"
					+ biggestUpTrend.toString());
		if (biggestUpTrendValue != null)
			stringBuilder.append(" BiggestUpTrendValue:"
					+ biggestUpTrendValue.toString());
		if (biggestDownTrend != null)
			stringBuilder.append(" BiggestDownTrend:"
					+ biggestDownTrend.toString());
		if (biggestDownTrendValue != null)
			stringBuilder.append(" biggestDownTrendValue:"
					+ biggestDownTrendValue.toString());
		if (peakTimeStamp != null)
			stringBuilder.append(" PeakTimeStamp:" + peakTimeStamp.toString());
		if (peakVal != null)
			stringBuilder.append(" Peak:" + peakVal.toString());
		if (dipTimeStamp != null)
			stringBuilder.append(" DipTimeStamp:" + dipTimeStamp.toString());
		if (dipVal != null)
			stringBuilder.append(" Dip:" + dipVal.toString());
		if (startTimeStamp != null)
			stringBuilder.append(" StartTimeStamp:"
					+ startTimeStamp.toString());
		if (startValue != null)
			stringBuilder.append(" StartValue:" + startValue.toString());
		if (endTimeStamp != null)
			stringBuilder.append(" EndTimeStamp:" + endTimeStamp.toString());
		if (endValue != null)
			stringBuilder.append(" EndValue:" + endValue.toString());
		stringBuilder.append("\n");
		return stringBuilder.toString().trim();
	}
}

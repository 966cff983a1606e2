/*
 * Aggregates a list of per-group trend results into one summary across all group-by values. A
 * caller runs analyzeTrendOverallSummary once with the insights and the overall start and end
 * timestamps. Each complete insight is sorted into up, down or flat and ranked against running
 * highs and lows, and every insight's per-timestamp values are summed into a shared,
 * timestamp-ordered total map. After that loop, updateOverallStats walks the totals in timestamp
 * order to find peak, dip, cumulative and average values and the largest step changes between
 * neighbouring timestamps. All results live in fields that start null or empty, so the getters
 * only return meaningful data after the analysis call.
 */
package com.zoho.nlp.raz.insights;

import com.zoho.nlp.genericnumber.GenericArithmeticHelper;
import com.zoho.nlp.genericnumber.Numeric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * An instance accumulates state across analysis calls: nothing is reset, so a second call to
 * analyzeTrendOverallSummary on the same object merges new data into the earlier maxima, lists and
 * totals.
 */
public class TrendOverallSummary {

	/**
	 *  This class is supposed to hold overall summary of trend analytics. 
	 *  In TrendInsight class we calculate the series of trend for each group by value, aggregate change in value of trend 
	 *  etc., and we store those value in Trend objects, but need to aggregate those and get overall high, low on 
	 *  basis of each attribute and also to create an object for each type of trend 'up/down'. Also need to 
	 *  check for incomplete data and store that as well.
	 */
	
	private InsightColumn2 dataColumn;
	private InsightColumn2 dateColumn;
	private InsightColumn2 groupByColumn;
	
	/**
	 * Group-by values of complete series whose end value is above, below or equal to their start
	 * value; a value arriving twice is kept twice.
	 */
	private List<String> upTrendGroupByValues = new ArrayList<String>();
	private List<String> downTrendGroupByValues = new ArrayList<String>();
	private List<String> neutralGroupByValues = new ArrayList<String>();
	
	/**
	 * Series whose own start or end timestamp differs from the overall range; the set drops
	 * repeats and keeps first-seen order.
	 */
	private Set<String> incompleteGroupByValues = new LinkedHashSet<String>();
	
	/**
	 * Labels of the series holding each running extreme in updateUpTrendData and
	 * updateDownTrendData; "highest decrease" is the most negative change and "lowest decrease" is
	 * the one closest to zero.
	 */
	private String highesIncreaseLabel;
	private String lowestIncreaseLabel;
	private String highestDecreaseLabel;
	private String lowestDecreaseLabel;
	
	private String highestIncreasePctLabel;
	private String lowestIncreasePctLabel;
	private String highesDecreasePctLabel;
	private String lowestDecreasePctLabel;
	
	private Numeric highestIncreaseValue;
	private Numeric lowestIncreaseValue;
	private Numeric highestDecreaseValue;
	private Numeric lowestDecreaseValue;
	
	private Double highestIncreaseValuePct;
	private Double lowestIncreaseValuePct;
	private Double highestDecreaseValuePct;
	private Double lowestDecreaseValuePct;
	
	/**
	 * The String fields hold group-by values and the Double fields hold the matching
	 * last-timestamp trend figures, as updateLastTimeStampUpTrend and updateLastTimeStampDownTrend
	 * set them.
	 */
	private String lastYearHighestIncreaseValue;
	private String lastYearHighestDecreaseValue;
	private Double finalYearHighestIncreaseLabel;
	private Double finalYearHighestDecreaseLabel;
	
	/**
	 * Copied from the first insight only.
	 */
	private Long startYear;
	private Long endYear;
	
	/**
	 * Shared long-trend accumulator that is fed from every insight's own LongTrend during the
	 * loop.
	 */
	private LongTrend longTrend = new LongTrend();
	
	private Map<Long, Numeric> yearVSTotalValue = new TreeMap<Long, Numeric>();   // year vs total value across group by values
	
	private Map<Long,Numeric> yearVSAverageValue = new TreeMap<Long, Numeric>(); // year vs average value across group by values
	
	/**
	 * Peak and dip are taken over the summed per-timestamp totals, not over single series.
	 */
	private Numeric peakValue;
	private Long peakTimeStamp;
	private Numeric dipValue;
	private Long dipTimeStamp;
	
	/**
	 * Sum of every non-null per-timestamp total, i.e. the grand total over all series and
	 * timestamps.
	 */
	private Numeric cumulativeValue;
	
	private Numeric avgValue;
	
	/**
	 * Extremes of each series' overall value, compared across all insights, including incomplete
	 * ones.
	 */
	private Numeric highestTotalValue;
	private Numeric lowestTotalValue;
	
	private String highestTotalLabel;
	private String lowestTotalLabel;
	
	/**
	 * Largest rise and fall between two neighbouring timestamps of the summed totals, in percent
	 * and in absolute value.
	 */
	private Double overallHighestIncreasePercent;
	private Numeric overallHighestIncreaseValue;
	private Double overallHighestDecreasePercent;
	private Numeric overallHighestDecreaseValue;
	
	/**
	 * Each array holds the earlier and the later timestamp of the step that produced the matching
	 * extreme; a fresh array is made on every update.
	 */
	private Long[] overallHighestIncreasePercentYear;
	private Long[] overallHighesgIncreaseValueYear;
	private Long[] overallHighestDecreasePercentYear;
	private Long[] overallHighesgDecreaseValueYear;
	
	/**
	 * Change from the second-to-last total to the last one, set only when the totals span exactly
	 * the overall range.
	 */
	private Double finalYearChangeInPercent;
	private TrendType overallTrendType;
	
	private Numeric overallChangeInValue;
	private Double overallChangeInValuePct;
	
	/**
	 * The columns and start/end timestamps come from the first insight; an empty list leaves them
	 * null, and updateOverallStats then runs on an empty map. The overall timestamps decide which
	 * series count as incomplete.
	 */
	public void analyzeTrendOverallSummary(List<TrendInsight1> trendInsights, Long overallStartTimeStamp, Long overallEndTimeStamp) {
		
		// Counts how many series contribute a value at each timestamp; these counts are later the
		// divisors for per-timestamp averages.
		Map<Long, Integer> timeStampVSDataPoints = new HashMap<Long, Integer>();
		
		for(int i=0; i<trendInsights.size(); i++) {
			
			TrendInsight1 trendInsight = trendInsights.get(i);
			
			if(i==0) {
				dataColumn = trendInsight.getMeasureCol();
				dateColumn = trendInsight.getFirstDimCol();
				groupByColumn = trendInsight.getSecondDimCol();
				startYear = trendInsight.getStartTimeStamp();
				endYear = trendInsight.getEndTimeStamp();
			}
			
			String groupByValue = trendInsight.getSecondDimColVal();
			
			Numeric startValue = trendInsight.getStartValue();
			Long startTimeStamp = trendInsight.getStartTimeStamp();
			
			Numeric endValue = trendInsight.getEndValue();
			Long endTimeStamp = trendInsight.getEndTimeStamp();
			
			Double lastTimeStampTrend = trendInsight.getLastTimeStampTrend();
			
			// This local variable shadows the field: it is this insight's own long-trend data,
			// merged into the shared this.longTrend below.
			LongTrend longTrend = trendInsight.getLongTrend();
			
			Map<Long, Numeric> localTimeStampValue = trendInsight.getValue();
			
			Numeric aggValue = trendInsight.getOverallValue();
			
			GenericArithmeticHelper genericArithmetic = new GenericArithmeticHelper<>();
			// The sign of diffValue picks the bucket; for example, start 40 and end 55 gives +15,
			// an up trend.
			Numeric diffValue = genericArithmetic.subtract(endValue, startValue);
			Double changeInPercent = genericArithmetic.changeInPercent(startValue, endValue);
			
			/******* updating long trend starts *******/
			this.longTrend.updateLongUpTrend( 
					longTrend.getLongestUpTrendTimeStamp(), longTrend.getLongestUpTrendGroupByValue(), 
					longTrend.getLatestValueInUpTrend(),
					longTrend.getSuddenFallAfterLongUpTrendTimeStamp(), 
					longTrend.getSuddenFallAfterLongUpTrendValue() );
			
			this.longTrend.updateLongDownTrend( 
					longTrend.getLongestDownTrendTimeStamp(), longTrend.getLongestDownTrendGroupByValue(),
					longTrend.getLatestValueInDownTrend(), 
					longTrend.getSuddenRiseAfterLongDownTrendTimeStamp(), 
					longTrend.getSuddenFallAfterLongDownTrendValue() );
			/******* updating long trend ends *******/
			
			int sign = genericArithmetic.signum(diffValue);
			// Incomplete series are recorded here but skipped for the up/down/flat buckets and the
			// last-timestamp rankings, while still feeding the total and timestamp sums below.
			Boolean isIncompleteData = updateIncompleteGroupByValues(groupByValue, startTimeStamp, endTimeStamp, overallStartTimeStamp, overallEndTimeStamp);
			
			if(!isIncompleteData) {
				
				if(sign > 0) {
					updateUpTrendData(groupByValue, diffValue, changeInPercent);
					
				} else if(sign< 0) {
					updateDownTrendData(groupByValue, diffValue, changeInPercent);
					
				} else {
					neutralGroupByValues.add(groupByValue);
				}
				
				// A last-timestamp trend of exactly zero is ranked with the increases.
				if(lastTimeStampTrend >= 0) {
					updateLastTimeStampUpTrend(groupByValue, lastTimeStampTrend);
				} else if(lastTimeStampTrend < 0) {
					updateLastTimeStampDownTrend(groupByValue, lastTimeStampTrend);
				}
				
			}
			
			// Runs for every insight, complete or not.
			updateAggValue(groupByValue, aggValue);
			
			updateTimeStampValue(localTimeStampValue, timeStampVSDataPoints);
			
		}
		
		// Must run after the loop, because it reads the totals and data-point counts built by
		// updateTimeStampValue.
		updateOverallStats(timeStampVSDataPoints, overallStartTimeStamp, overallEndTimeStamp);
	}
	
	/**
	 * Highest uses >= so the later of tied series wins; lowest uses < so the earlier one stays.
	 * With totals 50, 80, 80 the highest label is the third series and the lowest is the first.
	 */
	private void updateAggValue(String groupByValue, Numeric tempTotValue) {
		
		GenericArithmeticHelper genericArithmetic = new GenericArithmeticHelper<>();
		
		if(highestTotalValue == null || genericArithmetic.compareTo(tempTotValue, highestTotalValue) >= 0) {
			highestTotalValue = tempTotValue;
			highestTotalLabel = groupByValue;
		}
		if(lowestTotalValue == null || genericArithmetic.compareTo(tempTotValue, lowestTotalValue) < 0) {
			lowestTotalValue = tempTotValue;
			lowestTotalLabel = groupByValue;
		}
	}
	
	/**
	 * Walks the per-timestamp totals in ascending order, which the TreeMap guarantees, updating
	 * running extremes, sums and step changes; the first and last non-null entries then give the
	 * start-to-end change and trend type.
	 */
	private void updateOverallStats(Map<Long, Integer> yearVSDataPoints, Long timeSeriesStartYear, Long timeSeriesEndYear) {
		
		GenericArithmeticHelper genericArithmeticHelper = new GenericArithmeticHelper<>();
		
		Iterator iterator = this.yearVSTotalValue.entrySet().iterator();
		
		// totalYears counts every entry, including any whose value is null, while timeStampCount
		// below counts only non-null ones.
		int totalYears = this.yearVSTotalValue.size();
		
		Numeric lastBeforeFinalYearValue = null;
		Numeric finalYearValue = null;
		
		Long localStartYear = null, localEndYear = null;
		
		Numeric localStartValue = null;
		
		int timeStampCount = 0;
		
		Numeric aggAvgValue = null;
		
		Long previousYear = null;
		Numeric previousValue = null;
		
		while( iterator.hasNext() ) {
			
			Map.Entry<Long, Numeric> entry = (Map.Entry<Long, Numeric>) iterator.next();
			
			Long year = entry.getKey();
			Numeric value = entry.getValue();
			
			if(value != null) {
				
				// Only neighbouring entries are compared; when the previous entry's value was
				// null, both change methods return without updating.
				if(previousYear != null && year != null) {
					
					updateOverallChangeValue(previousValue, previousYear, value, year);
					updateOverallChangeValueInPercent(previousValue, previousYear, value, year);
					
				}
				
				timeStampCount++;
				
				if(timeStampCount == 1) {
					localStartYear = year;
					localStartValue = value;
				}
				
				if(timeStampCount == totalYears-1) {
					lastBeforeFinalYearValue = value;
				} 
				if(timeStampCount == totalYears) {
					finalYearValue = value;
					localEndYear = year;
				} 
				
				// Every key in the totals map was also counted in yearVSDataPoints by
				// updateTimeStampValue, so this lookup finds an entry.
				int dataPoints = yearVSDataPoints.get(year);
				
				if(this.cumulativeValue == null) {
					this.cumulativeValue = value;
				} else {
					this.cumulativeValue = genericArithmeticHelper.add(this.cumulativeValue, value);
				}
				
				if(peakValue == null) {
					peakValue = value;
					peakTimeStamp = year;
				} else if(genericArithmeticHelper.compareTo(value, peakValue) > 0) {
					peakValue = value;
					peakTimeStamp = year;
				}
				
				if(dipValue == null) {
					dipValue =  value;
					dipTimeStamp =  year;
				} else if(genericArithmeticHelper.compareTo(value, dipValue) < 0) {
					dipValue = value;
					dipTimeStamp = year;
				}
				
				// Each timestamp is averaged by its own contributor count before combining: totals
				// of 30 from 3 series and 20 from 2 series give 10 and 10, so avgValue becomes
				// (10+10)/2 = 10.
				Numeric tempAvgValue = genericArithmeticHelper.divide(value, dataPoints);
				
				if(aggAvgValue == null) {
					aggAvgValue = tempAvgValue;
				} else {
					aggAvgValue = genericArithmeticHelper.add(aggAvgValue, tempAvgValue);
				}
				
			}
			
			previousYear = year;
			previousValue = value;
			
		}
		
		if(cumulativeValue != null && timeStampCount > 0) {
			avgValue = genericArithmeticHelper.divide(aggAvgValue, timeStampCount);
		}
		
		// The final-step percent and the start-to-end change are set only when the first and last
		// non-null timestamps equal the requested range, so gaps at either end leave them null.
		if(lastBeforeFinalYearValue != null && finalYearValue != null 
				&& Objects.equals(timeSeriesStartYear, localStartYear) 
				&& Objects.equals(timeSeriesEndYear, localEndYear)) {
			finalYearChangeInPercent = genericArithmeticHelper.changeInPercent(lastBeforeFinalYearValue, finalYearValue);
			
			if(localStartValue != null) {
				overallChangeInValue = genericArithmeticHelper.subtract(finalYearValue, localStartValue);
				overallChangeInValuePct = genericArithmeticHelper.changeInPercent(localStartValue, finalYearValue);
				
				if(overallChangeInValuePct != null) {
					// Trend type follows the sign of the start-to-end percent; a null percent
					// leaves it null.
					if(overallChangeInValuePct > 0d) {
						overallTrendType = TrendType.UPTREND;
					} else if(overallChangeInValuePct < 0d) {
						overallTrendType = TrendType.DOWNTREND;
					} else {
						overallTrendType = TrendType.FLAT;
					}
				}
				
			}
			
		}
		
		
	}
	
	/**
	 * Totals 100, 130, 110 at timestamps A, B, C give +30 for [A,B] and -20 for [B,C]. The >= lets
	 * the later of tied increases win, while < keeps the earlier decrease. With only one step,
	 * both extremes point at the same pair.
	 */
	private void updateOverallChangeValue(Numeric previousValue, Long previousLabel, Numeric currentValue, Long currentLabel) {
		
		GenericArithmeticHelper genericArithmeticHelper = new GenericArithmeticHelper<>();
		
		if(previousValue == null || currentValue == null) {
			return;
		}
		
		Numeric tempChangeInValue = genericArithmeticHelper.subtract(currentValue, previousValue);
		
		if(overallHighestIncreaseValue == null || genericArithmeticHelper.compareTo(tempChangeInValue, overallHighestIncreaseValue) >= 0) {
			overallHighestIncreaseValue = tempChangeInValue;
			overallHighesgIncreaseValueYear = new Long[2];
			overallHighesgIncreaseValueYear[0] = previousLabel;
			overallHighesgIncreaseValueYear[1] = currentLabel;
		}
		if(overallHighestDecreaseValue == null || genericArithmeticHelper.compareTo(tempChangeInValue, overallHighestDecreaseValue) < 0) {
			overallHighestDecreaseValue = tempChangeInValue;
			overallHighesgDecreaseValueYear = new Long[2];
			overallHighesgDecreaseValueYear[0] = previousLabel;
			overallHighesgDecreaseValueYear[1] = currentLabel;
		}
		
	}
	
	/**
	 * The percentage comes from changeInPercent(previous, current), so the earlier total is the
	 * base; ties are resolved the same way as in updateOverallChangeValue.
	 */
	private void updateOverallChangeValueInPercent(Numeric previousValue, Long previousLabel, Numeric currentValue, Long currentLabel) {
		
		GenericArithmeticHelper genericArithmeticHelper = new GenericArithmeticHelper<>();
		
		if(previousValue == null || currentValue == null) {
			return;
		}
		
		Double tempChangeInValuePercent = genericArithmeticHelper.changeInPercent(previousValue, currentValue);
		
		if(overallHighestIncreasePercent == null || tempChangeInValuePercent >= overallHighestIncreasePercent) {
			overallHighestIncreasePercent = tempChangeInValuePercent;
			overallHighestIncreasePercentYear = new Long[2];
			overallHighestIncreasePercentYear[0] = previousLabel;
			overallHighestIncreasePercentYear[1] = currentLabel;
		}
		if(overallHighestDecreasePercent == null || tempChangeInValuePercent < overallHighestDecreasePercent) {
			overallHighestDecreasePercent = tempChangeInValuePercent;
			overallHighestDecreasePercentYear = new Long[2];
			overallHighestDecreasePercentYear[0] = previousLabel;
			overallHighestDecreasePercentYear[1] = currentLabel;
		}
		
	}
	
	/**
	 * Adds each series' values into the shared per-timestamp totals and bumps the contributor
	 * count for every timestamp the series has. A series missing a timestamp therefore neither
	 * adds to that timestamp's average nor is counted in it. A null map is skipped.
	 */
	private void updateTimeStampValue(Map<Long, Numeric> localTimeStampValue, Map<Long, Integer> timeStampVSDataPoints) {
		
		GenericArithmeticHelper genericArithmeticHelper = new GenericArithmeticHelper<>();
		
		if(localTimeStampValue == null) {
			return;
		}
		
		Iterator iterator = localTimeStampValue.entrySet().iterator();
		
		while( iterator.hasNext() ) {
			
			Map.Entry<Long, Numeric> entry = (Map.Entry<Long, Numeric>) iterator.next();
			
			Long timeStamp = entry.getKey();
			Numeric value = entry.getValue();
			
			if(this.yearVSTotalValue.containsKey(timeStamp)) {
				
				Numeric existingValue = this.yearVSTotalValue.get(timeStamp);
				
				this.yearVSTotalValue.put(timeStamp, genericArithmeticHelper.add(value, existingValue));
				
			} else {
				this.yearVSTotalValue.put(timeStamp, value);
			}
			
			if(timeStampVSDataPoints.containsKey(timeStamp)) {
				int tempValue = timeStampVSDataPoints.get(timeStamp);
				timeStampVSDataPoints.put(timeStamp, tempValue+1);
			} else {
				timeStampVSDataPoints.put(timeStamp, 1);
			}
			
		}
		
	}
	
	/**
	 * Returns TRUE only when all four timestamps are present and the series' start or end differs
	 * from the overall range; if any of them is null, the series counts as complete. For example,
	 * an overall range of 2019–2023 and a series covering 2020–2023 is incomplete.
	 */
	private Boolean updateIncompleteGroupByValues(String groupByValues, Long startTimeStamp, Long endTimeStamp, Long overallStartTimeStamp, Long overallEndTimeStamp) {
		
		if(	startTimeStamp != null && endTimeStamp != null
			&& overallStartTimeStamp != null && overallEndTimeStamp != null ) {
			
			if( ! startTimeStamp.equals(overallStartTimeStamp) 
				|| ! endTimeStamp.equals(overallEndTimeStamp) ) {
				
				incompleteGroupByValues.add(groupByValues);
				return Boolean.TRUE;
				
			}
			
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Returns null when the map or the timestamp is null, or when the key is absent.
	 */
	private Numeric getValue(TrendInsight1 trendInsight, Long timeStamp) {
		
		Map<Long, Numeric> timeStampVSValue = trendInsight.getValue();
		
		if(	timeStampVSValue == null || timeStamp == null 
			|| ! timeStampVSValue.containsKey(timeStamp) ) {
			return null;
		}
		
		return timeStampVSValue.get(timeStamp);
		
	}
	
	/**
	 * Keeps the largest last-timestamp trend; because of >=, the later series wins a tie.
	 */
	private void updateLastTimeStampUpTrend(String groupByValue, Double lastTimeStampTrend) {
		
		if(finalYearHighestIncreaseLabel == null || Double.compare(lastTimeStampTrend 
				, finalYearHighestIncreaseLabel) >= 0) {
			finalYearHighestIncreaseLabel = lastTimeStampTrend;
			lastYearHighestIncreaseValue = groupByValue;
		}
		
	}
	
	/**
	 * Keeps the most negative last-timestamp trend; the earlier series keeps a tie.
	 */
	private void updateLastTimeStampDownTrend(String groupByValue, Double lastTimeStampTrend) {
		
		if(finalYearHighestDecreaseLabel == null || Double.compare(lastTimeStampTrend 
				, finalYearHighestDecreaseLabel) < 0) {
			finalYearHighestDecreaseLabel = lastTimeStampTrend;
			lastYearHighestDecreaseValue = groupByValue;
		}
		
	}
	
	public String getLastTimeStampHighestIncreaseGroupByValue() {
		return this.lastYearHighestIncreaseValue;
	}

	public String getLastTimeStampHighestDecreaseGroupByValue() {
		return this.lastYearHighestDecreaseValue;
	}

	public Double getLastTimeStampHighestIncreaseValuePercent() {
		return this.finalYearHighestIncreaseLabel;
	}

	public Double getLastTimeStampHighestDecreaseValuePercent() {
		return this.finalYearHighestDecreaseLabel;
	}

	/**
	 * These return the internal lists themselves, so a caller that changes them alters this
	 * summary's state.
	 */
	public List<String> getUpTrendValues() {
		return this.upTrendGroupByValues;
	}
	
	public List<String> getDownTrendValues() {
		return this.downTrendGroupByValues;
	}
	
	public List<String> getFlatTrendValues() {
		return this.neutralGroupByValues; 
	}

	public String getHighestIncreaseGroupByValueBasedOnData() {
		return highesIncreaseLabel;
	}

	public String getLowestIncreaseGroupByValueBasedOnData() {
		return lowestIncreaseLabel;
	}

	public String getHighestDecreaseGroupByValueBasedOnData() {
		return highestDecreaseLabel;
	}

	public String getLowestDecreaseGroupByValueBasedOnData() {
		return lowestDecreaseLabel;
	}
	
	public String getHighestIncreaseGroupByValueBasedOnDataPercent() {
		return highestIncreasePctLabel;
	}

	public String getLowestIncreaseGroupByValueBasedOnDataPercent() {
		return lowestIncreasePctLabel;
	}

	public String getHighestDecreaseGroupByValueBasedOnDataPercent() {
		return highesDecreasePctLabel;
	}

	public String getLowestDecreaseGroupByValueBasedOnDataPercent() {
		return lowestDecreasePctLabel;
	}
	
	public Numeric getHighestIncreaseValue() {
		return highestIncreaseValue;
	}
	
	public Numeric getLowestIncreaseValue() {
		return lowestIncreaseValue;
	}
	
	public Numeric getHighestDecreaseValue() {
		return highestDecreaseValue;
	}
	
	public Numeric getLowestDecreaseValue() {
		return lowestDecreaseValue;
	}
	
	public Double getHighestIncreaseValuePercent() {
		return highestIncreaseValuePct;
	}
	
	public Double getLowestIncreaseValuePercent() {
		return lowestIncreaseValuePct;
	}
	
	public Double getHighestDecreaseValuePercent() {
		return highestDecreaseValuePct;
	}
	
	public Double getLowestDecreaseValuePercent() {
		return lowestDecreaseValuePct;
	}
	
	public InsightColumn2 getDataColumn() {
		return dataColumn;
	}

	public InsightColumn2 getDateColumn() {
		return dateColumn;
	}

	public InsightColumn2 getGroupByColumn() {
		return groupByColumn;
	}

	/**
	 * Each increase metric is ranked separately, so the largest absolute rise and the largest
	 * percent rise may name different series. Strict comparisons keep the first of tied series.
	 */
	private void updateUpTrendData(String groupByValue, Numeric upTrendValue, Double changeInPercent) {
		
		GenericArithmeticHelper genericArithmetic = new GenericArithmeticHelper<>();
		
		upTrendGroupByValues.add(groupByValue);
		
		if(highestIncreaseValue == null || genericArithmetic.compareTo(upTrendValue, highestIncreaseValue) > 0) {
			highestIncreaseValue = upTrendValue;
			highesIncreaseLabel = groupByValue;
		}
		
		if(lowestIncreaseValue == null || genericArithmetic.compareTo(upTrendValue, lowestIncreaseValue) < 0) {
			lowestIncreaseValue = upTrendValue;
			lowestIncreaseLabel = groupByValue;
		}
		
		if(highestIncreaseValuePct == null || Double.compare(changeInPercent, highestIncreaseValuePct) > 0) {
			highestIncreaseValuePct = changeInPercent;
			highestIncreasePctLabel = groupByValue;
		}
		
		if(lowestIncreaseValuePct == null || Double.compare(changeInPercent, lowestIncreaseValuePct) < 0) {
			lowestIncreaseValuePct = changeInPercent;
			lowestIncreasePctLabel = groupByValue;
		}
		
	}
	
	/**
	 * upTrendValue here is the negative change. "Highest decrease" keeps the smallest (most
	 * negative) value and "lowest decrease" keeps the one nearest zero: changes of -5 and -20 give
	 * highest -20 and lowest -5. Percentages are ranked the same way.
	 */
	private void updateDownTrendData(String groupByValue, Numeric upTrendValue, Double changeInPercent) {
		
		GenericArithmeticHelper genericArithmetic = new GenericArithmeticHelper<>();
		
		downTrendGroupByValues.add(groupByValue);
		
		if(highestDecreaseValue == null || genericArithmetic.compareTo(upTrendValue, highestDecreaseValue) < 0) {
			highestDecreaseValue = upTrendValue;
			highestDecreaseLabel = groupByValue;
		}
		
		if(lowestDecreaseValue == null || genericArithmetic.compareTo(upTrendValue, lowestDecreaseValue) > 0) {
			lowestDecreaseValue = upTrendValue;
			lowestDecreaseLabel = groupByValue;
		}
		
		if(highestDecreaseValuePct == null || Double.compare(changeInPercent, highestDecreaseValuePct) < 0) {
			highestDecreaseValuePct = changeInPercent;
			highesDecreasePctLabel = groupByValue;
		}
		
		if(lowestDecreaseValuePct == null || Double.compare(changeInPercent, lowestDecreaseValuePct) > 0) {
			lowestDecreaseValuePct = changeInPercent;
			lowestDecreasePctLabel = groupByValue;
		}
		
	}

	public Long getStartTimeStamp() {
		return this.startYear;
	}

	public Long getEndTimeStamp() {
		return this.endYear;
	}
	
	public LongTrend getLongTrend() {
		return this.longTrend;
	}
	
	/**
	 * Returns a new array in first-seen order, so callers can't alter the set through it.
	 */
	public String[] getIncompleteGroupByValues() {
		return this.incompleteGroupByValues.toArray(new String[this.incompleteGroupByValues.size()]);
	}

	public Numeric getPeakValue() {
		return this.peakValue;
	}

	public Long getPeakTimeStamp() {
		return this.peakTimeStamp;
	}

	public Numeric getDipValue() {
		return this.dipValue;
	}

	public Long getDipTimeStamp() {
		return this.dipTimeStamp;
	}
	
	public Numeric getCumulativeValue() {
		return this.cumulativeValue;
	}
	
	public Numeric getAvgValue() {
		return this.avgValue;
	}

	public Numeric getHighestTotalValue() {
		return this.highestTotalValue;
	}

	public String getGroupByValueOfHighestTotalValue() {
		return this.highestTotalLabel;
	}

	public Numeric getLowestTotalValue() {
		return this.lowestTotalValue;
	}

	public String getGroupByValueOfLowestTotalValue() {
		return this.lowestTotalLabel;
	}
	
	public Double getFinalYearChangeInPercent() {
		return this.finalYearChangeInPercent;
	}
	
	public TrendType getOverallTrendType() {
		return this.overallTrendType;
	}
	
	public Numeric getOverallChangeInValueBetweenStartAndEnd() {
		return this.overallChangeInValue;
	}
	
	public Double getOverallChangeInPctVBetweenStartAndEnd() {
		return this.overallChangeInValuePct;
	}

	public Double getOverallHighestIncreasePercent() {
		return this.overallHighestIncreasePercent;
	}

	/**
	 * Returns the stored two-element array itself, which stays null until at least two
	 * neighbouring non-null totals have been compared.
	 */
	public Long[] getStartEndTimeOfOverallHighestIncreasePercent() {
		return this.overallHighestIncreasePercentYear;
	}

	public Numeric getOverallHighestIncreaseValue() {
		return this.overallHighestIncreaseValue;
	}

	public Long[] getStartEndTimeOfOverallHighestIncreaseValue() {
		return this.overallHighesgIncreaseValueYear;
	}

	public Double getOverallHighestDecreasePercent() {
		return this.overallHighestDecreasePercent;
	}

	public Long[] getStartEndTimeOfOverallHighestDecreasePercent() {
		return this.overallHighestDecreasePercentYear;
	}

	public Numeric getOverallHighestDecreaseValue() {
		return this.overallHighestDecreaseValue;
	}

	public Long[] getStartEndTimeOfOverallHighesgDecreaseValue() {
		return this.overallHighesgDecreaseValueYear;
	}
	
}

/*
 * Summarizes many per-group time series into one cross-group trend report, all filled by a single
 * call to analyzeTrendOverallSummary. That call walks the group holders once. For each holder it
 * classifies the start-to-end change as up, down or flat, and tracks extremes of absolute change,
 * percent change, last-period trend and aggregate total. It also merges the holder's long-trend
 * details into a shared accumulator and adds its per-timestamp values into a shared sorted
 * timestamp-to-total map. updateOverallStats then walks that map in ascending order to derive
 * peak, dip, cumulative and average values, the largest step-to-step moves, and the overall trend.
 * Nothing resets the fields, so a second call merges into the first call's results.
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

public class TrendInsightSummary2 {

  private InsightColumn2 dataColumn;
  private InsightColumn2 dateColumn;
  private InsightColumn2 groupByColumn;
  /**
   * Labels of complete holders, split by the sign of end minus start. A label is added once per
   * holder, so repeated labels produce repeated entries.
   */
  private List<String> upTrendGroupByValues = new ArrayList<>();
  private List<String> downTrendGroupByValues = new ArrayList<>();
  private List<String> neutralGroupByValues = new ArrayList<>();
  /**
   * Labels whose start or end timestamp differs from the overall range. The linked set drops
   * repeats and keeps first-seen order.
   */
  private Set<String> incompleteGroupByValues = new LinkedHashSet<>();
  /**
   * Each label is written in the same branch as its matching value or percent, so a label and its
   * figure always come from the same holder.
   */
  private String highesIncreaseLabel, lowestIncreaseLabel, highestDecreaseLabel, lowestDecreaseLabel,
      highestIncreasePctLabel, lowestIncreasePctLabel, highesDecreasePctLabel, lowestDecreasePctLabel;
  /**
   * For decreases, highest means the most negative difference and lowest means the difference
   * closest to zero.
   */
  private Numeric highestIncreaseValue, lowestIncreaseValue, highestDecreaseValue, lowestDecreaseValue;
  private Double highestIncreaseValuePct, lowestIncreaseValuePct,
      highestDecreaseValuePct, lowestDecreaseValuePct;
  /**
   * The two String fields hold group labels and the two Double fields hold last-period trend
   * percentages. Each label is written together with its percent.
   */
  private String lastYearHighestIncreaseValue, lastYearHighestDecreaseValue;
  private Double finalYearHighestIncreaseLabel, finalYearHighestDecreaseLabel;
  /**
   * Copied from the first holder only, not from the overall range passed to
   * analyzeTrendOverallSummary.
   */
  private Long startYear, endYear;
  /**
   * Shared accumulator that every holder's own LongTrend is fed into. Inside the loop a local
   * variable of the same name shadows it, so writes must go through this.longTrend.
   */
  private LongTrend longTrend = new LongTrend();

  /**
   * Sum of all holders' values per timestamp. It is a TreeMap so the walk in updateOverallStats
   * sees timestamps in ascending order, which the first, second-to-last and last positions and the
   * adjacent-pair changes depend on.
   */
  private Map<Long, Numeric> yearVSTotalValue = new TreeMap<>();
  private Map<Long, Numeric> yearVSAverageValue = new TreeMap<>();

  private Numeric peakValue;
  private Long peakTimeStamp;
  private Numeric dipValue;
  private Long dipTimeStamp;
  private Numeric cumulativeValue;
  private Numeric avgValue;
  private Numeric highestTotalValue, lowestTotalValue;
  private String highestTotalLabel, lowestTotalLabel;

  /**
   * Extremes of change between adjacent timestamps of the summed series, not between groups.
   */
  private Double overallHighestIncreasePercent;
  private Numeric overallHighestIncreaseValue;
  private Double overallHighestDecreasePercent;
  private Numeric overallHighestDecreaseValue;
  
  /**
   * Each array holds two entries: the earlier and the later timestamp of the adjacent pair that
   * produced the matching extreme.
   */
  private Long[] overallHighestIncreasePercentYear;
  private Long[] overallHighesgIncreaseValueYear;
  private Long[] overallHighestDecreasePercentYear;
  private Long[] overallHighesgDecreaseValueYear;
  
  /**
   * Stays null unless the summed series has at least two timestamps and begins and ends exactly at
   * the overall range.
   */
  private Double finalYearChangeInPercent;
  private TrendType overallTrendType;
  private Numeric overallChangeInValue;
  private Double overallChangeInValuePct;

  /**
   * Precondition: trendInsights is non-null. An empty list leaves the columns, extremes and
   * overall statistics null. Complete holders are ranked, but every holder, complete or not, feeds
   * the long trend, aggregate totals and summed series. updateOverallStats runs once after the
   * loop, because it needs the fully summed series.
   */
  public void analyzeTrendOverallSummary(List<DateInsightHolder> trendInsights, Long overallStartTimeStamp,
      Long overallEndTimeStamp) {

    // How many holders contributed a value at each timestamp. updateOverallStats divides each
    // summed value by this count.
    Map<Long, Integer> timeStampVSDataPoints = new HashMap<>();
    for (int i = 0; i < trendInsights.size(); i++) {
      DateInsightHolder dateInsightHolder = trendInsights.get(i);
      // Column metadata and start and end timestamps come from the first holder; later holders'
      // columns are never read.
      if (i == 0) {
        dataColumn = dateInsightHolder.getPrimaryMeaCol();
        dateColumn = dateInsightHolder.getPrimaryDimCol();
        groupByColumn = dateInsightHolder.getSecondaryDimCol();
        this.startYear = dateInsightHolder.getStartTimeStamp();
        this.endYear = dateInsightHolder.getEndTimeStamp();
      }
      String groupByValue = dateInsightHolder.getPrimaryDimVal();
      Numeric startValue = dateInsightHolder.getStartValue();
      Long startTimeStamp = dateInsightHolder.getStartTimeStamp();
      Numeric endValue = dateInsightHolder.getEndValue();
      Long endTimeStamp = dateInsightHolder.getEndTimeStamp();
      Double lastTimeStampTrend = dateInsightHolder.getLastYearTrend();
      LongTrend longTrend = dateInsightHolder.getLongTrend();
      Map<Long, Numeric> localTimeStampValue = dateInsightHolder.getValue();
      Numeric aggValue = dateInsightHolder.getOverallValue();
      GenericArithmeticHelper genericArithmetic = new GenericArithmeticHelper<>();
      // The sign of this end-minus-start difference picks up, down or flat. For example, start 80
      // and end 100 gives 20, an up-trend.
      Numeric diffValue = genericArithmetic.subtract(endValue, startValue);
      Double changeInPercent = (Double) genericArithmetic.changeInPercent(startValue, endValue);
      // Hands the holder's longest up-run and down-run details to the shared accumulator for every
      // holder, including incomplete ones.
      this.longTrend.updateLongUpTrend(longTrend.getLongestUpTrendTimeStamp(), longTrend.getLongestUpTrendGroupByValue(),
          longTrend.getLatestValueInUpTrend(), longTrend.getSuddenFallAfterLongUpTrendTimeStamp(), longTrend.getSuddenFallAfterLongUpTrendValue());
      this.longTrend.updateLongDownTrend(longTrend.getLongestDownTrendTimeStamp(), longTrend.getLongestDownTrendGroupByValue(),
          longTrend.getLatestValueInDownTrend(), longTrend.getSuddenRiseAfterLongDownTrendTimeStamp(), longTrend.getSuddenFallAfterLongDownTrendValue());

      int sign = genericArithmetic.signum(diffValue);
      // Incomplete holders are recorded and excluded from classification and last-period ranking.
      // They still count toward aggregate totals and the summed series below.
      Boolean isIncompleteData = updateIncompleteGroupByValues(groupByValue, startTimeStamp, endTimeStamp,
          overallStartTimeStamp, overallEndTimeStamp);
      if (!isIncompleteData) {
        if (sign > 0) {
          updateUpTrendData(groupByValue, diffValue, changeInPercent);
        } else if (sign < 0) {
          updateDownTrendData(groupByValue, diffValue, changeInPercent);
        } else {
          neutralGroupByValues.add(groupByValue);
        }
        // A zero last-period trend is treated as upward. The value is unboxed here, so it must be
        // non-null for every complete holder.
        if (lastTimeStampTrend >= 0) {
          updateLastTimeStampUpTrend(groupByValue, lastTimeStampTrend);
        } else if (lastTimeStampTrend < 0) {
          updateLastTimeStampDownTrend(groupByValue, lastTimeStampTrend);
        }
      }
      updateAggValue(groupByValue, aggValue);

      updateTimeStampValue(localTimeStampValue, timeStampVSDataPoints);
    }
    updateOverallStats(timeStampVSDataPoints, overallStartTimeStamp, overallEndTimeStamp);
  }

  /**
   * Tracks the groups with the largest and smallest aggregate totals. Highest uses >=, so on a tie
   * the later holder wins; lowest uses <, so the earlier one stays. For example, A=50 then B=50
   * gives highest B and lowest A.
   */
  private void updateAggValue(String groupByValue, Numeric tempTotValue) {
    GenericArithmeticHelper genericArithmetic = new GenericArithmeticHelper<>();
    if (highestTotalValue == null || (genericArithmetic.compareTo(tempTotValue, highestTotalValue) >= 0)) {
      highestTotalValue = tempTotValue;
      highestTotalLabel = groupByValue;
    }

    if (lowestTotalValue == null || (genericArithmetic.compareTo(tempTotValue, lowestTotalValue) < 0)) {
      lowestTotalValue = tempTotValue;
      lowestTotalLabel = groupByValue;
    }
  }

  /**
   * Single ascending pass over the summed series. Each non-null entry updates the adjacent-pair
   * extremes, running sum, peak, dip and per-timestamp average, and records the first,
   * second-to-last and last positions. Those positions then drive the final-year change and
   * overall trend.
   */
  private void updateOverallStats(Map<Long, Integer> yearVSDataPoints, Long timeSeriesStartYear,
      Long timeSeriesEndYear) {
    GenericArithmeticHelper genericArithmeticHelper = new GenericArithmeticHelper<>();
    Iterator iterator = yearVSTotalValue.entrySet().iterator();

    // timeStampCount only advances on non-null values, so the position checks against this size
    // line up only when every summed value is non-null.
    int totalYears = yearVSTotalValue.size();

    Numeric lastBeforeFinalYearValue = null;
    Numeric finalYearValue = null;

    Long localStartYear = null, localEndYear = null;
    Numeric localStartValue = null;
    int timeStampCount = 0;
    Numeric tempAvgValue;
    Numeric aggAvgValue = null;
    Long previousYear = null;
    Numeric previousValue = null;

    while (iterator.hasNext()) {
      Map.Entry<Long, Numeric> entry = (Map.Entry<Long, Numeric>) iterator.next();
      Long year = entry.getKey();
      Numeric value = entry.getValue();

      if (value != null) {
        /*For overall highest stats*/
        if (previousYear != null && year != null) {
          updateOverallChangeValue(previousValue, previousYear, value, year);
          updateOverallChangeValueInPercent(previousValue, previousYear, value, year);
        }

        timeStampCount++;
        if (timeStampCount == 1) {
          localStartYear = year;
          localStartValue = value;
        }
        // With a single timestamp, totalYears-1 is 0, which the count never equals after
        // incrementing. lastBeforeFinalYearValue then stays null and the final-year block is
        // skipped.
        if (timeStampCount == (totalYears - 1)) {
          lastBeforeFinalYearValue = value;
        }
        if (timeStampCount == totalYears) {
          finalYearValue = value;
          localEndYear = year;
        }

        // updateTimeStampValue inserts a count for every key it adds to the summed map, so this
        // lookup finds an entry when both maps were filled by the same call.
        int dataPoints = yearVSDataPoints.get(year);

        if (cumulativeValue == null) {
          cumulativeValue = value;
        } else {
          cumulativeValue = genericArithmeticHelper.add(cumulativeValue, value);
        }

        // Strict comparisons keep the earliest timestamp when the peak or dip value repeats.
        if (peakValue == null) {
          peakValue = value;
          peakTimeStamp = year;
        } else if (genericArithmeticHelper.compareTo(value, peakValue) > 0) {
          peakValue = value;
          peakTimeStamp = year;
        }

        if (dipValue == null) {
          dipValue = value;
          dipTimeStamp = year;
        } else if (genericArithmeticHelper.compareTo(value, dipValue) < 0) {
          dipValue = value;
          dipTimeStamp = year;
        }

        // Average across contributing holders at this timestamp. Summing these and dividing by the
        // timestamp count gives a mean of averages. For example, 2020 total 30 from 3 holders
        // gives 10, and 2021 total 40 from 2 holders gives 20. That makes avgValue 15, while
        // cumulativeValue is 70.
        tempAvgValue = genericArithmeticHelper.divide(value, dataPoints);

        if (aggAvgValue == null) {
          aggAvgValue = tempAvgValue;
        } else {
          aggAvgValue = genericArithmeticHelper.add(aggAvgValue, tempAvgValue);
        }
      }
      previousYear = year;
      previousValue = value;
    }
    if (cumulativeValue != null && timeStampCount > 0) {
      avgValue = genericArithmeticHelper.divide(aggAvgValue, timeStampCount);
    }

    // Runs only when the summed series starts and ends exactly at the overall range and has at
    // least two timestamps.
    if (lastBeforeFinalYearValue != null && finalYearValue != null &&
        Objects.equals(timeSeriesStartYear, localStartYear) && Objects.equals(timeSeriesEndYear, localEndYear)) {
      finalYearChangeInPercent = (Double) genericArithmeticHelper.changeInPercent(lastBeforeFinalYearValue,finalYearValue);

      if (localStartValue != null) {
        overallChangeInValue = genericArithmeticHelper.subtract(finalYearValue, localStartValue);
        overallChangeInValuePct = (Double) genericArithmeticHelper.changeInPercent(localStartValue, finalYearValue);
        // Exactly zero percent gives FLAT; a null percent leaves the trend null.
        if(overallChangeInValuePct!=null){
          if(overallChangeInValuePct > 0){
            overallTrendType = TrendType.UPTREND;
          }else if(overallChangeInValuePct < 0){
            overallTrendType = TrendType.DOWNTREND;
          }else{
            overallTrendType = TrendType.FLAT;
          }
        }
      }
    }
  }
  
  /**
   * Difference between adjacent summed timestamps. Increase uses >=, so the latest pair wins ties;
   * decrease uses <, so the earliest pair wins. For example, totals 100, 130, 110 give +30 for the
   * first pair and -20 for the second. If every step rises, the decrease extreme holds the
   * smallest positive step.
   */
  private void updateOverallChangeValue(Numeric previousValue, Long previousLabel, Numeric currentValue, Long currentLabel) {
    GenericArithmeticHelper genericArithmeticHelper = new GenericArithmeticHelper<>();
    if (previousValue == null || currentValue == null) {
      return;
    }
    Numeric tempChangeInValue = genericArithmeticHelper.subtract(currentValue, previousValue);
    if (overallHighestIncreaseValue == null || (genericArithmeticHelper.compareTo(tempChangeInValue, overallHighestIncreaseValue) >= 0)) {
      overallHighestIncreaseValue = tempChangeInValue;
      overallHighesgIncreaseValueYear = new Long[2];
      overallHighesgIncreaseValueYear[0] = previousLabel;
      overallHighesgIncreaseValueYear[1] = currentLabel;
    }
    if (overallHighestDecreaseValue == null || (genericArithmeticHelper.compareTo(tempChangeInValue, overallHighestDecreaseValue) < 0)) {
      overallHighestDecreaseValue = tempChangeInValue;
      overallHighesgDecreaseValueYear = new Long[2];
      overallHighesgDecreaseValueYear[0] = previousLabel;
      overallHighesgDecreaseValueYear[1] = currentLabel;
    }
  }
   
  /**
   * Same pairing and tie rules as the value version, but on percent change. The helper's result is
   * unboxed in both comparisons, so it must be non-null for each adjacent pair.
   */
  private void updateOverallChangeValueInPercent(Numeric previousValue, Long previousLabel, Numeric currentValue, Long currentLabel) {
    GenericArithmeticHelper genericArithmeticHelper = new GenericArithmeticHelper<>();
    if (previousValue == null || currentValue == null) {
      return;
    }    
    Double tempChangeInValuePercent = (Double) genericArithmeticHelper.changeInPercent(previousValue, currentValue);
    if (overallHighestIncreasePercent == null || (tempChangeInValuePercent >= overallHighestIncreasePercent)) {
      overallHighestIncreasePercent = tempChangeInValuePercent;
      overallHighestIncreasePercentYear = new Long[2];
      overallHighestIncreasePercentYear[0] = previousLabel;
      overallHighestIncreasePercentYear[1] = currentLabel;
    }
    if (overallHighestDecreasePercent == null || (tempChangeInValuePercent < overallHighestDecreasePercent)) {
      overallHighestDecreasePercent = tempChangeInValuePercent;
      overallHighestDecreasePercentYear = new Long[2];
      overallHighestDecreasePercentYear[0] = previousLabel;
      overallHighestDecreasePercentYear[1] = currentLabel;
    }
  }
  
  /**
   * Adds one holder's timestamp values into the shared sum and counts its contribution. A null map
   * is skipped entirely, so that holder adds nothing and is not counted.
   */
  private void updateTimeStampValue(Map<Long, Numeric> localTimeStampValue, Map<Long, Integer> timeStampVSDataPoints) {
    GenericArithmeticHelper genericArithmeticHelper = new GenericArithmeticHelper<>();
    if (localTimeStampValue != null) {
      Iterator iterator = localTimeStampValue.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<Long, Numeric> entry = (Map.Entry<Long, Numeric>) iterator.next();
        Long timeStamp = entry.getKey();
        Numeric value = entry.getValue();
        if (yearVSTotalValue.containsKey(timeStamp)) {
          Numeric existingValue = yearVSTotalValue.get(timeStamp);
          yearVSTotalValue.put(timeStamp, genericArithmeticHelper
              .add(value,existingValue));
        } else {
          yearVSTotalValue.put(timeStamp, value);
        }
        if (timeStampVSDataPoints.containsKey(timeStamp)) {
          int tempValue=timeStampVSDataPoints.get(timeStamp);
          timeStampVSDataPoints.put(timeStamp, tempValue +1);
        } else {
          timeStampVSDataPoints.put(timeStamp, 1);
        }
      }
    }
  }

  /**
   * Returns FALSE, treating the holder as complete, when any of the four timestamps is null or
   * when both ends match the overall range. Otherwise it records the label and returns TRUE.
   */
  private Boolean updateIncompleteGroupByValues(String groupByValues, Long startTimeStamp, Long endTimeStamp,
      Long overallStartTimeStamp, Long overallEndTimeStamp) {
    if (startTimeStamp == null || endTimeStamp == null || overallStartTimeStamp == null || overallEndTimeStamp == null) {
      return Boolean.FALSE;
    }
    if (startTimeStamp.equals(overallStartTimeStamp) && endTimeStamp.equals(overallEndTimeStamp)) {
      return Boolean.FALSE;
    }
    incompleteGroupByValues.add(groupByValues);
    return Boolean.TRUE;
  }

  /**
   * Returns null when the map, the timestamp or the entry is absent.
   */
  private Numeric getValue(TrendInsight1 trendInsight, Long timeStamp) {
    Map<Long, Numeric> timeStampVSValue = trendInsight.getValue();
    if (timeStampVSValue != null && timeStamp != null && timeStampVSValue.containsKey(timeStamp)) {
      return timeStampVSValue.get(timeStamp);
    }
    return null;
  }

  /**
   * Uses >=, so among equal trends the later group wins.
   */
  private void updateLastTimeStampUpTrend(String groupByValue, Double lastTimeStampTrend) {
    if (finalYearHighestIncreaseLabel == null || Double.compare(lastTimeStampTrend, finalYearHighestIncreaseLabel) >= 0) {
      finalYearHighestIncreaseLabel = lastTimeStampTrend;
      lastYearHighestIncreaseValue = groupByValue;
    }
  }

  /**
   * Keeps the most negative trend; uses <, so among equal trends the earliest group stays.
   */
  private void updateLastTimeStampDownTrend(String groupByValue, Double lastTimeStampTrend) {
    if (finalYearHighestDecreaseLabel == null || Double.compare(lastTimeStampTrend, finalYearHighestDecreaseLabel) < 0) {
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
   * Returns the internal list itself, so changes by the caller alter this summary.
   */
  public List<String> getUpTrendValues() {
    return upTrendGroupByValues;
  }

  public List<String> getDownTrendValues() {
    return downTrendGroupByValues;
  }

  public List<String> getFlatTrendValues() {
    return neutralGroupByValues;
  }

  /**
   * Only complete holders with a positive difference can set this.
   */
  public String getHighestIncreaseGroupByValueBasedOnData () {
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
    return this.dataColumn;
  }

  public InsightColumn2 getDateColumn() {
    return this.dateColumn;
  }

  public InsightColumn2 getGroupByColumn() {
    return this.groupByColumn;
  }


  /**
   * Records an up-trend group and updates four extremes. Strict comparisons keep the earliest
   * group on ties. For example, A +50 (25%) and B +20 (40%) make A highest and B lowest by value,
   * but B highest and A lowest by percent.
   */
  private void updateUpTrendData(String groupByValue, Numeric upTrendValue, Double changeInPercent) {
    GenericArithmeticHelper genericArithmetic = new GenericArithmeticHelper<>();
    upTrendGroupByValues.add(groupByValue);

    if (highestIncreaseValue == null || (genericArithmetic.compareTo(upTrendValue, highestIncreaseValue) > 0)) {
      highestIncreaseValue = upTrendValue;
      highesIncreaseLabel = groupByValue;
    }

    if (lowestIncreaseValue == null || (genericArithmetic.compareTo(upTrendValue, lowestIncreaseValue) < 0)) {
      lowestIncreaseValue = upTrendValue;
      lowestIncreaseLabel = groupByValue;
    }

    if (highestIncreaseValuePct == null || (Double.compare(changeInPercent, highestIncreaseValuePct) > 0)) {
      highestIncreaseValuePct = changeInPercent;
      highestIncreasePctLabel = groupByValue;
    }

    if (lowestIncreaseValuePct == null || Double.compare(changeInPercent, lowestIncreaseValuePct) < 0) {
      lowestIncreaseValuePct = changeInPercent;
      lowestIncreasePctLabel = groupByValue;
    }
  }

  /**
   * upTrendValue here is the negative difference. Highest decrease keeps the smallest value and
   * lowest decrease keeps the largest. For example, -40 and -10 give highest -40 and lowest -10,
   * with the same rule applied to percentages.
   */
  private void updateDownTrendData(String groupByValue, Numeric upTrendValue, Double changeInPercent) {
    GenericArithmeticHelper genericArithmetic = new GenericArithmeticHelper<>();
    downTrendGroupByValues.add(groupByValue);

    if (highestDecreaseValue == null || (genericArithmetic.compareTo(upTrendValue, highestDecreaseValue) < 0)) {
      highestDecreaseValue = upTrendValue;
      highestDecreaseLabel = groupByValue;
    }

    if (lowestDecreaseValue == null || (genericArithmetic.compareTo(upTrendValue, lowestDecreaseValue) > 0)) {
      lowestDecreaseValue = upTrendValue;
      lowestDecreaseLabel = groupByValue;
    }

    if (highestDecreaseValuePct == null || Double.compare(changeInPercent, highestDecreaseValuePct) < 0) {
      highestDecreaseValuePct = changeInPercent;
      highesDecreasePctLabel = groupByValue;
    }

    if (lowestDecreaseValuePct == null || Double.compare(changeInPercent, lowestDecreaseValuePct) > 0) {
      lowestDecreaseValuePct = changeInPercent;
      lowestDecreasePctLabel = groupByValue;
    }
  }

  /**
   * The first holder's start timestamp, not the overall start.
   */
  public Long getStartTimeStamp() {
    return this.startYear;
  }

  public Long getEndTimeStamp() {
    return this.endYear;
  }

  /**
   * Returns the shared accumulator object, not a copy.
   */
  public LongTrend getLongTrend() {
    return this.longTrend;
  }

  /**
   * Builds a new array on each call, in first-seen order.
   */
  public String[] getIncompleteGroupByValues() {
    return incompleteGroupByValues.toArray(new String[incompleteGroupByValues.size()]);
  }
  
  /**
   * Peak and dip refer to the summed series across all groups.
   */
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

  /**
   * Mean of per-timestamp averages; null when no non-null timestamp was seen.
   */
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

  /**
   * Percent change from the second-to-last to the last summed timestamp.
   */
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
   * Returns the stored array, so changes by the caller alter it. It is null until at least one
   * adjacent pair of non-null values was compared.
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
  
  /**
   * Pair of timestamps for the smallest adjacent-pair difference in the summed series.
   */
  public Long[] getStartEndTimeOfOverallHighesgDecreaseValue() {
    return this.overallHighesgDecreaseValueYear;
  }

}

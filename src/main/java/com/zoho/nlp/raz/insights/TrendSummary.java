/*
 * Accumulates trend statistics across many group-by values, with one call to analyzeTrendSummary
 * per value. Each call takes a DateInsight holding that value's start and end points, its
 * per-timestamp series, its last-period trend and its long-trend data. The call classifies the
 * value as up, down or flat from end minus start, unless its time range differs from the overall
 * range, in which case the value is only recorded as incomplete. It then folds the value's total
 * into the highest/lowest totals and merges its series into shared per-timestamp totals and
 * counts. Finally it rebuilds peak, dip, cumulative, average and period-over-period extremes from
 * those totals, so the getters reflect every call made so far.
 */
package com.zoho.nlp.raz.insights;

import com.zoho.nlp.genericnumber.GenericArithmeticHelper;
import com.zoho.nlp.genericnumber.Numeric;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

public class TrendSummary {

    private InsightColumn2 dateColumn;
    private InsightColumn2 dataColumn;
    private InsightColumn2 groupByColumn;

    /**
     * Each complete group-by value lands in exactly one of these three lists, chosen by the sign
     * of its end-minus-start change; passing the same key twice adds it twice.
     */
    private List<String> upTrendGroupByValues = new ArrayList<>();
    private List<String> downTrendGroupByValues = new ArrayList<>();
    private List<String> neutralGroupByValues = new ArrayList<>();
    /**
     * Insertion-ordered set, so a repeated group-by value is stored once and
     * getIncompleteGroupByValues reports values in first-seen order.
     */
    private Set<String> incompleteGroupByValues = new LinkedHashSet<>();

    /**
     * Each label holds the group-by value that produced the matching extreme in the Numeric and
     * Double fields below; a label and its value are always assigned together.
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
     * Holds group-by values, while the two finalYear fields below hold the last-period trend
     * numbers those values reached.
     */
    private String lastYearHighestIncreaseValue;
    private String lastYearHighestDecreaseValue;

    private Double finalYearHighestIncreaseLabel;
    private Double finalYearHighestDecreaseLabel;

    private Long startYear;
    private Long endYear;

    /**
     * Merged from each call's DateInsight LongTrend; the summary keeps its own instance rather
     * than the caller's.
     */
    private LongTrend longTrend = new LongTrend();

    /**
     * TreeMap keeps timestamps ascending, which updateOverallStats relies on for consecutive-pair
     * changes and for spotting the first, second-to-last and last entries.
     */
    private Map<Long, Numeric> yearVSTotalValue = new TreeMap<>();
    private Map<Long, Numeric> yearVSAverageValue = new TreeMap<>();
    /**
     * Only looked up by key, so no ordering is needed; every key here is also a key of
     * yearVSTotalValue because updateTimeStampValue writes both.
     */
    private Map<Long, Integer> yearVSDataPointCount = new HashMap<>();

    private Numeric peakValue;
    private Long peakTimeStamp;
    private Numeric dipValue;
    private Long dipTimeStamp;
    private Numeric cumulativeValue;
    private Numeric avgValue;

    // Highest / lowest total value

    private Numeric highestTotalValue;
    private Numeric lowestTotalValue;
    private String highestTotalLabel;
    private String lowestTotalLabel;

    /**
     * Extremes of change between consecutive accumulated timestamps; each Long[] holds the
     * {earlier, later} timestamp pair of its change.
     */
    private Double overallHighestIncreasePercent;
    private Numeric overallHighestIncreaseValue;
    private Double overallHighestDecreasePercent;
    private Numeric overallHighestDecreaseValue;
    private Long[] overallHighestIncreasePercentYear;
    private Long[] overallHighesgIncreaseValueYear;
    private Long[] overallHighestDecreasePercentYear;
    private Long[] overallHighesgDecreaseValueYear;

    /**
     * This field and the three overall fields below are set only when the accumulated range
     * matches the overall range, and are not cleared between calls.
     */
    private Double finalYearChangeInPercent;

    private TrendType overallTrendType;
    private Numeric overallChangeInValue;
    private Double overallChangeInValuePct;

    /**
     * Adds one group-by value's insight to the summary. It returns without changing anything
     * unless dimensionCol has a non-null, non-DATE type and secondaryDimCol is of type DATE.
     */
    public void analyzeTrendSummary(DateInsight dateInsight, InsightColumn2 measureCol,
            InsightColumn2 dimensionCol, InsightColumn2 secondaryDimCol, String primaryDimKey,
            Long overallStartTimeStamp, Long overallEndTimeStamp){

        ColumnType columnType = dimensionCol.getColumnType();
        ColumnType secondaryDimColType = secondaryDimCol.getColumnType();
        // A null type on either column also stops the call, before any field of the summary is
        // touched.
        if(columnType == null || secondaryDimColType == null || (secondaryDimColType != ColumnType.DATE) || (columnType == ColumnType.DATE)) {
            return;
        }

        // Counts, per timestamp, how many group-by values reported a value across all calls; it
        // is kept on the summary so each call adds its own contributions.
        Map<Long, Integer> timeStampVSDataPoints = this.yearVSDataPointCount;

        String groupByValue = primaryDimKey;
        Numeric startValue = dateInsight.getStartValue();
        Long startTimeStamp = dateInsight.getStartTime();
        Numeric endValue = dateInsight.getEndValue();
        Long endTimeStamp = dateInsight.getEndTime();
        Double lastTimeStampTrend = dateInsight.getLastYearTrend();
        LongTrend longTrend = dateInsight.getLongTrend();
        Map<Long, Numeric> localTimeStampValue = dateInsight.getTimeVSVal();

        Numeric aggValue = dateInsight.getOverallValue();

        GenericArithmeticHelper genericArithmetic = new GenericArithmeticHelper();
        // For example, start 100 and end 130 give diffValue 30, so sign is positive and the value
        // goes to updateUpTrendData; start 130 and end 100 give -30 and the down path.
        Numeric diffValue = genericArithmetic.subtract(endValue, startValue);
        Double changeInPercent = genericArithmetic.changeInPercent(startValue, endValue);

        // Copied before the completeness check, so incomplete group-by values still feed the
        // long-trend data.
        this.longTrend.updateLongUpTrend(longTrend.getLongestUpTrendTimeStamp(), longTrend.getLongestUpTrendGroupByValue(),
                longTrend.getLatestValueInUpTrend(), longTrend.getSuddenFallAfterLongUpTrendTimeStamp(),
                longTrend.getSuddenFallAfterLongUpTrendValue());
        this.longTrend.updateLongDownTrend(longTrend.getLongestDownTrendTimeStamp(), longTrend.getLongestDownTrendGroupByValue(),
                longTrend.getLatestValueInDownTrend(), longTrend.getSuddenRiseAfterLongDownTrendTimeStamp(),
                longTrend.getSuddenFallAfterLongDownTrendValue());

        int sign = genericArithmetic.signum(diffValue);

        Boolean isIncompleteData = updateIncompleteGroupByValues(groupByValue, startTimeStamp, endTimeStamp,
                overallStartTimeStamp, overallEndTimeStamp);

        if (!isIncompleteData){
            if (sign > 0) {
                updateUpTrendData(groupByValue, diffValue, changeInPercent);
            } else if (sign < 0) {
                updateDownTrendData(groupByValue, diffValue, changeInPercent);
            } else {
                neutralGroupByValues.add(groupByValue);
            }

            // Zero goes to the increase branch. A NaN trend fails both comparisons, so it reaches
            // neither method.
            if (lastTimeStampTrend >= 0) {
                updateLastTimeStampUpTrend(groupByValue, lastTimeStampTrend);
            } else if (lastTimeStampTrend < 0) {
                updateLastTimeStampDownTrend(groupByValue, lastTimeStampTrend);
            }
        }

        // Totals are compared for every group-by value, incomplete ones included.
        updateAggValue(groupByValue, aggValue);
        // Must run before updateOverallStats, which reads the totals and counts merged here.
        updateTimeStampValue(localTimeStampValue, timeStampVSDataPoints);
        // Recomputes the overall stats over the whole accumulated yearVSTotalValue, using the
        // counts accumulated across calls.
        updateOverallStats(timeStampVSDataPoints, overallStartTimeStamp, overallEndTimeStamp);

    }

    /**
     * Ties go differently: with >=, a later value equal to the current highest takes the label,
     * while with <, an equal lowest keeps the earlier label. Totals A=50 then B=50 give highest B
     * and lowest A.
     */
    private void updateAggValue(String groupByValue, Numeric tempTotValue){

        GenericArithmeticHelper genericArithmetic = new GenericArithmeticHelper();

        if(this.highestTotalValue == null || genericArithmetic.compareTo(tempTotValue, this.highestTotalValue) >= 0){
            this.highestTotalValue = tempTotValue;
            this.highestTotalLabel = groupByValue;
        }

        if(this.lowestTotalValue == null || genericArithmetic.compareTo(tempTotValue, this.lowestTotalValue) < 0){
            this.lowestTotalValue = tempTotValue;
            this.lowestTotalLabel = groupByValue;
        }

    }

    /**
     * Walks the accumulated totals in ascending timestamp order. For example, totals {2019:100,
     * 2020:150, 2021:120} with counts {2:3:3} give cumulative 370, peak 150 at 2020 and dip 100 at
     * 2019. The largest consecutive increase is +50 over 2019→2020 and the largest decrease is -30
     * over 2020→2021. avgValue comes from dividing each total by its count and averaging those
     * three results.
     */
    private void updateOverallStats(Map<Long, Integer> yearVSDataPoints, Long timeSeriesStartYear, Long timeSeriesEndYear){

        GenericArithmeticHelper genericArithmeticHelper = new GenericArithmeticHelper();

        Iterator it = this.yearVSTotalValue.entrySet().iterator();
        // totalYears counts every entry, including null totals, but timeStampCount counts only
        // non-null ones; if any total is null, the count never reaches totalYears, and
        // finalYearValue stays null.
        int totalYears = this.yearVSTotalValue.size();

        // These stats are rebuilt from the accumulated totals on every call.
        this.cumulativeValue = null;
        this.peakValue = null;
        this.dipValue = null;
        this.overallHighestIncreaseValue = null;
        this.overallHighestDecreaseValue = null;
        this.overallHighestIncreasePercent = null;
        this.overallHighestDecreasePercent = null;

        Numeric lastBeforeFinalYearValue = null;
        Numeric finalYearValue = null;

        Long localStartYear = null;
        Long localEndYear = null;
        Numeric localStartValue = null;

        int timeStampCount = 0;
        Numeric aggAvgValue = null;
        Long previousYear = null;
        Numeric previousValue = null;



        while(it.hasNext()){

            Map.Entry<Long, Numeric> entry = (Map.Entry)it.next();
            Long year = entry.getKey();
            Numeric value = entry.getValue();

            if (value != null) {

                // Change is measured only between adjacent entries, so the first entry only seeds
                // previousYear and previousValue.
                if (previousYear != null && year != null){
                    updateOverallChangeValue(previousValue, previousYear, value, year);
                    updateOverallChangeValueInPercent(previousValue, previousYear, value, year);
                }

                ++timeStampCount;
                if (timeStampCount == 1) {
                    localStartYear = year;
                    localStartValue = value;
                }
                // With a single timestamp this never matches, because timeStampCount is never 0,
                // so at least two timestamps are needed before the end-to-end stats below can be
                // set.
                if (timeStampCount == totalYears - 1) {
                    lastBeforeFinalYearValue = value;
                }
                if (timeStampCount == totalYears){
                    finalYearValue = value;
                    localEndYear = year;
                }
                // Every accumulated timestamp has a count, since totals and counts are updated
                // together.
                int dataPoints = yearVSDataPoints.get(year);

                // cumulativeValue, peak and dip were cleared above, so they reflect only the
                // current accumulated totals.
                if(this.cumulativeValue == null){
                    this.cumulativeValue = value;
                } else {
                    this.cumulativeValue = genericArithmeticHelper.add(this.cumulativeValue, value);
                }

                if(this.peakValue == null){
                    this.peakValue = value;
                    this.peakTimeStamp = year;
                } else if (genericArithmeticHelper.compareTo(value, this.peakValue) > 0){
                    this.peakValue = value;
                    this.peakTimeStamp = year;
                }

                if(this.dipValue == null){
                    this.dipValue = value;
                    this.dipTimeStamp = year;
                } else if (genericArithmeticHelper.compareTo(value, this.dipValue) < 0){
                    this.dipValue = value;
                    this.dipTimeStamp = year;
                }

                // Mean per contributing group-by value at this timestamp, e.g. a total of 150 from
                // 3 values.
                Numeric tempAvgValue = genericArithmeticHelper.divide(value, dataPoints);

                if(aggAvgValue == null){
                    aggAvgValue = tempAvgValue;
                } else {
                    aggAvgValue = genericArithmeticHelper.add(aggAvgValue, tempAvgValue);
                }

            }

            // Updated even for a null total, so the change across a null gap is skipped, because
            // both update methods require a non-null previousValue.
            previousYear = year;
            previousValue = value;

        }

        // Average of per-timestamp means, not cumulative divided by all data points; with counts
        // that vary between timestamps the two differ.
        if(this.cumulativeValue != null && timeStampCount > 0){
            this.avgValue = genericArithmeticHelper.divide(aggAvgValue, timeStampCount);
        }

        // End-to-end change is only computed when the accumulated first and last timestamps equal
        // the overall range passed in. Otherwise the earlier results stay.
        if (lastBeforeFinalYearValue != null && finalYearValue != null &&
                Objects.equals(timeSeriesStartYear, localStartYear) && Objects.equals(timeSeriesEndYear, localEndYear)) {

            this.finalYearChangeInPercent = genericArithmeticHelper.changeInPercent(lastBeforeFinalYearValue, finalYearValue);
            if (localStartValue != null) {
                this.overallChangeInValue = genericArithmeticHelper.subtract(finalYearValue, localStartValue);
                this.overallChangeInValuePct = genericArithmeticHelper.changeInPercent(localStartValue, finalYearValue);

                // A null percent leaves overallTrendType at whatever an earlier call set.
                if (this.overallChangeInValuePct != null) {
                    if (this.overallChangeInValuePct > 0) {
                        this.overallTrendType = TrendType.UPTREND;
                    } else if (this.overallChangeInValuePct < 0) {
                        this.overallTrendType = TrendType.DOWNTREND;
                    } else {
                        this.overallTrendType = TrendType.FLAT;
                    }
                }
            }
        }

    }

    /**
     * With only one consecutive pair, its change is both the highest increase and the highest
     * decrease; a single -30 sets both fields to -30. Ties favour the later pair for increase and
     * keep the earlier pair for decrease.
     */
    private void updateOverallChangeValue(Numeric previousValue, Long previousLabel, Numeric currentValue, Long currentLabel){

        GenericArithmeticHelper genericArithmeticHelper = new GenericArithmeticHelper();

        if(previousValue != null && currentValue != null){

            Numeric tempChangeInValue = genericArithmeticHelper.subtract(currentValue, previousValue);

            if(this.overallHighestIncreaseValue == null ||
                    genericArithmeticHelper.compareTo(tempChangeInValue, this.overallHighestIncreaseValue) >= 0){

                this.overallHighestIncreaseValue = tempChangeInValue;
                this.overallHighesgIncreaseValueYear = new Long[]{previousLabel, currentLabel};

            }

            if(this.overallHighestDecreaseValue == null ||
                    genericArithmeticHelper.compareTo(tempChangeInValue, this.overallHighestDecreaseValue) < 0){

                this.overallHighestDecreaseValue = tempChangeInValue;
                this.overallHighesgDecreaseValueYear = new Long[]{previousLabel, currentLabel};

            }

        }

    }

    /**
     * Same scheme as updateOverallChangeValue, applied to percent change from previousValue to
     * currentValue.
     */
    private void updateOverallChangeValueInPercent(Numeric previousValue, Long previousLabel, Numeric currentValue, Long currentLabel){

        GenericArithmeticHelper genericArithmeticHelper = new GenericArithmeticHelper();

        if(previousValue != null && currentValue != null){

            Double tempChangeInValuePercent = genericArithmeticHelper.changeInPercent(previousValue, currentValue);

            if(this.overallHighestIncreasePercent == null || tempChangeInValuePercent >= this.overallHighestIncreasePercent){

                this.overallHighestIncreasePercent = tempChangeInValuePercent;
                this.overallHighestIncreasePercentYear = new Long[]{previousLabel, currentLabel};

            }

            if(this.overallHighestDecreasePercent == null || tempChangeInValuePercent < this.overallHighestDecreasePercent){

                this.overallHighestDecreasePercent = tempChangeInValuePercent;
                this.overallHighestDecreasePercentYear = new Long[]{previousLabel, currentLabel};

            }

        }

    }

    /**
     * Sums each series into yearVSTotalValue and adds one to the count for every timestamp
     * present, even one with a null value. Calls {2020:10} then {2020:5, 2021:7} give totals
     * {2020:15, 2021:7} and counts {2020:2, 2021:1}.
     */
    private void updateTimeStampValue(Map<Long, Numeric> localTimeStampValue, Map<Long, Integer> timeStampVSDataPoints){

        GenericArithmeticHelper genericArithmeticHelper = new GenericArithmeticHelper();

        if (localTimeStampValue != null) {
            Iterator it = localTimeStampValue.entrySet().iterator();

            while (it.hasNext()) {

                Map.Entry<Long, Numeric> entry = (Map.Entry<Long, Numeric>) it.next();

                Long timeStamp = entry.getKey();
                Numeric value = entry.getValue();

                if (this.yearVSTotalValue.containsKey(timeStamp)) {
                    Numeric existingValue = this.yearVSTotalValue.get(timeStamp);
                    this.yearVSTotalValue.put(timeStamp, genericArithmeticHelper.add(value, existingValue));
                } else {
                    this.yearVSTotalValue.put(timeStamp, value);
                }

                if (timeStampVSDataPoints.containsKey(timeStamp)) {
                    int tempValue = timeStampVSDataPoints.get(timeStamp);
                    timeStampVSDataPoints.put(timeStamp, tempValue + 1);
                } else {
                    timeStampVSDataPoints.put(timeStamp, 1);
                }


            }
        }
    }

    /**
     * Returns TRUE, and records the value, only when all four timestamps are present and the
     * value's range differs from the overall range. Any null timestamp counts as complete data.
     */
    private Boolean updateIncompleteGroupByValues(String groupByValues, Long startTimeStamp,
            Long endTimeStamp, Long overallStartTimeStamp, Long overallEndTimeStamp) {

        if(startTimeStamp == null || endTimeStamp == null || overallStartTimeStamp == null || overallEndTimeStamp == null){
            return Boolean.FALSE;
        }

        if(!(startTimeStamp.equals(overallStartTimeStamp) && endTimeStamp.equals(overallEndTimeStamp))) {
            incompleteGroupByValues.add(groupByValues);
            return Boolean.TRUE;
        }

        return Boolean.FALSE;

    }

    /**
     * Returns null when the insight has no map, the timestamp is null or the key is absent.
     */
    private Numeric getValue(TrendInsight1 trendInsight, Long timeStamp) {
        Map<Long, Numeric> timeStampVSValue = trendInsight.getValue();
        if (timeStampVSValue != null && timeStamp != null && timeStampVSValue.containsKey(timeStamp)) {
            return timeStampVSValue.get(timeStamp);
        }
        return null;
    }

    /**
     * With >=, a later group-by value equal to the current maximum takes the label.
     */
    private void updateLastTimeStampUpTrend(String groupByValue, Double lastTimeStampTrend) {
        if (this.finalYearHighestIncreaseLabel == null || Double.compare(lastTimeStampTrend, this.finalYearHighestIncreaseLabel) >= 0) {
            this.finalYearHighestIncreaseLabel = lastTimeStampTrend;
            this.lastYearHighestIncreaseValue = groupByValue;
        }
    }

    /**
     * Uses strict <, so an earlier group-by value keeps the label on ties.
     */
    private void updateLastTimeStampDownTrend(String groupByValue, Double lastTimeStampTrend) {
        if (this.finalYearHighestDecreaseLabel == null || Double.compare(lastTimeStampTrend, this.finalYearHighestDecreaseLabel) < 0) {
            this.finalYearHighestDecreaseLabel = lastTimeStampTrend;
            this.lastYearHighestDecreaseValue = groupByValue;
        }
    }

    public String getLastTimeStampHighestIncreaseGroupByValue() {
        return this.lastYearHighestIncreaseValue;
    }

    public String getLastTimeStampHighestDecreaseGroupByValue() {
        return this.lastYearHighestDecreaseValue;
    }

    /**
     * Returns the trend number itself; the matching group-by value comes from
     * getLastTimeStampHighestIncreaseGroupByValue.
     */
    public Double getLastTimeStampHighestIncreaseValuePercent() {
        return this.finalYearHighestIncreaseLabel;
    }

    public Double getLastTimeStampHighestDecreaseValuePercent() {
        return this.finalYearHighestDecreaseLabel;
    }

    /**
     * Returns the live list, so changes made by the caller alter the summary; the same holds for
     * the next two getters.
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
        return this.highesIncreaseLabel;
    }

    public String getLowestIncreaseGroupByValueBasedOnData() {
        return this.lowestIncreaseLabel;
    }

    public String getHighestDecreaseGroupByValueBasedOnData() {
        return this.highestDecreaseLabel;
    }

    public String getLowestDecreaseGroupByValueBasedOnData() {
        return this.lowestDecreaseLabel;
    }

    public String getHighestIncreaseGroupByValueBasedOnDataPercent() {
        return this.highestIncreasePctLabel;
    }

    public String getLowestIncreaseGroupByValueBasedOnDataPercent() {
        return this.lowestIncreasePctLabel;
    }

    public String getHighestDecreaseGroupByValueBasedOnDataPercent() {
        return this.highesDecreasePctLabel;
    }

    public String getLowestDecreaseGroupByValueBasedOnDataPercent() {
        return this.lowestDecreasePctLabel;
    }

    public Numeric getHighestIncreaseValue() {
        return this.highestIncreaseValue;
    }

    public Numeric getLowestIncreaseValue() {
        return this.lowestIncreaseValue;
    }

    public Numeric getHighestDecreaseValue() {
        return this.highestDecreaseValue;
    }

    public Numeric getLowestDecreaseValue() {
        return this.lowestDecreaseValue;
    }

    public Double getHighestIncreaseValuePercent() {
        return this.highestIncreaseValuePct;
    }

    public Double getLowestIncreaseValuePercent() {
        return this.lowestIncreaseValuePct;
    }

    public Double getHighestDecreaseValuePercent() {
        return this.highestDecreaseValuePct;
    }

    public Double getLowestDecreaseValuePercent() {
        return this.lowestDecreaseValuePct;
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
     * Tracks extremes among positive changes. Diffs A=+30 and B=+10 make A the highest and B the
     * lowest increase; strict comparisons keep the earlier value on ties.
     */
    private void updateUpTrendData(String groupByValue, Numeric upTrendValue, Double changeInPercent) {

        GenericArithmeticHelper genericArithmetic = new GenericArithmeticHelper();

        this.upTrendGroupByValues.add(groupByValue);

        if (this.highestIncreaseValue == null || genericArithmetic.compareTo(upTrendValue, this.highestIncreaseValue) > 0) {
            this.highestIncreaseValue = upTrendValue;
            this.highesIncreaseLabel = groupByValue;
        }

        if (this.lowestIncreaseValue == null || genericArithmetic.compareTo(upTrendValue, this.lowestIncreaseValue) < 0) {
            this.lowestIncreaseValue = upTrendValue;
            this.lowestIncreaseLabel = groupByValue;
        }

        if (this.highestIncreaseValuePct == null || Double.compare(changeInPercent, this.highestIncreaseValuePct) > 0) {
            this.highestIncreaseValuePct = changeInPercent;
            this.highestIncreasePctLabel = groupByValue;
        }

        if (this.lowestIncreaseValuePct == null || Double.compare(changeInPercent, this.lowestIncreaseValuePct) < 0) {
            this.lowestIncreaseValuePct = changeInPercent;
            this.lowestIncreasePctLabel = groupByValue;
        }

    }

    /**
     * The diff here is negative, so the highest decrease is the most negative one and the lowest
     * decrease is the one nearest zero. Diffs C=-40 and D=-5 give highest C (-40) and lowest D
     * (-5).
     */
    private void updateDownTrendData(String groupByValue, Numeric upTrendValue, Double changeInPercent) {

        GenericArithmeticHelper genericArithmetic = new GenericArithmeticHelper();

        this.downTrendGroupByValues.add(groupByValue);

        if (this.highestDecreaseValue == null || genericArithmetic.compareTo(upTrendValue, this.highestDecreaseValue) < 0) {
            this.highestDecreaseValue = upTrendValue;
            this.highestDecreaseLabel = groupByValue;
        }

        if (this.lowestDecreaseValue == null || genericArithmetic.compareTo(upTrendValue, this.lowestDecreaseValue) > 0) {
            this.lowestDecreaseValue = upTrendValue;
            this.lowestDecreaseLabel = groupByValue;
        }

        if (this.highestDecreaseValuePct == null || Double.compare(changeInPercent, this.highestDecreaseValuePct) < 0) {
            this.highestDecreaseValuePct = changeInPercent;
            this.highesDecreasePctLabel = groupByValue;
        }

        if (this.lowestDecreaseValuePct == null || Double.compare(changeInPercent, this.lowestDecreaseValuePct) > 0) {
            this.lowestDecreaseValuePct = changeInPercent;
            this.lowestDecreasePctLabel = groupByValue;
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
     * Builds a new array on each call, in first-seen order.
     */
    public String[] getIncompleteGroupByValues() {
        return this.incompleteGroupByValues.toArray(new String[this.incompleteGroupByValues.size()]);
    }

    public Numeric getPeakValue(){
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

    public Numeric getCumulativeValue(){
        return this.cumulativeValue;
    }

    public Numeric getAvgValue(){
        return this.avgValue;
    }

    public Numeric getHighestTotalValue() { return this.highestTotalValue; }

    public String getGroupByValueOfHighestTotalValue() { return this.highestTotalLabel; }

    public Numeric getLowestTotalValue() { return this.lowestTotalValue; }

    public String getGroupByValueOfLowestTotalValue() { return this.lowestTotalLabel; }

    public Double getFinalYearChangeInPercent() { return this.finalYearChangeInPercent; }

    /**
     * Null until some call's accumulated range matches the overall range with a non-null percent
     * change.
     */
    public TrendType getOverallTrendType(){
        return this.overallTrendType;
    }

    public Numeric getOverallChangeInValueBetweenStartAndEnd() {
        return this.overallChangeInValue;
    }

    public Double getOverallChangeInPctVBetweenStartAndEnd(){
        return this.overallChangeInValuePct;
    }

    public Double getOverallHighestIncreasePercent(){
        return this.overallHighestIncreasePercent;
    }

    /**
     * Two-element array of {earlier, later} timestamps, or null before any consecutive pair has
     * been compared.
     */
    public Long[] getStartEndTimeOfOverallHighestIncreasePercent(){
        return this.overallHighestIncreasePercentYear;
    }

    public Numeric getOverallHighestIncreaseValue(){
        return this.overallHighestIncreaseValue;
    }

    public Long[] getStartEndTimeOfOverallHighestIncreaseValue(){
        return this.overallHighesgIncreaseValueYear;
    }

    public Double getOverallHighestDecreasePercent(){
        return this.overallHighestDecreasePercent;
    }

    public Long[] getStartEndTimeOfOverallHighestDecreasePercent(){
        return this.overallHighestDecreasePercentYear;
    }

    public Numeric getOverallHighestDecreaseValue(){
        return this.overallHighestDecreaseValue;
    }

    public Long[] getStartEndTimeOfOverallHighesgDecreaseValue(){
        return this.overallHighesgDecreaseValueYear;
    }

}

/*
 * Collects measure values keyed by long timestamps and, on first request, derives time-series
 * insights from them: start and end points, peak and dip, running total, overall direction, the
 * change between the last two points, and the alternating up and down runs with the largest rise
 * and fall. updateKeyVal fills a sorted map. Every getter calls analyze, which walks that map once
 * in ascending key order and caches all results behind analyzeDone. Each closed run is recorded in
 * the run maps, in yearVSTrend, in LongTrend and in the biggest-run checks. Separately,
 * updatePeakVal and updateDipVal track the extreme values as they arrive, along with every key
 * that ties them.
 */
package com.zoho.nlp.raz.insights;

import com.zoho.nlp.genericnumber.GenericArithmeticHelper;
import com.zoho.nlp.genericnumber.Numeric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DateInsight extends Insight
{
    private Set<Long> allYears;
    /**
     * Every key whose value ties the current peak, kept in arrival order by updatePeakVal; a
     * larger value clears and restarts it.
     */
    private Set<Long> peakValYears ;
    private Set<Long> dipValYears ;
    /**
     * A TreeMap, so keySet iteration in analyze runs from the smallest to the largest timestamp; a
     * repeated key replaces its earlier value.
     */
    private Map<Long,Numeric> yearVSValue;
    private ArrayList<Long> biggestUpTrend ;
    private ArrayList<Long> biggestDownTrend ;
    private Numeric biggestUpTrendValue ;
    private Numeric biggestDownTrendValue ;
    /**
     * Each closed upward run, as its list of timestamps, mapped to the sum analyze accumulated for
     * it; consecutive runs share their turning-point timestamp, whose value is counted only in the
     * earlier run.
     */
    private Map<List<Long>,Numeric> upwardTrendVSValue ;
    private Map<List<Long>,Numeric> downwardTrendsVSValue ;
    /**
     * Timestamp to the run containing it; a turning point belongs to two runs and ends up mapped
     * to the later one, because updateTrend overwrites the entry.
     */
    private Map<Long,List<Long>> yearVSTrend;
    private LongTrend longTrend;
    private Long peakTimeStamp;
    private Long dipTimeStamp;
    private Long startTimeStamp;
    private Long endTimeStamp;
    private Numeric startValue;
    private Numeric endValue;
    private TrendType overallTrendType;
    private Double lastYearTrend = null;
    private Numeric overallVal;
    /**
     * Makes analyze run once; nothing resets it, so every updateKeyVal call must come before the
     * first getter, or later points are absent from the cached results.
     */
    private Boolean analyzeDone ;
    private String primaryDimVal;

    private static final Logger LOGGER = Logger.getLogger( DateInsightHolder.class.getName() );

    public DateInsight() {
        this.yearVSValue=new TreeMap<>() ;
        this.analyzeDone=false;
        this.upwardTrendVSValue =new LinkedHashMap<>();
        this.downwardTrendsVSValue =new LinkedHashMap<>();
        this.longTrend=new LongTrend();
        this.biggestUpTrend=new ArrayList<>();
        this.biggestDownTrend=new ArrayList<>();
        this.longTrend=new LongTrend();
        this.peakValYears = new LinkedHashSet<>();
        this.dipValYears = new LinkedHashSet<>();
        this.yearVSTrend=new HashMap<>();

    }

    /**
     * Like every getter here, forces the one-time analyze before reading and returns the field
     * itself.
     */
    public Numeric getOverallValue()
    {
        analyze();
        return this.overallVal;
    }

    @Override
    public Numeric getPeakVal()
    {
        analyze();
        return this.peakVal;
    }

    @Override
    public Numeric getDipVal()
    {
        analyze();
        return this.dipVal;
    }

    public Long getPeakTimeStamp()
    {
        analyze();
        return this.peakTimeStamp;
    }

    public Long getDipTimeStamp()
    {
        analyze();
        return this.dipTimeStamp;
    }

    public Numeric getStartValue()
    {
        analyze();
        return this.startValue;
    }

    public Numeric getEndValue()
    {
        analyze();
        return this.endValue;
    }

    public Long getStartTime()
    {
        analyze();
        return this.startTimeStamp;
    }

    public Long getEndTime()
    {
        analyze();
        return this.endTimeStamp;
    }

    public TrendType getOverallTrend()
    {
        analyze();
        return this.overallTrendType;
    }

    public List<Long> getBiggestUpTrend()
    {
        analyze();
        return this.biggestUpTrend;
    }

    public Numeric getBiggestUpTrendVal()
    {
        analyze();
        return this.biggestUpTrendValue;
    }

    public List<Long> getBiggestDownTrend()
    {
        analyze();
        return this.biggestDownTrend;
    }

    public Numeric getBiggestDownTrendVal()
    {
        analyze();
        return this.biggestDownTrendValue;
    }

    public Double getLastYearTrend()
    {
        analyze();
        return this.lastYearTrend;
    }

    /**
     * Returns the backing sorted map itself, so edits through it change the data but not the
     * results already cached by analyze.
     */
    public Map<Long,Numeric> getTimeVSVal()
    {
        analyze();
        return this.yearVSValue;
    }

    public LongTrend getLongTrend()
    {
        analyze();
        return this.longTrend;
    }


    /**
     * Walks points in ascending time and classifies each step against its predecessor: equal or
     * higher continues or starts an up run, lower continues or starts a down run. A direction
     * change closes the current run, which shares its last timestamp with the new one. Example
     * with values 10,12,12,8,9 at keys 1..5: up run [1,2,3] with sum 34, down run [3,4] with sum
     * 8, up run [4,5] with sum 9; biggest rise 2, biggest fall 4, peak 12 at key 3, dip 8 at key
     * 4, total 51, overall DOWNTREND since 10 > 9.
     */
    public void analyze()
    {
        if (Objects.equals(this.analyzeDone, Boolean.FALSE)) {

            Set<Long> years =yearVSValue.keySet();
            Long[] yearArr = years.toArray(new Long[years.size()]);
            GenericArithmeticHelper genericArithmeticHelper=new GenericArithmeticHelper();
            ArrayList<Long> yearList = new ArrayList<>();
            Numeric trendTempValue=null;
            TrendType trendType=null;
            // Computed before the loop from the last two keys; with fewer than two points
            // lastYearTrend stays null.
            updateLastYearTrend(yearArr);
            for (int i = 0; i < yearArr.length; i++) {
                Numeric value = yearVSValue.get(yearArr[i]);
                Long nextTimeStamp = null;
                Numeric nextValue=null;
                // Steps start at the second point; the first point has no predecessor and is
                // handled by the i == 0 branch below, which runs after this block in the same
                // iteration.
                if (i > 0) {
                    Numeric previousValue = yearVSValue.get(yearArr[i - 1]);

                    // The point after the current one, handed to LongTrend if a run closes here;
                    // on the last point both stay null.
                    if (i<yearArr.length-1){
                        nextTimeStamp = yearArr[i+1];
                        nextValue=yearVSValue.get(nextTimeStamp);
                    }

                    /*for upTrend and downTrend*/
                    if (genericArithmeticHelper.compareTo(value,previousValue) >= 0) {
                        // The first step fixes the initial direction; yearList already holds the
                        // first key and trendTempValue its value, so the first run's sum includes
                        // the first point.
                        if (trendType==null){
                            trendType=TrendType.UPTREND;
                            yearList.add(yearArr[i]);
                            trendTempValue=genericArithmeticHelper.add(trendTempValue,value);

                        }else {
                            switch (trendType){
                                case UPTREND:
                                    yearList.add(yearArr[i]);
                                    trendTempValue=genericArithmeticHelper.add(trendTempValue,value);
                                    break;
                                default:
                                    // A copy is stored because yearList is reassigned next; the
                                    // copy becomes the run-map key, the yearVSTrend list and
                                    // possibly the biggest-run field.
                                    ArrayList<Long> tempDownTrend=(ArrayList<Long>)yearList.clone();
                                    downwardTrendsVSValue.put(tempDownTrend,trendTempValue);
                                    // Receives the current value and the following point, that is,
                                    // the first point after the turn and the one after it.
                                    this.longTrend.updateLongDownTrend(tempDownTrend,this.primaryDimVal,value,nextTimeStamp,nextValue);
                                    updateTrend(tempDownTrend);
                                    updateBiggestDownTrend(tempDownTrend);
                                    yearList = new ArrayList<>();
                                    //adding the last Node as first Node of new trend
                                    if(tempDownTrend.size()>=1){
                                        yearList.add(tempDownTrend.get(tempDownTrend.size()-1));
                                    }
                                    yearList.add(yearArr[i]);
                                    // The new run's sum starts from the current value only, so the
                                    // shared turning point is not counted again; in the example
                                    // the down run [3,4] sums to 8, not 20.
                                    trendTempValue=value;
                                    trendType=TrendType.UPTREND;
                                    break;

                            }
                        }
                    } else {
                        /*downTrend and upTrend*/
                        if (trendType==null){
                            trendType=TrendType.DOWNTREND;
                            yearList.add(yearArr[i]);
                            trendTempValue=genericArithmeticHelper.add(trendTempValue,value);


                        }else {
                            switch (trendType){
                                case DOWNTREND:
                                    yearList.add(yearArr[i]);
                                    trendTempValue=genericArithmeticHelper.add(trendTempValue,value);
                                    break;
                                default:
                                    // Mirror of the switch above: closes the up run and seeds a
                                    // down run with its last key plus the current key.
                                    ArrayList<Long> tempUpTrend=(ArrayList<Long>)yearList.clone();
                                    this.upwardTrendVSValue.put(tempUpTrend,trendTempValue);
                                    this.longTrend.updateLongUpTrend(tempUpTrend,this.primaryDimVal,value,nextTimeStamp,nextValue);
                                    updateTrend(tempUpTrend);
                                    updateBiggestUpTrend(tempUpTrend);
                                    yearList = new ArrayList<>();
                                    //adding the last Node as first Node of new trend
                                    if(tempUpTrend.size()>=1){
                                        yearList.add(tempUpTrend.get(tempUpTrend.size()-1));
                                    }
                                    yearList.add(yearArr[i]);
                                    trendTempValue=value;
                                    trendType=TrendType.DOWNTREND;
                                    break;

                            }
                        }
                    }

                    //Add current value to overallValue
                    if (value != null) {

                        if (this.overallVal == null) {
                            this.overallVal = genericArithmeticHelper.subtract(value,value);
                        }
                        this.overallVal = genericArithmeticHelper.add(this.overallVal,value);
                    }
                }
                // The first point seeds peak, dip, start and the first run. The totalling branch
                // above only runs for i > 0, so the first value is added to overallVal here, on
                // top of a zero of its type.
                if (i == 0) {
                    this.peakVal = value;
                    this.dipVal = value;
                    this.dipTimeStamp = yearArr[i];
                    this.peakTimeStamp = yearArr[i];
                    this.startValue = value;
                    this.startTimeStamp = yearArr[i];
                    yearList.add(yearArr[i]);
                    trendTempValue=value;
                    if (this.overallVal == null) {
                        this.overallVal = genericArithmeticHelper.subtract(value,value);
                    }
                    if (value != null) {
                        this.overallVal = genericArithmeticHelper.add(this.overallVal,value);
                    }
                } else if (i == yearArr.length - 1) {
                    this.endValue = value;
                    this.endTimeStamp = yearArr[i];
                }if (this.peakVal==null||genericArithmeticHelper.compareTo(value,this.peakVal)>=0){
                    this.peakVal=value;
                    this.peakTimeStamp=yearArr[i];
                }
                if (this.dipVal==null||genericArithmeticHelper.compareTo(value,this.dipVal)<0){
                    this.dipVal=value;
                    this.dipTimeStamp= yearArr[i];
                }
            }

            // Closes the last open run, which the loop cannot close because no direction change
            // follows it; LongTrend gets that run's final value and no next point. An empty or
            // one-point map leaves trendType null and records no run.
            if(trendType!=null){
                if(trendType==TrendType.UPTREND){
                    ArrayList<Long> upTrendTimeStamp=(ArrayList<Long>)yearList.clone();
                    this.upwardTrendVSValue.put(upTrendTimeStamp,trendTempValue);
                    if(upTrendTimeStamp.size()>0){
                        Numeric tempValue = yearVSValue.get(upTrendTimeStamp.get(upTrendTimeStamp.size()-1));
                        this.longTrend.updateLongUpTrend(upTrendTimeStamp,this.primaryDimVal,tempValue,null,null);
                    }
                    updateTrend(upTrendTimeStamp);
                    updateBiggestUpTrend(upTrendTimeStamp);
                }
                else{
                    ArrayList<Long> downTrendTimeStamp=(ArrayList<Long>)yearList.clone();
                    this.downwardTrendsVSValue.put(downTrendTimeStamp,trendTempValue);
                    if(downTrendTimeStamp.size()>0){
                        Numeric tempValue = yearVSValue.get(downTrendTimeStamp.get(downTrendTimeStamp.size()-1));
                        this.longTrend.updateLongDownTrend(downTrendTimeStamp,this.primaryDimVal,tempValue,null,null);
                    }
                    updateTrend(downTrendTimeStamp);
                    updateBiggestDownTrend(downTrendTimeStamp);
                }
            }

            // Direction compares only the first and last values, not the path between; in the
            // example 10 then 9 gives DOWNTREND even though a rise came first.
            if (this.startValue != null && this.endValue != null) {
                int diff = genericArithmeticHelper.compareTo(this.startValue,this.endValue);
                if (diff > 0) {
                    this.overallTrendType = TrendType.DOWNTREND;
                } else if (diff < 0) {
                    this.overallTrendType = TrendType.UPTREND;
                } else {
                    this.overallTrendType = TrendType.FLAT;
                }
            } else {
                this.overallTrendType = TrendType.UNKNOWN;
            }
            this.analyzeDone = Boolean.TRUE;
        }

    }

    /**
     * Needs at least two keys with non-null values at the last two; the earlier value is passed
     * first to the helper's percent change.
     */
    private void updateLastYearTrend(Long[] yearArr)
    {
        GenericArithmeticHelper genericArithmeticHelper=new GenericArithmeticHelper();
        if(yearArr.length>=2){
            Numeric lastBeforeYear=yearVSValue.get(yearArr[yearArr.length-2]);
            Numeric lastYear=yearVSValue.get(yearArr[yearArr.length-1]);
            if (lastBeforeYear!=null&&lastYear!=null)
                this.lastYearTrend = genericArithmeticHelper.changeInPercent(lastBeforeYear,lastYear);
        }
    }
    /**
     * Maps every timestamp of the run to the same list object, overwriting any earlier run that
     * shared the turning point.
     */
    private void updateTrend(ArrayList<Long> tempTrend) {
        for (Long trendTimeStamp : tempTrend) {
            yearVSTrend.put(trendTimeStamp, tempTrend);
        }
    }

    /**
     * A fall is the run's first value minus its last, so 12 down to 8 gives 4. A tie with the
     * current largest also replaces it, so the latest of equal falls wins. Runs passed in always
     * hold at least their starting key.
     */
    private void updateBiggestDownTrend(ArrayList<Long> downTrend) {
        GenericArithmeticHelper genericArithmeticHelper=new GenericArithmeticHelper();
        Numeric startVal = yearVSValue.get(downTrend.get(0));
        Numeric endVal = yearVSValue.get(downTrend.get(downTrend.size() - 1));
        Numeric trendValue = genericArithmeticHelper.subtract(startVal,endVal);
        if (biggestDownTrendValue == null||genericArithmeticHelper.compareTo(trendValue,biggestDownTrendValue)==0||
                genericArithmeticHelper.compareTo(trendValue,biggestDownTrendValue)>0) {
            biggestDownTrendValue = trendValue;
            biggestDownTrend = downTrend;
        }
    }

    /**
     * A rise is the last value minus the first, so 10 up to 12 gives 2; ties again favour the
     * later run.
     */
    private void updateBiggestUpTrend(ArrayList<Long> upTrend) {
        GenericArithmeticHelper genericArithmeticHelper=new GenericArithmeticHelper();
        Numeric startVal = yearVSValue.get(upTrend.get(0));
        Numeric endVal = yearVSValue.get(upTrend.get(upTrend.size() - 1));
        Numeric trendValue = genericArithmeticHelper.subtract(endVal,startVal);
        if (biggestUpTrendValue == null||genericArithmeticHelper.compareTo(trendValue,biggestUpTrendValue)==0||genericArithmeticHelper.compareTo(trendValue,biggestUpTrendValue)>0) {
            biggestUpTrendValue = trendValue ;
            biggestUpTrend = upTrend;
        }
    }

    /**
     * Reads the fields directly without calling analyze, so before analysis it shows only what the
     * update calls set; the initially empty run lists still print as []. The trim drops the
     * leading space and the trailing newline.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder("");
        if (this.overallTrendType != null) {
            stringBuilder.append(" TrendType:").append(this.overallTrendType);
        }
        if (this.overallVal != null) {
            stringBuilder.append(" OverallValue:" + this.overallVal.toString());
        }
        if (this.biggestUpTrend != null) {
            stringBuilder.append(" BiggestUpTrend:" + this.biggestUpTrend.toString());
        }
        if (this.biggestUpTrendValue != null) {
            stringBuilder.append(" BiggestUpTrendValue:" + this.biggestUpTrendValue.toString());
        }
        if (this.biggestDownTrend != null) {
            stringBuilder.append(" BiggestDownTrend:" + this.biggestDownTrend.toString());
        }
        if (this.biggestDownTrendValue != null) {
            stringBuilder.append(" biggestDownTrendValue:" + this.biggestDownTrendValue.toString());
        }
        if (this.peakTimeStamp != null) {
            stringBuilder.append(" PeakTimeStamp:" + this.peakTimeStamp.toString());
        }
        if (this.peakVal != null) {
            stringBuilder.append(" Peak:" + this.peakVal.toString());
        }
        if (this.dipTimeStamp != null) {
            stringBuilder.append(" DipTimeStamp:" + this.dipTimeStamp.toString());
        }
        if (this.dipVal != null) {
            stringBuilder.append(" Dip:" + this.dipVal.toString());
        }

        if (this.startTimeStamp != null) {
            stringBuilder.append(" StartTimeStamp:" + this.startTimeStamp.toString());
        }
        if (this.startValue != null) {
            stringBuilder.append(" StartValue:" + this.startValue.toString());
        }
        if (this.endTimeStamp != null) {
            stringBuilder.append(" EndTimeStamp:" + this.endTimeStamp.toString());
        }
        if (this.endValue != null) {
            stringBuilder.append(" EndValue:" + this.endValue.toString());
        }
        stringBuilder.append("\n");
        return stringBuilder.toString().trim();
    }
    /**
     * A key that does not parse as a long is logged and dropped; a repeated key overwrites its
     * earlier value in the sorted map.
     */
    @Override
    public void updateKeyVal(String dimKey, Numeric meaVal)
    {
        try {
            Long timeInMs = Long.parseLong(dimKey);
            this.yearVSValue.put(timeInMs,meaVal);
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception occured while converting the datevalue to long in insightDateSubGrp module",e);
        }
    }

    /**
     * Feeds one point to both extreme trackers; neither touches yearVSValue, and analyze later
     * resets peakVal and dipVal from the map.
     */
    @Override
    public void udpatePeakDipVal(String dimKey, Numeric meaVal)
    {
        updatePeakVal(dimKey,meaVal);
        updateDipVal(dimKey,meaVal);
    }

    /**
     * Keeps the largest value seen and every key sharing it, in arrival order; a greater value
     * restarts the set, a smaller one is ignored, and an unparsable key skips the point. compareTo
     * is called on meaVal, so meaVal must be non-null once a peak exists.
     */
    public void updatePeakVal(String dimKey,Numeric meaVal){
        Long dimKeyLong = getLongVal(dimKey);
        if(dimKeyLong != null) {
            if(this.peakVal == null) {
                this.peakValYears = new LinkedHashSet();
                this.peakValYears.add(dimKeyLong);
                this.peakVal =meaVal;
            }else{
                int compVal = meaVal.compareTo(this.peakVal);
                if(compVal == 0){
                    this.peakValYears.add(dimKeyLong);
                }else{
                    if(compVal > 0){
                        this.peakValYears = new LinkedHashSet();
                        this.peakValYears.add(dimKeyLong);
                        this.peakVal =meaVal;
                    }
                }
            }
        }
    }

    /**
     * Same as updatePeakVal with the comparison reversed: only a strictly smaller value restarts
     * the set, and an equal one adds its key.
     */
    public void updateDipVal(String dimKey,Numeric meaVal){
        Long dimKeyLong = getLongVal(dimKey);
        if(dimKeyLong != null) {
            if(this.dipVal == null) {
                this.dipValYears = new LinkedHashSet();
                this.dipValYears.add(dimKeyLong);
                this.dipVal =meaVal;
            }else{
                int compVal = meaVal.compareTo(this.dipVal);
                if(compVal == 0){
                    this.dipValYears.add(dimKeyLong);
                }else{
                    if(compVal < 0){
                        this.dipValYears = new LinkedHashSet();
                        this.dipValYears.add(dimKeyLong);
                        this.dipVal =meaVal;
                    }
                }
            }
        }
    }

    /**
     * A null key and a non-numeric key both yield null; only the parse failure is logged.
     */
    private Long  getLongVal(String key){
        if (key != null){
            try{
                return Long.parseLong(key);
            }catch (Exception e ){
                LOGGER.log(Level.SEVERE, "Exception occured while converting string to long " , e );
                return null;
            }
        }
        return null;
    }
}

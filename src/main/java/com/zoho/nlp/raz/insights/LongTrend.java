/*
 * Keeps, across many groups, the longest rising run and the longest falling run of timestamps,
 * together with the value ending each run and the value that follows it. Each call to
 * updateLongUpTrend or updateLongDownTrend offers one group's run. The run is kept only if it
 * reaches the minimum length, is followed by a large enough percent change (or by no value at
 * all), and is at least as long as the run already held. On equal length, the later group
 * therefore replaces the earlier one. The getters then read the stored run's group value,
 * timestamps, closing value, following value and change.
 */
package com.zoho.nlp.raz.insights;

import com.zoho.nlp.genericnumber.GenericArithmeticHelper;
import com.zoho.nlp.genericnumber.Numeric;

import java.util.ArrayList;

public class LongTrend {

    /**
     * Holds a cloned copy of the accepted up run's timestamps. It stays empty until a run is
     * accepted.
     */
    private ArrayList<Long> longestUpTrendTimeStamp;
    private ArrayList<Long> longestDownTrendTimeStamp;
    /**
     * Holds the percent change from the last value of the accepted up run to the value after it.
     * It is null when that run had no next value.
     */
    private Double suddenFallAfterLongUpTrend;
    private Double suddenRiseAfterLongDownTrend;
    private Long suddenFallAfterLongUpTrendTimeStamp;
    private Long suddenRiseAfterLongDownTrendTimeStamp;
    private Numeric latestValueInUpTrend = null;
    private Numeric latestValueInDownTrend = null;
    private Numeric suddenFallAfterLongUpTrendValue = null;
    /**
     * Despite the word Fall in its name, updateLongDownTrend sets this to the value that directly
     * follows the accepted down run.
     */
    private Numeric suddenFallAfterLongDownTrendValue = null;
    private String longestUpTrendGroupByValue;
    private String longestDownTrendGroupByValue;
    
    
    /**
     * Everything except the two empty lists starts as null, so the getters return null until a run
     * is accepted.
     */
    public LongTrend() {
        this.longestUpTrendTimeStamp = new ArrayList<>();
        this.longestDownTrendTimeStamp = new ArrayList<>();
        this.longestUpTrendGroupByValue = null;
        this.longestDownTrendGroupByValue = null;
        this.suddenFallAfterLongUpTrend = null;
        this.suddenRiseAfterLongDownTrend = null;
        this.suddenFallAfterLongUpTrendTimeStamp = null;
        this.suddenRiseAfterLongDownTrendTimeStamp = null;
        this.latestValueInUpTrend = null;
    }
    
    
    //Let's see whether it is more than the one that we have found out from the previous groups
    
    public void updateLongUpTrend(ArrayList<Long> longestUpTrend, String groupByValue, Numeric latestValue, 
            Long nextTimeStamp, Numeric nextValue) {
        
        GenericArithmeticHelper genericArithmeticHelper = new GenericArithmeticHelper<>();
        // The run length is compared with THRESHOLD_MINIMUM_NUMBER_CHANGE_IN_PERCENT taken as an
        // int. A null run or a shorter run returns without changing any state.
        if(longestUpTrend != null && longestUpTrend.size() >= TrendInsightConstants.THRESHOLD_MINIMUM_NUMBER_CHANGE_IN_PERCENT.intValue()) {
                            
            Double tempFallAfterLongUpTrend = null;
            // If nextValue is null, no percent is computed and the run is treated as ended.
            // Otherwise changeInPercent(latestValue, nextValue) is assigned inline, and its
            // absolute value must reach THRESHOLD_LONG_TREND_SUDDEN_CHANGE_IN_PERCENT as an int.
            // Because the absolute value is used, a change in either direction passes.
            if((nextValue == null) || (Math.abs(tempFallAfterLongUpTrend = genericArithmeticHelper.changeInPercent(latestValue, nextValue)) >= TrendInsightConstants.THRESHOLD_LONG_TREND_SUDDEN_CHANGE_IN_PERCENT.intValue())) { //if there is no next value, we conclude upTrend will end there only.
            
                //if it is a first entry or longestUpTrend is at least as long as the existing most UpTrend
                if((longestUpTrendGroupByValue == null) || (longestUpTrend.size() >= longestUpTrendTimeStamp.size())) {
                    // The first accepted run skips the length check, because the stored group
                    // value is still null. After that, >= lets an equal-length run from a later
                    // group replace the stored one, e.g. stored size 4 against a new size 4 is
                    // replaced.
                    latestValueInUpTrend = latestValue;
                    this.suddenFallAfterLongUpTrendValue = nextValue;
                    this.suddenFallAfterLongUpTrendTimeStamp = nextTimeStamp;
                    this.suddenFallAfterLongUpTrend = tempFallAfterLongUpTrend;
                    this.longestUpTrendGroupByValue = groupByValue;
                    // Cloning keeps later changes to the caller's list from altering the stored
                    // run. The copy is shallow, which is enough since Long elements are immutable.
                    this.longestUpTrendTimeStamp = (ArrayList<Long>) longestUpTrend.clone();
                }
            }
        }
    }
    
    
    //Let's check whether it is more than the one we found out from previous groups 
    public void updateLongDownTrend(ArrayList<Long> longestDownTrend, String groupByValue, Numeric latestValue,
            Long nextTimeStamp, Numeric nextValue) {
        
        GenericArithmeticHelper genericArithmeticHelper = new GenericArithmeticHelper<>();
        // Uses the same minimum-length rule as the up trend, with the same constant.
        if(longestDownTrend != null && longestDownTrend.size() >= TrendInsightConstants.THRESHOLD_MINIMUM_NUMBER_CHANGE_IN_PERCENT.intValue()) {
            
            Double tempFallAfterLongDownTrend = null;
            // The percent is stored as changeInPercent returned it, before Math.abs is applied, so
            // suddenRiseAfterLongDownTrend keeps the sign of the change.
            if((nextValue == null) || (Math.abs(tempFallAfterLongDownTrend  = genericArithmeticHelper.changeInPercent(latestValue, nextValue)) >= 
                    TrendInsightConstants.THRESHOLD_LONG_TREND_SUDDEN_CHANGE_IN_PERCENT.intValue())) { //if there is no next value, we conclude downTrend will end there only.
            
                 // Uses the same first-entry and tie rule as the up trend: an equal-length later
                 // run wins.
                 if((this.longestDownTrendGroupByValue == null) || (longestDownTrend.size() >= longestDownTrendTimeStamp.size())) {                           
                     latestValueInDownTrend = latestValue;
                     this.suddenFallAfterLongDownTrendValue = nextValue;
                     this.suddenRiseAfterLongDownTrendTimeStamp = nextTimeStamp;
                     this.suddenRiseAfterLongDownTrend = tempFallAfterLongDownTrend ; 
                     this.longestDownTrendGroupByValue = groupByValue;
                     this.longestDownTrendTimeStamp = (ArrayList<Long>) longestDownTrend.clone();
                 }
            }
        }
    }
    
    

    
    
    public Long getSuddenFallAfterLongUpTrendTimeStamp() {
        return suddenFallAfterLongUpTrendTimeStamp;
    }
    
    public Long getSuddenRiseAfterLongDownTrendTimeStamp() {
        return suddenRiseAfterLongDownTrendTimeStamp;
    }
    


    /**
     * Returns the internal list, not a copy, so edits made by a caller change this object's stored
     * run.
     */
    public ArrayList<Long> getLongestUpTrendTimeStamp() {
        return this.longestUpTrendTimeStamp;
    }

    public ArrayList<Long> getLongestDownTrendTimeStamp() {
        return this.longestDownTrendTimeStamp;
    }

    public  String getLongestUpTrendGroupByValue() {
        return this.longestUpTrendGroupByValue;
    }
    
    public String getLongestDownTrendGroupByValue() {
        return this.longestDownTrendGroupByValue;
    }

    /**
     * Null when the accepted up run had no following value, or when no up run has been accepted.
     */
    public Double getSuddenFallAfterLongUpTrend() {
        return this.suddenFallAfterLongUpTrend;
    }

    public Double getSuddenRiseAfterLongDownTrend() {
        return this.suddenRiseAfterLongDownTrend;
    }

    public Numeric getLatestValueInUpTrend() {
        return this.latestValueInUpTrend;
    }

    public Numeric getLatestValueInDownTrend() {
        return this.latestValueInDownTrend;
    }

    public Numeric getSuddenFallAfterLongUpTrendValue() {
        return this.suddenFallAfterLongUpTrendValue;
    }

    public Numeric getSuddenFallAfterLongDownTrendValue() {
        return this.suddenFallAfterLongDownTrendValue;
    }
}

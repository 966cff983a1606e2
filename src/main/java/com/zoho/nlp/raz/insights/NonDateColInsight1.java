/*
 * Summarises one measure over the values of a non-date group-by column. The constructor stores the
 * group-to-value map and immediately computes the highest value, the lowest value, the group keys
 * holding each, and the total of all values. All computation happens once in the constructor, so
 * later changes to the passed map are not reflected. The getters only read these results.
 */
package com.zoho.nlp.raz.insights;

import com.zoho.nlp.genericnumber.GenericArithmeticHelper;
import com.zoho.nlp.genericnumber.Numeric;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class NonDateColInsight1 {
    
    private InsightColumn2 groupByColumn;
    private InsightColumn2 dataColumn;
    
    private Numeric overallValue;
    private Numeric peak;
    private List<String> peakValueKeys;
    private Numeric dip;
    private List<String> dipValueKeys;
    private Integer distinctGroupValuesCount;
    private Map<String, Numeric> groupByValueVSData;
    

    
    /**
     * groupByValueVSData is stored and updateInsights computes the peak, dip and overall value
     * from it.
     */
    public NonDateColInsight1(InsightColumn2 groupByColumn, InsightColumn2 dataColumn, Map<String, Numeric> groupByValueVSData) {
       this.groupByColumn = groupByColumn;
       this.dataColumn  = dataColumn;
        
        this.groupByValueVSData = groupByValueVSData;
        peakValueKeys = new ArrayList<>();
        dipValueKeys = new ArrayList<>();
        updateInsights();
    }
    
    /**
     * Walks every entry once. It keeps the largest and smallest values using
     * GenericArithmeticHelper.compareTo and sums all values with add. Example: {A:5, B:9, C:9,
     * D:2} gives peak 9 with keys B and C, in the source map's iteration order. It gives dip 2
     * with key D and overall 25.
     */
    private void updateInsights() {
       
        // This TreeMap groups keys by value, using Numeric's natural ordering rather than
        // GenericArithmeticHelper. Values that compare equal share one key list.
        Map<Numeric, List<String>> sortedTimeStampVSValue = new TreeMap<>();
        GenericArithmeticHelper genericArithmeticHelper = new GenericArithmeticHelper<>();
        
        
        // A null or empty map leaves peak, dip and overallValue null and both key lists empty.
        if(groupByValueVSData != null) {
            Iterator iterator = groupByValueVSData.entrySet().iterator();
            
            while(iterator.hasNext()) {
                Map.Entry<String, Numeric> entry = (Map.Entry<String, Numeric>)iterator.next();
                
                String key = entry.getKey();
                Numeric value = entry.getValue();
                
                if(peak == null) {
                    peak  = value;
                } else if(genericArithmeticHelper.compareTo(value, peak) > 0) {
                    peak = value;
                }
                
                if(dip ==  null) {
                    dip = value;
                } else if(genericArithmeticHelper.compareTo(value, dip)  < 0) {
                    dip = value;
                }
                
                if(overallValue == null) {
                    overallValue = value;
                } else {
                    overallValue = genericArithmeticHelper.add(overallValue, value);
                }
                
                if(sortedTimeStampVSValue.containsKey(value)) {
                    sortedTimeStampVSValue.get(value).add(key);
                } else {
                    List<String> keyList = new ArrayList<>();
                    keyList.add(key);
                    sortedTimeStampVSValue.put(value, keyList);
                }
            }
        }
        
        
        // The list taken here is the one built in the TreeMap, not a copy. It holds every group
        // key whose value compared equal to the peak.
        if(peak != null && sortedTimeStampVSValue.containsKey(peak)) {
            this.peakValueKeys = sortedTimeStampVSValue.get(peak);
        }
        
        if(dip != null && sortedTimeStampVSValue.containsKey(dip)) {
            this.dipValueKeys = sortedTimeStampVSValue.get(dip);
        }     
    }

    
    /**
     * Holds the sum of all values, or null when the map was null or empty.
     */
    public Numeric getOverallValue() {
        return this.overallValue;
    }
    

    public Numeric getPeakValue() {
        return this.peak;
    }
    
    public Numeric getDipValue() {
        return this.dip;
    }
    
    public List<String> getPeakValueKeys() {
        return this.peakValueKeys;
    }
    
    
    public List<String> getDipValueKeys() {
        return this.dipValueKeys;
    }
    
    public Integer getDistinctGroupValuesCount() {
        return this.distinctGroupValuesCount;
    }
}

package com.zoho.nlp.raz.columnvalueprocessor;

import com.zoho.nlp.raz.autosuggestion.suggester.SuggestionValueHolder;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * Holds a column's distinct original values plus two maps from standardized keys to the original
 * values that share them; all fields may stay null depending on the constructor used.
 */
public class StringColumnData extends ColumnData {
    /**
     * set of original string values of particular column. Possbily distinct data of column
     */
    private LinkedHashSet<String> distinctData;
    /**
     * map of std data has key and set of orginal data has values
     */
    private LinkedHashMap<String,LinkedHashSet<String>> stdDataVsOrgData;
    /**
     * map of std data used for has key and set of orginal data has values
     */
    private LinkedHashMap<String,LinkedHashSet<String>> paritalDataVsOrgData;
    /**
     * StringColumnData constructor
     * @param stringOrgValues set of org data
     * @param stdDataVsOrgData standardized data and set of values mapped to the standardized data
     * @param paritalDataVsOrgData standardized data used and set of values mapped to the standardized data
     */
    public StringColumnData(LinkedHashSet<String> stringOrgValues,LinkedHashMap<String,LinkedHashSet<String>> stdDataVsOrgData,LinkedHashMap<String,LinkedHashSet<String>> paritalDataVsOrgData) {
        // The given set is stored as is, not copied, so later changes by the caller show through.
        distinctData = stringOrgValues;
        this.stdDataVsOrgData = stdDataVsOrgData;
        this.paritalDataVsOrgData = paritalDataVsOrgData;
    }
    
    /**
     * StringColumnData constructor
     * @param stringOrgValues set of org data
     */
    public StringColumnData(LinkedHashSet<String> stringOrgValues) {
        // Only distinct data is set; both maps stay null, so callers of the map getters must
        // handle null.
        distinctData = stringOrgValues;
    }
    /**
     * StringColumnData default constructor
     */
    public StringColumnData() {
        
    }
    
    /**
     * set unique data of particular the column
     * @param distinctData the distinctData to set
     */
    public void setDistinctData(LinkedHashSet<String> distinctData) {
        this.distinctData = distinctData;
    }
    
    /**
     * To get unique data of particular the column
     * @return the distinctData
     */
    public LinkedHashSet<String> getDistinctData() {
        return distinctData;
    }
    
    /**
     * To set map of std data  and set of mapped with org data
     * @param stdDataVsOrgData the map of std data as key and set of mapped with org data
     */
    public void setStdVsDistinctData(LinkedHashMap<String,LinkedHashSet<String>> stdDataVsOrgData) {
        this.stdDataVsOrgData = stdDataVsOrgData;
    }
    
    /**
     * To get and set map of std data used for has key and set of orginal data has values
     * @param paritalDataVsOrgData the paritalDataVsOrgData to set
     */
    public void setPartialVsDistinctData(LinkedHashMap<String,LinkedHashSet<String>> paritalDataVsOrgData) {
        this.paritalDataVsOrgData = paritalDataVsOrgData;
    }
    
    /**
     * To get original column values mapped with std data use as key
     * value of this map is member of which complete data used of std data 
     * @return the stdDataVsOrgData
     */
    public LinkedHashMap<String,LinkedHashSet<String>> getStdVsDistinctData() {
        return stdDataVsOrgData;
    }
    
    /**
     * To get original column values mapped with std data use as key
     * value of this map finally choosen matching data using pre proccessed data of std data
     * @return the paritalDataVsOrgData
     */
    public LinkedHashMap<String,LinkedHashSet<String>> getPartialVsDistinctData() {
        return paritalDataVsOrgData;
    }
    
    /**
     * To get string criteria holder object using String column data
     * @return holder object for String column data used in findig string criteria
     */
    public SuggestionValueHolder getStringCriteriaHolder() {
        // Each call builds a new holder from the current distinct data, which is null if none was
        // set.
        return new SuggestionValueHolder(distinctData);
    }
    
}

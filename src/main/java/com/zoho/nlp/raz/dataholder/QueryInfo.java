/*
 * Groups the measures, dimensions and criteria found for one query with its NLPDetails, and
 * compares queries by those three sets. The sets are held by reference as passed, so later changes
 * made through the caller's sets or the getters show up here and change what equals and hashCode
 * return.
 */
package com.zoho.nlp.raz.dataholder;

import com.zoho.nlp.NLPDetails;
import com.zoho.nlp.raz.dataholder.interpreter.CriteriaInfo;
import com.zoho.nlp.raz.dataholder.interpreter.DimensionInfo;
import com.zoho.nlp.raz.dataholder.interpreter.MeasureInfo;

import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryInfo {
    
    private final Set<MeasureInfo> measureInfoSet;
    private final Set<DimensionInfo> dimensionInfoSet;
    private final Set<CriteriaInfo> criterionInfoSet;
    private NLPDetails razDetails;
        
    private static final Logger LOGGER  = Logger.getLogger(QueryInfo.class.getName());
    
    
    /**
     * Sets are neither copied nor checked. A null set makes getQueryInfoLength throw, while equals
     * catches the resulting exception and returns false.
     */
    public QueryInfo(Set<MeasureInfo> measureInfoSet, Set<DimensionInfo> dimensionInfoSet, Set<CriteriaInfo> criteriaInfoList,NLPDetails razDetails) {        
        this.measureInfoSet = measureInfoSet;
        this.dimensionInfoSet = dimensionInfoSet;
        criterionInfoSet = criteriaInfoList;
        this.razDetails = razDetails;
    }

    /**
     * Sums the three set sizes; for example, 2 measures, 1 dimension and 0 criteria give 3.
     * Duplicates are already merged by each set's element equals.
     */
    public Integer getQueryInfoLength() {
        return measureInfoSet.size() + dimensionInfoSet.size() + criterionInfoSet.size();
    }

    public Set<MeasureInfo> getMeasureInfoSet() {
        return measureInfoSet;
    }

    public Set<DimensionInfo> getDimensionInfoSet() {
        return dimensionInfoSet;
    }

    public Set<CriteriaInfo> getCriteriaInfoSet() {
        return criterionInfoSet;
    }
    
    public NLPDetails getRAZDetails(){
        return this.razDetails;
    }
    
    /**
     * Equal when each of this object's sets holds the same items as the matching set of the other,
     * so the check is symmetric.
     */
    public boolean equals(Object targetObj) {
        // Any exception here, such as a NullPointerException from a null set, is logged at SEVERE
        // and the method returns false.
        try {
            if (targetObj != null && targetObj instanceof QueryInfo) {
                QueryInfo targetQueryInfo = (QueryInfo) targetObj;
                Set<MeasureInfo> targetMeasureInfoSet = targetQueryInfo.getMeasureInfoSet();
                Set<DimensionInfo> targetDimensionInfoSet = targetQueryInfo.getDimensionInfoSet();
                Set<CriteriaInfo> targetCriteriaInfoSet = targetQueryInfo.getCriteriaInfoSet();

                // razDetails is not compared, so two queries with the same sets but different
                // details are equal.
                return (measureInfoSet.equals(targetMeasureInfoSet)
                        && dimensionInfoSet.equals(targetDimensionInfoSet) && criterionInfoSet.equals(targetCriteriaInfoSet));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "QueryInfo has exception", e);
        }
        return Boolean.FALSE;
    }

    /**
     * Hashes the full sets, so objects that equals treats as equal hash the same.
     */
    public int hashCode() {
        int hash = 5;
        hash = 23 * hash + Objects.hashCode(this.measureInfoSet);
        hash = 23 * hash + Objects.hashCode(this.dimensionInfoSet);
        hash = 23 * hash + Objects.hashCode(this.criterionInfoSet);
        return hash;
    }
}

/*
 * Describes a numeric range by its start value, end value and range type, with equality and
 * hashing over all three.
 */
package com.zoho.nlp.translation.datastructure.numeric;

import com.zoho.nlp.translation.datastructure.RangeCriteria;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NumericRangeCriteria extends RangeCriteria {
    private NumericIndvCriteria  startValue;
    private NumericIndvCriteria  endValue; 
    /**
     * When NumericCriteria renders it, ABOVE uses only the start value, BELOW only the end value,
     * and BETWEEN or a null type uses both, as in "BETWEEN 1.0 AND 5.0".
     */
    private RangeType  rangeType;
    
    public enum RangeType {
        ABOVE,
        BELOW,
        BETWEEN;
    }
    
    private final static Logger LOGGER = Logger.getLogger(NumericRangeCriteria.class.getName());
    
    public void addStartValue(NumericIndvCriteria startValue) {
        this.startValue = startValue;
    }
    
    public void addEndValue(NumericIndvCriteria endValue) {
        this.endValue = endValue;
    }
    
    public void addRangeType(RangeType rangeType) {
        this.rangeType = rangeType;
    }
    
    public RangeType getRangeType() {
        return rangeType;
    }
    
    public NumericIndvCriteria getStartValue() {
        return startValue;
    }
    
    public NumericIndvCriteria getEndValue() {
        return endValue;
    }
    
    @Override
    public boolean equals(Object testNumericRangeObject) {
        try {
            NumericRangeCriteria numericRangeCriteria = (NumericRangeCriteria) testNumericRangeObject;
            // Start and end values are compared with NumericIndvCriteria.equals, called on the
            // argument's values. If either of those is null, or the argument is not a
            // NumericRangeCriteria, the thrown exception is logged and false is returned.
            if (numericRangeCriteria.getStartValue().equals(this.startValue) && numericRangeCriteria.getEndValue().equals(this.getEndValue())
                    && numericRangeCriteria.getRangeType() == this.rangeType ) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while comparing NumericRangeCriteria objects", e);
        }
        return Boolean.FALSE;
    }
    
    @Override
    public int hashCode() {
        int hash = 7;
        // Objects.hashCode maps null fields to 0, and the value hashes depend only on the numeric
        // values, matching what equals compares.
        hash = 97 * hash + Objects.hashCode(this.startValue);
        hash = 97 * hash + Objects.hashCode(this.endValue);
        hash = 97 * hash + Objects.hashCode(this.rangeType);
        return hash;
    
    }
}

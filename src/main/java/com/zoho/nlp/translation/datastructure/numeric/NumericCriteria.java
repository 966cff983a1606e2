package com.zoho.nlp.translation.datastructure.numeric;

import com.zoho.nlp.translation.datastructure.IndvCriteria;
import com.zoho.nlp.translation.datastructure.StandardCriteria;

/**
 * Numeric criteria made of individual values and ranges.
 */
public class NumericCriteria extends StandardCriteria {
    
    public enum NumericCriteriaType {
        INDIVIDUAL,
        RANGE,
        INDIVIDUAL_AND_RANGE;
        
    }
    
    /**
     * Both arrays start empty rather than null, so the length checks in getNumericCriteriaType
     * never throw unless a caller puts null elements inside them.
     */
    private NumericIndvCriteria [] numericIndvCriteria = new NumericIndvCriteria[0];
    private NumericRangeCriteria [] numericRangeCriteria = new NumericRangeCriteria[0];
    
    /* Variable placeholder for numeric criteria type which could include
     * individual or range criteria using the Enumerator values. */
    
    private NumericCriteriaType numericCriteriaType;
    
    /**
     * Setter for setting the numeric criteria. 
     * @param numericIndvCriteria {@link NumericIndvCriteria} an array of NumericIndvCriteria. 
     */
    public void setNumericIndvCriteria(NumericIndvCriteria[] numericIndvCriteria) {
        // A null argument is ignored, which keeps the array non-null.
        if(numericIndvCriteria != null) {
           this.numericIndvCriteria = numericIndvCriteria;
        }
    }
    
    /**
     * Setter for setting the numeric range criteria.
     * @param numericRangeCriteria {@link NumericRangeCriteria} an array of NumericRangeCriteria.
     */
    public void setNumericRangeCriteria(NumericRangeCriteria[] numericRangeCriteria) {
        if(numericRangeCriteria != null) {
            this.numericRangeCriteria = numericRangeCriteria;
        }
    }
    
    /**
     * Getter for reading the numericIndvCriteria.
     * @return {@link NumericIndvCriteria} an array of NumericIndvCriteria.
     */
    public NumericIndvCriteria [] getNumericIndvCriteria() {
        return numericIndvCriteria;
    }
    
    /**
     * Getter for reading the numericRangeCriteria.
     * @return {@link NumericRangeCriteria} an array of NumericRangeCriteria.
     */
    public NumericRangeCriteria [] getNumericRangeCriteria() {
        return numericRangeCriteria;
    }
    
    /**
     * Setter for setting the numeric criteria mode/type using the enum values
     * for representing the same.
     * @param numericCriteriaType the criteria type; null is ignored.
     */
    
    public void setNumericCriteriaType(NumericCriteriaType numericCriteriaType) {
        if(numericCriteriaType != null) {
            this.numericCriteriaType = numericCriteriaType;
        }
    }
    
    /**
     * Getter for retrieving the criteria type chosen for the 
     * Numeric criteria. If the criteria type has not been set
     * externally, then the values already set with the numericIndvCriteria
     * or with the numericRangeCriteria is used for determining the same.
     * Else if none of the values are set, null will be returned for the same.
     * @return One of the enum values.
     */
    public NumericCriteriaType getNumericCriteriaType() {
        // If the value of the NumericCriteriaType is already set, then use the same
        if(numericCriteriaType != null) {
            return numericCriteriaType;
        }
        // If the value of NumericCriteriaType is not set, then use the already set
        // individual or Range criteria.
        if(this.numericIndvCriteria.length > 0 && this.numericRangeCriteria.length > 0) {
            // The type is worked out from what is present. An explicitly set type always wins,
            // even if it disagrees with the arrays.
            return NumericCriteriaType.INDIVIDUAL_AND_RANGE;
        }
        else if(this.numericIndvCriteria.length > 0) {
            return NumericCriteriaType.INDIVIDUAL;
        }
        else if(this.numericRangeCriteria.length > 0) {
            return NumericCriteriaType.RANGE;
        }
        else {
            // Else return null;
            return null;
        }
    }
    
    @Override
    public String toString() {
        StringBuilder numValue = new StringBuilder();
        if (numericIndvCriteria != null) 
        {
            for(int i=0; i<numericIndvCriteria.length; i++) 
            {
                // A null numValue prints as "null".
                String value = String.valueOf(numericIndvCriteria[i].getNumValue());
                value = getValueWithInterval(value, numericIndvCriteria[i].getInterval());
                numValue.append(value);
            }
        }
        
        if (numericRangeCriteria != null) 
        {
            for(int i=0; i<numericRangeCriteria.length; i++) 
            {
                String startValue =  null;
                String endValue = null;
                if(numericRangeCriteria[i].getStartValue() != null) {
                    // A missing start or end value prints as "null" in the range text.
                    startValue = String.valueOf(numericRangeCriteria[i].getStartValue().getNumValue());
                }
                if(numericRangeCriteria[i].getEndValue() != null) {
                    endValue = String.valueOf(numericRangeCriteria[i].getEndValue().getNumValue());
                }
                String rangeValue = getRangeValue(startValue, endValue, numericRangeCriteria[i].getRangeType());
                rangeValue = getValueWithInterval(rangeValue, numericRangeCriteria[i].getInterval());
                numValue.append(rangeValue);
            }
        }
        // Every piece starts with a space from getValueWithInterval, and substring(1) removes the
        // first one. With no values at all the text is "", and this throws.
        return numValue.toString().substring(1);
    }
    
    private static String getValueWithInterval(String value, IndvCriteria.Interval interval) 
    {
        // Any interval other than OPEN_INTERVAL, null included, is shown with square brackets.
        // Example: 5.0 closed gives " [5.0]".
        if(interval == IndvCriteria.Interval.OPEN_INTERVAL) 
        {
            value = "(" + value + ")";
        }
        else 
        {
            value = "[" + value + "]";
        }
        return " "+value;
    }
    
    private static String getRangeValue(String startValue, String endValue, NumericRangeCriteria.RangeType numericRangeType) 
    {
        String rangeValue;
        
        // A null range type is treated as BETWEEN. Example: "BETWEEN 1.0 AND 9.0".
        if (null == numericRangeType)
        {
            rangeValue = NumericRangeCriteria.RangeType.BETWEEN+" "+startValue+" AND "+endValue;
        }
        else 
        {
            switch(numericRangeType) 
            {
                case ABOVE :
                    rangeValue = NumericRangeCriteria.RangeType.ABOVE+" "+startValue;
                    break;
                case BELOW :
                    // BELOW shows the end value and ABOVE shows the start value; the other bound
                    // is not printed.
                    rangeValue = NumericRangeCriteria.RangeType.BELOW+" "+endValue;
                    break;
                default :
                    rangeValue = NumericRangeCriteria.RangeType.BETWEEN+" "+startValue+" AND "+endValue;
                    break;
            }
        }
        return rangeValue;
    }
    
}

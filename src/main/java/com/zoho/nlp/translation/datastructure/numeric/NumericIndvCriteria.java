/*
 * Holds one numeric value, with equality based on the value, the inherited interval and the
 * relational condition.
 */
package com.zoho.nlp.translation.datastructure.numeric;

import com.zoho.nlp.translation.datastructure.IndvCriteria;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NumericIndvCriteria extends IndvCriteria {
    
    private Double numValue;
    
    private final static Logger LOGGER = Logger.getLogger(NumericIndvCriteria.class.getName());
    
    public void addNumValue(Double numValue) {
        this.numValue = numValue;
    }

    public Double getNumValue() {
        return numValue;
    }
    
    @Override
    public boolean equals(Object testNumericIndvObject) {
        try {
        NumericIndvCriteria numericIndvObject= (NumericIndvCriteria) testNumericIndvObject;
        // A null argument, an argument that is not a NumericIndvCriteria, or an argument whose
        // value is null throws inside the try. The exception is logged at SEVERE and false is
        // returned.
        if (numericIndvObject.getNumValue().equals(this.numValue) && numericIndvObject.getInterval() == this.getInterval() 
                && numericIndvObject.getRelCondition() == this.getRelCondition()) {
            return Boolean.TRUE;
        }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while comparing NumericIndvCriteria objects", e);
        }
        return Boolean.FALSE;
    }
    
    @Override
    public int hashCode() {
       int hash = 7;
       // Only the value feeds the hash, which stays consistent with equals because equal objects
       // must have equal values.
       hash = 67*hash + Objects.hashCode(numValue);
       return hash;
    }
}

/*
 * Holds one string value with its match type and an inclusion flag; equality and hashing use only
 * the value and the type.
 */
package com.zoho.nlp.translation.datastructure.string;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StringIndvCriteria {
    
    private final static Logger LOGGER = Logger.getLogger(StringIndvCriteria.class.getName());
    
    /**
     * Value and type are public as well as exposed through accessors, and StringCriteria reads the
     * type field directly.
     */
    public String stringValue;
    public StringIndvCriteriaType stringIndvCriteriaType;
    
    /**
     * This nullable flag takes no part in equals, hashCode or StringCriteria rendering, so
     * criteria that differ only in it compare equal.
     */
    private Boolean criteriaIncluded;
    
    public enum StringIndvCriteriaType {
        STARTS_WITH,
        ENDS_WITH,
        CONTAINS,
        EQUALS
    }

    public void setStringValue(String stringValue) {
        this.stringValue =  stringValue;
    }
    
    public void setCriteriaIncluded(Boolean criteriaIncluded) {
        this.criteriaIncluded =  criteriaIncluded;
    }
    
    public String getStringValue() {
        return this.stringValue;
    }
    
    public void setStringIndvCriteriaType(StringIndvCriteriaType valueType) {
       this.stringIndvCriteriaType = valueType;
    }
    
    public StringIndvCriteriaType getStringIndvCriteriaType() {
        return this.stringIndvCriteriaType;
    }
    
    public Boolean isCriteriaIncluded() {
        return criteriaIncluded;
    }
    
    
    @Override
    public boolean equals(Object testObject) {
        try {
            StringIndvCriteria testStringIndvCriteria = (StringIndvCriteria) testObject;
            // The type is compared by identity and the value with String.equals, called on the
            // argument's value. A null argument, a different class, or a null value in the
            // argument when the types match throws, and the catch logs it and returns false.
            if (testStringIndvCriteria.getStringIndvCriteriaType() == this.stringIndvCriteriaType && testStringIndvCriteria.getStringValue().equals(this.stringValue)) {
                return true;
            } 
            return false;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while comparing StringIndvCriteria objects", e);
            return false;
        }
    }
    
    @Override
    public int hashCode() {
       int hash = 3;
       hash = 31*hash + Objects.hashCode(stringValue);
       hash = 31*hash + Objects.hashCode(this.stringIndvCriteriaType);
       return hash;
    }
}

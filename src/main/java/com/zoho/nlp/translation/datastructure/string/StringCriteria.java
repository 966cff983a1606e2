/*
 * Renders an array of string criteria as one AND-joined pattern, marking prefix, suffix and
 * substring matches with asterisks.
 */
package com.zoho.nlp.translation.datastructure.string;

import com.zoho.nlp.translation.datastructure.StandardCriteria;

public class StringCriteria extends StandardCriteria {
    
    /**
     * Starts as an empty array, so rendering a fresh instance yields an empty string.
     */
    private StringIndvCriteria [] stringIndvCriteria = new StringIndvCriteria[0];
    
    public void setStringCriteria(StringIndvCriteria[] stringIndvCriteria) {
        // Stores the given array reference itself, so later changes to that array show up in the
        // rendered string.
        this.stringIndvCriteria = stringIndvCriteria;
    }
    
    public StringIndvCriteria [] getStringCriteria() {
        return this.stringIndvCriteria;
    }
    
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i=0; i<stringIndvCriteria.length; i++) {
            // "AND" goes before every element except the first. Example: for a, b, c
            // the result is " a AND b AND c".
            if (i>0) {
                stringBuilder.append(" ");
                stringBuilder.append("AND");
            }
            String stringValue = stringIndvCriteria[i].getStringValue();
            // The type is read from the public field directly. For a value of "ab", STARTS_WITH
            // gives "ab*", ENDS_WITH gives "*ab" and CONTAINS gives "*ab*", while EQUALS or a null
            // type falls through to the plain value.
            if (stringIndvCriteria[i].stringIndvCriteriaType == StringIndvCriteria.StringIndvCriteriaType.STARTS_WITH) {
                stringBuilder.append(" ");
                stringBuilder.append(stringValue);
                stringBuilder.append("*");
            } else if (stringIndvCriteria[i].stringIndvCriteriaType == StringIndvCriteria.StringIndvCriteriaType.ENDS_WITH) {
                stringBuilder.append(" ");
                stringBuilder.append("*");
                stringBuilder.append(stringValue);
            } else if (stringIndvCriteria[i].stringIndvCriteriaType == StringIndvCriteria.StringIndvCriteriaType.CONTAINS) {
                stringBuilder.append(" ");
                stringBuilder.append("*");
                stringBuilder.append(stringValue);
                stringBuilder.append("*");
            } else {
                stringBuilder.append(" ");
                stringBuilder.append(stringValue);
            }
        }
        // The leading space is kept here, unlike in MultiCriteria. For example, STARTS_WITH "ab"
        // followed by CONTAINS "cd" gives " ab* AND *cd*".
        return stringBuilder.toString();
    }
}

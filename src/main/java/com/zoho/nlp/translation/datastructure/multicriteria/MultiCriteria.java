/*
 * Holds an ordered array of criteria groups, grown one element at a time by the add method or
 * replaced by the setter, and renders them as one expression string. Each group's text ends with
 * its own connector, so rendering joins the groups with spaces and then strips the final
 * connector.
 */
package com.zoho.nlp.translation.datastructure.multicriteria;

import java.util.Arrays;

import com.zoho.nlp.translation.datastructure.StandardCriteria;

public class MultiCriteria extends StandardCriteria {
    
    private MultiIndvCriteria[] multiIndvCriteria;

    public void setMultiCriteria(MultiIndvCriteria[] multiIndvCriteria) {
        this.multiIndvCriteria = multiIndvCriteria;
    }
    
    public void addMultiCriteria(MultiIndvCriteria multiIndvCriteria) {
        // This appends the element to any existing array, or starts a single-element one.
        if (this.multiIndvCriteria == null) {
            this.multiIndvCriteria = new MultiIndvCriteria[] {multiIndvCriteria};
        } else {
            MultiIndvCriteria[] grown = Arrays.copyOf(this.multiIndvCriteria, this.multiIndvCriteria.length + 1);
            grown[grown.length - 1] = multiIndvCriteria;
            this.multiIndvCriteria = grown;
        }
    }

    public MultiIndvCriteria[] getMultiCriteria() {
        return multiIndvCriteria;
    }
    
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        for (int  i=0; i < multiIndvCriteria.length; i++) {
            stringBuilder.append(" ");
            stringBuilder.append(multiIndvCriteria[i].toString());
        }
        String multiCriteria = stringBuilder.toString();
        // The last group's connector joins nothing, so it is cut together with its leading space,
        // and the first character, a space, is also dropped. For example, " ( a ) AND ( b ) AND"
        // becomes "( a ) AND ( b )".
        if (multiCriteria.endsWith("AND")) {
            return multiCriteria.substring(1, multiCriteria.length()-4);
        } else if (multiCriteria.endsWith("OR")) {
            return multiCriteria.substring(1, multiCriteria.length()-3);
        } 
        return multiCriteria.substring(1);
    }
}

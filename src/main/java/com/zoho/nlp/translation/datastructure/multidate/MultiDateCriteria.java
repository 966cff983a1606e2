/*
 * Collects date criteria in insertion order and renders them as one space-separated string.
 */
package com.zoho.nlp.translation.datastructure.multidate;

import com.zoho.nlp.translation.datastructure.StandardCriteria;
import com.zoho.nlp.translation.datastructure.date.DateCriteria;

import java.util.ArrayList;
import java.util.List;

public class MultiDateCriteria extends StandardCriteria {

    private List<DateCriteria> dateCriteriaList;
   
    /**
     * The list is created here, so adding and reading always find a list.
     */
    public MultiDateCriteria() {
        dateCriteriaList = new ArrayList<>();
    }

    public void addMultiDateCriteria(DateCriteria dateCriteria) {
        dateCriteriaList.add(dateCriteria);
    }
    
    public DateCriteria[] getMultiDateCriteria() {
        // Returns a new array sized to the list, so changes to the array do not alter the stored
        // list.
        return dateCriteriaList.toArray(new DateCriteria[dateCriteriaList.size()]);
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder("");
        for (int i = 0; i < dateCriteriaList.size(); i++) {
            stringBuilder.append(dateCriteriaList.get(i).toString()).append(" ");
        }
        // trim removes the space added after the last element; an empty list yields an empty
        // string.
        return stringBuilder.toString().trim();
    }

}

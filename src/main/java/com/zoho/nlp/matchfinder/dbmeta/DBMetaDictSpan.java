/*
 * Collects metadata categories for text spans in a map from span to category list.
 * addDictSpanCategory merges into that map: adding a category equal to one already stored for the
 * span keeps the stored object and only raises its probability. The categories are read back
 * either flattened into one array or as the map itself.
 */
package com.zoho.nlp.matchfinder.dbmeta;

import com.zoho.nlp.matchfinder.DBMetaDictSpanCategory;
import com.zoho.nlp.matchfinder.DictSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import opennlp.tools.util.Span;

public class DBMetaDictSpan extends DictSpan {


    /**
     * Each list holds the categories added under one span key, in insertion order.
     */
    private Map<Span, List<DBMetaDictSpanCategory>> dictSpanCategoryMap;

    public DBMetaDictSpan(){
        this.dictSpanCategoryMap = new HashMap<Span, List<DBMetaDictSpanCategory>>();
    }

    public void addDictSpanCategory(Span newSpanKey, DBMetaDictSpanCategory dictSpanCategory){
        // The probability is unboxed in the comparison below, so it takes part only when an equal
        // category already exists.
        Double newProb = dictSpanCategory.getProbability();
        if(dictSpanCategoryMap.containsKey(newSpanKey)){
            final List<DBMetaDictSpanCategory> existingDictSpanCategoryList = dictSpanCategoryMap.get(newSpanKey);
            Boolean visited = Boolean.FALSE;
            // The loop checks every entry rather than stopping at the first match, so each stored
            // category equal to the new one is raised. For example, a stored 0.8 with a new 0.95
            // becomes 0.95, while a new 0.6 leaves it at 0.8 and the new object is dropped.
            for(DBMetaDictSpanCategory existingDictSpanCategory : existingDictSpanCategoryList){
                if(existingDictSpanCategory.equals(dictSpanCategory)){
                    visited = Boolean.TRUE;
                    Double existingProb = existingDictSpanCategory.getProbability();
                    if(newProb > existingProb){
                        // This changes the stored object in place, so any other holder of that
                        // object sees the new probability.
                        existingDictSpanCategory.setProbability(newProb);
                    }
                }
            }

            if(Objects.equals(visited, Boolean.FALSE)){
                dictSpanCategoryMap.get(newSpanKey).add(dictSpanCategory);
            }

        }else{
            List<DBMetaDictSpanCategory> tempDictSpanCategories = new ArrayList<DBMetaDictSpanCategory>();
            tempDictSpanCategories.add(dictSpanCategory);
            dictSpanCategoryMap.put(newSpanKey, tempDictSpanCategories);
        }

    }
        
    
    public DBMetaDictSpanCategory[] getDictSpanCategories(){
        List<DBMetaDictSpanCategory> dictSpanCategories = new ArrayList<DBMetaDictSpanCategory>();
        // Iteration follows HashMap order, so categories from different spans come out in no fixed
        // order. Within one span they keep list order.
        Iterator iterator = dictSpanCategoryMap.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<Span, List<DBMetaDictSpanCategory>> entry = (Map.Entry<Span, List<DBMetaDictSpanCategory>>) iterator.next();
            List<DBMetaDictSpanCategory> tempDictSpanCategories = entry.getValue();
            dictSpanCategories.addAll(tempDictSpanCategories);
        }
        return dictSpanCategories.toArray(new DBMetaDictSpanCategory[dictSpanCategories.size()]);
    }
    
    /**
     * Returns the live map rather than a copy, so edits through it skip the merge rules of
     * addDictSpanCategory.
     */
    public Map<Span, List<DBMetaDictSpanCategory>> getSpanMetaDictSpanCategoryMap(){
    	return this.dictSpanCategoryMap;
    }


}

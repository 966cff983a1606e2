/*
 * Stores one NonDateColInsight1 for each pair of measure axis index and dimension axis index, in a
 * map of maps. The inner map for a measure index is created the first time that index is seen.
 */
package com.zoho.nlp.raz.insights;

import java.util.HashMap;
import java.util.Map;

public class NonDateColAnalysisData1 {

  private Map<Integer, Map<Integer, NonDateColInsight1>> meaIndexVSDimIndexNonDateColInsight = new HashMap<>();
  
  /**
   * A second call with the same pair of indices replaces the earlier insight. Null indices work as
   * HashMap keys.
   */
  public void updateMeaIndexVSDimIndexNonDateColInsight(Integer meaAxisIndex, Integer dimAxisIndex, NonDateColInsight1 nonDateColInsight) {
      
      if(meaIndexVSDimIndexNonDateColInsight.containsKey(meaAxisIndex)) {
          Map<Integer, NonDateColInsight1> dimIndexVSNonDateColInsight = meaIndexVSDimIndexNonDateColInsight.get(meaAxisIndex);
          
          dimIndexVSNonDateColInsight.put(dimAxisIndex, nonDateColInsight);
          
      } else {
          Map<Integer, NonDateColInsight1> dimIndexVSNonDateColInsight = new HashMap<>();
          
          dimIndexVSNonDateColInsight.put(dimAxisIndex, nonDateColInsight);
          
          meaIndexVSDimIndexNonDateColInsight.put(meaAxisIndex, dimIndexVSNonDateColInsight);
      }
  }
  
  /**
   * Returns the live outer map keyed by measure index, so callers see later updates and can alter
   * it.
   */
  public Map<Integer, Map<Integer, NonDateColInsight1>> getYAxisIndexVSNonDataColInsight() {
      return this.meaIndexVSDimIndexNonDateColInsight;
  }
}

/*
 * Supplies a fixed list of top and bottom criteria phrases.
 */
package com.zoho.nlp.raz.autosuggestion.suggester.criteria;

public class TopBottomCriteriaSuggester {

    
   public static String[] getTopBotCriteria()
   {
       return new String[] { "top 10", "top 5", "topmost"};
   }
   
}

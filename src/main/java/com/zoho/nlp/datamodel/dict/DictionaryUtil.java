/*
 * Converts span indices between a sentence's original tokens and the tokens that TreeUtil
 * preprocessing produces from them, and tests whether preprocessing changes a sentence.
 * rebuildSpanArr first records how many preprocessed tokens each original token became, then walks
 * the original tokens with a running offset to convert span boundaries.
 */
package com.zoho.nlp.datamodel.dict;

import com.zoho.nlp.treedatastructure.TreeUtil;
import com.zoho.nlp.util.NLPUtil;

import java.util.ArrayList;
import java.util.HashMap;

import opennlp.tools.util.Span;

public class DictionaryUtil {   
    
    // Maps spans found on the preprocessed tokens back onto the original token positions
    public static Span[] rebuildSpanArr(String[] originalTokensArr, String[] preprocessedTokensArr, Span[] nerSpans) {
        ArrayList<Span> newNERSpanArr = new ArrayList();
        HashMap<Integer, Span> nerSpanMap = new HashMap(); 
        for(int i =0; i< nerSpans.length; i++) {
            Span span = nerSpans[i];
            // Spans are looked up by their start index, so a later span with the same start
            // replaces an earlier one.
            nerSpanMap.put(span.getStart(), span);
        }
        int index = 0;
        // Each entry is the number of preprocessed tokens an original token produced, minus one:
        // -1 if it preprocessed to blank, 0 for one-to-one, and 1 if it was split in two.
        ArrayList<Integer> tokensMap = new ArrayList();
        for(int i =0; i< originalTokensArr.length; i++) { 
            int standardLength = originalTokensArr[i].length(); 
            int processedLength = 0;
            if(preprocessedTokensArr.length > index) processedLength = preprocessedTokensArr[index].length();
            int count = 0;
            if(checkForSkipIndex(originalTokensArr[i])) {  
                count--;
            }
            else if(standardLength > processedLength) {
                String standardToken = originalTokensArr[i];
                String preprocessedToken = TreeUtil.preProcessValue(standardToken);
                preprocessedToken = NLPUtil.removeSpaces(preprocessedToken);
                int preprocessedTokenLength = preprocessedToken.length();

                // Consumes further preprocessed tokens until their combined length equals the
                // length of the original token after preprocessing with spaces removed.
                while(processedLength != preprocessedTokenLength) {
                    count++;
                    index++;
                    processedLength = processedLength + preprocessedTokensArr[index].length();
                }
                index++;
            }
            else {
                index++;
            }
            tokensMap.add(count);
        }
        // change is the preprocessed index minus the original index so far. Example: with original
        // [A,B,C], tokensMap [1,0,0] and preprocessed [a1,a2,b,c], span (0,2) maps to (0,1) and
        // span (2,3) maps to (1,2), while span (1,2), which covers only a2, never matches a start
        // and is dropped.
        int change = 0;
        for(int i =0; i< originalTokensArr.length; i++) { 
            if(nerSpanMap.containsKey(i+change)) {
                Span span = nerSpanMap.get(i+change);
                int spanStartChange = change;
                change += tokensMap.get(i);
                int endIndex = i+change+1;
                while(endIndex < span.getEnd()) { 
                    change += tokensMap.get(++i);
                    endIndex = i+change+1;
                }
                // A span that ends inside the pieces of a single original token overshoots here
                // and is dropped.
                if(endIndex == span.getEnd()) { 
                    Span newSpan = new Span(span.getStart() - spanStartChange, span.getEnd() - change, span.getType(),span.getProb());
                    newNERSpanArr.add(newSpan);
                }
            }
            else {
                change += tokensMap.get(i);
            }
        }
        return newNERSpanArr.toArray(new Span[newNERSpanArr.size()]);
    }
    
    private static Boolean checkForSkipIndex(String token) {
        token = TreeUtil.preProcessValue(token);
        
        if(token.trim().equals("")) { 
            return Boolean.TRUE;
        }    
        return Boolean.FALSE;
    }
    
    public static Boolean preProcessCheck(String sentence) {
        String preprocessedSentence = TreeUtil.preProcessValue(sentence); 
        if(preprocessedSentence.equals(sentence)) {  
            return Boolean.FALSE;
        }
      return Boolean.TRUE; 
    }
}

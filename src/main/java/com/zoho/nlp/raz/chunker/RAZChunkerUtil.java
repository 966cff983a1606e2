package com.zoho.nlp.raz.chunker;

import java.util.ArrayList;

import opennlp.tools.util.Span;

public class RAZChunkerUtil {

  /*
   * Generates an array of POS Tags based on given tokens and their name entities.
   *
   * The beginning token of the name entity will be assigned its name entity tag
   * concatenated with a "start" label. The tokens following the first token of
   * a particular name entity will be assigned that name entity tag concatenated
   * with a "continue" label. All other tokens will be assigned the "other"
   * label.
   *
   * If there are tokens but no named entities available, returns an array of
   * "other" labels with the same length as tokens.
   *
   * @param tokens The tokens for which to generate the POS Tags
   *
   * @param namedEntities The Spans representing the name entities for whose
   * start and end points POS Tags must be generated
   *
   * @return An array of POS Tags generated from the given tokens and their
   * name entities
   */
  public static String[] getPOSTagsForChunker(String[] tokens, Span[] namedEntities) {
    
    ArrayList<String> tags = new ArrayList<>();
    
    int tokenCounter = 0;
    
    // The spans are expected to be sorted and non-overlapping. An overlapping span only tags the
    // tokens past the previous span's end, and any such token gets "continue" because its start
    // was already passed.
    for (int i = 0; i < namedEntities.length; i++) {
      
      int start = namedEntities[i].getStart();
      int end = namedEntities[i].getEnd();
      
      // Gaps between entities are filled with "other", so the output stays aligned with the
      // tokens.
      for(; tokenCounter < start; tokenCounter++) {
        tags.add("other");
      }
      
      for(; tokenCounter < end; tokenCounter++) {
        
        if(tokenCounter == start) {
          tags.add(namedEntities[i].getType() + "start");
        }
        else {
          tags.add(namedEntities[i].getType() + "continue");
        }
      }
    }
    // When there are no entities, tokenCounter is 0 and every token gets "other". If an entity
    // ends past tokens.length, the result is longer than the token array.
    for(int i = tokenCounter; i < tokens.length; i++) {
      tags.add("other");
    }
    
    return tags.toArray(new String[tags.size()]);
  }
}

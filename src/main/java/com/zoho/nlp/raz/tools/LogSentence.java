package com.zoho.nlp.raz.tools;

import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.raz.ner.features.RAZCustomPOSFeature;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.stats.StringStats;
import com.zoho.nlp.trace.NLPTracer;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

/**
 * Builds a compact NER-and-POS pattern for a sentence and records it for occurrence counting.
 */
public class LogSentence {

  /**
   * Set only after the whole file is read; a missing path or an IO failure leaves it false and the
   * connector set partly or fully empty.
   */
  private static Boolean isDataLoaded = Boolean.FALSE; // Flag states whether data has been loaded or not
  private static final HashSet<String> CORPORA_CONNECTOR_WORDS_ARR = new HashSet<String>(); // In-memory storage for connector words for corpora
  private static RAZCustomPOSFeature posFeatureGenerator = new RAZCustomPOSFeature(); // POS logging feature generator
  
  // Static initializer
  static {
    try {
      // Gets the connector words file
      String pathToCorporaConnectorWordsFile = RAZUtil.getPathToCorporaConnectorWordsFile();
      // Checks whether the path is available
      if (pathToCorporaConnectorWordsFile != null) {
        // Loads the data from the connector words file
        try (BufferedReader br = new BufferedReader(new FileReader(pathToCorporaConnectorWordsFile))) {
          String line;
          while((line = br.readLine()) != null) {
            // Lines are lower-cased and trimmed so lookups are case-insensitive; blank lines add
            // an empty string entry.
            line = line.toLowerCase().trim();
            CORPORA_CONNECTOR_WORDS_ARR.add(line);
          }
        }
        // Loaded the data from the file
        isDataLoaded = Boolean.TRUE;
      }
    } catch (FileNotFoundException ex) {
      Logger.getLogger(LogSentence.class.getName()).log(Level.SEVERE, null, ex);
    } catch (IOException ex) {
      Logger.getLogger(LogSentence.class.getName()).log(Level.SEVERE, null, ex);
    }
  }
  
  /**
   * Logs the POS sentence of the input sentence
   * @param autoSuggestQuery Input sentence
   * @param tokensArr Input tokens
   * @param nerTagsArr NER tags in the input tokens
   */
  public static void logSentence(String autoSuggestQuery, String[] tokensArr, Span[] nerTagsArr) {
    // variable for storing the logged POS sentence
    String loggableSentence = ""; 
    
    // Stays empty when logging is disabled or fails, so an empty string is counted in the stats
    // for those calls.
    String posSentence = "";
    
    // Checks whether the sentence needs to be logged
    if(RAZUtil.isSentenceLoggingEnabled()) {
      // Any failure, such as a POS array shorter than the tokens, resets the NER sentence but
      // leaves the POS sentence as it was.
      try {
        // Gets the POS tags for the input tokens
        String[] posArr = posFeatureGenerator.getPOSTags(tokensArr);
        
        // Sorts all the entities in the order of its occurance
        Arrays.sort(nerTagsArr);
        
        // Index variable used for iterating through the NER spans array
        int index = 0;
        
        // Loops through all the token array
        for (int i=0; i<tokensArr.length; i++) {
          // Variable for storing the current Span
          Span currSpan = null;
          
          // Condition checks whether there is any entity remaining to be looped
          if(index < nerTagsArr.length)
            // Gets the current span information
            currSpan = nerTagsArr[index];
          
          // Checks whether there is an entity in the current sentence remaining to be looped
          if (currSpan != null) {
            // Checks whether the current working token is the entity starting token or not
            if(i == currSpan.getStart()) {
              // Appends the feature information of the NER
              loggableSentence += currSpan.getType() + " ";
              
              // Updates the i value to a higher value to skip the further NER words in the query
              i = currSpan.getEnd() - 1;
              
              // Current entity is taken care of
              index++;
            } else {
              // checks whether the current token is a comma
              if (posArr[i].equals(",")) {
                // Appends the word comma instead of the comma tag
                loggableSentence += "comma ";
                
                // Replaces the comma tag with "comma" in the POS array
                posArr[i] = "comma";
              } else {
                // Appends the feature information of the normal POS tokens
                loggableSentence += posArr[i] + " ";
              }
            }
          }
          // Case there are no more entities remaining to be processed
          else {
            // Appends the feature information of the normal POS tokens
            loggableSentence += posArr[i] + " ";
          }
        }
        
        // trims the final logged feature information to make it compact
        loggableSentence = loggableSentence.trim();
        
        // Creates the POS sentence string from the POS tags
        posSentence = DataModelUtil.arrayToString(posArr);
      } catch (Exception ex) {
        // Falls back to an empty sentence on failure
        loggableSentence = "";
      }
      
    }
    
    // Logs the sentence using NLP Tracer for counting the occurance of the sentence
    NLPTracer.updateStats("SENTENCE", new StringStats(loggableSentence));
    
    // Logs the sentence POS using NLP Tracer for counting the occurance of the sentence
    NLPTracer.updateStats("POS_SENTENCE", new StringStats(posSentence));
    
    // Logs the query, tokens, NER sentence and POS sentence
    RAZUtil.logSentence(autoSuggestQuery + "\t" + DataModelUtil.arrayToString(tokensArr) + "\t" + loggableSentence + "\t" + posSentence);
  }
}

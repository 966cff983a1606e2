package com.zoho.nlp.raz.conversation.features;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import opennlp.tools.doccat.FeatureGenerator;

/**
 * <p>
 * StartWord feature generator creates a start word feature from the passed tokens {@code OpenNLP UserInput Features}
 * and adds a "pronoun" feature for every pronoun token.
 * </p>
 * <p>
 * For example: Refer the below user input. </br>
 * <p>
 * <pre>
 *  {@code 1. customer likes, where, most-fetched}  --> result: 'start=:customer' </br>
 *  {@code 2. employee} --> result: 'start_end=:employee' </br>
 * </pre>
 * </p>
 */
public class CustomStartWordFeatureGenerator implements FeatureGenerator {

    /**
    * <p>
    * feature extraction function which will give the {@code start word} feature, followed by one
    * {@code pronoun} feature per pronoun token
    * </p>
    * <p>
    * For example: Refer the below user input and results.
    * <p>
    * <pre>
    *  {@code 1.  "what", "are", "they", "watching", "?"};
    *         -> {@code start=:what, pronoun}
    * </pre>
    * </p>
    * 
    * @param strings
    *            input tokens for given userinput {@code OpenNLP UserInput Features}
    * 
    * @return final collection of {@code start word and pronoun features}
    */
    public Collection<String> extractFeatures(String[] strings, Map<String, Object> map) {
        // An empty token array yields no start feature; with no pronouns the result is then an
        // empty list.
        List<String> features = new ArrayList<String>();
        // A single token gets the start_end form so a one-word input is told apart from the first
        // word of a longer one.
        if (strings.length > 0 && (strings.length == 1)) {
            features.add("start_end=:" + strings[0]);
        } else if (strings.length > 0) {
            features.add("start=:" + strings[0]);
        }
        changeAllPronouns(strings, features);
        return features;
    }
    /**
     * Adds one bare "pronoun" per match, so two pronouns give two identical entries, which counts
     * the repeats.
     */
    private void changeAllPronouns(String[] strings, List<String> features) {
            String[] arr = { "he", "him", "himself", "his", "she", "herself", "her", "hers", "it", "itself", "its", "they", "their", "them", "themselves", "theirs", "this", "these", "that","those" };
            
            for (String str : strings) {
                // Matching is exact and case sensitive, so "They" is not counted unless tokens
                // were lowercased first.
                if (Arrays.asList(arr).contains(str)) {
                    features.add("pronoun");
                }
            }
            
        
    }



}

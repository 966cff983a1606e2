package com.zoho.nlp.raz.conversation.features;

import com.zoho.nlp.raz.conversation.chitchat.Abbreviation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import opennlp.tools.doccat.FeatureGenerator;

/**
 * <p>
 * TokenWindow feature generator creates one window feature per token from the passed input tokens
 * {@code OpenNLP UserInput Features}. Each window holds one token from the left, the current token and
 * up to two tokens from the right. Tokens that are known abbreviations are replaced by "Abbr".
 * </p>
 * <p>
 * For example: Refer the below user input.
 * <p>
 * <pre>
 *  {@code show employees count} --> tw=:show:employees:count, tw=:show:employees:count, tw=:employees:count </br>
 * </pre>
 * </p>
 */
public class CustomTokenWindowFeatureGenerator implements FeatureGenerator {

    // Left Window
    private static final Integer LEFT_WINDOW = 1;

    // Right Window
    private static final Integer RIGHT_WINDOW = 2;

    /**
    * <p>
    * feature extraction function which will give the {@code windows features from left and right}.
    * </p>
    * 
    * @param split
    *            input tokens for given userinput {@code OpenNLP UserInput Features}
    * 
    * @return final collection of {@code windows features}
    */

    @Override
    public Collection<String> extractFeatures(String[] split, Map<String, Object> extraInformation) {

        // Declare the return collection
        List<String> features = new ArrayList<String>();

        /*
         * copy the given input tokens to allFeatures local variable, so that the given array is left unchanged
         */
        int tot = split.length;
        // Abbreviation replacement writes into this copy, so the caller's array keeps its original
        // tokens.
        String[] allFeatures = new String[tot];
        System.arraycopy(split, 0, allFeatures, 0, tot);
        
        //Abbreviation
        for (int i = 0; i < tot; i++) {
            try {
                // valueOf throws for any name that is not an enum constant; the catch turns that
                // into "keep the token". A null token also lands in the catch and stays null.
                Abbreviation.valueOf(allFeatures[i].toUpperCase());
                // All abbreviations collapse to one shared feature value, so the model learns the
                // slot rather than each word.
                allFeatures[i] = "Abbr";
            }catch (Exception e) {
                // not an abbreviation, keep the token as it is
            }
        }
        
        // run the loop till the end of the given features
        for (int i = 0; i < tot; i++) {

            // builds the token window around the current index
            features.add(updateWindowString(allFeatures, i));
        }

        // return the formatted feature result
        return features;
    }

    /**
     * <p>
     * functions to build the window feature around the current index
     * </p>
     * <p>
     * For example: Refer the below user input and results.
     * <p>
     * <pre>
     *  {@code "what", "are", "the", "customers", "likes"}, index 3
     *         -> tw=:the:customers:likes
     * </pre>
     * </p>
     * 
     * @param tokens
     *            input tokens for given userinput {@code OpenNLP UserInput Features}
     * @param index
     *            current index in the tokens
     * 
     * @return token window, return type is {@link String}
     */

    public String updateWindowString(String[] tokens, int index) {
        StringBuilder result = new StringBuilder();
        if (tokens != null) {
            result.append("tw=");
            int totTokens = tokens.length;
            int j = index - 1;
            // Walks leftwards at most LEFT_WINDOW tokens, stopping at the array start; for index 0
            // nothing is added.
            for (int i = 0; i < LEFT_WINDOW && j >= 0; i++,j--) {
                // Empty tokens are skipped, so a window can be shorter than three parts; a null
                // neighbour here would throw, unlike the centre check.
                if (tokens[j].length() > 0) {
                    result.append(":").append(tokens[j]);
                }
            }
            if (tokens[index] != null && tokens[index].length() > 0) {
                result.append(":").append(tokens[index]);
            }
            j = index + 1;
            // Takes up to RIGHT_WINDOW following tokens; for "show employees count" at index 0
            // this gives tw=:show:employees:count.
            for (int i = 0; i < RIGHT_WINDOW && j < totTokens; i++,j++) {
                if (tokens[j].length() > 0) {
                    result.append(":").append(tokens[j]);
                }
            }
        }
        return result.toString();
    }
}

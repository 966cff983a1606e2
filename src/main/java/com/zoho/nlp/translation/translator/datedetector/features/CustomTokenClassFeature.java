/*
 * Maps a word to a token-class feature string, and words in the important-date-phrase set are
 * returned as themselves. In training mode, set through setIsTraining, the class comes from a map
 * injected through setTokenClassFeaturesMap, and CustomFastTokenClassFeatureGenerator is the
 * fallback for missing words. Otherwise words starting with a hyphen are stripped and passed to
 * the generator directly. All state is static and shared by every caller.
 */
package com.zoho.nlp.translation.translator.datedetector.features;

import com.zoho.nlp.features.CustomFastTokenClassFeatureGenerator;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomTokenClassFeature {

    private static final Logger LOGGER = Logger.getLogger(CustomTokenFeature.class.getName());
    private static final String HYPHEN = "-";
    private static HashMap<String, String> tokenClassFeaturesMap;
    private static Boolean isTraining = Boolean.FALSE;

    public static void setTokenClassFeaturesMap(HashMap<String, String> tokenClassFeaturesMap) {
        CustomTokenClassFeature.tokenClassFeaturesMap = tokenClassFeaturesMap;
    }

    public static void setIsTraining(Boolean isTraining) {
        CustomTokenClassFeature.isTraining = isTraining;
    }

    public static String tokenFeature(String word) {
        if (DateDetectorFeatureConstants.IMPORTANT_DATE_PHRASES.contains(word)) {
            return word;
        } else if (isTraining) {
            String tokenClass = null;
            if (CustomTokenClassFeature.tokenClassFeaturesMap != null) {
                tokenClass = CustomTokenClassFeature.tokenClassFeaturesMap.get(word);
            } else {
                LOGGER.log(Level.SEVERE, "Token Class Feature File is not loaded for training");
            }
            // Null when the map is unset or the word is absent from it.
            if (tokenClass == null) {
                tokenClass = CustomFastTokenClassFeatureGenerator.tokenFeature(word);
            }
            return (tokenClass);
        } else {
            if (word.startsWith(HYPHEN)) {
                // replace removes every hyphen, not only the leading one, so "-12-05" becomes
                // "1205".
                String wordtemp = word.replace(HYPHEN, "");
                word = (wordtemp);
            }
            String wordClass = CustomFastTokenClassFeatureGenerator.tokenFeature(word);
            return (wordClass);
        }
    }

}

/*
 * Loads a word-to-class map from a tab-separated file into one static field shared by every
 * caller, subclasses included. A load swaps in the new map whole, and the getter hands out
 * whichever map was last loaded.
 */
package com.zoho.nlp.translation.translator.datedetector.features;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Token classes given to words for training the date detector, read from a file with one
 * "word<TAB>class" line each; later lines for the same word win.
 */
public class TokenClassLoader {

    private static final Logger LOGGER = Logger.getLogger(TokenClassLoader.class.getName());

    /**
     * Starts empty; after a failed read the previous map stays.
     */
    private static HashMap<String, String> tokenClassFeatureMap = new HashMap<>();

    public static synchronized void loadTokenClassMap(String pathToTokenClassFeatureFile) {
        HashMap<String, String> map = new HashMap<>();
        try {
            for (String line : Files.readAllLines(Paths.get(pathToTokenClassFeatureFile), StandardCharsets.UTF_8)) {
                String[] wordAndClass = line.trim().split("\t");
                // A line with no tab, with a third field, or with an empty class is skipped, since
                // split drops trailing empty strings.
                if (wordAndClass.length == 2) {
                    map.put(wordAndClass[0].trim(), wordAndClass[1].trim());
                }
            }
            tokenClassFeatureMap = map;
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Unable to read the token class feature file " + pathToTokenClassFeatureFile, e);
        }
    }

    /**
     * Returns the shared map itself, not a copy.
     */
    public static HashMap<String, String> getTokenClassFeatureMap() {
        return tokenClassFeatureMap;
    }
}

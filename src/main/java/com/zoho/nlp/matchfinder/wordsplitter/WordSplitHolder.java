/*
 * Holds a word together with the parts it splits into, each part paired with its stemmed form, and
 * can list just the unstemmed parts.
 */
package com.zoho.nlp.matchfinder.wordsplitter;

import com.zoho.nlp.dataholder.Pair;

import java.util.Set;

/**
 * A word split into the words it is made of, each with its stem.
 */
public class WordSplitHolder {

    private final String word;
    private final Set<Pair<String, String>> splitWordStemmedSplitWord;

    public WordSplitHolder(String word, Set<Pair<String, String>> splitWordStemmedSplitWord) {
        this.word = word;
        this.splitWordStemmedSplitWord = splitWordStemmedSplitWord;
    }

    public String getWord() {
        return word;
    }

    public Set<Pair<String, String>> getSplitWordStemmedSplitWord() {
        return splitWordStemmedSplitWord;
    }

    public String[] getSplitWords() {
        // Takes the first element of each pair in the set's iteration order, so the output order
        // depends on the Set implementation passed in; an empty set gives an empty array.
        String[] splitWords = new String[splitWordStemmedSplitWord.size()];
        int i = 0;
        for (Pair<String, String> pair : splitWordStemmedSplitWord) {
            splitWords[i++] = pair.getFirst();
        }
        return splitWords;
    }
}

package com.zoho.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A word-ending rule of WordProcessor: a pattern over the whole word and its replacement, with
 * "$1"-style groups.
 */
public class Rule {

    private final Pattern pattern;
    private final String replacement;

    public Rule(String regex, String replacement) {
        this.pattern = Pattern.compile(regex);
        this.replacement = replacement;
    }

    /**
     * The replaced word, or null when the pattern does not match the word.
     */
    public String replace(String word) {
        Matcher matcher = pattern.matcher(word);
        // matches() needs the whole word to match: "(.*)ies" with "$1y" turns "flies" into "fly",
        // and "fly" gives null.
        return matcher.matches() ? matcher.replaceFirst(replacement) : null;
    }
}

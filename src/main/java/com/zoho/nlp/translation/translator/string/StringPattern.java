package com.zoho.nlp.translation.translator.string;

import java.util.regex.Pattern;

/**
 * One string criteria pattern of the patterns file: its regex, the group of the regex that holds
 * the criteria value, the criteria type it gives and whether it negates.
 */
public class StringPattern {

    private final Pattern pattern;
    private final Integer groupNo;
    private final String stringPatternType;
    private final Boolean negation;

    /**
     * Nothing is checked, so any field may be null.
     */
    public StringPattern(Pattern pattern, Integer groupNo, String stringPatternType, Boolean negation) {
        this.pattern = pattern;
        // The regex group holding the value; group 0 would be the whole match.
        this.groupNo = groupNo;
        this.stringPatternType = stringPatternType;
        this.negation = negation;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public Integer getGroupNo() {
        return groupNo;
    }

    public String getStringPatternType() {
        return stringPatternType;
    }

    /**
     * Boxed, so it may be null.
     */
    public Boolean isNegation() {
        return negation;
    }
}

/*
 * Gives a token a token-class label by testing it against a fixed chain of whole-token regular
 * expressions and returning the label of the first one that matches. The order is part of the
 * result. Narrower shapes come before broader ones, so a token that fits several patterns always
 * gets the earliest. The patterns are compiled once and shared, and the method keeps no state.
 */
package com.zoho.nlp.features;

import java.util.regex.Pattern;

/**
 * Token class of a word, in the classes of FeatureConstants: the shape of a word (letters, case,
 * digits, separators) that the NER features use in place of the word itself.
 */
public class CustomFastTokenClassFeatureGenerator {

    private static final Pattern LOWER = Pattern.compile("\\p{Ll}+");
    private static final Pattern UPPER = Pattern.compile("\\p{Lu}+");
    private static final Pattern INITIAL_CAP = Pattern.compile("\\p{Lu}\\p{Ll}+");
    private static final Pattern DIGITS = Pattern.compile("\\d+");
    /**
     * Tried only on four-character all-digit tokens: "1987" is a four-digit date, "3000" a plain
     * four-digit number.
     */
    private static final Pattern YEAR = Pattern.compile("(19|20)\\d\\d");
    private static final Pattern DIGITS_HYPHEN = Pattern.compile("\\d+(-\\d+)+");
    private static final Pattern DIGITS_SLASH = Pattern.compile("\\d+(/\\d+)+");
    /**
     * Groups after the first need two or three digits: "1,234,567.89" matches, "12,3" does not.
     */
    private static final Pattern DIGITS_COMMA = Pattern.compile("\\d{1,3}(,\\d{2,3})+(\\.\\d+)?");
    private static final Pattern DECIMAL = Pattern.compile("\\d*\\.\\d+");
    /**
     * Exactly three dot-separated digit groups, e.g. "12.05.2020"; four groups fall to IP_ADDRESS
     * or later checks.
     */
    private static final Pattern DIGITS_PERIODS = Pattern.compile("\\d+(\\.\\d+){2}");
    private static final Pattern IP_ADDRESS = Pattern.compile("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)");
    /**
     * Needs a colon part or an am/pm suffix, e.g. "9:30", "10:15:00 pm" or "7am". Bare digits
     * never get here because DIGITS is tested first.
     */
    private static final Pattern TIME = Pattern.compile("\\d{1,2}(:\\d{2}){1,2}(\\s?(am|pm|AM|PM))?|\\d{1,2}\\s?(am|pm|AM|PM)");
    private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    /**
     * The lookaheads demand at least one letter and one digit, and the body allows nothing else:
     * "abc123" matches, "abc-123" does not.
     */
    private static final Pattern ALPHA_NUMERIC = Pattern.compile("(?=.*\\p{L})(?=.*\\d)[\\p{L}\\d]+");
    private static final Pattern HAS_LETTER = Pattern.compile(".*\\p{L}.*");
    private static final Pattern HAS_DIGIT = Pattern.compile(".*\\d.*");

    public static String tokenFeature(String token) {
        // The symbol list is checked before every pattern, so its entries win over any shape they
        // might also fit.
        if (FeatureConstants.NUMERIC_GREATER_SYMBOLS_ARR.contains(token)) {
            return FeatureConstants.TOKEN_CLASS_FEATURE_GREATER_SYMBOL;
        }
        if (LOWER.matcher(token).matches()) {
            return FeatureConstants.TOKEN_CLASS_FEATURE_LOWER_CASE_LETTERS;
        }
        if (UPPER.matcher(token).matches()) {
            return token.length() == 1 ? FeatureConstants.TOKEN_CLASS_FEATURE_ALL_CAPITAL_LETTERS_LENGTH_ONE
                    : FeatureConstants.TOKEN_CLASS_FEATURE_ALL_CAPITAL_LETTERS;
        }
        // At least one lowercase letter must follow the capital, so "Paris" matches, while a
        // mixed-case word like "McDonald" falls through to HAS_LETTER.
        if (INITIAL_CAP.matcher(token).matches()) {
            return FeatureConstants.TOKEN_CLASS_FEATURE_INITIAL_CAPITAL_LETTERS;
        }
        if (DIGITS.matcher(token).matches()) {
            // Only lengths 2 and 4 get their own classes; "7" or "123456" give the plain number
            // class.
            if (token.length() == 2) {
                return FeatureConstants.TOKEN_CLASS_FEATURE_NUMBER_TWO_DIGIT;
            }
            if (token.length() == 4) {
                return YEAR.matcher(token).matches() ? FeatureConstants.TOKEN_CLASS_FEATURE_NUMBER_FOUR_DIGIT_DATE
                        : FeatureConstants.TOKEN_CLASS_FEATURE_NUMBER_FOUR_DIGIT;
            }
            return FeatureConstants.TOKEN_CLASS_FEATURE_NUMBER;
        }
        if (TIME.matcher(token).matches()) {
            return FeatureConstants.TOKEN_CLASS_FEATURE_TIME;
        }
        if (DIGITS_HYPHEN.matcher(token).matches()) {
            return FeatureConstants.TOKEN_CLASS_FEATURE_NUMBER_WITH_HYPHENS;
        }
        if (DIGITS_SLASH.matcher(token).matches()) {
            return FeatureConstants.TOKEN_CLASS_FEATURE_NUMBER_WITH_SLASH;
        }
        if (DIGITS_COMMA.matcher(token).matches()) {
            return FeatureConstants.TOKEN_CLASS_FEATURE_NUMBER_WITH_COMMA;
        }
        // The leading digits are optional, so ".5" counts as a decimal. The single dot keeps
        // "1.2.3" out.
        if (DECIMAL.matcher(token).matches()) {
            return FeatureConstants.TOKEN_CLASS_FEATURE_NUMBER_WITH_PERIOD_TYPE_NUMERIC;
        }
        if (IP_ADDRESS.matcher(token).matches()) {
            return FeatureConstants.TOKEN_CLASS_FEATURE_IP_ADDRESS;
        }
        if (DIGITS_PERIODS.matcher(token).matches()) {
            return FeatureConstants.TOKEN_CLASS_FEATURE_NUMBER_WITH_PERIOD_TYPE_DATE;
        }
        if (EMAIL.matcher(token).matches()) {
            return FeatureConstants.TOKEN_CLASS_FEATURE_EMAIL;
        }
        if (ALPHA_NUMERIC.matcher(token).matches()) {
            return FeatureConstants.TOKEN_CLASS_FEATURE_ALPHA_NUMERIC;
        }
        // Catches letter tokens with other characters, such as "o'clock", that no earlier pattern
        // took.
        if (HAS_LETTER.matcher(token).matches()) {
            return FeatureConstants.TOKEN_CLASS_FEATURE_LETTERS_OTHER;
        }
        // Digits mixed with other symbols, e.g. "+91", end here.
        if (HAS_DIGIT.matcher(token).matches()) {
            return FeatureConstants.TOKEN_CLASS_FEATURE_NUMBER_OTHER;
        }
        // Tokens with neither a letter nor a digit, such as "-".
        return FeatureConstants.TOKEN_CLASS_FEATURE_OTHER;
    }
}

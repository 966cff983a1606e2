package com.zoho.nlp.matchfinder.fuzzystring;

/**
 * Aligns the words of a text with the words of an earlier (reference) form of it, as an edit of
 * the earlier one: the longest common sequence of same words is kept and every word of the text
 * is told which reference word, if any, it stands for.
 */
public class FuzzyStringMatcher {

    private StringMatcher[] stringMatches = new StringMatcher[0];

    /**
     * Example: reference [total, sales, by, month] and text [sales, per, month] give 0->1,
     * 1->null, 2->3.
     */
    public void match(String[] referenceTokens, String[] orgTokens) {
        int n = referenceTokens.length;
        int m = orgTokens.length;
        // common[i][j]: longest common word sequence of referenceTokens[i..] and orgTokens[j..]
        int[][] common = new int[n + 1][m + 1];
        for (int i = n - 1; i >= 0; i--) {
            for (int j = m - 1; j >= 0; j--) {
                if (FuzzyStringMatcherUtil.isSameWord(referenceTokens[i], orgTokens[j])) {
                    common[i][j] = common[i + 1][j + 1] + 1;
                } else {
                    common[i][j] = Math.max(common[i + 1][j], common[i][j + 1]);
                }
            }
        }
        StringMatcher[] matches = new StringMatcher[m];
        int i = 0;
        int j = 0;
        while (j < m) {
            if (i < n && FuzzyStringMatcherUtil.isSameWord(referenceTokens[i], orgTokens[j])) {
                matches[j] = new StringMatcher(j, i);
                i++;
                j++;
            } else if (i < n && common[i + 1][j] >= common[i][j + 1]) {
                i++;
            } else {
                matches[j] = new StringMatcher(j, null);
                j++;
            }
        }
        // An empty text gives an empty array, and an empty reference gives all nulls.
        stringMatches = matches;
    }

    /**
     * One entry per word of the text, in order.
     */
    public StringMatcher[] getStringMatches() {
        return stringMatches;
    }
}

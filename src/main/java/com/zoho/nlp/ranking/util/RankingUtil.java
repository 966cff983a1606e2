package com.zoho.nlp.ranking.util;

/**
 * Helpers shared by the rank holders.
 */
public class RankingUtil {

    /**
     * Scales value from min..max to 0..1; 0 when the range is empty.
     */
    public static double normalizer(double value, double min, double max) {
        // Returns 0 instead of dividing by zero. value 15 in 10..20 gives 0.5; values outside the
        // range fall outside 0..1.
        if (max == min) {
            return 0d;
        }
        return (value - min) / (max - min);
    }
}

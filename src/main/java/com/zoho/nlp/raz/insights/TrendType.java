/*
 * Trend directions; the summary assigns only UPTREND, DOWNTREND and FLAT.
 */
package com.zoho.nlp.raz.insights;

public enum TrendType {

    UPTREND, DOWNTREND, FLAT, UNKNOWN

}

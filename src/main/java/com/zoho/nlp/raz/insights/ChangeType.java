/*
 * Lists the three directions a value can move: increase, decrease, or no change.
 */
package com.zoho.nlp.raz.insights;

public enum ChangeType {
    INCREASE,
    DECREASE,
    NO_CHANGE
}

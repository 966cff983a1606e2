package com.zoho.nlp.trace;

/**
 * Colour a trace entry is shown in.
 */
public enum LogTextColor {
    /**
     * NONE, and any colour getColorCode has no case for, is drawn black.
     */
    NONE,
    BLUE,
    RED,
    GREEN,
    ORANGE
}

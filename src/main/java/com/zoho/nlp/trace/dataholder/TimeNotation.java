package com.zoho.nlp.trace.dataholder;

/**
 * Unit in which a traced start and end time were taken.
 */
public enum TimeNotation {
    /**
     * Picks the divisor in getTimeInMilliseconds. MILLI_SECOND is left unconverted.
     */
    NANO_SECOND,
    MICRO_SECOND,
    MILLI_SECOND
}

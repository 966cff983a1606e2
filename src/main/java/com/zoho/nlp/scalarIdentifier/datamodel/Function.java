package com.zoho.nlp.scalarIdentifier.datamodel;

/**
 * Default function the scalar identifier suggests for a column, as a dimension or as a measure.
 * Names match the engine's {@code com.zoho.nlp.function.Function}, which they are mapped to by
 * name.
 */
public enum Function {
    /**
     * Names are mapped by name to the engine's Function and from the keywords file, so renaming a
     * constant breaks that mapping.
     */
    SUM,
    MAXIMUM,
    MINIMUM,
    AVERAGE,
    COUNT,
    DISTINCT_COUNT,
    MEASURE,
    DIMENSION,
    ACTUAL,
    YEAR,
    QUARTER,
    MONTH,
    WEEK,
    DAY,
    WEEKDAY,
    FULLDATE,
    CONTINENT,
    COUNTRY,
    STATE_PROVINCE,
    COUNTY,
    CITY,
    ZIP_CODE
}

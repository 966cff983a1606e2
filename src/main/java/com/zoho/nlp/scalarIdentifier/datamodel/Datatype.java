package com.zoho.nlp.scalarIdentifier.datamodel;

/**
 * enum constants to represent the different col types
 * inside scalar-identifier
 */
public enum Datatype {
    /**
     * Describes a number
     */
    NUMBER,
    /**
     * Describes a positive number
     */
    POSITIVE_NUMBER,
    /**
     * Describes a decimal number
     */
    DECIMAL_NUMBER,

    /**
     * Not one of (xxx_NUMBER, ENUM, PLAIN, DATE, BOOLEAN)
     */
    AUTO,
    /**
     * Column has limited number of categories
     */
    ENUM,
    /**
     * Describes a col of plain col type
     */
    PLAIN,
    /**
     * Describes a col of date col type
     */
    DATE,
    /**
     * Describes a col of boolean col type
     */
    BOOLEAN,
    /**
     * Column could not be identified
     */
    UNIDENTIFIED,

    /**
     * Use <code>isMeasureColumn()</code> while consuming the API
     */
    @Deprecated
    PRIMARY_MEASURE,
    /**
     * To tag a number column as dimension column
     *
     * Use <code>isDimensionColumn()</code> while consuming the API
     */
    @Deprecated
    PRIMARY_DIMENSION,

    /**
     * Constants from here on carry no javadoc; their order sets ordinal() and compareTo(), so new
     * constants are safest added at the end.
     */
    CURRENCY,
    PERCENT,
    SEMI_AGGREGATIVE,
    TEMPERATURE,
    AGE,

    PERSON,
    NAME,
    ORG,
    EMAIL,
    URL,
    GEO,
    MULTI_LINE,

    // Geo scalar types
    CONTINENT,
    COUNTRY,
    STATE_PROVINCE,
    COUNTY,
    CITY_TOWN,
    PHONE,
    PINCODE,

    YEAR,
    MONTH,
    QUARTER,
    WEEK,
    DAY,
    WEEKDAY,
    MONTH_YEAR,
    QUARTER_YEAR,
    WEEK_YEAR
}

package com.zoho.nlp.raz.dataholder;

import com.zoho.nlp.dataholder.EntityType;

/**
 * {@link RAZEntityType} is an Enumeration for the predefined set of {@link EntityType}s with fixed integer representations. (eg. Greeting)
 */
public enum RAZEntityType implements EntityType {

    DIMENSION(0),
    MEASURE(1),
    DATE_CRITERIA(2),
    NUMERIC_CRITERIA(3),
    STRING_CRITERIA(4),
    TOP_BOTTOM_CRITERIA(5),
    GREETING(6);

    private int razEntityType;

    RAZEntityType (int razEntityType) {
        this.razEntityType = razEntityType;
    }

    @Override
    public int getEntityType() {
        return razEntityType;
    }
}

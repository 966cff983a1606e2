package com.zoho.nlp.raz.mapper;

import com.zoho.nlp.mapper.MapperEntityType;

/**
 * Roles of the entities of a RAZ query: dimension, measure, and criteria on either.
 */
public enum RAZMapperEntityType implements MapperEntityType {
    /**
     * The single-type import makes this the interface, not this package's enum of that name.
     */
    DIMENSION,
    MEASURE,
    DIMENSION_CRITERIA,
    MEASURE_CRITERIA,
    NONE
}

package com.zoho.nlp.raz.mapper;

/**
 * Role of a batch of entities in RAZMapperHelper: viewed dimension or measure, or a criteria on
 * either.
 */
enum MapperEntityType {
    /**
     * Separate from the com.zoho.nlp.mapper interface that RAZMapperEntityType implements.
     */
    DIMENSION,
    MEASURE,
    DIM_CRITERIA,
    MEAS_CRITERIA
}

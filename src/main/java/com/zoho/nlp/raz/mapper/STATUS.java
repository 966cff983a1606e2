package com.zoho.nlp.raz.mapper;

/**
 * Result of validating a table combination; a combination not yet checked has no entry.
 */
enum STATUS {
    VALID,
    INVALID,
    /**
     * UNKNOWN is a value of its own, apart from having no entry.
     */
    UNKNOWN
}

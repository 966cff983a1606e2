/*
 * Sort orders a Measure can carry; a new Measure starts with DEFAULT.
 */
package com.zoho.nlp.raz.dataholder;

public enum SortType {
    ASCENDING, DESCENDING, NO_SORT, DEFAULT
}

/*
 * Token kinds; NOREPLACE makes TokenMetaHolder keep the token text unchanged.
 */
package com.zoho.nlp.raz.querysuggestion.datamodel;

public enum TokenType {
    REPLACEWITHCOLUMN, REPLACEWITHFUNCTIONORCRITERIA, NOREPLACE;
}

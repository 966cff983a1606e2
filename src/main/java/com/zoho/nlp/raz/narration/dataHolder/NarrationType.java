/*
 * Selects which narration engine NarratedQueryHolder uses to phrase a query.
 */
package com.zoho.nlp.raz.narration.dataHolder;

public enum NarrationType {
    RAZ, 
    RAZ_CONVERSATION;
}

package com.zoho.nlp.conversation;

/**
 * What a follow-up query does to the entities of the previous one.
 */
public enum Action {
    ADD,
    REMOVE,
    REPLACE_FROM,
    REPLACE_TO
}

package com.zoho.nlp.conversation;

/**
 * Outcome of applying a conversation action.
 */
public enum ActionStatus {
    SUCCESS,
    ALL_REMOVED
}

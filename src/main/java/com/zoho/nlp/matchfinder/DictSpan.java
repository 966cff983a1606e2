package com.zoho.nlp.matchfinder;

/**
 * Dictionary matches of a query grouped by token span.
 */
public abstract class DictSpan {
}

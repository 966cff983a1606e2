package com.zoho.nlp;

/**
 * Base of the pluggable parts of the engine (mapper, ranker, cache, data model, ...) that are
 * created for a request through NLPUtil.
 */
public abstract class NLPRequestContext {
}

/*
 * Declares string-valued cache operations keyed by a system portal ID and a key, each also taking
 * a method name; subclasses supply the storage and also inherit request context.
 */
package com.zoho.nlp.cache;

import com.zoho.nlp.NLPRequestContext;

// Abstract class to abstract the cache implementation

public abstract class NLPCache extends NLPRequestContext {

    public abstract Boolean cacheInfo(Long systemPortalID, String key, String value, String methodName);

    public abstract String getCachedInfo(Long systemPortalID, String key, String methodName);

    public abstract Boolean dropCache(Long systemPortalID, String methodName);

    public abstract Boolean containsCache(Long systemPortalID, String key, String methodName);
}

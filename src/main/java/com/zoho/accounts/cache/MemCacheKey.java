/*
 * Holds a cache key, lowercased on construction, plus flags saying whether its value, and a null
 * value, may be cached.
 */
package com.zoho.accounts.cache;

public class MemCacheKey {

    private boolean isCacheable = Boolean.TRUE; //default cacheable

    private boolean isNullCacheable = Boolean.TRUE; //default for null-cacheable

    private final String key;


    /**
     * A null key throws NullPointerException here; both flags are set to true.
     */
    public MemCacheKey(String key) {
        this.key = key.toLowerCase();
        this.isCacheable = true;
        this.isNullCacheable = true;
    }

    /**
     * Both flags are taken from the suffix constant.
     */
    public MemCacheKey(String key, MemCacheConstants.MemCacheSuffixConstants suffix) {
        this.key = key.toLowerCase();
        this.isCacheable = suffix.isCacheable();
        this.isNullCacheable = suffix.isNullCacheable();
    }

    public String getKey() {
        return key;
    }

    /**
     * For example pool "users" and key "abc" give "users_abc".
     */
    public String getKeyWithPoolPrefix(String poolName) {
        return poolName + "_" + this.key;
    }

    public boolean isNullCacheable() {
        return this.isNullCacheable;
    }

    public boolean isCacheable() {
        return this.isCacheable;
    }

    @Override
    public String toString() {
        return this.key;
    }
}

/*
 * Contract for mapping a string key to a long hash value.
 */
package com.zoho.accounts.cache;

public interface IAMClusterHash {
    public long getHash(String key);
}

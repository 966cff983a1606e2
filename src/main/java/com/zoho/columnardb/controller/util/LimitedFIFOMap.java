package com.zoho.columnardb.controller.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map that keeps at most maxSize entries; putting one more drops the entry put first.
 */
public class LimitedFIFOMap<K, V> extends LinkedHashMap<K, V> {
    private final int maxSize;

    public LimitedFIFOMap(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Runs after every put. Insertion order makes the first-put entry eldest, and re-putting a
        // key keeps its old place.
        return size() > maxSize;
    }
}

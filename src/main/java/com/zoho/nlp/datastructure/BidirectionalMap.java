package com.zoho.nlp.datastructure;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map that finds a value by its key and a key by its value. Putting a key that is already there
 * replaces its old pairing. Several keys may share a value (a table ID to its cluster ID); the value
 * then finds the key put last.
 */
public class BidirectionalMap<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<K, V> keyToVal = new HashMap<>();
    private final Map<V, K> valToKey = new HashMap<>();

    public synchronized void put(K key, V val) {
        // Drops the key's old pairing first; otherwise the old value would still find this key
        // through getKey.
        removeKey(key);
        keyToVal.put(key, val);
        valToKey.put(val, key);
    }

    public V getVal(K key) {
        return keyToVal.get(key);
    }

    public V get(K key) {
        return keyToVal.get(key);
    }

    public K getKey(V val) {
        return valToKey.get(val);
    }

    public boolean containsKey(K key) {
        return keyToVal.containsKey(key);
    }

    public boolean containsValue(V val) {
        return valToKey.containsKey(val);
    }

    public synchronized V removeKey(K key) {
        V val = keyToVal.remove(key);
        if (val != null) {
            // The two-argument remove leaves the value alone if a later put gave it to another
            // key.
            valToKey.remove(val, key);
        }
        return val;
    }

    public synchronized K removeVal(V val) {
        K key = valToKey.remove(val);
        if (key != null) {
            // Only the key the value maps back to is removed; other keys sharing the value stay.
            keyToVal.remove(key);
        }
        return key;
    }

    public Set<K> getKeySet() {
        return keyToVal.keySet();
    }

    public Set<K> keySet() {
        return keyToVal.keySet();
    }

    public Set<V> getValSet() {
        return valToKey.keySet();
    }

    public Set<Map.Entry<K, V>> entrySet() {
        return keyToVal.entrySet();
    }

    public Integer size() {
        return keyToVal.size();
    }

    public boolean isEmpty() {
        return keyToVal.isEmpty();
    }
}

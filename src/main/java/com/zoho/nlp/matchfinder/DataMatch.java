package com.zoho.nlp.matchfinder;

/**
 * A value of a plain data dictionary that a query matched, with how well it matched (1 for a
 * full match).
 */
public class DataMatch<T> {

    private final T dataID;
    /**
     * A Double, so it may be null. toString prints "id:probability", e.g. "42:1.0".
     */
    private final Double probability;

    public DataMatch(T dataID, Double probability) {
        this.dataID = dataID;
        this.probability = probability;
    }

    public T getDataID() {
        return dataID;
    }

    public Double getProbability() {
        return probability;
    }

    @Override
    public String toString() {
        return dataID + ":" + probability;
    }
}

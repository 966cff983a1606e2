package com.zoho.nlp.matchfinder;

/**
 * A value to put in a plain data dictionary: its main text, the other texts it goes by, and the
 * id that a match on any of them gives back.
 */
public class DataHolder<T> {

    private final String data;
    /**
     * Kept as given, not copied; a match on any of these texts gives back dataID.
     */
    private final String[] alternateData;
    /**
     * The caller's id type; DataMatch returns the same type.
     */
    private final T dataID;

    public DataHolder(String data, String[] alternateData, T dataID) {
        this.data = data;
        this.alternateData = alternateData;
        this.dataID = dataID;
    }

    public String getData() {
        return data;
    }

    public String[] getAlternateData() {
        return alternateData;
    }

    public T getDataID() {
        return dataID;
    }
}

package com.calvodex.eum.url.httpclient;

/**
 * A request header or parameter: name and value.
 */
public class NVPair {

    private final String name;
    private final String value;

    /**
     * Both values are fixed at construction and kept as given, null included.
     */
    public NVPair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}

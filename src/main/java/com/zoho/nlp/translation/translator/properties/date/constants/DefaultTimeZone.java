package com.zoho.nlp.translation.translator.properties.date.constants;

/**
 * Default time zone id of the date properties XML.
 */
public class DefaultTimeZone {

    /**
     * Null until set; nothing here checks the id.
     */
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}

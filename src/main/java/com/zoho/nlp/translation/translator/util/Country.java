package com.zoho.nlp.translation.translator.util;

/**
 * A country of the date properties XML, by its ISO code, with its name.
 */
public class Country {

    /**
     * Both null until set; the code is not checked against the ISO list here.
     */
    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

package com.zoho.nlp.translation.translator.properties.date.constants;

/**
 * Default locale of the date properties XML: a language and a country code.
 */
public class DefaultLocale {

    /**
     * Both null until set; nothing here checks the codes.
     */
    private String lang;
    private String countryCode;

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
}

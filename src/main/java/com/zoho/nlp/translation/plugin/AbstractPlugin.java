package com.zoho.nlp.translation.plugin;

import com.zoho.nlp.translation.datastructure.StandardCriteria;

import java.util.Locale;
import java.util.TimeZone;

/**
 * A product plugin: turns a translated criteria into that product's filters.
 */
public abstract class AbstractPlugin {

    /**
     * SearchPlugin reads a null time zone or locale as the JVM default.
     */
    public abstract PluginFilter[] getFilters(StandardCriteria standardCriteria, TimeZone timeZone, Locale locale);
}

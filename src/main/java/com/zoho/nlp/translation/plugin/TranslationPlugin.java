/*
 * Turns a StandardCriteria into an array of PluginFilter objects for the selected target. The enum
 * value picks a fresh AbstractPlugin implementation, whose getFilters does the conversion with the
 * given time zone and locale, and NLPTracer start and end actions surround the call.
 */
package com.zoho.nlp.translation.plugin;

import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.translation.datastructure.StandardCriteria;
import com.zoho.nlp.translation.plugin.calendar.CalendarDatePlugin;
import com.zoho.nlp.translation.plugin.reports.ReportsPlugin;
import com.zoho.nlp.translation.plugin.reports.SearchPlugin;
import com.zoho.nlp.translation.plugin.search.SearchDatePlugin;

import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Logger;

public class TranslationPlugin {

    private static final Logger LOGGER = Logger.getLogger(TranslationPlugin.class.getName());

    public enum ZohoPlugin {

        ZOHO_REPORTS, ZOHO_SEARCH, ZOHO_RECRUIT, ZOHO_CALENDAR, ZOHO_NLP_SEARCH
    }
   
    public PluginFilter[] transformFilter(ZohoPlugin zohoPlugin, StandardCriteria standardCriteria, TimeZone timeZone, Locale locale) {
        NLPTracer.startMethodAction("TranslationPlugin.transformFilter", new StringTrace(""));
        // A new plugin instance is created on every call; none is cached.
        AbstractPlugin plugin = getZohoPlugin(zohoPlugin);
        PluginFilter[] pluginFilter = plugin.getFilters(standardCriteria, timeZone, locale);
        // The end action records the filters through Arrays.toString; if getFilters throws, no end
        // action is recorded.
        NLPTracer.endMethodAction("TranslationPlugin.transformFilter", new StringTrace(Arrays.toString(pluginFilter)));
        return pluginFilter;
    }

    /**
     * A null value and any enum constant without a case, such as the recruit constant, both raise
     * IllegalArgumentException with the same message.
     */
    private AbstractPlugin getZohoPlugin(ZohoPlugin zohoPlugin){
        if( null == zohoPlugin){
            throw new IllegalArgumentException("plugin not designed");
        }
        
        switch ( zohoPlugin ) {
            case ZOHO_REPORTS: 
                return new ReportsPlugin();
            case ZOHO_SEARCH: 
                return new SearchPlugin();
            case ZOHO_CALENDAR: 
                return new CalendarDatePlugin();
            case ZOHO_NLP_SEARCH:
                return new SearchDatePlugin();
            default:
                throw new IllegalArgumentException("plugin not designed");
        }
    }
}

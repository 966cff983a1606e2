/*
 * Keeps one user date setting per thread: init clears any old value, fills a missing country from
 * the locale's country code, then stores it for later reads.
 */
package com.zoho.nlp.threadlocal;

import com.zoho.nlp.translation.translator.properties.date.DatePropertiesHelper;
import com.zoho.nlp.translation.translator.properties.date.DateProperty;

import java.util.Locale;

public class TranslationThreadLocal {
	
    private static ThreadLocal<DateProperty> userDatePropertyThreadLocal;
    
    static
    {
        userDatePropertyThreadLocal = new ThreadLocal<DateProperty>(){

            @Override
            protected DateProperty initialValue() 
            {
                // When nothing is set, reads return null, so callers must allow for no setting.
                return null;
            }
        };
    }
    public static void init(DateProperty userDateProperty) {
        // Clearing first drops a value left on this thread by an earlier call.
        cleanAll();
        // A country already present is kept, and a null setting is stored as null.
        if(userDateProperty!=null && userDateProperty.getCountry()==null) {
            Locale locale = userDateProperty.getLocale();
            if(locale != null){
                userDateProperty.setCountry(DatePropertiesHelper.getCountry(locale.getCountry()));
            }
        }
        setUserDateProperty(userDateProperty);
    }
    public static void setUserDateProperty(DateProperty userDateProperty) {
        userDatePropertyThreadLocal.set(userDateProperty);
    }
    
    public static DateProperty getUserDateProperty() {
        return userDatePropertyThreadLocal.get();
    }

    public static void cleanAll() {
        userDatePropertyThreadLocal.remove();
    }
}

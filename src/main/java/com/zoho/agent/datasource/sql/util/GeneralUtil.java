package com.zoho.agent.datasource.sql.util;

/**
 * Conversions of settings read as text.
 */
public class GeneralUtil {

    /**
     * The value as an int; null, an empty or a non-numeric value gives 0.
     */
    public static int getObjectAsInt(Object value) {
        if (value == null) {
            return 0;
        }
        try {
            // Blanks around the number are ignored, so " 42 " gives 42; a number outside the int
            // range also gives 0.
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

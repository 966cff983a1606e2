/*
 * Escapes text for HTML and wraps it in a colored span.
 */
package com.zoho.nlp.util;

/**
 * Small helpers for the HTML form of traces.
 */
public class HTMLUtil {

    public static String escape(String text) {
        if (text == null) {
            return "null";
        }
        // Ampersands are replaced first, so the entities added after them are not escaped a second
        // time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static String getHtmlSpan(String text, String color) {
        return "<span style=\"color:" + color + "\">" + escape(text) + "</span>";
    }
}

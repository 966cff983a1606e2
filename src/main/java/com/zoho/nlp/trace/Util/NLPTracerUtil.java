/*
 * Maps trace colours to hex codes, turns start and end readings into milliseconds, and builds the
 * indented HTML line of a timed entry from those two helpers.
 */
package com.zoho.nlp.trace.Util;

import com.zoho.nlp.trace.LogTextColor;
import com.zoho.nlp.trace.dataholder.TimeNotation;
import com.zoho.nlp.util.HTMLUtil;

/**
 * Colours, units and HTML fragments for trace output.
 */
public class NLPTracerUtil {

    public static String getColorCode(LogTextColor logTextColor) {
        // Null and NONE both fall back to black.
        if (logTextColor == null) {
            return "#000000";
        }
        switch (logTextColor) {
            case BLUE:
                return "#1a5fb4";
            case RED:
                return "#c01c28";
            case GREEN:
                return "#26a269";
            case ORANGE:
                return "#e66100";
            default:
                return "#000000";
        }
    }

    public static String getHtmlSpan(String text, String color) {
        return HTMLUtil.getHtmlSpan(text, color);
    }

    /**
     * Elapsed time between the two readings, converted from the given unit to milliseconds.
     */
    public static Long getTimeInMilliseconds(TimeNotation timeNotation, Long startTime, Long endTime) {
        // Integer division truncates: 2,500,000 ns and 2,500 µs both give 2 ms. MILLI_SECOND and a
        // null unit return the difference unchanged.
        long elapsed = endTime - startTime;
        if (timeNotation == TimeNotation.NANO_SECOND) {
            return elapsed / 1000000;
        } else if (timeNotation == TimeNotation.MICRO_SECOND) {
            return elapsed / 1000;
        }
        return elapsed;
    }

    public static String getHtmlString(String methodID, String message, Long startTime, Long endTime, TimeNotation timeNotation, int innerMethodNumber, LogTextColor logTextColor) {
        String color = getColorCode(logTextColor);
        StringBuilder html = new StringBuilder();
        // Each nesting level indents by 20 px, so innerMethodNumber 3 gives margin-left:60px.
        html.append("<div style=\"margin-left:").append(innerMethodNumber * 20).append("px\">");
        html.append(getHtmlSpan(methodID, color)).append(" ").append(getHtmlSpan(message, color));
        // Method, message and time share one colour and are separated by single spaces.
        html.append(" ").append(getHtmlSpan(getTimeInMilliseconds(timeNotation, startTime, endTime) + " ms", color));
        html.append("</div>");
        return html.toString();
    }
}

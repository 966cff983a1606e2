/*
 * Wraps a plain message as trace data: escaped through HTMLUtil for the HTML view, returned
 * unchanged as text.
 */
package com.zoho.nlp.trace;

import com.zoho.nlp.util.HTMLUtil;

/**
 * A plain text trace message.
 */
public class StringTrace implements TraceDataInterface {

    private final String message;

    public StringTrace(String message) {
        this.message = message;
    }

    @Override
    public String toHTMLString() {
        return HTMLUtil.escape(message);
    }

    @Override
    public String toString() {
        return message;
    }
}

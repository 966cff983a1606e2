package com.zoho.nlp.trace;

/**
 * Data attached to a trace entry: an input, output or message.
 */
public interface TraceDataInterface {

    /**
     * The returned text goes straight into the HTML trace as markup.
     */
    public String toHTMLString();
}

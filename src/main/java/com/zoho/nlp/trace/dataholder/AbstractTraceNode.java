/*
 * Base for trace tree entries, stamping each with its creation time in milliseconds and requiring
 * text and HTML renderings.
 */
package com.zoho.nlp.trace.dataholder;

public abstract class AbstractTraceNode {

    private long timeCreated;

    public AbstractTraceNode(){
        this.timeCreated = System.currentTimeMillis();
    }
    public abstract String toString(int level);

    public abstract String[] toHTMLString(int i);

    public abstract String[] toHTMLString();
}

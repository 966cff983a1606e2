/*
 * Trace entry that opens a method call, holding the method ID and its input. It renders as an
 * indented "[INP]" text line, or as HTML with an "Input" heading followed by the input's own HTML.
 * A null input prints as "null" in both forms.
 */
package com.zoho.nlp.trace.dataholder;

import com.zoho.nlp.trace.TraceDataInterface;

public class StartNode extends AbstractTraceNode{

    private TraceDataInterface input;
    private String methodID;

    public StartNode(String methodID, TraceDataInterface input){
        this.methodID = methodID;
        this.input = input;
    }

    @Override
    public String[] toHTMLString() {
        StringBuilder htmlBuilder = new StringBuilder();

        htmlBuilder.append("Input").append(" ").append(this.methodID);
        htmlBuilder.append("<br/>");

        if(this.input != null){
            htmlBuilder.append(this.input.toHTMLString());
        }else{
            htmlBuilder.append("null");
        }

        return new String[]{htmlBuilder.toString()};
    }

    /**
     * At level 0, id "parse" and input "abc" give "[INP]\tparse abc" with no leading tab.
     */
    @Override
    public String toString(int level) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i< level; i++){
            sb.append("\t");
        }
        StringBuilder builder = new StringBuilder();
        builder.append(sb).append("[INP]").append("\t").append(this.methodID).append(" ").append(String.valueOf(this.input));

        return builder.toString();
    }

    /**
     * innerMethodNumber is not used, so the output equals toHTMLString().
     */
    @Override
    public String[] toHTMLString(int innerMethodNumber) {
        StringBuilder htmlBuilder = new StringBuilder();

        htmlBuilder.append("Input").append(" ").append(this.methodID);
        htmlBuilder.append("<br/>");

        if(this.input != null){
            htmlBuilder.append(this.input.toHTMLString());
        }else{
            htmlBuilder.append("null");
        }

        return new String[]{htmlBuilder.toString()};
    }

    public String getMethodID(){
        return this.methodID;
    }

    /**
     * Calls toString on the input directly, so a null input throws NullPointerException here even
     * though the renderings tolerate it.
     */
    public String getInput() {
        return this.input.toString();
    }
}

/*
 * Trace entry that closes a method call, holding the method ID, its output, and whether it ended
 * normally or by exception. The text form tags the line with the type's abbreviation, matching the
 * tags Tracer logs, while both HTML overloads use the full label and build the same single-element
 * array.
 */
package com.zoho.nlp.trace.dataholder;

import com.zoho.nlp.trace.TraceDataInterface;

public class EndNode extends AbstractTraceNode {

    private OutputType outputType;

    private TraceDataInterface output;

    private String methodID;

    /**
     * The full label heads HTML output, and the abbreviation becomes the bracketed tag in text
     * output.
     */
    public static enum OutputType {
        NORMAL("Output", "OUTP"),
        EXCEPTION("Exception", "EXCP");

        private String full;
        private String abbr;

        OutputType(String full, String abbr) {
            this.full = full;
            this.abbr = abbr;
        }

        public String getFull() {
            return String.valueOf(full);
        }

        public String getAbbr() {
            return String.valueOf(abbr);
        }

        @Override
        public String toString() {
            return full;
        }
    }

    /**
     * outputType must be non-null, because every rendering dereferences it; output may be null and
     * is then shown as "null".
     */
    public EndNode(String methodID, OutputType outputType, TraceDataInterface output) {
        this.methodID = methodID;
        this.outputType = outputType;
        this.output = output;
    }

    public String[] toHTMLString() {
        StringBuilder htmlBuilder = new StringBuilder();

        htmlBuilder.append(outputType.getFull());
        htmlBuilder.append(" ").append(methodID);
        htmlBuilder.append("<br/>");

        if(this.output != null){
            htmlBuilder.append(this.output.toHTMLString());
        }else{
            htmlBuilder.append("null");
        }

        return new String[]{htmlBuilder.toString()};
    }

    /**
     * One tab per level: at level 2, a NORMAL end of "parse" with null output gives
     * "\t\t[OUTP]\tparse null".
     */
    @Override
    public String toString(int level) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < level; i++) {
            sb.append("\t");
        }

        StringBuilder builder = new StringBuilder();
        builder.append(sb);
        builder.append("[").append(this.outputType.getAbbr()).append("]").append("\t");
        builder.append(this.methodID).append(" ");
        builder.append(String.valueOf(this.output));

        return builder.toString();
    }

    @Override
    public String[] toHTMLString(int innerMethodNumber) {
        StringBuilder htmlBuilder = new StringBuilder();

        htmlBuilder.append(outputType.getFull());
        htmlBuilder.append(" ").append(this.methodID);
        htmlBuilder.append("<br/>");

        if(this.output != null){
            htmlBuilder.append(this.output.toHTMLString());
        }else{
            htmlBuilder.append("null");
        }

        return new String[]{htmlBuilder.toString()};
    }
}

/*
 * Trace entry holding a free-form message attached to a method ID between its start and end. It
 * renders as an indented "[MSG]" text line or as an HTML block with a "Message" heading followed
 * by the message's own HTML, and a null message renders as "null".
 */
package com.zoho.nlp.trace.dataholder;

import com.zoho.nlp.trace.TraceDataInterface;

public class MessageNode extends AbstractTraceNode {

    private String methodID;

    private TraceDataInterface message;

    public MessageNode(String methodID, TraceDataInterface message){
        this.methodID = methodID;
        this.message = message;
    }

    /**
     * Returns the stored TraceDataInterface itself, typed as Object.
     */
    public Object getMessage() {
        return this.message;
    }

    @Override
    public String[] toHTMLString() {
        StringBuilder htmlBuilder = new StringBuilder();

        htmlBuilder.append("Message").append(" ").append(this.methodID);
        htmlBuilder.append("<br/>");

        if(this.message != null){
            htmlBuilder.append(this.message.toHTMLString());
        }else{
            htmlBuilder.append("null");
        }

        return new String[]{htmlBuilder.toString()};
    }

    /**
     * At level 1, id "parse" and message "ok" give "\t[MSG]\tparse ok".
     */
    @Override
    public String toString(int level) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i< level; i++){
            sb.append("\t");
        }

        StringBuilder builder = new StringBuilder();
        builder.append(sb).append("[MSG]").append("\t").append(this.methodID).append(" ").append(String.valueOf(this.message));

        return builder.toString();
    }

    /**
     * innerMethodNumber is not used, so the output equals toHTMLString().
     */
    @Override
    public String[] toHTMLString(int innerMethodNumber) {
        StringBuilder htmlBuilder = new StringBuilder();

        htmlBuilder.append("Message").append(" ").append(this.methodID);
        htmlBuilder.append("<br/>");

        if(this.message != null){
            htmlBuilder.append(this.message.toHTMLString());
        }else{
            htmlBuilder.append("null");
        }

        return new String[]{htmlBuilder.toString()};
    }

    /**
     * Unlike the renderings, this calls toString directly, so a null message throws
     * NullPointerException.
     */
    public String getMessageForJson() {
        return this.message.toString();
    }

    public String getMethodID() {
        return this.methodID;
    }
}

/*
 * Holds two growing buffers, one plain and one HTML, that callers append to piece by piece. The
 * getters return their text, and reading the HTML form first appends a trailing break.
 */
package com.zoho.nlp.raz.insights;

public class InsightNarratorBuilder {

    /**
     * Neither buffer is ever reset, so text accumulates for the lifetime of the instance.
     */
    private StringBuilder insightNarrationBuilder = new StringBuilder("");
    private StringBuilder insightNarrationHtmlBuilder = new StringBuilder("");

    public void updateInsightNarrationBuilder(String content) {
        insightNarrationBuilder.append(content);
    }

    public void updateInsightNarrationHtmlBuilder(String content) {
        insightNarrationHtmlBuilder.append(content);
    }

    /**
     * Unlike the HTML getter, this does not modify its buffer, so repeated calls return the same
     * text.
     */
    public String getInsightNarration() {
        return insightNarrationBuilder.toString();
    }

    /**
     * Each call adds "</br>" to the HTML buffer, so calling this changes later
     * getInsightNarrationHtml results.
     */
    public String getInsightNarrationHtml() {
        insightNarrationHtmlBuilder.append("</br>");
        return insightNarrationHtmlBuilder.toString();
    }
}

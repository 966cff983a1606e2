/*
 * Collects narration lines in plain and HTML form in two parallel lists. The group message buffers
 * are returned trimmed.
 */
package com.zoho.nlp.raz.insights;

import java.util.ArrayList;
import java.util.List;

public class InsightGroup {
    private StringBuilder groupMessage = new StringBuilder("");
    private StringBuilder groupMessageHtml = new StringBuilder("");
    private List<String> insightsNarration = new ArrayList<>();
    private List<String> insightsNarrationHtml = new ArrayList<>();

    /**
     * Both lists grow together, so entry i of the plain list matches entry i of the HTML list.
     */
    public void updateInsightNarration(String insightNarration, String insightNarrationHtml) {
        this.insightsNarration.add(insightNarration);
        this.insightsNarrationHtml.add(insightNarrationHtml);
    }

    public String getGroupMessage() {
        return this.groupMessage.toString().trim();
    }

    public String getGroupMessageHtml() {
        return this.groupMessageHtml.toString().trim();
    }

    /**
     * toArray returns a new array, so changes to it do not affect the stored list.
     */
    public String[] getInsightsNarration() {
        return insightsNarration.toArray(new String[insightsNarration.size()]);
    }

    public String[] getInsightsNarrationHtml() {
        return insightsNarrationHtml.toArray(new String[insightsNarrationHtml.size()]);
    }
}

/*
 * Extends Template with a list of integers that the loaders attach as column spans. It stays null
 * until addTemplateColumnSpan stores the given list itself, replacing any earlier one.
 */
package com.zoho.nlp.raz.querysuggestion.datamodel;

import java.util.List;

public class IntegrationDBTemplate extends Template {

    private List<Integer> templateColumnSpans;

    public IntegrationDBTemplate(String template, String nertemplate) {
        super(template, nertemplate);
    }

    public void addTemplateColumnSpan(List<Integer> array) {
        this.templateColumnSpans = array;
    }

    public List<Integer> getTemplateColumnSpans() {
        return this.templateColumnSpans;
    }
}

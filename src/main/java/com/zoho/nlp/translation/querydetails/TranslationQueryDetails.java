package com.zoho.nlp.translation.querydetails;

import com.zoho.nlp.translation.datastructure.StandardCriteria;
import com.zoho.nlp.translation.plugin.PluginFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import opennlp.tools.util.Span;

/**
 * Result of translating one criteria text: the query and its tokens, the NER and chunk spans
 * found in it, the criteria, and the plugin filters made from the criteria.
 */
public class TranslationQueryDetails {

    private final String query;
    private final String[] tokens;
    private final Span[] nerTags;
    private final Span[] chunkTags;
    private StandardCriteria criteria;
    private final List<PluginFilter> pluginFilters = new ArrayList<>();

    public TranslationQueryDetails(String query, String[] tokens, Span[] nerTags, Span[] chunkTags, StandardCriteria criteria) {
        this.query = query;
        this.tokens = tokens;
        this.nerTags = nerTags;
        this.chunkTags = chunkTags;
        this.criteria = criteria;
    }

    public String getQuery() {
        return query;
    }

    public String[] getTokens() {
        return tokens;
    }

    public Span[] getNERTags() {
        return nerTags;
    }

    public Span[] getChunkTags() {
        return chunkTags;
    }

    public StandardCriteria getCriteria() {
        return criteria;
    }

    public void setCriteria(StandardCriteria criteria) {
        this.criteria = criteria;
    }

    public PluginFilter[] getPluginFilters() {
        return pluginFilters.toArray(new PluginFilter[pluginFilters.size()]);
    }

    public void addPluginFilters(PluginFilter[] filters) {
        if (filters != null) {
            pluginFilters.addAll(Arrays.asList(filters));
        }
    }
}

package com.zoho.nlp.translation.querydetails;

import com.zoho.nlp.translation.datastructure.StandardCriteria;
import com.zoho.nlp.translation.plugin.PluginFilter;

import java.util.Arrays;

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
    /**
     * The filters start as an empty array, so getPluginFilters never returns null.
     */
    private PluginFilter[] pluginFilters = new PluginFilter[0];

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

    /**
     * While all filters share one element type, the array keeps the element type the plugin made it with (for example SearchQuery[]).
     */
    public PluginFilter[] getPluginFilters() {
        return pluginFilters;
    }

    public void addPluginFilters(PluginFilter[] filters) {
        if (filters == null || filters.length == 0) {
            return;
        }
        if (pluginFilters.length == 0) {
            // The first non-empty array is kept as it is, not copied, so later writes to the
            // caller's array show here.
            pluginFilters = filters;
        } else {
            // The current element type is kept only when the new elements fit in it; otherwise
            // PluginFilter[] is used, so arraycopy can't throw ArrayStoreException. SearchQuery[]
            // followed by ReportsFilter[] gives PluginFilter[].
            Class<? extends PluginFilter[]> type = pluginFilters.getClass().getComponentType().isAssignableFrom(filters.getClass().getComponentType())
                    ? pluginFilters.getClass() : PluginFilter[].class;
            PluginFilter[] merged = Arrays.copyOf(pluginFilters, pluginFilters.length + filters.length, type);
            System.arraycopy(filters, 0, merged, pluginFilters.length, filters.length);
            pluginFilters = merged;
        }
    }
}

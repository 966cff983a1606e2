package com.zoho.nlp.translation.plugin.search;

import com.zoho.nlp.translation.plugin.reports.SearchPlugin;

/**
 * NLP search plugin: a date criteria becomes the same search range queries over time as for
 * search.
 */
public class SearchDatePlugin extends SearchPlugin {
}

package com.zoho.nlp.translation.plugin;

/**
 * A criteria turned into the filter form of a product plugin.
 */
public abstract class PluginFilter {
}

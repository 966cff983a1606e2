package com.zoho.nlp.stats;

/**
 * A class that pushes the NLP stats somewhere; named by RAZ_STATSPUSH_CLASS_TYPE and created by
 * RAZUtil.getStatsPushClass.
 */
public interface StatsPushInterface {
}

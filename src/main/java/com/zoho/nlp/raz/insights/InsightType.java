/*
 * Two-valued category: DATE_INSIGHT or NON_DATE_INSIGHT.
 */
package com.zoho.nlp.raz.insights;

public enum InsightType {
	DATE_INSIGHT,
	NON_DATE_INSIGHT;
}

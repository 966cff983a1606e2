package com.zoho.nlp.raz.insights;

/**
 * Keep correlation info
 */

public class InsightCorrelation
{
}

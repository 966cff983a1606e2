/*
 * Empty class in the trend package; it holds no fields or methods.
 */
package com.zoho.nlp.raz.insights.group.trend;

public class AvgDateInsight {

}

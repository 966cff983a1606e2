/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.zoho.nlp.raz.insights;

public class ChartData {

}

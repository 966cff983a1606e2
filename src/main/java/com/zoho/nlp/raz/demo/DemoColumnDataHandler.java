/*
 * Declares an empty class with no fields or methods.
 */
package com.zoho.nlp.raz.demo;

public class DemoColumnDataHandler {
}

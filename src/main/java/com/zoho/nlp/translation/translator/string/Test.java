/*
 * Declares an empty public class Test with no fields or methods.
 */
package com.zoho.nlp.translation.translator.string;

public class Test {
}

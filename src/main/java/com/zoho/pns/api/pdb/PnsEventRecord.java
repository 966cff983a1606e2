/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.zoho.pns.api.pdb;

public class PnsEventRecord {
}

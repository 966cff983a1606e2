/*
 * Declares an empty class with no members.
 */
package com.zoho.accounts;

public class TagUtil {
}

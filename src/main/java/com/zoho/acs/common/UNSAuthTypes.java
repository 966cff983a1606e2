/*
 * Integer codes for authentication types, fixed as non-contiguous constants.
 */
package com.zoho.acs.common;

public class UNSAuthTypes {
	public static final int IAMTICKET = 0;
	public static final int AUTH_TOKEN = 1;
	public static final int CLIENT_AUTH_TOKEN = 8;
	public static final int OAUTH = 9;
	public static final int CLIENT_OAUTH_TOKEN = 11;

}

/*
 * Integer codes for authentication kinds, stored in UNSAuthentication.authtype and sent as
 * strings.
 */
package com.zoho.pns.api.internal;

public class UNSAuthTypes {
	public static final int IAMTICKET=0;
	public static final int AUTH_TOKEN=1;
	public static final int CLIENT_AUTH_TOKEN=8;
	public static final int OAUTH=9;
	public static final int CLIENT_OAUTH_TOKEN=11;	
}

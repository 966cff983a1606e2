/*
 * Short string codes for the client a request comes from, grouped in AccessFrom.
 */
package com.zoho.pns.api;

public class PnsConstants
{
	public static class AccessFrom
	{
		public static final String WEB = "WEB";
		public static final String ANDROID = "AND";
		public static final String IOS = "IOS";
		public static final String RESTAPI = "RST";
	}
}

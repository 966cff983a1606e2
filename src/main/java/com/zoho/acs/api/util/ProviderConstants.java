/*
 * Provider name constants; PUHSYME holds the value "PUSHY", so match on values.
 */
package com.zoho.acs.api.util;

public class ProviderConstants {
	public static final String BAIDU = "BAIDU";
	public static final String JPUSH = "JPUSH";
	public static final String PUHSYME = "PUSHY";
	public static final String FCM = "FCM";
}

/*
 * Groups push provider names as public string constants for shared reference.
 */
package com.zoho.pns.api.util;

public class ProviderConstants {

	public static final String BAIDU = "BAIDU";
	public static final String JPUSH = "JPUSH";
	public static final String PUHSYME = "PUSHY";
	public static final String FCM = "FCM";

}

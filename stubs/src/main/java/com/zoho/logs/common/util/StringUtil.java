// Stand-in for the log client library's string helpers (com.zoho.logs.common.util), which no registry serves.
package com.zoho.logs.common.util;

public class StringUtil {

	public static boolean isNotEmpty(String value) {
		return value != null && !value.isEmpty();
	}
}

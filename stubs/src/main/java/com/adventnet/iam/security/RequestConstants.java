/*
 * Stand-in for the security library's request constants (com.adventnet.iam.security.RequestConstants).
 */
package com.adventnet.iam.security;

public interface RequestConstants
{
	public static enum HEADER_NAME
	{
		SYSTEM_AUTHORIZATION("X-ZS-SystemAuthorization"); // No I18N

		private final String value;

		private HEADER_NAME(String value)
		{
			this.value = value;
		}

		public String getValue()
		{
			return value;
		}
	}
}

/*
 * Stand-in for the security library's API helpers (com.zoho.security.api.Util).
 */
package com.zoho.security.api;

public class Util
{
	/**
	 * The URL with its query values replaced by "*", for logs.
	 */
	public static String getMaskedUrl(String url)
	{
		if(url == null)
		{
			return null;
		}
		int q = url.indexOf('?');
		if(q == -1)
		{
			return url;
		}
		StringBuilder sb = new StringBuilder(url.substring(0, q + 1));
		String[] pairs = url.substring(q + 1).split("&");
		for(int i = 0; i < pairs.length; i++)
		{
			if(i > 0)
			{
				sb.append('&');
			}
			int eq = pairs[i].indexOf('=');
			sb.append(eq == -1 ? pairs[i] : pairs[i].substring(0, eq + 1) + "*");
		}
		return sb.toString();
	}
}

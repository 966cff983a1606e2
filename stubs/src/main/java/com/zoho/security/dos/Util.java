/*
 * Stand-in for the security library's DoS helpers (com.zoho.security.dos.Util).
 */
package com.zoho.security.dos;

public class Util
{
	/**
	 * A duration such as "30S", "10M", "2H" or "1D" (a bare number is milliseconds) in milliseconds.
	 */
	public static long getTimeInMillis(String duration)
	{
		String d = duration.trim().toUpperCase();
		char unit = d.charAt(d.length() - 1);
		if(Character.isDigit(unit))
		{
			return Long.parseLong(d);
		}
		long n = Long.parseLong(d.substring(0, d.length() - 1));
		switch(unit)
		{
			case 'S': return n * 1000L;
			case 'M': return n * 60 * 1000L;
			case 'H': return n * 60 * 60 * 1000L;
			case 'D': return n * 24 * 60 * 60 * 1000L;
			default: throw new IllegalArgumentException("Invalid duration " + duration);
		}
	}
}

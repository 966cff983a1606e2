/*
 * Stand-in for the security library's range (com.zoho.security.api.Range): the hash values from
 * start to end, both included.
 */
package com.zoho.security.api;

public class Range
{
	private final long start;
	private final long end;

	private Range(long start, long end)
	{
		this.start = start;
		this.end = end;
	}

	public static Range createRange(long start, long end, String name)
	{
		return new Range(start, end);
	}

	public boolean contains(long value)
	{
		return value >= start && value <= end;
	}
}

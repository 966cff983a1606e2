/*
 * Stand-in for the security library's cache node settings (com.zoho.security.cache.CacheConfiguration):
 * a Redis node, its database and pool sizes, and the range of key hashes it holds.
 */
package com.zoho.security.cache;

import com.zoho.security.api.Range;

public class CacheConfiguration
{
	private final String name;
	private final String host;
	private final int port;
	private int db;
	private int minIdle;
	private int maxIdle;
	private int readTimeoutInMilliSeconds;
	private Range range;

	public CacheConfiguration(String name, String host, int port)
	{
		this.name = name;
		this.host = host;
		this.port = port;
	}

	public void setDb(int db)
	{
		this.db = db;
	}

	public void setMinIdle(int minIdle)
	{
		this.minIdle = minIdle;
	}

	public void setMaxIdle(int maxIdle)
	{
		this.maxIdle = maxIdle;
	}

	public void setReadTimeoutInMilliSeconds(int readTimeoutInMilliSeconds)
	{
		this.readTimeoutInMilliSeconds = readTimeoutInMilliSeconds;
	}

	public void setRange(Range range)
	{
		this.range = range;
	}

	/**
	 * A node with no range holds every hash.
	 */
	public boolean isInRange(long hash)
	{
		return range == null || range.contains(hash);
	}
}

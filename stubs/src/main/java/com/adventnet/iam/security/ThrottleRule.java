/*
 * Stand-in for the security library's throttle rule (com.adventnet.iam.security.ThrottleRule): at
 * most threshold accesses within a window; past it the access is locked, by a captcha (HIP) or
 * outright (BLOCK).
 */
package com.adventnet.iam.security;

public abstract class ThrottleRule
{
	public static enum LockType
	{
		HIP, BLOCK;
	}

	private final long windowMillis;
	private final int threshold;
	private final LockType lockType;

	protected ThrottleRule(String window, int threshold, LockType lockType)
	{
		this.windowMillis = com.zoho.security.dos.Util.getTimeInMillis(window);
		this.threshold = threshold;
		this.lockType = lockType;
	}

	public long getWindowMillis()
	{
		return windowMillis;
	}

	public int getThreshold()
	{
		return threshold;
	}

	public LockType getLockType()
	{
		return lockType;
	}

	/**
	 * The start of the window that the given time falls in.
	 */
	abstract long windowStart(long now);
}

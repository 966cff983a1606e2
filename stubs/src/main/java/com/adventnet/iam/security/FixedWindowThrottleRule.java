/*
 * Stand-in for the security library's fixed window rule (com.adventnet.iam.security.FixedWindowThrottleRule):
 * windows of the given length, counted from the epoch.
 */
package com.adventnet.iam.security;

public class FixedWindowThrottleRule extends ThrottleRule
{
	public FixedWindowThrottleRule(String window, int threshold)
	{
		super(window, threshold, LockType.BLOCK);
	}

	@Override
	long windowStart(long now)
	{
		return now - now % getWindowMillis();
	}
}

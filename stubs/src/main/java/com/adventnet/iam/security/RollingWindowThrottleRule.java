/*
 * Stand-in for the security library's rolling window rule (com.adventnet.iam.security.RollingWindowThrottleRule):
 * the window is the given length up to now; with hip set the lock asks for a captcha.
 */
package com.adventnet.iam.security;

public class RollingWindowThrottleRule extends ThrottleRule
{
	public RollingWindowThrottleRule(String window, int threshold, boolean hip)
	{
		super(window, threshold, hip ? LockType.HIP : LockType.BLOCK);
	}

	@Override
	long windowStart(long now)
	{
		return now - getWindowMillis();
	}
}

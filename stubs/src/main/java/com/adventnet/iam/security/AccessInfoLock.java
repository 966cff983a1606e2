/*
 * Stand-in for the security library's access lock (com.adventnet.iam.security.AccessInfoLock).
 */
package com.adventnet.iam.security;

public class AccessInfoLock
{
	private final ThrottleRule.LockType lockType;
	private final long lockedTime;

	AccessInfoLock(ThrottleRule.LockType lockType, long lockedTime)
	{
		this.lockType = lockType;
		this.lockedTime = lockedTime;
	}

	public ThrottleRule.LockType getLockType()
	{
		return lockType;
	}

	public long getLockedTime()
	{
		return lockedTime;
	}
}

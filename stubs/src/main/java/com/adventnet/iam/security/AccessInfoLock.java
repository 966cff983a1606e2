/*
 * Stand-in for the security library's access lock (com.adventnet.iam.security.AccessInfoLock).
 */
package com.adventnet.iam.security;

public class AccessInfoLock
{
	private final ThrottleRule.LockType lockType;

	AccessInfoLock(ThrottleRule.LockType lockType)
	{
		this.lockType = lockType;
	}

	public ThrottleRule.LockType getLockType()
	{
		return lockType;
	}
}

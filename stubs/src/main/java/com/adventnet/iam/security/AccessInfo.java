/*
 * Stand-in for the security library's access counter (com.adventnet.iam.security.AccessInfo): the
 * access times of one key, checked against its throttles. Counters live in this JVM; the service
 * scope's shared cache is not used.
 */
package com.adventnet.iam.security;

import com.zoho.security.cache.CacheConfiguration;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AccessInfo
{
	private static final Map<String, AccessInfo> INSTANCES = new ConcurrentHashMap<String, AccessInfo>();

	private final ThrottlesRule throttlesRule;
	private final Deque<Long> accesses = new ArrayDeque<Long>();
	private AccessInfoLock lock;
	private String hipDigest;

	private AccessInfo(ThrottlesRule throttlesRule)
	{
		this.throttlesRule = throttlesRule;
	}

	public static AccessInfo getAppServerScopeInstance(String key, ThrottlesRule throttlesRule)
	{
		return INSTANCES.computeIfAbsent(key, k -> new AccessInfo(throttlesRule));
	}

	public static AccessInfo getServiceScopeInstance(String key, ThrottlesRule throttlesRule, CacheConfiguration cacheConfiguration)
	{
		return getAppServerScopeInstance(key, throttlesRule);
	}

	public ThrottlesRule getThrottlesRule()
	{
		return throttlesRule;
	}

	/**
	 * The accesses within the last window of the given length.
	 */
	public synchronized int getAccessCount(long windowMillis)
	{
		long from = System.currentTimeMillis() - windowMillis;
		int count = 0;
		for(long t : accesses)
		{
			if(t > from)
			{
				count++;
			}
		}
		return count;
	}

	/**
	 * Counts one access and returns the lock when a throttle's threshold is passed, or null while
	 * the access is within all of them.
	 */
	public synchronized AccessInfoLock tryLock()
	{
		long now = System.currentTimeMillis();
		accesses.addLast(now);
		long longest = 0;
		for(ThrottleRule rule : throttlesRule.getThrottleRuleMap().values())
		{
			longest = Math.max(longest, rule.getWindowMillis());
			long from = rule.windowStart(now);
			int count = 0;
			for(long t : accesses)
			{
				if(t >= from)
				{
					count++;
				}
			}
			if(count > rule.getThreshold())
			{
				lock = new AccessInfoLock(rule.getLockType());
			}
		}
		for(Iterator<Long> it = accesses.iterator(); it.hasNext() && it.next() < now - longest;)
		{
			it.remove();
		}
		return lock;
	}

	public synchronized AccessInfoLock getLock()
	{
		return lock;
	}

	/**
	 * The captcha to show while the access is locked by HIP.
	 */
	public synchronized String getHipDigest()
	{
		if(hipDigest == null)
		{
			hipDigest = SimpleCaptchaUtil.newCaptcha();
		}
		return hipDigest;
	}

	/**
	 * A right answer to the captcha lifts the lock and clears the count (null is returned); a wrong
	 * one keeps the lock and asks a new captcha.
	 */
	public synchronized AccessInfoLock verifyHip(String answer)
	{
		if(hipDigest != null && SimpleCaptchaUtil.verify(hipDigest, answer))
		{
			hipDigest = null;
			lock = null;
			accesses.clear();
			return null;
		}
		hipDigest = null;
		return lock;
	}
}

/*
 * Stand-in for the security library's throttles (com.adventnet.iam.security.ThrottlesRule): the
 * throttle rules of one access, by window length.
 */
package com.adventnet.iam.security;

import java.util.Map;
import java.util.TreeMap;

public class ThrottlesRule
{
	public static enum Windows
	{
		FIXED, ROLLING;
	}

	public static enum Scopes
	{
		APPSERVER, SERVICE;
	}

	private final Map<Long, ThrottleRule> throttleRuleMap = new TreeMap<Long, ThrottleRule>();

	/**
	 * The window kind is that of the rules added (fixed or rolling); both scopes count in this
	 * JVM (see AccessInfo).
	 */
	public ThrottlesRule(Windows window, Scopes scope)
	{
	}

	public void addThrottle(ThrottleRule rule)
	{
		throttleRuleMap.put(rule.getWindowMillis(), rule);
	}

	public Map<Long, ThrottleRule> getThrottleRuleMap()
	{
		return throttleRuleMap;
	}
}

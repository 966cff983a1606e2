/*
 * Stand-in for the security library's request firewall (com.adventnet.iam.security.RequestFirewall):
 * the names of the configurable blacklist patterns, loaded again after a reset.
 */
package com.adventnet.iam.security;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RequestFirewall
{
	public static final List<String> REQUEST_FIREWALL_PATTERN_NAMES_LIST = Collections.unmodifiableList(Arrays.asList("request.firewall.header.pattern", "request.firewall.param.pattern", "request.firewall.uri.pattern")); // No I18N

	private static volatile boolean patternsInitialized;

	public static void resetReqFirewallPatternInitializationFlag()
	{
		patternsInitialized = false;
	}
}

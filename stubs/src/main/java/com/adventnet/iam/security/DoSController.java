/*
 * Stand-in for the security library's DoS control (com.adventnet.iam.security.DoSController):
 * counts each request of a URL rule per remote address against the rule's throttles
 * ("throttle" attribute: "window,threshold", e.g. "1M,30"), refuses it past them, and leaves the
 * access counters of the request on its thread.
 */
package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DoSController
{
	private static final ThreadLocal<List<AccessInfo>> ACCESS_INFO = new ThreadLocal<List<AccessInfo>>();

	public static void controlDoS(HttpServletRequest request, HttpServletResponse response, ActionRule rule)
	{
		List<AccessInfo> list = new ArrayList<AccessInfo>();
		ACCESS_INFO.set(list);
		String throttle = rule == null ? null : rule.getCustomAttribute("throttle");
		if(throttle == null)
		{
			return;
		}
		String[] t = throttle.split(",");
		ThrottlesRule throttles = new ThrottlesRule(ThrottlesRule.Windows.ROLLING, ThrottlesRule.Scopes.APPSERVER);
		throttles.addThrottle(new RollingWindowThrottleRule(t[0], Integer.parseInt(t[1].trim()), false));
		AccessInfo info = AccessInfo.getAppServerScopeInstance(rule.getUniquePath() + "+" + request.getRemoteAddr(), throttles);
		list.add(info);
		if(info.tryLock() != null)
		{
			throw new IAMSecurityException("URL_ROLLING_THROTTLES_LIMIT_EXCEEDED", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer")); // No I18N
		}
	}

	public static List<AccessInfo> getAccessInfoListFromThreadLocal()
	{
		return ACCESS_INFO.get();
	}
}

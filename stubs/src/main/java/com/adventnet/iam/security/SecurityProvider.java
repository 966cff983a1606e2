/*
 * Stand-in for the security library's authorization hook (the security provider that the security
 * file names): by default a request needs authentication when its rule says so, and the user's
 * role for the resource, or one of the user's roles, must be one that the rule allows.
 */
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityProvider
{
	public boolean isAuthenticationRequired(HttpServletRequest request, ActionRule rule)
	{
		return rule.isAuthenticationRequired();
	}

	public String getUserRoleForResource(HttpServletRequest request, HttpServletResponse response, ActionRule rule)
	{
		return null;
	}

	public void authorize(HttpServletRequest request, HttpServletResponse response, ActionRule rule)
	{
		// the user's roles, which the authentication provider gives the request (SecurityRequestWrapper.addRoles), count too
		String userRoles = request instanceof SecurityRequestWrapper ? ((SecurityRequestWrapper) request).getRoles() : null;
		if(!rule.isAuthorized(getUserRoleForResource(request, response, rule)) && !rule.isAuthorized(userRoles))
		{
			throw new IAMSecurityException("UNAUTHORISED", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer")); // No I18N
		}
	}
}

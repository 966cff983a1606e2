/*
 * Stand-in for the security library's authentication hook (com.adventnet.iam.security.Authenticator):
 * the class that the security file names as authentication provider; the security filter hands it
 * every request.
 */
package com.adventnet.iam.security;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class Authenticator
{
	public abstract void init(FilterConfig fc) throws ServletException;

	public abstract void init(SecurityFilterProperties secFilterProps) throws ServletException;

	/**
	 * True when the request was authenticated; false when the response has been answered instead.
	 */
	public abstract boolean authenticate(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;

	/**
	 * True when the request was a cache clearing request and has been answered.
	 */
	public abstract boolean clearcache(String uri, HttpServletRequest request, HttpServletResponse response, FilterChain fc) throws IOException;

	public abstract boolean clearcache(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException;

	public abstract String getServicePublicKey(String serviceName);

	public abstract String getServicePublicKey(String serviceName, String keyLabel);

	public abstract Map<String, String> getRequestComponentBlackListPatterns();

	public abstract boolean isSecurityCacheEnabled();

	public abstract boolean putInSecurityCache(String key, String value);

	public abstract Object getFromSecurityCache(String key);

	public abstract boolean clearFromSecurityCache(String key);

	public abstract boolean isValidWebhookRequest(HttpServletRequest request);

	public abstract String getIAMSecureCookieName();

	public abstract List<String> getClientOAuthTrustedDomains();
}

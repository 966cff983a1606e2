/*
 * Stand-in for the security library's default authentication provider
 * (com.adventnet.iam.security.DefaultAuthenticationProviderImpl): lets every request through, keeps
 * a security cache in memory, and checks system signatures made by SecurityUtil.sign.
 */
package com.adventnet.iam.security;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DefaultAuthenticationProviderImpl extends Authenticator
{
	private final Map<String, String> securityCache = new ConcurrentHashMap<String, String>();

	@Override
	public void init(FilterConfig fc) throws ServletException
	{
	}

	@Override
	public void init(SecurityFilterProperties secFilterProps) throws ServletException
	{
	}

	@Override
	public boolean authenticate(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		return true;
	}

	@Override
	public boolean clearcache(String uri, HttpServletRequest request, HttpServletResponse response, FilterChain fc) throws IOException
	{
		return false;
	}

	@Override
	public boolean clearcache(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		return false;
	}

	/**
	 * The public key (Base64 X.509) that checks the signatures of the named service; this JVM's own
	 * key for itself.
	 */
	@Override
	public String getServicePublicKey(String serviceName)
	{
		return SecurityUtil.getServiceName().equals(serviceName) ? SecurityUtil.getPublicKey() : null;
	}

	@Override
	public String getServicePublicKey(String serviceName, String keyLabel)
	{
		return getServicePublicKey(serviceName);
	}

	/**
	 * Checks the "SystemAuth" authorization header: a signature from SecurityUtil.sign of a
	 * service whose public key is known, made within the last five minutes.
	 */
	protected boolean authenticateViaSecuritySystemSignature(HttpServletRequest request)
	{
		String header = request.getHeader(RequestConstants.HEADER_NAME.SYSTEM_AUTHORIZATION.getValue());
		if(header == null)
		{
			header = request.getHeader("Authorization"); // No I18N
		}
		if(header == null || !header.startsWith("SystemAuth ")) // No I18N
		{
			return false;
		}
		return SecurityUtil.verify(header.substring("SystemAuth ".length()).trim(), this);
	}

	@Override
	public Map<String, String> getRequestComponentBlackListPatterns()
	{
		return Collections.emptyMap();
	}

	@Override
	public boolean isSecurityCacheEnabled()
	{
		return true;
	}

	@Override
	public boolean putInSecurityCache(String key, String value)
	{
		securityCache.put(key, value);
		return true;
	}

	@Override
	public Object getFromSecurityCache(String key)
	{
		return securityCache.get(key);
	}

	@Override
	public boolean clearFromSecurityCache(String key)
	{
		return securityCache.remove(key) != null;
	}

	@Override
	public boolean isValidWebhookRequest(HttpServletRequest request)
	{
		return false;
	}

	@Override
	public String getIAMSecureCookieName()
	{
		return null;
	}

	@Override
	public List<String> getClientOAuthTrustedDomains()
	{
		return Collections.emptyList();
	}
}

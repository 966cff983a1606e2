/*
 * Holds, unchanged after construction, the settings of one response cookie that
 * ICRESTRepresentation.setCookie creates; the getters only read them back. The custom data map is
 * kept as the caller passed it, not copied.
 */
package com.zoho.iam.rest.representation;

import java.util.Map;

/**
 * A cookie that a handler sets on the response; the service's ICRESTHandler writes it.
 */
public class ICRESTCookie
{
	private final String name;
	private final String value;
	private final String domain;
	private final int remember;
	private final boolean isSecure;
	private final boolean httpOnly;
	private final boolean highPriority;
	/**
	 * May be null; getCustomCookieData then answers null for every key.
	 */
	private final Map<String, Object> customCookieData;

	public ICRESTCookie(String name, String value, String domain, int remember, boolean isSecure, boolean httpOnly, boolean highPriority, Map<String, Object> customCookieData)
	{
		this.name = name;
		this.value = value;
		this.domain = domain;
		this.remember = remember;
		this.isSecure = isSecure;
		this.httpOnly = httpOnly;
		this.highPriority = highPriority;
		this.customCookieData = customCookieData;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	public String getDomain()
	{
		return domain;
	}

	public int getRemember()
	{
		return remember;
	}

	public boolean getIsSecure()
	{
		return isSecure;
	}

	public boolean getHtppOnly()
	{
		return httpOnly;
	}

	public boolean getHighPriority()
	{
		return highPriority;
	}

	public Object getCustomCookieData(String key)
	{
		// A missing key and an absent map both give null, so callers cannot tell them apart.
		return customCookieData != null ? customCookieData.get(key) : null;
	}
}

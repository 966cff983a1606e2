/*
 * Stand-in for the security library's URL connection wrapper (com.zoho.security.api.wrapper.URLWrapper):
 * opens an HTTP(S) connection to the URL with the settings given to it first.
 */
package com.zoho.security.api.wrapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

public class URLWrapper
{
	private final String url;
	private final Map<String, String> requestProperties = new LinkedHashMap<String, String>();
	private int connectTimeout;
	private int readTimeout;
	private boolean followRedirects;

	/**
	 * When httpOnly is set, only http and https URLs may be opened.
	 */
	public URLWrapper(String url, boolean httpOnly)
	{
		if(httpOnly && !(url.startsWith("http://") || url.startsWith("https://"))) // No I18N
		{
			throw new IllegalArgumentException("Not an HTTP URL: " + url);
		}
		this.url = url;
	}

	public void setConnectTimeout(int connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}

	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	public void setInstanceFollowRedirects(boolean followRedirects)
	{
		this.followRedirects = followRedirects;
	}

	public void addRequestProperty(String key, String value)
	{
		requestProperties.put(key, value);
	}

	public URLConnection openURLConnection() throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		connection.setInstanceFollowRedirects(followRedirects);
		for(Map.Entry<String, String> e : requestProperties.entrySet())
		{
			connection.addRequestProperty(e.getKey(), e.getValue());
		}
		return connection;
	}
}

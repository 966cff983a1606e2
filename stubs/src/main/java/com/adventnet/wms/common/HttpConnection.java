/*
 * Stand-in for the message server's client library (com.adventnet.wms.common): an HTTP client.
 * Parameters go as a form (query string for GET and DELETE), values as JSON text; the answer is
 * read back through HttpDataWraper.
 */
package com.adventnet.wms.common;

import com.adventnet.wms.common.exception.WMSException;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;

public class HttpConnection {

	private final String url;
	private final int readTimeout;
	private final int connectTimeout;
	private final Hashtable<String, String> params = new Hashtable<>();
	private int statusCode = -1;

	public HttpConnection(String url) {
		this(url, 30000, 10000);
	}

	public HttpConnection(String url, int readTimeout, int connectTimeout) {
		this.url = url;
		this.readTimeout = readTimeout;
		this.connectTimeout = connectTimeout;
	}

	public void addParameter(String key, Object value) {
		params.put(key, HttpDataWraper.getString(value));
	}

	public Object doGet() throws WMSException {
		return send("GET", url + "?" + form(params), null, null);
	}

	public Object doDelete() throws WMSException {
		return send("DELETE", url + "?" + form(params), null, null);
	}

	public Object doPost() throws WMSException {
		return doPost(null, null);
	}

	/** Posts the connection's parameters together with the given ones. */
	public Object doPost(Map params, Map headers) throws WMSException {
		Hashtable<String, String> all = new Hashtable<>(this.params);
		if (params != null) {
			for (Object key : params.keySet()) {
				all.put((String) key, HttpDataWraper.getString(params.get(key)));
			}
		}
		return send("POST", url, form(all), headers);
	}

	public Object doPut(String body, Map headers) throws WMSException {
		return send("PUT", url + "?" + form(params), body, headers);
	}

	public WmsResponse postRequest() throws WMSException {
		Object data = doPost();
		return new WmsResponse(statusCode, data);
	}

	public int getStatusCode() {
		return statusCode;
	}

	private static String form(Map<String, String> values) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : values.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	private Object send(String method, String target, String body, Map headers) throws WMSException {
		try {
			HttpURLConnection uc = (HttpURLConnection) new URL(target).openConnection();
			uc.setRequestMethod(method);
			uc.setReadTimeout(readTimeout);
			uc.setConnectTimeout(connectTimeout);
			if (headers != null) {
				for (Object key : headers.keySet()) {
					uc.setRequestProperty((String) key, String.valueOf(headers.get(key)));
				}
			}
			if (body != null) {
				uc.setDoOutput(true);
				uc.setRequestProperty("Content-Type", "POST".equals(method) ? "application/x-www-form-urlencoded; charset=UTF-8" : "application/json");
				try (OutputStream out = uc.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			statusCode = uc.getResponseCode();
			InputStream in = statusCode >= 400 ? uc.getErrorStream() : uc.getInputStream();
			String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return HttpDataWraper.getObject(text);
		} catch (Exception e) {
			throw new WMSException("Communication Error : " + method + " : " + target + " : " + e.getMessage());
		}
	}
}

/*
 * Sends form fields to a URL as a multipart/form-data POST and returns the response body as text.
 * A caller creates an instance with getInstance, sets the timeout, headers and fields, then calls
 * getResponse. getResponse opens a new HttpURLConnection on every call and writes the fields in
 * the order they were added.
 */
package com.zoho.accounts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** A POST of form fields as multipart/form-data to a URL; getResponse sends it and returns the body. */
public class HTTPMultiPartConnection {

	private final String url;
	/**
	 * Fixed per instance from System.nanoTime() in hex, so repeated getResponse calls on one
	 * instance share the same boundary.
	 */
	private final String boundary = "----IAMBoundary" + Long.toHexString(System.nanoTime());
	/**
	 * put replaces an earlier value for the same name, so adding a header or field twice keeps
	 * only the last value, in its first position.
	 */
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private final Map<String, String> fields = new LinkedHashMap<String, String>();
	/**
	 * Stays 0 unless setConnectionTimeOut is called; HttpURLConnection treats 0 as no timeout. The
	 * same value bounds both connecting and each read.
	 */
	private int timeout;

	private HTTPMultiPartConnection(String url) {
		this.url = url;
	}

	public static HTTPMultiPartConnection getInstance(String url) {
		return new HTTPMultiPartConnection(url);
	}

	public void setConnectionTimeOut(int timeout) {
		this.timeout = timeout;
	}

	public void addRequestProperty(String name, String value) {
		headers.put(name, value);
	}

	public void addFormField(String name, String value) {
		fields.put(name, value);
	}

	public String getResponse() throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(timeout);
		con.setReadTimeout(timeout);
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		for (Map.Entry<String, String> h : headers.entrySet()) {
			con.addRequestProperty(h.getKey(), h.getValue());
		}
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> f : fields.entrySet()) {
			body.append("--").append(boundary).append("\r\n");
			body.append("Content-Disposition: form-data; name=\"").append(f.getKey()).append("\"\r\n");
			body.append("Content-Type: text/plain; charset=UTF-8\r\n\r\n");
			// A null value becomes an empty part. For one field a=1 with boundary B, the body is
			// "--B", the two header lines, a blank line, "1", then the closing "--B--", each line
			// ending in CRLF.
			body.append(f.getValue() == null ? "" : f.getValue()).append("\r\n");
		}
		body.append("--").append(boundary).append("--\r\n");
		try (OutputStream out = con.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		int code = con.getResponseCode();
		// For status 400 and above, the error stream is read instead; it may be null, and then
		// null is returned. The body is always decoded as UTF-8, whatever charset the server
		// declares.
		try (InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream()) {
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			in.transferTo(buf);
			return buf.toString(StandardCharsets.UTF_8.name());
		} finally {
			con.disconnect();
		}
	}
}

/*
 * Sends HTTP requests and returns the response body as a string. post writes the given data as a
 * UTF-8 body, and getData chooses a plain HTTP or HTTPS GET from the URL's scheme. Each method
 * copies every Properties entry into a request header. On a 200 status the body is read from the
 * input stream, otherwise from the error stream, and non-200 bodies are logged. Failures while
 * reading are logged and yield null, while failures while opening or connecting propagate to the
 * caller.
 */
package com.zoho.store.util;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;

public class Connection {

	private static final Logger LOGGER = Logger.getLogger(Connection.class.getName());
 
	/**
	 * Returns the body for a 200 status, the error body for any other status, or null if reading
	 * the response failed.
	 */
	public static String post(String url, String data, Properties header) throws Exception {

		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		connection.setRequestMethod("POST");

		if(header != null){
			Enumeration<Object> keys = header.keys();
			while(keys.hasMoreElements()){
				// Each key is cast to String, so a Properties entry with a non-String key throws
				// ClassCastException before the request is sent.
				String key = (String) keys.nextElement(); 
				connection.setRequestProperty(key, header.getProperty(key));
			}
		}
		
		connection.setDoInput(true);
		connection.setDoOutput(true);
		// The 3000 ms limit applies only to establishing the connection.
		connection.setConnectTimeout(3000);

		// getOutputStream opens the connection, so the method and headers must be set before this
		// line; setting a header afterwards throws IllegalStateException.
		OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
		
		out.write(data);
		out.flush();
		
		// The connection is already open at this point, so this call has no further effect.
		connection.connect();
		String response = null;
		try{
			// Any status other than 200, including 201 or 204, takes this branch. When the server
			// sends no error body the error stream is null, the read throws, and the catch leaves
			// the response null.
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK){
				InputStream is = connection.getErrorStream();
				response = IOUtils.toString(is);
				LOGGER.log(Level.SEVERE,":::: Exception in post(), :::: "+response);
			}
			else{
				InputStream is = connection.getInputStream();
				response = IOUtils.toString(is);
			}	
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE,":::: Exception while reading response - post(), :::: "+" responseCode : "+connection.getResponseCode()+" , response : "+e.getMessage(),e);
		}
		return response;
	}
	
	public static String getData(String url) throws Exception{
		return getData(url, null);
	}
	
	public static String getData(String url, Properties header) throws Exception{
		if(url == null || url.equals("")){
			return null;
		}
		String protocol = url.substring(0,url.indexOf("://"));
		if(protocol.equals("http")){
			return getDataHTTP(url,header);	
		}
		else if(protocol.equals("https")){
			return getDataHTTPS(url,header);
		}

		return null;
	}

	/**
	 * Performs a GET with the same header copying and status handling as post, but sets no
	 * timeout.
	 */
	private static String getDataHTTP(String url, Properties header) throws Exception{
		HttpURLConnection connection = (HttpURLConnection)new URL(url.trim()).openConnection();
		connection.setRequestMethod("GET");

		if(header != null){
			Enumeration<Object> keys = header.keys();
			while(keys.hasMoreElements()){
				String key = (String) keys.nextElement(); 
				connection.setRequestProperty(key, header.getProperty(key));
			}
		}
		
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.connect();
		String response = null;
		try{
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK){
				InputStream is = connection.getErrorStream();
				response = IOUtils.toString(is);
				LOGGER.log(Level.SEVERE,":::: Exception in getDataHTTP(), :::: "+response);
			}
			else{
				InputStream is = connection.getInputStream();
				response = IOUtils.toString(is);
			}	
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE,":::: Exception while reading response - getDataHTTP(), :::: responseCode : "+connection.getResponseCode()+" , response : "+e.getMessage(),e);
		}
		
		return response;
	}

	private static String getDataHTTPS(String url, Properties header) throws Exception{
		// The cast holds because getData calls this method only for the https scheme.
		HttpsURLConnection connection = (HttpsURLConnection)new URL(url.trim()).openConnection();
		connection.setRequestMethod("GET");

		if(header != null){
			Enumeration<Object> keys = header.keys();
			while(keys.hasMoreElements()){
				String key = (String) keys.nextElement(); 
				connection.setRequestProperty(key, header.getProperty(key));
			}
		}
		
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.connect();
		String response = null;
		try{
			// Unlike the HTTP variant, the log here includes the status code along with the error
			// body.
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK){
				InputStream is = connection.getErrorStream();
				response = IOUtils.toString(is);
				LOGGER.log(Level.SEVERE,":::: Exception in getDataHTTPS(), :::: responseCode : "+connection.getResponseCode()+" , response : "+response);
			}
			else{
				InputStream is = connection.getInputStream();
				response = IOUtils.toString(is);
			}	
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE,":::: Exception while reading response - getDataHTTPS(), :::: "+e.getMessage(),e);
		}

		return response;
	}

}

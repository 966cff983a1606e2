/*
 * Wraps one HTTP endpoint. Callers add parameters and headers, then doGet, doPost, getStream or
 * getConnection opens a connection with the configured timeouts and copies every stored header
 * onto it. GET and POST read the whole body, join its lines without their breaks and pass it to
 * JSONDataWraper.getObject, so the caller receives a Hashtable, List or plain string. Each request
 * stores the response code in a field that getRequest and postRequest pair with the parsed body.
 */
package com.zoho.acs.common;

import com.zoho.acs.common.exception.ACSCommunicationException;
import com.zoho.acs.common.exception.ACSException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public class HttpConnection
{
	private static Logger logger = Logger.getLogger(HttpConnection.class.getName());
	private String url;
	private Hashtable params = new Hashtable();
	private Hashtable headers = new Hashtable();
	/**
	 * Timeouts are in milliseconds, as HttpURLConnection expects.
	 */
	private int connectTimeOut = 3000;
	private int readTimeOut = 20000;
	private int statuscode = 0;
	private String trackingId;
	/**
	 * Shared by all instances, so tracking ids from one JVM differ in their suffix.
	 */
	private static AtomicLong counter = new AtomicLong();
	public HttpConnection(String url)
	{
		this.url = url;
	}
	public HttpConnection(String url,int readTimeOut)
	{
		this(url);
		this.readTimeOut = readTimeOut;
	}
	public HttpConnection(String url,int readTimeOut,int connectTimeOut)
	{
		this(url,readTimeOut);
		this.connectTimeOut = connectTimeOut;
	}

	/**
	 * Values are serialized with JSONDataWraper.getString, so collections travel as JSON text; a
	 * null value, or one that fails to serialize, is dropped without notice.
	 */
	public void addParameter(String key,Object value)
	{
		String str = JSONDataWraper.getString(value);
		if(str == null)
			return;
		params.put(key,str);
	}

	public void addHeader(String key,String value)
	{
		if(value == null)
			return;
		headers.put(key,value+"");
	}

	public void addTrackingId(String ip)
	{
		trackingId = ip+"_"+counter;
		counter.incrementAndGet();
		addHeader("Tracking-Id",trackingId);
	}

	public AcsHttpResponse getRequest() throws ACSException  {

		Object response = doGet();
		return new AcsHttpResponse(statuscode,response);
	}

	public Object doGet() throws ACSException
	{
		StringBuffer response = new StringBuffer();
		BufferedReader reader = null;
		try
		{
			// A "?" is appended even when there are no parameters.
			HttpURLConnection uc = (HttpURLConnection) new URL(url+"?"+getParamString()).openConnection();
			uc.setReadTimeout(this.readTimeOut);
			uc.setConnectTimeout(this.connectTimeOut);
			uc.setDoInput(true);
			uc.setDoOutput(true);
			uc.setUseCaches (false);
			setHeaders(uc);
			// getResponseCode connects implicitly, so the later connect call has no further
			// effect.
			statuscode = uc.getResponseCode();
			uc.connect();
			// For error status codes getInputStream throws an IOException, which surfaces as
			// ACSCommunicationException.
			reader = new BufferedReader(new InputStreamReader(uc.getInputStream()));
			String line = null;
			while((line=reader.readLine()) != null)
			{
				response.append(line);
			}
		}
		catch (ACSException we)
		{
			we.printStackTrace();
			throw we;
		}
		catch (IOException ie)
		{
			ie.printStackTrace();
			throw new ACSCommunicationException("Server not reachable");
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
			logger.info("Communication Error : doGet : "+url+" : "+exp.getMessage());
			throw new ACSException("Communication Error : doGet : {0}",url);
		}
		finally
		{
			try
			{
				if(reader != null)
					reader.close();
			}
			catch (Exception e) { }
		}
		return JSONDataWraper.getObject(response.toString());
	}

	public AcsHttpResponse postRequest() throws ACSException  {

		Object response = doPost();
		return new AcsHttpResponse(statuscode,response);
	}

	public Object doPost() throws ACSException
	{
		StringBuffer response = new StringBuffer();
		BufferedReader reader = null;
		try
		{
			HttpURLConnection uc = (HttpURLConnection) new URL(url).openConnection();
			uc.setReadTimeout(this.readTimeOut);
			uc.setConnectTimeout(this.connectTimeOut);
			uc.setDoInput(true);
			uc.setDoOutput(true);
			uc.setUseCaches (false);
			setHeaders(uc);
			uc.setRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
			// The parameters go in the body; they are URL-encoded, so the writer's default charset
			// only sees ASCII.
			OutputStreamWriter writer = new OutputStreamWriter(uc.getOutputStream());
			writer.write(getParamString());
			writer.flush();
			writer.close();
			statuscode = uc.getResponseCode();
			InputStream is = null;
			// A status-500 body is read from the error stream and returned parsed; other error
			// codes throw from getInputStream and become ACSCommunicationException.
			if(statuscode == 500)
			{
				is = uc.getErrorStream();
			}
			else
			{
				is = uc.getInputStream();
			}
			reader = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while((line= reader.readLine()) != null)
			{
				response.append(line);
			}
		}
		catch (ACSException we)
		{
			throw we;
		}
		catch (IOException ie)
		{
			throw new ACSCommunicationException("Server not reachable");
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
			logger.info("Communication Error : doPost : "+url+" : "+exp.getMessage());
			throw new ACSException("Communication Error : doPost : {0}",url);
		}
		finally
		{
			try
			{
				if(reader != null)
					reader.close();
			}
			catch (Exception e) { }
		}
		return JSONDataWraper.getObject(response.toString());
	}

	/**
	 * Returns the raw response stream, which the caller must close; the status code is recorded as
	 * in doGet.
	 */
	public InputStream getStream() throws ACSException
	{
		try
		{
			HttpURLConnection uc = (HttpURLConnection) new URL(url+"?"+getParamString()).openConnection();
			uc.setReadTimeout(this.readTimeOut);
			uc.setConnectTimeout(this.connectTimeOut);
			uc.setDoInput(true);
			uc.setDoOutput(true);
			uc.setUseCaches (false);
			setHeaders(uc);
			statuscode = uc.getResponseCode();
			uc.connect();
			return uc.getInputStream();
		}
		catch (ACSException we)
		{
			we.printStackTrace();
			throw we;
		}
		catch (IOException ie)
		{
			throw new ACSCommunicationException("Server not reachable");
		}
		catch (Exception exp)
		{
			logger.info("Communication Error : getStream : "+url+" : "+exp.getMessage());
			throw new ACSException("Communication Error : getStream : {0}",url);
		}
	}

	/**
	 * Sends no parameters; the caller writes any body and reads the response through the returned
	 * connection.
	 */
	public URLConnection getConnection() throws ACSException
	{
		try
		{
			URLConnection uc = new URL(url).openConnection();
			uc.setReadTimeout(this.readTimeOut);
			uc.setConnectTimeout(this.connectTimeOut);
			uc.setDoInput(true);
			uc.setDoOutput(true);
			uc.setUseCaches (false);
			setHeaders(uc);
			uc.connect();
			return uc;
		}
		catch (IOException ie)
		{
			throw new ACSCommunicationException("Server not reachable");
		}
		catch (Exception exp)
		{
			logger.info("Communication Error : getOutputStream : "+url+" : "+exp.getMessage());
			throw new ACSException("Communication Error : getStream : {0}",url);
		}
	}

	private void setHeaders(URLConnection uc)
	{
		Enumeration e = headers.keys();
		while(e.hasMoreElements())
		{
			String key = (String)e.nextElement();
			String value = (String)headers.get(key);
			uc.setRequestProperty(key,value);
		}
	}

	/**
	 * Joins key=value pairs with "&", each URL-encoded as UTF-8. The order follows Hashtable
	 * enumeration and is not fixed. A failure reports the key and value being encoded.
	 */
	private String getParamString() throws ACSException
	{
		StringBuffer pstr = new StringBuffer();
		Enumeration e = params.keys();
		String key = null;
		String value = null;
		try
		{
			if(e.hasMoreElements())
			{
				key = (String)e.nextElement();
				value = (String)params.get(key);
				pstr.append(URLEncoder.encode(key,"UTF-8"));
				pstr.append("=");
				pstr.append(URLEncoder.encode(value,"UTF-8"));
			}
			while(e.hasMoreElements())
			{
				key = (String)e.nextElement();
				value = (String)params.get(key);
				pstr.append("&");
				pstr.append(URLEncoder.encode(key,"UTF-8"));
				pstr.append("=");
				pstr.append(URLEncoder.encode(value,"UTF-8"));
			}
		}
		catch (Exception exp)
		{
			throw new ACSException("Invalid param / value ["+key+"]="+value);
		}
		return pstr.toString();
	}

	public int getStatusCode()
	{
		return statuscode;
	}

	public String getTrackingId()
	{
		return trackingId;
	}
	/**
	 * Builds a connection with two parameters but sends no request.
	 */
	public static void main(String[] args) throws Exception   {
		HttpConnection con = new HttpConnection("http://localhost:6060/testsv1");
		con.addParameter("p1" ,"v1");
		con.addParameter("p2" ,"v2");
	}
}

/*
 * Reads the agent's connection settings from JVM system properties and builds Apache HttpClient
 * POST requests for the report server. Every getter trims its property. The credential and
 * agent-id getters return null when their property is unset, and the proxy flag returns false. The
 * timeout, batch-size and server-URL getters assume their properties are present.
 * addParamsAndHeaders first appends the fixed query parameters through addQueryParams, then copies
 * headers, then puts the parameters in a multipart body when an existing file is attached, or in a
 * URL-encoded form body otherwise. ZRAgentReportClient uses these getters to build its singleton
 * and uses addParamsAndHeaders for each request.
 */
package com.zoho.agent.CommunicationUtil;

import com.adventnet.zoho.client.report.ReportClientHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.util.URIUtil;

public class ZRAgentCommunicationUtil {
	
	/**
	 * These are action names passed to the report client's sendRequest, and handleResponse
	 * compares against them to decide whether a response yields headers only or headers plus body.
	 */
	public static final String UPDATEDOWNLOADER = "UPDATEDOWNLOADER";
	public static final String LOGFILEUPLOADER = "LOGFILEUPLOADER";
	public static final String TASKDATASENDER = "TASKDATASENDER";
	public static final String AGENTSTATUSCHECK = "AGENTSTATUSCHECK";
	public static final String CONFIGDATARECEIVER = "CONFIGDATARECEIVER";
	public static final String REGISTERAGENT = "REGISTERAGENT";
	/**
	 * These four are system property keys rather than actions, read by the timeout and batch-size
	 * getters below.
	 */
	public static final String CONNECTIONTIMEOUT = "CONNECTIONTIMEOUT";
	public static final String BATCHSIZE = "BATCHSIZE";
	public static final String QUERYTIMEOUT = "QUERYTIMEOUT";
	public static final String FILEWRITETIMEOUT = "FILEWRITETIMEOUT";
	public static final String GETDMSDOMAINS = "GETDMSDOMAINS";
	public static final String AGENTUPDATEFAILURENOTIFIER = "AGENTUPDATEFAILURENOTIFIER";
	public static final String CHECKJREUPDATE = "CHECKJREUPDATE";
	public static final String GETPROXYMESSAGE = "GETPROXYMESSAGE";
	
	/**
	 * Sent as ZOHO_API_VERSION on every request URL built by addQueryParams.
	 */
	private static final String API_VERSION = "1.0";
	
	/**
	 * Null when REFRESHTOKEN is unset, otherwise its value without surrounding whitespace;
	 * getClientID, getClientSecret and getAgentID follow the same rule.
	 */
	public static String getRefreshToken(){
		return ( (System.getProperty("REFRESHTOKEN") != null) ? System.getProperty("REFRESHTOKEN").trim() : null) ;
	}
	
	public static String getClientID(){
		return ( (System.getProperty("CLIENTID") != null) ? System.getProperty("CLIENTID").trim() : null) ;
	}
	
	public static String getClientSecret(){
		return ( (System.getProperty("CLIENTSECRET") != null) ? System.getProperty("CLIENTSECRET").trim() : null) ;
	}
	
	public static String getConnectionTimeOut(){
		// Throws NullPointerException if the CONNECTIONTIMEOUT system property is unset; no
		// default is applied.
		return System.getProperty(CONNECTIONTIMEOUT).trim() ;
	}

    /**
     * Like getConnectionTimeOut, this needs the property set, and a non-numeric value such as
     * "30s" throws NumberFormatException from Long.parseLong; getFileWriteTimeOut behaves the same
     * way.
     */
    public static Long getQueryTimeOut(){
		return Long.parseLong(System.getProperty(QUERYTIMEOUT).trim()) ;
	}
    
    public static Long getFileWriteTimeOut(){
		return Long.parseLong(System.getProperty(FILEWRITETIMEOUT).trim()) ;
	}
	
	/**
	 * Returned as a trimmed string with no check that it is a number, so callers must parse it
	 * themselves.
	 */
	public static String getBatchsize(){
		return System.getProperty(BATCHSIZE).trim() ;
	}
	
	/**
	 * True only when PROXY equals "true" ignoring case and surrounding spaces, so " TRUE " enables
	 * the proxy, while "yes" or an unset property does not.
	 */
	public static Boolean isProxyNeeded(){
		return ((System.getProperty("PROXY") != null) ? System.getProperty("PROXY").trim().equalsIgnoreCase("true") : false);
	}
	
	public static String getServerURL(){
		final String host = System.getProperty("HOST").trim();
		final String port = System.getProperty("PORT").trim();
		final String protocol = System.getProperty("PROTOCOL").trim();
		return (protocol + "://" + host + ":" + port) ; //No I18N
	}
	
	/**
	 * Null when no proxy is wanted; otherwise all four keys are present, with a missing host, user
	 * or password stored as an empty string and the port defaulting to "80", which the report
	 * client later parses as an int.
	 */
	public static HashMap<String,String> getProxyDetails(){
		HashMap<String,String> proxyDetails = null; 
		if(isProxyNeeded()){
			proxyDetails = new HashMap<String,String>();
			
			proxyDetails.put("proxyHost", System.getProperty("PROXY_HOST","")); //No I18N
			proxyDetails.put("proxyPort", System.getProperty("PROXY_PORT","80")); //No I18N
			proxyDetails.put("proxyUser", System.getProperty("PROXY_USERNAME","")); //No I18N
			proxyDetails.put("proxyPwd", System.getProperty("PROXY_PASSWORD","")); //No I18N
			
			return proxyDetails;
		}
		return null;
	}
	
	public static String getAgentID(){
		return ( (System.getProperty("AGENTID") != null) ? System.getProperty("AGENTID").trim() : null) ;
	}
	
	public static HttpMethod addParamsAndHeaders(String url, String exportFormat, Map params, NameValuePair[] nameValueHeader) throws IOException {
	    return addParamsAndHeaders(url, exportFormat, params, nameValueHeader, null);
	}
	
	public static HttpMethod addParamsAndHeaders(String url, String exportFormat, Map params, NameValuePair[] nameValueHeader, File zipFile) throws IOException {
	    // Query parameters go on the URL before the method is built, so they are present for both
	    // the multipart body and the form-encoded body.
	    url = addQueryParams(url, exportFormat);
	    PostMethod meth = new PostMethod(url);
	    // Cookies are ignored, so no cookie state carries from one request to the next.
	    meth.getParams().setCookiePolicy(CookiePolicy.IGNORE_COOKIES);
	    if (nameValueHeader != null) 
	    {
		    // setRequestHeader replaces any header of the same name, so if the array repeats a
		    // name, the last value wins.
		    for (int i = 0; i < nameValueHeader.length; i++) {
	            meth.setRequestHeader(nameValueHeader[i].getName(), nameValueHeader[i].getValue());
		    }
		}
	    // A file that is given but does not exist on disk is dropped without error, and the
	    // request falls through to the plain form body below.
	    if (zipFile != null && zipFile.exists()) 
	    {
	        List<Part> part = new ArrayList<Part> ();
	        if(params != null){
	            Iterator<Entry> ite = params.entrySet().iterator();
	            while(ite.hasNext()){
	                Entry ent = ite.next();
	                Object value = ent.getValue();
	                // A List value expands to one part per element under the same key, so {"ID":
	                // [1, 2]} sends ID=1 and ID=2; null list elements become the text "null",
	                // while a null map value is skipped.
	                if (value instanceof List) {
	                    List valList = (List)value;
	                    int j = valList.size();
	                    for (int i = 0; i < j; i++) {
	                        part.add(new StringPart(String.valueOf(ent.getKey()), String.valueOf(valList.get(i)), "UTF-8"));
	                    }
	                } else if (value != null) {
	                    part.add(new StringPart(String.valueOf(ent.getKey()), String.valueOf(value), "UTF-8"));
	                }
	            }
	        }
	        // The file part comes after all parameter parts and always uses the field name
	        // ZIP_FILE, whatever the file actually contains.
	        part.add(new FilePart("ZIP_FILE", zipFile));
	        Part[] partArray = new Part[part.size()];
	        partArray = part.toArray(partArray);
	        meth.setRequestEntity(new MultipartRequestEntity(partArray,meth.getParams()));
	    }
	    else if(params != null)
	    {
	        // List values expand the same way as in the multipart branch, but each pair becomes a
	        // URL-encoded form parameter in the POST body.
	        Iterator<Entry> ite = params.entrySet().iterator();
	        while(ite.hasNext()){
	            Entry ent = ite.next();
	            Object value = ent.getValue();
	            if (value instanceof List) {
	                List valList = (List)value;
	                int j = valList.size();
	                for (int i = 0; i < j; i++) {
	                    meth.addParameter(String.valueOf(ent.getKey()), String.valueOf(valList.get(i)));
	                }
	            }else if(value !=null){
	                meth.addParameter(String.valueOf(ent.getKey()), String.valueOf(value));
	            }
	        }
	    }
	    return meth;
	}
	
	/**
	 * With exportFormat "XML", the URL returned by the library call gains
	 * "&ZOHO_ERROR_FORMAT=XML&ZOHO_OUTPUT_FORMAT=XML&ZOHO_API_VERSION=1.0"; only the output format
	 * is encoded, because the other values are fixed.
	 */
	static String addQueryParams(String url, String exportFormat) throws IOException {
	    url = ReportClientHelper.checkAndAppendQMark(url);
	    url += "&ZOHO_ERROR_FORMAT=XML&ZOHO_OUTPUT_FORMAT=" + encodeQueryValue(exportFormat) + "&ZOHO_API_VERSION=" + API_VERSION;
	    return url;
	}

	/**
	 * Percent-encodes the value as UTF-8 for a query string, so a format containing spaces or '&'
	 * cannot break the parameter list.
	 */
	private static String encodeQueryValue(String value) throws URIException {
		return URIUtil.encodeWithinQuery(value, "UTF-8");
	}

}

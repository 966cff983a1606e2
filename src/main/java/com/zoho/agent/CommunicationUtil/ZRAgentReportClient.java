/*
 * Wraps the report-service client as a lazily created singleton that authenticates with the client
 * id, secret and refresh token from ZRAgentCommunicationUtil, points at its server URL and applies
 * its proxy settings. Each public action method builds a POST through
 * ZRAgentCommunicationUtil.addParamsAndHeaders and hands it, with an action name, to the inherited
 * sendRequest. sendRequest calls back into the overridden handleResponse, which uses that name to
 * return either the response headers alone or a map of headers and body text. Callers therefore
 * must know which shape their action returns.
 */
package com.zoho.agent.CommunicationUtil;

import com.adventnet.zoho.client.report.ParseException;
import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.eum.util.EUMLog;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

public class ZRAgentReportClient extends ReportClient {
	
	/**
	 * Volatile, so a thread that reads a non-null reference outside the lock sees a fully
	 * constructed client.
	 */
	private static volatile ZRAgentReportClient agentReportClient = null;
	/**
	 * The log module name used for each request-processing message in this class.
	 */
	public static String module = "AGENT"; //No I18N
	private static final String HTTPSOCKETREADTIMEOUT = "HTTPSOCKETREADTIMEOUT";
	
	/**
	 * The lock is taken only while no instance exists, and the second null check inside it keeps
	 * two threads from both constructing a client. The read timeout comes from
	 * HTTPSOCKETREADTIMEOUT in milliseconds and is applied by a thread that found the instance
	 * missing; a non-numeric value throws NumberFormatException.
	 */
	public static ZRAgentReportClient getInstance() throws Exception{
		if(agentReportClient == null){
			synchronized (ZRAgentReportClient.class) {
				if(agentReportClient == null){
					agentReportClient = setClientVariable(agentReportClient);
				}
			}
			agentReportClient.setReadTimeout(Integer.parseInt(System.getProperty(HTTPSOCKETREADTIMEOUT, "900000"))); // set default timeout to 15 mins
		}
		return agentReportClient;
	} 
	
	/**
	 * Builds a fresh client from the system-property settings and returns it. The credentials may
	 * be null when their properties are unset, and the proxy port must parse as an int, so an
	 * empty PROXY_PORT throws NumberFormatException here.
	 */
	private static ZRAgentReportClient setClientVariable(ZRAgentReportClient zrAgentReportClient) throws Exception{
		final String clientId = ZRAgentCommunicationUtil.getClientID();
		final String clientSecret = ZRAgentCommunicationUtil.getClientSecret();
		final String refreshToken = ZRAgentCommunicationUtil.getRefreshToken();
		zrAgentReportClient = new ZRAgentReportClient(clientId, clientSecret, refreshToken);
		zrAgentReportClient.setReportServerURL(ZRAgentCommunicationUtil.getServerURL());
		HashMap<String, String> proxyDetails = ZRAgentCommunicationUtil.getProxyDetails();
		if( proxyDetails != null ){		
			zrAgentReportClient.setProxy(proxyDetails.get("proxyHost"), Integer.parseInt(proxyDetails.get("proxyPort")), proxyDetails.get("proxyUser") , proxyDetails.get("proxyPwd"), "BOTH");
		}
		return zrAgentReportClient;
	}
	
	/**
	 * Private, so instances come only through getInstance and setClientVariable.
	 */
	private ZRAgentReportClient(String clientId, String clientSecret, String refreshToken)throws Exception {
			super(clientId, clientSecret, refreshToken);
	}

	public HashMap registerAgent(String tableURI, Map paramValues,NameValuePair[] headerValues) throws IOException, ServerException, ParseException{
		return  processRequest(tableURI, paramValues, headerValues, ZRAgentCommunicationUtil.REGISTERAGENT, "XML");
	}
	
	public HashMap configDataReceiver(String tableURI, Map paramValues,NameValuePair[] headerValues) throws IOException, ServerException, ParseException{
		return  processRequest(tableURI, paramValues, headerValues, ZRAgentCommunicationUtil.CONFIGDATARECEIVER, "XML");
	}
	
	public HashMap agentStatusCheck(String tableURI, Map paramValues,NameValuePair[] headerValues) throws IOException, ServerException, ParseException{
		return  processRequest(tableURI, paramValues, headerValues, ZRAgentCommunicationUtil.AGENTSTATUSCHECK, "XML");
	}
	
	public HashMap taskDataSender(String tableURI, Map paramValues,NameValuePair[] headerValues) throws IOException, ServerException, ParseException{
		return  processRequest(tableURI, paramValues, headerValues, ZRAgentCommunicationUtil.TASKDATASENDER, "XML");
	}
	
	public HashMap updateDownloader(String tableURI, Map paramValues,NameValuePair[] headerValues) throws IOException, ServerException, ParseException{
		return  processRequest(tableURI, paramValues, headerValues, ZRAgentCommunicationUtil.UPDATEDOWNLOADER, "XML");
	}
	
	/**
	 * This is the shared path for the XML actions: it logs the action, takes an HttpClient for the
	 * URI from the base class, builds the POST and sends it. The cast holds for the actions
	 * handleResponse names, since both of its helpers return a HashMap. Any other action gets the
	 * base class's result, which must also be a HashMap or the cast fails.
	 */
	public HashMap processRequest(String tableURI, Map paramValues,NameValuePair[] headerValues,String action, String responseType) throws IOException, ServerException, ParseException{
		EUMLog.log(module,"[ Processing Request ] - "+ action); //No I18N
		final HttpClient client = getClient(tableURI);
		final HttpMethod meth = ZRAgentCommunicationUtil.addParamsAndHeaders(tableURI, responseType, paramValues, headerValues); //No I18N
		return (HashMap)sendRequest(client, meth, action, null);
	}
	
	/**
	 * Works like processRequest but attaches the log file, so when the file exists the body is
	 * multipart with the file under ZIP_FILE; when it does not exist, only form parameters are
	 * sent.
	 */
	public HashMap logFileUploader(String tableURI, Map paramValues,NameValuePair[] headerValues, File logFile) throws IOException, ServerException, ParseException{
		EUMLog.log(module,"[ Processing Request ] - Log Flie Uploader"); //No I18N
		final HttpClient client = getClient(tableURI);
		final HttpMethod meth = (PostMethod)ZRAgentCommunicationUtil.addParamsAndHeaders(tableURI, "XML", paramValues, headerValues, logFile); //No I18N
		return (HashMap)sendRequest(client, meth, ZRAgentCommunicationUtil.LOGFILEUPLOADER, null);
	}
	
	public HashMap getDMSDomains(String tableURI, Map paramValues,NameValuePair[] headerValues) throws IOException, ServerException, ParseException{
		return  processRequest(tableURI, paramValues, headerValues, ZRAgentCommunicationUtil.GETDMSDOMAINS, "XML");
	}
	
	public HashMap notifyUpdateFailure(String tableURI, Map paramValues,NameValuePair[] headerValues) throws IOException, ServerException, ParseException{
		return  processRequest(tableURI, paramValues, headerValues, ZRAgentCommunicationUtil.AGENTUPDATEFAILURENOTIFIER, "XML");
	}
	
	public HashMap checkJreUpdate(String tableURI, Map paramValues,NameValuePair[] headerValues) throws IOException, ServerException, ParseException{
		return  processRequest(tableURI, paramValues, headerValues, ZRAgentCommunicationUtil.CHECKJREUPDATE, "XML");
	}
	
	public HashMap getProxyMsg(String tableURI, Map paramValues,NameValuePair[] headerValues) throws IOException, ServerException, ParseException{
		return  processRequest(tableURI, paramValues, headerValues, ZRAgentCommunicationUtil.GETPROXYMESSAGE, "XML");
	}
	
	/**
	 * Registration, task data, log upload, update download and JRE check return headers only.
	 * Config data, status check, DMS domains, update failure and proxy message return headers plus
	 * body. Anything else goes to the base class. Any exception, including one from reading the
	 * body, is printed and becomes a null result, so callers must check for null.
	 */
	@Override
	protected Object handleResponse(HttpMethod method, String action,Object callBackData) throws IOException, ParseException {
		try{
			if( ( ZRAgentCommunicationUtil.REGISTERAGENT.equals(action) ) || ( ZRAgentCommunicationUtil.TASKDATASENDER.equals(action)) || ( ZRAgentCommunicationUtil.LOGFILEUPLOADER.equals(action))  || ( ZRAgentCommunicationUtil.UPDATEDOWNLOADER.equals(action))  || ( ZRAgentCommunicationUtil.CHECKJREUPDATE.equals(action) )){
				return getHeaders(method);
			} else if( ( ZRAgentCommunicationUtil.CONFIGDATARECEIVER.equals(action) ) || ( ZRAgentCommunicationUtil.AGENTSTATUSCHECK.equals(action)) || ( ZRAgentCommunicationUtil.GETDMSDOMAINS.equals(action)) || ( ZRAgentCommunicationUtil.AGENTUPDATEFAILURENOTIFIER.equals(action)) || (ZRAgentCommunicationUtil.GETPROXYMESSAGE.equals(action))) {
				return getResponseAsMap(method);
			} else {
				return super.handleResponse(method,action,callBackData);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Header names become keys exactly as received; if the response repeats a header, as with
	 * several Set-Cookie lines, only the last value is kept.
	 */
	public Map getHeaders(final HttpMethod method){
		final HashMap<String,String> headerMap = new HashMap<String, String>();
		final Header[] headers = method.getResponseHeaders();
		for(final Header header : headers){
			headerMap.put(header.getName(), header.getValue());
		}
		return headerMap; 
	}
	
	public String getResponseString(final HttpMethod method)throws Exception{
		return method.getResponseBodyAsString();
	}
	
	/**
	 * Both keys are always present: RESPONSE_HEADER holds the map from getHeaders and
	 * RESPONSE_STRING the body text read by getResponseString.
	 */
	public Map getResponseAsMap(final HttpMethod method)throws Exception{
		final HashMap resMap = new HashMap();
		final HashMap resHeaderMap = (HashMap)getHeaders(method);
		final String resString = getResponseString(method);
		
		resMap.put("RESPONSE_HEADER", resHeaderMap); //No I18N //Saves Response Headers in this key
		resMap.put("RESPONSE_STRING", resString); //No I18N //Saves Response String in this key
		
		return resMap;
	}
	
}

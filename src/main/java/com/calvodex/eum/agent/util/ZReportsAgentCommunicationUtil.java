/*
 * Builds the request parameter maps and header arrays the agent sends to its server, and reports
 * the host platform as a number. A single shared instance is created lazily by getInstance. Its
 * synchronized builders each start a fresh map or array, store it in an instance field and return
 * that same object, so a caller should treat it as current only until the next call replaces the
 * field. The short wrapper methods at the end fix the request name passed to
 * getAgentCommunicationParamsMap, and that name decides which keys go into the map.
 */
package com.calvodex.eum.agent.util;

import com.calvodex.eum.agent.commframework.DMSClient;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.util.EUMLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.lang3.SystemUtils;

public class ZReportsAgentCommunicationUtil {

	/**
	 * Created on the first getInstance call and reused by every later call.
	 */
	private static ZReportsAgentCommunicationUtil commUtil = null;
	HashMap<String, String> paramValues = null;
	private final NVPair[] headersPair = null;
	private NameValuePair[] headersNV = null;
	private final StringBuilder params = null;

	public static ZReportsAgentCommunicationUtil getInstance() {
		if (commUtil == null) {
			commUtil = new ZReportsAgentCommunicationUtil();
		}
		return commUtil;
	}

	public enum AgentOS {
		Windows(0, SystemUtils.IS_OS_WINDOWS),
		Linux(1, SystemUtils.IS_OS_LINUX),Mac(2, SystemUtils.IS_OS_MAC),
		/**
		 * Unknown's flag holds only when none of the other three platform checks match.
		 */
		Unknown(3, !SystemUtils.IS_OS_WINDOWS && !SystemUtils.IS_OS_LINUX && !SystemUtils.IS_OS_MAC);

		boolean isIt;
		int osInt;

		AgentOS(int os, boolean isIt) {
			this.osInt = os;
			this.isIt = isIt;
		}

		/**
		 * Returns the number of the first constant, in declaration order, whose flag is set. On
		 * Linux, for example, Windows is skipped and 1 is returned; 3 is the fallback when no flag
		 * is set.
		 */
		public static int getOS() {
			for (ZReportsAgentCommunicationUtil.AgentOS os : AgentOS.values()) {
				if (os.isIt) {
					return os.osInt;
				}
			}
			return Unknown.osInt;
		}

	}

	public synchronized NameValuePair[] getHeadersPair() {
		try {
			// A new five-entry array is built on each call. If a lookup below throws, the
			// exception is printed and the array is returned with the remaining entries null; for
			// example, entries 3 and 4 stay null when the agent ID lookup fails.
			headersNV = new NameValuePair[5];
			headersNV[0] = new NameValuePair("Pragma", "no-cache");
			headersNV[1] = new NameValuePair("Connection", "Keep-Alive");
			headersNV[2] = new NameValuePair("Accept-Language", "en-us");
			headersNV[3] = new NameValuePair("agentUniqueID", ServerAgentConstants.getMonAgentID());
			headersNV[4] = new NameValuePair("agentVersion", ServerAgentConstants.getAgentVersion());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return headersNV;
	}

	public synchronized Map getAgentCommunicationParamsMap(String requestType) {
		paramValues = new HashMap<String, String>();
		try {
			// Every request carries the agent ID, and what follows depends on requestType.
			paramValues.put("agentUniqueID", ServerAgentConstants.getAgentUniqueID());
			
			// These four request names get only the agent ID.
			if (requestType != null && (requestType.equals("DataAgentHandler") || requestType.equals("GetProxyMessage") || requestType.equals("GetDmsDomains")||requestType.equals("AgentUpdateFailureNotifier"))){
				return paramValues;
			}
			else if(requestType != null && (!requestType.equals("DataAgentHandler") && !requestType.equals("GetDmsDomains") && !requestType.equals("AgentUpdateFailureNotifier"))) {
				// Platform and bit size are added for registration, JRE-check, update and config
				// requests, matched against the literals that the wrapper methods below pass in.
				if (requestType == "RegisterZRAgent" || requestType.equals("CheckJreUpdate") || requestType == "UpdateAgent" || requestType == "TaskDataReceiver") {
					paramValues.put("platform", Integer.toString(AgentOS.getOS()));
					paramValues.put("bitsize", System.getProperty("os.arch"));
					if (requestType == "RegisterZRAgent") {
						// When no agent time zone is configured, this falls back to the JVM
						// default zone's short standard-time name.
						paramValues.put("timezone", ServerAgentConstants.getAgentTimeZone() == null ? Calendar.getInstance().getTimeZone().getDisplayName(false, TimeZone.SHORT) : ServerAgentConstants.getAgentTimeZone());
						paramValues.put("authtoken", ServerAgentConstants.getCustomerID());
					}
					if (requestType == "UpdateAgent") {
						// Agent updates and JRE checks each carry their own "t" value; other
						// requests send none.
						paramValues.put("t", "updateprobe");
					} else if (requestType.equals("CheckJreUpdate")) {
						paramValues.put("t", "updatejreprobe");
					}

				}
					paramValues.put("requestType", requestType);
					paramValues.put("monagentDNS", ServerAgentConstants.getHostName());
					paramValues.put("IpAddress", ServerAgentConstants.getLocalIpAddr());
					paramValues.put("agentdetails", ServerAgentConstants.getAgentOSDetails());
					paramValues.put("agentVersion", ServerAgentConstants.getAgentVersion());
			}
			else{
            		// Only a null requestType reaches this branch, as the status-check wrapper
            		// passes. The result is a map holding just the agent ID and the agent state.
            		paramValues.put("agentState", Integer.toString(DMSClient.getAgentState()));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return paramValues;
	}
	
	/**
	 * Builds a fresh map for reporting a task result, with the result text URL-encoded as UTF-8
	 * and marked by isEncoded. If encoding fails, the failure is logged and the map is returned
	 * holding only the action.
	 */
	public synchronized Map getAgentTaskDataSenderParamMap(String action, String responseString) {
		try {
			paramValues = new HashMap();
			paramValues.put("action", action);
			paramValues.put("result", URLEncoder.encode(responseString, "UTF-8"));
			paramValues.put("agentUniqueID", ServerAgentConstants.getAgentUniqueID());
			paramValues.put("isEncoded", "true");
		} catch (UnsupportedEncodingException e) {
			EUMLog.log(" Exception while encoding resultset"+ responseString);
		}
		return paramValues;
	}
	
	public Map getRegisterAgentParamsMap(){
		return getAgentCommunicationParamsMap("RegisterZRAgent");
	}
	
	public Map getConfigDataReceiverParamsMap(){
		return getAgentCommunicationParamsMap("TaskDataReceiver");
	}
	
	public Map getZRAgentStatusCheckParamsMap(){
		return getAgentCommunicationParamsMap(null);
	}
	
	public Map getZRAgentDataDownloaderParamsMap(){
		return getAgentCommunicationParamsMap("UpdateAgent");
	}
	
	public Map getZRAgentGetDmsDomainsParamMap(){
		return getAgentCommunicationParamsMap("GetDmsDomains");
	}
	
	public Map getZRAgentCheckJreUpdateParamMap(){
		return getAgentCommunicationParamsMap("CheckJreUpdate");
	}
	
	public Map getZRAgentUpdateFailureParamMap() {
		return getAgentCommunicationParamsMap("AgentUpdateFailureNotifier");
	}
	
	public Map getFileUploaderParamsMap(){
		return getAgentCommunicationParamsMap("DataAgentHandler");
	}
	
	public Map getProxyMsgParamsMap(){
		return getAgentCommunicationParamsMap("GetProxyMessage");
	}
}

/*
 * Sends subscription and unbilled-transaction requests to the payments server whose base URL comes
 * from StoreConf, and turns the replies into JSONObjects. unbilledTransaction puts a URL-encoded
 * JSON payload in a query string with an OAuth token header and returns the server's JSON
 * unchanged. cancelAtEnd, resumeSubsctiption and modifySubscription post an action name, a fixed
 * reason and a signature from StoreIAMUtil.getSecuritySign to /storeapiunauth, then copy selected
 * reply fields into a smaller result. Each method fills in a failure result first and logs and
 * swallows any Exception, so a failed call returns that default instead of throwing.
 */
package com.zoho.store.util;

import com.zoho.store.StoreConf;

import java.net.URLEncoder;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class StoreAPIUtil {

	private static final Logger LOGGER = Logger.getLogger(StoreAPIUtil.class.getName());
	private static final String UNBILLED_TRANSACTION_UPDATE_PARAMS = "JSONString=%s";
	/**
	 * Filled with the JSON text and the signature from StoreIAMUtil.getSecuritySign, then posted
	 * as the form body by the three /storeapiunauth methods.
	 */
	private static final String STOREAPIUNAUTH_PARAMS = "json=%s&iscsignature=%s";
	
	public static final String SUCCESS = "success";
	public static final String FAILURE = "failure";
	private static final int FAILURECODE = 500;
	
	/**
	 * The default {"code":500,"message":...} result is replaced wholesale by the parsed reply, so
	 * callers get whatever fields the server sends. If building the request, Connection.getData or
	 * parsing throws, the default is returned; a null json is one such case.
	 */
	public static JSONObject unbilledTransaction(JSONObject json,String accessToken) {
		
		JSONObject result = new JSONObject();
		try {
			result.put("code", FAILURECODE);
			result.put("message", "Call to payments failed or no response from store");

			String url = StoreConf.getPaymentsURL() + "/restapi/private/v1/json/unbilledtransactions";

			// Encoding lets the JSON sit in the query string, e.g. {"a":1} becomes
			// %7B%22a%22%3A1%7D.
			String encodedJSON = URLEncoder.encode(json.toString(),"UTF-8");
			String getUTParams = new StringBuilder(String.format(UNBILLED_TRANSACTION_UPDATE_PARAMS, encodedJSON)).toString();
			LOGGER.log(Level.INFO, ":::: getLicense()::::, url : " + url + " , json : " + encodedJSON);
			Properties headers = new Properties();
			headers.put("Authorization", "Zoho-oauthtoken "+accessToken);
			// The value also stays inside the encoded JSON, so it is sent both in the query and as
			// a header.
			if (json.has("remoteuserip")) {
				String remoteUserIp = json.getString("remoteuserip");
				headers.put("REMOTE_USER_IP", remoteUserIp);
			}
			String responseStr = Connection.getData(url + "?" + getUTParams, headers);
			result = new JSONObject(responseStr);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, ":::: unbilledTransactions()::::, json : " + json + " , exception : " + e.getMessage(), e);
		}
		LOGGER.log(Level.SEVERE, "unbilledTransactions::::" + result);
		return result;
	}
	
	
	/**
	 * Writes "action" and "reason" into the caller's json object, overwriting any earlier values,
	 * so the caller sees them afterwards. The returned "result" stays failure unless the server
	 * reports success.
	 */
	public static JSONObject cancelAtEnd(JSONObject json) {
		JSONObject result = new JSONObject();

		try {
			result.put("result", FAILURE);

			String url = StoreConf.getPaymentsURL() + "/storeapiunauth";
			json.put("action", "CancelAtEnd");
			json.put("reason", "ServiceRequest");
			
			Properties headers = new Properties();
			if (json.has("remoteuserip"))
			{
				String remoteUserIp = json.getString("remoteuserip");
				headers.put("REMOTE_USER_IP", remoteUserIp);
			}
			String params = new StringBuilder(
					String.format(STOREAPIUNAUTH_PARAMS, json.toString(), StoreIAMUtil.getSecuritySign())).toString();
			String responseStr = Connection.post(url, params,headers);
			JSONObject responseJSON = new JSONObject(responseStr);

			// A reply without "result" counts as failure. The match is case-insensitive, so
			// "SUCCESS" also passes, and the result then always holds lowercase "success".
			String status = responseJSON.has("result") ? responseJSON.getString("result") : FAILURE;

			// These fields are copied whatever the status. With org.json, putting null removes the
			// key, so fields missing from the reply are left out of the result.
			result.put("msg", responseJSON.has("msg") ? responseJSON.getString("msg") : null);
			result.put("profileid", responseJSON.has("profileid") ? responseJSON.getString("profileid") : null);
			result.put("zId", responseJSON.has("zId") ? responseJSON.getString("zId") : null);

			// Only a successful reply adds provisioning, so a failure result never carries that
			// key.
			if (status.equalsIgnoreCase(SUCCESS)) {
				result.put("result", SUCCESS);
				result.put("provisioning",
						responseJSON.has("provisioning") ? responseJSON.getString("provisioning") : null);
			}
		}catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while cancelAtEnd():::: json : " + json + " , exception : " + e.getMessage(), e);
		}
		return result;
	}

	
	/**
	 * Same flow as cancelAtEnd with action ResumeSubscription, and it likewise adds action and
	 * reason to the caller's json.
	 */
	public static JSONObject resumeSubsctiption(JSONObject json) {
		JSONObject result = new JSONObject();
		try {
			result.put("result", FAILURE);

			String url = StoreConf.getPaymentsURL() + "/storeapiunauth";
			json.put("action", "ResumeSubscription");
			json.put("reason", "ServiceRequest");
			
			Properties headers = new Properties();
			if (json.has("remoteuserip"))
			{
				String remoteUserIp = json.getString("remoteuserip");
				headers.put("REMOTE_USER_IP", remoteUserIp);
			}
			
			String params = new StringBuilder(
					String.format(STOREAPIUNAUTH_PARAMS, json.toString(), StoreIAMUtil.getSecuritySign())).toString();
			String responseStr = Connection.post(url, params,headers);
			JSONObject responseJSON = new JSONObject(responseStr);

			
			String status = responseJSON.has("result") ? responseJSON.getString("result") : FAILURE;

			result.put("msg", responseJSON.has("msg") ? responseJSON.getString("msg") : null);
			result.put("profileid", responseJSON.has("profileid") ? responseJSON.getString("profileid") : null);
			result.put("zId", responseJSON.has("zId") ? responseJSON.getString("zId") : null);

			if (status.equalsIgnoreCase(SUCCESS)) {
				result.put("result", SUCCESS);
				result.put("provisioning",
						responseJSON.has("provisioning") ? responseJSON.getString("provisioning") : null);
			}

			
		}catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while resumeSubsctiption():::: json : " + json + " , exception : " + e.getMessage(), e);
		}
		return result;
	}

	
	/**
	 * Same flow as cancelAtEnd with action modifySubscription, sent with its lowercase first
	 * letter as written.
	 */
	public static JSONObject modifySubscription(JSONObject json) {
		JSONObject result = new JSONObject();
		try {
			result.put("result", FAILURE);

			String url = StoreConf.getPaymentsURL() + "/storeapiunauth";
			json.put("action", "modifySubscription");
			json.put("reason", "ServiceRequest");
			Properties headers = new Properties();
			if (json.has("remoteuserip"))
			{
				String remoteUserIp = json.getString("remoteuserip");
				headers.put("REMOTE_USER_IP", remoteUserIp);
			}
			String params = new StringBuilder(
					String.format(STOREAPIUNAUTH_PARAMS, json.toString(), StoreIAMUtil.getSecuritySign())).toString();
			String responseStr = Connection.post(url, params,headers);
			JSONObject responseJSON = new JSONObject(responseStr);

			
			String status = responseJSON.has("result") ? responseJSON.getString("result") : FAILURE;

			result.put("msg", responseJSON.has("msg") ? responseJSON.getString("msg") : null);
			result.put("profileid", responseJSON.has("profileid") ? responseJSON.getString("profileid") : null);
			result.put("zId", responseJSON.has("zId") ? responseJSON.getString("zId") : null);

			if (status.equalsIgnoreCase(SUCCESS)) {
				result.put("result", SUCCESS);
				result.put("provisioning",
						responseJSON.has("provisioning") ? responseJSON.getString("provisioning") : null);
			}

			
		}catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while modifySubscription():::: json : " + json + " , exception : " + e.getMessage(), e);
		}
		return result;
	}

	
}

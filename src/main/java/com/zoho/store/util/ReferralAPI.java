/*
 * Maps referrals for a signed-up organisation through the payments service. mapReferral and
 * addReferralLevel build a JSON request and post it, with the current IAM ticket and a security
 * signature, to the mapreferral endpoint under StoreConf.getPaymentsURL. Each turns the reply into
 * a result object that starts as failure and switches to success only when the reply's result says
 * so. mapReferralAsync instead takes the referral key from the PaymentsReferral cookie and hands a
 * payload carrying the ticket and signature to AsyncStoreCall, so the only trace of its outcome is
 * in the log.
 */
package com.zoho.store.util;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.store.StoreConf;
import com.zoho.store.util.async.AsyncStoreCall;

import java.net.URLEncoder;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ReferralAPI {
	private static final Logger LOGGER = Logger.getLogger(ReferralAPI.class.getName());

	public static final String SUCCESS = "success";
	public static final String FAILURE = "failure";
	public static final String FAILURE_MESSAGE = "Not able to Map";
	/**
	 * The actiontype sent for an initial signup mapping, whereas addReferralLevel sends a level
	 * supplied by the caller.
	 */
	public static final long SIGNUP    = 0L;

	/**
	 * Returns result, msg and mappingid, which start as failure, FAILURE_MESSAGE and "-". Any
	 * exception is logged, and whatever the result holds at that point is returned.
	 */
	public static JSONObject mapReferral(String referredZSOID, long serviceid,JSONObject userDetail){
		JSONObject result = new JSONObject();
		JSONObject json = new JSONObject();
		LOGGER.log(Level.INFO, "mapReferralAsync :: method called :::referredZSOID::{0}",referredZSOID);
		try{
			result.put("result", FAILURE);
			result.put("msg", FAILURE_MESSAGE);
			result.put("mappingid", "-");
			
			// The key from userDetail wins. The cookie is read only when that key is empty and an
			// httprequest entry exists; with neither, an empty key is still sent.
			String referralkey = userDetail != null && userDetail.has("referralkey") ? userDetail.getString("referralkey") : "";
			String remoteUserIp = "";
			
			// For example, if userDetail holds only an httprequest whose cookies lack
			// PaymentsReferral, the method returns a failure with msg "No Referral Key is Present"
			// and makes no call.
			if(referralkey.equalsIgnoreCase("") && userDetail != null  && userDetail.has("httprequest")  ) {
				HttpServletRequest request = (HttpServletRequest) userDetail.get("httprequest");
				referralkey = getCookie(request, "PaymentsReferral");
				remoteUserIp = request.getRemoteAddr();
				if(referralkey.equalsIgnoreCase("")) {
					result.put("msg", "No Referral Key is Present");
					return result;
				}
			}
			// The request's remote address takes priority here. Without a request, the
			// remoteuserip from userDetail is used, or else an empty string.
			if(remoteUserIp.equals("")) {
				remoteUserIp = userDetail != null && userDetail.has("remoteuserip") ? userDetail.getString("remoteuserip") :"";
			}
		
			json.put("zsoid", referredZSOID);
			json.put("serviceid", serviceid);
			json.put("referralkey", referralkey);
			json.put("actiontype", SIGNUP);
		
			Properties headers = new Properties();
			headers.put("REMOTE_USER_IP", remoteUserIp);

			String url = StoreConf.getPaymentsURL()+"/restapi/private/v1/json/mapreferral";
			// Only the JSON is URL-encoded; the ticket and signature are appended as they are.
			String queryString = "scope=PaymentsAPI&JSONString="+URLEncoder.encode(json.toString(), "UTF-8")+"&ticket="+IAMUtil.getCurrentTicket()+"&iscsignature="+SecurityUtil.sign();
			String responseStr = Connection.post(url, queryString, headers);
			// A null or non-JSON reply throws here, and the catch returns the failure defaults.
			JSONObject responseJSON = new JSONObject(responseStr);

			if(responseJSON != null) {
				// The result is compared without regard to case. For example,
				// {"result":"SUCCESS","info":"ok","mappingid":"42"} yields success, the msg "ok"
				// and the mappingid "42".
				String status = responseJSON.has("result") ? responseJSON.getString("result") : FAILURE;
				String message = responseJSON.has("info") ? responseJSON.getString("info") : FAILURE_MESSAGE;
				if(status.equalsIgnoreCase(SUCCESS)) {
					String mappingid =  responseJSON.has("mappingid") ? responseJSON.getString("mappingid") : "";
					result.put("result", SUCCESS);
					result.put("msg", message);
					result.put("mappingid", mappingid);
				}
			}
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"Not able to update the sign up for , customid : "+referredZSOID+" , serviceid : "+serviceid+" , msg : "+e.getMessage(),e);
		}
		return result;
	}

	
	
	/**
	 * Sends the level from userDetail as the actiontype, parsed from a string, so "2" gives 2. A
	 * level that is not a number throws NumberFormatException and leaves the failure result. This
	 * result never carries a mappingid key.
	 */
	public static JSONObject addReferralLevel(String referredZSOID, long serviceid,JSONObject userDetail){
		JSONObject result = new JSONObject();
		JSONObject json = new JSONObject();
		try{
			result.put("result", FAILURE);
			result.put("msg", FAILURE_MESSAGE);
			String mappingid = "";
			long level = 0L;
			if(userDetail != null && userDetail.has("level")) {
				level = Long.parseLong(userDetail.getString("level"));
			}
			if(userDetail != null && userDetail.has("mappingid")) {
				mappingid =  userDetail.getString("mappingid");
			}
			json.put("zsoid", referredZSOID);
			json.put("serviceid", serviceid);
			json.put("actiontype", level);
			json.put("mappingid", mappingid);

			// Unlike mapReferral, this method takes the IP only from userDetail and never from a
			// request.
			String remoteUserIp = userDetail != null && userDetail.has("remoteuserip") ? userDetail.getString("remoteuserip") :"";
			
			Properties headers = new Properties();
			headers.put("REMOTE_USER_IP", remoteUserIp);

			String url = StoreConf.getPaymentsURL()+"/restapi/private/v1/json/mapreferral";
			String queryString = "scope=PaymentsAPI&JSONString="+URLEncoder.encode(json.toString(), "UTF-8")+"&ticket="+IAMUtil.getCurrentTicket()+"&iscsignature="+SecurityUtil.sign();
			String responseStr = Connection.post(url, queryString, headers);
			JSONObject responseJSON = new JSONObject(responseStr);

			if(responseJSON != null) {
				String status = responseJSON.has("result") ? responseJSON.getString("result") : FAILURE;
				String message = responseJSON.has("info") ? responseJSON.getString("info") : FAILURE_MESSAGE;
				if(status.equalsIgnoreCase(SUCCESS)) {
					result.put("result", SUCCESS);
					result.put("msg", message);
					
				}
			}
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"Not able to update the sign up for , customid : "+referredZSOID+" , serviceid : "+serviceid+" , msg : "+e.getMessage(),e);
		}
		return result;
	}
	
	/**
	 * Returns the value of the first cookie whose name matches exactly, or "" otherwise. A request
	 * with no cookies gives a null array, which the catch turns into "", and a null request ends
	 * the same way.
	 */
	public static String getCookie(HttpServletRequest request,String cookieName)
	{         
		try {
			Cookie[] cookies = request.getCookies();
			for (int i = 0;i<cookies.length;i++)
			{
				Cookie cookie = cookies[i];
				if(cookie.getName().equals(cookieName)){
					return cookie.getValue();
				}
			}
			return "";
		} catch(Exception exp){
			exp.printStackTrace();
		}
		return ""; 
	}

	/**
	 * Returns nothing, so the mapping outcome is visible only in the log and in whatever
	 * AsyncStoreCall does with the payload.
	 */
	public static void mapReferralAsync(String referredZSOID, long serviceid, HttpServletRequest request,JSONObject userDetail){
		JSONObject json = new JSONObject();
		LOGGER.log(Level.INFO, "mapReferralAsync :: method called :::referredZSOID::{0}",referredZSOID);
		try{
			String ticket = IAMUtil.getCurrentTicket();
			String zuid   = null;
			// without a ticket, service 2701 maps the referral by the given id
			if(ticket == null && serviceid == 2701L) {
				zuid = referredZSOID;
			}

			// To proceed, a request is needed together with either a ticket or the 2701 fallback.
			// For example, no ticket with service 2701 continues using zuid = referredZSOID, while
			// no ticket with any other service returns here.
			if(request == null || ( ticket == null && zuid == null ) ) {
				LOGGER.log(Level.INFO, "unable to find referrar");
				return;
			}

			String referralkey = getCookie(request, "PaymentsReferral");
			if(referralkey.equalsIgnoreCase("")) {
				LOGGER.log(Level.INFO, "No Referral Key is Present");
				return;
			}

			
			String remoteUserIp = new String();
			// A remoteuserip in userDetail takes priority over the request's address, which is the
			// opposite order from mapReferral.
			if(userDetail != null  && userDetail.has("remoteuserip")  ) {
				remoteUserIp = userDetail.getString("remoteuserip");
			}
			else{
				remoteUserIp = request.getRemoteAddr();
			}

			json.put("zsoid", referredZSOID);
			// org.json drops a key whose value is put as null, so zuid is absent from the payload
			// when a ticket exists, and iam_ticket is absent when one does not.
			json.put("zuid", zuid);

			json.put("serviceid", serviceid);
			json.put("referralkey", referralkey);
			json.put("actiontype", SIGNUP);
			json.put("iam_ticket", ticket);
			// The signature is computed now, in the caller's thread, and carried inside the
			// payload.
			json.put("sign", SecurityUtil.sign());
			json.put("SIGNUP_REFERRAL",true);
			json.put("REMOTE_USER_IP",remoteUserIp);
			AsyncStoreCall.execute(json);
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"Not able to update the sign up for:::{0}",referredZSOID);
			LOGGER.log(Level.SEVERE,e.getMessage(),e);
		}

	}
	
	
}

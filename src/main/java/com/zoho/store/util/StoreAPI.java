/*
 * Wraps calls from the store side to a remote payments server whose base address comes from
 * StoreConf.getPaymentsURL(). Each network method follows the same steps: fill a parameter
 * template with request values, usually a signature from StoreIAMUtil.getSecuritySign and often
 * the current ticket; send it with Connection.post or Connection.getData; then turn the JSON reply
 * into a result object. Every method except unbilledTransaction puts "result" = failure into its
 * result before any work, so an exception anywhere (a bad input, a failed call or an unparsable
 * reply) is caught, logged, and returns that default. Some methods copy only chosen keys from the
 * reply, while others hand the parsed reply back whole. The class holds only constants and a
 * logger, so calls share no mutable state and need no particular order. getWebUrl is the one
 * lookup that does not contact the payments server.
 */
package com.zoho.store.util;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.Service;
import com.adventnet.iam.ServiceAPI;
import com.zoho.store.StoreConf;
import com.zoho.store.bean.MailIAMBean;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class StoreAPI {

	/**
	 * Parameter templates for request bodies or query strings. Each %s is filled by position
	 * through String.format, so the argument order at every call site must match the order of
	 * names here. A null argument is written as the text "null".
	 */
	private static final String TRIAL_PARAMS = "trialjson=%s&iscsignature=%s";
	private static final String ADDCUSTOMER_PARAMS = "customerjson=%s&ticket=%s&iscsignature=%s";
	private static final String UPDATEORGDETAILS_PARAMS = "action=setowner&customid=%s&serviceid=%s&json=%s&ticket=%s&iscsignature=%s";
	private static final String SUPPORTEDCURRENCIES_PARAMS = "action=supportedCurrencies&customid=%s&serviceid=%s&zuid=%s&ipaddress=%s&ticket=%s&iscsignature=%s";
	private static final String SYNCLICENSE_PARAMS = "action=synclicense&customid=%s&serviceid=%s&ticket=%s&iscsignature=%s";
	private static final String RECRUITMIGRATION_PARAMS = "customid=%s&iscsignature=%s";
	private static final String PLANSELECT_PARAMS = "action=getsubscriptionkey&subscriptionjson=%s&iscsignature=%s";
	private static final String OTP_PARAMS = "action=onetimepayment&subscriptionjson=%s&iscsignature=%s";
    /**
     * From here through REVERT_ORG_PARAMS, the JSONString value is built by callers who first run
     * the JSON through URLEncoder, so braces, quotes and ampersands inside it cannot split the
     * parameter string.
     */
    private static final String GET_LICENSE_PARAMS = "JSONString=%s&ticket=%s&iscsignature=%s";
    private static final String PURCHASE_PARAMS = "JSONString=%s&ticket=%s&iscsignature=%s";
    private static final String GET_ESTIMATE_PARAMS = "JSONString=%s&ticket=%s&iscsignature=%s";
	private static final String RAZORPAY_PARAMS = "JSONString=%s&ticket=%s&iscsignature=%s";
    private static final String CHANGE_ORG_PARAMS = "JSONString=%s&ticket=%s&iscsignature=%s";
	private static final String REVERT_ORG_PARAMS = "JSONString=%s&ticket=%s&iscsignature=%s";
	private static final String EMBARGO_COUNTRY = "iscsignature=%s";
	private static final String DATAERASURE_PARAMS = "json=%s&iscsignature=%s";
	private static final String UNBILLED_TRANSACTION_UPDATE_PARAMS = "JSONString=%s&iscsignature=%s";
	private static final String CANCELPROFILEDETAILS_PARAMS = "action=cancelprofile&customid=%s&serviceid=%s&requestserviceid=%s&updatetoservice=%s&ticket=%s&iscsignature=%s";
	private static final String GETPARTNER_PARAMS = "action=serviceOwnedPartner&serviceid=%s&iscsignature=%s";
	/**
	 * This is the only template with a ticket and no iscsignature. getUserCredits appends it as a
	 * query string to a GET request.
	 */
	private static final String GETCREDITS_PARAMS = "hidMode=getUserCredits&ticket=%s";

	/**
	 * Key lists passed to StoreIAMUtil.removeSecretParams when a request or reply is written to
	 * the log. The two empty arrays below name no keys.
	 */
	public static final String[] GETLICENSE_SECRET_PARAMS = new String[] { "pricing", "i18n", "renderingJSON", "plansJSON", "errorConfig", "taxConfig",
		"taxFieldsJSON", "gatewayMapping", "paymentGatewayJSON", "countryJSON", "statesJSON", "rsa", "tpwidget_api_key", "conversionFactor",
		"securityKey", "currencyJSON", "tax_rates", "customPriceJson", "serviceJSON" };
	public static final String[] GETESTIMATE_SECRET_PARAMS = new String[] {};
	public static final String[] RAZORPAY_SECRET_PARAMS = new String[] {};
	public static final String[] PLACEORDER_SECRET_PARAMS = new String[] { "ccDetails" };

	private static final Logger LOGGER = Logger.getLogger(StoreAPI.class.getName());

	/**
	 * Values stored under "result" in returned objects. Replies are compared to SUCCESS with
	 * equalsIgnoreCase, so "SUCCESS" or "Success" from the server also counts as success.
	 */
	public static final String SUCCESS = "success";
	public static final String FAILURE = "failure";

	/**
	 * placeOrder compares the request's "source" to SOURCE_API to pick its endpoint, and getWebUrl
	 * reads the WEBURL key from the service object it obtains.
	 */
	public static final String SOURCE_WIDGET = "widget";
	public static final String SOURCE_API = "api";
	public static final String WEBURL = "weburl";

	/**
	 * Used only as the default "code" in unbilledTransaction, whose result has no "result" key.
	 */
	private static final int FAILURECODE = 500;
	
	/**
	 * Starts a trial by posting the caller's JSON, tagged with action NewTrial, to storeapiunauth,
	 * and forwards the caller's IP in a REMOTE_USER_IP header. On success the result carries
	 * result, msg, profileid, zId, provisioning, planid and expirydate. Otherwise it carries
	 * failure plus whatever msg, profileid and zId the server returned.
	 */
	public static JSONObject enableTrial(JSONObject json) {

		JSONObject result = new JSONObject();

		try {
			result.put("result", FAILURE);
			
			String url = StoreConf.getPaymentsURL() + "/" + "storeapiunauth";
			
			// put changes the caller's own JSONObject, so the "action" key is still there after
			// the call returns, even when the call fails.
			json.put("action", "NewTrial");
			
			// getString throws when "remoteuserip" is absent. The catch then returns the failure
			// default without any request being sent.
			String remoteUserIp = json.getString("remoteuserip");
            Properties headers = new Properties();
            headers.put("REMOTE_USER_IP", remoteUserIp);

			StringBuilder buffer = new StringBuilder(String.format(TRIAL_PARAMS, json.toString(), StoreIAMUtil.getSecuritySign()));

			String responseStr = Connection.post(url, buffer.toString(), headers);

			JSONObject responseJSON = new JSONObject(responseStr);

			// A reply without a "result" key is treated as failure rather than rejected.
			String status = responseJSON.has("result") ? responseJSON.getString("result") : StoreAPI.FAILURE;

			// These three fields are copied before the status check, so they reach the caller on
			// failure too. With org.json, put with a null value removes the key, so a missing
			// field is absent from the result rather than stored as null.
			result.put("msg", responseJSON.has("msg") ? responseJSON.getString("msg") : null);
			result.put("profileid", responseJSON.has("profileid") ? responseJSON.getString("profileid") : null);
			result.put("zId", responseJSON.has("zId") ? responseJSON.getString("zId") : null);

			if (status.equalsIgnoreCase(StoreAPI.SUCCESS)) {
				result.put("result", StoreAPI.SUCCESS);
				result.put("provisioning", responseJSON.has("provisioning") ? responseJSON.getString("provisioning") : null);
				result.put("planid", responseJSON.has("planid") ? responseJSON.getString("planid") : null);
				// If expirydate is present but not numeric, getLong throws after "result" was
				// already set to success. The caller then gets success without expirydate.
				result.put("expirydate", responseJSON.has("expirydate") ? responseJSON.getLong("expirydate") : null);
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while pushing trial to Payments enableTrial()::::" + json.toString() + "::::" + e.getMessage(), e);
		}

		return result;
	}

	/**
	 * To get the credits of the current user.
	 */
	public static JSONObject getUserCredits() {

		JSONObject result = new JSONObject();

		try {
			result.put("result", FAILURE);

			// The credits are read with a GET and no extra headers. The reply replaces the seeded
			// default wholesale, so on success the caller gets exactly the keys the server sent.
			// If parsing fails, the default with result = failure remains.
			String url = StoreConf.getPaymentsURL() + "/CreditsApi.do";

			StringBuilder buffer = new StringBuilder(String.format(GETCREDITS_PARAMS, StoreIAMUtil.getCurrentTicket()));

			String responseStr = Connection.getData(url + "?" + buffer.toString(), null);

			result = new JSONObject(responseStr);

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getUserCredits()::::::::" + e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Asks storeapiunauth for a subscription key by posting the caller's JSON under
	 * subscriptionjson, with the caller's IP as a header. Unlike the trial methods, success is
	 * judged by the reply's numeric id, not by a "result" field.
	 */
	public static JSONObject populateSubscription(JSONObject json) {

		JSONObject result = new JSONObject();

		try {
			result.put("result", FAILURE);

			String url = StoreConf.getPaymentsURL() + "/storeapiunauth";

			// A missing remoteuserip throws here, before any logging or request, and the failure
			// default is returned.
			String remoteUserIp = json.getString("remoteuserip");
			Properties headers = new Properties();
			headers.put("REMOTE_USER_IP", remoteUserIp);

			StringBuilder buffer = new StringBuilder(String.format(PLANSELECT_PARAMS, json.toString(), StoreIAMUtil.getSecuritySign()));
			LOGGER.log(Level.WARNING, "url ::::::" + url);
			LOGGER.log(Level.WARNING, "headers ::::::" + headers);

			String responseStr = Connection.post(url, buffer.toString(), headers);

			LOGGER.log(Level.WARNING, "responseStr ::::::" + responseStr);

			JSONObject responseJSON = new JSONObject(responseStr);
			
			LOGGER.log(Level.WARNING, "responseJSON ::::::" + responseJSON);

			// Success needs an "id" greater than zero. For example, id 42 gives success and id
			// "42", while id 0 or -5 gives failure, and a missing id also gives failure. A
			// non-numeric id makes getLong throw, which the catch turns into the failure default.
			String status = responseJSON.has("id") ? (responseJSON.getLong("id") > 0 ? SUCCESS : FAILURE) : FAILURE;

			if (status.equalsIgnoreCase(StoreAPI.SUCCESS)) {
				result.put("result", StoreAPI.SUCCESS);
				result.put("id", responseJSON.has("id") ? String.valueOf(responseJSON.getLong("id")) : "-1");
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while populate subscription in Store populateSubscription()::::" + json.toString() + "::::" + e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Extends a trial through the same endpoint and template as enableTrial, with action
	 * extendtrial, and reads the reply the same way.
	 */
	public static JSONObject extendTrial(JSONObject json) {

		JSONObject result = new JSONObject();

		try {
			result.put("result", FAILURE);
			
			String url = StoreConf.getPaymentsURL() + "/" + "storeapiunauth";
			
			json.put("action", "extendtrial");

			// No REMOTE_USER_IP is set for this call, so an empty Properties object is passed
			// rather than null, and remoteuserip is not required in the input.
			Properties headers = new Properties();

			StringBuilder buffer = new StringBuilder(String.format(TRIAL_PARAMS, json.toString(), StoreIAMUtil.getSecuritySign()));

			String responseStr = Connection.post(url, buffer.toString(), headers);

			JSONObject responseJSON = new JSONObject(responseStr);

			// The status and field handling match enableTrial. If expirydate is present but not
			// numeric, the result still says success without expirydate.
			String status = responseJSON.has("result") ? responseJSON.getString("result") : StoreAPI.FAILURE;

			result.put("msg", responseJSON.has("msg") ? responseJSON.getString("msg") : null);
			result.put("profileid", responseJSON.has("profileid") ? responseJSON.getString("profileid") : null);
			result.put("zId", responseJSON.has("zId") ? responseJSON.getString("zId") : null);

			if (status.equalsIgnoreCase(StoreAPI.SUCCESS)) {
				result.put("result", StoreAPI.SUCCESS);
				result.put("provisioning", responseJSON.has("provisioning") ? responseJSON.getString("provisioning") : null);
				result.put("planid", responseJSON.has("planid") ? responseJSON.getString("planid") : null);
				result.put("expirydate", responseJSON.has("expirydate") ? responseJSON.getLong("expirydate") : null);
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while pushing trial to Payments enableTrial()::::" + json.toString() + "::::" + e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Cancels a trial through storeapiunauth and requires remoteuserip for the header. The result
	 * carries at most result, msg, profileid, zId and provisioning, never planid or expirydate.
	 */
	public static JSONObject cancelTrial(JSONObject json) {

		JSONObject result = new JSONObject();

		try {
			result.put("result", FAILURE);

			String url = StoreConf.getPaymentsURL() + "/" + "storeapiunauth";

			// Both keys overwrite any values the caller set, and the caller's object keeps them
			// after return.
			json.put("action", "CancelTrial");
			json.put("reason", "ServiceRequest");

			String remoteUserIp = json.getString("remoteuserip");
			Properties headers = new Properties();
			headers.put("REMOTE_USER_IP", remoteUserIp);

			StringBuilder buffer = new StringBuilder(String.format(TRIAL_PARAMS, json.toString(), StoreIAMUtil.getSecuritySign()));

			String responseStr = Connection.post(url, buffer.toString(), headers);

			JSONObject responseJSON = new JSONObject(responseStr);

			String status = responseJSON.has("result") ? responseJSON.getString("result") : StoreAPI.FAILURE;

			result.put("msg", responseJSON.has("msg") ? responseJSON.getString("msg") : null);
			result.put("profileid", responseJSON.has("profileid") ? responseJSON.getString("profileid") : null);
			result.put("zId", responseJSON.has("zId") ? responseJSON.getString("zId") : null);

			if (status.equalsIgnoreCase(StoreAPI.SUCCESS)) {
				result.put("result", StoreAPI.SUCCESS);
				result.put("provisioning", responseJSON.has("provisioning") ? responseJSON.getString("provisioning") : null);
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while cancelling trial to Payments via cancelTrial()::::" + json.toString() + "::::" + e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Sets the owner details of a profile: company name, primary zuid and admin zuids. The details
	 * are packed into a fresh JSON and posted with action setowner together with the ticket and
	 * signature.
	 */
	public static JSONObject updateOrgDetails(String customid, String serviceid, String primary_zuid, String companyname, String[] admin_zuid) {
		JSONObject result = new JSONObject();
		JSONObject json = new JSONObject();
		try {
			result.put("result", FAILURE);
			String url = StoreConf.getPaymentsURL() + "/" + "storeapiunauth";

			// Joins the admins with commas, for example {"111","222"} becomes "111,222". A null
			// array gives null, so the admin_zuid key is left out. An empty array gives "", which
			// is still sent.
			String admins = convertStringArrtoString(admin_zuid);

			if (companyname != null) {
				// Only the company name is URL-encoded before it goes into the JSON. A null name
				// leaves the key out.
				json.put("companyname", URLEncoder.encode(companyname, "UTF-8"));
			}
			json.put("primary_zuid", primary_zuid);

			if (admins != null) {
				json.put("admin_zuid", admins);
			}

			// Argument order follows UPDATEORGDETAILS_PARAMS: customid, serviceid, json, ticket,
			// signature.
			StringBuilder buffer = new StringBuilder(String.format(UPDATEORGDETAILS_PARAMS, customid, serviceid, json.toString(),
				StoreIAMUtil.getCurrentTicket(), StoreIAMUtil.getSecuritySign()));

			String responseStr = Connection.post(url, buffer.toString(), null);

			JSONObject responseJSON = new JSONObject(responseStr);

			String status = responseJSON.has("result") ? responseJSON.getString("result") : StoreAPI.FAILURE;
			// The server's status string is copied as is, not normalized to SUCCESS or FAILURE. A
			// reply with no "result" key still yields failure.
			result.put("result", status);
			result.put("msg", responseJSON.has("msg") ? responseJSON.getString("msg") : null);
			result.put("profileid", responseJSON.has("profileid") ? responseJSON.getString("profileid") : null);
			result.put("companyname_result", responseJSON.has("companyname_result") ? responseJSON.getString("companyname_result") : null);
			result.put("primaryzuid_result", responseJSON.has("primaryzuid_result") ? responseJSON.getString("primaryzuid_result") : null);
			result.put("adminzuid_result", responseJSON.has("adminzuid_result") ? responseJSON.getString("adminzuid_result") : null);

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "update org details to Payments " + "updateOrgDetails()::::" + ", customid : " + customid + " , serviceid : " + serviceid
				+ " , msg : " + e.getMessage(), e);
		}
		// This line runs after the try block whether it succeeded or not, so every outcome is
		// logged, at SEVERE level.
		LOGGER.log(Level.SEVERE, "update org details result::::" + result);
		return result;
	}

	/**
	 * Fetches the currencies allowed for a profile. zuid and ipAddress travel as form parameters,
	 * not as a header, and the long zuid is written in decimal by %s.
	 */
	public static JSONObject supportedCurrencies(String customid, String serviceid, long zuid, String ipAddress) {
		JSONObject result = new JSONObject();
		JSONObject json = new JSONObject();
		try {
			result.put("result", FAILURE);

			String url = StoreConf.getPaymentsURL() + "/" + "storeapiunauth";

			StringBuilder buffer = new StringBuilder(String.format(SUPPORTEDCURRENCIES_PARAMS, customid, serviceid, zuid, ipAddress,
				StoreIAMUtil.getCurrentTicket(), StoreIAMUtil.getSecuritySign()));

			String responseStr = Connection.post(url, buffer.toString(), null);

			JSONObject responseJSON = new JSONObject(responseStr);

			String status = responseJSON.has("result") ? responseJSON.getString("result") : StoreAPI.FAILURE;
			result.put("result", status);
			// The reply's text arrives under "message", but the result exposes it as "msg", as the
			// other methods do.
			result.put("msg", responseJSON.has("message") ? responseJSON.getString("message") : null);

			// getJSONArray throws if the value is not an array. By then result and msg are already
			// set, so the caller sees the server's status without a currency list.
			result.put("supportedCurrencies", responseJSON.has("supportedCurrencies") ? responseJSON.getJSONArray("supportedCurrencies") : null);

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "supportedCurrencies()::::" + ", customid : " + customid + " , serviceid : " + serviceid + " , zuid : " + zuid
				+ " , msg : " + e.getMessage(), e);
		}
		LOGGER.log(Level.SEVERE, "supportedCurrencies result::::" + result);
		return result;
	}

	/**
	 * Registers a customer by posting to the customerapi endpoint. This is the only trial-style
	 * call that sends both the ticket and the signature together with the caller's IP header. The
	 * result carries only result, msg and profileid.
	 */
	public static JSONObject addCustomer(JSONObject json) {

		JSONObject result = new JSONObject();

		try {
			result.put("result", FAILURE);

			String url = StoreConf.getPaymentsURL() + "/" + "customerapi";

			// This overwrites any "action" the caller set, and the caller's object keeps it after
			// return.
			json.put("action", "addCustomer");

			String remoteUserIp = json.getString("remoteuserip");
			Properties headers = new Properties();
			headers.put("REMOTE_USER_IP", remoteUserIp);

			StringBuilder buffer = new StringBuilder(String.format(ADDCUSTOMER_PARAMS, json.toString(), StoreIAMUtil.getCurrentTicket(), StoreIAMUtil.getSecuritySign()));

			String responseStr = Connection.post(url, buffer.toString(), headers);

			JSONObject responseJSON = new JSONObject(responseStr);

			String status = responseJSON.has("result") ? responseJSON.getString("result") : StoreAPI.FAILURE;

			result.put("msg", responseJSON.has("msg") ? responseJSON.getString("msg") : null);
			result.put("profileid", responseJSON.has("profileid") ? responseJSON.getString("profileid") : null);

			if (status.equalsIgnoreCase(StoreAPI.SUCCESS)) {
				result.put("result", StoreAPI.SUCCESS);
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while pushing addcustomer to Payments " + "()::::" + json.toString() + "::::" + e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Posts a customid with only the signature, with no ticket and no headers. The result carries
	 * result plus any "reason" the server gave. A null customId is sent as the text "null".
	 */
	public static JSONObject recruitMigration(String customId) {

		JSONObject result = new JSONObject();

		try {
			result.put("result", FAILURE);

			String url = StoreConf.getPaymentsURL() + "/" + "recruitmigration";

			StringBuilder buffer = new StringBuilder(String.format(RECRUITMIGRATION_PARAMS, customId, StoreIAMUtil.getSecuritySign()));

			String responseStr = Connection.post(url, buffer.toString(), null);

			JSONObject responseJSON = new JSONObject(responseStr);

			String status = responseJSON.has("result") ? responseJSON.getString("result") : StoreAPI.FAILURE;

			// Copied before the status check, so a failure reason reaches the caller.
			result.put("reason", responseJSON.has("reason") ? responseJSON.getString("reason") : null);

			if (status.equalsIgnoreCase(StoreAPI.SUCCESS)) {
				result.put("result", StoreAPI.SUCCESS);
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while pushing recruitMigration to Payments " + "()::::" + customId + "::::" + e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Joins an array into a comma-separated string with no spaces and no trailing comma. A null
	 * array gives null and an empty array gives "".
	 */
	private static String convertStringArrtoString(String[] values) {
		if (values != null) {
			StringBuilder sb = new StringBuilder();

			for (String val : values) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				// StringBuilder writes a null element as "null", so {"1", null} becomes "1,null".
				sb.append(val);
			}
			return sb.toString();
		}
		else
			return null;
	}

	/**
	 * Returns the web URL for a service name. The lookup goes to a configured MailIAMBean
	 * implementation when one is named, and otherwise to the IAM service list.
	 */
	public static String getWebUrl(String serviceName) {

		try {
			if (StoreConf.getMailIAMImpl() != null) {
				// A new instance is created by reflection on every call, so the configured class
				// needs an accessible no-argument constructor. If it does not implement
				// MailIAMBean, the cast throws and "" is returned.
				MailIAMBean mailiamBean = (MailIAMBean) Class.forName(StoreConf.getMailIAMImpl()).newInstance();
				JSONObject serviceObj = mailiamBean.getWebUrl(serviceName);
				// A service object without a weburl key gives "", not null.
				return serviceObj.has(WEBURL) ? serviceObj.getString(WEBURL) : "";
			}
			else {

				// The whole service list is loaded into a map on every call. If two services share
				// a name, the one later in the list wins.
				HashMap<String, String> hMap = new HashMap<String, String>();
				ServiceAPI serapi = IAMProxy.getInstance().getServiceAPI();
				ArrayList<Service> services = serapi.getAllServicesByOrder();
				for (Service service : services) {
					hMap.put(service.getServiceName(), service.getWebUrl());
				}

				// An unknown name gives null on this path, while the other path and the error path
				// give "".
				return hMap.get(serviceName);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while fetching payments URL ::::" + serviceName + "::::" + e.getMessage(), e);
		}

		// Reached only after an exception in either branch.
		return "";
	}

	/**
	 * Requests a one-time payment with only the signature, with no ticket or headers. The parsed
	 * reply replaces the default wholesale, so its keys depend entirely on the server.
	 */
	public static JSONObject chargeOneTime(JSONObject json) {

		JSONObject result = new JSONObject();
		try {
			result.put("result", FAILURE);

			String url = StoreConf.getPaymentsURL() + "/" + "storeapiunauth";

			StringBuilder buffer = new StringBuilder(String.format(OTP_PARAMS, json.toString(), StoreIAMUtil.getSecuritySign()));
			String responseStr = Connection.post(url, buffer.toString(), null);
			result = new JSONObject(responseStr);

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while pushing trial to Payments enableTrial()::::" + json.toString() + "::::" + e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Asks the payments server to sync the licence for a profile. The result carries the server's
	 * status, copied as is, and msg.
	 */
	public static JSONObject syncPaymentsData(String customid, String serviceid) {
		JSONObject result = new JSONObject();
		try {
			result.put("result", FAILURE);
			String url = StoreConf.getPaymentsURL() + "/" + "storeapiunauth";

			StringBuilder buffer = new StringBuilder(String.format(SYNCLICENSE_PARAMS, customid, serviceid, StoreIAMUtil.getCurrentTicket(), StoreIAMUtil.getSecuritySign()));

			String responseStr =  Connection.post(url, buffer.toString(), null);
			// A null or empty reply is not parsed, so the result keeps failure and has no msg, and
			// no exception is logged.
			if (responseStr != null && !responseStr.equals("")) {
				JSONObject responseJSON = new JSONObject(responseStr);
				String status = responseJSON.has("result") ? responseJSON.getString("result") : StoreAPI.FAILURE;
				result.put("result", status);
				result.put("msg", responseJSON.has("msg") ? responseJSON.getString("msg") : null);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "syncPaymentsData(), customid : " + customid + " , serviceid : " + serviceid + " , exception : " + e.getMessage(), e);
		}
		LOGGER.log(Level.SEVERE, "syncPaymentsData(), result::::" + result);
		return result;
	}

    /**
     * Reads subscription or licence details with a GET. The whole JSON is URL-encoded because it
     * travels in the query string. The parsed reply is returned as is, or the failure default if
     * the call or parsing fails.
     */
    public static JSONObject getLicense(JSONObject json) {

        JSONObject result = new JSONObject();
        try {
            result.put("result", FAILURE);

            String url = StoreConf.getPaymentsURL() + "/" + "restapi/private/v1/json/subscription";
            String encodedJSON = URLEncoder.encode(json.toString(), "UTF-8");
            StringBuilder buffer = new StringBuilder(String.format(GET_LICENSE_PARAMS, encodedJSON, StoreIAMUtil.getCurrentTicket(), StoreIAMUtil.getSecuritySign()));
            LOGGER.log(Level.INFO, ":::: getLicense()::::, url : " + url + " , json : " + encodedJSON);

            // Headers stay null unless the input carries remoteuserip, so this field is optional
            // here, unlike in the trial methods.
            Properties headers = null;
            if (json.has("remoteuserip")) {
                String remoteUserIp = json.getString("remoteuserip");
                headers = new Properties();
                headers.put("REMOTE_USER_IP", remoteUserIp);
            }

            String responseStr = Connection.getData(url + "?" + buffer.toString(), headers);
            result = new JSONObject(responseStr);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":::: getLicense()::::, json : " + json + " , exception : " + e.getMessage(), e);
        }
        // The result is logged at SEVERE level after passing through removeSecretParams with the
        // GETLICENSE_SECRET_PARAMS keys.
        LOGGER.log(Level.SEVERE, "getLicense::::" + StoreIAMUtil.removeSecretParams(result, GETLICENSE_SECRET_PARAMS));
        return result;
    }

    /**
     * Places an order by posting to the subscription endpoint, or to the apisubscription endpoint
     * when the source is "api". The parsed reply is returned whole.
     */
    public static JSONObject placeOrder(JSONObject json) {

        JSONObject result = new JSONObject();
        try {
            result.put("result", FAILURE);
            String actionURL = "/restapi/private/v1/json/subscription";
            // The comparison ignores case. A missing "source" makes getString throw, so nothing is
            // sent and the failure default is returned. Any value other than "api", such as
            // "widget", keeps the default path.
            if (json.getString("source").equalsIgnoreCase(SOURCE_API)) {
                actionURL = "/restapi/private/v1/json/apisubscription";
            }
            String url = StoreConf.getPaymentsURL() + actionURL;
            String encodedJSON = URLEncoder.encode(json.toString(), "UTF-8");
            StringBuilder buffer = new StringBuilder(String.format(PURCHASE_PARAMS, encodedJSON, StoreIAMUtil.getCurrentTicket(), StoreIAMUtil.getSecuritySign()));
            // The request is logged after passing through removeSecretParams with
            // PLACEORDER_SECRET_PARAMS, which names ccDetails.
            LOGGER.log(Level.INFO, ":::: placeOrder()::::, url : " + url + " , json : " + StoreIAMUtil.removeSecretParams(json, PLACEORDER_SECRET_PARAMS));

            Properties headers = null;
            if (json.has("remoteuserip")) {
                String remoteUserIp = json.getString("remoteuserip");
                headers = new Properties();
                headers.put("REMOTE_USER_IP", remoteUserIp);
            }

            // This is the same path getLicense reads with a GET, but here the call is a POST.
            String responseStr = Connection.post(url, buffer.toString(), headers);
            result = new JSONObject(responseStr);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "purchase users for widget :: placeOrder()::::, json : " + json + " , exception : " + e.getMessage(), e);
        }
        LOGGER.log(Level.SEVERE, "placeOrder()::::" + result);
        return result;
    }

    /**
     * Asks for a price estimate with a GET on the estimate path. The input is encoded, the
     * optional IP header is handled, and the reply is returned whole, as in getLicense.
     */
    public static JSONObject getEstimate(JSONObject json) {

        JSONObject result = new JSONObject();
        try {
            result.put("result", FAILURE);

            String url = StoreConf.getPaymentsURL() + "/" + "restapi/private/v1/json/estimate";
            String encodedJSON = URLEncoder.encode(json.toString(), "UTF-8");
            StringBuilder buffer = new StringBuilder(String.format(GET_ESTIMATE_PARAMS, encodedJSON, StoreIAMUtil.getCurrentTicket(), StoreIAMUtil.getSecuritySign()));
            LOGGER.log(Level.INFO, ":::: getEstimate()::::, url : " + url + " , json : " + encodedJSON);

            Properties headers = null;
            if (json.has("remoteuserip")) {
                String remoteUserIp = json.getString("remoteuserip");
                headers = new Properties();
                headers.put("REMOTE_USER_IP", remoteUserIp);
            }

            String responseStr = Connection.getData(url + "?" + buffer.toString(), headers);
            result = new JSONObject(responseStr);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":::: getEstimate()::::, json : " + json + " , exception : " + e.getMessage(), e);
        }
        LOGGER.log(Level.SEVERE, "getEstimate::::" + StoreIAMUtil.removeSecretParams(result, GETESTIMATE_SECRET_PARAMS));
        return result;
    }
    
	/**
	 * Posts payment data to one of two private endpoints, chosen by mode, and returns the parsed
	 * reply whole.
	 */
	public static JSONObject razorPayDelayedCapture(JSONObject json, String mode) {
		
		JSONObject result = new JSONObject();
        try {
            result.put("result", FAILURE);
            
            String actionURL = "/restapi/private/v1/json/apirazorpaydelayedcapture";
            // Only this exact, case-sensitive literal picks the second endpoint, and any other
            // mode uses the delayed-capture path. A null mode throws here and returns the failure
            // default.
            if (mode.equals("createrazorpaycustomer")) {
                actionURL = "/restapi/private/v1/json/apicreaterazorpaycustomer";
            }
            
            String url = StoreConf.getPaymentsURL() + actionURL;
            String encodedJSON = URLEncoder.encode(json.toString(), "UTF-8");
            StringBuilder buffer = new StringBuilder(String.format(RAZORPAY_PARAMS, encodedJSON, StoreIAMUtil.getCurrentTicket(), StoreIAMUtil.getSecuritySign()));
            LOGGER.log(Level.INFO, ":::: razorPayDelayedCapture()::::, mode : " + mode + ", url : " + url + " , json : " + encodedJSON);

            Properties headers = null;
            if (json.has("remoteuserip")) {
                String remoteUserIp = json.getString("remoteuserip");
                headers = new Properties();
                headers.put("REMOTE_USER_IP", remoteUserIp);
            }

            String responseStr = Connection.post(url, buffer.toString(), headers);
            result = new JSONObject(responseStr);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":::: razorPayDelayedCapture()::::, json : " + json + " , exception : " + e.getMessage(), e);
        }
        LOGGER.log(Level.SEVERE, "razorPayDelayedCapture::::" + StoreIAMUtil.removeSecretParams(result, GETESTIMATE_SECRET_PARAMS));
        
		return result;
	}
    

    /**
     * Moves a subscription from one organisation id to another for a service. The request JSON
     * holds only the ids that were supplied.
     */
    public static JSONObject changeOrg(String old_zsoid, String new_zsoid, String serviceid){
    
		JSONObject result = new JSONObject();
        try{
            result.put("result", FAILURE);
			
			JSONObject changeOrgObject =  new JSONObject();
			

			// Null, "" and "-1" all mean "not given", and that key is left out. For example, old
			// "-1", new "123" and service "5" give {"neworgid":"123","serviceid":"5"}.
			if(old_zsoid != null && !old_zsoid.equals("")  && !old_zsoid.equals("-1")){
				changeOrgObject.put("oldorgid", old_zsoid);
			}
			
			if(new_zsoid != null && !new_zsoid.equals("")  && !new_zsoid.equals("-1")){
				changeOrgObject.put("neworgid", new_zsoid);
			}

			if(serviceid != null && !serviceid.equals("")  && !serviceid.equals("-1")){
				changeOrgObject.put("serviceid", serviceid);
			}
			
			String apiURL = "/restapi/private/v1/json/changeorg";
			
			String paymentService = StoreConf.getPaymentsURL();
			
			String masterURL = paymentService + apiURL;
			
            String encodedJSON = URLEncoder.encode(changeOrgObject.toString(), "UTF-8");

			StringBuilder buffer = new StringBuilder(String.format(CHANGE_ORG_PARAMS, encodedJSON, StoreIAMUtil.getCurrentTicket(), StoreIAMUtil.getSecuritySign()));
       
            LOGGER.log(Level.INFO, ":::: changeOrg()::::, url : " + masterURL + " , json : " + encodedJSON);
			
			 // No headers are sent. The reply, once parsed, replaces the default and is logged in
			 // raw form.
			 String responseStr = Connection.post(masterURL, buffer.toString(), null);
			 
			 result = new JSONObject(responseStr);
			
			LOGGER.log(Level.INFO, " the changeorg response came is::::::::"+responseStr);
        
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in changeorg :::::::" + e.getMessage(), e);
		} 
		
		return result;
	
	}
	
	/**
	 * Asks the server to revert organisation changes within a time window for a service. Each
	 * bound is skipped when it is null, "" or "-1".
	 */
	public static JSONObject revertOrgs(String start_time, String end_time, String serviceid){
    
		JSONObject result = new JSONObject();
        try{
            result.put("result", FAILURE);
			
			JSONObject revertOrgObje =  new JSONObject();
			

			if(start_time != null && !start_time.equals("")  && !start_time.equals("-1")){
				// The bounds are sent as numbers, for example "1500" becomes 1500L. A non-numeric
				// value throws NumberFormatException, so nothing is sent and the failure default
				// is returned.
				revertOrgObje.put("start_time", Long.parseLong(start_time));
			}
			
			if(end_time != null && !end_time.equals("")  && !end_time.equals("-1")){
				revertOrgObje.put("end_time", Long.parseLong(end_time));
			}

			if(serviceid != null && !serviceid.equals("")  && !serviceid.equals("-1")){
				revertOrgObje.put("serviceid", serviceid);
			}
			
			String apiURL = "/restapi/private/v1/json/revertorgs";
			
			String paymentService = StoreConf.getPaymentsURL();
			
			String masterURL = paymentService + apiURL;
			
            String encodedJSON = URLEncoder.encode(revertOrgObje.toString(), "UTF-8");

			StringBuilder buffer = new StringBuilder(String.format(REVERT_ORG_PARAMS, encodedJSON, StoreIAMUtil.getCurrentTicket(), StoreIAMUtil.getSecuritySign()));
			
			 String responseStr = Connection.post(masterURL, buffer.toString(), null);
			 
			 result = new JSONObject(responseStr);
			 
			LOGGER.log(Level.INFO, " the  revertorgs response came is::::::::"+responseStr);
        
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in revertorgs :::::::::" + e.getMessage(), e);
		} 
		
		return result;
	
	}
	
	/**
	 * Unlike the other methods, this is an instance method, so it needs a StoreAPI object. It
	 * sends only the signature, with no ticket, through the one-argument getData, and returns the
	 * parsed reply whole.
	 */
	public JSONObject getEmbargoedCountries(){
		
		JSONObject result = new JSONObject();
        try{
            result.put("result", FAILURE);
			
			String apiURL = "/restapi/private/v1/json/getembargo";
			
			String paymentService = StoreConf.getPaymentsURL();
			
			String masterURL = paymentService + apiURL;
			
			StringBuilder buffer = new StringBuilder(String.format(EMBARGO_COUNTRY, StoreIAMUtil.getSecuritySign()));
			
			String responseStr = Connection.getData(masterURL + "?" + buffer.toString());
			
			result = new JSONObject(responseStr);
			
			// The logger is looked up from the runtime class on each use instead of through the
			// shared LOGGER field.
			Logger.getLogger(this.getClass().getName()).log(Level.INFO, " the changeorg response came is::::::::"+responseStr);
		
		} catch (Exception e) {
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Exception in changeorg :::::::" + e.getMessage(), e);
		}
		
		return result;
	}

	/**
	 * Requests data erasure through storeapiunauth, with action dataErasure and the caller's IP as
	 * a header. The result carries result and msg.
	 */
	public static JSONObject dataErasure(JSONObject json) {
		JSONObject result = new JSONObject();
		try {
			result.put("result", FAILURE);
			
			String url = StoreConf.getPaymentsURL() + "/" + "storeapiunauth";
			
			// This overwrites any "action" the caller set, and the caller's object keeps it after
			// return. A missing remoteuserip on the next line means nothing is sent.
			json.put("action", "dataErasure");
			
			String remoteUserIp = json.getString("remoteuserip");
			Properties headers = new Properties();
			headers.put("REMOTE_USER_IP", remoteUserIp);
			
			StringBuilder buffer = new StringBuilder(String.format(DATAERASURE_PARAMS, json.toString(), StoreIAMUtil.getSecuritySign()));
			
			String responseStr = Connection.post(url, buffer.toString(), headers);
			JSONObject responseJSON = new JSONObject(responseStr);
			// As with the trial calls, the status is matched ignoring case, and msg is copied
			// whatever the outcome.
			String status = responseJSON.has("result") ? responseJSON.getString("result") : StoreAPI.FAILURE;
			result.put("msg", responseJSON.has("msg") ? responseJSON.getString("msg") : null);
			
			if (status.equalsIgnoreCase(StoreAPI.SUCCESS)) {
				result.put("result", StoreAPI.SUCCESS);
			}
			
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while deleting subscription to Payments " + "deleteSubscription()::::" + json.toString() + "::::" + e.getMessage(), e);
		}
		
		return result;
	}

    /**
     * Posts unbilled-transaction data with only the signature and returns the parsed reply whole.
     * Its default differs from every other method: code 500 and a message, with no "result" key.
     */
    public static JSONObject unbilledTransaction(JSONObject json) {
        
		JSONObject result = new JSONObject();
        try {

			result.put("code", FAILURECODE);
            result.put("message", "Call to payments failed or no response from store");
			
			String url = StoreConf.getPaymentsURL() + "/" + "restapi/private/v1/json/unbilledtransactions";
			
			// The JSON goes in with toString() and no URLEncoder call, unlike the other JSONString
			// calls.
			StringBuilder buffer = new StringBuilder(String.format(UNBILLED_TRANSACTION_UPDATE_PARAMS, json.toString(), StoreIAMUtil.getSecuritySign()));

            LOGGER.log(Level.INFO, ":::: unbilledTransactions()::::, url : " + url + " , json : " + json);
            
            // The headers object always exists and is simply left empty when remoteuserip is
            // absent.
            Properties headers = new Properties();

            if (json.has("remoteuserip")) {
				String remoteUserIp = json.getString("remoteuserip");
				headers.put("REMOTE_USER_IP", remoteUserIp);
            }

			String responseStr = Connection.post(url, buffer.toString(), headers);
			
			result = new JSONObject(responseStr);
			
		} catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":::: unbilledTransactions()::::, json : " + json + " , exception : " + e.getMessage(), e);
		}
		
		LOGGER.log(Level.SEVERE, "unbilledTransactions::::" + result);
        return result;
    }

	/**
	 * Cancels a subscription profile on behalf of requestserviceid. The boolean is written as
	 * "true" or "false" by %s. The result carries the server's status and msg.
	 */
	public static JSONObject cancelSubscription(String customid, String serviceid, String requestserviceid, boolean updatetoservice) {
		JSONObject result = new JSONObject();
		try {
			result.put("result", FAILURE);
			String url = StoreConf.getPaymentsURL() + "/" + "storeapiunauth";

			StringBuilder buffer = new StringBuilder(String.format(CANCELPROFILEDETAILS_PARAMS, customid, serviceid, requestserviceid, updatetoservice, StoreIAMUtil.getCurrentTicket(), StoreIAMUtil.getSecuritySign()));

			String responseStr =  Connection.post(url, buffer.toString(), null);
			// A null or empty reply leaves the failure default in place, with no msg.
			if (responseStr != null && !responseStr.equals("")) {
				JSONObject responseJSON = new JSONObject(responseStr);
				String status = responseJSON.has("result") ? responseJSON.getString("result") : StoreAPI.FAILURE;
				result.put("result", status);
				result.put("msg", responseJSON.has("msg") ? responseJSON.getString("msg") : null);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "cancelSubscription(), customid : " + customid + " , serviceid : " + serviceid +
					   " , updatetoservice  : " + updatetoservice + " , requestserviceid  : " + requestserviceid +
					   " , exception : " + e.getMessage(), e);
		}
		LOGGER.log(Level.SEVERE, "cancelSubscription(), result::::" + result);
		return result;
	}

	/**
	 * Variant of updateOrgDetails that takes the details as a JSONObject. It rewrites that object
	 * in place before sending it, so afterwards the caller's object holds the encoded name and a
	 * comma-joined admin string.
	 */
	public static JSONObject updateOrgDetails(String customid, String serviceid, JSONObject orgdetails) {
		JSONObject result = new JSONObject();
		try {
			result.put("result", FAILURE);
			String url = StoreConf.getPaymentsURL() + "/" + "storeapiunauth";

			// Only the company name is URL-encoded. Other keys are sent as given.
			if ((orgdetails != null) && (orgdetails.has("companyname"))) {
				orgdetails.put("companyname", URLEncoder.encode(orgdetails.getString("companyname") , "UTF-8"));
			}

			if ((orgdetails != null) && (orgdetails.has("admin_zuid"))) {
				// admin_zuid must be stored as a Java String[] inside the object. Any other type,
				// such as a JSONArray, makes the cast throw, and the failure default is returned.
				String admins = convertStringArrtoString((String[])orgdetails.get("admin_zuid"));
				orgdetails.put("admin_zuid", admins);
			}

			// A null orgdetails passes both checks above but fails at toString here, and the catch
			// returns failure.
			StringBuilder buffer = new StringBuilder(String.format(UPDATEORGDETAILS_PARAMS, customid, serviceid, orgdetails.toString(),
				StoreIAMUtil.getCurrentTicket(), StoreIAMUtil.getSecuritySign()));

			String responseStr = Connection.post(url, buffer.toString(), null);

			JSONObject responseJSON = new JSONObject(responseStr);

			String status = responseJSON.has("result") ? responseJSON.getString("result") : StoreAPI.FAILURE;
			result.put("result", status);
			result.put("msg", responseJSON.has("msg") ? responseJSON.getString("msg") : null);
			result.put("profileid", responseJSON.has("profileid") ? responseJSON.getString("profileid") : null);
			result.put("companyname_result", responseJSON.has("companyname_result") ? responseJSON.getString("companyname_result") : null);
			result.put("primaryzuid_result", responseJSON.has("primaryzuid_result") ? responseJSON.getString("primaryzuid_result") : null);
			result.put("adminzuid_result", responseJSON.has("adminzuid_result") ? responseJSON.getString("adminzuid_result") : null);

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "update org details to Payments " + "updateOrgDetails()::::" + ", customid : " + customid + " , serviceid : " + serviceid
				+ " , msg : " + e.getMessage(), e);
		}
		LOGGER.log(Level.SEVERE, "update org details result::::" + result);
		return result;
	}

	/**
	 * Looks up the partner that owns a service, using only the signature. The result carries the
	 * server's status and, when present, the partnerdetails object.
	 */
	public static JSONObject getPartner(String serviceid) {
		JSONObject result = new JSONObject();
		try {
			result.put("result", FAILURE);
			String url = StoreConf.getPaymentsURL() + "/" + "storeapiunauth";

			StringBuilder buffer = new StringBuilder(String.format(GETPARTNER_PARAMS, serviceid, StoreIAMUtil.getSecuritySign()));

			String responseStr =  Connection.post(url, buffer.toString(), null);
			if (responseStr != null && !responseStr.equals("")) {
				JSONObject responseJSON = new JSONObject(responseStr);
				String status = responseJSON.has("result") ? responseJSON.getString("result") : StoreAPI.FAILURE;
				result.put("result", status);
				// If partnerdetails is not a JSON object, getJSONObject throws after "result" was
				// set, so the caller gets the status without partner details.
				result.put("partnerdetails", responseJSON.has("partnerdetails") ? responseJSON.getJSONObject("partnerdetails") : null);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "getPartner(), serviceid : " + serviceid, e);
		}
		// java.util.logging fills the {0} placeholder with result when the message is formatted.
		LOGGER.log(Level.SEVERE, "getPartner(), result::::{0}", result);
		return result;
	}


}

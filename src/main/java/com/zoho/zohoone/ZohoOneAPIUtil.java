/*
 * Wraps the internal REST API of a remote org server. Each public method checks its arguments and
 * builds a URL under the internal base path plus a query string, usually carrying the caller's
 * ticket. It then sends the request through getResponseAsString, which adds the signature, current
 * user and service name and forwards the end user's IP. Each JSON response is judged by its
 * "status_code" field, not the HTTP status: unexpected codes become ZohoOneException with
 * INVALID_API_RESPONSE, and other failures mostly become UNKNOWN_ERROR. Two pieces of static state
 * are shared by all callers: an LRU cache of org objects checked against a two-minute
 * validated_time, and one system-properties object refreshed once its expire_time passes.
 */
package com.zoho.zohoone;

import com.adventnet.iam.AppAccount;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.security.LRUCacheMap;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsUtil;
import com.zoho.resource.util.RESTUtil;
import com.zoho.zohoone.ZohoOneException.ErrorCode;
import com.zoho.zohoone.ZohoOneUtil.Operation;
import com.zoho.zohoone.vo.ZohoOneOrg;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 *  API Util Class used for making calls to the ZohoOne server
 *
 *
 */
public class ZohoOneAPIUtil {

	private static final Logger LOGGER = Logger.getLogger(ZohoOneAPIUtil.class.getName());
	/**
	 * Lifetime in milliseconds (120000, two minutes) of a cached org entry; passed to the LRU map
	 * and also compared with each entry's validated_time in isCacheExpired, so both checks use the
	 * same window.
	 */
	private static final int SERVICE_CACHE_VALIDITY = 120000;
	/**
	 * Org objects keyed by org id; filled only by getZohoOneOrgByOrgId and cleared per key by
	 * removeFromZohoOneOrgCache. Entries also act as the fallback when the remote server is
	 * unreachable or answers 502/503.
	 */
	private static final LRUCacheMap<Long, ZohoOneOrg> ZOHO_ONE_ORG_CACHE = new LRUCacheMap<>(10000, 500, SERVICE_CACHE_VALIDITY, TimeUnit.MILLISECONDS);
	/**
	 * Last system-properties object returned by the server, shared by every caller and app name;
	 * null until the first successful fetch. Its expire_time field decides when
	 * getSystemProperties asks again.
	 */
	private static JSONObject systemProperties = null;

	/**
	 * Returns Associated org ID
	 *
	 * @param orgType
	 * @param zaaid
	 * @return long
	 * @throws ZohoOneException
	 */
	public static long getAssociatedOrgId(int orgType, long zaaid) throws ZohoOneException {
		// -1 means no associated org; it is also the result when the app account or service org
		// lookup yields null.
		long parentZaaid = -1;
		// App-account types resolve through the app account's own parent; every other type goes
		// through the service org.
		if (AccountsConstants.OrgType.isAppAccountType(orgType)) {
			AppAccount aa = ZohoOneUtil.getAppAccount(zaaid);
			parentZaaid = aa != null ? aa.getParentZaaid() : -1;
		} else {
			ServiceOrg sorg = ZohoOneUtil.getServiceOrg(orgType, zaaid);
			// The parent counts only when its type is one of the five accepted here (four named
			// types and the literal 16); a service org whose parent has any other type yields -1.
			parentZaaid = sorg !=null && (sorg.getParentOrgType() == AccountsConstants.OrgType.DIRECTORYSORG.getType()
					|| sorg.getParentOrgType() == 16
					|| sorg.getParentOrgType() == AccountsConstants.OrgType.DIRECTORY.getType()
					|| sorg.getParentOrgType() == AccountsConstants.OrgType.ONE.getType()
					|| sorg.getParentOrgType() == AccountsConstants.OrgType.ZBSM.getType()) ? sorg.getParentZaaid()
							: -1;
		}
		return parentZaaid;
	}
	
	/**
	 * Gets the system properties from ZohoOne
	 * 
	 * @param appName
	 * @return JSONObject
	 */
	public static JSONObject getSystemProperties(String appName) throws ZohoOneException {
		try {
			// With no cached object expireTime is -1, so isExpired below is true and the first
			// call always fetches.
			long expireTime = systemProperties != null ? AccountsUtil.getLong(systemProperties.opt("expire_time")) : -1;
			// Example: an expire_time 1000 ms ahead of now gives 1000, not below zero, so the
			// cached object is returned untouched; once now passes it, the difference turns
			// negative and a fetch runs.
			boolean isExpired = expireTime - System.currentTimeMillis() < 0;
			if (isExpired) {
				String apiURL = getZohoOneInternalAPIBaseURL() + "/serviceinteg/systemproperties";
				StringBuilder paramsBuilder = new StringBuilder();
				// A null appName sends no caller parameters; the empty string is skipped by
				// getResponseAsString.
				if (appName != null) {
					paramsBuilder.append("app_name=").append(appName);
				}
				String responseStr = getResponseAsString(apiURL, paramsBuilder.toString(), true);
				LOGGER.log(Level.FINER, "Response received from ZohoOne. API URL : {0}, Response : {1}",
						new Object[] { apiURL, responseStr });
				JSONObject json = new JSONObject(responseStr);
				int statusCode = AccountsUtil.getInt(json.opt("status_code"));

				// A non-200 code keeps the previous object, possibly null, and since its
				// expire_time is unchanged the next call tries again at once.
				if (statusCode == 200) {
					JSONArray systemPropertiesArray = json.optJSONArray("systemproperties");
					// Only the first array element is kept, replacing the shared object wholesale;
					// its expire_time comes from the server. A missing or empty array throws here
					// and lands in the catch below.
					systemProperties = (JSONObject) systemPropertiesArray.get(0);	
				} else {
					LOGGER.log(Level.WARNING, "Invalid API Response. Status Code : {0}", statusCode);
				}
			}		
		} catch (Exception e) {
				// On any failure an existing object is kept and its expire_time pushed 300000 ms
				// (five minutes) ahead, so callers get the stale copy instead of hitting the
				// server on every call; with no object yet nothing is extended and null is
				// returned.
				if(systemProperties != null) {
					systemProperties.put("expire_time", System.currentTimeMillis() + 300000);
				} 
				LOGGER.log(Level.WARNING, "ZOHOONE Server not connected - exception {0}", e);
		}
		
		return systemProperties;
	}
	
	/**
	 * Returns a object that holds Zoho One org details
	 *
	 * @param orgType
	 * @param zaaid
	 * @return
	 * @throws Exception
	 */
	public static ZohoOneOrg getZohoOneOrg(int orgType, long zaaid) throws Exception {
		// The caller's org is first resolved to its parent; only a parent found there is looked up
		// remotely.
		long associatedOrgId = getAssociatedOrgId(orgType, zaaid);
		// No parent means the org is not linked, so null is returned without any network call.
		if (associatedOrgId == -1) {
			return null;
		} else {
			ZohoOneOrg zoOrg = getZohoOneOrgByOrgId(associatedOrgId);
			if (zoOrg == null) {
				LOGGER.log(Level.WARNING, "Unknown ZohoONE Org. ZSOID : {0}, ZohoOne ZAAID : {1}",
						new Object[] { zaaid, associatedOrgId });
				return null;
			} else {
				return zoOrg;
			}
		}
	}

	/**
	 * Returns an object that holds Zoho One org details
	 *
	 * @param zohoOneOrgId
	 * @return
	 * @throws Exception
	 */
	public static ZohoOneOrg getZohoOneOrgByOrgId(long zohoOneOrgId) throws Exception {
		// -1 is the no-org marker produced by getAssociatedOrgId; no request is made for it.
		if (zohoOneOrgId == -1) {
			return null;
		}
		// Read before the cache-enabled check because the entry, even when stale, is the fallback
		// for 502/503 responses and refused connections below.
		ZohoOneOrg zohoOneOrg = ZOHO_ONE_ORG_CACHE.get(zohoOneOrgId);
		// Served from cache only when caching is on, the key exists and validated_time is no older
		// than SERVICE_CACHE_VALIDITY; otherwise the org is fetched again.
		if (ZohoOneUtil.isInMemoryCacheEnabled() && ZOHO_ONE_ORG_CACHE.containsKey(zohoOneOrgId) && !isCacheExpired(AccountsUtil.getLong(zohoOneOrg.getProperty("validated_time")))) {
			return zohoOneOrg;
		}
		try {
			String apiURL = ZohoOneAPIUtil.getZohoOneInternalAPIBaseURL() + "/serviceinteg/orgs/" + zohoOneOrgId;
			String responseStr = getResponseAsString(apiURL, null, true);
			LOGGER.log(Level.FINER, "Response received from ZohoOne. API URL : {0}, Response : {1}",
					new Object[] { apiURL, responseStr });
			JSONObject json = new JSONObject(responseStr);
			int statusCode = AccountsUtil.getInt(json.opt("status_code"));
			// A 502 or 503 in the response body with a cached entry at hand returns that stale
			// entry; with none the code reaches the last branch and throws INVALID_API_RESPONSE.
			if ((statusCode == 503 || statusCode == 502) && zohoOneOrg != null) {// No I18n
				LOGGER.log(Level.WARNING, "Response received from ZOHO_ONE_ORG_CACHE. Status Code : {0}, Org ID : {1}",
						new Object[] { statusCode, zohoOneOrg.getOrgId() });
				return zohoOneOrg;
			} else if (statusCode == 200) {
				// The fresh org is stamped with the current time so the cache check above can age
				// it; it is returned even when caching is off, just not stored.
				ZohoOneOrg zoOrg = new ZohoOneOrg(json.optJSONObject("serviceintegorgs"));
				zoOrg.addProperty("validated_time", System.currentTimeMillis());
				if(ZohoOneUtil.isInMemoryCacheEnabled()) {
					ZOHO_ONE_ORG_CACHE.put(zohoOneOrgId, zoOrg);
				}
				return zoOrg;
			} else {
				LOGGER.log(Level.FINE, "Invalid API Response. Status Code : {0}", statusCode);
				throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_API_RESPONSE);
			}
		} catch (ZohoOneException e) {
			throw e;
		} catch (ConnectException ce) {
			if (zohoOneOrg != null) {
				LOGGER.log(Level.WARNING,
						"Response received from ZOHO_ONE_ORG_CACHE. Reason : Connection Refused. Org ID : {0}",
						zohoOneOrg.getOrgId());
				return zohoOneOrg;
			}
			throw new ZohoOneException(ErrorCode.UNKNOWN_ERROR, ce);
		} catch (Exception e) {
			throw new ZohoOneException(ErrorCode.UNKNOWN_ERROR, e);
		}
	}

	private static boolean isCacheExpired(long startTime) {
		// Example: validated at time T and checked at T + 130000 gives 130000 > 120000, so
		// expired; at exactly T + 120000 the entry is still valid.
		return System.currentTimeMillis() - startTime > SERVICE_CACHE_VALIDITY;
	}

	/**
	 * Builds the URI and verifies the status code returns boolean result
	 *
	 * @param zohoOneOrgId
	 * @param zuids
	 * @return
	 * @throws ZohoOneException
	 */
	public static boolean activateUsers(long zohoOneOrgId, List<Long> zuids, List<String> emails, long currentUserId, String appName, long zaaid, JSONObject params) throws ZohoOneException {
		// -1 means there is no org to act on, reported as an unsupported operation rather than bad
		// data.
		if (zohoOneOrgId == -1) {
			throw new ZohoOneException(ErrorCode.UNSUPPORTED_OPERATION);
		}
		// At least one of the two lists must have entries; an empty emails list with a non-empty
		// zuids list passes.
		if ((emails == null || emails.isEmpty()) && (zuids == null || zuids.isEmpty())) {//No I18n
			throw new ZohoOneException(ErrorCode.INVALID_REQUST_DATA);
		}
		try {
			String apiURL = getZohoOneInternalAPIBaseURL() + "/serviceinteg/orgs/" + zohoOneOrgId + "/activateusers";//No I18n
			StringBuilder requestParams = new StringBuilder();
			// The ticket, when the current request has one, comes first in the query string,
			// followed by zaaid and x_app_name.
			String ticketParam = getTicketParam();
			if (ticketParam != null) {
				requestParams.append(ticketParam).append("&");//No I18n
			}
			requestParams.append("zaaid=").append(zaaid).append("&x_app_name=").append(appName);//No I18n
			JSONObject resourceJson = new JSONObject();
			// Body shape: {"activateusers": {other_info, current_user, zuids, emails}}; putOpt
			// leaves out keys whose values are null.
			if (params != null) {
				resourceJson.putOpt("other_info", params);//No I18n
			}
			resourceJson.putOpt("current_user", currentUserId);//No I18n
			if (zuids != null) {
				resourceJson.putOpt("zuids", new JSONArray(zuids));//No I18n
			}
			if (emails != null) {
				resourceJson.putOpt("emails", new JSONArray(emails));//No I18n
			}
			JSONObject data = new JSONObject().putOpt("activateusers", resourceJson);//No I18n
			// PUT is not sent literally: getResponseAsString turns it into a POST carrying an
			// X-HTTP-Method-Override header of PUT.
			return getRequestStatus(apiURL, requestParams.toString(), "PUT", data);
		} catch (ZohoOneException e) {
			throw e;
		} catch (Exception e) {
			throw new ZohoOneException(ErrorCode.UNKNOWN_ERROR, e);
		}
	}
	
	/**
	 * Builds the URI and verifies the status code returns boolean result
	 *
	 * @param zohoOneOrgId
	 * @param userType
	 * @param zuids
	 * @param zaaid
	 * @return
	 * @throws ZohoOneException
	 */
	public static boolean changeUsersType(long zohoOneOrgId, int userType, List<Long> zuids, List<String> emails, long zaaid, JSONObject params) throws ZohoOneException {
		if (zohoOneOrgId == -1) {
			throw new ZohoOneException(ErrorCode.UNSUPPORTED_OPERATION);
		}
		if ((emails == null || emails.isEmpty()) && (zuids == null || zuids.isEmpty())) {//No I18n
			throw new ZohoOneException(ErrorCode.INVALID_REQUST_DATA);
		}

		try {
			String apiURL = getZohoOneInternalAPIBaseURL() + "/serviceinteg/orgs/" + zohoOneOrgId + "/changeuserstype";//No I18n
			// With no ticket the builder starts empty and getResponseAsString then adds no caller
			// parameters. Unlike activateUsers, zaaid travels in the body, not the query string.
			StringBuilder requestParams = new StringBuilder(getTicketParam() != null ? getTicketParam() : "");
			JSONObject resourceJson = getResourceObjectOfChangeUsersType(zaaid, userType, zuids, emails, params);
			JSONObject data = new JSONObject().putOpt("changeuserstype", resourceJson);//No I18n
			return getRequestStatus(apiURL, requestParams.toString(), "PUT", data);//No I18n
		} catch (ZohoOneException e) {
			throw e;
		} catch (Exception e) {
			throw new ZohoOneException(ErrorCode.UNKNOWN_ERROR, e);
		}
	}

	/**
	 * Builds the inner object of a change-users-type request; null lists and params are left out,
	 * while empty lists are sent as empty arrays.
	 */
	public static JSONObject getResourceObjectOfChangeUsersType(long zaaid, int userType, List<Long> zuids, List<String> emails, JSONObject params) throws JSONException {
		JSONObject resourceJson = new JSONObject();
		if (params != null) {
			resourceJson.putOpt("other_info", params);//No I18n
		}
		if (zuids != null) {
			resourceJson.putOpt("zuids", new JSONArray(zuids));//No I18n
		}
		if (emails != null) {
			resourceJson.putOpt("emails", new JSONArray(emails));//No I18n
		}
		resourceJson.putOpt("user_type", userType);//No I18n
		resourceJson.putOpt("zaaid", zaaid);//No I18n
		return resourceJson;
	}

	/**
	 * Enables specific integration
	 *
	 * @param bundleId
	 * @param appName
	 * @param data
	 * @return
	 * @throws ZohoOneException
	 */
	public static JSONObject enableIntegration(long bundleId, String bundleName, String appName, JSONObject data) throws ZohoOneException {
		// All three values are needed to build the URL; missing ones are treated as unsupported
		// rather than invalid data.
		if (bundleId == -1 || bundleName == null || appName == null) {
			throw new ZohoOneException(ErrorCode.UNSUPPORTED_OPERATION);
		}
		String ticketParam = getTicketParam();
		// This call is refused outright without a ticket, while most other calls just send none.
		if (ticketParam == null) {
			LOGGER.log(Level.WARNING, "API has been invoked without authtication. Bundle ID : {0}, Bundle Name : {1}",
					new Object[] { bundleId, bundleName });
			throw new ZohoOneException(ErrorCode.UNSUPPORTED_OPERATION);
		}
		String queryParam = ticketParam;
		String zohoOneAPIBaseURL = getZohoOneInternalAPIBaseURL();
		String actionURL = zohoOneAPIBaseURL + "/serviceinteg/orgs/" + bundleId + "/integration/" + appName;
		try {
			// A POST, so getResponseAsString writes data as the body; a null data object sends no
			// body.
			String responseStr = getResponseAsString(actionURL, queryParam, "POST", data, true);
			JSONObject json = new JSONObject(responseStr);
			int statusCode = AccountsUtil.getInt(json.opt("status_code"));
			// Only 201 counts as success here; the created integration sits under a key equal to
			// appName.
			if (statusCode == 201) {
				return json.optJSONObject(appName);				
			} 
			LOGGER.log(Level.FINE, "Invalid API Response. Status Code : {0}", statusCode);
			ZohoOneException zex = new ZohoOneException(ErrorCode.INVALID_API_RESPONSE);
			// The first error entry's code becomes the custom error code, and the whole response
			// is attached as error info.
			if (json.has("errors")) {
				zex.setCustomErrorCode(json.optJSONArray("errors").optJSONObject(0).optString("code"));
			}
			zex.setErrorInfo(json);
			throw zex;
		} catch (ZohoOneException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ZohoOneException(ErrorCode.UNKNOWN_ERROR, ex);
		}
	}

	/**
	 * Returns the integration details of the given app for the given action
	 * 
	 * @param bundleId
	 * @param bundleName
	 * @param appName
	 * @param action
	 * @return
	 * @throws ZohoOneException
	 */
	public static List<JSONObject> getIntegrationDetails(long bundleId, String bundleName, String appName, String action, String queryParam) throws ZohoOneException {
		if (bundleId == -1 || bundleName == null) {
			throw new ZohoOneException(ErrorCode.UNSUPPORTED_OPERATION);
		}
		if (appName == null || action == null) {
			throw new ZohoOneException(ErrorCode.INVALID_REQUST_DATA);
		}
		String zohoOneAPIBaseURL = getZohoOneInternalAPIBaseURL();
		String actionURL = zohoOneAPIBaseURL + "/serviceinteg/orgs/" + bundleId + "/integration/" + appName;
		// filter_action always comes first, then the caller's raw query string as given, then the
		// ticket.
		StringBuilder queryParamStrBuilder = new StringBuilder("filter_action=").append(action);
		if(queryParam != null) {
			queryParamStrBuilder.append("&").append(queryParam);
		}
		String ticketParam = getTicketParam();
		if(ticketParam != null) {
			queryParamStrBuilder.append("&").append(ticketParam);
		}
		
		try {
			String responseStr = getResponseAsString(actionURL, queryParamStrBuilder.toString(), true);
			JSONObject json = new JSONObject(responseStr);
			int statusCode = AccountsUtil.getInt(json.opt("status_code"));
			// 404 means no integration exists and returns null rather than an error.
			if (statusCode == 404) {
				return null;					
			} else if (statusCode == 200) {
				JSONArray integrationJsonArr = json.optJSONArray(appName);
				// A missing or empty array under the appName key also returns null, so callers
				// never receive an empty list.
				if(integrationJsonArr == null || integrationJsonArr.length() <= 0) {
					return null;
				}
				List<JSONObject> output = new ArrayList<JSONObject>();
				   for(int i=0; i< integrationJsonArr.length(); i++) {
					   JSONObject integrationJson = integrationJsonArr.optJSONObject(i);
					   // Entries that are not JSON objects are skipped without notice.
					   if(integrationJson != null) {
						   output.add(integrationJson);
					   }
				   }
				return output; 
			}
			LOGGER.log(Level.WARNING, "Invalid API Response. Status Code : {0}, Response: {1}", new Object[]{statusCode, json});
			throw new ZohoOneException(ErrorCode.INVALID_API_RESPONSE);
		} catch (ZohoOneException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ZohoOneException(ErrorCode.UNKNOWN_ERROR, ex);
		}
	}


	/**
	 * Builds the URI and verifies the status code returns boolean result
	 *
	 * @param bundleId
	 * @param bundleName
	 * @param zaaid
	 * @param appName
	 * @param action
	 * @param operation
	 * @param resourceObject
	 * @param params
	 * @return
	 * @throws ZohoOneException
	 */
	public static boolean sendServiceNotification(long bundleId, String bundleName, long zaaid, String appName, String action, Operation operation, JSONObject resourceObject, JSONObject params) throws ZohoOneException {
		// Missing org identifiers count as an unsupported operation; missing notification fields
		// count as invalid request data.
		if (bundleId == -1 || bundleName == null) {
			throw new ZohoOneException(ErrorCode.UNSUPPORTED_OPERATION);
		}
		if (resourceObject == null || action == null || operation == null || zaaid == -1 || appName == null) {
			throw new ZohoOneException(ErrorCode.INVALID_REQUST_DATA);
		}
		try {
			String zohoOneAPIBaseURL = getZohoOneInternalAPIBaseURL();
			String actionURL = zohoOneAPIBaseURL + "/serviceinteg/orgs/" + bundleId + "/servicenotification";
			// When params is given, that same object receives the action, operation, zaaid,
			// resource_object and app_name keys, overwriting any it already had under those names.
			JSONObject dataJson = (params == null) ? new JSONObject() : params;
			// Both the action and the operation's enum constant name are sent in lower case.
			dataJson.put("action", action.toLowerCase());
			dataJson.put("operation", operation.name().toLowerCase());
			dataJson.put("zaaid", zaaid);
			dataJson.put("resource_object", resourceObject);
			dataJson.put("app_name", appName);
			String queryParams = null;
			String ticketParam = getTicketParam();
			if (ticketParam != null) {
				queryParams = ticketParam;
			}
			// The fields are wrapped one level deeper under "servicenotification" before sending.
			dataJson = new JSONObject().put("servicenotification", dataJson);
			// A null queryParams is allowed; getResponseAsString then adds only its own signature,
			// user and service parameters.
			return getRequestStatus(actionURL, queryParams, "POST", dataJson);
		} catch (ZohoOneException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ZohoOneException(ErrorCode.UNKNOWN_ERROR, ex);
		}
	}

	/**
	 * Builds the URI and verifies the status code returns boolean result
	 *
	 * @param bundleId
	 * @param bundleName
	 * @param zaaid
	 * @param appName
	 * @param action
	 * @param operation
	 * @param bytes
	 * @return
	 * @throws ZohoOneException
	 */
	public static boolean sendServiceImageNotification(long bundleId, String bundleName, long zaaid, String appName, String action, Operation operation, byte[] bytes) throws ZohoOneException {
		if (bundleId == -1 || bundleName == null) {
			throw new ZohoOneException(ErrorCode.UNSUPPORTED_OPERATION);
		}
		if (bytes == null || action == null || operation == null || zaaid == -1 || appName == null) {
			throw new ZohoOneException(ErrorCode.INVALID_REQUST_DATA);
		}
		// Declared outside the try so the finally block can close it on any failure.
		DataOutputStream dataOutputStream = null;
		try {
			String zohoOneAPIBaseURL = getZohoOneInternalAPIBaseURL();
			StringBuilder urlSB = new StringBuilder(zohoOneAPIBaseURL).append("/serviceinteg/orgs/").append(bundleId).append("/servicenotification?");
			// URL without the query string, which carries the ticket and signature
			String logURL = urlSB.substring(0, urlSB.length() - 1);
			String ticketParam = getTicketParam();
			if (ticketParam != null) {
				urlSB.append(ticketParam).append('&');
			}
			try {
				// If signing fails, the error is logged at FINE and the upload goes ahead without
				// a signature.
				String iscsignature = SecurityUtil.sign();
				urlSB.append("iscsignature=").append(iscsignature).append('&');
			} catch (Exception e) {
				LOGGER.log(Level.FINE, null, e);
			}
			if (IAMUtil.getCurrentUser() != null) {
				urlSB.append("current_user=").append(IAMUtil.getCurrentUser().getZUID()).append('&');
			}
			// servicename is always the last parameter, so the query string never ends with '&'.
			urlSB.append("servicename=").append(IAMProxy.getServiceName());
			URL url = new URL(urlSB.toString());
			LOGGER.log(Level.FINE, "Uploading file to URL : {0}", new Object[]{logURL});
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setDoInput(true);
			// Connecting may take at most 5 seconds; reading the response up to 120 seconds.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(120000);
			connection.setRequestProperty("Connection", "Keep-Alive");
			// The fixed boundary __BOUNDARY__ must match every separator written by hand below.
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=__BOUNDARY__");
			// Inside a servlet request the end user's IP is forwarded in both headers; outside one
			// neither header is set.
			HttpServletRequest currentRequest = IAMUtil.getCurrentRequest();
			if (currentRequest != null) {
				String remoteIp = IAMUtil.getRemoteUserIPAddress(currentRequest);
				connection.addRequestProperty("X-Forwarded-For", remoteIp);
				connection.addRequestProperty("REMOTE_USER_IP", remoteIp);
			}
			dataOutputStream = new DataOutputStream(connection.getOutputStream());
			dataOutputStream.writeBytes("--__BOUNDARY__\r\n");
			// The image part is named servicenotification[file_image] with file name
			// <bundleId>.png; the other fields follow as plain form parts.
			dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"servicenotification[file_image]\"; filename=\"" + bundleId + ".png\"\r\nContent-Type:application/octet-stream\r\n\r\n");
			dataOutputStream.write(bytes, 0, bytes.length);
			dataOutputStream.writeBytes("\r\n--__BOUNDARY__\r\n");
			dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"servicenotification[action]\"\r\n\r\n");
			// writeBytes keeps only the low byte of each char, so these text fields arrive intact
			// only when they hold single-byte characters.
			dataOutputStream.writeBytes(action.toLowerCase());
			dataOutputStream.writeBytes("\r\n--__BOUNDARY__\r\n");
			dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"servicenotification[app_name]\"\r\n\r\n");
			dataOutputStream.writeBytes(appName);
			dataOutputStream.writeBytes("\r\n--__BOUNDARY__\r\n");
			dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"servicenotification[operation]\"\r\n\r\n");
			dataOutputStream.writeBytes(operation.name().toLowerCase());
			dataOutputStream.writeBytes("\r\n--__BOUNDARY__\r\n");
			dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"servicenotification[zaaid]\"\r\n\r\n");
			dataOutputStream.writeBytes(String.valueOf(zaaid));
			// The closing boundary carries the trailing "--" that ends the multipart body.
			dataOutputStream.writeBytes("\r\n--__BOUNDARY__--\r\n\r\n");
			dataOutputStream.flush();
			// The request stream must be complete and closed before the response is read.
			dataOutputStream.close();

			connection.connect();
			int responseCode = connection.getResponseCode();
			LOGGER.log(Level.FINE, "URL : {0}, Response Code : {1}", new Object[]{logURL, responseCode});
			// Unlike getResponseAsString, the input stream is read whatever the response code;
			// HttpURLConnection throws an IOException from getInputStream on 4xx and 5xx codes,
			// which surfaces as UNKNOWN_ERROR.
			String responseStr = AccountsUtil.convertToString(connection.getInputStream());
			LOGGER.log(Level.FINER, "Response received from ZohoOne. API URL : {0}, Response : {1}", new Object[]{logURL, responseStr});
			JSONObject json = new JSONObject(responseStr);
			int statusCode = AccountsUtil.getInt(json.opt("status_code"));
			if (statusCode == 200 || statusCode == 201) {
				return true;
			} else {
				LOGGER.log(Level.FINE, "Invalid API Response. Status Code : {0}", statusCode);
				ZohoOneException exception = new ZohoOneException(ZohoOneException.ErrorCode.INVALID_API_RESPONSE);
				if (json.has("errors")) {
					JSONArray errorArray = json.optJSONArray("errors");
					exception.setCustomErrorCode(errorArray.optJSONObject(0).optString("code"));
				}
				// getString throws when the response has no "message" field; that JSONException is
				// caught below and becomes UNKNOWN_ERROR instead.
				exception.setErrorMessage(json.getString("message"));
				throw exception;
			}
		} catch (ZohoOneException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ZohoOneException(ErrorCode.UNKNOWN_ERROR, ex);
		} finally {
			RESTUtil.safeClose(dataOutputStream);
		}
	}

	/**
	 * Makes request to the bundle and returns the result in boolean format
	 *
	 * @param uri
	 * @param params
	 * @param method
	 * @param data
	 * @return
	 * @throws ZohoOneException
	 */
	public static boolean getRequestStatus(String uri, String params, String method, JSONObject data) throws ZohoOneException {
		try {
			String responseStr = getResponseAsString(uri, params, method, data, true);
			LOGGER.log(Level.FINER, "Response received from ZohoOne. API URL : {0}, Response : {1}",
					new Object[] { uri, responseStr });
			JSONObject json = new JSONObject(responseStr);
			int statusCode = AccountsUtil.getInt(json.opt("status_code"));
			// Returns true on 200 or 201 and throws otherwise, so this method never returns false.
			if (statusCode == 200 || statusCode == 201) {
				return true;
			} else {
				LOGGER.log(Level.FINE, "Invalid API Response. Status Code : {0}", statusCode);
				ZohoOneException exception = new ZohoOneException(ErrorCode.INVALID_API_RESPONSE);
				if (json.has("errors")) {
					JSONArray errorArray = json.optJSONArray("errors");
					// Only the first entry of the errors array supplies the custom error code.
					exception.setCustomErrorCode(errorArray.optJSONObject(0).optString("code"));
				}
				// A response without a "message" field makes getString throw, and the failure then
				// surfaces as UNKNOWN_ERROR.
				exception.setErrorMessage(json.getString("message"));
				throw exception;
			}
		} catch (ZohoOneException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ZohoOneException(ErrorCode.UNKNOWN_ERROR, ex);
		}
	}

	/**
	 * Builds url?params&iscsignature=...&current_user=...&servicename=..., opens an
	 * HttpURLConnection with 5 s connect and 120 s read timeouts, writes the JSON body for POSTs,
	 * and returns the body text. Callers judge success by the status_code inside that text, not by
	 * the HTTP code.
	 */
	public static String getResponseAsString(String url, String params, String method, JSONObject data, boolean includeISCSign) throws Exception {
		StringBuilder urlSB = new StringBuilder(url).append('?');
		String overrideMethod = method;
		// Methods other than GET and POST travel as POST with the real verb in
		// X-HTTP-Method-Override; e.g. PUT becomes a POST whose override header says PUT. For GET
		// and POST the header repeats the method itself.
		if (!method.equals("GET") && !method.equals("POST")) {// No I18n
			overrideMethod = method;
			method = "POST";// No I18n
		}
		// Null or empty params add nothing; otherwise they are followed by '&' because servicename
		// always comes after.
		if (params != null && !params.isEmpty()) {
			urlSB.append(params).append('&');
		}
		// A signing failure is logged at FINE and the request continues unsigned.
		if (includeISCSign) {
			try {
				String iscsignature = SecurityUtil.sign();
				urlSB.append("iscsignature=").append(iscsignature).append('&');
			} catch (Exception e) {
				LOGGER.log(Level.FINE, null, e);
			}
		}
		if (IAMUtil.getCurrentUser() != null) {
			urlSB.append("current_user=").append(IAMUtil.getCurrentUser().getZUID()).append('&');
		}
		// servicename always ends the query string, so no trailing '&' remains.
		urlSB.append("servicename=").append(IAMProxy.getServiceName());// No I18n

		HttpURLConnection connection = null;
		OutputStream os = null;
		try {
			connection = (HttpURLConnection) new URL(urlSB.toString()).openConnection();
			LOGGER.log(Level.FINE, "Connecting to {0}", url);
			connection.setRequestMethod(method);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(120000);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");// No I18n
			connection.setRequestProperty("X-HTTP-Method-Override", overrideMethod);// No I18n

			HttpServletRequest currentRequest = IAMUtil.getCurrentRequest();
			if (currentRequest != null) {
				String remoteIp = IAMUtil.getRemoteUserIPAddress(currentRequest);
				connection.addRequestProperty("X-Forwarded-For", remoteIp);// No I18n
				connection.addRequestProperty("REMOTE_USER_IP", remoteIp);// No I18n
			}

			// The body is written only for POST, including overridden verbs; a GET never sends
			// data even when given.
			if (method.equals("POST") && data != null) {
				os = connection.getOutputStream();
				os.write(data.toString().getBytes());
				os.flush();
			}
			connection.connect();
			int responseCode = connection.getResponseCode();
			LOGGER.log(Level.FINE, "URL : {0}, Response Code : {1}", new Object[] {url, responseCode});
			// A 2xx code reads the normal stream and anything else reads the error stream, so a
			// server error body still reaches the caller as text rather than as an exception.
			if (responseCode >= 200 && responseCode < 300) {
				return AccountsUtil.convertToString(connection.getInputStream());
			} 
			return AccountsUtil.convertToString(connection.getErrorStream());			
		} catch (Exception e) {
			throw e;
		} finally {
			// Only the request stream is closed here; the connection is left to HttpURLConnection.
			RESTUtil.safeClose(os);
		}
	}

	/**
	 * Makes get call to the bundle and returns the response as string
	 *
	 * @param uri
	 * @param params
	 * @return
	 * @throws Exception
	 */
	public static String getResponseAsString(String uri, String params, boolean includeISCSign) throws Exception {
		// GET variant with no body; params becomes the query string.
		return getResponseAsString(uri, params, "GET", null, includeISCSign);// No I18n
	}

	/**
	 * Returns the base URL of the ZohoOne API
	 * 
	 * @return String
	 */
	public static String getZohoOneAPIBaseURL() {
		String zoInternalURL = null;
		if(zoInternalURL == null) {
			// Reads the internal server URL from configuration on every call and appends /api/v1.
			zoInternalURL = (String) AccountsConfiguration.ZOHOONE_INTERNAL_SERVER_URL.getValue();
		}
		return  zoInternalURL+ "/api/v1";
	}
	
	/**
	 * Returns the URL of the ZohoOne launcher library
	 * 
	 * @param orgId
	 * @param zaaid
	 * @param appName
	 * @return String
	 */
	public static String getZohoOneLauncherURL(long orgId, String zaaid, String appName) {
		// Uses the public server URL setting, not the internal one behind the API calls.
		StringBuilder launcherURLSB = new StringBuilder().append(AccountsConfiguration.ZOHOONE_SERVER_URL.getValue().toString());
		launcherURLSB.append("/zd/library.js");
		// Example: orgId 5, zaaid "7" and appName "app" give
		// <server>/zd/library.js?app_name=app&org_id=5&zaaid=7.
		launcherURLSB.append("?app_name=").append(appName).append("&org_id=").append(orgId).append("&zaaid=").append(zaaid);
		return launcherURLSB.toString();	
	}
	
	/**
	 * Returns the unified UI library URL if the org supports it for the app, otherwise null
	 * 
	 * @param orgId
	 * @param appName
	 * @return String
	 * @throws Exception
	 */
	public static String getUnifiedUIURL(long orgId, String appName) throws Exception {
		ZohoOneOrg zoOrg = getZohoOneOrgByOrgId(orgId);
		// A null org, which getZohoOneOrgByOrgId returns only for id -1, means unsupported;
		// exceptions from that lookup propagate to the caller.
		boolean unifiedUISupported = zoOrg != null && zoOrg.isUnifiedUISupported(appName);
		// System properties are fetched even when unsupported; they are null if the server has
		// never answered successfully.
		JSONObject systemProperties = getSystemProperties(appName);
		if(unifiedUISupported && systemProperties != null) {
			// optString yields an empty string, not null, when the property is absent.
			return systemProperties.optString("unified_ui_library_url");
		}
		return null;
	}
	
	/**
	 * Returns the base URL of the ZohoOne internal API
	 * 
	 * @return
	 */
	public static String getZohoOneInternalAPIBaseURL() {
		// Example: a configured internal URL X yields X/api/v1/internal, the prefix of every
		// request URL built by the API calls here.
		return getZohoOneAPIBaseURL() + "/internal";
	}

	/**
	 * Call service integ and returns whether allowed to create account or not
	 *
	 * @param zuid
	 * @param serviceName
	 * @return
	 * @throws ZohoOneException
	 */
	public static String isAllowedToCreate(long zuid, String serviceName) throws ZohoOneException {
		// Null means the account may be created: the check is switched off, the server was
		// unreachable or answered 502/503, or is_allowed is true.
		JSONObject respJson = isAllowedToCreate(zuid, serviceName, null);
		if (respJson == null) {
			return null;
		}            
		boolean isAllowed = respJson.optBoolean("is_allowed");
		if (isAllowed) {
			return null;
		}

		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.log(Level.FINE, "{0} user is not allowed to create account. Response JSON : {1}", new Object[]{zuid, respJson});
		} else {
			LOGGER.log(Level.INFO, "{0} user is not allowed to create account.", zuid);
		}
		// When creation is refused the caller gets the server's redirect_url; optString gives an
		// empty string if it is absent.
		return respJson.optString("redirect_url");
	}

	public static JSONObject isAllowedToCreate(long zuid, String serviceName, String params) throws ZohoOneException {
		try {
			// With this configuration flag off no request is made, and null tells callers there is
			// no restriction.
			if (!AccountsConfiguration.ZOHOONE_CHECK_ALLOWD_TO_SIGNUP.toBooleanValue()) {
				return null;
			}
			String apiURL = ZohoOneAPIUtil.getZohoOneInternalAPIBaseURL() + "/serviceinteg/allowedtocreate/" + zuid;
			// The caller's params, if any, come before filter_appname; e.g. params "a=1" and
			// service "x" give "a=1&filter_appname=x".
			params = (params != null ? params + "&" : "") + "filter_appname=" + serviceName;
			String responseStr = getResponseAsString(apiURL, params, true);
			LOGGER.log(Level.FINER, "Response received from ZohoOne. API URL : {0}, Params : {1} Response : {2}",
					new Object[]{apiURL, params, responseStr});
			JSONObject responseJSON = new JSONObject(responseStr);
			int statusCode = AccountsUtil.getInt(responseJSON.opt("status_code"));
			// Gateway errors are treated like an unreachable server: logged and answered with
			// null, so the creation check does not block the caller.
			if (statusCode == 502 || statusCode == 503) {
				LOGGER.log(Level.WARNING, "HTTP Connection Exception skipped for isAllowedToCreate method. Status Code : {0}, ZUID : {1}",
						new Object[]{statusCode, zuid});
				return null;
			} else if (statusCode == 200) {
				return responseJSON.optJSONObject("allowedtocreate");
			}
			LOGGER.log(Level.FINE, "Invalid API Response. Status Code : {0}", statusCode);
			throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_API_RESPONSE);
		} catch (ConnectException ex) {
			LOGGER.log(Level.WARNING, "Connection Refused Exception skipped for isAllowedToCreate method. ZUID : " + zuid, ex);
			return null;
		} catch (Exception e) {
			throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR, e);
		}
	}
	
	public static JSONObject confirmPendingUser(long orgId, String appName, long zsoid, String emailId, JSONObject params) throws ZohoOneException {
		// appName is not checked here and may be sent as null.
		if (orgId == -1 || zsoid == -1 || emailId == null) {
			throw new ZohoOneException(ErrorCode.INVALID_REQUST_DATA);
		}
		try {
			String apiURL = ZohoOneAPIUtil.getZohoOneInternalAPIBaseURL() + "/serviceinteg/orgs/" + orgId + "/confirmpendingusers";// No I18N

			JSONObject resourceJson = new JSONObject();
			resourceJson.put("app_name", appName);
			// zsoid is sent as a string under the zaaid key.
			resourceJson.put("zaaid", String.valueOf(zsoid));
			resourceJson.put("email_id", emailId);
			if (params != null) {
				resourceJson.putOpt("other_info", params);
			}
			JSONObject dataJSON = new JSONObject().put("confirmpendingusers", resourceJson);// No I18N
			// May be null; getResponseAsString then sends no caller parameters.
			String urlParams = getTicketParam();
			String responseStr = getResponseAsString(apiURL, urlParams, "POST", dataJSON, true);
			LOGGER.log(Level.FINER, "Response received from ZohoOne. API URL : {0}, JSON : {1} Response : {2}",
					new Object[] { apiURL, dataJSON, responseStr });
			JSONObject responseJSON = new JSONObject(responseStr);
			int statusCode = AccountsUtil.getInt(responseJSON.opt("status_code"));
			LOGGER.log(Level.FINE, "ZSOID :{0}, Response JSON : {1}", new Object[] { zsoid, responseJSON });
			// Only 201 counts as success; the first error code and the full response are attached
			// to the exception.
			if (statusCode != 201) {
				LOGGER.log(Level.FINE, "Invalid API Response. Status Code : {0}", statusCode);
				ZohoOneException zex = new ZohoOneException(ZohoOneException.ErrorCode.INVALID_API_RESPONSE);
				if (responseJSON.has("errors")) {
					zex.setCustomErrorCode(responseJSON.optJSONArray("errors").optJSONObject(0).optString("code")); // No I18N
				}
				zex.setErrorInfo(responseJSON);
				throw zex;
			}
			return responseJSON.optJSONObject("confirmpendingusers");// No I18N
		} catch(Exception e) {
			// ZohoOneException instances pass through unchanged; anything else is wrapped as
			// UNKNOWN_ERROR.
			if(e instanceof ZohoOneException) {
				throw (ZohoOneException)e;
			}
			throw new ZohoOneException(ErrorCode.UNKNOWN_ERROR, e);
		}
	}
	
	public static JSONObject addUser(long orgId, String appName, long zaaid, String emailId, String firstName, String lastName, JSONObject otherParams) throws ZohoOneException {
		if (orgId == -1 || zaaid == -1 || emailId == null) {
			throw new ZohoOneException(ErrorCode.INVALID_REQUST_DATA);
		}
		try {
			String apiURL = ZohoOneAPIUtil.getZohoOneInternalAPIBaseURL() + "/serviceinteg/orgs/" + orgId + "/addusers";// No I18N

			// When otherParams is given, that object itself gets email_id, first_name and
			// last_name set and is sent as the body.
			JSONObject resourceJson = otherParams != null ? otherParams : new JSONObject();
			resourceJson.put("email_id", emailId);
			resourceJson.put("first_name", firstName);
			resourceJson.put("last_name", lastName);
			JSONObject dataJSON = new JSONObject().put("addusers", resourceJson);// No I18N
			
			// Query string: optional ticket, then zaaid and x_app_name, e.g.
			// "ticket=T&zaaid=9&x_app_name=app".
			StringBuilder urlParamsSB = new StringBuilder(getTicketParam() != null ? getTicketParam() + "&" : "").append("zaaid=").append(zaaid).append("&x_app_name=").append(appName);
			String responseStr = getResponseAsString(apiURL, urlParamsSB.toString(), "POST", dataJSON, true);
			LOGGER.log(Level.FINER, "Response received from ZohoOne. API URL : {0}, JSON : {1} Response : {2}",
					new Object[] { apiURL, dataJSON, responseStr });
			JSONObject responseJSON = new JSONObject(responseStr);
			int statusCode = AccountsUtil.getInt(responseJSON.opt("status_code"));
			LOGGER.log(Level.FINE, "ZSOID :{0}, Response JSON : {1}", new Object[] { zaaid, responseJSON });
			if (statusCode != 201) {
				LOGGER.log(Level.FINE, "Invalid API Response. Status Code : {0}", statusCode);
				ZohoOneException zex = new ZohoOneException(ZohoOneException.ErrorCode.INVALID_API_RESPONSE);
				if (responseJSON.has("errors")) {
					zex.setCustomErrorCode(responseJSON.optJSONArray("errors").optJSONObject(0).optString("code")); // No I18N
				}
				zex.setErrorInfo(responseJSON);
				throw zex;
			}
			// Returns the created entry under the response's addusers key, or null when that key
			// is missing.
			return responseJSON.optJSONObject("addusers");// No I18N
		} catch(Exception e) {
			if(e instanceof ZohoOneException) {
				throw (ZohoOneException)e;
			}
			throw new ZohoOneException(ErrorCode.UNKNOWN_ERROR, e);
		}
	}
	
	public static JSONObject getUsers(long orgId, String appName, Boolean isActive, String userType, int page, int perPage, JSONObject params) throws ZohoOneException {
		// page and perPage must be at least 1.
		if (orgId == -1 || appName == null || page <= 0 || perPage <= 0) {
			throw new ZohoOneException(ErrorCode.INVALID_REQUST_DATA);
		}
		try {
			String apiURL = ZohoOneAPIUtil.getZohoOneInternalAPIBaseURL() + "/serviceinteg/orgs/" + orgId + "/users";
			StringBuilder paramsBuilder = new StringBuilder();
			
			if (isActive != null) {
				// A null isActive sends no status filter; true and false map to active and
				// inactive.
				paramsBuilder.append("filter_status=").append(isActive ? "active" : "inactive").append("&");
			}
			
			if (userType != null) {
				paramsBuilder.append("filter_usertype=").append(userType).append("&");
			}
			
			String ticketParam = getTicketParam();
			if (ticketParam != null) {
				paramsBuilder.append(ticketParam).append('&');
			}
			
			paramsBuilder.append("page=").append(page).append("&per_page=").append(perPage);
			
			String responseStr = getResponseAsString(apiURL, paramsBuilder.toString(), true);			
			LOGGER.log(Level.FINER, "Response received from ZohoOne. API URL : {0}, Response : {1}",
					new Object[] { apiURL, responseStr });
			JSONObject json = new JSONObject(responseStr);
			int statusCode = AccountsUtil.getInt(json.opt("status_code"));
			// 404 returns null; 200 returns a new object holding only the users array, dropping
			// the rest of the response.
			if (statusCode == 404) {
				return null;					
			} else if (statusCode == 200) {						
				JSONArray users = json.optJSONArray("users");
				return new JSONObject().putOpt("users", users);
			}
			
			LOGGER.log(Level.FINE, "Invalid API Response. Status Code : {0}", statusCode);
			throw new ZohoOneException(ErrorCode.INVALID_API_RESPONSE);
		} catch (ZohoOneException e) {
			throw e;
		} catch(Exception ex) {
			throw new ZohoOneException(ErrorCode.UNKNOWN_ERROR, ex);
		}
		
	}
	
	/**
	 * Returns whether the custom app is published in the ZohoOne org
	 * 
	 * @param bundleId
	 * @param customAppId
	 * @return
	 * @throws ZohoOneException
	 */
	public static boolean isCustomAppPublishedInZO(long bundleId, String bundleName, String customAppId) throws ZohoOneException {
		// Only bundleId and customAppId are checked; the response code alone decides the result.
		if (bundleId == -1 || customAppId == null) {
			throw new ZohoOneException(ErrorCode.INVALID_REQUST_DATA);
		}
		try {
			String apiURL = ZohoOneAPIUtil.getZohoOneInternalAPIBaseURL() + "/serviceinteg/orgs/" + bundleId + "/appaccounts/" + customAppId;
			StringBuilder paramsBuilder = new StringBuilder();
			
			String ticketParam = getTicketParam();
			if (ticketParam != null) {
				paramsBuilder.append(ticketParam);
			}
			
			String responseStr = getResponseAsString(apiURL, paramsBuilder.toString(), true);
			JSONObject json = new JSONObject(responseStr);
			int statusCode = AccountsUtil.getInt(json.opt("status_code"));
			// 404 means not published and 200 means published; any other code throws
			// INVALID_API_RESPONSE.
			if (statusCode == 404) {
				return false;
			} else if (statusCode == 200) {						
				return true;
			} else{
				LOGGER.log(Level.WARNING, "Invalid API Response. Status Code : {0}, Response: {1}", new Object[]{statusCode, json});
				throw new ZohoOneException(ErrorCode.INVALID_API_RESPONSE);
			}
		} catch (ZohoOneException e) {
			throw e;
		} catch(Exception ex) {
			throw new ZohoOneException(ErrorCode.UNKNOWN_ERROR, ex);
		}
	}

	/**
	 * Returns the ZAAIDs of the custom apps of the ZohoOne org
	 * 
	 * @param bundleId
	 * @param bundleName
	 * @return
	 * @throws ZohoOneException
	 */
	public static List<String> getCustomApps(long bundleId, String bundleName) throws ZohoOneException {
		if (bundleId == -1 || bundleName == null) {
			throw new ZohoOneException(ErrorCode.UNSUPPORTED_OPERATION);
		}
		try {
			String apiURL = ZohoOneAPIUtil.getZohoOneInternalAPIBaseURL() + "/serviceinteg/orgs/" + bundleId + "/appaccounts";
			StringBuilder paramsBuilder = new StringBuilder();
			// Asks only for custom apps; the ticket, if present, follows.
			paramsBuilder.append("filter_custom_apps=true");

			String ticketParam = getTicketParam();
			if (ticketParam != null) {
				paramsBuilder.append("&").append(ticketParam);
			}

			String responseStr = getResponseAsString(apiURL, paramsBuilder.toString(), true);
			LOGGER.log(Level.FINER, "Response received from ZohoOne. API URL : {0}, Response: {1}", new Object[]{apiURL, responseStr});
			JSONObject json = new JSONObject(responseStr);
			int statusCode = AccountsUtil.getInt(json.opt("status_code"));
			if (statusCode == 404) {
				return null;
			} else if (statusCode == 200) {
				// A 200 without the appaccounts array returns null, the same as a 404.
				JSONArray appAccounts = json.optJSONArray("appaccounts");
				if(appAccounts == null) {
					return null;
				}
				List<String> customApps = new ArrayList<String>();
				for(int i=0; i<appAccounts.length(); i++) {
					// Collects each entry's zaaid as a string; optString gives an empty string for
					// an entry without one.
					customApps.add(appAccounts.optJSONObject(i).optString("zaaid"));
				}
				return customApps;
			} else {
				LOGGER.log(Level.WARNING, "Invalid API Response. Status Code : {0}, Response: {1}", new Object[]{statusCode, json});
				throw new ZohoOneException(ErrorCode.INVALID_API_RESPONSE);
			}
		} catch (ZohoOneException e) {
			throw e;
		} catch (Exception ex) {
			throw new ZohoOneException(ErrorCode.UNKNOWN_ERROR, ex);
		}
	}
	
	/**
	 * Builds the caller's credential parameter from the current request: "authtoken=<ticket>" when
	 * an ISC ticket hash is present, "ticket=<ticket>" otherwise, or null when there is no ticket.
	 */
	private static String getTicketParam() {
		String ticket = IAMUtil.getCurrentTicket();
		if (ticket == null) {
			return null;
		} else {
			String ticketParamName = (IAMUtil.getCurrentISCTicketHash() != null ? "authtoken=" : "ticket=");
			return ticketParamName + ticket;
		}
	}
	
	/**
	 * Removes one entry from the org cache, so the next getZohoOneOrgByOrgId call for that key
	 * fetches again; the key is the org id used by that method.
	 */
	public static void removeFromZohoOneOrgCache(long zaaid) {
		ZOHO_ONE_ORG_CACHE.remove(zaaid);
	}
}

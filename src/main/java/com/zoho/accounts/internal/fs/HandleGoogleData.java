/*
 * Completes Google sign-in. getResponseFromProvider posts the code exchange to the token URL and
 * decodes the returned id_token through GoogleOAuthUtil. getGoogleUserDetails then builds a JSON
 * string carrying uid and email, plus the profile from Google's user-info endpoint when the
 * subject is not yet linked. getDataMap flattens such a string into a key map, and getClientID and
 * getClientSecret pick credentials per service with a global fallback.
 */
package com.zoho.accounts.internal.fs;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.internal.GoogleOAuthUtil;
import com.zoho.accounts.internal.OpenIDUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.resource.ResourceException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class HandleGoogleData extends FSConsumerInterface{
	
	@Override
	public Map<String,String> getDataMap(String responseDoc){
		// The provider entry goes in before parsing, so if the required email is missing and
		// getString throws, the caught JSONException leaves a map holding only provider.
		Map<String, String> userDetailsMap = new HashMap<String,String>();
		JSONObject userInfo = Util.convertToJson(responseDoc);
		userDetailsMap.put("provider", AccountsInternalConst.OAuth2ProviderConstants.GOOGLE.name());
		try {
			String email =userInfo.getString("email");
			if(Util.isValid(email)){
				userDetailsMap.put("email", email);
			}
			if(userInfo != null) {
				String firstName = userInfo.optString("given_name");
				if(Util.isValid(firstName)) {
					userDetailsMap.put("first_name", firstName);
				}
				String lastName = userInfo.optString("family_name");
				if(Util.isValid(lastName)) {
					userDetailsMap.put("last_name", lastName);
				}
				String language = userInfo.optString("locale");
				if(Util.isValid(language)) {
					userDetailsMap.put("language", language);
				}
				String displayName = userInfo.optString("name");
				if(Util.isValid(displayName)) {
					userDetailsMap.put("name", displayName);
				}
				String pic_url = userInfo.optString("picture");
				if(Util.isValid(pic_url)) {
					userDetailsMap.put("picture_url", pic_url);
				}
				// Only a true flag is recorded; false or an absent key leaves email_verified out
				// of the map.
				boolean isVerified = userInfo.optBoolean("email_verified",false);
				if(isVerified) {
					userDetailsMap.put("email_verified", "true");
				}
				// uid is read last with getString, so a response without it throws after the
				// optional fields are stored, and those are returned without uid.
				userDetailsMap.put("uid", userInfo.getString("uid"));
			}
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "Errors while fetching data for Google");
		}
		return userDetailsMap;
	}
	
	private JSONObject getGoogleUserDetailsJson(JSONObject tokenJson) throws JSONException {
		if(tokenJson != null) {
			try {
				String dataFetchUrl = AccountsInternalConst.OAuth2ProviderConstants.GOOGLE.getDataFetchUrl();
				// The timeout comes from connection.timeout, defaulting to 5000; a non-numeric
				// value makes parseInt throw, which the broad catch turns into an empty result.
				int connectionTimeOut = Integer.parseInt(AccountsConfiguration.getConfiguration("connection.timeout", "5000"));
				Map<String, String> headerMap = new HashMap<String, String>();
				// The header joins type and token, e.g. token_type Bearer and access_token abc
				// give "Bearer abc".
				headerMap.put("authorization", tokenJson.getString("token_type")+" "+tokenJson.getString("access_token"));
				String resp = CSUtil.connectAndGet(dataFetchUrl, connectionTimeOut, headerMap);
				return resp != null ? new JSONObject(resp) : new JSONObject();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while obtaining userData for GOOGLE User", e);	
			}
		} else {
			LOGGER.log(Level.SEVERE, "Token JSON is null obtaining userData for GOOGLE User");	
		}
		return new JSONObject();
	}
	
	private String getGoogleUserDetails(JSONObject accessTokenJson, JSONObject dataJson, HttpServletRequest request) throws JSONException, ResourceException {
		String domain = dataJson.optString("hd");
		if(Util.isValid(domain)) {
			request.setAttribute("hd-domain", domain);
		}
		JSONObject userInfo = null;
		// The OpenID key is the sub claim prefixed with "Google-", the same value later written as
		// uid.
		AgentResourceProto.ZAID.ZUID.SystemOpenId systemOpenId = OpenIDUtil.getOpenId("Google-"+dataJson.getString("sub"));
		// A subject already linked with the Google identity provider skips the profile request and
		// gets only uid and email from the id_token.
		if( systemOpenId != null && systemOpenId.getIdp() == AccountsConstants.IdentityProvider.GOOGLE.dbValue()) {
			userInfo = new JSONObject();
			userInfo.put("uid","Google-"+dataJson.getString("sub"));
			userInfo.put("email", dataJson.getString("email"));
			return userInfo.toString();
			
		} else {
			// A failed fetch still yields an empty object, so uid, email and email_verified from
			// the id_token are always written over whatever profile came back.
			userInfo = getGoogleUserDetailsJson(accessTokenJson);
			userInfo.put("uid","Google-"+dataJson.getString("sub"));
			userInfo.put("email", dataJson.getString("email"));
			userInfo.put("email_verified",dataJson.getBoolean("email_verified"));
			return userInfo.toString();
		}
	}
	
	@Override
	public String getResponseFromProvider(String accessTokenUrl,String requestParams,HttpServletRequest request,HttpServletResponse response,JSONObject fsDetails) throws IAMException {
		String responseObj = CSUtil.connectAndPost(accessTokenUrl,requestParams);
		JSONObject jsonResponse = Util.convertToJson(responseObj);
		try {
			// Only a token response with an id_token goes on; anything else, including an
			// unparsable body, falls through to the error log and a null return.
			if(jsonResponse != null && jsonResponse.has("id_token")) {
				String jwtString = jsonResponse.getString("id_token");
				JSONObject dataJson = GoogleOAuthUtil.getJsonFromJWT(jwtString);
				return getGoogleUserDetails(jsonResponse, dataJson, request);
			}
		} catch (ResourceException e) {
			LOGGER.log(Level.SEVERE,"Exception while getting JSON from JWT",e);
			// An IAMException is rethrown unchanged; any other ResourceException becomes error
			// Z101.
			if(e instanceof IAMException) {
				throw (IAMException)e;
			} else {
				throw new IAMException(IAMException.IAMErrorCode.Z101);
			}
		}
		LOGGER.log(Level.SEVERE, "Error obtained from google :: {0}", jsonResponse);
		return null;
	}
	
	@Override
	public String getClientID(String zService,String serviceName){
		String googleOAuthClientId = null;
		// A valid zService overrides serviceName; the per-service GOOGLE_OAUTH_CLIENT_ID is used
		// when set, otherwise the global AccountsConfiguration value.
		if(Util.isValid(zService)) {
			serviceName = zService;
		}
		if(serviceName != null) {
			googleOAuthClientId = AppConfiguration.getInstance(serviceName).getValue(AppConfiguration.Config.GOOGLE_OAUTH_CLIENT_ID);
		}
		if(googleOAuthClientId == null) {
			googleOAuthClientId = (String) AccountsConfiguration.GOOGLE_OAUTH_CLIENT_ID.getValue();
		}
		return googleOAuthClientId;
	}
	
	/**
	 * Resolves the secret the same way getClientID resolves the ID, falling back to the global
	 * GOOGLE_OAUTH_CLIENT_SECRET.
	 */
	@Override
	public String getClientSecret(String zService,String serviceName){
		String client_secret = null;
		if(Util.isValid(zService)) {
			serviceName = zService;
		}
		if(serviceName != null) {
			client_secret = AppConfiguration.getInstance(serviceName).getValue(AppConfiguration.Config.GOOGLE_OAUTH_CLIENT_SECRET);
		}
		if(client_secret == null) {
			client_secret = (String) AccountsConfiguration.GOOGLE_OAUTH_CLIENT_SECRET.getValue();
		}
		return client_secret;
	}
	
	public static final Logger LOGGER = Logger.getLogger(HandleGoogleData.class.getName());

}

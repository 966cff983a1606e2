/*
 * Completes Intuit sign-in. getResponseFromProvider strips the client credentials from the form
 * body, sends them as a Basic auth header, exchanges the code for an access token and returns the
 * raw user-info JSON fetched with it. getDataMap maps that JSON's sub, emailVerified, email,
 * picture, names and locale onto the common keys.
 */
package com.zoho.accounts.internal.fs;

import com.adventnet.iam.internal.Util;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.resource.CodecUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class HandleIntuitData extends FSConsumerInterface {
	public static final Logger LOGGER = Logger.getLogger(HandleIntuitData.class.getName());

	@Override
	public Map<String, String> getDataMap(String responseDoc) {
		JSONObject json = Util.convertToJson(responseDoc);
		Map<String, String> dataMap = new HashMap<>();
		try {
			String id = json.getString("sub");
			if (Util.isValid(id)) {
				dataMap.put("uid", id);
			}
			// verified is stored as "true" or "false" whenever emailVerified is present, so false
			// is kept too.
			if (json.has("emailVerified")) {
				dataMap.put("verified", String.valueOf(json.getBoolean("emailVerified")));
			}
			String email_address = json.getString("email");
			if (Util.isValid(email_address)) {
				dataMap.put("email", email_address);
			}
			String picture_url = json.optString("picture");
			if (Util.isValid(picture_url)) {
				dataMap.put("picture_url", picture_url);
			}
			// givenName fills name, first_name and username alike.
			String username = json.optString("givenName");
			if (Util.isValid(username)) {
				dataMap.put("name", username);
				dataMap.put("first_name", username);
				dataMap.put("username", username);
			}
			String lastname = json.optString("familyName");
			if (Util.isValid(lastname)) {
				dataMap.put("last_name", lastname);
			}
			String language = json.optString("locale");
			if (Util.isValid(language)) {
				dataMap.put("language", language);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to get data from Json for the provider :: INTUIT Response :: ", responseDoc);
		}
		return dataMap;
	}

	@Override
	public String getResponseFromProvider(String accessTokenUrl, String requestParams, HttpServletRequest request, HttpServletResponse response, JSONObject fsDetails) {
		AccountsInternalConst.OAuth2ProviderConstants idpProvider = AccountsInternalConst.OAuth2ProviderConstants.INTUIT;
		// Credentials come from the INTUIT provider constants and are joined as id:secret before
		// the Base64 encoding below.
		String userCredentials = idpProvider.getClientID(idpProvider.name(), null) + ":" + idpProvider.getClientSecret(idpProvider.name(), null);
		String[] paramData = requestParams.split("&");
		StringBuilder newParam = new StringBuilder();
		// client credentials go in the Basic auth header instead of the body
		for (String param : paramData) {
			// Any parameter whose text contains client_id or client_secret is dropped, and each
			// kept one, empty ones included, gets a leading "&", e.g.
			// code=abc&client_id=x&client_secret=y&grant_type=g becomes &code=abc&grant_type=g.
			if (!Util.isValid(param) || (!param.contains("client_id") && !param.contains("client_secret"))) {
				newParam.append("&").append(param);
			}
		}
		requestParams = newParam.toString();
		Map<String, String> header = new HashMap<>();
		header.put("HOST", "oauth.platform.intuit.com");
		header.put("Authorization", "Basic " + CodecUtil.BASE64_ENCODE(userCredentials.getBytes()));
		header.put("Accept", "application/json");
		header.put("Content-Type", "application/x-www-form-urlencoded");
		String responseObj = CSUtil.connectAndPost(accessTokenUrl, requestParams, header);
		JSONObject jsonResponse = Util.convertToJson(responseObj);
		String accessToken = (String) jsonResponse.get("access_token");
		String dataFetchUrl = idpProvider.getDataFetchUrl();
		Map<String, String> headers = new HashMap<>();
		headers.put("Authorization", "Bearer " + accessToken);
		headers.put("Accept", "application/json");
		// The user-info request uses a fixed 3000 ms timeout and a Bearer header with the new
		// access token; its body is returned unparsed.
		return CSUtil.connectAndGet(dataFetchUrl, 3000, headers);
	}
}

/*
 * Exchanges a Yahoo authorization code for an access token using HTTP Basic client authentication.
 * It then fetches the user profile with a Bearer token. getDataMap maps the returned claims, such
 * as sub, email and given_name, into the shared field map.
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

public class HandleYahooData extends FSConsumerInterface {
	
	public static final Logger LOGGER=Logger.getLogger(HandleYahooData.class.getName());

	@Override
	public Map<String, String> getDataMap(String responseDoc) {
		
		JSONObject json		=	Util.convertToJson(responseDoc);
		// The map is created outside the try, so fields stored before a failure are still
		// returned.
		Map<String,String> dataMap	= new HashMap<String,String>();

		try
		{
			// sub, email and picture are read with getString, so a missing one stops mapping at
			// that point. Fields added before it stay, and the later name and locale fields are
			// skipped.
			String guid	= json.getString("sub");
			if( Util.isValid(guid) ){
				dataMap.put("uid", guid );
			}
			
			if (json.has("email_verified")) {
				// getBoolean accepts either a JSON boolean or the strings "true" and "false".
				dataMap.put("verified", String.valueOf(json.getBoolean("email_verified")));
			}
			String email_address = json.getString("email");
			if (Util.isValid(email_address) ) {
				dataMap.put("email", email_address );
			}

			String picture_url	= json.getString("picture");
			if( Util.isValid(picture_url) ){
				dataMap.put("picture_url", picture_url );
			}

			String username	= json.optString("given_name");
			if( Util.isValid(username) ){
				// given_name fills name, first_name and username alike.
				dataMap.put("name", username );
				dataMap.put("first_name", username );
				dataMap.put("username", username );
			}
			String lastname	= json.optString("family_name");
			if( Util.isValid(lastname) ){
				dataMap.put("last_name", lastname );
			}

			String language	= json.optString("locale");
			if( Util.isValid(language) ){
				dataMap.put("language", language );
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Unable to get data from Json for the provider :: YAHOO Response :: "+responseDoc);
		}
		return dataMap;
	}

	@Override
	public String getResponseFromProvider(String accessTokenUrl, String requestParams, HttpServletRequest request, HttpServletResponse response, JSONObject fsDetails)
	{
		AccountsInternalConst.OAuth2ProviderConstants idpProvider = AccountsInternalConst.OAuth2ProviderConstants.YAHOO;
		// The credentials are "id:secret" encoded in Base64 using the platform default charset.
		// For example, id "abc" and secret "xyz" give "abc:xyz", which becomes "Basic
		// YWJjOnh5eg==".
		String userCredentials = idpProvider.getClientID(idpProvider.name(),null)+":"+idpProvider.getClientSecret(idpProvider.name(),null);
		String basicAuth = "Basic " + CodecUtil.BASE64_ENCODE(userCredentials.getBytes());
		Map<String, String> header = new HashMap<String, String>();
		header.put("Authorization", basicAuth);
		header.put("Content-Type", "application/x-www-form-urlencoded");

		String responseObj = CSUtil.connectAndPost(accessTokenUrl,requestParams,header);
		JSONObject jsonResponse = Util.convertToJson(responseObj);

		try
		{
			// A missing access_token, or a reply that could not be parsed, throws here and ends in
			// a null result.
			String accessToken = (String) jsonResponse.get("access_token");
			String dataFetchUrl = idpProvider.getDataFetchUrl();
			Map<String, String> headers = new HashMap<String, String>();
			// The token goes in a Bearer Authorization header rather than in the URL.
			headers.put("Authorization", "Bearer "+accessToken);
			return CSUtil.connectAndGet(dataFetchUrl,headers);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while getting Yahoo access_token from json", e);
			return null;
		}
	}
}

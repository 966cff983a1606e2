/*
 * Maps a Slack sign-in onto the shared federated sign-in contract. getResponseFromProvider
 * exchanges the authorization code for a user token. It returns a JSON string of user details with
 * that token stored under fs_credentials. getDataMap turns such a JSON string into the flat
 * key-value map of profile fields. getDataMap reads every field from a nested "user" object, so
 * the string given to it must carry that object.
 */
package com.zoho.accounts.internal.fs;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CSUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class HandleSlackData extends FSConsumerInterface
{
	private static final Logger LOGGER = Logger.getLogger(HandleLinkedinData.class.getName());
	
	@Override
	public Map<String, String> getDataMap(String responseDoc)
	{
		JSONObject jObj = Util.convertToJson(responseDoc);
		// optJSONObject returns null when "user" is absent or is not an object. The has() call
		// below then throws NullPointerException, the catch swallows it, and the returned map
		// holds only the provider entry.
		JSONObject userDetailsJsonResponse = jObj.optJSONObject("user");
		Map<String, String> userDetailsMap = new HashMap<String, String>();
		// The provider entry is added before the try, so it is present even when every later
		// lookup fails.
		userDetailsMap.put("provider", AccountsInternalConst.OAuth2ProviderConstants.SLACK.name());
		
		try
		{
			if(userDetailsJsonResponse.has("id"))
			{
				userDetailsMap.put("uid", userDetailsJsonResponse.getString("id"));
			}
			if(userDetailsJsonResponse.has("name"))
			{
				userDetailsMap.put("name", userDetailsJsonResponse.getString("name"));
				// The single Slack name fills both name and first_name; no last name is ever set.
				userDetailsMap.put("first_name", userDetailsJsonResponse.getString("name"));
			}
			if(userDetailsJsonResponse.has("email"))
			{
				String email = userDetailsJsonResponse.getString("email");
				userDetailsMap.put("email", email);
			}
			else
			{
				// A missing email is only logged; mapping continues with the remaining fields.
				LOGGER.log(Level.SEVERE, "Unable to fetch email for slack. Response:" +responseDoc);
			}
			if(userDetailsJsonResponse.has("image_512"))
			{
				userDetailsMap.put("picture_url", userDetailsJsonResponse.getString("image_512"));
			}
			// verified and fs_data are set last, so an exception on any earlier field skips both
			// of them.
			userDetailsMap.put("verified", "true");
			userDetailsMap.put("fs_data", responseDoc);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Errors while fetching data for slack. Response:" +responseDoc);
		}
		
		return userDetailsMap;
	}

	@Override
	public String getResponseFromProvider(String accessTokenUrl , String requestParams , HttpServletRequest request , HttpServletResponse response, JSONObject fsDetails) throws IAMException 
	{
		// The parameters go into the query string, so the token exchange is a GET request.
		accessTokenUrl+="?"+requestParams;
		String responseObj=CSUtil.connectAndGet(accessTokenUrl);
		JSONObject tokenDetails = Util.convertToJson(responseObj);
		String accessToken = null;
		// tokenDetails now points at the nested authed_user object. Both the access_token lookup
		// and the error lookup below read this nested object. A response without authed_user
		// throws JSONException out of this method.
		tokenDetails = tokenDetails.getJSONObject("authed_user");
		if(tokenDetails.has("access_token"))
		{
			accessToken = tokenDetails.getString("access_token");
			// When authed_user already carries user, it is returned directly with the token added,
			// and the second request is skipped.
			if(tokenDetails.has("user")){
				tokenDetails.put("fs_credentials", accessToken);
				return tokenDetails.toString();
			}
			String dataFetchUrl = AccountsInternalConst.OAuth2ProviderConstants.SLACK.getDataFetchUrl();
			dataFetchUrl += "?token="+accessToken;
			JSONObject userDetailsJsonResponse = Util.convertToJson(CSUtil.connectAndGet(dataFetchUrl));
			// If the fetched body cannot be parsed, control falls through to the error handling
			// below instead of returning.
			if(userDetailsJsonResponse != null)
			{
				userDetailsJsonResponse.put("fs_credentials" , accessToken);
				if(userDetailsJsonResponse.has("error"))
				{
					JSONObject errorJson = (JSONObject)userDetailsJsonResponse.get("error");
					// The error object's type and message are joined as "type:message" and thrown
					// as F101.
					String error = errorJson.getString("type")+":"+errorJson.getString("message");
					LOGGER.log(Level.SEVERE, "Error in oauth slack while fetching data :: "+error);
					throw (new IAMException(IAMException.IAMErrorCode.F101, error));
				}
				return userDetailsJsonResponse.toString();
			}
		}
		// This point is reached when there is no access token or the profile fetch could not be
		// parsed. An error entry is thrown as F101; otherwise the method logs and returns null.
		String errors = null;
		if(tokenDetails.has("error"))
		{
			errors = tokenDetails.optString("error");
			throw (new IAMException(IAMException.IAMErrorCode.F101, errors));
		}
		LOGGER.log(Level.SEVERE, "Errors while fetching Acess Token for slack :: {0}", errors);
		return null;
	}
}

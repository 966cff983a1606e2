/*
 * Completes LinkedIn sign-in. getResponseFromProvider exchanges the code for an access token,
 * fetches the profile projection and the primary email with the same Bearer header, and merges the
 * email into the profile JSON. getDataMap flattens that combined JSON, reading localized en_US
 * names and a picture URL from the nested displayImage~ structure.
 */
package com.zoho.accounts.internal.fs;

import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CSUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class HandleLinkedinData extends FSConsumerInterface{

	public static final Logger LOGGER = Logger.getLogger(HandleLinkedinData.class.getName());
	
	@Override
	public Map<String,String> getDataMap(String responseDoc){
		// Returns null for an invalid document and, further down, when no known field was found,
		// so callers never get an empty map.
		if(!Util.isValid(responseDoc)){
			return null;
		}
		
		Map<String,String> dataMap = new HashMap();
		JSONObject jsonObject = new JSONObject(responseDoc);
		
		if(jsonObject.has("id")) {
			dataMap.put("uid", jsonObject.optString("id"));
		}
		if(jsonObject.has("firstName")) {
			// Names are read from the en_US entry of the localized object; a name without that
			// entry yields an empty string.
			dataMap.put("first_name",jsonObject.optJSONObject("firstName").optJSONObject("localized").optString("en_US"));
		}
		if(jsonObject.has("lastName")) {
			dataMap.put("last_name", jsonObject.optJSONObject("lastName").optJSONObject("localized").optString("en_US"));
		}
		if(jsonObject.has("profilePicture")) {
			JSONObject profilePicture = jsonObject.optJSONObject("profilePicture");
			JSONObject displayImage = profilePicture.optJSONObject("displayImage~");
			if(displayImage != null) {
				JSONArray elements = displayImage.optJSONArray("elements");
				// The picture comes from the last element of displayImage~ and only its first
				// identifier, and only when more than one element is listed.
				if(elements != null && elements.length() > 1) {
					JSONObject lastElement = elements.optJSONObject(elements.length()-1);
					if(lastElement != null) {
						JSONArray identifiers = lastElement.optJSONArray("identifiers");
						if(identifiers != null) {
							JSONObject identifier = identifiers.optJSONObject(0);
							if(identifier != null && identifier.has("identifier")) {
								dataMap.put("picture_url", identifier.optString("identifier"));
							}
						}
					}
				}
			}
		}
		if(jsonObject.has("email")) {
			dataMap.put("email", jsonObject.optString("email"));
		}
		
		if(dataMap.isEmpty()) {
			return null;
		}
		return dataMap;
	}
	
	@Override
	public String getResponseFromProvider(String accessTokenUrl,String requestParams,HttpServletRequest request,HttpServletResponse response,JSONObject fsDetails){
		String responseObj = CSUtil.connectAndPost(accessTokenUrl,requestParams);
		JSONObject jsonResponse = Util.convertToJson(responseObj);
		String accessToken = (String) jsonResponse.get("access_token");
		String dataFetchUrl = AccountsInternalConst.OAuth2ProviderConstants.LINKEDIN.getDataFetchUrl();
		Map<String, String> header = new HashMap<>();
		header.put("Authorization", "Bearer "+accessToken);
		// The projection asks for id, names and the playableStreams form of the profile picture,
		// which getDataMap reads back.
		String respString = CSUtil.connectAndGet(dataFetchUrl+"?projection=(id,firstName,lastName,profilePicture(displayImage~:playableStreams))",header);
		JSONObject combinedResp = new JSONObject(respString);
		// The email endpoint is configurable through linkedin.oauth2.email.url, and the address is
		// taken from the first element's handle~.
		String emailResp = CSUtil.connectAndGet(AccountsConfiguration.getConfiguration("linkedin.oauth2.email.url", "https://api.linkedin.com/v2/emailAddress")+"?q=members&projection=(elements*(handle~))",header);
		JSONObject emailJson = new JSONObject(emailResp);
		JSONArray elements = emailJson.optJSONArray("elements");
		if(elements != null && elements.length() > 0) {
			JSONObject firstElement = elements.optJSONObject(0);
			if(firstElement != null) {
				JSONObject handle = firstElement.optJSONObject("handle~");
				// putOpt skips a null value, so a missing handle~ leaves email out of the combined
				// JSON.
				combinedResp.putOpt("email", (handle != null) ? handle.optString("emailAddress") :null);
			}
		}
		return combinedResp.toString();
	}
}

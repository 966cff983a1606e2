/*
 * Runs the OAuth 1.0a access-token step for Twitter and maps the resulting profile.
 * getResponseFromProvider decrypts the stored request-token secret from fsDetails. It signs the
 * oauth_verifier and posts it to get an access token and secret. It then signs a second request
 * with that new secret to fetch the profile JSON, which it returns with the token under
 * fs_credentials. The token reaches the second signing step as a request attribute set before
 * buildPrebase is called again. getDataMap flattens the profile JSON into the shared field map.
 */
package com.zoho.accounts.internal.fs;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.CryptoUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class HandleTwitterData extends FSConsumerInterface
{
	public static final Logger LOGGER = Logger.getLogger(HandleTwitterData.class.getName());

	@Override
	public Map<String, String> getDataMap(String responseDoc)
	{
		JSONObject dataJson = Util.convertToJson(responseDoc);
		try
		{
		    if (dataJson == null)
			{
			    return null;
			}

		    Map<String, String> detailsMap = new HashMap<String, String>();

			detailsMap.put("provider", AccountsInternalConst.OAuth1ProviderConstants.TWITTER.name());
			String uid = dataJson.optString("id_str");
			if (Util.isValid(uid))
			{
			    detailsMap.put("uid", uid);
			}
			String name = dataJson.optString("name");
			if (Util.isValid(name))
			{
				detailsMap.put("name", name);
			}
			// A missing flag gives "" and parses as false, so the picture is kept unless the flag
			// reads "true" in any letter case.
			boolean isDefaultProfileImage = Boolean.parseBoolean(dataJson.optString("default_profile_image"));
			if(!isDefaultProfileImage){
				String pic_url = dataJson.optString("profile_image_url");
				if(Util.isValid(pic_url)){
					// Every "_normal" segment is removed, so ".../abc_normal.jpg" becomes
					// ".../abc.jpg".
					pic_url = pic_url.replace("_normal", "");
					detailsMap.put("picture_url", pic_url); 
				}
			}
			String userName = dataJson.optString("screen_name");
			if(Util.isValid(userName))
			{
				detailsMap.put("username", userName);
			}
			String language = dataJson.optString("lang");
			if(Util.isValid(language))
			{
				detailsMap.put("language", language);
			}
			detailsMap.put("fs_data", responseDoc);
			return detailsMap;
		}
        catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Errors while fetching data for Twitter. Response:" + responseDoc);
			return null;
		}
	}

	@Override
	public String getResponseFromProvider(String accessTokenUrl, String requestParams, HttpServletRequest request, HttpServletResponse response, JSONObject fsDetails)
	{
		String oauthTokenSecret = null;
		String serviceName = null;
		if(fsDetails != null){
			if(fsDetails.has("oauth_sec")){
				oauthTokenSecret = fsDetails.getString("oauth_sec");
				try{
					// If decryption throws, the failure is logged and the variable still holds the
					// value read from fsDetails.
					oauthTokenSecret = CryptoUtil.EARDecrypt("ZGOAUTHTSE", oauthTokenSecret, false);
				}catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Error while getting access token secret for twitter :: {0}", oauthTokenSecret);
				}
			}
			serviceName = fsDetails.optString("servicename");
		}
		// A null fsDetails, or one without oauth_sec, leaves the secret null and ends here before
		// any network call.
		if(!IAMUtil.isValid(oauthTokenSecret))
		{
			return null;
		}
		String prebase = FSConsumerUtil.buildPrebase(request, AccountsInternalConst.OAuth1ProviderConstants.TWITTER,serviceName);
		// The verifier from the callback request is part of the signed base string, so it must be
		// appended before signing.
		prebase+="&oauth_verifier="+request.getParameter("oauth_verifier");
		String signature = FSConsumerUtil.getSignature(prebase, AccountsInternalConst.OAuth1ProviderConstants.TWITTER, "access_token", oauthTokenSecret,serviceName);
		// The URL-encoded signature is appended after the parameters it signs, and the request is
		// posted to the access-token URL.
		String accessTokenString = CSUtil.connectAndPost(AccountsInternalConst.OAuth1ProviderConstants.TWITTER.getAccessTokenUrl()+"?"+prebase+"&oauth_signature="+Util.encode(signature));
		String oauth_token="";
		String oauth_token_secret="";
		if(Util.isValid(accessTokenString) ){
			// The reply is read as form-encoded pairs. For
			// "oauth_token=a&oauth_token_secret=b&user_id=1", oauth_token becomes "a",
			// oauth_token_secret becomes "b", and user_id is ignored.
			String[] responseParams = accessTokenString.split("&");
			for (String param : responseParams) {
				String[] eachParamArray	= param.split("=");
				if( "oauth_token".equalsIgnoreCase(eachParamArray[0]) ){
					oauth_token			= eachParamArray[1];
				} else if( "oauth_token_secret".equalsIgnoreCase(eachParamArray[0]) ){
					oauth_token_secret	= eachParamArray[1];
				}
			}
		}
		if(Util.isValid(oauth_token) && Util.isValid(oauth_token_secret))
		{
			request.setAttribute("oauth_token", oauth_token);
			String prebase1 = FSConsumerUtil.buildPrebase(request, AccountsInternalConst.OAuth1ProviderConstants.TWITTER, serviceName);
			// The profile request is signed with the newly issued token secret under the
			// "fetch_data" step, not with the request-token secret.
			String signature1 = FSConsumerUtil.getSignature(prebase1,AccountsInternalConst.OAuth1ProviderConstants.TWITTER,"fetch_data",oauth_token_secret,serviceName);
			String responseDoc = CSUtil.connectAndGet(AccountsInternalConst.OAuth1ProviderConstants.TWITTER.getDataUrl()+"?"+prebase1+"&oauth_signature="+Util.encode(signature1));
			JSONObject dataJson = Util.convertToJson(responseDoc);
			dataJson.put("fs_credentials", oauth_token);
			return dataJson.toString();
		}
		// The logged value is true when the token, rather than only the secret, was missing.
		LOGGER.log(Level.SEVERE, "Error while getting access token for twitter :: {0}", !Util.isValid(oauth_token));
		return null;

	}

	
}

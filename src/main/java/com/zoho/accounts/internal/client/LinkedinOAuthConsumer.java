/*
 * Runs the OAuth2 authorization-code login against LinkedIn for a client account. getClientRequest
 * builds the authorization redirect carrying client id, scope, redirect URI and state. When the
 * provider redirects back, getClientAccessToken trades the code for an access token, reads the
 * profile and the first email address, merges them into combinedResp, and resolves the local user
 * by LinkedIn id or else by email. getUserDetails reads the same instance's accessToken and
 * combinedResp, so it returns data only after a successful getClientAccessToken on that object.
 */
package com.zoho.accounts.internal.client;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.actions.client.ClientOpenIDConsumer;
import com.zoho.accounts.internal.AuthenticationUtil;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.resource.ResourceException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkedinOAuthConsumer extends ClientOpenIDConsumer
{
	private static String oauthProviderUrl = "https://www.linkedin.com/oauth/v2/authorization";
	private static String tokenUrl = "https://www.linkedin.com/oauth/v2/accessToken";
	private static String infoUrl = "https://api.linkedin.com/v2/me";

	/**
	 * Space-separated, and encoded by Util.encode when placed in the authorization URL.
	 */
	private static String scope = "r_liteprofile r_emailaddress";

	// Token recieved after the request is complete
	private String accessToken = "";

	/**
	 * Profile JSON from the info endpoint with an added "email" key. It is set in
	 * getClientAccessToken, read by getUserDetails, and null until then.
	 */
	JSONObject combinedResp;
	public static final Logger LOGGER = Logger.getLogger(LinkedinOAuthConsumer.class.getName());

	@Override
	public ClientFederatedConsumerDetails getClientAccessToken(String zaid) throws IAMException 
	{		
		// The code parameter is present only on the provider's redirect back; without it the
		// method returns null.
		String code = request.getParameter("code");
		if(Util.isValid(code))
        {
			// The redirect_uri must match the one sent by getClientRequest, so both encode
			// getRedirectURL the same way.
			String requestParams="";
			requestParams += "code="+code;
			requestParams += "&client_id="+getClientID(ClientFederatedDetails.LINKEDIN.getProviderPrefix());
			requestParams += "&client_secret="+getClientSecret(ClientFederatedDetails.LINKEDIN.getProviderPrefix());
			requestParams += "&redirect_uri="+Util.encode(getRedirectURL());
			requestParams += "&grant_type=authorization_code";
			String responseObj = CSUtil.connectAndPost(tokenUrl, requestParams);
			
			JSONObject jsonResponse = Util.convertToJson(responseObj);
			try {
				// A missing access_token throws JSONException, which becomes IAMException Z101
				// below.
				accessToken = (String) jsonResponse.get("access_token");
						
				Map<String, String> header = new HashMap<String, String>();
				header.put("Authorization", "Bearer " + accessToken);
	
				// The projection limits the fields returned, and playableStreams expands
				// profilePicture into the rendition list that getUserDetails walks.
				String respString = CSUtil.connectAndGet(infoUrl+"?projection=(id,firstName,lastName,profilePicture(displayImage~:playableStreams))", 3000, header);
				combinedResp = new JSONObject(respString);
				// The email endpoint comes from configuration with a built-in default;
				// elements*(handle~) expands each element's handle so that the address is inline.
				String emailResp = CSUtil.connectAndGet(AccountsConfiguration.getConfiguration("linkedin.oauth2.email.url", "https://api.linkedin.com/v2/emailAddress")+"?q=members&projection=(elements*(handle~))", 3000, header);
				JSONObject jobj = new JSONObject(emailResp);
				// Only the first element's handle~.emailAddress is copied. putOpt stores nothing
				// when the value is null, so "email" can stay absent.
				JSONArray elements = jobj.optJSONArray("elements");
				if (elements != null)
				{
					if(elements.length() > 0)
					{
						JSONObject firstElement = elements.optJSONObject(0);
						
						if(firstElement != null)
						{
							JSONObject handleObj = firstElement.optJSONObject("handle~");
							
							combinedResp.putOpt("email", handleObj != null ? handleObj.optString("emailAddress") : null);
						}
					}
				}
					

				ClientFederatedConsumerDetails csd = new ClientFederatedConsumerDetails();
	            // getString throws JSONException when "email" or "id" is absent, giving Z101.
	            csd.setEmailAddress(combinedResp.getString("email"));
	            csd.setOpenId(combinedResp.getString("id"));
	            // The lookup by provider id comes first. The fallback finds the user by email and
	            // sets isEmailUser so that setUser knows how the match was made.
	            AccountsProto.Account.User user = AuthenticationUtil.getOpenIdUser(zaid, csd.getOpenId());
	            boolean isEmailUser = false;
	            if(user==null)
	            {
	                user = AuthenticationUtil.getUserWithSubResourceForClient(zaid, csd.getEmailAddress(), true);
	                isEmailUser = true;
	            }
	            csd.setUser(user, isEmailUser);
	            return csd;
			} catch (JSONException e) {
				LOGGER.log(Level.SEVERE,"Exception while getting Google id_token from json",e);
				throw new IAMException(IAMException.IAMErrorCode.Z101);
			}
			catch (ResourceException e) 
			{
				// A ResourceException from the user lookups yields null rather than an error code.
				LOGGER.log(Level.SEVERE,"Exception while getting JSON from JWT",e);
				return null;
			}
        }
		return null;
	}
	@Override
	public String getClientRequest() {
		// The state value from getState travels through the provider and comes back on the
		// redirect.
		String oauthRedirectUrl = oauthProviderUrl;
		oauthRedirectUrl += "?response_type=code&client_id="+getClientID(ClientFederatedDetails.LINKEDIN.getProviderPrefix());
		oauthRedirectUrl += "&scope="+Util.encode(scope);
		oauthRedirectUrl += "&redirect_uri="+Util.encode(getRedirectURL());
		oauthRedirectUrl += "&state="+getState();
		return oauthRedirectUrl;
	}

	@Override
	public Map<String, String> getUserDetails() {
		// accessToken stays empty until a token exchange succeeds.
		if (Util.isValid(accessToken)) {
			try {
				if (combinedResp == null) {
					return null;
				}
				Map<String, String> userDetailsMap = new HashMap<String, String>();

				if (combinedResp.has("id")) {
					userDetailsMap.put("uid", combinedResp.optString("id"));
				}
				if(combinedResp.has("firstName")) {
					// Only the en_US localized name is read. If a nested object is missing, this
					// throws, and the catch below returns null for the whole map.
					userDetailsMap.put("first_name", combinedResp.optJSONObject("firstName").optJSONObject("localized").optString("en_US"));
				}
				if(combinedResp.has("lastName")) {
					userDetailsMap.put("last_name", combinedResp.optJSONObject("lastName").optJSONObject("localized").optString("en_US"));
				}
				if (combinedResp.has("profilePicture")) {
					JSONObject profilePictureObj = combinedResp.optJSONObject("profilePicture");
					JSONObject displayImageObj = profilePictureObj.optJSONObject("displayImage~");
					if(displayImageObj != null)
					{
						JSONArray displayImageElements = displayImageObj.optJSONArray("elements");
						// The picture is taken only when there are at least two renditions; for
						// example, with four elements index 3 is used.
						if(displayImageElements != null && displayImageElements.length() > 1)
						{
							// the last element holds the largest image
							JSONObject lastElement = displayImageElements.optJSONObject(displayImageElements.length() - 1);
							if(lastElement != null)
							{
								JSONArray identifiers = lastElement.optJSONArray("identifiers");
								if(identifiers != null)
								{
									// The URL comes from the first identifier of that rendition.
									JSONObject identifierObj = identifiers.optJSONObject(0);
									if(identifierObj != null && identifierObj.has("identifier"))
									{
										userDetailsMap.put("picture_url", identifierObj.optString("identifier"));
									}
								}
							}
						}
					}
				}
				// Present only if getClientAccessToken found an email address.
				if (combinedResp.has("email")) {
					userDetailsMap.put("email", combinedResp.optString("email"));
				}
				return userDetailsMap;
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE,"Exception while obtaining userData for GOOGLE User",e);
				return null;
			}
		}
		return null;
	}
}

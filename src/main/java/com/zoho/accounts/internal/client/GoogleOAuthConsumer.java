/*
 * Signs a user in through an external OAuth 2.0 provider using the authorization-code flow.
 * getClientRequest builds the consent URL, and custom scopes turn on offline access.
 * getClientAccessToken exchanges the returned code and passes the id token to getUserFromIDToken,
 * which checks expiry and optionally the audience, then looks up the user. The raw token response
 * is attached to the result, and the token type and access token stay on the instance for the
 * later userinfo call in getUserDetails.
 */
package com.zoho.accounts.internal.client;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.actions.client.ClientOpenIDConsumer;
import com.zoho.accounts.internal.AuthenticationUtil;
import com.zoho.accounts.internal.GoogleOAuthUtil;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.resource.ResourceException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleOAuthConsumer extends ClientOpenIDConsumer {
	private static         String oauthProviderUrl = "https://accounts.google.com/o/oauth2/auth";
	private static         String tokenUrl        = "https://accounts.google.com/o/oauth2/token";
	private static         String infoUrl			 = "https://www.googleapis.com/oauth2/v3/userinfo";
	
	private static String scope           = "email profile";
	
	/**
	 * Set by getClientAccessToken and combined by getUserDetails into the authorization header.
	 */
	private String tokenType				= "";
	private String token 					= "";
	
	public static final Logger LOGGER = Logger.getLogger(GoogleOAuthConsumer.class.getName());
	
	@Override
	public ClientFederatedConsumerDetails getClientAccessToken(String zaid) throws IAMException {
		

		String code = request.getParameter("code");
		
        if (Util.isValid(code)) {
           	String requestParams = "";
           	requestParams += "code="+code;
            requestParams += "&client_id="+getClientID(ClientFederatedDetails.GOOGLE.getProviderPrefix());
            requestParams += "&client_secret="+getClientSecret(ClientFederatedDetails.GOOGLE.getProviderPrefix());
            requestParams += "&redirect_uri=" + Util.encode(getRedirectURL());
            requestParams += "&grant_type=authorization_code";

            String responseObj = CSUtil.connectAndPost(tokenUrl, requestParams);
            JSONObject jsonResponse = Util.convertToJson(responseObj);
            
            try {
                String jwtString = jsonResponse.getString("id_token");
	            this.tokenType = jsonResponse.getString("token_type");
	            this.token = jsonResponse.getString("access_token");
					// clientCheckNeeded is false here, so the audience is not compared for a token
					// this instance obtained with its own client id.
					ClientFederatedConsumerDetails csd = getUserFromIDToken(zaid, jwtString, null,
							false);
	            // The whole token response is attached to the result for callers.
	            csd.setIdProviderResponse(jsonResponse);
	            return csd;
			} 
			catch (JSONException e) {
				LOGGER.log(Level.SEVERE,"Exception while getting Google id_token from json", e);
				throw new IAMException(IAMException.IAMErrorCode.Z101);
			}
			catch (ResourceException e) {
				LOGGER.log(Level.SEVERE,"Exception while getting JSON from JWT", e);
				return null;
			}
        }
		
		return null;
	}

	@Override
	public ClientFederatedConsumerDetails getUserFromIDToken(String zaid, String idToken, String authorizedClient,
			boolean clientCheckNeeded) throws ResourceException {
		JSONObject dataJson = GoogleOAuthUtil.getJsonFromJWT(idToken);
		ClientFederatedConsumerDetails csd = new ClientFederatedConsumerDetails();
		String exp = dataJson.optString("exp");
		// exp is in seconds, so the clock is divided by 1000. For example, exp 1700 with the clock
		// at 1700500 ms gives 1700 < 1700, which is false, so the token is accepted in its last
		// second.
		if (exp == null || Long.parseLong(exp) < System.currentTimeMillis() / 1000) {
			throw new IAMException(IAMException.IAMErrorCode.A101);
		}
		// When checked, aud must equal authorizedClient ignoring case, or OA120 is thrown.
		if (clientCheckNeeded && !dataJson.getString("aud").equalsIgnoreCase(authorizedClient)) {
			throw new IAMException(IAMException.IAMErrorCode.OA120);
		}
		csd.setEmailAddress(dataJson.getString("email"));
		csd.setOpenId(dataJson.getString("sub"));

		AccountsProto.Account.User user = AuthenticationUtil.getOpenIdUser(zaid, csd.getOpenId());
		boolean isEmailUser = false;
		// The user is looked up by provider subject first and then by email, with isEmailUser set
		// on the fallback.
		if (user == null) {
			user = AuthenticationUtil.getUserWithSubResourceForClient(zaid, csd.getEmailAddress(), true);
			isEmailUser = true;
		}
		csd.setUser(user, isEmailUser);
		return csd;
	}

	@Override
	public String getClientRequest() {
        String oauthRedirectUrl = oauthProviderUrl;
        oauthRedirectUrl += "?response_type=code&client_id="+getClientID(ClientFederatedDetails.GOOGLE.getProviderPrefix());
		String customScopes = getScopes(ClientFederatedDetails.GOOGLE.getProviderPrefix());
		String requestScope = scope;
		// Configured custom scopes replace "email profile" entirely and add access_type=offline.
		if (Util.isValid(customScopes)) {
			requestScope = customScopes;
			oauthRedirectUrl += "&access_type=offline";
		}
        oauthRedirectUrl += "&scope="+Util.encode(requestScope);
        oauthRedirectUrl += "&redirect_uri=" + Util.encode(getRedirectURL());
        oauthRedirectUrl += "&state="+getState();
        
        return oauthRedirectUrl;
	}

	@Override
	public Map<String,String> getUserDetails()
	{
		if(Util.isValid(this.token))
		{
			try
			{
				 int connectionTimeOut = Integer.parseInt(AccountsConfiguration.getConfiguration("connection.timeout","3000"));
				 Map<String,String> headerMap = new HashMap<String,String>();
				 headerMap.put("authorization", this.tokenType+" "+this.token);
				 // The profile comes from a live call to the userinfo endpoint. The header is
				 // "<token_type> <access_token>", and the timeout is taken from configuration with
				 // a default of 3000.
				 String resp = CSUtil.connectAndGet(infoUrl,connectionTimeOut,headerMap);
				 JSONObject userInfo = new JSONObject(resp);
				 String firstName = userInfo.optString("given_name"); 
				 Map<String,String> userDetailsMap = new HashMap<String,String>();
				 // Each value is added only when valid; given_name, family_name, locale and
				 // picture are renamed to first_name, last_name, language and picture_url.
				 if(Util.isValid(firstName))
				 {
					 userDetailsMap.put("first_name",firstName);
				 }
				 String lastName = userInfo.optString("family_name"); 
				 if(Util.isValid(lastName))
				 {
					 userDetailsMap.put("last_name",lastName);
				 }
				 String language = userInfo.optString("locale"); 
				 if(Util.isValid(language))
				 {
					 userDetailsMap.put("language",language);
				 }
				 String displayName = userInfo.optString("name"); 
				 if(Util.isValid(displayName))
				 {
					 userDetailsMap.put("name",displayName);
				 }

				 String pic_url = userInfo.optString("picture");
				 if(Util.isValid(pic_url))
				 {
					 userDetailsMap.put("picture_url",pic_url);
				 }
				 

				 return userDetailsMap;
				
			}
			catch(Exception e)
			{
				// Any network or parse failure is logged and yields null instead of a partial map.
				LOGGER.log(Level.SEVERE,"Exception while obtaining userData for GOOGLE User",e);
				return null;
			}
		}
		else
		{
			return null;
		}
	}
}

/*
 * Signs a user in through an external OAuth dialog using the authorization-code flow.
 * getClientRequest builds the dialog URL. getClientAccessToken exchanges the returned code for an
 * access token, fetches the user's profile with it and resolves the matching user by provider id,
 * then by email. The access token and fetched profile stay in instance fields. getUserDetails only
 * copies fields from that stored profile, so it needs a prior successful getClientAccessToken on
 * the same instance.
 */
package com.zoho.accounts.internal.client;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.actions.client.ClientOpenIDConsumer;
import com.zoho.accounts.internal.AuthenticationUtil;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.resource.ResourceException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookOAuthConsumer extends ClientOpenIDConsumer 
{
	private static         String oauthProviderUrl		= "https://www.facebook.com/v2.9/dialog/oauth";
	private static         String tokenUrl		 		= "https://graph.facebook.com/v2.9/oauth/access_token";
	private static         String infoUrl				= "https://graph.facebook.com";
	private static String scope					= "email";
	
	private String accessToken  					= "";
	/**
	 * Holds the profile fetched in getClientAccessToken; it is null until then, which makes
	 * getUserDetails return null.
	 */
	JSONObject userDetailsJsonResponse 				;
	public static final Logger LOGGER = Logger.getLogger(LinkedinOAuthConsumer.class.getName());
	
	@Override
	public ClientFederatedConsumerDetails getClientAccessToken(String zaid) throws IAMException {
		
		String code = request.getParameter("code");
		
        if (Util.isValid(code)) {
           	String requestParams = "";
           	requestParams += "code="+code;
            requestParams += "&client_id="+getClientID(ClientFederatedDetails.FACEBOOK.getProviderPrefix());
            requestParams += "&client_secret="+getClientSecret(ClientFederatedDetails.FACEBOOK.getProviderPrefix());
            requestParams += "&redirect_uri=" + Util.encode(getRedirectURL());
            requestParams += "&grant_type=authorization_code";

            String responseObj = CSUtil.connectAndPost(tokenUrl, requestParams);
            JSONObject jsonResponse = Util.convertToJson(responseObj);
            
            try {
            	
            	// When the response lacks access_token, the field keeps its earlier value. The
            	// check below then throws IAMException Z101 if that value is not valid.
            	if(jsonResponse.has("access_token")) {
            		accessToken = (String) jsonResponse.get("access_token");
            	}
           
                if(Util.isValid(accessToken)) {
                	// The field list must cover every key read below and in getUserDetails, such
                	// as id and email.
                	String userInfoUrl = infoUrl + "/me?fields=id,name,first_name,last_name,email,verified&access_token="+accessToken;
                	userDetailsJsonResponse = Util.convertToJson(CSUtil.connectAndGet(userInfoUrl));
                } else {
                	LOGGER.log(Level.SEVERE, "No access_token in token response");
                	throw new IAMException(IAMException.IAMErrorCode.Z101);
                }
	            
                ClientFederatedConsumerDetails csd = new ClientFederatedConsumerDetails();
                // A profile without email or id makes getString throw JSONException, which becomes
                // IAMException Z101.
                csd.setEmailAddress(userDetailsJsonResponse.getString("email"));
	            csd.setOpenId(userDetailsJsonResponse.getString("id"));
				
					// The user is looked up by provider id first. Only when none is linked does
					// the lookup fall back to the email, and isEmailUser marks that case.
					AccountsProto.Account.User user = AuthenticationUtil.getOpenIdUser(zaid, csd.getOpenId());
					boolean isEmailUser = false;
					if (user == null) {
						user = AuthenticationUtil.getUserWithSubResourceForClient(zaid, csd.getEmailAddress(), true);
						isEmailUser=true;
					}	
	            csd.setUser(user,isEmailUser);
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
	public String getClientRequest() {
        String oauthRedirectUrl = oauthProviderUrl;
        oauthRedirectUrl += "?response_type=code&client_id="+getClientID(ClientFederatedDetails.FACEBOOK.getProviderPrefix());
        oauthRedirectUrl += "&scope="+Util.encode(scope);
        oauthRedirectUrl += "&redirect_uri=" + Util.encode(getRedirectURL());
        oauthRedirectUrl += "&state="+getState();
        
        return oauthRedirectUrl;
	}

	@Override
	public Map<String,String> getUserDetails()
	{
		if(Util.isValid(accessToken))
		{
			try
			{
			   if(userDetailsJsonResponse == null){
  				 	return null;
  			    }
		        
				Map<String,String> userDetailsMap = new HashMap<String,String>();
				
				// Each field is copied only when present, with id renamed to uid. For example,
				// {"id":"7","name":"A"} yields {uid=7, name=A}.
				if(userDetailsJsonResponse.has("id")) {
					userDetailsMap.put("uid", userDetailsJsonResponse.optString("id"));
				}
				
				if(userDetailsJsonResponse.has("first_name")) {
					userDetailsMap.put("first_name", userDetailsJsonResponse.optString("first_name"));
				}
				
				if(userDetailsJsonResponse.has("last_name")) {
					userDetailsMap.put("last_name", userDetailsJsonResponse.optString("last_name"));
				}
				
				if(userDetailsJsonResponse.has("name")) {
					userDetailsMap.put("name", userDetailsJsonResponse.getString("name"));
				}
				
				if(userDetailsJsonResponse.has("email")) {
					userDetailsMap.put("email", userDetailsJsonResponse.optString("email"));
				}
				
				return userDetailsMap;
				
			}
			catch(Exception e)
			{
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

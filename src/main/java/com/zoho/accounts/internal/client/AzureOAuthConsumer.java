/*
 * Signs a user in through an external OpenID provider using the authorization-code flow.
 * getClientRequest builds the URL the browser is sent to. getClientAccessToken then posts the
 * returned code to the token endpoint, reads identity claims from the id token and resolves the
 * matching user. The token type, access token and id token stay in instance fields, so
 * getUserDetails only yields data on the same instance after a successful getClientAccessToken.
 * updateRedirectURL separately tags a service URL with the originating service, account and app.
 */
package com.zoho.accounts.internal.client;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.actions.client.ClientOpenIDConsumer;
import com.zoho.accounts.internal.AuthenticationUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.ResourceException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AzureOAuthConsumer extends ClientOpenIDConsumer {
	private static         String oauthProviderUrl = "https://login.microsoftonline.com/common/oauth2/authorize";
	private static         String tokenUrl        = "https://login.microsoftonline.com/common/oauth2/token";
	private static String scope           = "User.Read";
	
	/**
	 * Written by getClientAccessToken and read by getUserDetails; jwtString keeps the raw id token
	 * so its claims can be decoded again later.
	 */
	private String tokenType				= "";
	private String token 					= "";
	private String jwtString				= "";
	
	public static final Logger LOGGER = Logger.getLogger(AzureOAuthConsumer.class.getName());
	@Override
	public ClientFederatedConsumerDetails getClientAccessToken(String zaid) throws IAMException {
		
		// The provider adds the authorization code as a request parameter on its redirect. Without
		// a code no exchange is attempted and the method returns null.
		String code = request.getParameter("code");
		
        if (Util.isValid(code)) {
           	String requestParams = "";
           	requestParams += "code="+code;
            requestParams += "&client_id="+getClientID(ClientFederatedDetails.AZURE.getProviderPrefix());
            requestParams += "&client_secret=" + Util.encode(getClientSecret(ClientFederatedDetails.AZURE.getProviderPrefix()));
            requestParams += "&redirect_uri=" + Util.encode(getRedirectURL());
            requestParams += "&grant_type=authorization_code";
            requestParams += "&resource=https://graph.windows.net";

            String responseObj = CSUtil.connectAndPost(tokenUrl, requestParams);
            JSONObject jsonResponse = Util.convertToJson(responseObj);
            
            try {
                // A missing id_token, token_type or access_token, or a missing sub claim, makes
                // getString throw JSONException, which becomes IAMException Z101 below.
                jwtString = jsonResponse.getString("id_token");
                JSONObject dataJson = getJsonFromJWT(jwtString);
	            
                ClientFederatedConsumerDetails csd = new ClientFederatedConsumerDetails();
	            // The upn claim is preferred and email is read only when upn is absent. For
	            // example, claims {"upn":"a@x","email":"b@x"} give a@x.
	            csd.setEmailAddress(dataJson.has("upn")? dataJson.getString("upn") : dataJson.getString("email"));
	            csd.setOpenId(dataJson.getString("sub"));
	            
	            this.tokenType = jsonResponse.getString("token_type");
	            this.token = jsonResponse.getString("access_token");
	            
					
					// The user is looked up by the provider's subject id first. Only when none is
					// linked does the lookup fall back to the email address, and isEmailUser
					// records that the match came from the email.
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
					LOGGER.log(Level.SEVERE,"Exception while getting Azure id_token from json", e);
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
	        oauthRedirectUrl += "?response_type=code&client_id="+getClientID(ClientFederatedDetails.AZURE.getProviderPrefix());
        oauthRedirectUrl += "&scope="+Util.encode(scope);
           oauthRedirectUrl += "&redirect_uri=" + Util.encode(getRedirectURL());
        oauthRedirectUrl += "&state="+getState();
        
        return oauthRedirectUrl;
	}

	@Override
	public String updateRedirectURL(String serviceurl, String servicename, String zaid, String appname)
			throws Exception {
		// The configured gadgets URL is used when set, otherwise serviceurl is the base. If the
		// base has no query but serviceurl has one, that query is copied over: base "p" with
		// serviceurl "s?x=1" becomes "p?x=1".
		String redirectUrl = AccountsConfiguration.getConfiguration("azure.client_portal.gadgets.url", serviceurl);
			if (!redirectUrl.contains("?") && serviceurl.contains("?")) {
				String params = serviceurl.split("\\?", 2)[1];
			redirectUrl += "?" + params;
		}
		try {
			// If encoding fails, only from_iam_redirectUrl is left off; the other three parameters
			// are still appended.
			redirectUrl = IAMUtil.appendParam(redirectUrl, "from_iam_redirectUrl", IAMEncoder.encodeURL(serviceurl));
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while encoding url. Redirect Url :: "+redirectUrl, e);
		}
		redirectUrl = IAMUtil.appendParam(redirectUrl, "from_iam_servicename", servicename);
		redirectUrl = IAMUtil.appendParam(redirectUrl, "from_iam_zaid", zaid);
		redirectUrl = IAMUtil.appendParam(redirectUrl, "from_iam_appname", appname);

		serviceurl = redirectUrl;
		return serviceurl;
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
				// Claims come from the id token stored by getClientAccessToken, so no further
				// request to the provider is made here.
				JSONObject userInfo = getJsonFromJWT(this.jwtString);
				Map<String, String> userDetailsMap = new HashMap<String,String>();
				userDetailsMap.put("provider", AccountsInternalConst.OAuth2ProviderConstants.AZURE.name());
				String uid = userInfo.optString("oid");
				String tid = userInfo.has("tid") ? userInfo.optString("tid") : null;
				
				if(Util.isValid(uid))
				{
					userDetailsMap.put("uid", uid);
				}
				else
				{
					LOGGER.log(Level.WARNING,"responseDoc format changed");
				}
				
				if(Util.isValid(tid))
				{
					userDetailsMap.put("tid", tid);
				}
				
				String name = userInfo.optString("name");
				if(Util.isValid(name))
				{
					userDetailsMap.put("name", name);
				}
				
				String firstName = userInfo.optString("given_name");
				if(Util.isValid(firstName))
				{
					userDetailsMap.put("first_name", firstName);
				}
				
				String email = userInfo.has("upn") ? userInfo.getString("upn") : userInfo.optString("email");
				if(Util.isValid(email))
				{
					userDetailsMap.put("email", email);
				}
				
				return userDetailsMap;
				
			}
			catch(Exception e)
			{
				// Any failure, including a null claim object when the stored token could not be
				// decoded, is logged and yields null.
				LOGGER.log(Level.SEVERE,"Errors while fetching data for Azure. Response:",e);
				return null;
			}
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Extracts the payload information present in the JWT String.
	 */
	public static JSONObject getJsonFromJWT(String jwtString) throws ResourceException
	{
		try
		{
			// split takes a regular expression, so the dot is quoted; a bare '.' would match every
			// character.
			String[] pieces = jwtString.split(Pattern.quote("."));
			
			if(pieces.length != 2)
			{
				throw new Exception("Invalid JWT String : Pieces length should be Two - Length : "+pieces.length);
			}
			
			// Only 2nd index required from JWT String
			byte[] decodedJsonPayLoad = CodecUtil.BASE64_DECODE(pieces[1]);
			String jsonPayloadStr = new String(decodedJsonPayLoad,"UTF-8");
			return new JSONObject(jsonPayloadStr);
		}
		catch(Exception e)
		{
			// A wrong piece count, bad base64 or invalid JSON is each logged and turned into a
			// null return, so callers get null rather than an exception.
			LOGGER.log(Level.SEVERE,"Federated Signin Exception while getting data from JWT",e);
			return null;
		}
	}
	
}

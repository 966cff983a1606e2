/*
 * Base class for federated sign-in consumers, where each subclass is matched to an OAuthProvider
 * by its runtime class name and that provider's protocol chooses the OAuth 1 or OAuth 2 path.
 * handleRequest starts the outbound leg by handing off to FSConsumerUtil. handleResponse checks
 * the provider's callback and, for OAuth 2, builds the authorization-code token request before
 * calling the subclass's getResponseFromProvider, which returns raw user-details text. Subclasses
 * also supply getDataMap to turn that text into a map. No state is kept, and each concrete method
 * looks the provider up again from the class name.
 */
package com.zoho.accounts.internal.fs;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.actions.fs.FederatedActions.FederatedActionsImpls;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuth2ProviderConstants;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthProvider;
import com.zoho.accounts.internal.util.AccountsInternalConst.Protocol;
import com.zoho.accounts.internal.util.AppConfiguration;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public abstract class FSConsumerInterface
{
	private static final Logger LOGGER = Logger.getLogger(FSConsumerInterface.class.getName());
	
	/**
	 * Returns null when the runtime class has no registered provider. Subclasses may override
	 * this, and HandleADPData does.
	 */
	public AccountsConstants.IdentityProvider getIdentityProvider()
	{
		OAuthProvider oAuthProvider  = OAuthProvider.getByClassName(this.getClass().getName());
		if(oAuthProvider !=null )
		{
			return oAuthProvider.getIDP();
		}
		return null;
	}
		
	/**
	 * Throws Z103 when the class is not mapped to a provider, and Z117 when the protocol is
	 * neither OAuth 1 nor OAuth 2. Otherwise the returned string comes from FSConsumerUtil's
	 * handler for that protocol.
	 */
	public String handleRequest(HttpServletRequest request,HttpServletResponse response,FederatedActionsImpls impl,JSONObject fsDetails) throws IAMException
	{
		OAuthProvider provider = OAuthProvider.getByClassName(this.getClass().getName());
		if(provider == null)
		{
			throw new IAMException(IAMErrorCode.Z103);
		}
		if(Protocol.OAUTH1 == provider.getProtocol())
		{
			return FSConsumerUtil.handleOAuthRequest(request, provider,impl,fsDetails);
			
		}
		else if(Protocol.OAUTH2 == provider.getProtocol())
		{
			return FSConsumerUtil.handleOAuth2Request(request, provider,impl,fsDetails);
		}
		throw new IAMException(IAMErrorCode.Z117);
	}
	
	/**
	 * Returns null rather than throwing when an OAuth 2 callback passes checkOAuth2Error but
	 * carries no valid code, or when the protocol is neither OAuth 1 nor OAuth 2.
	 */
	public String handleResponse(HttpServletRequest request,HttpServletResponse response,JSONObject fsDetails) throws IAMException
	{
		OAuthProvider oauthProvider = OAuthProvider.getByClassName(this.getClass().getName());
		if(oauthProvider == null)
		{
			throw new IAMException(IAMErrorCode.Z103);
		}
		String userDetails = null;
		if(Protocol.OAUTH1 == oauthProvider.getProtocol())
		{
			// A denied parameter means the user refused access at the provider, so it is rejected
			// before the token and verifier are checked.
			if(Util.isValid(request.getParameter("denied")))
			{
				throw new IAMException(IAMErrorCode.OA103);
			}
			if(!Util.isValid(request.getParameter("oauth_token")) || !Util.isValid(request.getParameter("oauth_verifier")))
			{
				LOGGER.log(Level.SEVERE, "Oauth Token or verifier not received for provider :: {0}", oauthProvider.name());
				throw new IAMException(IAMErrorCode.OA103);
			}
			
			// OAuth 1 passes no token URL or body, so the subclass must work from the request
			// alone.
			userDetails = getResponseFromProvider(null, null, request, response,fsDetails);
			
		}
		else if(Protocol.OAUTH2 == oauthProvider.getProtocol())
		{
			FSConsumerUtil.checkOAuth2Error(request, oauthProvider, fsDetails);
			String code = request.getParameter("code");
			if(Util.isValid(code))
			{
				String oauthResponseUrl = FSConsumerUtil.getOAuth2CallBackUrl(oauthProvider.name(), request);
				// valueOf throws IllegalArgumentException if no OAuth2ProviderConstants constant
				// matches the upper-cased provider name.
				OAuth2ProviderConstants idpProvider = OAuth2ProviderConstants.valueOf(oauthProvider.name().toUpperCase());
				String accessTokenUrl = idpProvider.getAccessTokenUrl();
				// Builds a form body in a fixed order, code, client_id, client_secret,
				// redirect_uri, grant_type, with each value passed through Util.encode.
				// HandleADPData later removes the client_id and client_secret pieces from this
				// body.
				String requestParams = "";
				requestParams += "code="+Util.encode(code);
				requestParams += "&client_id="+Util.encode(idpProvider.getClientID(fsDetails.optString("zservice"),fsDetails.optString("servicename")));
				requestParams += "&client_secret="+Util.encode(idpProvider.getClientSecret(fsDetails.optString("zservice"),fsDetails.optString("servicename")));
				requestParams += "&redirect_uri="+Util.encode(oauthResponseUrl);
				requestParams += "&grant_type=authorization_code";
				userDetails = getResponseFromProvider(accessTokenUrl, requestParams, request, response,fsDetails);
			}
		}
		return userDetails;
	}
	
	public abstract String getResponseFromProvider(String accessTokenUrl,String requestParams,HttpServletRequest request, HttpServletResponse response,JSONObject fsDetails) throws IAMException;
	
	public abstract Map<String, String> getDataMap(String userDetailsJsonResponse);
	
	/**
	 * The config key is the lower-cased provider name plus ".oauth2.clientid", so ADP gives
	 * "adp.oauth2.clientid". A valid zService replaces serviceName. The per-service
	 * AppConfiguration value wins when present; otherwise the global AccountsConfiguration value
	 * is used.
	 */
	public String getClientID(String zService,String serviceName) {
		OAuthProvider oauthProvider = OAuthProvider.getByClassName(this.getClass().getName());
		String	configName = oauthProvider.name().toLowerCase()+".oauth2.clientid";
		if(Util.isValid(zService))
			serviceName = zService ;
		AppConfiguration ac = AppConfiguration.getInstance(serviceName);
		if(ac != null && ac.getValue(configName) != null)
			return ac.getValue(configName);
		else{
		return AccountsConfiguration.getConfigurationValue(configName) ;
	    }
   }
	
	
	/**
	 * Resolves the secret in the same way as getClientID, using the ".oauth2.clientsecret" suffix.
	 */
	public String getClientSecret(String zService,String serviceName) {
		OAuthProvider oauthProvider = OAuthProvider.getByClassName(this.getClass().getName());
		String	configName = oauthProvider.name().toLowerCase()+".oauth2.clientsecret";
		if(Util.isValid(zService))
			serviceName = zService ;
		AppConfiguration ac = AppConfiguration.getInstance(serviceName);
		if(ac != null && ac.getValue(configName) != null)
			return ac.getValue(configName);
		else{
		return AccountsConfiguration.getConfigurationValue(configName) ;
	    }
    }
}

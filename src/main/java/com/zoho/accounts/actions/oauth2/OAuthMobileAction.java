/*
 * Serves the mobile-app side of OAuth sign-in. It issues grant tokens to internal mobile clients,
 * adds missing scopes to existing refresh tokens, issues remote-login tokens and signed JWTs,
 * exchanges legacy auth tokens for OAuth tokens, finishes native federated sign-in and activates
 * inactive refresh or API tokens. validate() builds the shared OAuthParams from the request and
 * records any failure in oauthErrorCode, and the handlers read both fields, so validate must have
 * run on the same instance first. Short-lived temp tokens (customauth, remotelogin, fs_native,
 * actrefToken, mobile_uncomfirmed) carry JSON state between requests, often through the _iamtt
 * cookie or the temp_authtoken thread-local. Secrets sent to a device are encrypted with the
 * device's public key, and client secrets are encrypted first with a fresh server key pair.
 */
package com.zoho.accounts.actions.oauth2;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ISCScope;
import com.adventnet.iam.OAuthTokenManager;
import com.adventnet.iam.Org;
import com.adventnet.iam.Service;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.zoho.BeanProxy;
import com.adventnet.zoho.Download;
import com.adventnet.zoho.Main;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.AuthHeaderManager;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.actions.ZohoActionSupport;
import com.zoho.accounts.actions.fs.MobileScopeEnhancement;
import com.zoho.accounts.actions.unauth.DCLHandshakeAction;
import com.zoho.accounts.actions.unauth.FederatedSigninConsumer;
import com.zoho.accounts.agent.AuthUtil;
import com.zoho.accounts.cache.IAMCacheException;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.handler.GeoDCHandler;
import com.zoho.accounts.internal.GoogleOAuthUtil;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.OAuthParams;
import com.zoho.accounts.internal.OAuthResponse;
import com.zoho.accounts.internal.announcement.Announcement;
import com.zoho.accounts.internal.fs.FSConsumerInterface;
import com.zoho.accounts.internal.fs.FSConsumerUtil;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.oauth2.OAuthKeyUtil;
import com.zoho.accounts.internal.oauth2.OAuthMobileDetails;
import com.zoho.accounts.internal.oauth2.OAuthScope;
import com.zoho.accounts.internal.oauth2.OAuthScopeDetails;
import com.zoho.accounts.internal.signin.SignInParams;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.internal.util.PushUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.accounts.logs.LogsThreadLocal;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.ProtoUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.util.ThreadLocalObjects;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;
import org.yaml.snakeyaml.Yaml;

/**
 * This {@code OAuthMobileAction.java} class handles the OAuth Action for Mobile
 *
 */


public class OAuthMobileAction extends ZohoActionSupport
{
	private static final long serialVersionUID = -7291834766158786848L;
	private static final Logger LOGGER = Logger.getLogger(OAuthMobileAction.class.getName());
	/**
	 * Assigned only in validate(). Several handlers then change it (grant type, code, client id,
	 * grant-token info) before passing it to OAuth2Util, so its contents after a handler differ
	 * from the raw request.
	 */
	private OAuthParams params = null;
	/**
	 * Null means validation passed. handelInternalClientRequest and
	 * handleMobileAppGetRequestInternal turn a non-null value into an error reply.
	 * handelGetExtraScopeInternalClientRequest and handelGetRemoteLoginTokenForMobileApp reset it
	 * to null and revalidate with their own grant type.
	 */
	private OAuthException.OAuthErrorCode oauthErrorCode = null;
	
	/**
	 * Validity in seconds of the one-time mobilesso token made by sendNotification: 2*60 = 120.
	 * handelGetSecredForInternalOldClients compares it as 1000 * 120 = 120000 ms against the
	 * token's age.
	 */
	private  static  final Long PUSH_HASH_VALIDITY = 2*60l;
	/**
	 * Key name under which a refresh token stores its remote-login history, a JSON array of {ip,
	 * time} entries kept by handelGetRemoteLoginTokenForMobileApp.
	 */
	private static final String REMOTE_TOKNE_KEY="remote_login_type";
    
	/**
	 * JSON key for the device model. It is read from signed device tokens and written by
	 * getDeviceInfo, next to DEVICE_NAME.
	 */
	public static final String DEVICE_MODEL = "deviceModel";
        public static final String DEVICE_NAME = "deviceName";
	 /**
	  * Set as both a cookie and a request attribute by handelMobileAppGetRequest when the client
	  * is a MOBILE_APP or SSO_MOBILEAPP type.
	  */
	 public static final String MOBILE_APP_SIGN_IN_COOKIE = "_mobile_app_sign_in";
	 /**
	  * Validity passed when handelNativeAppRequest creates the fs_native temp token that
	  * handelMobileAppGetRequest later accepts as fs_token.
	  */
	 public static final int SCOPE_ENHANCE_TEMP_TICKET_VALIDITY = 300;
	
	/**
	 * Builds params from the request. A failed check does not throw: an OAuthException keeps its
	 * own code and a ResourceException is logged and mapped to general_error, so each handler
	 * decides how to report it.
	 */
	public void validate()
	{
		params = new OAuthParams(request);
		try
		{
			params.validateParams();
		}
		catch(OAuthException e)
		{
			oauthErrorCode = e.getErrorCode();
		}
                catch(ResourceException e)
		{
			LOGGER.log(Level.SEVERE, "Exception while Validating params : ", e);
                        oauthErrorCode = OAuthException.OAuthErrorCode.general_error;
		}
	}
	
	 /**
	  * Two-visit page flow for scope enhancement. The first visit carries scope_token, the
	  * customauth temp token. It stores the token in the _iamtt cookie and redirects to the same
	  * URL without scope_token. For users whose org enforces SAML, it instead saves the scopes and
	  * redirect_uri into the token and redirects to the scope-enhancement page with
	  * forcelogout=true. On the second visit, with only the cookie, it fills ZUID, EMAIL,
	  * PHOTO_URL and queryParams for the consent view and returns success. Every other outcome
	  * returns error with general_error.
	  */
	 public String handelAddExtraScopeInternalClientRequest() throws IOException
     {
		 OAuthException.OAuthErrorCode errocode=OAuthException.OAuthErrorCode.general_error;
		 String authHeaderStr=request.getParameter("scope_token");
   		 String enhancement_token = IAMUtil.getCookie(request, "_iamtt");
   		   	try
   	   	{
   	   		if(Util.isValid(authHeaderStr))
   	   		{
   	   			// The cookie is written before the token is checked, so the redirected request,
   	   			// which no longer carries scope_token, can still find the token through the
   	   			// else-if branch below.
   	   			IAMUtil.addCookie(response, "_iamtt", authHeaderStr,null,-1,true, true,false, -1);
   	   		AccountsProto.Account.User.AuthToken tok= CSPersistenceAPIImpl.validateTempToken(authHeaderStr, AccountsConstants.TokenType.customauth.name());
   	   		if(tok!=null)
   	   		{
		   		// The token details are a JSON object. Only its zuid is needed here to load the
		   		// user.
		   		JSONObject jsonUserTempData = new JSONObject(tok.getAuthTokenDetails().getDetails());
			    long zuid=jsonUserTempData.optLong("zuid");
			    User u=com.adventnet.iam.internal.Util.USERAPI.getUser(zuid);
			    // The normal redirect strips only scope_token. The SAML branch also strips scope,
			    // because the scopes travel inside the temp token instead.
			    List<String> paramsToRemove=new ArrayList<String>();
		        paramsToRemove.add("scope_token");
			    try
			    {
			    	// If the user or the requested scope details are missing, no redirect is sent
			    	// and the method still returns none, leaving the response empty.
			    	if(u!=null && params.getScopesDetail()!=null)
			    	{
			    		Org org=IAMProxy.getInstance().getOrgAPI().getOrg(u.getZOID());
			    		String authDomain = com.adventnet.iam.internal.Util.getSAMLAuthDomainNameForUser(u);
			    		// A SAML org user who is not on the exclusion list must re-authenticate,
			    		// so the request is diverted to the scope-enhancement page rather than
			    		// continuing in this session.
			    		if (org != null && org.isUsingSAMLAuthentication() && !com.adventnet.iam.internal.Util.isSAMLExcludedUser(u, false, authDomain))
			    		{
					    	paramsToRemove.add("scope");
			    			jsonUserTempData.put("scope", Util.toCommaSperated(params.getScopes()));
					   	    jsonUserTempData.put("redirect_uri", request.getParameter("redirect_uri"));
					   		// Saves the scopes, comma separated, and the redirect_uri under the
					   		// keys scope and redirect_uri. These are the keys
					   		// updateTokenScopeForMobile reads from its temp token's details.
					   		CSPersistenceAPIImpl.updateTempTokenDetails(u, authHeaderStr, jsonUserTempData.toString());
					   		String finalUri = AccountsUtil.removeParamsFromQueryString(request, paramsToRemove, "/oauth/v2/mobile/scopeenhancement");
					   		finalUri = finalUri + "&forcelogout=true";
					   		response.sendRedirect(finalUri);
			    			return "none";
			    		}
					    String finalUri = AccountsUtil.removeParamsFromQueryString(request, paramsToRemove);
						   response.sendRedirect(IAMEncoder.encodeHeader(finalUri));
					}
			    }
	   	   		catch(Exception e)
	   	   		{
	   	   			LOGGER.log(Level.SEVERE, "Exception while redirecting ", e);
	   	    	}
   	   			return "none";
   	   		}
   	   		return "none";
   		}
   		else if(Util.isValid(enhancement_token))
   		{
   			// Second visit: the token comes from the _iamtt cookie set on the first visit. It is
   			// re-validated as a customauth token before its zuid is trusted.
   			AccountsProto.Account.User.AuthToken tok= CSPersistenceAPIImpl.validateTempToken(enhancement_token, AccountsConstants.TokenType.customauth.name());
   			JSONObject jsonUserTempData = new JSONObject(tok.getAuthTokenDetails().getDetails());
	   		long zuid=jsonUserTempData.optLong("zuid");
	   		User u=com.adventnet.iam.internal.Util.USERAPI.getUser(zuid);
	   		setValue("ZUID", u.getZUID());
	   		setValue("EMAIL", u.getPrimaryEmail());
			// Without an uploaded photo a generated photo URL is shown. Otherwise the page loads
			// the image from the internal file endpoint for this zuid.
			String photoURL = !com.adventnet.iam.internal.Util.USERAPI.isUserPhotoExist(u.getZUID()) ? IAMUtil.getPhotoURL(u.getZUID(), -1L, 1, 2, true) : "/oauth/v2/int/file?zuid="+zuid;
			setValue("PHOTO_URL", photoURL);
	   		setValue("queryParams",request.getQueryString());
		        return "success";
   		}
   	}
   	   	catch (ResourceException e)
   	{
   		LOGGER.log(Level.SEVERE , "Exception while updating scope : " , e);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE , "Exception while updating scope : " , e);
		}
		// Reached after any exception, or when neither the parameter nor the cookie is valid.
		// errocode is never reassigned, so the error view always shows general_error.
		setValue("OAuthException", new OAuthException(errocode)); 
		setValue("isMobile", true);
	    return "error";
    }

	/**
	 * Issues a grant token to an internal mobile client for the signed-in user and gives it to the
	 * device only in encrypted form. The device sends its public key (key), a timestamp, a push
	 * token and app details. The server creates a fresh key pair and stores, as grant-token info,
	 * its private key, the device name and an MD5 hash of key, timestamp and push token. It then
	 * encrypts the grant token, timestamp, server public key, client IP and the doubly encrypted
	 * client secret with the device key. A verified iOS device receives the grant payload in the
	 * reply; other devices receive it by push.
	 */
	public void handelInternalClientRequest() throws IOException
	{
		User user = IAMUtil.getCurrentUser();
		try
		{
			// A missing user is recorded as invalid_user and reaches the error JSON below. The
			// grant is produced only while oauthErrorCode, possibly already set by validate(), is
			// still null.
			if(user==null)
			{
				oauthErrorCode=OAuthException.OAuthErrorCode.invalid_user;
			}
			if( oauthErrorCode == null)
			{
				// Only client types that report themselves as internal continue. Any other type
				// becomes invalid_client.
				if((AccountsInternalConst.OAuthConstants.OAuthClientType.getClienType(params.getOAuthClientObject().getClientType())).getIsInternal())
				{
					OAuthResponse oAuthResponse =OAuth2Util.generateAuthorizationCode(params,user.getZuid(),user.getZaid());
					String devicePublicKey=request.getParameter("key");
					String timeStamp=request.getParameter("ts");
					String version=request.getParameter("ver");
					String deviceToken=request.getParameter("token");
					String iosDeviceVerifyToken=request.getParameter("device_verify_token");
					String appid=request.getParameter("appid");
					String apnsMode=request.getParameter("mode");
					String is_old_modelStr=request.getParameter("rr_dep");
					String deviceName=request.getParameter("devname");
					String deviceModel=request.getParameter("devmodel");
					// rr_dep selects the old push model. Any value other than a case-insensitive
					// "true", including an absent one, gives false.
					boolean isOldModel=Util.isValid(is_old_modelStr)?"true".equalsIgnoreCase(is_old_modelStr):false;
					KeyPair keyPair =OAuth2Util.getCertificate();
					String privateKey=CodecUtil.BASE64_ENCODE(keyPair.getPrivate().getEncoded());
					String publicKey=CodecUtil.BASE64_ENCODE(keyPair.getPublic().getEncoded());
					String hash="";
						try
						{
							// The hash binds the grant to this device request and is echoed to the
							// device as gd_rh. If hashing throws, the hash stays empty and the
							// flow continues.
							hash= CodecUtil.md5(new String[]{devicePublicKey,timeStamp,deviceToken});
						}
						catch (Exception e)
						{
							LOGGER.log(Level.SEVERE,"Exception while generating temp hash",e);
						}
					String deviceId = "" ;
					// A temp_authtoken placed in the thread-local earlier in this request supplies
					// the device name. Only when it has no usable details is the name built from
					// devmodel and devname.
					AccountsProto.Account.User.AuthToken at = (AccountsProto.Account.User.AuthToken) ThreadLocalObjects.getThreadLocal("temp_authtoken");
					if(at != null)
					{
						deviceId = at.getAuthTokenDetails() != null ? at.getAuthTokenDetails().getDetails() : deviceId;
					}
					if(!Util.isValid(deviceId))
					{
						// getDeviceInfo returns null when both values are empty. In that case
						// mobile_device_name is left out of the grant info.
						deviceId = getDeviceInfo(deviceModel, deviceName);
					}
					try
					{
						JSONObject grntTokenInfo=new JSONObject();
						grntTokenInfo.put("mobile_secret_key",privateKey);
						if (Util.isValid(deviceId))
						{
							grntTokenInfo.put("mobile_device_name",deviceId);
						}
						grntTokenInfo.put("hash",hash);
						// The info is set on params before the second generateAuthorizationCode
						// call, which receives params carrying the private key, device name and
						// hash.
						params.setGrantTokenInfo(grntTokenInfo.toString());
					}
					catch (JSONException e)
					{
						LOGGER.log(Level.WARNING,"Exception while seting hash info",e);
						throw new OAuthException(OAuthException.OAuthErrorCode.general_error);
					}
					oAuthResponse =OAuth2Util.generateAuthorizationCode(params,String.valueOf(user.getZUID()),String.valueOf(user.getZaid()));
					String grntToken = oAuthResponse.getGrantToken();
					// The device key is checked only after the code has been made. Without it
					// nothing can be encrypted for the device, so the request fails as
					// invalid_request.
					if(!Util.isValid(devicePublicKey))
					{
						throw new OAuthException(OAuthException.OAuthErrorCode.invalid_request);
					}
					String encryptedGrantToken = OAuth2Util.encrypt(grntToken,devicePublicKey);
					String encryptedTimeStamp = OAuth2Util.encrypt(timeStamp,devicePublicKey);
					String encryptedPublicKey = OAuth2Util.encrypt(publicKey,devicePublicKey);
					String encryptedIp = OAuth2Util.encrypt(request.getRemoteAddr(),devicePublicKey);
					// The client secret is encrypted first with the new server public key and then
					// with the device key. The matching server private key exists only in the
					// grant-token info stored above.
					String selfEncrypedclientSecret = OAuth2Util.encrypt(params.getOAuthClientObject().getClientSecret(),publicKey);
					String encryptedClientSecret =OAuth2Util.encrypt(selfEncrypedclientSecret,devicePublicKey);
					JSONObject jobj = new JSONObject();
					jobj.put("gd_t", encryptedGrantToken);
					jobj.put("gd_rh", hash);
					jobj.put("gd_cs", encryptedClientSecret);
					jobj.put("is_init", true);
					boolean isIosDeviceVerfied = false;
					JSONObject jobjresp = new JSONObject();
					if(Util.isValid(iosDeviceVerifyToken))
					{
						isIosDeviceVerfied = verifyDevice(appid,apnsMode,iosDeviceVerifyToken);
					}
					// A verified iOS device gets the grant payload inline under push_info. Any
					// other device, including one that sent no verify token, is told is_push and
					// receives the same payload through sendNotification.
					if(isIosDeviceVerfied)
					{
						jobjresp.put("push_info", jobj);
					}
					else
					{
						jobjresp.put("is_push", true);
						sendNotification(params.getClientId(),deviceToken,appid,apnsMode,jobj.toString(),version,isOldModel,user.getZaid(),user.getZuid());
					}
					response.addHeader("X-Referer-count", new Random().nextLong()+"");
					// X-Referer carries the server public key encrypted for the device, while
					// gd_tok in the body carries the same key unencrypted.
					response.addHeader("X-Referer", encryptedPublicKey);
					jobjresp.put("gd_rt", encryptedTimeStamp);
					jobjresp.put("gd_rl",encryptedIp);
					jobjresp.put("state", params.getState());
					jobjresp.put("gd_tok", publicKey);
					response.getWriter().write(jobjresp.toString());
					return;
				}
				else
				{
					oauthErrorCode = OAuthException.OAuthErrorCode.invalid_client;
				}
			}
		}
		catch (ResourceException  e)
		{
			LOGGER.log(Level.SEVERE, "Exception while getting AuthorizationCode", e );
			oauthErrorCode = OAuthException.OAuthErrorCode.general_error; 
			return;
		}
		catch(OAuthException e)
		{
			oauthErrorCode=e.getErrorCode(); 
		}
		catch (JSONException e)
		{
			LOGGER.log(Level.SEVERE, "Exception while getting AuthorizationCode", e );
		}
		// The error reply carries the code's description, not its name, plus the echoed state,
		// e.g. {"error": <description>, "state": <state>}.
		if( oauthErrorCode != null)
		{
			try
			{ 
				JSONObject jobj = new JSONObject();
				jobj.put("error", oauthErrorCode.getDescription());
				jobj.put("state", params.getState());
				response.getWriter().write(jobj.toString());
				return;
			}
			catch (JSONException e)
			{
				LOGGER.log(Level.SEVERE, "Exception while getting AuthorizationCode", e );
			}
		}
		response.getWriter().write("Error Occured");
	}
	/**
	 * Asks the push server to confirm an iOS device token, posting it with appid, apnsMode and an
	 * ISC signature. Only the device token is URL-encoded. The result is true only when the JSON
	 * reply has status "success" and res_code 200. An empty reply, any other values or a parse
	 * failure gives false, and a non-empty failing reply is logged as a warning.
	 */
	private static boolean verifyDevice(String appid, String apnsMode, String iosDeviceVerifyToken)
	{
		String cansURL= AccountsConfiguration.getConfiguration("cans.server.url", "https://push.example");
		String signature=null;
		try
		{
			signature=PushUtil.getISCSignature();
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,e.getMessage(),e);
		}
		String params="device_token="+Util.encode(iosDeviceVerifyToken)+"&appid="+appid+"&apnsmode="+apnsMode+"&iscsignature="+signature;
		String url = cansURL+"/device/verrify/ios";
		String resp = CSUtil.connectAndPost(url, params);
		LOGGER.log(Level.FINE,"Response Received "+resp);
		if(Util.isValid(resp))
		{
			try{
				JSONObject job = new JSONObject(resp);
				if (job.has("status") && ("success").equals(job.getString("status")))
				{
					if(job.has("res_code"))
					{
						int status = job.getInt("res_code");
						if(status == 200)
						{
							return true;
						}
					}
				}
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING,"exception while handling device response", e);
			}
			LOGGER.log(Level.WARNING,"Response Received "+resp);
		}
		return false;
	}
	/**
	 * Pushes the secret grant payload to the device through the push server. In the old model the
	 * payload itself is not pushed. It is stored in a one-time mobilesso auth token valid for 120
	 * seconds, and only that token's identifier is sent as {"gt_tok": ...}.
	 * handelGetSecredForInternalOldClients later trades that identifier for the payload. A client
	 * with no mobile details stops with IAMException OA120.
	 */
	public void sendNotification(String clientId, String deviceToken,String appid,String apnsMode,String secretMsg, String version, boolean isOldModel, String zaid, String zuid) throws ResourceException, JSONException
	{
		if(isOldModel)
		{
			AccountsProto.Account.User.AuthToken.Builder authTokenB=AccountsProto.Account.User.AuthToken.newBuilder()
			.setIpAddress(request.getRemoteAddr())
			.setUserAgent("IAM_PUSH_SERVLET")
			.setTokenType(AccountsConstants.TokenType.mobilesso.name())
			.setValidityPeriod(PUSH_HASH_VALIDITY)
			.setIsOneTimeToken(true);
			authTokenB.setAuthTokenDetails(AccountsProto.Account.User.AuthToken.AuthTokenDetails.newBuilder().setDetails(secretMsg).build());
			String tmpTok=Accounts.getAuthTokenURI(zaid,zuid).POST(authTokenB.build()).getResourceInstance();
			JSONObject job = new JSONObject();
			job.put("gt_tok", tmpTok);
			// From here secretMsg is the wrapper object rather than the grant payload, and the
			// wrapper is what gets pushed.
			secretMsg= job.toString();
		}
		String url = AccountsConfiguration.getConfiguration("cans.server.url", "https://push.example") + "/pushnotification";
		String signature=null;
		try
		{
			signature=PushUtil.getISCSignature();
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		OAuthMobileDetails mobileDetails = OAuthMobileSSOUtil.getAppDetails(clientId);
		if(mobileDetails==null)
		{
			LOGGER.log(Level.SEVERE,"Client Id not configured",clientId);
			throw new IAMException(IAMException.IAMErrorCode.OA120);
		}
		int appType = mobileDetails.getDevice().getAppType();
		// The device type sent to the push server comes from the client's configured app type, not
		// from the request.
		AccountsInternalConst.MobileDevicesType deviceType = AccountsInternalConst.MobileDevicesType.getDeviceType(appType);
		JSONObject params = new JSONObject();
		params.put("badge", 1);
		params.put("version", version);
		params.put("appid", appid);
		params.put("apnsmode", apnsMode);
		params.put("watchTitle", "nil");
		params.put("bgAppRefresh", true);
		params.put("sound", false);
		// secretMsg must be a JSON object string, because it is embedded as a nested object. Both
		// the plain payload and the old-model wrapper meet this.
		params.put("notification", new JSONObject(secretMsg));
		params.put("notificationType", "RAW");
		params.put("device",deviceType.getDeviceOrdinal());
		params.put("devicetoken", deviceToken);
		params.put("zuid",zuid);
		params.put("is_device_login", true);
		// Both form fields are URL-encoded: pushDetails holds the whole JSON object, and
		// iscsignature holds the signature.
		String parameters= "pushDetails="+Util.encode(params.toString())+"&iscsignature="+Util.encode(signature);
		String response = CSUtil.connectAndPost(url,parameters);
		if(!response.equalsIgnoreCase("success"))
		{
			LOGGER.log(Level.SEVERE, "Exception while sending push ",response);
		}
	}
	/**
	 * Second half of the old push model. Given tt_tok, it loads that auth token, matching it only
	 * if it is both mobilesso and one-time. If the token is still within its validity and has
	 * details, it is deleted and its stored payload is written. An absent token, wrong type,
	 * expired token or missing details gives {"error":"invalid_code"}, and a lookup failure gives
	 * general_error.
	 */
	public void handelGetSecredForInternalOldClients() throws IOException
	{
		String tmpToken = request.getParameter("tt_tok");
		OAuthException.OAuthErrorCode errorCode = OAuthException.OAuthErrorCode.invalid_code;
		if(Util.isValid(tmpToken))
		{
			try {
				AccountsProto.Account.User.AuthToken at = (AccountsProto.Account.User.AuthToken) RestProtoUtil.getAuthTokenURI(tmpToken)
						.getQueryString()
						.setCriteria(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE, AccountsConstants.TokenType.mobilesso.name()).and(new Criteria(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN, true)))
						.addSubResource(Accounts.RESOURCE.AUTHTOKENDETAILS.table())
						.build()
						.GET();

				if (at != null)
				{
					// The age check is in milliseconds, while the validity is in seconds and
					// defaults to getTempTokenValidity() when unset. For a 120-second token
					// created at t, a request at t+119000 ms passes and one at t+121000 ms fails.
					boolean isValid = System.currentTimeMillis() - at.getCreatedTime() <= 1000l * (at.hasValidityPeriod() ? at.getValidityPeriod() : com.adventnet.iam.internal.Util.getTempTokenValidity());
					if(isValid)
					{
						if(at.hasAuthTokenDetails()) {
							// The token is deleted before the payload is written, so the payload
							// is handed out at most once.
							Accounts.getAuthTokenURI(at.getParent().getZaid(), at.getParent().getZuid(), at.getToken()).DELETE();
							response.getWriter().write(at.getAuthTokenDetails().getDetails());
							return;
						}
					}
				}
			} catch (ResourceException e) {
				LOGGER.log(Level.SEVERE, "Exception while getting AuthorizationCode", e );
				errorCode = OAuthException.OAuthErrorCode.general_error;
			}
		}
		try
		{
			JSONObject jobj = new JSONObject();
			jobj.put("error", errorCode.name());
			response.getWriter().write(jobj.toString());
			return;
		}
		catch (JSONException e)
		{
			LOGGER.log(Level.SEVERE, "Exception while getting AuthorizationCode", e );
			response.getWriter().write("Error Occured");

		}
	}

	/**
	 * Re-checks the signed-in user's password sent as cPass. On success it sets a temp user token
	 * in the _mobile_app_acc_token cookie and answers with message SUCESS. Otherwise it answers
	 * with the localized invalid-password message, or the general error when token creation throws
	 * an IAMException.
	 */
	public void handelMobileLoggedInSessionRequest() throws Exception {
		String password = request.getParameter("cPass");
		User user = IAMUtil.getCurrentUser();
		JSONObject job = new JSONObject();
		if (password != null && AuthUtil.verifyPassword(user.getZaid(),String.valueOf(user.getZUID()), password)) {
			try {
				String tmpToken = OAuth2Util.generateTempUserToken(request, user.getZaid(),String.valueOf(user.getZUID()),null);
				IAMUtil.addCookie(response, "_mobile_app_acc_token", tmpToken, null,-1,true,true);
				job.put("message", "SUCESS");
			} catch (IAMException e) {
				LOGGER.log(Level.FINE,"CASE : IAMAOuthMobileLogin cookie", e);
				job.put("message", com.adventnet.iam.internal.Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}
		} else {
			job.put("message", com.adventnet.iam.internal.Util.getI18NMsg(request, "IAM.ERROR.INVALID.PASS"));
		}
		response.getOutputStream().write(job.toString().getBytes());
	}
	/**
	 * Prepares a third-party mobile app's grant for remoteUser, or the current user when that is
	 * null, and returns the query fragment for its redirect. It creates a MOBILEACCESS access
	 * grant for the client when the lookup returns null. It stores private key, device name and
	 * hash as grant-token info on params, which the caller passes on to
	 * handelAlreadyApprovedClientRequest. Example result:
	 * gt_hash=<hash>&gt_sec=<secret>&ga_id=<client id>, each value URL-encoded as UTF-8.
	 */
	public static String handelMobileAppRequest(OAuthParams params,HttpServletResponse response,String devicePublicKey,String deviceId,User remoteUser) throws Exception
	{
		User user = remoteUser == null ? IAMUtil.getCurrentUser() : remoteUser;
		KeyPair keyPair =OAuth2Util.getCertificate();
		String privateKey=CodecUtil.BASE64_ENCODE(keyPair.getPrivate().getEncoded());
		String publicKey=CodecUtil.BASE64_ENCODE(keyPair.getPublic().getEncoded());
		// Unlike handelInternalClientRequest, this hash mixes the device key with two random codes
		// and the current time. It depends on no other request value.
		String hash= CodecUtil.md5(new String[]{devicePublicKey,MailUtil.Generator.RandomCode.generate()+"",String.valueOf(System.currentTimeMillis()),MailUtil.Generator.RandomCode.generate()});
		String selfEncrypedclientSecret = OAuth2Util.encrypt(params.getOAuthClientObject().getClientSecret(),publicKey);
		// The secret is encrypted with the server public key and then with the device key, so the
		// device alone cannot read it.
		String encryptedClientSecret =OAuth2Util.encrypt(selfEncrypedclientSecret,devicePublicKey);
		String zaid = user.getZaid();
		String zuid = String.valueOf(user.getZUID());
		AccountsProto.Account.User.OAuthAccessGrant[] grnt = Accounts.getOAuthAccessGrantURI(zaid, zuid, params.getOAuthClientObject().getClientZid()).GETS();
		// A grant record is created only when the lookup returns null. An existing grant is left
		// with its current scopes.
		if(grnt == null)
		{
			 AccountsProto.Account.User.OAuthAccessGrant.Builder oAuthGrntBuild  = AccountsProto.Account.User.OAuthAccessGrant.newBuilder()
		                .setClientZid(params.getOAuthClientObject().getClientZid())
		                .setIpAddress(params.getRemoteAddr())
		                .setUserAgent(params.getUserAgent(240));
		            AccountsProto.Account.User.OAuthAccessGrant.OAuthAccessGrantScopes.Builder scope = AccountsProto.Account.User.OAuthAccessGrant.OAuthAccessGrantScopes.newBuilder()
		                .setScopeId(AccountsInternalConst.OAuthConstants.OAuthInternalScope.MOBILEACCESS.name())
		                .setAllowedOperations(OAuthTokenManager.OAuthScopeOperation.ALL.getValue());
		            oAuthGrntBuild.addOAuthAccessGrantScopes(scope);
		     Accounts.getOAuthAccessGrantURI(zaid, zuid, params.getOAuthClientObject().getClientZid()).POST(oAuthGrntBuild.build());
		}
		// The client id is returned encrypted with the device key as ga_id.
		String encryptedClientID = OAuth2Util.encrypt(params.getClientId(),devicePublicKey);
		try
		{
			JSONObject grntTokenInfo=new JSONObject();
			grntTokenInfo.put("mobile_secret_key",privateKey);
			if (Util.isValid(deviceId))
			{
				grntTokenInfo.put("mobile_device_name",deviceId);
			}
			grntTokenInfo.put("hash",hash);
			params.setGrantTokenInfo(grntTokenInfo.toString());
		}
		catch (JSONException e) {
			LOGGER.log(Level.WARNING,"Exception while seting hash info",e);
			throw new OAuthException(OAuthException.OAuthErrorCode.general_error);
		}
		return "gt_hash="+URLEncoder.encode((hash), AccountsConstants.CharacterEncoding.UTF_8.getValue())+"&gt_sec="+URLEncoder.encode((encryptedClientSecret),AccountsConstants.CharacterEncoding.UTF_8.getValue())+"&ga_id="+URLEncoder.encode(encryptedClientID,AccountsConstants.CharacterEncoding.UTF_8.getValue());
	}

	/**
	 * Serves the user's photo for the scope-enhancement page. The user is identified by the
	 * scopeenhancement temp token in the IAMauth_mobile cookie. With no valid token the method
	 * returns having set only the image/png content type. It supports conditional GET and reads
	 * the photo bytes from the photo cache when caching is enabled, filling the cache on a miss.
	 */
	public void getPhotoForToken() throws IOException, IAMException, IAMCacheException
	{
		response.setContentType("image/png");
		String userid=null;
    	String authHeaderStr = IAMUtil.getCookie(request, "IAMauth_mobile");		
    	if(Util.isValid(authHeaderStr))
   		{
	   		try
		   	{
	   			 AccountsProto.Account.User.AuthToken tok= CSPersistenceAPIImpl.validateTempToken(authHeaderStr, AccountsConstants.TokenType.scopeenhancement.name());
		   		if(tok!=null)
		   		{
		   			 userid = tok.getParent().getZuid();
		   		}
	   		}
		   	catch (Exception e)
		   	{
		   		LOGGER.log(Level.SEVERE , "Exception while Updating scope to user details " , e);
		   	}   		
   		}
    	if(!Util.isValid(userid))
    	{
    		return;
    	}
		PhotoUtil.PhotoRequestInfo info = new PhotoUtil.PhotoRequestInfo(userid, PhotoUtil.Type.USER, PhotoUtil.Size.NORMAL);
		response.setHeader("Content-Disposition", "attachment;filename=\"" + info.getType().name().toLowerCase() + "-" + info.getSize().name().toLowerCase() + ".png\"");
		// Truncated to whole seconds because HTTP date headers carry second precision. For example
		// 1700000123456 becomes 1700000123000, so an If-Modified-Since echo of the sent date
		// compares equal.
		long lastModified = Download.getLastModifiedTime(info)/1000*1000;
		response.setDateHeader("Last-Modified", lastModified);
		response.setHeader("Pragma", null);
		response.setHeader("Expires", null);
		response.setHeader("Cache-Control", "max-age=60, must-revalidate");
		long imsince = request.getDateHeader("If-Modified-Since");
		// getDateHeader returns -1 when the header is absent, which is below any real
		// lastModified, so only a client holding a date at or after the photo's time gets 304.
		if(lastModified != -1L && imsince >= lastModified) 
		{
			response.setStatus(304);
			return;
		}
		BufferedImage image = null;
		try
		{
			byte[] file = null;
			int fileSizeType = info.getSize().fileSizeType;
			// The size here is always NORMAL, never TEMPNORMAL, so the existence check always
			// runs, and a user without a stored photo gets an empty body.
			if(info.getSize() != PhotoUtil.Size.TEMPNORMAL && !com.adventnet.iam.internal.Util.USERAPI.isUserPhotoExist(IAMUtil.getLong(userid))) 
			{
				file = null;
			}
			else if(BeanProxy.isCacheEnabled()) 
			{
				file = MemCacheUtil.getCache(MemCacheConstants.PHOTO).getBytes(MemCacheConstants.getPhotoKey(info.getZid(), fileSizeType));
				// On a cache miss the photo is loaded from storage and added to the cache. A
				// cached null marker means the photo is known to be absent and is treated as no
				// photo.
				if(file == null) 
				{
					file = CSPersistenceAPIImpl.getPhoto(info, null);
					MemCacheInternalUtil.addPhoto(info.getZid(), fileSizeType, file);
				} 
				else if(MemCacheUtil.isNullValue(file)) 
				{
					file = null;
				}
			} 
			else 
			{
				file = CSPersistenceAPIImpl.getPhoto(info, null);
			}
			if(file == null) 
			{
				return;
			}
			response.getOutputStream().write(file);
		}
		finally 
		{
			if(image != null )
			{
				image.flush();
			}
		}
	}
	
	/**
	 * API call from a mobile app holding an access token in the Authorization header. It asks
	 * which requested scopes the app's refresh token still lacks. It revalidates params as an
	 * enhancement_scope_token grant on that refresh token and requires a MOBILE_APP client.
	 * Missing scopes are added silently when the device verify token checks out. Scopes still
	 * missing give status success with a customauth scope_token for
	 * handelAddExtraScopeInternalClientRequest plus the scope list. If none are missing the reply
	 * is failure with a reason.
	 */
	public void handelGetExtraScopeInternalClientRequest() throws IOException
	{
		String authHeaderStr=null;
		OAuthException.OAuthErrorCode errocode=OAuthException.OAuthErrorCode.general_error;
		AuthHeader authHeader = AuthHeaderManager.initFromAuthorizationHeaderForAPI(request);
		JSONObject finjo = new JSONObject();
		// Cleared so an error recorded by validate() does not carry into this revalidation with
		// the new grant type.
		oauthErrorCode = null;
		if(authHeader!=null)
		{
			authHeaderStr = authHeader.getAuthtoken();
		}
 		if(Util.isValid(authHeaderStr))
   		{
 			try
			{
				OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken acc= OAuth2Util.getOAuthAccessToken(params.getClientId(), authHeaderStr);
	 			if(acc!=null)
	 			{
							String refreshToken = acc.getRefreshToken();
							params.setGrantType(AccountsInternalConst.OAuthConstants.OAuthAccessGrantType.enhancement_scope_token);
							params.setCode(refreshToken);
							try
							{
								// Revalidating with the refresh token as code makes validateParams
								// load the requested scopes against that token.
								params.validateParams();
								if(params.getOAuthClientObject().getClientType() != AccountsInternalConst.OAuthConstants.OAuthClientType.MOBILE_APP.getType())
								{
									oauthErrorCode = OAuthException.OAuthErrorCode.invalid_client;
								}
							}
							catch(OAuthException e)
							{
								oauthErrorCode = e.getErrorCode();
							}
							catch(ResourceException e)
							{
								LOGGER.log(Level.SEVERE, "Exception while Validating params : ", e);
								oauthErrorCode = OAuthException.OAuthErrorCode.general_error;
							}
							if(oauthErrorCode !=null)
							{
								try
								{
									finjo.put("status", "failure");
									finjo.put("message", oauthErrorCode.name());
								}
								catch (JSONException e)
								{
									LOGGER.log(Level.SEVERE, "Exception while setting in json : " , e);
								}
								response.getOutputStream().print(finjo.toString());
								return;
							}
							String iosDeviceVerifyToken=request.getParameter("device_verify_token");
							// deviceType defaults to 0 when absent. A non-numeric value throws and
							// ends in the generic {"error": ...} reply below.
							int deviceType=request.getParameter("deviceType")!=null?Integer.parseInt(request.getParameter("deviceType")):0;
							AccountsInternalConst.MobileDevicesType type=AccountsInternalConst.MobileDevicesType.getDeviceType(deviceType);
							boolean isDeviceVerfied=false;
							boolean isScopeUpdated=false;
							OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken ref=params.getOAuthRefreshToken();
							// Uses the refresh token that params already holds when present, and
							// otherwise fetches it by app group, client id and token.
							ref = ref != null?ref:com.adventnet.iam.internal.Util.oAuthInternalAPI.getRefreshToken(acc.getParent().getOauthAppGroupId(),acc.getParent().getClientId(), refreshToken, true);
							List<OAuthScopeDetails> misssedScope = OAuth2Util.getMissedScopesForUser(params,ref.getOAuthRefreshTokenScopesList());
							if(misssedScope !=null && !misssedScope.isEmpty())
							{
								// Only iOS and Android verify tokens can pass verifyDeviceToken.
								// For iOS the request's appid is sent with a fixed prefix and the
								// mode PRD.
								isDeviceVerfied=verifyDeviceToken(iosDeviceVerifyToken,type,params.getClientId(),"com.zoho.allapps."+request.getParameter("appid"),"PRD");
								if(isDeviceVerfied)
								{
									// After the silent addition the refresh token is reloaded and
									// the missing scopes recomputed. Any scopes still missing are
									// logged, and isScopeUpdated makes the empty case report
									// scope_enhanced rather than scope_already_enhanced.
									OAuth2Util.addextraScopesForRefreshToken(acc.getParent().getClientId(),refreshToken, misssedScope,IAMUtil.getLong(ref.getUserZid()),request.getRemoteAddr(),Util.getUserAgent(request, 240),AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.SILENT_SCOPE_ENHANCEMENT);
									ref = com.adventnet.iam.internal.Util.oAuthInternalAPI.getRefreshToken(acc.getParent().getOauthAppGroupId(),acc.getParent().getClientId(), refreshToken, true);
								    	misssedScope = OAuth2Util.getMissedScopesForUser(params,ref.getOAuthRefreshTokenScopesList());
									if(misssedScope !=null)
									{
										JSONArray jar = new JSONArray();
										for(OAuthScopeDetails mis: misssedScope)
										{
											JSONObject jo = new JSONObject();
											jo.put("scope", mis.getScopeName());
											jar.put(jo);
										}
										LOGGER.log(Level.SEVERE, "missed scope even after scope enhancement {0}", jar); 
									}
									isScopeUpdated=true;
								}
							}
							// Stores the refresh token and user ids in the logging thread-local in
							// encrypted form, for log entries of this request.
							LogsThreadLocal.encryptAndSetUserInfo(refreshToken,ref.getUserZid(), CSUtil.getZAIDFromZuid(ref.getUserZid()));
							if(misssedScope !=null && !misssedScope.isEmpty())
							{
							    finjo.put("status", "success");
							    JSONArray jar = new JSONArray();
							    for(OAuthScopeDetails mis: misssedScope)
							    {
								JSONObject jo = new JSONObject();
								jo.put("scope", mis.getScopeName());
								jar.put(jo);
							    }
							    User user = com.adventnet.iam.internal.Util.USERAPI.getUser(IAMUtil.getLong(ref.getUserZid()));
							    JSONObject jsonUserTempData = new JSONObject();
							    jsonUserTempData.put("refresh_token", acc.getRefreshToken());
							    jsonUserTempData.put("client_id", acc.getParent().getClientId());
							    jsonUserTempData.put("zuid",user.getZUID());
							    // The customauth temp token carries refresh_token, client_id and
							    // zuid with validity TEMP_TICKET_VALIDITY (300). The consent pages
							    // use it to add the scopes later.
							    final String token = CSPersistenceAPIImpl.generateTempToken(request, user.getZaid(),String.valueOf(user.getZUID()), jsonUserTempData.toString(), true, TEMP_TICKET_VALIDITY, AccountsConstants.TokenType.customauth.name());
							    finjo.put("scope_token", token);
							    finjo.put("scopes", jar);
							}
							else{
								finjo.put("status", "failure");
								if(isScopeUpdated)
								{
									finjo.put("reason","scope_enhanced");
								}
								else {
									finjo.put("reason","scope_already_enhanced");
								}
							}
	 		}
			
			else{

				// An access token that does not resolve for this client gives reason invalid_code.
				finjo.put("status", "failure");
				finjo.put("reason","invalid_code");
				
			}
			response.getOutputStream().print(finjo.toString());
			return;
			}
			catch (ResourceException e)
	    	{
	    		LOGGER.log(Level.SEVERE , "Exception while updating scope : " , e);
			}
			catch (OAuthException e)
			{
				errocode=e.getErrorCode();
				LOGGER.log(Level.SEVERE , "Exception while updating scope : " , e);
			}
	    	catch (Exception e)
	    	{
	    		LOGGER.log(Level.SEVERE , "Exception while updating scope : " , e);
	    	}
		    // Any exception in the token branch ends here. Only an OAuthException changes the code
		    // from general_error.
		    response.getOutputStream().print((new JSONObject().put("error", errocode)).toString());
		    return;
      	}
		// No access token in the Authorization header gives a bare {"status":"failure"}.
		try {
			finjo.put("status", "failure");
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE , "Exception while updating scope : " , e);
		}
		response.getOutputStream().print(finjo.toString());
		return;
	}

	/**
	 * Dispatches device verification by type. IOS goes to the push server through verifyDevice,
	 * and ANDROID goes to OAuthMobileSSOUtil.verifyToken with the client id. An empty token, any
	 * other type, or an Android check that throws returns false, the throwing case falling through
	 * to default.
	 */
	public static boolean verifyDeviceToken(String deviceVerifyToken, AccountsInternalConst.MobileDevicesType type, String clientId,String appid,String apnsMode)
	{
		if(Util.isValid(deviceVerifyToken))
		{
			switch(type)
			{
			case IOS:
				return verifyDevice(appid,apnsMode,deviceVerifyToken);
			case ANDROID:
				try
				{
					return OAuthMobileSSOUtil.verifyToken(deviceVerifyToken, clientId);
				}
				catch(Exception e)
				{
					LOGGER.log(Level.INFO, "Exception while checking token ",e);
				}
			default:
				break;
			}
		}
		return false;
	}
	/**
	 * Exchanges a legacy auth token (an ISC ticket) for OAuth tokens for a MOBILE_APP client. The
	 * device proves itself with a signed enc_token, or with an instcook and token pair, and the
	 * decoded JSON must name the same clientID. The app_name selects the scope lists from the YAML
	 * mapping, and the auth token must carry every listed AuthToken scope. A refresh token is then
	 * made with the OAuthToken scopes, those scopes are recorded as approved, an access token is
	 * issued, and the auth token is deleted. Failures reply status failure with an error label.
	 */
	public void generateOAuthForAuthToken() throws IOException
	{
		String encryptedToken = request.getParameter("enc_token");
		String clientID = request.getParameter("client_id");
		try
		{	
		JSONObject job = new JSONObject();
		String error=null;
		try
		{
			OAuthResourceProto.OAuthAppGroup.OAuthClient cli = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(clientID), clientID, false);
			JSONObject token=null;
			// enc_token takes precedence. instcook is consulted only when enc_token is absent, and
			// its token parameter is read only after the instcook signature verifies.
			if(encryptedToken !=null)
			{
				token = OAuthMobileSSOUtil.getTokenForIOS(encryptedToken,clientID,Boolean.parseBoolean(request.getParameter("is_android")));
			}
			else if(request.getParameter("instcook") != null && request.getParameter("token") != null)
			{
				 String encoded = request.getParameter("instcook");
				 if(OAuthMobileSSOUtil.verifyToken(encoded,cli.getClientId()))
				 {
					 token = OAuthMobileSSOUtil.getTokenForAndroid(request.getParameter("token")); 
				 }
			}
			if(token != null && cli!=null && cli.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.MOBILE_APP.getType())
			{
				// The clientID match ignores case. A token without clientID fails as
				// invalid_client_Id.
				if(token.has("clientID") && clientID.equalsIgnoreCase(token.optString("clientID")))
				{
					 String deviceName =  token.getString(DEVICE_NAME);
					 String deviceModel =  token.getString(DEVICE_MODEL);
					 String authtoken = token.getString("authtoken");
					 String app_name = token.getString("app_name");
					 Map<String,List<String>> mapping=getAuthScopeMappig(app_name);
					 if(mapping !=null)
					 {
							// isVerified false means only tickets whose internal flag is 0 can
							// pass.
							String zuid = validateScopesandGetZuidForAuthToken(authtoken,mapping.get("AuthToken"),false);
							if(zuid !=null)
							{
								List<String> oAuthscopes= mapping.get("OAuthToken");
								KeyPair keyPair =OAuth2Util.getCertificate();
								String privateKey=CodecUtil.BASE64_ENCODE(keyPair.getPrivate().getEncoded());
								String publicKey=CodecUtil.BASE64_ENCODE(keyPair.getPublic().getEncoded());
								String selfEncrypedclientSecret = OAuth2Util.encrypt(cli.getClientSecret(),publicKey);
								// The secret is encrypted twice as in handelMobileAppRequest, the
								// outer layer using the device key from ss_id.
								String encryptedClientSecret =OAuth2Util.encrypt(selfEncrypedclientSecret,request.getParameter("ss_id"));
								List<OAuthScopeDetails> scopeDetails = OAuthScope.getScopesDetail(oAuthscopes.toArray(new String[oAuthscopes.size()]), false);
								String deviceInfo = getDeviceInfo(deviceModel, deviceName);
								// params is reused as a refresh_token grant request: the new
								// refresh token becomes the code, with the client's own secret and
								// the mapped scopes, for generateAccessTokenFromRefershToken
								// below.
								params.setClientId(clientID);
								String refreshToken = OAuth2Util.generateRefreshToken(zuid, scopeDetails, params, privateKey, deviceInfo);
								OAuth2Util.addApprovedScopeToUser(com.adventnet.iam.internal.Util.USERAPI.getUser(Long.parseLong(zuid)), cli.getClientZid(),OAuthScope.getasScopeDetails(scopeDetails), request.getRemoteAddr(),request.getHeader("User-Agent"));
								params.setCode(refreshToken);
								params.setGrantType(AccountsInternalConst.OAuthConstants.OAuthAccessGrantType.refresh_token);
								params.setClientSecret(cli.getClientSecret());
								params.setScopes(oAuthscopes.toArray(new String[oAuthscopes.size()]));
								OAuthResponse accesstoken = OAuth2Util.generateAccessTokenFromRefershToken(params);
								accesstoken.isExpiresInMilliSeconds(true);
								// The auth token is deleted only after both OAuth tokens exist, so
								// an earlier failure leaves it usable.
								com.adventnet.iam.internal.Util.AUTHAPI.deleteISCTicket(authtoken);
								job = (JSONObject)accesstoken.getResponseMessage();
								job.put("status", "success");
								job.put("gt_sec", encryptedClientSecret);
								job.put("rt_token", refreshToken);
								job.put("location", DCLUtil.getLocation());
								response.getOutputStream().print(job.toString());
								DCLUtil.setDCLMetaHeader(response);
								return;
							}
							LOGGER.log(Level.INFO, "Invalid authtoken sent "+mapping.get("AuthToken"));
							error="invalid_authtoken";
					 }
					 else
					 {
						 LOGGER.log(Level.INFO, "Invalid app name sent "+app_name);
						 error="invalid_appName";
					 }
				}
				else
				{
					error="invalid_client_Id";	
				}
			}
			else
			{
				error="invalid_client_type";
			}
		}
		catch (ResourceException e)
		{
			LOGGER.log(Level.SEVERE, "Exception while exchangingtoken type ",e);
			error="error_general1";
			if(e instanceof IAMException)
			{
				error="error_general2";
			}
		} 
		catch (OAuthException e)
		{
			LOGGER.log(Level.SEVERE, "Exception while exchangingtoken type ",e);
			error=e.getMessage();
		}
		job.put("error", error);
		job.put("status", "failure");
		response.getOutputStream().print(job.toString());
		}
		catch (JSONException e)
		{
			LOGGER.log(Level.SEVERE, "Exception while exchangingtoken type ",e);
		} 
	}
	/**
	 * Lazily loaded YAML mapping. Each app name maps to a map with "AuthToken" and "OAuthToken"
	 * lists of scope names.
	 */
	private static Map<String,Map<String,List<String>>> authToOAuthMapping=null;
	/**
	 * 300, used as the validity of the customauth and remotelogin temp tokens created in this
	 * class.
	 */
	public static final int TEMP_TICKET_VALIDITY = 5 * 60;
	/**
	 * The unsynchronized null check avoids locking once the map is loaded. initauthToOAuthMapping
	 * re-checks under its lock, and a failed load leaves the field null, so the next call tries
	 * again.
	 */
	public static  Map<String,List<String>> getAuthScopeMappig(String appName)
	{
		if(authToOAuthMapping ==null)
		{
			initauthToOAuthMapping();
		}
		return authToOAuthMapping.get(appName);
	}
	@SuppressWarnings("unchecked")
	public static synchronized void initauthToOAuthMapping()
	{
		if(authToOAuthMapping ==null)
		{
			String filePath = Main.getConfPath() + "/Accounts/authtooauthmapping.yml";
	        FileInputStream fis = null;
	        try
	        {
	            fis = new FileInputStream(filePath);
	            Map<String,Map<String,List<String>>> configMap = (Map<String,Map<String,List<String>>>) new Yaml().load(fis);
	            authToOAuthMapping = configMap;
	        }
	        catch (Exception ex)
	        {
	        	LOGGER.log(Level.WARNING, null, ex);
	        }
	        finally
	        {
	        	if(fis != null)
	        	{
					try {
						fis.close();
					} catch (IOException ex) {
						 LOGGER.log(Level.WARNING, null, ex);
					}
	        	}
	        }
		}
	}
	
	@SuppressWarnings("unchecked")
	public static String validateScopesandGetZuidForAuthToken(String authtoken, List<String> authScopes,boolean isVerified) throws IAMException
	{
		// The ticket is fetched by token alone, with the fixed placeholder values passed for the
		// account and user path parts, and its scope sub-resource included.
		AgentResource.ISCTicketURI iscTktUri = (AgentResource.ISCTicketURI) AgentResource.getISCTicketURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", authtoken).addSubResource(AgentResource.RESOURCE.ISCTICKETSCOPE.table());
		AgentResourceProto.ZAID.ZUID.ISCTicket iscObj = (AgentResourceProto.ZAID.ZUID.ISCTicket) RestProtoUtil.GET(iscTktUri);
		StringBuilder iscTicketScopes =new  StringBuilder();
		if(iscObj != null)
		{
			// A ticket whose internal flag is 0 is accepted even when the caller passed false. A
			// ticket with a nonzero flag passes only when the caller passed true.
			if(!isVerified && iscObj.getInternal() == 0 )
			{
				isVerified = true;
			}
			if(isVerified)
			{
				List<String> names = new ArrayList<String>(); 
				List<AgentResourceProto.ZAID.ZUID.ISCTicket.ISCTicketScope> scopes  = (List<AgentResourceProto.ZAID.ZUID.ISCTicket.ISCTicketScope>) iscObj.getISCTicketScopeList();
				for (AgentResourceProto.ZAID.ZUID.ISCTicket.ISCTicketScope s :scopes) 
				{
					int scopeID=s.getScopeId();
					ISCScope iscScope=CSPersistenceAPIImpl.getISCScope(scopeID);
					Service service = com.adventnet.iam.internal.Util.SERVICEAPI.getService(iscScope.serviceID);
					// Scopes whose service is unknown are skipped, so they neither match nor
					// appear in the logged list.
					if( service != null)
					{
						String scopeName =service.getServiceName()+"."+iscScope.scope;
						iscTicketScopes.append(scopeName+",");
						if(authScopes.contains(scopeName.toLowerCase()))
						{
							names.add(scopeName);
						}	
					}
				}
				// Counts are compared, not sets, so the check relies on neither list holding
				// duplicates.
				if(authScopes.size() == names.size())
				{
					return iscObj.getZuid();
				}
			}
		}
		LOGGER.log(Level.WARNING, "Scopes of authtoken mismatch"+iscTicketScopes);
		return null;
	}
	/**
	 * Entry point for a mobile app's authorize request. For MOBILE_APP and SSO_MOBILEAPP clients
	 * it marks the sign-in with the _mobile_app_sign_in cookie and request attribute. Without a
	 * signed-in user it either finishes a native federated sign-in from a valid fs_token, or
	 * redirects to the sign-in page. With a signed-in user it continues in
	 * handleMobileAppGetRequestInternal.
	 */
	public String handelMobileAppGetRequest()
			throws Exception {
		if( params.getOAuthClientObject() != null && (params.getOAuthClientObject().getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.MOBILE_APP.getType() || params.getOAuthClientObject().getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.SSO_MOBILEAPP.getType())) {
			IAMUtil.addCookie(response, "_mobile_app_sign_in", "true", -1, true);
			request.setAttribute(MOBILE_APP_SIGN_IN_COOKIE, "true");
		}
		 User user = IAMUtil.getCurrentUser();
		if (user==null)  {

			String token = request.getParameter("fs_token");
			// fs_token is checked as an fs_native temp token, the kind created by
			// handelNativeAppRequest. handelMobileAppNativeGetRequest deletes it after use.
			AccountsProto.Account.User.AuthToken tok = CSPersistenceAPIImpl.validateTempToken(token, AccountsConstants.TokenType.fs_native.dbValue());
			if (tok != null) {
				handelMobileAppNativeGetRequest(tok);
				return "none";
			}
			return redirectToMobileLogin();
		}

		return handleMobileAppGetRequestInternal(params.getOAuthClientObject(), user);

	}
	
	/**
	 * Same as handelMobileAppGetRequest for a signed-in user, without the cookie marking or the
	 * sign-in fallback.
	 */
	public String handelClientPortalMobileAppGetRequest() throws Exception
	{
		return handleMobileAppGetRequestInternal(params.getOAuthClientObject(), IAMUtil.getCurrentUser());
	}
	/**
	 * Decides the outcome for a signed-in user in a fixed order. The checks are a validation
	 * error, client access, app verification, the SSO_MOBILEAPP redirect, rejection of internal
	 * clients, the required ss_id, and device tokens with the MDM check. The method then ends on
	 * either the consent page or the already-approved flow. Exceptions become the error view with
	 * isMobile set: an OAuthException shows its own code, a ResourceException shows invalid_client
	 * and anything else general_error.
	 */
	private String handleMobileAppGetRequestInternal(OAuthResourceProto.OAuthAppGroup.OAuthClient client,User user)
	{
		try {
			if( oauthErrorCode != null)
			{
				setValue("OAuthException", new OAuthException(oauthErrorCode)); 
				setValue("isMobile", true);
				return "error";
			}
			else if(!OAuth2Util.isClientAccesable(client, user))
			{
				setValue("OAuthException", new OAuthException(OAuthException.OAuthErrorCode.access_denied_admin)); 
				setValue("isMobile", true);
				return "error";
			}
			else
			{
				boolean isMobileApp=false;
				String mdmToken = "";
				String deviceId = null;
				// app_verify carries a signed statement from the app. Its deviceToken and deviceId
				// are kept, and it marks the request as coming from the app. With a parent client
				// id the check uses that id instead of this client. optString gives "" for absent
				// keys, so deviceId becomes "" rather than null.
				if(request.getParameter("app_verify")!=null)
				{
					JSONObject appDetails =null;
                    if(params.getParentClientId()!=null)
                    {
                    	appDetails =OAuthMobileSSOUtil.verifyMobileAppRequest(request.getParameter("app_verify"),params.getParentClientId(),params.isClientPortal());
                    }
                    else
                    {
                    	appDetails =OAuthMobileSSOUtil.verifyMobileAppRequest(request.getParameter("app_verify"),client,params.isClientPortal(),Boolean.parseBoolean(request.getParameter("is_android")));
                    }
                    mdmToken = appDetails.optString("deviceToken");
                    deviceId = appDetails.optString("deviceId");
					isMobileApp=true;
				}
				if(client !=null && client.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.SSO_MOBILEAPP.getType())
				{
					String token = request.getParameter("mdmToken");
					// For SSO apps under MDM, the mdmToken parameter is decoded with
					// getTokenForIOS and its mdmToken must map to an ACTIVE device. With neither
					// token present status stays -1 and the request fails as unauthorized_device.
					if(OAuth2Util.isMDMCheckNeeded(user))
					{
						int status = -1;
						if (Util.isValid(mdmToken) || Util.isValid(token)) {
							JSONObject obj = OAuthMobileSSOUtil.getTokenForIOS(token,params.getClientId(),false);
							mdmToken = obj!=null ? obj.optString("mdmToken") : null;
							status = OAuth2Util.getUserDeviceStatus(user.getZaid(), mdmToken);
						}
						if(status != AccountsConstants.DeviceTokenStatus.ACTIVE.getStatus()) {
							 throw new OAuthException(OAuthException.OAuthErrorCode.unauthorized_device);
						}
					}
					// The SSO app receives a temp user token whose details hold deviceId and, for
					// ticket sign-ins, the IDP mode and new-user flag. The browser session is
					// logged out before the redirect view is returned.
					JSONObject jsonUserTempData = new JSONObject();
					jsonUserTempData.put("deviceId", deviceId);
					if (IAMUtil.getCurrentUser() instanceof Ticket) {
						Ticket ticket = (Ticket) IAMUtil.getCurrentUser();
						if (ticket.getPrimarySignInMode() != null) {
							jsonUserTempData.put("IDP", ticket.getPrimarySignInMode().getPrimaryMode());
						}
						jsonUserTempData.put("isSignup", ticket.isNewUser());
					}
					String redirectURL = getSSOAppRedirectURL(request, user, params.getRedirectUri(), jsonUserTempData.toString());
					OAuthUserAction.forceLogoutUser(request, response, true);
					request.setAttribute("redirectURL", redirectURL);
	                return "redirect";
				}
				  else if((AccountsInternalConst.OAuthConstants.OAuthClientType.getClienType(client.getClientType())).getIsInternal())
	                {
	                    setValue("OAuthException", new OAuthException(OAuthException.OAuthErrorCode.invalid_client));
	                    setValue("isMobile", true);
	                    return "error";
	                }
				else if(request.getParameter("ss_id")==null)
				{
					setValue("OAuthException", new OAuthException(OAuthException.OAuthErrorCode.invalid_request)); 
					setValue("isMobile", true);
					return "error";
				}
				else 
				{
					String deviceModel = "";
					String deviceName = "";
				    // rook_cook carries a signed device token, and an unreadable one is
				    // invalid_client. instcook is tried only when rook_cook is absent and
				    // google.apis.disabled is not "true". A failed instcook check just leaves
				    // isMobileApp false, so the consent page is shown.
				    if(request.getParameter("rook_cook") !=null && request.getParameter("ss_id")!=null)
				    {
				    	String signedToken = request.getParameter("rook_cook");
				    	JSONObject token = OAuthMobileSSOUtil.getTokenForIOS(signedToken,params.getClientId(),Boolean.parseBoolean(request.getParameter("is_android")));
				    	if(token ==null)
				    	{
				    		throw new OAuthException(OAuthException.OAuthErrorCode.invalid_client);
				    	}
				    	isMobileApp=true;
				    	deviceModel =  token.getString(DEVICE_MODEL);
				    	if(token.has(DEVICE_NAME))
				    	{
				    		deviceName = token.getString(DEVICE_NAME);
				    	}
				    	mdmToken = token.optString("deviceToken");
				    }
				    else if(!"true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("google.apis.disabled", "false"))){
						if(request.getParameter("instcook") != null && request.getParameter("ss_id") != null)
					    {
							 String signedToken = request.getParameter("instcook");
							 if(OAuthMobileSSOUtil.verifyToken(signedToken,params.getClientId()))
							 {
								 JSONObject token = OAuthMobileSSOUtil.getTokenForAndroid(request.getParameter("token"));
								 if(token !=null)
								 {
								 	deviceModel =  token.getString(DEVICE_MODEL);
								 	if(token.has(DEVICE_NAME))
								 	{
								 		deviceName = token.getString(DEVICE_NAME);
								 	}
									 mdmToken = token.optString("deviceToken");
								 }
							 	isMobileApp=true;
							 }
					    }
				    }
				    if(deviceName!= "" && deviceModel != "")
				    {
				    	deviceId = getDeviceInfo(deviceModel, deviceName);
				    }
				    // When MDM checks apply, the device token gathered from app_verify, rook_cook
				    // or instcook must be ACTIVE. An empty token is passed as it is to the status
				    // lookup.
				    if(OAuth2Util.isMDMCheckNeeded(user))
				    {
				    	int status = OAuth2Util.getUserDeviceStatus(user.getZaid(), mdmToken);
				    	if(status != AccountsConstants.DeviceTokenStatus.ACTIVE.getStatus()) {
				    		throw new OAuthException(OAuthException.OAuthErrorCode.unauthorized_device);
				    	}
				    }
					// Requests not proven to come from the app get the consent page values. Proven
					// ones skip consent through handelAlreadyApprovedClientRequest, with the
					// encrypted hash parameters added only for MOBILE_APP clients and null
					// otherwise.
					if(!isMobileApp)
					{
						setValue("ScopeandOrgInfo", OAuth2Util.scopesasJSON(params.getScopesDetail(), request));
				    	setValue("scopeDetailsParam", OAuthUserAction.getAsScopeDetailAsParam(params.getScopesDetail()));
				    	setValue("reqOriginUrl",request.getRequestURL().toString());
				    	setValue("clientName",client.getClientName());
				    	setValue("redirectUrl",params.getRedirectUri());
				    	setValue("queryParams",request.getQueryString());
				    	setValue("isInternal", true);
				    	return "success";
					}
					else
					{
						String hashParams = null;
						if(client.getClientType()== AccountsInternalConst.OAuthConstants.OAuthClientType.MOBILE_APP.getType())
						{
							hashParams =handelMobileAppRequest(params,response,request.getParameter("ss_id"),deviceId,user);
						}
					    return OAuthUserAction.handelAlreadyApprovedClientRequest(params, true, user, hashParams, params.getRedirectUri(),request,response);
					}
				}
			} 
		}catch (OAuthException e)
		{
			setValue("OAuthException", e); 
			setValue("isMobile", true);
			return "error";
			
		} catch (ResourceException e)
		{
			LOGGER.log(Level.SEVERE,"Exception while getting client",e);
			setValue("OAuthException", new OAuthException(OAuthException.OAuthErrorCode.invalid_client)); 
			setValue("isMobile", true);
			return "error";
		}
		catch (Exception e)
	    {
	        LOGGER.log(Level.SEVERE,"Exception while getting client",e);
	        setValue("OAuthException", new OAuthException(OAuthException.OAuthErrorCode.general_error)); 
	        setValue("isMobile", true);
	        return "error";
	    }
	}


	/**
	 * Builds redirectURL?access_token=<temp user
	 * token>&location=<location>&accounts-server=<encoded accounts URL>. The deviceId argument is
	 * stored as the temp token's details, and callers here pass a JSON string or null. A '?' is
	 * always appended, so redirectURL is expected to have no query string.
	 */
	private static String getSSOAppRedirectURL(HttpServletRequest request, User user, String redirectURL, String deviceId) throws IAMException
	{
		String redURL = "access_token=" + OAuth2Util.generateTempUserToken(request, user.getZaid(), String.valueOf(user.getZUID()), deviceId);
		redURL += "&location=" + DCLUtil.getLocation();
		redURL += "&accounts-server=" + Util.encode(com.adventnet.iam.internal.Util.getIAMURL());
		redirectURL = redirectURL + "?" + redURL;
		return redirectURL;
	}

	/**
	 * Sends a user who is not signed in to the sign-in page for the app's service, remembering the
	 * client id in a _mobile_app_clientid cookie with max age 300. signOps naming the GOOGLE
	 * provider, or the value 2, hands off to GoogleOAuthUtil instead. A login_id or login_domain
	 * whose org uses SAML redirects to the SAML request for that org. Otherwise the login hint,
	 * read-only flag, hide_signup, an MDM token digest, the original parameters and IAM_CID are
	 * appended.
	 */
	public String redirectToMobileLogin() throws IOException {
			if(params.getClientId() != null) {
				IAMUtil.addCookie(response, "_mobile_app_clientid", params.getClientId(), null, 300, true, true, false, -1);
			}
			String servicename="";
			if(OAuthMobileSSOUtil.getAppDetails(params.getClientId()) != null) {
				servicename = OAuthMobileSSOUtil.getAppDetails(params.getClientId()).getAppService();
			}
			// Falls back to AaaServer when no app service is configured or the named service does
			// not exist.
			if (!Util.isValid(servicename) || com.adventnet.iam.internal.Util.SERVICEAPI.getService(servicename) == null) {
				servicename = "AaaServer";
			}
			String loginURL = request.getContextPath() + "/signin?servicename=" + servicename;
			if(request.getParameter("signOps") != null && (AccountsConstants.IdentityProvider.GOOGLE.dbValue() == IAMUtil.getInt(request.getParameter("signOps")) || IAMUtil.getInt(request.getParameter("signOps")) ==  2)) {
				String redirect_uri = com.adventnet.iam.internal.Util.getIAMURL()+"/goauthresponse";
				DCLHandshakeAction.cleanupState(request);
				// The default response URL is replaced by the .dc variant only when the
				// interstitial page is enabled and the request comes from a remote deployment.
				if(GeoDCHandler.isGoogleIntersititialPageEnabled() && DCLUtil.getRemoteDeployment(request) != null) {
					redirect_uri = com.adventnet.iam.internal.Util.getIAMURL()+"/accounts/goauthresponse.dc";
				}
				GoogleOAuthUtil.handleRequest(request, response, redirect_uri, null, "AaaServer", OAuthUserAction.getServiceURLParam(request, true));
				return "none";
			}
			boolean saml_emabled = false;
			long zoid = -1;
			try {
				String domainName = request.getParameter("login_domain");
				User user = null;
				if(request.getParameter("login_id") != null) {
					user = com.adventnet.iam.internal.Util.USERAPI.getUser(request.getParameter("login_id"));
					Org samlorg = null;
					if (user != null) {
						samlorg = com.adventnet.iam.internal.Util.ORGAPI.getOrg(user.getZOID());
					}
					// For a login_id user, SAML applies only when the org uses SAML and the user
					// is not on its exclusion list.
					String authDomain = com.adventnet.iam.internal.Util.getSAMLAuthDomainNameForUser(user);
					if (samlorg != null && samlorg.isUsingSAMLAuthentication() && !com.adventnet.iam.internal.Util.isSAMLExcludedUser(user, false, authDomain)) {
			    		saml_emabled = true;
			    		zoid = samlorg.getZOID();
			    	}
				}
				if (user == null && domainName != null && !saml_emabled) {
					Org samlorg = com.adventnet.iam.internal.Util.ORGAPI.getOrg(domainName);
					// login_domain is tried first as an org domain, then as an org id when getLong
					// gives something other than -1. It is consulted only when no user was found
					// and SAML is not already selected.
					if (samlorg == null && IAMUtil.getLong(domainName) != -1) {
			    		samlorg = com.adventnet.iam.internal.Util.ORGAPI.getOrg(IAMUtil.getLong(domainName));	
					}
					if (samlorg != null && samlorg.isUsingSAMLAuthentication()) {
			    		saml_emabled = true;
			    		zoid = samlorg.getZOID();
			    	}
				}
			} catch (Exception e) {
				LOGGER.log (Level.WARNING,null,e);
			}
			// The SAML redirect replaces the whole login URL. The parameters appended below still
			// follow it, starting with &.
			if (saml_emabled && zoid != -1) {
    			loginURL = "/samlauthrequest?ZOID="+zoid+"&servicename=AaaServer";
			} else if(request.getParameter("login_id") != null)
			{
				loginURL += "&LOGIN_ID="+URLEncoder.encode(request.getParameter("login_id"), "UTF-8");
				if( request.getParameter("u_readonly") != null && "true".equalsIgnoreCase(request.getParameter("u_readonly") ) ) {
					loginURL += "&email_readonly=true";
				}
			}
			// hide_signup=true is added only when the request did not set hide_signup itself.
			if(request.getParameter("hide_signup") == null) {
				loginURL += "&hide_signup=true";
			}
			String mdmToken;
			if((mdmToken=request.getHeader("X-MDM-Token"))!=null) {
				try {
					// The X-MDM-Token header is forwarded only as a digest. A failure to make it
					// is logged and the token is left out.
					loginURL +="&token="+IAMEncoder.encodeURL(OAuth2Util.getMDMTokenDigest(mdmToken));
				} catch (Exception e) {
					LOGGER.log (Level.WARNING, "Exception while creating encrypted mdmToken", e);
				}
			}
			loginURL += "&" + OAuthUserAction.getParams(request, true) + "&IAM_CID=" + params.getClientId();
			response.sendRedirect(loginURL);
			return "none";
	}

	/**
	 * Consent submit for scope enhancement, using the customauth token kept in _iamtt. With
	 * fs_request=true and a provider, the scopes and redirect_uri go into the token data and
	 * federated re-authentication is handed to MobileScopeEnhancement. Otherwise cPass must be the
	 * token owner's password and the token's stored zuid must match its owner. Then the scopes are
	 * added and the JSON redirect is written. Other failures write GENARAL_ERROR.
	 */
	public void approveAddExtraScopeInternalClientRequest() throws IOException
	{
		try
		{
			String authHeaderStr=IAMUtil.getCookie(request, "_iamtt");
    		if(!Util.isValid(authHeaderStr))
	   		{
	   			LOGGER.log(Level.SEVERE , "User details missing : ");
	   			JSONObject jobj = new JSONObject();
		    	jobj.put("status", "failure");
		    	jobj.put("message", com.adventnet.iam.internal.Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
		    	response.getWriter().write(jobj.toString());
		    	return;
	   		}
    		try
			{
	   			AccountsProto.Account.User.AuthToken tok= CSPersistenceAPIImpl.validateTempToken(authHeaderStr, AccountsConstants.TokenType.customauth.name());
		   		if(tok!=null)
		   		{
		   			if( request.getParameter("fs_request") != null && "true".equalsIgnoreCase(request.getParameter("fs_request"))) {
		   				String provider = request.getParameter("provider");
			   			if(provider==null) {
			   				JSONObject jobj = new JSONObject();
					    	jobj.put("message", com.adventnet.iam.internal.Util.getI18NMsg(request, "IAM.ERROR.INVALID.PASS"));
					    	response.getWriter().write(jobj.toString());
					    	return;
			   			}
			   			JSONObject jsonUserTempData = new JSONObject(tok.getAuthTokenDetails().getDetails());
			   			jsonUserTempData.put("scopes", Util.toCommaSperated(params.getScopes()));
			   			jsonUserTempData.put("redirect_uri", request.getParameter("redirect_uri"));
			   			request.setAttribute("fs.mobile.token", tok);
			   			MobileScopeEnhancement.handleRequest(jsonUserTempData,request,response,provider);
			   			return;
		   			}
		   			String passwd =request.getParameter("cPass");
		   			User u=com.adventnet.iam.internal.Util.USERAPI.getUser(IAMUtil.getLong(tok.getParent().getZuid()));
		   			// The password is checked against the user the token was issued to, not
		   			// against a session user.
		   			if(u==null || !ProtoUtil.verifyPassword(u.getZaid(), u.getZUID(), passwd))
		   			{
		   				JSONObject jobj = new JSONObject();
				    	jobj.put("message", com.adventnet.iam.internal.Util.getI18NMsg(request, "IAM.ERROR.INVALID.PASS"));
				    	response.getWriter().write(jobj.toString());
				    	return;
		   			}
		   			JSONObject jsonUserTempData = new JSONObject(tok.getAuthTokenDetails().getDetails());
					long zuid=jsonUserTempData.optLong("zuid");
					// Guards against a token whose stored data names a different user than the
					// account it was issued under. A mismatch falls through to GENARAL_ERROR.
					if(tok.getParent().getZuid().equals(String.valueOf(zuid)))
					{
						OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL[] clientRedirectUrls = new OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL[params.getOAuthClientObject().getOAuthRedirectURLCount()];
                        params.getOAuthClientObject().getOAuthRedirectURLList().toArray(clientRedirectUrls);
                        addScopesToRefreshTokenAndRedirect(jsonUserTempData,params.getScopes(),request,request.getParameter("redirect_uri"),clientRedirectUrls,response,true);
						return;
					}
		   		}
		   	}
			catch (ResourceException e)
		   	{
		   		LOGGER.log(Level.SEVERE , "Exception while updating scope : " , e);
			}
	    	catch (Exception e)
	    	{
	    		LOGGER.log(Level.SEVERE , "Exception while updating scope : " , e);
	    	}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE , "Exception while updating scope : " , e);
		}
		response.getWriter().write("GENARAL_ERROR");
		return;
	}
  	 
	/**
	 * Issues a short-lived remotelogin temp token that another app trades for a JWT through
	 * handelGetRemoteUserForToken. The caller's access token must resolve to a refresh token. The
	 * client must be MOBILE_APP or SSO_MOBILEAPP and have a remote authentication key. An
	 * SSO_MOBILEAPP caller may name a MOBILE_APP remote_app_name, whose key is checked and whose
	 * id goes in the token. Each call appends an {ip, time} entry to the refresh token's
	 * remote-login history.
	 */
	public void handelGetRemoteLoginTokenForMobileApp() throws IOException
	{
		String authHeaderStr=null;
		OAuthException.OAuthErrorCode errocode=OAuthException.OAuthErrorCode.general_error;
		AuthHeader authHeader = AuthHeaderManager.initFromAuthorizationHeaderForAPI(request);
		JSONObject finjo = new JSONObject();
		oauthErrorCode = null;
		if(authHeader!=null)
		{
			authHeaderStr = authHeader.getAuthtoken();
		}
 		if(Util.isValid(authHeaderStr))
   		{
 			try
			{
	 			OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken acc= OAuth2Util.getOAuthAccessToken(params.getClientId(), authHeaderStr);
	 			if(acc!=null)
	 			{
	 				
							String refreshToken = acc.getRefreshToken();
							params.setGrantType(AccountsInternalConst.OAuthConstants.OAuthAccessGrantType.enhancement_scope_token);
							params.setCode(refreshToken);
							// clientID starts as the caller's id and becomes remote_app_name only
							// in the SSO branch. It is stored as client_id, which
							// handelGetRemoteUserForToken compares with the client in its URL.
							String clientID = params.getClientId();
							try
							{
								params.validateParams();
								if(params.getOAuthClientObject().getClientType() != AccountsInternalConst.OAuthConstants.OAuthClientType.MOBILE_APP.getType() && params.getOAuthClientObject().getClientType()!=AccountsInternalConst.OAuthConstants.OAuthClientType.SSO_MOBILEAPP.getType())
								{
									oauthErrorCode = OAuthException.OAuthErrorCode.invalid_client;
								}
								else
								{
									 String propr = null ;
									if(params.getOAuthClientObject().getClientType()==AccountsInternalConst.OAuthConstants.OAuthClientType.SSO_MOBILEAPP.getType() && request.getParameter("remote_app_name") != null)
									{
										 clientID = request.getParameter("remote_app_name");
										 OAuthResourceProto.OAuthAppGroup.OAuthClient newClient = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(clientID), clientID, false);
										 if(newClient!=null && newClient.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.MOBILE_APP.getType() )
										 {
											 propr = OAuth2Util.getClientPropertyValue(newClient,AccountsInternalConst.OAuthClientPropertiesConstants.REMOTE_AUTHENTICATION_KEY.getOAuthClientProperty());
										 }
									}
									else
									{
										propr = OAuth2Util.getClientPropertyValue(params.getOAuthClientObject(),AccountsInternalConst.OAuthClientPropertiesConstants.REMOTE_AUTHENTICATION_KEY.getOAuthClientProperty());
									}
									// A client without a remote authentication key cannot have
									// JWTs signed for it, so it is refused as invalid_client. A
									// remote_app_name that is not a MOBILE_APP client also ends
									// here.
									if(propr == null)
									{
										oauthErrorCode = OAuthException.OAuthErrorCode.invalid_client;
									}
								}
							}
							catch(OAuthException e)
							{
								oauthErrorCode = e.getErrorCode();
							}
							catch(ResourceException e)
							{
								LOGGER.log(Level.SEVERE, "Exception while Validating params : ", e);
								oauthErrorCode = OAuthException.OAuthErrorCode.general_error;
							}
							if(oauthErrorCode !=null)
							{
								try
								{
									finjo.put("status", "failure");
									finjo.put("message", oauthErrorCode.name());
								}
								catch (JSONException e)
								{
									LOGGER.log(Level.SEVERE, "Exception while setting in json : " , e);
								}
								response.getOutputStream().print(finjo.toString());
								return;
							}
							OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken ref =com.adventnet.iam.internal.Util.oAuthInternalAPI.getRefreshToken(acc.getParent().getOauthAppGroupId(),acc.getParent().getClientId(), refreshToken, true);
							List<OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenKey> listOfKeys = ref.getOAuthRefreshTokenKeyList();
							OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenKey key = null;
							for(OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenKey k: listOfKeys)
							{
								// Key names match ignoring case, and the first matching key is
								// used.
								if(k.getKeyName().equalsIgnoreCase(REMOTE_TOKNE_KEY))
								{
									key=k;
									break;
								}
							}
							JSONArray jar = new JSONArray();
							if(key != null)
							{
								String val = key.getKeyValue();
								jar = new JSONArray(val);
								// The history allows up to six entries. A stored list of 5 passes
								// the check and grows to 6, so the next call sees 6 > 5. A
								// MOBILE_APP caller is then refused with max_limit_reached, while
								// an SSO_MOBILEAPP caller starts a fresh list.
								if(jar.length() > 5)
								{
									if(params.getOAuthClientObject().getClientType()==AccountsInternalConst.OAuthConstants.OAuthClientType.SSO_MOBILEAPP.getType())
									{
										jar = new JSONArray();
									}
									else{
									finjo.put("status", "failure");
									finjo.put("message", "max_limit_reached");
									response.getOutputStream().print(finjo.toString());
									return;
									}
								}
							}
							finjo.put("status", "success");
							
							    User user = com.adventnet.iam.internal.Util.USERAPI.getUser(IAMUtil.getLong(ref.getUserZid()));
							    JSONObject jsonUserTempData = new JSONObject();
							    jsonUserTempData.put("refresh_token", acc.getRefreshToken());
							    jsonUserTempData.put("client_id", clientID);
							    jsonUserTempData.put("org_client_id", acc.getParent().getClientId());
							    jsonUserTempData.put("zuid",user.getZUID());
							    JSONObject job = new JSONObject();
							    job.put("ip", request.getRemoteAddr());
							    job.put("time", System.currentTimeMillis());
							    jar.put(job);
							    // POSTONPUT writes the updated history under the remote_login_type
							    // key before the token is created.
							    OAuthResource.getOAuthRefreshTokenKeyURI(acc.getParent().getOauthAppGroupId(),acc.getParent().getClientId(),refreshToken,REMOTE_TOKNE_KEY).POSTONPUT(OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenKey.newBuilder().setKeyName(REMOTE_TOKNE_KEY).setKeyValue(jar.toString()).build());
							    // The temp token holds refresh_token, client_id, org_client_id and
							    // zuid, with validity TEMP_TICKET_VALIDITY (300).
							    final String token = CSPersistenceAPIImpl.generateTempToken(request, user.getZaid(),String.valueOf(user.getZUID()), jsonUserTempData.toString(), true, TEMP_TICKET_VALIDITY, AccountsConstants.TokenType.remotelogin.name());
							    finjo.put("login_token", token);

					}
					else
					{
						finjo.put("status", "failure");
						
					}
					response.getOutputStream().print(finjo.toString());
					return;
			}
			catch (ResourceException e)
	    	{
	    		LOGGER.log(Level.SEVERE , "Exception while geting remote user token: " , e);
			}
	    	catch (Exception e)
	    	{
	    		LOGGER.log(Level.SEVERE , "Exception while remote user token: " , e);
	    	}
		    // Exceptions here write only the bare text general_error, not JSON.
		    response.getOutputStream().print(errocode.name());
		    return;
      	}
		try {
			finjo.put("status", "failure");
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE , "Exception while remote user token: " , e);
		}
		response.getOutputStream().print(finjo.toString());
		return;
	}
	/**
	 * Trades a remotelogin user_token for a JWT for the client named in the URL path. The token's
	 * client_id must equal that client id, and its user must exist and be confirmed. The JWT is
	 * signed with the client's remote authentication key and carries the user's primary email.
	 * Errors reply {"error": ...} with internal_errror or client_missmatch.
	 */
	public void handelGetRemoteUserForToken() throws IOException
	{
		String user_token =request.getParameter("user_token");
		String uri = request.getRequestURI();
		String splited[] = uri.split("/");
		String requestedClientID=null;
		// The client id is the sixth path segment. For example "/p1/p2/p3/p4/CID/p6" splits into
		// seven parts with an empty first part, so index 5 is CID; any other segment count leaves
		// it null and the check fails.
		if(splited.length == 7)
		{
			requestedClientID = splited[5];
		}
		String errorCode= "internal_errror";
		if(Util.isValid(user_token))
		{
			try
			{
	   			 AccountsProto.Account.User.AuthToken tok= CSPersistenceAPIImpl.validateTempToken(user_token, AccountsConstants.TokenType.remotelogin.name());
		   		if(tok!=null)
		   		{
		   			JSONObject jsonUserTempData = new JSONObject(tok.getAuthTokenDetails().getDetails());
					     long zuid=jsonUserTempData.optLong("zuid");
					     User u=com.adventnet.iam.internal.Util.USERAPI.getUser(zuid);
					     // A missing or unconfirmed user gets no code of its own; the reply stays
					     // internal_errror.
					     if(u == null || !u.isConfirmed())
					     {
					    	 //no action
					     }
					     else
					     {
					     String clientId=jsonUserTempData.getString("client_id");
					     if(requestedClientID !=null && requestedClientID.equals(clientId))
					     {
					    	 OAuthResourceProto.OAuthAppGroup.OAuthClient oauthclient = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(clientId), clientId, false);
					    	 String propr =OAuth2Util.getClientPropertyValue(oauthclient, AccountsInternalConst.OAuthClientPropertiesConstants.REMOTE_AUTHENTICATION_KEY.getOAuthClientProperty()); 
					    	 String jwt = getJWTString(propr,u.getPrimaryEmail());
					    	 response.getOutputStream().print(jwt);
					    	 return;
					     }
					     else
					     {
					    	 errorCode ="client_missmatch";
					     }
					     }
		   		}
			}
			catch (ResourceException e)
		   	{
		   		LOGGER.log(Level.SEVERE , "Exception while geting remote user : " , e);
			}
	    	catch (Exception e)
	    	{
	    		LOGGER.log(Level.SEVERE , "Exception while geting remote user: " , e);
	    	}
		}
		JSONObject errJson = new JSONObject();
		try {
			errJson.put("error",errorCode);
		} catch (JSONException e)
		{
			LOGGER.log(Level.SEVERE , "Exception while geting remote user: " , e);
		}
		response.getOutputStream().print(errJson.toString());
	}

    /**
     * Same as the three-argument form with no widget ticket.
     */
    public static String getJWTString(String key, String email) throws JSONException, NoSuchAlgorithmException, InvalidKeyException {
    	return getJWTString(key,email,null);
    }
    /**
     * Builds an HS256 JWT: base64 header {"alg":"HS256","typ":"JWT"}, a base64 body with email,
     * email_verified, a validity window and an optional widget_ticket, and an HMAC-SHA256
     * signature over "header.body". The key string's bytes in the platform default charset are the
     * HMAC key.
     */
    public static String getJWTString(String key, String email,String widgetTicket) throws JSONException, NoSuchAlgorithmException, InvalidKeyException {
		long JWT_EXPIRY_TIME = 4*60*1000;
        JSONObject headerjob = new JSONObject();
        headerjob.put("alg", "HS256");
        headerjob.put("typ", "JWT");
        String ench=CodecUtil.BASE64_ENCODE(headerjob.toString().getBytes(),false);

        JSONObject body = new JSONObject();
        body.put("email", email);
        body.put("email_verified", true);
        // The window extends 4 minutes (240000 ms) on each side of now, in milliseconds. For now =
        // 1000000, not_before is 760000 and not_after is 1240000.
        body.put("not_before", System.currentTimeMillis()-JWT_EXPIRY_TIME);
        body.put("not_after", System.currentTimeMillis()+JWT_EXPIRY_TIME);
        if(widgetTicket!=null)
        {
        	body.put("widget_ticket",widgetTicket);
        }
        String encb=CodecUtil.BASE64_ENCODE(body.toString().getBytes(),false);
        String signPayLoad = ench+"."+encb;
        SecretKey macKey = new SecretKeySpec(key.getBytes(), "HmacSHA256");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(macKey);
        byte[] digest = mac.doFinal(signPayLoad.getBytes());
        // The signature uses URL-safe base64 without padding, as the JWT format requires.
        String sig = Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        return ench+"."+encb+"."+sig; 
    } 
    /**
     * Refines a token-endpoint error for mobile app clients. Non-mobile clients get errocode back
     * unchanged. A refresh_token grant whose refresh token no longer exists gets
     * invalid_mobile_code. Any other case is logged and returned unchanged. A ResourceException
     * keeps errocode, while an OAuthException raised during the checks replaces it with its own
     * code.
     */
    public static OAuthException.OAuthErrorCode getOAuthMobileErrorCode(OAuthParams params, OAuthException.OAuthErrorCode errocode)
    {
        try
        {
            if(!OAuth2Util.isMobileApp(params.getOAuthClientObject()))
            {
                return errocode;
            }
            if(params.getGrantType()==AccountsInternalConst.OAuthConstants.OAuthAccessGrantType.refresh_token)
            {
					String refreshToken = params.getCode();
	                OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken ref = com.adventnet.iam.internal.Util.oAuthInternalAPI.getRefreshToken(OAuth2Util.getOAuthGroupForClientID(params.getClientId()),params.getClientId(), refreshToken, false);
	                if(ref == null)
	                {
	                	LOGGER.log(Level.WARNING,"Mobile error: No refresh tokens found");
	                    return OAuthException.OAuthErrorCode.invalid_mobile_code;
	                }
            }
            if(errocode == OAuthException.OAuthErrorCode.invalid_client_secret)
            {
                LOGGER.log(Level.WARNING,"Mobile error: {0}",errocode.getDescription());
            }
            else
            {
            	LOGGER.log(Level.WARNING,"Mobile error {0}",errocode.getDescription());
            }
            return errocode;
        } 
        catch(ResourceException e)
        {
        	LOGGER.log(Level.WARNING,"Exception while checking OAuth Error",e);
            return errocode;
        }
        catch(OAuthException e)
        {
            return e.getErrorCode();
        }
    }
    /**
     * Returns a JSON string holding deviceModel and deviceName, each included only when valid,
     * with every non-ASCII character replaced by "-". For example ("Café Pro", "Ana's") gives
     * {"deviceModel":"Caf- Pro","deviceName":"Ana's"}. It returns null when neither is valid.
     */
    public static String getDeviceInfo(String deviceModel, String deviceName)
	{
	   	JSONObject deviceDetail  = new JSONObject();
	   	if(Util.isValid(deviceModel)) 
	   	{
	   		try {
	   			deviceDetail.put(DEVICE_MODEL,deviceModel.replaceAll("[^\\x00-\\x7F]", "-"));
	   		} catch (JSONException e) {
	   			LOGGER.log(Level.WARNING,"exception while adding device info",e);
	   		}
	   	}
	   	if(Util.isValid(deviceName)) {
	   		try {
	   			deviceDetail.put(DEVICE_NAME,deviceName.replaceAll("[^\\x00-\\x7F]","-"));
	   		} catch (JSONException e) {
	   			LOGGER.log(Level.WARNING,"exception while adding device info",e);
	   		}
	   	}
	   	return deviceDetail.length() == 0 ? null : deviceDetail.toString();
	}
    /**
     * After sign-in, if SignInParams names an SSO_MOBILEAPP client through IAM_CID, returns that
     * client's first registered redirect URL with a temp user token attached through
     * getSSOAppRedirectURL. It returns null for a missing id, any other client type, a client
     * without redirect URLs, or an IAMException.
     */
    public static String handleForcedOneAuthCase(HttpServletRequest request, User user, SignInParams sp)
    {
    	 if(sp != null && Util.isValid(sp.getIAM_CID()))
    	 {
    		 try
    		 {
		    	 OAuthResourceProto.OAuthAppGroup.OAuthClient client  = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(sp.getIAM_CID()), sp.getIAM_CID(), false);
		    	 String redirectURL = null;
		    	 if(client != null && client.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.SSO_MOBILEAPP.getType())
		    	 {
		    		 if(client.getOAuthRedirectURLCount()>0)
		    		 {
		    			 for (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL redURl : client.getOAuthRedirectURLList()) {
		    				redirectURL = redURl.getRedirectUrl();
		    				 break;
		    			 }
		    		 }
		    		 if(redirectURL == null)
		    		 {
		    			 LOGGER.log(Level.WARNING, "OAuth excep: No Redirect URL found : {0}", sp.getIAM_CID());
		    			 return null;
		    		 }
		    		 return getSSOAppRedirectURL(request, user, redirectURL, null);
		    	 }
		    	 else
		    	 {
		    		 LOGGER.log(Level.WARNING, "OAuth excep: Not an sso mobile App", sp.getIAM_CID());
		    		 return null;
		    	 }
    		 }
	    	 catch(IAMException e)
	    	 {
		    	  LOGGER.log(Level.WARNING, "OAuth excep: Exception while getting SSO redirect url", e);
		     }
    	 }
    	 else
    	 {
    		 LOGGER.log(Level.INFO, "OAuth excep: invalid app id",sp);
    	 }
    	 return null;
    }
    /**
     * True only when app_id names an existing SSO_MOBILEAPP client. An invalid id or a lookup
     * IAMException gives false.
     */
    public static boolean isLoginFromSSOApp(String app_id)
    {
    	 
    	 if(Util.isValid(app_id))
    	 {
    		 try
    		 {
		    	 OAuthResourceProto.OAuthAppGroup.OAuthClient client  = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(app_id), app_id, false);
		    	 return client != null && client.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.SSO_MOBILEAPP.getType();
    		 }
	    	 catch(IAMException e)
	    	 {
		    	  LOGGER.log(Level.WARNING, "exception while adding device info", e);
		     }
    	 
    	 }
		return false;
    }
    /**
     * First step of native federated sign-in. It verifies id_data with the provider through
     * MobileNativeAction and stores the provider name and returned user info in an fs_native temp
     * token. It replies {"status":"success","tok":...}, and handelMobileAppGetRequest later
     * accepts that token as fs_token.
     */
    public void handelNativeAppRequest() throws ResourceException, ServletException, Exception
    {
    	String provider = request.getParameter("provider");
    	AccountsConstants.IdentityProvider provid = MobileNativeAction.Provider.getProvider(provider);
    	String  usinfo = MobileNativeAction.getResponseFromProvider(provid, request.getParameter("id_data"), request.getParameter("c_id"),request.getParameter("custom_info"));
    	JSONObject job = new JSONObject();
    	try {
    		try {
    		job.put("fs_app", provider);
    		job.put("uinfo_app", usinfo);
    		String token = CSPersistenceAPIImpl.generateTempToken(request, null, job.toString(), true,  SCOPE_ENHANCE_TEMP_TICKET_VALIDITY, AccountsConstants.TokenType.fs_native.dbValue());
    		 JSONObject respJob = new JSONObject();
	    	 respJob.put("status", "success");
	    	 respJob.put("tok", token);
	    	 response.getWriter().write(respJob.toString());
    		}
    		catch (IAMException e) {
    			JSONObject respJob = new JSONObject();
	    	 respJob.put("status", "faliure");
    	    LOGGER.log(Level.WARNING, null, e);
			}
    	}
    	catch (JSONException e) {
    		LOGGER.log(Level.WARNING, null, e);
		}
    	
    }
	/**
	 * Finishes native sign-in from the fs_native token's provider and user data. The token is
	 * deleted only after the sign-in handling returns, so an exception there leaves it in place.
	 */
	public void handelMobileAppNativeGetRequest(AccountsProto.Account.User.AuthToken tok) throws Exception {
		if(tok != null)
		{
			JSONObject data = new JSONObject(tok.getAuthTokenDetails().getDetails());
			String userdata = data.optString("uinfo_app");
			String provider = data.optString("fs_app");
			handleToAssociateLogin(provider,userdata,OAuthUserAction.getServiceURLParam(request,true));
			CSPersistenceAPIImpl.deleteTempToken(tok.getToken());		
		}	
	} 
	/**
	 * Builds the federated sign-in details and hands them to
	 * FederatedSigninConsumer.FSProcessDecider. The provider name must match an IdentityProvider
	 * constant in upper case and an OAuthProvider constant in lower case, or valueOf throws
	 * IllegalArgumentException. blockSignup and nup add their flags only when they read as true.
	 */
	private void handleToAssociateLogin(String provider,String data, String serviceURL) throws JSONException, ServletException, IOException, IAMException, ParserConfigurationException, SAXException
	{
		JSONObject fsDetails = new JSONObject();
		String blockSignup =request.getParameter("blockSignup");
		String isNewUserParamNeeded =request.getParameter("nup");
		if(Util.isValid(blockSignup) && Boolean.parseBoolean(blockSignup))
		{
			fsDetails.put("blockSignup", true);
		}
		fsDetails.put("servicename", "AaaServer");
		fsDetails.put("serviceurl", serviceURL);
		fsDetails.put("provider", provider);
		if(Util.getBoolean(isNewUserParamNeeded, false)) {
			fsDetails.put("isNewUserParamNeeded", true);
		}
		fsDetails.put("zoho.idp", AccountsConstants.IdentityProvider.valueOf(provider.toUpperCase()).getDomain());
		fsDetails.put("fsresponse", data);
		AccountsInternalConst.OAuthProvider oauthProvider = AccountsInternalConst.OAuthProvider.valueOf(provider.toLowerCase());
		FSConsumerInterface oAuthConsumerImpl=FSConsumerUtil.getFSConsumerImpl(oauthProvider);
		FederatedSigninConsumer.FSProcessDecider(request,response,oAuthConsumerImpl.getDataMap(data),oAuthConsumerImpl,fsDetails,null,false,true);
	}
	/**
	 * Two-pass flow for an unconfirmed user's mobile_uncomfirmed token. The first pass marks
	 * IS_INITED in the token and shows the block-unconfirmed announcement, redirecting when one
	 * comes back. Otherwise the same pass goes straight on, because the mark is already in the
	 * in-memory JSON. The pass that goes on deletes the token. It then redirects with
	 * status=success&user_confirmed=true if the user is now confirmed and redirect_uri is
	 * registered for APP_CID, and otherwise writes UN12 or G1.
	 */
	public void handelUnConfirmedUser() throws Exception
	{
		String tok = request.getParameter("unc_token");
		AccountsProto.Account.User.AuthToken atok = CSPersistenceAPIImpl.validateTempToken(tok, AccountsConstants.TokenType.mobile_uncomfirmed.name());
		if(atok!=null)
		{
			String det = atok.getAuthTokenDetails().getDetails();
			JSONObject job = new JSONObject(det);
			long zuid=job.getLong("ZUID");
			User uu=com.adventnet.iam.internal.Util.USERAPI.getUser(zuid);
			String serviceurl= OAuthUserAction.getServiceURLParam(request);
			if(!job.has("IS_INITED")) {
				job.put("IS_INITED", true);
				CSPersistenceAPIImpl.updateTempTokenDetails(uu, tok, job.toString());
				AppResourceProto.App.AppAnnouncement appAnnouncement= Announcement.getPreAnnouncementByName("block-unconfirmed");
				String retUrl = Announcement.showPreAnnouncement(request, response, uu, serviceurl, "AaaServer",null,true ,appAnnouncement, true);
				if(retUrl!=null) {
					response.sendRedirect(retUrl);
					return;
				}
			}
			if(job.has("IS_INITED"))
			{
				CSPersistenceAPIImpl.deleteTempToken(tok);
			 if(!uu.isConfirmed())
			 {
				 response.getWriter().write("Errorcode: UN12");
				 return;
			 }
			 String redURL = request.getParameter("redirect_uri");
			 String clientID = job.getString("APP_CID");
			 // redirect_uri must be registered for the client, and it is looked up by its computed
			 // permalink. An unregistered value falls through to G1.
			 OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL red=OAuthResource.getOAuthRedirectURLURI(OAuth2Util.getOAuthGroupForClientID(clientID), clientID, AccountsUtil.computeAutoPermaLink(redURL)).GET();
			 if(red!=null)
			 {
				 response.sendRedirect(redURL+"?status=success&user_confirmed=true"); //No I18N
				 return;
			 }
			}
			 response.getWriter().write("Errorcode: G1");
		}
	}
	/**
	 * Completes scope enhancement after re-authentication, using the temp token in the
	 * temp_authtoken thread-local. The token is deleted first, so it is single use even if the
	 * rest fails. Its owner must match the signed-in user, if any, or the result is error. Its
	 * stored zuid must match too, and then its scope and redirect_uri drive
	 * addScopesToRefreshTokenAndRedirect. Any other outcome redirects to params' redirect URI with
	 * error=general_error.
	 */
	public String updateTokenScopeForMobile() throws Exception {
		AccountsProto.Account.User.AuthToken tok = (AccountsProto.Account.User.AuthToken) ThreadLocalObjects.getThreadLocal("temp_authtoken");
		if(tok!=null)
		{
			CSPersistenceAPIImpl.deleteTempToken(tok.getToken());
		}
		if(tok!=null)
		{
			User user = IAMUtil.getCurrentUser();
			if(user!=null) {
				if(!tok.getParent().getZuid().equalsIgnoreCase(String.valueOf(user.getZUID())))
				{
					return "error";
				}
			}
			try
			{
				JSONObject jsonUserTempData = new JSONObject(tok.getAuthTokenDetails().getDetails());
				long zuid=jsonUserTempData.optLong("zuid");
				if(tok.getParent().getZuid().equals(String.valueOf(zuid)))
				{
					OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL[] clientRedirectUrls = new OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL[params.getOAuthClientObject().getOAuthRedirectURLCount()];
		   			params.getOAuthClientObject().getOAuthRedirectURLList().toArray(clientRedirectUrls);
		   			// scope is comma separated, so "a,b" becomes [a, b]. Without the key, null is
		   			// passed as the scope array.
		   			String[] scope = jsonUserTempData.has("scope")?jsonUserTempData.getString("scope").split(","):null;
			    	addScopesToRefreshTokenAndRedirect(jsonUserTempData,scope,request,jsonUserTempData.getString("redirect_uri"),clientRedirectUrls,response,false);
					return "none";
				}
			}
			catch (ResourceException e)
		   	{
		   		LOGGER.log(Level.SEVERE , "Exception while updating scope : " , e);
			}
	    	catch (Exception e)
	    	{
	    		LOGGER.log(Level.SEVERE , "Exception while updating scope : " , e);
	    	}
		}
		LOGGER.log(Level.WARNING , "received authtoken in cookie ");
		OAuthResponse oAuthResponse =new OAuthResponse();
		oAuthResponse.setExtraParams("error=general_error");
		String redirectURL = oAuthResponse.getGrantRedirectURL(params.getRedirectUri(),false);
		response.sendRedirect(redirectURL);
		return "none";
	}
	/**
	 * Adds the given scopes to the refresh token named in userData, clears the _iampt cookie, logs
	 * out the browser session, then sends the user to a registered redirect URL with
	 * status=success&scope_enhanced=true. Ajax callers get this as JSON, others as a redirect.
	 * userData must hold refresh_token and client_id, or getString throws before any change.
	 */
	public static void addScopesToRefreshTokenAndRedirect(JSONObject userData, String[] scopeArray, HttpServletRequest request, String redirectUrlSent, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL[] clientredirectUrls, HttpServletResponse response, boolean isajax) throws Exception {
		String refreshtoken = userData.getString("refresh_token");
		String clientID = userData.getString("client_id");
		long zuid=userData.optLong("zuid");
		List<OAuthScopeDetails> scopes = OAuthScope.getScopesDetail(scopeArray, false);
		OAuth2Util.addextraScopesForRefreshToken(clientID,refreshtoken, scopes, zuid ,request.getRemoteAddr(), Util.getUserAgent(request, 240));
		IAMUtil.removeCookie(response , "_iampt" );
		String redirectURL = null;
		// With redirectUrlSent null the first registered URL is used. Otherwise it must equal a
		// registered URL ignoring case, and the sent spelling is kept. For registered [U1, U2] and
		// sent "u2", the result is "u2?status=success&scope_enhanced=true". With no match nothing
		// is written.
		for(OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL redURl :clientredirectUrls)
		{
			if(redirectUrlSent == null)
			{
				 redirectURL = redURl.getRedirectUrl();
				 break;
			}
			if(redURl.getRedirectUrl().equalsIgnoreCase(redirectUrlSent))
			{
				redirectURL = redirectUrlSent;
				 break;
			}
		}

		// The logout happens even when no redirect URL matched.
		OAuthUserAction.forceLogoutUser(request, response, true);
		if(redirectURL!=null)
		{
			redirectURL=redirectURL+"?status=success&scope_enhanced=true";
			if(isajax)
			{
				JSONObject jobj = new JSONObject();
				jobj.put("status", "success");
				jobj.put("redirect_uri", redirectURL);
				response.setContentType("application/json");
				response.getWriter().write(jobj.toString());
			}
			else
			{
				response.sendRedirect(redirectURL);
			}
		}
	}
	/**
	 * Shows the activation page for an inactive token. It validates inc_token as an actrefToken,
	 * stores it in _iamtt for the follow-up submit, and exposes the owner's ZUID, contact email
	 * and full name. An invalid token or an IAMException gives error.
	 */
	public String handleGetInActiveTokenRequest() throws IOException {
		String inc_token = request.getParameter("inc_token");
		try {
			AccountsProto.Account.User.AuthToken auth = CSPersistenceAPIImpl.validateTempToken(inc_token,  AccountsConstants.TokenType.actrefToken.name());
			if(auth == null)
			{
				return "error";
			}
			IAMUtil.addCookie(response,"_iamtt" , inc_token, null,  com.adventnet.iam.internal.Util.getTempTokenValidity(), true, true,true, -1);
			User u = com.adventnet.iam.internal.Util.USERAPI.getUser(IAMUtil.getLong(auth.getParent().getZuid()));
			setValue("ZUID", u.getZUID());
			setValue("EMAIL", u.getContactEmail());
			setValue("FULL_NAME", u.getFullName());
			return "success";
		} catch (IAMException e) {
			LOGGER.log(Level.WARNING,null,e);
		}
		return "error";
	}
	/**
	 * Activates a mobile refresh token once the signed-in user re-enters the password. The temp
	 * token from the thread-local supplies refresh_token, client_id and APP_CID. If the refresh
	 * token belongs to this user, it is set active, ACTIVATE_MOBILE_REFRESH_TOKEN is audited, and
	 * the app client's first redirect URL is returned with activate_token=true. Every failure
	 * replies JSON status failure with a localized message.
	 */
	public void handlActivateRefTokenRequest() throws IOException {
		User user = IAMUtil.getCurrentUser();
		String password =request.getParameter("pass");
		JSONObject respJson = new JSONObject();
		try {
			if(user!=null && Util.isValid(password)) {
				try {
					if(AuthUtil.verifyPassword(user.getZaid(),user.getZuid(),password))
					{
						AccountsProto.Account.User.AuthToken at = (AccountsProto.Account.User.AuthToken) ThreadLocalObjects.getThreadLocal("temp_authtoken");
						if(at != null)
						{
							JSONObject jsonUserTempData = new JSONObject(at.getAuthTokenDetails().getDetails());
							String refresh_token = jsonUserTempData.getString("refresh_token");
							String client_id = jsonUserTempData.getString("client_id");
							String app_client_id = jsonUserTempData.getString("APP_CID");
							// The temp token is deleted before the ownership check, so a mismatch
							// still consumes it.
							CSPersistenceAPIImpl.deleteTempToken(at.getToken());
							OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken refTok = OAuthResource.getOAuthRefreshTokenURI(OAuth2Util.getOAuthGroupForClientID(client_id), client_id, refresh_token).GET();
							if(refTok != null && refTok.getUserZid().equals(user.getZuid())) {
								OAuthResourceProto.OAuthAppGroup.OAuthClient oauthclient = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(app_client_id), app_client_id, false);
								OAuthResourceProto.OAuthAppGroup.OAuthClient oneauthclient = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(client_id), client_id, false);
								OAuthResource.getOAuthRefreshTokenURI(OAuth2Util.getOAuthGroupForClientID(client_id), client_id, refresh_token).PUT(OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.newBuilder().setIsActive(1).build());
								// The audit falls back to local and UNKNOWN when no current
								// request is bound to the thread.
								String ipAddress = (IAMUtil.getCurrentRequest()!=null) ? IAMUtil.getRemoteUserIPAddress(IAMUtil.getCurrentRequest()) : "local";
								String uAgent = (IAMUtil.getCurrentRequest()!=null) ? IAMUtil.getCurrentRequest().getHeader("User-Agent") : "UNKNOWN";
								String zaid=CSUtil.getZAIDFromZuid(refTok.getUserZid());
								OAuth2Util.auditOAuth("AaaServer", oneauthclient.getClientZid(), oneauthclient.getClientType(), refTok.getUserZid(), zaid, ipAddress, refTok.getRefreshToken(), null, uAgent, AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.ACTIVATE_MOBILE_REFRESH_TOKEN, System.currentTimeMillis(), oauthclient.getClientZid());
								respJson.put("status", "success");
								respJson.put("url", oauthclient.getOAuthRedirectURL(0).getRedirectUrl()+"?activate_token=true&status=success");
							} else {
								respJson.put("status", "failure");
								respJson.put("message", I18NUtil.getMessage("IAM.VERIFY.APP.RETRY.ERROR", AccountsConfiguration.SUPPORT_EMAILID.toStringValue()));
							}
						} else {
							respJson.put("status", "failure");
							respJson.put("message", I18NUtil.getMessage("IAM.VERIFY.APP.RETRY.ERROR", AccountsConfiguration.SUPPORT_EMAILID.toStringValue()));
						}
					} else {
						respJson.put("status", "failure");
						respJson.put("message", I18NUtil.getMessage("IAM.ERROR.INVALID.PASS"));
					}
				} catch (Exception e) {
					LOGGER.log (Level.WARNING,null,e);
					respJson.put("status", "failure");
					respJson.put("message", I18NUtil.getMessage("IAM.VERIFY.APP.RETRY.ERROR", AccountsConfiguration.SUPPORT_EMAILID.toStringValue()));
				} 
			} else {
				respJson.put("status", "failure");
				respJson.put("message", I18NUtil.getMessage("IAM.VERIFY.APP.RETRY.ERROR", AccountsConfiguration.SUPPORT_EMAILID.toStringValue()));
			}
			response.setContentType("application/json");
			response.getWriter().write(respJson.toString());
		} catch (JSONException e) {
			LOGGER.log(Level.WARNING,null,e);
			response.getWriter().write("error");
		}
	}
	/**
	 * Like handleGetInActiveTokenRequest, but for internal clients identified by handshakeId. If
	 * the token data says isDeviceVerified, activation runs at once and the user is redirected
	 * with activate_token=<result>, or with error=<description>. Otherwise the password page is
	 * shown and _iamtt is set, as in the other method.
	 */
	public String handleGetInternalInActiveTokenRequest() throws IOException {
		String inc_token = request.getParameter("handshakeId");
		try {
			AccountsProto.Account.User.AuthToken auth = CSPersistenceAPIImpl.validateTempToken(inc_token,  AccountsConstants.TokenType.actrefToken.name());
			if(auth == null)
			{
				return "error";
			}
			JSONObject jsonUserTempData = new JSONObject(auth.getAuthTokenDetails().getDetails());
			boolean isDeviceVerified = jsonUserTempData.getBoolean("isDeviceVerified");
			if(isDeviceVerified) {
				String error =null;
				String redirectUrl = jsonUserTempData.getString("redirect_uri");
				try {
						OAuthResourceProto.OAuthAppGroup.OAuthClient client = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getAppGroupIDFromClientZID(jsonUserTempData.getString("client_zid")), jsonUserTempData.getString("client_zid"), true);
						if(client == null) {
							throw new OAuthException(OAuthException.OAuthErrorCode.invalid_client);
						}
						Service service =jsonUserTempData.has("service_name")?com.adventnet.iam.internal.Util.SERVICEAPI.getService(jsonUserTempData.getString("service_name")):null;
						// The callback goes to the named service's handleCrossOrgOAuth endpoint
						// when service_name resolves, and otherwise to the client's SERVER
						// redirect URL.
						String callBackUrl =service!=null?service.getWebUrl() +"/internal/handleCrossOrgOAuth":OAuth2Util.getClientRedirectUrl(client,AccountsInternalConst.OAuthConstants.OAuthRedirectType.SERVER);
						// The mapped token key is the client zid, "_", and the reduced handshake
						// id, so one handshake resolves differently per client.
						String mapped_inc_token = client.getClientZid()+"_"+OAuth2Util.getReducedhandshakeID(inc_token,true);
						boolean status = false;
						if(client.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.USER_INTERNAL.getType() || client.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.APPACCOUNT_INTERNAL.getType()) {
							String refreshToken = OAuth2Util.getInternalTokenMappedToHandshakeId(mapped_inc_token, client);
							// USER_INTERNAL and APPACCOUNT_INTERNAL clients activate a refresh
							// token, and INTERNAL_API_TOKEN clients an API token. Any other type
							// leaves status false yet still redirects with status=success.
							status = OAuth2Util.activateToken(request, refreshToken, inc_token,  mapped_inc_token, callBackUrl, true, true);
						} else if(client.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.INTERNAL_API_TOKEN.getType()) {
							String apiToken = OAuthKeyUtil.getInternalApiTokenMappedToHandshakeId(mapped_inc_token, client);
							status = OAuthKeyUtil.activateapiToken(request, apiToken, inc_token, mapped_inc_token, callBackUrl, true, true);
						}
						response.sendRedirect(redirectUrl+"?status=success&activate_token="+status);
				} catch (OAuthException e) {
					LOGGER.log(Level.WARNING,"Exception while getting refresh token mapped to handshakeId ",e);
					error = e.getErrorCode().getDescription();
				}catch (Exception e) {
					LOGGER.log(Level.WARNING,"Exception while getting refresh token mapped to handshakeId ",e);
					error= "general_error";
				}
				if(error != null)
				{
					response.sendRedirect(redirectUrl+"?error="+error);
				}
				return "none";
			}
			IAMUtil.addCookie(response,"_iamtt" , inc_token, null, com.adventnet.iam.internal.Util.getTempTokenValidity(), true, true,true, -1);
			User u = com.adventnet.iam.internal.Util.USERAPI.getUser(IAMUtil.getLong(auth.getParent().getZuid()));
			setValue("ZUID", u.getZUID());
			setValue("EMAIL", u.getContactEmail());
			setValue("FULL_NAME", u.getFullName());
			return "success";
		} catch (IAMException e) {
			LOGGER.log(Level.WARNING,null,e);
		}
		return "error";
	}
	/**
	 * Handles the submit of the internal activation page, using the temp token in the
	 * thread-local. action=reject deactivates the mapped refresh or API token and returns a
	 * user_reject URL. Any other action needs the user's password before activating and returns
	 * activate_token=<result>. Replies are JSON with status and url, or failure with a localized
	 * message.
	 */
	public void handleInternalActivateRefTokenRequest() throws IOException {
		User user = IAMUtil.getCurrentUser();
		String action =request.getParameter("action");
		AccountsProto.Account.User.AuthToken at = (AccountsProto.Account.User.AuthToken) ThreadLocalObjects.getThreadLocal("temp_authtoken");
		JSONObject respJson = new JSONObject();
		if(at != null)
		{
			try {
				JSONObject jsonUserTempData = new JSONObject(at.getAuthTokenDetails().getDetails());
				String redirectUrl = jsonUserTempData.getString("redirect_uri");
				// The temp token is deleted before the password is checked, so a wrong password
				// also consumes it.
				CSPersistenceAPIImpl.deleteTempToken(at.getToken());
				OAuthResourceProto.OAuthAppGroup.OAuthClient client = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getAppGroupIDFromClientZID(jsonUserTempData.getString("client_zid")), jsonUserTempData.getString("client_zid"), true);
				Service service =jsonUserTempData.has("service_name")?com.adventnet.iam.internal.Util.SERVICEAPI.getService(jsonUserTempData.getString("service_name")):null;
				String callBackUrl =service!=null?service.getWebUrl() +"/internal/handleCrossOrgOAuth":OAuth2Util.getClientRedirectUrl(client,AccountsInternalConst.OAuthConstants.OAuthRedirectType.SERVER);
				String mapped_inc_token = client.getClientZid()+"_"+OAuth2Util.getReducedhandshakeID(at.getToken(),true);
				if(action.equalsIgnoreCase("reject")) {
					if(client.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.USER_INTERNAL.getType() || client.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.APPACCOUNT_INTERNAL.getType()) {
						String refreshToken = OAuth2Util.getInternalTokenMappedToHandshakeId(mapped_inc_token, client);
						// Rejection passes false for both trailing flags, while approval below
						// passes true then false. The device-verified path in
						// handleGetInternalInActiveTokenRequest passes true for both.
						OAuth2Util.activateToken(request, refreshToken, at.getToken(),  mapped_inc_token, callBackUrl, false,false);
					} else if(client.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.INTERNAL_API_TOKEN.getType()) {
						String apiToken = OAuthKeyUtil.getInternalApiTokenMappedToHandshakeId(mapped_inc_token, client);
						OAuthKeyUtil.activateapiToken(request, apiToken, at.getToken(),  mapped_inc_token, callBackUrl, false,false);
					}
					respJson.put("status", "success");
					respJson.put("url",redirectUrl+"?activate_token=false&status=user_reject");
				} else {
						String password =request.getParameter("pass");
						boolean status=false;
						if(AuthUtil.verifyPassword(user.getZaid(),user.getZuid(),password))
						{
							if(client.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.USER_INTERNAL.getType() || client.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.APPACCOUNT_INTERNAL.getType()) {
								String refreshToken = OAuth2Util.getInternalTokenMappedToHandshakeId(mapped_inc_token, client);
								status = OAuth2Util.activateToken(request, refreshToken, at.getToken(),  mapped_inc_token, callBackUrl, true, false);
							} else if(client.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.INTERNAL_API_TOKEN.getType()) {
								String apiToken = OAuthKeyUtil.getInternalApiTokenMappedToHandshakeId(mapped_inc_token, client);
								status = OAuthKeyUtil.activateapiToken(request, apiToken, at.getToken(),  mapped_inc_token, callBackUrl, true, false);
							}
							respJson.put("status", "success");
							respJson.put("url",redirectUrl+"?activate_token="+status+"&status=success");
						} else {
							respJson.put("status", "failure");
							respJson.put("message", I18NUtil.getMessage("IAM.ERROR.INVALID.PASS"));
						}
					}
			} catch (Exception e) {
				LOGGER.log(Level.WARNING,null,e);
				respJson.put("status", "failure");
				respJson.put("message", I18NUtil.getMessage("IAM.VERIFY.APP.RETRY.ERROR", AccountsConfiguration.SUPPORT_EMAILID.toStringValue()));
			}
		} else {
			respJson.put("status", "failure");
			respJson.put("message", I18NUtil.getMessage("IAM.VERIFY.APP.RETRY.ERROR", AccountsConfiguration.SUPPORT_EMAILID.toStringValue()));
		}

		response.setContentType("application/json");
		response.getWriter().write(respJson.toString());
	}	
}

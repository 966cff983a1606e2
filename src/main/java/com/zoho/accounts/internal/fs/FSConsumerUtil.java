/*
 * Runs the provider-facing steps of a federated sign-in over OAuth 1 and OAuth 2 and then maps the
 * provider's user onto a local account. handleOAuthRequest and handleOAuth2Request build the
 * provider redirect. Through getState they embed an encrypted state and store its random secret in
 * the caller's fsDetails. On the callback, getJsonFromState decrypts that state, and verifyState
 * or checkOAuth2Error compare its secret with the stored one. handleFederatedSigninUserDetails,
 * getReturnUrl and createFederatedSigninAccount then sign in, link, create, or forward the user to
 * another data centre. Shared state is the "_iamtt" temp-token cookie (setDataInDigest,
 * clearDataFromDigest), request attributes and a lazily filled consumer cache.
 */
package com.zoho.accounts.internal.fs;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OrgPolicy.Policy;
import com.adventnet.iam.User;
import com.adventnet.iam.VOMap;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.zoho.BeanProxy;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants.IdentityProvider;
import com.zoho.accounts.AccountsConstants.TokenType;
import com.zoho.accounts.AccountsConstants.UserOperation;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResourceProto.ZAID.ZUID.Email;
import com.zoho.accounts.AgentResourceProto.ZAID.ZUID.SystemOpenId;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResource.DCDigestURI;
import com.zoho.accounts.SystemResourceProto.DCLocation;
import com.zoho.accounts.SystemResourceProto.DCLocation.DCDigest;
import com.zoho.accounts.actions.fs.FederatedActions;
import com.zoho.accounts.actions.fs.FederatedActions.FederatedActionsImpls;
import com.zoho.accounts.actions.unauth.DCLHandshakeAction;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.handler.GeoDCHandler;
import com.zoho.accounts.internal.OpenIDUtil;
import com.zoho.accounts.internal.signin.SignInParams;
import com.zoho.accounts.internal.signin.SigninUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuth1ProviderConstants;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuth2ProviderConstants;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthProvider;
import com.zoho.accounts.internal.util.AccountsInternalConst.Protocol;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.CryptoUtil;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.accounts.mail.SendMail;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.cluster.RedisNode;
import com.zoho.resource.redis.JedisPoolUtil;
import com.zoho.resource.util.ThreadLocalObjects;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Static helpers only; the one piece of mutable state is the consumer-implementation cache below.
 */
public class FSConsumerUtil {
    public static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(FSConsumerUtil.class.getName());
    /**
     * Keys of the JSON that getState encrypts into the OAuth "state" value and that
     * getJsonFromState returns after decryption.
     */
    public static final String SECRET_JSON_PARAM = "secret";
    public static final String OPERATION_JSON_PARAM = "operation";
    public static final String PROVIDER_JSON_PARAM = "provider";
    public static final String ZSERVICE_JSON_PARAM = "zservice";
    
    /**
     * Keys of the user-detail map that an FSConsumerInterface builds from the provider response;
     * the methods below read the uid, email, names, picture, provider and fs_data entries.
     */
    public static final String OAUTH_USER_ID = "uid";
    public static final String OAUTH_OPEN_ID = "oid";
    public static final String OAUTH_FIRST_NAME = "first_name";
    public static final String OAUTH_LAST_NAME = "last_name";
    public static final String OAUTH_EMAIL_ID = "email";
    public static final String OAUTH_IS_VERIFIED_EMAIL = "email_verified";
    public static final String OAUTH_PIC_URL = "picture_url";
    public static final String OAUTH_NAME = "name";
    public static final String OAUTH_USERNAME = "username";
    public static final String OAUTH_COMPANY_NAME = "company";
    public static final String OAUTH_SKILLS = "skills";
    public static final String OAUTH_HEADLINES = "headlines";
    public static final String OAUTH_LANGUAGE = "language";
    public static final String OAUTH_PROVIDER = "provider";
    public static final String OPENID_SUFFIX = "openidsuffix";
    public static final String OAUTH_USER_VERIFIED = "verified";
    public static final String OAUTH_FS_DATA = "fs_data";
    public static final String FS_RESPONSE = "fsresponse";
    public static final String OAUTH_OFFLINE_CREDENTIALS = "fs_credentials";
    public static final String THIRD_INDUSTRY_USER_NAME_AFTER = "_ic";
    public static final String OAUTH_GENDER = "gender";
    public static final String OAUTH_COUNTRY = "country";
    public static final String OAUTH_TENANT_ID = "tid";
    
    /**
     * Operation names handed to OAuth1ProviderConstants.getMethod and getRequestUrl to pick the
     * HTTP method and endpoint that are signed; getRequestToken passes REQ_TOKEN.
     */
    public static final String REQ_TOKEN = "req_token";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String FETCH_DATA = "fetch_data";
    public static final String OAUTH_AUTHORIZE_HEADER = "Authorization";

    /**
     * Key under which the state secret is kept in fsDetails and in the temp-token data, and the
     * cookie name that verifyState removes when the state cannot be read.
     */
    public static final String SECRET_SESSIONATTR_PARAM = "zaccounts.secret";
    /**
     * fsDetails key that handleOAuthRequest stores the encrypted OAuth 1 request-token secret
     * under.
     */
    public static final String OAUTH_SECRET_PARAM = "oauth_sec";
    public static final String OAUTH_IMPL_CLASS_PARAM = "oauth_impl_class";
    
    /**
     * Separator between a provider username and the provider name;
     * handleFederatedSigninUserDetails builds the same "_OAUTH_" join with a literal.
     */
    public static final String OAUTH_CONFILCT_USERNAME_SEPERATOR = "_OAUTH_";
    
    /**
     * Key used by CryptoUtil for the state value and for the stored request-token secret;
     * encryption and decryption must use the same key or states from earlier redirects stop
     * decrypting.
     */
    public static final String ENCRYPTIONKEY = "ZGOAUTHTSE";
    
    
    /**
     * Consumer implementations keyed by implementation class name; created lazily in
     * getFSConsumerImpl and filled by setConumerObj.
     */
    private static HashMap<String,Object> oAuthConsumerImplObjects = null;
    
    
  //ERROR CODES
    public static final int INVALID_EMAIL_ADDRESS = 1;
    public static final int UNAUTHORIZED_REQUEST = 2;
    public static final int INVALID_OPENID = 3;
    public static final int UNSUPPORTED_DOMAIN = 4;
    /**
     * Error types are mapped to text by getErrorMessage and getErrorTitle; a type with no case
     * there, such as INTERNAL_ERROR (5), gets the generic Z101 message and the general error
     * title.
     */
    public static final int INTERNAL_ERROR = 5;
    public static final int INVALID_INVITATION = 6;
    public static final int ACCESS_DENIED = 7;
    public static final int EMAIL_CONFLICT = 8;
    public static final int DISABLE_THIRDPARTY_SIGNIN = 9;
    public static final int UNVERIFIED_OPENID_USER = 10;
    public static final int BLOCKED_EMAIL_DOMAIN = 11;
    public static final int ACCOUNT_LOCKED = 12;
    
    // Generate State using request params
    public static String getState(HttpServletRequest request, JSONObject fsDetails){
		// The secret is one SecureRandom long as a decimal string and can carry a leading minus
		// sign.
		String random = new SecureRandom().nextLong()+"";
		try {
			// The secret is written into fsDetails before the state is encrypted, so the caller
			// must persist fsDetails for the callback comparison in verifyState or
			// checkOAuth2Error to succeed.
			fsDetails.put(SECRET_SESSIONATTR_PARAM, random);
			JSONObject json = new JSONObject();
			String zService = request.getParameter("ZSService");
			// A provider named in the request takes precedence over the one already saved in
			// fsDetails.
			String provider = request.getParameter("provider");
			if(!Util.isValid(provider)) {
				provider = fsDetails.optString("provider");
			}
			json.put("servicename", fsDetails.optString("servicename"));
			json.put(SECRET_JSON_PARAM, random);
			json.put(PROVIDER_JSON_PARAM, provider);
			// The zservice entry is added only when present, so a decrypted state may lack it.
			if(Util.isValid(zService))
			{
				json.put(ZSERVICE_JSON_PARAM, zService);
			}
			// The encrypted JSON string is the whole state value; no plain copy is kept.
			return CryptoUtil.EAREncrypt(ENCRYPTIONKEY, json.toString(), false);
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "Exception while generating state in oauth2 :: ",e);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while generating state in oauth2 :: ",e);
		}
		// Null when JSON building or encryption throws; by then the secret may already sit in
		// fsDetails.
		return null;
    	
    }
    
    
    //Generate State using Provider and FederatedActions enum
    public static String getState(String providerName, FederatedActions.FederatedActionsImpls fsAction, JSONObject fsDetails) {
    	
    	try {
    		JSONObject json = new JSONObject();
        	// Two independent random longs joined by "-" form this secret, e.g. "123-456" shape,
        	// unlike the single long of the request-based overload.
        	String random = new SecureRandom().nextLong()+"-"+new SecureRandom().nextLong();
        	fsDetails.put(SECRET_SESSIONATTR_PARAM, random);
        	
        	
        	json.put(SECRET_JSON_PARAM, random);
        	json.put("servicename", fsDetails.optString("servicename"));
			json.put(PROVIDER_JSON_PARAM, providerName);
			
			// Here the zservice value comes from fsDetails under the lowercase "zservice" key, not
			// from the request.
			String zService = fsDetails.optString(ZSERVICE_JSON_PARAM);
			if(Util.isValid(zService))
			{
				json.put(ZSERVICE_JSON_PARAM, zService);
			}
			
			// Stores the class id of the FederatedActionsImpls that started the flow under the
			// FS_HandlerID name, so the decrypted state says which action issued it.
			json.put(FederatedActions.FSConstansts.FS_HandlerID.name(), fsAction.getClassId());
			
			return CryptoUtil.EAREncrypt(ENCRYPTIONKEY, json.toString(), false);
    	} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "Exception while generating state in oauth2 :: ",e);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while generating state in oauth2 :: ",e);
		}
		return null;
    }
    
    // Return JSON object from state
	public static JSONObject getJsonFromState(HttpServletRequest request) {
		
		// fetching param from request
		String state = request.getParameter("state");
		// Returns null when the state parameter is missing or when decryption or JSON conversion
		// throws; verifyState turns that null into OA100.
		if (Util.isValid(state)) {
			try {
				String decryptString = CryptoUtil.EARDecrypt(ENCRYPTIONKEY, state, false);
				return Util.convertToJson(decryptString);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while decrypting state :: ",e);
			}

		}
		return null;
	}
	
	// verify the state
	public static boolean verifyState(HttpServletResponse response,JSONObject json) throws IAMException, JSONException {
		
		// Returns true or throws; it never returns false, so callers only need to handle the
		// exception.
		if(json != null) {
			// The expected secret comes from the temp-token data held in the current thread,
			// filled elsewhere from the "_iamtt" digest.
			JSONObject fsJson = Util.getTempAuthTokenDataFromThreadLocal();
			// Fetching secret from Tempdigest/cookie
			String stateFromCookie = null;
			if (fsJson != null)
				stateFromCookie = fsJson.getString(SECRET_SESSIONATTR_PARAM);
			String state = json.optString(SECRET_JSON_PARAM);
			// Comparing state between request parameter(oauth provider) and session/cookie(fs side)
			if (Util.isValid(stateFromCookie) && Util.isValid(state) && stateFromCookie.equals(state)) {
				return true;
			}
			else {
				throw new IAMException(IAMException.IAMErrorCode.OA104);
			}
		}
		else {
			// An unreadable state also drops the secret cookie before OA100 is raised.
			IAMUtil.removeCookie(response, SECRET_SESSIONATTR_PARAM);
			throw new IAMException(IAMException.IAMErrorCode.OA100);
		}
	}
	
	//verify state for oauth2
    public static void checkOAuth2Error(HttpServletRequest request,OAuthProvider provider, JSONObject fsDetails) throws IAMException
    {
    	// A provider "error" parameter means the user declined or the provider failed; the reason
    	// and description are logged and OA103 is thrown before any state check.
    	String error = request.getParameter("error");
    	if(Util.isValid(error))
    	{
    		error = "Provider :: "+provider+"; Error :: "+error+"; Error Reason :: "+request.getParameter("error_reason")+"; Error Description :: "+request.getParameter("error_description");
    		LOGGER.log(Level.SEVERE, "Oauth Access Denied Error = "+error);
    		throw new IAMException(IAMException.IAMErrorCode.OA103);
    	}
    	
    	// The decrypted state is expected as a request attribute "fs.state", not re-read from the
    	// parameter.
    	JSONObject state = (JSONObject) request.getAttribute("fs.state");
    	String stateFromParam = null;
    	if(state != null && state.has(SECRET_JSON_PARAM)) {
    		stateFromParam = state.getString(SECRET_JSON_PARAM);
    	}
    	
    	String stateFromDB = null;
    	if(fsDetails != null && fsDetails.has(SECRET_SESSIONATTR_PARAM)) {
    		stateFromDB = fsDetails.getString(SECRET_SESSIONATTR_PARAM);
    	}
    	
    	// Passes only when the state secret is non-empty and equal to the secret saved in
    	// fsDetails; a missing secret on either side gives OA123.
    	if(!(Util.isValid(stateFromParam) && stateFromParam.equals(stateFromDB)))
    	{
    		throw new IAMException(IAMException.IAMErrorCode.OA123);
    	}
    }
    
    public static String getOAuth2CallBackUrl(String provider, HttpServletRequest request) {
    	// Precedence: the Google common-response flag gives /goauthresponse, then a configured
    	// "<provider>.oauth2.callbackurl" (e.g. "google.oauth2.callbackurl"), then
    	// /accounts/oauthcallback on this server. The authorize redirect and the token exchange
    	// must compute the same value, since OAuth 2 requires matching redirect_uri values.
    	if (request.getAttribute("google.commonfs.response.redirect") != null && "true".equals(request.getAttribute("google.commonfs.response.redirect"))) {
    		return Util.getServerUrl(request) + "/goauthresponse";
    	}
    	String redirecturl = AccountsConfiguration.getConfiguration(provider.toLowerCase()+".oauth2.callbackurl", null);
    	if (Util.isValid(redirecturl)) {
    		return redirecturl;
    	}
    	return Util.getServerUrl(request) + "/accounts/oauthcallback";
    }
    
    public static String getRequestToken(HttpServletRequest request,OAuth1ProviderConstants provider, FederatedActionsImpls impl, JSONObject fsDetails){
        String queryString = "";
        String serviceName = fsDetails.optString("servicename");
        // The prebase carries the callback URL with the encrypted state, so fsDetails gains the
        // secret here.
        String prebase = buildPrebase(request, provider, serviceName, impl, fsDetails);
        // No token exists yet at this step, so the token-secret half of the signing key is empty.
        String signature = FSConsumerUtil.getSignature(prebase, provider, REQ_TOKEN, "", serviceName);
        // The signature is sent as a query parameter next to the signed parameters, and the
        // request-token URL is posted with them.
        queryString = "?" + prebase + "&oauth_signature=" +Util.encode(signature);
    //Fetch the request token
        return CSUtil.connectAndPost(provider.getRequestTokenUrl()+queryString);
        
    }

    public static String getNonce()
    {
        // Milliseconds followed by a random long, so two nonces built in the same millisecond
        // still differ.
        return System.currentTimeMillis()+String.valueOf(new Random().nextLong());
    }
    
    public static void setDataInDigest(String response_api, HttpServletRequest request, HttpServletResponse response, boolean updateData) {
        try {
            // Update mode rewrites the record named by the existing "_iamtt" cookie; create mode
            // issues a new fs temp token and sets the cookie with the same validity.
            if(updateData) {
                String digest = IAMUtil.getCookie(request, "_iamtt");
                CSPersistenceAPIImpl.updateTempTokenDetails(null, digest, response_api);
            } else {
                String tmpTicket = CSPersistenceAPIImpl.generateTempToken(request, null, response_api, true, Util.getTempTokenValidity(), TokenType.fs.name());
                IAMUtil.addCookie(response, "_iamtt", tmpTicket, null, Util.getTempTokenValidity(), true, true, true, -1L);
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so callers cannot tell whether the digest was
            // written.
            LOGGER.log(Level.SEVERE, "Error while setting data in digest :: ",e);
        }
    }
    
    public static void clearDataFromDigest(HttpServletRequest request, HttpServletResponse response) {
        Util.clearTempToken(request, response, TokenType.fs);
    }
    
    public static boolean checkOAuthError(OAuth1ProviderConstants provider,String responseString) throws IAMException{
        return checkOAuthError(provider.name(), responseString);
    }
    
    public static boolean checkOAuthError(String providerName,String responseString) throws IAMException{
        // Detection is a substring match on "Failed" or "oauth_problem" anywhere in the body; a
        // match throws OA102, otherwise false is returned, never true.
        if(responseString.contains("Failed") || responseString.contains("oauth_problem")){
        	LOGGER.log(Level.SEVERE, "Problem while connecting in OAuth for the provider :: "+providerName+"; Error :: "+responseString);
        	throw new IAMException(IAMException.IAMErrorCode.OA102);
        }
        return false;
    }

    public static String buildPrebase(HttpServletRequest request, OAuth1ProviderConstants provider, String serviceName)
    {
    	// Passing no action and no fsDetails leaves the callback URL without a state parameter.
    	return buildPrebase(request, provider, serviceName, null, null);
    }
    
    public static String buildPrebase(HttpServletRequest request, OAuth1ProviderConstants provider, String serviceName, FederatedActionsImpls impl, JSONObject fsDetails)
    {
    	// Parameters are appended in alphabetical order, as the OAuth 1 signature base string
    	// requires; a new parameter must be inserted at its sorted position or providers reject
    	// the signature.
    	String prebase = "oauth_callback=" + Util.encode(getOAuth1CallbackUrl(request, provider.name().toLowerCase(), impl, fsDetails));
        prebase += "&oauth_consumer_key=" + Util.encode(provider.getConsumerKey(serviceName));
        prebase += "&oauth_nonce=" + Util.encode(getNonce());
        prebase += "&oauth_signature_method=" + Util.encode(provider.getSignMethod());
        // OAuth 1 timestamps are whole seconds, hence the division by 1000.
        prebase += "&oauth_timestamp=" + Util.encode(String.valueOf(System.currentTimeMillis() / 1000));
        
        // A token stored as a request attribute wins over the request parameter; the request-token
        // step has neither, so no oauth_token is signed there.
        if (Util.isValid(request.getAttribute("oauth_token"))) {
        	prebase += "&oauth_token=" + Util.encode((String)request.getAttribute("oauth_token")); 
        }
        else {
        	if (Util.isValid(request.getParameter("oauth_token"))) {
        		prebase += "&oauth_token=" + Util.encode(request.getParameter("oauth_token")); 
        	}
        }
        
        return prebase;
    }
    public static String getSignature(String prebase, OAuth1ProviderConstants provider, String operation, String accessTokenSecret, String serviceName){
    	// Null provider gives a null signature instead of an exception.
    	if(provider != null) {
            return getSignature(prebase, provider.getMethod(operation), provider.getRequestUrl(operation), provider.getConsumerSecret(serviceName), accessTokenSecret);
        }
        return null;
    }

    public static String getSignature(String prebase,String method, String requestURL, String consumerSecret, String accessTokenSecret) {
        try {
            // Base string is METHOD&enc(url)&enc(prebase); the prebase is encoded a second time as
            // a whole, so its already-encoded values appear double-encoded as OAuth 1 specifies.
            String base = method + "&" + Util.encode(requestURL) +"&" + Util.encode(prebase);
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
            // The HMAC-SHA1 key is consumerSecret&tokenSecret; with no token secret it is e.g.
            // "cs&". The bytes use the platform default charset.
            byte[] keybytes = (consumerSecret + "&" + accessTokenSecret).getBytes();
            javax.crypto.SecretKey key = new javax.crypto.spec.SecretKeySpec(keybytes, "HmacSHA1");
            mac.init(key);
            return CodecUtil.BASE64_ENCODE(mac.doFinal(base.toString().getBytes()));
        } catch (Exception e) {
        	LOGGER.log(Level.SEVERE, "Error while generating signature :: ", e);
            // Any signing failure is logged and returns null, which callers append as is.
            return null;
        }
    }
    public static String getOAuth1CallbackUrl(HttpServletRequest request,String providerName, FederatedActionsImpls impl, JSONObject fsDetails){
        String uri = "/accounts/oauthcallback";
        
        // State is added only when both an action and fsDetails are given; building it stores a
        // new secret in fsDetails as a side effect.
        if(impl != null && fsDetails != null) {
        	String state = getState(providerName, impl, fsDetails);
        	// The state is appended without encoding here; buildPrebase encodes the whole callback
        	// URL afterwards.
        	uri = uri + "?state="+state;
        }
        
        return Util.getServerUrl(request)+uri;
    }
    private synchronized static FSConsumerInterface setConumerObj(OAuthProvider oauthImpl) throws Exception{
        // The implementation class is created reflectively through its no-argument constructor and
        // cached under its class name.
        FSConsumerInterface consumerObj = (FSConsumerInterface) Class.forName(oauthImpl.getImplementationClass()).newInstance();
        oAuthConsumerImplObjects.put(oauthImpl.getImplementationClass(), consumerObj);
        return consumerObj;
    }
    public static FSConsumerInterface getFSConsumerImpl(OAuthProvider oauthImpl) {
        try {
	        // A null provider yields null rather than an exception.
	        if(oauthImpl == null) {
	            return null;
	        }
	        if(oAuthConsumerImplObjects == null) {
	            // The map is created lazily the first time a consumer is requested.
	            synchronized (FSConsumerUtil.class) {
	                oAuthConsumerImplObjects = new HashMap<String, Object>();
                }
            }
	        // Lookup is by implementation class name, so providers configured with the same class
	        // share one instance.
	        FSConsumerInterface consumerObj = (FSConsumerInterface) oAuthConsumerImplObjects.get(oauthImpl.getImplementationClass());
	        if(consumerObj == null) {
	            consumerObj = setConumerObj(oauthImpl);
	        }
	        return consumerObj;
        }
        catch (Exception e) {
            // Reflection or cast failures are logged with the provider name and turn into a null
            // result.
            LOGGER.log(Level.SEVERE, "Federated Signin Exception while resolving Consumer class {0}", oauthImpl.name());
        }
        return null;
    }
    
    // Handle User Details for both oauth1 and oauth2
    public static AccountsProto.Account.User handleFederatedSigninUserDetails(HttpServletResponse response, Map<String,String> userDetails, FSConsumerInterface impl, ServletContext context, String zaid, int userRole) throws ResourceException, ServletException, Exception{
        // A null detail map means nothing to resolve and returns null.
        if (userDetails == null) {
            return null;
        }
        String inputEmail = userDetails.get(OAUTH_EMAIL_ID);
        String openId = userDetails.get(OAUTH_USER_ID);
        // The provider's uid is looked up as an existing open ID before any other matching.
        SystemOpenId obj = OpenIDUtil.getOpenId(openId);
        String tenantId = userDetails.get(OAUTH_TENANT_ID);
        IdentityProvider idProviderConstants;
        idProviderConstants = impl.getIdentityProvider();
        com.zoho.accounts.AccountsProto.Account.User protouser = null;
        // Unknown uid with a tenant id present: updateOpenIdDetails is given the email, uid,
        // tenant and names, and its user is returned at once.
        if(obj==null && IAMUtil.isValid(tenantId)){
        	protouser = OpenIDUtil.updateOpenIdDetails(inputEmail, openId,tenantId, userDetails.get(OAUTH_FIRST_NAME), null, userDetails.get(OAUTH_LAST_NAME), idProviderConstants.dbValue());
        	return protouser;
        }
        else if(obj == null  && IdentityProvider.WECHAT == idProviderConstants){
            SystemOpenId update=OpenIDUtil.getOpenId(userDetails.get("oid"));
            if(update!=null){
            CSPersistenceAPIImpl.updateOpenId(update.getOpenId(),userDetails.get("uid"),userDetails.get("uid")+"@"+idProviderConstants.name()+OPENID_SUFFIX+".com",update.getParent().getZaid(),update.getParent().getZuid(),idProviderConstants.dbValue());
             obj = OpenIDUtil.getOpenId(userDetails.get("uid"));
            }
        }
        // The open ID counts as a match only when it was registered for this same provider; a
        // record from another provider falls through to the later branches.
        if ((obj != null && obj.getIdp() == idProviderConstants.dbValue())){
            // The owning organisation's policy must allow third-party sign-in, otherwise U141 is
            // thrown with the account's zaid.
            if(obj!=null&&!Util.AUTHAPI.isUserAllowed(IAMUtil.getLong(obj.getParent().getZuid()), Policy.ENABLE_THIRDPARTY_SIGNIN.getName())){
                throw new IAMException(IAMException.IAMErrorCode.U141, obj.getParent().getZaid());
            }
            // With an email from the provider the stored email is updated through
            // updateOpenIDEmail; without one the user is just loaded.
            if(Util.isValid(inputEmail)){
                protouser=OpenIDUtil.updateOpenIDEmail(obj.getParent().getZaid(),obj.getParent().getZuid(),inputEmail, obj.getEmailId(),userDetails.get(OAUTH_USER_ID),idProviderConstants.dbValue());
            }else{
                protouser=OpenIDUtil.getUserWithSubResource(obj.getParent().getZaid(),obj.getParent().getZuid());
            }
            // When a target zaid is given and differs from the user's current one, the user is
            // moved into that organisation with userRole; an IAMException there is rethrown as
            // Z101.
            if(protouser != null && (zaid != null && !(protouser.getParent().getZaid().equals(zaid)))){
            	try {
            		protouser = OpenIDUtil.migrateUserToOrg(zaid,protouser.getZuid(),userRole);
                }
                catch (IAMException e) {
                	throw new IAMException(IAMException.IAMErrorCode.Z101,e.getMessage());
                }
            }
            return protouser;
        } else if(obj == null 
                && AccountsConfiguration.ENABLE_USERNAME_CHECK_IN_BAIHUI_FS.toBooleanValue()){
            
            String username = userDetails.get(OAUTH_USERNAME);
            
            if(Util.isValid(username)){
                // Tries "<username>_OAUTH_<provider>" as a local username, e.g. "u1" from WECHAT
                // gives "u1_OAUTH_WECHAT"; a hit is linked with a placeholder email and returned.
                username = username.concat("_OAUTH_").concat(userDetails.get(OAUTH_PROVIDER));
                User user = Util.USERAPI.getUser(username);
                if(user != null){
                    String email = userDetails.get(OAUTH_USER_ID)+"@"+idProviderConstants.name()+OPENID_SUFFIX+".com";
                    OpenIDUtil.addOpenId(user.getZaid(), String.valueOf(user.getZUID()), email, 
                            userDetails.get(OAUTH_USER_ID), idProviderConstants.dbValue());
                    protouser=OpenIDUtil.getUserWithSubResource(user.getZaid(),String.valueOf(user.getZUID()));
                    return protouser;
                }
            }
            
            
        }
        // Null means no local user matched by open ID or username.
        return null;
    }
    private static boolean isCacheNeeded(IdentityProvider idp,String servicename){
        // Reads a comma list from "<idp>.offline.credetial.needed.services"; entries are compared
        // as written, so they must be lowercase with no spaces, and "all" enables every service.
        List<String> valueList = Arrays.asList(AccountsConfiguration.getConfiguration(idp.name().toLowerCase()+".offline.credetial.needed.services","").split(","));
        return (valueList.contains("all") || valueList.contains(servicename.toLowerCase()));
    }

    
 // return response back to user : when User's in same deployment
    /*First check confict emails , If confictemails Present : then show federatedsignid veriifing page
      Otherwise Show Existing Native UI Path.*/

	public static String getReturnUrl(HttpServletRequest request, HttpServletResponse response, JSONObject responseJson, Map<String, String> userDetails, FSConsumerInterface impl, ServletContext context,
			com.zoho.accounts.AccountsProto.Account.User user, boolean fromDiffDep) throws ResourceException, ServletException, Exception {

		String pic = userDetails.get(OAUTH_PIC_URL); // Note: The picture url is
														// checked and should be
														// used only if it is
														// available. So, it has been
														// put as a String and not
														// as Boolean.
		JSONObject tokenDetails = null;
		
		// Token details come from the request attribute first, then from the DC handshake state
		// under "fsjson" (the key redirectToRemoteDeployment stores fsDetails under), then from
		// the "fs_native_token" thread local.
		if (IAMUtil.isValid(request.getAttribute("token_details"))) {
			tokenDetails = (JSONObject) request.getAttribute("token_details");
		}
		if (tokenDetails == null) { // fall back to the DC state or the native token
			if (DCLHandshakeAction.getFromState("fsjson") != null) {
				tokenDetails = new JSONObject(DCLHandshakeAction.getFromState("fsjson"));
			} else if (ThreadLocalObjects.getThreadLocal("fs_native_token") != null) {
				tokenDetails = (JSONObject) ThreadLocalObjects.getThreadLocal("fs_native_token");
			}
		}
		String servicename = tokenDetails.optString("servicename", "");
		 String serviceurl = tokenDetails.optString("serviceurl");
		
		String inputEmail = userDetails.get(OAUTH_EMAIL_ID);
		SystemOpenId obj = OpenIDUtil.getOpenId(userDetails.get(OAUTH_USER_ID));
		IdentityProvider idProviderConstants = impl.getIdentityProvider();
		// When a TWITTER response has no email, an "email" request attribute supplies it.
		if (!Util.isValid(inputEmail)
				&& OAuth1ProviderConstants.TWITTER.name().equals(userDetails.get(FSConsumerUtil.OAUTH_PROVIDER))) {
			inputEmail = request.getAttribute("email") != null ? (String) request.getAttribute("email") : null;
		}

		// These attributes feed the JSP pages returned below.
		request.setAttribute("inputEmail", inputEmail);
		request.setAttribute("servicename", servicename);
                request.setAttribute("serviceurl", serviceurl);
        String load_ifr = tokenDetails.optString("load_ifr");
        if (Util.isValid(load_ifr)) {
            request.setAttribute("load_ifr", load_ifr);
        }
         // The local User is found by the given proto user's zuid, else by email; it stays null
         // when neither resolves.
         User usr = null;
        if (user != null) {
        	usr	= Util.USERAPI.getUser(IAMUtil.getLong(user.getZuid()));
        } else if (Util.isValid(inputEmail)) {
        	usr	= Util.USERAPI.getUser(inputEmail);
        }
        AccountsProto.Account.AuthDomain.Saml saml = Util.getSAMLAuthDomainForUser(usr);
        // A SAML-enabled domain whose otherSigninAllowed is 0 refuses federated sign-in and shows
        // the SAML error page.
        if (saml != null && saml.getIsSamlEnabled() && saml.getOtherSigninAllowed() == 0 ) {
			java.util.logging.Logger.getLogger(FSConsumerUtil.class.getName()).log(Level.WARNING, "Exception occured while Saml user comming via Federated Sign-in"+inputEmail);
			request.setAttribute("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.SAML.USER.COMING.VIA.FEDERATED.SIGNIN"));
			return "/ui/unauth/samlerror.jsp";
		}
		if (user != null) {
			// Offline provider credentials are cached only for an already resolved user.
			putDataInMemCache(user.getZuid(), idProviderConstants, servicename, inputEmail, userDetails);
		}
		// Provider open ID already linked: sign in through getReturnURL, which writes the response
		// and returns null; a missing user clears the digest and goes to /signin.
		if ((obj != null && obj.getIdp() == idProviderConstants.dbValue())) {
			if (user != null) {
				return getReturnURL(request, response, user, servicename, serviceurl,
						responseJson.optString("IAM_CID"), context, idProviderConstants, userDetails.get("tid"));
			} else {
				java.util.logging.Logger.getLogger(FSConsumerUtil.class.getName()).log(Level.SEVERE, "Federated Signin Exception : User Object is null for the FS User {0}", responseJson);
				clearDataFromDigest(request, response);
				return "/signin";
			}
		} else {
			// Otherwise the provider email is matched against local email addresses.
			Email emailObject = OpenIDUtil.getEmail(inputEmail);
			if (emailObject != null) {
				// Looks for an open ID of the same provider and same email on that account, i.e.
				// the provider now reports a different uid for that address.
				AccountsProto.Account.User.OpenId sysopenID = Accounts.getOpenIdURI(emailObject.getParent().getZaid(), emailObject.getParent().getZuid())
						.getQueryString()
						.setCriteria(
								new Criteria(Accounts.RESOURCE.OPENID.IDP, idProviderConstants.dbValue())
										.and(new Criteria(Accounts.RESOURCE.OPENID.EMAIL_ID, inputEmail))).build()
						.GET();
				if (sysopenID != null) {
					// The new uid is added and the old open ID deleted, so the account keeps one
					// open ID per provider and email, and then the user is signed in.
					OpenIDUtil.addOpenId(emailObject.getParent().getZaid(), emailObject.getParent().getZuid(),
							inputEmail, userDetails.get(OAUTH_USER_ID), sysopenID.getIdp());
					Accounts.getOpenIdURI(emailObject.getParent().getZaid(), emailObject.getParent().getZuid(),
							sysopenID.getOpenId()).DELETE();
					AccountsProto.Account.User userObj = OpenIDUtil.getUserWithSubResource(emailObject.getParent().getZaid(),
							emailObject.getZuid());
					return getReturnURL(request, response, userObj, servicename, serviceurl,
							responseJson.optString("IAM_CID"), context, idProviderConstants, userDetails.get("tid"));
				} else {
					// Without a prior open ID, the link is made directly only when the provider
					// marks the email verified and the local address is confirmed.
					if (Boolean.TRUE.toString().equals(userDetails.get(OAUTH_IS_VERIFIED_EMAIL))
							&& usr.getEmail(inputEmail).isConfirmed()) {
						OpenIDUtil.addOpenId(emailObject.getParent().getZaid(), emailObject.getParent().getZuid(),
								inputEmail, userDetails.get(OAUTH_USER_ID), idProviderConstants.dbValue());
						AccountsProto.Account.User userObj = OpenIDUtil.getUserWithSubResource(emailObject.getParent().getZaid(),
								emailObject.getZuid());
						return getReturnURL(request, response, userObj, servicename, serviceurl,
								responseJson.optString("IAM_CID"), context, idProviderConstants, userDetails.get("tid"));
					}
				}
			}
			// Reaching here means no automatic link; the attributes describe the provider profile
			// for the association or creation page. parseBoolean is true only when the picture
			// value is the text "true".
			request.setAttribute("default_profile_image", Boolean.parseBoolean(pic));
			request.setAttribute("picture_url", pic);
			request.setAttribute("name", userDetails.get(OAUTH_NAME));
			request.setAttribute("provider", idProviderConstants.name());
			request.setAttribute("isEmailNeeded", inputEmail == null);
			if(emailObject != null) {
				// The third-party sign-in policy is checked by the matched email address before
				// offering association.
				if(!Util.AUTHAPI.isUserAllowed(emailObject.getEmailId(), Policy.ENABLE_THIRDPARTY_SIGNIN.getName())){
	                throw new IAMException(IAMException.IAMErrorCode.U141, emailObject.getParent().getZaid());
	            }
				user = OpenIDUtil.getUserWithSubResource(emailObject.getParent().getZaid(), emailObject.getZuid());
				request.setAttribute("emailId", inputEmail);
				request.setAttribute("isZohoIDP",true);
				// The isZohoIDP attribute ends false, and a verification code is mailed, when the
				// account's IDP is not ZOHO or it has a password that is not one-time.
				if(user.getIdp() != IdentityProvider.ZOHO.dbValue()  || (user.hasPassword() && !user.getPassword().getIsOneTimePassword())) {
					sendConfirmationMail(request, response, userDetails.get(OAUTH_NAME), inputEmail,responseJson);
					request.setAttribute("isZohoIDP",false);
				}
				request.setAttribute("default_profile_image", Boolean.parseBoolean(pic));
				request.setAttribute("associateAccount", true);

				// A request that came from another deployment stores responseJson in a fresh temp
				// token so the verification page can read it here.
				if (fromDiffDep) {
					setDataInDigest(responseJson.toString(), request, response, false);
				}

				return "/ui/unauth/verifyFederatedSignin.jsp";
			}
			if(fromDiffDep) {
				// From another deployment with no local email match, account creation is the only
				// page offered.
				return "/u/createFSAccount";
			}
			// Not known in any other data centre by open ID or by email: the user is offered
			// create-or-associate.
			if (isUserNotPresentRemotely(userDetails.get(OAUTH_USER_ID), inputEmail)) {

				// An APPLE response without an email goes to the dedicated error page while
				// "apple.show.new.error.creation" is "true", its default.
				if ("true".equals(AccountsConfiguration.getConfiguration("apple.show.new.error.creation", "true"))
						&& !Util.isValid(inputEmail) && OAuth2ProviderConstants.APPLE.name()
								.equalsIgnoreCase(userDetails.get(OAUTH_PROVIDER))) {
					request.setAttribute("newAppleError", "true");
					return "/accounts/jsp/fsError.jsp";
				}
				
				JSONObject fsJson = Util.getTempAuthTokenDataFromThreadLocal();
				// Page flags come from the temp-token data, or from tokenDetails when there is
				// none.
				fsJson=fsJson==null?tokenDetails:fsJson;
				
				if (Util.isValid(fsJson.optString("blockSignup"))) {
					request.setAttribute("blockSignup", true);
				}
				
				if (Util.isValid(fsJson.optString("blockAssociate"))) {
					request.setAttribute("blockAssociate", true);
				}
				if (Util.isValid(fsJson.optString("hideDC"))) {
					request.setAttribute("hideDC", true);
				}
				// Per-provider "<provider>.associatepage.newui.enabled" picks between the two page
				// paths; it defaults to "false".
				if ("true".equals(AccountsConfiguration.getConfiguration(idProviderConstants.name().toLowerCase() + ".associatepage.newui.enabled", "false"))) {
					return "/ui/unauth/create_or_associate.jsp";
				} else {
					return "/v2/ui/unauth/createOrAssociate.jsp";
				}
			} else {
				java.util.logging.Logger.getLogger(FSConsumerUtil.class.getName()).log(Level.FINE, "Redirecting to remote, account already present in remote for " + inputEmail);
				// The remote location is looked up by email first, then by open ID.
				DCLocation deployment = GeoDCHandler.getUserLocation(inputEmail);
				deployment = deployment == null ? GeoDCHandler.getUserLocationFromOpenID(userDetails.get(OAUTH_USER_ID))
						: deployment;
				// Forwarding happens only to a different location; otherwise nothing is written
				// and null is returned.
				if (deployment != null && !deployment.getLocation().equalsIgnoreCase(DCLUtil.getLocation())) {
					redirectToRemoteDeployment(request, response, deployment, responseJson);
				}
			}
		}
		// Null tells the caller the response was already handled or no page applies.
		return null;
	}

    public static String validateAndGetAzureServiceUrl(IdentityProvider provider, String serviceurl, String servicename, String tenantId) {
    	// Only AZURE with "azure.redirection.to.gadgets" set to "true" rewrites the URL for the
    	// present location and tenant; any other case returns serviceurl unchanged.
    	if(provider == IdentityProvider.AZURE &&
    			"true".equals(AccountsConfiguration.getConfiguration("azure.redirection.to.gadgets", "false"))) {
    		serviceurl = DCLUtil.transformUrl(serviceurl, servicename, DCLUtil.getPresentLocation(), false);
    		serviceurl = Util.getAzureFSBackToURL(serviceurl, servicename,tenantId);
    	}
    	return serviceurl;
    }
    private static String getReturnURL(HttpServletRequest request, HttpServletResponse response, AccountsProto.Account.User user, String servicename, String serviceurl, String iam_CID, ServletContext context, IdentityProvider provider, String tenantId)
            throws Exception {
		serviceurl = validateAndGetAzureServiceUrl(provider, serviceurl, servicename, tenantId);
		User user1 = Util.USERAPI.getUserFromZUID(user.getZuid());
		// The mode of sign-in (SIGNIN plus provider) is recorded and the fs temp token cleared
		// before signinFromIDP writes the response, so null is returned.
		SigninUtil.setModeofSigninAttribute(new int[] { UserOperation.SIGNIN.getValue(), provider.dbValue() });
		clearDataFromDigest(request, response);
		SignInParams params = new SignInParams();
		params.setServiceName(servicename);
		params.setServiceUrl(serviceurl);
		params.setIAM_CID(iam_CID);
		SigninUtil.signinFromIDP(user1, params, request, response, provider, UserOperation.SIGNIN);
		return null;
	}
    
    private static boolean isUserNotPresentRemotely(String openid, String email) {
        // True only when neither the open ID nor the email resolves to a location.
        return GeoDCHandler.getUserLocationFromOpenID(openid) == null && GeoDCHandler.getUserLocation(email) == null;
    }
    public static void redirectToRemoteDeployment(HttpServletRequest request, HttpServletResponse response, DCLocation location,JSONObject fsDetails) throws Exception{
	    // A missing secret is generated (random long followed by milliseconds) only for non-OAuth2
	    // providers; getString throws when fsDetails has no provider.
	    String secret = fsDetails.optString(SECRET_SESSIONATTR_PARAM);
	    if(!Util.isValid(secret) && !OAuthProvider.valueOf(fsDetails.getString("provider")).getProtocol().equals(Protocol.OAUTH2)) {
            secret = new SecureRandom().nextLong()+""+System.currentTimeMillis();
        }
	    String serviceName = fsDetails.optString("servicename");
        String serviceUrl = fsDetails.optString("serviceurl");
	        
        // The secret names the ephemeral cache entry, so the same secret lands on the same Redis
        // node.
        String key = secret + "__fsdcdigest";
        RedisNode cacheNode = (RedisNode) JedisPoolUtil.getCorrectNode(JedisPoolUtil.Pools.EPHEMERAL_POOL, key);
        // Nothing is posted or redirected when the target location is the present one.
        if(!DCLUtil.getPresentLocation().getLocation().equalsIgnoreCase(location.getLocation())){
            // The service URL from fsDetails is used, else the web URL of the named service.
            String redirectUrl = Util.isValid(serviceUrl) ? serviceUrl : Util.SERVICEAPI.getService(serviceName).getWebUrl();
            // The digest is a SHA-512 hex over the secret, target location, a random UUID and the
            // time, so each hand-off gets a new one.
            String digest = IAMUtil.sha512Hex(new String[]{secret,location.getLocation(),UUID.randomUUID().toString(),System.currentTimeMillis()+""});
            DCDigestURI dcDigestURI = SystemResource.getDCDigestURI(location.getLocation());
            // The digest record stores the secret in its email field, starts unvalidated, and
            // stays valid for "iam.dlserver.digest.validity" ms past the DC time, 600000 (ten
            // minutes) by default.
            DCDigest.Builder digObject = DCDigest.newBuilder().setDigest(digest).setEmailId(secret).setLocation(location.getLocation()).setIsValidated(false).setValidUpto(com.zoho.accounts.internal.util.Util.getDCStandardTimeStamp()+AccountsConfiguration.getConfigurationTyped("iam.dlserver.digest.validity", 600000));
            dcDigestURI.POST(digObject.build());
            // A committed response skips the cache write and redirect, though the digest has
            // already been posted.
            if(!response.isCommitted()) {
                redirectUrl = DCLUtil.transformUrl(redirectUrl, serviceName, location,false);
                // The target-location service URL is written into fsDetails before serialising it
                // under "fsjson".
                fsDetails.put("serviceurl", redirectUrl);
                HashMap<String, String> multiMap = new HashMap<String, String>();
                multiMap.put("fsjson", fsDetails.toString());
                // The handshake's scope cookie travels with fsDetails when present.
                String scopecookie = DCLHandshakeAction.getFromState("scope-cookie", null);
                if (scopecookie != null) {
                    multiMap.put("scope-cookie", scopecookie);
                }
                cacheNode.hmset(key, multiMap);
                DCLUtil.setDCLCookies(response, location);
                // The target's fsoauthcallback.dc gets the encoded digest and this deployment's
                // location, plus any email parameter.
                String url = location.getServerUrl().concat("/accounts/fsoauthcallback.dc?vdigest=").concat(Util.encode(digest)).concat("&location=").concat(DCLUtil.getLocation());
                if (request.getParameter("email") != null) {
                	url = url.concat("&email=").concat(Util.encode(request.getParameter("email")));
                }
                response.sendRedirect(url);
            }
        }
    }
	public static boolean sendConfirmationMail(HttpServletRequest request, HttpServletResponse response, String name, String email,JSONObject responseJson) {
		// A fresh code is generated first and used unless a recent one is reused below.
		String randomData = MailUtil.Generator.VerificationCode.generate();
        // Reuse the earlier verification code while it is still within the configured limit
        try {
			if (responseJson.has("vc_timestamp")) {
				long initialTime = IAMUtil.getLong(responseJson.getString("vc_timestamp"));
				// Whole minutes since the stored code was made; toMinutes truncates, so 9 min 59 s
				// counts as 9.
				long timeDiff = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - initialTime);
				// "sms.limit.count" (default 10) is the reuse window in minutes: a code 4 minutes
				// old is resent, one 12 minutes old is replaced with a new code and timestamp.
				if (timeDiff < IAMUtil
						.getInt(AccountsConfiguration.getConfiguration("sms.limit.count", "10"))) {
					randomData = responseJson.getString("verification_code");
				} else {
					responseJson.put("verification_code", randomData);
					responseJson.put("vc_timestamp", System.currentTimeMillis());
				}
			} else {
				responseJson.put("verification_code", randomData);
				responseJson.put("vc_timestamp", System.currentTimeMillis());
			}
		} catch (JSONException e) {
			java.util.logging.Logger.getLogger(FSConsumerUtil.class.getName()).log(Level.FINE,"@@@@ Federated Signin Json Exception while setting verification code");
			// A JSON failure returns false before any digest write or mail.
			return false;
		}
        // Store verification code in the temp digest
       setDataInDigest(responseJson.toString(), request, response, true);
       
       // Send mail with verification code
       String message=Util.getI18NMsg(request, "IAM.OPENID.MAIL.MESSAGE", name,randomData);
       // The code reaches the user only inside this mail text; the digest copy is what a later
       // check can compare against.
       message+= Util.getI18NMsg(request, "IAM.OPENID.MAIL.MESSAGE.NEXT");
       // Uses update mode, so an "_iamtt" temp token must already exist; true is returned even if
       // that write failed.
       SendMail.sendMAIL(AccountsConfiguration.ADMIN_EMAIL_ID.toStringValue(), email, Util.getI18NMsg(request, "IAM.MAIL.VERIFICATION.TITLE"), message);
       return true;
    }
	
	public static void putDataInMemCache(String zuid, IdentityProvider idProviderConstants, String servicename, String email,
			Map<String, String> userDetails) {
		// Needs both the bean cache and the provider's per-service setting in isCacheNeeded.
		if (BeanProxy.isCacheEnabled() && isCacheNeeded(idProviderConstants, servicename)) {
			// Caching also requires fs_data and either an email or the TWITTER provider, whose key
			// uses an empty email part.
			if (userDetails.containsKey(OAUTH_FS_DATA)
					&& (Util.isValid(email) || idProviderConstants == IdentityProvider.TWITTER)) {
				java.util.logging.Logger.getLogger(FSConsumerUtil.class.getName()).log(Level.FINE,
						"@@@@Federated Inside cache condition block. ZUID :: ", zuid);
				// The value is the fs_data JSON converted to a VOMap, keyed by zuid, email and
				// provider.
				MemCacheInternalUtil.put(MemCacheConstants.OPTIONAL_POOL,
						MemCacheConstants.getFederatedSigninTokenKey(zuid,
								(idProviderConstants == IdentityProvider.TWITTER) ? "" : email,
								idProviderConstants.dbValue()),
						new VOMap().putAll(Util.convertToJson(userDetails.get(OAUTH_FS_DATA)).toMap()));
			} else {
				java.util.logging.Logger.getLogger(FSConsumerUtil.class.getName()).log(Level.WARNING,
						"@@@Federated Failed to load into redis cache. ZUID :: ", zuid);
			}
		}
	}
    
    public static String createFederatedSigninAccountAndGetReturnUrl(String zaid, HttpServletRequest request, HttpServletResponse response, String digestResponse, String servicename, String serviceurl, String referrer, FSConsumerInterface impl, boolean isNewUserParamNeeded) throws ResourceException, IAMException, ParserConfigurationException, SAXException, IOException, ServletException, Exception{
        // The account is created first; its zuid is then used to load the User for sign-in.
        AccountsProto.Account.User user=createFederatedSigninAccount(zaid, request, digestResponse, servicename, serviceurl, referrer, impl);
        // The Azure tenant id is read from "tid" in the digest JSON when a digest is present.
        serviceurl = validateAndGetAzureServiceUrl(impl.getIdentityProvider(), serviceurl, servicename, IAMUtil.isValid(digestResponse)? (new JSONObject(digestResponse)).optString("tid"):null);
        if (isNewUserParamNeeded) {
    		// "fsuser=new" is added to the service URL only when the caller asks for it.
    		serviceurl = IAMUtil.appendParam(serviceurl, "fsuser", "new");
        }
		// The request is marked as a sign-up and the fs temp token cleared before signinFromIDP
		// writes the response.
		request.setAttribute("is.signup", "true");
		clearDataFromDigest(request, response);
		SignInParams params = new SignInParams();
		params.setServiceName(servicename);
		params.setServiceUrl(serviceurl);
		User user1 = Util.USERAPI.getUserFromZUID(user.getZuid());
		SigninUtil.signinFromIDP(user1, params, request, response, impl.getIdentityProvider(), UserOperation.SIGNUP);
        return null;
    }
    
    /**
     * Links the federated identity that the pending federated sign-in carries to the user who has
     * just signed in with the password, as /u/verifyPassword does, and returns its service URL.
     */
    public static String associateFederatedSigninAccountAndGetReturnUrl(HttpServletResponse response, User user) throws Exception {
        JSONObject fsDetails = com.adventnet.iam.internal.Util.getTempAuthTokenDataFromThreadLocal();
        if (fsDetails == null || !IAMUtil.isValid(fsDetails.optString("provider"))) {
            return null;
        }
        // The provider name is lowercased before valueOf, so it must match a lowercase
        // OAuthProvider constant.
        OAuthProvider oauthProvider = OAuthProvider.valueOf(fsDetails.getString("provider").toLowerCase());
        // The provider response saved as FS_RESPONSE is parsed by that provider's consumer into
        // the same detail map used elsewhere.
        Map<String, String> details = getFSConsumerImpl(oauthProvider).getDataMap(fsDetails.optString(FS_RESPONSE));
        OpenIDUtil.addOpenId(user.getZaid(), String.valueOf(user.getZUID()), details.get(OAUTH_EMAIL_ID), details.get(OAUTH_USER_ID), oauthProvider.getIDP().dbValue());
        // The temp token is cleared only after the open ID has been added.
        clearDataFromDigest(IAMUtil.getCurrentRequest(), response);
        return fsDetails.optString("serviceurl", null);
    }

    public static AccountsProto.Account.User createFederatedSigninAccount(String zaid, HttpServletRequest request, String digestResponse,   String servicename, String serviceurl, String referrer, FSConsumerInterface impl) throws ResourceException, IAMException, ParserConfigurationException, SAXException, IOException, ServletException, Exception {
        
        Map<String,String> userDetails = impl.getDataMap(digestResponse);
        
        // The provider uid is required; without it the method logs and returns null.
        String inputId = userDetails.get(OAUTH_USER_ID);
        request.setAttribute("OPEN_ID", inputId);
        IdentityProvider idProviderConstants = impl.getIdentityProvider();
        if(inputId != null)
        {
            AccountsProto.Account.User user=null;
            String inputEmail = userDetails.get(OAUTH_EMAIL_ID);
            boolean isEmailVerified=true;
            // With no provider email the form's "email" parameter is used and treated as
            // unverified.
            if(inputEmail == null){
                inputEmail = request.getParameter("email");
                isEmailVerified=false;
            }
            request.setAttribute("servicename", servicename);
            user = OpenIDUtil.addNewOpenIDUser(zaid, inputEmail, userDetails.get(OAUTH_FIRST_NAME), null, 
                    userDetails.get(OAUTH_USERNAME), inputId, userDetails.get(OAUTH_LANGUAGE), (request.getParameter("country") != null ? request.getParameter("country"):""),"", request.getLocale(), request.getRemoteAddr(), referrer, idProviderConstants.dbValue(),isEmailVerified,userDetails);
            // With a target organisation, the invitation for this email gets status 1.
            if(zaid !=null){
            	AccountsProto.Account.Invitation protoInvitation = AccountsProto.Account.Invitation.newBuilder().setInviteStatus(1).build();
				Accounts.getInvitationURI(zaid, inputEmail).PUT(protoInvitation);
            }
            // An unverified email also gets the placeholder address, lowercased, registered
            // against the provider uid.
            if(!isEmailVerified)
            {
                String email = userDetails.get(OAUTH_USER_ID)+"@"+idProviderConstants.name()+OPENID_SUFFIX+".com";
                CSPersistenceAPIImpl.updateOpenId(user.getParent().getZaid(),email.toLowerCase(), IAMUtil.getLong(user.getZuid()), idProviderConstants.dbValue(), userDetails.get(OAUTH_USER_ID));
            }
            if(user != null){
                String pic = userDetails.get(OAUTH_PIC_URL); //Picture_url is not boolean, hence it is fetched as String
                boolean default_img = false;
                pic = (!default_img) ? pic : null;
                if(Util.isValid(pic)) 
                {
                    // A non-empty picture URL from the provider replaces the new user's photo.
                    OpenIDUtil.changeUserPhoto(user.getParent().getZaid(),user.getZuid(), pic);
                }
                putDataInMemCache(user.getZuid(), idProviderConstants,servicename, inputEmail, userDetails);
            }
            return user;
        }
        
        java.util.logging.Logger.getLogger(FSConsumerUtil.class.getName()).log(Level.WARNING, "@@@@ Input Id is not obtained\n DigestResponse for :{0} ", new Object[]{idProviderConstants.getDomain()});
        return null;
    }
    
    public static String getErrorMessage(int errorType, HttpServletRequest request, String idp) {
        // Passes one empty data value; types that read data[1] need the varargs overload.
        return getErrorMessage(errorType,request,idp,"");
    }
    public static String getErrorMessage(int errorType, HttpServletRequest request, String idp, String ... data) {
    switch(errorType) {
        case INVALID_EMAIL_ADDRESS:
            return Util.getI18NMsg(request, "IAM.OPENID.INVALID_EMAIL_ADDRESS");
            
        case UNAUTHORIZED_REQUEST:
            return Util.getI18NMsg(request, "IAM.OPENID.UNAUTHORIZED_REQUEST", idp);
            
        case INVALID_OPENID:
            return Util.getI18NMsg(request, "IAM.OPENID.INVALID_OPENID", idp);
            
        case UNSUPPORTED_DOMAIN:
            return Util.getI18NMsg(request, "IAM.OPENID.GOOGLE_UNSUPPORTED_DOMAIN", idp);
            
        case INVALID_INVITATION:
            return Util.getI18NMsg(request, "IAM.ERROR.CODE.O118");
            
        case ACCESS_DENIED:
            return Util.getI18NMsg(request, "IAM.FEDERATED.SIGNIN.USER.ACCESS.DENIED", idp);
            
        // Needs data[0] and data[1]; the provider and both values are HTML-attribute encoded.
        case EMAIL_CONFLICT:
            return Util.getI18NMsg(request, 
                                    Util.getI18NMsg(request, "IAM.OPENID.ERROR.ACCOUNTCONFLICT.DESCRIBTION", IAMEncoder.encodeHTMLAttribute(idp), IAMEncoder.encodeHTMLAttribute(data[0]), IAMEncoder.encodeHTMLAttribute(data[1])));
            
        case DISABLE_THIRDPARTY_SIGNIN:
            // data[1] is optional here and becomes "" when only one value is given.
            return Util.getI18NMsg(request, "IAM.ORGPOLICY.DISABLED.THIRDPARTY.SIGNIN",data[0],data.length == 1? "":data[1]);
            
        case UNVERIFIED_OPENID_USER:
            return Util.getI18NMsg(request, "IAM.FEDERATED.SIGNIN.UNVERIFIED.USER", idp);
            
        case BLOCKED_EMAIL_DOMAIN:
            // data[0] is required.
            return Util.getI18NMsg(request, "IAM.BLOCKED.EMAIL.DOMAIN.MESSAGE", data[0], idp);
            
        case ACCOUNT_LOCKED:
            return Util.getI18NMsg(request, "IAM.ERROR.USER.BLOCKED", idp);
            
        default:
            // Unlisted types, e.g. INTERNAL_ERROR, get the generic Z101 message.
            return Util.getI18NMsg(request, "IAM.ERROR.CODE.Z101");
        }
    }
    
    public static String getErrorTitle(int errorType, HttpServletRequest request) {
        
      switch(errorType) {
        
      // Three denial types share the access-denied title.
      case UNVERIFIED_OPENID_USER :
      case ACCESS_DENIED :
      case BLOCKED_EMAIL_DOMAIN:
          return Util.getI18NMsg(request,"IAM.ACCESS.DENIED"); 
          
      case EMAIL_CONFLICT:
          return Util.getI18NMsg(request,"IAM.FEDERATED.SIGNIN.EMAIL.CONFLICT");
          
      case DISABLE_THIRDPARTY_SIGNIN:
          return Util.getI18NMsg(request,"IAM.ACCESS.DENIED");
          
      default:
          return Util.getI18NMsg(request, "IAM.ERROR.GENERAL");
      }
      
    }

    public static boolean verifyOAuth1Response(HttpServletRequest request, IdentityProvider provider) throws IAMException
    {    	
    	// A "denied" parameter means the user cancelled at the provider and raises OA103.
    	if(Util.isValid(request.getParameter("denied")))
        {
        	throw new IAMException(IAMException.IAMErrorCode.OA103);
        }
    	
        // Call back from OAuth for the provider
        if(!(Util.isValid(request.getParameter("oauth_token")) && Util.isValid(request.getParameter("oauth_verifier"))))
        {
        	LOGGER.log(Level.SEVERE, "Oauth Token or verifier not received for provider :: "+provider.name());
        	throw new IAMException(IAMException.IAMErrorCode.OA103);
        }
        return true;
    }
    
    public static String getOAuth2ResponseParam(HttpServletRequest request, String providerName, String clientID, String clientSecret) throws IAMException 
    {
    	// The redirect_uri sent with the code is recomputed the same way as in the authorize step.
    	return getOAuth2ResponseParam(request.getParameter("code"), getOAuth2CallBackUrl(providerName, request),  clientID, clientSecret);
    }
    
    public static String getOAuth2ResponseParam(String code, String oauthResponseUrl, String client_id, String clientSecret) throws IAMException
    {
    	// Builds the form body of the authorization-code token request, e.g.
    	// "code=..&client_id=..&client_secret=..&redirect_uri=..&grant_type=authorization_code";
    	// null when no code came back.
    	if(Util.isValid(code)) {
    		String requestParams = "";
    		requestParams += "code="+Util.encode(code);
            requestParams += "&client_id="+Util.encode(client_id);
            requestParams += "&client_secret="+Util.encode(clientSecret);
             // redirect_uri is left out when no callback URL is known.
             if(Util.isValid(oauthResponseUrl))
            {
            	requestParams += "&redirect_uri="+Util.encode(oauthResponseUrl);
            }
    		requestParams += "&grant_type=authorization_code";
    		return requestParams;
    	}
    	return null;
    }
    
    public static String getOAuth2RedirectUrl(HttpServletRequest request, String state, String providerName, String clientID){
        String oauthResponseUrl = getOAuth2CallBackUrl(providerName, request);
        // The provider name is uppercased to find its OAuth2ProviderConstants entry; an unknown
        // name throws IllegalArgumentException.
        OAuth2ProviderConstants providerConstants = OAuth2ProviderConstants.valueOf(providerName.toUpperCase());
        
        String oauthProviderUrl = providerConstants.getProviderUrl();
        oauthProviderUrl += "?response_type="+providerConstants.getResponseType() + "&client_id="+clientID;
        oauthProviderUrl += "&"+providerConstants.getScopeParamName()+"="+providerConstants.getScopes();
        oauthProviderUrl += "&redirect_uri="+Util.encode(oauthResponseUrl);
        oauthProviderUrl += "&state="+Util.encode(state);
        // select_account is added for every provider in this variant.
        oauthProviderUrl += "&prompt=select_account"; //setting as default for all oauth2 providers
        if (providerName.equalsIgnoreCase(IdentityProvider.APPLE.name())) { //supporting Apple Signin
             // APPLE receives form_post so its response arrives as a POST body.
             oauthProviderUrl+="&response_mode="+"form_post";
         }
        return oauthProviderUrl;
    }
    
    public static String handleOAuthRequest(HttpServletRequest request, OAuthProvider providerName, FederatedActionsImpls impl, JSONObject fsDetails) throws IAMException {
        // The OAuthProvider name must also exist in OAuth1ProviderConstants.
        OAuth1ProviderConstants providerConstants = OAuth1ProviderConstants.valueOf(providerName.name().toUpperCase());
        // The request-token call also stores the state secret in fsDetails through the callback
        // URL.
        String responseString = getRequestToken(request,providerConstants, impl, fsDetails);
        if(!checkOAuthError(providerConstants, responseString)){
            // The response is form-encoded; only oauth_token and oauth_token_secret are picked
            // out.
            String[] params = responseString.split("&");
            String requestToken = null;
            String requestTokenSecret =  null;
            if(params != null && params.length > 0){
                String[] eachParamArray = null;
                for(String param : params) {
                    eachParamArray = param.split("=");
                    if("oauth_token".equals(eachParamArray[0])) {
                        requestToken = eachParamArray[1];
                    } 
                    else if("oauth_token_secret".equals(eachParamArray[0])){
                        requestTokenSecret =  eachParamArray[1];
                    }
                }
            }
            if(Util.isValid(requestTokenSecret)){
                try {
                    // The token secret is encrypted before storage in fsDetails; an encryption
                    // failure is logged and the flow continues without it.
                    requestTokenSecret = CryptoUtil.EAREncrypt(ENCRYPTIONKEY, requestTokenSecret, false);
                    fsDetails.put(FSConsumerUtil.OAUTH_SECRET_PARAM,requestTokenSecret);
                } catch (Exception e) {
                    java.util.logging.Logger.getLogger(FSConsumerUtil.class.getName()).log(
                            Level.WARNING, "exception whiel encrypting token secret ", e);
                }
            }
            // The user is sent to the provider's authorize URL carrying the request token.
            return providerConstants.getOAuthorizeUrl()+"?&oauth_token="+requestToken;
        }
        else {
        	throw new IAMException(IAMException.IAMErrorCode.Z117);
        }
    }
    
    public static String handleOAuth2Request(HttpServletRequest request, OAuthProvider provider, FederatedActionsImpls impl, JSONObject fsDetails)
    {
    	String providerName = provider.name();
    	OAuth2ProviderConstants idpProvider = OAuth2ProviderConstants.valueOf(providerName.toUpperCase());
    	String oauthProviderUrl = idpProvider.getProviderUrl();
    	String zService = fsDetails.optString("ZService");
        // Client id is chosen per zService (from the "ZService" key) and service name.
        oauthProviderUrl += "?response_type="+idpProvider.getResponseType() + "&"+idpProvider.getClientIDParamName()+"="+idpProvider.getClientID(zService, fsDetails.optString("servicename"));
        oauthProviderUrl += "&"+idpProvider.getScopeParamName()+"="+idpProvider.getScopes(fsDetails.optString("servicename"));
        String oauthResponseUrl = getOAuth2CallBackUrl(idpProvider.name(), request);
        oauthProviderUrl += "&redirect_uri="+Util.encode(oauthResponseUrl);
        // getState stores the secret in fsDetails, so fsDetails must be persisted after this call
        // for checkOAuth2Error to match on the callback.
        oauthProviderUrl += "&"+"state"+"="+getState(providerName, impl, fsDetails);
        
        if (OAuth2ProviderConstants.APPLE == idpProvider) {
        	oauthProviderUrl += "&response_mode=form_post";
        }
        else if(OAuth2ProviderConstants.GOOGLE == idpProvider) {
            // GOOGLE gets prompt=select_account unless "hideprompt" is exactly "true".
            String prompt = request.getParameter("hideprompt");
        	if(!IAMUtil.isValid(prompt) || !"true".equals(prompt))
        	{
        		oauthProviderUrl += "&prompt=select_account";
        	}
        	
        	String domain = request.getParameter("domain");
        	// A domain parameter is forwarded lowercased as Google's "hd" hint.
        	if(domain != null) {
        		oauthProviderUrl += "&hd="+domain.toLowerCase();
        	}
        }
        
        return oauthProviderUrl;
    }
    
    

}

/*
 * Implements the client-portal internal API on top of a REST resource layer. Each public method
 * first checks that zaid is a client account, and some also check that it is enabled. It then
 * reads or writes users, emails, mobiles, configuration entries, auth domains, SAML settings,
 * OAuth clients, portal admins and app-account members through RestProtoUtil GET, POST, PUT,
 * POSTonPUT and DELETE calls. The mobile flows generate a one-time password, store it on the user,
 * render the caller's message template with it under the ztpl key, and pass the text to sendSMS.
 * sendSMS picks the MTS path or the signed HTTP gateway path in the nested SendSMS class, based on
 * the zaid's configuration. The zaaid-based methods at the end resolve zaaid to a zaid and take
 * different paths depending on whether one exists.
 */
package com.zoho.iam2.rest;

import static com.zoho.accounts.Accounts.getAccountConfigurationURI;
import static com.zoho.accounts.Accounts.getAuthDomainURI;
import static com.zoho.accounts.Accounts.getAuthTokenURI;
import static com.zoho.accounts.Accounts.getMobileScreenNameURI;
import static com.zoho.accounts.Accounts.getPasswordPolicyURI;
import static com.zoho.accounts.Accounts.getPasswordURI;
import static com.zoho.accounts.Accounts.getSamlURI;
import static com.zoho.accounts.Accounts.getUserEmailURI;
import static com.zoho.accounts.Accounts.getUserMobileURI;
import static com.zoho.accounts.Accounts.getUserURI;

import com.adventnet.iam.AppAccount;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ISCScope;
import com.adventnet.iam.ISCTicket;
import com.adventnet.iam.PasswordPolicy;
import com.adventnet.iam.User;
import com.adventnet.iam.VOMap;
import com.adventnet.iam.api.ClientPortalInternalApi;
import com.adventnet.iam.internal.PhoneUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account.User.AuthToken;
import com.zoho.accounts.AccountsProto.Account.User.AuthToken.AuthTokenScope;
import com.zoho.accounts.AccountsProto.Account.User.MobileScreenName;
import com.zoho.accounts.AccountsProto.Account.User.UserEmail;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientScopes;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthJavaScriptDomains;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL;
import com.zoho.accounts.TemplateMessageProto;
import com.zoho.accounts.actions.client.ClientOpenIDConsumer.ClientFederatedDetails;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.OAuthParams;
import com.zoho.accounts.internal.ScopeDetails;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.oauth2.OAuthScope;
import com.zoho.accounts.internal.oauth2.OAuthScopeDetails;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.accounts.mail.SendMail;
import com.zoho.accounts.phone.MTSPortalImplementation;
import com.zoho.accounts.phone.SMS;
import com.zoho.accounts.phone.SMSUtil;
import com.zoho.accounts.phone.TelesignRestAPI;
import com.zoho.accounts.templateengine.TemplateLoader;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no instance fields of its own, so each method works only from its arguments and the
 * remote resources it reads. Instances can therefore be shared between callers without per-call
 * setup.
 */
public class ClientPortalAPIRestProtoImpl extends Cacheable implements ClientPortalInternalApi{

	private static final Logger LOGGER = Logger.getLogger(ClientPortalAPIRestProtoImpl.class.getName());
	
	/**
	 * Default cap on active OAuth clients per zaid used by addNewOAuthClient. A parsable
	 * allowed.client.limit configuration entry on the zaid replaces it for that call.
	 */
	private static final int CLIENTPORTALCLIENTLIMIT=20;

	/**
	 * Replaces oldEmailAddress with newEmailAddress as the user's primary address. Both addresses
	 * must pass the email format check (else U104), and the old one must exist under this zaid and
	 * zuid (else U102). The new address is posted as primary and unverified. The return value is
	 * true only when that POST returned a URI.
	 */
	public boolean updateUserEmailAddress(String zaid, String zuid, String newEmailAddress,String oldEmailAddress,boolean sendMail) throws IAMException{
	    
		if(!ClientPortalUtil.isClientAccount(zaid)){
			throw new IAMException(IAMErrorCode.O101);
		}
	    if(IAMUtil.isValidEmailId(newEmailAddress) && IAMUtil.isValidEmailId(oldEmailAddress))
	    {
	        AccountsProto.Account.User.UserEmail oldEmailResource = RestProtoUtil.GET(getUserEmailURI(zaid, zuid, oldEmailAddress));
	        if(oldEmailResource == null)
	        {
	            throw new IAMException(IAMErrorCode.U102);
	        }
	        else
	        {
	            boolean isAdded = false;
	            Accounts.UserEmailURI emailURi = getUserEmailURI(zaid, zuid);
	            if(sendMail) {
	            	emailURi.addAttribute("send.mail", "true");
	            }
				emailURi.addAttribute("X_FWD_IAM2_API", "true");
	            isAdded = RestProtoUtil.POST(emailURi, AccountsProto.Account.User.UserEmail.newBuilder().setEmailId(newEmailAddress).setIsVerified(false).setIsPrimary(true).build()) != null;
	            
	            // The old address is deleted only after the new one was stored, so a failed POST
	            // leaves the user with the old address instead of none. The result of the DELETE
	            // does not affect the return value.
	            if(isAdded) {
	            	RestProtoUtil.DELETE(getUserEmailURI(zaid, zuid, oldEmailAddress));
	            }
	            return isAdded;
	        }
	        
	    }
	    else
	    {
	        throw new IAMException(IAMErrorCode.U104);  
	    }
	}

	/**
	 * Moves a user's mobile from oldMobile to newMobile and texts a fresh one-time password to the
	 * new number. countryCode is upper-cased for the region check, so it must not be null.
	 * newMobile must be valid for that region (else U103), both numbers must pass the phone format
	 * check, and the old mobile record must exist (U116 in both failure cases). msg is a template
	 * rendered with the password.
	 */
	public boolean updateUserMobile(String zaid, String zuid, String oldMobile, String newMobile, String countryCode,String langcode,String msg) throws IAMException{
	    boolean isAdded=false;
	    JSONObject dataJson=new JSONObject();
        Map<String,Object> rootMap=new HashMap<>();  
        String password=null;
        if(!ClientPortalUtil.isClientAccount(zaid)){
            throw new IAMException(IAMErrorCode.O101);
        }
        if(!PhoneUtil.isValidNumber(newMobile, countryCode.toUpperCase())){
            throw new IAMException(IAMErrorCode.U103, "Invalid Mobile Number");
        }
	    if(IAMUtil.isValidPhoneNumber(oldMobile) && IAMUtil.isValidPhoneNumber(newMobile))
	    {
	        AccountsProto.Account.User.UserMobile um = RestProtoUtil.GET(getUserMobileURI(zaid,zuid, oldMobile));
	        if(um == null)
	        {
	            throw new IAMException(IAMErrorCode.U116);
	        }
	        try
            {   
	            RestProtoUtil.POST(Accounts.getMobileScreenNameURI(zaid,zuid), AccountsProto.Account.User.MobileScreenName.newBuilder().setMobileScreenName(newMobile).setUserMobileStatus(0).build());
	            // isAdded reflects only whether this POST returned a URI. The screen-name POST and
	            // both DELETEs do not change it.
	            isAdded = RestProtoUtil.POST(getUserMobileURI(zaid, zuid, newMobile), AccountsProto.Account.User.UserMobile.newBuilder().setMobile(newMobile).setIsVerified(false).setCountryCode(countryCode).setVerifyType(SMS.SMSType.verification_sms.getIntegerValue()).setMode(AccountsInternalConst.UserMobileMode.RECOVERY_NUMBER.getValue()).build()) != null;
	            RestProtoUtil.DELETE(getUserMobileURI(zaid, zuid, oldMobile));

	            RestProtoUtil.DELETE(Accounts.getMobileScreenNameURI(zaid,zuid,oldMobile)); 
	            
	            // The password must exist before the template is rendered, because the template
	            // reads it from rootMap under ztpl as ONE_TIME_PASSWORD. The same value is stored
	            // on the user with isOneTimePassword set, so the texted code matches the stored
	            // password.
	            password = MailUtil.Generator.VerificationCode.generate();
	            dataJson.put("ONE_TIME_PASSWORD", password);
                rootMap.put("ztpl", dataJson);
                RestProtoUtil.PUT(getUserURI(zaid, zuid), AccountsProto.Account.User.newBuilder().setPassword(AccountsProto.Account.User.Password.newBuilder().setPassword(password).setIsOneTimePassword(true)).build()).getResourceInstance();
                // msg is replaced by the rendered plaintext, so sendSMS receives the final text
                // with the password filled in rather than the raw template.
                msg = TemplateLoader.loadString("plaintext", msg, langcode, rootMap);
                sendSMS(zaid, newMobile, countryCode, langcode, msg);
                return isAdded;
            }
            catch (Exception e)
            {
                LOGGER.log(Level.WARNING,null,e);
            }
            return false;
	    }
	    else
	    {
	        throw new IAMException(IAMErrorCode.U116);  
	    }
	    
	}

	/**
	 * Stores one configuration entry for an enabled client account (O101 when not a client
	 * account, O123 when disabled). The write goes through POSTonPUT on a URI keyed by configName.
	 * The result is true when a URI comes back.
	 */
	public boolean addClientPortalConfiguration(String zaid, String configName, String configValue) throws IAMException {
		AccountsProto.Account account=ClientPortalUtil.getClientAccount(zaid);
		if(account==null){
			throw new IAMException(IAMErrorCode.O101);
		}
		if(!account.getIsEnabled()){
			throw new IAMException(IAMErrorCode.O123);
		}
		return RestProtoUtil.POSTonPUT(getAccountConfigurationURI(zaid,configName), AccountsProto.Account.AccountConfiguration.newBuilder().setConfigName(configName).setConfigValue(configValue).build()) !=null;
	}


	
	/**
	 * This five-argument form still runs the O101 account check first, then always throws a
	 * RuntimeException, so token validation has to go through the four-argument form below.
	 */
	@Override
	public User validateClientAuthToken(String zaid,String authtoken, String serviceName, String scope,boolean isInternal) throws IAMException {
		 if(!ClientPortalUtil.isClientAccount(zaid)) {
			 throw new IAMException(IAMErrorCode.O101);
		 }
		throw new RuntimeException("Method removed");
	}

	/**
	 * Looks up authtoken with its scope rows attached, passing the _@DOUBLE_SLASH@ marker in the
	 * zuid slot. Only tokens whose type equals the authtoken type pass. Their scope ids are
	 * collected as integers and checked by ClientPortalUtil.validateAuthTokenScope against
	 * serviceName and scope. An unknown token or another token type raises Z101 INVALID_TICKET,
	 * and a scope mismatch raises Z101 INVALID_SCOPE. A match returns the User for the token's
	 * parent zuid.
	 */
	public User validateClientAuthToken(String zaid,String authtoken, String serviceName, String scope) throws IAMException {
		if(!ClientPortalUtil.isClientAccount(zaid)) {
			 throw new IAMException(IAMErrorCode.O101);
		 }
		AccountsProto.Account.User.AuthToken authToken = RestProtoUtil.GET(getAuthTokenURI(zaid, "_@DOUBLE_SLASH@",authtoken).addSubResource(Accounts.RESOURCE.AUTHTOKENSCOPE.table()));
		if(authToken == null){
			throw new IAMException(IAMErrorCode.Z101, "INVALID_TICKET");
		}
		if(AccountsConstants.TokenType.authtoken.dbValue().equalsIgnoreCase(authToken.getTokenType()))
		{
			List<Integer> iscScopeIdList = new ArrayList<Integer>();
			if(authToken.getAuthTokenScopeCount() > 0 && authToken.getAuthTokenScopeList() != null) {
				java.util.List<AccountsProto.Account.User.AuthToken.AuthTokenScope> scopes = authToken.getAuthTokenScopeList();
				// Each scope id goes through String.valueOf and Integer.parseInt, so it must fit
				// in int range whatever its type in the proto.
				for (AuthTokenScope iscs : scopes) {
					iscScopeIdList.add(Integer
							.parseInt(String.valueOf(iscs.getScopeId())));
				}
			}
			boolean isValid = ClientPortalUtil.validateAuthTokenScope(serviceName,iscScopeIdList,scope);
			if(isValid) {
				return Util.USERAPI.getUserFromZUID(authToken.getParent().getZuid());
			}
			LOGGER.log(Level.FINE, "Invalid Scope for Token,  Scope :: {0}", scope);
			throw new IAMException(IAMErrorCode.Z101, "INVALID_SCOPE");
		}
		throw new IAMException(IAMErrorCode.Z101, "INVALID_TICKET");
		
	}

	/**
	 * Adds emailId to user zuid as a non-primary, unverified address. A bad format raises U104 and
	 * a missing user raises U101. The duplicate lookup passes the _@DOUBLE_SLASH@ marker instead
	 * of zuid, and any hit raises U106. The method returns true once the POST has been issued,
	 * without looking at the POST's result.
	 */
	public boolean addSecondaryEmail(String zaid, String zuid, String emailId, String ipAddress,boolean sendMail) throws IAMException {
		if(!ClientPortalUtil.isClientAccount(zaid)){
			throw new IAMException(IAMErrorCode.O101);
		}
		if(!IAMUtil.isValidEmailId(emailId)){
			throw new IAMException(IAMErrorCode.U104);
		}
		AccountsProto.Account.User user = RestProtoUtil.GET(Accounts.getUserURI(zaid, zuid));
		if(user == null){
			throw new IAMException(IAMErrorCode.U101);
		}
		UserEmail extemail = RestProtoUtil.GET(Accounts.getUserEmailURI(zaid, "_@DOUBLE_SLASH@",emailId));
		if(extemail != null) 
		{
			throw new IAMException(IAMErrorCode.U106);
		}
		else 
		{
		    Accounts.UserEmailURI iuri = getUserEmailURI(zaid, zuid);
		    if(sendMail) {
		    	iuri.addAttribute("send.mail", "true");
		    }
			AccountsProto.Account.User.UserEmail email = AccountsProto.Account.User.UserEmail.newBuilder().setEmailId(emailId).setIsPrimary(false).setIsVerified(false).build();
			iuri.addAttribute("X_FWD_IAM2_API", "true");
			RestProtoUtil.POST(iuri,email);
		}
		return true;
	}

	/**
	 * Promotes an existing address of zuid to primary. It returns false without writing when the
	 * address is already primary or still unverified, so only verified non-primary addresses are
	 * promoted. A missing user gives U101 and an address not on this user gives U102. The PUT
	 * carries only isPrimary=true on that email's URI.
	 */
	public boolean upatePrimaryEmail(String zaid, String zuid,
			String emailId) throws IAMException {
		if(!ClientPortalUtil.isClientAccount(zaid)){
			throw new IAMException(IAMErrorCode.O101);
		}
		AccountsProto.Account.User user = RestProtoUtil.GET(Accounts.getUserURI(zaid, zuid));
		if(user == null){
			throw new IAMException(IAMErrorCode.U101);
		}
		UserEmail extemail = RestProtoUtil.GET(Accounts.getUserEmailURI(zaid, zuid,emailId));
		if(extemail == null) 
		{
			throw new IAMException(IAMErrorCode.U102);
		}
		else if(extemail.getIsPrimary() == true || extemail.getIsVerified() == false){
			return false;
		}
		else
		{
		    Accounts.UserEmailURI iuri = getUserEmailURI(zaid, zuid,emailId);
		    AccountsProto.Account.User.UserEmail email = AccountsProto.Account.User.UserEmail.newBuilder().setIsPrimary(true).build();
			iuri.addAttribute("X_FWD_IAM2_API", "true");
		    RestProtoUtil.PUT(iuri,email);
		}
		return true;
	}
	
	/**
	 * Delegates with screenName null, so this form needs an emailId that passes the format check
	 * to create anyone.
	 */
	@Override
	public String addUser(String zaid, String emailId, String password, String firstname, String lastname, String displayName, String country, String language, String timezone, String ipAddress, String referrer, String userAgent, boolean sendMail) throws IAMException
	{
		return addUser(zaid, emailId, null, password, firstname, lastname, displayName, country, language, timezone, ipAddress, referrer, userAgent, sendMail);
	}

	/**
	 * Creates a user in an enabled client account and returns the zuid taken from the created
	 * resource URI. At least one identity is required: a non-empty screenName, or an emailId that
	 * passes the email format check; otherwise U104 is raised. A non-empty emailId becomes the
	 * primary unverified email even when a screenName is also given. The user is created with
	 * status 1 and role 0.
	 */
	public String addUser(String zaid, String emailId,String screenName, String password, String firstname, String lastname, String displayName, String country, String language, String timezone, String ipAddress, String referrer,
			String userAgent, boolean sendMail) throws IAMException
	{
		AccountsProto.Account account=ClientPortalUtil.getClientAccount(zaid);
		if(account==null){
			throw new IAMException(IAMErrorCode.O101);
		}
		if(!account.getIsEnabled()){
			throw new IAMException(IAMErrorCode.O123);
		}

		boolean isEmailNotNull = IAMUtil.isValid(emailId);

		// The length check runs only when the enable.defaultpassword.len_validation configuration
		// is exactly "true". The bounds are the default minimum and maximum for orgID -1. For
		// example, with a minimum of 8, a 6-character password raises PP101, and one longer than
		// the maximum raises PP106. A null password skips the check and the user is created
		// without a password.
		if(password!=null) {
			final String isPwdValidationEnabled = AccountsConfiguration.getConfiguration("enable.defaultpassword.len_validation", "false");
			if("true".equals(isPwdValidationEnabled)) {
				long orgID = -1;
				int userPasswordMinLen = Util.getUserPasswordDefaultMinLength(orgID);
				int userPasswordMaxLen = Util.getUserPasswordDefaultMaxLength(orgID);
				if (password.length() < userPasswordMinLen) {
					throw new IAMException(IAMErrorCode.PP101, "Password length should not be less than " + userPasswordMinLen + " character");
				}
				if (password.length() > userPasswordMaxLen) {
					throw new IAMException(IAMErrorCode.PP106, "Password length should not be greater than " + userPasswordMaxLen + " character");
				}
			}
		}


		if(IAMUtil.isValid(screenName) || (isEmailNotNull && IAMUtil.isValidEmailId(emailId)))
		{
			// Optional fields are set only when present, so absent values keep the proto defaults.
			// Country and language are stored lower-cased; display name and status are always set.
			AccountsProto.Account.User.Builder userBuilder = AccountsProto.Account.User.newBuilder().setDisplayName(displayName).setUserStatus(1);
			if(timezone != null)
			{
				userBuilder.setTimezone(timezone);
			}
			if(referrer != null)
			{
				userBuilder.setReferrer(referrer);
			}
			if(IAMUtil.isValid(country))
			{
				userBuilder.setCountryCode(country.toLowerCase());
			}
			
			if(IAMUtil.isValid(firstname))
			{
				userBuilder.setFirstName(firstname);
			}
			
			if(IAMUtil.isValid(lastname))
			{
				userBuilder.setLastName(lastname);
			}
			
			if(IAMUtil.isValid(language))
			{
				userBuilder.setLanguageCode(language.toLowerCase());
			}
			
			if(IAMUtil.isValid(ipAddress))
			{
				userBuilder.setRegistrationIpAddress(ipAddress);
			}
			if(IAMUtil.isValid(timezone))
			{
			    userBuilder.setTimezone(timezone);
			}
			
			if(password!=null) {
				AccountsProto.Account.User.Password userPass = AccountsProto.Account.User.Password.newBuilder().setPassword(password).build();
				userBuilder.setPassword(userPass);
			}
			
			if(isEmailNotNull)
			{
				UserEmail userEmail = AccountsProto.Account.User.UserEmail.newBuilder().setEmailId(emailId).setIsPrimary(true).setIsVerified(false).build();
				userBuilder.addUserEmail(userEmail);
			}
			
			if(IAMUtil.isValid(screenName)) 
			{
				AccountsProto.Account.User.ScreenName sn = AccountsProto.Account.User.ScreenName.newBuilder().setScreenName(screenName).setIsLoginName(false).setIsZohoEmailId(false).build();
				userBuilder.addScreenName(sn);
			}
			userBuilder = userBuilder.setUserRole(0);
			Accounts.UserURI usrUri = getUserURI(zaid);
			// The new user's zuid is the resource instance of the URI returned by POSTing the
			// whole user, with its email, screen name and password, to zaid's user collection in
			// one call.
			String zuid = RestProtoUtil.POST(usrUri,userBuilder.build()).getResourceInstance();
			return zuid;
		}
		else
		{
		    throw new IAMException(IAMErrorCode.U104);
		}
		
		
	}

	/**
	 * Creates a user identified only by a mobile number and texts them a one-time password. The
	 * mobile is reduced to digits and dots before the duplicate lookup and before storage; for
	 * example "+1 (202) 555-0123" becomes "12025550123". Formatted and plain forms of one number
	 * therefore collide and raise U118. A ResourceException is turned into an IAMException by
	 * Util.throwIAMException; other exceptions are logged and give false.
	 */
	public boolean addUser(String zaid, String firstname, String lastname, String mobile, String countryCode, String langcode, String msg) throws IAMException {
		
		if(!ClientPortalUtil.isClientAccount(zaid)){
			throw new IAMException(IAMErrorCode.O101);
		}
		MobileScreenName scr = RestProtoUtil.GET(getMobileScreenNameURI(zaid, "_@DOUBLE_SLASH@",mobile != null ? mobile.replaceAll("[^\\d.]", "") : mobile));
		Map<String,Object> rootMap=new HashMap<>();
        JSONObject dataJson=new JSONObject();
		if(scr != null) {
			throw new IAMException(IAMErrorCode.U118);
		}
		else 
		{
			String password=null;
			try
			{
				AccountsProto.Account.User.Builder userBuilder = AccountsProto.Account.User.newBuilder();
				// The format check runs on the raw input, while the duplicate lookup above already
				// used the stripped form. A raw value that fails returns false without creating
				// anything.
				if(!com.zoho.accounts.internal.util.Util.isValidPhoneNumber(mobile)){
					return false;
				}
				mobile = mobile.replaceAll("[^\\d.]", "");
				if(!PhoneUtil.isValidNumber(mobile, countryCode.toUpperCase())){
	                throw new IAMException(IAMErrorCode.U103, "Invalid Mobile Number");
	            }
				
				if(Util.isValid(firstname)){
					userBuilder.setFirstName(firstname);
				}
				if(Util.isValid(lastname)){
					userBuilder.setLastName(lastname);
				}
				
				// The mobile is added as the primary, unverified recovery number together with a
				// mobile screen name of the same digits. The one-time password travels in the same
				// user POST, so a single create call writes all three.
				userBuilder.addUserMobile(AccountsProto.Account.User.UserMobile.newBuilder().setCountryCode(countryCode).setMobile(mobile).setMode(AccountsInternalConst.UserMobileMode.RECOVERY_NUMBER.getValue()).setIsVerified(false).setVerifyType(SMS.SMSType.verification_sms.getIntegerValue()).setIsPrimary(true));
				userBuilder.addMobileScreenName(AccountsProto.Account.User.MobileScreenName.newBuilder().setMobileScreenName(mobile).setUserMobileStatus(0));
				password = MailUtil.Generator.VerificationCode.generate();
				dataJson.put("ONE_TIME_PASSWORD", password);
				rootMap.put("ztpl", dataJson);
				// Rendering happens before the POST so the message already contains the password.
				// The SMS goes out only after the POST returned, meaning the user exists before
				// the text is sent.
				msg = TemplateLoader.loadString("plaintext", msg, langcode, rootMap);
				
				RestProtoUtil.POST(Accounts.getUserURI(zaid), userBuilder.setPassword(AccountsProto.Account.User.Password.newBuilder().setPassword(password).setIsOneTimePassword(true)).build()).getResourceInstance();
				sendSMS(zaid, mobile, countryCode, langcode, msg);
				return true;
			}
			catch (ResourceException e)
			{
				com.zoho.accounts.internal.util.Util.throwIAMException(e);
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING,null,e);
			}
			return false;
		}
	}

	/**
	 * Issues a new one-time password to an existing user and texts it to mobile. The mobile must
	 * match one of the user's mobile screen names exactly as given, with no stripping applied. The
	 * password replaces the current one through the password URI. Exceptions inside the try block
	 * are logged and turn into false.
	 */
	public boolean reinviteUser(String zaid, String zuid, String mobile,String countryCode,String langCode,String msg) throws IAMException {
		if(!ClientPortalUtil.isClientAccount(zaid)){
			throw new IAMException(IAMErrorCode.O101);
		}
		String password=null;
		Map<String,Object> rootMap=new HashMap<>();
        JSONObject dataJson=new JSONObject();
		try
		{
			AccountsProto.Account.User user = RestProtoUtil.GET(Accounts.getUserURI(zaid, zuid));
			if(user==null)
			{
				throw new IAMException(IAMErrorCode.U101);
			}
			MobileScreenName scr = RestProtoUtil.GET(getMobileScreenNameURI(zaid, zuid,mobile));
			if(scr != null) 
			{
				password = MailUtil.Generator.VerificationCode.generate();
				dataJson.put("ONE_TIME_PASSWORD", password);
				rootMap.put("ztpl", dataJson);
				msg = TemplateLoader.loadString("plaintext", msg, langCode, rootMap);
				RestProtoUtil.PUT(getPasswordURI(zaid, zuid),AccountsProto.Account.User.Password.newBuilder().setPassword(password).setIsOneTimePassword(true).build());
				sendSMS(zaid, mobile, countryCode, langCode, msg);
				return true;
			}
			else 
			{
				throw new IAMException(IAMErrorCode.U116);
			}
		}
		
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING,null,e);
		}
		return false;
		
		
	}
	
	/**
	 * Static helper taking a mobile screen name whose parent carries zaid and zuid. It sets a new
	 * one-time password on that user and texts it with a fixed English message. The country code
	 * comes from the user's mobile record for the same number and the language from the user, so
	 * both records must exist. Exceptions propagate to the caller.
	 */
	public static void setOTPAndsendSMS(MobileScreenName mobileScreenName) throws Exception{
		
		
		String password = MailUtil.Generator.VerificationCode.generate();
		String msg = "Hi the one time password to login is "+password;

		Accounts.UserURI useruri = getUserURI(mobileScreenName.getParent().getZaid(), mobileScreenName.getParent().getZuid());
		AccountsProto.Account.User user = RestProtoUtil.GET(useruri);
		RestProtoUtil.PUT(Accounts.getPasswordURI(mobileScreenName.getParent().getZaid(), mobileScreenName.getParent().getZuid()), AccountsProto.Account.User.Password.newBuilder().setPassword(password).setIsOneTimePassword(true).build()).getResourceInstance();

		AccountsProto.Account.User.UserMobile um = RestProtoUtil.GET(getUserMobileURI(mobileScreenName.getParent().getZaid(),mobileScreenName.getParent().getZuid(),mobileScreenName.getMobileScreenName()));
		sendSMS(mobileScreenName.getParent().getZaid(), mobileScreenName.getMobileScreenName(), um.getCountryCode(), user.getLanguageCode(), msg);
	}

	

	/**
	 * Chooses the SMS path from the zaid's configuration. If mts.appID passes Util.isValid, the
	 * text goes through sendSMSViaMTS and null is returned. Otherwise, if the gateway customer-id
	 * entry passes, SendSMS sends it and the gateway's JSON reply is returned as a string. With
	 * neither entry, nothing is sent and null is returned. A reply that is not JSON makes the
	 * JSONObject constructor throw JSONException.
	 */
	public static String sendSMS(String zaid,String phoneNo,String countryCode,String langcode,String message) throws Exception{

		String response=null;
		if (Util.isValid(Accounts.getAccountConfigurationURI(zaid,"mts.appID").GET())) {
			sendSMSViaMTS(zaid, phoneNo, countryCode, langcode, message);
		}
		else if(Util.isValid(Accounts.getAccountConfigurationURI(zaid,"telesign.id").GET())) {
			SendSMS sms=new SendSMS(zaid);
			PhoneNumberUtil putil = PhoneNumberUtil.getInstance();
			// The number is parsed with libphonenumber using countryCode as the region. It is sent
			// as the country calling code followed by the national number; for example
			// "2025550123" with region "US" gives phone_number=12025550123.
			Phonenumber.PhoneNumber pn = putil.parse(phoneNo, countryCode);
			StringBuilder param = new StringBuilder("phone_number=").append(String.valueOf(pn.getCountryCode()) + String.valueOf(pn.getNationalNumber()));
			param.append("&language=").append(langcode);
			// The message is URL-encoded into the template parameter because params travel as a
			// form body or query string. An empty message leaves the parameter out.
			if(Util.isValid(message)) {
				param.append("&template=").append(URLEncoder.encode(message));
			}
			response = sms.connectAndGet(param.toString());
			JSONObject jsonResponse =  new JSONObject(response);
			return jsonResponse.toString();

		}
		return null;
	}

	/**
	 * Sends through MTSPortalImplementation for zaid, tagged with the signup use case name and its
	 * int value. Any exception is logged and null is returned, so a failed send and a null reply
	 * look the same to the caller.
	 */
	public static String sendSMSViaMTS(String zaid,String phoneNo,String countryCode,String langcode,String message) throws IAMException {
		try {
			MTSPortalImplementation mts = new MTSPortalImplementation(zaid);
			return mts.sendSms(phoneNo, countryCode, langcode, null,message, null, AccountsInternalConst.MobileSMSUseCase.signup.toString(), -1,
					AccountsInternalConst.MobileSMSUseCase.signup.getIntValue());

		} catch (Exception e) {
			LOGGER.log(Level.WARNING,null,e);
		}
		return null;
	}

    /**
     * Convenience overload: a single redirect URL becomes a one-element array (null stays null),
     * and the type defaults to EXTERNA_USER.
     */
    public VOMap<String> addNewOAuthClient(String zaid, String adminZuid, String clientName, String domain, String redirectURL, String[] scopes) throws IAMException
    {
        return addNewOAuthClient(zaid, adminZuid, clientName, domain, redirectURL!=null?new String[] {redirectURL}:null,scopes,AccountsInternalConst.OAuthConstants.OAuthClientType.EXTERNA_USER.getType());
    }

	public VOMap<String> addNewOAuthClient(String zaid, String adminZuid,String clientName, String domain, String[] redirectURLs, String[] scopes, int type) throws IAMException {
		return addNewOAuthClient(zaid, adminZuid, clientName, domain, redirectURLs, scopes, null, type);
	}

	public VOMap<String> addNewOAuthClient(String zaid, String adminZuid,String clientName, String domain, String[] redirectURLs, String[] scopes,String[] jsDomains, int type) throws IAMException
	{
		return addNewOAuthClient(zaid, adminZuid,clientName, domain, null, redirectURLs, scopes, jsDomains, type);
	}
	
	/**
	 * Creates an OAuth client in zaid's app group and returns client_id and client_secret, plus
	 * jwt_secret for the two JWT-capable types. The type must report isClientPortalSupported (else
	 * OA108). Redirect URLs are stored as server type. JavaScript domains are stored only for the
	 * two types that use them. Scopes are expanded by OAuthScope.getScopesDetail with the type's
	 * api-key flag, and a scope error becomes Z101.
	 */
	@Override
	public VOMap<String> addNewOAuthClient(String zaid, String adminZuid, String clientName, String domain,String homePageUrl, String[] redirectURLs, String[] scopes, String[] jsDomains, int type) throws IAMException 
	{
		AccountsInternalConst.OAuthConstants.OAuthClientType typ=AccountsInternalConst.OAuthConstants.OAuthClientType.getClienType(type);
        if(!typ.isClientPortalSupported()){
        	throw new IAMException(IAMErrorCode.OA108);
        }

        // Active clients are those with STATUS 1. A ResourceException while counting or reading
        // allowed.client.limit is logged, and the check continues with whatever was read so far,
        // starting from count 0 and limit 20. For EXTERNAL-category types an invalid client name
        // surfaces as Z101.
        long count = 0;
        int limit = CLIENTPORTALCLIENTLIMIT;
        try
        {
            count = OAuthResource.getOAuthClientURI(zaid).getQueryString().setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHCLIENT.STATUS, 1)).build().COUNT();
            if(typ.getOAuthClientCategory() == AccountsConstants.OAuthClientCategory.EXTERNAL) {
            	OAuth2Util.checkClientNamePattern(clientName);
            }
            AccountsProto.Account.AccountConfiguration conf =  Accounts.getAccountConfigurationURI(zaid,"allowed.client.limit").GET();
			if(conf != null) {
				limit = Integer.parseInt(conf.getConfigValue());
			}
        }
        catch (ResourceException e)
        {
            LOGGER.log(Level.WARNING,"Exception while getting number of client count",e);
        } catch (OAuthException e) {
        	throw new IAMException(IAMErrorCode.Z101, e.getMessage());
		}
        // The comparison is strict. With the default limit of 20, a zaid that already has 20
        // active clients may add one more, while one with 21 raises OA110.
        if (count > limit){
        	throw new IAMException(IAMErrorCode.OA110);
        }
		// The app group is keyed by zaid. When the GET finds none, it is created with zaid as its
		// id, name and description, so the client POST below has a parent group.
		OAuthResourceProto.OAuthAppGroup appGrp = RestProtoUtil.GET(OAuthResource.getOAuthAppGroupURI(zaid));
		if(appGrp == null) {
			RestProtoUtil.POSTonPUT(OAuthResource.getOAuthAppGroupURI(zaid), OAuthResourceProto.OAuthAppGroup.newBuilder().setOauthAppGroupId(zaid).setOauthAppGroupName(zaid).setDescription(zaid).build());
		}
		OAuthClient.Builder oauth = OAuthClient.newBuilder().setCreatedBy(adminZuid).setZid(zaid).setClientName(clientName).setClientType(type);
		if(Util.isValid(domain)) {
			oauth.setClientDomain(domain);
		}
		if(Util.isValid(homePageUrl)) {
			oauth.setHomePageUrl(homePageUrl);
		}
		if(redirectURLs != null) {
			for (String redirectURL : redirectURLs) {
				// Each redirect URL is stored with its auto permalink.
				// updateOAuthClientRedirectURL later uses that permalink as the key of the row.
				OAuthRedirectURL.Builder redirectURLBuilder = OAuthRedirectURL.newBuilder().setRedirectUrl(redirectURL).setRedirectUrlApl(AccountsUtil.computeAutoPermaLink(redirectURL));
					redirectURLBuilder.setRedirectUrlType(AccountsInternalConst.OAuthConstants.OAuthRedirectType.SERVER.getValue());
				oauth.addOAuthRedirectURL(redirectURLBuilder);
			}
		}

		if((typ == AccountsInternalConst.OAuthConstants.OAuthClientType.EXTERNAL_CLIENTOAUTH || typ == AccountsInternalConst.OAuthConstants.OAuthClientType.EXTERNAL_CLIENTPORTAL_REMOTE_CLIENTOAUTH) && jsDomains != null )	{
			for (String dom : jsDomains) {
				OAuthJavaScriptDomains.Builder jsDom = OAuthJavaScriptDomains.newBuilder().setDomain(dom).setDomainApl(AccountsUtil.computeAutoPermaLink(dom));
				oauth.addOAuthJavaScriptDomains(jsDom);	
			}
		}
		boolean isapikey = typ.isApiKeyBased();
		List<OAuthScopeDetails> scopeDetails;
		try {
			scopeDetails = OAuthScope.getScopesDetail(scopes,isapikey);
		} catch (OAuthException e) {
			throw new IAMException(IAMErrorCode.Z101, e.getMessage());
		}
		if (scopeDetails != null) 
		{
			for (OAuthScopeDetails indScope : scopeDetails) {
				OAuthClientScopes.Builder scope = OAuthClientScopes.newBuilder()
						.setScopeId(indScope.getGroupID())
						.setScopeType(indScope.getScopeType())
						.setAllowedOperations(indScope.getOperationsAsInt());
				oauth.addOAuthClientScopes(scope);
			}
		}
        // clientID and clientSecret are first read from attributes the POST leaves on oAuthuri. If
        // either is missing, the created client is fetched through the returned URI instead, at
        // the cost of one more GET.
        OAuthResource.OAuthClientURI oAuthuri = OAuthResource.getOAuthClientURI(zaid);
		URI nuri = RestProtoUtil.POST(oAuthuri, oauth.build());
		String clientID = (String) oAuthuri.getAttribute("clientID");
		String clientSecret = (String) oAuthuri.getAttribute("clientSecret");
		if (clientID == null || clientSecret == null) {
			OAuthClient client = RestProtoUtil.GET(nuri);
			clientID = client.getClientId();
			clientSecret = client.getClientSecret();
		}
		VOMap<String> map = new VOMap<String>();
		map.put("client_id", clientID);
		map.put("client_secret", clientSecret);
		if(typ == AccountsInternalConst.OAuthConstants.OAuthClientType.CLIENTPORTAL_APP_JWT_LOGIN || typ == AccountsInternalConst.OAuthConstants.OAuthClientType.EXTERNAL_CLIENTPORTAL_REMOTE_CLIENTOAUTH) {
			// shared key stored as a client property and returned as the JWT secret
			String jkey = MailUtil.Generator.AppPassword.generate(40);
			RestProtoUtil.POST(OAuthResource.getOAuthClientPropertiesURI(zaid, clientID), OAuthClient.OAuthClientProperties.newBuilder().setPropName(AccountsInternalConst.OAuthClientPropertiesConstants.CLIENT_SHARED_KEY.getOAuthClientProperty()).setPropValue(jkey).build());
			map.put("jwt_secret", jkey);
		}
		return map;
	}
    
    public boolean enableZohoAuth(String zaid, String adminZuid, String clientName) throws IAMException 
    {
        return enableZohoAuth(zaid, adminZuid, clientName, false);
    }
    
    /**
     * Registers a new OAuth client with redirect URLs for the generic clientcallback path and for
     * a zaid-specific one under the client server URL, with the scopes email and
     * AAAServer.profile.READ. The client id and secret are saved under zaid as
     * client.<prefix>.clientid and client.<prefix>.clientsecret configuration entries. The
     * provider's bit is then set in the default auth domain's allowed auth types. Resource, OAuth
     * and JSON errors become IAMExceptions carrying the original code or message.
     */
    public boolean enableZohoAuth(String zaid, String adminZuid, String clientName, boolean autoApproveForAdmin) throws IAMException 
    {
        if(!ClientPortalUtil.isClientAccount(zaid))
        {
            throw new IAMException(IAMErrorCode.O101);
        }
        try
        {
            String[] url = new String[2];
            url[0] = IAMProxy.getClientServerURL()+"/accounts/extoauth/clientcallback";
            url[1] = IAMProxy.getClientServerURL()+"/accounts/extoauth/"+zaid+"/clientcallback";
            
            String[] scopes = new String[2];
            scopes[0] = "email";
            scopes[1] = "AAAServer.profile.READ";
            
            List<OAuthScopeDetails> oauthScopeDetails = new OAuthParams().setScopes(scopes).getScopesDetail();
            // IP address and user agent come from the current request when one exists and are null
            // otherwise, so the method also runs outside a request.
            String ipAddress = IAMUtil.getCurrentRequest() != null ?IAMUtil.getCurrentRequest().getRemoteAddr():null;
            String userAgent = IAMUtil.getCurrentRequest()!=null?IAMUtil.getCurrentRequest().getHeader("User-Agent"):null;
            // The client is created in the OAUTH_SPACE app group, not in zaid's own group as
            // addNewOAuthClient does. Only the configuration entries and the auth-domain bit tie
            // it to zaid.
            JSONObject jsobj = OAuth2Util.createOAuthClient(OAuth2Util.OAuthAppGroup.OAUTH_SPACE.getOAuthAppGroupID(), adminZuid, clientName,IAMProxy.getClientServerURL(),null,url,AccountsInternalConst.OAuthConstants.OAuthRedirectType.SERVER,oauthScopeDetails,null,1, 0, ipAddress, userAgent);
            String clientID = (String) jsobj.get("client_id");
            String clientSecret = (String) jsobj.get("client_secret");
            if(autoApproveForAdmin) 
            {
                // With autoApproveForAdmin, the scope details are converted to ScopeDetails and
                // recorded as approved for adminZuid against the new client's client_zid.
                List<ScopeDetails> scopeDetails = OAuthScope.getasScopeDetails(oauthScopeDetails);
                String clientZid = (String) jsobj.get("client_zid");
                OAuth2Util.addApprovedScopeToUser(Util.USERAPI.getUserFromZUID(adminZuid), clientZid, scopeDetails, ipAddress, userAgent);
            }
            RestProtoUtil.POST(getAccountConfigurationURI(zaid), AccountsProto.Account.AccountConfiguration.newBuilder().setConfigName("client."+ClientFederatedDetails.ZOHO.getProviderPrefix()+".clientid").setConfigValue(clientID).build());
            RestProtoUtil.POST(getAccountConfigurationURI(zaid), AccountsProto.Account.AccountConfiguration.newBuilder().setConfigName("client."+ClientFederatedDetails.ZOHO.getProviderPrefix()+".clientsecret").setConfigValue(clientSecret).build());
            
            // Allowed auth types are held as an int mask. A missing default auth domain counts as
            // 0. Only the provider's bit is set, and the result is written back with POSTonPUT
            // under the default domain name.
            AccountsProto.Account.AuthDomain ad = RestProtoUtil.GET(getAuthDomainURI(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME));
			int idp = ad!=null?ad.getAllowedAuthTypes():0;
			BitSet bitSet = AccountsUtil.toBitSet(idp );
			bitSet.set(AccountsConstants.IdentityProvider.ZOHO.dbValue());
			int newIdp = AccountsUtil.toInt(bitSet);
            RestProtoUtil.POSTonPUT(getAuthDomainURI(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME), AccountsProto.Account.AuthDomain.newBuilder().setAllowedAuthTypes(newIdp).setDomainName(AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).build());
            return true;
        }
        catch (ResourceException e)
        {
            throw new IAMException(e.getErrorCodeObj().getErrorCode(),e.getErrorCodeObj().getDescription());
        }
        catch (OAuthException e)
        {
            throw new IAMException(e.getErrorCode().name(),e.getErrorCode().getDescription());
        }
        catch (JSONException e)
        {
            throw new IAMException(IAMErrorCode.Z101,e.getMessage());
        }
        
    }
    
    /**
     * Turns SAML on or off for zaid's saml auth domain. The existing settings are read only to
     * confirm they exist; if they are missing, SAML103 is raised and rethrown. The PUT carries a
     * fresh Saml holding just isSamlEnabled. Other IAMExceptions and all other exceptions are
     * logged and give false.
     */
    public boolean updateSAMLstatus(String zaid,boolean status) throws IAMException {
			if(!ClientPortalUtil.isClientAccount(zaid))
			{
				throw new IAMException(IAMErrorCode.O101);
			}
			try
			{
				AccountsProto.Account.AuthDomain.Saml saml = Util.ORGAPI.getSaml(zaid, "saml");
				if(saml == null) 
				{
					 throw new IAMException(IAMErrorCode.SAML103);
				}
				saml = AccountsProto.Account.AuthDomain.Saml.newBuilder().setIsSamlEnabled(status).build();
				RestProtoUtil.PUT(getSamlURI(zaid, "saml"),saml);
				return true;
			}
			catch (IAMException e)
			{
					if(e.getErrorCodeObj() == IAMErrorCode.SAML103)
					{
							throw e;
					}
					LOGGER.log(Level.WARNING,null,e);
			}
			catch (Exception e)
			{
					LOGGER.log(Level.WARNING,null,e);
			}
			return false;
    }
    
    /**
     * Undoes the federation setup of the enable method above for an enabled client account. It
     * deletes the stored client id and secret configuration entries and clears the provider bit in
     * the default auth domain's mask. The OAuth client in OAUTH_SPACE is not touched here, and the
     * method returns true whatever the DELETEs report.
     */
    public boolean disableZohoAuth(String zaid) throws IAMException
    {
        AccountsProto.Account account=ClientPortalUtil.getClientAccount(zaid);
            if(account==null){
                    throw new IAMException(IAMErrorCode.O101);
            }
            if(!account.getIsEnabled()){
                    throw new IAMException(IAMErrorCode.O123);
            }
        RestProtoUtil.DELETE(getAccountConfigurationURI(zaid, "client."+ClientFederatedDetails.ZOHO.getProviderPrefix()+".clientid"));
        RestProtoUtil.DELETE(getAccountConfigurationURI(zaid, "client."+ClientFederatedDetails.ZOHO.getProviderPrefix()+".clientsecret"));
        
        AccountsProto.Account.AuthDomain ad = RestProtoUtil.GET(getAuthDomainURI(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME));
		int idp = ad!=null?ad.getAllowedAuthTypes():0;
		BitSet bitSet = AccountsUtil.toBitSet(idp );
		bitSet.clear(AccountsConstants.IdentityProvider.ZOHO.dbValue());
		int newIdp = AccountsUtil.toInt(bitSet);
        RestProtoUtil.POSTonPUT(getAuthDomainURI(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME), AccountsProto.Account.AuthDomain.newBuilder().setAllowedAuthTypes(newIdp).setDomainName(AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).build());
        return true;
    }

	/**
	 * Sets a new password after ProtoUtil.verifyPassword accepts oldPassword. A wrong old password
	 * and an invalid new one both raise U110; a missing user raises U101.
	 */
	public boolean changePassword(String zaid, long zuid, String oldPassword, String newPassword) throws IAMException {

		if(!ClientPortalUtil.isClientAccount(zaid)){
			throw new IAMException(IAMErrorCode.O101);
		}
		Accounts.UserURI useruri = Accounts.getUserURI(zaid, zuid);
		AccountsProto.Account.User user = RestProtoUtil.GET(useruri);
		if(user==null)
		{
			throw new IAMException(IAMErrorCode.U101);
		}

		// newPassword is validated before trimming, and the trimmed value is what gets stored.
		if(ProtoUtil.verifyPassword(zaid, zuid, oldPassword) && Util.isValid(newPassword)) {
			newPassword = newPassword.trim();
			RestProtoUtil.PUT(Accounts.getPasswordURI(zaid, zuid), AccountsProto.Account.User.Password.newBuilder().setPassword(newPassword).build());
			return true;
		}
		else
		{
			throw new IAMException(IAMErrorCode.U110);
		}
	}

	/**
	 * type serves both as the ClientFederatedDetails code and as the bit index in the allowed auth
	 * types mask; for example type 3 clears bit 3. Type 0, or a code that maps to no provider,
	 * raises Z101. The provider's client id and secret configuration entries are deleted before
	 * the mask is rewritten.
	 */
	public boolean disableThirdPartyFederation(String zaid, int type) throws IAMException 
	{
	    if(type == 0) {
            throw new IAMException(IAMErrorCode.Z101);
        }
	    ClientFederatedDetails fedMobil = ClientFederatedDetails.valueOfInt(type);
        if(fedMobil == null) 
        {
            throw new IAMException(IAMErrorCode.Z101);
        }
        String prefix = fedMobil.getProviderPrefix();
        RestProtoUtil.DELETE(getAccountConfigurationURI(zaid, "client."+prefix+".clientid"));
        RestProtoUtil.DELETE(getAccountConfigurationURI(zaid, "client."+prefix+".clientsecret"));
        
        AccountsProto.Account.AuthDomain ad = RestProtoUtil.GET(getAuthDomainURI(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME));
		int idp = ad!=null?ad.getAllowedAuthTypes():0;
		BitSet bitSet = AccountsUtil.toBitSet(idp );
		bitSet.clear(type);
		int newIdp = AccountsUtil.toInt(bitSet);
        RestProtoUtil.POSTonPUT(getAuthDomainURI(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME), AccountsProto.Account.AuthDomain.newBuilder().setAllowedAuthTypes(newIdp).setDomainName(AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).build());
		return true;
	}

	/**
	 * Validates type the same way as the disable method. It stores clientID and clientSecret as
	 * client.<prefix> configuration entries and sets bit type in the default auth domain's mask.
	 * The new mask is computed from the auth domain read before the configuration writes, and
	 * those writes do not touch it.
	 */
	public boolean enableThirdPartyFederation(String zaid, String clientID, String clientSecret, int type) throws IAMException {
	    if(type == 0) {
            throw new IAMException(IAMErrorCode.Z101);
        }
	    ClientFederatedDetails fedMobil = ClientFederatedDetails.valueOfInt(type);
        if(fedMobil == null) 
        {
            throw new IAMException(IAMErrorCode.Z101);
        }
        String prefix = fedMobil.getProviderPrefix();
		
        AccountsProto.Account.AuthDomain ad = RestProtoUtil.GET(getAuthDomainURI(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME));
		int idp = ad!=null?ad.getAllowedAuthTypes():0;
		BitSet bitSet = AccountsUtil.toBitSet(idp );
		bitSet.set(type);
		int newIdp = AccountsUtil.toInt(bitSet);
		RestProtoUtil.POST(getAccountConfigurationURI(zaid), AccountsProto.Account.AccountConfiguration.newBuilder().setConfigName("client."+prefix+".clientid").setConfigValue(clientID).build());
	    RestProtoUtil.POST(getAccountConfigurationURI(zaid), AccountsProto.Account.AccountConfiguration.newBuilder().setConfigName("client."+prefix+".clientsecret").setConfigValue(clientSecret).build());
	        RestProtoUtil.POSTonPUT(getAuthDomainURI(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME), AccountsProto.Account.AuthDomain.newBuilder().setAllowedAuthTypes(newIdp).setDomainName(AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).build());
		return true;
	}

	/**
	 * Merges the provider's default scopes into the caller's list and stores the joined result as
	 * client.<prefix>.scopes. Defaults already in the list are not added twice. The list is
	 * modified in place, so it must be mutable. Unknown type codes raise Z101.
	 */
	public boolean addFederationLoginCustomScopes(String zaid, List<String> scopes, int type) throws IAMException 
	{
	    if(!ClientPortalUtil.isClientAccount(zaid)){
            throw new IAMException(IAMErrorCode.O101);
        }
	    ClientFederatedDetails fedMobil = ClientFederatedDetails.valueOfInt(type);
	    if(fedMobil == null) 
        {
            throw new IAMException(IAMErrorCode.Z101);
        }
	    String[] defaultScopes = fedMobil.getDefaultScopes();
	    for (String scp : defaultScopes) 
	    {
            if(!scopes.contains(scp)) {
                scopes.add(scp);
            }
        }
	    String delimiter = fedMobil.getScopeDelimiter();
	    StringBuilder scpBuilder = new StringBuilder("");
	    for (String scope : scopes) 
	    {
            scpBuilder.append(scope).append(delimiter);
        }
	    // Only the final character is removed, which equals the trailing delimiter when the
	    // delimiter is one character long. For example, [a, b] with delimiter " " builds "a b "
	    // and stores "a b". An empty list after merging makes deleteCharAt(-1) throw
	    // StringIndexOutOfBoundsException.
	    scpBuilder.deleteCharAt(scpBuilder.length()-1);
        String prefix = fedMobil.getProviderPrefix();
        String scopeNames = scpBuilder.toString();
        RestProtoUtil.POSTonPUT(getAccountConfigurationURI(zaid, "client."+prefix+".scopes"), AccountsProto.Account.AccountConfiguration.newBuilder().setConfigName("client."+prefix+".scopes").setConfigValue(scopeNames).build());
	    return true;
	}

    /**
     * Always throws UnsupportedOperationException, whatever the arguments.
     */
    public JSONObject getFederatedSigninTokenResponse(String zaid, String zuid, int type) throws IAMException
    {
		throw new UnsupportedOperationException("Database operation is not supported for this api");
    }

	public AccountsProto.Account.AuthDomain.Saml getClientSAMLAuthConfig(String zaid) throws IAMException {
		if (!ClientPortalUtil.isClientAccount(zaid)) {
			throw new IAMException(IAMErrorCode.O101);
		}
		return Util.ORGAPI.getSaml(zaid, "saml");
	}
	
	/**
	 * Goes through Util.clientPortalAPI._getUsers instead of calling this class's method directly,
	 * so the implementation registered there does the lookup.
	 */
	public List<User> getUsers(String zaid,String[] mails) throws IAMException
	{
	   return Util.clientPortalAPI._getUsers(zaid, mails);
	}

    @Override
    public User getUser(String zaid, String emailorphone) throws IAMException {
		if(zaid == null || !Util.isValid(emailorphone)){
			return null;
		}
		Criteria c = null;
		if (IAMUtil.isValidEmailId(emailorphone)) {
			c = new Criteria(Accounts.RESOURCE.USEREMAIL.EMAIL_ID, emailorphone);
		} else if (IAMUtil.isValidIAMMobileFormat(emailorphone) || IAMUtil.isValidPhoneNumber(emailorphone)) {
			c = new Criteria(Accounts.RESOURCE.MOBILESCREENNAME.MOBILE_SCREEN_NAME, emailorphone);
		} else {
			c = new Criteria(Accounts.RESOURCE.SCREENNAME.SCREEN_NAME, emailorphone);
		}
		Accounts.UserURI uri = getUserURI(zaid,"_@DOUBLE_SLASH@").getQueryString().setCriteria(c).build();
		AccountsProto.Account.User user = RestProtoUtil.GET (ProtoToZliteUtil.toUserURIWithSubResources(uri));
        return ProtoToZliteUtil.toUser(user);
    }
	
	 /**
	  * Looks up users of zaid from a mixed array of emails and phone numbers. Entries are sorted
	  * into an email list and a phone list without repeats, and values that are neither are
	  * dropped. Each non-empty list becomes one IN query. The zuids from the email results and
	  * then the phone results are passed to getUsersInternal.
	  */
	 @Override
		public List<User> _getUsers(String zaid,String[] mails) throws IAMException
		{

         if(!ClientPortalUtil.isClientAccount(zaid)){
             throw new IAMException(IAMErrorCode.O101);
         }
		 ArrayList <String> zuidList = new ArrayList<String>(mails.length);
		 List <String> mobileList = new ArrayList<String>(mails.length);
		 List <String> emailsList = new ArrayList<String>(mails.length);
		 UserAPIRestProtoImpl userAPIRestImpl = new UserAPIRestProtoImpl();
		 for (String mailorphone : mails) 
			{
				if(IAMUtil.isValidEmailId(mailorphone)) {
					if(!emailsList.contains(mailorphone)) {
						emailsList.add(mailorphone);
					}
				} else  if(IAMUtil.isValidPhoneNumber(mailorphone)) {
					if(!mobileList.contains(mailorphone)) {
						mobileList.add(mailorphone);
					}
				} 
			}
		 if (emailsList.size() > 0) 
		 {
			AccountsProto.Account.User[] user = RestProtoUtil.GETS(getUserURI(zaid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USEREMAIL.EMAIL_ID, Criteria.Comparator.IN, emailsList)).build());
			if (user !=null && user.length > 0) {
				for (AccountsProto.Account.User u : user) {
					zuidList.add(String.valueOf(u.getZuid()));
				}
			}
		 }
		 if (mobileList.size() > 0) {

			AccountsProto.Account.User [] user = RestProtoUtil.GETS(getUserURI(zaid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERMOBILE.MOBILE,Criteria.Comparator.IN, mobileList)).build());
			if (user !=null && user.length > 0)  {
				for (AccountsProto.Account.User u : user) {
					zuidList.add(String.valueOf(u.getZuid()));
				}
			}
		}
		return userAPIRestImpl.getUsersInternal(zaid,zuidList);
	}

	/**
	 * The shorter overloads fill in false for SAML logout, a null issuer and null JIT attributes
	 * before reaching the full form.
	 */
	public boolean addClientSAMLAuth(String zaid, String samlLoginURL, String samlLogoutURL, String changePasswordURL,
			String publicKey, String algorithm) throws IAMException {
		return addClientSAMLAuth(zaid, samlLoginURL, samlLogoutURL, changePasswordURL, publicKey, algorithm, false);
	}

	public boolean addClientSAMLAuth(String zaid, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm, boolean isSAMLLogoutEnabled) throws IAMException {
		return addClientSAMLAuth(zaid, samlLoginURL, samlLogoutURL, changePasswordURL, publicKey, algorithm, isSAMLLogoutEnabled, null);
	}

	public boolean addClientSAMLAuth(String zaid, String samlLoginURL, String samlLogoutURL, String changePasswordURL,
	                                 String publicKey, String algorithm, boolean isSAMLLogoutEnabled, String issuer) throws IAMException {
		return addClientSAMLAuth(zaid, samlLoginURL, samlLogoutURL, changePasswordURL, publicKey, algorithm, isSAMLLogoutEnabled , issuer, null);
	}

	/**
	 * Creates or replaces SAML settings for zaid. The password URL falls back to the login URL
	 * when changePasswordURL is empty, and issuer and JIT attributes are set only when given.
	 * Without a saml auth domain, one is POSTed whose allowed types start from 0 with SAML added
	 * and the settings embedded. Otherwise the settings are written to the existing domain's saml
	 * URI with POSTonPUT. Any exception is logged and gives false.
	 */
	public boolean addClientSAMLAuth(String zaid, String samlLoginURL, String samlLogoutURL, String changePasswordURL,
			String publicKey, String algorithm, boolean isSAMLLogoutEnabled, String issuer, JSONObject jitAttributes) throws IAMException {
		if (!ClientPortalUtil.isClientAccount(zaid)) {
			throw new IAMException(IAMErrorCode.O101);
		}
		try {
			final AccountsProto.Account.AuthDomain.Saml.Builder s = AccountsProto.Account.AuthDomain.Saml.newBuilder().setAlgorithm(algorithm)
					.setSamlLoginUrl(samlLoginURL).setSamlLogoutUrl(samlLogoutURL)
					.setSamlPasswordUrl(IAMUtil.isValid(changePasswordURL) ? changePasswordURL : samlLoginURL)
					.setPublicKey(publicKey).setIsSamlLogoutEnabled(isSAMLLogoutEnabled);
			if (issuer != null) {
				s.setIssuer(issuer);
			}
			if (Util.isValid(jitAttributes)) {
				s.setJitAttributes(jitAttributes.toString()).build();
			}

			AccountsProto.Account.AuthDomain ad = RestProtoUtil.GET(getAuthDomainURI(zaid, "saml"));

			if (ad == null) {
				RestProtoUtil.POST(getAuthDomainURI(zaid),
						AccountsProto.Account.AuthDomain.newBuilder().setDomainName("saml")
								.setAllowedAuthTypes(AccountsUtil.getAllowedLoginTypes(0,
										new AccountsConstants.AuthType[] { AccountsConstants.AuthType.SAML }))
								.setSaml(s).build());

			} else {
				RestProtoUtil.POSTonPUT(getSamlURI(zaid, "saml"), s.build());
			}
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception occured", e);
		}
		return false;
	}

	/**
	 * Returns the DELETE result for the saml settings; an exception is printed and gives false.
	 * The saml auth domain itself is not deleted here.
	 */
	public boolean deleteClientSAMLAuth(String zaid) throws IAMException {
		if (!ClientPortalUtil.isClientAccount(zaid)) {
			throw new IAMException(IAMErrorCode.O101);
		}
		try {
			return RestProtoUtil.DELETE(getSamlURI(zaid, "saml"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Updates call addClientSAMLAuth, which already writes over existing settings, so add and
	 * update behave the same.
	 */
	public boolean updateClientSAMLAuth(String zaid, String samlLoginURL, String samlLogoutURL,
			String changePasswordURL, String publicKey, String algorithm) throws IAMException {
		return addClientSAMLAuth(zaid, samlLoginURL, samlLogoutURL, changePasswordURL, publicKey, algorithm);
	}

	public boolean updateClientSAMLAuth(String zaid, String samlLoginURL, String samlLogoutURL,
			String changePasswordURL, String publicKey, String algorithm, boolean isSAMLLogoutEnabled) throws IAMException {
		return addClientSAMLAuth(zaid, samlLoginURL, samlLogoutURL, changePasswordURL, publicKey, algorithm, isSAMLLogoutEnabled);
	}

	/**
	 * Returns the stored value of configName for a client account, or null when no entry exists.
	 */
	@Override
	public String getClientPortalConfiguration(String zaid, String configName) throws IAMException {
		if (!ClientPortalUtil.isClientAccount(zaid)) {
			throw new IAMException(IAMErrorCode.O101);
		}
		AccountsProto.Account.AccountConfiguration conf = RestProtoUtil.GET(Accounts.getAccountConfigurationURI(zaid,configName));
        return conf != null ? conf.getConfigValue() : null;
	}

	/**
	 * Looks up the redirect URL row by the auto permalink of oldRedirectURL and replaces its URL
	 * with newRedirectURL. Returns false without any call when either URL is empty; otherwise true
	 * when the PUT returns a URI.
	 */
	public boolean updateOAuthClientRedirectURL(String zaid, String clientID, String oldRedirectURL, String newRedirectURL) throws IAMException 
	{
		if(!ClientPortalUtil.isClientAccount(zaid)){
			throw new IAMException(IAMErrorCode.O101);
		}
		if(Util.isValid(oldRedirectURL) && Util.isValid(newRedirectURL)) {
			URI uri = RestProtoUtil.PUT(OAuthResource.getOAuthRedirectURLURI(zaid, clientID, AccountsUtil.computeAutoPermaLink(oldRedirectURL)), OAuthRedirectURL.newBuilder().setRedirectUrl(newRedirectURL).build());
			return uri!=null;
		}
		return false;
	}

	/**
	 * Copies a PasswordPolicy into two POSTonPUT writes on the default auth domain, auth domain
	 * first. The failed-login limit and lock period go on the auth domain itself. Lengths,
	 * character counts, expiry, mixed case (via ProtoConverterUtil.booleanToInt) and history go on
	 * its password policy. Exceptions are printed and give false.
	 */
	public boolean enablePasswordpolicy(String zaid, PasswordPolicy pp) throws IAMException {
		AccountsProto.Account account=ClientPortalUtil.getClientAccount(zaid);
		if(account==null){
			throw new IAMException(IAMErrorCode.O101);
		}
		if(!account.getIsEnabled()){
			throw new IAMException(IAMErrorCode.O123);
		}
		try {
			AccountsProto.Account.AuthDomain.PasswordPolicy.Builder pb = AccountsProto.Account.AuthDomain.PasswordPolicy.newBuilder();
			pb.setMaxLen(pp.getMaximumPasswordLength()).setMinLen(pp.getMinimumPasswordLength());
			pb.setMinNumericChars(pp.getMinimumNumericChars()).setMinSpecialChars(pp.getMinimumSpecialChars());
			pb.setPassExpiry(pp.getPasswordExpiryDays()).setMixedCase(ProtoConverterUtil.booleanToInt(pp.isMixedCaseEnforced()));
			pb.setPasswordHistory( pp.getNumberOfPasswordsToRember() );
			AccountsProto.Account.AuthDomain.Builder adb = AccountsProto.Account.AuthDomain.newBuilder().setAllowedFailedLoginAttempts(pp.getMaxInvalidLoginAttempts()).setLockPeriod(pp.getAccountLockPeriod());
			RestProtoUtil.POSTonPUT(getAuthDomainURI(zaid,AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME), adb.build());
			RestProtoUtil.POSTonPUT(getPasswordPolicyURI(zaid,AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME), pb.build());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return  false;
	}

	/**
	 * Removes only the default auth domain's password policy. The failed-login and lock values
	 * written by enablePasswordpolicy stay on the auth domain.
	 */
	public boolean disablePasswordpolicy(String zaid) throws IAMException {
		if(!ClientPortalUtil.isClientAccount(zaid)){
			throw new IAMException(IAMErrorCode.O101);
		}
		return RestProtoUtil.DELETE(getPasswordPolicyURI(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME));
	}

	/**
	 * Update and enable are the same write.
	 */
	public boolean updatePasswordpolicy(String zaid, PasswordPolicy pp) throws IAMException {
		return this.enablePasswordpolicy(zaid, pp);
	}

	/**
	 * Reads the default auth domain through ProtoToZliteUtil and converts it into a PasswordPolicy
	 * for zaid.
	 */
	public PasswordPolicy getPortalPasswordPolicy(String zaid) throws IAMException {
		if (!ClientPortalUtil.isClientAccount(zaid)) {
			throw new IAMException(IAMErrorCode.O101);
		}
		AccountsProto.Account.AuthDomain ad = ProtoToZliteUtil.toAuthDomain(getAuthDomainURI(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME));
        return ProtoToZliteUtil.toPasswordPolicy(zaid, ad);
	}

	/**
	 * Checks a password for the user who owns email in zaid. A bad email format raises U104 before
	 * the account is checked. An empty password gives false, and after that a non-client zaid
	 * raises O101. An unknown email gives false. Otherwise the owner's zuid, taken from the
	 * email's parent, goes to Util.AUTHAPI.verifyPasswordInternal.
	 */
	public boolean verifyClientPassword(String zaid, String email, String password) throws IAMException
	{
		if(!IAMUtil.isValidEmailId(email)) {
			throw new IAMException(IAMErrorCode.U104);
		}
		if(!IAMUtil.isValid(password)) {
			return false;
		}
		if(!ClientPortalUtil.isClientAccount(zaid)) {
			throw new IAMException(IAMErrorCode.O101);
		}
		UserEmail mail = RestProtoUtil.GET(Accounts.getUserEmailURI(zaid, "_@DOUBLE_SLASH@", email));
		if(mail == null) {
			return false;
		}
		return Util.AUTHAPI.verifyPasswordInternal(zaid, IAMUtil.getLong(mail.getParent().getZuid()), password);
	}

	/**
	 * Deletes clientId only when the OAuth group that owns it is a client account and equals
	 * either the CLIENT account type name or zaid, ignoring case. Otherwise nothing is deleted and
	 * false is returned.
	 */
	public boolean deleteOAuthClientId(String zaid, String clientId) throws IAMException {
		
		if(!Util.isValid(clientId) && !Util.isValid(zaid)){
			throw new IAMException(IAMErrorCode.OA105);
		}

		String groupId = OAuth2Util.getOAuthGroupForClientID(clientId);
		
		if(ClientPortalUtil.isClientAccount(groupId) && (groupId.equalsIgnoreCase(AccountsConstants.AccountType.CLIENT.name()) || groupId.equalsIgnoreCase(zaid)))
		{
			return OAuth2Util.deleteOAuthClient(clientId);
		}
		return false;
	}

	/**
	 * Reads the gateway customer id from zaid's configuration, or returns null when there is no
	 * entry. SendSMS puts it into the Authorization header.
	 */
	public static String getTelesignCustomerId(String zaid) throws IAMException{
		AccountsProto.Account.AccountConfiguration conf = RestProtoUtil.GET(Accounts.getAccountConfigurationURI(zaid,"telesign.id"));
        return conf != null ? conf.getConfigValue() : null;
	}

	/**
	 * Reads the Base64-encoded signing key from zaid's configuration, or returns null when there
	 * is no entry. getAuthSignature decodes it to compute the HMAC.
	 */
	public static String getTelesignRestAPIKey(String zaid) throws IAMException{
		AccountsProto.Account.AccountConfiguration conf = RestProtoUtil.GET(Accounts.getAccountConfigurationURI(zaid,"telesign.apikey"));
        return conf != null ? conf.getConfigValue() : null;
	}

	/**
	 * HTTP client for the SMS gateway, bound to one zaid and always using the VerifySMS request
	 * type. connectAndGet builds the URL, headers and body and calls getAuthSignature, which reads
	 * the key and customer id from that zaid's configuration.
	 */
	public static class SendSMS {

		private TelesignRestAPI.RestRequestType requestType = TelesignRestAPI.RestRequestType.VerifySMS;

		/**
		 * Scheme prefix of the Authorization value. It is followed by a space, the customer id, a
		 * colon and the Base64 signature.
		 */
		private static final String TELESIGN_AUTHHEADER_PREFIX = "TSA";

		private String zaid;

		public SendSMS(String zaid) {
			this.zaid=zaid;
		}

		/**
		 * Builds the string to sign line by line: request method, content type, an empty line,
		 * then each X-TS header as lower-case name:value. The params follow when the request type
		 * is POST and they are non-empty, and the resource URI comes last with no trailing
		 * newline. The string is signed with HMAC-SHA256 when SHA-256 mode is on and HMAC-SHA1
		 * otherwise. A missing key or customer id raises TFA104.
		 */
		private String getAuthSignature(String params) throws Exception{
			// Create authorization signature
			final StringBuilder stringToSign = new StringBuilder(requestType.requestMethod.name()).append("\n");

			String condentType = "application/x-www-form-urlencoded";

			stringToSign.append(condentType).append("\n");
			stringToSign.append("\n");

			Map<String , String> tsHeaders = new HashMap();
			String dateString;
			// The shared date formatter is used only while holding a lock on it, so concurrent
			// senders never format through it at the same time.
			synchronized (TelesignRestAPI.telesignDateFormat) {
				dateString = TelesignRestAPI.telesignDateFormat.format(new Date());
			}
			tsHeaders.put("X-TS-Date", dateString);

			if(SMSUtil.isTSNonceEnabled()) {
				String nonce = System.currentTimeMillis()+"-";
				tsHeaders.put("X-TS-Nonce", nonce);
			}

			if(SMSUtil.isTSSHA256Enabled()) {
				tsHeaders.put("X-TS-Auth-Method", "hmac-sha256");
			}

			// Header lines follow the HashMap's iteration order, not the order the headers were
			// put in.
			for(Map.Entry<String, String> next: tsHeaders.entrySet()) {
				stringToSign.append(next.getKey().toLowerCase()).append(":").append(next.getValue()).append("\n");
			}

			if(requestType.isPostMethod()) {
				if(Util.isValid(params)) {
					stringToSign.append(params).append("\n");
				}
			}
			String restResourceUri = requestType.restAPIUri;
			stringToSign.append(restResourceUri);

			CodecUtil.HMAC hMac = SMSUtil.isTSSHA256Enabled() ? CodecUtil.HMAC.SHA256 : CodecUtil.HMAC.SHA1;

			String signingInput = stringToSign.toString();

			String restApi = ClientPortalAPIRestProtoImpl.getTelesignRestAPIKey(zaid);
			if(restApi == null) {
				throw new IAMException(IAMErrorCode.TFA104);
			}
			byte[] keyBytes = CodecUtil.BASE64_DECODE(ClientPortalAPIRestProtoImpl.getTelesignRestAPIKey(zaid));
			// The signing input is encoded as UTF-8, the same encoding connectAndGet uses when
			// writing params, so the signature covers the bytes that are sent.
			byte[] rawHmac = hMac.hash(keyBytes, signingInput.getBytes("UTF-8"));
			String signature = CodecUtil.BASE64_ENCODE(rawHmac, true);
			String custId = ClientPortalAPIRestProtoImpl.getTelesignCustomerId(zaid);
			if(custId == null) {
				throw new IAMException(IAMErrorCode.TFA104);
			}
			return TELESIGN_AUTHHEADER_PREFIX + " " + custId + ":" + signature;		  
		}

		/**
		 * Sends one request and returns the response body as a single string with line breaks
		 * dropped. For non-POST types the params go in the query string and the connection keeps
		 * HttpURLConnection's default GET. For POST types the params are written as the UTF-8 form
		 * body. Connect time and total processing time are logged at INFO.
		 */
		public String connectAndGet(String params) throws Exception {
			long ourProcessedTime = System.currentTimeMillis();

			HttpURLConnection urlConnection = null;
			InputStream is = null;
			BufferedReader br = null;
			OutputStream os =null;

			String restResourceUri = requestType.restAPIUri;
			// The endpoint is the configured base URL from SMSUtil plus the request type's
			// resource path. That path is also the last line of the signed string.
			String requestUrl = SMSUtil.getTelesignRestAPIUrl() + restResourceUri;

			if(!requestType.isPostMethod()) {
				requestUrl = requestUrl+ "?" + params ;
			}

			try {
				urlConnection = (HttpURLConnection) new URL(requestUrl).openConnection();   
				if(requestType.isPostMethod()) {
					urlConnection.setRequestMethod(requestType.requestMethod.name());
				}
				String cONTENT_TYPE = "application/x-www-form-urlencoded";
				urlConnection.setRequestProperty("Content-Type", cONTENT_TYPE);

				// The signature is computed from the same params string that is sent as body or
				// query, so params must not change between signing and sending.
				String authSignature = getAuthSignature(params);
				urlConnection.setRequestProperty("Authorization", authSignature);

				Map<String , String> tsHeaders = new HashMap();
				String dateString;
				synchronized (TelesignRestAPI.telesignDateFormat) {
					dateString = TelesignRestAPI.telesignDateFormat.format(new Date());
				}
				tsHeaders.put("X-TS-Date", dateString);

				if(SMSUtil.isTSNonceEnabled()) {
					String nonce = System.currentTimeMillis()+"-";
					tsHeaders.put("X-TS-Nonce", nonce);
				}

				if(SMSUtil.isTSSHA256Enabled()) {
					tsHeaders.put("X-TS-Auth-Method", "hmac-sha256");
				}

				for(Map.Entry<String, String> next: tsHeaders.entrySet()) {
					urlConnection.setRequestProperty(next.getKey(), next.getValue());
				}

				if(requestType.isPostMethod()) {
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(true);
					// The output stream is flushed and closed in finally, so the whole body is
					// written before connect and the response are read.
					if(Util.isValid(params)) {
						try {
							os = urlConnection.getOutputStream();
							os.write(params.getBytes("UTF-8"));
						}
						finally {
							if(os != null) {
								os.flush();
								os.close();
							}
						}
					}
				}

				long tsConnectionStartedTime = System.currentTimeMillis();
				urlConnection.connect();                  
				LOGGER.log(Level.INFO, "@@@@ Telesign connection established time :: {0}",System.currentTimeMillis()-tsConnectionStartedTime);
				// The response code picks the stream: HTTP 200 reads the normal body and any other
				// code reads the error body. Gateway errors therefore come back as response text
				// rather than as an IOException from getInputStream.
				StringBuilder sb = new StringBuilder();
				is = urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK ? urlConnection.getInputStream() : urlConnection.getErrorStream();
				br = new BufferedReader(new InputStreamReader(is, AccountsConstants.CharacterEncoding.UTF_8.getValue()));
				String eachLine = br.readLine();
				while(eachLine != null)
				{
					sb.append(eachLine);
					eachLine = br.readLine();
				}
				LOGGER.log(Level.INFO, "@@@@ Our TS processing time :: {0}",System.currentTimeMillis()-ourProcessedTime);
				return sb.toString();
			}
			finally {
				if(br != null) {
					br.close();
				}
				if(is != null) {
					is.close();
				}
			}
		}
	}
	/**
	 * Sets only isEnabled on the account. The O123 checks in this class read that flag through
	 * ClientPortalUtil.getClientAccount.
	 */
	public boolean updatePortalstatus(String zaid, boolean status) throws IAMException {
		if(!ClientPortalUtil.isClientAccount(zaid)) {
			throw new IAMException(IAMErrorCode.O101);
		}
		RestProtoUtil.PUT(Accounts.getAccountURI(zaid), AccountsProto.Account.newBuilder().setIsEnabled(status).build());
		return true;
	}
	
	
	/**
	 * Tears a portal down in order: users are set to status 2, the account is disabled, mobiles
	 * and mobile screen names are deleted, and email records are deleted. Any exception is logged
	 * and gives false, with the steps already done left in place.
	 */
	public boolean deleteClientPortal(String zaid) throws IAMException {

		if(!ClientPortalUtil.isClientAccount(zaid)) {
			throw new IAMException(IAMErrorCode.O101);
		}

		try {
			// Status 2 is written on the user collection URI with no zuid, the same status
			// deleteUsers writes for single users.
			AccountsProto.Account.User.Builder uB = AccountsProto.Account.User.newBuilder().setUserStatus(2);
			RestProtoUtil.PUT(Accounts.getUserURI(zaid), uB.build());
			RestProtoUtil.PUT(Accounts.getAccountURI(zaid), AccountsProto.Account.newBuilder().setIsEnabled(false).build());
			
			AccountsProto.Account.User.UserMobile[] ums = Accounts.getUserMobileURI(zaid,"_@DOUBLE_SLASH@").GETS();
			if(ums != null){
				// The mobile and screen-name deletes run only when the mobile listing is non-null.
				// The email delete that follows runs either way and passes the _@DOUBLE_SLASH@
				// marker for both zuid and email.
				RestProtoUtil.DELETE(Accounts.getUserMobileURI(zaid,"_@DOUBLE_SLASH@"));
				RestProtoUtil.DELETE(Accounts.getMobileScreenNameURI(zaid,"_@DOUBLE_SLASH@"));
			}
			RestProtoUtil.DELETE(Accounts.getUserEmailURI(zaid, "_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@"));
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,"Exception occured",e);
		}
		return false;
	}

	/**
	 * Returns the admin's role, or -1 when the admin record is absent or the lookup throws.
	 */
	public int getPortalAdminUserRole(String zaid , String adminZuid) throws IAMException {
		if(!ClientPortalUtil.isClientAccount(zaid)) {
			 throw new IAMException(IAMErrorCode.O101);
		}
		try {
			AccountsProto.Account.CPortalAdmin uri = Accounts.getCPortalAdminURI(zaid, adminZuid).GET();
			if(uri == null) {
				return -1;
			}
			return uri.getRole();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,"Exception occured",e);
		}
		return -1;
	}

	/**
	 * Adds adminZuid as a portal admin with the given role to an enabled client account.
	 * Exceptions are logged and give false.
	 */
	public boolean addPortalAdminUser(String zaid, String adminZuid, int role) throws IAMException {
		AccountsProto.Account account=ClientPortalUtil.getClientAccount(zaid);
		if(account==null){
			throw new IAMException(IAMErrorCode.O101);
		}
		if(!account.getIsEnabled()){
			throw new IAMException(IAMErrorCode.O123);
		}
		try {
			Accounts.getCPortalAdminURI(zaid).POST(AccountsProto.Account.CPortalAdmin.newBuilder().setZuid(adminZuid).setRole(role).build());
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,"Exception occured while adding the admin user",e);
		}
		return false;
	}

	/**
	 * Rewrites only the role of an existing admin record. Exceptions are logged and give false.
	 */
	public boolean updatePortalAdminUserRole(String zaid, String adminZuid, int role) throws IAMException {
		if(!ClientPortalUtil.isClientAccount(zaid)) {
			 throw new IAMException(IAMErrorCode.O101);
		}
		try {
			Accounts.getCPortalAdminURI(zaid,adminZuid).PUT(AccountsProto.Account.CPortalAdmin.newBuilder().setRole(role).build());
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,"Exception occured while updating the portal admin",e);
		}
		return false;
	}

	/**
	 * Returns the DELETE result for the admin record. Exceptions are logged and give false.
	 */
	public boolean deletePortalAdminUser(String zaid, String adminZuid) throws IAMException {
		if(!ClientPortalUtil.isClientAccount(zaid)) {
			 throw new IAMException(IAMErrorCode.O101);
		  }
		try {
			return Accounts.getCPortalAdminURI(zaid,adminZuid).DELETE();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,"Exception occured while deleting the Portal admin",e);
		}
		return false;
	}

	/**
	 * Returns only admins whose record has ROLE 1, each resolved with getUserFromZUID. Returns
	 * null when the query result is null or any step throws.
	 */
	public List<User> getAllPortalAdminUsers(String zaid) throws IAMException {
		if(!ClientPortalUtil.isClientAccount(zaid)) {
			 throw new IAMException(IAMErrorCode.O101);
		}
		try {
			AccountsProto.Account.CPortalAdmin[] cp = Accounts.getCPortalAdminURI(zaid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.CPORTALADMIN.ROLE,1)).build().GETS();
			if(cp == null) {
				return null;
			}
			List<User> adminUsers = new ArrayList();
			for (AccountsProto.Account.CPortalAdmin admin : cp) {
				adminUsers.add(Util.USERAPI.getUserFromZUID(admin.getZuid()));
			}
			return adminUsers;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,"Exception occured while getting all admin users",e);
		}
		return null;
	}

	/**
	 * Writes displayName and account name together through POSTonPUT on the account URI of an
	 * enabled client account. Exceptions are logged and give false.
	 */
	public boolean updateAccountName(String zaid, String dispalyName, String accName) throws IAMException {
		AccountsProto.Account account=ClientPortalUtil.getClientAccount(zaid);
		if(account==null){
			throw new IAMException(IAMErrorCode.O101);
		}
		if(!account.getIsEnabled()){
			throw new IAMException(IAMErrorCode.O123);
		}
		try {
			 RestProtoUtil.POSTonPUT(Accounts.getAccountURI(zaid), AccountsProto.Account.newBuilder().setDisplayName(dispalyName).setAccountName(accName).build());
			 return true;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,"Exception occured while updating the portalaccount name",e);
		}
		return false;
	}

	/**
	 * Requires the user to exist under zaid (U101). It then closes the account through
	 * Util.USERAPI.closeUserAccount, passing the parsed zuid and two empty strings. That call's
	 * result is returned, and exceptions are logged and give false.
	 */
	public boolean deleteUser(String zaid, String zuid) throws IAMException {
		
		if(!ClientPortalUtil.isClientAccount(zaid)) {
			 throw new IAMException(IAMErrorCode.O101);
		  }
		AccountsProto.Account.User user = RestProtoUtil.GET(getUserURI(zaid, zuid));
		
		if(user==null)
		{
			throw new IAMException(IAMErrorCode.U101);
		}
		try {
			return Util.USERAPI.closeUserAccount(IAMUtil.getLong(zuid), "", "");
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,"Exception occured",e);
		}
		return false;
	}

	/**
	 * Stores a policy value after checking it against AccountsInternalConst.AllowedPolicies.
	 * policyName must equal a constant's name (else A103). The value, parsed as an int from its
	 * string form, must not exceed that constant's value (else CP101); for example with a cap of
	 * 5, "3" is stored and "6" is rejected. A ResourceException on the write is logged as SEVERE
	 * and becomes Z101. A non-numeric value throws NumberFormatException.
	 */
	public boolean changePolicyConfiguration(String zaid, String policyName, Object policyValue) throws IAMException {
		AccountsProto.Account account=ClientPortalUtil.getClientAccount(zaid);
		if(account==null){
			throw new IAMException(IAMErrorCode.O101);
		}
		if(!account.getIsEnabled()){
			throw new IAMException(IAMErrorCode.O123);
		}
		for (AccountsInternalConst.AllowedPolicies ap : AccountsInternalConst.AllowedPolicies.values()) {
			if(policyName.equals(ap.name())) {
				if( Integer.valueOf(policyValue.toString()) <= ap.getValue())
				{
					try {
						 Accounts.getPolicyURI(zaid, policyName).POSTONPUT(AccountsProto.Account.Policy.newBuilder().setPolicyKey(policyName).setPolicyValue(policyValue.toString()).build());
						 return true;
					     } catch (ResourceException e) {
						LOGGER.log(Level.SEVERE,"Exception while adding policy ",e);
						throw new IAMException(IAMErrorCode.Z101,e);
					 }
					 
					 
				}
				else {
				       throw new IAMException(IAMErrorCode.CP101);
		             }
			  }
		}
		throw new IAMException(IAMErrorCode.A103);
	}

	/**
	 * Replaces all scopes of clientId. The zaid comes from the client's OAuth group and must be a
	 * client account. Scope names are expanded with the api-key flag off, every existing scope row
	 * is deleted, and each expanded scope is posted under its id. A failure after the DELETE
	 * leaves only the scopes posted so far. OAuthException becomes OA102 and other exceptions
	 * Z101; an empty clientId returns false.
	 */
	public boolean updateDefaultScopesToClient(String clientId, String[] scopes) throws IAMException {

		if(Util.isValid(clientId))
		{
			String zaid = OAuth2Util.getOAuthGroupForClientID(clientId);
			if(!ClientPortalUtil.isClientAccount(zaid)) 
			{
				throw new IAMException(IAMErrorCode.O101);
			}
			try
			{
				List<OAuthScopeDetails> scopeDetails = OAuthScope.getScopesDetail(scopes,false);
				OAuthResource.getOAuthClientScopesURI(zaid, clientId).DELETE();
				for (OAuthScopeDetails sc : scopeDetails)
				{
					OAuthClientScopes scope = OAuthClientScopes.newBuilder().setScopeId(sc.getGroupID()).setAllowedOperations(sc.getOperationsAsInt()).setScopeType(sc.getScopeType()).build();
					OAuthResource.getOAuthClientScopesURI(zaid, clientId,scope.getScopeId()).POST(scope);
				}
				return true;
			}
			catch (Exception e)
			{
				if(e instanceof OAuthException)
				{
					throw new IAMException(IAMErrorCode.OA102,e);
					
				}
				throw new IAMException(IAMErrorCode.Z101,e);
			}
		}
		return false;
	}

	/**
	 * Deactivates up to 500 users named by email or mobile; a longer array raises U122. Each entry
	 * is resolved through Util.clientPortalAPI.getUser, and the user is set to status 2. Both the
	 * mobile and the email record keyed by that same entry are then deleted. An exception stops
	 * the loop, is logged and gives false, and entries handled before it stay changed.
	 */
	public boolean deleteUsers(String zaid, String[] emailormobiles) throws IAMException {

		if(!ClientPortalUtil.isClientAccount(zaid)){
             throw new IAMException(IAMErrorCode.O101);
        }
		if(emailormobiles.length>500) {
		    throw new IAMException(IAMErrorCode.U122);
		}
		User user = null;
		try {
			for (String emailormobile : emailormobiles) {
				user = Util.clientPortalAPI.getUser(zaid, emailormobile);
				if(user == null) {
					throw new IAMException(IAMErrorCode.U101);
				}
				RestProtoUtil.PUT(getUserURI(zaid,user.getZuid()), AccountsProto.Account.User.newBuilder().setUserStatus(2).build());
				RestProtoUtil.DELETE(getUserMobileURI(zaid, user.getZuid(), emailormobile));
				RestProtoUtil.DELETE(getUserEmailURI(zaid, user.getZuid(), emailormobile));
			}
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,"Exception occured",e);
		}
		return false;
	}

	/**
	 * Replaces the JavaScript domains of a JS-based client. All existing domains are deleted, then
	 * each new one is written under its auto permalink. Returns false for an empty clientId or
	 * when the client is missing or not JS-based. A ResourceException becomes Z101 with its
	 * message.
	 */
	public boolean updateJSDomain(String clientId, String[] jsDomains) throws IAMException {

		if(Util.isValid(clientId))
		{
			try 
			{
				OAuthClient client =  Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(clientId),clientId,false);
				if(client != null && AccountsInternalConst.OAuthConstants.OAuthClientType.getClienType(client.getClientType()).isJSBased()) 
				{
					OAuthResource.getOAuthJavaScriptDomainsURI(client.getParent().getOauthAppGroupId(), client.getClientId()).DELETE();
					for (String domain : jsDomains)
					{
						OAuthResource.getOAuthJavaScriptDomainsURI(client.getParent().getOauthAppGroupId(), client.getClientId(),AccountsUtil.computeAutoPermaLink(domain)).POSTONPUT(OAuthJavaScriptDomains.newBuilder().setDomain(domain).build());
					}
					return true;
				}
			}
			catch (ResourceException e)
			{
				LOGGER.log(Level.WARNING,"Exception while updating js domains",e);
				throw new IAMException(IAMErrorCode.Z101, e.getErrorMessage());
			}
		}
		return false;
	}

	/**
	 * Uses the same token lookup and type test as validateClientAuthToken, but returns null
	 * instead of throwing for an unknown or non-authtoken token, and does not check scopes. Each
	 * scope id is mapped through CSPersistenceAPIImpl.getISCScope, and the ticket is built for the
	 * token owner's zuid and the token string.
	 */
	public ISCTicket validateAndGetAsISCTicket(String zaid, String authtoken) throws IAMException {
		if(!ClientPortalUtil.isClientAccount(zaid)) {
			 throw new IAMException(IAMErrorCode.O101);
		 }
		AuthToken authToken = RestProtoUtil.GET(getAuthTokenURI(zaid, "_@DOUBLE_SLASH@",authtoken).addSubResource(Accounts.RESOURCE.AUTHTOKENSCOPE.table()));
		if(authToken == null){
			return null;
		}
		if(AccountsConstants.TokenType.authtoken.dbValue().equalsIgnoreCase(authToken.getTokenType()))
		{
			List<ISCScope> iscScopeIdList = new ArrayList<ISCScope>();
			if(authToken.getAuthTokenScopeCount() > 0 && authToken.getAuthTokenScopeList() != null) 
			{
				java.util.List<AccountsProto.Account.User.AuthToken.AuthTokenScope> scopes = authToken.getAuthTokenScopeList();
				for (AuthTokenScope iscs : scopes) 
				{
					int scopeID = IAMUtil.getInt(String.valueOf(iscs.getScopeId()));
        					iscScopeIdList.add(CSPersistenceAPIImpl.getISCScope(scopeID));
				}
			}
			return new ISCTicket(IAMUtil.getLong(authToken.getParent().getZuid()), authtoken, null, -1L, "false", iscScopeIdList, null);
		}
		return null;
	}

	/**
	 * Raises CP105 whenever a current user is set, so it only answers calls made without one.
	 * Otherwise zid counts as a portal when getPortalZAIDFromZAAID returns non-null for it.
	 * Resource errors become Z101.
	 */
	public boolean isClientPortal(String zid) throws IAMException 
	{
	    if(IAMUtil.getCurrentUser()!=null){
	        throw new IAMException(IAMErrorCode.CP105);
	    }
		try
		{
			return RestProtoUtil.getPortalZAIDFromZAAID(zid) != null;
		}
		catch (ResourceException re)
		{
			throw new IAMException(IAMErrorCode.Z101,re);
		}
	}

	/**
	 * Returns null for an empty zaaid without any lookup; otherwise returns whatever
	 * getZAIDFromZAAID gives.
	 */
	public String getZAIDfromZAAID (String zaaid) throws IAMException 
	{
	    String zaid = null;
	    if(Util.isValid(zaaid)) 
        {
            zaid  = RestProtoUtil.getZAIDFromZAAID(zaaid);
        }
	    return zaid;
	}

	/**
	 * Creates an app account of orgType on a client account and returns its zaaid. With no zaid, a
	 * new CLIENT account is created from screenName and displayName; a given value is treated as a
	 * zaaid and resolved to its zaid. The zaid is set as the current client portal before the app
	 * account is added. A current user must be set, since its zuid becomes createdBy.
	 */
	public String createPortal(int orgType, String zaid, String screenName, String displayName) throws IAMException {
		if (!Util.isValid(zaid)) {
			zaid = RestProtoUtil
					.POST(Accounts.getAccountURI(), AccountsProto.Account.newBuilder().setAccountName(screenName)
							.setDisplayName(displayName).setAccountType(AccountsConstants.AccountType.CLIENT.name()).build())
					.getResourceInstance();
		} else {
			zaid = RestProtoUtil.getZAIDFromZAAID(zaid);
		}

		if (!ClientPortalUtil.isClientAccount(zaid)) {
			throw new IAMException(IAMErrorCode.O101);
		}
		Util.setCurrentClientPortalZAID(zaid);
		User user = IAMUtil.getCurrentUser();
		AppAccount appAccount = new AppAccount();
		appAccount.setZOID(Long.parseLong(zaid));
		appAccount.setOrgType(orgType);
		appAccount.setOrgName(displayName);
		appAccount.setScreenName(screenName);
		appAccount.setCreatedBy(Long.parseLong(user.getZuid()));
		long zaaid = Util.appAccountVOAPI.addAppAccount(orgType, appAccount);
		return String.valueOf(zaaid);
	}

	/**
	 * Adds a user to app account zaaid and returns the zuid, or null for an empty zaaid. orgType
	 * must convert to a service type (else AA115), and that service's app supplies roleName, which
	 * defaults to User. When zaaid maps to a zaid, an existing user with the same email is reused
	 * instead of created, and sendMail controls the confirmation mail. The user-creation call
	 * itself never sends mail here.
	 */
	public String adduser(int orgType, String zaaid, String roleName, String emailId, String password,
			String firstname, String lastname, String displayName, String country, String language, String timezone,
			String ipAddress, String referrer, String userAgent, TemplateMessageProto.TemplateMessage tm, boolean sendMail)
			throws IAMException {

		if (!Util.isValid(zaaid)) {
			return null;
		}
		int serviceType = ServiceOrgUtil.getconvertedOrgType(orgType, true, true);
		if (serviceType == -1) {
			throw new IAMException(IAMErrorCode.AA115);
		}
		String appName = ServiceOrgUtil.getServiceNameFromOrgType(serviceType, true, true);
		String zuid = null;
		if (!Util.isValid(roleName)) {
			roleName = "User";
		}
		AppResourceProto.App.Role userRole = RestProtoUtil.GET(AppResource.getRoleURI(appName, roleName));
		String zarid = userRole.getZarid();
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		// isMigratedAcc is true when zaaid maps to a zaid. The other zaaid-based methods below
		// split on the same test.
		boolean isMigratedAcc = Util.isValid(zaid);

		// app account without a portal: the zaaid itself is the client account
		if (!isMigratedAcc) {
			zuid = addUser(zaaid + "", emailId, password, firstname, lastname, displayName, country, language, timezone,
					ipAddress, referrer, userAgent, false);
			return zuid;
		}

		if (zaid != null && !ClientPortalUtil.isClientAccount(zaid)) {
			throw new IAMException(IAMErrorCode.O101);
		}

		if (!IAMUtil.isValidEmailId(emailId)) {
			throw new IAMException(IAMErrorCode.U104);
		}

		// The email lookup passes the _@DOUBLE_SLASH@ marker in the zuid slot, and a hit supplies
		// the zuid of the existing owner.
		AccountsProto.Account.User.UserEmail emailObj = RestProtoUtil
				.GET(Accounts.getUserEmailURI(zaid, "_@DOUBLE_SLASH@", emailId));

		if (emailObj != null) {
			zuid = emailObj.getParent().getZuid();
		}

		if (zuid == null) {
			zuid = addUser(zaid, emailId, password, firstname, lastname, displayName, country, language, timezone,
					ipAddress, referrer, userAgent, false);
		}

		// Membership is added even when the user already existed, so an existing portal user joins
		// this app account with the role's zarid.
		Util.appAccountVOAPI.addMember(orgType, Long.parseLong(zaaid), Long.parseLong(zuid), zarid);
		if (sendMail) {
			ClientPortalUtil.sendConfirmMail(emailId, zaid, zuid, appName, firstname,
					lastname, displayName, country, language, tm);
		}
		return zuid;
	}

	/**
	 * Activates or deactivates zuid; an empty zaaid returns false. For an unmapped zaaid, the
	 * zaaid itself must be a client account holding the user (U101 otherwise), and the user's own
	 * status changes through Util.USERAPI.activateUser. For a mapped zaaid, only the membership
	 * status in the app account changes.
	 */
	public boolean changeUserStatus(int orgType, String zaaid, String zuid, boolean activateOrDeactivate)
			throws IAMException, ResourceException {

		if (!Util.isValid(zaaid)) {
			return false;
		}
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		boolean isMigratedAcc = Util.isValid(zaid);

		if (!isMigratedAcc) {
			if (!ClientPortalUtil.isClientAccount(zaaid)) {
				throw new IAMException(IAMErrorCode.O101);
			}
			AccountsProto.Account.User user = RestProtoUtil.GET(getUserURI(zaaid, zuid));
			if (user == null) {
				throw new IAMException(IAMErrorCode.U101);
			}
			return Util.USERAPI.activateUser(Long.parseLong(zuid), activateOrDeactivate);
		}

		if (zaid != null && !ClientPortalUtil.isClientAccount(zaid)) {
			throw new IAMException(IAMErrorCode.O101);
		}
		return Util.appAccountVOAPI.updateMemberStatus(orgType, Long.parseLong(zaaid), Long.parseLong(zuid), activateOrDeactivate);
	}

	/**
	 * Follows the same split as changeUserStatus. An unmapped zaaid deletes the user through
	 * deleteUser(zaaid, zuid); a mapped one only removes the membership.
	 */
	public boolean deleteUser(int orgType, String zaaid, String zuid) throws IAMException, ResourceException {

		if (!Util.isValid(zaaid)) {
			return false;
		}
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		boolean isMigratedAcc = Util.isValid(zaid);

		if (!isMigratedAcc) {
			return deleteUser(zaaid, zuid);
		}
		return Util.appAccountVOAPI.deleteMember(orgType, Long.parseLong(zaaid), Long.parseLong(zuid));
	}

	/**
	 * Mails an ACCOUNT_INVITATION digest inviting emailId to zaaid's app with roleName, which
	 * defaults to User. The digest arguments carry the email, app name, zarid and generation time.
	 * They also carry ZAID and ZAAID when zaaid maps to a zaid, or zaaid under ZAID when it does
	 * not. The same rule sets the digest zid and the mail's zaid and zaaid. Returns true after the
	 * mail call.
	 */
	public boolean inviteUser(int orgType, String zaaid, String emailId, String roleName, TemplateMessageProto.TemplateMessage tm)
			throws IAMException {

        if (!Util.isValid(zaaid)) {
            return false;
        }

        if (!IAMUtil.isValidEmailId(emailId)) {
            throw new IAMException(IAMErrorCode.U104);
        }

        int serviceType = ServiceOrgUtil.getconvertedOrgType(orgType, true, true);
        if (serviceType == -1) {
            throw new IAMException(IAMErrorCode.AA115);
        }
        String appName = ServiceOrgUtil.getServiceNameFromOrgType(serviceType, true, true);
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if (!Util.isValid(roleName)) { // default role
			roleName = "User";
		}
		AppResourceProto.App.Role userRole = RestProtoUtil.GET(AppResource.getRoleURI(appName, roleName));
		String zarid = userRole.getZarid();

		JSONObject params = new JSONObject();
		ClientPortalUtil.initMailDataJson(params, tm);
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(AccountsConstants.DigestParams.EMAIL_ID.dbValue(), emailId);
		if (Util.isValid(zaid)) {
			jsonObject.put(AccountsConstants.DigestParams.ZAID.dbValue(), zaid);
			jsonObject.put(AccountsConstants.DigestParams.ZAAID.dbValue(), zaaid);
		} else {
			jsonObject.put(AccountsConstants.DigestParams.ZAID.dbValue(), zaaid);
		}
		jsonObject.put(AccountsConstants.DigestParams.APP_NAME.dbValue(), appName);
		jsonObject.put(AccountsConstants.DigestParams.ZA_USER_ROLE.dbValue(), zarid);
		jsonObject.put("Generated_Time", System.currentTimeMillis());

		// Expiry is now plus CONFIRMATION_PERIOD days in milliseconds. For example, a period of 7
		// adds 7 × 86,400,000 = 604,800,000 ms. The trailing 1000L makes that last multiplication
		// long.
		long resetPeriodinMilliseconds = System.currentTimeMillis() + AccountsConfiguration.CONFIRMATION_PERIOD.toIntValue() * 24*60*60*1000L;
		AccountsProto.Account.Digest.Builder digestBuilder = AccountsProto.Account.Digest.newBuilder()
				.setExpiryTime(resetPeriodinMilliseconds).setArgsData(jsonObject.toString()).setZidType("account")
				.setEmailId(emailId).setAppName(appName).setDigestType(AccountsConstants.DigestType.ACCOUNT_INVITATION.dbValue());
		if (Util.isValid(zaid)) {
			digestBuilder.setZid(zaid);
		} else { 
			digestBuilder.setZid(zaaid);
		}

		// service_url is copied to the digest only when initMailDataJson put it into params from
		// the template message.
		if (params.has("service_url")) {
			digestBuilder.setServiceUrl(params.getString("service_url"));
		}
		SendMail sendMail = SendMail.getNewInstance(SendMail.MailType.INVITE_CLIENT_ACCOUNT, emailId,
				AccountsConstants.AccountType.CLIENT, params);
		sendMail.setAppName(appName).setDigestBuilder(digestBuilder);
		if (Util.isValid(zaid)) {
			sendMail.setZaid(zaid);
			sendMail.setZaaid(zaaid);
		} else {
			sendMail.setZaid(zaaid);
		}
		sendMail.sendOperationMail();
		return true;
	}

	/**
	 * Returns user zuid as seen from app account zaaid. For an unmapped zaaid, the zaaid is the
	 * client account and the user is returned without a membership check. For a mapped one, the
	 * app account must exist (AA103) and zuid must be a member of it, otherwise null is returned.
	 */
	public User getUser(int orgType, String zaaid, String zuid) throws IAMException {

		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		boolean isMigratedAcc = Util.isValid(zaid);
		if (!isMigratedAcc) {
			zaid = zaaid;
		}
		if (!ClientPortalUtil.isClientAccount(zaid)) {
			throw new IAMException(IAMErrorCode.O101);
		}
		if (isMigratedAcc) {
			AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, Long.parseLong(zaaid));
			if (appAcc == null) {
				throw new IAMException(IAMErrorCode.AA103);
			}

			AccountsProto.Account.AppAccount.AppAccountService.AccountMember memb = RestProtoUtil
					.GET(Accounts.getAccountMemberURI(Long.valueOf(appAcc.getZOID()), zaaid, Integer.valueOf(orgType), zuid));
			if (memb == null) {
				return null;
			}
		}
		return Util.USERAPI.getUserFromZUID(String.valueOf(zuid));
	}

	/**
	 * Writes template under templateName for zaaid on its mapped zaid with POSTonPUT. zaaid must
	 * map to a client account, else O101.
	 */
	public boolean updateAppAccountTemplate(int orgType, String zaaid, AccountsConstants.Screen templateName, AccountsProto.Account.AppAccount.Template template)
			throws IAMException {

		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if (!ClientPortalUtil.isClientAccount(zaid)) {
			throw new IAMException(IAMErrorCode.O101);
		}
		RestProtoUtil.POSTonPUT(Accounts.getTemplateURI(zaid, zaaid, templateName), template);
		return true;
	}

}

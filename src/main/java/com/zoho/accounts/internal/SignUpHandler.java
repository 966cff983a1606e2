/*
 * Registers a new user from a REST POST of a Register message and answers with the new ids plus
 * where the client should go next. transfer hands validation and creation to addUser, which either
 * builds a new account holding one user or builds a user for an existing account (when zaid is
 * given), POSTs it, and returns the created URI. transfer then reads that resource back, may set a
 * temp token cookie for unverified mobile signups, and either starts a sign-in session or points
 * the client at the mobile verification page. getResourceParams maps extra "resource.attribute"
 * JSON keys onto the account and user builders before addUser sets its own fields. Verification
 * state is read from URI attributes named "<value>_verified".
 */
package com.zoho.accounts.internal;

import com.adventnet.iam.IAMCookie;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.internal.filter.AccountsSecurityProvider;
import com.adventnet.iam.security.AccessInfo;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.actions.unauth.SignUp;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.internal.signin.ClientPortalDataHandler;
import com.zoho.accounts.internal.signin.DataHandler;
import com.zoho.accounts.internal.signin.SignInParams;
import com.zoho.accounts.internal.signin.SigninUtil;
import com.zoho.accounts.internal.signin.ZohoDataHandler;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.internal.util.IPInfo;
import com.zoho.accounts.internal.util.SignupUtil;
import com.zoho.accounts.phone.SMS;
import com.zoho.accounts.phone.SMSUtil;
import com.zoho.iam.rest.ICRESTUri;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.zoho.resource.Criteria;
import com.zoho.resource.RESTRepresentation;
import com.zoho.resource.RepresentationProto;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceHandler;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto;
import com.zoho.resource.ResourceType;
import com.zoho.resource.Transferer;
import com.zoho.resource.URI;
import com.zoho.resource.internal.InputValidator;
import com.zoho.resource.util.RESTConstants;
import com.zoho.resource.util.RESTUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  User can create Signup request using this REST method.\nTo create a new user. 
 */
public class SignUpHandler implements ResourceHandler
{

	private final static java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(SignUpHandler.class.getName());

	/**
	 * Only POST on the collection URI is served; any other method or an instance URI returns 405
	 * with no message. A null URI from addUser still yields 200 but with no Register body or
	 * Location header.
	 */
	public RESTRepresentation transfer(URI uri, Transferer.Method httpMethod, Message representation) throws ResourceException {
		RepresentationProto.PBRepresentation.Builder pbrB = RepresentationProto.PBRepresentation.newBuilder().setResourceType(uri.getResourceType());
		RESTRepresentation output = new RESTRepresentation(pbrB);
		if ( httpMethod == Transferer.Method.POST && !uri.isInstance() )
		{
			HttpServletRequest request = IAMUtil.getCurrentRequest();
			HttpServletResponse response = (HttpServletResponse) uri.getAttribute("ZA_CURRENT_RESPOSE");
			// Uses the servlet response attached to the URI when present, otherwise wraps the
			// ICREST URI, so cookies set later go out through whichever channel carried the
			// request.
			IAMResponse resp = response != null ? new IAMResponse(response) : new IAMResponse((ICRESTUri) uri.getAttribute("ZA_CURRENT_ICREST_URI"));
			AccountsProto.Register register = (AccountsProto.Register) representation;
			// These params are shared with addUser, which may mark the user as a client user, and
			// transfer later reads that flag to pick the sign-in data handler.
			AuthenticationParams params = new AuthenticationParams(uri,null);
			params.setRequest(request);
			URI addUserURI = addUser(request, params,uri,register);
			if(addUserURI != null) {
				// When captcha throttling was flagged on this request, tryLock is called on the
				// access entry keyed "/register+<client IP>" under the signup throttle rule and
				// captcha rolling config.
				if(request.getAttribute("captcha.throttling.required") != null) {
					AccessInfo info = AccessInfo.getServiceScopeInstance("/register+"+ IAMUtil.getRemoteUserIPAddress(request),SignupUtil.getSignupThrottleRule(),AccountsSecurityProvider.getCaptchaRollingConfig());
					if(info != null) {
						info.tryLock();
					}
				}
				AccountsProto.Register.Builder responseRegisterB = AccountsProto.Register.newBuilder();
				// For a new account addUser appended the user and useremail sub-resources, so this
				// GET yields an Account; for an existing account it yields the added User.
				Message result = addUserURI.GET();
				LOGGER.log(Level.FINE, "User has been registered successfully. URI : {0}, Message : {1}", new Object[] {addUserURI, result});
				// Starts from the request's zaid so it still has a value if the result is neither
				// an Account nor a User.
				String zaid = register.getZaid();
				String zuid = null;
				AccountsProto.Account.User accountUser = null;
				if(result instanceof AccountsProto.Account){
					AccountsProto.Account account = (AccountsProto.Account)result;
					zaid = account.getZaid();
					// The account was posted with exactly one user, so index 0 is the user just
					// registered.
					accountUser = account.getUser(0);
					zuid = accountUser.getZuid();
				}else if(result instanceof AccountsProto.Account.User){
					accountUser = (AccountsProto.Account.User)result;
					zaid = accountUser.getParent().getZaid();
					zuid = accountUser.getZuid();
				}
				// Only the Register mobile is checked here, unlike addUser, which may also fall
				// back to the recovery mobile or a request parameter.
				String phoneNumber = register.hasMobile() ? register.getMobile()  : null;
				User user = Util.USERAPI.getUserFromZUID(zuid);
				// A temp token is issued only for a new account whose mobile is valid and not
				// already marked verified.
				if((com.zoho.accounts.internal.util.Util.isValidPhoneNumber(phoneNumber)) && (result instanceof AccountsProto.Account)){ //Network mobile signup
					if(!"true".equals(uri.getAttribute(phoneNumber+"_verified"))) {
						try {
							JSONObject json = new JSONObject();
							try {
								// Keeps only digits and dots, e.g. "+1 (555) 010-9999" becomes
								// "15550109999".
								phoneNumber = phoneNumber.replaceAll("[^\\d.]", ""); //No i18n
								json.put("mobile", phoneNumber);
								String[] scopesArray = request.getParameterValues("scopes"); //No i18n
								String appName = request.getParameter("appname"); //No i18n
								String getTicket = request.getParameter("getticket"); //No i18n
								if(scopesArray != null && scopesArray.length > 0) {
									// Joins repeated scopes parameters with commas; length > 0
									// guarantees one trailing comma to delete, so ["a","b"] gives
									// "a,b".
									StringBuilder scopesBuilder = new StringBuilder();
									for (String scopes : scopesArray) {
										scopesBuilder.append(scopes).append(",");
									}
									scopesBuilder.deleteCharAt(scopesBuilder.length() - 1);
									json.put("scopes", scopesBuilder.toString()); //No i18n
								}
								if(com.zoho.accounts.internal.util.Util.isValid(appName)) {
									json.put("appname", appName); //No i18n
								}
								if(com.zoho.accounts.internal.util.Util.isValid(getTicket)) {
									json.put("getticket", getTicket); //No i18n
								}
								// The JSON of mobile plus any scopes, appname and getticket is
								// stored as an ms-type temp token cookie for the user with
								// SameSite None.
								Util.setTempTokenCookie(request, resp, json.toString(), AccountsConstants.TokenType.ms, user, Long.valueOf(-1L), IAMCookie.SameSiteCookie.NONE);
							}catch (Exception e) {
								LOGGER.log(Level.FINE, "Exception ocurred while generating temp token for the user. Mobile : "+phoneNumber , e);
							}
						} catch (Exception e) {
							LOGGER.log(Level.WARNING, "Exception while updating usermobile during signup", e);
						}
					}
					// The per-country signup count is updated for every new-account mobile signup,
					// verified or not.
					Util.changeCountrySignupCount(request, true);
				}
				if(zaid!=null){
					// With "gowithtemptoken" set, no session or redirect is produced, but DCL
					// cookies are still set below.
					if(!"true".equals(uri.getAttribute("gowithtemptoken"))) {
						try{
							String serviceUrl = params.getRedirectUri();
							IAMStatusCode.StatusCode code = null;
							// A session is created when there is no valid mobile, the mobile is
							// already verified, or the user joined an existing account; an
							// unverified mobile on a new account skips sign-in and goes to
							// verification.
							if((!com.zoho.accounts.internal.util.Util.isValidPhoneNumber(phoneNumber)) || "true".equals(uri.getAttribute(phoneNumber+"_verified")) || (result instanceof AccountsProto.Account.User)) {
								SignInParams signinParams = new SignInParams();
								signinParams.setServiceName(params.getAppName());
								signinParams.setServiceUrl(params.getRedirectUri());
								// Marks this sign-in as coming from a signup with password as the
								// primary mode.
								signinParams.setModeOfSignin(SigninUtil.toModeofSigninString(null, AccountsConstants.UserOperation.SIGNUP.getValue(), AccountsConstants.SignInPrimaryModes.PASSWORD.getPrimaryMode()));
								signinParams.setRememberInSec(AccountsConfiguration.MINIMUM_TICKET_VALIDITY_DAYS.daysToSeconds());
								// The user's ZOID is passed only for users added to an existing
								// account; new accounts pass -1.
								signinParams.setIsSecureOnly(IAMUtil.isSecure(result instanceof AccountsProto.Account.User ? user.getZOID() : -1L, request.getRequestURL().toString()));
								signinParams.setIsClientPortalUser(params.isClientUser());
								DataHandler dataHandler = params.isClientUser() ? new ClientPortalDataHandler() : new ZohoDataHandler();
								JSONObject json = SigninUtil.handleTokenPairSessionGeneration(user, signinParams, dataHandler, request, resp, true);
								// When the session step returns a redirect_uri, it replaces the
								// service URL and its code is kept; otherwise code stays null.
								if(json != null && json.has("redirect_uri")) {
									code = (IAMStatusCode.StatusCode) json.opt("code");
									serviceUrl = json.getString("redirect_uri");
								}
							}
							if(com.zoho.accounts.internal.util.Util.isValidPhoneNumber(phoneNumber) && (!"true".equals(uri.getAttribute(phoneNumber+"_verified")))) { //No i18n
								// The verification page gets the encoded service URL and, if
								// present, the encoded app name; the email field carries the phone
								// number for that page.
								responseRegisterB.setRedirectUri(Util.getCurrentIAMServerURL(request)+"/ui/settings/verifyMobileSignup.jsp?serviceurl="+com.zoho.accounts.internal.util.Util.encode(serviceUrl)+(com.zoho.accounts.internal.util.Util.isValid(params.getAppName()) ? "&servicename="+com.zoho.accounts.internal.util.Util.encode(params.getAppName()) : "")); //No i18n
								responseRegisterB.setEmail(phoneNumber);
							}else {
								responseRegisterB.setRedirectUri(serviceUrl);
								// The OAuth authorize URI is set only when sign-in finished with
								// SIGNIN_SUCCESS_OAUTHORIZE.
								if(code ==  IAMStatusCode.StatusCode.SIGNIN_SUCCESS_OAUTHORIZE) {
									responseRegisterB.setOauthorizeUri(serviceUrl);
								}
							}
						}
						catch(Exception ex){
							// Any failure in session or redirect building becomes a Z101 error,
							// even though the user has already been created.
							throw new IAMException(IAMException.IAMErrorCode.Z101, ex );
						}
					}
					try {
						// DCL cookie failures are logged and do not affect the response.
						DCLUtil.setDCLCookies(resp, DCLUtil.getPresentLocation());
					} catch (Exception e) {
						LOGGER.log(Level.WARNING,"Exception while adding DCL cookies." + e);
					}
				}
				responseRegisterB.setZaid(zaid).setZuid(zuid);
				if(register.hasEmail() && com.zoho.accounts.internal.util.Util.isValidEmailId(register.getEmail())) {
					responseRegisterB.setEmail(register.getEmail());
				}
				// The confirmation page is shown only when there is no valid mobile and neither
				// the email nor the recovery mobile is marked verified.
				responseRegisterB.setShowconfirmpage( !com.zoho.accounts.internal.util.Util.isValidPhoneNumber(register.getMobile()) && !"true".equals(uri.getAttribute(register.getEmail()+"_verified")) && !"true".equals(uri.getAttribute(register.getRecoveryMobile()+"_verified")));
				output.addMessage(responseRegisterB.build());
				// Location points at the register collection, not at the created account or user.
				String location = uri.getBaseURI() + "/" + Accounts.RESOURCE.REGISTER.table(); 
				output.getPbrBuilder().addResponseHeader(RepresentationProto.PBRepresentation.ResponseHeader.newBuilder().setHeaderName("Location").setHeaderValue(location));
			} 
			// Keeps any status code already set; otherwise the answer is 200.
			if(!pbrB.hasHttpResponseCode())
			{
				pbrB.setHttpResponseCode(200);
			}
			return output;
		}
		pbrB.setHttpResponseCode(405);
		return output;
	}
	
	/**
	 * Checks run in this order: terms accepted, target account lookup, required identifiers,
	 * username, password length, allow-signup setting, blocked email; only then is the account or
	 * user POSTed. Failures throw IAMException or ResourceException, most with an error column
	 * naming the field.
	 */
	private static URI addUser(HttpServletRequest request, AuthenticationParams params, URI uri,AccountsProto.Register register) throws ResourceException {
		// The app named in the params supplies the AppConfiguration used for signup requirements
		// when no mode is given.
		com.zoho.accounts.AppResourceProto.App app = com.zoho.accounts.internal.util.Util.getApp(params.getAppName());
		AppConfiguration ac = AppConfiguration.getInstance(app.getAppName());
		if(!register.getAcceptTos()) {
			throw new IAMException(IAMException.IAMErrorCode.Z101,"Terms and conditions were not accepted");
		}
		AccountsProto.Account requestAccount = null;
		if(register.hasZaid()){
			// Fetches the target account with only its ALLOW_SIGNUP configuration; a null result
			// means no such account and raises A102.
			requestAccount =(AccountsProto.Account) Accounts.getAccountURI(register.getZaid()).addSubResource(Accounts.RESOURCE.ACCOUNTCONFIGURATION.table()
					,new Criteria(Accounts.RESOURCE.ACCOUNTCONFIGURATION.CONFIG_NAME,AccountsConstants.AccountConfiguration.ALLOW_SIGNUP.getConfigName())).GET();
			if(requestAccount == null){
				throw new ResourceException(ResourceException.ResourceErrorCode.A102);
			}
		}
		// Only an account that exists and has type CLIENT marks the signup as a client user.
		boolean isClientAccount = requestAccount == null ? false : AccountsConstants.AccountType.CLIENT.name().equalsIgnoreCase(requestAccount.getAccountType());
		if(isClientAccount) {
			params.setClientUser(true);
		}
		boolean isEmailRequired = false, isPhoneNumberRequired = false, isEmailOrPhoneNumberRequired = false;
		// The "mode" request parameter wins over the "mode" URI attribute; with neither, sMode is
		// null and app settings decide.
		AccountsInternalConst.SignupMode sMode = com.zoho.accounts.internal.util.Util.isValid(request.getParameter("mode")) ? AccountsInternalConst.SignupMode.getEnum(request.getParameter("mode")) : (uri.getAttribute("mode") != null ? AccountsInternalConst.SignupMode.getEnum(String.valueOf((Object) uri.getAttribute("mode"))) : null);  //No i18n
		boolean isPasswordRequired;
		if(sMode != null) {
			// The email-or-mobile mode sets only the either-one flag; other modes take the email
			// flag from the mode and treat recovery-required as needing a phone number.
			if(sMode == AccountsInternalConst.SignupMode.SIGNUP_WITH_EMAIL_OR_MOBILE) {
				isEmailOrPhoneNumberRequired=true;
			}
			else {
				isEmailRequired = sMode.isEmailRequired;
				isPhoneNumberRequired = sMode.isMobileRequired || sMode.isRecoveryRequired;
			}
			isPasswordRequired = sMode.isPasswordRequired;
		}
		else {
			boolean isEmailRequiredSetting;
			if(isClientAccount){
				isEmailRequiredSetting = Boolean.parseBoolean(ac.getValue(AppConfiguration.Config.CLIENT_SIGNUP_EMAIL_REQUIRED));
				isPasswordRequired = Boolean.parseBoolean(ac.getValue(AppConfiguration.Config.CLIENT_SIGNUP_PASSWORD_REQUIRED));
			}
			else {
				isEmailRequiredSetting = Boolean.parseBoolean(ac.getValue(AppConfiguration.Config.SIGNUP_EMAIL_REQUIRED));
				isPasswordRequired = Boolean.parseBoolean(ac.getValue(AppConfiguration.Config.SIGNUP_PASSWORD_REQUIRED));
			}
			// Email and the global phone setting both on means either one is enough; otherwise
			// email is required only when the app says so. With both app and mode requiring
			// nothing, the next check rejects the request.
			if(isEmailRequiredSetting && AccountsConfiguration.SIGNUP_PHONENUMBER_REQUIRED.toBooleanValue()){
				isEmailOrPhoneNumberRequired=true;
			}else{
				isEmailRequired = isEmailRequiredSetting;
			}
		}
		if(!isEmailRequired && !isPhoneNumberRequired && !isEmailOrPhoneNumberRequired) { 
			throw new ResourceException(ResourceException.ResourceErrorCode.Z101, "Email or Mobile is required").addErrorColumn("emailormobile"); // No I18N
		}
		String username = register.getUsername();
		// Invalid values are treated as absent, so later checks see null rather than a malformed
		// email or mobile.
		String email = com.zoho.accounts.internal.util.Util.isValidEmailId(register.getEmail()) ? register.getEmail() : null;
		String phoneNumber = com.zoho.accounts.internal.util.Util.isValidPhoneNumber(register.getMobile()) ? register.getMobile()  : null;
		if (!username.isEmpty() && !com.zoho.accounts.internal.util.Util.isValidUserName(username)) {
				throw new IAMException(IAMException.IAMErrorCode.U103).setLocalizedMessage(I18NUtil.getMessage("IAM.ERROR.USERNAME.MANDATORY")).addErrorColumn("username"); // No I18N	
		}
		// With neither a valid email nor mobile, the value from SignUp.getEmailOrMobile on the
		// request goes into phoneNumber.
		if(!com.zoho.accounts.internal.util.Util.isValid(email) && !com.zoho.accounts.internal.util.Util.isValid(phoneNumber)) {
			phoneNumber = SignUp.getEmailOrMobile(request);
		}
		// The recovery mobile is used only when phoneNumber is still not valid.
		if(!com.zoho.accounts.internal.util.Util.isValid(phoneNumber) && register.hasRecoveryMobile()) {
			phoneNumber = register.getRecoveryMobile();
		}
		
		if((isEmailRequired && !com.zoho.accounts.internal.util.Util.isValidEmailId(email)) || (isPhoneNumberRequired && !com.zoho.accounts.internal.util.Util.isValidPhoneNumber(phoneNumber)) || (isEmailOrPhoneNumberRequired && !com.zoho.accounts.internal.util.Util.isValidEmailId(email) && !com.zoho.accounts.internal.util.Util.isValidPhoneNumber(phoneNumber))) {
			// The either-one mode always gets the combined message; a required but invalid phone
			// gets the mobile message; every other failure gets the email message.
			String i18NKey = isEmailOrPhoneNumberRequired ? "IAM.ERROR.EMAIL.OR.MOBILE.INVALID" : (isPhoneNumberRequired && !com.zoho.accounts.internal.util.Util.isValidPhoneNumber(phoneNumber) ? "IAM.PHONE.ENTER.VALID.MOBILE" : "IAM.ERROR.EMAIL.INVALID");//No I18N
			throw new IAMException(IAMException.IAMErrorCode.U104).setLocalizedMessage(I18NUtil.getMessage(i18NKey)).addErrorColumn("emailormobile"); // No I18N
		}

		
		if(isPasswordRequired) {
			if(!register.hasPassword()){
				throw new IAMException(IAMException.IAMErrorCode.U110).setLocalizedMessage(I18NUtil.getMessage("IAM.ERROR.ENTER.LOGINPASS")).addErrorColumn("password"); // No I18N
			}
			String password = register.getPassword();
			int userPasswordMinLen = Util.getUserPasswordDefaultMinLength();
			int userPasswordMaxLen = Util.getUserPasswordDefaultMaxLength();
			// Both bounds are inclusive: a password exactly at the minimum or maximum length
			// passes.
			if(password.length() < userPasswordMinLen) {
				throw new IAMException(IAMException.IAMErrorCode.PP101).setLocalizedMessage(I18NUtil.getMessage("IAM.ERROR.PASS.LEN", userPasswordMinLen)).addErrorColumn("password"); // No I18N	
			}else if(password.length() > userPasswordMaxLen) {
				throw new IAMException(IAMException.IAMErrorCode.PP106).setLocalizedMessage(I18NUtil.getMessage("IAM.ERROR.PASSWORD.MAXLEN", userPasswordMaxLen)).addErrorColumn("password"); // No I18N	
			}
		}
		// The lookup above filtered on ALLOW_SIGNUP, so configuration 0 is that setting; signup is
		// refused unless it is "true", and an account with no such entry is allowed.
		if(requestAccount != null && requestAccount.getAccountConfigurationCount() > 0){
			AccountsProto.Account.AccountConfiguration accountConfiguration = requestAccount.getAccountConfiguration(0);
			if(!("true").equals(accountConfiguration.getConfigValue())) {
				throw new IAMException(IAMException.IAMErrorCode.SIGNUP101); 
			}
		}
		AccountsProto.Account.Builder accountBuilder = AccountsProto.Account.newBuilder();
		AccountsProto.Account.User.Builder userBuilder = AccountsProto.Account.User.newBuilder();
		// Resource params are applied first, so the name, IP, country, language, timezone and
		// password set below overwrite the same fields from JSON; the returned map is not used
		// here.
		getResourceParams(register, accountBuilder,userBuilder);
		String partner = request.getParameter("partner_domain");
		// An explicit partner_domain parameter takes precedence over the referrer derived from the
		// redirect URI.
		String referrer = com.zoho.accounts.internal.util.Util.isValid(partner) ? partner : getReferrer(params);
		String language = register.getLanguage();
		String country = register.getCountry();
		String timezone = register.getTimezone();
		userBuilder
		.setFirstName(register.getFirstName())
		.setLastName(register.getLastName())
		.setRegistrationIpAddress(request.getRemoteAddr());
		// Empty values are skipped so the builder fields stay unset; the country is lowercased,
		// e.g. "IN" becomes "in".
		if (!country.isEmpty()) {
			userBuilder.setCountryCode(country.toLowerCase());
		}
		if (!language.isEmpty()) {
			userBuilder.setLanguageCode(language);
		}
		if (!timezone.isEmpty()) {
			userBuilder.setTimezone(timezone);
		}
		if(register.hasPassword()){
			userBuilder.setPassword(AccountsProto.Account.User.Password.newBuilder().setPassword(register.getPassword()));
		}
		try {
			// IP info is best effort; a lookup failure is logged and registration continues
			// without it.
			IPInfo ipInfo = IPInfo.getIPInfo(request.getRemoteAddr());
			if(ipInfo != null) {
				AccountsProto.Account.User.UserSystemProperties.Builder userPropBuilder = AccountsProto.Account.User.UserSystemProperties.newBuilder().setIpInfo(String.valueOf(ipInfo.getAsJson()));
				userBuilder.setUserSystemProperties(userPropBuilder);
			}
		}catch(Exception e) {
			LOGGER.log(Level.INFO,"Exception while fetching ipinfo",e);
		}
		// A blocked email domain and a blocked user name both produce the same invalid-email
		// error.
		if(com.zoho.accounts.internal.util.Util.isBlockedEmailDomain(email)) {
			throw new IAMException(IAMException.IAMErrorCode.U104).setLocalizedMessage(I18NUtil.getMessage("IAM.ERROR.EMAIL.INVALID")).addErrorColumn("emailormobile"); // No I18N
		}
		if(com.zoho.accounts.internal.util.Util.isValid(email) && Util.isUserNameBlocked(email)) {
			throw new IAMException(IAMException.IAMErrorCode.U104).setLocalizedMessage(I18NUtil.getMessage("IAM.ERROR.EMAIL.INVALID")).addErrorColumn("emailormobile"); // No I18N
		}
		boolean isVerifiedEmail = false;
		if(com.zoho.accounts.internal.util.Util.isValidPhoneNumber(phoneNumber))
		{
			// The digit-only number is checked again against a country code taken from the request
			// and the "<number>_cc" URI attribute.
			phoneNumber = phoneNumber.replaceAll("[^\\d.]", "");
			String countryCode = com.zoho.accounts.internal.util.Util.getValidCountryCode(request, (String)uri.getAttribute(phoneNumber+"_cc")); //No i18n
			if(!com.zoho.accounts.internal.util.Util.isValidPhoneNumber(phoneNumber,countryCode))
			{
				throw new IAMException(IAMException.IAMErrorCode.U103,"Invalid Mobile Number").addErrorColumn("emailormobile");// No I18N
			}
			boolean isMobileVerified = "true".equals(uri.getAttribute(phoneNumber+"_verified"));
			// In a recovery mode the number is stored as the primary recovery mobile with the
			// verification SMS type; otherwise it becomes a mobile screen name with ISD code,
			// status 1 if verified and 0 if not.
			if(sMode != null && sMode.isRecoveryRequired) {
				userBuilder.addUserMobile(AccountsProto.Account.User.UserMobile.newBuilder().setCountryCode(countryCode).setMobile(phoneNumber).setMode(AccountsInternalConst.UserMobileMode.RECOVERY_NUMBER.getValue()).setIsVerified(isMobileVerified).setVerifyType(SMS.SMSType.verification_sms.getIntegerValue()).setIsPrimary(true));
			}else {
				userBuilder.addMobileScreenName(AccountsProto.Account.User.MobileScreenName.newBuilder().setMobileScreenName(UserPhone.formatToIAMMobile(SMSUtil.getISDCode(countryCode)+"",phoneNumber)).setUserMobileStatus(isMobileVerified ? 1 : 0));
			}
		}
		if (!username.isEmpty()) {
			// A non-empty username becomes the login screen name.
			userBuilder.addScreenName(AccountsProto.Account.User.ScreenName.newBuilder().setScreenName(username).setIsLoginName(true).setIsZohoEmailId(true));
		}
		if(com.zoho.accounts.internal.util.Util.isValidEmailId(email)) {
			if("true".equals(uri.getAttribute(email+"_verified"))) {
				isVerifiedEmail = true;
			}
			userBuilder.addUserEmail(AccountsProto.Account.User.UserEmail.newBuilder().setEmailId(email).setIsPrimary(true).setIsVerified(isVerifiedEmail));
		}
		if (register.getNewsletter()) 
		{
			// Newsletter mode is 1, or 2 when the ISD code entry for the country uses double
			// opt-in.
			int mode = 1;
			SystemResourceProto.ISDCode isdCode = SMSUtil.getISDCodeProto(country);
			if(isdCode != null && isdCode.getNewsletterSubscriptionMode() == AccountsInternalConst.NewsLetterSubscriptionMode.DOUBLE_OPT_IN.getType()) {
				mode = 2;
			}
			userBuilder.setPreference(AccountsProto.Account.User.Preference.newBuilder()
													.setNewsLetterSubscription(mode)
													.build()
													);
		}
		if(referrer != null && !referrer.isEmpty())
		{
			userBuilder.setReferrer(referrer);
		}
		URI returnURI = null;
		Message.Builder target = null;
		// Without a target account a new account is created with this user; otherwise only the
		// user is posted to the existing account.
		if(requestAccount == null){
			// The account type defaults to PERSONAL; an unrecognised name makes valueOf throw
			// IllegalArgumentException.
			AccountsConstants.AccountType accountType = register.hasAccountType() ? AccountsConstants.AccountType.valueOf(register.getAccountType().toUpperCase()) : AccountsConstants.AccountType.PERSONAL;
			if(register.hasPortal()){
				// The portal names the account only when resource params did not already set a
				// name.
				if(!accountBuilder.hasAccountName()){
					accountBuilder.setAccountName(register.getPortal());
				}
				accountBuilder.addDomain(AccountsProto.Account.Domain.newBuilder().setDomain(register.getPortal()));
			}
			// A "client: true" header forces the CLIENT type over anything in the Register.
			if("true".equalsIgnoreCase(request.getHeader("client")))
			{
				accountType = AccountsConstants.AccountType.CLIENT;
			}
			accountBuilder.setAccountType(accountType.name());
			if(accountType.isOrg())
			{
				// Organisation account types give the first user role 2.
				userBuilder.setUserRole(2);
			}
			if(com.zoho.accounts.internal.util.Util.isValid(register.getCountryState()))
			{
				AccountsProto.Account.User.UserInfo.Builder userInfoBuilder = AccountsProto.Account.User.UserInfo.newBuilder();
				userInfoBuilder.setState(register.getCountryState());
				userBuilder.setUserInfo(userInfoBuilder);
			}
			accountBuilder.addUser(userBuilder);
			String domain = request.getParameter("domain");
			// A domain parameter adds a domain and fills account and display name only when they
			// are still unset.
			if(com.zoho.accounts.internal.util.Util.isValid(domain)){
				accountBuilder.addDomain(AccountsProto.Account.Domain.newBuilder().setDomain(domain));
				if(!accountBuilder.hasAccountName()){
					accountBuilder.setAccountName(domain);
				}	
				if(!accountBuilder.hasDisplayName()){
					accountBuilder.setDisplayName(domain);
				}	
			}
			target = accountBuilder;
			returnURI = Accounts.getAccountURI();
			// The send.mail attribute is passed on to the account POST.
			if("true".equals(uri.getAttribute("send.mail"))) {
				returnURI.addAttribute("send.mail","true");
			}
			// Passwords are stripped from the logged copy
			AccountsProto.Account.Builder loggedAccount = accountBuilder.clone();
			for(AccountsProto.Account.User.Builder loggedUser : loggedAccount.getUserBuilderList()) {
				loggedUser.clearPassword();
			}
			LOGGER.log(Level.FINE, "Account Obj gonna POST : {0}", loggedAccount.build());
		}
		else{
			if(uri.hasAttribute("user_role")) {
				// The attribute must hold an Integer; any other type fails the cast with
				// ClassCastException.
				userBuilder.setUserRole((Integer)uri.getAttribute("user_role"));
			}
			target = userBuilder;
			returnURI = Accounts.getUserURI(requestAccount.getZaid());
			// The password is cleared on a clone, so the builder that is posted keeps it.
			LOGGER.log(Level.FINE, "User Obj gonna POST : {0}", userBuilder.clone().clearPassword().build() );
		}
		// The disable-mail header, the serviceurl and confirm_redirect_url parameters, and
		// servicename as app name are all copied onto the create request.
		if("true".equalsIgnoreCase(uri.getHeader(RESTConstants.HTTPHeader.DISABLE_MAIL.getName()))){
			returnURI.addHeader(RESTConstants.HTTPHeader.DISABLE_MAIL.getName(),"true");
		}
		if(uri.getQueryString().getParameter("serviceurl")!=null)
		{
			returnURI.getQueryString().addParameter("serviceurl",uri.getQueryString().getParameter("serviceurl"));
		}
		if(uri.getQueryString().getParameter("confirm_redirect_url")!=null)
		{
			returnURI.getQueryString().addParameter("confirm_redirect_url",uri.getQueryString().getParameter("confirm_redirect_url"));
		}
		if(uri.getQueryString().getParameter("servicename")!=null)
		{
			returnURI.setAppName(uri.getQueryString().getParameter("servicename"));
		}
		try {
			// POST returns the created resource's URI; for accounts the user and useremail
			// sub-resources are appended so the caller's GET returns the account with its user.
			returnURI = returnURI.POST(target.build());
			if(target instanceof AccountsProto.Account.Builder){
				returnURI.addSubResource(Accounts.RESOURCE.USER.table())
				.addSubResource(Accounts.RESOURCE.USEREMAIL.table());
			}
		} 
		catch(ResourceException e) {
			// The anti-spam rejection AS101 becomes A103 with a message naming the support email;
			// any other ResourceException is rethrown unchanged.
			if(e.getErrorCodeObj() == IAMException.IAMErrorCode.AS101) {
				String cause = I18NUtil.getMessage("IAM.REGISTER.ANTISPAM.ERROR",AccountsConfiguration.SUPPORT_EMAILID.toStringValue());
				throw new IAMException(IAMException.IAMErrorCode.A103).setLocalizedMessage(cause);
			}
			throw e;
		}
		return returnURI;
	}

	/**
	 * Uses the redirect URI, but falls back to the app URL when it is missing, does not start with
	 * "http", or belongs to a non-IAM service and its domain matches SKIP_REFERRER_DOMAINS. Only
	 * the domain of the chosen URL is returned.
	 */
	private static String getReferrer(AuthenticationParams params)
	{
		String referrer = params.getRedirectUri();
		String servicename = params.getAppName();
		if(referrer == null || !referrer.startsWith("http") || ((servicename != null && !com.zoho.accounts.internal.util.Util.getIAMServiceName().equalsIgnoreCase(servicename)) && ((Pattern)AccountsConfiguration.SKIP_REFERRER_DOMAINS.getValue()).matcher(IAMUtil.getDomain(referrer)).matches()))
		{
			referrer = com.zoho.accounts.internal.util.Util.getAppURL(servicename);
		}
		return IAMUtil.getDomain(referrer);
	}

  	/**
  	 * Returns null when the Register has no resource params. Keys look like "resource.attr" or
  	 * "resource/id.attr"; the map, keyed by lowercase table name, starts with the given account
  	 * and user builders, so keys for those resources edit them directly. Other resources get new
  	 * builders that are nested into their parent's first builder; those whose parent is absent
  	 * stay in the returned map.
  	 */
  	public static Map<String, List<Message.Builder>> getResourceParams(AccountsProto.Register register, AccountsProto.Account.Builder accountBuilder,  AccountsProto.Account.User.Builder userBuilder) throws ResourceException
	{
		if(!register.hasResourceParams())
		{
			return null;
		}
		List<String> mergeResources = new ArrayList<>();
		Map<String, List<Message.Builder>> resourceParams = new HashMap<>();
		resourceParams.put(Accounts.RESOURCE.ACCOUNT.table().toLowerCase(), new ArrayList<Message.Builder>(Arrays.asList(accountBuilder)));
		resourceParams.put(Accounts.RESOURCE.USER.table().toLowerCase(), new ArrayList<Message.Builder>(Arrays.asList(userBuilder)));
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(register.getResourceParams());
		} catch (JSONException e) {
			throw new IAMException(IAMException.IAMErrorCode.Z101,e);
		}
		for(Iterator itr = jsonObject.keys(); itr.hasNext();)
		{
			String key = (String)itr.next();
			try
			{
				int dotIdx = key.indexOf('.');
				// Keys with no dot or not fully matching the allowed pattern are rejected, and the
				// catch below attaches the key as error column.
				if(dotIdx == -1 | !isAllowedResourceParam(key))
				{
					throw new ResourceException(ResourceException.ResourceErrorCode.INPUT_ERROR_102).addErrorColumn(key);
				}
				String resourceName = key.substring(0, dotIdx);
				String identifier = null;
				// For "res/7.attr", the dot is at 5, so resourceName is "res/7"; the slash is at
				// 3, giving identifier "7" and resourceName "res", with attribute "attr".
				int identifierIdx = key.indexOf('/');
				if(identifierIdx != -1)
				{
					identifier = resourceName.substring(identifierIdx+1);
					resourceName = resourceName.substring(0, identifierIdx);
				}
				String attrName = key.substring(dotIdx+1);
				Object paramValue = jsonObject.get(key);
				InputValidator validator = (InputValidator)InputValidator.getInstance("accounts");
				// The value is validated against the resource and attribute before any builder is
				// touched.
				validator.validate(resourceName, attrName, paramValue);
				ResourceProto.ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(resourceName);
				Message.Builder builder = getBuilder(resourceParams, resourceName, identifier);
				if(builder == null)
				{
					// The first builder of a resource not yet in the map is recorded for merging
					// into its parent later.
					builder = ResourceType.getInstance(resourceName).getNewBuilder();
					List<Message.Builder> builders = resourceParams.get(resourceName);
					if(builders == null)
					{
						builders = new ArrayList<>();
						resourceParams.put(resourceName, builders);
						mergeResources.add(resourceName);
					}
					builders.add(builder);
					if(identifier != null)
					{
						// A builder created for an identifier gets that identifier in the field
						// the metadata names as the resource's identifier.
						Descriptors.FieldDescriptor fd = builder.getDescriptorForType().findFieldByName(rmd.getIdentifier());
						builder.setField(fd, RESTUtil.convert(fd.getJavaType(), identifier));
					}
				}
				Descriptors.FieldDescriptor fd = builder.getDescriptorForType().findFieldByName(attrName);
				// The JSON value is converted to the field's Java type before being set.
				builder.setField(fd, RESTUtil.convert(fd.getJavaType(), paramValue));
			}
			catch(Exception ex)
			{
				// Every failure for a key, including the rejection above, is reported as
				// INPUT_ERROR_102 with that key as error column.
				throw new ResourceException(ResourceException.ResourceErrorCode.INPUT_ERROR_102, ex).addErrorColumn(key);
			}
		}
		if(!mergeResources.isEmpty())
		{
			// Each new resource's builders are built and set on the parent's first builder under
			// the resource's variable name, then removed from the map.
			for(String resourceName : mergeResources)
			{
				ResourceProto.ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(resourceName);
				String parentResourceName = rmd.getParentResourceName().toLowerCase();
				if(resourceParams.containsKey(parentResourceName))
				{
					Message.Builder parentBuilder = resourceParams.get(parentResourceName).get(0);
					List<Message.Builder> builders = resourceParams.get(resourceName);
					String variableName = RESTUtil.toVariableName(rmd.getResourceName());
					for(Message.Builder b : builders)
					{
						RESTUtil.setField(parentBuilder, variableName, b.build());
					}
					resourceParams.remove(resourceName);
				}
			}
		}
		return resourceParams;
	}
  
  	/**
  	 * With no identifier the first builder is returned; otherwise the builder whose identifier
  	 * field, as a string, equals identifierValue. Null means no list or no match.
  	 */
  	private static Message.Builder getBuilder(Map<String, List<Message.Builder>> resourceParams, String resourceName, String identifierValue)
	{
		List<Message.Builder> builders = resourceParams.get(resourceName);
		if(builders != null) 
		{
			if(identifierValue == null)
			{
				return builders.get(0);
			}
			else 
			{
				ResourceProto.ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(resourceName);
				for(Message.Builder builder : builders)
				{
					Object fieldValue = RESTUtil.getField(builder, rmd.getIdentifier());
					if(fieldValue != null && identifierValue.equals(String.valueOf(fieldValue)))
					{
						return builder;
					}
				}
			}
		}
		return null;
	}
  
	private static boolean isAllowedResourceParam(String paramName)
	{
		// The whole parameter name must match the configured pattern; a partial match is rejected.
		Pattern pattern = (Pattern)AccountsConfiguration.ALLOWED_RESOURCE_PARAM.getValue();
		return pattern.matcher(paramName).matches();
	}
	
  /**
   * Prefers the given service URL, then the named app's URL, then the URL of the app named
   * "AaaServer".
   */
  public static String getServiceURL(String servicename, String serviceurl){
      return com.zoho.accounts.internal.util.Util.isValid(serviceurl) ? serviceurl : com.zoho.accounts.internal.util.Util.isValid(servicename) ? com.zoho.accounts.internal.util.Util.getAppURL(servicename) : com.zoho.accounts.internal.util.Util.getAppURL("AaaServer");
  }
}

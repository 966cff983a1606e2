/*
 * Validates signup input, registers the new user and builds the response the signup page uses
 * next. doValidate checks email, mobile, password and username in that order and throws an
 * ICRESTException with a custom code, a localized_message and usually an error column at the first
 * failure. addUser then builds a Register message from SignupParams, POSTs it through the register
 * URI and turns the returned representation into either a JSON response or an ICRESTException.
 * sendSignupOtp sends a verification code by SMS or mail and, on a first send, stores the details
 * in a new temp token. The rest covers the signup test cookie, redirect URLs, the registration
 * switch and a lazily built, shared signup throttle rule.
 */
package com.zoho.accounts.internal.util;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.security.RollingWindowThrottleRule;
import com.adventnet.iam.security.ThrottlesRule;
import com.adventnet.iam.servlet.MobileNoValidator;
import com.adventnet.iam.servlet.PasswordValidator;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.Authenticator;
import com.zoho.accounts.internal.IAMResponse;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.IAMStatusCode.StatusCode;
import com.zoho.accounts.internal.SignupParams;
import com.zoho.accounts.internal.util.AccountsInternalConst.MobileSMSUseCase;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.accounts.phone.SMS;
import com.zoho.accounts.phone.SMSQueue;
import com.zoho.accounts.phone.SMSUtil;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.QueryString;
import com.zoho.resource.RESTRepresentation;
import com.zoho.resource.RepresentationProto;
import com.zoho.resource.ResourceException;
import com.zoho.resource.util.RESTUtil;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SignupUtil {

	/**
	 * The cookie value is a random UUID; hasSignupTestCookie checks only that some valid value is
	 * present, never which one.
	 */
	public static final String SIGNUP_COOKIE_TEST	= "rct"; // No I18N
	/**
	 * Resource fields whose keys start with this prefix are copied by addUser into the Register
	 * resource params with the prefix removed.
	 */
	private static final String RESOURCE_FIELD_PREFIX="r_"; // No I18N

	public static final String[] SIGNUP_SCRIPT_PARAMS = new String[] {"servicename", "serviceurl", "portal", "scopes", "appname", "getticket", "partner_domain", "m_redirect", "stop_mredirect", "msignup", "send_app_link", "mobile_only", "IAM_CID", "service_language", "confirm_redirect_url", "mode", "load_country", "stop_ufields"}; // No I18N
	
	/**
	 * Shared across requests: built on first use by getSignupThrottleRule and replaced when
	 * initSignupThrottleRule is called with isReinit true.
	 */
	public static ThrottlesRule signupThrottleRule = null;

	private static final Logger LOGGER  = Logger.getLogger(SignupUtil.class.getName());

	/**
	 * Sets the test cookie so that a later addUser can tell whether the browser returns cookies.
	 */
	public static void setSignupTestCookie(IAMResponse rep)
	{
		String regCookie = UUID.randomUUID().toString();
		rep.setCookie(SIGNUP_COOKIE_TEST, regCookie, -1, true, true, -1);
	}
	public static boolean hasSignupTestCookie(HttpServletRequest request)
	{
		return com.adventnet.iam.internal.Util.isValid(IAMUtil.getCookie(request, SIGNUP_COOKIE_TEST));
	}

	/**
	 * Each check runs only when its value is present, so a SignupParams with none of them passes
	 * without error.
	 */
	public static void doValidate(HttpServletRequest request, IAMResponse rep,  SignupParams sp) throws ICRESTException {
		//do validation

		if(sp.hasEmail()){
			// Any ResourceException from email validation is mapped to an ICRESTException here, so
			// callers see one exception type.
			try {
				//email validation
				EmailValidator ev = new EmailValidator(sp.getEmail(),sp.getPortal(),sp.isClientAccount());
				ev.validateEmailRegistration();

			} catch (ResourceException ex) {
				if(ex instanceof IAMException)
				{
					StatusCode statusCode = IAMStatusCode.getStatusCode((IAMException)ex);
					if( statusCode != null )	{
						String localizedMsg;

						// An existing address and a user in another data centre get the same
						// message; for client accounts it carries no sign-in link, otherwise it
						// embeds a sign-in URL prefilled with the email.
						if(IAMStatusCode.StatusCode.EMAIL_ADDRESS_ALREADY_EXISTS == statusCode || IAMStatusCode.StatusCode.USER_EXISTS_IN_ANOTHER_DC == statusCode){
							if(sp.isClientAccount()){
								localizedMsg = I18NUtil.getMessage("IAM.ERROR.EMAIL.EXISTS");
							}else{
								localizedMsg = I18NUtil.getMessage("IAM.SIGNUP.ERROR.EMAIL.EXISTS", constructSignInURLFromReq(request, sp, sp.getEmail()));
							}
						}
						else if(IAMStatusCode.StatusCode.SIGNUP_BLOCKED_FOR_EMAIL_DOMAIN == statusCode ){
		                    localizedMsg = I18NUtil.getMessage("IAM.SIGNUP.ERROR.ORG.BLOCKED.EMAIL.DOMAIN",IAMUtil.getDomainFromEmail(sp.getEmail()));
		                }
		                else if (IAMStatusCode.StatusCode.ZOHO_EMAIL_ID_CANT_ADD == statusCode) {
		                    localizedMsg = I18NUtil.getMessage("IAM.SIGNUP.ERROR.ZOHO.BLOCKED.EMAIL.DOMAIN",IAMUtil.getDomainFromEmail(sp.getEmail()));
		                }
		                else{
							localizedMsg = I18NUtil.getMessage(getI18NKeyForSignupErrors(statusCode));
		                }
		        		throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(statusCode.getCode()).setCustomErrorMessage(statusCode.getMessage()).addCustomData("localized_message", localizedMsg).setErrorColumn(sp.getMode().getModeFieldName()); //NO OUTPUTENCODING
					}
				}
				// Reached when the exception is not an IAMException or has no known status code,
				// giving a generic process error.
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.ERROR_IN_PROCESS.getCode()).setCustomErrorMessage(StatusCode.ERROR_IN_PROCESS.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.ERROR.GENERAL")) ; //NO OUTPUTENCODING
			}
		}

		if(sp.hasRecoveryMobile() || sp.hasMobileNumber()){
			// When both are given, the recovery mobile is the one validated.
			String mobile = sp.hasRecoveryMobile() ? sp.getRecoveryMobile() : sp.getMobileNumber();
			try {
				//Mobile Number validation
				MobileNoValidator mnv = new MobileNoValidator(sp.getCountryCode(), mobile, MobileSMSUseCase.signup, request, null);
				if(!mnv.isValidMobileWithCountryCode()){				
					throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(StatusCode.INVALID_MOBILE.getCode()).setCustomErrorMessage(StatusCode.INVALID_MOBILE.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.PHONE.ENTER.VALID.MOBILE")).setErrorColumn(sp.getMode().getModeFieldName()); //NO OUTPUTENCODING									
				}
				// A recovery mobile is refused for client accounts and checked against the link
				// limit, while a primary mobile is instead checked against existing mobile
				// usernames in the portal.
				if(sp.hasRecoveryMobile()){
					if(sp.isClientAccount()){
						throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(StatusCode.INVALID_MOBILE.getCode()).setCustomErrorMessage(StatusCode.INVALID_MOBILE.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.INVALID.REQUEST")); //NO OUTPUTENCODING
					}
					if(mnv.isUserMobileCountExceeded()){
						// The message includes the configured mobile map limit so the user sees
						// the allowed count.
						throw new ICRESTException(ICRESTErrorCode.MORE_THAN_ALLOWED_LIMIT).setCustomErrorCode(StatusCode.MOBILE_LINKED_WITH_MANY_ACCOUNTS.getCode()).setCustomErrorMessage(StatusCode.MOBILE_LINKED_WITH_MANY_ACCOUNTS.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.MOBILE.MAX.LINK.EXCEEDED.SIGNUP", AccountsConfiguration.MOBILE_MAP_COUNT_LIMIT.toStringValue())).setErrorColumn("rmobile");
					}
				}				
				else if(sp.hasMobileNumber() && sp.getDataHandler().isMobileUserNameExists(sp.getPortal(),sp.getCountryCode(), sp.getMobileNumber())){
					// The sign-in link uses the number with its country code as the login ID.
					String signInURL = constructSignInURLFromReq(request, sp, sp.getMobileNoWithCountryCode()); 
					throw new ICRESTException(ICRESTErrorCode.ACCOUNT_ALREADY_EXISTS).setCustomErrorCode(StatusCode.MOBILE_NUMBER_ALREADY_EXISTS.getCode()).setCustomErrorMessage(StatusCode.MOBILE_NUMBER_ALREADY_EXISTS.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.SIGNUP.ERROR.PHONENUMBER.EXISTS", signInURL));//NO OUTPUTENCODING	 
				}
			} catch ( ResourceException e )
			{
				if(e instanceof IAMException)
				{
					StatusCode statusCode = IAMStatusCode.getStatusCode((IAMException)e);
					if( statusCode != null )	{
						throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(statusCode.getCode()).setCustomErrorMessage(statusCode.getMessage()).addCustomData("localized_message", getI18NKeyForSignupErrors(statusCode)).setErrorColumn(sp.getMode().getModeFieldName()); //NO OUTPUTENCODING
					}
				}
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.ERROR_IN_PROCESS.getCode()).setCustomErrorMessage(StatusCode.ERROR_IN_PROCESS.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.ERROR.GENERAL")); //NO OUTPUTENCODING
			}
		}
		if(sp.hasPassword()){
			String password = sp.getPassword();
			PasswordValidator validator =  new PasswordValidator(password, null);
			// Only the first reported policy error is shown, and the error column is always
			// password.
			if( validator.getErrorCodes() != null && validator.getErrorCodes().size() > 0 )	{	
				IAMException.IAMErrorCode error = validator.getErrorCodes().get(0);																				
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.PASSWORD_POLICY_NOT_MATCHED.getCode()).setCustomErrorMessage(StatusCode.PASSWORD_POLICY_NOT_MATCHED.getMessage()).addCustomData("localized_message", PasswordValidator.getErrorMessage(request, error)).setErrorColumn("password"); //NO OUTPUTENCODING
			}
		}
		if(sp.hasUserName()){
			try {
				 // A blocked username and one already taken in the portal both produce
				 // USERNAME_ALREADY_EXISTS.
				 if(com.adventnet.iam.internal.Util.isUserNameBlocked(sp.getUserName()) || sp.getDataHandler().isUserNameExists(sp.getPortal(), sp.getUserName()))
				 {
					 throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.USERNAME_ALREADY_EXISTS.getCode()).setCustomErrorMessage(StatusCode.USERNAME_ALREADY_EXISTS.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.ERROR.USERNAME.NOT.AVAILABLE")).setErrorColumn("username"); //NO OUTPUTENCODING
				 }
		    }	
			catch(ResourceException e){
				LOGGER.log(Level.WARNING,"Signup- Exception while fetching username");
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.ERROR_IN_PROCESS.getCode()).setCustomErrorMessage(StatusCode.ERROR_IN_PROCESS.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.ERROR.GENERAL")); //NO OUTPUTENCODING
			}
		}
	}
	
	/**
	 * Returns null for any status code other than the five listed; the error path of addUser
	 * checks the key for validity before using it.
	 */
	public static String getI18NKeyForSignupErrors(StatusCode code){
		switch(code){
			case INVALID_EMAIL: return "IAM.ERROR.EMAIL.INVALID";
			case SIGNUP_NOT_ALLOWED: return "IAM.ERROR.SIGNUP.NOT.ALLOWED";
			case SIGNUP_NOT_ALLOWED_FOR_PLUS_CHAR: return "IAM.ERROR.EMAIL.SPECIAL.CHARACTER";
			case INVALID_MOBILE:return "IAM.PHONE.ENTER.VALID.MOBILE";
			case INVALID_COUNTRY_CODE:return "IAM.SIGNUP.ERROR.DIALING.CODE";
			default: return null;
		}
	}
	
	public static String constructSignInURLFromReq(HttpServletRequest request, SignupParams sp ,String loginID){
		String signInURL = com.adventnet.iam.internal.Util.getServerUrl(request)+"/signin?servicename="+sp.getServiceName()+"&LOGIN_ID="+com.adventnet.iam.internal.Util.encode(loginID); // No I18N
		if(sp.hasServiceURL()){
			signInURL += "&serviceurl="+com.adventnet.iam.internal.Util.encode(sp.getServiceURL()); // No I18N
		}
		return signInURL;
	}
	
	/**
	 * Returns the success JSON when the register POST answers with HTTP 200, otherwise throws an
	 * ICRESTException built from the response's error code, cause, localized message and error
	 * column.
	 */
	public static JSONObject addUser(HttpServletRequest request, IAMResponse rep, Accounts.RegisterURI registerURI, SignupParams sp) throws ICRESTException {

		// A missing test cookie means the browser may not keep cookies, so the user is instead
		// signed in through a token pair ticket and the register session redirect.
		boolean userTempToken = !hasSignupTestCookie(request);

		registerURI.addAttribute("gowithtemptoken",userTempToken+"");
	    ResourceObject resourceObject = sp.getResourceObject();
		JSONObject  resourceParamsJSON = new JSONObject();
		// For example, a key r_company with value X ends up as company: X in the resource params
		// JSON.
		for(String key : resourceObject.toJSONObject().keySet()){
			if(key.startsWith(RESOURCE_FIELD_PREFIX)){
				resourceParamsJSON.put(key.substring(RESOURCE_FIELD_PREFIX.length()), resourceObject.get(key));
			}
		}
		AccountsProto.Register.Builder rBuilder = AccountsProto.Register.newBuilder().setAcceptTos(true);
		if(resourceParamsJSON.length()>0){
			rBuilder.setResourceParams(resourceParamsJSON.toString());
		}
		// Only the values given are set: a message field takes no null.
		JSONObject given = new JSONObject().put("zaid", sp.getPortal()).put("portal", sp.getPortalName()).put("account_type", sp.getAccountType())
				.put("first_name", sp.getFirstName()).put("last_name", sp.getLastName()).put("username", sp.getUserName()).put("password", sp.getPassword())
				.put("country", resourceObject.get("country")).put("country_state", resourceObject.get("country_state"))
				.put("language", resourceObject.get("language")).put("timezone", resourceObject.get("timezone"));
		// Each key must equal a field name in the Register message descriptor, because it is
		// looked up by that name.
		for(String field : given.keySet()) {
			rBuilder.setField(AccountsProto.Register.getDescriptor().findFieldByName(field), given.get(field));
		}
		// Email takes precedence: a mobile number is sent only when no email is given, and only
		// the email path asks for a mail to be sent.
		if(sp.hasEmail()){
			rBuilder.setEmail(sp.getEmail());
			registerURI.addAttribute("send.mail","true"); // No I18n
		}else if(sp.hasMobileNumber()){
			rBuilder.setMobile(sp.getMobileNumber());
			// The country code is attached under an attribute named after the number, e.g.
			// 9876543210_cc.
			registerURI.addAttribute(sp.getMobileNumber()+"_cc", sp.getCountryCode());
		}
		
		if(sp.hasRecoveryMobile()){
			rBuilder.setRecoveryMobile(sp.getRecoveryMobile());
			registerURI.addAttribute(sp.getRecoveryMobile()+"_cc", sp.getCountryCode());
		}
		QueryString qs = registerURI.getQueryString();
		qs.addParameter("servicename", sp.getServiceName()).addParameter("portal", sp.getPortal());
		if(sp.hasServiceURL()){
			qs.addParameter("serviceurl", sp.getServiceURL());			
		}
		try {
			registerURI.addAttribute("ZA_CURRENT_ICREST_URI", rep.getRestUri());
			if(sp.getMode()!=null)
		        {
		  	  	  registerURI.addAttribute("mode",sp.getMode().getMode());
		        }			
			// A ResourceException from the POST is only logged; the outcome is then taken from the
			// representation's HTTP code below.
			registerURI.POST(rBuilder.build());
		} catch (ResourceException ex) {
			LOGGER.log(Level.WARNING, ex.getMessage(), ex);
		}
		RESTRepresentation representation = registerURI.getRepresentation();		
		RepresentationProto.PBRepresentationOrBuilder pbr = representation.getPBROrBuilder();		
		JSONObject response = new JSONObject();
		if(pbr.getHttpResponseCode() == 200){
			// After a successful registration the temp token held in the thread local is removed;
			// a failure to delete is only logged and does not fail the signup.
			if(com.adventnet.iam.internal.Util.getTempAuthTokenFromThreadLocal() != null){
				try{
				    // Deleting the signup temp tokens.
					CSPersistenceAPIImpl.deleteTempToken(com.adventnet.iam.internal.Util.getTempAuthTokenFromThreadLocal().getToken());
				}catch (IAMException e) {
					LOGGER.log(Level.WARNING, "exception while deleting temptoken from thread local", e);  // No I18N
				} 
			}
			// The first message in the response is taken to be the created Register, which
			// supplies zuid, zaid and redirect data.
			AccountsProto.Register reg = (AccountsProto.Register) representation.getMessages().get(0);
			String redirectUrl = null;

			AccountsSetup.getInstance().storeAPIInvoker(request, rep, reg.getZuid());

			// Without the test cookie, a ticket is generated for the new user and the redirect
			// goes through the register session page; if that fails the redirect URL stays null.
			if(userTempToken){
				try {
					User user = com.adventnet.iam.internal.Util.USERAPI.getUserFromZUID(reg.getZuid());
					// Falls back to the request's host name when no IAM cookie domain is
					// configured.
					String appDomain = IAMProxy.getIAMCookieDomain();
					if(!com.adventnet.iam.internal.Util.isValid(appDomain))	{
						appDomain = request.getServerName();
					}
					String ticket = Authenticator.generateAdtWithTokenPairAuthToken(request, user, appDomain, -1);
					String params = "ticket="+com.adventnet.iam.internal.Util.encode(ticket); // No I18N
					if(sp.hasServiceURL()){
						params += "&serviceurl="+com.adventnet.iam.internal.Util.encode(sp.getServiceURL()); // No I18N
					}
					params +="&servicename="+com.adventnet.iam.internal.Util.encode(sp.getServiceName()); // No I18N
					redirectUrl = RESTUtil.addParams(com.adventnet.iam.internal.Util.getCurrentIAMServerURL(request)+"/register/session", params); // No I18N
					response.put("CustomDataToken", ticket); // No I18N
				} catch (ResourceException ex) {
					LOGGER.log(Level.WARNING, "Exception while generating token pair temp session", ex); // No I18N
				}
			}
			else {
				// With cookies working, the server's redirect URI is used and the client is told
				// whether an OAuth authorize URI came back.
				redirectUrl = reg.getRedirectUri();
				response.put("isOtherDomain", reg.hasOauthorizeUri()); // No I18N
			}
			
			// A ticket in the token params replaces any CustomDataToken set above. For example,
			// ticket=ab-12.c&x=1 yields ab-12.c, since only lowercase letters, digits, dots and
			// hyphens are matched.
			if(reg.hasTokenParams()) {
				Pattern emailDomainPattern = Pattern.compile("ticket=((?:[a-z0-9\\.\\-])+)"); // No I18N
				Matcher matcher = emailDomainPattern.matcher(reg.getTokenParams());
				if(matcher.find()) {
					response.put("CustomDataToken", matcher.group(1)); // No I18N
				}
			}
			
			response.put("showconfirmpage", true); // No I18N
			response.put("redirecturl", redirectUrl); // No I18N

			response.put("zaid", reg.getZaid()); // No I18N
			response.put("zuid", reg.getZuid()); // No I18N

			String markRef=String.valueOf(resourceObject.get("ref_value"));

			// Signup details are cached only when a reference value and a service name exist and
			// that service's configuration turns on the push of signup data.
			if(IAMUtil.isValid(markRef) && IAMUtil.isValid(sp.getServiceName()) && "true".equals(AppConfiguration.getConfiguration(sp.getServiceName() , "push.signup.data.to.crm.services", "false"))){
				JSONObject json=new JSONObject();
				String mobileNumber= String.valueOf(resourceObject.get("r_address/1.phone"));
				if(Util.isValidPhoneNumber(mobileNumber)) {
					json.put("phone_no", mobileNumber);
				}
				json.put("mark", markRef);
				int employeeCount = IAMUtil.getInt(String.valueOf(resourceObject.get("x_employee_count")));
				// A count of -1 is left out of the cached JSON.
				if(employeeCount != -1) {
					json.put("employee_count", employeeCount);
				}
				// The entry expires after 24*60*60*1000 = 86,400,000 ms, one day.
				com.adventnet.iam.internal.Util.cacheInternalAPI.upsertWithExpiry(MemCacheConstants.AUDIT,MemCacheConstants.getUserSignupData(reg.getZuid()),json.toString(), 24L*60*60*1000);
			}

			return response;
		}
		else{
			// The error code from the response is wrapped in an IAMException only so it can be
			// mapped to a known status code.
			StatusCode statusCode = IAMStatusCode.getStatusCode(new IAMException(pbr.getErrorCode()));
			ICRESTException ex;
			if( statusCode != null )	{
				String localizedMsg;
				if(IAMStatusCode.StatusCode.EMAIL_ADDRESS_ALREADY_EXISTS == statusCode || IAMStatusCode.StatusCode.USER_EXISTS_IN_ANOTHER_DC == statusCode){
					if(sp.isClientAccount()){
						localizedMsg = I18NUtil.getMessage("IAM.ERROR.EMAIL.EXISTS");
					}else{
						localizedMsg = I18NUtil.getMessage("IAM.SIGNUP.ERROR.EMAIL.EXISTS", constructSignInURLFromReq(request, sp, sp.hasEmail()?sp.getEmail():sp.getMobileNoWithCountryCode()));
					}
				}
				else if(IAMStatusCode.StatusCode.SIGNUP_BLOCKED_FOR_EMAIL_DOMAIN == statusCode ){
                    localizedMsg = I18NUtil.getMessage("IAM.SIGNUP.ERROR.ORG.BLOCKED.EMAIL.DOMAIN",IAMUtil.getDomainFromEmail(sp.getEmail()));
                }
                else if (IAMStatusCode.StatusCode.ZOHO_EMAIL_ID_CANT_ADD == statusCode) {
                    localizedMsg = I18NUtil.getMessage("IAM.SIGNUP.ERROR.ZOHO.BLOCKED.EMAIL.DOMAIN",IAMUtil.getDomainFromEmail(sp.getEmail()));
                }
                else{
					String i18nKey = getI18NKeyForSignupErrors(statusCode);
					// The message falls back in order: mapped i18n key, then the server's
					// localized message, then a generic exception message.
					localizedMsg = com.adventnet.iam.internal.Util.isValid(i18nKey) ? I18NUtil.getMessage(i18nKey) : (pbr.hasLocalizedMessage() ? pbr.getLocalizedMessage() : I18NUtil.getMessage("IAM.EXCEPTION.OCCURED"));		
                }
				ex = new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(statusCode.getCode()).setCustomErrorMessage(statusCode.getMessage()).addCustomData("localized_message", localizedMsg); //NO OUTPUTENCODING
			}
			else{				
				// With no known status code, the raw error code and cause from the response are
				// passed through unchanged.
				ex = new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(pbr.getErrorCode()).setCustomErrorMessage(pbr.getErrorCause()).addCustomData("localized_message",pbr.hasLocalizedMessage() ? pbr.getLocalizedMessage() : I18NUtil.getMessage("IAM.EXCEPTION.OCCURED")); //NO OUTPUTENCODING
			}
			if(pbr.getErrorColumnCount() > 0){
				// A combined emailormobile column is reported as the field of the current signup
				// mode; any other column is passed through as is.
				ex.setErrorColumn("emailormobile".equals(pbr.getErrorColumn(0)) ? sp.getMode().getModeFieldName() : pbr.getErrorColumn(0));
			}
			throw ex;
		}
	}

	/**
	 * A resend happens only when both the temp token and its data are in the thread local;
	 * otherwise fresh details are built and a new token is issued. Returns the encrypted OTP token
	 * on a first send and null on a resend.
	 */
	public static JSONObject sendSignupOtp(HttpServletRequest request,SignupParams sp,String asResponse,String id) throws Exception {
	    AccountsProto.Account.User.AuthToken at = com.adventnet.iam.internal.Util.getTempAuthTokenFromThreadLocal();
	    JSONObject atdetails = com.adventnet.iam.internal.Util.getTempAuthTokenDataFromThreadLocal();
	    if(atdetails == null){
	    	at = null;
	        atdetails = new JSONObject();
	        atdetails.put("id",id);
	        atdetails.put("mode",sp.getMode());
	        atdetails.put("antispam",asResponse);
	        atdetails.put("iscaptchaverified",sp.getResourceObject().has("cdigest"));
	        // The same code is kept in the token data, so a resend sends the code stored earlier.
	        atdetails.put("verification_code", MailUtil.Generator.VerificationCode.generate());
	        // The country is stored only for phone IDs, since only the SMS path reads it.
	        if(IAMUtil.isValidPhoneNumber(id)){
	            atdetails.put("country",sp.getCountryCode());
	        }
	    }

	    String token = at != null ? at.getToken() : null;
	    String ticket = null;
	    
	    String language=request.getLocale()!=null ? request.getLocale().toString() : null;
	    // For a locale of en_US, cLang is en and the variant below is US; a locale without an
	    // underscore gives a null variant.
	    String cLang = language != null ? language.split("_")[0] : null;
	    if(IAMUtil.isValidPhoneNumber(atdetails.getString("id"))){
	        String country=atdetails.optString("country","");
	        String languageVariant= language != null && language.contains("_") && language.split("_").length >= 2 ? language.split("_")[1] : null;
	        // The message is localized in the request language and includes the code and the
	        // configured temp token validity; a resend uses the signup_resend use case.
	        SMSQueue.enqueue(SMS.SMSType.verification_sms,"system","system_zuid",new UserPhone(atdetails.getString("id")).getPhoneNumber(),country,SMSUtil.getTelesignLanguageCode(cLang, languageVariant),atdetails.optString("verification_code"), I18NUtil.getMessage(I18NUtil.getLocale(cLang),"IAM.ZOHO.GENERAL.VERIFICATION.MSG",atdetails.optString("verification_code"), com.adventnet.iam.internal.Util.getSetup(cLang),AccountsConfiguration.TMP_TOKEN_VALIDTY.toIntValue()),at != null ? MobileSMSUseCase.signup_resend : MobileSMSUseCase.signup);
	    }
	    else{
	        MailUtil.sendSignupOTPMail(atdetails.optString("id"),atdetails.optString("verification_code"),cLang);
	    }
	    if(at == null){
	        // The token stores the whole details JSON and is returned only in encrypted form as
	        // otptoken.
	        token = CSPersistenceAPIImpl.generateTempToken(request, null, atdetails.toString(), true, com.adventnet.iam.internal.Util.getTempTokenValidity(), AccountsConstants.TokenType.signup.name());
	        ticket = CryptoUtil.EAREncrypt("accounts.ear.secret.label", token, true);
	        JSONObject jobj = new JSONObject();
	        jobj.put("otptoken",ticket);
	        return jobj;
	    }
	    return null;
	}

	/**
	 * Picks where the user goes after signup; a null service URL defaults to the app URL of
	 * AaaServer.
	 */
	public static String getRedirectURL(HttpServletRequest request, 
			String serviceName, String serviceURL, boolean isClient) {
		try {
			serviceURL = serviceURL == null ? Util.getAppURL("AaaServer") : serviceURL;
			if(isClient) {
				return serviceURL;				
			}
			// A trusted URL that shares no cookie domain with the current server goes through the
			// OAuth authorize URL; one that shares a domain is returned directly. An untrusted URL
			// is sent to the authorize-domain page.
			if (IAMUtil.isTrustedDomain(serviceURL)) {
				
				String cookiedomain = com.adventnet.iam.internal.Util.getMatchedDomainForURLs(request.getServerName(), serviceURL);
				if(cookiedomain == null) {
					return Util.getOAuthorizeUrl(serviceName, serviceURL, request.getContextPath());
				}
				return serviceURL;
			} else {
				return com.adventnet.iam.internal.Util.getCurrentIAMServerURL(request)+"/authorize-domain?serviceurl="+com.adventnet.iam.internal.Util.encode(serviceURL);				
			}
		} catch (Exception e) {
			// On any exception the service URL, possibly already defaulted above, is returned.
			LOGGER.log(Level.WARNING, "Exception while constructing IAM3 SignUp redirect url "+serviceURL, e);
		}
		return serviceURL;
	}

	public static boolean isRegistrationEnabled(HttpServletRequest request) {
			// Enabled when the setting is absent; any value other than true, ignoring case,
			// disables registration.
			return Boolean.parseBoolean(AccountsConfiguration.getConfiguration("enable.user.registration","true")); // No I18N
	}

	/**
	 * May return null when the configured threshold does not split into exactly two parts.
	 */
	public static ThrottlesRule getSignupThrottleRule(){				
		if(signupThrottleRule == null){
			initSignupThrottleRule(false);
		}		
		return signupThrottleRule;
	}
	
	/**
	 * Synchronized and rechecking for null, so concurrent first calls build the rule once; with
	 * isReinit true it is rebuilt from current configuration.
	 */
	public static synchronized void initSignupThrottleRule(boolean isReinit){
		
		if(signupThrottleRule == null || isReinit){
			ThrottlesRule throttlesRule;
			throttlesRule = new ThrottlesRule(ThrottlesRule.Windows.ROLLING,ThrottlesRule.Scopes.SERVICE);			
			String signupCaptchaThreshold = AccountsConfiguration.getConfiguration("new.signup.captcha.threshold","30M,10"); // No I18N
			String thresholds[] = signupCaptchaThreshold.split(",");
			// The default 30M,10 splits into window 30M and limit 10; any other number of parts
			// leaves the previous rule, or null, in place.
			if(thresholds.length == 2){
				RollingWindowThrottleRule rollingThrottleRule = new RollingWindowThrottleRule(thresholds[0], IAMUtil.getInt(thresholds[1]),true); 
				throttlesRule.addThrottle(rollingThrottleRule);
				signupThrottleRule = throttlesRule;
			}			
		}
	}
}

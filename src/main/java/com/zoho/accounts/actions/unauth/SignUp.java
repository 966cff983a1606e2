/*
 * Runs the unauthenticated sign-up flow as a web action: it renders the regular and invitation
 * sign-up pages, gives the page script its configuration, checks form fields as the user types and
 * posts the final registration. validate() sets the service name, notes any signed-in user and,
 * when a digest parameter is sent, turns an unexpired and unused invitation digest into the email,
 * redirect URL and template parameters that the invitation methods read later. execute() and
 * executeRegisterUserByInvitation() each build a Register message and pass it to addUser(), which
 * checks the captcha, posts to the register resource and audits the outcome. Audit rows are tied
 * together by a tracking cookie that is created the first time one is needed. The IP list that
 * lets callers register while registration is switched off is static, so every instance shares it.
 */
package com.zoho.accounts.actions.unauth;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.internal.PhoneUtil;
import com.adventnet.iam.internal.UserAuditTaskRunnableUpdater;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.servlet.MobileNoValidator;
import com.adventnet.iam.servlet.PasswordValidator;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.CrossDomainUtil;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.actions.ZohoActionSupport;
import com.zoho.accounts.ajax.AjaxResponse;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.handler.GeoDCHandler;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.Authenticator;
import com.zoho.accounts.internal.IAMResponse;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.internal.util.IPInfo;
import com.zoho.accounts.internal.util.Util;
import com.zoho.accounts.phone.SMSUtil;
import com.zoho.accounts.templateengine.TemplateLoader;
import com.zoho.accounts.templateengine.util.TemplateUtil;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.Criteria;
import com.zoho.resource.QueryString;
import com.zoho.resource.RESTRepresentation;
import com.zoho.resource.RepresentationProto;
import com.zoho.resource.ResourceException;
import com.zoho.resource.internal.StorageTransferer;
import com.zoho.resource.util.RESTConstants;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUp extends ZohoActionSupport {

	private static final long serialVersionUID = 897304197112850048L;

	private static final Logger LOGGER = Logger.getLogger(SignUp.class.getName());
	
	/**
	 * Request parameters that start with this prefix are gathered by addUser() into a JSON object
	 * keyed by the rest of the name, e.g. r_address/1.phone becomes the key address/1.phone, and
	 * are sent as the register message's resource params.
	 */
	private static final String RESOURCE_FIELD_PREFIX = "r_";

	/**
	 * Static, so every request shares it: the remote addresses that may register even when
	 * enable.user.registration is false. It starts empty, so no address is exempt until
	 * refreshRegistrationIPS() fills it.
	 */
	private static ArrayList<String> signUPEnabledIPs = new ArrayList<String>();
	
	/**
	 * Set by validate() from the servicename parameter, AaaServer when the parameter is absent,
	 * and replaced by the app name inside an invitation digest when one is present.
	 */
	private String servicename;
	private String emailid;
	/**
	 * Set only from an invitation digest: the digest's service URL, or the app URL of servicename
	 * when the digest has none. execute() uses it when no redirect_uri parameter is sent, so
	 * outside invitation flows it is null.
	 */
	private String redirectURL;
	/**
	 * Template parameters from the digest's args data, or an empty object when the args hold none.
	 * It stays null when the args data is not valid or the invited email already has an account.
	 */
	private JSONObject templateParam;
	private String digest;
	/**
	 * The resolved invitation digest. executeRegisterUserByInvitation() later marks it validated
	 * through its digest value.
	 */
	private AccountsProto.Account.Digest digestObj = null;
	/**
	 * True only when the digest is unexpired, not yet validated, its email has no account and
	 * nobody is signed in. The invitation page and the invitation registration both depend on it.
	 */
	private boolean isValidInvitation = false;
	/**
	 * Copies the digest's validated flag, so the invitation page can choose between two error
	 * messages when the link cannot be used.
	 */
	private boolean isDigestValidated = false;
	/**
	 * Primary email of the signed-in user, or empty when nobody is signed in. The invitation page
	 * receives it.
	 */
	private String currentloggedInuser = "";
	/**
	 * True when a user is signed in, and reset to false when the invited email already has an
	 * account. It is passed to the invitation page.
	 */
	private boolean islogoutNeeded = false;
	
	/**
	 * Names of the request parameters given to TemplateUtil.getScriptParams when pages are
	 * rendered and to TemplateUtil.updateParameters when the script configuration is built.
	 */
	public static final String[] SIGNUP_SCRIPT_PARAMS = 
		{
			"servicename","serviceurl","portal","scopes","appname",
			"getticket","partner_domain","m_redirect","stop_mredirect","msignup","send_app_link",
			"mobile_only", "IAM_CID", "service_language", "confirm_redirect_url", "mode", "load_country", "stop_ufields","use_ott","temp_redirect"
		};
	/**
	 * Name of the tracking cookie. The same name is used for the request attribute that stands in
	 * for the cookie when the cookie is created during the current request.
	 */
	public static final String SIGNUP_TRACK_COOKIE = "rtk";

	/**
	 * Prepares per-request state that the page and registration methods read. Without a digest it
	 * only sets the service name and the signed-in state. Every failure during the digest lookup
	 * is logged and swallowed, which leaves isValidInvitation false, so the invitation flows treat
	 * the link as unusable.
	 */
	@Override
	public void validate() {
		servicename = request.getParameter("servicename");
		// Only a missing parameter falls back to AaaServer; an empty value is kept as sent.
		if(servicename == null) {servicename = "AaaServer";}
		
		// The signed-in state is recorded before the digest is read because it later cancels an
		// otherwise valid invitation.
		if(IAMUtil.getCurrentUser() != null) {
			islogoutNeeded = true;
			currentloggedInuser = IAMUtil.getCurrentUser().getPrimaryEmail();
		}
		
		this.digest = request.getParameter("digest");
		// When no digest is sent, every invitation field keeps its default.
		if(!Util.isValid(this.digest)) return;
			
		try {
			this.digestObj = Util.getDigest(this.digest, null);
				
			// A digest that lacks either the email or the args data is ignored completely.
			if(this.digestObj != null && digestObj.hasEmailId() && digestObj.hasArgsData()) {
				this.emailid = digestObj.getEmailId();
				
				// A non-null result means the invited email already belongs to an account, so the
				// invitation cannot create a new one and only the else branch below runs.
				AgentResourceProto.ZAID.ZUID.Email userEmailUri = AgentResource.getEmailURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", emailid).GET();
				if(userEmailUri == null) {
					
					// The args data is parsed as JSON. A valid app-name entry overrides the
					// service name, and a template-param object feeds the invitation page.
					// Malformed JSON jumps to the JSONException handler, so the redirect and the
					// validity flags are never set.
					if(Util.isValid(digestObj.getArgsData())) {
						JSONObject jobj = new JSONObject(digestObj.getArgsData());
	
						String app = jobj.optString(AccountsConstants.DigestParams.APP_NAME.dbValue(), null);
						if(Util.isValid(app)) {
							this.servicename = app;
						}
						
						if(jobj.has(AccountsConstants.DigestParams.TEMPLATE_PARAM.dbValue())) {
							this.templateParam = jobj.getJSONObject(AccountsConstants.DigestParams.TEMPLATE_PARAM.dbValue());
						}
						else {
							this.templateParam = new JSONObject();
						}
					}
					
					// The URL stored with the digest is preferred. Otherwise the home URL of the
					// service is used, which may already be the service overridden from the
					// digest.
					if(digestObj.hasServiceUrl())
						this.redirectURL = digestObj.getServiceUrl();
					else
						this.redirectURL = Util.getAppURL(this.servicename);
					
					this.isDigestValidated = digestObj.getIsValidated(); 
					// Worked case: a digest expiring an hour from now and not yet validated gives
					// a valid invitation. An expired digest or one already validated leaves the
					// flag false.
					if(digestObj.getExpiryTime() > System.currentTimeMillis() && !digestObj.getIsValidated()) {
						this.isValidInvitation = true;
					}
					
					// A signed-in visitor cannot redeem an invitation. The flag is cleared and
					// islogoutNeeded stays true for the page.
					if(this.isValidInvitation && this.islogoutNeeded) {
						this.isValidInvitation = false;
					}
				}
				else {
					// When the email already has an account, the logout prompt is suppressed and
					// the invitation stays invalid.
					this.islogoutNeeded = false;
				}
			}
		}
		catch (ResourceException rex)
		{
			// These error codes are expected lookup outcomes and are logged as a message only. Any
			// other resource error is logged with its stack trace.
			if(rex.getErrorCodeObj() == ResourceException.ResourceErrorCode.A103 || rex.getErrorCodeObj() == IAMException.IAMErrorCode.AS101 || rex.getErrorCodeObj() == ResourceException.ResourceErrorCode.Z102 || rex.getErrorCodeObj() == IAMException.IAMErrorCode.U103 || rex.getErrorCodeObj() == IAMException.IAMErrorCode.U104 || rex.getErrorCodeObj() == IAMException.IAMErrorCode.U110 || rex.getErrorCodeObj() == IAMException.IAMErrorCode.A110)
			{
				
				//this is a handled case.
				LOGGER.log(Level.WARNING,rex.getMessage());
			}
			else
			{
				LOGGER.log(Level.WARNING,rex.getMessage(),rex);
			}
		} catch (JSONException jex) {
			LOGGER.log(Level.WARNING,jex.getMessage(),jex);
		}
		catch (Exception jex) {
			LOGGER.log(Level.WARNING,jex.getMessage(),jex);
		}
	}
	
	/**
	 * Handles the sign-up form post. It answers CORS preflight, replies 403 when registration is
	 * off for this caller, splits the identifier into an email or a normalized mobile number,
	 * builds the Register message and query, calls addUser() and writes the JSON result through
	 * CrossDomainUtil. It returns null because the body is written directly.
	 */
	@Override
	public String execute() throws Exception {
		// Access-control headers are set before the preflight check, so the preflight reply that
		// ends here also carries them.
		CrossDomainUtil.setAccessControlHeaders(request, response);
		if(CrossDomainUtil.isPreflightedRequest(request)){
			return null;
		}
		if(!isRegistrationEnabled(request)){
			this.response.setStatus(403);
			return null;
		}
		// See getEmailOrMobile for the parameter fallback order.
		String emailormobile = getEmailOrMobile(request);
		
		String email =  null;
		String mobileScreenName = null;
		String recovery_mobile = request.getParameter("rmobile");
		String mode = request.getParameter("mode");
		// Input that is neither a valid email nor a valid phone number leaves both variables null.
		// That is how a username-only sign-up reaches the recovery-number branch below.
		if(Util.isValidEmailId(emailormobile)) {
			email = emailormobile;
		} else if(Util.isValidPhoneNumber(emailormobile)) {
			// The number is normalized with the country code the request resolves to before it
			// becomes the mobile screen name.
			mobileScreenName = PhoneUtil.getValidPhoneNumber(Util.getValidCountryCode(request, request.getParameter("country_code")),emailormobile);
		}
		
		String email_domain = IAMUtil.getDomainFromEmail(email);
		// If the email's domain belongs to an organisation that blocks registration, the reply is
		// an error that names the domain and the organisation contact's email, and no account is
		// created. A portal parameter skips this check. If the organisation lookup throws, the
		// error is logged and sign-up goes on.
		if(Util.isBlockedUserRegisteredEmailDomain(email_domain) && request.getParameter("portal") == null) {
			String contact = "";
			try {
				Org org = com.adventnet.iam.internal.Util.ORGAPI.getOrg(email_domain);
				// contact stays empty when the organisation or its contact user is not found, so
				// the message is sent with a blank contact.
				User u = org != null ? com.adventnet.iam.internal.Util.USERAPI.getUser(org.getOrgContact()) : null;
				if(u != null) {
					contact =   u.getPrimaryEmail();
				}
				AjaxResponse ar = new AjaxResponse(AjaxResponse.Type.MESSAGE).addError(I18NUtil.getMessage("IAM.ERROR.SIGNUP.BLOCKED.MESSAGE",email_domain,contact));
				String crossResponse = CrossDomainUtil.getResponse(request, response, ar.toString(), false);
				response.getWriter().print(crossResponse);
				return null;
			} catch (IAMException e) {
				LOGGER.log(Level.WARNING, "Exception while checking blocked Org details", e);
			}
			
		}
		
		Accounts.RegisterURI registerURI = Accounts.getRegisterURI();
		// Terms of service are always marked accepted on the message; no form parameter is read
		// for them.
		AccountsProto.Register.Builder registerB = AccountsProto.Register.newBuilder().setAcceptTos(true);

		// Only the fields the form gives are set: a message field takes no null.
		String[][] fields = {{"zaid", "portal"}, {"portal", "portalname"}, {"account_type", "accountType"}, {"first_name", "firstname"}, {"last_name", "lastname"},
				{"username", "username"}, {"password", "password"}, {"country", "country"}, {"language", "language"}, {"timezone", "timezone"}};
		// Each pair maps a Register field name to its form parameter, e.g. the portal parameter
		// fills zaid and portalname fills portal. The field is set only when its parameter is
		// present.
		for(String[] field : fields) {
			if(request.getParameter(field[1]) != null) {
				registerB.setField(AccountsProto.Register.getDescriptor().findFieldByName(field[0]), request.getParameter(field[1]));
			}
		}

		// Only one identifier is set: the email first, else the normalized mobile, else the
		// recovery mobile. The recovery mobile is accepted only in username-with-recovery mode and
		// only when the verified request attribute is already set.
		if(Util.isValidEmailId(email)) {
			registerB.setEmail(email);
		} else if(Util.isValidPhoneNumber(mobileScreenName)) {
			registerB.setMobile(mobileScreenName);
			if(request.getParameter("country_code") != null) {
				// The country code is passed as a request attribute named after the number plus
				// _cc, for the register resource to read.
				registerURI.addAttribute(mobileScreenName + "_cc",request.getParameter("country_code"));
			}
		} else if(AccountsInternalConst.SignupMode.SIGNUP_WITH_USERNAME_RECOVERY_NUMBER.getMode().equals(mode) && request.getAttribute("verified") != null) {
			registerB.setRecoveryMobile(recovery_mobile);
			if(request.getParameter("country_code") != null) {
				registerURI.addAttribute(recovery_mobile + "_cc",request.getParameter("country_code"));
			}
		}
		
		// The value of the verified attribute becomes an attribute name mapped to true.
		// executeRegisterUserByInvitation builds the same kind of entry from the email plus
		// _verified.
		if(request.getAttribute("verified") != null) {
			registerURI.addAttribute(request.getAttribute("verified") + "","true");
		}

		// parseBoolean returns false for null and for any text other than true (ignoring case), so
		// the newsletter is set only on an explicit true.
		if(Boolean.parseBoolean(request.getParameter("newsletter")))
		{
			registerB.setNewsletter(true);
		}
		
		if(Util.isValid(request.getParameter("country_state"))){
			registerB.setCountryState(request.getParameter("country_state"));
		}
		
		// redirect_uri from the request takes precedence over the invitation redirect in
		// redirectURL.
		QueryString qs = registerURI.getQueryString();
		qs.addParameter("servicename",servicename)
		.addParameter("serviceurl",request.getParameter("serviceurl"))
		.addParameter("redirect_uri", request.getParameter("redirect_uri") != null ? request.getParameter("redirect_uri") : this.redirectURL);

		qs.addParameter("is_ajax",request.getParameter("is_ajax"));
		// confirm_redirect_url is forwarded only when it is valid, while the other parameters are
		// added even when null.
		if(Util.isValid(request.getParameter("confirm_redirect_url"))) {
			qs.addParameter("confirm_redirect_url",request.getParameter("confirm_redirect_url"));
		}
		qs.addParameter("portal",request.getParameter("portal"));
		
		RESTRepresentation representation = addUser(registerB,registerURI);

		// The whole representation is wrapped whether it holds an error or a success, so the
		// client reads the outcome from its status and messages.
		AjaxResponse ar = new AjaxResponse(AjaxResponse.Type.MESSAGE).addMessage(representation.build());
		try {
			String ott = null;
			// With use_ott=true, a temporary CORS token is created for the new account's zaid and
			// zuid and returned as ott. It reads the first message as a Register, and any
			// exception in this block is only logged, so the reply is still sent without the
			// token.
			if(request.getParameter("use_ott") != null && "true".equals(request.getParameter("use_ott"))) {
				AccountsProto.Register reg = (AccountsProto.Register)representation.getMessages().get(0);
				ott = CSPersistenceAPIImpl.generateTempTokenForCORS(request, reg.getZaid(), reg.getZuid());
				if(ott != null) {
					ar.addToData("ott", ott);
				}
				else {
					LOGGER.log(Level.WARNING, "Temptoken was null and not sent in response");
				}
			}
		}catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while sending one time token for custom fields", e);
		}
		// Marks this as a regular sign-up. The invitation path sets the same key to true, so the
		// client can tell the two apart.
		ar.addToData("invitation_signup", false);
		String crossResponse = CrossDomainUtil.getResponse(request, response, ar.toString(), false);
		response.getWriter().print(crossResponse);

		return null;
	}
	/**
	 * Used by both registration paths: it finishes the Register message, checks the captcha, posts
	 * it and returns the resulting representation. Errors from the POST are audited and logged
	 * rather than thrown, so callers must read the HTTP code inside the representation. On success
	 * it records the API invoker and an audit row, may cache lead data and, with
	 * temp_redirect=true, replaces the redirect URI.
	 */
	private RESTRepresentation addUser(AccountsProto.Register.Builder registerB,Accounts.RegisterURI registerURI) throws Exception {
		JSONObject resourceParamsJSON = new JSONObject();
		Enumeration<String> parameterNames = request.getParameterNames();
		while(parameterNames.hasMoreElements()){
			String parameterName = parameterNames.nextElement();
			if(parameterName.startsWith(RESOURCE_FIELD_PREFIX)){
				resourceParamsJSON.put(parameterName.substring(RESOURCE_FIELD_PREFIX.length()), request.getParameter(parameterName));
			}
		}
		// Resource params are set only when at least one r_ parameter was sent.
		if(resourceParamsJSON.length()>0){
			registerB.setResourceParams(resourceParamsJSON.toString());
		}
		
		String captcha = request.getParameter("captcha");
		String cdigest = request.getParameter("cdigest");
		// With no captcha parameter the captcha counts as valid; it is verified only when one is
		// sent.
		boolean isValidCaptcha = true;
		if(captcha != null)
		{
			isValidCaptcha = JCaptcha.verifyCaptcha(cdigest,captcha);
	
			// The captcha and its digest also go to the register resource as an auth header.
			AuthHeader authHeader = new AuthHeader().setCaptcha(captcha).setCaptchaDigest(cdigest);
			registerURI.setAuthHeader(authHeader);
		}

		AccountsProto.Register register = registerB.build();
		
		if(isValidCaptcha)
		{
			try
			{
				// The live servlet response is passed to the register resource through an
				// attribute.
				registerURI.addAttribute("ZA_CURRENT_RESPOSE", this.response);
				registerURI.POST(register);
				
			}
			catch (ResourceException ex)
			{ 
				updateAuditError(ex, request); 
				// These error codes are expected rejections and are logged without a stack trace.
				// The audit entry has already been written above either way.
				if(ex.getErrorCodeObj() == IAMException.IAMErrorCode.A103 || ex.getErrorCodeObj() == IAMException.IAMErrorCode.AS101 || ex.getErrorCodeObj() == ResourceException.ResourceErrorCode.Z102 || ex.getErrorCodeObj() == IAMException.IAMErrorCode.U103 || ex.getErrorCodeObj() == IAMException.IAMErrorCode.U104 || ex.getErrorCodeObj() == IAMException.IAMErrorCode.U110 || ex.getErrorCodeObj() == IAMException.IAMErrorCode.A110 || ex.getErrorCodeObj() == IAMException.IAMErrorCode.U142 || ex.getErrorCodeObj() == IAMException.IAMErrorCode.U131)
					LOGGER.log(Level.WARNING, ex.getMessage());
				else LOGGER.log(Level.WARNING, null, ex);
			}
			
		}
		else
		{
			// A failed captcha is audited under A110, and an error representation is built instead
			// of a POST. The caller therefore gets a reply of the same shape as a server-side
			// rejection.
			audit(2,IAMException.IAMErrorCode.A110.name(),getUserName(request),"");
			RepresentationProto.PBRepresentation.Builder pbrB = RepresentationProto.PBRepresentation.newBuilder().setResourceType(registerURI.getResourceType());
			
			StorageTransferer.handleException(false,registerURI,pbrB, new IAMException(IAMException.IAMErrorCode.A110));
			registerURI.setRepresentation(new RESTRepresentation(pbrB));
			
		}
		RESTRepresentation representation = registerURI.getRepresentation();
		RepresentationProto.PBRepresentationOrBuilder pbr = representation.getPBROrBuilder();
		// Only a 200 reply triggers the steps below; any other code returns the representation as
		// it is.
		if (pbr.getHttpResponseCode() == 200) {
			AccountsProto.Register reg = (AccountsProto.Register)representation.getMessages().get(0);
			String zuid = reg.getZuid();
			
			// The audit key is the email, or the username when no email was set, and the raw input
			// when the input is a phone number. Operation 11 selects the mobile sign-up audit
			// record and 3 the email one.
			String email = register.getEmail().isEmpty() ? register.getUsername() : register.getEmail();
			String emailOrMobile = getEmailOrMobile(request);
			int operation = 3;
			//To differentiate mobile signup audit 
			if(Util.isValidPhoneNumber(emailOrMobile)){
				operation = 11;
				email = emailOrMobile;
			}

			AccountsSetup.getInstance().storeAPIInvoker(request, new IAMResponse(response), zuid);

			audit(operation,"",email,zuid);
			String serviceName = request.getParameter("servicename");
			//Cache signup data to be pushed to CRM
			if(request.getParameter("ref_value") != null && IAMUtil.isValid(serviceName) && "true".equals(AppConfiguration.getConfiguration(serviceName, "push.signup.data.to.crm.services", "false"))) {
				// This lead data is cached only when ref_value is sent and the service enables
				// push.signup.data.to.crm.services. It holds the r_address/1.phone number when
				// valid, the mark, and the employee count unless IAMUtil.getInt returned -1. It
				// expires after 86400000 ms, which is 24 hours.
				JSONObject json = new JSONObject();

				if(Util.isValidPhoneNumber(request.getParameter(RESOURCE_FIELD_PREFIX+"address/1.phone"))) {
					json.put("phone_no", request.getParameter(RESOURCE_FIELD_PREFIX+"address/1.phone"));
				}
				json.put("mark", request.getParameter("ref_value"));

				int employeeCount =  IAMUtil.getInt(request.getParameter("x_employee_count"));
				if(employeeCount != -1) {
					json.put("employee_count", employeeCount);
				}

				com.adventnet.iam.internal.Util.cacheInternalAPI.upsertWithExpiry(MemCacheConstants.AUDIT, MemCacheConstants.getUserSignupData(zuid), json.toString(), 86400000L);
			}
			
			// With temp_redirect=true and a raw ADT attribute on the request, a temporary
			// token-pair ticket is issued and the redirect URI becomes
			// /authorize?tptt=ticket&serviceurl=… plus servicename when that is valid. The rebuilt
			// Register message is added to a new representation made from the same PB builder.
			if(request.getParameter("temp_redirect") != null && "true".equals(request.getParameter("temp_redirect"))) {
				String adt = (String) request.getAttribute("X_USER_RAW_ADT");
				if(adt == null) {
					LOGGER.log(Level.WARNING, "ADT returned null for signup");
				}
				else {
					String rticket = Authenticator.checkAndGenerateTokenPairAuthToken(reg.getZaid(), reg.getZuid(),adt, AccountsInternalConst.TokenPairAuthoTokenType.TEMPORARY, request.getServerName());
					String authParam = "tptt=" +  rticket + "&serviceurl=" + Util.encode(request.getParameter("serviceurl"));
					if(IAMUtil.isValid(serviceName)) {
						authParam += "&servicename=" +  Util.encode(request.getParameter("servicename"));
					}
					String authorizeURL = com.adventnet.iam.internal.Util.getServerUrl(request) + "/authorize?" + authParam;
					reg = reg.toBuilder().setRedirectUri(authorizeURL).build(); 
					representation = new RESTRepresentation(representation.getPbrBuilder());
					representation.addMessage(reg);
					LOGGER.log(Level.INFO, "Redirecting to temp URL for setting cookie");
				}
			}
		}
		return representation;
	}
	/**
	 * Builds the configuration object and page attributes that the sign-up script needs, then
	 * returns success for the view. The required-field flags start from the app's settings and are
	 * overridden in order by the msignup, mobile_only or mode parameter, then by a valid
	 * invitation, then by client-portal settings, so later rules win.
	 */
	public String registerScript() throws Exception  {
		AppResourceProto.App app = Util.getApp(servicename);
		AppConfiguration ac = AppConfiguration.getInstance(app.getAppName());
		JSONObject signUpConfig = new JSONObject();
		AccountsProto.Account requestAccount = null;
		String zaid = request.getParameter("portal");
		boolean isMobile =  Boolean.parseBoolean(request.getParameter("mobile"));
		if(zaid != null)
		{
			// A portal parameter fetches that account with only its ALLOW_SIGNUP configuration
			// row. A missing account stops the page with A102.
			requestAccount = (AccountsProto.Account) Accounts.getAccountURI(zaid).addSubResource(Accounts.RESOURCE.ACCOUNTCONFIGURATION.table(), new Criteria(Accounts.RESOURCE.ACCOUNTCONFIGURATION.CONFIG_NAME,AccountsConstants.AccountConfiguration.ALLOW_SIGNUP.getConfigName())).GET();
			if(requestAccount == null)
			{
				throw new ResourceException(ResourceException.ResourceErrorCode.A102);
			}
		}
		boolean isClientAccount = requestAccount != null ? AccountsConstants.AccountType.CLIENT.name().equalsIgnoreCase(requestAccount.getAccountType()) : false;
		boolean isCaptchaRequired = Boolean.parseBoolean(ac.getValue(AppConfiguration.Config.SIGNUP_CAPTCHA_REQUIRED));
		boolean isEmailRequired = Boolean.parseBoolean(ac.getValue(AppConfiguration.Config.SIGNUP_EMAIL_REQUIRED));
		boolean ispasswordRequired = Boolean.parseBoolean(ac.getValue(AppConfiguration.Config.SIGNUP_PASSWORD_REQUIRED));
		boolean isNewsletterRequired = Boolean.parseBoolean(ac.getValue(AppConfiguration.Config.SIGNUP_NEWSLETTER_REQUIRED));
		boolean isTermsOfServiceRequired = Boolean.parseBoolean(ac.getValue(AppConfiguration.Config.SIGNUP_TERMSOF_SERVICE_REQUIRED));
		// Global switch: the msignup and mobile_only parameters take effect only when this is on.
		boolean isMobileSignupEnbled = AccountsConfiguration.SIGNUP_PHONENUMBER_REQUIRED.toBooleanValue();
		boolean isMobileOnly = false;
		boolean isEmailOrMobile = false;
		boolean isUserName = false;
		boolean isRecoveryRequired = false;
		boolean isOTPRequired = false;
		String default_country_code = null;
		// The default country comes from the IP lookup of the caller, else from the request
		// locale's country in upper case, else US.
		IPInfo ipInfo = IPInfo.getIPInfo(request.getRemoteAddr());
		if(ipInfo !=null)
		{
			default_country_code = ipInfo.getCountryCode();
		}
		else
		{
			default_country_code = request.getLocale() != null && Util.isValid(request.getLocale().getCountry()) ? request.getLocale().getCountry().toUpperCase() : "US";
		}
		
		// Only the first matching branch applies: msignup, then mobile_only, then mode.
		if( Boolean.parseBoolean(request.getParameter("msignup")) && isMobileSignupEnbled) { //Signup with email or mobile number
			isEmailRequired = false;
			isEmailOrMobile = true;
		} else if( Boolean.parseBoolean(request.getParameter("mobile_only")) && isMobileSignupEnbled) {      // mobile sign up only
			isEmailRequired = false;
			isMobileOnly = true;
			// The limit defaults to 20 and the comparison is strictly greater, so 21 unverified
			// sign-ups from the caller's country turn the captcha on, while 20 do not.
			if( !isCaptchaRequired ) {
				if(com.adventnet.iam.internal.Util.getUnverifiedCountryBasedSignupCount(default_country_code) > IAMUtil.getInt(AccountsConfiguration.getConfiguration("countrycode.limit.count.captcha", "20"))) {
					isCaptchaRequired = true;
				}
			}
		} else if(Util.isValid(request.getParameter("mode"))) {
			// An unknown mode gives null and leaves the app defaults in place. A known mode sets
			// all six flags from its own fields.
			AccountsInternalConst.SignupMode sm = AccountsInternalConst.SignupMode.getEnum(request.getParameter("mode"));
			if(sm != null) {
				isEmailRequired = sm.isEmailRequired;
				isMobileOnly = sm.isMobileRequired;
				isOTPRequired = sm.isOTPRequired;
				ispasswordRequired = sm.isPasswordRequired;
				isUserName = sm.isUserNameResquired;
				isRecoveryRequired = sm.isRecoveryRequired;
				if(isMobileOnly && !isCaptchaRequired) { //Show captcha if unverified signups from the same country exceed the count limit
					if(com.adventnet.iam.internal.Util.getUnverifiedCountryBasedSignupCount(default_country_code) > IAMUtil.getInt(AccountsConfiguration.getConfiguration("countrycode.limit.count.captcha", "20"))){
						isCaptchaRequired = true;
					}
				}
			}
		}
		// An invitation already carries the email, so the email field is dropped and a password is
		// demanded. The digest is passed to the page for the later post.
		if(isValidInvitation) {
			isEmailRequired = false;
			ispasswordRequired = true;
			setValue("isValidInvitation",true);
			setValue("digest", digest);
		}
		
		// Client portals replace only the captcha and email flags, and they do so after every
		// earlier override.
		if(isClientAccount)
		{
			isCaptchaRequired = Boolean.parseBoolean(ac.getValue(AppConfiguration.Config.CLIENT_SIGNUP_CAPTCHA_REQUIRED));
			isEmailRequired = Boolean.parseBoolean(ac.getValue(AppConfiguration.Config.CLIENT_SIGNUP_EMAIL_REQUIRED));
			
		}
		
		// Only the first configuration row is read, which is the ALLOW_SIGNUP row requested above.
		// Any value other than the string true publishes allow_signup as false, while true adds no
		// key at all.
		if(requestAccount != null && requestAccount.getAccountConfigurationCount() > 0)
		{
			AccountsProto.Account.AccountConfiguration accountConfiguration = requestAccount.getAccountConfiguration(0);
			if(!"true".equals(accountConfiguration.getConfigValue()))
			{
				signUpConfig.put(AccountsConstants.AccountConfiguration.ALLOW_SIGNUP.name().toLowerCase(),	false	);	
			}
		}

		signUpConfig.put("email_required", isEmailRequired);
		signUpConfig.put("password_required",ispasswordRequired);
		signUpConfig.put("captcha_required",isCaptchaRequired);
		signUpConfig.put("newsletter_required",isNewsletterRequired);
		signUpConfig.put("tos_required",isTermsOfServiceRequired);
		signUpConfig.put("client_portal",isClientAccount);
		signUpConfig.put("domains",AccountsConfiguration.DOMAINS_LIST.toStringValue());
		signUpConfig.put("isEmailCheck",AccountsConfiguration.IS_EMAIL_CHECK_ENABLED.toBooleanValue());
		signUpConfig.put("loginurl", request.getParameter("loginurl"));
		signUpConfig.put("minpwdlen", AccountsConfiguration.MINIMUM_PASSWORD_LENGTH.toStringValue());
		signUpConfig.put("emailormobile_required", isEmailOrMobile);
		signUpConfig.put("mobile_required", isMobileOnly);
		signUpConfig.put("otp_required", isOTPRequired);
		signUpConfig.put("username_required", isUserName);
		signUpConfig.put("rmobile_required", isRecoveryRequired);

		if(isCaptchaRequired)
		{
			// A captcha digest is issued only when a captcha is required, and the script sends it
			// back as cdigest.
			signUpConfig.put("captchaDigest",JCaptcha.getCaptchaDigest());
		}

		String appServiceUrl = Util.getAppURL(app,request.getScheme().equals("https"));
		String appURL = appServiceUrl;
		
		String redirectAppUrl = request.getParameter("serviceurl");
		if(!Util.isValid(redirectAppUrl)) {
			redirectAppUrl = appServiceUrl;
		}
		
		appURL = appURL.substring(0, appURL.length()-app.getHomePage().length());
		
		if(com.adventnet.iam.internal.Util.isDevelopmentSetup()) { //Development setup: derive the app URL from the redirect URL
			String devAppUrl = appURL;

			if(redirectAppUrl.startsWith("http")) {
				try {
					URI uri = new URI(redirectAppUrl);
					devAppUrl = redirectAppUrl.substring(0, redirectAppUrl.length() - uri.getPath().length()); 
				} catch (URISyntaxException e) {
					LOGGER.log(Level.WARNING, "AppURL not set properly. Using default app url {0} : {1}", new Object[] {devAppUrl, e.getCause()});
				}
			}
			signUpConfig.put("appURL", devAppUrl);
		} else {
			signUpConfig.put("appURL", appURL);
		}

		signUpConfig.put("appName", app.getAppName().toLowerCase());
		signUpConfig.put("csrfParamName",SecurityUtil.getCSRFParamName(request));
		signUpConfig.put("facebookUrl","/accounts/fsr?provider="+AccountsConstants.IdentityProvider.FACEBOOK.name());
		signUpConfig.put("googleUrl",com.adventnet.iam.internal.Util.isCommonFSEnabledFor("google") ? "/accounts/fsr?provider="+AccountsConstants.IdentityProvider.GOOGLE.name() : "/goauth");

		signUpConfig.put("openidUrl","/accounts/fsr?provider="+AccountsConstants.IdentityProvider.YAHOO.name());
		signUpConfig.put("redirectAppUrl", redirectAppUrl);
		
		// With multi-DC registration on, the page gets location options and the current location,
		// and isEU is decided twice. The second decision, driven by iam.multidc.devmode or
		// iam.multidc.use.iploc, replaces the first because JSONObject.put overwrites existing
		// keys.
		if(AccountsConfiguration.getConfigurationTyped("iam.multidc.registration",false)) {   //Multi DC - Location selection handling
			signUpConfig.put("zLocations",TemplateLoader.getLocationOptions());
			if(AccountsConfiguration.getConfigurationTyped(AccountsConfiguration.IS_DEVELOPMENT_MODE.getConfigName(),false)) {
				signUpConfig.put("isEU",true);
			} else {
				signUpConfig.put("isEU",ipInfo != null && ipInfo.getTimeZoneID().toLowerCase().contains("europe"));
			}
			signUpConfig.put("zCurLoc",DCLUtil.getPresentLocation().getDescription());
			signUpConfig.put("doZLocHandling",true);
			signUpConfig.put("dclCookieName","dcl_pfx");
			signUpConfig.put("dclbdCookieName","dcl_bd");
			signUpConfig.put("zLocations",TemplateLoader.getLocationOptions());
			if(AccountsConfiguration.getConfigurationTyped("iam.multidc.devmode",false)) {
				signUpConfig.put("isEU",true);
			} else {
				ipInfo = AccountsConfiguration.getConfigurationTyped("iam.multidc.use.iploc",false) ? ipInfo : null;    //ignore the IP location unless enabled
				signUpConfig.put("isEU",ipInfo != null && ipInfo.getTimeZoneID().toLowerCase().contains("europe"));
			}
			signUpConfig.put("zCurLoc", DCLUtil.getPresentLocation().getDescription());
		} else {
			signUpConfig.put("doZLocHandling",false);
		}
		// Copies the SIGNUP_SCRIPT_PARAMS values from the request into the configuration.
		TemplateUtil.updateParameters(request, signUpConfig, SIGNUP_SCRIPT_PARAMS);

		//Audit the signup page visit
		if("true".equals(request.getParameter("tvisit"))){
			// tvisit=true records a page visit, which also creates the tracking cookie when it is
			// missing.
			addRegistrationAuditEntry();
		}
		
		// Fixed messages for the script's own client-side checks; the messages that take arguments
		// are added just below.
		Map<String,String> i18nMap = I18NUtil.getMessages("IAM.ERROR.PORTAL.MANDATORY","IAM.ERROR.PORTAL.STARTSWITH","IAM.ERROR.PORTAL.NAME.RESTRICTION","IAM.ERROR.PORTAL.CONSECUTIVE.DOTS","IAM.ERROR.PORTAL.ENDSWITH","IAM.ERROR.PORTAL.ONLYNUMBERS",
				"IAM.ERROR.LASTNAME.MANDATORY",
				"IAM.ERROR.USERNAME.MANDATORY","IAM.ERROR.USERNAME.STARTSWITH","IAM.ERROR.USERNAME.ONLY.ALPANUMERIC","IAM.ERROR.USERNAME.CONSECUTIVE.DOTS","IAM.ERROR.USERNAME.ENDSWITH","IAM.ERROR.USERNAME.ATLEAST.ONEALPHA","IAM.ERROR.EMAIL.INVALID",
				"IAM.ERROR.ENTER.LOGINPASS","IAM.PASSWORD.POLICY.LOGINNAME","IAM.ERROR.WRONG.CONFIRMPASS","IAM.ERROR.WORD.IMAGE","IAM.ERROR.INVALID_IMAGE_TEXT",
				"IAM.ERROR.PORTAL.EXISTS","IAM.ERROR.EMAIL.EXISTS","IAM.ERROR.USERNAME.NOT.AVAILABLE","IAM.ERROR.GENERAL",
				"IAM.SIGNUP.ACCOUNT.PROGRESS","IAM.ERROR.VALID.VALUE","IAM.REGISTER.ACCOUNT.CONFIRMATION","IAM.SIGNUP.CONFIRMATION.VERIFY.EMAIL","IAM.SIGNUP.CONFIRMATION.RIGHT.TO.DEACTIVATE","IAM.BUTTON.CONTINUE.SIGNIN",
				"IAM.ERROR.SIGNUP.NOT.ALLOWED","IAM.PASSWORD.SHOW","IAM.PASSWORD.HIDE","IAM.DOMAIN.CHECK_MESSAGE","IAM.EMAIL.DOMAIN.SUGGESTION.FULL","IAM.ERROR.IDP.VALID.DOMAIN", "IAM.SIGNIN.IDP.GAPPS.DOMAIN", "IAM.PASSWORD", "IAM.ERROR.DIFFERENT.REGION", "IAM.ERROR.USERNAME.NOOF.CHARS",
				"IAM.ERROR.EMAIL.OR.MOBILE.INVALID","IAM.ERROR.INVALID_PHONE","IAM.ERROR.PHONENUMBER.NOT.AVAILABLE","IAM.ERROR.PHONENUMBER.MOBILE.ALREADY.EXISTS","IAM.MOBILE.ENTER.INVALID.MOBILE","IAM.MOBILE.COUNTRYCODE.NOTE","IAM.MOBILE.COUNTRYCODE.EXAMPLE",
				"IAM.MESSAGE.WEAK","IAM.MESSAGE.GOOD","IAM.MESSAGE.FAIR","IAM.MESSAGE.STRONG",
				"IAM.PHONE.ENTER.VALID.MOBILE","IAM.INVALID.FIRSTNAME", "IAM.ERROR.TERMS.POLICY", "IAM.SIGNUP.AGREE.TERMS.OF.SERVICE","IAM.ERROR.SIGNUP.DOMAIN.RESTRICTED.MESSAGE",
				"IAM.ERROR.VALID.OTP");
		// Messages with arguments are formatted here: portal length bounds 6 and 30, the default
		// password minimum and maximum, the admin email and its domain, and username bounds from
		// configuration. The email tip needs ADMIN_EMAIL_ID to contain an @ because its domain is
		// taken with split("@")[1].
		i18nMap.put("IAM.ERROR.PORTAL.NOOF.CHARS", I18NUtil.getMessage("IAM.ERROR.PORTAL.NOOF.CHARS",6,30));
		i18nMap.put("IAM.ERROR.EMAIL.SPECIAL.CHARACTER", I18NUtil.getMessage("IAM.ERROR.EMAIL.SPECIAL.CHARACTER"));
		i18nMap.put("IAM.ERROR.PASS.LEN", I18NUtil.getMessage("IAM.ERROR.PASS.LEN", com.adventnet.iam.internal.Util.getUserPasswordDefaultMinLength()));  
		i18nMap.put("IAM.ERROR.PASSWORD.MAXLEN",I18NUtil.getMessage("IAM.ERROR.PASSWORD.MAXLEN",com.adventnet.iam.internal.Util.getUserPasswordDefaultMaxLength()));
		i18nMap.put("IAM.EMAIL.TIP", I18NUtil.getMessage("IAM.EMAIL.TIP",AccountsConfiguration.ADMIN_EMAIL_ID.getValue().toString(),AccountsConfiguration.ADMIN_EMAIL_ID.getValue().toString().split("@")[1]));
		i18nMap.put("IAM.ERROR.USERNAME.NOOF.CHARS", I18NUtil.getMessage("IAM.ERROR.USERNAME.NOOF.CHARS",AccountsConfiguration.MIN_USERNAME_LENGTH.getValue().toString(),AccountsConfiguration.MAX_USERNAME_LENGTH.getValue().toString()));

		// CSS loads unless loadcss is exactly false. mobile=true picks the new or old mobile
		// template according to iam.signup.newmobile.ui, and signinSignup=true replaces any choice
		// with signup_alone.
		boolean loadCSS = !"false".equals(request.getParameter("loadcss"));
		boolean signinSignup = "true".equals(request.getParameter("signinSignup"));
		boolean isNewMobileUi = "true".equals(AccountsConfiguration.getConfiguration("iam.signup.newmobile.ui", "false"));
		String staticTemplateName = isMobile ? isNewMobileUi ? AccountsConstants.Screen.SIGNUP_MOBILE_NEW.getScreenName() :  AccountsConstants.Screen.SIGNUP_MOBILE.getScreenName() : AccountsConstants.Screen.SIGNUP.getScreenName();
		staticTemplateName = signinSignup ? "signup_alone" : staticTemplateName;
		
		// Anti-spam token URL from configuration, with a default built into the call.
		setValue("zdtdomainUrl",AccountsConfiguration.getConfiguration("antispam.zdtoken.url", "https://su.example"));
		setValue("signUpConfig", signUpConfig);
		setValue("i18nArray",new JSONObject(i18nMap).toString());
		setValue("isSigninSignup", signinSignup);
		if(loadCSS) {
			setValue("cssURLs",Util.getCSSFiles(staticTemplateName));
		}
		setValue("jsURLs",Util.getJSFiles(staticTemplateName));
		// The country selector loads unless load_country is false, ignoring case.
		boolean loadCountryOptions = !"false".equalsIgnoreCase(request.getParameter("load_country"));

		setValue("load_country", loadCountryOptions);
		// Empty placeholders go in first, so the page still has these keys when no ISD codes are
		// allowed or building the list fails.
		setValue("country_code_details",new JSONObject());
		List<SystemResourceProto.ISDCode> countryList = SMSUtil.getAllowedISDCodes();
		JSONArray country_List = new JSONArray();
		try
		{
			// Each allowed ISD code becomes an object with name, code, dialling code and
			// newsletter mode. default_country_code is set inside this try, so an exception while
			// building the list leaves it unset.
			if(countryList != null)
			{
				for (SystemResourceProto.ISDCode country : countryList)
				{

					country_List.put(new JSONObject()
					.put("country_name", country.getCountryName())
					.put("country_code", country.getCountryCode())
					.put("dialling_code", country.getDialingCode())
					.put("newsletter_subscription_mode", country.getNewsletterSubscriptionMode())
							);
				}
			}
			setValue("default_country_code", default_country_code);
		}catch(Exception e)
		{
			LOGGER.log(Level.WARNING,"@@@@TEMPLATELOADER: exception while generating country code details ",e);
		}

		if(country_List.length()>0)
		{
			setValue("country_code_details",country_List);
		}
		setValue("country_state_details",new JSONObject());
		// On by default. Each country maps to ready-made HTML option tags, e.g. state X becomes
		// <option value="X">X</option>, and the whole map is wrapped in a one-element array.
		if("true".equals(AccountsConfiguration.getConfiguration("iam.signup.locale.state.enabled", "true"))) {
			 HashMap<String, List<String>> countryStates = com.adventnet.iam.internal.Util.getCountryVsStateList();

			if(countryStates != null && ! countryStates.isEmpty()) {
				JSONObject stateJson = new JSONObject();
				Iterator<String> stateCountries = countryStates.keySet().iterator();

				while(stateCountries.hasNext()) {
					String stateCountry = stateCountries.next();
					StringBuffer stateOptions = new StringBuffer();

					for(String state : countryStates.get(stateCountry)) {	
						stateOptions.append("<option value=\"").append(state).append("\">").append(state).append("</option>");
					}
					stateJson.put(stateCountry, stateOptions.toString());
				}

				JSONArray countryStateDetails = new JSONArray();
				countryStateDetails.put(stateJson);
				setValue("country_state_details", countryStateDetails);
			}
		}
		// Maps each newsletter subscription mode name to its type, so the script can read the
		// newsletter_subscription_mode of each country.
		JSONObject newsletterSubscriptionMode = new JSONObject();
		AccountsInternalConst.NewsLetterSubscriptionMode[] nlsm = AccountsInternalConst.NewsLetterSubscriptionMode.values();
		for(AccountsInternalConst.NewsLetterSubscriptionMode n:nlsm)
		{
			newsletterSubscriptionMode.put(n.name(), n.getType());
		}
		setValue("newsletter_subscription_mode",newsletterSubscriptionMode);
		
		// On by default. Each entry pairs a password-policy error code with its localized message
		// and the limits the client needs to check the rule before submit. ignoreLength defaults
		// to 12 wherever it appears.
		if("true".equals(AccountsConfiguration.getConfiguration("password.info.error.codes", "true"))){
			JSONArray passwordInfo = new JSONArray();
			
			//Min Password Length
			passwordInfo.put(
					new JSONObject()
					.put("ErrorCode", IAMException.IAMErrorCode.PP101)
					.put("message", com.adventnet.iam.internal.Util.getI18NMsg(request, "IAM.ERROR.PASS.LEN", com.adventnet.iam.internal.Util.getUserPasswordDefaultMinLength()))
					.put("minLength", com.adventnet.iam.internal.Util.getUserPasswordDefaultMinLength())
					);
			//Disallow password having same name as login name
			passwordInfo.put(
					new JSONObject()
					.put("ErrorCode", IAMException.IAMErrorCode.PP104)
					.put("message", com.adventnet.iam.internal.Util.getI18NMsg(request, "IAM.ERROR.PASS.LOGIN.NAME"))
					);
			//Max Password Length
			passwordInfo.put(
					new JSONObject()
					.put("ErrorCode", IAMException.IAMErrorCode.PP106)
					.put("message", com.adventnet.iam.internal.Util.getI18NMsg(request, "IAM.ERROR.PASSWORD.MAXLEN", com.adventnet.iam.internal.Util.getUserPasswordDefaultMaxLength()))
					.put("maxLength", com.adventnet.iam.internal.Util.getUserPasswordDefaultMaxLength())
					);
			//Min Special Char
			passwordInfo.put(
					new JSONObject()
					.put("ErrorCode", IAMException.IAMErrorCode.PP107)
					.put("message", com.adventnet.iam.internal.Util.getI18NMsg(request, "IAM.PASSWORD.POLICY.MINSPECIALCHAR", IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.password.special.character", "1"))))
					.put("minSplChar", IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.password.special.character", "1")))
					.put("ignoreLength", IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.password.length.ignore.check", "12")))
					);
			//Min Numeric Length
			passwordInfo.put(
					new JSONObject()
					.put("ErrorCode", IAMException.IAMErrorCode.PP108)
					.put("message", com.adventnet.iam.internal.Util.getI18NMsg(request, "IAM.PASSWORD.POLICY.MINNUMERICCHAR", IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.password.numeric.character", "1"))))
					.put("minNUmChar", IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.password.numeric.character", "1")))
					.put("ignoreLength", IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.password.length.ignore.check", "12")))
					);
			//Mixed Case Password
			passwordInfo.put(
					new JSONObject()
					.put("ErrorCode", IAMException.IAMErrorCode.PP109)
					.put("message", com.adventnet.iam.internal.Util.getI18NMsg(request, "IAM.ERROR.PASS.MIXED.CASE"))
					.put("ignoreLength", IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.password.length.ignore.check", "12")))
					.put("isEnabled", Boolean.parseBoolean(AccountsConfiguration.getConfiguration("enable.password.mixedcase.check", "true")))
					);
			//Password Continuous Character
			passwordInfo.put(
					new JSONObject()
					.put("ErrorCode", IAMException.IAMErrorCode.PP113)
					.put("message", com.adventnet.iam.internal.Util.getI18NMsg(request, "IAM.ERROR.PASS.CONTINUOUS"))
					.put("ignoreLength", IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.password.length.ignore.check", "12")))
					.put("isEnabled", Boolean.parseBoolean(AccountsConfiguration.getConfiguration("enable.password.continous.character.check", "true")))
					);
			
			// Off by default; when on, it adds one general policy message under PP100.
			if("true".equals(AccountsConfiguration.getConfiguration("password.info.common.error.message", "false"))){
				//Common Error Message
				passwordInfo.put(
						new JSONObject()
						.put("ErrorCode", IAMException.IAMErrorCode.PP100)
						.put("message",com.adventnet.iam.internal.Util.getI18NMsg(request, "IAM.ERROR.PASSWORD.POLICY.MESSAGE", (com.adventnet.iam.internal.Util.getUserPasswordDefaultMinLength())))
						);
			}
			
			setValue("zaPasswordPolicy", passwordInfo);
		}
		// The config part of the template hash for the chosen screen.
		setValue("zaConstants", TemplateLoader.getZAHash(request,staticTemplateName,true).get("config"));

		return "success";
	}
	/**
	 * Renders the standard sign-up page, or redirects to the legacy sign-up URL when
	 * redirect.signup.url is true. An unknown service gives status 400 with no body, and an
	 * unknown portal throws invalid_account. Mobile user agents get a mobile template, and
	 * mobile=true is added to the script parameters.
	 */
	public void showRegisterPage() throws Exception {

		response.setContentType("text/html");
		AppResourceProto.App app = Util.getApp(servicename);
		String serviceUrl = request.getParameter("serviceurl");
		String emailid = request.getParameter("email");
		
		// serviceurl falls back to the app's URL, and the result feeds the sign-in link below.
		if(!Util.isValid(serviceUrl)) {  //Pick the redirect url from app meta
			serviceUrl = Util.getAppURL(servicename);
		}
		
		String template = AccountsConstants.Screen.SIGNUP.getScreenName();
		if(app == null)
		{
			response.setStatus(400);
			LOGGER.log(Level.FINE, "Service Name not configured");
			return;
		}
		String zaid = request.getParameter("portal");
		AccountsProto.Account account = null;
		if(zaid != null)
		{
			account = Accounts.getAccountURI(zaid).GET();
			if(account == null)
			{
				throw new OAuthException(OAuthException.OAuthErrorCode.invalid_account);
			}
		}
		HashMap<String,Object> signupParams = new HashMap<String,Object>();
		String scriptParams = TemplateUtil.getScriptParams(request, SIGNUP_SCRIPT_PARAMS);
		if(com.adventnet.iam.internal.Util.isMobileUserAgent(request)) {
			boolean isNewMobileUi = "true".equals(AccountsConfiguration.getConfiguration("iam.signup.newmobile.ui", "false"));
			template = isNewMobileUi ? AccountsConstants.Screen.SIGNUP_MOBILE_NEW.getScreenName() : AccountsConstants.Screen.SIGNUP_MOBILE.getScreenName();
			// An & is added only when earlier parameters exist, e.g. an empty string becomes
			// mobile=true and a=1 becomes a=1&mobile=true.
			scriptParams += scriptParams.isEmpty() ? "mobile=true" : "&mobile=true"; 
		}
		
		boolean isRedirectToOldSignup = "true".equals(AccountsConfiguration.getConfiguration("redirect.signup.url", "false"));

		AppConfiguration ac = AppConfiguration.getInstance(app.getAppName());
		signupParams.put("scriptParams", scriptParams);
		signupParams.put("isEnabled",isRegistrationEnabled(request));
		signupParams.put("supportEmail",AccountsConfiguration.SUPPORT_EMAILID.toStringValue());
		signupParams.put("minpwdlen",AccountsConfiguration.MINIMUM_PASSWORD_LENGTH.toStringValue());
		signupParams.put("twitter", com.adventnet.iam.internal.Util.isCommonFSEnabledFor("twitter"));
		signupParams.put("yahoo", com.adventnet.iam.internal.Util.isCommonFSEnabledFor("yahoo"));
		signupParams.put("facebook", com.adventnet.iam.internal.Util.isCommonFSEnabledFor("facebook"));
		signupParams.put("linkedin", com.adventnet.iam.internal.Util.isCommonFSEnabledFor("linkedin"));
		signupParams.put("azure", com.adventnet.iam.internal.Util.isCommonFSEnabledFor("azure"));
		signupParams.put("hide_federated_options", "true".equals(AccountsConfiguration.getConfiguration("enable.newtheme.federated.signin", "false")));
		signupParams.put("copyrightYear", com.adventnet.iam.internal.Util.getCopyRightYear());
		// A valid invitation always requires a password; otherwise the app's setting decides.
		signupParams.put("password_required", isValidInvitation ? true : Boolean.parseBoolean(AppConfiguration.getInstance(app.getAppName()).getValue(AppConfiguration.Config.SIGNUP_PASSWORD_REQUIRED)));
		signupParams.put("isTosRequired", Boolean.parseBoolean(ac.getValue(AppConfiguration.Config.SIGNUP_TERMSOF_SERVICE_REQUIRED)));
		// The country field is required only when at least one ISD code is allowed.
		signupParams.put("isCountryRequired", (SMSUtil.getAllowedISDCodes() != null && SMSUtil.getAllowedISDCodes().size() > 0));
		
		String cPath = request.getContextPath()+"/"+Accounts.class.getSimpleName().toLowerCase();
		// CSS comes from the static server when USE_STATIC_SERVER is on. Otherwise it comes from
		// the context path plus /accounts, e.g. context /ctx gives /ctx/accounts/css.
		String cssurl = (AccountsConfiguration.USE_STATIC_SERVER.toBooleanValue() ? Util.getCSSStaticURL("iam") : cPath )+ "/css";
		signupParams.put("cssurl", cssurl);
		// A supplied email is encoded as an HTML attribute, and the field is made readonly so the
		// visitor cannot change it.
		signupParams.put("emailId", IAMEncoder.encodeHTMLAttribute(Util.isValid(emailid) ? emailid : "") );
		signupParams.put("disabled", Util.isValid(emailid) ? "readonly" : "" );
		// Each forwarded value is URL-encoded before it is appended to the sign-in link.
		String signinURL = com.adventnet.iam.internal.Util.getIAMURL() + "/signin?servicename="+Util.encode(servicename);
		if(request.getParameter("m_redirect") != null) {
			signinURL  +=  "&m_redirect="+Util.encode(request.getParameter("m_redirect"));
		}
		if(request.getParameter("stop_mredirect") != null) {
			signinURL  +=  "&stop_mredirect="+Util.encode(request.getParameter("stop_mredirect"));
		}
		
		if(Util.isValid(serviceUrl)) {
			signinURL  += "&serviceurl="+Util.encode(serviceUrl);
		}
		
		signupParams.put("signinURL", signinURL);
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("signup", signupParams);
		// Visitors sent from sign-in get the audit that can link the failed sign-in to this
		// sign-up.
		if(request.getParameter("from_sign_in") != null && "true".equals(request.getParameter("from_sign_in"))) {
			addRegistrationAuditEntryFromSignIn();
		}
		if(isRedirectToOldSignup) {   //Legacy url redirection
			String signUpURL = com.adventnet.iam.internal.Util.getSignUpURL(request);
			String queryStr = request.getQueryString();
			// The legacy redirect keeps the current query string unchanged.
			signUpURL = queryStr == null ? signUpURL : signUpURL +"?" +queryStr;
			response.sendRedirect(signUpURL);
		} else {
			TemplateLoader.loadScreenContent(request,zaid,servicename,template,map,response.getWriter(),false);
		}
	}
	/**
	 * Checks the sign-up fields as they are entered and returns JSON with at most one error. The
	 * checks form an else-if chain in this order: portal taken, blocked domain, email exists,
	 * username taken, identifier known in another data centre, plus sign in the email, blocked DC
	 * domain, mobile taken, mobile invalid for country, password policy, recovery mobile. The
	 * first failing rule wins, and the password and recovery checks run only when every earlier
	 * check passes.
	 */
	public void doValidate() throws ResourceException, IOException, IAMException {
		CrossDomainUtil.setAccessControlHeaders(request, response);
		if(CrossDomainUtil.isPreflightedRequest(request)){
			return;
		}
		String loginUrl = request.getParameter("loginurl");
		// A trusted login URL from the caller becomes the sign-in link inside error messages.
		// Otherwise a link is built with the entered email or phone as LOGIN_ID.
		boolean isTrustedSigninUrl = com.adventnet.iam.internal.Util.isTrustedURl(-1L, loginUrl); //validates the URL
		
		boolean isClientAccount = false;
		AccountsProto.Account account = null;
		String zaid = request.getParameter("portal");
		if((zaid != null) && !zaid.isEmpty()) {
			account = Accounts.getAccountURI(zaid).GET();
			// The client-account test needs the portal account, so the email, username and mobile
			// lookups search inside it.
			isClientAccount = AccountsConstants.AccountType.CLIENT.toString().equalsIgnoreCase(account.getAccountType());
		}
		
		String requestPortal = request.getParameter("portalname");
		String requestEmail = getEmailOrMobile(request);
		// Phone input is normalized with the country code before every check below, so lookups
		// compare the stored form.
		requestEmail = Util.isValidPhoneNumber(requestEmail) ? PhoneUtil.getValidPhoneNumber(Util.getValidCountryCode(request, request.getParameter("country_code")),requestEmail) : requestEmail;
		String requestUsername = request.getParameter("username");
		String recovery_mobile = request.getParameter("rmobile");
		String password = request.getParameter("password");
		String signInURL = null;
		// The error goes under the field the client sent: email, else mobile, else emailormobile.
		String errorKey = request.getParameter("email") != null ? "email" : request.getParameter("mobile") != null ? "mobile" : "emailormobile";  //No I18N
		if(isTrustedSigninUrl) {
			signInURL = loginUrl;
		}
		else {
			signInURL = com.adventnet.iam.internal.Util.getIAMURL() + "/signin?servicename="+Util.encode(servicename);
			if(Util.isValidPhoneNumber(requestEmail) && Util.isValid(request.getParameter("country_code"))) {
				int dailingCode = SMSUtil.getISDCode(request.getParameter("country_code"));
				// A phone LOGIN_ID is dialling code, dash, number, e.g. code 91 and number
				// 9876543210 give 91-9876543210 before URL encoding.
				signInURL  += "&LOGIN_ID="+Util.encode(dailingCode+"-"+requestEmail);
			}
			else if(Util.isValidEmailId(requestEmail)) {
				signInURL  += "&LOGIN_ID="+Util.encode(requestEmail);
			}
		}
		
		if(request.getParameter("m_redirect") != null) {
			signInURL  +=  "&m_redirect="+Util.encode(request.getParameter("m_redirect"));
		}
		if(request.getParameter("stop_mredirect") != null) {
			signInURL  +=  "&stop_mredirect="+Util.encode(request.getParameter("stop_mredirect"));
		}
		if(request.getParameter("serviceurl") != null) {
			signInURL  += "&serviceurl="+Util.encode(request.getParameter("serviceurl"));
		}
			
		
		// default message type is json
		AjaxResponse ar = new AjaxResponse(AjaxResponse.Type.JSON).setResponse(response);

		// The portal name is checked globally, whatever account type is involved.
		if(requestPortal != null && AgentResource.getAccountNameURI("_@DOUBLE_SLASH@", requestPortal).GET() != null )
		{
			ar.addError("portalname","IAM.ERROR.PORTAL.EXISTS");
			audit(2,"O105",getUserName(request),"");
		}
		else if(requestEmail != null && !isClientAccount && Util.isBlockedEmailDomain(requestEmail) ) 
		{
			// Client-portal sign-ups skip this blocked-domain rule.
			ar.addError(errorKey, I18NUtil.getMessage("IAM.ERROR.CODE.U112"));  /* No I18N */
			audit(2, IAMException.IAMErrorCode.U112.getErrorCode(), requestEmail, ""); /* No I18N */
		}
		else if(requestEmail != null && isEmailExists(requestEmail, isClientAccount, account) )
		{
			ar.addError(errorKey,isClientAccount ? I18NUtil.getMessage("IAM.ERROR.EMAIL.EXISTS") : I18NUtil.getMessage("IAM.ERROR.EMAIL.EXISTS.IAM3",signInURL));
			audit(2,"U106",getUserName(request),"");
		}
		else if(requestUsername != null && isUserNameExists(requestUsername, isClientAccount, account) )
		{
			ar.addError("username","IAM.ERROR.USERNAME.NOT.AVAILABLE");
			audit(5,IAMException.IAMErrorCode.U105.getErrorCode(),"","");
		} 
		else if(requestEmail != null && Boolean.TRUE.equals(AccountsConfiguration.getConfigurationTyped("iam.multidc.validate", false)) && GeoDCHandler.isGeoDCHandlerEnabled() && GeoDCHandler.getUserLocation(requestEmail) != null ) {
			if(Util.isValidPhoneNumber(requestEmail)) {
				ar.addError(errorKey, I18NUtil.getMessage("IAM.ERROR.PHONENUMBER.NOT.AVAILABLE",signInURL));
			} else {
				ar.addError(errorKey,isClientAccount ? I18NUtil.getMessage("IAM.ERROR.EMAIL.EXISTS") : I18NUtil.getMessage("IAM.ERROR.EMAIL.EXISTS.IAM3",signInURL)); 
			}
			audit(2, IAMException.IAMErrorCode.Z112.getErrorCode(), requestEmail, "");  /* No I18N */
		} 
		else if(requestEmail != null && Util.isValidEmailId(requestEmail) && AccountsConfiguration.BLOCK_PLUS_CHARACTER_IN_EMAIL.toBooleanValue() && requestEmail.contains("+") ) 
		{
			// Applies only when BLOCK_PLUS_CHARACTER_IN_EMAIL is on and the input is a valid
			// email.
			ar.addError(errorKey, "IAM.ERROR.EMAIL.SPECIAL.CHARACTER");
			audit(2, IAMException.IAMErrorCode.U131.getErrorCode(), requestEmail, ""); /* No I18N */
		}
		else if(requestEmail != null && Boolean.TRUE.equals(AccountsConfiguration.getConfigurationTyped("iam.multidc.email.validate", false)) && DCLUtil.isBlockedEmailDomain(requestEmail) ) {
			ar.addError(errorKey,"IAM.ERROR.VALID.EMAIL");
			audit(2, String.valueOf(IAMException.IAMErrorCode.U142), requestEmail, "");
		}
		else if(Util.isValidPhoneNumber(requestEmail) && isMobileUserNameExists(requestEmail, isClientAccount, account)) {
			ar.addError(errorKey,I18NUtil.getMessage("IAM.ERROR.PHONENUMBER.NOT.AVAILABLE",signInURL));
			audit(2,IAMException.IAMErrorCode.PH108.getErrorCode(),requestEmail,"");
		}
		else if(Util.isValidPhoneNumber(requestEmail) && !Util.isValidPhoneNumber(requestEmail,Util.getValidCountryCode(request, request.getParameter("country_code")))) {
			// The number passes the general phone format but is not valid for the chosen country
			// code.
			ar.addError(errorKey,I18NUtil.getMessage("IAM.PHONE.ENTER.VALID.MOBILE"));
			audit(2,IAMException.IAMErrorCode.U116.getErrorCode(), requestEmail, "");
		}
		else if(Util.isValid(password)) {
			// Only the first policy error code is reported, even when the password breaks several
			// rules.
			PasswordValidator validator = new PasswordValidator(password,null);
			if(validator.getErrorCodes()!=null && validator.getErrorCodes().size() > 0) { 
				ar.addError("password", PasswordValidator.getErrorMessage(request, validator.getErrorCodes().get(0))); 
			}
		}else if(Util.isValid(recovery_mobile)) {
			// Recovery numbers must be valid for the country code and must not already be linked
			// to more accounts than MOBILE_MAP_COUNT_LIMIT allows.
			MobileNoValidator mnv = new MobileNoValidator(request.getParameter("country_code"),recovery_mobile,AccountsInternalConst.MobileSMSUseCase.signup,request,null);
			if(!mnv.isValidMobileWithCountryCode())
			{
				ar.addError("rmobile",I18NUtil.getMessage("IAM.PHONE.ENTER.VALID.MOBILE"));
			}
			else if(mnv.isUserMobileCountExceeded()) {
				ar.addError("rmobile",I18NUtil.getMessage("IAM.MOBILE.MAX.LINK.EXCEEDED.SIGNUP", AccountsConfiguration.MOBILE_MAP_COUNT_LIMIT.toStringValue()));
			}
		}
		response.getWriter().print(CrossDomainUtil.getResponse(request, response, ar.toString(),false));
	}
	/**
	 * Registration is open when enable.user.registration is true, which is the default, or when
	 * the caller's address is in the exemption list. Any value other than true, ignoring case,
	 * closes it globally.
	 */
	private boolean isRegistrationEnabled(HttpServletRequest request) {
		return Boolean.parseBoolean(AccountsConfiguration.getConfiguration("enable.user.registration", "true")) || isRegistrationAllowedForIP(request.getRemoteAddr());
	}

	/**
	 * Compares exact strings against the remote address, and an empty list exempts nobody.
	 */
	private boolean isRegistrationAllowedForIP(String ip){
		return signUPEnabledIPs != null && !signUPEnabledIPs.isEmpty() ? signUPEnabledIPs.contains(ip) : false;
	}

	/**
	 * Reloads the exemption list from the comma-separated enable.user.registration.ips setting. It
	 * is synchronized so two refreshes cannot interleave their clear and addAll. Entries are not
	 * trimmed, e.g. "a, b" gives "a" and " b".
	 */
	public static synchronized  void refreshRegistrationIPS(){
		if(signUPEnabledIPs == null){
			signUPEnabledIPs  = new ArrayList<>();
		}
		signUPEnabledIPs.clear();
		signUPEnabledIPs.addAll(Arrays.asList(AccountsConfiguration.getConfiguration("enable.user.registration.ips", "").split(",")));
	}

	/**
	 * For client portals the screen name is looked up inside that account, and without an account
	 * the answer is false. Otherwise the global user-name lookup is used.
	 */
	private boolean isUserNameExists(String requestUsername, boolean isClientAccount, AccountsProto.Account account) throws ResourceException {
		if(isClientAccount) {
			if(account != null) {
				return Accounts.getScreenNameURI(account.getZaid(),"_@DOUBLE_SLASH@",requestUsername).GET()!=null;
			}
			else {
				return false;
			}
		}
		else {
			return AgentResource.getUserNameURI("_@DOUBLE_SLASH@","_@DOUBLE_SLASH@",requestUsername).GET()!=null;	
		}
	}
	/**
	 * Keeps only digits and dots, e.g. +1 (555) 010-9999 becomes 15550109999. The number is then
	 * formatted with the ISD code of the request's country and looked up the same two ways as a
	 * username.
	 */
	private boolean isMobileUserNameExists(String requestUsername, boolean isClientAccount, AccountsProto.Account account) throws ResourceException {
		requestUsername = requestUsername.replaceAll("[^\\d.]", "");
		if(isClientAccount) {
			if(account != null) {
				return Accounts.getMobileScreenNameURI(account.getZaid(),"_@DOUBLE_SLASH@",UserPhone.formatToIAMMobile(SMSUtil.getISDCode(Util.getValidCountryCode(request, request.getParameter("country_code")))+"",requestUsername)).GET()!=null;
			}
			else {
				return false;
			}
		}
		else {
			return AgentResource.getUserNameURI("_@DOUBLE_SLASH@","_@DOUBLE_SLASH@",UserPhone.formatToIAMMobile(SMSUtil.getISDCode(Util.getValidCountryCode(request, request.getParameter("country_code")))+"",requestUsername)).GET()!=null;
		}
	}
	
	/**
	 * Same two-way lookup as usernames: inside the client account, else global.
	 */
	private boolean isEmailExists(String requestEmail, boolean isClientAccount, AccountsProto.Account account) throws ResourceException {
		if(isClientAccount) {
			if(account != null) {
				return Accounts.getUserEmailURI(account.getZaid(),"_@DOUBLE_SLASH@",requestEmail).GET()!=null;
			}
			else {
				return false;
			}
		}
		else {
			return AgentResource.getEmailURI("_@DOUBLE_SLASH@","_@DOUBLE_SLASH@",requestEmail).GET()!=null;	
		}
	}
	/**
	 * Turns a failed register POST into audit rows. An error on the user-email resource is
	 * recorded as U106, an error with no resource or on portalname as O105, column errors as one
	 * row per column, and anything else under its own code.
	 */
	private void updateAuditError(ResourceException ex, HttpServletRequest request)
	{
		if(Accounts.RESOURCE.USEREMAIL.table().equals(ex.getErrorResource()))
		{
			audit(2,"U106",getUserName(request),"");
		}
		else if(ex.getErrorResource() == null || ex.getErrorResource().equals("portalname"))
		{
			audit(2,"O105",getUserName(request),"");
		}
		else if(ex.getErrorColumns()!= null && !ex.getErrorColumns().isEmpty()) {
			for(Iterator<String> iterator = ex.getErrorColumns().iterator() ; iterator.hasNext();) {
				String errorColumn = iterator.next();
				auditWithErrorColumn(2,String.valueOf(ex.getErrorCodeObj()),getUserName(request),"",errorColumn);
			}
		}
		else
		{
			audit(2,String.valueOf(ex.getErrorCodeObj()),getUserName(request),"");
		}
	}

	private String getUserName(HttpServletRequest request) {
		// The email parameter is preferred; the username is used when no email is sent.
		return request.getParameter("email") != null ? request.getParameter("email") : request.getParameter("username");
	}

	/**
	 * A random UUID, so each new trail gets its own value.
	 */
	public static String generateRTCookie(){
		return UUID.randomUUID().toString();
	}

	/**
	 * A cookie set during this request is not visible in the request's own cookies, so the request
	 * attribute written at creation time is checked next.
	 */
	public static String getRTCookie(HttpServletRequest request){
		String regcookie =  IAMUtil.getCookie(request, SIGNUP_TRACK_COOKIE);

		if(regcookie == null) {
			regcookie = (String)request.getAttribute(SIGNUP_TRACK_COOKIE);
		}

		return regcookie;
	}

	/**
	 * Returns the first valid value among emailormobile, mobile and email, trimmed. When none is
	 * valid, the email parameter is returned as sent after trimming, so it can be null or blank.
	 */
	public static String getEmailOrMobile(HttpServletRequest request) {
		String phoneNumber = request.getParameter("emailormobile");
		if(!Util.isValid(phoneNumber))
		{
			phoneNumber = request.getParameter("mobile");
			if(!Util.isValid(phoneNumber))
			{
				phoneNumber = request.getParameter("email");
			}
		}
		if(phoneNumber != null)
			phoneNumber = phoneNumber.trim();
		return phoneNumber; 
	}
	
	/**
	 * Records an error reported by the client: the field parameter becomes the audit error code
	 * under operation 2, and a JSON reply with no errors is sent back.
	 */
	public void updateCustomFieldAudit() throws IOException, JSONException {
		CrossDomainUtil.setAccessControlHeaders(request, response);
		if(CrossDomainUtil.isPreflightedRequest(request)){
			return;
		}
		String field = request.getParameter("field");
		audit(2,field,getUserName(request),"");
		AjaxResponse ar = new AjaxResponse(AjaxResponse.Type.JSON).setResponse(response);
		response.getWriter().print(CrossDomainUtil.getResponse(request, response, ar.toString(),false));
	}
	/**
	 * Writes an error audit row that also names the failing column. The tracking cookie is created
	 * first when missing, and any failure is only logged.
	 */
	public void auditWithErrorColumn(int operation,String errorcode,String email,String ZUID,String errorColumn){
		try {
			String regcookie = getRTCookie(request);

			if(regcookie == null) {
				addRegistrationAuditEntry();
				regcookie = getRTCookie(request);
			}
			UserAuditTaskRunnableUpdater.enQ(2, operation, regcookie,request.getRemoteAddr(),errorcode,email,errorColumn);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,"Exception while auditing the registration error {0}",new Object[]{e});
		}
	}
	/**
	 * Enqueues a registration audit row keyed by the tracking cookie, and creates the cookie first
	 * when it is absent. Operation 1 records a visit start, 2 an error code, 3 an email sign-up, 5
	 * and 6 just the cookie and address, and 11 a mobile sign-up; other values enqueue nothing.
	 * The creation step sets the request attribute before its nested audit(1) call, so that call
	 * finds the cookie and does not loop.
	 */
	public void audit(int operation,String errorcode,String email,String ZUID){
		AppResourceProto.App app = Util.getApp(servicename);
		String regcookie = getRTCookie(request);
		if(regcookie == null) {
			addRegistrationAuditEntry();
			regcookie = getRTCookie(request);
		}

		switch(operation) {
		case 1:
			// servicename must resolve to an app whose id is numeric, because the id is parsed as
			// an int.
			UserAuditTaskRunnableUpdater.enQ(2,operation,regcookie,Util.getIpAddress(),request.getRemoteAddr(),request.getHeader("User-Agent"),request.getHeader("Referer"),Integer.parseInt(app.getAppId()),System.currentTimeMillis(),ZUID);
			break;
		case 2:
			UserAuditTaskRunnableUpdater.enQ(2,operation,regcookie,request.getRemoteAddr(),errorcode,email);
			break;
		case 3:
			// A finished sign-up clears the tracking cookie, so a later sign-up starts a new
			// trail.
			IAMUtil.removeCookie(request, response, SIGNUP_TRACK_COOKIE);
			long currentTimeMillis = System.currentTimeMillis();
			String ipAddress = request.getRemoteAddr();
			UserAuditTaskRunnableUpdater.enQ(2,operation,currentTimeMillis,ZUID,email,regcookie,ipAddress);
			break;
		case 5:
			UserAuditTaskRunnableUpdater.enQ(2,operation,regcookie,request.getRemoteAddr());
			break;
		case 6:
			UserAuditTaskRunnableUpdater.enQ(2,operation,regcookie,request.getRemoteAddr());
			break;
		case 11: 
			IAMUtil.removeCookie(request, response, SIGNUP_TRACK_COOKIE);
			long signup_time = System.currentTimeMillis();
			String orgin = request.getRemoteAddr();
			// The service id falls back to -1 when the service is unknown.
			Service service =  com.adventnet.iam.internal.Util.SERVICEAPI.getService(request.getParameter("servicename"));
			UserAuditTaskRunnableUpdater.enQ(1,IAMUtil.getLong(ZUID),email,signup_time, AccountsConstants.AuditOperation.MOB_SIGNUP_SUB.dbValue(),orgin,request.getHeader("Referer"),service !=null ? service.getServiceId() : -1,request.getHeader("User-Agent"),"-1");
			break;
		}
	}

	/**
	 * Starts the sign-up trail for a visitor sent from the sign-in page. Without an stk cookie it
	 * falls back to addRegistrationAuditEntry(). With one, it logs a redirected-to-signup sign-in
	 * failure and, when no tracking cookie exists yet, reuses the stk value as the tracking cookie
	 * so that sign-in and sign-up audits share one id; otherwise it records operation 6.
	 */
	public void addRegistrationAuditEntryFromSignIn() {
		try {
			String regCookie = getRTCookie(request);
			String failedSignIn_Cookie = IAMUtil.getCookie(request, "stk");

			if(!Util.isValid(failedSignIn_Cookie)){
				addRegistrationAuditEntry();
				return;
			}

			if(Util.isValid(failedSignIn_Cookie) && request.getParameter("from_sign_in") != null && "true".equals(request.getParameter("from_sign_in"))) {
				UserAuditTaskRunnableUpdater.enQ(9,request.getParameter("email"),-1L,request.getRemoteAddr(),request.getParameter("servicename"),request.getHeader("Referer"),com.adventnet.iam.internal.Util.getUserAgentForSignin(request),System.currentTimeMillis(),com.adventnet.iam.internal.Util.SignInFailedErrorCode.REDIRECTED_TO_SIGNUP.getValue(),1,failedSignIn_Cookie,"-1");
			}

			if((regCookie == null || regCookie.isEmpty()) && Util.isValid(failedSignIn_Cookie)) {

				String ticket = IAMUtil.getTicket(request);
				// ZUID stays -1 when there is no ticket or the ticket has no user.
				long ZUID = -1;
				if(ticket!=null) {
					User user = com.adventnet.iam.internal.Util.USERAPI.getTicketUser(ticket);
					ZUID = user==null ? ZUID :user.getZUID();
				}
				// stk is removed, and its value becomes the tracking cookie and the request
				// attribute for the rest of this request.
				IAMUtil.removeCookie(request, response, "stk");
				AccountsUtil.addCookie(response, SIGNUP_TRACK_COOKIE,failedSignIn_Cookie,-1, true);
				request.setAttribute(SIGNUP_TRACK_COOKIE, failedSignIn_Cookie);
				audit(1,"","",String.valueOf(ZUID));
			} else {
				audit(6,"","","");
			}

		}  catch(Exception e) {
			LOGGER.log(Level.WARNING,null,e);
		}
	}
	
	/**
	 * Creates the tracking cookie and records a visit start (operation 1) when none exists yet,
	 * otherwise records a repeat marker (operation 6). Any failure is logged and not thrown.
	 */
	public void addRegistrationAuditEntry() {
		try {
			String regCookie = getRTCookie(request);
			if(regCookie == null || regCookie.isEmpty()) {

				String ticket = IAMUtil.getTicket(request);
				long ZUID = -1;
				if(ticket!=null) {
					User user = com.adventnet.iam.internal.Util.USERAPI.getTicketUser(ticket);
					ZUID = user==null ? ZUID :user.getZUID();
				}

				// Each new trail gets a fresh value, stored as a cookie and as a request attribute
				// so the audit call below finds it.
				regCookie = generateRTCookie();
				AccountsUtil.addCookie(response, SIGNUP_TRACK_COOKIE,regCookie,-1, true);
				request.setAttribute(SIGNUP_TRACK_COOKIE, regCookie);
				audit(1,"","",String.valueOf(ZUID));
			} else {
				audit(6,"","","");
			}
		}  catch(Exception e) {
			LOGGER.log(Level.WARNING,null,e);
		}
	}

	/**
	 * Renders the invitation page from the state validate() prepared. A valid invitation passes
	 * the digest in the script parameters and its template parameters to the page. An invalid one
	 * clears the email and shows error CZ102 for an already-used digest or CZ101 otherwise. Any
	 * exception falls back to the standard sign-up page.
	 */
	public void showInvitationRegisterPage() throws Exception {
		try{
			response.setContentType("text/html");
			AppResourceProto.App app = Util.getApp(servicename);
			if(app == null)
			{
				response.setStatus(400);
				LOGGER.log(Level.FINE, "Service Name not configured");
				return;
			}
			
			// Checked again here because an account may have been created for the email since
			// validate() ran.
			if(AgentResource.getEmailURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", emailid).GET()!=null){
				isValidInvitation = false;
			}
			String zaid = request.getParameter("portal");
			AccountsProto.Account account = null;
			if(zaid != null)
			{
				account = Accounts.getAccountURI(zaid).GET();
				if(account == null)
				{
					throw new OAuthException(OAuthException.OAuthErrorCode.invalid_account);
				}
			}
			HashMap<String,Object> signupParams = new HashMap<String,Object>();
			String scriptParams = TemplateUtil.getScriptParams(request, SIGNUP_SCRIPT_PARAMS);
			HashMap<String,Object> templateParamMap = new HashMap<>();
			if(isValidInvitation){
				scriptParams += "&digest="+Util.encode(digest);
				// Assumes templateParam is non-null whenever the invitation is valid.
				if(templateParam.length() > 0){
					templateParamMap.putAll(AccountsUtil.convertToMap(templateParam));				
				}
			}
			else{
				emailid = "";
			}
			
			// The logout link returns the visitor to this same page, with the current URL encoded
			// as serviceurl.
			String currentURL = Util.encode(request.getRequestURL() +"?"+ request.getQueryString());
			String logOutURL = IAMUtil.getLogoutURL() + "?serviceurl=" + currentURL;
			
			signupParams.put("scriptParams", scriptParams);
			signupParams.put("copyrightYear", com.adventnet.iam.internal.Util.getCopyRightYear());
			signupParams.put("minpwdlen",AccountsConfiguration.MINIMUM_PASSWORD_LENGTH.toStringValue());
			String cPath = request.getContextPath()+"/"+Accounts.class.getSimpleName().toLowerCase();
			String cssurl = (AccountsConfiguration.USE_STATIC_SERVER.toBooleanValue() ? Util.getCSSStaticURL("iam") : cPath )+ "/css";
			signupParams.put("cssurl", cssurl);
			signupParams.put("isValidInvitation", isValidInvitation);
			signupParams.put("islogoutNeeded", islogoutNeeded);
			signupParams.put("currentloggedInuser", currentloggedInuser);
			signupParams.put("logouturl", IAMEncoder.encodeHTMLAttribute(logOutURL));
			if(!isValidInvitation) {
				if(isDigestValidated) {
					signupParams.put("errormsg", "IAM.CUSTOMIZED.TPL.LINK.ERROR.CZ102");
				} else {
					signupParams.put("errormsg", "IAM.CUSTOMIZED.TPL.LINK.ERROR.CZ101");
				}
			}
			signupParams.put("invitedEmailID", emailid);
			signupParams.put("appName", app.getDisplayName());
			signupParams.put("copyrightYear", com.adventnet.iam.internal.Util.getCopyRightYear());
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("signup", signupParams);
			map.put("templateParams", templateParamMap);
			// Each page view is audited, which creates the tracking cookie when it is missing.
			addRegistrationAuditEntry();
			TemplateLoader.loadScreenContent(request,zaid,servicename,AccountsConstants.Screen.INVITATION_SIGNUP.getScreenName(),map,response.getWriter(),false);
		}catch(Exception e){
			LOGGER.log(Level.WARNING,"Exception in loding invitation page",e);
			showRegisterPage();
		}
	}
	
	/**
	 * Completes an invitation sign-up. The email comes from the digest rather than the form, so
	 * only the password, names and newsletter are read; the email is pre-marked verified and
	 * confirmation mail is turned off. On a 200 reply the digest is marked validated, so
	 * validate() rejects it next time. A failure to mark it is logged at FINE only.
	 */
	public void executeRegisterUserByInvitation() throws Exception{
		AjaxResponse ar = new AjaxResponse(AjaxResponse.Type.JSON).setResponse(response);
		if(isValidInvitation){
			// Stops with an error when the invited email already has an account.
			if(Accounts.getUserEmailURI("system", "_@DOUBLE_SLASH@", emailid).GET() != null){
				ar.addError("IAM.ERROR.EMAIL.EXISTS");
				ar.print();
				return;
			}
			String password = request.getParameter("password");
			if(!Util.isValid(password)){
				ar.addError("password","IAM.ERROR.ENTER.LOGINPASS");
				ar.print();
				return;
			}
		
			AccountsProto.Register.Builder registerB = AccountsProto.Register.newBuilder().setAcceptTos(true);
			
			registerB.setEmail(emailid).setPassword(request.getParameter("password"));
			registerB.setFirstName(request.getParameter("firstname")).setLastName(request.getParameter("lastname"));
			if(Boolean.parseBoolean(request.getParameter("newsletter")))
			{
				registerB.setNewsletter(true);
			}
			Accounts.RegisterURI registerURI = Accounts.getRegisterURI();
			// Confirmation mail is disabled because the invitation has already proved the email.
			registerURI.addHeader(RESTConstants.HTTPHeader.DISABLE_MAIL.getName(),"true");
			registerURI.addAttribute(emailid+"_verified","true");
			QueryString qs = registerURI.getQueryString();
			qs.addParameter("servicename",servicename)
					.addParameter("serviceurl",redirectURL);
			qs.addParameter("is_ajax",request.getParameter("is_ajax"));
			qs.addParameter("portal",request.getParameter("portal"));

			RESTRepresentation representation = addUser(registerB, registerURI);
			ar.addMessage(representation.build());

			ar.addToData("invitation_signup", true);
			RepresentationProto.PBRepresentationOrBuilder pbr = representation.getPBROrBuilder();		
			if (pbr.getHttpResponseCode() == 200){
				
				try{
					// Setting the validated flag makes any later use of this digest count as
					// already used.
					Accounts.getDigestURI("system", digestObj.getDigest()).PUT(AccountsProto.Account.Digest.newBuilder().setIsValidated(true).build());
				}catch(Exception e){
					LOGGER.log(Level.FINE,"Exception in deleting digest",e);
				}
			}
			ar.print();
			return;
		}
		// Reached when validate() did not accept the invitation.
		ar.addError("IAM.INVALID.INVITATION").print();
	}
}

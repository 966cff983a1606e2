/*
 * Handles sign-in for a web action: validate reads the request parameters, the cookie auth header
 * and the requested account, and flags accounts that have a SAML record. Each handler uses the
 * fields validate sets, so validate must run first. GET requests redirect to the SAML request
 * path, render the sign-in template, or check an existing cookie session and then redirect or fall
 * back to the login page. POST requests look up the user, apply captcha throttling and hand the
 * password to Authenticator; failures come back as JSON through sendErrorResponse. Other entry
 * points issue API tickets for client users, issue widget tickets and verify them into a JWT, and
 * finish remote logins by calling a configured verification URL.
 */
package com.zoho.accounts.actions.unauth;

import com.adventnet.iam.IAMCookie;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.DosControllerUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsConstants.UserStatus;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.AuthHeaderManager;
import com.zoho.accounts.CrossDomainUtil;
import com.zoho.accounts.TokenPairManager;
import com.zoho.accounts.actions.ZohoActionSupport;
import com.zoho.accounts.actions.oauth2.OAuthMobileAction;
import com.zoho.accounts.actions.oauth2.client.ClientUserOAuth;
import com.zoho.accounts.agent.AuthUtil;
import com.zoho.accounts.ajax.AjaxResponse;
import com.zoho.accounts.internal.AuthResponse;
import com.zoho.accounts.internal.AuthenticationParams;
import com.zoho.accounts.internal.AuthenticationUtil;
import com.zoho.accounts.internal.Authenticator;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.OAuthException.OAuthErrorCode;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthAccessGrantType;
import com.zoho.accounts.internal.util.AccountsInternalConst.TokenPairAuthoTokenType;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.templateengine.TemplateLoader;
import com.zoho.accounts.templateengine.util.TemplateUtil;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.ProtoUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import freemarker.template.SimpleHash;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

import org.json.JSONException;
import org.json.JSONObject;

public class SignIn extends ZohoActionSupport {

	private static final long serialVersionUID = 564218904276671127L;
	private static final Logger LOGGER = Logger.getLogger(SignIn.class.getName());
	/**
	 * Screen names double as template names in showLoginPage; the mobile name also gets "_client"
	 * suffixes there.
	 */
	private static final String ZA_SIGNIN = AccountsConstants.Screen.SIGNIN.getScreenName();

    private static final String ZA_SIGNIN_MOBILE = AccountsConstants.Screen.SIGNIN_MOBILE.getScreenName();
    /**
     * The same parameter list feeds the JSON config in signinScript and the template's
     * scriptParams in showLoginPage, so a new parameter added here reaches both.
     */
    private static final String[] SIGNIN_SCRIPT_PARAMS = new String[] {"servicename", "serviceurl","portal","client_portal","load_iframe","scopes","appname","load_css","service_language","dcc" };

    public static final String SIGNIN_TRACK_COOKIE = "stk";

    /**
     * Built from cookies in validate. A null value means no existing session, which sends
     * handleGetRequest to the login page; createClientAuthToken overwrites it with an API ticket
     * header.
     */
    protected AuthHeader authheader = null;
    protected AuthenticationParams params = null;
    /**
     * Set in validate and passed to the template as isValidrequest. It is true for client users
     * with a resolved account, or for non-client requests naming the one account id compared
     * there. It is reset to false when that account has a SAML record.
     */
    protected boolean isValidrequest = false;
    protected AccountsProto.Account requestedAccount;
    /**
     * Set together with saml. Both handlers test this flag before calling saml.getIsSamlEnabled,
     * so saml is non-null at those calls.
     */
    protected boolean isSamlUser = false;
    private AccountsProto.Account.AuthDomain.Saml saml = null;


    /**
     * Records the outcome of handelwebAppRemoteLogin. Null means no error so far, and that method
     * only proceeds while it is null.
     */
    private OAuthErrorCode oauthErrorCode = null;

    /**
     * Runs before the handlers and fills the shared fields. params is built first because the
     * cookie header lookup needs its ZAID and client-user flag.
     */
    public void validate(){
    	params = new AuthenticationParams(request);
    	authheader = TokenPairManager.initAuthHeaderFromCookieWithConfCheck(request, params.getZAID(), params.isClientUser());
    	requestedAccount = params.getRequestedAccount();
    	
    	if(params.isClientUser()) {
        	if(requestedAccount != null) {
        		isValidrequest = true;
        	}
        }else {
        	// Non-client requests count as valid only for this single literal account id; any
        	// other account, or none, leaves the flag false.
        	if(requestedAccount != null && "456089".equals(requestedAccount.getZaid())) {
           		isValidrequest = true;
        	}
        }
    	// The SAML lookup runs for any resolved account, client or not. A ResourceException is
    	// only logged, which leaves isSamlUser false and isValidrequest as computed above.
    	if (requestedAccount != null) {
    		try {
                saml = Util.ORGAPI.getSaml(requestedAccount.getZaid(), "saml");
                if (saml != null) {
                    isSamlUser = true;
                    // A SAML-backed account is never marked valid, even if the id check above
                    // passed.
                    isValidrequest = false;
                }
            } catch (ResourceException e) {
                LOGGER.log(Level.SEVERE, null, e);
            }
    	}   	
    }

    /**
     * Builds the config for an embeddable sign-in script: the listed request parameters go into
     * signInConfig, and the JS and CSS URLs come from the sign-in screen. For client users the
     * portal's custom CSS URL wins; a null result falls back to the screen default. The returned
     * "success" is the action result name.
     */
    public String signinScript() throws Exception {

        JSONObject signInConfig = new JSONObject();
        TemplateUtil.updateParameters(request, signInConfig, SIGNIN_SCRIPT_PARAMS);
       
        String jsFiles = com.zoho.accounts.internal.util.Util.getJSFiles(AccountsConstants.Screen.SIGNIN.getScreenName());
        AccountsProto.Account requestedAccount = params.getRequestedAccount();
        String cssFiles = params.isClientUser() ? ClientPortalUtil.getCustomCssUrl(requestedAccount.getZaid()) :null;
        if(cssFiles == null) {
        	cssFiles = com.zoho.accounts.internal.util.Util.getCSSFiles(AccountsConstants.Screen.SIGNIN.getScreenName());
        }
       
        setValue("signInConfig", signInConfig);
        String notLoadCss = request.getParameter("load_css");

        // Only the exact string "false" skips CSS. A missing parameter or any other value, such as
        // "FALSE", still loads it.
        if (!"false".equals(notLoadCss)) { // need to load css by default.
            setValue("cssURLs", cssFiles);
        }
        setValue("jsURLs", jsFiles);

        setValue("zaConstants", TemplateLoader.getZAHash(request, AccountsConstants.Screen.SIGNIN.getScreenName(), true).get("config"));
        setValue("country_code_details", new JSONObject());
        setValue("country_state_details", new JSONObject());
        return "success";
    }

	/**
     * show login page
     *
     * @param account
     * @throws Exception
     */
    private void showLoginPage(AccountsProto.Account account) throws Exception {
        response.setContentType("text/html");
        String servicename = params.getAppName();
        String template = ZA_SIGNIN;

        Map<String, Object> map = new HashMap<String, Object>();

        // Providers are hidden when the using.googleyahoo setting (default "true") is not "true",
        // ignoring case, or when the request sends hideidp=true.
        boolean hideIdp = !"true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("using.googleyahoo", "true"))
        		|| "true".equalsIgnoreCase(request.getParameter("hideidp"));
        
        // idp is a bitmask of allowed identity providers. It starts at 0 (none) when providers are
        // hidden or for client users; otherwise it is 0x3f, which has the low six bits set.
        int idp = hideIdp || params.isClientUser() ? 0 : 0x3f;
        
		// When the account's default auth domain exists, its allowed auth types replace the
		// starting mask. A null auth domain keeps the mask from above.
		if (!hideIdp && account != null) {

			AccountsProto.Account.AuthDomain ad = Accounts.getAuthDomainURI(account.getZaid(),
					AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).GET();
			idp = (ad != null ? ad.getAllowedAuthTypes() : idp);
			
			// A client user whose auth domain allows exactly 0x3f gets 0, so that full mask never
			// lists providers for client users.
			if (params.isClientUser() && ad != null && idp == 0x3f)
				idp = 0;
		}
        
        String dcc = request.getParameter("dcc");

        // Each provider flag below reads the bit at that provider's dbValue. For example, idp = 0
        // makes every flag false and showidp false.
        BitSet bitSet = AccountsUtil.toBitSet(idp);

        SimpleHash openIdMap = new SimpleHash();

        openIdMap.put("showidp", !(idp == 0));
        // The first provider key is read from the mask only for client users; non-client pages
        // always get false for it.
        if (params.isClientUser()) {
            openIdMap.put("zoho", bitSet.get(AccountsConstants.IdentityProvider.ZOHO.dbValue()));
            openIdMap.put("zohoname", AccountsConstants.IdentityProvider.ZOHO.name());

        }else {
        	openIdMap.put("zoho", false);
        }
        // The CSRF cookie name is sent unless dcc is exactly "true". With dcc=true the template
        // gets dcc true and no csrfCookieName.
        if (!"true".equals(dcc)) {
            String csrfCookieName = SecurityUtil.getCSRFCookieName(request);
            openIdMap.put("csrfCookieName", csrfCookieName);
            openIdMap.put("dcc", false);
        }else {
        	 openIdMap.put("dcc", true);
        }

        openIdMap.put("google", bitSet.get(AccountsConstants.IdentityProvider.GOOGLE.dbValue()));
        openIdMap.put("yahoo", bitSet.get(AccountsConstants.IdentityProvider.YAHOO.dbValue()));
        openIdMap.put("facebook", bitSet.get(AccountsConstants.IdentityProvider.FACEBOOK.dbValue()));
        openIdMap.put("twitter", bitSet.get(AccountsConstants.IdentityProvider.TWITTER.dbValue()));
        openIdMap.put("linkedin", bitSet.get(AccountsConstants.IdentityProvider.LINKEDIN.dbValue()));
        openIdMap.put("azure", bitSet.get(AccountsConstants.IdentityProvider.AZURE.dbValue()));
        openIdMap.put("googlename", AccountsConstants.IdentityProvider.GOOGLE.name());
        openIdMap.put("yahooname", AccountsConstants.IdentityProvider.YAHOO.name());
        openIdMap.put("facebookname", AccountsConstants.IdentityProvider.FACEBOOK.name());
        openIdMap.put("twittername", AccountsConstants.IdentityProvider.TWITTER.name());
        openIdMap.put("linkedinname", AccountsConstants.IdentityProvider.LINKEDIN.name());
        openIdMap.put("azurename", AccountsConstants.IdentityProvider.AZURE.name());
      
        
        openIdMap.put("frtpassurl", Util.getIAMURL() + "/accounts/password");
        openIdMap.put("signupurl", Util.getIAMURL() + "/accounts/register");
        openIdMap.put("isclient", String.valueOf(params.isClientUser()));
        // setSameSite is false for user agents that IAMCookie reports as incompatible with
        // SameSite cookies.
        openIdMap.put("setSameSite", !IAMCookie.SameSiteCookie.isSameSiteIncompatibleClient(request.getHeader("User-Agent")));
        
        map.put("zidp", openIdMap);
        HashMap<String, Object> signinParams = new HashMap<String, Object>();
        signinParams.put("scriptParams", TemplateUtil.getScriptParams(request, SIGNIN_SCRIPT_PARAMS));
        signinParams.put("copyrightYear", Util.getCopyRightYear());
        signinParams.put("isValidrequest", isValidrequest);
        
        String accountName = Util.getI18NMsg(request, "IAM.ZOHO.ACCOUNTS");
        String zaid = null;
        boolean isPartnerLogo = false;
        if (params.isClientUser() && account != null) {
            accountName = account.getAccountName();
            zaid = account.getZaid();
            // isLogoExist is true whenever the logo URI lookup returns non-null.
            if(Accounts.getLogoURI(account.getZaid()) != null) {
            	isPartnerLogo = true;
            }
        }
        signinParams.put("accountName", IAMEncoder.encodeHTML(accountName));
        signinParams.put("zaid", zaid);
        signinParams.put("isLogoExist", isPartnerLogo);
        signinParams.put("cssURL", com.zoho.accounts.internal.util.Util.getAccountsCssUrl(request));
        boolean hideTitle = "true".equals(request.getParameter("hidetitle"));
        signinParams.put("showTitle", !hideTitle);
        map.put("signin", signinParams);
        
        String userAgent = request.getHeader("User-Agent");
        // Template choice: the desktop sign-in screen is the default. Non-client mobile user
        // agents get the mobile screen unless goto parses as true. Client users with
        // newmobilepage=true, ignoring case, get the mobile name plus "_client".
        if (com.zoho.accounts.internal.util.Util.isMobileUserAgent(userAgent) && !Boolean.parseBoolean(request.getParameter("goto")) && !params.isClientUser()) {
            template = ZA_SIGNIN_MOBILE;
        }
        
        if (params.isClientUser() && request.getParameter("newmobilepage") != null && "true".equalsIgnoreCase(request.getParameter("newmobilepage"))) {
            template = ZA_SIGNIN_MOBILE+"_client";
        }
        
        // This suffix is added after the earlier choice. A client user with newmobilepage=true
        // under this app setting therefore gets a name ending in "_client_client".
        if(params.isClientUser() && "true".equals(AppConfiguration.getConfiguration(servicename, "seperate.client.login", "false"))) { 
        	template = template + "_client";
        }
        // Renders into the response writer; the zaid argument is null when no account was
        // resolved.
        TemplateLoader.loadScreenContent(request, account != null ? account.getZaid() : null, servicename, template, map, response.getWriter(), params.isClientUser());
    }

    /**
     * show resource authorization page
     *
     * @throws ServletException
     * @throws IOException
     */
    private void showAuthorizationPage() throws ServletException, IOException {
        // The JSP reads params from the oauth.params attribute. include, rather than forward,
        // keeps this action in charge of the response.
        request.setAttribute("oauth.params", params);
        request.getRequestDispatcher(request.getContextPath() + "/jsp/authorize.jsp").include(request, response);
    }

    /**
     * With no cookie header, the request is redirected to the SAML request path when SAML is
     * enabled, or shown the login page. With a header, the existing session is checked.
     */
    public void handleGetRequest() throws Exception {
    	if(authheader == null) {
    		String servicename = request.getParameter("servicename");
    		String serviceurl = request.getParameter("serviceurl");
    		if(isSamlUser && saml.getIsSamlEnabled()) {
				// serviceurl and servicename both go through String.valueOf first, so a
				// missing value is sent as the text "null".
				String url = "/accounts/csamlrequest/"+requestedAccount.getZaid()+"?serviceurl="+URLEncoder.encode(String.valueOf(serviceurl), "UTF-8")+"&servicename="+URLEncoder.encode(String.valueOf(servicename), "UTF-8");
				response.sendRedirect(url);
				return;
    		}
    		showLoginPage(requestedAccount);
    		return;
    	}
    	// Reached only with a non-null header.
    	handleAllReadyLoggedInGetRequest();
    }

    /**
     * Checks an existing session. The non-client check runs first, then Authenticator validation.
     * Token-pair headers get a temporary token digest for other base domains; other headers are
     * checked by token pair. Errors choose a page; success redirects.
     */
    public void handleAllReadyLoggedInGetRequest() throws Exception {
        try {
        	
            AuthResponse authResponse = new AuthResponse(response, params);
            AuthenticationUtil.validateNonClientUser(authheader, params, request, response, authResponse);
            // A null header here renders the login page instead of building an Authenticator.
            if(authheader == null) {
            	showLoginPage(requestedAccount);
            	return;
            }

            // The Authenticator gets the requested account and no user, because the user comes
            // from the header. Its results are read back from authResponse.
            Authenticator authUtil = Authenticator.getInstance(requestedAccount, null, authResponse, authheader);
            authUtil.validateUser();
            
            // The token-pair step runs only when validateUser left no error. Otherwise the error
            // switch below decides the page.
            if(!authResponse.hasError()) {
            	if(authheader instanceof  TokenPairManager.TokenPairAuthHeader) {
            		authUtil.handleTempTokenDigestForOtherBaseDomains((TokenPairManager.TokenPairAuthHeader)authheader, request.getServerName(), params.isClientAuth());
            	}else {
            		authUtil.validateUsingTokenPair(request, requestedAccount, params.isClientUser(), params.isClientAuth());
            	}
            }

            // TFA enforcement shows the setup page, invalid TFA shows the TFA page, and a
            // non-trusted domain includes the authorization JSP. Every other error shows the login
            // page.
            if (authResponse.hasError()) {
                switch (authResponse.getErrroCode()) {
                    case TFA_ENFORCE_ORG:
                        showTFASetUpPage();
                        return;

                    case INVALID_TFA:
                        showTFAPage();
                        return;

                    case NON_TRUSTED_DOMAIN:
		            	showAuthorizationPage();
                        return;

                    default:
                    	showLoginPage(requestedAccount);
                        return;
                }
            }
            response.sendRedirect(authResponse.getRedirectURL());
        } catch (Exception ex) {
            // The exception is logged and then rethrown, so the caller still sees the failure.
            LOGGER.log(Level.SEVERE, null, ex);
            throw ex;
        }

    }

    private void showTFAPage() {
	}

	private void showTFASetUpPage() {
	}

	/**
	 * Password sign-in over POST. CORS headers are set first, and a preflight request returns
	 * before any lookup. Every exception, including parameter validation, ends in
	 * sendErrorResponse.
	 */
	public void handlePostRequest() throws Exception {

        try {
            CrossDomainUtil.setAccessControlHeaders(request, response);
            if (CrossDomainUtil.isPreflightedRequest(request)) {
                return;
            }
            response.setHeader("Cache-Control", "no-store");
            response.setHeader("Content-Type", "application/json");
            

            params.validateParams();
            
            AccountsProto.Account.User user = null;
            String zaid = null;

            String userName = params.getUsername();
            String passwordFromRequest = params.getPassword();
            String captcha = request.getParameter("captcha");
            String cdigest = request.getParameter("cdigest");
            // Here the throttle key is the remote address alone. createClientAuthToken prefixes it
            // with the username or token instead. It is stored as the hip_username request
            // attribute before the throttle checks below.
            String hipUserName = "_HIP_" + request.getRemoteAddr();

            request.setAttribute("hip_username", hipUserName);

            // A captcha is required only once the request is under HIP control, with the threshold
            // 10 over the sign-in lock period. A failed check gives invalid_captcha, which
            // sendErrorResponse maps to the captcha field.
            if (DosControllerUtil.isUnderHIPControl(request, 10L, DosControllerUtil.getSignInLockPeriodTime()) && !JCaptcha.verifyCaptcha(cdigest, captcha)) {
                throw new OAuthException(OAuthErrorCode.invalid_captcha);
            }
            
            zaid = params.getZAID();
            // Client-user sign-in must name an account.
            if (params.isClientUser() && zaid == null) {
            	throw new OAuthException(OAuthErrorCode.invalid_account);
            }
            // servicename defaults to "AaaServer" when the parameter is not valid.
            String servicename = com.zoho.accounts.internal.util.Util.isValid(request.getParameter("servicename")) ? request.getParameter("servicename") : "AaaServer";  
            String serviceurl = request.getParameter("serviceurl");


            boolean isTrustedDomainEnabled = false; // Assuming trusted domains not enabled
            if(isSamlUser && saml.getIsSamlEnabled()) { // TODO: Need to handle SAML inside isTrustedDomain as well
            	// Unlike the GET redirect, the zaid is URL-encoded here. A missing serviceurl
            	// becomes the text "null".
            	String url = "/accounts/csamlrequest/"+URLEncoder.encode(String.valueOf(zaid), "UTF-8")+"?serviceurl="+URLEncoder.encode(String.valueOf(serviceurl), "UTF-8")+"&servicename="+URLEncoder.encode(servicename, "UTF-8");
				response.sendRedirect(url);
				return;
            }
            
            // The user is found in one of three ways: within the named account, by email across
            // all accounts, or by username across all accounts. The two global lookups fetch the
            // user with its email and mobile sub-resources.
            if(zaid != null) {
                user = AuthenticationUtil.getUserWithSubResourceForClient(zaid, userName, params.isEmail());
            }else if (params.isEmail()) {
                AgentResourceProto.ZAID.ZUID.Email email = AuthenticationUtil.getEmail(userName);
                if (email != null) {
                    user = ((AccountsProto.Account.User) Accounts.getUserURI(email.getParent().getZaid(), email.getParent().getZuid()).addSubResource(Accounts.RESOURCE.USEREMAIL.table()).addSubResource(Accounts.RESOURCE.USERMOBILE.table()).GET());
                }
            } else {
                AgentResourceProto.ZAID.ZUID.UserName uname = AuthenticationUtil.getUserName(userName);
                if (uname != null) {
                    user = ((AccountsProto.Account.User) Accounts.getUserURI(uname.getParent().getZaid(), uname.getParent().getZuid()).addSubResource(Accounts.RESOURCE.USEREMAIL.table()).addSubResource(Accounts.RESOURCE.USERMOBILE.table()).GET());
                }
            } 

            // A missing user gives invalid_user for email logins and invalid_mobile otherwise, and
            // these map to different ajax messages.
            if (user == null) {
            	if(params.isEmail()) {
            		throw new OAuthException(OAuthErrorCode.invalid_user);
            	}
                throw new OAuthException(OAuthErrorCode.invalid_mobile);
            }
            
            AccountsProto.Account account = Accounts.getAccountURI(user.getParent().getZaid()).GET();
            
        	// Client users must resolve to an account whose type matches CLIENT, ignoring case. A
        	// null account gives invalid_account for anyone.
        	if(account == null || (params.isClientUser() && !account.getAccountType().equalsIgnoreCase(AccountsConstants.AccountType.CLIENT.name()))) {
        		throw new OAuthException(OAuthErrorCode.invalid_account);
			}
            
            if (!account.getIsEnabled()) {
                throw new OAuthException(OAuthErrorCode.disabled_account);
            }
                        
            // zaid is replaced by the account that actually owns the user, so the portal and email
            // checks below use that account.
            zaid = user.getParent().getZaid();
            
            // The unconfirmed-user check runs only when the global setting (default "true") is
            // "true", the portal does not allow unconfirmed users, and the login was by email. A
            // missing email record passes; an unverified one gives unconfirmed_user.
            if("true".equals(AccountsConfiguration.getConfiguration("check.portal.unconfirmeduser","true"))) {
	            String isAllowUnconfirmed = Util.clientPortalAPI.getClientPortalConfiguration(zaid, "allow.unconfirmeduser");
	            if (!"true".equals(isAllowUnconfirmed) && params.isEmail()) {
	                AccountsProto.Account.User.UserEmail ue = Accounts.getUserEmailURI(user.getParent().getZaid(), user.getZuid(), userName).GET();
	                if (ue != null && !ue.getIsVerified()) {
	                    throw new OAuthException(OAuthErrorCode.unconfirmed_user);
	                }
	            }
            }

            // The password is not checked here. The header carries the zuid and the raw password
            // into the Authenticator.
            AuthHeader ah = new AuthHeader();
            ah.setZuid(user.getZuid());
            ah.setPassword(passwordFromRequest);
            
            AuthResponse authResponse = new AuthResponse(response, params);
            Authenticator auUtil = Authenticator.getInstance(account, user, authResponse, ah);

            // The agent cookie is made first, then the portal's trusted domain is checked. The
            // failure count is cleared only after both succeed, so earlier failures still count
            // toward the captcha threshold.
            auUtil.validateandGenerateAccountsAgentCookie(request, response, params);
            
            ClientPortalUtil.validatePortalTrustedDomain(request, user);
            
            DosControllerUtil.clearUserSignInCount(request);
            auUtil.commitResponse(request, response, params.isAjax());
        
        } catch (Exception e) {
        	if(e instanceof OAuthException) {    
                LOGGER.log(Level.FINE, null, e);    //Don't log user input errors in severe
            }
            else {
                LOGGER.log(Level.SEVERE, null, e);	
            }
        	sendErrorResponse(e);
        }
    }
    
    
    /**
     * Maps the exception to an error code; any non-OAuthException becomes invalid_request. Only
     * ajax requests get a JSON body here.
     */
    private void sendErrorResponse(Exception ex) throws ServletException, IOException, JSONException {
    	OAuthErrorCode errorCode = null;
    	if(ex instanceof OAuthException) {
    		errorCode = ((OAuthException)ex).getErrorCode();
    	}else {
    		errorCode = OAuthErrorCode.invalid_request;
    	}
		// Every failure counts toward the HIP threshold that makes the captcha required
		// on the next POST.
		DosControllerUtil.setUserSignInCount(request);
		if (params.isAjax()) {
			AjaxResponse ar = new AjaxResponse(AjaxResponse.Type.JSON).setResponse(this.response);
			// username, password and captcha errors are tied to their fields; the others are
			// general errors. Unmapped codes fall back to the enum name.
			switch (errorCode) {
            	case invalid_mobile:
            		ar.addError(I18NUtil.getMessage("IAM.ERROR.EMAIL.OR.MOBILE.INVALID"));
            		break;
            	case invalid_user:
            		ar.addError(I18NUtil.getMessage("IAM.ERROR.INVALID.CREDENTIAL"));
            		break;
            	case invalid_username:
            		ar.addError("username", I18NUtil.getMessage("IAM.ERROR.EMAIL.INVALID"));
            		break;
            	case invalid_password:
            		ar.addError("password", I18NUtil.getMessage("IAM.ERROR.INVALID.PASS"));
            		break;
            	case disabled_account:
            		ar.addError(I18NUtil.getMessage("IAM.ERROR.DISABLED.USER"));
            		break;
            	case invalid_captcha:
            		ar.addError("captcha", I18NUtil.getMessage("IAM.ERROR.INVALID_IMAGE_TEXT"));
            		break;
            	case inactive_user:
            		ar.addError(I18NUtil.getMessage("IAM.ERROR.USER_NOT_ACTIVE"));
            		break;
            	case unconfirmed_user:
            		ar.addError(I18NUtil.getMessage("IAM.ERROR.UNCONFIRMED.USER"));
            		break;
            	default:
            		ar.addError(errorCode.name());
            		break;
            }
			// The check runs after the count was incremented above. So the failure that crosses
			// the threshold already gets show_captcha, and so does any invalid_captcha error.
			if (DosControllerUtil.isUnderHIPControl(request) || errorCode == OAuthErrorCode.invalid_captcha) {
				ar.addToData("show_captcha", true);
			}

			// CrossDomainUtil.getResponse wraps the JSON before it is written.
			this.response.getWriter().print(CrossDomainUtil.getResponse(request, this.response, ar.toString(), false));
		}
	}

    /**
     * Issues an API ticket for a client user, using either a password grant or an existing API
     * ticket from the request. The response is JSON holding either data.token or an error under
     * "msg".
     */
    public void createClientAuthToken() throws Exception {
        AuthHeader ah = null;
        String zaid = null;
        try {

            this.response.setHeader("Cache-Control", "no-store");
            this.response.setHeader("Content-Type", "application/json");

            OAuthAccessGrantType grantType = params.getGrantType();
            AccountsProto.Account.User user = null;

            // Without username and password, fall back to the API ticket flow
            grantType = (!com.zoho.accounts.internal.util.Util.isValid(params.getUsername()) && !com.zoho.accounts.internal.util.Util.isValid(params.getPassword()))? OAuthAccessGrantType.none : grantType;
            
            // If either the username or the password is valid, the requested grant type stays in
            // force. For example, a username alone with grant password still goes through
            // validateParams.
            switch (grantType) {
                case password:
                	params.validateParams();
                    String userName = params.getUsername();
                    String passwordFromRequest = params.getPassword();
                    // The throttle key is the username plus the proxy-resolved IP. Over the
                    // threshold the request is refused with access_denied; no captcha is offered.
                    String hipUserName = userName + "_HIP_" + IAMProxy.getInstance().getRemoteIPAddr(request);
                    request.setAttribute("hip_username", hipUserName);
                    if (DosControllerUtil.isUnderHIPControl(request)) {
                        throw new OAuthException(OAuthErrorCode.access_denied);
                    }
                    zaid = params.getZAID();
                    if (zaid != null) {
                    	if(params.isEmail()) {
	                        user = (AccountsProto.Account.User) Accounts.setPath(Accounts.RESOURCE.ACCOUNT.table(), zaid, Accounts.RESOURCE.USER.table() + "." + Accounts.RESOURCE.USEREMAIL.table(), userName).addSubResource(Accounts.RESOURCE.USEREMAIL.table(), new Criteria(Accounts.RESOURCE.USEREMAIL.EMAIL_ID, userName)).GET();
                    	}else {
                            user = (AccountsProto.Account.User) Accounts.setPath(Accounts.RESOURCE.ACCOUNT.table(), zaid, Accounts.RESOURCE.USER.table() + "." + Accounts.RESOURCE.SCREENNAME.table(), userName).GET();
                    	}
                    }
                    // Non-client requests are rejected here, after the lookup and before the
                    // password check.
                    if(!params.isClientUser()) {
                    	throw new OAuthException(OAuthErrorCode.invalid_user);
                    }
                    // A wrong password or a missing user adds to the sign-in failure count. An
                    // inactive user fails next, without adding to the count.
                    if (user == null || !AuthUtil.verifyPassword(user.getParent().getZaid(), user.getZuid(), passwordFromRequest)) {
                    	DosControllerUtil.setUserSignInCount(request);
                    	throw new OAuthException(OAuthErrorCode.invalid_user);
                    }else if(!UserStatus.isActive(user.getUserStatus())){
                    	throw new OAuthException(OAuthErrorCode.inactive_user);
                    } else if (!params.isClientUser() && user.getUserEmailCount() > 0) {
                        if(!user.getUserEmail(0).getIsVerified()) {
                        	throw new OAuthException(OAuthErrorCode.unconfirmed_user);
                        }
                	}
                    
                    ah = new AuthHeader();
                    ah.setZuid(user.getZuid());
                    ah.setPassword(passwordFromRequest);
                    
                    break;

                // Covers none and every other grant type. The API ticket header comes from the
                // request, the throttle key uses its token, and its zaid is set from params before
                // validation. The break is reached only for a user in a client account; every
                // other path ends in unsupported_response_type.
                default:
                    this.authheader = AuthHeaderManager.initAPITicketAuthHeader(request);
                    if(authheader != null) {
                    	ah = this.authheader;
                    	hipUserName = ah.getAuthtoken() + "_HIP_" + IAMProxy.getInstance().getRemoteIPAddr(request);
                        request.setAttribute("hip_username", hipUserName);
                        if (DosControllerUtil.isUnderHIPControl(request)) {
                            throw new OAuthException(OAuthErrorCode.access_denied);
                        }
                        ah.setZaid(params.getZAID());
	                    user = validateAuthToken(ah, ah.getDomain(), true);
	
	                    if (user != null) {
	                    	if(!ClientPortalUtil.isClientAccount(user.getParent().getZaid())) {
	                    		throw new OAuthException(OAuthErrorCode.invalid_account);
	                    	}
	                    	zaid = user.getParent().getZaid();
	                    	break;
	                    }
                    }
                    throw new OAuthException(OAuthErrorCode.unsupported_response_type);
            }
            // The ticket is issued with the optional scopes and desc parameters and the remote
            // address, and returned under data.token.
            if(ah != null && zaid != null) {
				String[] scopes = request.getParameterValues("scopes");
				String apiTicket = ProtoUtil.generateISCTicketForClientUser(zaid, ah.getZuid(), scopes, request.getParameter("desc"), request.getRemoteAddr());
				AjaxResponse ar = new AjaxResponse(AjaxResponse.Type.JSON).setResponse(this.response);
				ar.addToData("token", apiTicket);
				this.response.getWriter().print(ar.toString());
            }
        } catch (Exception e) {
            // OAuth errors report the enum name; anything else reports internal_error_occured and
            // is logged as severe.
            AjaxResponse ar = new AjaxResponse(AjaxResponse.Type.JSON).setResponse(this.response);
            if(e instanceof OAuthException) {
            	LOGGER.log(Level.FINE, null, e);
            	ar.addError("msg", ((OAuthException)e).getErrorCode().name());
            }
            else {   	  
                LOGGER.log(Level.SEVERE, null, e);
                ar.addError("msg", OAuthErrorCode.internal_error_occured.name());
            }
            this.response.getWriter().print(ar.toString());
        }
    }
    
	/**
	 * Looks up the token-pair auth token for the header's zaid, zuid and authtoken. The lookup is
	 * limited to the API ticket domain and the API token type. It returns the owning user with
	 * only the primary email sub-resource. It returns null for a null header or a missing token,
	 * and throws AT104 for an inactive user.
	 */
	public static AccountsProto.Account.User validateAuthToken(AuthHeader authHeader, String domain, boolean checkApiTicket) throws Exception {
		if (authHeader == null) {
			return null;
		}

		Criteria c = new Criteria(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.CREATED_DOMAIN, IAMProxy.getAPITicketDomain()).and(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.TYPE, TokenPairAuthoTokenType.API.getIntValue());

		AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken apiToken = (AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken) Accounts.getTokenPairAuthTokenURI(authHeader.getZaid(), authHeader.getZuid(), "_@DOUBLE_SLASH@", authHeader.getAuthtoken()).getQueryString().setCriteria(c).build().GET();

		if (apiToken != null) {
			String zaid = apiToken.getParent().getZaid();
			String zuid = apiToken.getParent().getZuid();

			AccountsProto.Account.User user = (AccountsProto.Account.User) Accounts.getUserURI(zaid, zuid).addSubResource(Accounts.RESOURCE.USEREMAIL.table(), new Criteria(Accounts.RESOURCE.USEREMAIL.IS_PRIMARY, true)).GET();
			if (user != null && !UserStatus.isActive(user.getUserStatus())) {
                throw new IAMException(IAMException.IAMErrorCode.AT104);
			}
			return user;
		}
		return null;
	}
	
	/**
	 * Issues a widget ticket for the current session user. The portal_client_id must be valid, and
	 * the first "-" segment of iscsignature names the app, whose widget.ticket.<clientId> setting
	 * must exist. With no current user the response is just "{}".
	 */
	public void createWidgetToken()throws IOException, JSONException {
        User user = IAMUtil.getCurrentUser();
        String clientId = request.getParameter("portal_client_id");
        JSONObject jsonObj = new JSONObject();
        try {
        
	        if (!com.zoho.accounts.internal.util.Util.isValid(clientId)) {
	            throw new OAuthException(OAuthErrorCode.invalid_client);
	        }
	        String iscSignature = request.getParameter("iscsignature");
	        String[] sigparams = iscSignature.split("-");
	
	        if (AppConfiguration.getConfiguration(sigparams[0], "widget.ticket." + clientId, null) == null) {
	            throw new OAuthException(OAuthErrorCode.invalid_client);
	        }
	
	        if (user != null) {
	        	
	            try {
	                AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken tpat = Accounts.getTokenPairAuthTokenURI(user.getZaid(), user.getZUID(), "_@DOUBLE_SLASH@", IAMUtil.getCurrentTicket()).GET();
	                // The new ticket is tied to the parent token of the current ticket; when that
	                // record is missing, null is passed on.
	                String rawADT = tpat!=null? tpat.getParent().getToken() : null;
	                String domain = sigparams[0] + "-" + clientId;
	                String widgetToken = Authenticator.checkAndGenerateTokenPairAuthToken(user.getZaid(), user.getZUID()+"", rawADT, TokenPairAuthoTokenType.WIDGET_TICKET, domain, false);
	                jsonObj.put("status", "success");
	                jsonObj.put("widgetTicket", widgetToken);
	            } catch (ResourceException e) {
	                LOGGER.log(Level.SEVERE, "Exception while getting token pair authtoken", e);
	                jsonObj.put("error", "general_error");
	                jsonObj.put("status", "error");
	            } 
	
	        }
        }catch(OAuthException e){
        	jsonObj.put("status", "error");
            // OAuth errors store the enum itself under "error", next to status "error".
            jsonObj.put("error", e.getErrorCode());
        }
        response.getWriter().println(jsonObj.toString());
    }
	
	/**
	 * Turns a widget ticket into a JWT. The token must split on "-" into exactly three parts, and
	 * the first part is the zuid. The token must then be of WIDGET_TICKET type and belong to a
	 * confirmed user, and its app must have a key configured. On success the raw JWT is written;
	 * otherwise {"error": code} is written.
	 */
	public void validateWidgetTicket() throws IOException, JSONException {
		String user_token = request.getParameter("user_token");
		
        // Kept when the token is invalid, has the wrong number of parts, or an exception is
        // caught.
        String errorCode = "internal_errror";
        if (com.zoho.accounts.internal.util.Util.isValid(user_token)) {
            try {
	            String tokens[] = user_token.split("-");
	            if(tokens.length == 3) {
		            String zuid = tokens[0];
		            User user = Util.USERAPI.getUser(Long.parseLong(zuid));
		            AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken tpat = Accounts.getTokenPairAuthTokenURI(user.getZaid(), user.getZUID(), "_@DOUBLE_SLASH@", user_token).GET();
		            
		            if(tpat==null || tpat.getType() != TokenPairAuthoTokenType.WIDGET_TICKET.getIntValue()) {
		            	errorCode = "invalid_widget_ticket";
		            }else if(user==null || !user.isConfirmed()) {
		            	// The user==null case is already handled by the first branch of this
		            	// ternary, so a user reaching the second branch is unconfirmed.
		            	errorCode = user==null?"invalid_user":(!user.isConfirmed()?"user_not_confirmed":"");
		            }else {
		                String domain = tpat.getCreatedDomain();
		                String domainSplit[] = domain.split("-");
		                // The created domain has the app-clientId form written by
		                // createWidgetToken. For example, "crm-42" gives app "crm" and client
		                // "42".
		                String clientId = domainSplit[1];
		                String appName = domainSplit[0];
		                String key = AppConfiguration.getConfiguration(appName, "widget.ticket." + clientId, null);
		                if (key != null) {
		                    // The JWT is signed with the app's configured key and carries the
		                    // user's primary email and the ticket.
		                    String jwt = OAuthMobileAction.getJWTString(key, user.getPrimaryEmail(), user_token);
		                    response.getOutputStream().print(jwt);
		                    return;
		                }else {
		                	errorCode = "invalid_client";
		                }
		            }
	            }
            } catch (ResourceException e) {
                LOGGER.log(Level.SEVERE, "Exception while geting remote user : ", e);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while geting remote user: ", e);
            }
        }
        JSONObject errJson = new JSONObject();
        try {
			errJson.put("error", errorCode);
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "Exception while geting remote user: ", e);
		}
        response.getOutputStream().print(errJson.toString());
	}
	
	
	/**
	 * Remote login for a client portal. It reads the portal's SIGNIN_JWT remote-auth settings,
	 * sends user_token to their verification URL, and decodes the reply as a JWT with the portal's
	 * secret key. It then finds the emailed user in that portal and starts the account sign-in
	 * session. Failures are recorded in oauthErrorCode.
	 */
	public void handelwebAppRemoteLogin() throws IOException {

        String reqZAID = ClientPortalUtil.getCurrentZAID(request);
        if(reqZAID == null) {
        	oauthErrorCode = OAuthErrorCode.invalid_client;
        }
        if(oauthErrorCode== null) {
	        String jwtResponse = "-";
	        try {
	            String user_token = request.getParameter("user_token");
	
	            Accounts.AccountRemoteAuthConfURI uri = Accounts.getAccountRemoteAuthConfURI(reqZAID, AccountsInternalConst.OAuthClientPropertiesConstants.SIGNIN_JWT);
	            AccountsProto.Account.AccountRemoteAuthConf account_obj = RestProtoUtil.GET(uri);
	
	            String connecturl = account_obj.getVerificationUrl() + "?user_token=" + URLEncoder.encode(user_token, "UTF-8");
	
	            // The read and connect timeouts come from settings, defaulting to 60000 and 30000.
	            byte[] bytes = CSUtil.connectAndGetAsBytes(connecturl, Integer.parseInt(AccountsConfiguration.getConfiguration("clientUserAUth.ReadTimeOut", "60000")), Integer.parseInt(AccountsConfiguration.getConfiguration("clientUserAUth.ConnectTimeOut", "30000")), true, true);
	
	            if (bytes != null) {
	
	                try {
	                    jwtResponse = new String(bytes, "UTF-8");
	                } catch (UnsupportedEncodingException e) {
	                    LOGGER.log(Level.WARNING, "Exception while geting from bytes",e);
	                }
	
	                JSONObject respJson = ClientUserOAuth.getJsonFromJWT(account_obj.getSecretKey(), jwtResponse);
	                String userEmail = respJson.getString("email");
	                AccountsProto.Account.User user = null;
	                if (userEmail != null) {
	                    // The user is looked up by email within the requesting portal's account
	                    // only.
	                    user = AuthenticationUtil.getUserWithSubResourceForClient(reqZAID, userEmail, true);
	                    if( user != null) {
	                    	AccountsProto.Account account = Accounts.getAccountURI(user.getParent().getZaid()).GET();
	                    	// The user's own account must be a CLIENT account, matched ignoring
	                    	// case; otherwise invalid_account is recorded through the catch below.
	                    	if(account == null || !account.getAccountType().equalsIgnoreCase(AccountsConstants.AccountType.CLIENT.name())) {
	                    		throw new OAuthException(OAuthErrorCode.invalid_account);
	                    	}
	                    	AuthHeader ah = new AuthHeader();
	                        // The client account is fetched with a new, empty AuthHeader.
	                        AccountsProto.Account clientAccount = Accounts.getAccountURI(reqZAID).setAuthHeader(ah).GET();
	                        // The session's redirect domain comes from the redirecturl parameter.
	                        CSPersistenceAPIImpl.handleAccountSignIn(request, response, userEmail, null, clientAccount, null, request.getParameter("servicename"), IAMUtil.getDomain(request.getParameter("redirecturl")), true, false);
	                    }else {
	                        oauthErrorCode = OAuthErrorCode.invalid_user;
	                    }
	
	                }
	            }
	        } catch (ResourceException e) {
	            LOGGER.log(Level.SEVERE, "Exception while generating the session",e);
	            oauthErrorCode = OAuthErrorCode.general_error;
	        } catch (OAuthException e) {
	            LOGGER.log(Level.SEVERE, "Exception while generating the session",e);
	            oauthErrorCode = e.getErrorCode();
	        } catch (JSONException e) {
	            LOGGER.log(Level.SEVERE, "Exception while generating the session",e);
	            oauthErrorCode = OAuthErrorCode.general_error;
	        }
        }
	}
	
	
	public void handelHomePage() throws IOException {
		// Always writes the localized remote-server error message as the body.
		response.getOutputStream().print(Util.getI18NMsg(request, "IAM.ERROR.REMOTE_SERVER_ERROR"));
	}	
}

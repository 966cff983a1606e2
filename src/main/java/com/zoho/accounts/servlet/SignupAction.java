/*
 * Serves three signup endpoints by matching the exact request URI against the context path. The
 * plain register path either redirects to the fixed register URL or renders the signup HTML page.
 * The script path renders a no-cache JavaScript response that carries the country data, the
 * default country, the password policy, captcha and mode flags, and localized messages. The
 * session path exchanges a temporary ticket for a token pair, sets session cookies and then
 * redirects to signin. Both rendering paths fill a map and pass it to
 * TemplateLoader.loadScreenContent, and doGet logs their exceptions without rethrowing them.
 */
package com.zoho.accounts.servlet;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Service;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.CountryDetails;
import com.zoho.accounts.IAMGeoDetails;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.TokenPairManager;
import com.zoho.accounts.actions.unauth.JCaptcha;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.internal.IAMResponse;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.internal.util.IPInfo;
import com.zoho.accounts.internal.util.SignupUtil;
import com.zoho.accounts.phone.SMSUtil;
import com.zoho.accounts.templateengine.TemplateLoader;
import com.zoho.accounts.templateengine.util.TemplateUtil;
import com.zoho.accounts.webclient.util.WebClientUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only doGet is overridden, so other HTTP methods keep the HttpServlet default handling.
 */
public class SignupAction extends HttpServlet  {

    private static final long serialVersionUID = 1L;
    
    private static final Logger LOGGER = Logger.getLogger(SignupAction.class.getName());
    
    // Request parameters passed on to the signup script
    public static final String[] SIGNUP_SCRIPT_PARAMS = {"servicename", "serviceurl", "appname", "service_language", "mode", "load_country", "use_ott", "temp_redirect"};
    
    /**
     * Each branch compares the whole URI with equals, so a trailing slash or any extra path
     * segment matches no branch, and the request ends with nothing written.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {
        String uri=request.getRequestURI();
        String cPath=request.getContextPath();
        if(uri.equals(cPath + "/register"))
        {
            // Boolean.parseBoolean is true only for "true" in any letter case. For example,
            // newsignup=TRUE renders the page, while newsignup=1 or a missing parameter redirects.
            if (!Boolean.parseBoolean(request.getParameter("newsignup")))
            {
                // The redirect goes to a fixed absolute path that is not built from the context
                // path, and the query string is copied unchanged so service parameters reach the
                // other page.
                String signUpURL = "/accounts/register";
    
                String queryStr = request.getQueryString();
                signUpURL = (queryStr == null) ? signUpURL : signUpURL + "?" + queryStr;
                response.sendRedirect(signUpURL);
                return;
            }
            // A failure while rendering is only logged, so the client may get an empty or partly
            // written page instead of an error status.
            try {
                showRegisterPage(request, response);
            } 
            catch (Exception e) {
                LOGGER.log(Level.WARNING,  "Exception while registering signup script.", e);
            }
        }
        else if(uri.equals(cPath + "/register/script"))
        {
            // The test cookie has to be added before registerSignupScript writes the body through
            // getWriter, because headers can no longer change once the response is committed.
            SignupUtil.setSignupTestCookie(new IAMResponse(response));
            response.setContentType("text/javascript");
            response.setHeader("Pragma", "no-cache");
            response.setHeader("Cache-Control", "no-cache");
            // An Expires date one millisecond after the epoch lies in the past. Together with the
            // no-cache headers, the browser fetches the script again each time, so per-request
            // values such as the default country and the captcha digest are never reused.
            response.setDateHeader("Expires", 1);
            try {
                registerSignupScript(request, response);
            } 
            catch (Exception e) {
                LOGGER.log(Level.WARNING,  "Exception while registering signup script.", e);
            }
        }
        else if(uri.equals(cPath + "/register/session"))
        {
            // When no IAM cookie domain is configured, the request host is used. The same domain
            // is used for ticket validation and for the cookies, so the two stay consistent.
            String appDomain = IAMProxy.getIAMCookieDomain();
            if(!Util.isValid(appDomain)) {
                appDomain = request.getServerName();
            }
            String ticket = request.getParameter("ticket");
            String tokenPair = null;
            try {
                // A result that is not valid skips cookie creation, and the request still ends in
                // the signin redirect below.
                tokenPair = Util.AUTHAPI.validateTokenPairTempTicket(ticket, appDomain);
                if(IAMUtil.isValid(tokenPair)) {
                    String[] ids=tokenPair.split(":");
                    // The pair is read as colon-separated fields: the first is the account id and
                    // the third goes into the auth header and the fourth gives the remember value,
                    // so fewer than four fields creates no session and falls through to the signin
                    // redirect.
                    if(ids.length > 3) {
                        String zaid = ids[0];
                        TokenPairManager.TokenPairAuthHeader tokenPairAuth = TokenPairManager.TokenPairAuthHeader.getInstance( zaid, ids[2], appDomain, false );
                        TokenPairManager tpm = new TokenPairManager(zaid, false);
                        tpm.setCookieDomain(appDomain);
                        tpm.addAuthHeader(tokenPairAuth);
                        int remember = IAMUtil.getInt(ids[3]);
                        tpm.setCookie(request, response, remember, true);
                        // DCL cookie errors are caught separately, so a failure there keeps the
                        // session cookies that were just set and still reaches the redirect.
                        try{
	                        DCLUtil.setDCLCookies(response, DCLUtil.getPresentLocation());
                        }
                        catch (Exception e) {
                        	LOGGER.log(Level.WARNING,  "Exception while adding DCL cookies.", e);
                        }
                    }
                }
            }
            catch (IAMException e) {
                LOGGER.log(Level.WARNING,  "Exception while signup session creation.", e);
            }
            // The redirect is the same whether the cookies were set, the ticket was rejected or
            // validation threw IAMException.
            response.sendRedirect(com.zoho.accounts.internal.util.Util.appendServiceParams(Util.getCurrentIAMServerURL(request) + "/signin", request));
            return;
        }
    }

    /**
     * Builds the values under a single "signup" key and renders the SIGNUPNEW screen. When
     * registration is disabled, the method returns after only setting the content type, so the
     * body is empty.
     */
    private void showRegisterPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        response.setContentType("text/html");
        boolean isEnabled = SignupUtil.isRegistrationEnabled(request);
        if(!isEnabled) {
            return;
        }
        HashMap<String, Object> signupParams = new HashMap<>();
        signupParams.put("isEnabled", isEnabled);
        
        String serviceName = request.getParameter("servicename");
        Service service  = Util.SERVICEAPI.getService(serviceName);
        // Only a valid name with no matching service is cleared to null. The terms, privacy and
        // AppConfiguration lookups below then get null instead of the unknown name.
        if(service == null && Util.isValid(serviceName)) {
            serviceName = null;
        }
        
        String termsOfServiceUrl = Util.getTermsOfServiceURL(request, serviceName);
        String privacyPolicyUrl = Util.getPrivacyURL(request, serviceName);
        signupParams.put("termsOfServiceUrl", termsOfServiceUrl);
        signupParams.put("privacyPolicyUrl", privacyPolicyUrl);
        String scriptParams = TemplateUtil.getScriptParams(request, SIGNUP_SCRIPT_PARAMS);
        signupParams.put("scriptParams", scriptParams);
        signupParams.put("csrf_paramName", SecurityUtil.getCSRFParamName(request));
        signupParams.put("csrf_cookieName", SecurityUtil.getCSRFCookieName(request));
        
        signupParams.put("supportEmail", AccountsConfiguration.SUPPORT_EMAILID.toStringValue());
        // The minimum password length is added only when this service's config requires a
        // password, so the template has to cope with a missing minpwdlen.
        boolean isPasswordRequired = Boolean.parseBoolean(AppConfiguration.getInstance(serviceName).getValue(AppConfiguration.Config.SIGNUP_PASSWORD_REQUIRED));
        if(isPasswordRequired)
        {
        	signupParams.put("minpwdlen", AccountsConfiguration.MINIMUM_PASSWORD_LENGTH.toStringValue());
        }
        
        // The base path is the context path plus "/accounts". With the static server enabled it is
        // replaced by the static CSS URL, and "/css" is appended in both cases.
        String cPath = request.getContextPath() + "/" + "Accounts".toLowerCase();
        String cssurl = AccountsConfiguration.USE_STATIC_SERVER.toBooleanValue() ? com.zoho.accounts.internal.util.Util.getCSSStaticURL("iam") : cPath;
        cssurl = cssurl + "/css";
        signupParams.put("cssurl", cssurl);
        // The config flag defaults to "false", which selects the local components path. Only the
        // exact string "true" switches to the web client URL.
        boolean isStatic = "true".equals(AccountsConfiguration.getConfiguration("iam.static.newui","false"));
        signupParams.put("tpkg_url",  isStatic ? WebClientUtil.getTPJSURL(request) : request.getContextPath() + "/v2/components/tp_pkg");
        String emailid = request.getParameter("email");
        // The email comes straight from the query, so it is HTML-attribute encoded before reaching
        // the template.
        if(Util.isValid(emailid)) {
            signupParams.put("emailId", IAMEncoder.encodeHTMLAttribute(emailid));
        }
        JSONArray fedlist = updateIdpProviders(signupParams);
        signupParams.put("fedlist", fedlist);
        
        // The contains("?") check makes the first added parameter start with "?" and the second
        // with "&". For example, servicename svc and serviceurl u give
        // server/signin?servicename=svc&serviceurl=u, both values encoded.
        String signinURL = Util.getServerUrl(request) + "/signin";
        if(Util.isValid(serviceName)) {
            signinURL = signinURL + (signinURL.contains("?") ? "&" : "?") + "servicename" + "=" + Util.encode(serviceName);
        }
        String serviceUrl = request.getParameter("serviceurl");
        if(IAMUtil.isValid(serviceUrl)) {
            signinURL = signinURL + (signinURL.contains("?") ? "&" : "?") + "serviceurl" + "=" + Util.encode(serviceUrl);
        }
        signupParams.put("signinURL", signinURL);
        Map<String, Object> map = new HashMap<>();
        map.put("signup", signupParams);
        TemplateLoader.loadScreenContent(request, "AaaServer", AccountsConstants.Screen.SIGNUPNEW.getScreenName(), map , response.getWriter());
    }

    /**
     * Collects the lowercase names of identity providers whose sign-in type is federated and whose
     * "<name>.commonfs.enable" setting is "true", which is the default, in enum order. The counter
     * i always equals the array length, so put(i) appends. For example, with A federated and
     * enabled, B not federated, and C federated with the setting "false", the result is ["a"].
     */
    private JSONArray updateIdpProviders(HashMap<String, Object> signupParams) {
        AccountsConstants.IdentityProvider[] identityProvider = AccountsConstants.IdentityProvider.values();
        JSONArray fedlist = new JSONArray();
        int i = 0;
        for(AccountsConstants.IdentityProvider currentprovider : identityProvider) {
            if(AccountsConstants.IdentityProvider.getSignInType(currentprovider) == AccountsConstants.IdentityProvider.SignInType.FEDERATED_SIGNIN) {
                String idp = currentprovider.name().toLowerCase();
                if("true".equals(AccountsConfiguration.getConfiguration(idp+".commonfs.enable", "true"))) {
                    fedlist.put(i, idp);
                    i++;
                }
            }
        }
        return fedlist;
    }

    /**
     * Builds the data for the signup script and renders it with the SIGNUPSTATIC screen. doGet
     * sets the content type and cache headers before calling this method.
     */
    private void registerSignupScript(HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        String serviceName = request.getParameter("servicename");
        Service service  = Util.SERVICEAPI.getService(serviceName);
        if(service == null && Util.isValid(serviceName)) {
            serviceName = null;
        }
        Map<String, Object> map=new HashMap<>();

        // Country names are fetched for the language of the I18NUtil locale, which may differ from
        // the request's own locale used further down.
        String langCode = I18NUtil.getLocale().getLanguage();
        
        ArrayList<CountryDetails> details = IAMGeoDetails.getInstance(langCode).getCountryDetails();

        JSONArray countryList = new JSONArray();

        // Each country gets its ISO2 code in upper case and a NEWSLETTER_MODE taken from its ISD
        // code record, or -1 when there is none. The country_code_details key is set only when at
        // least one country was added.
        if(details != null) {
            for(CountryDetails country : details) {
                JSONObject jsonObject = country.toJSONObject();
                //make country code uppercase
                String cc = jsonObject.getString("ISO2_CODE").toUpperCase();
                jsonObject.put("ISO2_CODE",cc);
                SystemResourceProto.ISDCode codeProto = SMSUtil.getISDCodeProto(country.getISO2CountryCode());
                jsonObject.put("NEWSLETTER_MODE", codeProto != null ? codeProto.getNewsletterSubscriptionMode() : -1);
                countryList.put(jsonObject); 
            }
        }
        if(countryList.length() > 0) {
            map.put("country_code_details",countryList);
        }
        // The precedence is IP lookup first, then the request locale's country in upper case, then
        // the configured default. Any non-null IPInfo wins, whatever the locale says.
        String countryCode = Util.getDefaultCountry();

        IPInfo ipInfo = IPInfo.getIPInfo(request.getRemoteAddr());
        if(ipInfo != null){
            countryCode = ipInfo.getCountryCode();            
        }
        else if(request.getLocale() != null && Util.isValid(request.getLocale().getCountry())) {
            countryCode = request.getLocale().getCountry().toUpperCase();
        }
        
        
        map.put("default_country_code",countryCode);
        
        // Maps each subscription-mode enum name to its type, so the script can read the numeric
        // NEWSLETTER_MODE values on countries.
        JSONObject newsletterSubscriptionMode = new JSONObject();
        
        AccountsInternalConst.NewsLetterSubscriptionMode[] nlsm = AccountsInternalConst.NewsLetterSubscriptionMode.values();
        
        for (AccountsInternalConst.NewsLetterSubscriptionMode n : nlsm) {
            newsletterSubscriptionMode.put(n.name(), n.getType());
        }
        map.put("load_country", request.getParameter("load_country"));
        map.put("newsletter_subscription_mode",newsletterSubscriptionMode);
        
        
        // The default is an empty JSON object. When the state setting is "true" (the default) and
        // states exist, it is replaced by a one-element array holding the per-country map. For
        // example, country X with states A and B maps to <option value="A">A</option><option
        // value="B">B</option>.
        map.put("country_state_details", new JSONObject());
        if("true".equals(AccountsConfiguration.getConfiguration("iam.signup.locale.state.enabled", "true"))) {
            HashMap<String, List<String>> countryStates = Util.getCountryVsStateList();
            if(countryStates != null && !countryStates.isEmpty()) {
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
                map.put("country_state_details", countryStateDetails);
            }
        }
        
        // Each entry pairs an error code with a localized message and its limits. The
        // special-character and numeric minimums default to 1, and ignoreLength defaults to 12.
        // The general PP100 message is added only when its setting is "true", which is not the
        // default.
        if("true".equals(AccountsConfiguration.getConfiguration("password.info.error.codes", "true"))) {
            JSONArray passwordInfo = new JSONArray(); 
            passwordInfo.put(new JSONObject().put("ErrorCode", IAMException.IAMErrorCode.PP101).put("message", I18NUtil.getMessage("IAM.ERROR.PASS.LEN", Util.getUserPasswordDefaultMinLength())).put("minLength", Util.getUserPasswordDefaultMinLength()));
            passwordInfo.put(new JSONObject().put("ErrorCode", IAMException.IAMErrorCode.PP104).put("message", I18NUtil.getMessage("IAM.ERROR.PASS.LOGIN.NAME")));
            passwordInfo.put(new JSONObject().put("ErrorCode", IAMException.IAMErrorCode.PP106).put("message", I18NUtil.getMessage("IAM.ERROR.PASSWORD.MAXLEN", Util.getUserPasswordDefaultMaxLength())).put("maxLength", Util.getUserPasswordDefaultMaxLength()));
            passwordInfo.put(new JSONObject().put("ErrorCode", IAMException.IAMErrorCode.PP107).put("message", I18NUtil.getMessage("IAM.PASSWORD.POLICY.MINSPECIALCHAR", IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.password.special.character", "1")))).put("minSplChar", IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.password.special.character", "1"))).put("ignoreLength", IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.password.length.ignore.check", "12"))));
            passwordInfo.put(new JSONObject().put("ErrorCode", IAMException.IAMErrorCode.PP108).put("message", I18NUtil.getMessage("IAM.PASSWORD.POLICY.MINNUMERICCHAR", IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.password.numeric.character", "1")))).put("minNUmChar", IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.password.numeric.character", "1"))).put("ignoreLength", IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.password.length.ignore.check", "12"))));
            passwordInfo.put(new JSONObject().put("ErrorCode", IAMException.IAMErrorCode.PP109).put("message", I18NUtil.getMessage("IAM.ERROR.PASS.MIXED.CASE")).put("ignoreLength", IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.password.length.ignore.check", "12"))).put("isEnabled", Boolean.parseBoolean(AccountsConfiguration.getConfiguration("enable.password.mixedcase.check", "true"))));
            passwordInfo.put(new JSONObject().put("ErrorCode", IAMException.IAMErrorCode.PP113).put("message", I18NUtil.getMessage("IAM.ERROR.PASS.CONTINUOUS")).put("ignoreLength", IAMUtil.getInt(AccountsConfiguration.getConfiguration("min.password.length.ignore.check", "12"))).put("isEnabled", Boolean.parseBoolean(AccountsConfiguration.getConfiguration("enable.password.continous.character.check", "true"))));
            if("true".equals(AccountsConfiguration.getConfiguration("password.info.common.error.message", "false"))) {
                passwordInfo.put(new JSONObject().put("ErrorCode", IAMException.IAMErrorCode.PP100).put("message", I18NUtil.getMessage("IAM.ERROR.PASSWORD.POLICY.MESSAGE", Util.getUserPasswordDefaultMinLength())));
            }
            map.put("zaPasswordPolicy", passwordInfo);
        }

        JSONObject signUpConfig = new JSONObject();


        AppConfiguration ac = AppConfiguration.getInstance(serviceName);

        // Captcha is required when the service config asks for it, or when the count of unverified
        // signups for the chosen country goes above the limit (default 20). For example, 21
        // requires it and 20 does not. The digest is sent only when captcha is required.
        boolean isCaptchaRequired = Boolean.parseBoolean(ac.getValue(AppConfiguration.Config.SIGNUP_CAPTCHA_REQUIRED));
        if(!isCaptchaRequired){
            if(Util.getUnverifiedCountryBasedSignupCount(countryCode) > IAMUtil.getInt(AccountsConfiguration.getConfiguration("countrycode.limit.count.captcha", "20")) ){
                isCaptchaRequired = true;
            }
        }        
        signUpConfig.put("captcha_required", isCaptchaRequired);
        if(isCaptchaRequired){
            signUpConfig.put("captchaDigest", JCaptcha.getCaptchaDigest());
        }
        boolean isNewsletterRequired = Boolean.parseBoolean(ac.getValue(AppConfiguration.Config.SIGNUP_NEWSLETTER_REQUIRED));
        signUpConfig.put("newsletter_required",isNewsletterRequired);


        // An unknown or missing mode becomes email-confirmation mode, so sm is never null below.
        AccountsInternalConst.SignupMode sm = AccountsInternalConst.SignupMode
            .getEnum(request.getParameter("mode")); 
        
        if (sm == null){
            sm = AccountsInternalConst.SignupMode.SIGNUP_WITH_EMAIL_CONFIRMATION;
        }
        
        signUpConfig.put("email_required",sm.isEmailRequired);
        signUpConfig.put("password_required",sm.isPasswordRequired);
        if(sm.isEmailRequired){
            signUpConfig.put("domains",AccountsConfiguration.DOMAINS_LIST.toStringValue());
            signUpConfig.put("isEmailCheck",AccountsConfiguration.IS_EMAIL_CHECK_ENABLED.toBooleanValue());
        }
        if(sm.isPasswordRequired){
        	signUpConfig.put("minpwdlen",AccountsConfiguration.MINIMUM_PASSWORD_LENGTH.toStringValue());
        }
        
        signUpConfig.put("mobile_required",sm.isMobileRequired);
        signUpConfig.put("otp_required",sm.isOTPRequired);
        signUpConfig.put("username_required",sm.isUserNameResquired);
        signUpConfig.put("rmobile_required",sm.isRecoveryRequired);
        
        
        // These puts overwrite the email and mobile flags set above, so this block must stay after
        // them. When both are required, the script receives emailormobile_required true with
        // email_required and mobile_required false.
        if(sm.isEmailRequired && sm.isMobileRequired)
        {
            signUpConfig.put("emailormobile_required",true);
            signUpConfig.put("mobile_required",false);
            signUpConfig.put("email_required",false);
        }

        String redirectAppUrl = Util.getBackToURL(serviceName, request.getParameter("serviceurl"));
        
        signUpConfig.put("csrfParamName", SecurityUtil.getCSRFParamName(request));
        signUpConfig.put("service_url", redirectAppUrl);
        signUpConfig.put("service_name", serviceName);
        
        TemplateUtil.updateParameters(request, signUpConfig, SIGNUP_SCRIPT_PARAMS);
        map.put("signUpConfig",signUpConfig);

        // Messages without arguments are fetched together. The puts that follow add formatted
        // messages, and the USERNAME.NOOF.CHARS put replaces the unformatted copy from this batch
        // with one that includes the min and max lengths.
        Map<String,String> i18nMap = I18NUtil.getMessages(
            "IAM.NEW.SIGNUP.TITLE",
            "IAM.ERROR.LASTNAME.MANDATORY",
            "IAM.ERROR.EMAIL.INVALID",
            "IAM.ERROR.ENTER.LOGINPASS",
            "IAM.ERROR.WORD.IMAGE",
            "IAM.ERROR.INVALID_IMAGE_TEXT",
            "IAM.ERROR.GENERAL",
            "IAM.SIGNUP.ACCOUNT.PROGRESS",
            "IAM.ERROR.VALID.VALUE",
            "IAM.REGISTER.ACCOUNT.CONFIRMATION",
            "IAM.SIGNUP.CONFIRMATION.VERIFY.EMAIL",
            "IAM.SIGNUP.CONFIRMATION.RIGHT.TO.DEACTIVATE.NEW",
            "IAM.BUTTON.CONTINUE.SIGNIN",
            "IAM.ERROR.SIGNUP.NOT.ALLOWED",
            "IAM.DOMAIN.CHECK_MESSAGE",
            "IAM.EMAIL.DOMAIN.SUGGESTION.FULL",
            "IAM.ERROR.IDP.VALID.DOMAIN",
            "IAM.SIGNIN.IDP.GAPPS.DOMAIN",
            "IAM.PASSWORD",
            "IAM.ERROR.USERNAME.NOOF.CHARS",
            "IAM.ERROR.EMAIL.OR.MOBILE.INVALID",
            "IAM.ERROR.INVALID_PHONE",
            "IAM.MOBILE.ENTER.INVALID.MOBILE",
            "IAM.MOBILE.COUNTRYCODE.NOTE",
            "IAM.MOBILE.COUNTRYCODE.EXAMPLE",
            "IAM.PHONE.ENTER.VALID.MOBILE",
            "IAM.INVALID.FIRSTNAME",
            "IAM.ERROR.TERMS.POLICY",
            "IAM.SIGNUP.AGREE.TERMS.OF.SERVICE",
            "IAM.ERROR.VALID.OTP",
            "IAM.SIGNIN.SUCCESS.OTP.SENT",
            "IAM.NEW.SIGNUP.EMAIL.VERIFY.DESC",
            "IAM.NEW.SIGNUP.FIRSTNAME.VERIFY.SPL.CHARACTER",
            "IAM.NEW.SIGNUP.LASTNAME.VERIFY.SPL.CHARACTER",
            "IAM.NEW.SIGNUP.FIRSTNAME.VALID",
            "IAM.NEW.SIGNUP.LASTNAME.VALID"
            
        );
        i18nMap.put("IAM.ERROR.EMAIL.SPECIAL.CHARACTER", I18NUtil.getMessage("IAM.ERROR.EMAIL.SPECIAL.CHARACTER"));
        i18nMap.put("IAM.ERROR.PASS.LEN", I18NUtil.getMessage("IAM.ERROR.PASS.LEN", Util.getUserPasswordDefaultMinLength()));
        i18nMap.put("IAM.ERROR.PASSWORD.MAXLEN", I18NUtil.getMessage("IAM.ERROR.PASSWORD.MAXLEN",Util.getUserPasswordDefaultMaxLength()));
        // ADMIN_EMAIL_ID must contain "@". Index 1 of the split is the domain part, and without it
        // the lookup throws, which ends this rendering and is logged by doGet.
        i18nMap.put("IAM.SIGNUP.CONFIRMATION.EMAIL.TIP",I18NUtil.getMessage("IAM.SIGNUP.CONFIRMATION.EMAIL.TIP", AccountsConfiguration.ADMIN_EMAIL_ID.getValue().toString(),AccountsConfiguration.ADMIN_EMAIL_ID.getValue().toString().split("@")[1]));
        i18nMap.put("IAM.ERROR.USERNAME.NOOF.CHARS", I18NUtil.getMessage("IAM.ERROR.USERNAME.NOOF.CHARS",AccountsConfiguration.MIN_USERNAME_LENGTH.getValue().toString(),AccountsConfiguration.MAX_USERNAME_LENGTH.getValue().toString()));
        // The messages are stored as a JSON string, unlike the JSON object and array entries
        // above.
        map.put("i18nArray", new JSONObject(i18nMap).toString());
        map.put("zdtdomainUrl", AccountsConfiguration.getConfiguration("antispam.zdtoken.url", "https://su.zoho.com"));
        map.put("zaConstants",TemplateLoader.getZAHash(request, com.zoho.accounts.internal.util.Util.getCSSFiles(AccountsConstants.Screen.SIGNUPNEW.getScreenName()), true).get("config"));

        // CSS is loaded unless loadcss is exactly "false", so a missing parameter loads it.
        boolean loadCSS = !"false".equals(request.getParameter("loadcss")); //No I18N
        if(loadCSS) {
            map.put("cssURLs",com.zoho.accounts.internal.util.Util.getCSSFiles(AccountsConstants.Screen.SIGNUPNEW.getScreenName()));
        }
        map.put("jsURLs",com.zoho.accounts.internal.util.Util.getJSFiles(AccountsConstants.Screen.SIGNUPNEW.getScreenName()));
        // The page is rendered as SIGNUPSTATIC, while the CSS and JS lists and the zaConstants
        // above all come from the SIGNUPNEW screen name.
        TemplateLoader.loadScreenContent(request, "AaaServer", AccountsConstants.Screen.SIGNUPSTATIC.getScreenName(), map, response.getWriter());
    }
}

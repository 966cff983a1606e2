/*
 * Defines what a sign-in data source must provide (user lookup, data-centre location, cookie
 * domain, domain trust, temporary auth, signup and captcha rules) and builds the shared sign-in
 * page model. loadSigninParams reads request parameters, the User-Agent header, the captcha state
 * and configuration into a FreeMarker SimpleHash, calling getCookieDomain so the subclass decides
 * that value. Subclasses may override loadSigninParams to add or replace keys. The package-private
 * abstract methods can only be implemented by classes in this package.
 */
package com.zoho.accounts.internal.signin;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.UserAgent;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.resource.ResourceException;

import freemarker.template.SimpleHash;

import javax.servlet.http.HttpServletRequest;

public abstract class DataHandler {

	public abstract User getUser(String pid, String loginid, HttpServletRequest req) throws IAMException;

	abstract SystemResourceProto.DCLocation getGeoDCLocation(String loginid);

	abstract String getCookieDomain(HttpServletRequest request);

	public abstract boolean isTrustedDomain(HttpServletRequest req, User user, String serviceUrl);

	abstract boolean isServiceTempAuthNeeded(HttpServletRequest request, String serviceurl);

	abstract boolean isClientPortal();

	public abstract boolean isSignupAllowed(String zaid) throws ResourceException;

	public abstract boolean isUserNameExists(String zaid, String userName) throws ResourceException;

	public abstract boolean isMobileUserNameExists(String zaid, String country, String mobileNumber) throws ResourceException;

	public abstract boolean isCaptchaRequiredForSignup(AppConfiguration ac);
	
	abstract boolean isTrustedDomain(String serviceurl);
	
	public SimpleHash loadSigninParams(HttpServletRequest request) {
		SimpleHash signinHash = new SimpleHash();
		String serviceName = request.getParameter("servicename");
		// A missing servicename falls back to the IAM service name, which is then used to resolve
		// the service URL.
		serviceName = (Util.isValid(serviceName)) ? serviceName : Util.getIAMServiceName();
		String serviceurl = request.getParameter("serviceurl");
		// The service URL is resolved through getAppURL only when present; otherwise null goes
		// into the hash.
		if(serviceurl != null) {
			serviceurl = com.zoho.accounts.internal.util.Util.getAppURL(serviceName, serviceurl);
		}
		boolean isMobile = Util.isMobileUserAgent(request);
		boolean isDarkmode = "true".equals(request.getParameter("darkmode"));
		String cookieDomain = getCookieDomain(request);
		
		UserAgent userAgent = new UserAgent(request.getHeader("User-Agent"));
		String captchaNeeded = "false";
		// Only HIP_REQUIRED sets captchaNeeded to "true"; the value is stored as a string, not a
		// boolean.
		IAMStatusCode.StatusCode code = SigninUtil.checkCaptcha(request,null);
		if(code!=null && code == IAMStatusCode.StatusCode.HIP_REQUIRED) {
			captchaNeeded="true";
		}
		signinHash.put("serviceName", serviceName);
		signinHash.put("serviceurl", serviceurl);
		signinHash.put("loginId", (Util.isValid(request.getParameter("LOGIN_ID"))) ? request.getParameter("LOGIN_ID") : "");
		signinHash.put("isMobile", isMobile ? 1 : 0);
		signinHash.put("isClientPortal",0);
		signinHash.put("cookieDomain", cookieDomain);
		signinHash.put("isDarkmode", isDarkmode ? 1 : 0);
		signinHash.put("isMobileonly", "MOBILE".equalsIgnoreCase(userAgent.getDeviceType()) ? 1 : 0);
		signinHash.put("captchaNeeded", captchaNeeded);
		signinHash.put("uri_prefix", "");
		signinHash.put("iam_reload_cookie_name", "_z_identity");
		// Yields "disabled" only when LOGIN_ID is present and email_readonly parses as true.
		signinHash.put("readOnlyEmail",Util.isValid(request.getParameter("LOGIN_ID")) && Boolean.parseBoolean(request.getParameter("email_readonly"))?"disabled":"");
		// On mobile the Apple button is opt-in: it shows only when hideapple is exactly "false"
		// and the feature flag is on. On desktop it is opt-out: it shows with the flag on unless
		// hideapple is "true".
		if(isMobile){
			boolean canShowAppleSignIn = false;
			if (request.getParameter("hideapple") != null) {
				if (Util.isCommonFSEnabledFor("apple")) {
					canShowAppleSignIn = "false".equals(request.getParameter("hideapple"));
				}
			}
			signinHash.put("apple", canShowAppleSignIn);
		} else {
			signinHash.put("apple", !"true".equals(request.getParameter("hideapple")) && Util.isCommonFSEnabledFor("apple"));
		}
		// Stored as Integer 1 only when the setting is exactly "true" (case-sensitive); the
		// default is "false".
		signinHash.put("istlsEnabled", Integer.valueOf("true".equals(AccountsConfiguration.getConfiguration("enable.tls.warning.banner", "false"))?1:0));
		// Uses a built-in default link when the setting is absent; the client portal handler
		// replaces this with an empty default.
		signinHash.put("tlsLearnMoreUrl", AccountsConfiguration.getConfiguration("tls.learnmore.url", "https://www.vendor.example/general/blog/end-of-support-for-older-tls-versions.html"));
		return signinHash;
	}

}

/*
 * Supplies the sign-in flow's data hooks by overriding DataHandler. It covers user lookup with a
 * fallback on zaid, trusted-domain and temporary-auth checks, signup and username existence checks
 * that also consult other data centers, and assembly of the template hash for the sign-in page.
 * Most methods delegate to configuration and utility calls and keep no state. loadSigninParams
 * starts from the parent's hash and layers the page values on top of it, then hands the finished
 * hash to Signin.updateParameters.
 */
package com.zoho.accounts.internal.signin;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.PartnerAccount;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.VO;
import com.adventnet.iam.internal.PartnerAccountUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.UserAgent;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.handler.GeoDCHandler;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.accounts.phone.SMSUtil;
import com.zoho.accounts.webclient.servlet.Signin;
import com.zoho.accounts.webclient.util.WebClientUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.ResourceException;

import freemarker.template.SimpleHash;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ZohoDataHandler extends DataHandler {

	@Override
	public User getUser(String zaid, String loginid, HttpServletRequest request) throws IAMException {
		User user = Util.USERAPI.getUser(loginid);
		// The login-id lookup is kept unless a valid zaid is given and the found user is missing
		// or has a different zaid; in that case the user is resolved by screen name under that
		// zaid instead.
		if (IAMUtil.isValid(zaid) && (user == null || !user.getZaid().equals(zaid))) {
			return RestProtoUtil.getUserFromScreenName(zaid, loginid);
		}
		return user;
	}

	@Override
	public SystemResourceProto.DCLocation getGeoDCLocation(String loginid) {
		if (GeoDCHandler.isGeoDCHandlerEnabled()) {
			return GeoDCHandler.getUserLocation(loginid);
		}
		return null;
	}

	@Override
	public String getCookieDomain(HttpServletRequest request) {
		// The cookie domain is simply the host the request was addressed to.
		return request.getServerName();
	}

	@Override
	public boolean isTrustedDomain(HttpServletRequest request, User user, String serviceurl) {
		// -1L stands in for the ZUID when no user is known. Org users who fail this check get a
		// second chance below, through a verified parent-org domain tied to the servicename
		// request parameter.
		boolean isTrustedDomain = IAMUtil.isTrustedDomain(user != null ? user.getZUID() : -1L, serviceurl);
		if(!isTrustedDomain && user != null && user.isOrgUser()) {
			String servicename = request.getParameter("servicename");
			isTrustedDomain = Util.isVerifiedParentOrgDomain(user.getZOID(), servicename, serviceurl);
		}
		return isTrustedDomain;
	}

	@Override
	public boolean isServiceTempAuthNeeded(HttpServletRequest request, String serviceurl) {
		// Temporary auth is needed only when no shared domain can be matched between the server
		// name and the service URL.
		String cookiedomain = Util.getMatchedDomainForURLs(request.getServerName(), serviceurl);
		return cookiedomain == null;
	}

	@Override
	public boolean isClientPortal() {
		return false;
	}

	@Override
	public boolean isSignupAllowed(String zaid) {
		// zaid is ignored here, and registration counts as enabled when the key is absent.
		return Boolean.parseBoolean(AccountsConfiguration.getConfiguration("enable.user.registration", "true"));
	}

	@Override
	public boolean isUserNameExists(String zaid, String userName) throws ResourceException {
		boolean isUserNameExist = AgentResource.getUserNameURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", userName).GET() != null;
		// The other data centers are queried only when the local GET finds nothing, because the
		// ternary short-circuits.
		return isUserNameExist ? isUserNameExist : DCLUtil.isUserExistsInOtherDC(userName);
	}

	@Override
	public boolean isMobileUserNameExists(String zaid, String country, String mobileNumber) throws ResourceException {
		// The country's dialing code is turned into a string and merged with the number, so the
		// stored mobile form can be looked up like any username.
		String mobileWithISDCode = UserPhone.formatToIAMMobile(SMSUtil.getISDCode(country)+"", mobileNumber);
		boolean isMobileExist = AgentResource.getUserNameURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", mobileWithISDCode).GET() != null;
		return isMobileExist ? isMobileExist : DCLUtil.isUserExistsInOtherDC(mobileWithISDCode);
	}

	@Override
	public boolean isCaptchaRequiredForSignup(AppConfiguration ac) {
		return Boolean.parseBoolean(ac.getValue(AppConfiguration.Config.SIGNUP_CAPTCHA_REQUIRED));
	}

	@Override
	public boolean isTrustedDomain(String serviceDomain) {
		return IAMUtil.isTrustedDomain(serviceDomain) || SigninUtil.isCNamePointedToZohoDomain(serviceDomain);
	}

	@Override
	public SimpleHash loadSigninParams(HttpServletRequest request) {

		// The static UI is used only when configured, and a current partner account can still
		// switch it off through its own configuration.
		boolean isStatic = "true".equals(AccountsConfiguration.getConfiguration("iam.static.newui", "false"));

		PartnerAccount pAccount = isStatic ? PartnerAccountUtil.getCurrentPartnerAccount() : null;
		if (pAccount != null) {
			VO pAccountConfig = pAccount.getConfigurations();
			if (!Util.isEnabledPartnerAccountStatic(pAccountConfig)) {
				isStatic = false;
			}
		}

		String portalid = request.getParameter("portal_id");
		String portalName = request.getParameter("portal_name");
		String portalDomain = request.getParameter("portal_domain");
		String portalLogoURL = request.getParameter("portal_logo_src");
		ArrayList<JSONObject> CounCodeJson = new ArrayList<>();
		List<SystemResourceProto.ISDCode> countryList = SMSUtil.getAllowedISDCodes();
		// One JSON entry is built per allowed ISD code. For example, country name Foo with dialing
		// code 44 gives display "Foo (+44)", its country code, and dialcode "+44".
		if (countryList != null && countryList.size() > 0) {
			String countryName = null;
			String countryCode = null;
			String display = null;
			int dialingCode = -1;
			for (SystemResourceProto.ISDCode isdCode : countryList) {
				countryName = isdCode.getCountryName();
				countryCode = isdCode.getCountryCode();
				dialingCode = isdCode.getDialingCode();
				display = countryName + " (+" + dialingCode + ")";
				CounCodeJson.add(new JSONObject().putOpt("display", display).putOpt("code", countryCode).putOpt("dialcode", ("+" + dialingCode)));
			}
		}

		String resetPassUrl = request.getContextPath() + "/password?" + request.getQueryString();
		String logoURL = null;
		boolean isPortalLogo = false, isPortalLogoURL = false;

		// portal_id takes precedence over portal_domain. The nocache timestamp makes each
		// generated logo URL distinct so browsers refetch it, and every URL is HTML-attribute
		// encoded before it reaches the template.
		if (Util.isValid(portalid)) {

			AccountsProto.Account.AccountConfiguration orgLogoConf = null;

			try {
				// The external logo is used only when portal_logo_src is present and the org's
				// enable.external.source.logo value is "true". Any failure in this lookup falls
				// back to the contacts-server logo.
				orgLogoConf = Util.isValid(portalLogoURL) ? Accounts.getAccountConfigurationURI(portalid, "enable.external.source.logo").GET() : null;
			} catch (Exception e) {
				orgLogoConf = null;
			}

			if (orgLogoConf != null && "true".equals(orgLogoConf.getConfigValue())) {
				logoURL = IAMEncoder.encodeHTMLAttribute(portalLogoURL);
			} else {
				logoURL = IAMProxy.getContactsServerURL(true) + "/static/file?t=org&ID=" + portalid
						+ "&nocache=" + System.currentTimeMillis();

				logoURL = IAMEncoder.encodeHTMLAttribute(logoURL);
			}
			isPortalLogoURL = true;
		} else if (Util.isValid(portalDomain)) {
			logoURL = IAMProxy.getContactsServerURL(true) + "/static/file?t=org&domain=" + portalDomain
					+ "&nocache=" + System.currentTimeMillis();

			logoURL = IAMEncoder.encodeHTMLAttribute(logoURL);
			isPortalLogoURL = true;
		}
		// This flag depends only on portal_name, independently of whether a logo URL was built.
		isPortalLogo = Util.isValid(portalName);

		String cssurl = isStatic ? Util.getCSSURL(request) : request.getContextPath() + "/styles";
		// The country falls back to "US" when the request has no locale.
		String reqCountry = request.getLocale() != null && request.getLocale().getCountry() != null ? request.getLocale().getCountry() : "US";
		UserAgent userAgent = new UserAgent(request.getHeader("User-Agent"));

		// The parent's values are loaded first, so any key put below replaces the parent's value
		// for that key.
		SimpleHash signinHash = super.loadSigninParams(request);

		String serviceName = request.getParameter("servicename");
		serviceName = Util.isValid(serviceName) ? serviceName : Util.getIAMServiceName();
		Service app = IAMProxy.getInstance().getServiceAPI().getService(serviceName);
		// An unknown service name falls back to the IAM service, whose display name is then shown.
		if (app == null) {
			serviceName = Util.getIAMServiceName();
			app = IAMProxy.getInstance().getServiceAPI().getService(serviceName);
		}
		String app_display_name = app.getDisplayName();

		signinHash.put("app_display_name", app_display_name);
		signinHash.put("country_code", CounCodeJson);
		// Federated sign-in is shown unless configuration or the hide_fs=true parameter hides it.
		signinHash.put("showIdps", !"true".equals(AccountsConfiguration.getConfiguration("hide.federated.signin", "false")) && !"true".equals(request.getParameter("hide_fs")));
		signinHash.put("hiderightpanel", "true".equals(AccountsConfiguration.getConfiguration("hide.signin.rightpanel", "false")) || "true".equals(request.getParameter("hiderightpanel")));
		Map<String, Object> rootMap = new HashMap<>();

		WebClientUtil.checkFSEnabled(rootMap, request);
		signinHash.putAll(rootMap);
		boolean isHideSignup = "true".equals(request.getParameter("hide_signup"));

		// Configuration wins over the request here: disabling either registration or the signup
		// link hides signup even when hide_signup is not sent.
		if (!"true".equals(AccountsConfiguration.getConfiguration("enable.user.registration", "true")) || !"true".equals(AccountsConfiguration.getConfiguration("enable.signup.link", "true"))) {
			isHideSignup = true;
		}

		final boolean isIEBrowser = "IE".equalsIgnoreCase(userAgent.getBrowserName());

		// The tag-manager code is enabled only when configured, and never for IE or mobile user
		// agents.
		signinHash.put("isEnabledZTM", "true".equals(AccountsConfiguration.getConfiguration("enable.iam.signin.gtmcode", "false")) && !isIEBrowser && !Util.isMobileUserAgent(request));
		signinHash.put("oneAuthUrl", AccountsConfiguration.TFA_BANNER_ONE_AUTH_URL.getValue());

		signinHash.put("supportEmailAddress", AccountsConfiguration.SUPPORT_EMAILID.getValue());
		signinHash.put("hideSignUpOption", isHideSignup);
		signinHash.put("portalLogoURL", logoURL);
		signinHash.put("isPortalLogo", isPortalLogo);
		signinHash.put("resetPassUrl", resetPassUrl);
		signinHash.put("isPortalLogoURL", isPortalLogoURL);
		signinHash.put("css_url", cssurl);
		signinHash.put("UrlScheme", AccountsConfiguration.getConfiguration("OneAuth.App.urlscheme", "ZOA"));

		signinHash.put("iamurl", Util.getIAMURL());
		signinHash.put("ishideFp", "true".equals(request.getParameter("hide_fp")));
		signinHash.put("reqCountry", reqCountry);
		// The token is JavaScript-encoded for use in script, and an empty string is used when it
		// is absent.
		signinHash.put("token", Util.isValid(request.getParameter("token")) ? IAMEncoder.encodeJavaScript(request.getParameter("token")) : "");
		signinHash.put("istlsEnabled", "true".equals(AccountsConfiguration.getConfiguration("enable.tls.warning.banner", "false")) ? 1 : 0);
		signinHash.put("tlsLearnMoreUrl", AccountsConfiguration.getConfiguration("tls.learnmore.url" ,"https://www.vendor.example/general/blog/end-of-support-for-older-tls-versions.html"));


		String signupurl = request.getParameter("signupurl");

		// A caller-supplied signup URL is resolved against the service and kept only when its
		// domain is trusted. Otherwise the accounts signup URL below is set instead.
		if (signupurl != null) {
			signupurl = com.zoho.accounts.internal.util.Util.getAppURL(request.getParameter("servicename"), signupurl);
			if (IAMUtil.isTrustedDomain(signupurl)) {
				signinHash.put("signupurl", signupurl);
			}
		}
		
		if(!signinHash.containsKey("signupurl")) {
			signinHash.put("accountssignupurl", request.getContextPath() + AccountsConfiguration.getConfiguration("signup.relative.url","/register?newsignup=true&"));
		}

		// This is called last, after every key above has been placed in the hash.
		Signin.updateParameters(request, signinHash, Signin.SIGNIN_SCRIPT_PARAMS);

		return signinHash;
	}

}

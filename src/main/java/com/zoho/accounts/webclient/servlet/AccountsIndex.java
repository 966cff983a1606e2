/*
 * Renders the account index page for the signed-in user. doGet reads the current user and their
 * preferences, collects flags and display values into one map keyed by template placeholder names,
 * and hands that map to the template loader, which writes the page to the response. Container
 * roles, configuration switches and user attributes each decide whether a section of the page is
 * shown. Any exception along the way is logged and rethrown as an IOException.
 */
package com.zoho.accounts.webclient.servlet;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.internal.signin.SigninUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.templateengine.TemplateLoader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet Class to render the Accounts Index page
 */
public class AccountsIndex extends HttpServlet
{
	private static final Logger LOGGER = Logger.getLogger(AccountsIndex.class.getName());

	/**
	 * Builds the template model step by step and renders only as the last step, so every key must
	 * be put before loadScreenContent is called.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		try
		{
			response.setContentType("text/html");
			// No-cache headers keep browsers and proxies from storing a page that carries the
			// user's identity and CSRF token.
			response.setHeader("Pragma","no-cache");
			response.setHeader("Cache-Control","no-store, no-cache");
			// If no current user is found and null comes back, the next line throws a
			// NullPointerException, which the catch block logs and rethrows as IOException.
			User user = IAMUtil.getCurrentUser();
			UserPreference upref = user.getUserPreference();
			long zuId = user.getZUID();
			Map<String, Object> IndexMap = new HashMap<String, Object>();
			IndexMap.put("errorMessage",Util.getErrorQS());
			IndexMap.put("isMobile",Util.isMobileUserAgent(request));
			boolean isIAMAdmin = request.isUserInRole("IAMAdmininistrator");
			boolean isIAMUser= request.isUserInRole("IAMUser");
			boolean isIAMOperator = request.isUserInRole("IAMOperator");
			boolean isSupportAdmin = request.isUserInRole("SupportAdmin");
			boolean isIAMServiceAdmin = request.isUserInRole("IAMServiceAdmin");
			boolean isLegalAdmin = request.isUserInRole("LegalAdmin");
			boolean isOAuthAdmin = request.isUserInRole("OAuthAdmin");
			boolean isDomainAdmin = request.isUserInRole("IAMDomainAdmin");
			boolean isIAMSupportAdmin = request.isUserInRole("IAMSupportAdmin");
			boolean isIAMCacheAdmin = request.isUserInRole("IAMCacheAdmin");
			boolean isClearCacheOperator = request.isUserInRole("IAMCacheAdmin");
			boolean isIAMTemplateAdmin = request.isUserInRole("IAMTemplateAdmin");
			boolean isAdmin=false;
			// isAdmin is true when the request holds any one of the checked roles; the flag is
			// only passed to the template.
			if(isIAMAdmin || isIAMUser || isIAMOperator || isSupportAdmin || isIAMServiceAdmin || isLegalAdmin || isOAuthAdmin || isDomainAdmin || isIAMSupportAdmin || isIAMCacheAdmin || isClearCacheOperator || isIAMTemplateAdmin)
			{
				isAdmin =true;
			}
			IndexMap.put("isAdmin",isAdmin);
			boolean canShowTFAPage = AccountsUtil.isTFAConfigurationEnabled();
			// The TFA page needs both the global configuration switch and the per-user check; for
			// example, with the switch on but Util.canShowTFAPage(user) false, the template gets
			// false.
			IndexMap.put("canShowTFAPage",canShowTFAPage && Util.canShowTFAPage(user));
			IndexMap.put("tfa_android_Link",AccountsConfiguration.getConfiguration("iam.tfaandroidlink","https://play.google.com/store/apps/details?id=com.zoho.accounts.oneauth&utm_source=za_mfa_web&utm_medium=website&utm_campaign=oneauth"));
			IndexMap.put("tfa_ios_Link",AccountsConfiguration.getConfiguration("iam.tfaioslink","https://itunes.apple.com/app/apple-store/id1142928979?pt=423641&ct=za_mfa_web&mt=8"));
			IndexMap.put("fta_oneauth_link",AccountsConfiguration.getConfiguration("tfa.banner.one.auth.url","https://www.zoho.com/accounts/oneauth.html?utm_source=tfa-banner-accounts&utm_medium=web&utm_campaign=oenauth-ms"));
			// Falls back to 3 when the user has no preference object, so the template always gets
			// a value.
			IndexMap.put("photo_permission",(upref!=null)?upref.getPhotoViewPermission():3);
			boolean showAppPasswords = false;
			// App passwords depend on the raw configuration value (default "true") and on the
			// global TFA switch, not on the per-user TFA check.
			if("true".equals(AccountsConfiguration.getConfiguration("show.app.password","true")) && canShowTFAPage)
			{
				showAppPasswords = true;
			}
			IndexMap.put("showAppPasswords",showAppPasswords);
			boolean showDeviceLogins = false;
			// Device logins are shown only when suspicious-activity tracking is enabled for this
			// user, looked up by zaid and the ZUID as a string.
			if(SigninUtil.isSuspiciousActivityTrackEnabled(user.getZaid(),String.valueOf(zuId)))
			{
				showDeviceLogins = true;
			}
			IndexMap.put("showDeviceLogins",showDeviceLogins);
			boolean showSecurityNotifications = false;
			// Security notifications default to off, and only the exact string "true" turns them
			// on; equals is case-sensitive, so a value such as "TRUE" leaves them hidden.
			if("true".equals(AccountsConfiguration.getConfiguration("enable.security.notifications", "false")))
			{
				showSecurityNotifications = true;
			}
			IndexMap.put("showSecurityNotifications",showSecurityNotifications);
			boolean showSamlPage = false;
			if(user.isOrgAdmin())
			{
			    showSamlPage = true;
			}
			IndexMap.put("showSamlPage", showSamlPage);
			IndexMap.put("is_org_user", user.isOrgUser());
			boolean showGroupsPage = false;
			if("true".equals(AccountsConfiguration.getConfiguration("show.iam.personalgroups", "true")))
			{
			   showGroupsPage = true;
			}
			IndexMap.put("showGroupsPage",showGroupsPage);
			IndexMap.put("userLoginName",user.getLoginName());
			IndexMap.put("zuId",user.getZuid());
			IndexMap.put("csrfParam",SecurityUtil.getCSRFParamName(request));
			// The CSRF parameter name and the cookie value are handed to the template so forms on
			// the page can post them back.
			IndexMap.put("csrfValue",SecurityUtil.getCSRFCookie(request));
			IndexMap.put("current_country",request.getLocale().getCountry());
			IndexMap.put("support_email",(String) AccountsConfiguration.SUPPORT_EMAILID.getValue());
			IndexMap.put("gcount",0);
			// The contacts server base is chosen by the request scheme, where "https" in any case
			// selects the secure base, and then a thumbnail query for this user's ZUID is
			// appended.
			IndexMap.put("photoID",IAMProxy.getContactsServerURL(request.getScheme().equalsIgnoreCase("https"))+"/file?fs=thumb&ID="+user.getZUID()+"&nps=404");
			// Name and email are encoded for the context they land in: HTML for markup and
			// JavaScript for script blocks.
			IndexMap.put("userFullName",IAMEncoder.encodeHTML(user.getFullName()));
			IndexMap.put("userPrimaryEmail_JS",IAMEncoder.encodeJavaScript(user.getPrimaryEmail()));
			IndexMap.put("userPrimaryEmail_HTML",IAMEncoder.encodeHTML(user.getPrimaryEmail()));
			IndexMap.put("LogoutURL",IAMEncoder.encodeHTML(IAMUtil.getLogoutURL()));
			boolean showCertificatePage = false;
			if("true".equals(AccountsConfiguration.getConfiguration("show.privacy.certificate.page", "true")))
			{
				showCertificatePage = true;
			}
			// DC_location is put only when the multi-DC location choice is enabled; otherwise the
			// key is absent and the template must cope with a missing value.
			if(AccountsConfiguration.getConfigurationTyped("fs.multidc.location.choice", false))
			{
				IndexMap.put("DC_location",DCLUtil.getPresentLocation().getDescription());
			}
			// Unlike the other flags, the certificate flag goes in as 1 or 0 rather than a
			// boolean.
			IndexMap.put("showCertificatePage", showCertificatePage ? 1 : 0);
			IndexMap.put("hideHelpLinks", "true".equals(AccountsConfiguration.getConfiguration("hide.helplink", "false")));
			IndexMap.put("userGuideLink", AccountsConfiguration.getConfiguration("iam.userguidelink","https://www.zoho.com/accounts/help/"));
			IndexMap.put("developerGuideLink", AccountsConfiguration.getConfiguration("iam.developerguidelink","https://www.zoho.com/accounts/protocol/oauth.html"));
			IndexMap.put("faqsLink", AccountsConfiguration.getConfiguration("iam.faqslink","https://www.zoho.com/accounts/help/faq.html"));
			IndexMap.put("contactUSLink", AccountsConfiguration.getConfiguration("iam.contactus","https://www.zoho.com/accounts/contact.html"));
			IndexMap.put("ztopbarProductLink",AccountsConfiguration.getConfiguration("ztopbar.product.list", ""));
			// Renders the index template with the finished map straight into the response writer.
			TemplateLoader.loadScreenContent(request, AccountsInternalConst.ScreenFileTemplate.ACCOUNTS_INDEX, IndexMap, response.getWriter());
		}
		catch(Exception e)
		{
			// Every failure, including configuration and user lookups, is logged with its stack
			// trace and wrapped in IOException, the only checked exception doGet declares.
			LOGGER.log(Level.WARNING,"Exception while rendering Account's Index webpage",e);
			throw new IOException(e);
		}
	}
}

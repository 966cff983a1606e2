/*
 * Supplies sign-in data for client portals: users are looked up per portal id, the cookie domain
 * is the request's host, domain trust checks always pass, and signup and captcha follow the portal
 * account's configuration. loadSigninParams extends the base sign-in hash with portal values,
 * using the portalID set by the one-argument constructor. With the no-argument constructor that
 * field stays null.
 */
package com.zoho.accounts.internal.signin;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.accounts.phone.SMSUtil;
import com.zoho.resource.ResourceException;

import freemarker.template.SimpleHash;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ClientPortalDataHandler extends DataHandler {

	private static final Logger LOGGER = Logger.getLogger(ClientPortalDataHandler.class.getName());
	
	/**
	 * The portal account zaid, read only by loadSigninParams for the display name, client id and
	 * URI prefix.
	 */
	private String portalID;

	public ClientPortalDataHandler() {}

	public ClientPortalDataHandler(String zaid) {
		this.portalID = zaid;
	}

	@Override
	public User getUser(String pid, String loginid, HttpServletRequest req) throws IAMException {
		// An empty or missing pid is rejected with O121 before any lookup.
		if(!IAMUtil.isValid(pid))
		{
			throw new IAMException(IAMException.IAMErrorCode.O121);
		}
		return Util.clientPortalAPI.getUser(pid, loginid);
	}

	@Override
	public SystemResourceProto.DCLocation getGeoDCLocation(String loginid) {
		//no op
		return null;
	}

	@Override
	public String getCookieDomain(HttpServletRequest request) {
		// Cookies are scoped to the exact host serving the portal, not to a shared parent domain.
		return request.getServerName();
	}
	
	@Override
	public boolean isTrustedDomain(HttpServletRequest req, User user, String serviceUrl) {
		//For client portal case servername will be different from service url domain. So not checking
		return true;
	}

	@Override
	public boolean isServiceTempAuthNeeded(HttpServletRequest request, String serviceurl) {
		return true;
	}

	@Override
	public boolean isClientPortal() {
		return true;
	}
	
	@Override
	public boolean isSignupAllowed(String zaid) throws ResourceException {
		// Signup is allowed when the ALLOW_SIGNUP setting is absent or holds anything but "false"
		// in any case: "FALSE" blocks, while "no" allows. An invalid zaid always disallows it.
		if(Util.isValid(zaid)) {
			AccountsProto.Account.AccountConfiguration conf = Accounts.getAccountConfigurationURI(zaid, AccountsConstants.AccountConfiguration.ALLOW_SIGNUP.getConfigName()).GET();
			if(conf == null || !"false".equalsIgnoreCase(conf.getConfigValue())) {
				return true;
			}
			return false;
			
		}
		return false;
	}
	
	@Override
	public boolean isUserNameExists(String zaid, String userName) throws ResourceException {
		// A name exists when the screen-name lookup under the portal account returns a non-null
		// record.
		return Accounts.getScreenNameURI(zaid, "_@DOUBLE_SLASH@", userName).GET() != null;
	}
	
	@Override
	public boolean isMobileUserNameExists(String zaid, String country, String mobileNumber) throws ResourceException {
		// The number is formatted with the ISD code found for the portal account zaid before the
		// screen-name lookup.
		return Accounts.getMobileScreenNameURI(zaid, "_@DOUBLE_SLASH@", UserPhone.formatToIAMMobile(SMSUtil.getISDCode(zaid)+"", mobileNumber)).GET() != null;
	}
	
	@Override
	public boolean isCaptchaRequiredForSignup(AppConfiguration ac) {
		// Only a value of "true" in any case requires captcha; a missing value parses to false.
		return Boolean.parseBoolean(ac.getValue(AppConfiguration.Config.CLIENT_SIGNUP_CAPTCHA_REQUIRED));
	}
	
	@Override
	public boolean isTrustedDomain(String serviceurl) {
		return true;
	}
	
	@Override
	public SimpleHash loadSigninParams(HttpServletRequest request) {
		// The base values are kept, then isClientPortal, uri_prefix and cookieDomain are
		// overwritten, and tlsLearnMoreUrl gets an empty default. When the account lookup fails,
		// the error is logged and the base hash is returned without portal values.
		SimpleHash clientHash = super.loadSigninParams(request);
		try {
			String displayName = Accounts.getAccountURI(portalID).GET().getDisplayName();
			clientHash.put("app_display_name", displayName);
			clientHash.put("clientid", portalID);
			clientHash.put("tlsLearnMoreUrl", AccountsConfiguration.getConfiguration("tls.learnmore.url", ""));
			clientHash.put("isClientPortal", 1);
			clientHash.put("uri_prefix", "/accounts/p/"+portalID);
			clientHash.put("cookieDomain", request.getServerName());
		} catch (ResourceException e) {
			LOGGER.log(Level.SEVERE, "Exception while getting portal details",e);
		}
		return clientHash;
	}
}

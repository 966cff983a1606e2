/*
 * Variant of the MTS client that signs requests with credentials from a portal's account
 * configuration rather than global settings. The constructor fetches the app id and secret once
 * over the REST API, keyed by the given zaid. The overridden getMTSAppParams then applies them to
 * every inherited request.
 */
package com.zoho.accounts.phone;

import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.iam2.rest.RestProtoUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MTSPortalImplementation extends MTSImplementation {

	private static final Logger LOGGER = Logger.getLogger(MTSPortalImplementation.class.getName());

	private String appID = null;
	private String appSecret = null;

	/**
	 * A failed fetch is only logged: the instance stays usable, and the field not yet set stays
	 * null and is left out of the request. For example, if the id loads but the secret fetch
	 * throws, only app_id and the signature are sent.
	 */
	public MTSPortalImplementation(String zaid) {
		try {
			appID = getMTSAppID(zaid);
			appSecret = getMTSAppSecret(zaid);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception when fetching MTSAppParams for portal-{0}", zaid);
		}
	}
	
	/**
	 * Public wrapper around the package-private sendSMS, so callers outside this package can send
	 * through a portal.
	 */
	public String sendSms(String phoneNo, String countryCode, String langcode,  String verifyCode, String message, String ipAddress, String label, int retryNumber, int useCaseType) throws Exception {

		return sendSMS(phoneNo, countryCode, langcode,  verifyCode, message, ipAddress, label, retryNumber, useCaseType);
	}

	@Override
	public String getMTSAppParams() throws Exception {
		StringBuilder params = new StringBuilder();
		if(Util.isValid(appID))
		{
			params.append("app_id=").append(appID);
		}
		if(Util.isValid(appSecret))
		{
			params.append("&app_secret=").append(appSecret);
		}
		params.append("&iscsignature=").append(SecurityUtil.sign());
		return params.toString();
	}

    private static String getMTSAppID(String zaid) throws Exception {
    	// A missing configuration entry gives null, which getMTSAppParams then skips.
    	AccountsProto.Account.AccountConfiguration conf = (AccountsProto.Account.AccountConfiguration) RestProtoUtil.GET(Accounts.getAccountConfigurationURI(zaid,"mts.appID"));
        return (conf != null) ? conf.getConfigValue() : null;
    }

    private static String getMTSAppSecret(String zaid) throws Exception {
    	AccountsProto.Account.AccountConfiguration conf = (AccountsProto.Account.AccountConfiguration) RestProtoUtil.GET(Accounts.getAccountConfigurationURI(zaid,"mts.appSecret"));
        return (conf != null) ? conf.getConfigValue() : null;
    }
}

/*
 * Prompts users to turn on two-factor authentication when it is configured system-wide, their IDP
 * value is zero, the request isn't from a mobile user agent, and two-factor isn't already enabled.
 * Org users whose org uses SAML authentication are never prompted. Lookup errors are logged and
 * yield false.
 */
package com.zoho.accounts.internal.announcement;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.Org;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AppResourceProto;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TFAAnnouncement extends AnnouncementInterface {

	private static final Logger LOGGER = Logger.getLogger(TFAAnnouncement.class.getName());

	@Override
	public boolean isAnnouncementRequired(HttpServletRequest req, User user,
			AppResourceProto.App.AppAnnouncement appAnnouncement) {
		try {
			if ((user != null) && (AccountsUtil.isTFAConfigurationEnabled()) && (user.getIDP() == 0)
					&& !(Util.isMobileUserAgent(req))) {

				if (user.isOrgUser()) {
					Org org = Util.ORGAPI.getOrg(user.getZOID());
					if (org != null && org.isUsingSAMLAuthentication()) {
						return false;
					}
				}

				// Users who already have two-factor on fall through to false.
				if (!Util.isTFAEnabled(user)) {
					return true;
				}
			}
		} catch (IAMException ex) {
			LOGGER.log(Level.WARNING, "@@@@TFAANNOUNCEMENT: ZUID : {0}, Exception : {1} ",
					new Object[] { user.getZUID(), ex });
		}
		return false;

	}

}

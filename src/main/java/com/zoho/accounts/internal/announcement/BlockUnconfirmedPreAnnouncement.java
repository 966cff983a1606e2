/*
 * Announcement that blocks unconfirmed users. It is required only for an unconfirmed user, unless
 * the request has an identity provider that does not block unconfirmed signup. Any error counts as
 * not required.
 */
package com.zoho.accounts.internal.announcement;

import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AppResourceProto;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class BlockUnconfirmedPreAnnouncement extends AnnouncementInterface {
	
	public static final Logger LOGGER = Logger.getLogger(BlockUnconfirmedPreAnnouncement.class.getName());
	
	@Override
	public boolean isAnnouncementRequired(HttpServletRequest req, User user, AppResourceProto.App.AppAnnouncement appannouncement)  {
		try {
			AccountsConstants.IdentityProvider idpProvider = Util.getIDP(req);
			// e.g. an unconfirmed user with no identity provider gets true, while one whose
			// provider allows unconfirmed signup gets false.
			if (user.isConfirmed() || (idpProvider != null && !idpProvider.isBlockedUnconfirmedSignup())) {
				return false;
			}
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception at showing block unconfirmed pre announcement", e);
		}
		return false;
	}
}

/*
 * Prompts a user to add a recovery option when they have neither an email on another domain nor a
 * recovery number. Org users other than the org super admin are never prompted.
 */
package com.zoho.accounts.internal.announcement;

import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.internal.PhoneUtil;
import com.adventnet.iam.servlet.Password;
import com.zoho.accounts.AppResourceProto.App.AppAnnouncement;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AddRecoveryAnnouncement extends AnnouncementInterface{
	
	private static final Logger LOGGER = Logger.getLogger(AddRecoveryAnnouncement.class.getName());

	@Override
	public boolean isAnnouncementRequired(HttpServletRequest req, User user, AppAnnouncement appAnnouncement) {
		try {
			if(user.isOrgUser() && !user.isOrgSuperAdmin()) {
				return false;
			}
			List<UserEmail> userEmails = Password.getOtherDomainUserEmails(user);
			// Either kind of recovery option on its own is enough to suppress the prompt.
			if(userEmails.size() > 0 || PhoneUtil.hasRecoveryNumbers(user)) {
				return false;
			}
			return true;
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "@@@@Exception while fetching recovery email or mobile for @zoho users :: ZUID : {0}, Exception : {1} ", new Object[] { user.getZUID(), ex });
		}
		// A failed lookup is logged with the ZUID, and the prompt is not shown.
		return false;
	}
}

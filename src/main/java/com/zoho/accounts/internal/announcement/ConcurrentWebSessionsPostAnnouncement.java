/*
 * Decides after sign-in whether a user holds so many web sessions that they must clean some up. It
 * expresses the session count as a percentage of the allowed threshold and compares that with a
 * configured limit. Errors are logged and treated as not required.
 */
package com.zoho.accounts.internal.announcement;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.UserAuditTaskRunnableUpdater;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AppResourceProto;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ConcurrentWebSessionsPostAnnouncement extends AnnouncementInterface {
	private static final Logger LOGGER = Logger.getLogger(ConcurrentWebSessionsPostAnnouncement.class.getName());
	
	@Override
	public boolean isAnnouncementRequired(HttpServletRequest req, User user, AppResourceProto.App.AppAnnouncement appannouncement)  {
		try {
			long userSessionCount = CSPersistenceAPIImpl.getUserTicketCount(user.getZUID());
			long webLoginTicketThreshold = -1L;
		
			// Users flagged by the account access audit check use the monitor-account threshold.
			// All other users use the web-login threshold, lowered to the MAX_SESSION_ALLOWED
			// policy value when that is smaller.
			if (UserAuditTaskRunnableUpdater.isDisabledUserForAccountAccessAudit(String.valueOf(user.getZUID()))) {
				webLoginTicketThreshold = Util.getIAMTicketsThresholdForMonitorAccountWebLogin();
			} else {
		 		webLoginTicketThreshold = Util.getIAMTicketsThresholdForWebLogin();
		 		String polVal = Util.getHighPriorityAuthPolicy(String.valueOf(user.getZUID()), "MAX_SESSION_ALLOWED");
		    	if (IAMUtil.isValid(polVal)) {
		    		webLoginTicketThreshold = Math.min(webLoginTicketThreshold, IAMUtil.getLong(polVal));
		    	}
			}
			
			// if userSessionCount is <= 1 return false
			if(userSessionCount <= 1) {
				return false;
			}
			
			// The count is cast to float before dividing, so fractions are kept; e.g. 7 sessions
			// out of 10 gives 70, which meets the default 70 limit, while 6 gives 60 and does not.
			float userSessionCountInPercentage = (float) userSessionCount/webLoginTicketThreshold * 100;
			
			// Limit comes from weblogin.allowed.threshold.percentage, default 70.
			float webLoginAllowedTicketCountInPercentage = Float.parseFloat(AccountsConfiguration.getConfiguration("weblogin.allowed.threshold.percentage","70"));
					
			if(userSessionCountInPercentage >= webLoginAllowedTicketCountInPercentage) {
				LOGGER.log(Level.INFO, "@@@@CONCURRENTWEBSESSIONSPOSTANNOUNCEMENT: IAM DEBUGG INFO - User is enforced to cleaned up their existing sessions {0}" ,user.getZUID());
				return true;
			}
			
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "@@@@CONCURRENTWEBSESSIONSPOSTANNOUNCEMENT: Unable to fetch user ticket count " + user.getZUID(), e);
		}
		return false;
	}
}

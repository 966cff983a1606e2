/*
 * Decides before sign-in whether too many sessions block the user. The count must reach the
 * web-login threshold or the MAX_SESSION_ALLOWED policy value; for audit-flagged users it must
 * also reach the monitor-account threshold. Errors count as not blocked.
 */
package com.zoho.accounts.internal.announcement;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.UserAuditTaskRunnableUpdater;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.servlet.Password;
import com.zoho.accounts.AppResourceProto.App.AppAnnouncement;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ConcurrentWebSessionsPreAnnouncement extends AnnouncementInterface {
	public static final Logger LOGGER = Logger.getLogger(Password.class.getName());
	
	@Override
	public boolean isAnnouncementRequired(HttpServletRequest req, User user, AppAnnouncement appannouncement)  {
		boolean isLoginBlockedUser=false;
		try{
		long userSessionCount = CSPersistenceAPIImpl.getUserTicketCount(user.getZUID());
		if(userSessionCount>=Util.getIAMTicketsThresholdForWebLogin()){
			isLoginBlockedUser=true;
		}

		// The policy is checked only when the global threshold was not reached, so either limit
		// alone blocks.
		if(!isLoginBlockedUser)
		{
			String polVal = Util.getHighPriorityAuthPolicy(user.getZUID()+"", "MAX_SESSION_ALLOWED");
			if(IAMUtil.isValid(polVal)) {
	    		if(userSessionCount>=(IAMUtil.getLong(polVal))) {
	    			isLoginBlockedUser = true;
	    		}
			}
		}
		// For blocked, audit-flagged users the result is recomputed against the monitor threshold
		// alone, which can only clear the block; e.g. 50 sessions over a threshold of 40 but under
		// a monitor threshold of 100 gives false.
		if(isLoginBlockedUser && UserAuditTaskRunnableUpdater.isDisabledUserForAccountAccessAudit(String.valueOf(user.getZUID()))){
			isLoginBlockedUser = userSessionCount>=Util.getIAMTicketsThresholdForMonitorAccountWebLogin();
		}		
		return isLoginBlockedUser;
		}
		catch(Exception e){
			LOGGER.log(Level.WARNING,"Exception at showing user session pre announcement",e);
		}
		return false;
	}
}

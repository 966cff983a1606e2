/*
 * Decides whether to warn a user after sign-in that account locking is close. It applies only when
 * account locking is enabled for the user and their successful sign-ins today reach a fraction of
 * the daily threshold. It also supplies the sign-ins left and the threshold for display.
 */
package com.zoho.accounts.internal.announcement;

import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AppResourceProto.App.AppAnnouncement;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class AccountLockPostAnnouncement extends AnnouncementInterface{
	
	public boolean isAnnouncementRequired(HttpServletRequest req, User user, AppAnnouncement appannouncement) {
		if(Util.isEnabledAccountLocking(user.getZaid(), String.valueOf(user.getZUID()))) {
			// Warn once 70% of the daily successful sign-in threshold is reached
			int limit = (int) (Util.successfulSigninThresholdPerDay() * 0.7);
			int count = Util.getUserSuccessSigninCount(user);
			if(count >= limit) {
				return true;
			}
		}
		return false;
	}
	
	public HashMap<String, Object> getDataMap(HttpServletRequest req, User user) {
		HashMap<String,Object> dataMap = new HashMap<String, Object>();
		int limit = Util.successfulSigninThresholdPerDay();
		// This uses the full threshold, not the 70% limit. With a threshold of 10 and 8 sign-ins,
		// logins_left is 2.
		dataMap.put("logins_left", limit - Util.getUserSuccessSigninCount(user));
		dataMap.put("threshold", limit);
		return dataMap;
	}

}

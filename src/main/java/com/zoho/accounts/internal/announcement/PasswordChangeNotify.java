/*
 * Announces a password-change reminder once the password's age in whole days reaches
 * WMS_PASSWORD_CHANGE_DURATION. It feeds the template the user's HTML-encoded full name and that
 * same age. The age counts from the password's modified time, or from the user's registration time
 * when no modified time is stored. Each method fetches the password record on its own, so every
 * call makes a separate lookup.
 */
package com.zoho.accounts.internal.announcement;

import com.adventnet.iam.User;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AppResourceProto;
import com.zoho.resource.ResourceException;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PasswordChangeNotify extends AnnouncementInterface{
	
	private static final Logger LOGGER = Logger.getLogger(WMSAnnouncement.class.getName());

	@Override
	public boolean isAnnouncementRequired(HttpServletRequest req, HttpServletResponse res, User user,
			AppResourceProto.App.AppAnnouncement appAnnouncement) {
		try
		{
		AccountsProto.Account.User.Password userpass = Accounts.getPasswordURI(user.getZaid(),user.getZUID()).GET();
		 long modifiedTime = (userpass.hasModifiedTime()) ? userpass.getModifiedTime() : user.getRegisteredTime();
		// toDays truncates, so a password modified 100.9 days ago counts as 100. With a configured
		// duration of 90 the check returns true.
		int userPasswordIssuedTime = (int) TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - modifiedTime);
		return userPasswordIssuedTime >= AccountsConfiguration.WMS_PASSWORD_CHANGE_DURATION.toIntValue();
		}
		catch(ResourceException e)
		{
			LOGGER.log(Level.WARNING, "@@@@@Exception while getting modified password time", e);
			// If the password record cannot be read, the reminder is not shown.
			return false;
		}
	}

	@Override
	public HashMap<String, Object> getDataMap(HttpServletRequest req, User user) {
		HashMap<String,Object> dataMap = new HashMap<>();
		dataMap.put("FIRST_NAME", IAMEncoder.encodeHTML(user.getFullName()));
		try
		{
		AccountsProto.Account.User.Password userpass = Accounts.getPasswordURI(user.getZaid(),user.getZUID()).GET();
		 long modifiedTime = (userpass.hasModifiedTime()) ? userpass.getModifiedTime() : user.getRegisteredTime();
		// On a ResourceException, MODIFIED_TIME is left out of the map and the template gets only
		// FIRST_NAME.
		dataMap.put("MODIFIED_TIME", (int)(TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - modifiedTime)));
		}
		catch(ResourceException e)
		{
			LOGGER.log(Level.WARNING, "@@@@@Exception while getting modified password time", e);
		}
		return dataMap;
	}

}

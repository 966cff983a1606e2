/*
 * Decides whether to show a privacy policy notice, and supplies its links and a newsletter
 * checkbox flag. Non-portal users registered after the configured start time skip it. Others see
 * it only if they aren't org users or are org admins, and only until their stored status for this
 * announcement is USED. The checkbox is requested when the user's country matches the configured
 * European pattern and they have no preference or no newsletter subscription.
 */
package com.zoho.accounts.internal.announcement;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.internal.util.AccountsInternalConst;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class UserGDPRPPAnnouncement  extends AnnouncementInterface {
	private static final Logger LOGGER = Logger.getLogger(UserGDPRPPAnnouncement.class.getName());
	
	@Override
	public boolean isAnnouncementRequired(HttpServletRequest req, User user, AppResourceProto.App.AppAnnouncement appAnnouncement)
	{
		try 
		{
			// Times are compared as epoch milliseconds; client portal users go on to the status
			// check whatever their registration time.
			if(!user.isClientPortalUser() && user.getRegisteredTime() > IAMUtil.getLong(AccountsConfiguration.getConfiguration("gdpr.initiated.time", "1527186600000"))) 
			{
				return false;
			}
			SystemResourceProto.UserAnnouncementStatus status = Util.USERAPI.getUserAnnouncementStatus(user.getZUID(), appAnnouncement.getAnnouncementId());
			// A null status means the user has never acted on this announcement, so the notice
			// shows.
			return (!user.isOrgUser() || user.isOrgAdmin()) && (status == null || status.getStatus() != AccountsInternalConst.AppAnnouncementStatus.USED.getType());
		} 
		catch (Exception ex) 
		{
			LOGGER.log(Level.WARNING, "Exception while checking gdpr announment ",ex);
		}
		return false;
	}
	
	/**
	 * Returns false for a null code; otherwise the code is matched by isMatches against the
	 * configured pattern of codes separated by bars.
	 */
	public boolean isEUCustomer(String c)
	{
		if(c!=null && AccountsUtil.isMatches(AccountsConfiguration.getConfiguration("europe.country.codes", "AT|BE|BG|HR|CY|CZ|DK|EE|FI|FR|DE|GR|HU|IE|IT|LV|LT|LU|MT|NL|PL|PT|RO|SK|SI|ES|SE|GB|IS|NO|CH"), c))
		{
			return true;
		}
		return false;
	}
	
	@Override
	public HashMap<String, Object> getDataMap(HttpServletRequest req, User user)
	{
		HashMap<String, Object> dataMap = new HashMap<>();
		dataMap.put("newslettercheckbox_needed", isEUCustomer(user.getCountry()) && (user.getUserPreference()==null ||  user.getUserPreference().getNewsLetterSubscription()==0));
		dataMap.put("short_banner_url", Util.getTOSURL(req, "privacy.policy.short.banner"));
		dataMap.put("long_banner_url", Util.getTOSURL(req, "privacy.policy.long.banner"));
		return dataMap;
	}
}

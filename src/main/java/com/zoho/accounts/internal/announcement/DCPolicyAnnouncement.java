/*
 * Privacy-policy announcement for users moved from another location. It is shown when the user's
 * "iam.gdpr.policy.migrated.from.dc" property names a location other than the current one. Its
 * data map gives the template both locations and the short and long policy banner URLs.
 */
package com.zoho.accounts.internal.announcement;

import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto.Account.User.Properties;
import com.zoho.accounts.AppResourceProto.App.AppAnnouncement;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.ResourceException;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DCPolicyAnnouncement extends AnnouncementInterface {
	private static final Logger LOGGER = Logger.getLogger(DCPolicyAnnouncement.class.getName());
	
	@Override
	public boolean isAnnouncementRequired(HttpServletRequest req, User user, AppAnnouncement appAnnouncement) {
		try {
			// Org users who are not org admins never see it.
			if(user.isOrgUser() && !user.isOrgAdmin()) {
				return false;
			}
			
			Properties p = (Properties) RestProtoUtil.GET(Accounts.getPropertiesURI(user.getZaid(), user.getZUID(), "iam.gdpr.policy.migrated.from.dc"));
			// A missing property, or one equal to the current location ignoring case, means the
			// user was not migrated here.
			if(p == null || p.getPropValue().equalsIgnoreCase(DCLUtil.getLocation())) {
				return false;
			}
			
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while checking gdpr announment ", e);
			return false;
		}
		return true;
	}

	@Override
	public HashMap<String, Object> getDataMap(HttpServletRequest req, User user) {
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		// A failed property read still returns the map with the current location and banner URLs,
		// only without user_migrated_from_dc.
		try {
			Properties p = (Properties) RestProtoUtil.GET(Accounts.getPropertiesURI(user.getZaid(), user.getZUID(), "iam.gdpr.policy.migrated.from.dc"));
			if(p != null) {
				dataMap.put("user_migrated_from_dc", p.getPropValue().toUpperCase());
			}
		} catch (ResourceException e) {
			LOGGER.log(Level.WARNING, "Exception while checking migrated user status in gdpr announment ", e);
		}
		// Both locations are upper-cased, so they compare and read alike in the template.
		dataMap.put("current_dc", DCLUtil.getLocation().toUpperCase());
		dataMap.put("short_banner_url", Util.getTOSURL(req, "privacy.policy.short.banner"));
		dataMap.put("long_banner_url", Util.getTOSURL(req, "privacy.policy.long.banner"));
		return dataMap;
	}
}

/*
 * Base hook for one announcement: subclasses decide whether a user must see it and can supply
 * extra template data. The default shows it only to users registered before a cutoff time.
 */
package com.zoho.accounts.internal.announcement;

import com.adventnet.iam.User;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AppResourceProto.App.AppAnnouncement;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AnnouncementInterface {
	
	public boolean isAnnouncementRequired(HttpServletRequest req, User user,AppAnnouncement appAnnouncement) {
		return isAnnouncementRequired(req, null, user, appAnnouncement);
	}

	public boolean isAnnouncementRequired(HttpServletRequest req, HttpServletResponse res, User user,AppAnnouncement appAnnouncement) {
		// The cutoff comes from config key "announcement.from.time.<name>" and defaults to the
		// modified time, or else the created time; e.g. a cutoff of 1000 includes a user
		// registered at 999 but not one registered at 1000.
		long showBannerFromTime = (long) AccountsConfiguration.getConfigurationTyped("announcement.from.time."+appAnnouncement.getName(),appAnnouncement.hasModifiedTime() ? appAnnouncement.getModifiedTime():appAnnouncement.getCreatedTime());
		return user.getRegisteredTime() < showBannerFromTime;
	}

    public HashMap<String,Object> getDataMap(HttpServletRequest req, User user) {
    	// Returning null makes the caller start from an empty map.
    	return null;
    }
}

/*
 * Shows a terms and privacy update notice when the base class allows it, the resolved return URL
 * passes the domain check, and the user's zaid passes the org pattern list check. The data map
 * holds links to the current policies, their change summaries and their comparisons.
 */
package com.zoho.accounts.internal.announcement;

import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class TOSUpdateAnnouncement extends AnnouncementInterface 
{
	@Override
	public boolean isAnnouncementRequired(HttpServletRequest req, User user, com.zoho.accounts.AppResourceProto.App.AppAnnouncement appAnnouncement) 
	{
		if(super.isAnnouncementRequired(req, user, appAnnouncement))
		{
			String servicename = req.getParameter("servicename");
			String serviceurl = req.getParameter("serviceurl");
			// The back-to URL is derived from both the servicename and serviceurl parameters
			// before the domain check.
			serviceurl = Util.getBackToURL(servicename, serviceurl);
			return Util.isZohoDomain(serviceurl) && !AccountsConfiguration.ORG_ZAID_PATTERN.checkCommaSpearatedList(user.getZaid(), false);
		}
		return false;
	}
	
	@Override
	public HashMap<String, Object> getDataMap(HttpServletRequest req, User user)
	{
		HashMap<String, Object> dataMap = new HashMap();
		// The privacy and terms links come from dedicated helpers; the four links that follow are
		// looked up by key through getTOSURL.
		dataMap.put("pp_url", Util.getPrivacyURL(req, null));
		dataMap.put("tos_url", Util.getTermsOfServiceURL(req, null));
		dataMap.put("pp_changes_url", Util.getTOSURL(req, "changes.privacy.policy"));
		dataMap.put("pp_compares_url", Util.getTOSURL(req, "privacy.policy.comparison"));
		dataMap.put("tos_changes_url", Util.getTOSURL(req, "changes.termsofservice"));
		dataMap.put("tos_compares_url", Util.getTOSURL(req, "tos.comparison"));
		return dataMap;
	}
}

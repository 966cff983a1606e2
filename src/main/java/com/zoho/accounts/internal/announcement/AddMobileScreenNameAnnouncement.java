/*
 * Prompts an organisation user who has no mobile screen name to add one, when the org policy asks
 * for it. The data map lists the user's verified recovery mobile numbers for that prompt. Any
 * exception during the check is logged and treated as not required.
 */
package com.zoho.accounts.internal.announcement;

import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto.Account.User.UserMobile;
import com.zoho.accounts.AppResourceProto.App.AppAnnouncement;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddMobileScreenNameAnnouncement extends AnnouncementInterface {
	Logger logger = Logger.getLogger(AddMobileScreenNameAnnouncement.class
			.getName());

	@Override
	public boolean isAnnouncementRequired(HttpServletRequest request, User user, AppAnnouncement appAnnouncement) {
		try {
			OrgPolicy orgPolicy;
			// The && chain short-circuits, so the org policy is fetched only for org users without
			// a screen name. The assignment keeps the fetched policy for the final test.
			return (user != null && user.isOrgUser()
					&& user.getMobileScreenName() == null
					&& (orgPolicy = Util.ORGAPI.getOrgPolicy(user.getZOID())) != null
					&& orgPolicy.isAddMobileScreenName());
		} catch (Exception e) {
			logger.log(Level.WARNING, "@@@ADDMOBILEBASEDONORGPOLICY - Exception while checking org Policy",e);
		}
		return false;
	}

	@Override
	public HashMap<String, Object> getDataMap(HttpServletRequest req,
			User user) {
		HashMap<String, Object> rootMap = new HashMap<>();
		try {
			// Both criteria must hold: the number must be in recovery mode and verified.
			UserMobile[] mNos = Accounts.getUserMobileURI(user.getZaid(),
					user.getZuid()).getQueryString()
					.setCriteria(new Criteria(
					Accounts.RESOURCE.USERMOBILE.MODE,
					AccountsInternalConst.UserMobileMode.RECOVERY_NUMBER
							.getValue()).and(new Criteria(
					Accounts.RESOURCE.USERMOBILE.IS_VERIFIED, true))).build().GETS();
			// A null query result yields a null map rather than an empty mobileNos array.
			if (mNos == null) {
				return null;
			}
			JSONArray ja = new JSONArray();
			for (UserMobile um : mNos) {
				JSONObject json = new JSONObject();
				// Each entry becomes an object holding the country code under "cc" and the number
				// under "mob".
				json.put("cc", um.getCountryCode()).put("mob", um.getMobile());
				ja.put(json);
			}
			rootMap.put("mobileNos", ja);
			return rootMap;
		} catch (ResourceException e) {
			logger.log(Level.WARNING, "@@@Error while fetching details for screen name announcement",e);
		}
		// A ResourceException also yields a null map.
		return null;
	}

}

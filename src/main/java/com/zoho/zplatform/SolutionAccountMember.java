/*
 * Builds a member from JSON holding zuid and user_role, then looks the zuid up through the IAM
 * user API, records that user as IAM's current user and classifies it as a client-portal or normal
 * user. Later property reads and writes go to the same JSON object that was passed in.
 */
package com.zoho.zplatform;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents solutions account member related information.
 * 
 *
 */
public class SolutionAccountMember {

	private static final Logger LOGGER = Logger.getLogger(SolutionAccountMember.class.getName());
	private SolutionUtil.UserType userType;
	private long zuid = -1;
	private int userRole = -1;
	private User user;
	private JSONObject json;

	public SolutionAccountMember(JSONObject json) {
		init(json);
	}

	/**
	 * Initializes account member related information.
	 * @param json
	 */
	private void init(JSONObject json) {
		// Keys are checked with has, so an absent zuid or user_role keeps the -1 sentinel rather
		// than the 0 that optLong or optInt would return.
		if (json.has("zuid")) {
			this.zuid = json.optLong("zuid");
		}

		if (json.has("user_role")) {
			this.userRole = json.optInt("user_role");
		}

		// Any lookup failure is logged and swallowed, leaving user and userType null while zuid,
		// role and json are still set.
		try {
			UserAPI userapi = IAMProxy.getInstance().getUserAPI();
			User userObj = userapi.getUser(zuid);
			IAMUtil.setCurrentUser(userObj);
			boolean isClientUser = userObj.isClientPortalUser();
			if (isClientUser) {
				this.userType = SolutionUtil.UserType.CLIENT_USER;
			}
			else {
				this.userType = SolutionUtil.UserType.NORMAL_USER;
			}
			this.user = userObj;
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while fetching user info", e);
		}

		this.json = json;
	}

	public long getZuid() {
		return this.zuid;
	}

	public SolutionUtil.UserType getUserType() {
		return userType;
	}

	public SolutionAccountMember setZuid(long zuid) {
		this.zuid = zuid;
		return this;
	}

	public boolean isAdmin() {
		return getUserRole() == 2;
	}

	/**
	 * Maps the unset sentinel -1 to 0, so a member without user_role is never reported as admin.
	 */
	public int getUserRole() {
		return this.userRole != -1 ? this.userRole : 0;
	}

	public SolutionAccountMember setUserRole(int userRole) {
		this.userRole = userRole;
		return this;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public User getUser() {
		return this.user;
	}

	public Object getProperty(String key, Object defValue) {
		Object value = this.getProperty(key);
		return value != null ? value : defValue;
	}

	public Object getProperty(String key) {
		return this.json != null ? this.json.opt(key) : null;
	}

	/**
	 * putOpt stores nothing when the key or value is null, so this cannot be used to remove a
	 * property.
	 */
	public SolutionAccountMember setProperty(String key, Object value) {
		try {
			this.json.putOpt(key, value);
		}
		catch (JSONException e) {
			LOGGER.log(Level.WARNING, null, e);
		}
		return this;
	}

}

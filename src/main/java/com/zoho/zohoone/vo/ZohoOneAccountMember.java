/*
 * Wraps one org member's JSON record. The constructor pulls zuid and user_role into fields and
 * keeps the same JSONObject, which the property getters and setters (profile_id, role_id,
 * departments and any other key) then read and write in place. getUser loads the user through
 * IAMProxy by zuid on first call and caches it. toJSON copies every stored key and then writes the
 * field values on top.
 */
package com.zoho.zohoone.vo;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.User;
import com.zoho.accounts.AccountsUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZohoOneAccountMember {
	private static final Logger LOGGER = Logger.getLogger(ZohoOneAccountMember.class.getName());
	
	/**
	 * -1 marks a value absent from the input JSON; toJSON still writes zuid as -1 but leaves
	 * user_role out.
	 */
	private long zuid=-1;
	private int userRole=-1;
	
	private User user;
	
	private JSONObject json;
	
	/**
	 * The JSONObject is kept by reference, so later setProperty calls also change the caller's
	 * object; json must not be null, since init calls has on it.
	 */
	public ZohoOneAccountMember(JSONObject json) {
		init(json);
	}
	
	private void init(JSONObject json) {
		if(json.has("zuid")) {
			zuid=AccountsUtil.getLong(json.opt("zuid"));
		}
		if(json.has("user_role")) {
			userRole=AccountsUtil.getInt(json.opt("user_role"));
		}
		this.json=json;
	}
	
	public long getZuid() {
		return zuid;
	}

	public ZohoOneAccountMember setZuid(long zuid) {
		this.zuid = zuid;
		return this;
	}

	public int getUserRole() {
		// An unset role reads as 0 here while toJSON omits it; e.g. input {"zuid":5} gives
		// getUserRole 0 and toJSON {"zuid":5}.
		return userRole!=-1?userRole:0;
	}

	public ZohoOneAccountMember setUserRole(int userRole) {
		this.userRole = userRole;
		return this;
	}

	public ZohoOneAccountMember setUser(User user) {
		this.user=user;
		return this;
	}
	
	public User getUser() {
		if(user==null) {
			try {
				// Fetched once by zuid and cached; an IAMException is rethrown unchecked, and a
				// user given to setUser skips the lookup.
				user= IAMProxy.getInstance().getUserAPI().getUser(getZuid());
			} catch (IAMException e) {
				throw new RuntimeException(e);
			}
		}
		return user;
	}
	
	public ZohoOneAccountMember setProfileId(long profileId) {
		return setProperty("profile_id", Long.valueOf(profileId));
	}
	
	public long getProfileId() {
		return getLongProperty("profile_id");
	}
	
	public ZohoOneAccountMember setRoleId(long roleId) {
		return setProperty("role_id", Long.valueOf(roleId));
	}
	
	public long getRoleId() {
		return getLongProperty("role_id");
	}
	
	public JSONArray getDepartments() {
		// A missing key returns null; a stored value that is not a JSONArray makes this cast throw
		// ClassCastException.
		return (JSONArray) getProperty("departments");
	}
	
	public ZohoOneAccountMember setDepartments(final JSONArray departments) {
		return setProperty("departments", departments);
	}

	public long getLongProperty(String key) {
		return json!=null? AccountsUtil.getLong(json.opt(key)): -1;
	}

	/**
	 * Get the value from the json.
	 * @param key = Key name.
	 * @param defValue = returned when the key is not available in json.
	 * @return returns the value which is available in json.
	 */
	public Object getProperty(String key,Object defValue) {
		Object value=getProperty(key);
		
		return value!=null ? value : defValue;
	}

	/**
	 * Get the value from the json.
	 * @param key = Key name.
	 * @return returns the value which is available in json.
	 */
	public Object getProperty(String key) {
		return json!=null?json.opt(key):null;
	}
	
	public ZohoOneAccountMember setProperty(String key,Object value) {
		try {
			// The constructor always sets json, so this writes straight into the stored object;
			// putOpt ignores a null value, so this cannot remove a key.
			json.putOpt(key, value);
		}
		catch (JSONException e) {
			LOGGER.log(Level.WARNING, null, e);
		}
		return this;
	}

	public JSONObject toJSON() {
		try {
			JSONObject jsonObj=new JSONObject();
			if(json!=null) {
				Iterator<String> keysIt=json.keys();
				while(keysIt.hasNext()) {
					String key=keysIt.next();
					jsonObj.put(key, json.get(key));
				}
			}
			// Runs after the copy so setZuid and setUserRole values replace keys from the stored
			// JSON; any failure is logged and null returned, which toString prints as "null".
			jsonObj.putOpt("zuid", zuid);
			if(userRole!=-1) {
				jsonObj.putOpt("user_role", userRole);
			}
			return jsonObj;
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, null, e);
		}
		return null;
	}
	@Override
	public String toString() {
		return String.valueOf(toJSON());
	}
}

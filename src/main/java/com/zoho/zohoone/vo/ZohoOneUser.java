/*
 * Wraps a user's JSON record, copying id, active flag and role into fields while keeping the
 * object for generic property access; setters chain and never write back into the JSON.
 */
package com.zoho.zohoone.vo;

import com.zoho.accounts.AccountsUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ZohoOneUser 
{
	private static final Logger LOGGER = Logger.getLogger(ZohoOneUser.class.getName());

	private long zuid = -1;
	private boolean active;
	private int userRole = -1;
	private JSONObject json;

	public ZohoOneUser(JSONObject json)
	{
		this.zuid = AccountsUtil.getLong(json.opt("zuid"));
		// A record without "is_active" counts as active.
		this.active = json.optBoolean("is_active", true);
		this.userRole = AccountsUtil.getInt(json.opt("user_role"));
		this.json = json;
	}

	public long getZuid() {
		return zuid;
	}

	public ZohoOneUser setZuid(long zuid) {
		this.zuid = zuid;
		return this;
	}

	public boolean isActive() {
		return active;
	}

	public ZohoOneUser setActive(boolean active) {
		this.active = active;
		return this;
	}

	public int getUserRole()
	{
		return this.userRole;
	}

	public ZohoOneUser setUserRole(int userRole) {
		this.userRole = userRole;
		return this;
	}

	/**
	 * Role 2 means super admin and 1 admin; any other value, including the initial -1, is neither.
	 */
	public boolean isSuperAdmin()
	{
		return getUserRole() == 2;
	}

	public boolean isAdmin()
	{
		return getUserRole() == 1;
	}

	public boolean isSuperAdminOrAdmin()
	{
		return isSuperAdmin() || isAdmin();
	}

	/**
	 * A missing key and an explicit JSON null both give defaultValue, e.g. {"x": null} with
	 * default 5 returns 5.
	 */
	public Object getProperty(String property, Object defaultValue) 
	{
		Object temp = getProperty(property);
		return (temp != null && !JSONObject.NULL.equals(temp)) ? temp : defaultValue;
	}

	public Object getProperty(String property) 
	{
		if (json != null)
		{
			return json.opt(property);
		}
		return null;
	}

	public ZohoOneUser setProperty(String property, Object value) 
	{
		try 
		{
			// Mutates the JSONObject given to the constructor; a JSONException is only logged, and
			// this is still returned.
			json.putOpt(property, value);
		}
		catch (JSONException e) 
		{
			LOGGER.log(Level.WARNING, null, e);
		}
		return this;
	}

	@Override
	public String toString()
	{
		// Prints only the three copied fields, not the wrapped JSON.
		StringBuilder out = new StringBuilder();
		out.append("ZUID: ").append(zuid);
		out.append(", Active: ").append(active);
		out.append(", Role: ").append(userRole);
		return out.toString();
	}

}

/*
 * Declares the callbacks a service supplies so that user, group, organization and app account
 * changes and deletions can be passed to it, together with queries for organization data and the
 * current service org. Subclasses must implement the abstract methods and report failure by
 * throwing IAMException. getAvailableOrgs always throws unless it is overridden, and
 * handleTokenStatus does nothing by default.
 */
package com.adventnet.iam;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most callbacks receive the servlet request and response of the call that triggered them.
 */
public abstract class IAMHandler {

	public abstract void handleUser(User user, HttpServletRequest request, HttpServletResponse response) throws IAMException;

	public abstract void handleGroup(Group group, HttpServletRequest request, HttpServletResponse response) throws IAMException;

	public abstract void handleOrg(Org org, HttpServletRequest request, HttpServletResponse response) throws IAMException;

	public abstract void deleteUser(long zuid, HttpServletRequest request, HttpServletResponse response) throws IAMException;

	public abstract void deleteGroup(long groupid, HttpServletRequest request, HttpServletResponse response) throws IAMException;

	public abstract void deleteOrg(long zoid, HttpServletRequest request, HttpServletResponse response) throws IAMException;

	public abstract String getCurrentServiceOrg(HttpServletRequest request, ServiceOrg[] eligibleServiceOrgs) throws IAMException;

	public abstract void handlePreCloseAction(String zuid, String serviceName, Properties policyOpts) throws IAMException;

	public abstract void deleteAppAccount(String appAccountZaaId, HttpServletRequest request, HttpServletResponse response) throws IAMException;

	public abstract void handleUserInParentAccount(String parentAccountZaaId, JSONObject userObj) throws IAMException;

	public abstract JSONObject getOrgInformation(JSONObject orgJson) throws IAMException;

	public abstract boolean updateZOID(String oldZoid, String newZoid) throws IAMException;

	/**
	 * The default throws with "need to implement", which matches no IAMErrorCode name, so the
	 * exception carries a null code object and the fallback description.
	 */
	public JSONArray getAvailableOrgs(String serviceName, String zuid, JSONArray orgsPossible) throws IAMException {
		throw new IAMException("need to implement");
	}

	/**
	 * No-op by default, so overriding it is optional.
	 */
	public void handleTokenStatus(String handShakeId, boolean isActivated, String orgId) throws IAMException {
	}

}

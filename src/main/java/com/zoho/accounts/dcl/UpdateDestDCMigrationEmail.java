/*
 * Handles the destination side of a migration, finishing or undoing it from a JSON body sent by
 * the source side. doPost counts the entries in idChangedMails and domainChangedMails. On complete
 * it rewrites each altered address back to the posted one, adds the posted mobile screen names,
 * and restores the posted domain names. On revert it closes the accounts, and whole orgs, found
 * under the altered addresses. Failures for single emails are counted and folded into a result of
 * success, partialsuccess or failure.
 */
package com.zoho.accounts.dcl;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.Org;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.resource.Representation;

import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDestDCMigrationEmail extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger	LOGGER = Logger.getLogger(UpdateDestDCMigrationEmail.class.getName());

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		JSONObject respJson = new JSONObject();
		String action = request.getParameter("action");
		int failedCount		= 0;
		int totalCount		= 0;
		try {
			// If the body is null, no result key is written and the reply is an empty JSON object.
			JSONObject postBody = DCMigrationUtil.getJSONPostBody(request);
			if(postBody != null) {
				JSONArray idChangedMails = postBody.optJSONArray("idChangedMails");
				JSONArray domainChangedMails = postBody.optJSONArray("domainChangedMails");

				if(idChangedMails != null) {
					totalCount += idChangedMails.length();
				}
				if(domainChangedMails != null) {
					totalCount += domainChangedMails.length();
				}

				// The action is matched case-insensitively. Email failures are summed across both
				// lists, while domain updates are not counted.
				if(DCMigrationUtil.DCMigrationAction.complete.toString().equalsIgnoreCase(action)) {
					failedCount = updateEmails(postBody,idChangedMails,false);
					failedCount += updateEmails(postBody,domainChangedMails,true);
					// Update all the domains
					JSONArray updatedDomains = postBody.optJSONArray("updatedDomains");
					updateDomains(updatedDomains);
				}
				else if(DCMigrationUtil.DCMigrationAction.revert.toString().equalsIgnoreCase(action)) {
					//delete the users
					failedCount = revertMigration(idChangedMails, false);
					failedCount += revertMigration(domainChangedMails, true);
				}
				// Example: 5 posted emails with 2 failures give partialsuccess, and 5 failures out
				// of 5 give failure.
				if(failedCount > 0 && failedCount < totalCount) {
					respJson.put("result", "partialsuccess");
				}
				else if(failedCount == totalCount) {
					respJson.put("result", "failure");
				}
				else {
					respJson.put("result", "success");
				}
			}
		} catch(Exception e) {
			// Any error outside the per-email loops, such as an unreadable body, replaces the
			// result with failure and adds the exception message.
			LOGGER.log(Level.WARNING, "Exception updating user emails "+e);
			try {
				respJson.put("result", "failure");
				respJson.put("err", e.getMessage());
			} catch (JSONException e1) {
				LOGGER.log(Level.WARNING,"json exception while adding  ",e);
			}
		}
		response.getWriter().print(respJson.toString());
	}

	/**
	 * Each posted email is turned into its location-altered form with changeEmailDomain or
	 * changeEmailId. updateUserEmail then receives the altered address first and the posted
	 * address second, which is the reverse of the source side's call. Each exception adds one to
	 * the count and the loop moves on to the next email.
	 */
	public static int updateEmails(JSONObject postBody, JSONArray emails, boolean changedDomain) {
		int failedCount 	= 0;
		if(emails!=null) {
			int totalCount 		= emails.length();
			String originalEmail= null;
			for(int i=0;i < totalCount; i++) {
	            try {
	            	originalEmail = emails.getString(i);
	            	String tempEmail = null;
	            	if(changedDomain) {
	            		tempEmail = DCMigrationUtil.changeEmailDomain(originalEmail, DCLUtil.getLocation(), true);
	            	}
	            	else {
	            		tempEmail = DCMigrationUtil.changeEmailId(originalEmail, DCLUtil.getLocation(), true);
	            	}
	            	// A null altered address skips the email change, but screen names for that
	            	// email are still added.
	            	if(tempEmail != null) {
	            		DCMigrationUtil.updateUserEmail(tempEmail, originalEmail);
	            	}
	            	// The source side keys screen-name data by the email address, so a missing key
	            	// gives null and nothing is added.
	            	JSONObject screenData = postBody.optJSONObject(originalEmail);
					addMobileScreenNames(screenData, originalEmail);
	            }
	            catch(Exception e) {
	            	LOGGER.log(Level.WARNING, "Exception while updating to user email "+originalEmail, e);
	            	failedCount++;
	           	}
            }
		}
		return failedCount;
	}

	/**
	 * Runs after the email update in updateEmails, so the user is looked up by the posted address.
	 * Each mscreenname entry is a JSON string loaded into a MobileScreenName builder and POSTed
	 * under the user's zaid and zuid. A failing entry is logged and skipped, but a failing getUser
	 * throws back to updateEmails and counts as a failure there.
	 */
	public static void addMobileScreenNames(JSONObject screenData, String originalEmail) throws IAMException {
		if(screenData != null) {
			User u = Util.USERAPI.getUser(originalEmail);
			JSONArray mScreenNames = screenData.optJSONArray("mscreenname");
			if(mScreenNames != null) {
				for(int j = 0;j < mScreenNames.length(); j++) {
					try {
						AccountsProto.Account.User.MobileScreenName.Builder msnb = AccountsProto.Account.User.MobileScreenName.newBuilder();
						Representation.loadFromJSON(msnb, mScreenNames.getString(j));
						Accounts.getMobileScreenNameURI(u.getZaid(), u.getZUID()).POST(msnb.build());
					}
					catch(Exception e) {
						LOGGER.log(Level.WARNING, "Exception while adding mobile screenname "+u.getZUID(), e);
					}
				}
			}
		}
	}

	/**
	 * Each posted name is the one to restore. updateDomain gets no zaid, the location-altered
	 * name, and then the posted name. Errors are logged only and do not affect the result.
	 */
	public static void updateDomains(JSONArray updateDomains) {
		if(updateDomains != null) {
			for(int i = 0;i < updateDomains.length();i++) {
				String domainName = null;
				try {
					domainName = updateDomains.getString(i);
					DCMigrationUtil.updateDomain(null, DCMigrationUtil.changeDomain(domainName, DCLUtil.getLocation(), true), domainName);
				}
				catch(Exception e) {
					LOGGER.log(Level.WARNING, "Exception while updating Domain "+domainName, e);
				}
			}
		}
	}

	/**
	 * Finds the account under the location-altered address for each posted email. An address with
	 * no account counts as neither success nor failure. Each exception adds one failure.
	 */
	public static int revertMigration(JSONArray emails, boolean changedDomain) {
		int failedCount 	= 0;
		if(emails!=null) {
			int count = emails .length();
			for(int i = 0; i < count; i++) {
				String emailid = null;
				try {
	            	if(changedDomain) {
	            		emailid = DCMigrationUtil.changeEmailDomain(emails.getString(i), DCLUtil.getLocation(), true);
	            	}
	            	else {
	            		emailid = DCMigrationUtil.changeEmailId(emails.getString(i), DCLUtil.getLocation(), true);
	            	}
	            	User user = Util.USERAPI.getUser(emailid);
	            	if(user != null) {
	            		// For an org user the whole org goes. Every member except the org contact
	            		// is closed first, then the org is deleted, and the contact is closed
	            		// last.
	            		if(user.isOrgUser()) {
	            			Long zoid = user.getZOID();
	            			Iterator<User> itr = Util.ORGAPI.getOrgUsersIterator(zoid);
	            			Org org = Util.ORGAPI.getOrg(zoid);
	            			Long orgContact = org.getOrgContact();
		            		while(itr.hasNext()) {
		            			User tuser = itr.next();
		            			Long zuid = tuser.getZUID();
		            			// Skipping the contact here leaves it for the final close after
		            			// deleteOrg.
		            			if(!zuid.equals(orgContact)) {
		            				Util.USERAPI.closeUserAccount(zuid, "DC Migration Revert", null);
		            			}
		            		}
		            		Util.ORGAPI.deleteOrg(zoid);
	            			Util.USERAPI.closeUserAccount(orgContact, "DC Migration Revert", null);
	            		}
	            		else {
	            			Util.USERAPI.closeUserAccount(user.getZUID(), "DC Migration Revert", null);
	            		}
	            	}
				}
				catch(Exception e) {
					LOGGER.log(Level.WARNING, "Exception while updating user email "+emailid, e);
					failedCount++;
				}
			}
		}
		return failedCount;
	}
}

/*
 * Handles the source side of a migration. doPost collects the zuids of one personal account, or of
 * every user of an org plus any posted newusers. It also records the admin's email, and fetches
 * org domain data when the admin has a mailbox. The cleanup action closes these local accounts and
 * deletes the org. Other actions go to completeOrRevertMigration, which alters local emails and
 * domains on complete. It gathers changed addresses and screen-name data and posts them with a
 * signed URL to the updatedestdcemail transfer path, returning the remote reply unchanged.
 */
package com.zoho.accounts.dcl;

import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.resource.Representation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateSourceDCMigrationEmail extends HttpServlet {
    private static final long serialVersionUID = 1L;
	private static final Logger       LOGGER = Logger.getLogger(UpdateSourceDCMigrationEmail.class.getName());
	private static final String    APPLICATION_JSON = "application/json";

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String migLoc    = request.getParameter("location");
		String action    = request.getParameter("action");
		Long zid  = null;
		// Stays -1 for a personal zid, so in cleanupUsers the personal account is not treated as
		// the admin and is closed in the main loop.
		Long adminZuid = -1L;
		String resp = null;
		String adminEmail = null;
		JSONArray domainData = null;
		try {
			JSONObject reqJson = DCMigrationUtil.getJSONPostBody(request);
			List<Long> zuids = new ArrayList<Long>();
			// A missing zid or zidtype throws here and yields the failure reply below.
			zid		 = reqJson.getLong("zid");
			//We'll check if its a personal zid or not
			if("personal".equals(reqJson.getString("zidtype"))) {
				zuids.add(zid);
				User usr = Util.USERAPI.getUser(zid);
				adminEmail = usr.getPrimaryEmail();
			}
			else if("org".equals(reqJson.getString("zidtype"))) {
				Iterator<User> userItr = Util.ORGAPI.getOrgUsersIterator(zid);
				while(userItr.hasNext()) {
					User usr = userItr.next();
					// The first user whose role is 2 becomes the admin. Later matches are ignored,
					// but every user's zuid is still collected.
					if(adminEmail == null && usr.getUserRole() == 2) {
						adminEmail = usr.getPrimaryEmail();
						adminZuid  = usr.getZUID();
					}
					zuids.add(usr.getZUID());
				}
				// With no role-2 user, adminZuid is still -1 when the mailbox check runs.
				if(Util.isMailBoxExists(adminZuid)) {
					domainData = DCMigrationUtil.getOrgDomainData(String.valueOf(zid));
				}

				//New users are added after all the existing users.
				JSONArray newusers = reqJson.optJSONArray("newusers");
				if(newusers != null) {
					for(int k = 0; k < newusers.length(); k++) {
						zuids.add(newusers.getLong(k));
					}
				}
			}

			// The action is compared case-insensitively. Anything other than cleanup, including a
			// missing action, goes to completeOrRevertMigration.
			if(DCMigrationUtil.DCMigrationAction.cleanup.toString().equalsIgnoreCase(action)) {
				resp   = cleanupUsers(adminZuid, adminEmail, zuids, migLoc, domainData, reqJson);
			}
			else {
				resp   = completeOrRevertMigration(action, adminEmail, zuids, migLoc, domainData, request.getRemoteAddr(), reqJson);
			}
			response.getWriter().print(resp);
		}
		catch(Exception e) {
            LOGGER.log(Level.WARNING,"Exception while migrating users across DC for "+zid,e);
            response.getWriter().print("{\"result\":\"failure\"}");
		}
	}

	/**
	 * The admin check fails fast with an error reply. On complete, every email of every zuid that
	 * isMigrated accepts is altered through alterEmail, which also fills idChangedMails and
	 * domainChangedMails. Then the domains are updated. The collected data is posted to the
	 * destination, and any exception gives a failure reply.
	 */
	public static String completeOrRevertMigration(String action, String adminEmail, List<Long> zuids, String migLoc, JSONArray domainData, String remoteAddr, JSONObject reqJson) {
		JSONArray domainChangedMails = new JSONArray();
		JSONArray idChangedMails = new JSONArray();
		JSONObject postJson 	= new JSONObject();
		String resp = null;
		String url = null;
		try {
			JSONObject reqJSON = reqJson;
			Long zid = reqJSON.getLong("zid");
			List<String> domainNames = DCMigrationUtil.getOrgDomainNames(domainData);
			//return error response if admin doesn't belongs to this DC
			if(!DCMigrationUtil.isMigrated(adminEmail, domainNames, migLoc, migLoc, true)) {
				postJson.put("result", "failure");
				postJson.put("error", "org/user isn't migrated at all");
				return postJson.toString();
			}

			if(DCMigrationUtil.DCMigrationAction.complete.toString().equalsIgnoreCase(action)) {
				//Lets compare with all the users who are to be migrated
				for(int i = 0; i < zuids.size(); i++) {
					List<UserEmail> emails = Util.USERAPI.getUserEmail(zuids.get(i));
					if(emails != null) {
						for(UserEmail email : emails) {
							String emailId 			= email.getEmailId();
							if(DCMigrationUtil.isMigrated(emailId, domainNames, migLoc, migLoc, true)) {
								// A failure on one email is logged and does not stop the others,
								// so the posted lists may be shorter than the emails checked.
								try {
									String newEmail 		= DCMigrationUtil.alterEmail(emailId, domainNames, DCLUtil.getLocation(), true, idChangedMails, domainChangedMails);
									DCMigrationUtil.updateUserEmail(emailId, newEmail);
									// Screen-name data is keyed by the old address. The
									// destination looks it up by the same posted address after
									// restoring it.
									JSONObject screenNameData = DCMigrationUtil.getAndDeleteMobileScreenNameData(zuids.get(i));
									if(screenNameData != null && screenNameData.length() > 0) {
										postJson.put(emailId, screenNameData);
									}
								}
								catch(Exception e) {
									LOGGER.log(Level.WARNING, "Exception while updating useremail " + emailId, e);
								}
							}
							else {
								LOGGER.log(Level.INFO, "Email is not migrated - "+emailId);
							}
						}
					}
				}

				// Only domains whose update succeeded are listed, and the destination restores
				// each of them.
				JSONArray updatedDomains = updateDomains(domainData);
				if(updatedDomains != null && updatedDomains.length() > 0) {
					postJson.put("updatedDomains", updatedDomains);
				}
			}
			else if(DCMigrationUtil.DCMigrationAction.revert.toString().equalsIgnoreCase(action)) {
				// The returned address is ignored. Only the entries alterEmail adds to the two
				// arrays reach the destination, so revert sends just the admin's address.
				DCMigrationUtil.alterEmail(adminEmail, domainNames, DCLUtil.getLocation(), true, idChangedMails, domainChangedMails);
			}

			// Take care of dc2duplicateusers here
			JSONArray dc2duplicateusers = reqJSON.optJSONArray("dc2duplicateusers");
			// These primary addresses are added to idChangedMails as they are, without alterEmail,
			// when isMigrated accepts them with no domain names.
			if(dc2duplicateusers != null) {
				for(int i = 0; i < dc2duplicateusers.length(); i++) {
					Long zuid = dc2duplicateusers.getLong(i);
					User usr = Util.USERAPI.getUser(zuid);
					if(DCMigrationUtil.isMigrated(usr.getPrimaryEmail(), null, migLoc, migLoc, true))
						idChangedMails.put(usr.getPrimaryEmail());
				}
			}

			// Example: a zid of 123 gives the DL server domain, then
			// dltransfer/updatedestdcemail/123/, then migLoc, then ?action=complete&iscsignature=
			// followed by the signature.
			url 	=	getDLTransferUrl("updatedestdcemail", migLoc, zid);
			url 	+=  "?" + "action" + "=" + action;
			url 	+=  "&" + "iscsignature" + "=" + SecurityUtil.sign();
			if(idChangedMails!=null && idChangedMails.length() > 0)
			postJson.put("idChangedMails", idChangedMails);
			if(domainChangedMails!=null && domainChangedMails.length() > 0)
			postJson.put("domainChangedMails", domainChangedMails);
			// The destination's JSON reply, or an exception that leads to the failure reply,
			// decides what the caller prints.
			resp   = CSUtil.connectAndPostwithException(url, 3000, postJson.toString(), remoteAddr, null, APPLICATION_JSON, false);
			return resp;
		} catch(Exception e) {
			LOGGER.log(Level.WARNING,"Exception while performing dc migration action ",e);
		}
		return "{\"result\":\"failure\"}";
	}

	/**
	 * Every collected zuid is closed except excluded ones and the admin. For an org, the org is
	 * then deleted and the admin closed. totalCount is the zuid count, so an admin failure is
	 * weighed against that same total.
	 */
	private static String cleanupUsers(Long adminZuid, String adminEmail, List<Long> zuids, String migLoc, JSONArray domainData, JSONObject reqJson) throws Exception {
		int failedCount = 0;
		int totalCount = zuids.size();
		List<Long> excludeList = new ArrayList<Long>();
		JSONArray excludeUsers =  reqJson.optJSONArray("excludeusers");
		if(excludeUsers != null) {
			for(int i = 0; i < excludeUsers.length(); i++) {
				excludeList.add(excludeUsers.getLong(i));
			}
		}
		Long zid         = reqJson.getLong("zid");
		String zidType   = reqJson.getString("zidtype");
		JSONObject postJson = new JSONObject();

		List<String> domainNames = DCMigrationUtil.getOrgDomainNames(domainData);
		// Unlike the complete path, this check passes the current location and migLoc with the
		// flag false.
		if(!DCMigrationUtil.isMigrated(adminEmail, domainNames, DCLUtil.getLocation(), migLoc, false)) {
			//cleanup failed
			postJson.put("result", "failure");
			postJson.put("error", "org/user isn't migrated at all");
			return postJson.toString();
		}
		for(Long zuid : zuids) {
			if(!excludeList.contains(zuid) && !zuid.equals(adminZuid)) {
				try {
					Util.USERAPI.closeUserAccount(zuid,"Migrated to other DC.",null);
				}
				catch(Exception e) {
					LOGGER.log(Level.WARNING, "Exception while closing user account with zuid "+zuid);
					failedCount++;
				}
			}
		}
		if("org".equals(zidType)) {
			try {
				Util.ORGAPI.deleteOrg(zid);
				Util.USERAPI.closeUserAccount(adminZuid, "Migrated to other DC.",null);
			}
			catch(Exception e) {
				LOGGER.log(Level.WARNING, "Exception while closing admin account with zuid "+adminZuid);
				failedCount++;
			}
		}

		LOGGER.log(Level.INFO, "User cleanup complete.");
		// Example: 4 zuids with 1 failed close give partialsuccess, and 4 failures give failure.
		if(failedCount > 0 && failedCount < totalCount) {
			postJson.put("result", "partialsuccess");
		}
		else if(failedCount == totalCount) {
			postJson.put("result", "failure");
		}
		else {
			postJson.put("result", "success");
		}
		return postJson.toString();
	}

	/**
	 * Each element is a domain JSON object. It is loaded into a Domain builder only to read the
	 * parent zaid. updateDomain then gets that zaid, the current name, and the location-altered
	 * name. Failures are logged and left out of the returned list.
	 */
	public static JSONArray updateDomains(JSONArray domainArray) {
		JSONArray updatedDomains = new JSONArray();
		if(domainArray != null) {
			for(int i = 0; i < domainArray.length(); i++) {
				String domainName = null;
				try {
					JSONObject domainJ = domainArray.getJSONObject(i);
					domainName = domainJ.getString("domain");
					AccountsProto.Account.Domain.Builder db = AccountsProto.Account.Domain.newBuilder();
					Representation.loadFromJSON(db, domainJ.toString());
					DCMigrationUtil.updateDomain(db.getParent().getZaid(), domainName, DCMigrationUtil.changeDomain(domainName, DCLUtil.getLocation(), true));
					updatedDomains.put(domainName);
				} catch(Exception e) {
					LOGGER.log(Level.WARNING, "Exception while updating domain "+domainName, e);
				}
			}
		}
		return updatedDomains;
	}

	/**
	 * Builds the DL server domain followed by dltransfer/, the action, the org id and the
	 * location, each separated by a slash.
	 */
	public static String getDLTransferUrl(String action, String location, Long orgId) {
		StringBuilder sb = new StringBuilder();
		sb.append(DCMigrationUtil.getDLServerDomain()).append("dltransfer/").append(action).append("/").append(orgId).append("/");
		sb.append(location);
		return sb.toString();
	}
}

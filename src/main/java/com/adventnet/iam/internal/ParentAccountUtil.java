/*
 * Helpers for parent-account membership: reading per-account attributes that switch behaviours on
 * or off, checking whether a ZUID is listed as an external member, collecting ZUIDs on a URI, and
 * sending an auto-add notification. notifyAppAccount relies on canNotifyAutoAdd, then sends
 * through Redis when it is initialised or else queues a user-update dispatch keyed by the parent
 * zaaid.
 */
package com.adventnet.iam.internal;

import com.adventnet.iam.AppAccount;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AccountAttribute;
import com.zoho.accounts.messaging.RedisMessageInterface;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.URI;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility class to help with user actions triggered from Parent accounts
 */
public class ParentAccountUtil {
	
	private static final Logger LOGGER = Logger.getLogger(ParentAccountUtil.class.getName());
	
	public static final String ATTR_DIRECTORYACCOUNT_NOTIFY_CONFLICTMEM_LIST = "directoryaccount.notify.conflictmem.list";
	public static final String ATTR_DIRECTORYACCOUNT_NOTIFY_MEM_LIST = "directoryaccount.notify.mem.list";

	/**
	 * Picks one of two attribute lists by isConflict, creates it on first use and appends the
	 * zuid; repeated calls accumulate and duplicates are kept, e.g. adding "5" twice gives
	 * ["5","5"].
	 */
	public static void addUserToURI(URI uri, String zuid, boolean isConflict) {
		String attrName = isConflict ? ATTR_DIRECTORYACCOUNT_NOTIFY_CONFLICTMEM_LIST 
        		: ATTR_DIRECTORYACCOUNT_NOTIFY_MEM_LIST;
		
		@SuppressWarnings("unchecked")
		List<String> zuidList = (List<String>)uri.getAttribute(attrName);
		if (zuidList == null) {
			zuidList = new ArrayList<String>();
			uri.addAttribute(attrName, zuidList);
		}
		zuidList.add(zuid);
	}
	
	/**
	 * Notify the parent app-account that users were added with the given child-org-type.
	 * This method shouldn't throw any exceptions from internal errors and instead logs the exceptions.
	 */
	public static void notifyAppAccount(AppAccount parentAppAccount, int childOrgType, long childZaaid, List<String> usersList, List<String> conflictUsersList, long currentUserId) {
		try {
			// Empty lists are not skipped; the method returns early only when both lists are null,
			// so an empty array can still be sent.
			if (usersList == null && conflictUsersList == null) {
				return;
			}
			long zaaid = IAMUtil.getLong(parentAppAccount.getZaaid());
			String serviceName = parentAppAccount.getAppName();
			
			// Check if the notification config is enabled on the parent
			if(!canNotifyAutoAdd(parentAppAccount.getZaid(), parentAppAccount.getZaaid())) {
				return;
			}
			
			// Example payload:
			// {"action":"auto_add_user","child_account":{"zaaid":12,"org_type":3},"new_users":["5"],"conflict_users":["7"],"added_by":9},
			// with either user key left out when its list is null.
			JSONObject json = new JSONObject();
			json.put("action", "auto_add_user");
			json.put("child_account", new JSONObject().put("zaaid", childZaaid).put("org_type", childOrgType));
			if (usersList != null) {
				json.put("new_users", new JSONArray(usersList));
			}
			if (conflictUsersList != null) {
				json.put("conflict_users", new JSONArray(conflictUsersList));
			}
			json.put("added_by", currentUserId);
			
			LOGGER.log(Level.INFO, "@@@ JSON Notify users: {0}", json);
			if(RedisMessageInterface.isInited())
			{			
				RedisMessageInterface.notifyHandleUserInParentAccount(zaaid, serviceName, json);
			}
			else  {
				// Without Redis, the JSON is encoded with Util.encode into a control query string
				// and queued for the service, keyed by the parent zaaid as a string.
				String controlQueryString="&userdb=ADD&type=handleUserInParentAccount&dataJson="+Util.encode(json.toString());
				UserUpdateDispatcher.enQ(String.valueOf(zaaid), controlQueryString, serviceName);
			}
			
		} catch (Exception e) {
			// Every failure ends here, including an IAMException from the attribute lookup, so
			// callers never see an exception.
			LOGGER.log(Level.WARNING, null, e);
		}
	}
	
	/**
	 * Defaults to restricting: a missing attribute or any value other than "false" in any case
	 * returns true, e.g. "FALSE" gives false and "no" gives true. An IAMException from the lookup
	 * propagates to the caller.
	 */
	public static boolean canRestrictNewMemberAddition(String zaid, String parentZaaid) throws IAMException {
		AccountAttribute attr = (AccountAttribute) RestProtoUtil.GET(Accounts.getAccountAttributeURI(
				zaid, parentZaaid, "iam.paccount.newmem.restrict"));
		return attr == null? true : !attr.getAttributeValue().equalsIgnoreCase("false");
	}
	
	public static boolean isMemberInParentAccount(String zaid, String parentZaaid, String memberZuid) {
	
		try
		{	
			// The attribute value is a JSON array of objects, each with a "zuid" key; the scan
			// returns at the first exact, case-sensitive match.
			AccountAttribute attr = (AccountAttribute) RestProtoUtil.GET(Accounts.getAccountAttributeURI(zaid, parentZaaid, "zo.external.users"));
			if (attr == null) {
				return false;
			}
			String attrValue = attr.getAttributeValue();
			if (attrValue == null) {
				return false;
			}
			JSONArray externalUserArr = new JSONArray(attrValue);
			for(int i = 0; i < externalUserArr.length(); i++) {
				JSONObject externalUserJson = externalUserArr.optJSONObject(i);
				String externalMemberZuid = externalUserJson.getString("zuid");
				if(externalMemberZuid.equals(memberZuid))
				{
					return true;
				}
			}
			return false;
		}
		catch(Exception ex)
		{
			// Malformed JSON, a non-object element or a missing zuid key throws in the try block,
			// so the method reports the member as absent instead of failing.
			LOGGER.log(Level.WARNING, "Getting Exception while checking external users for ZohoOne case.",ex);
			return false;
		}
			
	}

	/**
	 * Opposite default to canRestrictNewMemberAddition: this returns true only when the attribute
	 * exists and equals "true" ignoring case. canNotifyAutoAdd below follows the same rule.
	 */
	public static boolean canSkipConflictUsers(String zaid, String parentZaaid) throws IAMException {
		AccountAttribute attr = (AccountAttribute) RestProtoUtil.GET(Accounts.getAccountAttributeURI(
				zaid, parentZaaid, "iam.paccount.newmem.skip.conflict"));
		return attr != null && attr.getAttributeValue().equalsIgnoreCase("true");
	}
	
	public static boolean canNotifyAutoAdd(String zaid, String parentZaaid) throws IAMException {
		AccountAttribute attr = (AccountAttribute) RestProtoUtil.GET(Accounts.getAccountAttributeURI(
				zaid, parentZaaid, "iam.paccount.notify.autoadd"));
		return attr != null && attr.getAttributeValue().equalsIgnoreCase("true");
	}
	
	
	
}

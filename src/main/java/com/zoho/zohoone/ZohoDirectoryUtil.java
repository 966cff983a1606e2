package com.zoho.zohoone;

import com.adventnet.iam.AppAccount;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ServiceOrg;
import com.zoho.accounts.AccountsConstants;
import com.zoho.zohoone.vo.ZohoOneOrg;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ZohoDirectoryUtil 
{
	private static final Logger LOGGER = Logger.getLogger(ZohoOneAPIUtil.class.getName());
	
	/**
	 * 
	 * @param orgType int Current org type
	 * @param zaaid zaaid NonSubscriber ZAAID or subscriber ZSOID
	 * @return <code>>=0</code> if found associated organization id, otherwise <code>-1</code>
	 * @throws ZohoOneException
	 */
	public static long getAssociatedDirectoryId(int orgType, long zaaid) throws ZohoOneException {
		long parentZaaid = -1;
		// App-account org types resolve the directory through the AppAccount; all other types go
		// through the ServiceOrg lookup.
		if (AccountsConstants.OrgType.isAppAccountType(orgType)) {
			AppAccount aa = ZohoOneUtil.getAppAccount(zaaid); 
			// The result is whatever directory ZAAID the account holds; per the contract above, -1
			// means no associated directory.
			parentZaaid = aa.getDirectoryZaaid();
		}
		else {
			ServiceOrg sorg = ZohoOneUtil.getServiceOrg(orgType, zaaid);
			parentZaaid = sorg.getDirectoryZaaid();
		}
		return parentZaaid;
	}
	
	/**
	 * This method used to get the zohoone org details 
	 * @return ZohoOneOrgObj
	 * @throws Exception
	 */
	public static ZohoOneOrg getCurrentDirectoryAccount() throws Exception {
		//If the request is from nonSubscriber -  current org will be ZohoDirectory
		ZohoOneOrg zoRequestBundleOrg = ZohoOneUtil.getOneHandlerRequestBundleOrg();
        // When the request bundle already holds a directory org, it is returned directly and no
        // account lookups are made.
        if(zoRequestBundleOrg != null && zoRequestBundleOrg.isDirectory()){
           return zoRequestBundleOrg;
        }
		int orgType = -1;
		long zaaid = -1;
		AppAccount aa = IAMUtil.getCurrentAppAccount();
		ServiceOrg sorg = IAMUtil.getCurrentServiceOrg();
		// An AppAccount takes precedence over a ServiceOrg when both are present on the current
		// request.
		if(aa != null){
			orgType = aa.getOrgType();
			zaaid = aa.getZAAID(); 
		} else if(sorg != null){
			orgType = sorg.getOrgType();
			zaaid = sorg.getZSOID();
		}
		// With neither account available, zaaid stays -1, so null means there is no current org
		// context.
		if(zaaid == -1){
			return null;
		}
		return getDirectoryAccount(orgType, zaaid);
	}

	/**
	 * This method used to get the account details
	 * 
	 * @return ZohoOneOrg
	 * @throws Exception 
	 */
	public static ZohoOneOrg getDirectoryAccount(int orgType, long zaaid) throws Exception {
		long associatedOrgId = getAssociatedDirectoryId(orgType, zaaid);
		// A missing association and an unknown ZohoOne org both yield null; only the second case
		// is logged.
		if (associatedOrgId == -1L) {
			return null;
		}
		ZohoOneOrg zoOrg = getDirectoryAccountById(associatedOrgId);
		if (zoOrg == null) {
			// The first logged value may be a ZAAID or a ZSOID, depending on the org type passed
			// in.
			LOGGER.log(Level.WARNING, "Unknown ZohoONE Org. ZSOID : {0}, ZohoOne ZAAID : {1}", new Object[] {zaaid, associatedOrgId});//No I18N
			return null;
		}
		return zoOrg;
	}
	
	/**
	 * This method used to get the account details
	 * 
	 * @return ZohoOneOrg
	 * @throws Exception 
	 */
	public static ZohoOneOrg getDirectoryAccountById(long zohoOneOrgId) throws Exception 
    {
	    return ZohoOneAPIUtil.getZohoOneOrgByOrgId(zohoOneOrgId);
    } 
	
	/**
	 * Request consumer can use this API to activate the users
	 * 
	 * @param zohoOneOrgId long ZohoOne OrgID
	 * @param zuids list of ZUID
	 * @param emails list of email id
	 * @param currentUserId currently logged user ZUID
	 * @param appName app name
	 * @param zaaid ZAAID/ZSOID
	 * @param params additional params
	 * @return true if successfully activate users
	 * @throws ZohoOneException
	 */
	public static boolean activateUsers(long zohoOneOrgId, List<Long> zuids, List<String> emails, long currentUserId, String appName, long zaaid, JSONObject params) throws ZohoOneException
	{
	    return ZohoOneAPIUtil.activateUsers(zohoOneOrgId, zuids, emails, currentUserId, appName, zaaid, params);
	}
	
	/**
	 * This method is used to add a new user to the zohoone org
	 *
	 * @param orgId long Zid
	 * @param appName String app name
	 * @param zaaid long ZAAID
	 * @param emailId String user email id
	 * @param firstName String user first name
	 * @param lastName String user last name
	 * @param otherParams JSONObject additional params
	 * @return JSONObject status return status and error_message if add is fails
	 * @throws ZohoOneException
	 */
	public static JSONObject addUser(long orgId, String appName, long zaaid, String emailId, String firstName, String lastName, JSONObject otherParams) throws ZohoOneException
	{
	    return ZohoOneAPIUtil.addUser(orgId, appName, zaaid, emailId,firstName,lastName, otherParams);
	}

    /**
     * This method confirm user as activate whose status is unconfirmed_active, pending_activation, verification_overdue
     * 
     * @param orgId long Zid
     * @param appName String
     * @param zsoid long ZSOID
     * @param emailId String user emailId
     * @param params JSONObject additional params
     * @return JSONObject confirmation result
     * @throws ZohoOneException when ever an Exception occurred while processing request
     */
    public static JSONObject confirmPendingUser(long orgId, String appName, long zsoid, String emailId, JSONObject params) throws ZohoOneException {
        return ZohoOneAPIUtil.confirmPendingUser(orgId, appName, zsoid, emailId, params);
    }
}

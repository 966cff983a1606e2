/*
 * Runs federated re-authentication for the signed-in user. The base class saves the request state
 * through setTokenDetails under the "fs_reauth" key of the user's persisted token-pair details,
 * and reads it back with getTokenDetails when the provider answers. It then passes the parsed
 * identity to handleFSResponse, which accepts it only when it matches an OpenID linked to the
 * current user. On a match it redirects to the stored service URL with a re-auth cookie; otherwise
 * it forwards to the error page.
 */
package com.zoho.accounts.actions.fs;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.internal.fs.FSConsumerUtil;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;

import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * This class will help to handle the federated re-authentication scenario.
 * 
 *
 */
public class FederatedReauthEnhancement extends FederatedActions {

	/**
	 * Get the token details for Federated Reauth from the persistence.
	 */
	@Override
	public JSONObject getTokenDetails() {
		try {
			AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails tokenPairDetails = CSPersistenceAPIImpl.getUserTokenPairDetails(IAMUtil.getCurrentUser());
			// A missing level (no record, no details, no "fs_reauth" key) or any parse error
			// yields null instead of an exception.
			if(tokenPairDetails == null || !tokenPairDetails.hasDetails()) {
				return null;
			}
			JSONObject jsonObject = new JSONObject(tokenPairDetails.getDetails());
			if(!jsonObject.has("fs_reauth")) {
				return null;
			}
			return jsonObject.getJSONObject("fs_reauth");
		}catch(Exception e) {
			LOGGER.log(Level.INFO,"Exception while getting Token Details",e);
			return null;
		}
	}
	
	/**
	 * This method will set the token details for Federated Reauth Flow.
	 */
	@Override
	public void setTokenDetails(JSONObject fsDetails) {
		try {
			User user = IAMUtil.getCurrentUser();
			AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails tokenPairDetails = CSPersistenceAPIImpl.getUserTokenPairDetails(user);
			// Merges into the existing JSON, so other keys in the same record, such as the
			// "link_accounts" entries written by LinkedAccounts, are kept; only a user with no
			// stored details gets a new record. Failures are logged, not rethrown.
			if(tokenPairDetails != null && tokenPairDetails.hasDetails()) {
				JSONObject jsonObject = new JSONObject(tokenPairDetails.getDetails());
				jsonObject.put("fs_reauth", fsDetails);
				CSPersistenceAPIImpl.updateUserTokenPairDetails(user, jsonObject.toString());
			}else {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("fs_reauth", fsDetails);
				CSPersistenceAPIImpl.generateUserTokenPairDetails(user, jsonObject.toString());
			}
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Error while setting user token details",e);
		}
	}
	
	/**
	 * This method will help to handle the Federated Reauth Response.
	 */
	@Override
	public void handleFSResponse(Map<String,String> dataMap) {
		User currentUser = IAMUtil.getCurrentUser();
		String providerName = dataMap.get("provider");
		String inputEmail = dataMap.get("email");
		String openId = dataMap.get("uid");
		try {
			boolean valid = false;
			// The lookup is scoped to the current user's zaid and zuid, using the permalink
			// computed from the provider uid.
			AccountsProto.Account.User.OpenId openIdOj = Accounts.getOpenIdURI(currentUser.getZaid(), currentUser.getZuid(), AccountsUtil.computeAutoPermaLink(openId)).GET();
			if(openIdOj != null) {
				if(IAMUtil.isValid(inputEmail) && inputEmail.equals(openIdOj.getEmailId())) {
					valid = true;
				}else if(!IAMUtil.isValid(inputEmail)){
					valid = true;
				}
			}
			if(valid){
				JSONObject details=getTokenDetails();
				String serviceUrl=details.optString("serviceurl");
				serviceUrl=Util.addReAuthCookie(getRequest(), getResponse(), currentUser, serviceUrl);
				// Replaces fs_reauth with an empty object so the stored state is not used again;
				// the return skips the error-page forward below.
				setTokenDetails(new JSONObject());
				getResponse().sendRedirect(serviceUrl);
				return;
			}else{
				getRequest().setAttribute("ERROR_MESSAGE" , FSConsumerUtil.getErrorMessage(3, getRequest(), providerName));
			}
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE,"FEDERATED REAUTH EXCEPTION for the provider : "+providerName,e);
			getRequest().setAttribute("ERROR_MESSAGE" , FSConsumerUtil.getErrorMessage(5, getRequest(), providerName));
		}
		// Reached on both the mismatch path and the exception path; a failed forward is only
		// logged.
		try {
			getRequest().getRequestDispatcher("/accounts/jsp/fsError.jsp").forward(getRequest(), getResponse());
		}catch(Exception e) {
			LOGGER.log(Level.WARNING,"FEDERATED while forwardinng EXCEPTION for the provider : ",e);
		}
	}
	
	@Override
	public FederatedActionsImpls getFSActionImpl() {
		return FederatedActionsImpls.FEDERATED_REAUTH_ENHANCEMENT;
	}
}

/*
 * Links a federated identity to the signed-in user. Pending link requests sit in the user's
 * persisted token-pair details under "link_accounts", one entry per secret, so several can be
 * pending at once. setTokenDetails adds an entry, and getTokenDetails finds it again through the
 * secret in the "fs.state" request attribute. When the provider answers, handleFSResponse records
 * the OpenID against an existing, newly added or synthesized email, removes the pending entry, and
 * forwards to "/linkedaccounts/status".
 */
package com.zoho.accounts.actions.fs;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.internal.OpenIDUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;

import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * This class will serve the Linked Account Callback.
 * 
 *
 */
public class LinkedAccounts extends FederatedActions {
		
	/**
	 * This method is to handle the FS Reponse.
	 */
	@Override
	public void handleFSResponse(Map<String, String> userDetails) {
		User user = IAMUtil.getCurrentUser();
		HttpServletRequest request = getRequest();
		String providerName = userDetails.get("provider");
		// The provider name is upper-cased to match the IdentityProvider constants; an unknown
		// name throws IllegalArgumentException here, outside the try below.
		AccountsConstants.IdentityProvider provider = AccountsConstants.IdentityProvider.valueOf(getProvider().toUpperCase());
		String email = userDetails.get("email");
		String openId = userDetails.get("uid");
		try {
			UserEmail emailId=user.getEmail(email);
			request.setAttribute("email", email);
			request.setAttribute("provider", provider);
			// Case one: the email already belongs to this user, so only the OpenID is added, with
			// the user agent recorded.
			if(emailId != null){
				OpenIDUtil.addOpenId(user.getZaid(), user.getZuid(), email, openId, provider.dbValue(), IAMUtil.getUserAgent(request));
				request.setAttribute("status", "success");
			}else{
				if(IAMUtil.isValidEmailId(email)) {
					// Case two: a valid email that no account owns is added to this user as a
					// verified, non-primary address before linking; if any account already owns
					// it, the link is refused.
					if(IAMProxy.getInstance().getUserAPI().getEmail(email) == null) {
						Accounts.getUserEmailURI(user.getZaid(), user.getZuid()).POST(AccountsProto.Account.User.UserEmail.newBuilder().setEmailId(email).setIsPrimary(false).setIsVerified(true).build());
						OpenIDUtil.addOpenId(user.getZaid(), user.getZuid(), email, userDetails.get("uid"), provider.dbValue());
						request.setAttribute("status", "success");
					}else {
						request.setAttribute("status", "error");
						request.setAttribute("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.LINKED.ACCOUNTS.EMAIL.ALREADY.EXISTS",providerName));	
					}
				}else {
					// Case three: there is no usable email, so the OpenID record for this uid's
					// permalink is checked, and the link is refused if one exists.
					AccountsProto.Account.User.OpenId openIdOj= Accounts.getOpenIdURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", AccountsUtil.computeAutoPermaLink(openId)).GET();
					if(openIdOj==null){
						email = new StringBuilder().append(openId).append("@").append(provider.name()).append("openidsuffix").append(".com").toString();
						OpenIDUtil.addOpenId(user.getZaid(), user.getZuid(), email, openId, provider.dbValue());
						request.setAttribute("email", email);
						request.setAttribute("status", "success");
					}else{
						request.setAttribute("status", "error");
						request.setAttribute("ERROR_MESSAGE", I18NUtil.getMessage("IAM.LINKED.ACCOUNTS.OPENID.ALREADY.EXISTS", providerName));
					}
				}
			}	
			// Runs after every branch that did not throw, on success or refusal, and removes this
			// flow's entry keyed by the fs.state secret, so getTokenDetails returns null for it
			// afterwards.
			AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails tokenPairDetails = CSPersistenceAPIImpl.getUserTokenPairDetails(user);
			if(tokenPairDetails != null && tokenPairDetails.hasDetails()) {
				JSONObject jsonObject = new JSONObject(tokenPairDetails.getDetails());
				JSONObject stateJson = (JSONObject) getRequest().getAttribute("fs.state");
				String random = stateJson.optString("secret");
				jsonObject.getJSONObject("link_accounts").remove(random);
				CSPersistenceAPIImpl.updateUserTokenPairDetails(user, jsonObject.toString());
			}
			// Drops the cached user so the changes above are read afresh.
			Util.clearCurrentUserCache(user);
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while adding LINKED ACCOUNTS for the provider: "+providerName,e);
			request.setAttribute("status", "error");
			request.setAttribute("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.ERROR.TRY.AGAIN"));
		}
		// The status page is reached after success, refusal and exception alike.
		try {
			request.getRequestDispatcher("/linkedaccounts/status").forward(request, getResponse());
		}catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while forwarding the request" , ex);
		}
	}

	/**
	 * This method is to get token details.
	 */
	@Override
	public JSONObject getTokenDetails() {	
		try {
			AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails tokenPairDetails = CSPersistenceAPIImpl.getUserTokenPairDetails(IAMUtil.getCurrentUser());	
			if(tokenPairDetails == null || !tokenPairDetails.hasDetails()) {
				return null;
			}
			JSONObject jsonObject = new JSONObject(tokenPairDetails.getDetails());
			// The lookup goes from the record to "link_accounts" to the entry keyed by the
			// fs.state secret; a miss at any level, or any exception, returns null.
			if(!jsonObject.has("link_accounts")) {
				return null;
			}
			JSONObject linkAccounts = jsonObject.getJSONObject("link_accounts");
			JSONObject stateJson = (JSONObject) getRequest().getAttribute("fs.state");
			String random = stateJson.optString("secret");
			if(!linkAccounts.has(random)) {
				return null;
			}
			return linkAccounts.getJSONObject(random);
		}catch(Exception e) {
			LOGGER.log(Level.INFO,"Exception while getting Token Details",e);
			return null;
		}	
	}
	
	/**
	 * This method is to set the token details.
	 */
	@Override
	public void setTokenDetails(JSONObject fsDetails) {
		try {
			User user = IAMUtil.getCurrentUser();
			AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails tokenPairDetails = CSPersistenceAPIImpl.getUserTokenPairDetails(user);
			boolean hasDetails=tokenPairDetails!=null && tokenPairDetails.hasDetails();
			JSONObject jsonObject = hasDetails ? new JSONObject(tokenPairDetails.getDetails()) :  new JSONObject();
			JSONObject linkAccounts =jsonObject.has("link_accounts") ? jsonObject.getJSONObject("link_accounts") : new JSONObject();
			// Entries are keyed by fsDetails' "zaccounts.secret"; a missing key throws and is only
			// logged, so nothing is stored, and a second call with the same secret replaces the
			// earlier entry.
			linkAccounts.put(fsDetails.getString("zaccounts.secret"), fsDetails);
			jsonObject.put("link_accounts",linkAccounts);
			// For Twitter the secret is also stored at the top level under the key "twitter".
			if(fsDetails.optString("provider").equalsIgnoreCase(AccountsInternalConst.OAuthProvider.twitter.name())){
				jsonObject.put(AccountsInternalConst.OAuthProvider.twitter.name(),fsDetails.getString("zaccounts.secret"));
			}
			// A new record is created only when no record with details existed; otherwise the
			// merged JSON replaces the old details.
			if(!hasDetails) {
				CSPersistenceAPIImpl.generateUserTokenPairDetails(user, jsonObject.toString());
			}else {
				CSPersistenceAPIImpl.updateUserTokenPairDetails(user, jsonObject.toString());
			}
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Error while setting user token details",e);
		}
	}
	
	/**
	 * This method is used to get the implementation class name.
	 */
	@Override
	public FederatedActionsImpls getFSActionImpl() {
		return FederatedActionsImpls.LINKED_ACCOUNT;
	}
}

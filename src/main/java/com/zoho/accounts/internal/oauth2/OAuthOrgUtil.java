/*
 * Gives org admins their own OAuth app group for creating clients. getOAuthOrgGroupId finds or
 * creates an app account with screen name ORG_OAUTH_CLIENT_CREATION in the user's org. It then
 * makes sure an app group named by the CUSTOM_ORG_SPACE prefix plus that account id exists, and
 * returns that id. createOrgOAuthClientId uses the id to create a client. Creating a new account
 * requires the org policy of the same name, and non-admins are rejected.
 */
package com.zoho.accounts.internal.oauth2;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OAuthOrgUtil {

	private static final Logger LOGGER = Logger.getLogger(OAuthOrgUtil.class.getName());
	
	private static final String ORG_OAUTH_CLIENT_CREATION = "ORG_OAUTH_CLIENT_CREATION";

	/**
	 * Checks if the logged in user is org-admin and returns an appGroupId for the corresponding ZAAID	
	 * @param currentUser
	 * @return
	 * @throws ResourceException
	 * @throws OAuthException
	 */
	public static String getOAuthOrgGroupId(User currentUser) throws ResourceException, OAuthException {
		// Only org admins or super admins get through; a null user or any other user falls to the
		// invalid_user error at the end.
		if(currentUser != null && (currentUser.isOrgAdmin() || currentUser.isOrgSuperAdmin())){
			AccountsProto.Account.AppAccount appAccount = Accounts.getAppAccountURI(currentUser.getZaid()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.APPACCOUNT.SCREEN_NAME, ORG_OAUTH_CLIENT_CREATION)).build().GET();
			String appAccountID;
			if(appAccount != null){
				appAccountID = appAccount.getZaaid();
			}
			else {
				// The policy is checked only when no app account exists yet. When the policy is
				// missing, access_denied is thrown before anything is created.
				if(Accounts.getPolicyURI(currentUser.getZaid(), ORG_OAUTH_CLIENT_CREATION).GET() == null)
				{
					LOGGER.log(Level.INFO, "ORG_OAUTH_CLIENT_CREATION Policy not enabled for org ");
					throw new OAuthException(OAuthException.OAuthErrorCode.access_denied);
				}
					try {
						// A creation failure is logged and rethrown as general_error, so no group
						// is ever made for a missing account.
						appAccountID =  String.valueOf(Util.appAccountAPI.createAppAccount(currentUser.getZaid(), currentUser.getZUID(), "AaaServer", ORG_OAUTH_CLIENT_CREATION, "AaaServer", false, null));
					} catch (IAMException e) {
						LOGGER.log(Level.SEVERE, "Exception while creating app account for Accounts ", e);
						throw new OAuthException(OAuthException.OAuthErrorCode.general_error);
					}
			}
			// The group is ensured before its id is returned. The returned id is the same
			// prefix-plus-account-id string that createOAuthAppGroup builds.
			createOAuthAppGroup(appAccountID);
			return OAuth2Util.OAuthAppGroup.CUSTOM_ORG_SPACE.getOAuthAppGroupID()+appAccountID;
		}
		LOGGER.log(Level.INFO, "User not admin ", currentUser != null ? Long.valueOf(currentUser.getZUID()) : null);
		throw new OAuthException(OAuthException.OAuthErrorCode.invalid_user);
	}


	/**
	 * Returns null for a null or non-admin user. For admins, getOAuthOrgGroupId either returns a
	 * non-null concatenated id or throws, so its exceptions propagate to the caller. Scope names
	 * are resolved to their details before the client is created.
	 */
	public static JSONObject createOrgOAuthClientId(User currentUser, String appName, String pageUrl, String domain, 
			String[] redirectUri, AccountsInternalConst.OAuthConstants.OAuthRedirectType type, String[] scopes, String[] trustedJsDomains, int clientType,
			String remoteIP,  String userAgent) throws ResourceException, OAuthException, IAMException {
		if(currentUser != null && (currentUser.isOrgAdmin() || currentUser.isOrgSuperAdmin())) {
			String groupID = getOAuthOrgGroupId(currentUser);
			if(groupID != null){
				return OAuth2Util.createOAuthClient(groupID, currentUser.getZuid(), appName, domain, pageUrl, redirectUri, type, OAuthScope.getScopesDetail(scopes,false), trustedJsDomains, clientType,0,remoteIP, userAgent);
			}
		}
		return null;
	}


	/**
	 * Check-then-create keyed by the prefix plus app account id, and the group name equals that
	 * id. An IAMException is only logged, so callers go on to use the id even if creation failed.
	 */
	public static void createOAuthAppGroup(String appId) {
			try {
				String groupId = OAuth2Util.OAuthAppGroup.CUSTOM_ORG_SPACE.getOAuthAppGroupID()+appId;
				OAuthResourceProto.OAuthAppGroup appGrp = (OAuthResourceProto.OAuthAppGroup) RestProtoUtil.GET(OAuthResource.getOAuthAppGroupURI(groupId));
				if(appGrp == null){
					String groupName = groupId;
					OAuthResourceProto.OAuthAppGroup.Builder builder = OAuthResourceProto.OAuthAppGroup.newBuilder().setOauthAppGroupId(groupId).setOauthAppGroupName(groupName).setDescription("Custom ORG OAuth App Group");
					RestProtoUtil.POSTonPUT(OAuthResource.getOAuthAppGroupURI(groupId), builder.build());
				}
			} catch (IAMException e) {
				LOGGER.log(Level.WARNING, "Exception while creating app group ", e);
			}
	}
	
	
}

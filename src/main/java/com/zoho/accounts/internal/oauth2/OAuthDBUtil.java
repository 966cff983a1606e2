/*
 * Stores and reads OAuth records for mobile devices, grant tokens, org-level approved clients and
 * access tokens, all through resource URIs with GET, GETS, POST, PUT, POSTONPUT and DELETE. The
 * mobile-device methods register or update a device, link a client's refresh token to it, and add
 * or remove sub-clients under a primary client entry. The grant-token methods find or delete a
 * code by its hash. The approved-client methods create or widen scope grants for service orgs and
 * app accounts, and getAllOrgApprovedClients builds them into nested JSON with the refresh tokens
 * of each grant. generateAccessToken records the user's approval, then posts a one-hour token and
 * audits it; apart from the logger, all methods are static and share no state.
 */
package com.zoho.accounts.internal.oauth2;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OAuthToken.ZIDType;
import com.adventnet.iam.OAuthTokenManager.OAuthScopeOperation;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgOAuthAccessGrant;
import com.zoho.accounts.AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgOAuthAccessGrant.SOOAuthAccessGrantScopes;
import com.zoho.accounts.AccountsProto.Account;
import com.zoho.accounts.AccountsProto.Account.AppAccount;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.AccountOAuthAccessGrant;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.AccountOAuthAccessGrant.AccountOAuthAccessGrantScopes;
import com.zoho.accounts.AccountsProto.Account.User.OAuthAccessGrant;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResource.OAuthAccessTokenURI;
import com.zoho.accounts.OAuthResource.OAuthMobileUserDeviceClientsURI;
import com.zoho.accounts.OAuthResource.OAuthMobileUserDeviceURI;
import com.zoho.accounts.OAuthResource.RESOURCE;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken.OAuthAccessTokenScopes;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken;
import com.zoho.accounts.OAuthResourceProto.OAuthMobileUserDevice;
import com.zoho.accounts.OAuthResourceProto.OAuthMobileUserDevice.OAuthMobileUserDeviceClients;
import com.zoho.accounts.OAuthResourceProto.OAuthMobileUserDevice.OAuthMobileUserDeviceClients.OAuthMobileUserDeviceSubClients;
import com.zoho.accounts.actions.oauth2.OAuthMobileSSOUtil.MobileDeviceDetails;
import com.zoho.accounts.internal.ScopeDetails;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthInternalScope;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.iam2.rest.OAuthAPIRestProtoImpl;
import com.zoho.iam2.rest.ServiceOrgUtil;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OAuthDBUtil {
	
	public static final Logger LOGGER = Logger.getLogger(OAuthDBUtil.class.getName());
	
	//For mobileAccess Scope---start
	
	public static String addOrModifyUserDevice(JSONObject appDetails,int appType) throws ResourceException{
		// optString returns an empty string rather than null for absent keys, so the overload
		// always gets non-null strings.
		return addOrModifyUserDevice(appDetails.optString(MobileDeviceDetails.DEVICE_ID.getJsonKey()), appDetails.optString(MobileDeviceDetails.DEVICE_NAME.getJsonKey()), appDetails.optString(MobileDeviceDetails.DEVICE_MODEL.getJsonKey()), appDetails.optString(MobileDeviceDetails.MDM_TOKEN.getJsonKey()),appType);
	}

	/**
	 * Returns the device id. This is the existing id when the device is already stored, the
	 * caller's id when a new record is created under it, or otherwise the id the store assigns on
	 * POST.
	 */
	public static String addOrModifyUserDevice(String deviceId,String deviceName,String deviceModel,String mdmToken,int appType) throws ResourceException {
		// One builder serves both the update (PUT) path and the create (POST) path; the device id
		// is set on it only for a create.
		OAuthMobileUserDevice.Builder userDevice = OAuthMobileUserDevice.newBuilder().setDeviceType(appType).setDeviceName(deviceName).setDeviceModel(deviceModel);

		if(Util.isValid(mdmToken)) {
			userDevice.setMdmToken(mdmToken);
		}

		if(Util.isValid(deviceId)) {
			OAuthMobileUserDevice mobileDeviceId;
			if((mobileDeviceId = OAuthResource.getOAuthMobileUserDeviceURI(deviceId).GET()) != null) {
				// The stored model and name are compared with the Base64 encoding of the incoming
				// values, so they are held encoded. A PUT is sent only when either one differs,
				// which avoids a write when nothing relevant has changed.
				if(!(mobileDeviceId.getDeviceModel().equals(CodecUtil.BASE64_ENCODE(deviceModel.getBytes()))) || !(mobileDeviceId.getDeviceName().equals(CodecUtil.BASE64_ENCODE(deviceName.getBytes())))) {
					OAuthResource.getOAuthMobileUserDeviceURI(deviceId).PUT(userDevice.build());
				}
				// The existing id is returned whether or not an update was written, so the POST
				// below is skipped.
				return deviceId;
			} else {
				// The id is unknown to the store, so the device is created under the id the caller
				// gave rather than one the store assigns.
				userDevice.setDeviceId(deviceId);
			}
		}

		OAuthMobileUserDeviceURI deviceUri = OAuthResource.getOAuthMobileUserDeviceURI();
		deviceUri.POST(userDevice.build());

		// With no valid incoming id, the id assigned by the POST is read back from the URI's
		// DEVICE_ID attribute, so this read must follow the POST on the same URI object.
		return Util.isValid(deviceId) ? deviceId : (String)deviceUri.getAttribute(MobileDeviceDetails.DEVICE_ID.getJsonKey());
	}
	
	/**
	 * Returns null for an invalid id or a device that does not exist. It also returns null when
	 * the lookup fails, and that failure is logged rather than thrown.
	 */
	public static OAuthMobileUserDevice getUserDevice(String deviceId) {
		if(Util.isValid(deviceId)) {
			try {
				return OAuthResource.getOAuthMobileUserDeviceURI(deviceId).GET();
			} catch (ResourceException e) {
				LOGGER.log(Level.WARNING,"Exception while getting deviceId ",e);
			}
		}
		return null;
	}
	
	/**
	 * On this path a device, user and client carry one refresh token. A token equal to the stored
	 * one (compared case-insensitively) makes no change; a different stored token is revoked first
	 * and the new link is posted after it.
	 */
	public static void addAccessedClientsToUserDevice(String deviceId, OAuthClient client, String refreshToken, String userZuid) throws ResourceException {
		OAuthMobileUserDeviceClientsURI clientUri = getMobileUserDeviceClientsUri(deviceId, userZuid, client.getClientZid(), true);
		OAuthMobileUserDeviceClients userClient = clientUri.GET();
		if(userClient != null) {
			String oldrefreshToken = userClient.getRefreshToken();
			if(refreshToken.equalsIgnoreCase(oldrefreshToken)) {
				return;
			}
			// The replaced token is revoked under the mobile_device_auto_revoke reason, so the
			// revocation is marked as coming from this device-relink step.
			OAuth2Util.deleteRefreshToken(client, oldrefreshToken, true ,AccountsInternalConst.OAuthTokenRevokeReason.mobile_device_auto_revoke);
		}
		// A fresh URI without the client filter is used for the POST; the filtered URI was built
		// only for the lookup query.
		clientUri = getMobileUserDeviceClientsUri(deviceId,userZuid,client.getClientZid(),false);
		OAuthMobileUserDeviceClients userclient = OAuthMobileUserDeviceClients.newBuilder().setClientZid(client.getClientZid()).setRefreshToken(refreshToken).setUserZuid(userZuid).build(); 
		clientUri.POST(userclient);
	}

	/**
	 * With clientCriteria true, a CLIENT_ZID filter is added so a GET returns only this client's
	 * entry. With false, the plain device-and-user collection URI is returned for writes.
	 */
	public static OAuthMobileUserDeviceClientsURI getMobileUserDeviceClientsUri(String deviceId, String userZuid, String clientZid,boolean clientCriteria) {
		OAuthMobileUserDeviceClientsURI clientUri = OAuthResource.getOAuthMobileUserDeviceClientsURI(deviceId, userZuid);
		if(clientCriteria) {
			Criteria clientCrit = new Criteria(RESOURCE.OAUTHMOBILEUSERDEVICECLIENTS.CLIENT_ZID, clientZid);
			clientUri.getQueryString().setCriteria(clientCrit).build();
		}
		return clientUri;
	}
	
	/**
	 * Resolves clientId to a client through its app group. When isSignIn is true it upserts a
	 * sub-client row under the oneAuthClientZID entry of the device; when false it deletes that
	 * row. An unknown client is ignored, and IAM and resource errors are logged instead of thrown.
	 */
	public static void addOrDeleteSubClientForOneAuthApp(String deviceId, String userZuid,String oneAuthClientZID,String clientId,boolean isSignIn) {
		try {
			OAuthClient client = Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(clientId), clientId, false);
			if(client != null) {
				OAuthMobileUserDeviceSubClients subClient = OAuthMobileUserDeviceSubClients.newBuilder().setClientZid(client.getClientZid()).build(); 
				Criteria clientCrit = new Criteria(RESOURCE.OAUTHMOBILEUSERDEVICECLIENTS.CLIENT_ZID, oneAuthClientZID);
				if(isSignIn) {
					// POSTONPUT writes the row whether or not it already exists, so signing in
					// twice does not fail.
					OAuthResource.getOAuthMobileUserDeviceSubClientsURI(deviceId, userZuid,client.getClientZid()).getQueryString().setCriteria(clientCrit).build().POSTONPUT(subClient);
				} else {
					Criteria subClientCrit = new Criteria(RESOURCE.OAUTHMOBILEUSERDEVICESUBCLIENTS.CLIENT_ZID, client.getClientZid());
					// The two criteria are joined with and, so only this client's sub-client row
					// under the given primary client is deleted.
					OAuthResource.getOAuthMobileUserDeviceSubClientsURI(deviceId, userZuid).getQueryString().setCriteria(clientCrit.and(subClientCrit)).build().DELETE();					
				}
			}
		} catch(IAMException ie) {
			LOGGER.log(Level.WARNING,"Exception while adding access client for deviceID ",ie);
		} catch(ResourceException re) {
			LOGGER.log(Level.WARNING,"Exception while adding access client for deviceID ",re);
		}
	}

	/**
	 * Deletes the client links on the device whose stored refresh token matches. Any exception is
	 * logged and swallowed here, so callers never see the declared ResourceException.
	 */
	public static void deleteClientFromUserDevice(String deviceId, String refreshToken) throws ResourceException {
		try {
			OAuthResource.getOAuthMobileUserDeviceClientsURI(deviceId).getQueryString().setCriteria(new Criteria(RESOURCE.OAUTHMOBILEUSERDEVICECLIENTS.REFRESH_TOKEN, refreshToken)).build().DELETE();
		} catch(Exception e) {
			LOGGER.log(Level.WARNING, "Exception while deleting userdevice refreshToken from db ",e);
		}
	}
	//For mobileAccess Scope---end
	
	
	//GrantEndPoint----start
	public static OAuthGrantToken getGrantToken(OAuthClient client,String grantToken,boolean isHashed) throws ResourceException {
		// When isHashed is false, the raw code is hashed with OAuth2Util.getTokenHash before the
		// lookup. A null hash returns null without querying the store.
		OAuthGrantToken grnttoken;
		String tokenHash=grantToken;
		if(!isHashed) {
			tokenHash = OAuth2Util.getTokenHash(grantToken, false);
		}
		if(tokenHash!=null) {
			// The OAUTHGRANTTOKENSCOPES sub-resource is added to the GET so the token's scopes
			// come back together with the token record.
			grnttoken = (OAuthGrantToken) (Object) OAuthResource.getOAuthGrantTokenURI(client.getParent().getOauthAppGroupId(), client.getClientId(), tokenHash).addSubResource(RESOURCE.OAUTHGRANTTOKENSCOPES.table()).GET();
		}else{
			grnttoken = null;
		}
		return grnttoken;
	}
	
	/**
	 * Uses the same hashing call as getGrantToken (getTokenHash with false), so a lookup and a
	 * delete of the same code reach the same record. The result of the DELETE is returned as is.
	 */
	public static boolean deleteGrantToken(String oauthappGroup,String clientId,String grantToken,boolean isHashed) throws ResourceException {
		String tokenHash;
		if(!isHashed) {
			tokenHash = OAuth2Util.getTokenHash(grantToken, false);
		} else {
			tokenHash = grantToken;
		}
		return OAuthResource.getOAuthGrantTokenURI(oauthappGroup, clientId, tokenHash).DELETE();
	}
	//GrantEndPoint----end


	
	
	
	//For Accountorg Approved clients Fetch---start
	
	public static void addMobileAccessGrant(String zaid,String zuid,String clientzid,String ipAddress,String userAgent) throws ResourceException {
		// A null zaid is looked up from the user's zuid before the grant URI is built.
		if(zaid==null) {
			zaid=CSUtil.getZAIDFromZuid(zuid);
		}
		// A grant is created only when none exists for this user and client. An existing grant is
		// left untouched, along with its scopes.
		if(Accounts.getOAuthAccessGrantURI(zaid, zuid, clientzid).GET()==null) {
			OAuthAccessGrant.Builder oAuthGrntBuild = OAuthAccessGrant.newBuilder().setClientZid(clientzid).setIpAddress(ipAddress).setUserAgent(userAgent);
			// The new grant carries a single MOBILEACCESS scope with every operation allowed.
			OAuthAccessGrant.OAuthAccessGrantScopes.Builder scope = 
					OAuthAccessGrant.OAuthAccessGrantScopes.newBuilder().setScopeId(OAuthInternalScope.MOBILEACCESS.name()).setAllowedOperations(OAuthScopeOperation.ALL.getValue());
			oAuthGrntBuild.addOAuthAccessGrantScopes(scope);
			Accounts.getOAuthAccessGrantURI(zaid, zuid, clientzid).POST(oAuthGrntBuild.build());
		}
	}

	/**
	 * With no existing grant, it creates one holding every requested scope. Otherwise each
	 * requested scope is merged into the stored one by OR-ing their operation values, and only
	 * scopes whose value changes are written. Stored scopes that are not requested are kept as
	 * they are.
	 */
	public static void addServiceOrgApprovedClients(int orgtype, int suborgtype, String zsoid, String clientZid,
			String ipAddress, String userAgent, List<ScopeDetails> scopeDetails) throws ResourceException {
		ServiceOrgOAuthAccessGrant grnt = AccountsInternal.getServiceOrgOAuthAccessGrantURI(orgtype, zsoid, suborgtype, clientZid).GET();
		if(grnt==null) {
			ServiceOrgOAuthAccessGrant.Builder sooauthgrant = ServiceOrgOAuthAccessGrant.newBuilder().setClientZid(clientZid).setIpAddress(ipAddress).setUserAgent(userAgent);
			for(ScopeDetails sd:scopeDetails) {
				SOOAuthAccessGrantScopes.Builder scope = 
						SOOAuthAccessGrantScopes.newBuilder().setScopeId(sd.getScopeID()).setAllowedOperations(sd.getOperationsAsInt());
				sooauthgrant.addSOOAuthAccessGrantScopes(scope);
			}
			// The POST goes to the collection URI without clientZid, because the client zid is
			// carried in the grant body.
			AccountsInternal.getServiceOrgOAuthAccessGrantURI(orgtype, zsoid, suborgtype).POST(sooauthgrant.build());
		}else {
			SOOAuthAccessGrantScopes[] allGrntScope = AccountsInternal.getSOOAuthAccessGrantScopesURI(orgtype, zsoid, suborgtype, clientZid).GETS();
			// Indexes the stored scopes by scope id for the merge below; a null GETS result leaves
			// the map empty, so every requested scope is written.
			Map<String, SOOAuthAccessGrantScopes> grntScopeMap = new HashMap<>();
			if(allGrntScope!=null) {
				for(SOOAuthAccessGrantScopes grn : allGrntScope) {
					grntScopeMap.put(grn.getScopeId(), grn);
				}
			}
			for(ScopeDetails sd : scopeDetails) {
				int allowedScopes = sd.getOperationsAsInt();
				boolean isneeded=true;
				SOOAuthAccessGrantScopes grntScope = grntScopeMap.containsKey(sd.getScopeID())?grntScopeMap.get(sd.getScopeID()):null;
				if(grntScope!=null) {
					// If toBitSet and toInt map the bits one-to-one, a request of 5 (binary 101)
					// against a stored 3 (binary 011) gives 7, which differs from 3 and is
					// written. A request of 1 against a stored 3 gives 3, which matches and is
					// skipped.
					BitSet allowedScopesBitset = AccountsUtil.toBitSet(allowedScopes);
					BitSet alreadyApproved = AccountsUtil.toBitSet(grntScope.getAllowedOperations());
					allowedScopesBitset.or(alreadyApproved);
					allowedScopes = AccountsUtil.toInt(allowedScopesBitset);
					if(allowedScopes == grntScope.getAllowedOperations()) {
						isneeded=false;
					}
				}
				if(isneeded) {
					SOOAuthAccessGrantScopes.Builder scope = 
							SOOAuthAccessGrantScopes.newBuilder().setScopeId(sd.getScopeID()).setAllowedOperations(allowedScopes);
					// POSTONPUT stores the OR-ed value, so a scope's allowed operations can widen
					// here but never narrow.
					AccountsInternal.getSOOAuthAccessGrantScopesURI(orgtype, zsoid, suborgtype, clientZid,sd.getScopeID()).POSTONPUT(scope.build());
				}
			}
		}
	}
	
	/**
	 * Uses the same create-or-merge logic as addServiceOrgApprovedClients, but for app-account
	 * grants keyed by zaid, zaaid and apptype.
	 */
	public static void addAccountOrgApprovedClients(String zaid	, String zaaid, int apptype	, String clientZid,
			String ipAddress, String userAgent, List<ScopeDetails> scopeDetails) throws ResourceException {
		AccountOAuthAccessGrant grnt = Accounts.getAccountOAuthAccessGrantURI(zaid, zaaid, apptype, clientZid).GET();
		if(grnt==null) {
			AccountOAuthAccessGrant.Builder accoauthgrant = AccountOAuthAccessGrant.newBuilder().setClientZid(clientZid).setIpAddress(ipAddress).setUserAgent(userAgent);
			for(ScopeDetails sd:scopeDetails) {
				AccountOAuthAccessGrantScopes.Builder scope = 
						AccountOAuthAccessGrantScopes.newBuilder().setScopeId(sd.getScopeID()).setAllowedOperations(sd.getOperationsAsInt());
				accoauthgrant.addAccountOAuthAccessGrantScopes(scope);
			}
			// As in the service-org path, the POST targets the collection URI, and the client zid
			// is carried in the body.
			Accounts.getAccountOAuthAccessGrantURI(zaid, zaaid,apptype).POST(accoauthgrant.build());
		}else {
			AccountOAuthAccessGrantScopes[] allGrntScope = Accounts.getAccountOAuthAccessGrantScopesURI(zaid, zaaid, apptype, clientZid).GETS();
			Map<String, AccountOAuthAccessGrantScopes> grntScopeMap = new HashMap<>();
			if(allGrntScope!=null) {
				for(AccountOAuthAccessGrantScopes grn : allGrntScope) {
					grntScopeMap.put(grn.getScopeId(), grn);
				}
			}
			for(ScopeDetails sd : scopeDetails) {
				int allowedScopes = sd.getOperationsAsInt();
				boolean isneeded=true;
				AccountOAuthAccessGrantScopes grntScope = grntScopeMap.containsKey(sd.getScopeID())?grntScopeMap.get(sd.getScopeID()):null;
				if(grntScope!=null) {
					// The requested and stored operation values are OR-ed, and the scope is
					// written only when the result is larger than what is stored.
					BitSet allowedScopesBitset = AccountsUtil.toBitSet(allowedScopes);
					BitSet alreadyApproved = AccountsUtil.toBitSet(grntScope.getAllowedOperations());
					allowedScopesBitset.or(alreadyApproved);
					allowedScopes = AccountsUtil.toInt(allowedScopesBitset);
					if(allowedScopes == grntScope.getAllowedOperations()) {
						isneeded=false;
					}
				}
				if(isneeded) {
					AccountOAuthAccessGrantScopes.Builder scope = 
							AccountOAuthAccessGrantScopes.newBuilder().setScopeId(sd.getScopeID()).setAllowedOperations(allowedScopes);
					Accounts.getAccountOAuthAccessGrantScopesURI(zaid, zaaid, apptype, clientZid,sd.getScopeID()).POSTONPUT(scope.build());
				}
			}
		}
	}
	
	/**
	 * porgtype is passed as the URI's first argument and orgtype as its sub-org type. The caller
	 * gets porgtype from ServiceOrgUtil.getconvertedOrgType.
	 */
	public static ServiceOrgOAuthAccessGrant[] getServiceOrgApprovedClients(int porgtype,int orgtype,String zsoid) throws ResourceException {
		return AccountsInternal.getServiceOrgOAuthAccessGrantURI(porgtype, zsoid, orgtype).GETS();
	}
	
	public static AccountOAuthAccessGrant[] getAccountApprovedClients(String zaid,String zaaid,int apptype) throws ResourceException {
		return Accounts.getAccountOAuthAccessGrantURI(zaid, zaaid, apptype).GETS();
	}

	/**
	 * Builds JSON in the form service name to org or app display name to an array of grant
	 * entries, with one entry per refresh token. A null user falls back to the current user. A
	 * failure inside one org or app account is logged and only that one is skipped; null is
	 * returned only when an exception escapes those inner blocks.
	 */
	public static JSONObject getAllOrgApprovedClients(User user){
		if(user==null) {
			user = IAMUtil.getCurrentUser();
		}
		try {
			JSONObject servorgmap= new JSONObject();
			List<ServiceOrg> serviceOrgs = ServiceOrgUtil.getUserServiceOrgs(user.getZUID());
			if(serviceOrgs!=null && !serviceOrgs.isEmpty()) {
				for(ServiceOrg sorg:serviceOrgs) {
					try {
						// Only service orgs where the user passes isUserAuthorized are listed.
						if(OAuthAPIRestProtoImpl.isUserAuthorized(ZIDType.SERVICEORG, sorg.getOrgType(), sorg.getZSOID(), user.getZUID(), true)) {
							int parentorgtype = ServiceOrgUtil.getconvertedOrgType(sorg.getOrgType());
							ServiceOrgOAuthAccessGrant[] grnts = getServiceOrgApprovedClients(parentorgtype, sorg.getOrgType(), Long.toString(sorg.getZSOID()));
							if(grnts!=null) {
								for(ServiceOrgOAuthAccessGrant grnt : grnts) {
									String appGrpID = OAuth2Util.getAppGroupIDFromClientZID(grnt.getClientZid());
									OAuthClient cli = Util.oAuthInternalAPI.getOAuthClient(appGrpID, grnt.getClientZid(), true);
									// A grant whose client no longer resolves is deleted as stale
									// and lists no tokens. A failure to delete it is logged and
									// the loop goes on.
									if(cli == null){
										//TODO if there is a seperate flow for removing clients that are removed ,we have to remove the below code
										try {
										AccountsInternal.getServiceOrgOAuthAccessGrantURI(parentorgtype, Long.valueOf(sorg.getZSOID()), sorg.getOrgType(), grnt.getClientZid()).DELETE();											
										}catch (Exception e) {
											LOGGER.log(Level.WARNING,"Exception while deleting ServiceOrgOAuth Approved client details",e);
										}
									}else {
										// Lists the client's refresh tokens whose USER_ZID is the
										// org's zsoid, so these are tokens issued to the org, not
										// to the user directly.
										OAuthRefreshToken refToken[] = (OAuthRefreshToken[]) OAuthResource.getOAuthRefreshTokenURI(cli.getParent().getOauthAppGroupId(), cli.getClientId()).getQueryString().setCriteria(new Criteria(RESOURCE.OAUTHREFRESHTOKEN.USER_ZID, sorg.getZsoid())).build().GETS();
										if(refToken!=null) {
											for(OAuthRefreshToken tok:refToken) {
												OAuthClientGrantDetails aps = new OAuthClientGrantDetails(cli.getClientId(), cli.getClientZid(), cli.getClientName(), grnt.getIpAddress(), tok.getCreatedTime(), true);
												// The refresh token is encrypted before it goes into
												// the entry, so the JSON does not carry it in plain
												// form.
												aps.updateMobileUserDetails(CryptoUtil.encrypt("iamsecret", tok.getRefreshToken()));
												// false is passed here for service orgs; the
												// app-account loop below passes true when it
												// resolves the service name.
												String servicename= ServiceOrgUtil.getServiceNameFromOrgType(tok.getOrgType(), false);
												// Groups entries first by service and then by org
												// name. For example, two tokens for the same service
												// and org end up as two entries in one array. The
												// put at the end stores the same inner object again.
												if(servorgmap.has(servicename)) {
													JSONObject sorgtknmap = servorgmap.getJSONObject(servicename);
													if(sorgtknmap.has(sorg.getOrgName())) {
														sorgtknmap.getJSONArray(sorg.getOrgName()).put(aps.toJsonObject());
													}else {
														JSONArray tokenarray = new JSONArray();
														tokenarray.put(aps.toJsonObject());
														sorgtknmap.put(sorg.getOrgName(), tokenarray);
													}
													servorgmap.put(servicename,sorgtknmap);
												}else {
													JSONArray tokenarray = new JSONArray();
													tokenarray.put(aps.toJsonObject());
													JSONObject sorgtknmap = new JSONObject();
													sorgtknmap.put(sorg.getOrgName(),tokenarray);
													servorgmap.put(servicename,sorgtknmap);
												}
											}	
										}
									}
								}
							}
						}
					}catch(Exception e) {
						LOGGER.log(Level.INFO,"Exception while getting ServiceOrgOAuth Approved client details",e);
					}
				}
			}
			// A second pass over the user's app accounts adds to the same servorgmap. A service
			// name reached by both passes therefore shares one inner object, and an app display
			// name equal to an org name shares that org's array.
			List<Account.AppAccount> appAccs = Util.appAccountAPI.getAppAccounts(user.getZUID());
			if(appAccs != null && !appAccs.isEmpty()) {
				for(AppAccount app:appAccs) {
					try {
						AccountOAuthAccessGrant[] grnts = getAccountApprovedClients(user.getZaid(), app.getZaaid(), app.getServiceType());
						if(grnts!=null) {
							for(AccountOAuthAccessGrant grnt : grnts) {
								String appGrpID = OAuth2Util.getAppGroupIDFromClientZID(grnt.getClientZid());
								OAuthClient cli = Util.oAuthInternalAPI.getOAuthClient(appGrpID, grnt.getClientZid(), true);
								if(cli == null){
									//TODO if there is a seperate flow for removing clients that are removed ,we have to remove the below code
									try {
									// Stale app-account grants are removed the same way as
									// service-org grants, and failures are only logged.
									Accounts.getAccountOAuthAccessGrantURI(user.getZaid(), app.getZaaid(), app.getServiceType(), grnt.getClientZid()).DELETE();
									}catch (Exception e) {
										LOGGER.log(Level.WARNING,"Exception while deleting deleted AppAccount Approved client details",e);
									}
								}else {
									// Here refresh tokens are filtered by the app account's zaaid
									// instead of a zsoid.
									OAuthRefreshToken refToken[] = (OAuthRefreshToken[]) OAuthResource.getOAuthRefreshTokenURI(cli.getParent().getOauthAppGroupId(), cli.getClientId()).getQueryString().setCriteria(new Criteria(RESOURCE.OAUTHREFRESHTOKEN.USER_ZID, app.getZaaid())).build().GETS();
									if(refToken!=null) {
										for(OAuthRefreshToken tok:refToken) {
											OAuthClientGrantDetails aps = new OAuthClientGrantDetails(cli.getClientId(), cli.getClientZid(), cli.getClientName(), grnt.getIpAddress(), tok.getCreatedTime(), true);
											aps.updateMobileUserDetails(CryptoUtil.encrypt("iamsecret",tok.getRefreshToken()));
											String servicename= ServiceOrgUtil.getServiceNameFromOrgType(tok.getOrgType(), true);
											if(servorgmap.has(servicename)) {
												JSONObject accnttknmap = servorgmap.getJSONObject(servicename);
												if(accnttknmap.has(app.getDisplayName())) {
													accnttknmap.getJSONArray(app.getDisplayName()).put(aps.toJsonObject());
												}else {
													JSONArray appaccnttokenarr = new JSONArray();
													appaccnttokenarr.put(aps.toJsonObject());
													accnttknmap.put(app.getDisplayName(), appaccnttokenarr);
												}
												servorgmap.put(servicename, accnttknmap);
											}else {
												JSONArray appaccnttokenarr = new JSONArray();
												appaccnttokenarr.put(aps.toJsonObject());
												JSONObject accnttknmap = new JSONObject();
												accnttknmap.put(app.getDisplayName(), appaccnttokenarr);
												servorgmap.put(servicename, accnttknmap);
											}
										}
									}
								}
							}
						}
					}catch(Exception e) {
						LOGGER.log(Level.INFO,"Exception while getting AccountOAuth Approved client details",e);
					}
				}
			}
			// Returns an empty object when the user has no authorized orgs and no app accounts
			// with grants.
			return servorgmap;
		}catch(Exception e) {
			LOGGER.log(Level.WARNING,"Exception while getting user OrgOAuth Approved client details",e);
			// Null signals an error outside the per-org blocks, such as a failed service-org or
			// app-account lookup.
			return null;
		}
	}

	//For Accountorg Approved clients Fetch---end
	//OauthAccessFlow--start	
	public static String generateAccessToken(List<ScopeDetails> scopeDetails, User user, OAuthClient client,String ipAddress,String userAgent,String parentResource,AccountsInternalConst.OAuthConstants.OAuthAuditOpeation auditOperation) throws ResourceException {
		  // The token is issued for the user's ZUID with the USER zid type. It expires one hour
		  // after creation: 60 * 60 * 1000 = 3,600,000 ms is added to the current time.
		  OAuthAccessToken.Builder accBuilder = OAuthAccessToken.newBuilder().setUserZid(String.valueOf(user.getZUID())).setZidType(ZIDType.USER.getZidTypeAsInt()).setExpiryTime(System.currentTimeMillis()+(60 * 60 * 1000));
		  for(ScopeDetails sc:scopeDetails) {
			  OAuthAccessTokenScopes.Builder authScope = OAuthAccessTokenScopes.newBuilder().setScopeId(sc.getScopeID()).setAllowedOperations(sc.getOperationsAsInt());
			  accBuilder.addOAuthAccessTokenScopes(authScope);
		  }  
		  // The user's approval of the client is recorded before the token POST, so a POST failure
		  // still leaves that approval in place.
		  OAuth2Util.addApprovedScopeToUser(user, client.getClientZid(), null, ipAddress, userAgent);
		  OAuthAccessTokenURI accessTokenURI = OAuthResource.getOAuthAccessTokenURI(client.getParent().getOauthAppGroupId(), client.getClientId());
		  // resp is used only to give the audit record its resource instance.
		  OAuthAccessTokenURI resp = accessTokenURI.POST(accBuilder.build());
		  // Audit failures are logged and do not stop the token from being returned.
		  try {
				OAuth2Util.auditOAuth("AaaServer",client.getClientZid() , client.getClientType(), String.valueOf(user.getZUID()), user.getZaid(), ipAddress, resp.getResourceInstance(), parentResource, userAgent, auditOperation, System.currentTimeMillis(),null,ClientPortalUtil.isClientAccount(user.getZaid()));
			}catch(Exception e) {
				LOGGER.log(Level.WARNING,"Exception while pushing OAuthaudit",e);
			}
		  // The token string is read from the "Token" attribute of the URI that made the POST, not
		  // from resp, so this must follow the POST.
		  return (String) accessTokenURI.getAttribute("Token");
	}
	
	//OauthAccessFlow--end
}

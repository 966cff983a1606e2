package com.zoho.accounts.internal.oauth2;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OAuthToken.ZIDType;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.zoho.BeanProxy;
import com.zoho.accounts.AccountsConstants.AccountType;
import com.zoho.accounts.AccountsConstants.OrgType;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResource.OAuthAccessTokenURI;
import com.zoho.accounts.OAuthResource.OAuthRefreshTokenURI;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken.OAuthAccessTokenOrgInfo;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthInternalToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenOrgInfo;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenScopes;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.OAuthException.OAuthErrorCode;
import com.zoho.accounts.internal.ScopeDetails;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthClientPropertiesConstants;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthAuditOpeation;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthClientType;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthRequestType;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.accounts.logs.LogsThreadLocal;
import com.zoho.resource.ResourceException;
import java.util.List;

public class OAuth2Util {

	/**
	 * Only USER_INTERNAL clients pass here. The overload below does not check the client type
	 * itself, so direct callers must ensure it; a null client fails there on getParent.
	 */
	public static String generateUserInternalRefreshToken(User user, OAuthClient client, String zuid, long zid, ZIDType zidType, int soidType, String[] scopes, String zaid,String handShakeId,String ipAddress,String userAgent,int status) throws ResourceException, OAuthException, IAMException{
		if(client!=null && client.getClientType() == OAuthClientType.USER_INTERNAL.getType()){
			return generateUserInternalRefreshToken(user, client, zuid, zid, zidType, soidType, scopes, zaid, handShakeId, ipAddress, userAgent, status, null);
		}
		throw new OAuthException(OAuthErrorCode.invalid_client);
	}

	/**
	 * With a non-null operation, that value is audited instead of the one derived from status.
	 */
	public static String generateUserInternalRefreshToken(User user, OAuthClient client, String zuid, long zid, ZIDType zidType, int soidType, String[] scopes, String zaid,String handShakeId,String ipAddress,String userAgent,int status, OAuthAuditOpeation operaton) throws ResourceException, OAuthException, IAMException{
		String groupId=client.getParent().getOauthAppGroupId();
		boolean isclientportal = false;
		// A client portal account is accepted only on a client server or shared client server. The
		// app group must also be that zaid or the CLIENT account type.
		if(ClientPortalUtil.isClientAccount(zaid)){
			if(!ClientPortalUtil.isClientServer() && !ClientPortalUtil.isSharedClientServer()){
				throw new OAuthException(OAuthErrorCode.invalid_request);
			}
			if(!groupId.equalsIgnoreCase(zaid) && !groupId.equalsIgnoreCase(AccountType.CLIENT.name())){
				throw new OAuthException(OAuthErrorCode.invalid_client);
			}
			isclientportal = true;
		}
		OAuthRefreshToken.Builder accBuilder=OAuthRefreshToken.newBuilder().setUserZid(zuid).setZidType(ZIDType.USER.getZidTypeAsInt());
		accBuilder.setIsActive(status);
		// An operation passed in by the caller wins. Otherwise the audit operation comes from the
		// status for refresh token generation.
		OAuthAuditOpeation operation = (operaton != null) ? operaton : AccountsInternalConst.OAuthRefreshTokenStatus.getAuditStatusForGeneratingRefreshToken(status, true);
		if(handShakeId!=null){
			// The handshake id is prefixed with the client zid, so the same raw id from two
			// clients stays distinct; this prefixed value is also the cache key below.
			handShakeId = client.getClientZid() + "_"+handShakeId;
			OAuthInternalToken auditDetials = OAuthInternalToken.newBuilder().setTokenName("handshake.id").setTokenValue(handShakeId).build();
			accBuilder.addOAuthInternalToken(auditDetials);
		}
		String value = getClientPropertyValue(client, OAuthClientPropertiesConstants.OAUTH_INTERNAL_SCOPES_FETCH_FROM_CLIENT.getOAuthClientProperty());
		// If the client property says scopes are fetched from the client, no scopes are added to
		// the token. A missing or non-"true" value means scopes are resolved here.
		if(!Boolean.parseBoolean(value)){
			List<ScopeDetails> scopeDetails;
			boolean scopeCheckDone = false;
			// If the client has no configured scopes, the caller's requested scope names are used.
			// Otherwise the client's configured scopes are resolved as defaults for this user.
			if(client.getOAuthClientScopesList() == null || client.getOAuthClientScopesList().isEmpty()){
				scopeDetails=OAuthScope.getasScopeDetails(OAuthScope.getScopesDetail(scopes, false));
			}
			else {
				scopeDetails = OAuthScope.getOAuthDefaultScope(user.getZuid(), client.getOAuthClientScopesList(), OAuthRequestType.INTERNAL);
				scopeCheckDone = true;
			}
			
			if(scopeDetails==null || scopeDetails.isEmpty()){
				throw new OAuthException(OAuthErrorCode.invalid_scope);
			}
			for(ScopeDetails scope:scopeDetails){
				// When the client has its own scope list, scopeCheckDone is true and the per-user
				// accessibility check is skipped; only scopes from the requested names are checked
				// here.
				if(!scopeCheckDone){
					if(!OAuthScope.isRequestedScopeAccessableToUser(String.valueOf(user.getZUID()), scope.getScopeID(), scope.getOperationsAsInt(),scope.getScopeExposedType(), OAuthRequestType.INTERNAL)){
						throw new OAuthException(OAuthErrorCode.restricted_scope);
					}
				}
				OAuthRefreshTokenScopes.Builder authScope=OAuthRefreshTokenScopes.newBuilder().setScopeId(scope.getScopeID()).setAllowedOperations(scope.getOperationsAsInt());
				accBuilder.addOAuthRefreshTokenScopes(authScope);
			}
		}
		// Approved scopes are recorded for the user only when the token is created with status 1.
		// Other statuses skip this.
		if(status == 1) {
			addApprovedScopeToUser(user, client.getClientZid(),null, ipAddress, userAgent);
		}
		OAuthRefreshTokenOrgInfo.Builder orgInfo=null;
		if(zidType==ZIDType.APPACCOUNT){
			// App account and service org differ only in the third flag passed to OrgType.valueOf.
			// Any other zid type adds no org info.
			orgInfo=OAuthRefreshTokenOrgInfo.newBuilder().setZidtype(zidType.getZidTypeAsInt()).setZid(zid+"").setServiceName(OrgType.valueOf(soidType,true,true).getServiceName());
			accBuilder.addOAuthRefreshTokenOrgInfo(orgInfo);
		}
		if(zidType==ZIDType.SERVICEORG){
			orgInfo=OAuthRefreshTokenOrgInfo.newBuilder().setZidtype(zidType.getZidTypeAsInt()).setZid(zid+"").setServiceName(OrgType.valueOf(soidType,true,false).getServiceName());
			accBuilder.addOAuthRefreshTokenOrgInfo(orgInfo);
		}
		OAuthRefreshTokenURI rft=OAuthResource.getOAuthRefreshTokenURI(groupId, client.getClientId());
		String resp= rft.POST(accBuilder.build()).getResourceInstance();
		// The cache maps the prefixed handshake id to the resource instance returned by the POST.
		// It is written only when caching is enabled, so callers cannot count on the mapping being
		// there.
		if(handShakeId!=null && BeanProxy.isCacheEnabled()){
			MemCacheKey key = MemCacheInternalUtil.getHandShakeToTokenMapping(handShakeId);
			MemCacheInternalUtil.putString(MemCacheConstants.OPTIONAL_POOL,key,resp);
		}
		Service remoteService=com.adventnet.iam.internal.Util.getCurrentService();
	    // This fallback name is audited when no current service is set.
	    String remoteServiceName ="AaaServer";
	    if(remoteService!=null){
	    	remoteServiceName=remoteService.getServiceName();
	    }
		auditOAuth(remoteServiceName, client.getClientZid(), client.getClientType(), zuid, zaid, ipAddress, resp, null,userAgent,operation,System.currentTimeMillis(),null,isclientportal);
		// The token string comes from an attribute on the URI object after the POST, not from the
		// POST's return value.
		return (String) rft.getAttribute("Token");
	}

	public static String generateInternalOrgRefreshToken(String clientID, String zid,ZIDType zidType,int soidtype,String[] scopes,String zaid, String ipAddress,String userAgent) throws ResourceException, OAuthException, IAMException{
		// Defaults to no handshake id and status 1, which the access token path treats as active.
		return generateInternalOrgRefreshToken(clientID, zid, zidType, soidtype, scopes, zaid, ipAddress, userAgent,null,1);
	}
	public static String generateInternalOrgRefreshToken(String clientID, String zid,ZIDType zidType,int soidtype,String[] scopes,String zaid, String ipAddress,String userAgent,String handShakeId,int status) throws ResourceException, OAuthException, IAMException{
		if(!Util.isValid(clientID)){
			throw new OAuthException(OAuthErrorCode.invalid_client);
		}
		OAuthClient authClient=com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(getOAuthGroupForClientID(clientID),clientID,false);
		return generateInternalOrgRefreshToken(authClient, zid, zidType, soidtype, scopes, zaid, ipAddress, userAgent, handShakeId, status);
	}
	
	public static String generateInternalOrgRefreshToken(OAuthClient client, String zid,ZIDType zidType,int soidtype,String[] scopes,String zaid, String ipAddress,String userAgent,String handshakeId,int status) throws ResourceException, OAuthException{
		if(client!=null && client.getClientType() == OAuthClientType.APPACCOUNT_INTERNAL.getType()){
			// An org client must be bound to an org zid type; a user zid type is rejected as
			// invalid_grant.
			if(!zidType.isOrgZidType()){
				throw new OAuthException(OAuthErrorCode.invalid_grant);
			}
			String groupId=client.getParent().getOauthAppGroupId();
			boolean isclientportal = false;
			if(ClientPortalUtil.isClientAccount(zaid)){
				if(!ClientPortalUtil.isClientServer() && !ClientPortalUtil.isSharedClientServer()){
					throw new OAuthException(OAuthErrorCode.invalid_request);
				}
				if(!groupId.equalsIgnoreCase(zaid) && !groupId.equalsIgnoreCase(AccountType.CLIENT.name())){
					throw new OAuthException(OAuthErrorCode.invalid_client);
				}
				isclientportal = true;
			}
			// The org zid is stored in the user zid field, with the org's zid type and org type
			// marking it as org-owned.
			OAuthRefreshToken.Builder accBuilder=OAuthRefreshToken.newBuilder().setUserZid(zid).setZidType(zidType.getZidTypeAsInt()).setIsActive(status).setOrgType(soidtype);
			OAuthAuditOpeation operation = AccountsInternalConst.OAuthRefreshTokenStatus.getAuditStatusForGeneratingRefreshToken(status, true);
			if(handshakeId!=null){
				handshakeId = client.getClientZid() + "_"+handshakeId;
				OAuthInternalToken auditDetials = OAuthInternalToken.newBuilder().setTokenName("handshake.id").setTokenValue(handshakeId).build();
				accBuilder.addOAuthInternalToken(auditDetials);
			}
			String value = getClientPropertyValue(client, OAuthClientPropertiesConstants.OAUTH_INTERNAL_SCOPES_FETCH_FROM_CLIENT.getOAuthClientProperty());
			if(!Boolean.parseBoolean(value)){
			List<ScopeDetails> scopeDetails;
			if(client.getOAuthClientScopesList() == null || client.getOAuthClientScopesList().isEmpty()){
				scopeDetails=OAuthScope.getasScopeDetails(OAuthScope.getScopesDetail(scopes, false));
			}
			else {
				scopeDetails = OAuthScope.getOAuthDefaultScope(zid, client.getOAuthClientScopesList(), OAuthRequestType.INTERNAL);
			}
			if(scopeDetails==null || scopeDetails.isEmpty()){
				throw new OAuthException(OAuthErrorCode.invalid_scope);
			}
			for(ScopeDetails scope:scopeDetails){
				// Every resolved scope must be accessible to the org. One failure rejects the
				// whole request, so a token is never posted with a subset of scopes.
				if(OAuthScope.isRequestedScopeAccessableToUser(zid, scope.getScopeID(), scope.getOperationsAsInt(),scope.getScopeExposedType(), OAuthRequestType.INTERNAL)){
					OAuthRefreshTokenScopes.Builder authScope=OAuthRefreshTokenScopes.newBuilder().setScopeId(scope.getScopeID()).setAllowedOperations(scope.getOperationsAsInt());
					accBuilder.addOAuthRefreshTokenScopes(authScope);
				}
				else {
					throw new OAuthException(OAuthErrorCode.restricted_scope);
				}
			}
			}
			OAuthRefreshTokenURI rft=OAuthResource.getOAuthRefreshTokenURI(groupId, client.getClientId());
			String resp= rft.POST(accBuilder.build()).getResourceInstance();
			if(handshakeId!=null && BeanProxy.isCacheEnabled()){
				MemCacheKey key = MemCacheInternalUtil.getHandShakeToTokenMapping(handshakeId);
				MemCacheInternalUtil.putString(MemCacheConstants.OPTIONAL_POOL,key,resp);
			}
			Service remoteService=com.adventnet.iam.internal.Util.getCurrentService();
		    String remoteServiceName ="AaaServer";
		    if(remoteService!=null){
		    	remoteServiceName=remoteService.getServiceName();
		    }
			// No zaid is sent to the audit for org tokens, even when the client portal check used
			// it.
			auditOAuth(remoteServiceName, client.getClientZid(), client.getClientType(), zid, null, ipAddress, resp, null,userAgent,operation,System.currentTimeMillis(),null,isclientportal);
			return (String) rft.getAttribute("Token");
		}
		throw new OAuthException(OAuthErrorCode.invalid_client);
	}

	/**
	 * Only APPACCOUNT_INTERNAL and USER_INTERNAL clients can mint access tokens here; any other
	 * type, or an unknown client, gives invalid_client.
	 */
	public static String generateInternalAccessToken(String clientID, String zid, String refreshToken, String ipAddress,String userAgent) throws ResourceException, OAuthException, IAMException{
		String appGroupID = getOAuthGroupForClientID(clientID);
		OAuthClient authClient=com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(appGroupID,clientID,false);
		if(authClient!= null && ((authClient.getClientType()==OAuthClientType.APPACCOUNT_INTERNAL.getType()) || (authClient.getClientType()==OAuthClientType.USER_INTERNAL.getType()))){
			// Refresh tokens are looked up by hash, so the raw token is only needed to compute it.
			String Tokenhash=OAuth2Util.getTokenHash(refreshToken,true);
			OAuthRefreshToken refToken=com.adventnet.iam.internal.Util.oAuthInternalAPI.getRefreshToken(appGroupID, clientID, Tokenhash,true);
			if(refToken!=null){
				// zid is optional. When given, it must match the token owner, ignoring case.
				if(Util.isValid(zid) && !zid.equalsIgnoreCase(refToken.getUserZid())){
					throw new OAuthException(OAuthErrorCode.invalid_user);
				}
				// Only status 1 counts as active; any other status is rejected.
				if(refToken.getIsActive()!=1){
					throw new OAuthException(OAuthErrorCode.inactive_refreshtoken);
				}
				// Zid type 1 means the owner is a user, so the owner must still exist and be
				// active. Org-owned tokens skip this check.
				if(refToken.getZidType()==1){
					User createdUser = com.adventnet.iam.internal.Util.USERAPI.getUser(IAMUtil.getLong(refToken.getUserZid()));
					if(createdUser == null || !createdUser.isActive()){
						throw new OAuthException(OAuthErrorCode.invalid_user);
					}
				}
				boolean isclientportal = false;
				String zaid = CSUtil.getZAIDFromZuid(refToken.getUserZid());
				// Portal checks are done again from the owner's zaid, because the access token
				// path gets no zaid from the caller.
				if(Util.isValid(zaid) && ClientPortalUtil.isClientAccount(zaid)){
					if(	!ClientPortalUtil.isClientServer() && !ClientPortalUtil.isSharedClientServer()){
						throw new OAuthException(OAuthErrorCode.invalid_request);
					}
					if(!appGroupID.equalsIgnoreCase(zaid) && !appGroupID.equalsIgnoreCase(AccountType.CLIENT.name())){
						throw new OAuthException(OAuthErrorCode.invalid_client);
					}
					isclientportal = true;
				}
				OAuthAccessToken.Builder accBuilder=OAuthAccessToken.newBuilder().setUserZid(refToken.getUserZid()).setZidType(refToken.getZidType());
				accBuilder.setRefreshToken(refToken.getRefreshToken());
				// Org bindings on the refresh token carry over to every access token issued from
				// it.
				List<OAuthRefreshTokenOrgInfo>orgInfo=refToken.getOAuthRefreshTokenOrgInfoList();
				for(OAuthRefreshTokenOrgInfo info:orgInfo){
					OAuthAccessTokenOrgInfo.Builder org=OAuthAccessTokenOrgInfo.newBuilder().setServiceName(info.getServiceName()).setZid(info.getZid()).setZidtype(info.getZidtype());
					accBuilder.addOAuthAccessTokenOrgInfo(org);
				}
				OAuthAccessTokenURI rftUri=OAuthResource.getOAuthAccessTokenURI(refToken.getParent().getOauthAppGroupId(), refToken.getParent().getClientId());
				OAuthAccessTokenURI resp= rftUri.POST(accBuilder.build());
				Service remoteService=com.adventnet.iam.internal.Util.getCurrentService();
			    String remoteServiceName ="AaaServer";
			    if(remoteService!=null){
			    	remoteServiceName=remoteService.getServiceName();
			    }
				// User info is set on the thread-local before auditing so that the audit log
				// entries carry it.
				LogsThreadLocal.encryptAndSetUserInfo(refToken.getRefreshToken(), refToken.getUserZid(), zaid);
				auditOAuth(remoteServiceName, authClient.getClientZid(), authClient.getClientType(), refToken.getUserZid(), zaid, ipAddress, resp.getResourceInstance(), Tokenhash,userAgent,OAuthAuditOpeation.GENERATE_ACCESSTOK_REFRESH,System.currentTimeMillis(),null,isclientportal);
				return (String) rftUri.getAttribute("Token");
			}
			// A refresh token that is not found for this client gives invalid_code rather than
			// invalid_client.
			throw new OAuthException(OAuthErrorCode.invalid_code);
		}
		throw new OAuthException(OAuthErrorCode.invalid_client);
	}
}

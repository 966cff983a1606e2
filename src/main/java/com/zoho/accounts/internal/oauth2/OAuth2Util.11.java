package com.zoho.accounts.internal.oauth2;

import static com.adventnet.iam.internal.Util.oAuthInternalAPI;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OAuthToken.ZIDType;
import com.adventnet.iam.OAuthTokenManager.OAuthScopeOperation;
import com.adventnet.iam.User;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto.Account.Policy;
import com.zoho.accounts.AccountsProto.Account.User.OAuthAccessGrant.OAuthAccessGrantScopes;
import com.zoho.accounts.AccountsProto.Account.User.UserDevice;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResource.OAuthAccessTokenURI;
import com.zoho.accounts.OAuthResource.OAuthRefreshTokenURI;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken.OAuthAccessTokenOrgInfo;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken.OAuthAccessTokenScopes;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenKey;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenOrgInfo;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenScopes;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.OAuthException.OAuthErrorCode;
import com.zoho.accounts.internal.OAuthParams;
import com.zoho.accounts.internal.OAuthResponse;
import com.zoho.accounts.internal.ScopeDetails;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthClientPropertiesConstants;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthAuditOpeation;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthClientType;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthRequestType;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthTokenRevokeReason;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;
import com.zoho.resource.util.RESTConstants;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OAuth2Util
{
	static final Logger LOGGER = Logger.getLogger(OAuth2Util.class.getName());
	
	public static boolean addextraScopesForRefreshToken(String clientID, String refreshtoken, List<OAuthScopeDetails> scopes, long zuid, String requestIP, String agentName) throws ResourceException, OAuthException, IAMException
	{
		return addextraScopesForRefreshToken(clientID, refreshtoken, scopes, zuid, requestIP, agentName, OAuthAuditOpeation.UPDATE_SCOPE_MOBILEAPP);
	}
	public static boolean addextraScopesForRefreshToken(String clientID, String refreshtoken, List<OAuthScopeDetails> scopes, long zuid, String requestIP, String agentName, OAuthAuditOpeation op) throws ResourceException, OAuthException, IAMException
	{

		OAuthRefreshToken refTok = oAuthInternalAPI.getRefreshToken(getOAuthGroupForClientID(clientID), clientID, refreshtoken, true);
		// The token must belong to the given user, compared as text ignoring case; a missing token
		// or another user's token both end in invalid_code, so callers cannot tell the two apart.
		if(refTok != null && refTok.getUserZid().equalsIgnoreCase(String.valueOf(zuid))) {
			return addextraScopesForRefreshToken(clientID, refTok, scopes, null, null, zuid, requestIP, agentName, op);
		}
		throw new OAuthException(OAuthErrorCode.invalid_code);
	}
	public static boolean addextraScopesForRefreshToken(String clientID, OAuthRefreshToken refreshtoken, List<OAuthScopeDetails> scopes, List<OAuthTokenOrgInfo> approvedOrgs,List<String> servicesWithNoOrgs, long zuid, String requestIP, String agentName, OAuthAuditOpeation op ) throws ResourceException, OAuthException, IAMException
	{
		Map<String, BitSet> existingScopes = new HashMap<>();
		if(refreshtoken.getOAuthRefreshTokenScopesList() != null) {
			for(OAuthRefreshTokenScopes scop : refreshtoken.getOAuthRefreshTokenScopesList()) {
				existingScopes.put(scop.getScopeId(), AccountsUtil.toBitSet(scop.getAllowedOperations()));
			}
		}
	
		OAuthClient client = oAuthInternalAPI.getOAuthClient(refreshtoken.getParent().getOauthAppGroupId(), clientID, false);
		if(client==null)
		{
			throw new OAuthException(OAuthErrorCode.invalid_client);
		}
		String zaid = null;
		// Org entries are written before any scope, so if a later scope write fails the token
		// keeps the new orgs without the new scopes.
		if(approvedOrgs !=null) {
			for(OAuthTokenOrgInfo oat : approvedOrgs) {
				OAuthRefreshTokenOrgInfo.Builder grntTokenorgInfo = OAuthRefreshTokenOrgInfo.newBuilder().setServiceName(oat.getServiceName()).setZid(oat.getZid()).setZidtype(oat.getZidType());
				OAuthResource.getOAuthRefreshTokenOrgInfoURI(refreshtoken.getParent().getOauthAppGroupId(), refreshtoken.getParent().getClientId(), refreshtoken.getRefreshToken(), oat.getZid()).POSTONPUT(grntTokenorgInfo.build());
			}
		}
		
		for(OAuthScopeDetails scope : scopes)
		{
			for(AppResourceProto.App.Scope sc : scope.getScope().getScopes()){
				// Scopes of a service listed as having no org are skipped entirely, neither
				// granted to the user nor added to the refresh token.
				if(servicesWithNoOrgs !=null && servicesWithNoOrgs.contains(scope.getAppName())) {
					continue;
				}
				BitSet ops = scope.getOperationsAsBitSet();
				// Operations already granted for this scope are OR-ed in, so a call can only add
				// operations and never narrows an existing grant; for example existing bits 0 and
				// 2 plus requested bit 1 give bits 0, 1 and 2.
				if(existingScopes.containsKey(sc.getScopeId())) {
					ops.or(existingScopes.get(sc.getScopeId()));
				}
				int allowedOp = AccountsUtil.toInt(ops);
				// The user-level access grant is written only for tokens whose zid type is not an
				// org type; for org tokens zaid stays null and the audit is sent with a null zaid.
				if(!ZIDType.getzidType(refreshtoken.getZidType()).isOrgZidType()) {
				 zaid = RestProtoUtil.getZAIDFromZUID(zuid);
				 Accounts.getOAuthAccessGrantScopesURI(zaid, zuid, client.getClientZid(), sc.getScopeId()).POSTONPUT(OAuthAccessGrantScopes.newBuilder().setScopeId(sc.getScopeId()).setAllowedOperations(allowedOp).build());
				}
				OAuthRefreshTokenScopes.Builder authScope = OAuthRefreshTokenScopes.newBuilder().setScopeId(sc.getScopeId()).setAllowedOperations(allowedOp);
				OAuthResource.getOAuthRefreshTokenScopesURI(getOAuthGroupForClientID(clientID), clientID, refreshtoken.getRefreshToken(), sc.getScopeId()).POSTONPUT(authScope.build());
				// Defaults the audit operation once; the check sits inside the loop, so with an
				// empty scope list op can still reach the audit as null.
				if(op == null) {
					op=OAuthConstants.OAuthAuditOpeation.UPDATE_SCOPE_MOBILEAPP;
				}
				
			}
		}
		
		auditOAuth("AaaServer", client.getClientZid(), client.getClientType(), String.valueOf(zuid), zaid, requestIP, refreshtoken.getRefreshToken(),null, agentName, op, System.currentTimeMillis(), null,ClientPortalUtil.isClientServer());
		
		return true;
	}

	public static String generateRefreshToken(String zuid, List<OAuthScopeDetails> scopeDetails, OAuthParams params, String mobileKey, String deviceInfo) throws ResourceException, OAuthException
	{
		OAuthRefreshToken.Builder accBuilder = OAuthRefreshToken.newBuilder().setUserZid(zuid).setZidType(ZIDType.USER.getZidTypeAsInt());
		List<ScopeDetails> scpDetails = OAuthScope.getasScopeDetails(scopeDetails);
		for(ScopeDetails scope : scpDetails) {
			OAuthRefreshTokenScopes.Builder authScope = OAuthRefreshTokenScopes.newBuilder().setScopeId(scope.getScopeID()).setAllowedOperations( scope.getOperationsAsInt());
			accBuilder.addOAuthRefreshTokenScopes(authScope);
		}
		OAuthRefreshTokenURI refreshURI = OAuthResource.getOAuthRefreshTokenURI(params.getOAuthClientObject().getParent().getOauthAppGroupId(), params.getClientId());
		if(mobileKey != null)
		{
			accBuilder.addOAuthRefreshTokenKey(OAuthRefreshTokenKey.newBuilder().setKeyName("M_PRIVATE_KEY").setKeyValue(mobileKey));
		}
		if(deviceInfo != null)
		{
			accBuilder.setDeviceName(deviceInfo);
		}
		OAuthRefreshTokenURI resp = refreshURI.POST(accBuilder.build());
		
		String zaid = CSUtil.getZAIDFromZuid(zuid);
		// A failed audit is only logged, so a refresh token that was already stored is still
		// returned to the caller.
		try
		{
			auditOAuth("AaaServer", params.getOAuthClientObject().getClientZid(), params.getOAuthClientObject().getClientType(), zuid, zaid, params.getRemoteAddr(), resp.getResourceInstance(),null, params.getUserAgent(240), OAuthAuditOpeation.GENERATE_REFRESH_TOKEN, System.currentTimeMillis(), null);
			
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "Exception while pushing OAuthaudit", e);
		}
		// The token value is read from the URI the POST was sent on, not from the returned resp.
		return (String) refreshURI.getAttribute("Token");
	}
	
	private static String generateAccessToken(List<ScopeDetails> scopes, OAuthParams oauthParams, String userZid, String[] approvedorgs) throws ResourceException, OAuthException, IAMException
	{
		OAuthAccessToken.Builder accBuilder = OAuthAccessToken.newBuilder().setUserZid(userZid).setZidType(ZIDType.USER.getZidTypeAsInt());
		List<String> servicesWithNoOrgs = new ArrayList<>();
		
		if(approvedorgs != null) {
			// Only called when approved orgs are passed; otherwise servicesWithNoOrgs stays empty
			// and no scope is filtered out.
			RequestOAuthOrgInfo orgInf = getOrgInfo(oauthParams,approvedorgs,userZid);
			servicesWithNoOrgs=orgInf.getExcludedService();
			 List<OAuthTokenOrgInfo> tokOrg = orgInf.getOrgInfo();
			for(OAuthTokenOrgInfo oat : tokOrg) {
				OAuthAccessTokenOrgInfo.Builder grntTokenorgInfo = OAuthAccessTokenOrgInfo.newBuilder().setServiceName(oat.getServiceName()).setZid(oat.getZid()).setZidtype(oat.getZidType());
				accBuilder.addOAuthAccessTokenOrgInfo(grntTokenorgInfo);
			}
		}
		
		
		for(ScopeDetails scope : scopes)
		{
			// Every requested scope must be open to the user; one restricted scope fails the whole
			// request and no access token is created.
			if(OAuthScope.isRequestedScopeAccessableToUser(userZid, scope.getScopeID(), scope.getOperationsAsInt(), scope.getScopeExposedType(), OAuthRequestType.EXTERNAL))
			{
				OAuthAccessTokenScopes.Builder tokenScope = OAuthAccessTokenScopes.newBuilder().setScopeId(scope.getScopeID());
				// The scope builder is created before this check but discarded, so scopes of
				// services without an approved org are silently left off the token rather than
				// rejected.
				if(servicesWithNoOrgs.contains(scope.getServiceName())) {
					continue;
				}
				// When the NONE bit is set, the scope is still added but with no allowed
				// operations set; otherwise ALL widens to every operation and WRITE widens to
				// every write operation, checked in that order so ALL wins over WRITE.
				if(!scope.getOperationsAsBitSet().get(OAuthScopeOperation.NONE.getValue())) {
					if(scope.getOperationsAsBitSet().get(OAuthScopeOperation.ALL.getValue())) {
						tokenScope.setAllowedOperations(OAuthScope.getAllOperationsAsInt());
					}else if(scope.getOperationsAsBitSet().get(OAuthScopeOperation.WRITE.getValue())) {
						tokenScope.setAllowedOperations(OAuthScope.getAllWriteOperationsAsInt());
					}else {
						tokenScope.setAllowedOperations(scope.getOperationsAsInt());
					}
					
				}
				accBuilder.addOAuthAccessTokenScopes(tokenScope);
			}else
			{
				throw new OAuthException(OAuthErrorCode.restricted_scope);
			}
		}
		OAuthAccessTokenURI accessTokenURI = OAuthResource.getOAuthAccessTokenURI(oauthParams.getOAuthClientObject().getParent().getOauthAppGroupId(), oauthParams.getOAuthClientObject().getClientId());
		OAuthAccessTokenURI resp= accessTokenURI.POST(accBuilder.build());
		String zaid = CSUtil.getZAIDFromZuid(userZid);
		auditOAuth("AaaServer", oauthParams.getOAuthClientObject().getClientZid(), oauthParams.getOAuthClientObject().getClientType(), userZid, zaid, oauthParams.getRemoteAddr(), resp.getResourceInstance(),null, oauthParams.getUserAgent(240), OAuthAuditOpeation.GENERATE_CLIENT_OAUTH, System.currentTimeMillis(), null,oauthParams.isClientPortal());
		return (String) accessTokenURI.getAttribute("Token");
	}

	public static boolean isSelfClientSupport(OAuthResourceProto.OAuthAppGroup.OAuthClient cli) {
		if(cli !=null) {
			if(OAuthClientType.getClienType(cli.getClientType()).isSelfClientSupported()) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean addRemoteLoginKey(String cleintID, String key) throws ResourceException {
		return OAuthResource.getOAuthClientPropertiesURI(getOAuthGroupForClientID(cleintID), cleintID, OAuthClientPropertiesConstants.REMOTE_AUTHENTICATION_KEY)
				.POST(OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientProperties.newBuilder().setPropName(OAuthClientPropertiesConstants.REMOTE_AUTHENTICATION_KEY.getOAuthClientProperty()).setPropValue(key).build()).getResourceInstance() != null;
	}
	
	public static boolean deleteMobileRefreshToken(User user, String clientID, String refreshToken) throws ResourceException, IAMException {
		OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken tok = oAuthInternalAPI.getRefreshToken(OAuth2Util.getOAuthGroupForClientID(clientID), clientID, refreshToken, true);
		OAuthResource.OAuthRefreshTokenURI resultUri = OAuthResource.getOAuthRefreshTokenURI(OAuth2Util.getOAuthGroupForClientID(clientID), clientID, refreshToken).getQueryString()
				.setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHREFRESHTOKEN.USER_ZID, user.getZUID())).build();
		// Marks the request as already audited, since this method sends its own DELETE_REFRESH
		// audit below.
		resultUri.addHeader(RESTConstants.HTTPHeader.AUDITING_DONE, "true");
		boolean result = false;
		// Nothing is deleted unless a token with this value, client and the caller's ZUID exists,
		// which stops one user from revoking another user's token.
		if(resultUri.GET() != null) {
			OAuthClient oauthclient = oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(clientID), clientID, false);
			if(oauthclient.getClientType() == OAuthConstants.OAuthClientType.SSO_MOBILEAPP.getType()) {
				URI deviceURI = Accounts.getUserDeviceURI(user.getZaid(), user.getZUID());
				deviceURI.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERDEVICE.REFRESH_TOKEN, refreshToken));
				UserDevice userdevice = (UserDevice) deviceURI.GET();
				// A primary device's refresh token is never deleted here; when the device record
				// is missing or not primary, the device record goes first and then the token, so
				// result stays false for a primary device and nothing is removed or audited.
				if(userdevice == null || !userdevice.getIsPrimary()) { // can't delete refresh token for primary device
					deviceURI.DELETE();
					result = true;
				}
			}
			else {
				result = true;
			}
			if(result) {
				resultUri.DELETE();
				// Outside a request the audit records "local" as the IP and "UNKNOWN" as the user
				// agent.
				String ipAddress = IAMUtil.getCurrentRequest() != null ? IAMUtil.getRemoteUserIPAddress(IAMUtil.getCurrentRequest()) : "local";
				String uAgent = IAMUtil.getCurrentRequest() != null ? IAMUtil.getCurrentRequest().getHeader("User-Agent") : "UNKNOWN";
				String zaid = CSUtil.getZAIDFromZuid(tok.getUserZid());
				auditOAuth("AaaServer", oauthclient.getClientZid(), oauthclient.getClientType(), tok.getUserZid(), zaid, ipAddress, refreshToken, OAuthTokenRevokeReason.user_revoked.getReason(), uAgent, OAuthAuditOpeation.DELETE_REFRESH, System.currentTimeMillis(), null);
				
			}
		}
		
		return result;
	}
	
	public static OAuthResponse generateAccessForClientSideOAuth (OAuthParams oauthParams,String zid,String zaid, long validityInLong) throws ResourceException, IAMException {
		return generateAccessForClientSideOAuth(oauthParams, zid, zaid, validityInLong, null);
	}
	
	public static OAuthResponse generateAccessForClientSideOAuth(OAuthParams oauthParams, String zuid, String zaid, long validityInLong, String[] approvedorgs) throws ResourceException, IAMException 
	{ 
		OAuthResponse response = new OAuthResponse();
		response.setState(oauthParams.getState());
		response.setRedirectURL(oauthParams.getRedirectUri());
		// Validation errors, bad scopes, the admin policy and token errors are all returned inside
		// the response rather than thrown.
		if(!oauthParams.isValidated()){
			try {
				oauthParams.validateParams();
			} catch (OAuthException e) {
				response.setErrorMessage(e.getErrorCode());
				return response;
			}
		}
		List<ScopeDetails> scopedtails = null;
		try {
			List<OAuthScopeDetails> oAuthscopedtails = oauthParams.getScopesDetail();
			scopedtails = OAuthScope.getasScopeDetails(oAuthscopedtails);
		} catch (OAuthException e) {
			response.setErrorMessage(OAuthErrorCode.invalid_scope);
			return response;
		}
		Policy pol = Accounts.getPolicyURI(zaid, "API_ACCESS_ALLOWED").GET();
		// The API_ACCESS_ALLOWED policy blocks access when its value is "true", ignoring case; a
		// missing policy allows access.
		if(pol != null && "true".equalsIgnoreCase(pol.getPolicyValue())) {
			response.setErrorMessage(OAuthErrorCode.access_denied_admin);
			return response;
		}
		// Falls back to the username from the request when no ZUID is given.
		zuid = zuid != null ? zuid : oauthParams.getUsername();
		if(scopedtails !=null) {
			try {
				String token = generateAccessToken(scopedtails, oauthParams, zuid,approvedorgs);	
				response.setCode(token);	  
				// The validity is narrowed to int, so values above Integer.MAX_VALUE wrap around.
				response.setExpires(Long.valueOf(validityInLong).intValue());
			}catch (OAuthException e) {
				response.setErrorMessage(e.getErrorCode());
				return response;
			}
		}else {
			 response.setErrorMessage(OAuthErrorCode.invalid_scope);
		}
		
		return response;
	}

	// Parses the user ZUID and delegates to the numeric overload.
	public static RequestOAuthOrgInfo getOrgInfo(OAuthParams oauthParams, String[] approvedOrgsFromParams, String userZuid) throws OAuthException
	{
		// Long.parseLong throws NumberFormatException for a null or non-numeric ZUID.
		return getOrgInfo(oauthParams, approvedOrgsFromParams, Long.parseLong(userZuid));
	}

}

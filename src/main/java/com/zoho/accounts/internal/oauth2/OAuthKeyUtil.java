/*
 * Creates OAuth API tokens for internal-API-token clients, resolves a client together with its
 * token from a token hash, and deletes, activates or looks up those tokens. Every generation path
 * ends in the OAuthClient overload of generateApiKey. The OAuthParams overload turns scope and
 * policy failures into error responses, and the clientID overload resolves the client and its
 * default scopes first. A token created with a status other than 1 and a handshake id stays
 * pending until activateapiToken accepts or rejects it. The handshake-to-token mapping that
 * generation writes to the cache is read back by getInternalApiTokenMappedToHandshakeId.
 */
package com.zoho.accounts.internal.oauth2;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OAuthToken.ZIDType;
import com.adventnet.iam.OAuthTokenManager;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.RequestConstants;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.zoho.BeanProxy;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResource.OAuthApiTokenURI;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthApiToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthApiToken.OAuthApiTokenScopes;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthApiToken.OAuthInternalApiToken;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.OAuthParams;
import com.zoho.accounts.internal.OAuthResponse;
import com.zoho.accounts.internal.ScopeDetails;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthAuditOpeation;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthTokenRevokeReason;
import com.zoho.accounts.internal.util.AccountsInternalConst.ScopeType;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Generates, validates, activates and deletes OAuth API tokens
 * 
 */
public class OAuthKeyUtil {

	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(OAuthKeyUtil.class.getName());
	/**
	 * This value is only exposed through getApiTokenLimit; nothing in this class compares a token
	 * count against it.
	 */
	private static final int APITOKENLIMIT=20;
	
	/**
	 * Used as the token name of the internal token entry that stores a token's client-prefixed
	 * handshake id.
	 */
	public static final String HANDSHAKE_ID= "handshake.id";
	
	/**
	 * Get the number of API tokens allowed
	 * @return
	 */
	public static int getApiTokenLimit(){
		return APITOKENLIMIT;
	}

	/**
	 * Reports bad scopes and the policy refusal through the returned response instead of throwing.
	 * State and redirect URI are copied first, so error responses carry them too.
	 */
	public static OAuthResponse generateApiKey(OAuthParams oauthParams, String zuid, String zaid) throws ResourceException, OAuthException, IAMException {

		OAuthResponse response = new OAuthResponse();
		response.setState(oauthParams.getState());
		response.setRedirectURL(oauthParams.getRedirectUri());
		List<ScopeDetails> scopedtails;
		try {
			// A scope string that fails to parse becomes an invalid_scope response rather than an
			// exception.
			scopedtails = OAuthScope.getasScopeDetails(oauthParams.getScopesDetail());
		} catch (OAuthException e) {
			//Bad Scope
			response.setErrorMessage(OAuthException.OAuthErrorCode.invalid_scope);
			return response;
		}

		AccountsProto.Account.Policy pol = Accounts.getPolicyURI(zaid,"API_ACCESS_ALLOWED").GET();

		// If the account's API_ACCESS_ALLOWED policy exists with value "true" in any case, the
		// request is refused with access_denied_admin. A missing policy lets generation continue.
		if (pol!=null && "true".equalsIgnoreCase(pol.getPolicyValue())) {
			response.setErrorMessage(OAuthException.OAuthErrorCode.access_denied_admin);
			return response;
		}

		// When no zuid is passed, the username parameter is used as the token owner.
		zuid = (zuid!=null) ? zuid:oauthParams.getUsername();
		if(scopedtails!=null){
			// This path always creates an active (status 1) USER token with no handshake id.
			String apikey = generateApiKey(oauthParams.getOAuthClientObject(),zuid,ZIDType.USER, scopedtails,oauthParams.getRemoteAddr(),oauthParams.getUserAgent(240),oauthParams.getParameter("description"),null,1);
			response.setCode(apikey);
			response.setTokenType(OAuthConstants.OAuthTokenType.api_key);
		}else{
			response.setErrorMessage(OAuthException.OAuthErrorCode.invalid_scope);
		}
		return response;
	}


	/**
	 * Convenience overload that creates an active token (status 1) without a handshake id.
	 */
	public static String generateApiKey(String clientID, String userZuid, ZIDType zidType, String[] scopes, String zaid, String remoteIP, String userAgent, String description) throws ResourceException, OAuthException, IAMException {

		return generateApiKey(clientID, userZuid, zidType, scopes, zaid, remoteIP, userAgent, description, null, 1);
	}
	
	/**
	 * Resolves the client from its id and checks client-portal rules. The scopes actually granted
	 * come from the client's defaults, or from the passed scopes only when those defaults are
	 * empty.
	 */
	public static String generateApiKey(String clientID, String userZuid, ZIDType zidType, String[] scopes, String zaid, String remoteIP, String userAgent, String description,String handshakeid,int status) throws ResourceException, OAuthException, IAMException {

		if(!Util.isValid(clientID)){
			//invalid client 
			throw new OAuthException(OAuthException.OAuthErrorCode.invalid_client);
		}
		String groupID = OAuth2Util.getOAuthGroupForClientID(clientID);
		OAuthClient client = Util.oAuthInternalAPI.getOAuthClient(groupID,clientID,false); 
		if (client == null) {
			throw new OAuthException(OAuthException.OAuthErrorCode.invalid_client);
		}
		
		// For client-portal accounts, generation is allowed only on a client or shared client
		// server. The client's group must also equal the zaid or the CLIENT account type name,
		// compared case-insensitively.
		if(ClientPortalUtil.isClientAccount(zaid)){
			if(!(ClientPortalUtil.isClientServer() || ClientPortalUtil.isSharedClientServer())){
				throw new OAuthException(OAuthException.OAuthErrorCode.invalid_request);
			}
			else if(!groupID.equalsIgnoreCase(zaid) && !groupID.equalsIgnoreCase(AccountsConstants.AccountType.CLIENT.name())){
				throw new OAuthException(OAuthException.OAuthErrorCode.invalid_client);
			}
		}

		OAuthParams params=null;
		// When a request is in progress, OAuthParams is built from it. Otherwise an empty instance
		// is used, and initDefaultScopes works from the client object alone.
		if(IAMUtil.getCurrentRequest()!=null){
			params = new OAuthParams(IAMUtil.getCurrentRequest());
		}else{
			params = new OAuthParams();
		}
		params.setOAuthClientObject(client);
		params.initDefaultScopes();

		String[] defaultscopes = params.getScopes(); 
		// The caller's scopes are used only when the default scope array is non-null and empty. A
		// non-empty default list takes precedence, and the passed scopes are then ignored.
		if (defaultscopes != null && defaultscopes.length == 0) {
			defaultscopes = scopes;
		}
		List<ScopeDetails> scopeDetails = OAuthScope.getasScopeDetails(OAuthScope.getScopesDetail(defaultscopes, true));
		// A null or empty scope list is rejected before any token is built.
		if(scopeDetails==null || scopeDetails.isEmpty()){
			throw new OAuthException(OAuthException.OAuthErrorCode.invalid_scope);
		}
		return generateApiKey(client, userZuid, zidType, scopeDetails, remoteIP, userAgent, description,handshakeid,status);
	}

	/**
	 * Core generator: builds the token proto and records the user's approval when needed. It then
	 * stores the token, caches any handshake mapping, audits the generation and returns the token
	 * value.
	 */
	public static String generateApiKey(OAuthClient client, String userZuid, ZIDType zidType, List<ScopeDetails> scopes, String remoteIP, String userAgent, String description,String handshakeId,int status) throws ResourceException, OAuthException {

		// Only clients of type INTERNAL_API_TOKEN may own API tokens.
		if(client.getClientType()!=OAuthConstants.OAuthClientType.INTERNAL_API_TOKEN.getType()){
			//invalid client
			throw new OAuthException(OAuthException.OAuthErrorCode.invalid_client);
		}
		// The status goes into isActive. Elsewhere in this class only the value 1 counts as
		// active, so other values leave the token pending activation.
		OAuthApiToken.Builder apiBuild = OAuthApiToken.newBuilder()
				.setZid(userZuid)
				.setZidType(zidType.getZidTypeAsInt())
				.setIsActive(status);
		if(Util.isValid(description)){
			apiBuild.setDescription(description);
		}

		for(ScopeDetails scope:scopes){
			// Every scope must be an APIKEY scope. One wrong scope fails the whole call before
			// anything is stored.
			if (scope.getScopeObject().getInternal()!= ScopeType.APIKEY.getScopeAsInt()) {
				throw new OAuthException(OAuthException.OAuthErrorCode.invalid_scope);
			}
			OAuthApiTokenScopes.Builder tokenScope = OAuthApiTokenScopes.newBuilder().setScopeId(scope.getScopeID());
			// If the NONE bit is set, no allowed operations are stored. Otherwise ALL is checked
			// before WRITE, so a scope with both bits gets the full operation set. A scope with
			// WRITE but not ALL gets every write operation, whatever other bits it has. Only
			// scopes with neither bit keep their own operation bits.
			if(!scope.getOperationsAsBitSet().get(OAuthTokenManager.OAuthScopeOperation.NONE.getValue())){
				if(scope.getOperationsAsBitSet().get(OAuthTokenManager.OAuthScopeOperation.ALL.getValue())){
					tokenScope.setAllowedOperations(OAuthScope.getAllOperationsAsInt());
				}
				else if(scope.getOperationsAsBitSet().get(OAuthTokenManager.OAuthScopeOperation.WRITE.getValue())){
					tokenScope.setAllowedOperations(OAuthScope.getAllWriteOperationsAsInt());
				}
				else{
					tokenScope.setAllowedOperations(scope.getOperationsAsInt());				
				}
			}	
			
			apiBuild.addOAuthApiTokenScopes(tokenScope);
		}
		
		// The handshake id is prefixed with the client zid. For example, client zid "123" and
		// handshake "abc" give "123_abc". This prefixed form is both stored and used as the cache
		// key below.
		if(handshakeId!=null){
			handshakeId = client.getClientZid() + "_" + handshakeId;
			OAuthInternalApiToken internalapitoken= OAuthInternalApiToken.newBuilder().setTokenName(OAuthKeyUtil.HANDSHAKE_ID).setTokenValue(handshakeId).build();
			apiBuild.addOAuthInternalApiToken(internalapitoken);
		}
		

		String spaceID = OAuth2Util.getOAuthGroupForClientID(client.getClientId());
		OAuthApiTokenURI accessURI = OAuthResource.getOAuthApiTokenURI(spaceID, client.getClientId());
			// Only active user tokens record the approved scopes now. If the user lookup fails,
			// nothing is stored and invalid_user is thrown. Pending tokens get their approval in
			// activateapiToken when the client type requires a user grant.
			if(ZIDType.USER==zidType && status == 1){
			
		        try {
		            User user = Util.USERAPI.getUser(IAMUtil.getLong(userZuid));
		            
		            OAuth2Util.addApprovedScopeToUser(user, client.getClientZid(), scopes, remoteIP, userAgent);
		        }
		        catch (IAMException e) {
		           LOGGER.log(Level.WARNING, "error adding client", e);
		           throw new OAuthException(OAuthException.OAuthErrorCode.invalid_user);
		        }
		    }
			
			// The resource instance of the created token serves as the cache value and as the
			// token id in the audit entry.
			OAuthApiTokenURI resp = accessURI.POST(apiBuild.build());
			
			// The mapping is written only when caching is enabled. A lookup in
			// getInternalApiTokenMappedToHandshakeId hits the cache only if it is given the same
			// prefixed handshake id.
			if(handshakeId!=null && BeanProxy.isCacheEnabled()){
				MemCacheKey key = MemCacheInternalUtil.getHandShakeToTokenMapping(handshakeId);
				MemCacheInternalUtil.putString(MemCacheConstants.OPTIONAL_POOL,key, resp.getResourceInstance());
			}

		// Audit entry
		String zaid = CSUtil.getZAIDFromZuid(userZuid);
		OAuth2Util.auditOAuth("AaaServer", client.getClientZid(), client.getClientType(), userZuid, zaid, remoteIP, resp.getResourceInstance(), null, userAgent, OAuthAuditOpeation.GENERATE_API_TOKEN, System.currentTimeMillis(), null);
		// The token value is read from the Token attribute of the URI object the POST was issued
		// on, not from the POST response.
		return (String) accessURI.getAttribute("Token");
	}

	/**
	 * Get oauth client detail using api token hash
	 * @param oauthTokenHash
	 * @param serviceName
	 * @return
	 * @throws OAuthException
	 */
	public static OAuthClient getOAuthApiClientDetails(String oauthTokenHash,String serviceName) throws OAuthException{
		// With a null client zid, the client is found by querying on the active token hash.
		return getOAuthApiClientDetails(null,oauthTokenHash,serviceName);
	}

	/**
	 * Returns the client with the matching active token appended. The token's scopes are
	 * restricted to those that belong to serviceName.
	 */
	public static OAuthClient getOAuthApiClientDetails(String clientZid, String oauthTokenHash,String serviceName) throws OAuthException{

		//Check arguments
		if(!Util.isValid(oauthTokenHash)){
			//invalid token
			throw new OAuthException(OAuthException.OAuthErrorCode.invalid_code);
		}
		// If the service has no API scope list, the call fails with invalid_scope before any
		// lookup.
		List<String> scpLIst = OAuthScope.getAllAPIScope(serviceName);
		if (scpLIst == null) {
			throw new OAuthException(OAuthException.OAuthErrorCode.invalid_scope);
		}

		//Criteria to get only required scope details
		Criteria scpCrt = new Criteria(OAuthResource.RESOURCE.OAUTHAPITOKENSCOPES.SCOPE_ID,Criteria.Comparator.IN,scpLIst);

		//Criteria to get only active api and client URI
		Criteria crt = new Criteria(OAuthResource.RESOURCE.OAUTHAPITOKEN.API_KEY, oauthTokenHash).and(OAuthResource.RESOURCE.OAUTHAPITOKEN.IS_ACTIVE, 1);

		// The hash prefix decides the app group to search; see getOAuthGroupForApiTokenHash.
		String spaceID = getOAuthGroupForApiTokenHash(oauthTokenHash);
		OAuthClient client=null; 
		
		try{
			// Without a client zid, the client is located by the active token's hash. With one,
			// the client is loaded directly, and whether it owns the token is settled by the token
			// fetch below.
			if(clientZid==null){
				client = OAuthResource.getOAuthClientURI(spaceID).getQueryString().setCriteria(crt).build().GET();
			}else{
				client = Util.oAuthInternalAPI.getOAuthClient(spaceID,clientZid,true);
			}
			if(client!=null){
				// Only scopes of the requested service are fetched with the token. A scope count
				// of zero therefore means the token has no scope for this service.
				OAuthApiToken accToken=OAuthResource.getOAuthApiTokenURI(client.getParent().getOauthAppGroupId(),client.getClientId(),oauthTokenHash).addSubResource(OAuthResource.RESOURCE.OAUTHAPITOKENSCOPES.table(), scpCrt).GET();
				if(accToken!=null && accToken.getIsActive()==1){
					// A user token also needs an existing access grant linking the user to this
					// client. Without one, the call fails with unauthorized_client.
					if ((ZIDType.USER.getZidTypeAsInt()) == accToken.getZidType()) {
						String zaid = CSUtil.getZAIDFromZuid(accToken.getZid());
						if (Accounts.getOAuthAccessGrantURI(zaid, accToken.getZid(), client.getClientZid()).GET() == null) {
							throw new OAuthException(OAuthException.OAuthErrorCode.unauthorized_client);
						}
					}

					if (accToken.getOAuthApiTokenScopesCount() == 0) {
						throw new OAuthException(OAuthException.OAuthErrorCode.invalid_scope);
					}
					return client.toBuilder().addOAuthApiToken(accToken).build();
				}
				// A missing or inactive token yields invalid_code.
				throw new OAuthException(OAuthException.OAuthErrorCode.invalid_code);
			}
		}
		catch(ResourceException e){
			LOGGER.log(Level.WARNING, "exception while getting access token", e);
			throw new OAuthException(OAuthException.OAuthErrorCode.invalid_code);
		}
		// Control reaches this point only when the client lookup returned null. Every path that
		// finds a client returns or throws inside the try.
		if (client == null) {
			throw new OAuthException(OAuthException.OAuthErrorCode.invalid_code);
		} else if (client.getOAuthApiToken(0) == null) {
			throw new OAuthException(OAuthException.OAuthErrorCode.invalid_code);
		} else if (client.getOAuthApiToken(0).getOAuthApiTokenScopesCount() == 0) {
			throw new OAuthException(OAuthException.OAuthErrorCode.invalid_scope);
		}
		return client;
	}

	/**
	 * return client Proto if given api key is valid
	 * @param apiKey
	 * @return
	 * @throws OAuthException
	 */
	public static OAuthClient getOAuthApiClientDetails(String apiKey) throws OAuthException {

		// Unlike the hash-based overloads, this applies no service scope filter and does not check
		// the token's scope count.
		Criteria crt = new Criteria(OAuthResource.RESOURCE.OAUTHAPITOKEN.API_KEY, apiKey).and(OAuthResource.RESOURCE.OAUTHAPITOKEN.IS_ACTIVE, 1);
		OAuthClient client=null;
		try{
			String spaceID = OAuth2Util.getOAuthGroupForAccessTokenHash(apiKey);
			// The first query finds the active token anywhere in the space, only to learn which
			// client owns it.
			OAuthApiToken toktmp=OAuthResource.getOAuthApiTokenURI(spaceID,"_@DOUBLE_SLASH@").getQueryString().setCriteria(crt).build().GET();
			if(toktmp!=null){
				// The client is loaded with just the token that matches apiKey as a sub-resource.
				// That is why the first entry of its token list is read below.
				client = OAuthResource.getOAuthClientURI(spaceID,toktmp.getParent().getClientId()).getQueryString().setCriteria(crt).addSubResource(OAuthResource.RESOURCE.OAUTHAPITOKEN.table(),new Criteria(OAuthResource.RESOURCE.OAUTHAPITOKEN.API_KEY, apiKey)).build().GET();
			}
			if(client!=null){
				OAuthApiToken apiToken=client.getOAuthApiTokenList().get(0);
				if ((ZIDType.USER.getZidTypeAsInt()) ==  apiToken.getZidType()) {
					String zaid = CSUtil.getZAIDFromZuid(apiToken.getZid());
					if (Accounts.getOAuthAccessGrantURI(zaid,  apiToken.getZid(), client.getClientZid()).GET() == null) {
						throw new OAuthException(OAuthException.OAuthErrorCode.unauthorized_client);
					}
				}	
			}
		}
		catch(ResourceException e){
			LOGGER.log(Level.WARNING, "exception while getting access token", e);
			throw new OAuthException(OAuthException.OAuthErrorCode.invalid_code);
		}

		// A token that was not found, or an inactive one, leaves client null and yields
		// invalid_code.
		if (client==null) {
			throw new OAuthException(OAuthException.OAuthErrorCode.invalid_code);
		}
		return client;
	}


	/**
	 * A hash with exactly one dot gives its first part as the group, so "g1.abc" gives "g1". Zero
	 * or several dots fall back to the default OAuth space. Because split drops trailing empty
	 * strings, "g1." also falls back.
	 */
	private static String getOAuthGroupForApiTokenHash(String tokenhash) {
		String[] splited = tokenhash.split("\\.");
		if (splited.length == 2) {
			return splited[0];
		}
		return OAuth2Util.OAuthAppGroup.OAUTH_SPACE.getOAuthAppGroupID();
	}

	/**
	 * Records the current time, in milliseconds, for this token and service pair, replacing any
	 * earlier value.
	 */
	public static void updateTokenAuditedTime(String apiToken,String serviceName){
		MemCacheKey auditForService = MemCacheConstants.getApiTokenAuditKey(apiToken,serviceName);
		MemCacheInternalUtil.putString(MemCacheConstants.OAUTH, auditForService, String.valueOf(System.currentTimeMillis()));
	}

	/**
	 * A raw token is hashed first. The token record is read before the delete so its owner and
	 * client are still available for the audit. The audit, marked user_revoked, is written only
	 * when the delete reports success.
	 */
	public static boolean deleteOAuthApiKey(String token, boolean ishashed) throws ResourceException {
		boolean result = false;
		if(!ishashed) {
			token = OAuth2Util.getTokenHash(token, true);
		}

		if(Util.isValid(token)) {
			OAuthApiToken oat = OAuthResource.getOAuthApiTokenURI(OAuth2Util.getOAuthGroupForAccessTokenHash(token), "_@DOUBLE_SLASH@", token).GET();
			result = OAuthResource.getOAuthApiTokenURI(OAuth2Util.getOAuthGroupForAccessTokenHash(token), "_@DOUBLE_SLASH@", token).DELETE();
			if(result) {
				OAuthClient oauthclient =  Util.oAuthInternalAPI.getOAuthClient(oat.getParent().getOauthAppGroupId(),oat.getParent().getClientId(),false);
				// Outside a request, the audit records "local" as the IP and "UNKNOWN" as the user
				// agent.
				String ipAddress = IAMUtil.getCurrentRequest()!= null ? IAMUtil.getRemoteUserIPAddress(IAMUtil.getCurrentRequest()): "local";
				String uAgent=  IAMUtil.getCurrentRequest()!=null ? IAMUtil.getCurrentRequest().getHeader("User-Agent"):"UNKNOWN";
				String zaid = CSUtil.getZAIDFromZuid(oat.getZid());
				OAuth2Util.auditOAuth("AaaServer", oauthclient.getClientZid(), oauthclient.getClientType(), oat.getZid(), zaid, ipAddress, token, OAuthTokenRevokeReason.user_revoked.getReason(), uAgent, OAuthAuditOpeation.DELETE_API_TOKEN, System.currentTimeMillis(), null);
			}
		}
		return result;
	}
	
	/**
	 * Accepts or rejects a pending token, one whose isActive is not 1. Returns false on rejection
	 * or when the success callback fails, and true otherwise. A null hash, an unknown token or an
	 * already active token ends in invalid_code.
	 */
	public static boolean activateapiToken(HttpServletRequest request ,String apiTokenHash,String handshakeid,String mappedhid,String callBackUrl,boolean isActivated,boolean isSilent) throws Exception{
		
		if(apiTokenHash!=null){
			OAuthApiToken token = OAuthResource.getOAuthApiTokenURI(OAuth2Util.getOAuthGroupForAccessTokenHash(apiTokenHash),"_@DOUBLE_SLASH@",apiTokenHash).addSubResource(OAuthResource.RESOURCE.OAUTHAPITOKENSCOPES.table()).GET(); 	
			if(token!=null && token.getIsActive()!=1){
				
				OAuthClient client = Util.oAuthInternalAPI.getOAuthClient(token.getParent().getOauthAppGroupId(),token.getParent().getClientId(),false);
				
				//Deleting reference id
				OAuthResource.getOAuthInternalApiTokenURI(client.getParent().getOauthAppGroupId(), client.getClientId(), apiTokenHash,mappedhid).DELETE();
					
				// Rejection deletes the token through deleteOAuthApiKey, which also audits it. The
				// callback gets status 0, and any callback failure is only logged, because false
				// is returned either way.
				if(!isActivated){
				
					deleteOAuthApiKey(apiTokenHash, true);
					if(callBackUrl!=null){
						 try {
				             JSONObject jobj = new JSONObject();
				             // The callback body is the form field details holding JSON. It is
				             // sent with a signed system-auth header and the current ticket as
				             // authorization.
				             jobj.put("action",1);
				             jobj.put("status",0);
				             jobj.put("handshakeid",handshakeid);
				             Map<String, String> headers = new HashMap<String, String>();
				      	   	 headers.put(RequestConstants.HEADER_NAME.SYSTEM_AUTHORIZATION.getValue(), "SystemAuth " + SecurityUtil.sign());
				      	 	 headers.put("Authorization", "Zoho-Ticket " + IAMUtil.getCurrentTicket());
				      		CSUtil.connectAndPost(callBackUrl, "details=" + jobj.toString(), request.getRemoteAddr(), headers);
				         }
				         catch (Exception e) {
				             LOGGER.log(Level.SEVERE, "Exception while sending the token status", e);
				         }
					}
				 	return false;		
				}
				
				// The PUT carries only isActive=1; other token fields are not set in it.
				OAuthResource.getOAuthApiTokenURI(token.getParent().getOauthAppGroupId(), token.getParent().getClientId(),apiTokenHash).PUT(OAuthApiToken.newBuilder().setIsActive(1).build());
 
				// The user is the session user, or else the token owner. A non-numeric owner zid
				// would make parseLong throw NumberFormatException.
				User user =IAMUtil.getCurrentUser()!=null ? IAMUtil.getCurrentUser():Util.USERAPI.getUser(Long.parseLong(token.getZid()));
		        String userAgent = request.getHeader("User-Agent");
		    	
		    	// The approved scopes are rebuilt from the token's stored scopes and their allowed
		    	// operations.
		    	if(OAuthConstants.OAuthClientType.isUserGrantAccessRequired(client.getClientType()) && user!=null){
	    			List<ScopeDetails> scopeDetails = new ArrayList<ScopeDetails>();
	   				for (OAuthApiTokenScopes sc : token.getOAuthApiTokenScopesList()) {
	   					OAuthScope scope = OAuthScope.getOAuthScope(sc.getScopeId());
	   					ScopeDetails scDetails = new ScopeDetails(scope, sc.getAllowedOperations());
	   					scopeDetails.add(scDetails);
	    			}
	   				OAuth2Util.addApprovedScopeToUser(user, client.getClientZid(), scopeDetails, request.getRemoteAddr(), userAgent);
		    	}
		    	
		    	// The audit records -1 as the user when none could be resolved.
		    	long zuid = user!=null ? user.getZUID():-1;
		    	OAuthAuditOpeation auditOperation=OAuthAuditOpeation.SILENT_ACTIVATING_TOKEN;
		    	if(!isSilent){
		    		auditOperation=OAuthAuditOpeation.PROMPT_ACTIVATE_INTERNAL_TOKEN;
		    	}
	     		OAuth2Util.auditOAuth("AaaServer", client.getClientZid(), client.getClientType(), zuid+"", token.getZid(), request.getRemoteAddr(), token.getApiKey(), null, userAgent, auditOperation , System.currentTimeMillis(), null);
			
	     		// On acceptance the callback gets status 1. A callback failure here returns false
	     		// even though the token has already been activated and audited.
	     		if(callBackUrl!=null){
	         		try {
	    	             JSONObject jobj = new JSONObject();
	    	             jobj.put("action",1);
	    	             jobj.put("status",1);
	    	             jobj.put("handshakeid",handshakeid);
	    	             Map<String, String> headers = new HashMap<String, String>();
	    	            
	    	      	   headers.put(RequestConstants.HEADER_NAME.SYSTEM_AUTHORIZATION.getValue(), "SystemAuth " + SecurityUtil.sign());
	    	      	   headers.put("Authorization", "Zoho-Ticket " + IAMUtil.getCurrentTicket());
	    	      	
	    	             CSUtil.connectAndPost(callBackUrl, "details=" + jobj.toString(), request.getRemoteAddr(), headers);
	    	         }
	    	         catch (Exception e) {
	    	             LOGGER.log(Level.SEVERE, "Exception while sending the token status", e);
	    	             return false;
	    	          }
	     		}
	     		return true;
			}
		}
		
		// Reached when the hash is null, the token is not found, or the token is already active.
		LOGGER.log(Level.INFO,"invalid api token ",apiTokenHash);
		throw new OAuthException(OAuthException.OAuthErrorCode.invalid_code);	
		
	}
	
	/**
	 * Get the api token mapped to a particular handshake id
	 * @param handShakeId
	 * @param client
	 * @return
	 * @throws OAuthException
	 * @throws ResourceException
	 */
	public static String getInternalApiTokenMappedToHandshakeId(String handShakeId,OAuthClient client) throws OAuthException, ResourceException{
		// The cache is checked first. On a miss, the internal token entry named by the handshake
		// id under this client is read, and its parent token's API key is returned. If that entry
		// is absent, the call fails with invalid_code.
		MemCacheKey key = MemCacheInternalUtil.getHandShakeToTokenMapping(handShakeId);
		String apiToken = MemCacheUtil.get(MemCacheConstants.OPTIONAL_POOL, key);
		if(apiToken==null){
			OAuthInternalApiToken oiat = OAuthResource.getOAuthInternalApiTokenURI(client.getParent().getOauthAppGroupId(), client.getClientId(), "_@DOUBLE_SLASH@",handShakeId).GET(); 
	 		if(oiat!=null){
	 			return oiat.getParent().getApiKey();
	 		}
	 		else{
				throw new OAuthException(OAuthException.OAuthErrorCode.invalid_code);
	 		}
		}
		else{
			return apiToken;
		}
	}
	
}

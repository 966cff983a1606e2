package com.zoho.accounts.internal.oauth2;

import com.adventnet.iam.IAMException;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResource.OAuthAccessTokenURI;
import com.zoho.accounts.OAuthResource.OAuthRefreshTokenURI;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken.OAuthAccessTokenOrgInfo;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken.OAuthAccessTokenScopes;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDeviceToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDeviceToken.OAuthDeviceTokenOrgInfo;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDeviceToken.OAuthDeviceTokenScopes;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken.OAuthGrantTokenOrgInfo;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken.OAuthGrantTokenScopes;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenOrgInfo;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenScopes;
import com.zoho.accounts.OAuthResourceProto.OAuthMobileUserDevice;
import com.zoho.accounts.actions.oauth2.OAuthMobileSSOUtil;
import com.zoho.accounts.actions.oauth2.OAuthMobileSSOUtil.MobileDeviceDetails;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.OAuthException.OAuthErrorCode;
import com.zoho.accounts.internal.OAuthParams;
import com.zoho.accounts.internal.ScopeDetails;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthAuditOpeation;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.ResourceException;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class OAuth2Util {

	static final Logger LOGGER = Logger.getLogger(OAuth2Util.class.getName());
	
	private static String generateAccessToken(OAuthDeviceToken grnttoken, String refreshToken, OAuthParams oauthParams) throws  ResourceException {
		
		OAuthAccessToken.Builder accBuilder = OAuthAccessToken.newBuilder().setUserZid(grnttoken.getUserZid()).setZidType(grnttoken.getZidType());
		
		String grntToken = refreshToken;
		
		// The access token keeps the hash of the refresh token, not its raw value. It is set only
		// when the hash is valid, so otherwise the access token carries no refresh link.
		String tokenHash = getTokenHash(grntToken, false);
		
		if(Util.isValid(tokenHash))
		{
			accBuilder.setRefreshToken(tokenHash);
		}
		
		if(grnttoken.getOAuthDeviceTokenScopesList() == null || grnttoken.getOAuthDeviceTokenScopesList().isEmpty()) //No Scope
		{
			//DO nothing
		}
		else
		{
			//This should have the collection of all the scopes - without any duplicates. Each operation should be present here.
			
			List<OAuthDeviceTokenScopes> scopeList = grnttoken.getOAuthDeviceTokenScopesList();
			
			//Scopes reached through several scope groups get the operations of all of them OR-ed together.
			
			Map<String, BitSet> allScopes = new HashMap<>();
			
			for(OAuthDeviceTokenScopes scope : scopeList)
			{
				// Each device-token scope row names a scope group, which expands to several scope
				// ids. The map keyed by scope id collapses the duplicates that result.
				OAuthScope scopegrp = OAuthScope.getOAuthScope(scope.getScopeId());
				
				for(String sc : scopegrp.getScopeIds())
				{
					// A scope id reached through more than one group keeps the union of their
					// operations. For example, stored 0101 OR new 0011 gives 0111. The OR goes
					// into the freshly converted BitSet, which then replaces the map entry.
					if(allScopes.containsKey(sc)) //Scope already there. So do OR of all the operations!
					{
						BitSet op = AccountsUtil.toBitSet(scope.getAllowedOperations());
						
						BitSet bs = allScopes.get(sc);
						
						op.or(bs);
						
						allScopes.put(sc , op);//Old has been over written!
					}
					else
					{
						allScopes.put(sc,AccountsUtil.toBitSet(scope.getAllowedOperations()));
					}
				}
			}
			
			Set<Map.Entry<String, BitSet>> s = allScopes.entrySet();
			
			Iterator<Map.Entry<String, BitSet>> it = s.iterator();
			
			while(it.hasNext())
			{
				Map.Entry<String, BitSet> entry = it.next();
				
				OAuthAccessTokenScopes.Builder authScope = OAuthAccessTokenScopes.newBuilder().setScopeId(entry.getKey()).setAllowedOperations(AccountsUtil.toInt(entry.getValue()));
				
				accBuilder.addOAuthAccessTokenScopes(authScope);
				
			}
			
		}
		
		List<OAuthDeviceTokenOrgInfo> orgInfoList = grnttoken.getOAuthDeviceTokenOrgInfoList();
		
		if(orgInfoList == null || orgInfoList.isEmpty()) //No Org
		{
			//DO nothing
		}
		else
		{
			for(OAuthDeviceTokenOrgInfo orgInfo : orgInfoList)
			{
				OAuthAccessTokenOrgInfo.Builder authScope = OAuthAccessTokenOrgInfo.newBuilder().setZid(orgInfo.getZid()).setZidtype(orgInfo.getZidtype()).setServiceName(orgInfo.getServiceName());
				
				accBuilder.addOAuthAccessTokenOrgInfo(authScope);
			}
			
		}
		
		//The used device token is deleted
		OAuthResource.getOAuthDeviceTokenURI(grnttoken.getParent().getOauthAppGroupId(), grnttoken.getParent().getClientId(), grnttoken.getDeviceToken()).DELETE();
		
		OAuthAccessTokenURI accessTokenURI = OAuthResource.getOAuthAccessTokenURI(grnttoken.getParent().getOauthAppGroupId(), grnttoken.getParent().getClientId());
		
		OAuthAccessTokenURI resp =  accessTokenURI.POST(accBuilder.build());
			
        String zaid = CSUtil.getZAIDFromZuid(grnttoken.getUserZid());
        // Audit failures are only logged, so the access token is still returned when auditing
        // throws.
        try {
			auditOAuth("AaaServer", oauthParams.getOAuthClientObject().getClientZid(), oauthParams.getOAuthClientObject().getClientType(), grnttoken.getUserZid(), zaid, oauthParams.getRemoteAddr(), resp.getResourceInstance(), tokenHash, oauthParams.getUserAgent(240), AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.GENERATE_ACCESSTOK_GRANT, System.currentTimeMillis(), null);
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING,"Exception while pushing OAuthaudit",e);
		}
		
		// The token comes from the URI that was posted to, not from the POST response. It is read
		// only after the POST has run.
		return (String) accessTokenURI.getAttribute("Token");
	
	}
	
	private static String generateAccessToken(OAuthGrantToken grnttoken, String refreshTokenHash, OAuthParams oauthParams) throws  ResourceException, OAuthException {

		OAuthAccessToken.Builder accBuilder = OAuthAccessToken.newBuilder().setUserZid(grnttoken.getUserZid()).setZidType(grnttoken.getZidType());

		// Unlike the device-token overload, this receives an already hashed value and stores it as
		// given.
		if (Util.isValid(refreshTokenHash)){
			accBuilder.setRefreshToken(refreshTokenHash);
		}

		switch (AccountsInternalConst.OAuthConstants.OAuthClientType.getClienType(oauthParams.getOAuthClientObject().getClientType())){

		// A mobile SSO app gets an access token with no scopes and no orgs from the grant. Its
		// scopes are applied when its refresh token is exchanged.
		case SSO_MOBILEAPP:
			//Mobile SSO app: no scopes or orgs are copied from the grant token
			break;
		default:
			if (grnttoken.getOAuthGrantTokenScopesList() == null || grnttoken.getOAuthGrantTokenScopesList().isEmpty()){ //No Scope
				//DO nothing
			}else {
				List<OAuthGrantTokenScopes> scopeList = grnttoken.getOAuthGrantTokenScopesList();

				for(OAuthGrantTokenScopes scope : scopeList) {

					OAuthAccessTokenScopes.Builder authScope = OAuthAccessTokenScopes.newBuilder().setScopeId(scope.getScopeId()).setAllowedOperations(scope.getAllowedOperations());

					accBuilder.addOAuthAccessTokenScopes(authScope);
				}
			}

			List<OAuthGrantTokenOrgInfo> acceptedOrgs  = grnttoken.getOAuthGrantTokenOrgInfoList(); 
			if(acceptedOrgs == null || acceptedOrgs.isEmpty()){ //No Org
				//DO NOTHING
			}else {
				for(OAuthGrantTokenOrgInfo org : acceptedOrgs){
					OAuthAccessTokenOrgInfo.Builder acceptedOrg = OAuthAccessTokenOrgInfo.newBuilder().setZid(org.getZid()).setZidtype(org.getZidtype()).setServiceName(org.getServiceName());
					accBuilder.addOAuthAccessTokenOrgInfo(acceptedOrg);
				}
			}
		}
		
		//Grant token single use - So delete
		OAuthResource.getOAuthGrantTokenURI(grnttoken.getParent().getOauthAppGroupId(), grnttoken.getParent().getClientId(), grnttoken.getGrantToken()).DELETE();

		OAuthAccessTokenURI accessTokenURI = OAuthResource.getOAuthAccessTokenURI(grnttoken.getParent().getOauthAppGroupId(), grnttoken.getParent().getClientId());

		OAuthAccessTokenURI resp =  accessTokenURI.POST(accBuilder.build());

		String zaid = CSUtil.getZAIDFromZuid(grnttoken.getUserZid());

		try {
			auditOAuth("AaaServer", oauthParams.getOAuthClientObject().getClientZid(), oauthParams.getOAuthClientObject().getClientType(), grnttoken.getUserZid(), zaid, oauthParams.getRemoteAddr(), resp.getResourceInstance(), refreshTokenHash, oauthParams.getUserAgent(240),AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.GENERATE_ACCESSTOK_GRANT, System.currentTimeMillis(), null, oauthParams.isClientPortal());
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING,"Exception while pushing OAuthaudit",e);
		}

		return (String) accessTokenURI.getAttribute("Token");
	}
	
	private static String generateAccessToken(OAuthParams oauthparams, OAuthRefreshToken refreshToken) throws  ResourceException, OAuthException, IAMException {
		
		if(refreshToken != null && refreshToken.getOAuthRefreshTokenScopesList() == null && !refreshToken.getOAuthRefreshTokenScopesList().isEmpty()){
			throw new OAuthException (OAuthErrorCode.invalid_scope);
		}
		
		OAuthAccessToken.Builder accBuilder = OAuthAccessToken.newBuilder().setUserZid(refreshToken.getUserZid()).setZidType(refreshToken.getZidType());
		
		accBuilder.setRefreshToken(refreshToken.getRefreshToken());
		
		boolean isScopeSpecified = false;
		
		Map<String,BitSet> itrMap = new HashMap<String,BitSet>();

		boolean masterToken = false;

		switch (AccountsInternalConst.OAuthConstants.OAuthClientType.getClienType(oauthparams.getOAuthClientObject().getClientType())){

		// Master-token path. The scopes come only from the request and are not narrowed by the
		// refresh token's own scopes. An empty or missing scope list is rejected.
		case SSO_MOBILEAPP:
			
			masterToken = true;
			
			if (oauthparams.getScopes() == null || oauthparams.getScopes().length <= 0){ //if scope not specified, raise scope error
				throw new OAuthException(OAuthErrorCode.invalid_scope);
			}else{
				
				for(ScopeDetails sd : OAuthScope.getasScopeDetails(oauthparams.getScopesDetail())){
					OAuthAccessTokenScopes.Builder authScope = OAuthAccessTokenScopes.newBuilder().setScopeId(sd.getScopeID()).setAllowedOperations(sd.getOperationsAsInt());
					accBuilder.addOAuthAccessTokenScopes(authScope.build());
				}
			}
			break;
		
		// These client types get an access token with no scopes and no orgs copied.
		case MOBILE_APP:
		case USER_INTERNAL:
		case APPACCOUNT_INTERNAL:	
			break;
		default:
			// A non-empty scope request limits which of the refresh token's scopes are carried
			// over. Without it, every refresh-token scope is copied as is.
			if (oauthparams.getScopes() != null && oauthparams.getScopes().length > 0){
				isScopeSpecified = true;

				for(ScopeDetails sd : OAuthScope.getasScopeDetails(oauthparams.getScopesDetail())){
					itrMap.put(sd.getScopeID(), sd.getOperationsAsBitSet());
				}
			}

			List<OAuthRefreshTokenOrgInfo> userAcceptedOrgs 		      = refreshToken.getOAuthRefreshTokenOrgInfoList();
			if(userAcceptedOrgs==null || userAcceptedOrgs.isEmpty()){			//No Org
				//DO NOTHING
			}else{ 
				for(OAuthRefreshTokenOrgInfo org : userAcceptedOrgs){
					OAuthAccessTokenOrgInfo.Builder acceptedOrg = OAuthAccessTokenOrgInfo.newBuilder().setZid(org.getZid()).setZidtype(org.getZidtype()).setServiceName(org.getServiceName());
					accBuilder.addOAuthAccessTokenOrgInfo(acceptedOrg);
				}
			}


			List<OAuthRefreshTokenScopes> scopeList 	= refreshToken.getOAuthRefreshTokenScopesList();
			for(OAuthRefreshTokenScopes scope :scopeList)
			{
				// When scopes were requested, only refresh-token scopes that were also requested
				// are kept. A requested scope the refresh token lacks is dropped silently, not
				// rejected.
				if(!isScopeSpecified || itrMap.containsKey(scope.getScopeId())){

					BitSet refreshBitSet = AccountsUtil.toBitSet(scope.getAllowedOperations());
					// The operations are the intersection of what was granted and what was
					// requested. For example, granted 0111 AND requested 0101 gives 0101.
					if(isScopeSpecified)
					{
						BitSet giveBitset	= itrMap.get(scope.getScopeId());
						refreshBitSet.and(giveBitset);	
					}

					OAuthAccessTokenScopes.Builder authScope = OAuthAccessTokenScopes.newBuilder().setScopeId(scope.getScopeId()).setAllowedOperations(AccountsUtil.toInt(refreshBitSet));

					accBuilder.addOAuthAccessTokenScopes(authScope);
				}
			}  
		}

		OAuthAccessTokenURI accessTokenURI = OAuthResource.getOAuthAccessTokenURI(refreshToken.getParent().getOauthAppGroupId(), refreshToken.getParent().getClientId());

		OAuthAccessTokenURI resp =  accessTokenURI.POST(accBuilder.build());

		OAuthAuditOpeation ops = OAuthAuditOpeation.GENERATE_ACCESSTOK_REFRESH;
		
		// Audit only: this picks the operation label and has no effect on the token.
		if(oauthparams.hasChildAppID() && oauthparams.isNewMobileSSOLogin()){
			ops	= OAuthAuditOpeation.GENERATE_ACCESSTOK_NEW_SSO_APP_REFRESH;
		}
		
		
		// Any failure in device handling is logged and swallowed. The access token has already
		// been posted above and is returned regardless.
		try //Device ID validation
		{
			String tokenDeviceId = refreshToken.getDeviceName();	// First, see what is there in refresh token
			String appDeviceId = oauthparams.getAppDeviceId();		// Next, see what is there in mobile app
									
			boolean continue_process = true;
				
			OAuthMobileDetails mobileDetails = OAuthMobileSSOUtil.getAppDetails(oauthparams.getClientId());
										
			if(Util.isValid(tokenDeviceId))
			{
				try {
					// A refresh token's device name holds either a JSON device record or a plain
					// device id. A JSONException means it is the plain-id form.
					JSONObject deviceDetailsFromDevice = new JSONObject(tokenDeviceId);
					
					if(Util.isValid(appDeviceId)){

						deviceDetailsFromDevice.put(MobileDeviceDetails.MDM_TOKEN.getJsonKey(),oauthparams.getHeader("X-MDM-Token"));
						
						// A NOT_CONFIGURED app device id keeps whatever device id is already
						// inside the token's JSON.
						if(!appDeviceId.equalsIgnoreCase("NOT_CONFIGURED")){
							deviceDetailsFromDevice.put(MobileDeviceDetails.DEVICE_ID.getJsonKey(), appDeviceId);
						}
						
						// The stored device name is replaced by the id returned for the upserted
						// device, and the refresh token is rewritten to point at it.
						tokenDeviceId = OAuthDBUtil.addOrModifyUserDevice(deviceDetailsFromDevice,mobileDetails.getDevice().getAppType());

						OAuthRefreshTokenURI refreshTokenURL = OAuthResource.getOAuthRefreshTokenURI(refreshToken.getParent().getOauthAppGroupId(), refreshToken.getParent().getClientId(), refreshToken.getRefreshToken());
						
						
						OAuthRefreshToken refreshTokenObj = OAuthRefreshToken.newBuilder().setDeviceName(tokenDeviceId).build();
						
						refreshTokenURL.PUT(refreshTokenObj);		
					}else{
						// With no device id sent by the app, no accessed client is recorded. The
						// token's device name is still passed on through setAppDeviceId.
						continue_process = false;
					}

				}catch(JSONException e) {
					if(appDeviceId.equalsIgnoreCase("NOT_CONFIGURED")){
						LOGGER.log(Level.SEVERE, "Should not come here: refresh token : {0}",new Object[] {refreshToken.getRefreshToken()});
					}else {            //normal existing refresh token 
												
						String deviceName = ""; String deviceModel = ""; 
						OAuthMobileUserDevice mobileDeviceId = OAuthDBUtil.getUserDevice(tokenDeviceId);    // get device name and device model from db 
						if(mobileDeviceId != null){
								// The stored device name and model are Base64 and are decoded
								// before being rewritten under the app's device id. They stay
								// empty strings when no device row exists.
								deviceName = new String(CodecUtil.BASE64_DECODE(mobileDeviceId.getDeviceName()));
								deviceModel = new String(CodecUtil.BASE64_DECODE(mobileDeviceId.getDeviceModel()));
						}
				
						// store the MDM token and app type for the device id
						OAuthDBUtil.addOrModifyUserDevice(appDeviceId, deviceName, deviceModel, oauthparams.getHeader("X-MDM-Token"),mobileDetails.getDevice().getAppType());

						// On mismatch, the refresh token is rebound to the app's device id and the
						// client is removed from the old device entry. The new id is then used for
						// the records below.
						if(!tokenDeviceId.equalsIgnoreCase(appDeviceId)){
							LOGGER.log(Level.SEVERE,"device token from mobile app and device token of refresh token mismatch: deviceId mobileapp {0}, deviceId refreshtoken {1}",new Object[] {appDeviceId,tokenDeviceId});
									
							OAuthRefreshTokenURI refreshTokenURL = OAuthResource.getOAuthRefreshTokenURI(refreshToken.getParent().getOauthAppGroupId(), refreshToken.getParent().getClientId(), refreshToken.getRefreshToken());
							
							OAuthRefreshToken refreshTokenObj = OAuthRefreshToken.newBuilder().setDeviceName(appDeviceId).build();
							
							refreshTokenURL.PUT(refreshTokenObj);	
							
							OAuthDBUtil.deleteClientFromUserDevice(tokenDeviceId, refreshToken.getRefreshToken());
							
							tokenDeviceId = appDeviceId;
						}
					}
				}
				
				if(continue_process)
				{
					OAuthDBUtil.addAccessedClientsToUserDevice(tokenDeviceId, oauthparams.getOAuthClientObject(), refreshToken.getRefreshToken(), refreshToken.getUserZid());
				
					// A sub-client is recorded only for master tokens whose request came through a
					// client other than the original app.
					if(masterToken && !oauthparams.getAppOriginalClientID().equals(oauthparams.getClientId())){ // Only for MasterToken
						OAuthDBUtil.addOrDeleteSubClientForOneAuthApp(tokenDeviceId, refreshToken.getUserZid(), 
																	   oauthparams.getOAuthClientObject().getClientZid(), oauthparams.getAppOriginalClientID(), true);
					}
				}
				oauthparams.setAppDeviceId(tokenDeviceId);
			}
			
		}catch(Exception e) {
			LOGGER.log(Level.WARNING,null,e);
		}
		
		
		String zaid = CSUtil.getZAIDFromZuid(refreshToken.getUserZid());
		
		String apporiginalclientid = oauthparams.getAppOriginalClientID();
		
		String apporiginalclientZid = oauthparams.getOAuthClientObject().getClientZid();
		
		// This lookup is outside any try, so a failure here propagates even though the access
		// token already exists.
		if(masterToken){ //For master tokens, the clientZid of the original app is audited.
			apporiginalclientZid = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(apporiginalclientid),apporiginalclientid, false).getClientZid();
		}

		// Unlike the grant and device paths, an audit failure here is not caught and reaches the
		// caller.
		auditOAuth("AaaServer",
				oauthparams.getOAuthClientObject().getClientZid(),
				oauthparams.getOAuthClientObject().getClientType(),
				refreshToken.getUserZid(), zaid,
				oauthparams.getRemoteAddr(),
				resp.getResourceInstance(),
				refreshToken.getRefreshToken(),
				oauthparams.getUserAgent(240),
				ops,
				System.currentTimeMillis(),
				apporiginalclientZid,
				oauthparams.isClientPortal());

		return (String) accessTokenURI.getAttribute("Token");
	}

}

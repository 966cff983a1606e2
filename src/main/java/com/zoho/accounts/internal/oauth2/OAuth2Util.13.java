package com.zoho.accounts.internal.oauth2;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.zoho.BeanProxy;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto.Account.Policy;
import com.zoho.accounts.AccountsProto.Account.User.OAuthAllowedClients;
import com.zoho.accounts.AccountsProto.Account.User.UserAllDomainsToken;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResource.OAuthClientURI;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientProperties;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientScopes;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthJavaScriptDomains;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenScopes;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.OAuthParams;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthRestrictedType;
import com.zoho.accounts.internal.util.Util;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OAuth2Util {
	
	static final Logger LOGGER = Logger.getLogger(OAuth2Util.class.getName());

	public static boolean deleteOAuthClient(String groupId,String clientId,String header)
	{
		try
		{
			if(!Util.isValid(clientId))
			{
				return false;
			}
			
			// When groupId is null it is derived from clientId.
			groupId = groupId != null ? groupId : OAuth2Util.getOAuthGroupForClientID(clientId);
			// CREATED_TIME != 0 is used as a criterion that selects every token row of this
			// client.
			Criteria crt = new Criteria(OAuthResource.RESOURCE.OAUTHGRANTTOKEN.CREATED_TIME,Criteria.Comparator.NOT_EQUALS, 0);
			// Grant, access, device, refresh and API tokens are deleted before the client row,
			// each with the same criterion used again below.
			OAuthResource.getOAuthGrantTokenURI(groupId, clientId).getQueryString().addSubResource(OAuthResource.RESOURCE.OAUTHGRANTTOKEN.table(),crt).build().DELETE();
			Criteria crt1 =  new Criteria(OAuthResource.RESOURCE.OAUTHACCESSTOKEN.CREATED_TIME,Criteria.Comparator.NOT_EQUALS, 0);
			OAuthResource.getOAuthAccessTokenURI(groupId, clientId).getQueryString().addSubResource(OAuthResource.RESOURCE.OAUTHACCESSTOKEN.table(),crt1).build().DELETE();
			Criteria crt2 = new Criteria(OAuthResource.RESOURCE.OAUTHDEVICETOKEN.CREATED_TIME,Criteria.Comparator.NOT_EQUALS, 0);
			OAuthResource.getOAuthDeviceTokenURI(groupId, clientId).getQueryString().addSubResource(OAuthResource.RESOURCE.OAUTHDEVICETOKEN.table(),crt2).build().DELETE();
			Criteria crt3 = new Criteria(OAuthResource.RESOURCE.OAUTHREFRESHTOKEN.CREATED_TIME,Criteria.Comparator.NOT_EQUALS, 0);
			OAuthResource.getOAuthRefreshTokenURI(groupId, clientId).getQueryString().addSubResource(OAuthResource.RESOURCE.OAUTHREFRESHTOKEN.table(),crt3).build().DELETE();
			Criteria crt4 = new Criteria(OAuthResource.RESOURCE.OAUTHAPITOKEN.CREATED_TIME,Criteria.Comparator.NOT_EQUALS, 0);
			OAuthResource.getOAuthApiTokenURI(groupId, clientId).getQueryString().addSubResource(OAuthResource.RESOURCE.OAUTHAPITOKEN.table(),crt4).build().DELETE();


			// The client delete names the same five token sub resources and criteria, so the
			// client and any tokens still left are removed together.
			OAuthClientURI clientURI = (OAuthClientURI)OAuthResource.getOAuthClientURI(groupId,clientId)
				.getQueryString().addSubResource(OAuthResource.RESOURCE.OAUTHGRANTTOKEN.table(),crt)
				.addSubResource(OAuthResource.RESOURCE.OAUTHACCESSTOKEN.table(),crt1)
				.addSubResource(OAuthResource.RESOURCE.OAUTHDEVICETOKEN.table(),crt2)
				.addSubResource(OAuthResource.RESOURCE.OAUTHREFRESHTOKEN.table(),crt3)
				.addSubResource(OAuthResource.RESOURCE.OAUTHAPITOKEN.table(),crt4).build();

			if(header != null)
			{
				clientURI.addHeader(header,"true");
			}
			clientURI.DELETE();
			// The delete result is not used. Success is judged by a follow-up GET returning null,
			// with the same header sent so the read matches the delete.
			if(header != null)
			{
				return OAuthResource.getOAuthClientURI(groupId,clientId).addHeader(header, "true").GET() == null;
			}
			else
			{
				return OAuthResource.getOAuthClientURI(groupId,clientId).GET() == null;
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Exception while deleting the oauthclient" ,e );
		}
		return false;
	}
	
	
	public static boolean isClientAccesable(OAuthClient client, User user )
	{
		if(client!= null && user!=null)
		{
			try
			{
				// Mobile apps are checked before the restricted types, so for them only the
				// RESTRICTED_INTERNAL_APP_ACCESS policy matters.
				if(isMobileApp(client))
				{
					Policy pol = Accounts.getPolicyURI(user.getZaid(), "RESTRICTED_INTERNAL_APP_ACCESS" ).GET();
					if( pol != null && pol.getPolicyValue().equalsIgnoreCase("true"))
					{
						return isUserAccesableClientId(client.getClientZid(),user);
					}
					else
					{
						return true;
					}
				}
				else if(client.getIsRestricted() == OAuthRestrictedType.org_client.getType()) // can be accesable to user belongs to org alone
				{
					// An org client is open only to users whose ZOID equals the ZOID looked up
					// from the client's zid. A non-numeric zid throws NumberFormatException, which
					// is handled below.
					return com.adventnet.iam.internal.Util.USERAPI.getZOID(Long.parseLong(client.getZid())) == user.getZOID();
				}
				else if(client.getClientId().startsWith(OAuthAppGroup.CUSTOM_ORG_SPACE.getOAuthAppGroupID()))
				{
					String groupId = getOAuthGroupForClientID(client.getClientId());
					// The group id after the CUSTOM_ORG_SPACE prefix is read as a ZAAID and mapped
					// to a ZAID, which must match the user's.
					String zaid = RestProtoUtil.getZAIDFromZAAID(groupId.substring(OAuthAppGroup.CUSTOM_ORG_SPACE.getOAuthAppGroupID().length()));
					if(zaid.equalsIgnoreCase(user.getZaid()))
					{
						return true;
					}
					return false;
				}
				else if(client.getIsRestricted() == OAuthRestrictedType.restricted_org_client.getType())
				{
					return isUserAccesableClientId(client.getClientZid(),user);
				}
				else
				{
					Policy pol = Accounts.getPolicyURI(user.getZaid(),"RESTRICTED_API_ACCESS").GET();
					if( pol != null && pol.getPolicyValue().equalsIgnoreCase("true"))
					{
						return isUserAccesableClientId(client.getClientZid(),user);
					}
					return true;
				}
			}
			catch(ResourceException | NumberFormatException e)
			{
				LOGGER.log(Level.WARNING, "Unable to check restricted client ids" ,e );
			}
			// When the lookup fails, access is granted only to normal clients.
			return client.getIsRestricted() == OAuthRestrictedType.normal_client.getType();
		}
		return false;
	}
	
	private static boolean isUserAccesableClientId(String client_zid , User user) throws ResourceException
	{
		OAuthAllowedClients allowed_client = Accounts.getOAuthAllowedClientsURI(user.getZaid(),user.getZUID(),client_zid).GET();
		if(allowed_client != null)
		{
			return true;
		}
		return false;
	}


	public static void allowImplicitFlowForSession(OAuthParams oauthparams)
	{
		try
		{
			UserAllDomainsToken.TokenPairAuthToken tokenPairAuthToken = Accounts.getTokenPairAuthTokenURI(IAMUtil.getCurrentUser().getZaid(), IAMUtil.getCurrentUser().getZuid(), "_@DOUBLE_SLASH@", IAMUtil.getCurrentTicket()).GET();
			String orgInfo = StringUtils.join(oauthparams.getParameterArray("approvedOrgs"), ",");
			boolean isValidOrgInfo = Util.isValid(orgInfo);
			// A grant is written when no session grant exists yet for this ticket's token pair and
			// client, or when approved org info was sent and must be stored even though a grant
			// exists.
			if(tokenPairAuthToken != null && (Accounts.getOAuthSessionGrantURI(IAMUtil.getCurrentUser().getZaid(), IAMUtil.getCurrentUser().getZuid(), tokenPairAuthToken.getParent().getToken(), oauthparams.getOAuthClientObject().getClientZid()).GET() == null || isValidOrgInfo) )
			{
				UserAllDomainsToken.OAuthSessionGrant.Builder implicitbuilder = UserAllDomainsToken.OAuthSessionGrant.newBuilder().setClientZid(oauthparams.getOAuthClientObject().getClientZid());
				JSONObject sessiongrantdetails = new JSONObject();
				sessiongrantdetails.put("status", true);
				if(isValidOrgInfo)
				{
					implicitbuilder.setOrgInfo(orgInfo);
					sessiongrantdetails.put("orgInfo",orgInfo);
				}
				Accounts.getOAuthSessionGrantURI(IAMUtil.getCurrentUser().getZaid(),IAMUtil.getCurrentUser().getZuid(),tokenPairAuthToken.getParent().getToken(), oauthparams.getOAuthClientObject().getClientZid()).POSTONPUT(implicitbuilder.build());
				
				if(BeanProxy.isCacheEnabled()) 
				{
					// The cache key is built from a SHA-512 hex of the current ticket, and the
					// client zid is the field inside that map.
					MemCacheKey key = MemCacheConstants.getOAuthImplicitGrantedKeys(CodecUtil.sha512Hex(IAMUtil.getCurrentTicket()));
					MemCacheInternalUtil.putStringInMap(MemCacheConstants.OAUTH, key,oauthparams.getOAuthClientObject().getClientZid(), sessiongrantdetails.toString());
				}
			}

		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while adding Implicit Grant clients" , e);
		}

	}

	
	public static String getClientPropertyValue(String clientId,boolean isClientZid,String propertyName) throws IAMException
	{

		if(Util.isValid(clientId))
		{
			OAuthClient client = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(getOAuthGroupForClientID(clientId), clientId, isClientZid);
			return getClientPropertyValue(client, propertyName);
		}
		return null;
	}

	public static String getClientPropertyValue(OAuthClient oauthclient, String propertyName)
	{
		try 
		{
			// The loop matches property names case-insensitively and returns the first match; null
			// means the client or the property is absent.
			if( oauthclient!= null && oauthclient.getOAuthClientPropertiesList()!=null )
			{
				List<OAuthClientProperties> properties = oauthclient.getOAuthClientPropertiesList();
				if(properties != null)
				{
					for(OAuthClientProperties prop:properties)
					{
						if(prop.getPropName().equalsIgnoreCase(propertyName))
						{
							return prop.getPropValue();
						}
					}
				}
			}
		} 
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE, "Exception while getting AccessToken" , e);
		}
		return null;
	}


	public static boolean updateOAuthClient(String clientId, String appGroupId,
			String clientName, String homePageUrl, JSONArray clientRedirectURL, JSONArray clientScopes,
			JSONArray clientJsDomains,ICRESTUri uri,ResourceObject resourceObject) {
		try {

			OAuthClient client = com.adventnet.iam.internal.Util.oAuthInternalAPI
					.getOAuthClient(appGroupId, clientId, false);
			if(!com.adventnet.iam.internal.Util.isValid(client)){
				return false;
			}
			
			// The builder starts empty, so the PUT sends only the fields that changed. The home
			// page URL is sent whenever it is valid, even when it is unchanged.
			OAuthClient.Builder oauth = OAuthClient.newBuilder();

			boolean isModified = false ;

			if (Util.isValid(clientName) && !clientName.equals(client.getClientName())) {
				oauth.setClientName(clientName);
				isModified = true;
			}

			if (Util.isValid(homePageUrl)) {
				oauth.setHomePageUrl(homePageUrl);
				isModified = true;
			}
			
			if (isModified)
			{
				OAuthResource.getOAuthClientURI(appGroupId, clientId).PUT(oauth.build());
			}

			List<String> existUrl = new ArrayList<>();
			Map<String, Integer> existScopes = new HashMap<>();
			List<String> existJsDomains = new ArrayList<>();
			List<OAuthRedirectURL> redirectURL = client.getOAuthRedirectURLList();
			if (redirectURL != null && redirectURL.size() > 0) {
				for (OAuthRedirectURL url : redirectURL) {
					existUrl.add(url.getRedirectUrl());
				}
			}

			List<OAuthClientScopes> scopes = client.getOAuthClientScopesList();
			if (scopes != null && scopes.size() > 0) {
				for (OAuthClientScopes scope : scopes) {
					existScopes.put(scope.getScopeId(), scope.getAllowedOperations());
				}
			}

			List<OAuthJavaScriptDomains> js = client.getOAuthJavaScriptDomainsList();
			if (js != null && js.size() > 0) {
				for (OAuthJavaScriptDomains j : js) {
					existJsDomains.add(j.getDomain());
				}
			}

			// This is a diff: URLs sent but not stored are added, matched ones are dropped from
			// existUrl, and whatever stays in existUrl is deleted below. A null or invalid array
			// therefore removes every URL.
			String[] URLs = com.adventnet.iam.internal.Util.isValid(clientRedirectURL) ? com.adventnet.iam.internal.Util.jsonArrayToStrArray(clientRedirectURL) : new String[0];
			ArrayList<OAuthRedirectURL> newurls = new ArrayList<>();
			for (String url : URLs) {
				if (!existUrl.contains(url)) {
					newurls.add(OAuthRedirectURL.newBuilder().setRedirectUrl(url).setRedirectUrlApl(AccountsUtil.computeAutoPermaLink(url)).build()); 
				} else {
					existUrl.remove(url);
				}
			}
			
			if(!newurls.isEmpty()) {
				OAuthResource.getOAuthRedirectURLURI(appGroupId, clientId).POST(newurls.toArray(new OAuthRedirectURL[newurls.size()]));
			}
			
			if(!existUrl.isEmpty()) {
				for(String url : existUrl) {
					// Redirect URLs and JS domains are addressed by the auto perma link computed
					// from their value, the same one used when they were created.
					OAuthResource.getOAuthRedirectURLURI(appGroupId, clientId,AccountsUtil.computeAutoPermaLink(url)).DELETE();
				}
			}

			// Scopes are diffed by group id. New ones are POSTed, ones with changed operation bits
			// are PUT, and any left in existScopes are deleted.
			List<OAuthScopeDetails> scope = OAuthScope
					.getScopesDetail(com.adventnet.iam.internal.Util.jsonArrayToStrArray(clientScopes), false);

			for (OAuthScopeDetails s : scope) {
				if (!existScopes.containsKey(s.getGroupID())) {
					OAuthResource.getOAuthClientScopesURI(appGroupId, clientId,s.getGroupID()).POST(OAuthClientScopes.newBuilder().setScopeId(s.getGroupID())
							.setScopeType(s.getScopeType()).setAllowedOperations(s.getOperationsAsInt()).build());
				} 
				else 
				{
					if (!existScopes.get(s.getGroupID()).equals(s.getOperationsAsInt()))
					{
						OAuthResource.getOAuthClientScopesURI(appGroupId, clientId,s.getGroupID()).PUT(OAuthClientScopes.newBuilder().setAllowedOperations(s.getOperationsAsInt()).build());
					}
					existScopes.remove(s.getGroupID());
				}
			}
			
			if(!existScopes.isEmpty())
			{
				for(String s:existScopes.keySet())
				{
					OAuthResource.getOAuthClientScopesURI(appGroupId, clientId,s).DELETE();
				}
			}

			String[] jsDomains = com.adventnet.iam.internal.Util.isValid(clientJsDomains)? com.adventnet.iam.internal.Util.jsonArrayToStrArray(clientJsDomains): new String[0];
			for (String dom : jsDomains) {
				if (!existJsDomains.contains(dom)) {
					// POSTONPUT is used here, unlike the single POST of the redirect URL batch,
					// and each new domain is written one at a time.
					OAuthResource.getOAuthJavaScriptDomainsURI(appGroupId, clientId, AccountsUtil.computeAutoPermaLink(dom)).POSTONPUT(OAuthJavaScriptDomains.newBuilder().setDomain(dom).build());
				} else {
					existJsDomains.remove(dom);
				}
			}
			
			if(!existJsDomains.isEmpty()) {
				for(String dom : existJsDomains) {
					OAuthResource.getOAuthJavaScriptDomainsURI(appGroupId, clientId, AccountsUtil.computeAutoPermaLink(dom)).DELETE();
				}
			}

		} 
		catch (ResourceException e) 
		{
			LOGGER.log(Level.WARNING, "Resource exception" , e);
			// Steps already applied are not undone, so a false result may follow a partial update.
			return false;
		} 
		catch (OAuthException e) 
		{
			LOGGER.log(Level.WARNING, "Oauth exception" , e);
			return false;
		}
		return true;
	}

	public static boolean isMobileApp(OAuthClient oAuthClient)
	{
		if(oAuthClient != null && (oAuthClient.getClientType() == OAuthConstants.OAuthClientType.MOBILE_APP.getType() || oAuthClient.getClientType() == OAuthConstants.OAuthClientType.SSO_MOBILEAPP.getType()))
		{
			return true;
		}
		return false;
	}

	// Returns the requested scopes that are not yet fully approved, or null when none are missing
	public static List<OAuthScopeDetails> getMissedScopeDetails(List<OAuthScopeDetails> scopeDetails,Map<String,Integer> itrMap)
	{
		List<OAuthScopeDetails> missedSDList = new ArrayList<>();

		for(OAuthScopeDetails sd : scopeDetails)
		{
			for(String scpID:sd.getScope().getScopeIds())
			{
				if(itrMap.containsKey(scpID))
				{
					// fsd aliases sd, so setOpeartionBitset rewrites the caller's
					// OAuthScopeDetails in place; after this call sd carries only the operations
					// not yet approved.
					OAuthScopeDetails fsd = null;
					Integer approvedScope = itrMap.get(scpID);
					// approvedScope is an Integer compared to an int, so it is unboxed and
					// compared by value; equal means every requested operation is already approved
					// and the scope is skipped.
					if(approvedScope != sd.getOperationsAsInt())
					{
						BitSet alreadyAppoved = AccountsUtil.toBitSet(approvedScope);
						BitSet requestedAppoved = (BitSet)sd.getOperationsAsBitSet().clone();
						// Keeps only the requested operation bits that the approved value lacks,
						// e.g. requested 0b0111 with approved 0b0011 leaves 0b0100. The clone
						// keeps andNot off the BitSet held by sd.
						requestedAppoved.andNot(alreadyAppoved);
						if(!requestedAppoved.isEmpty())
						{
							fsd = sd;
							fsd.setOpeartionBitset(requestedAppoved);
						}
						else
						{
							continue;
						}
					}
					else
					{
						continue;
					}

					if(fsd != null)
					{
						// A group scope is added once as a whole, and the break stops its other
						// scope ids from adding it again.
						if(sd.getScope().isGroupScope())
						{
							missedSDList.add(sd);
							break;
						}
						missedSDList.add(fsd);
					}
				}

				else
				{
					// A scope id with no approval at all makes the whole requested scope missing,
					// so it is added once and its remaining ids are not checked.
					missedSDList.add(sd);
					break;
				}
			}

		}
		// An empty result comes back as null, not an empty list, so callers test for null to mean
		// nothing is missing.
		return missedSDList.isEmpty() ? null : missedSDList;
	}

	public static List<OAuthScopeDetails> getMissedScopesForUser(OAuthParams params,List<OAuthRefreshTokenScopes> scopes) throws OAuthException
	{
		try
		{
			List<OAuthScopeDetails> scopeDetails = params.getScopesDetail();
			if(scopes == null)
			{
				// With no refresh token scopes at all, every requested scope is treated as
				// missing.
				return scopeDetails;
			}
			else
			{
				return getMissedScopesForUser(scopeDetails, scopes);
			} 
		}
		catch(OAuthException e)
		{
			LOGGER.log(Level.SEVERE, "Exception while Updating scope to user details " ,e);
			throw e;
		}
	}

	/**
	 * Builds a map from each approved scope id to its allowed operations bits. If either list is
	 * null the map stays empty, and then every requested scope counts as missing; a null
	 * scopeDetails throws when iterated.
	 */
	public static List<OAuthScopeDetails> getMissedScopesForUser(List<OAuthScopeDetails> scopeDetails,List<OAuthRefreshTokenScopes> scopes) throws OAuthException
	{
		Map<String,Integer> itrMap = new HashMap<>();

		if(scopeDetails != null && scopes != null)
		{
			for(OAuthRefreshTokenScopes sd : scopes)
			{
				itrMap.put(sd.getScopeId(), sd.getAllowedOperations());
			}
		}
		return getMissedScopeDetails(scopeDetails, itrMap);
	}

}

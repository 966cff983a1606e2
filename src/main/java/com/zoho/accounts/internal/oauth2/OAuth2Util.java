package com.zoho.accounts.internal.oauth2;

import com.adventnet.iam.IAMException;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.internal.OAuthException;
import com.zoho.accounts.internal.OAuthParams;
import com.zoho.accounts.internal.OAuthResponse;
import com.zoho.accounts.internal.ScopeDetails;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.resource.ResourceException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import org.json.JSONException;
import org.json.JSONObject;

public class OAuth2Util {

	static final Logger LOGGER = Logger.getLogger(OAuth2Util.class.getName());

	public static final String TOKEN_NAME			                   = "Token";
	public static final String VERIFY_CODE 		                       = "VCode";
	public static final String MOBILE_APP_KEY_NAME                     = "M_PRIVATE_KEY";
	public static final String DEFAULT_ALGORITHM                       = "RS256";
	public static final long JWT_EXPIRY_TIME		                   = 2880L;
	/**
	 * 2 * 60 * 1000 = 120000 ms; the default validity used by the three-argument
	 * generateAuthorizationCode.
	 */
	public static final long GRANT_TOKEN_EXPIRY			               = 2 * 60 * 1000; //2 MINS
	public static final long ACCESS_TOKEN_EXPIRY                       = 60 * 60 * 1000; // 1 HOUR
	public static final long DEVICE_TOKEN_EXPIRY                       = 5 * 60 * 1000; // 5 Mins
	public static final long TMP_TOKEN_EXPIRY                          = 5 * 60 * 1000; //5 mins
	/**
	 * 24 * 60 * 60 * 1000 = 86400000 ms; this fits in an int before widening to long.
	 */
	public static final long AUTHTOOAUTH_EXPIRY                        = 24 * 60 * 60 * 1000; //1 day
	public static final long AUTHTOOAUTH_FAILURE_LIMIT                 = 20;
	public static final int AUTHTOOAUTH_DEFAULT_EXPIRY_IN_DAYS         = 1;
	public static final long AUTHTOOAUTH_COUNT_LOCK_DURAION            = 60 * 60 * 1000; //1hr;
	public static final long AUTHTOOAUTH_LIMIT_EXCEED_LOCK_DURAION     = 60 * 60 * 1000; //1hr;
	public static final String ALLOWED_SERVICES                        = "allowed.services";
	public static final String SECRET_KEY                              = "mobile_secret_key";
	public static final String DEVICE_INFO                             = "mobile_device_name";
	private static final String CONFIRMATION_CODE                      = "confirmation_code_count";
	public static final String HANDSHAKE_ID                            = "handshake.id";
	
        public enum OAuthAppGroup
       {
		OAUTH_SPACE("1000","oauth"),
		/**
		 * Entries given true through the three-argument constructor are API key spaces; the flag
		 * defaults to false.
		 */
		OAUTH_INTERNAL("1001","oauthinternal",true),
		OAUTH_MOBILEAPP("1002","oauthmobileapp"),
		OAUTH_ORG("1003","oauthorg",true),
		OAUTH_DEVICE("1004","oauthdevice"),
		OAUTH_ORG_EXTERNAL("1005","oauthextorg"),
		/**
		 * This entry uses the constructor that sets the space name to "customorgSpace"; its ID is
		 * matched as a prefix when creating clients.
		 */
		CUSTOM_ORG_SPACE("06",true),
		SYSTEM("system","system");
		
		
		OAuthAppGroup(String oauthGroupId,String spacename){
			this.oauthGroupID= oauthGroupId;
			this.spaceName= spacename;
		}
		
		OAuthAppGroup(String oauthGroupId,boolean isCustomOrgSpace){
			this.oauthGroupID= oauthGroupId;
			this.spaceName= "customorgSpace";
			this.isCustomOrgSpace = isCustomOrgSpace;
		}
		private boolean isApiKeySpace = false;
		private boolean isCustomOrgSpace = false;
		
		OAuthAppGroup(String oauthGroupId,String spacename,boolean isApiKeySpace){
			this.isApiKeySpace = isApiKeySpace;
			this.oauthGroupID= oauthGroupId;
			this.spaceName= spacename;
		}

		private final String oauthGroupID;
		private final String spaceName;
		
		public String getOAuthAppGroupID(){
			return this.oauthGroupID;
		}
		
		public String getSpaceName(){
			return this.spaceName;
		}
		
		public static OAuthAppGroup valueByGroupID(String oauthGroupId)
		{
			return valueByGroupID(oauthGroupId, false);
		}
		
		/**
		 * Matches the group ID exactly; when nothing matches, returns null if silent is set,
		 * otherwise throws IllegalArgumentException.
		 */
		public static OAuthAppGroup valueByGroupID(String oauthGroupId,boolean silent) {
			
			for(OAuthAppGroup oag : OAuthAppGroup.values()) {
				if(oag.getOAuthAppGroupID().equals(oauthGroupId)) {
					return oag;
				}
			}
			
			if(silent) {
				return null;
			} else {
				throw new IllegalArgumentException("No enum const type "+ oauthGroupId);
			}
		}
		
		/**
		 * Matches against the enum constant name after upper-casing, so "oauth_org" finds
		 * OAUTH_ORG; a null or unknown name returns null.
		 */
		public static OAuthAppGroup getOAuthAppGroup(String groupName)
		{
			if(groupName!= null) {
				
				groupName = groupName.toUpperCase();
				for( OAuthAppGroup oag : OAuthAppGroup.values()) {
					if(oag.name().equals(groupName)) {
						return oag;
					}
				}
			}
			
			return null;
		}
		
		public boolean getIsApiKeySpace()
		{
			return this.isApiKeySpace;
		}
		
                public boolean getIsCustomOrgSpace()
		{
			return this.isCustomOrgSpace;
		}
        }

	/**
	 * Creates an oauth client with a single redirect URL, client type 1 and restricted type 0
	 * @param zuid
	 * 
	 */
	public static JSONObject createOAuthClient(String appgroupId,String zuid, String clientName, String domain,String redirectURL,AccountsInternalConst.OAuthConstants.OAuthRedirectType type,OAuthParams oauthParam,String remoteaddress,String uAgent) throws ResourceException, OAuthException{
		// Uses client type 1 and restricted type 0, with no home page URL and no trusted
		// JavaScript domains.
		return createOAuthClient( appgroupId,zuid, clientName, domain,null, new String[] {redirectURL},type, oauthParam.getScopesDetail(),null,1, 0,remoteaddress,uAgent);
	}

	/**
	 * Creates an oauth client with a single redirect URL and the given trusted JavaScript domains,
	 * client type and restricted type
	 * @param appgroupId
	 * @param zuid
	 * @param clientName
	 * @param domain
	 * @param redirectURL
	 * @param type
	 * @param oauthParam
	 * @param trsutedJsDomains
	 * @param clientTypeInt
	 * @param restrictedTypeint
	 * @param remoteaddress
	 * @param uAgent
	 * @return
	 * @throws ResourceException
	 * @throws OAuthException
	 */
	public static JSONObject createOAuthClient(String appgroupId,String zuid, String clientName, String domain,String redirectURL,AccountsInternalConst.OAuthConstants.OAuthRedirectType type,OAuthParams oauthParam,String[] trsutedJsDomains,int clientTypeInt,int restrictedTypeint,String remoteaddress,String uAgent) throws ResourceException, OAuthException{
		return createOAuthClient(appgroupId, zuid, clientName, domain, null, new String[] {redirectURL}, type, oauthParam.getScopesDetail(), trsutedJsDomains, clientTypeInt, restrictedTypeint, remoteaddress, uAgent);
	}

	/**
	 * the pattern of oauth client names that are not allowed
	 */
	public static Pattern oauthNamingAllowedNamesConstraint = null;
	/**
	 * To clear the pattern which is used to check which names are allowed to create oauth clients without mention
	 */
	public static void clearOAuthNamingPattern()
	{
		oauthNamingAllowedNamesConstraint = null;
	}
	/**
	 * check given clientname passes the regex to create a oauth client
	 * @param clientName
	 * @return
	 */
	public static boolean checkClientNamePattern(String clientName) throws OAuthException
	{
		if(oauthNamingAllowedNamesConstraint == null)
		{
			// The pattern is compiled once from configuration and cached; call
			// clearOAuthNamingPattern so a changed configuration value is read on the next check.
			oauthNamingAllowedNamesConstraint = Pattern.compile(AccountsConfiguration.getConfiguration("oauth.client.names.not.allowed", ".*zoho.*"));
		}
		if(Util.isValid(clientName))
		{
			// The name is lower-cased before matching, so the pattern must be written in lower
			// case; a match means the name is rejected, so true is returned only when the pattern
			// does not match.
			if(!oauthNamingAllowedNamesConstraint.matcher(clientName.toLowerCase()).matches())
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		// A null or invalid client name is always rejected.
		return false;
	}
	

	/**
	 * This method is used to only create OrgBased External clients
	 * 
	 */
	public static JSONObject createOrgOAuthClient(String zuid,String clientName,String domain,String[] redirectURL,List<OAuthScopeDetails> oAuthScopes,String remoteaddress,String uAgent) throws ResourceException, OAuthException{

		// Always uses the OAUTH_ORG_EXTERNAL group, the EXTERNAL_ORG client type and the normal
		// restricted type, with the server redirect type applied by default.
		return createOAuthClient( OAuthAppGroup.OAUTH_ORG_EXTERNAL.getOAuthAppGroupID(), zuid, clientName, domain,null, redirectURL,null, oAuthScopes,null,AccountsInternalConst.OAuthConstants.OAuthClientType.EXTERNAL_ORG.getType() ,AccountsInternalConst.OAuthRestrictedType.normal_client.getType(),remoteaddress,uAgent );
	}


	public static JSONObject createOAuthClient(String appgroupId,String zuid, String clientName, String domain,String homePageUrl,String[] redirectURL,AccountsInternalConst.OAuthConstants.OAuthRedirectType type,List<OAuthScopeDetails> oAuthScopes,String[] trsutedJsDomains, int clientTypeInt,int restrictedTypeint,String remoteaddress,String uAgent) throws ResourceException, OAuthException{
		
		// Client and restricted types are looked up from their int codes first, so an unknown code
		// fails before the name check or any resource call.
		AccountsInternalConst.OAuthConstants.OAuthClientType ctype = AccountsInternalConst.OAuthConstants.OAuthClientType.getClienType(clientTypeInt);
		int clientType = ctype.getType();
		AccountsInternalConst.OAuthRestrictedType typ= AccountsInternalConst.OAuthRestrictedType.getByType(restrictedTypeint);
		int restrictedType = typ.getType();

		if(!checkClientNamePattern(clientName))
		{
			throw new OAuthException(OAuthException.OAuthErrorCode.client_name_not_supported);
		}
		
		OAuthResourceProto.OAuthAppGroup.OAuthClient.Builder oauth = OAuthResourceProto.OAuthAppGroup.OAuthClient.newBuilder()
				.setCreatedBy(zuid).setZid(zuid).setClientName(clientName)
				.setIsRestricted(restrictedType)
				.setClientType(clientType);

		// A custom-org app group ID begins with the CUSTOM_ORG_SPACE ID, so the client's zid
		// becomes the app group ID itself instead of the creating zuid set above.
		if(appgroupId.startsWith(OAuthAppGroup.CUSTOM_ORG_SPACE.getOAuthAppGroupID()))
		{
			oauth.setZid(appgroupId);
		}
		if(Util.isValid(domain))
		{
			oauth.setClientDomain(domain);
		}
		
		if(Util.isValid(homePageUrl))
		{
			oauth.setHomePageUrl(homePageUrl);
		}
                
		// When no redirect type is given, every redirect URL is stored as SERVER.
		int typeValue = type != null ? type.getValue() : AccountsInternalConst.OAuthConstants.OAuthRedirectType.SERVER.getValue();

		if(redirectURL != null)
		{
			for(String r : redirectURL)
			{
				// Invalid entries in the redirect array are skipped silently, so a client can be
				// created with no redirect URL at all.
				if(Util.isValid(r))
				{
					OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL.Builder redirectURLBuilder = OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL.newBuilder()
							.setRedirectUrl(r)
							.setRedirectUrlApl(AccountsUtil.computeAutoPermaLink(r))
							.setRedirectUrlType(typeValue);
					oauth.addOAuthRedirectURL(redirectURLBuilder);
				}
			}
		}
		if(oAuthScopes != null && !oAuthScopes.isEmpty())
		{
			for(OAuthScopeDetails indScope : oAuthScopes)
			{
				OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientScopes.Builder  scope = OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientScopes.newBuilder().setScopeId(indScope.getGroupID()).setScopeType(indScope.getScopeType()).setAllowedOperations(indScope.getOperationsAsInt());
				oauth.addOAuthClientScopes(scope);
			}
		}
		if(trsutedJsDomains != null)
		{
			for(String d : trsutedJsDomains)
			{
				// Unlike redirect URLs, JavaScript domains are added without a validity check, so
				// null or empty entries are passed through to the builder.
				OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthJavaScriptDomains.Builder jsDom = OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthJavaScriptDomains.newBuilder().setDomain(d).setDomainApl(AccountsUtil.computeAutoPermaLink(d));
				oauth.addOAuthJavaScriptDomains(jsDom.build());
			}
		}

		OAuthResource.OAuthClientURI oAuthuri = OAuthResource.getOAuthClientURI(appgroupId);
		// The POST returns the URI of the new client, and the GET reads it back so the
		// server-generated client ID, secret and client zid can be returned.
		OAuthResource.OAuthClientURI nuri = oAuthuri.POST(oauth.build());

		OAuthResourceProto.OAuthAppGroup.OAuthClient client = nuri.GET();

		String clientZid = client.getClientZid();
		String clientID = client.getClientId();
		String clientSecret = client.getClientSecret();
		String zaid = CSUtil.getZAIDFromZuid(zuid);
		// The audit entry is written before the JSON reply is built, so a JSON failure below still
		// leaves a CREATE_OAUTH_CLIENT audit record.
		auditOAuth("AaaServer", client.getClientZid(), client.getClientType(), zuid, zaid, remoteaddress, null, null, uAgent, AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.CREATE_OAUTH_CLIENT, System.currentTimeMillis(), null);
		JSONObject jsobj = new JSONObject();
		try {
			jsobj.put("client_id", clientID);
			jsobj.put("client_secret", clientSecret);
			jsobj.put("client_zid",clientZid);
			
		}
		catch (JSONException e) {
			LOGGER.log(Level.WARNING,"Json exception ",e);
			// The JSON failure is rethrown as an IAMException with code Z101 rather than returning
			// a partial object.
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
		return jsobj;

	}
	/**
	 * OAuthTokenType.authorization_code;
	 * generateAuthorizationCode for the given user with the given scopes validity is 2 mins
	 * @param oauthParams
	 * @param zuid
	 * @param zaid
	 * @return
	 * @throws ResourceException
	 * @throws IAMException
	 */
	public static OAuthResponse generateAuthorizationCode(OAuthParams oauthParams, String zuid, String zaid) throws ResourceException, IAMException  {
		return generateAuthorizationCode(oauthParams, zuid,zaid, GRANT_TOKEN_EXPIRY);
	}
	/**
	 * OAuthTokenType.authorization_code;
	 * generateAuthorizationCode for the given user with the given scopes & specified grant vlaidity in millisec
	 * @param oauthParams
	 * @param zuid
	 * @param zaid
	 * @param validityInLong
	 * @return
	 * @throws ResourceException
	 * @throws IAMException
	 */
	public static OAuthResponse generateAuthorizationCode(OAuthParams oauthParams, String zuid, String zaid,long validityInLong) throws ResourceException, IAMException{

		OAuthResponse response = new OAuthResponse();
		response.setState(oauthParams.getState());
		response.setRedirectURL(oauthParams.getRedirectUri());

		// Parameters are validated only once; a validation failure is returned as an error
		// response, not thrown.
		if(!oauthParams.isValidated())
		{
			try {
				oauthParams.validateParams();
			} catch (OAuthException e) {
				response.setErrorMessage(e.getErrorCode());
				return response;
			}
		}
		
		List<ScopeDetails> scopedtails ;
		try
		{
			List<OAuthScopeDetails> oAuthscopedtails = oauthParams.getScopesDetail();
			// Any scope conversion failure is reported as invalid_scope, whatever the underlying
			// error code was.
			scopedtails = OAuthScope.getasScopeDetails(oAuthscopedtails);			
		}
		catch (OAuthException e) {
			response.setErrorMessage(OAuthException.OAuthErrorCode.invalid_scope);
			return response;
		}

		if(zaid != null)
		{
			// When the account's API_ACCESS_ALLOWED policy value is "true", code generation is
			// refused with access_denied_admin; this check is skipped when zaid is null.
			AccountsProto.Account.Policy pol = Accounts.getPolicyURI(zaid, "API_ACCESS_ALLOWED").GET();

			if(pol != null && "true".equalsIgnoreCase(pol.getPolicyValue()))
			{
				response.setErrorMessage(OAuthException.OAuthErrorCode.access_denied_admin);
				return response;
			}
		}
		// With no zuid, the username from the parameters is used as the user for the code.
		zuid = zuid != null ? zuid : oauthParams.getUsername();
		// An empty scope list yields invalid_scope without generating a code, and the token type
		// is set only when a code is generated.
		if(scopedtails == null || scopedtails.isEmpty())
			response.setErrorMessage(OAuthException.OAuthErrorCode.invalid_scope);
		else
		{
			generateAuthorizationCode(zuid, zaid, scopedtails, response, oauthParams,validityInLong);
			response.setTokenType(AccountsInternalConst.OAuthConstants.OAuthTokenType.authorization_code);
		}
		return response;
	}

}

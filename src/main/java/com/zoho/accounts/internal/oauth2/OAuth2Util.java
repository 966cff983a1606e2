/*
 * Static helpers for an OAuth 2.0 authorization server: creating and updating clients, issuing
 * authorization codes, device codes, refresh and access tokens, and revoking them. Every record is
 * written and read through OAuthResource URIs. After a POST, the raw token is read from the
 * request URI's "Token" attribute, while the stored form comes back as the response's resource
 * instance. Lookups use hashes from getTokenHash, and the app-group (space) id is the prefix
 * before the first dot, found by the getOAuthGroupFor… helpers. Issuing and revoking paths usually
 * end in auditOAuth. Besides constants, the shared static state is the lazily compiled client-name
 * pattern and the usage-audit interval.
 */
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
import static com.zoho.accounts.OAuthResource.getOAuthDeviceTokenURI;
import static com.zoho.accounts.OAuthResource.getOAuthGrantTokenURI;
import static com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthClientType.getClienType;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OAuthToken.ZIDType;
import com.adventnet.iam.OAuthTokenManager.OAuthScopeOperation;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.User;
import com.zoho.accounts.AccountsConstants.OrgType;
import com.zoho.accounts.OAuthResource.OAuthGrantTokenURI;
import com.zoho.accounts.OAuthResource.RESOURCE;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDeviceToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken.OAuthGrantTokenOrgInfo;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken.OAuthGrantTokenScopes;
import com.zoho.accounts.internal.OAuthException.OAuthErrorCode;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthAccessGrantType;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthAccessType;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthAuditOpeation;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthClientType;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthTokenType;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthRequestType;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.accounts.logs.LogsThreadLocal;
import com.zoho.iam2.rest.ServiceOrgUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import com.adventnet.iam.Service;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.zoho.BeanProxy;
import com.zoho.accounts.AccountsConstants.AccountType;
import com.zoho.accounts.OAuthResource.OAuthAccessTokenURI;
import com.zoho.accounts.OAuthResource.OAuthRefreshTokenURI;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken.OAuthAccessTokenOrgInfo;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthInternalToken;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenOrgInfo;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenScopes;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthClientPropertiesConstants;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsConstants.CharacterEncoding;
import com.zoho.accounts.AccountsProto.Account.User.UserEmail;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDeviceToken.OAuthDeviceTokenScopes;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenKey;
import com.zoho.accounts.OAuthResourceProto.OAuthKeys;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.signin.SigninUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthInternalScope;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthTokenRevokeReason;
import com.zoho.accounts.internal.util.CryptoUtil;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.Criteria;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import javax.servlet.http.HttpServletRequest;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map.Entry;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken.OAuthAccessTokenScopes;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDeviceToken.OAuthDeviceTokenOrgInfo;
import com.zoho.accounts.OAuthResourceProto.OAuthMobileUserDevice;
import com.zoho.accounts.actions.oauth2.OAuthMobileSSOUtil;
import com.zoho.accounts.actions.oauth2.OAuthMobileSSOUtil.MobileDeviceDetails;
import java.util.Set;
import com.adventnet.iam.OAuthToken;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import javax.crypto.Cipher;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsInternalProto;
import com.zoho.accounts.AuditResourceProto;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.accounts.internal.AccountAuditQueue;
import com.zoho.accounts.internal.AccountsService;
import com.zoho.accounts.internal.audit.WriteAuditToKafka;
import com.zoho.data.DBUtil;
import com.zoho.resource.util.logs.LogsRequestThreadlocal;
import java.util.Date;
import static com.zoho.accounts.Accounts.getOAuthAccessGrantScopesURI;
import static com.zoho.accounts.Accounts.getOAuthAccessGrantURI;
import com.zoho.accounts.AccountsProto.Account.User.OAuthAccessGrant;
import com.zoho.accounts.AccountsProto.Account.User.OAuthAccessGrant.OAuthAccessGrantScopes;
import com.zoho.accounts.OAuthResource.OAuthDeviceTokenURI;
import com.zoho.accounts.dcl.DCLUtil;
import static com.zoho.accounts.mail.MailUtil.Generator.RandomCode;
import com.zoho.iam2.rest.RestProtoUtil;
import com.adventnet.iam.OAuthTokenManager;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.actions.oauth2.OAuthMobileAction;
import com.zoho.resource.URI;
import org.json.JSONArray;
import static com.adventnet.iam.internal.Util.oAuthInternalAPI;
import com.zoho.accounts.AccountsProto.Account.Policy;
import com.zoho.accounts.AccountsProto.Account.User.UserDevice;
import com.zoho.accounts.AppResourceProto;
import com.zoho.resource.util.RESTConstants;
import com.adventnet.iam.IAMUtil.TokenType;
import com.zoho.accounts.OAuthResource.OAuthMobileUserDeviceClientsURI;
import com.zoho.accounts.OAuthResourceProto.OAuthMobileUserDevice.OAuthMobileUserDeviceClients;
import com.zoho.accounts.AccountsProto.Account.User.OAuthAllowedClients;
import com.zoho.accounts.AccountsProto.Account.User.UserAllDomainsToken;
import com.zoho.accounts.OAuthResource.OAuthClientURI;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientProperties;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientScopes;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthJavaScriptDomains;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthRestrictedType;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.representation.ResourceObject;
import org.apache.commons.lang3.StringUtils;
import static com.zoho.accounts.OAuthResource.getOAuthApiTokenURI;
import static com.zoho.accounts.OAuthResource.getOAuthClientURI;
import static com.zoho.accounts.OAuthResource.getOAuthInternalTokenURI;
import static com.zoho.accounts.OAuthResource.getOAuthRefreshTokenURI;
import com.adventnet.iam.security.RequestConstants;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.accounts.SystemResourceProto.DCLocation;
import com.zoho.accounts.internal.util.AccountsInternalConst.ScopeType;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import com.zoho.accounts.mail.SendMail;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import java.io.File;
import java.security.InvalidKeyException;
import java.util.Base64;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class OAuth2Util {

	static final Logger LOGGER = Logger.getLogger(OAuth2Util.class.getName());

	/**
	 * The methods below read the new token from a POSTed URI with the literal "Token", and the
	 * device verification code with the literal "VCode". Changing these constants alone does not
	 * change those reads.
	 */
	public static final String TOKEN_NAME			                   = "Token";
	public static final String VERIFY_CODE 		                       = "VCode";
	/**
	 * Key name under which a mobile client's private key is stored on its refresh token.
	 * generateRefreshToken writes the same literal, and getClientSecretForMobileClient looks for
	 * it to decrypt the client secret.
	 */
	public static final String MOBILE_APP_KEY_NAME                     = "M_PRIVATE_KEY";
	/**
	 * Matches the "alg" value that getHeader writes into the JWT header signed by getSignature.
	 */
	public static final String DEFAULT_ALGORITHM                       = "RS256";
	/**
	 * getPayLoad adds this to "iat", which is in seconds, so the id-token claims carry exp = iat +
	 * 2880 in the same unit.
	 */
	public static final long JWT_EXPIRY_TIME		                   = 2880L;
	/**
	 * 2 × 60 × 1000 = 120,000 ms. This is the default grant validity used by the three-argument
	 * generateAuthorizationCode; the grant's expiry time is now plus this value.
	 */
	public static final long GRANT_TOKEN_EXPIRY			               = 2 * 60 * 1000; //2 MINS
	/**
	 * 60 × 60 × 1000 = 3,600,000 ms, which fits in an int. Responses report it through
	 * Long.intValue() as "expires". The refresh path writes the equal literal 3600*1000.
	 */
	public static final long ACCESS_TOKEN_EXPIRY                       = 60 * 60 * 1000; // 1 HOUR
	/**
	 * A device code is accepted while createdTime + 300,000 ms is still later than now.
	 * generateDeviceCode reports the equal literal 300 * 1000 to the client.
	 */
	public static final long DEVICE_TOKEN_EXPIRY                       = 5 * 60 * 1000; // 5 Mins
	public static final long TMP_TOKEN_EXPIRY                          = 5 * 60 * 1000; //5 mins
	public static final long AUTHTOOAUTH_EXPIRY                        = 24 * 60 * 60 * 1000; //1 day
	public static final long AUTHTOOAUTH_FAILURE_LIMIT                 = 20;
	public static final int AUTHTOOAUTH_DEFAULT_EXPIRY_IN_DAYS         = 1;
	public static final long AUTHTOOAUTH_COUNT_LOCK_DURAION            = 60 * 60 * 1000; //1hr;
	public static final long AUTHTOOAUTH_LIMIT_EXCEED_LOCK_DURAION     = 60 * 60 * 1000; //1hr;
	public static final String ALLOWED_SERVICES                        = "allowed.services";
	/**
	 * "mobile_secret_key" and "mobile_device_name" are keys in the mobile secret-info JSON.
	 * generateRefreshToken and getClientSecretForMobileClient read them using the literals.
	 */
	public static final String SECRET_KEY                              = "mobile_secret_key";
	public static final String DEVICE_INFO                             = "mobile_device_name";
	/**
	 * getUnConfirmedMobileUserToken stores its retry counter as a refresh-token key under this
	 * literal name.
	 */
	private static final String CONFIRMATION_CODE                      = "confirmation_code_count";
	/**
	 * Internal-token name under which a refresh token records its client-prefixed handshake id;
	 * the generate methods use the literal "handshake.id".
	 */
	public static final String HANDSHAKE_ID                            = "handshake.id";
	
        /**
         * Maps an app-group (space) id, the prefix before the dot in client ids and token hashes,
         * to its space name and two flags. Each constant is built by one of three constructors,
         * and each constructor sets a different subset of fields. Callers test CUSTOM_ORG_SPACE
         * with startsWith, so any id that begins with its id counts as a custom org space.
         */
        public enum OAuthAppGroup
       {
		OAUTH_SPACE("1000","oauth"),
		OAUTH_INTERNAL("1001","oauthinternal",true),
		OAUTH_MOBILEAPP("1002","oauthmobileapp"),
		OAUTH_ORG("1003","oauthorg",true),
		OAUTH_DEVICE("1004","oauthdevice"),
		OAUTH_ORG_EXTERNAL("1005","oauthextorg"),
		/**
		 * This constructor fixes the space name to "customorgSpace" and sets the custom-org flag.
		 * createOAuthClient and isClientAccesable match its id "06" as a prefix, so a group such
		 * as "06789" belongs to this space.
		 */
		CUSTOM_ORG_SPACE("06",true),
		SYSTEM("system","system");
		
		
		/**
		 * Leaves both flags at their false defaults, so OAUTH_SPACE, OAUTH_MOBILEAPP,
		 * OAUTH_DEVICE, OAUTH_ORG_EXTERNAL and SYSTEM report neither an api-key space nor a custom
		 * org space.
		 */
		OAuthAppGroup(String oauthGroupId,String spacename){
			this.oauthGroupID= oauthGroupId;
			this.spaceName= spacename;
		}
		
		OAuthAppGroup(String oauthGroupId,boolean isCustomOrgSpace){
			this.oauthGroupID= oauthGroupId;
			this.spaceName= "customorgSpace";
			this.isCustomOrgSpace = isCustomOrgSpace;
		}
		/**
		 * Field initializers run before each constructor body, so the flag assignments in the
		 * boolean constructors override these defaults.
		 */
		private boolean isApiKeySpace = false;
		private boolean isCustomOrgSpace = false;
		
		/**
		 * Used by OAUTH_INTERNAL and OAUTH_ORG, which pass true and so are the constants whose
		 * getIsApiKeySpace returns true.
		 */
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
		
		/**
		 * Strict lookup. An unknown id throws IllegalArgumentException instead of returning null.
		 */
		public static OAuthAppGroup valueByGroupID(String oauthGroupId)
		{
			return valueByGroupID(oauthGroupId, false);
		}
		
		/**
		 * Exact string equality on the id, called on the constant's side, so a null argument
		 * matches nothing rather than failing. A prefixed custom id such as "06789" is not found
		 * because only "06" itself matches. When silent is true a miss returns null; otherwise it
		 * throws.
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
		 * Matches the enum constant name after upper-casing, not the space name. For example,
		 * "oauth_org" finds OAUTH_ORG, while the space name "oauthorg" finds nothing. Null or
		 * unknown input returns null.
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
		// Single-URL convenience overload. It wraps the URL in a one-element array and passes no
		// home page and no JavaScript domains, with client type 1 and restricted type 0. Scopes
		// come from oauthParam.getScopesDetail(), which can throw OAuthException before anything
		// is written.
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
		// Same as the overload above, but the caller picks the trusted JavaScript domains, the
		// client type code and the restricted type code.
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
		// The next checkClientNamePattern call recompiles from the current configuration, so a
		// configuration change takes effect only after this reset.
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
			oauthNamingAllowedNamesConstraint = Pattern.compile(AccountsConfiguration.getConfiguration("oauth.client.names.not.allowed", ".*zoho.*"));
		}
		if(Util.isValid(clientName))
		{
			if(!oauthNamingAllowedNamesConstraint.matcher(clientName.toLowerCase()).matches())
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		return false;
	}
	

	/**
	 * This method is used to only create OrgBased External clients
	 * 
	 */
	public static JSONObject createOrgOAuthClient(String zuid,String clientName,String domain,String[] redirectURL,List<OAuthScopeDetails> oAuthScopes,String remoteaddress,String uAgent) throws ResourceException, OAuthException{

		return createOAuthClient( OAuthAppGroup.OAUTH_ORG_EXTERNAL.getOAuthAppGroupID(), zuid, clientName, domain,null, redirectURL,null, oAuthScopes,null,AccountsInternalConst.OAuthConstants.OAuthClientType.EXTERNAL_ORG.getType() ,AccountsInternalConst.OAuthRestrictedType.normal_client.getType(),remoteaddress,uAgent );
	}


	/**
	 * Builds the client proto and POSTs it to the app group, then GETs it back. The id, secret and
	 * zid are generated server-side and are only known after that read. The creation is audited,
	 * and the three values are returned as JSON.
	 */
	public static JSONObject createOAuthClient(String appgroupId,String zuid, String clientName, String domain,String homePageUrl,String[] redirectURL,AccountsInternalConst.OAuthConstants.OAuthRedirectType type,List<OAuthScopeDetails> oAuthScopes,String[] trsutedJsDomains, int clientTypeInt,int restrictedTypeint,String remoteaddress,String uAgent) throws ResourceException, OAuthException{
		
		// The int codes pass through their enums, and the enum's own getType() value is what gets
		// stored on the client.
		AccountsInternalConst.OAuthConstants.OAuthClientType ctype = AccountsInternalConst.OAuthConstants.OAuthClientType.getClienType(clientTypeInt);
		int clientType = ctype.getType();
		AccountsInternalConst.OAuthRestrictedType typ= AccountsInternalConst.OAuthRestrictedType.getByType(restrictedTypeint);
		int restrictedType = typ.getType();

		// The name check runs before any proto is built or any write is made, so a refused name
		// leaves no partial client behind.
		if(!checkClientNamePattern(clientName))
		{
			throw new OAuthException(OAuthException.OAuthErrorCode.client_name_not_supported);
		}
		
		// The creator's zuid goes into both createdBy and zid. zid is replaced just below when the
		// group is a custom org space.
		OAuthResourceProto.OAuthAppGroup.OAuthClient.Builder oauth = OAuthResourceProto.OAuthAppGroup.OAuthClient.newBuilder()
				.setCreatedBy(zuid).setZid(zuid).setClientName(clientName)
				.setIsRestricted(restrictedType)
				.setClientType(clientType);

		// For a custom org space the client is owned by the group id itself. For example,
		// appgroupId "06789" becomes the client's zid.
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
                
		// One redirect type applies to every URL in the array. It defaults to SERVER when the
		// caller passes null.
		int typeValue = type != null ? type.getValue() : AccountsInternalConst.OAuthConstants.OAuthRedirectType.SERVER.getValue();

		// Blank entries are skipped. Each stored URL also gets an auto permalink from
		// computeAutoPermaLink, and updateOAuthClient later deletes URLs by that permalink.
		if(redirectURL != null)
		{
			for(String r : redirectURL)
			{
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
		// Each scope is stored under its group id with its scope type and operations int. A null
		// or empty list creates a client with no configured scopes.
		if(oAuthScopes != null && !oAuthScopes.isEmpty())
		{
			for(OAuthScopeDetails indScope : oAuthScopes)
			{
				OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientScopes.Builder  scope = OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientScopes.newBuilder().setScopeId(indScope.getGroupID()).setScopeType(indScope.getScopeType()).setAllowedOperations(indScope.getOperationsAsInt());
				oauth.addOAuthClientScopes(scope);
			}
		}
		// Unlike redirect URLs, domain entries are stored without a validity check, each with its
		// own auto permalink.
		if(trsutedJsDomains != null)
		{
			for(String d : trsutedJsDomains)
			{
				OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthJavaScriptDomains.Builder jsDom = OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthJavaScriptDomains.newBuilder().setDomain(d).setDomainApl(AccountsUtil.computeAutoPermaLink(d));
				oauth.addOAuthJavaScriptDomains(jsDom.build());
			}
		}

		OAuthResource.OAuthClientURI oAuthuri = OAuthResource.getOAuthClientURI(appgroupId);
		// POST returns a URI addressing the new client. The GET on it reads back the
		// server-assigned client id, secret and zid that the JSON reply needs.
		OAuthResource.OAuthClientURI nuri = oAuthuri.POST(oauth.build());

		OAuthResourceProto.OAuthAppGroup.OAuthClient client = nuri.GET();

		String clientZid = client.getClientZid();
		String clientID = client.getClientId();
		String clientSecret = client.getClientSecret();
		String zaid = CSUtil.getZAIDFromZuid(zuid);
		// Recorded as CREATE_OAUTH_CLIENT for the creating user, with the zaid derived from that
		// user's zuid.
		auditOAuth("AaaServer", client.getClientZid(), client.getClientType(), zuid, zaid, remoteaddress, null, null, uAgent, AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.CREATE_OAUTH_CLIENT, System.currentTimeMillis(), null);
		JSONObject jsobj = new JSONObject();
		try {
			jsobj.put("client_id", clientID);
			jsobj.put("client_secret", clientSecret);
			jsobj.put("client_zid",clientZid);
			
		}
		catch (JSONException e) {
			LOGGER.log(Level.WARNING,"Json exception ",e);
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
		// Uses the 120,000 ms GRANT_TOKEN_EXPIRY as the validity.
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

		// Params are validated here only if nobody validated them yet. The OAuthException's own
		// error code becomes the response error.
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
			scopedtails = OAuthScope.getasScopeDetails(oAuthscopedtails);			
		}
		catch (OAuthException e) {
			response.setErrorMessage(OAuthException.OAuthErrorCode.invalid_scope);
			return response;
		}

		// Only checked when a zaid is known. A policy value of "true" (case-insensitive) for
		// API_ACCESS_ALLOWED stops the flow with access_denied_admin before any grant is written.
		if(zaid != null)
		{
			AccountsProto.Account.Policy pol = Accounts.getPolicyURI(zaid, "API_ACCESS_ALLOWED").GET();

			if(pol != null && "true".equalsIgnoreCase(pol.getPolicyValue()))
			{
				response.setErrorMessage(OAuthException.OAuthErrorCode.access_denied_admin);
				return response;
			}
		}
		// With no zuid from the caller, the username parameter stands in as the grant's user id.
		zuid = zuid != null ? zuid : oauthParams.getUsername();
		// An empty scope list gives invalid_scope. Otherwise the delegate writes the grant, and
		// the token type is set afterwards whether or not the delegate recorded an error.
		if(scopedtails == null || scopedtails.isEmpty())
			response.setErrorMessage(OAuthException.OAuthErrorCode.invalid_scope);
		else
		{
			generateAuthorizationCode(zuid, zaid, scopedtails, response, oauthParams,validityInLong);
			response.setTokenType(AccountsInternalConst.OAuthConstants.OAuthTokenType.authorization_code);
		}
		return response;
	}

	/**
	 * generate Authorization code
	 */
	private static OAuthResponse generateAuthorizationCode(String userZuid, String zaid, List<ScopeDetails> scopes,
														   OAuthResponse response, OAuthParams oauthParams, long expiry) throws ResourceException {
		OAuthGrantToken.Builder oauthBuild = OAuthGrantToken.newBuilder().setRedirectUrl(oauthParams.getRedirectUri()).setGrantType(oauthParams.getGrantType().name())
				.setAccessType(oauthParams.getAccessType().getValue()).setExpiryTime(System.currentTimeMillis() + expiry);
		// only a mobile app's grant carries token info (a message field takes no null)
		if (oauthParams.getGrantTokenInfo() != null) {
			oauthBuild.setGrantTokenInfo(oauthParams.getGrantTokenInfo());
		}

		// For org OAuth the grant's subject is an org, not the user. The user zid is only set here
		// for ordinary grants; the org branch below sets it to the first approved org's zid.
		boolean isorgoauth = oauthParams.isOrgOAuth();

		if (!isorgoauth) {
			oauthBuild.setUserZid(userZuid);
		}

		// Three request parameters drive the org and application info: "approvedOrgs" entries of
		// the form service.zid, a JSON map in "applicationSelected", and a JSON map in
		// "customoauthAppData".
		String[] approvedOrgsFromParams = oauthParams.getParameterArray("approvedOrgs");

		String applicationSelected = oauthParams.getParameter("applicationSelected");
		String customoauthAppData = oauthParams.getParameter("customoauthAppData");

		List<String> servicesWithNoOrgs = new ArrayList<String>();
		// All three org sources share one try block. Any exception records general_error, but
		// execution continues, and the grant is still posted below with whatever org info was
		// added before the failure.
		try {
			//generate token to service orgs based on approvedorgs list
			if (approvedOrgsFromParams != null) {
				// getOrgInfo keeps entries of the form "service.zid" that match the user's org
				// details. Entries without exactly one dot become excluded services, and scopes of
				// those services are left out of the grant below.
				RequestOAuthOrgInfo orgInf = getOrgInfo(oauthParams, approvedOrgsFromParams, userZuid);
				servicesWithNoOrgs = orgInf.getExcludedService();
				if (!servicesWithNoOrgs.isEmpty() && Boolean.parseBoolean(AccountsConfiguration
						.getConfiguration("oauth.no.org.usage.log", "false"))) {
					LOGGER.log(Level.INFO, "OAuth servicesWithNoOrgs usage client {0}", oauthParams.getClientId());
				}

				List<OAuthTokenOrgInfo> tokOrg = orgInf.getOrgInfo();

				// Ordinary grants keep every approved org, each with its service name, zid and zid
				// type, so the later access and refresh tokens can copy them.
				if (!isorgoauth) {
					for (OAuthTokenOrgInfo oat : tokOrg) {

						OAuthGrantTokenOrgInfo.Builder grntTokenorgInfo = OAuthGrantTokenOrgInfo.newBuilder().setServiceName(oat.getServiceName())
								.setZid(oat.getZid()).setZidtype(oat.getZidType());

						oauthBuild.addOAuthGrantTokenOrgInfo(grntTokenorgInfo);

					}
				}

				// For org OAuth only the first approved org counts. Its zid and zid type become
				// the grant's subject. With no matched org, get(0) throws, which the surrounding
				// catch turns into general_error.
				if (isorgoauth) {
					oauthBuild.setUserZid(tokOrg.get(0).getZid());
					oauthBuild.setZidType(tokOrg.get(0).getZidType());
					// A service-org subject gets its org type from the service name, and the
					// client is recorded as approved for that service org. An app-account subject
					// is handled the same way through the account-org table.
					if (tokOrg.get(0).getZidType() == ZIDType.SERVICEORG.getZidTypeAsInt()) {

						OrgType orgtype = OrgType.getServiceOrgType(tokOrg.get(0).getServiceName());
						oauthBuild.setOrgType(orgtype.getType());
						OAuthDBUtil.addServiceOrgApprovedClients(
								ServiceOrgUtil.getconvertedOrgType(orgtype.getType()), orgtype.getType(), tokOrg.get(0).getZid(),
								oauthParams.getOAuthClientObject().getClientZid(), oauthParams.getRemoteAddr(), oauthParams.getUserAgent(240), scopes);

					} else if (tokOrg.get(0).getZidType() == ZIDType.APPACCOUNT.getZidTypeAsInt()) {

						OrgType orgtype = OrgType.getAppAccountOrgType(tokOrg.get(0).getServiceName());
						oauthBuild.setOrgType(orgtype.getType());
						OAuthDBUtil.addAccountOrgApprovedClients(zaid, tokOrg.get(0).getZid(), orgtype.getType(), oauthParams.getOAuthClientObject().getClientZid(), oauthParams.getRemoteAddr(), oauthParams.getUserAgent(240), scopes);

					}
				}
			}
			//applications
			if (applicationSelected != null) {

				JSONObject applicationZids = new JSONObject(applicationSelected);

				Map<String, RequestOAuthOrgInfo> applicationOrgInfo = oauthParams.getOrgInfoDetail(Long.parseLong(userZuid));
				for (String serv : applicationOrgInfo.keySet()) {
					RequestOAuthOrgInfo thisApplication = applicationOrgInfo.get(serv);
					if (thisApplication.isApplicationBased()) {
						OAuthGrantTokenOrgInfo.Builder grntTokenorgInfo = OAuthGrantTokenOrgInfo.newBuilder().setServiceName(serv)
								.setZid(applicationZids.getString(serv))
								.setZidtype(ZIDType.APPLICATION_BASED.getZidTypeAsInt());
						oauthBuild.addOAuthGrantTokenOrgInfo(grntTokenorgInfo);
					}
				}
			}
			// Each key of customoauthAppData is a service name. An entry is added only when that
			// service's configuration has "enable.customoauth.prompt" set to true.
			if (customoauthAppData != null) {

				JSONObject applicationIds = new JSONObject(customoauthAppData);
				Iterator<String> keys = applicationIds.keys();

				while (keys.hasNext()) {

					String servicename = keys.next();

					String iscustomPromptEnabled = AppConfiguration.getConfiguration(servicename, "enable.customoauth.prompt", "false");

					if (iscustomPromptEnabled.equalsIgnoreCase("true")) {

						OAuthGrantTokenOrgInfo.Builder grntTokenorgInfo = OAuthGrantTokenOrgInfo.newBuilder().setServiceName(servicename)
								.setZid(applicationIds.getString(servicename))
								.setZidtype(ZIDType.APPLICATION_BASED.getZidTypeAsInt());
						oauthBuild.addOAuthGrantTokenOrgInfo(grntTokenorgInfo);

					}

				}


			}
		} catch (Exception e) {
			response.setErrorMessage(OAuthErrorCode.general_error);
		}

		// The first scope the user may not access sets restricted_scope and stops the loop. Scopes
		// added before it stay in the builder, and the grant is still posted below.
		for (ScopeDetails scope : scopes) {
			if (!OAuthScope.isRequestedScopeAccessableToUser(userZuid, scope.getScopeID(), scope.getOperationsAsInt(), scope.getScopeExposedType(), OAuthRequestType.EXTERNAL)) {
				response.setErrorMessage(OAuthErrorCode.restricted_scope);
				break;
			}

			OAuthGrantTokenScopes.Builder tokenScope = OAuthGrantTokenScopes.newBuilder().setScopeId(scope.getScopeID());
			// The scope builder is created first but never added for a service the user approved
			// with no org, so that scope is left out of the grant.
			if (servicesWithNoOrgs.contains(scope.getServiceName())) {
				continue;
			}

			// Operations are normalized. If the NONE bit is set, no allowed operations are
			// written. If ALL is set, every operation is granted. If WRITE is set, every write
			// operation is granted. Otherwise the requested bits are kept, so a read-only request
			// stays read-only.
			if (!scope.getOperationsAsBitSet().get(OAuthScopeOperation.NONE.getValue())) {
				if (scope.getOperationsAsBitSet().get(OAuthScopeOperation.ALL.getValue())) {
					tokenScope.setAllowedOperations(OAuthScope.getAllOperationsAsInt());
				} else if (scope.getOperationsAsBitSet().get(OAuthScopeOperation.WRITE.getValue())) {
					tokenScope.setAllowedOperations(OAuthScope.getAllWriteOperationsAsInt());
				} else {
					tokenScope.setAllowedOperations(scope.getOperationsAsInt());
				}
			}
			oauthBuild.addOAuthGrantTokenScopes(tokenScope);
		}

		// The space comes from the client id prefix. For example, "1002.abc" posts into group
		// "1002", and an id without a dot goes to "1000".
		String spaceID = getOAuthGroupForClientID(oauthParams.getClientId());
		OAuthGrantTokenURI accessURI = getOAuthGrantTokenURI(spaceID, oauthParams.getClientId());
		OAuthGrantTokenURI resp = accessURI.POST(oauthBuild.build());
		// The raw code is read from the request URI's "Token" attribute; the stored row is
		// identified by resp's resource instance, which is what the audit records.
		response.setCode((String) accessURI.getAttribute("Token"));

		// A "-1" user id marks a grant without a real user, and no audit entry is written for it.
		if (!"-1".equalsIgnoreCase(userZuid)) {
			OAuthAuditOpeation auditop = OAuthAuditOpeation.GENERATE_GRANT_TOKEN;
			Ticket ticket = null;
			int idp = -1;
			try {
				// The audit operation and identity provider are worked out from the session. A
				// Ticket session on an internal mobile client for a new user counts as a mobile
				// sign-up. Otherwise the temporary auth-token data in the thread local can mark a
				// sign-up and supply "IDP".
				if (IAMUtil.getCurrentUser() instanceof Ticket) {
					ticket = (Ticket) IAMUtil.getCurrentUser();
					if (getClienType(oauthParams.getOAuthClientObject().getClientType()).isInternalMobileClient() && ticket.isNewUser()) {
						auditop = OAuthAuditOpeation.MOBILE_SIGN_UP_GRANT_TOKEN;
					}
					if (ticket.getPrimarySignInMode() != null) {
						idp = ticket.getPrimarySignInMode().getPrimaryMode();
					}
				} else {
					if (com.adventnet.iam.internal.Util.getTempAuthTokenDataFromThreadLocal() != null) {
						JSONObject atdetails = com.adventnet.iam.internal.Util.getTempAuthTokenDataFromThreadLocal();
						if (atdetails.optBoolean("isSignup")) {
							auditop = OAuthConstants.OAuthAuditOpeation.MOBILE_SIGN_UP_GRANT_TOKEN;
						}
						if (atdetails.has("IDP")) {
							idp = atdetails.getInt("IDP");
						}
					}
				}
				// Audit failures, including session lookup failures, are logged and never fail the
				// grant; the response already holds the code.
				auditOAuth("AaaServer", oauthParams.getOAuthClientObject().getClientZid(), oauthParams.getOAuthClientObject().getClientType(), userZuid, zaid, oauthParams.getRemoteAddr(), resp.getResourceInstance(), null, oauthParams.getUserAgent(240), auditop, System.currentTimeMillis(), null, oauthParams.isClientPortal(), idp);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception while pushing OAuthaudit", e);
			}
		}
		oauthParams.deleteGrantToken();

		return response;
	}

	/**
	 * Validate Code, refresh Token, client Details and Generate AccessToken
	 */
	public static OAuthResponse generateAccessToken(OAuthParams oauthParams) throws ResourceException, OAuthException, IAMException {
		OAuthAccessGrantType gtype = oauthParams.getGrantType();
		OAuthResponse response = new OAuthResponse();
		String deviceId = null;
		if (gtype != null && gtype == OAuthAccessGrantType.authorization_code) {
			String grntToken = oauthParams.getCode();
			if (!Util.isValid(grntToken)) {
				response.setErrorMessage(OAuthErrorCode.invalid_code);
				return response;
			}

			// getClientSecretForMobileClient may already have loaded and stored the grant in
			// params. Otherwise it is fetched by hash with its scope and org-info rows.
			// getTokenHash(…, false) returns null for a malformed code, which skips the lookup and
			// leads to invalid_code.
			OAuthGrantToken grnttoken = oauthParams.getOauthGrantToken();
			String tokenHash = getTokenHash(grntToken, false);

			if (grnttoken == null && tokenHash != null) {
				grnttoken = getOAuthGrantTokenURI(oauthParams.getOAuthClientObject().getParent().getOauthAppGroupId(), oauthParams.getClientId(), tokenHash).
						addSubResource(RESOURCE.OAUTHGRANTTOKENSCOPES.table()).
						addSubResource(RESOURCE.OAUTHGRANTTOKENORGINFO.table()).
						GET();

			}


			// A grant owned by "-1" is treated like a missing grant, giving invalid_code, or
			// invalid_client when the params hold no client.
			if (grnttoken != null && !"-1".equalsIgnoreCase(grnttoken.getUserZid())) {
				// Strict comparison: at exactly the expiry millisecond the grant is already
				// expired.
				if (grnttoken.getExpiryTime() > System.currentTimeMillis()) {

					//Masking
					LogsThreadLocal.encryptAndSetUserInfo(grnttoken.getGrantToken(), grnttoken.getUserZid(), CSUtil.getZAIDFromZuid(grnttoken.getUserZid()));

					OAuthClient authClient = oauthParams.getOAuthClientObject();
					// Exact, case-sensitive secret comparison against the stored client secret.
					if (authClient.getClientSecret().equals(oauthParams.getClientSecret())) {
						// Self clients are exempt from the redirect match because their grants may
						// be created with an empty redirect URL (see getGrantToken).
						if (grnttoken.getRedirectUrl().equals(oauthParams.getRedirectUri())
								|| authClient.getClientType() == OAuthClientType.SELF_CLIENT.getType()) {
							String refreshToken = null;
							String refTokenHash = null;
							// Only offline grants get a refresh token. refTokenHash then ties the
							// new access token to it, and stays null for online grants.
							if (grnttoken.getAccessType() == OAuthAccessType.OFFLINE.getValue()) {
								refreshToken = generateRefreshToken(grnttoken, oauthParams);
								refTokenHash = getTokenHash(refreshToken, false);
								// For mobile clients the device info from the secret JSON is tried
								// as JSON. Only when parsing fails is it treated as a plain device
								// id, the client linked to that device, and the id returned in the
								// response. JSON device info is left for the refresh-token flow.
								// Failures here are logged only.
								if (authClient.getClientType() == OAuthClientType.MOBILE_APP.getType() || authClient.getClientType() == OAuthClientType.SSO_MOBILEAPP.getType()) {
									response.setInternalAppStatus(true);
									try {
										String deviceInfo = oauthParams.getSecretInfo().optString("mobile_device_name");
										if (Util.isValid(deviceInfo)) {
											try {
												new JSONObject(deviceInfo);
											} catch (JSONException e) {
												deviceId = deviceInfo;
												OAuthDBUtil.addAccessedClientsToUserDevice(deviceInfo, oauthParams.getOAuthClientObject(), refTokenHash, grnttoken.getUserZid());
											}
										}
									} catch (Exception e) {
										LOGGER.log(Level.WARNING, null, e);
									}
								}
								response.setRefreshToken(refreshToken);
							}

							//check user has blocked email scope
							boolean isEmailRequired = isEmailRequired(grnttoken);
							if(isEmailRequired) {
								String jwtStr = getJWT(grnttoken.getUserZid(),oauthParams.getOAuthClientObject());
								response.setJWT(jwtStr);
							}

							// The access token is built from the grant's scopes and org info,
							// except for SSO mobile apps, and carries the refresh token hash when
							// one was issued.
							String accessToken = generateAccessToken(grnttoken, refTokenHash, oauthParams);

							response.setAccessToken(accessToken);
							response.setTokenType(OAuthTokenType.Bearer);
							response.setDeviceId(deviceId);
							response.setExpires(Long.valueOf(ACCESS_TOKEN_EXPIRY).intValue());

							// SSO mobile apps also get a mobile access grant recorded for the user
							// and client.
							if (oauthParams.getOAuthClientObject().getClientType() == OAuthClientType.SSO_MOBILEAPP.getType()) {
								OAuthDBUtil.addMobileAccessGrant(null, grnttoken.getUserZid(), oauthParams.getOAuthClientObject().getClientZid(), oauthParams.getRemoteAddr(), oauthParams.getUserAgent(240));
							}
						} else {
							response.setErrorMessage(OAuthErrorCode.invalid_redirect_uri);
						}
					} else {
						response.setErrorMessage(OAuthErrorCode.invalid_client_secret);
					}
				} else {
					LOGGER.log(Level.INFO, "Grant Expired ");
					response.setErrorMessage(OAuthErrorCode.invalid_code);
				}
			} else {
				if (oauthParams.getOAuthClientObject() == null) {
					response.setErrorMessage(OAuthErrorCode.invalid_client);
				} else {
					response.setErrorMessage(OAuthErrorCode.invalid_code);
				}
			}
			// The grant is deleted by hash on every path where a hash could be computed, success
			// or failure, so a code can be presented only once.
			if (tokenHash != null) {
				getOAuthGrantTokenURI(oauthParams.getOAuthClientObject().getParent().getOauthAppGroupId(), oauthParams.getClientId(), tokenHash).DELETE();
			}
		} else {

			response.setErrorMessage(OAuthErrorCode.invalid_grant);
		}
		return response;
	}

	/**
	 * Exchanges an approved device code for tokens. Codes older than DEVICE_TOKEN_EXPIRY give
	 * invalid_code. Offline device tokens also get a refresh token, and the device-token row is
	 * deleted at the end on every non-null path.
	 */
	public static OAuthResponse generateAccessToken(OAuthDeviceToken deviceToken, OAuthParams oauthParams) throws ResourceException, OAuthException, IAMException {
		OAuthResponse response = new OAuthResponse();
		if (deviceToken != null) {
			// device codes are valid for five minutes
			if (deviceToken.getCreatedTime() + DEVICE_TOKEN_EXPIRY > System.currentTimeMillis()) {
				String refreshToken = null;
				if (deviceToken.getAccessType() == OAuthAccessType.OFFLINE.getValue()) {
					refreshToken = generateRefreshToken(deviceToken, oauthParams);
					// Marks the response as an internal app when the client is a mobile app or an
					// SSO mobile app.
					response.setInternalAppStatus(oauthParams.getOAuthClientObject().getClientType() == OAuthClientType.MOBILE_APP.getType() || oauthParams.getOAuthClientObject().getClientType() == OAuthClientType.SSO_MOBILEAPP.getType());
					response.setRefreshToken(refreshToken);
				}

				//check user has blocked email scope
				boolean isEmailRequired = isEmailRequired(deviceToken);
				if(isEmailRequired) {
					String jwtStr = getJWT(deviceToken.getUserZid(),oauthParams.getOAuthClientObject());
					response.setJWT(jwtStr);
				}

				// The raw refresh token is passed on; the callee hashes it and may not set it when
				// it is null.
				String accessToken = generateAccessToken(deviceToken, refreshToken, oauthParams);

				response.setAccessToken(accessToken);
				response.setTokenType(OAuthTokenType.Bearer);
				response.setExpires(Long.valueOf(ACCESS_TOKEN_EXPIRY).intValue());

			} else {
				LOGGER.log(Level.INFO, "Grant Expired ");
				response.setErrorMessage(OAuthErrorCode.invalid_code);
			}
		} else {
			if (oauthParams.getOAuthClientObject() == null) {
				response.setErrorMessage(OAuthErrorCode.invalid_client);
			} else {
				response.setErrorMessage(OAuthErrorCode.invalid_code);
			}

		}
		if (deviceToken != null) {
			getOAuthDeviceTokenURI(oauthParams.getOAuthClientObject().getParent().getOauthAppGroupId(), oauthParams.getClientId(), deviceToken.getDeviceToken())
					.DELETE();
		}
		return response;
	}

	/**
	 * Plain user token: no org zid (-1), USER zid type and no service-org type (-1).
	 */
	public static String generateUserInternalRefreshToken(User user, String clientID, String zuid, String[] scopes, String zaid, String ipAddress, String userAgent) throws ResourceException, OAuthException, IAMException {
		return generateUserInternalRefreshToken(user, clientID, zuid, -1, ZIDType.USER, -1, scopes, zaid, ipAddress, userAgent);
	}

	/**
	 * Resolves the client in the space given by the client id prefix. The token is created active
	 * (status 1) with no handshake id.
	 */
	public static String generateUserInternalRefreshToken(User user, String clientID, String zuid, long zid, ZIDType zidType, int soidType, String[] scopes, String zaid, String ipAddress, String userAgent) throws ResourceException, OAuthException, IAMException {
		if (!Util.isValid(clientID)) {
			throw new OAuthException(OAuthErrorCode.invalid_client);
		}
		OAuthClient authClient = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(getOAuthGroupForClientID(clientID), clientID, false);
		return generateUserInternalRefreshToken(user, authClient, zuid, zid, zidType, soidType, scopes, zaid, null, ipAddress, userAgent, 1);
	}

	/**
	 * Only USER_INTERNAL clients may get user internal refresh tokens. A null client or any other
	 * type gives invalid_client.
	 */
	public static String generateUserInternalRefreshToken(User user, OAuthClient client, String zuid, long zid, ZIDType zidType, int soidType, String[] scopes, String zaid,String handShakeId,String ipAddress,String userAgent,int status) throws ResourceException, OAuthException, IAMException{
		if(client!=null && client.getClientType() == OAuthClientType.USER_INTERNAL.getType()){
			return generateUserInternalRefreshToken(user, client, zuid, zid, zidType, soidType, scopes, zaid, handShakeId, ipAddress, userAgent, status, null);
		}
		throw new OAuthException(OAuthErrorCode.invalid_client);
	}

	/**
	 * Creates an internal refresh token for a user, optionally bound to one org, with scopes from
	 * the client configuration or the caller. It can also record a handshake id and cache it. The
	 * token is POSTed, audited, and the raw token returned.
	 */
	public static String generateUserInternalRefreshToken(User user, OAuthClient client, String zuid, long zid, ZIDType zidType, int soidType, String[] scopes, String zaid,String handShakeId,String ipAddress,String userAgent,int status, OAuthAuditOpeation operaton) throws ResourceException, OAuthException, IAMException{
		String groupId=client.getParent().getOauthAppGroupId();
		boolean isclientportal = false;
		// For a client-portal account the call must run on a client server or a shared client
		// server. The client must belong to that portal's group (group id equal to the zaid) or to
		// the "CLIENT" group.
		if(ClientPortalUtil.isClientAccount(zaid)){
			if(!ClientPortalUtil.isClientServer() && !ClientPortalUtil.isSharedClientServer()){
				throw new OAuthException(OAuthErrorCode.invalid_request);
			}
			if(!groupId.equalsIgnoreCase(zaid) && !groupId.equalsIgnoreCase(AccountType.CLIENT.name())){
				throw new OAuthException(OAuthErrorCode.invalid_client);
			}
			isclientportal = true;
		}
		// The zid type stored is USER even when zidType names an org; the org binding is added
		// below as an org-info row instead.
		OAuthRefreshToken.Builder accBuilder=OAuthRefreshToken.newBuilder().setUserZid(zuid).setZidType(ZIDType.USER.getZidTypeAsInt());
		accBuilder.setIsActive(status);
		// An explicit audit operation wins. Otherwise the operation is derived from the status,
		// for example active versus waiting for activation.
		OAuthAuditOpeation operation = (operaton != null) ? operaton : AccountsInternalConst.OAuthRefreshTokenStatus.getAuditStatusForGeneratingRefreshToken(status, true);
		// The stored handshake id is prefixed with the client zid. For example, client zid "C1"
		// and id "h9" give "C1_h9", the same form activateToken and
		// getInternalTokenMappedToHandshakeId expect.
		if(handShakeId!=null){
			handShakeId = client.getClientZid() + "_"+handShakeId;
			OAuthInternalToken auditDetials = OAuthInternalToken.newBuilder().setTokenName("handshake.id").setTokenValue(handShakeId).build();
			accBuilder.addOAuthInternalToken(auditDetials);
		}
		// When the client property says scopes come from the client, no scope rows are stored.
		// getOAuthClientDetails then resolves scopes from the client's default scopes each time a
		// token is validated.
		String value = getClientPropertyValue(client, OAuthClientPropertiesConstants.OAUTH_INTERNAL_SCOPES_FETCH_FROM_CLIENT.getOAuthClientProperty());
		if(!Boolean.parseBoolean(value)){
			List<ScopeDetails> scopeDetails;
			boolean scopeCheckDone = false;
			// With no scopes configured on the client, the caller's scope names are used and each
			// is checked for accessibility below. With configured scopes, the client's default
			// scopes are used and the per-scope check is skipped.
			if(client.getOAuthClientScopesList() == null || client.getOAuthClientScopesList().isEmpty()){
				scopeDetails=OAuthScope.getasScopeDetails(OAuthScope.getScopesDetail(scopes, false));
			}
			else {
				scopeDetails = OAuthScope.getOAuthDefaultScope(user.getZuid(), client.getOAuthClientScopesList(), OAuthRequestType.INTERNAL);
				scopeCheckDone = true;
			}
			
			// A resolved list that is null or empty gives invalid_scope; a token with no scope
			// rows is not created.
			if(scopeDetails==null || scopeDetails.isEmpty()){
				throw new OAuthException(OAuthErrorCode.invalid_scope);
			}
			for(ScopeDetails scope:scopeDetails){
				if(!scopeCheckDone){
					if(!OAuthScope.isRequestedScopeAccessableToUser(String.valueOf(user.getZUID()), scope.getScopeID(), scope.getOperationsAsInt(),scope.getScopeExposedType(), OAuthRequestType.INTERNAL)){
						throw new OAuthException(OAuthErrorCode.restricted_scope);
					}
				}
				OAuthRefreshTokenScopes.Builder authScope=OAuthRefreshTokenScopes.newBuilder().setScopeId(scope.getScopeID()).setAllowedOperations(scope.getOperationsAsInt());
				accBuilder.addOAuthRefreshTokenScopes(authScope);
			}
		}
		// Only active tokens record user approval. Passing null scopes makes
		// addApprovedScopeToUser store the INTERNALTOKEN placeholder scope.
		if(status == 1) {
			addApprovedScopeToUser(user, client.getClientZid(),null, ipAddress, userAgent);
		}
		OAuthRefreshTokenOrgInfo.Builder orgInfo=null;
		// Org binding: APPACCOUNT and SERVICEORG each add one org-info row. The service name comes
		// from OrgType.valueOf with the last flag true for app accounts and false for service
		// orgs. Other zid types add none.
		if(zidType==ZIDType.APPACCOUNT){
			orgInfo=OAuthRefreshTokenOrgInfo.newBuilder().setZidtype(zidType.getZidTypeAsInt()).setZid(zid+"").setServiceName(OrgType.valueOf(soidType,true,true).getServiceName());
			accBuilder.addOAuthRefreshTokenOrgInfo(orgInfo);
		}
		if(zidType==ZIDType.SERVICEORG){
			orgInfo=OAuthRefreshTokenOrgInfo.newBuilder().setZidtype(zidType.getZidTypeAsInt()).setZid(zid+"").setServiceName(OrgType.valueOf(soidType,true,false).getServiceName());
			accBuilder.addOAuthRefreshTokenOrgInfo(orgInfo);
		}
		OAuthRefreshTokenURI rft=OAuthResource.getOAuthRefreshTokenURI(groupId, client.getClientId());
		// getResourceInstance is the stored identifier of the new token; it is what gets cached
		// and audited, while the raw token is read from the "Token" attribute.
		String resp= rft.POST(accBuilder.build()).getResourceInstance();
		// The handshake-to-token mapping is cached only when caching is enabled.
		// getInternalTokenMappedToHandshakeId falls back to the internal-token row otherwise.
		if(handShakeId!=null && BeanProxy.isCacheEnabled()){
			MemCacheKey key = MemCacheInternalUtil.getHandShakeToTokenMapping(handShakeId);
			MemCacheInternalUtil.putString(MemCacheConstants.OPTIONAL_POOL,key,resp);
		}
		// The audit names the calling service when one is bound to the request, otherwise
		// "AaaServer".
		Service remoteService=com.adventnet.iam.internal.Util.getCurrentService();
	    String remoteServiceName ="AaaServer";
	    if(remoteService!=null){
	    	remoteServiceName=remoteService.getServiceName();
	    }
		auditOAuth(remoteServiceName, client.getClientZid(), client.getClientType(), zuid, zaid, ipAddress, resp, null,userAgent,operation,System.currentTimeMillis(),null,isclientportal);
		return (String) rft.getAttribute("Token");
	}

	/**
	 * Org token that is active (status 1) with no handshake id.
	 */
	public static String generateInternalOrgRefreshToken(String clientID, String zid,ZIDType zidType,int soidtype,String[] scopes,String zaid, String ipAddress,String userAgent) throws ResourceException, OAuthException, IAMException{
		return generateInternalOrgRefreshToken(clientID, zid, zidType, soidtype, scopes, zaid, ipAddress, userAgent,null,1);
	}
	public static String generateInternalOrgRefreshToken(String clientID, String zid,ZIDType zidType,int soidtype,String[] scopes,String zaid, String ipAddress,String userAgent,String handShakeId,int status) throws ResourceException, OAuthException, IAMException{
		if(!Util.isValid(clientID)){
			throw new OAuthException(OAuthErrorCode.invalid_client);
		}
		OAuthClient authClient=com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(getOAuthGroupForClientID(clientID),clientID,false);
		return generateInternalOrgRefreshToken(authClient, zid, zidType, soidtype, scopes, zaid, ipAddress, userAgent, handShakeId, status);
	}
	
	/**
	 * Creates an org internal refresh token for APPACCOUNT_INTERNAL clients. The org zid is stored
	 * as the token's subject with the given zid type and org type. Scopes follow the same
	 * client-versus-caller rule as the user variant, but every scope is checked for accessibility
	 * by the org, even scopes configured on the client.
	 */
	public static String generateInternalOrgRefreshToken(OAuthClient client, String zid,ZIDType zidType,int soidtype,String[] scopes,String zaid, String ipAddress,String userAgent,String handshakeId,int status) throws ResourceException, OAuthException{
		if(client!=null && client.getClientType() == OAuthClientType.APPACCOUNT_INTERNAL.getType()){
			// Only org zid types are allowed here; a user zid type gives invalid_grant.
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
				// The first scope the org cannot access throws restricted_scope, and nothing is
				// posted.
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
			// Org tokens are audited with a null zaid.
			auditOAuth(remoteServiceName, client.getClientZid(), client.getClientType(), zid, null, ipAddress, resp, null,userAgent,operation,System.currentTimeMillis(),null,isclientportal);
			return (String) rft.getAttribute("Token");
		}
		throw new OAuthException(OAuthErrorCode.invalid_client);
	}

	/**
	 * Issues an access token for an internal client from its refresh token. The token is checked
	 * for owner, active status, a live user (for zid type 1) and client-portal placement. Only the
	 * subject and org info are copied; for internal client types getOAuthClientDetails fills in
	 * scopes at validation time from the refresh token or the client.
	 */
	public static String generateInternalAccessToken(String clientID, String zid, String refreshToken, String ipAddress,String userAgent) throws ResourceException, OAuthException, IAMException{
		String appGroupID = getOAuthGroupForClientID(clientID);
		OAuthClient authClient=com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(appGroupID,clientID,false);
		if(authClient!= null && ((authClient.getClientType()==OAuthClientType.APPACCOUNT_INTERNAL.getType()) || (authClient.getClientType()==OAuthClientType.USER_INTERNAL.getType()))){
			// Hashing falls back to the input, so a token that does not split into two or three
			// parts is looked up as given.
			String Tokenhash=OAuth2Util.getTokenHash(refreshToken,true);
			OAuthRefreshToken refToken=com.adventnet.iam.internal.Util.oAuthInternalAPI.getRefreshToken(appGroupID, clientID, Tokenhash,true);
			if(refToken!=null){
				// An optional zid must equal the token's owner, compared case-insensitively.
				if(Util.isValid(zid) && !zid.equalsIgnoreCase(refToken.getUserZid())){
					throw new OAuthException(OAuthErrorCode.invalid_user);
				}
				// Only status 1 is usable; 0 and the status 2 set by checkAndDeleteSSOToken give
				// inactive_refreshtoken.
				if(refToken.getIsActive()!=1){
					throw new OAuthException(OAuthErrorCode.inactive_refreshtoken);
				}
				if(refToken.getZidType()==1){
					User createdUser = com.adventnet.iam.internal.Util.USERAPI.getUser(IAMUtil.getLong(refToken.getUserZid()));
					if(createdUser == null || !createdUser.isActive()){
						throw new OAuthException(OAuthErrorCode.invalid_user);
					}
				}
				boolean isclientportal = false;
				String zaid = CSUtil.getZAIDFromZuid(refToken.getUserZid());
				if(Util.isValid(zaid) && ClientPortalUtil.isClientAccount(zaid)){
					if(	!ClientPortalUtil.isClientServer() && !ClientPortalUtil.isSharedClientServer()){
						throw new OAuthException(OAuthErrorCode.invalid_request);
					}
					if(!appGroupID.equalsIgnoreCase(zaid) && !appGroupID.equalsIgnoreCase(AccountType.CLIENT.name())){
						throw new OAuthException(OAuthErrorCode.invalid_client);
					}
					isclientportal = true;
				}
				// The refresh-token value stored here is the refresh token's stored identifier,
				// which later lookups use with the hashed flag.
				OAuthAccessToken.Builder accBuilder=OAuthAccessToken.newBuilder().setUserZid(refToken.getUserZid()).setZidType(refToken.getZidType());
				accBuilder.setRefreshToken(refToken.getRefreshToken());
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
				LogsThreadLocal.encryptAndSetUserInfo(refToken.getRefreshToken(), refToken.getUserZid(), zaid);
				auditOAuth(remoteServiceName, authClient.getClientZid(), authClient.getClientType(), refToken.getUserZid(), zaid, ipAddress, resp.getResourceInstance(), Tokenhash,userAgent,OAuthAuditOpeation.GENERATE_ACCESSTOK_REFRESH,System.currentTimeMillis(),null,isclientportal);
				return (String) rftUri.getAttribute("Token");
			}
			// A missing refresh token gives invalid_code, and a missing or non-internal client
			// gives invalid_client.
			throw new OAuthException(OAuthErrorCode.invalid_code);
		}
		throw new OAuthException(OAuthErrorCode.invalid_client);
	}

	/**
	 * Builds the id-token claims. The primary email is read through a subresource filtered on
	 * IS_PRIMARY, with a direct user-email read as fallback. Fixed "iss" and "at_hash" strings are
	 * added, then email, email_verified and sub, but only when an email was found. azp and aud are
	 * both the client id, and iat and exp are in seconds.
	 */
	private static JSONObject getPayLoad(String zuid, OAuthClient client) throws JSONException, ResourceException {
		String zaid = CSUtil.getZAIDFromZuid(zuid);
        AccountsProto.Account.User user = Accounts.getUserURI(zaid, zuid).addSubResource(
        		Accounts.RESOURCE.USEREMAIL.table(),
                new Criteria(Accounts.RESOURCE.USEREMAIL.IS_PRIMARY, true)
        ).GET();
        UserEmail email = user.getUserEmailList() != null && user.getUserEmailList().size() > 0 ? user.getUserEmailList().get(0) : null;
        if(email == null){
            email = Accounts.getUserEmailURI(zaid, zuid).GET();
        }
		JSONObject jobj = new JSONObject();
		jobj.put("iss", "accounts.zoho.com");
		jobj.put("at_hash", "HK6E_P6Dh8Y93mRNtsDB1Q");
		if(email!=null){
			jobj.put("email_verified", email.getIsVerified());
			jobj.put("email", email.getEmailId());
			jobj.put("sub", getUserClaimID(user, client));
		}
		jobj.put("azp", client.getClientId());
		jobj.put("aud", client.getClientId());

		jobj.put("iat", getTimeInSeconds());
		jobj.put("exp", getTimeInSeconds()+JWT_EXPIRY_TIME);
		return jobj;
	}

	/**
	 * Integer division truncates. For example, 5,999 ms becomes 5 seconds.
	 */
	private static Long getTimeInSeconds() {
		return System.currentTimeMillis()/1000;
	}


	/**
	 * If the client names an OpenID parent client in its properties, the claim id is taken for
	 * that parent. So clients sharing a parent give the user the same "sub".
	 */
	public static String getUserClaimID(AccountsProto.Account.User user, OAuthClient client) throws ResourceException {
		String clientZid = getClientPropertyValue(client, OAuthClientPropertiesConstants.OAUTH_OPEN_ID_PARENT_CLIENT.getOAuthClientProperty());
		if(clientZid == null) {
			clientZid = client.getClientZid();
		}
		return com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthOpenIdClaim(getAppGroupIDFromClientZID(clientZid), clientZid,  user.getZuid());
	}


	/**
	 * Picks one stored signing key at random and builds base64(header) + "." + base64(payload),
	 * then appends the RSA signature of that string. nextInt((length - 1) + 1) is nextInt(length),
	 * so any key can be picked. An empty key list makes nextInt throw IllegalArgumentException.
	 */
	private static String getJWT(String zuid, OAuthClient client) throws ResourceException {
        try{
            JSONObject payLoad = getPayLoad(zuid, client);
            OAuthKeys[] oauthKeys = OAuthResource.getOAuthKeysURI().GETS();
            int randomNum = new SecureRandom().nextInt((oauthKeys.length - 1) + 1);
            OAuthKeys selectedKey = oauthKeys[randomNum];
            JSONObject header = getHeader(selectedKey);
            byte[] payLoadBytes = payLoad.toString().getBytes(CharacterEncoding.UTF_8.getValue());
            String payLoadString = CodecUtil.BASE64_ENCODE(payLoadBytes);
            byte[] headerBytes = header.toString().getBytes(CharacterEncoding.UTF_8.getValue());
            String headerString = CodecUtil.BASE64_ENCODE(headerBytes);
            String dataWithoutSign = headerString + "." + payLoadString;
            String signature = getSignature(selectedKey, dataWithoutSign);
            String dataWithSign = dataWithoutSign + "." +signature;
            return dataWithSign;
        }catch(JSONException e){
            LOGGER.log(Level.WARNING, "Exception while JWT jObj  :::: ", e);
            throw new IAMException(IAMErrorCode.Z101, e);
        } catch (UnsupportedEncodingException e) {
            LOGGER.log(Level.WARNING, "Exception while JWT jObj  :::: ", e);
            throw new IAMException(IAMErrorCode.Z101, e);
        }
	}

	
	/**
	 * The stored private key is base64 PKCS#8 and is signed with SHA256withRSA. The data bytes use
	 * the platform default charset. Any failure becomes IAMException Z101.
	 */
	private static String getSignature(OAuthKeys selectedKey, String dataWithoutSign) throws ResourceException {
        try {
            byte[] privateKeyBytes = CodecUtil.BASE64_DECODE(selectedKey.getPrivateKey());
            PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes));
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initSign(privateKey);
            sig.update(dataWithoutSign.getBytes());
            byte[] signatureBytes = sig.sign();
            return CodecUtil.BASE64_ENCODE(signatureBytes);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while creating signature :::: ", ex);
            throw new IAMException(IAMErrorCode.Z101, ex);
        }
	}

	/**
	 * The header names the selected key by "key_id", so a verifier can find the matching public
	 * key among getAllCertificate's results.
	 */
	private static JSONObject getHeader(OAuthKeys selectedKey) throws JSONException, ResourceException {
        JSONObject jobj = new JSONObject();
		jobj.put("alg", "RS256");
		jobj.put("key_id", selectedKey.getKeyId());
		jobj.put("typ", "JWS");
		return jobj;
	}


	/**
	 * Case-insensitive match of any scope id against the EMAIL internal scope name; a token with
	 * no scopes needs no id token.
	 */
	private static boolean isEmailRequired(OAuthDeviceToken grnttoken) {
		if (grnttoken.getOAuthDeviceTokenScopesList() != null && !grnttoken.getOAuthDeviceTokenScopesList().isEmpty()) {
			List<OAuthDeviceTokenScopes> scopeList = grnttoken.getOAuthDeviceTokenScopesList();
			for(OAuthDeviceTokenScopes scope : scopeList){
				if(scope.getScopeId().toLowerCase().equals(OAuthInternalScope.EMAIL.name().toLowerCase())){
					return true;
				}
			}
		}
		return false;
	}

	private static boolean isEmailRequired(OAuthGrantToken grnttoken) {
		if (grnttoken.getOAuthGrantTokenScopesList() != null && !grnttoken.getOAuthGrantTokenScopesList().isEmpty()) {
			List<OAuthGrantTokenScopes> scopeList = grnttoken.getOAuthGrantTokenScopesList();
			for(OAuthGrantTokenScopes scope : scopeList){
				if(scope.getScopeId().toLowerCase().equals(OAuthInternalScope.EMAIL.name().toLowerCase())){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Handles refresh_token and update_scopes_token grants. A usable token must be active. Its
	 * user, when it is a USER token, must be active and confirmed. Mobile requests may also be
	 * subject to the MDM device check. The grant type then picks a normal access token or a
	 * ten-minute scope-update token. Most refusals are reported in the response; ResourceException
	 * and IAMException propagate.
	 */
	public static OAuthResponse generateAccessTokenFromRefershToken(OAuthParams oauthParams) throws ResourceException, IAMException, OAuthException{
		OAuthAccessGrantType gtype = oauthParams.getGrantType();
		OAuthResponse response = new OAuthResponse();

		if(gtype != null && (gtype.equals(OAuthAccessGrantType.refresh_token) || gtype.equals(OAuthAccessGrantType.update_scopes_token))){
			String refreshToken = oauthParams.getCode();
			if(!Util.isValid(refreshToken)){
				response.setErrorMessage(OAuthErrorCode.invalid_code);
				return response;
			}
			OAuthClient authClient = oauthParams.getOAuthClientObject();
			// getClientSecretForMobileClient may already have stored the token in params.
			// Otherwise the raw token is looked up with the hashed flag false.
			OAuthRefreshToken refToken = oauthParams.getOAuthRefreshToken();
			if(refToken == null) {
				refToken = com.adventnet.iam.internal.Util.oAuthInternalAPI.getRefreshToken(authClient.getParent().
						getOauthAppGroupId(),oauthParams.getClientId(),refreshToken,false);
			}

			if(refToken != null){
				
				LogsThreadLocal.encryptAndSetUserInfo(refToken.getRefreshToken(),refToken.getUserZid() , CSUtil.getZAIDFromZuid(refToken.getUserZid()));
				boolean isMobileapp = OAuth2Util.isMobileApp(authClient);
				if(refToken.getIsActive() == 1){
					User u = null;

					try {
						// Only USER-type tokens load a user. A failed lookup is logged and leaves
						// u null, which skips the user checks below.
						if(refToken.getZidType() == ZIDType.USER.getZidTypeAsInt()) {
							u = com.adventnet.iam.internal.Util.USERAPI.getUser(IAMUtil.getLong(refToken.getUserZid()));
						}
					} catch (IAMException e1) {
						LOGGER.log(Level.WARNING,null,e1);
					} 
					
					if (u != null) {
						if (!u.isActive()) {
							response.setErrorMessage(OAuthErrorCode.inactive_user);
							return response;
						}
						else if(!com.adventnet.iam.internal.Util.isISCAuthAllowedUser(u, false) && !ClientPortalUtil.isClientAccount(u.getZaid())) {
							if(isMobileapp && oauthParams.getParameter("x_mobileapp_migrated") != null) {
								return getUnConfirmedMobileUserToken(response, u.getZaid(), u.getZUID(), refToken, oauthParams);
							}
							response.setErrorMessage(OAuthErrorCode.unconfirmed_user);
							return response;
						}
						// The unconfirmed-token header is honoured for mobile apps, and for other
						// clients only when their unconfirmed-announcement property is "true". An
						// already confirmed user gets already_verified, and any other client gets
						// nonconfigured_client.
						if(oauthParams.getHeader("X-MOBILE-UNCONFIRMED-TOKEN") != null) {
							
							boolean isConfigurationEnabled = isMobileapp || "true".equalsIgnoreCase(getClientPropertyValue(authClient, OAuthClientPropertiesConstants.OAUTH_UNCONFIRMED_ANNOUNCEMENT.getOAuthClientProperty()));
							if(isConfigurationEnabled) {
								if(u.isConfirmed()) {
									response.setErrorMessage(OAuthErrorCode.already_verified);
									return response;
								}
								return getUnConfirmedMobileUserToken(response, u.getZaid(), u.getZUID(), refToken, oauthParams);
							}
							response.setErrorMessage(OAuthErrorCode.nonconfigured_client);
							return response;
						}
					}
					try {
						
						// For mobile apps under the restricted-device policy, the device token
						// from "X-MDM-Token" must be ACTIVE. A permanently blocked device also
						// loses its refresh token before unauthorized_device is returned.
						if(isMobileapp && isMDMCheckNeeded(u)) {
							int status = getUserDeviceStatus(u.getZaid(), oauthParams.getHeader("X-MDM-Token"));
							if(status != AccountsConstants.DeviceTokenStatus.ACTIVE.getStatus()) {
								if(status == AccountsConstants.DeviceTokenStatus.PERMANENT_BLOCKED.getStatus()) {
									deleteRefreshToken(oauthParams.getOAuthClientObject(), refToken ,
											OAuthTokenRevokeReason.device_token_blocked, oauthParams.isClientPortal());
								}
								response.setErrorMessage(OAuthErrorCode.unauthorized_device);
								return response;
							}
						}
						
						if(gtype.equals(OAuthAccessGrantType.refresh_token)){
							response.setAccessToken(generateAccessToken(oauthParams, refToken));
							if(oauthParams.getAppDeviceId() != null) {
								response.setDeviceId(oauthParams.getAppDeviceId());
							}
							response.setTokenType(OAuthTokenType.Bearer);
							// 3600 × 1000 ms equals ACCESS_TOKEN_EXPIRY. The device id, possibly
							// updated by generateAccessToken, is echoed back.
							response.setExpires(Long.valueOf(3600*1000).intValue());
							return response;
						}else if(gtype.equals(OAuthAccessGrantType.update_scopes_token)){
							response.setAccessToken(generateScopeUpdateToken(oauthParams, refToken));
							response.setTokenType(OAuthTokenType.update_scope);
							// 600 × 1000 ms matches the ten-minute expiry generateScopeUpdateToken
							// writes.
							response.setExpires(Long.valueOf(600*1000).intValue());
						}
						return response;
					} catch (OAuthException e) {
						LOGGER.log(Level.WARNING, "exception while using access code.. ",e);
						response.setErrorMessage(OAuthErrorCode.general_error);
						return response;
					}
				}else{
					// An inactive USER token on a mobile app sending "x_mobileapp_migrated_s2"
					// gets a temporary token (lifetime argument 300L) and a URL to its
					// inactive-token page, added to the response next to the inactive_refreshtoken
					// error.
					if(isMobileapp && refToken.getZidType() == ZIDType.USER.getZidTypeAsInt() && oauthParams.getHeader("x_mobileapp_migrated_s2") != null) {
						User user = com.adventnet.iam.internal.Util.USERAPI.getUser(IAMUtil.getLong(refToken.getUserZid()));
						JSONObject jsonUserTempData = new JSONObject();
						jsonUserTempData.put("refresh_token", refToken.getRefreshToken());
						jsonUserTempData.put("client_id", refToken.getParent().getClientId());
						jsonUserTempData.put("zuid", user.getZUID());
						jsonUserTempData.put("APP_CID", oauthParams.getAppOriginalClientID());
						String token = CSPersistenceAPIImpl.generateTempToken(IAMUtil.getCurrentRequest(), user.getZaid(), String.valueOf(user.getZUID()), jsonUserTempData.toString(), true, 300L, AccountsConstants.TokenType.actrefToken.name());
						response.setExtraMessage("inc_token", token);
						response.setExtraMessage("inc_url","/oauth/v2/mobile/inactive/token?inc_token="+token);
					}
					response.setErrorMessage(OAuthErrorCode.inactive_refreshtoken);
				}
			}else{
				response.setErrorMessage(OAuthErrorCode.invalid_code);
			}
		}else{
			response.setErrorMessage(OAuthErrorCode.invalid_grant);
		}
		return response;
	}
	
	/**
	 * Issues a temporary token for an unconfirmed mobile user, limited by a counter stored on the
	 * refresh token. The first call counts 1, and a stored n becomes n + 1. With "7" stored, the
	 * count is 8 and the call gives limit_reached. The response always ends with unconfirmed_user,
	 * plus "unc_token" when generation and the counter write succeeded.
	 */
	private static OAuthResponse getUnConfirmedMobileUserToken(OAuthResponse response, String zaid, long zuid, OAuthRefreshToken refToken, OAuthParams oauthParams) throws ResourceException {
		OAuthRefreshTokenKey key = OAuthResource.getOAuthRefreshTokenKeyURI(refToken.getParent().getOauthAppGroupId(), refToken.getParent().getClientId(), refToken.getRefreshToken(), "confirmation_code_count").GET();
		int count = 1;
		if(key != null) {
			count = IAMUtil.getInt(key.getKeyValue());
			count++;
		}
		if(count > 7) {
			response.setErrorMessage(OAuthErrorCode.limit_reached);
			return response;
		}
		try {
			
				JSONObject job = new JSONObject();
				job.put("ZUID", zuid);
				job.put("CID", refToken.getParent().getClientId());
				job.put("APP_CID", oauthParams.getAppOriginalClientID());
				String details = job.toString();
				
				String token = CSPersistenceAPIImpl.generateTempToken(zaid, String.valueOf(zuid), details, true, 5*60*1000L, AccountsConstants.TokenType.mobile_uncomfirmed.name(), oauthParams.getUserAgent(200), oauthParams.getRemoteAddr());
				response.setExtraMessage("unc_token", token);
				// The counter is written only after the token is generated, so a failed generation
				// does not use up an attempt.
				OAuthResource.getOAuthRefreshTokenKeyURI(refToken.getParent().getOauthAppGroupId(), refToken.getParent().getClientId(), refToken.getRefreshToken(), "confirmation_code_count").POSTONPUT(OAuthRefreshTokenKey.newBuilder().setKeyName("confirmation_code_count").setKeyValue(String.valueOf(count)).build());
			
		}
		catch(Exception e) {
			
			LOGGER.log(Level.WARNING, null,e);
		}
		response.setErrorMessage(OAuthErrorCode.unconfirmed_user);
		return response;
	}
	
	
	
	
	
	
	/**
	 * Only org users can fall under the device check, and only when their highest-priority auth
	 * policy RESTRICTED_DEVICE_ACCESS parses to 1.
	 */
	public static boolean isMDMCheckNeeded(User u) {
		if(u == null || !u.isOrgUser()) {
			return false;
		}
		String policyValue = com.adventnet.iam.internal.Util.getHighPriorityAuthPolicy(u.getZuid(), "RESTRICTED_DEVICE_ACCESS");
		return policyValue != null && 1 == IAMUtil.getInt(policyValue);
	}
	
	/**
	 * The decrypted digest must be "token:timestamp" with exactly one colon and a timestamp
	 * SigninUtil still accepts. A verification mode for the request IP then allows IP-exclusion;
	 * otherwise the digest is blocked. Any decryption or parsing failure, and any other shape,
	 * gives INVALID_DIGEST.
	 */
	public static IAMStatusCode.StatusCode validateMDMTokenDigest(HttpServletRequest requset, String mdmTokenDigest, User user) {
		try {
			mdmTokenDigest = CryptoUtil.EARDecrypt("accounts.ear.secret.label", mdmTokenDigest, false);
			String[] data = mdmTokenDigest.split(":");
			if(data.length == 2 && !SigninUtil.isDigestExpired(IAMUtil.getLong(data[1]))) {
				return (IAMUtil.getUserVerificationMode(user, requset.getRemoteAddr(), data[0]) != null) ? IAMStatusCode.StatusCode.MDM_TOKEN_EXCLUDE_IP_RESTRICTION : IAMStatusCode.StatusCode.MDM_TOKEN_BLOCKED;
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while decrypting MDM token digest ", e);
		}
		return IAMStatusCode.StatusCode.INVALID_DIGEST;
	}
	
	public static String getMDMTokenDigest(String apiToken) throws Exception {
		// Encrypts "token:currentMillis", the shape validateMDMTokenDigest splits, and prefixes
		// the result with "mdm-". An invalid token gives null.
		return Util.isValid(apiToken) ? "mdm-"+CryptoUtil.EAREncrypt("accounts.ear.secret.label", apiToken+":"+System.currentTimeMillis(), false) : null;
	}
	
	
	/**
	 * Returns -1 when the zaid or device token is invalid or the lookup throws. Callers compare
	 * the result with the ACTIVE status, so these cases are refused.
	 */
	public static int getUserDeviceStatus(String zaid, String deviceToken) {
		if(Util.isValid(zaid) && Util.isValid(deviceToken)) {
			try {
				return com.adventnet.iam.internal.Util.authDomainAPI.getUserDeviceStatus(zaid, deviceToken);
			} catch (IAMException e) {
				LOGGER.log(Level.SEVERE, "Exception whiile validating user device", e);
			}
		}
		return -1;
	}

  /**
   * Creates a short-lived access token that carries only the SCOPEUPDATE internal scope, for the
   * refresh token's subject. It expires ten minutes after creation. The audit names both the
   * calling client and the original app client, which is looked up from params.
   */
  private static String generateScopeUpdateToken(OAuthParams oAuthParams,
      OAuthRefreshToken refreshToken) throws ResourceException, OAuthException {
    OAuthAccessToken.Builder accBuilder = OAuthAccessToken.newBuilder()
        .setUserZid(refreshToken.getUserZid()).setZidType(refreshToken.getZidType());
    accBuilder.setRefreshToken(refreshToken.getRefreshToken());
    ScopeDetails scopeDetail = OAuthScope
        .getasScopeDetails(OAuthScope.getScopesDetail(
            new String[] { OAuthInternalScope.SCOPEUPDATE.name() }, false)).get(0);
    OAuthAccessToken.OAuthAccessTokenScopes.Builder authScope = OAuthAccessToken.OAuthAccessTokenScopes.newBuilder()
        .setScopeId(scopeDetail.getScopeID());
    authScope.setAllowedOperations(scopeDetail.getOperationsAsInt());
    accBuilder.addOAuthAccessTokenScopes(authScope);
    // The scope-update token is valid for ten minutes
    accBuilder.setExpiryTime(System.currentTimeMillis() + (1000 * 60 * 10));
    OAuthAccessTokenURI accessTokenURI = OAuthResource.getOAuthAccessTokenURI(
        refreshToken.getParent().getOauthAppGroupId(),
        refreshToken.getParent().getClientId());
    OAuthAccessTokenURI resp = accessTokenURI.POST(accBuilder.build());
    String zaid = CSUtil.getZAIDFromZuid(refreshToken.getUserZid());
    String apporiginalclientid = oAuthParams.getAppOriginalClientID();
    OAuthClient apporiginalclient = com.adventnet.iam.internal.Util.oAuthInternalAPI
        .getOAuthClient(getOAuthGroupForClientID(apporiginalclientid), apporiginalclientid,
            false);
    auditOAuth("AaaServer", oAuthParams.getOAuthClientObject().getClientZid(),
        oAuthParams.getOAuthClientObject().getClientType(), refreshToken.getUserZid(), zaid,
        oAuthParams.getRemoteAddr(), resp.getResourceInstance(),
        refreshToken.getRefreshToken(), oAuthParams.getUserAgent(240),
        OAuthAuditOpeation.UPDATE_REFRESH_TOKEN_SCOPES, System.currentTimeMillis(),
        apporiginalclient.getClientZid(),
        oAuthParams.isClientPortal());
    return (String) accessTokenURI.getAttribute("Token");
  }

  /**
   * Issues or extends a refresh token from an approved device token; a token with no scopes
   * returns null. With a "refresh_token" parameter, the existing token of the same user gains the
   * device scopes, and the same raw token is returned. Otherwise a new token is posted with the
   * expanded scopes and org info.
   */
  private static String generateRefreshToken(OAuthDeviceToken devttoken,
      OAuthParams oauthParams)
      throws ResourceException, OAuthException, IAMException {
    if (devttoken.getOAuthDeviceTokenScopesList() != null
        && !devttoken.getOAuthDeviceTokenScopesList().isEmpty()) {
      String refreshToken = oauthParams.getParameter("refresh_token");
      if (refreshToken != null) {
        String tokenHash = OAuth2Util.getTokenHash(refreshToken, true);
        OAuthRefreshToken refTok = com.adventnet.iam.internal.Util.oAuthInternalAPI
            .getRefreshToken(devttoken.getParent().getOauthAppGroupId(),
                devttoken.getParent().getClientId(), refreshToken, false);
        // The existing token must belong to the device token's user, otherwise invalid_code.
        if (refTok != null && ((refTok.getUserZid().equalsIgnoreCase(devttoken.getUserZid())))) {
          Map<String, BitSet> existingScopes = new java.util.HashMap<>();
          if (refTok.getOAuthRefreshTokenScopesList() != null) {
            for (OAuthRefreshToken.OAuthRefreshTokenScopes scop : refTok
                .getOAuthRefreshTokenScopesList()) {
              existingScopes.put(scop.getScopeId(), AccountsUtil.toBitSet(scop.getAllowedOperations()));
            }
          }
          List<OAuthDeviceToken.OAuthDeviceTokenScopes> scopeList = devttoken
              .getOAuthDeviceTokenScopesList();
          // Each device scope is expanded to the scope ids of its group, and each id gets the
          // device's operations ORed with those already on the token. existingScopes is updated as
          // it goes, so a later device scope reaching the same id adds to the merged set. For
          // example, existing {READ} plus device {CREATE} on the same id gives {READ, CREATE}.
          for (OAuthDeviceToken.OAuthDeviceTokenScopes scope : scopeList) {
            OAuthScope scopeObj = OAuthScope.getOAuthScope(scope.getScopeId());
            Map<String, BitSet> allScopes = new java.util.HashMap<>();
            for (String sc : scopeObj.getScopeIds()) {
              if (allScopes.containsKey(sc)) {
                BitSet op = AccountsUtil.toBitSet(scope.getAllowedOperations());
                BitSet bs = allScopes.get(sc);
                op.or(bs);
                allScopes.put(sc, op);
              } else {
                allScopes.put(sc, AccountsUtil.toBitSet(scope.getAllowedOperations()));
              }
            }
            for (Entry<String, BitSet> entry : allScopes.entrySet()) {
              BitSet ops = entry.getValue();
              if (existingScopes.containsKey(entry.getKey())) {
                ops.or(existingScopes.get(entry.getKey()));
              }
              existingScopes.put(entry.getKey(), ops);
              OAuthRefreshToken.OAuthRefreshTokenScopes.Builder authScope = OAuthRefreshToken.OAuthRefreshTokenScopes
                  .newBuilder().setScopeId(entry.getKey())
                  .setAllowedOperations(AccountsUtil.toInt(ops));
              // POSTONPUT writes each scope row keyed by the refresh-token hash. The URI is
              // addressed by the expanded scope id, the same key that goes into the body.
              OAuthResource
                  .getOAuthRefreshTokenScopesURI(devttoken.getParent().getOauthAppGroupId(),
                      devttoken.getParent().getClientId(), tokenHash, entry.getKey())
                  .POSTONPUT(authScope.build());
            }

          }
          String zaid = CSUtil.getZAIDFromZuid(devttoken.getUserZid());
          auditOAuth("AaaServer", oauthParams.getOAuthClientObject().getClientZid(),
              oauthParams.getOAuthClientObject().getClientType(), devttoken.getUserZid(), zaid,
              oauthParams.getRemoteAddr(), tokenHash,
              devttoken.getDeviceToken(), oauthParams.getUserAgent(240),
              OAuthAuditOpeation.UPDATE_SCOPE_MOBILEAPP, System.currentTimeMillis(), null);

          return refreshToken;
        }
        throw new OAuthException(OAuthErrorCode.invalid_code);
      }
      // New-token path: every device scope is expanded to its group's scope ids. An id reached by
      // several groups gets the union of their operations.
      OAuthRefreshToken.Builder accBuilder = OAuthRefreshToken.newBuilder().setUserZid(devttoken.getUserZid())
          .setZidType(devttoken.getZidType());
      List<OAuthDeviceToken.OAuthDeviceTokenScopes> scopeList = devttoken
          .getOAuthDeviceTokenScopesList();
      Map<String, BitSet> allScopes = new java.util.HashMap<>();
      for (OAuthDeviceToken.OAuthDeviceTokenScopes scope : scopeList) {
        OAuthScope scopeObj = OAuthScope.getOAuthScope(scope.getScopeId());

        for (String sc : scopeObj.getScopeIds()) {
          if (allScopes.containsKey(sc)) {
            BitSet op = AccountsUtil.toBitSet(scope.getAllowedOperations());
            BitSet bs = allScopes.get(sc);
            op.or(bs);
            allScopes.put(sc, op);
          } else {
            allScopes.put(sc, AccountsUtil.toBitSet(scope.getAllowedOperations()));
          }
        }
      }
      for (Entry<String, BitSet> entry : allScopes.entrySet()) {
        OAuthRefreshToken.OAuthRefreshTokenScopes.Builder authScope = OAuthRefreshToken.OAuthRefreshTokenScopes
            .newBuilder()
            .setScopeId(entry.getKey())
            .setAllowedOperations(AccountsUtil.toInt(entry.getValue()));
        accBuilder.addOAuthRefreshTokenScopes(authScope);
      }
      List<OAuthDeviceToken.OAuthDeviceTokenOrgInfo> orgInfoList = devttoken
          .getOAuthDeviceTokenOrgInfoList();

      if (orgInfoList != null && !orgInfoList.isEmpty()) {
        for (OAuthDeviceToken.OAuthDeviceTokenOrgInfo orgInfo : orgInfoList) {
          OAuthRefreshToken.OAuthRefreshTokenOrgInfo.Builder authScope = OAuthRefreshToken.OAuthRefreshTokenOrgInfo
              .newBuilder()
              .setZid(orgInfo.getZid())
              .setZidtype(orgInfo.getZidtype())
              .setServiceName(orgInfo.getServiceName());
          accBuilder.addOAuthRefreshTokenOrgInfo(authScope);
        }
      }
      OAuthRefreshTokenURI refreshURI = OAuthResource.getOAuthRefreshTokenURI(
          devttoken.getParent().getOauthAppGroupId(),
          devttoken.getParent().getClientId());
      OAuthRefreshTokenURI resp = refreshURI.POST(accBuilder.build());
      String zaid = CSUtil.getZAIDFromZuid(devttoken.getUserZid());
      auditOAuth("AaaServer", oauthParams.getOAuthClientObject().getClientZid(),
          oauthParams.getOAuthClientObject().getClientType(), devttoken.getUserZid(), zaid,
          oauthParams.getRemoteAddr(), resp.getResourceInstance(),
          devttoken.getDeviceToken(), oauthParams.getUserAgent(240),
          OAuthAuditOpeation.GENERATE_REFRESH_TOKEN, System.currentTimeMillis(), null);
      return (String) refreshURI.getAttribute("Token");
    }
    return null;
  }

  /**
   * Issues or extends a refresh token from an authorization grant; a grant with no scopes returns
   * null. An existing token named in "refresh_token" must belong to the same user. It gains each
   * grant scope ORed with its current operations, and the same raw token is returned; org info is
   * not merged on this path. Otherwise a new token copies the grant's subject, org type, scopes
   * and org info.
   */
  private static String generateRefreshToken(OAuthGrantToken grnttoken, OAuthParams oauthParams)
      throws ResourceException, OAuthException, IAMException {
    if (grnttoken.getOAuthGrantTokenScopesList() != null
        && !grnttoken.getOAuthGrantTokenScopesList().isEmpty()) {
      String refreshToken = oauthParams.getParameter("refresh_token");
      // Hashing falls back to the raw value, so a token that does not split into two or three
      // parts is looked up as given with the hashed flag true.
      String tokenHash = OAuth2Util.getTokenHash(refreshToken, true);
      if (refreshToken != null) {
        OAuthRefreshToken refTok = com.adventnet.iam.internal.Util.oAuthInternalAPI
            .getRefreshToken(grnttoken.getParent().getOauthAppGroupId(),
                grnttoken.getParent().getClientId(), tokenHash, true);
        if (refTok != null && ((refTok.getUserZid().equalsIgnoreCase(grnttoken.getUserZid())))) {
          Map<String, BitSet> existingScopes = new java.util.HashMap<>();
          if (refTok.getOAuthRefreshTokenScopesList() != null) {
            for (OAuthRefreshToken.OAuthRefreshTokenScopes scop : refTok
                .getOAuthRefreshTokenScopesList()) {
              existingScopes.put(scop.getScopeId(), AccountsUtil.toBitSet(scop.getAllowedOperations()));
            }
          }
          List<OAuthGrantToken.OAuthGrantTokenScopes> scopeList = grnttoken.getOAuthGrantTokenScopesList();
          for (OAuthGrantToken.OAuthGrantTokenScopes scope : scopeList) {
            BitSet ops = AccountsUtil.toBitSet(scope.getAllowedOperations());
            // Per scope id the grant's operations are ORed with the token's current ones. For
            // example, existing {READ} and grant {UPDATE} are written back as {READ, UPDATE}.
            if (existingScopes.containsKey(scope.getScopeId())) {
              ops.or(existingScopes.get(scope.getScopeId()));
            }
            OAuthRefreshToken.OAuthRefreshTokenScopes.Builder authScope = OAuthRefreshToken.OAuthRefreshTokenScopes
                .newBuilder().setScopeId(scope.getScopeId())
                .setAllowedOperations(AccountsUtil.toInt(ops));
            OAuthResource
                .getOAuthRefreshTokenScopesURI(grnttoken.getParent().getOauthAppGroupId(),
                    grnttoken.getParent().getClientId(), tokenHash, scope.getScopeId())
                .POSTONPUT(authScope.build());
          }
          String zaid = CSUtil.getZAIDFromZuid(grnttoken.getUserZid());
          auditOAuth("AaaServer", oauthParams.getOAuthClientObject().getClientZid(),
              oauthParams.getOAuthClientObject().getClientType(), grnttoken.getUserZid(), zaid,
              oauthParams.getRemoteAddr(), tokenHash,
              grnttoken.getGrantToken(), oauthParams.getUserAgent(240),
              OAuthAuditOpeation.UPDATE_SCOPE_MOBILEAPP, System.currentTimeMillis(), null,
              oauthParams.isClientPortal());
          return refreshToken;
        }
        throw new OAuthException(OAuthErrorCode.invalid_code);
      }
      OAuthRefreshToken.Builder accBuilder = OAuthRefreshToken.newBuilder()
          .setUserZid(grnttoken.getUserZid()).setZidType(grnttoken.getZidType())
          .setOrgType(grnttoken.getOrgType());
      List<OAuthGrantToken.OAuthGrantTokenScopes> scopeList = grnttoken.getOAuthGrantTokenScopesList();
      for (OAuthGrantToken.OAuthGrantTokenScopes scope : scopeList) {
        OAuthRefreshToken.OAuthRefreshTokenScopes.Builder authScope = OAuthRefreshToken.OAuthRefreshTokenScopes
            .newBuilder().setScopeId(scope.getScopeId())
            .setAllowedOperations(scope.getAllowedOperations());
        accBuilder.addOAuthRefreshTokenScopes(authScope);
      }
      List<OAuthGrantToken.OAuthGrantTokenOrgInfo> acceptedOrgs = grnttoken.getOAuthGrantTokenOrgInfoList();

      if (acceptedOrgs != null && !acceptedOrgs.isEmpty()) {
        for (OAuthGrantToken.OAuthGrantTokenOrgInfo org : acceptedOrgs) {
          OAuthRefreshToken.OAuthRefreshTokenOrgInfo.Builder acceptedOrg = OAuthRefreshToken.OAuthRefreshTokenOrgInfo
              .newBuilder()
              .setZid(org.getZid())
              .setZidtype(org.getZidtype())
              .setServiceName(org.getServiceName());
          accBuilder.addOAuthRefreshTokenOrgInfo(acceptedOrg);
        }
      }
      JSONObject secretInfo = oauthParams.getSecretInfo();
      boolean isMobileClient = oauthParams.getOAuthClientObject() != null
          && OAuthClientType.getClienType(oauthParams.getOAuthClientObject().getClientType())
          .isInternalMobileClient();
      // Internal mobile clients must carry the secret info that getClientSecretForMobileClient
      // stored in params while verifying the grant. Without it the call gives duplicate_request.
      // The private key is stored under "M_PRIVATE_KEY", so later refresh calls can decrypt the
      // client secret.
      if (isMobileClient) {
        if (secretInfo == null) {
          throw new OAuthException(OAuthException.OAuthErrorCode.duplicate_request);
        }
        accBuilder.addOAuthRefreshTokenKey(OAuthRefreshToken.OAuthRefreshTokenKey.newBuilder()
            .setKeyName("M_PRIVATE_KEY").setKeyValue(secretInfo.getString("mobile_secret_key")));
        if (secretInfo.has("mobile_device_name")) {
          accBuilder.setDeviceName(secretInfo.getString("mobile_device_name"));
        }
      }
      OAuthRefreshTokenURI refreshURI = OAuthResource.getOAuthRefreshTokenURI(
          grnttoken.getParent().getOauthAppGroupId(),
          grnttoken.getParent().getClientId());
      OAuthRefreshTokenURI resp = refreshURI.POST(accBuilder.build());
      String zaid = CSUtil.getZAIDFromZuid(grnttoken.getUserZid());
      auditOAuth("AaaServer", oauthParams.getOAuthClientObject().getClientZid(),
          oauthParams.getOAuthClientObject().getClientType(), grnttoken.getUserZid(), zaid,
          oauthParams.getRemoteAddr(), resp.getResourceInstance(),
          grnttoken.getGrantToken(), oauthParams.getUserAgent(240),
          OAuthAuditOpeation.GENERATE_REFRESH_TOKEN, System.currentTimeMillis(), null,
          oauthParams.isClientPortal());
      return (String) refreshURI.getAttribute("Token");
    }
    return null;
  }
	
	/**
	 * Builds and posts an access token from a device token, expanding scope groups and merging
	 * operations as the comments inside describe. It copies org info, links the refresh token hash
	 * when one exists, deletes the device-token row, and audits. Audit failures are only logged.
	 */
	private static String generateAccessToken(OAuthDeviceToken grnttoken, String refreshToken, OAuthParams oauthParams) throws  ResourceException {
		
		OAuthAccessToken.Builder accBuilder = OAuthAccessToken.newBuilder().setUserZid(grnttoken.getUserZid()).setZidType(grnttoken.getZidType());
		
		String grntToken = refreshToken;
		
		// getTokenHash with false returns null for a malformed or null refresh token, and the
		// access token is then created without a refresh link.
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
				// Each device scope is a scope group. getScopeIds gives the concrete ids whose
				// operations are merged.
				OAuthScope scopegrp = OAuthScope.getOAuthScope(scope.getScopeId());
				
				for(String sc : scopegrp.getScopeIds())
				{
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
				
				// Each merged id becomes one access-token scope row. For example, groups G1 {READ}
				// and G2 {CREATE} sharing id X give X {READ, CREATE}.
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
		
		// The access token is posted after the device row is deleted; its raw value comes from the
		// "Token" attribute.
		OAuthAccessTokenURI accessTokenURI = OAuthResource.getOAuthAccessTokenURI(grnttoken.getParent().getOauthAppGroupId(), grnttoken.getParent().getClientId());
		
		OAuthAccessTokenURI resp =  accessTokenURI.POST(accBuilder.build());
			
        String zaid = CSUtil.getZAIDFromZuid(grnttoken.getUserZid());
        try {
			auditOAuth("AaaServer", oauthParams.getOAuthClientObject().getClientZid(), oauthParams.getOAuthClientObject().getClientType(), grnttoken.getUserZid(), zaid, oauthParams.getRemoteAddr(), resp.getResourceInstance(), tokenHash, oauthParams.getUserAgent(240), AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.GENERATE_ACCESSTOK_GRANT, System.currentTimeMillis(), null);
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING,"Exception while pushing OAuthaudit",e);
		}
		
		return (String) accessTokenURI.getAttribute("Token");
	
	}
	
	/**
	 * Builds an access token from a grant. SSO mobile apps get only the subject and refresh link;
	 * their scopes come at refresh time from the request. Other clients get the grant's scopes and
	 * org info copied. The grant row is deleted before posting.
	 */
	private static String generateAccessToken(OAuthGrantToken grnttoken, String refreshTokenHash, OAuthParams oauthParams) throws  ResourceException, OAuthException {

		OAuthAccessToken.Builder accBuilder = OAuthAccessToken.newBuilder().setUserZid(grnttoken.getUserZid()).setZidType(grnttoken.getZidType());

		// The hash is set only when an offline grant produced a refresh token.
		if (Util.isValid(refreshTokenHash)){
			accBuilder.setRefreshToken(refreshTokenHash);
		}

		switch (AccountsInternalConst.OAuthConstants.OAuthClientType.getClienType(oauthParams.getOAuthClientObject().getClientType())){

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
	
	/**
	 * Issues an access token from a refresh token, and the client type decides the scopes. SSO
	 * mobile apps must name scopes in the request and get them as requested. Mobile and internal
	 * client types get none; getOAuthClientDetails resolves those later. Other clients get the
	 * refresh token's scopes, narrowed to the request if scopes were named. Afterwards the mobile
	 * device record is reconciled, and the call is audited.
	 */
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

		case SSO_MOBILEAPP:
			
			// A master (SSO) token audits the original app's client zid instead of the SSO
			// client's.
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
		
		// No scope or org rows are copied for these types; validation reads them from the refresh
		// token or the client configuration.
		case MOBILE_APP:
		case USER_INTERNAL:
		case APPACCOUNT_INTERNAL:	
			break;
		default:
			// Requested scopes form a filter. Only refresh-token scopes named in the request are
			// kept, with operations ANDed. For example, refresh X {READ, UPDATE} and request X
			// {READ, DELETE} give X {READ}.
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
				// With no scopes requested, every refresh-token scope is copied unchanged.
				if(!isScopeSpecified || itrMap.containsKey(scope.getScopeId())){

					BitSet refreshBitSet = AccountsUtil.toBitSet(scope.getAllowedOperations());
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
		
		// A child app id on a new SSO login is audited with its own operation.
		if(oauthparams.hasChildAppID() && oauthparams.isNewMobileSSOLogin()){
			ops	= OAuthAuditOpeation.GENERATE_ACCESSTOK_NEW_SSO_APP_REFRESH;
		}
		
		
		try //Device ID validation
		{
			String tokenDeviceId = refreshToken.getDeviceName();	// First, see what is there in refresh token
			String appDeviceId = oauthparams.getAppDeviceId();		// Next, see what is there in mobile app
									
			// Cleared when the token's device info is JSON but the app sent no device id; nothing
			// is linked to a device then.
			boolean continue_process = true;
				
			OAuthMobileDetails mobileDetails = OAuthMobileSSOUtil.getAppDetails(oauthparams.getClientId());
										
			// The token's device name is either a JSON blob or a plain device id. JSON is parsed
			// and upserted into a device record, whose id then replaces the JSON on the refresh
			// token. A plain id falls into the JSONException branch.
			if(Util.isValid(tokenDeviceId))
			{
				try {
					JSONObject deviceDetailsFromDevice = new JSONObject(tokenDeviceId);
					
					if(Util.isValid(appDeviceId)){

						// The device record also stores the request's MDM token. The app's device
						// id is added unless the app reports "NOT_CONFIGURED".
						deviceDetailsFromDevice.put(MobileDeviceDetails.MDM_TOKEN.getJsonKey(),oauthparams.getHeader("X-MDM-Token"));
						
						if(!appDeviceId.equalsIgnoreCase("NOT_CONFIGURED")){
							deviceDetailsFromDevice.put(MobileDeviceDetails.DEVICE_ID.getJsonKey(), appDeviceId);
						}
						
						tokenDeviceId = OAuthDBUtil.addOrModifyUserDevice(deviceDetailsFromDevice,mobileDetails.getDevice().getAppType());

						OAuthRefreshTokenURI refreshTokenURL = OAuthResource.getOAuthRefreshTokenURI(refreshToken.getParent().getOauthAppGroupId(), refreshToken.getParent().getClientId(), refreshToken.getRefreshToken());
						
						
						OAuthRefreshToken refreshTokenObj = OAuthRefreshToken.newBuilder().setDeviceName(tokenDeviceId).build();
						
						refreshTokenURL.PUT(refreshTokenObj);		
					}else{
						continue_process = false;
					}

				}catch(JSONException e) {
					if(appDeviceId.equalsIgnoreCase("NOT_CONFIGURED")){
						LOGGER.log(Level.SEVERE, "Should not come here: refresh token : {0}",new Object[] {refreshToken.getRefreshToken()});
					}else {            //normal existing refresh token 
												
						// For a plain device id, the stored name and model, which are Base64, are
						// decoded and upserted under the app's device id with the MDM token. If
						// the app's id differs from the token's, the token is re-pointed to the
						// app's id and unlinked from the old device.
						String deviceName = ""; String deviceModel = ""; 
						OAuthMobileUserDevice mobileDeviceId = OAuthDBUtil.getUserDevice(tokenDeviceId);    // get device name and device model from db 
						if(mobileDeviceId != null){
								deviceName = new String(CodecUtil.BASE64_DECODE(mobileDeviceId.getDeviceName()));
								deviceModel = new String(CodecUtil.BASE64_DECODE(mobileDeviceId.getDeviceModel()));
						}
				
						// store the MDM token and app type for the device id
						OAuthDBUtil.addOrModifyUserDevice(appDeviceId, deviceName, deviceModel, oauthparams.getHeader("X-MDM-Token"),mobileDetails.getDevice().getAppType());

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
				
				// The client is linked to the resolved device. For a master token used on behalf
				// of a different original app, that app is also linked as a sub-client.
				if(continue_process)
				{
					OAuthDBUtil.addAccessedClientsToUserDevice(tokenDeviceId, oauthparams.getOAuthClientObject(), refreshToken.getRefreshToken(), refreshToken.getUserZid());
				
					if(masterToken && !oauthparams.getAppOriginalClientID().equals(oauthparams.getClientId())){ // Only for MasterToken
						OAuthDBUtil.addOrDeleteSubClientForOneAuthApp(tokenDeviceId, refreshToken.getUserZid(), 
																	   oauthparams.getOAuthClientObject().getClientZid(), oauthparams.getAppOriginalClientID(), true);
					}
				}
				// Hands the resolved id back through params; generateAccessTokenFromRefershToken
				// reads getAppDeviceId to echo it in the response.
				oauthparams.setAppDeviceId(tokenDeviceId);
			}
			
		}catch(Exception e) {
			LOGGER.log(Level.WARNING,null,e);
		}
		
		
		String zaid = CSUtil.getZAIDFromZuid(refreshToken.getUserZid());
		
		String apporiginalclientid = oauthparams.getAppOriginalClientID();
		
		String apporiginalclientZid = oauthparams.getOAuthClientObject().getClientZid();
		
		if(masterToken){ //For master tokens, the clientZid of the original app is audited.
			apporiginalclientZid = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(apporiginalclientid),apporiginalclientid, false).getClientZid();
		}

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
	
	
	/**
	 * generates a new RSA key pair and saves it to the db.
	 * 
	 * @throws ResourceException
	 * @throws Exception
	 */
	public static void generateNewKeyPair() throws ResourceException,Exception
	{
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
		keyGen.initialize(2048);
		KeyPair pair = keyGen.generateKeyPair();
		PrivateKey priv = pair.getPrivate();
		PublicKey pub = pair.getPublic();
		
		String publicKeyStr = CodecUtil.BASE64_ENCODE(pub.getEncoded());
		String privateKey = CodecUtil.BASE64_ENCODE(priv.getEncoded());
		
		OAuthResource.getOAuthKeysURI().POST(
				OAuthKeys.newBuilder().setPrivateKey(privateKey).setPublicKey(publicKeyStr).setKeyId(
						CodecUtil.md5(new String[]
						{ privateKey, publicKeyStr })).build());
	}
	
	/**
	 * The raw token is hashed, or used as given when it has no two- or three-part shape, and read
	 * from the client's space.
	 */
	public static OAuthAccessToken getOAuthAccessToken(String clientID, String accessToken) throws ResourceException
	{
		accessToken = getTokenHash(accessToken, true);
		return OAuthResource.getOAuthAccessTokenURI(getOAuthGroupForClientID(clientID), clientID, accessToken).GET();
	}
	
	public static OAuthClient getOAuthClientDetails(String oauthTokenHash, String serviceName) throws OAuthException
	{
		return getOAuthClientDetails(null, oauthTokenHash, serviceName);
	}
	
	/**
	 * Validates an access-token hash for one service and returns the client with that token
	 * attached. The token's scopes are limited to the service's scopes, and for user tokens the
	 * user must still have an approval grant for the client. Failures become OAuthException:
	 * invalid_code, invalid_scope or unauthorized_client.
	 */
	public static OAuthClient getOAuthClientDetails(String clientZid, String oauthTokenHash, String serviceName)
			throws OAuthException
	{
		if (!Util.isValid(oauthTokenHash))
		{
			throw new OAuthException(OAuthErrorCode.invalid_code);
		}
		// A service with no OAuth scopes gives invalid_scope before any token lookup.
		List<String> scpLIst = OAuthScope.getAllOAuthScope(serviceName);
		if (scpLIst == null)
		{
			throw new OAuthException(OAuthErrorCode.invalid_scope);
		}
		Criteria scpCrt = new Criteria(OAuthResource.RESOURCE.OAUTHACCESSTOKENSCOPES.SCOPE_ID, Criteria.Comparator.IN,
				scpLIst);
		Criteria crt = new Criteria(OAuthResource.RESOURCE.OAUTHACCESSTOKEN.ACCESS_TOKEN, oauthTokenHash);
		Criteria orgcrt = new Criteria(OAuthResource.RESOURCE.OAUTHACCESSTOKENORGINFO.SERVICE_NAME,serviceName);
		
		String spaceID = getOAuthGroupForAccessTokenHash(oauthTokenHash);
		OAuthClient client = null;
		try
		{
			OAuthAccessToken accToken = null;
			// Without a client zid, the token row is found by its hash criteria and its parent
			// client is loaded. With one, the client is loaded by zid and the token is read under
			// it below.
			if (clientZid == null)
			{
				OAuthAccessToken toktmp = OAuthResource
						.getOAuthAccessTokenURI(spaceID, "_@DOUBLE_SLASH@").getQueryString().setCriteria(crt)
						.build().GET();
				if (toktmp != null)
				{
					client = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(spaceID, toktmp
							.getParent().getClientId(), false);
				}
				
			}
			else
			{
				client = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(spaceID, clientZid, true);
			}
			if (client == null)
			{
				throw new OAuthException(OAuthErrorCode.invalid_code);
			}
			
			boolean fetchFromRefreshToken = true;
			boolean isRTneeded = false;
			// Internal and mobile types carry no scope rows on their access tokens.
			// APPACCOUNT_INTERNAL marks that the refresh token must be loaded and falls into
			// USER_INTERNAL. USER_INTERNAL checks whether scopes come from the client, then falls
			// into MOBILE_APP. The access token is then read with org info filtered to the
			// service, and scopes are filled from the refresh token or the client.
			switch (OAuthClientType.getClienType(client.getClientType()))
			{
				case APPACCOUNT_INTERNAL:  isRTneeded = true;
				// falls through
				case USER_INTERNAL:
				{
					String value = getClientPropertyValue(client,
							OAuthClientPropertiesConstants.OAUTH_INTERNAL_SCOPES_FETCH_FROM_CLIENT
									.getOAuthClientProperty());
					if (Boolean.parseBoolean(value))
					{
						fetchFromRefreshToken = false;
					}
				}
				// falls through
				case MOBILE_APP:
				{
					accToken = OAuthResource
							.getOAuthAccessTokenURI(client.getParent().getOauthAppGroupId(), client.getClientId(),
									oauthTokenHash).addSubResource(OAuthResource.RESOURCE.OAUTHACCESSTOKENORGINFO.table(),orgcrt).GET();
					if (accToken != null)
					{
						if (isRTneeded||fetchFromRefreshToken)
						{
							OAuthRefreshToken refToken = com.adventnet.iam.internal.Util.oAuthInternalAPI
									.getRefreshToken(client.getParent().getOauthAppGroupId(), client.getClientId(),
											accToken.getRefreshToken(), true);
							// The loaded refresh token is attached to the client proto, because
							// setScopesToAccessTokenObject reads it as getOAuthRefreshToken(0).
							client = client.toBuilder().addOAuthRefreshToken(refToken).build();
						}
						accToken=setScopesToAccessTokenObject(accToken, client, fetchFromRefreshToken, scpLIst,serviceName);
					}
					break;
				}
				// Other client types store scope rows on the access token, read here filtered to
				// the service's scopes and org info. Org-subject tokens also get their refresh
				// token attached.
				default:
				{
					accToken = OAuthResource
							.getOAuthAccessTokenURI(client.getParent().getOauthAppGroupId(), client.getClientId(),
									oauthTokenHash).addSubResource(OAuthResource.RESOURCE.OAUTHACCESSTOKENSCOPES.table(),scpCrt).addSubResource(OAuthResource.RESOURCE.OAUTHACCESSTOKENORGINFO.table(),orgcrt).GET();
					if (accToken != null)
					{
						isRTneeded = OAuthToken.ZIDType.getzidType(accToken.getZidType()).isOrgZidType();
						if (isRTneeded && Util.isValid(accToken.getRefreshToken()))
						{
							OAuthRefreshToken refToken = com.adventnet.iam.internal.Util.oAuthInternalAPI
									.getRefreshToken(client.getParent().getOauthAppGroupId(), client.getClientId(),
											accToken.getRefreshToken(), true);
							client = client.toBuilder().addOAuthRefreshToken(refToken).build();
						}
					}
					break;
				}
			}
			
			if (accToken != null)
			{
				// User tokens need a live approval grant for this client; a revoked approval gives
				// unauthorized_client even though the token row still exists.
				if (OAuthToken.ZIDType.USER.getZidTypeAsInt() == accToken.getZidType())
				{
					String zaid = CSUtil.getZAIDFromZuid(accToken.getUserZid());
					if (Accounts.getOAuthAccessGrantURI(zaid, accToken.getUserZid(), client.getClientZid()).GET() == null)
					{
						throw new OAuthException(OAuthErrorCode.unauthorized_client);
					}
				}
				// No scope of this service on the token gives invalid_scope.
				if (accToken.getOAuthAccessTokenScopesCount() == 0)
				{
					throw new OAuthException(OAuthErrorCode.invalid_scope);
				}
				return client.toBuilder().addOAuthAccessToken(accToken).build();
			}
		}
		catch (ResourceException e)
		{
			LOGGER.log(Level.WARNING, "exception while getting access token", e);
			throw new OAuthException(OAuthErrorCode.invalid_code);
		}
		
		// Reached only when no token was found in the lookups above; the loaded client proto's own
		// access-token list then decides between invalid_code, invalid_scope and success.
		if (client.getOAuthAccessTokenCount() == 0 || client.getOAuthAccessToken(0) == null)
		{
			throw new OAuthException(OAuthErrorCode.invalid_code);
		}
		else if (client.getOAuthAccessToken(0).getOAuthAccessTokenScopesCount() == 0)
		{
			throw new OAuthException(OAuthErrorCode.invalid_scope);
		}
		else
		{
			return client;
		}
	}
	
	/**
	 * Takes the value exactly as stored, so callers pass the hash. It finds the token's client,
	 * reads that client with the token as a subresource, and checks the approval grant for user
	 * tokens. A missing token or client gives invalid_code.
	 */
	public static OAuthClient getOAuthClientDetails(String oauthToken) throws OAuthException
	{
		Criteria crt = new Criteria(OAuthResource.RESOURCE.OAUTHACCESSTOKEN.ACCESS_TOKEN, oauthToken);
		OAuthClient client = null;
		
		try
		{
			String spaceID = getOAuthGroupForAccessTokenHash(oauthToken);
			OAuthAccessToken toktmp = OAuthResource
					.getOAuthAccessTokenURI(spaceID, "_@DOUBLE_SLASH@").getQueryString().setCriteria(crt)
					.build().GET();			
			if (toktmp != null)
			{
				client = OAuthResource.getOAuthClientURI(spaceID, toktmp.getParent().getClientId()).getQueryString()
						.setCriteria(crt).addSubResource(OAuthResource.RESOURCE.OAUTHACCESSTOKEN.table(),
								new Criteria(OAuthResource.RESOURCE.OAUTHACCESSTOKEN.ACCESS_TOKEN, oauthToken)).build()
						.GET();
			}

			if (client != null)
			{
				OAuthAccessToken accToken = client.getOAuthAccessTokenList().get(0);
				if (OAuthToken.ZIDType.USER.getZidTypeAsInt() == accToken.getZidType())
				{
					String zaid = CSUtil.getZAIDFromZuid(accToken.getUserZid());
					if (Accounts.getOAuthAccessGrantURI(zaid, accToken.getUserZid(), client.getClientZid()).GET() == null)
					{
						throw new OAuthException(OAuthErrorCode.unauthorized_client);
					}
				}
			}
		}
		catch (ResourceException e)
		{
			LOGGER.log(Level.WARNING, "exception while getting access token", e);
			throw new OAuthException(OAuthErrorCode.invalid_code);
		}
		if (client == null)
		{
			throw new OAuthException(OAuthErrorCode.invalid_code);
		}
		else
		{
			return client;
		}
	}
	
	/**
	 * Returns a copy of the access token with scope rows limited to scopesList. With
	 * fromRefreshToken, the rows come from the client's first attached refresh token, along with
	 * its org info for serviceName. Otherwise they come from the client's default scopes for the
	 * token's user. The input token is left unchanged.
	 */
	public static OAuthAccessToken setScopesToAccessTokenObject(OAuthAccessToken accToken, OAuthClient client, boolean fromRefreshToken,
			List<String> scopesList, String serviceName) throws IAMException, OAuthException
	{
		OAuthAccessToken.Builder accBuilder = OAuthAccessToken.newBuilder().mergeFrom(accToken);
		if (fromRefreshToken)
		{
			OAuthRefreshToken refToken = client.getOAuthRefreshToken(0);
			for (OAuthRefreshTokenScopes refScopes : refToken.getOAuthRefreshTokenScopesList())
			{
				if(scopesList.contains(refScopes.getScopeId()))
				{
				OAuthAccessTokenScopes.Builder authScope = OAuthAccessTokenScopes.newBuilder().setScopeId(
						refScopes.getScopeId()).setAllowedOperations(refScopes.getAllowedOperations());
				accBuilder.addOAuthAccessTokenScopes(authScope);
				}
			}
			
			if(refToken.getOAuthRefreshTokenOrgInfoList() != null && refToken.getOAuthRefreshTokenOrgInfoCount() > 0)
			{
				
				for(OAuthRefreshTokenOrgInfo info : refToken.getOAuthRefreshTokenOrgInfoList())
				{
					if(info.getServiceName().equals(serviceName))
					{
						OAuthAccessTokenOrgInfo.Builder acceptedOrg = OAuthAccessTokenOrgInfo.newBuilder().setZid(info.getZid()).setZidtype(info.getZidtype()).setServiceName(info.getServiceName());
						accBuilder.addOAuthAccessTokenOrgInfo(acceptedOrg);
					}
				}				
			}
			
		}
		else
		{
			List<ScopeDetails> scopeDetails = OAuthScope.getOAuthDefaultScope(accToken.getUserZid(), client
					.getOAuthClientScopesList(), OAuthRequestType.INTERNAL, false);
			for (ScopeDetails sc : scopeDetails)
			{
				if(scopesList.contains(sc.getScopeID()))
				{
					OAuthAccessTokenScopes.Builder authScope = OAuthAccessTokenScopes.newBuilder().setScopeId(sc.getScopeID())
							.setAllowedOperations(sc.getOperationsAsInt());
					accBuilder.addOAuthAccessTokenScopes(authScope);
				}
				
			}
		}
		return accBuilder.build();
	}
	
	/**
	 * Recovers the plaintext client secret that a mobile client sent RSA-encrypted, using the
	 * private key kept with the refresh token or grant. As side effects it stores the refresh
	 * token, grant or secret info in params, which the token methods reuse. The grant row is
	 * deleted here once read. A missing key returns null.
	 */
	public static String getClientSecretForMobileClient(OAuthParams params, OAuthAccessGrantType grantType)
			throws ResourceException, OAuthException, IAMException
	{
		String key = null;
		boolean ishashed = false;
		switch (grantType)
		{
			// enhancement_scope_token tokens arrive hashed and refresh_token ones raw, so the
			// hashed flag is set before falling into the shared lookup.
			case enhancement_scope_token:  ishashed = true;
			// falls through
			case refresh_token:
			{
				String refreshTok = params.getCode();
				OAuthRefreshToken refToken = com.adventnet.iam.internal.Util.oAuthInternalAPI.getRefreshToken(refreshTok, ishashed);
				if (refToken == null)
				{
					throw new OAuthException(OAuthErrorCode.invalid_code);
				}
				else if (refToken.getOAuthRefreshTokenKeyCount() > 0)
				{
					for (OAuthRefreshTokenKey refKey : refToken.getOAuthRefreshTokenKeyList())
					{
						if (refKey.getKeyName().equals("M_PRIVATE_KEY"))
						{
							key = refKey.getKeyValue();
							break;
						}
					}
				}
				params.setOAuthRefreshToken(refToken);
				break;
			}
			case authorization_code:
			{
				// The "rt_hash" parameter must equal, ignoring case, the "hash" stored in the
				// grant's token-info JSON. A mismatch or unparsable info gives invalid_code.
				String hash = params.getParameter("rt_hash");
				String tokenHash = getTokenHash(params.getCode(), false);
				OAuthGrantToken grnttoken = tokenHash!=null?OAuthResource.getOAuthGrantTokenURI(
						params.getOAuthClientObject().getParent().getOauthAppGroupId(), params.getClientId(),
						tokenHash).addSubResource(OAuthResource.RESOURCE.OAUTHGRANTTOKENSCOPES.table()).addSubResource(
						OAuthResource.RESOURCE.OAUTHGRANTTOKENORGINFO.table()).GET() : null;
				
				
				if (grnttoken != null)
				{
					
					try
					{
						JSONObject job = new JSONObject(grnttoken.getGrantTokenInfo());
						if (!hash.equalsIgnoreCase(job.getString("hash")))
						{
							LOGGER.log(Level.INFO, "hash mismatch");
							throw new OAuthException(OAuthErrorCode.invalid_code);
						}
						else
						{
							params.setSecretInfo(job);
							if (job.has("mobile_secret_key"))
							{
								key = job.getString("mobile_secret_key");
								
							}
						}
					}
					catch (JSONException e)
					{
						LOGGER.log(Level.WARNING, "Exception while geting hash info", e);
						throw new OAuthException(OAuthErrorCode.invalid_code);
					}
					
					// The grant is kept in params and deleted from storage now.
					// generateAccessToken then uses the params copy, because a lookup by hash
					// would no longer find it.
					params.setOauthGrantToken(grnttoken);
					try
					{
						OAuthDBUtil.deleteGrantToken(params.getOAuthClientObject().getParent().getOauthAppGroupId(),
								params.getClientId(), grnttoken.getGrantToken(), true);
					}
					catch (Exception e)
					{
						LOGGER.log(Level.SEVERE, "Exception while deleting temporary grant token", e);
					}
					
				}
				else
				{
					throw new OAuthException(OAuthErrorCode.invalid_code);
				}
				break;
			}
			default:
			{
				throw new OAuthException(OAuthErrorCode.unsupported_response_type);
			}
		}
		if (key != null)
		{
			return OAuth2Util.decrypt(params.getClientSecret(), key);
		}
		else
		{
			return null;
		}
		
	}
	
	/**
	 * Uses the base64 PKCS#8 key with RSA/ECB/PKCS1Padding. The plaintext is built with the
	 * platform default charset. Any failure is logged and gives null.
	 */
	private static String decrypt(String clientSecret, String privateKey)
	{
		String value = null;
		try
		{
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			byte[] priByte = CodecUtil.BASE64_DECODE(privateKey);
			PKCS8EncodedKeySpec KeySpec = new PKCS8EncodedKeySpec(priByte);
			PrivateKey priKey = keyFactory.generatePrivate(KeySpec);
			
			byte[] decodedEncryptedSecondString = CodecUtil.BASE64_DECODE(clientSecret);
			Cipher privateDecryptCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			privateDecryptCipher.init(Cipher.DECRYPT_MODE, priKey);
			byte[] decryptedSecondStringByte = privateDecryptCipher.doFinal(decodedEncryptedSecondString);
			value = new String(decryptedSecondStringByte);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, " error in encrypting client secret", e);
		}
		return value;
	}
	
	
		/**
		 * Generates a fresh 1024-bit RSA pair without storing it. null is returned only if the RSA
		 * algorithm is unavailable.
		 */
		public static KeyPair getCertificate()
		{
			KeyPair pair = null;
			try
			{
				KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
				keyGen.initialize(1024);
				pair = keyGen.generateKeyPair();
			}
			catch (NoSuchAlgorithmException e)
			{
				LOGGER.log(Level.WARNING, " error in encrypting", e);
			}
			return pair;
	
		}
	/**
	 * Counterpart of decrypt, using a base64 X.509 public key, UTF-8 plaintext and PKCS#1 v1.5
	 * padding. That padding limits input to key bytes minus 11: 117 bytes for a 1024-bit key, 245
	 * for 2048. Longer text fails and returns null.
	 */
	public static String encrypt(String plainText,String pubkey)
	{
		String cipherText = null;
		try
		{
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			byte[] pubByte = CodecUtil.BASE64_DECODE(pubkey);
			X509EncodedKeySpec KeySpec = new X509EncodedKeySpec(pubByte);
			PublicKey pubKey = keyFactory.generatePublic(KeySpec);

			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, pubKey);

			byte[] encryptedHash = cipher.doFinal(plainText.getBytes("UTF-8"));
			cipherText = CodecUtil.BASE64_ENCODE(encryptedHash);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, " error in encrypting", e);
		}
		return cipherText;
	}


    /**
     * Checks whether the user has a refresh token having exactly the requested scopes.
     */
    public static boolean  getRefrestTokenForGivenScope(OAuthParams params, String zuid) throws ResourceException, OAuthException, IAMException {

        List<ScopeDetails> oauthscopes = OAuthScope.getasScopeDetails(params.getScopesDetail());

        Criteria scopeCrt = new Criteria(OAuthResource.RESOURCE.OAUTHREFRESHTOKENSCOPES.SCOPE_ID, Criteria.Comparator.IN, getScoeIds(oauthscopes));

        OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken[] tokens = (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken[]) OAuthResource.getOAuthRefreshTokenURI(params.getOAuthClientObject().getParent().getOauthAppGroupId(), params.getClientId()).getQueryString()
                .setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHREFRESHTOKEN.USER_ZID, zuid).and(scopeCrt))
                .addSubResource(OAuthResource.RESOURCE.OAUTHREFRESHTOKENSCOPES.table(), scopeCrt)
                .build().GETS();

        Map<String, ScopeDetails> scpMap = getScopeDetailsMap(oauthscopes);

        if (tokens != null) {
            for (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken token : tokens) {
                if (token.getOAuthRefreshTokenScopesCount() == oauthscopes.size()) {
                    boolean isAllscopes = true;
                    for (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenScopes scope : token.getOAuthRefreshTokenScopesList()) {
                        if (!(scpMap.containsKey(scope.getScopeId()) && scpMap.get(scope.getScopeId()).getOperationsAsInt() == scope.getAllowedOperations())) {
                            isAllscopes = false;
                            break;
                        }
                    }
                    if (isAllscopes) {
                        return true;
                    }
                }
            }

        }
        return false;
    }


    /**
     * Later entries with the same scope id replace earlier ones.
     */
    private static Map<String, ScopeDetails> getScopeDetailsMap(List<ScopeDetails> scopesDetail) {

        Map<String, ScopeDetails> scopeMap = new HashMap<>();

        for (ScopeDetails sc : scopesDetail) {
            scopeMap.put(sc.getScopeID(), sc);
        }
        return scopeMap;
    }


    private static String[] getScoeIds(List<ScopeDetails> list) {
        List<String> scopeIds = new ArrayList<>();
        for (ScopeDetails sc : list) {
            scopeIds.add(sc.getScopeID());
        }
        return scopeIds.toArray(new String[scopeIds.size()]);
    }



    public static OAuthResourceProto.OAuthKeys[] getAllCertificate() throws ResourceException {
       return OAuthResource.getOAuthKeysURI().GETS();
    }

    /**
     * Audit entry for token validation with its own catch, so validation callers never see an
     * audit failure.
     */
    public static void auditOAuthValidate(String appName, String cZid, int cType, String userzid, String zaid,
            String ipAddress, String token, String parentToken, String uAgent, long validatedTime, boolean isclientPortal,
            AccountsInternalConst.OAuthConstants.OAuthAuditOpeation auditOp) {

        try {
            auditOAuth(appName, cZid, cType, userzid, zaid, ipAddress, token, parentToken , uAgent,  auditOp, validatedTime, null,isclientPortal);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception Occurred while app account member auditing :: {0} - Czid :: {1}  - zid :: {2}", new Object[]{ex, cZid, userzid});
        }
    }


    /**
     * Overloads fill the missing values: client type -1, no app client id, not client portal, and
     * idp -1.
     */
    public static void auditOAuth(String appName, String cZid, String userzid, String zaid,
            String ipAddress, String token, String parentToken, String uAgent, AccountsInternalConst.OAuthConstants.OAuthAuditOpeation operation, long validatedTime) {

        auditOAuth(appName, cZid, -1, userzid, zaid, ipAddress, token, parentToken , uAgent, operation, validatedTime, null,false,-1);
    }



    public static void auditOAuth(String appName, String cZid, int clientType, String userzid, String zaid,
            String ipAddress, String token, String parentToken, String uAgent, AccountsInternalConst.OAuthConstants.OAuthAuditOpeation operation, long validatedTime,String appClientID) {

        auditOAuth(appName, cZid, clientType, userzid, zaid, ipAddress, token, parentToken, uAgent, operation, validatedTime, appClientID, false,-1);

    }



    public static void auditOAuth(String appName, String cZid, int clientType, String userzid, String zaid,
                                  String ipAddress, String token, String parentToken, String uAgent, AccountsInternalConst.OAuthConstants.OAuthAuditOpeation operation, long validatedTime,String appClientID,boolean isclientportal) {

        auditOAuth(appName, cZid, clientType, userzid, zaid, ipAddress, token, parentToken, uAgent, operation, validatedTime, appClientID, isclientportal,-1);

    }


    /**
     * Writes one OAuth audit event to two sinks, the audit queue and a Kafka writer, each with its
     * own exclusion rules. It then updates per-client usage time when the operation counts as
     * usage. Exceptions are logged, not thrown.
     */
    public static void auditOAuth(String appName, String cZid, int clientType, String userzid, String zaid,
            String ipAddress, String token, String parentToken, String uAgent, AccountsInternalConst.OAuthConstants.OAuthAuditOpeation operation, long validatedTime,String appClientID,boolean isclientportal,int idp) {

        try {
            String threadId = LogsRequestThreadlocal.getRequestID();

            // The request id is prefixed to the user agent before it is passed through
            // Util.getUserAgent with 240. For example, request "r1" and agent "Agent/1" give
            // "r1_ua_Agent/1".
            String userAgent = threadId + "_ua_" + uAgent;
            userAgent = Util.getUserAgent(userAgent, 240);

        	AuditResourceProto.OAuthAuditTemplate.Builder oauthBuilder = AuditResourceProto.OAuthAuditTemplate.newBuilder()
                .setAppId(com.adventnet.iam.internal.Util.getServiceId(appName))
                .setClientZid(cZid)
                .setZid(userzid)
                .setIpAddress(ipAddress)
                .setTokenDigest(token)
                .setUserAgent(userAgent)
                .setOperationId(operation.getAsInt())
                .setAddedTime(validatedTime);
        	if (Util.isValid(zaid)) {
            	oauthBuilder.setZaid(zaid);
            }
            // Validation events never store a parent token digest.
            if (Util.isValid(parentToken) && operation != AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.VALIADTE_ACCESS) {
            	oauthBuilder.setParentTokenDigest(parentToken);
            }
            
            // The queue is skipped when the calling service's id is in the excluded list. It is
            // also skipped for validation events when the corresponding exclusion flag is on.
            if(!(AccountsConfiguration.OAUTH_AUDIT_EXCLUDE_SERVICES.checkCommaSpearatedList(Integer.toString(oauthBuilder.getAppId()), false) || (AccountsConfiguration.AUDIT_OAUTH_EXCLUDE_VALIDATE_MYSQL.toBooleanValue() && oauthBuilder.getOperationId() == AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.VALIADTE_ACCESS.getAsInt())) ) {
            	AccountAuditQueue.enQueueOAuthAudit(oauthBuilder.build());
            }
        	else {
        		LOGGER.log(Level.FINE, "Skipping oauth audit Mysql") ;
        	}
            
            String zlHost = IAMUtil.getCurrentRequest() != null ? IAMUtil.getCurrentRequest().getRemoteAddr() : null;

            // Kafka skips only validation events, when the service id is in the Kafka exclusion
            // list or the client type is in the internal-validate exclusion list. It receives the
            // unprefixed user agent.
            if((AccountsConfiguration.OAUTH_AUDIT_KAFKA_EXCLUDE_SERVICES.checkCommaSpearatedList(Integer.toString(oauthBuilder.getAppId()), false) && (oauthBuilder.getOperationId() == AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.VALIADTE_ACCESS.getAsInt())) || (AccountsConfiguration.AUDIT_OAUTH_EXCLUDE_INTERNAL_VALIDATE.checkCommaSpearatedList(String.valueOf(clientType), false) && (oauthBuilder.getOperationId() == AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.VALIADTE_ACCESS.getAsInt())) ) {
        		LOGGER.log(Level.FINE, "Skipping oauth audit Kafka") ;
            }
            else {
                WriteAuditToKafka.enqOAuthApiAudit(zaid, userzid, appName, cZid, clientType, operation.getAsInt(), ipAddress, token, parentToken, threadId , appClientID, Util.getUserAgent(uAgent, 240), validatedTime, isclientportal,zlHost,idp);
            }
        	
        	if (operation.updateUsage()) {
                // If the audit captures user access to client, update access stats
                auditOAuthAccess(userzid, zaid, cZid, validatedTime, ipAddress, appName, userAgent);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception Occurred while app account member auditing :: {0} - Czid :: {1}  - zid :: {2}", new Object[]{ex, cZid, userzid});
        }
    }



    /**
     * auditOAuthAccess rewrites a usage row only when validatedTime is at least this many
     * milliseconds past the last recorded access.
     */
    private static int authOAuthUsageAuditIntervalTimeInMS = 1800000; // 30 mins by default
    public static final long LOGIN_DEVICE_TIMEOUT = 60;

    /**
     * Records the last time a user accessed a client, throttled by
     * authOAuthUsageAuditIntervalTimeInMS. The previous time is read from memcache when caching is
     * enabled, otherwise from the usage table. The row is upserted with the approval time, IP and
     * agent, and the cache is refreshed after the database. All failures are logged only.
     */
    public static void auditOAuthAccess(String userZid, String zaid, String clientZid, long validatedTime, String ipAddress, String serviceName, String userAgent) {

        if("true".equals(AccountsConfiguration.getConfiguration("disable.oauth.clientusage.timeupdate", "false"))) {
            return;
        }
        boolean isFineLevelLoggerEnabled = LOGGER.isLoggable(Level.FINE);
        try {
            String sqlQuery = CSUtil.getStatement("oauth.usagetime.insert.update");
            if (!Util.isValid(sqlQuery)) {
                LOGGER.log(Level.WARNING, "ISCTicketUsage: Could not find SQL query to update iscTicket usage time");
                return;
            }
            
            long tokenPreviuosAccessedTime = -1;
            
            if (BeanProxy.isCacheEnabled()) {
                String tokenPreviuosAccessedTimeStr = MemCacheUtil.get(MemCacheConstants.OAUTH, MemCacheConstants.getOauthTokenTicketLastAccessedTimeKey(clientZid, userZid));
                if(tokenPreviuosAccessedTimeStr != null ) {
                    // A cached null marker counts as never accessed (-1). A cache miss also leaves
                    // -1, so the row is written and then cached.
                    tokenPreviuosAccessedTime = (MemCacheUtil.isNullValue(tokenPreviuosAccessedTimeStr)) ? -1 : IAMUtil.getLong(tokenPreviuosAccessedTimeStr);
                    if(isFineLevelLoggerEnabled) LOGGER.log(Level.FINE,  "OAUTHUsage: client last accessed time is present in memcache. clientZid is {0}, userZid is {1}, serviceName is {2}, lastAccessTime is {3}, currentAccessingTime is {4}", new Object[] {clientZid, userZid, serviceName, new Date(tokenPreviuosAccessedTime), new Date(validatedTime)});
                }
                else {
                    if(isFineLevelLoggerEnabled) LOGGER.log(Level.FINE,  "OAUTHUsage: client last accessed time is not present in memcache. clientZid is {0}, userZid is {1}, serviceName is {2}", new Object[] {clientZid, userZid, serviceName});
                }
            }
            else {
                AccountsInternalProto.OAuthTokenUsage oauthUage = AccountsInternal.getOAuthTokenUsageURI("_@DOUBLE_SLASH@").getQueryString()
                        .setCriteria(new Criteria(AccountsInternal.RESOURCE.OAUTHTOKENUSAGE.CLIENT_ID, clientZid).and(new Criteria(AccountsInternal.RESOURCE.OAUTHTOKENUSAGE.USER_ID, userZid)))
                        .build().GET();
                
                if(oauthUage!=null) {
                    tokenPreviuosAccessedTime = (oauthUage.getClientAccessedTime()>0) ? oauthUage.getClientAccessedTime() : -1;  
                    if(isFineLevelLoggerEnabled) LOGGER.log(Level.FINE,  "OAUTHUsage: client last accessed time is present in DB. clientZid is {0}, userZid is {1}, iscScope is {2}, lastAccessTime is {3}, currentAccessingTime is {4}", new Object[] {clientZid, userZid, serviceName, new Date(tokenPreviuosAccessedTime), new Date(validatedTime)});
                }
                else { if(isFineLevelLoggerEnabled) LOGGER.log(Level.FINE,  "OAUTHUsage: client last accessed time is not present in DB. clientZid is {0}, userZid is {1}, serviceName is {2}", new Object[] {clientZid, userZid, serviceName}); }
            }
                
            // Example: previous 1,000,000 and validated 2,500,000 give a difference of 1,500,000,
            // below 1,800,000, so nothing is written. A previous value of -1 always passes the
            // interval.
            if( (validatedTime - tokenPreviuosAccessedTime) < authOAuthUsageAuditIntervalTimeInMS) {
                if(isFineLevelLoggerEnabled) LOGGER.log(Level.FINE,  "OAUTHUsage: Not updated. Trying to update last accessed time before the time interval. clientZid is {0}, userZid is {1}, previousAccessedTime is {2}, currentAccessingTime is {3}", new Object[] {clientZid, userZid, new Date(tokenPreviuosAccessedTime), new Date(validatedTime)});
                return;
            }
            
            // Approval time comes from the user's access grant for the client and stays -1 when
            // there is no zaid or no grant.
            long clientApprovedTime = -1;
            if(Util.isValid(zaid)) {
                try {    
                    AccountsProto.Account.User.OAuthAccessGrant grnt = Accounts.getOAuthAccessGrantURI(zaid, userZid, clientZid).GET();
                    if(grnt != null) { clientApprovedTime = grnt.getCreatedTime(); }
                }
                catch(Exception e) {
                    LOGGER.log(Level.WARNING, "Exception occurred while getting access grant. clientZid is {0}, userZid is {1}, zaid is {2}", new Object[]{clientZid, userZid, zaid });
                    LOGGER.log(Level.WARNING, null, e);
                }
            }
            
            // Parameter order must follow the configured statement: client zid, user zid, approval
            // time, IP, access time, user agent.
            int updatedRow = DBUtil.getDataSourceBean(AccountsService.Space.IAMSUB.getDefaultValue()).executeUpdate(sqlQuery, new Object[]{clientZid, userZid, clientApprovedTime, ipAddress, validatedTime, userAgent});
            if(isFineLevelLoggerEnabled) LOGGER.log(Level.FINE,  "OAUTHUsage: UPDATED. clientZid is {0}, userZid is {1}, serviceName is {2}, lastAccessTime is {3}, currentAccessingTime is {4}, result is {5}", new Object[] {clientZid, userZid, serviceName, new Date(tokenPreviuosAccessedTime), new Date(validatedTime), updatedRow});

            if (BeanProxy.isCacheEnabled()) {
                // updating memcache after updating mysql...
                MemCacheInternalUtil.putString(MemCacheConstants.OAUTH, MemCacheConstants.getOauthTokenTicketLastAccessedTimeKey(clientZid, userZid), String.valueOf(validatedTime));
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception occurred while updating OAUTHUsage stats. clientZid is {0}, userZid is {1}, zaid is {2}", new Object[]{clientZid, userZid, zaid });
            LOGGER.log(Level.WARNING, null, e);
        }
    }



    /**
     * Hashes a dotted token into its stored form. "a.b" gives sha512Hex(a, b), and "p.a.b" gives
     * "p." + sha512Hex(a, b), so the prefix survives and getOAuthGroupForAccessTokenHash still
     * finds the space. An invalid input is returned unchanged. Any other part count or codec
     * failure returns the original when onErrorreturnOriginal is true, otherwise null.
     */
    public static String getTokenHash(String originalToken,boolean onErrorreturnOriginal) {

        if (!Util.isValid(originalToken)) {
            return originalToken;
        }
        String[] token = originalToken.split("\\.");

        String tokenHash = onErrorreturnOriginal ? originalToken:null;

        if (token.length == 2) {
            try {
               tokenHash =  CodecUtil.sha512Hex(new String[]{token[0],token[1]});
            } catch (Exception e) {
                LOGGER.log(Level.WARNING,"Codec exception ",e);
            }
        }
        else if (token.length == 3) {
            try {
               tokenHash =  token[0]+"."+CodecUtil.sha512Hex(new String[]{token[1],token[2]});
            }
            catch (Exception e) {
                LOGGER.log(Level.WARNING,"Codec exception ",e);
            }
        }

        return tokenHash;
    }

    
    /**
     * Starts the device flow. After the same validation and scope steps as the authorization code
     * flow, it stores an unapproved device token and returns its code and verification code.
     * Expiry is reported as 300 × 1000 ms.
     */
    public static OAuthResponse generateDeviceCode(OAuthParams oauthParams) throws ResourceException, IAMException{

        OAuthResponse response = new OAuthResponse();

        if(!oauthParams.isValidated()) {
            try {
                oauthParams.validateParams();
            }
            catch (OAuthException e) {
                response.setErrorMessage(e.getErrorCode());
                return response;
            }
        }

        List<OAuthScopeDetails> scopedtails ;

        try {
            scopedtails= oauthParams.getScopesDetail();
        } catch (OAuthException e) {
            response.setErrorMessage(OAuthException.OAuthErrorCode.invalid_scope);
            return response;
        }

        if (scopedtails != null) {

            generateDeviceCode(oauthParams.getClientId(), scopedtails, oauthParams.getGrantType(), oauthParams.getAccessType(), response,oauthParams);

            response.setExpires(Long.valueOf(300 * 1000).intValue());
            response.setTokenType(AccountsInternalConst.OAuthConstants.OAuthTokenType.authorization_code);
        }
        else{
            response.setErrorMessage(OAuthException.OAuthErrorCode.invalid_scope);
        }
        return response;
    }

  /**
   * The device token stores grant type, access type and normalized scopes, but no user;
   * updateApproveForDevice sets the user once the code is approved. The audit uses "DEVICE" as the
   * user and no zaid.
   */
  private static OAuthResponse generateDeviceCode( String clientID, List<OAuthScopeDetails> scopes,
                          OAuthConstants.OAuthAccessGrantType grantType, OAuthConstants.OAuthAccessType accType, OAuthResponse response , final OAuthParams oauthParams) throws ResourceException
  {
    OAuthDeviceToken.Builder oauthBuild = OAuthDeviceToken.newBuilder();
    oauthBuild.setGrantType(grantType.name());
    oauthBuild.setAccessType(accType.getValue());
    for(OAuthScopeDetails scope : scopes ){
      OAuthDeviceTokenScopes.Builder tokenScope =  OAuthDeviceTokenScopes.newBuilder();
      tokenScope.setScopeId(scope.getGroupID());
      if(!scope.getOperationsAsBitSet().get(OAuthScopeOperation.NONE.getValue()))
      {
        if(scope.getOperationsAsBitSet().get(OAuthScopeOperation.ALL.getValue()))
        {
          tokenScope.setAllowedOperations(OAuthScope.getAllOperationsAsInt());
        }
        else if(scope.getOperationsAsBitSet().get(OAuthScopeOperation.WRITE.getValue()))
        {
          tokenScope.setAllowedOperations(OAuthScope.getAllWriteOperationsAsInt());
        }
        else
        {
          tokenScope.setAllowedOperations(scope.getOperationsAsInt());
        }
      }
      oauthBuild.addOAuthDeviceTokenScopes(tokenScope);
    }

    String spaceID = getOAuthGroupForClientID(clientID);
    OAuthDeviceTokenURI accessURI = OAuthResource.getOAuthDeviceTokenURI(spaceID, clientID);
    OAuthDeviceTokenURI resp = accessURI.POST(oauthBuild.build());
    response.setCode((String)accessURI.getAttribute("Token"));
    response.setVerificationCode((String)accessURI.getAttribute("VCode"));

      try
      {
        auditOAuth("AaaServer", oauthParams.getOAuthClientObject().getClientZid(), oauthParams.getOAuthClientObject().getClientType(), "DEVICE", null, oauthParams.getRemoteAddr(), resp.getResourceInstance(), null, oauthParams.getUserAgent(240), OAuthAuditOpeation.GENERATE_GRANT_TOKEN, System.currentTimeMillis(), null);
      }
      catch (Exception e)
      {
        LOGGER.log(Level.WARNING, "Exception while pushing OAuthaudit", e);
      }


    return response;
  }

  public static String getVerificationURL()
  {
    return (String) AccountsConfiguration.DEVICE_VERIFY_URL.getValue();
  }

  public static long getResponseInterval()
  {
    // The configured value is cast straight to long, so it must be stored as a Long; any other
    // boxed type throws ClassCastException.
    return (long) AccountsConfiguration.DEVICE_RETRY_INTERVAL.getValue();
  }

  /**
   * Marks the device token with the approving user, the status and the current data-center
   * location. generateAccessToken(OAuthDeviceToken, …) later copies that user into the tokens.
   */
  public static void updateApproveForDevice(OAuthParams oauthParams,OAuthDeviceToken devTok, String zuid, String zaid, int status) throws ResourceException
  {
    OAuthResource.getOAuthDeviceTokenURI(devTok.getParent().getOauthAppGroupId(), devTok.getParent().getClientId(), devTok.getDeviceToken())
      .PUT(OAuthDeviceToken.newBuilder().setVerificationStatus(status).setUserZid(zuid)
                                        .setUserLocation(DCLUtil.getLocation()).build());


    try
    {
      auditOAuth("AaaServer", oauthParams.getOAuthClientObject().getClientZid(), oauthParams.getOAuthClientObject().getClientType(), zuid, zaid, oauthParams.getRemoteAddr(), devTok.getDeviceToken(), null, oauthParams.getUserAgent(240), OAuthAuditOpeation.UPDATE_VERIFY, System.currentTimeMillis(), null);
    }
    catch (Exception e)
    {
      LOGGER.log(Level.WARNING, "Exception while pushing OAuthaudit", e);
    }


  }
  /**
   * Attaches org info to a device token from "approvedOrgs" entries ("service.zid") and from
   * application-based services in "applicationSelected", then posts all rows in one call. One
   * builder is reused, and each add() stores a snapshot. All failures are logged only.
   */
  public  static  void updateApprovedOrgsForDevice(OAuthParams oauthParams,OAuthDeviceToken devTok, long zuid) throws  ResourceException
  {

    try
    {
      Map<String, RequestOAuthOrgInfo> orgs = oauthParams.getOrgInfoDetail(zuid);
      List<OAuthDeviceTokenOrgInfo> grntTokenorgInfo = new ArrayList<>();
      OAuthDeviceTokenOrgInfo.Builder approvedOrgInfo = OAuthDeviceTokenOrgInfo.newBuilder();
      String[] approvedOrgsFromParams = oauthParams.getParameterArray("approvedOrgs");
      String applicationSelected = oauthParams.getParameter("applicationSelected");
      if(approvedOrgsFromParams != null)
      {
        for (String aorgs :approvedOrgsFromParams) {
          String serviceToOrgZid[] = aorgs.split("\\.");
          if (serviceToOrgZid.length == 2)
          {
            RequestOAuthOrgInfo requestorgsInfo = orgs.containsKey(serviceToOrgZid[0]) ? orgs.get(serviceToOrgZid[0]) : null;
            if(requestorgsInfo != null)
            {
              List<OAuthTokenOrgInfo> orgInfo = requestorgsInfo.getOrgInfo();
              for(OAuthTokenOrgInfo info : orgInfo)
              {
                // Unlike getOrgInfo, this loop does not stop at the first match; every org with a
                // matching zid is added.
                if (info.getZid().equalsIgnoreCase(serviceToOrgZid[1])) {
                  approvedOrgInfo.setServiceName(info.getServiceName()).setZid(info.getZid()).setZidtype(info.getZidType());
                  grntTokenorgInfo.add(approvedOrgInfo.build());

                }
              }
            }
          }
        }
      }

      if(applicationSelected != null)
      {
        JSONObject applicationZids = new JSONObject(applicationSelected);
        for(String serv : orgs.keySet())
        {
          RequestOAuthOrgInfo thisApplication = orgs.get(serv);
          if(thisApplication.isApplicationBased())
          {
            approvedOrgInfo.setServiceName(serv).setZid(applicationZids.getString(serv)).setZidtype(OAuthToken.ZIDType.APPLICATION_BASED.getZidTypeAsInt());
            grntTokenorgInfo.add(approvedOrgInfo.build());
          }
        }
      }
      if (!grntTokenorgInfo.isEmpty())
      {
        OAuthDeviceTokenOrgInfo[] grantInfo = grntTokenorgInfo.toArray(new OAuthDeviceTokenOrgInfo[grntTokenorgInfo.size()]);
        RestProtoUtil.POST(OAuthResource.getOAuthDeviceTokenOrgInfoURI(devTok.getParent().getOauthAppGroupId(), devTok.getParent().getClientId(), devTok.getDeviceToken()), grantInfo);
      }

    } catch (Exception e)
    {
      LOGGER.log(Level.WARNING, "Exception while adding orginfo tokens", e);
    }
  }

  /**
   * Only a hash with exactly two parts yields its prefix. "1002.ab12" gives "1002", while "ab12"
   * or "x.y.z" fall back to OAUTH_SPACE "1000". A null hash throws.
   */
  public static String getOAuthGroupForAccessTokenHash(String oauthTokenHash)
  {
    String[] splited = oauthTokenHash.split("\\.");
    if(splited.length == 2)
    {
      return splited[0];
    }
    return OAuthAppGroup.OAUTH_SPACE.getOAuthAppGroupID();
  }

  /**
   * Same rule as for access-token hashes, with null also falling back to "1000".
   */
  public static String getOAuthGroupForClientID(String clientID)
  {
    if( clientID != null)
    {
      String[] splited = clientID.split("\\.");
      if(splited.length == 2)
      {
        return splited[0];
      }
    }
    return OAuthAppGroup.OAUTH_SPACE.getOAuthAppGroupID();
  }
  /**
   * Refresh tokens carry three parts when prefixed. "1002.a.b" gives "1002", and a two-part value
   * falls back to "1000".
   */
  public static String getOAuthGroupForRefreshToken(String token)
  {
    String[] splited = token.split("\\.");
    if(splited.length == 3)
    {
      return splited[0];
    }
    return OAuthAppGroup.OAUTH_SPACE.getOAuthAppGroupID();
  }

  public static String getDeviceSpaceID()
  {
    return OAuthAppGroup.OAUTH_DEVICE.getOAuthAppGroupID();
  }

  /**
   * Records or extends a user's approval of a client. With no grant yet, one is created with the
   * given scopes, or with the INTERNALTOKEN placeholder at NONE operations when scopes is null. An
   * existing grant gains the union of requested and approved operations per scope. Rows that would
   * not change are skipped, and null scopes add nothing.
   */
  public static void addApprovedScopeToUser(User user, String clientZid, List<ScopeDetails> scopeDetails, String ipAddress, String userAgent) throws ResourceException{

    OAuthAccessGrant grnt =  getOAuthAccessGrantURI(user.getZaid(), Long.valueOf(user.getZUID()), clientZid).GET();
    if(grnt == null)
    {
      OAuthAccessGrant.Builder oAuthGrntBuild = OAuthAccessGrant.newBuilder().setClientZid(clientZid).setIpAddress(ipAddress).setUserAgent(userAgent);
      if(scopeDetails != null) {
        for (ScopeDetails sd :scopeDetails) {
          OAuthAccessGrantScopes.Builder scope = OAuthAccessGrantScopes.newBuilder().setScopeId(sd.getScopeID()).setAllowedOperations(sd.getOperationsAsInt());
          oAuthGrntBuild.addOAuthAccessGrantScopes(scope);
        }
      }
      else
      {
        OAuthAccessGrantScopes.Builder scope = OAuthAccessGrantScopes.newBuilder().setScopeId(OAuthInternalScope.INTERNALTOKEN.name()).setAllowedOperations(OAuthScopeOperation.NONE.getValue());
        oAuthGrntBuild.addOAuthAccessGrantScopes(scope);
      }
      getOAuthAccessGrantURI(user.getZaid(), Long.valueOf(user.getZUID()), clientZid).POST(oAuthGrntBuild.build());
    }
    else if (scopeDetails != null) {


      OAuthAccessGrantScopes allGrntScope[] = getOAuthAccessGrantScopesURI(user.getZaid(), Long.valueOf(user.getZUID()), clientZid).GETS();
      Map<String , OAuthAccessGrantScopes> grntScopeMap = new HashMap();
      if(allGrntScope != null)
      {
        for(OAuthAccessGrantScopes grn : allGrntScope)
        {
          grntScopeMap.put(grn.getScopeId(), grn);
        }
      }

      for (ScopeDetails sd : scopeDetails) {
        int allowedScopes = sd.getOperationsAsInt();
        boolean isneeded = true;
        OAuthAccessGrantScopes grntScope =   grntScopeMap.containsKey(sd.getScopeID()) ? grntScopeMap.get(sd.getScopeID()) : null;
        // For example, approved bits {0} and requested {1} give {0, 1}, which differs and is
        // written. Requested {0} gives {0} again and is skipped.
        if(grntScope != null)
        {
          BitSet allowedScopesBitset = AccountsUtil.toBitSet(allowedScopes);
          BitSet alreadyApproved = AccountsUtil.toBitSet(grntScope.getAllowedOperations());
          allowedScopesBitset.or(alreadyApproved);
          allowedScopes=AccountsUtil.toInt(allowedScopesBitset);
          if(allowedScopes == grntScope.getAllowedOperations())
          {
            isneeded = false;
          }
        }
        if(isneeded)
        {
          OAuthAccessGrantScopes.Builder scope = OAuthAccessGrantScopes.newBuilder().setScopeId(sd.getScopeID()).setAllowedOperations(allowedScopes);
          getOAuthAccessGrantScopesURI(user.getZaid(), Long.valueOf(user.getZUID()), clientZid, sd.getScopeID()).POSTONPUT(scope.build());
        }
      }
    }
  }

  /**
   * Returns a push-notification (ACS) key stored as an internal token on the access token's
   * refresh token, creating or replacing it as needed. The value is clientZid + "-" + an MD5 over
   * the token hash, client zid, time and a random code. The prefix before the dash lets
   * getAcsRefreshTokenKey and deleteAcsToken find the client again.
   */
  public static String generateACSToken(String accessTokenHash ,OAuthClient client, String existingAcsKey, AccountsConstants.PushDeviceType pushDeviceType) throws IAMException
  {
    String zuid = null;
    try {

      // The client proto may already carry the validated access token; otherwise it is read by
      // hash. A token without a refresh token cannot hold ACS keys.
      OAuthAccessToken tok = client.getOAuthAccessTokenCount() > 0 ? client.getOAuthAccessToken(0) : OAuthResource.getOAuthAccessTokenURI(client.getParent().getOauthAppGroupId(), client.getClientId(), accessTokenHash).GET();
      zuid = tok.getUserZid();
      String refreshToken = tok.getRefreshToken();
      if(refreshToken == null)
      {
        throw new IAMException(IAMErrorCode.Z101, OAuthErrorCode.invalid_client.getDescription());
      }
      String acsKey = pushDeviceType.getKeyName();
      OAuthInternalToken alreadyCreatedToken = OAuthResource.getOAuthInternalTokenURI(client.getParent().getOauthAppGroupId(), client.getClientId(), refreshToken).getQueryString().setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHINTERNALTOKEN.TOKEN_NAME ,acsKey)).build().GET();
      // SSO mobile apps keep their first key and get it back unchanged.
      if( alreadyCreatedToken != null && client.getClientType() == OAuthClientType.SSO_MOBILEAPP.getType())
      {
        return alreadyCreatedToken.getTokenValue();
      }
      // A caller's key that is already the stored one is returned as is. A key registered under
      // some other refresh token is refused with OA112. Otherwise a new key is made.
      if(existingAcsKey != null)
      {
        if(alreadyCreatedToken != null && existingAcsKey.equals(alreadyCreatedToken.getTokenValue())) {
          return existingAcsKey;
        }
        else if (getAcsRefreshTokenKey(pushDeviceType, existingAcsKey) != null)
        {
          throw new IAMException(IAMErrorCode.OA112);
        }
      }
      String acsKeyValue = client.getClientZid() + "-" + CodecUtil.md5(accessTokenHash, client.getClientZid(), String.valueOf(System.currentTimeMillis()), RandomCode.generate());
      OAuthInternalToken key = OAuthInternalToken.newBuilder().setTokenName(acsKey).setTokenValue(acsKeyValue).build();
      // An existing key row is replaced in place under its old value; otherwise a new row is
      // added.
      if (alreadyCreatedToken != null)
      {
        OAuthResource.getOAuthInternalTokenURI(client.getParent().getOauthAppGroupId(), client.getClientId(), refreshToken, alreadyCreatedToken.getTokenValue()).PUT(key);
      }
      else
      {
        OAuthResource.getOAuthInternalTokenURI(client.getParent().getOauthAppGroupId(), client.getClientId(), refreshToken).POST(key);
      }

      return acsKeyValue;

    }
    catch (ResourceException e)
    {
      LOGGER.log(Level.WARNING, "Exception while generating acs token user zuid "+zuid+" accesstokenhash "+accessTokenHash+" existingAcsKey "+existingAcsKey, e);
      throw new IAMException(IAMErrorCode.Z101, e.getErrorCodeObj().getDescription());
    }
    catch (Exception e)
    {
      // IAMExceptions keep their error code. Any other failure becomes Z101 with its message.
      if(e instanceof IAMException)
      {
        LOGGER.log(Level.FINE, "Exception while generating acs token user zuid "+zuid+" accesstokenhash "+accessTokenHash+" existingAcsKey "+existingAcsKey, e);
        throw new IAMException(((IAMException)e).getErrorCodeObj().getErrorCode(), ((IAMException)e).getMessage());
      }
      else {
        LOGGER.log(Level.WARNING, "Exception while generating acs token user zuid "+zuid+" accesstokenhash "+accessTokenHash+" existingAcsKey "+existingAcsKey, e);
        throw new IAMException(IAMErrorCode.Z101, e.getMessage());
      }
    }
  }

  /**
   * Finds the internal-token row for an ACS key. The owning client is located from the zid before
   * the first dash, and the row's name must match the device type's key name. On a miss, the
   * configuration "oauth.acs.migration.client.id.<zid>" may name another client id to search.
   */
  public static OAuthInternalToken getAcsRefreshTokenKey(AccountsConstants.PushDeviceType pushDeviceType, String acsToken) throws IAMException
  {


    if(acsToken == null)
    {
      return null;
    }
    String acsParts [] = acsToken.split("-");
    String cID = acsParts[0];
    try {

      OAuthInternalToken acstok = OAuthResource.getOAuthInternalTokenURI(getAppGroupIDFromClientZID(cID), getClientfromClientZID(cID).getClientId(), "_@DOUBLE_SLASH@", acsToken).GET();
      if(acstok != null && pushDeviceType.getKeyName().equals(acstok.getTokenName()))
      {
        return acstok;
      }
      else
      {

        String newClientId = AccountsConfiguration.getConfiguration("oauth.acs.migration.client.id." + cID, null);
        if(newClientId == null)
        {
          return null;
        }
        acstok = OAuthResource.getOAuthInternalTokenURI(getOAuthGroupForClientID(newClientId), newClientId, "_@DOUBLE_SLASH@", acsToken).GET();
        if(acstok != null && pushDeviceType.getKeyName().equals(acstok.getTokenName()))
        {
          return acstok;
        }
      }
    }
    catch (ResourceException e)
    {
      throw new IAMException(IAMErrorCode.Z101, e.getErrorCodeObj().getDescription());
    }
    return null;

  }

  /**
   * SSO mobile app keys report success without deleting anything. Others are found by value and
   * deleted under their parent refresh token; an unknown key returns false.
   */
  public static boolean deleteAcsToken(String acsToken) throws IAMException
  {
    if(acsToken == null)
    {
      return false;
    }
    String acsParts [] = acsToken.split("-");
    String cID = acsParts[0];
    try {
      OAuthClient client = getClientfromClientZID(cID);
      if( client.getClientType() == OAuthClientType.SSO_MOBILEAPP.getType())
      {
        return true;
      }
      OAuthInternalToken acstok = OAuthResource.getOAuthInternalTokenURI(getAppGroupIDFromClientZID(cID), getClientfromClientZID(cID).getClientId(), "_@DOUBLE_SLASH@", acsToken).GET();
      if(acstok == null)
      {
        return false;
      }
      return OAuthResource.getOAuthInternalTokenURI(acstok.getParent().getOauthAppGroupId(), acstok.getParent().getClientId(), acstok.getParent().getRefreshToken(), acsToken).DELETE();
    }
    catch (ResourceException e)
    {
      LOGGER.log(Level.WARNING, "Exception while generating acs token ", e);
      throw new IAMException(IAMErrorCode.Z101, e.getErrorCodeObj().getDescription());
    }
  }


    /**
     * Same prefix rule as client ids: "1002.x" gives "1002", and anything else gives "1000".
     */
    public static String getAppGroupIDFromClientZID(String clientZid) {
        String[] splited = clientZid.split("\\.");
        if (splited.length == 2) {
            return splited[0];
        }
        return OAuthAppGroup.OAUTH_SPACE.getOAuthAppGroupID();

    }

    /**
     * Looks the client up by zid. A missing client becomes IAMException with the invalid_code
     * description; the catch only rethrows.
     */
    public static OAuthResourceProto.OAuthAppGroup.OAuthClient getClientfromClientZID(String cID) throws IAMException {

        try {

            OAuthResourceProto.OAuthAppGroup.OAuthClient cli = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(getAppGroupIDFromClientZID(cID), cID, true);
            if (cli == null) {
                throw new IAMException(OAuthException.OAuthErrorCode.invalid_code.getDescription());
            }
            return cli;

        } catch (IAMException e) {
            throw e;
        }
    }

    /**
     * Resolves the user's registered OAuth apps to clients, dropping unknown ones. No apps, no
     * resolvable clients, or any failure gives null.
     */
    public static List<OAuthResourceProto.OAuthAppGroup.OAuthClient> getAllUserOAuthClients(User user) {
        try {
            AccountsProto.Account.User.UserOAuthApps[] oauthApps = (user != null) ? Accounts.getUserOAuthAppsURI(user.getZaid(), Long.valueOf(user.getZUID())).GETS() : null;
            if (oauthApps == null || oauthApps.length < 1) {
                return null;
            }
            List<OAuthResourceProto.OAuthAppGroup.OAuthClient> list = new ArrayList<OAuthResourceProto.OAuthAppGroup.OAuthClient>();
            for (AccountsProto.Account.User.UserOAuthApps oauthApp : oauthApps) {
                if (oauthApp != null) {
                    OAuthResourceProto.OAuthAppGroup.OAuthClient oauthClient = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(getOAuthGroupForClientID(oauthApp.getAppClientZid()), oauthApp.getAppClientZid(), true);
                    if (oauthClient != null) {
                        list.add(oauthClient);
                    }
                }
            }
            return list.isEmpty() ? null : list;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while getting user oauth client details", e);
        }
        return null;
    }

    /**
     * Returns the active (status 1) clients stored in the group named by the portal's zaid, with
     * redirect URLs, scopes and JavaScript domains loaded; an empty result gives null.
     */
    public static List<OAuthResourceProto.OAuthAppGroup.OAuthClient> getAllPortalUserOAuthClients(String zaid) {
        try {
            OAuthResourceProto.OAuthAppGroup.OAuthClient[] oauthclient = (OAuthResourceProto.OAuthAppGroup.OAuthClient[]) OAuthResource.getOAuthClientURI(zaid).addSubResource(OAuthResource.RESOURCE.OAUTHREDIRECTURL.table()).getQueryString()
                    .setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHCLIENT.STATUS, 1)).addSubResource(OAuthResource.RESOURCE.OAUTHCLIENTSCOPES.table()).addSubResource(OAuthResource.RESOURCE.OAUTHJAVASCRIPTDOMAINS.table()).build().GETS();
            if (oauthclient == null) {
                return null;
            }
            ArrayList<OAuthResourceProto.OAuthAppGroup.OAuthClient> list = new ArrayList<OAuthResourceProto.OAuthAppGroup.OAuthClient>();
            for (OAuthResourceProto.OAuthAppGroup.OAuthClient client : oauthclient) {
                if (client != null) {
                    list.add(client);
                }
            }
            return list.isEmpty() ? null : list;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while getting user oauth client details for the portal " + zaid, e);
        }
        return null;
    }

    /**
     * Groups scope descriptions by service. The first scope of a service creates {DisplayName,
     * Description: [html]}, and later ones accumulate more entries into Description. The display
     * name falls back to the service name.
     */
    public static JSONObject scopesasJSON(List<OAuthScopeDetails> scopeDetails, HttpServletRequest request) throws JSONException {
        JSONObject allservicescpsjson = new JSONObject();
        for (OAuthScopeDetails scopeDetail : scopeDetails) {
            String servicename = scopeDetail.getAppName();
            if (allservicescpsjson.has(servicename)) {
                allservicescpsjson.getJSONObject(servicename).accumulate("Description", getViewable(scopeDetail.getDescription(request)));
            } else {
                Service app = com.adventnet.iam.internal.Util.SERVICEAPI.getService(servicename);
                String displayName = Util.isValid(app.getDisplayName()) ? app.getDisplayName() : servicename;
                JSONObject servicejson = new JSONObject();
                servicejson.put("DisplayName", displayName);
                servicejson.put("Description", new JSONArray().put(getViewable(scopeDetail.getDescription(request))));
                allservicescpsjson.put(servicename, servicejson);
            }

        }
        return allservicescpsjson;

    }

    /**
     * Each description becomes an HTML-encoded list item. ["Read", "Write"] gives
     * "<li>Read</li><li>Write</li>"; an empty list gives "".
     */
    private static String getViewable(List<String> desc) {
        String result = "";
        for (String des : desc) {
            result = result + "<li>" + IAMEncoder.encodeHTML(des) + "</li>";
        }
        return result;

    }

    public static String generateTempUserToken(HttpServletRequest request, String zaid, String zuid, String deviceId) throws IAMException {
        return CSPersistenceAPIImpl.generateTempToken(request, zaid, zuid, deviceId, true, 60L,
                AccountsConstants.TokenType.mobileLogin.name());

    }

    /**
     * Lists a user's approved clients for the account page. Without isMobileApps, external clients
     * get one entry each with their refresh-token count. With it, mobile and SSO mobile clients
     * get one entry per refresh token with device details. Grants whose client no longer exists
     * are deleted along the way.
     */
    public static List<OAuthClientGrantDetails> getAllUserApprovedClients(User user, boolean isMobileApps) {
        if (user == null) {
            user = IAMUtil.getCurrentUser();
        }

        try {

            AccountsProto.Account.User.OAuthAccessGrant[] grants = Accounts.getOAuthAccessGrantURI(user.getZaid(), Long.valueOf(user.getZUID())).GETS();
            if (grants == null) {
                return null;
            }
            List<OAuthClientGrantDetails> retLis = new ArrayList<OAuthClientGrantDetails>();
            for (AccountsProto.Account.User.OAuthAccessGrant grant : grants) {
                String appGrpID = getAppGroupIDFromClientZID(grant.getClientZid());
                OAuthResourceProto.OAuthAppGroup.OAuthClient cli = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(appGrpID, grant.getClientZid(), true);
                if (cli == null) {
                    try {
                        Accounts.getOAuthAccessGrantURI(user.getZaid(), Long.valueOf(user.getZUID()), grant.getClientZid()).DELETE();
                    } catch (Exception e) {
                        LOGGER.log(Level.WARNING, "Exception while deleting deleted Approved client details", e);
                    }
                    continue;
                }

                // external clients, or mobile app clients when isMobileApps is set
                boolean isNeeded = !isMobileApps ? AccountsInternalConst.OAuthConstants.OAuthClientType.isExternalClinetType(cli.getClientType()) :
                        (cli.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.MOBILE_APP.getType() || cli.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.SSO_MOBILEAPP.getType());

                if (isNeeded) {
                    if (isMobileApps) {//mobile app clients

                        OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken[] refToken = OAuthResource.getOAuthRefreshTokenURI(cli.getParent().getOauthAppGroupId(), cli.getClientId()).getQueryString()
                                .setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHREFRESHTOKEN.USER_ZID, Long.valueOf(user.getZUID()))).build().GETS();
                        if (refToken != null) {

                            for (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken tok : refToken) {
                                String devicedetails = null;
                                boolean canbedeleted = true;
                                // For SSO apps the device bound to this refresh token supplies the
                                // device info; a primary device is marked as not deletable.
                                if (cli.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.SSO_MOBILEAPP.getType()) {
                                    URI deviceURI = Accounts.getUserDeviceURI(user.getZaid(), Long.valueOf(user.getZUID()));
                                    deviceURI.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERDEVICE.REFRESH_TOKEN, tok.getRefreshToken()));
                                    AccountsProto.Account.User.UserDevice userdevice = (AccountsProto.Account.User.UserDevice) deviceURI.GET();
                                    if (userdevice != null) {
                                        if (userdevice.getIsPrimary()) {
                                            canbedeleted = false;
                                        }
                                        devicedetails = OAuthMobileAction.getDeviceInfo(userdevice.getDeviceInfo(), userdevice.getDeviceName());
                                    }
                                }

                                OAuthClientGrantDetails aps = new OAuthClientGrantDetails(cli.getClientId(), cli.getClientZid(), cli.getClientName(), grant.getIpAddress(), tok.getCreatedTime(), canbedeleted);

                                if(devicedetails == null) {
                                    devicedetails = tok.getDeviceName();
                                }
                                aps.updateMobileAppDetails(devicedetails);

                                // The refresh token is stored encrypted in the entry, so the page
                                // can name it for revocation without exposing the raw value.
                                aps.updateMobileUserDetails(com.adventnet.iam.CryptoUtil.encrypt("iamsecret", tok.getRefreshToken()));
                                retLis.add(aps);
                            }
                        }
                    } else {

                        long count = OAuthResource.getOAuthRefreshTokenURI(cli.getParent().getOauthAppGroupId(), cli.getClientId()).getQueryString()
                                .setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHREFRESHTOKEN.USER_ZID, Long.valueOf(user.getZUID()))).build().COUNT();
                        OAuthClientGrantDetails aps = new OAuthClientGrantDetails(cli.getClientId(), cli.getClientZid(), cli.getClientName(), count, grant.getIpAddress(), grant.getCreatedTime(), grant.getUserAgent());
                        retLis.add(aps);
                    }
                }


            }
            return retLis.isEmpty() ? null : retLis;

        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception while getting user oauth Approved client details", e);

        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while getting user oauth Approved client details", e);

        }
        return null;

    }

    /**
     * Collects the clients whose sessions a revocation should end: mobile, SSO mobile and external
     * clients, minus those with NO_REVOKE_ON_TERMINATE_ALL_SESSIONS. Each carries all of the
     * user's refresh tokens, and a client is listed only when the token query returns an array.
     * Stale grants are deleted as above.
     */
    private static List<OAuthResourceProto.OAuthAppGroup.OAuthClient> getAllUserApprovedClients(User user) {
        if (user == null) {
            user = IAMUtil.getCurrentUser();
        }
        try {
            AccountsProto.Account.User.OAuthAccessGrant[] grants = Accounts.getOAuthAccessGrantURI(user.getZaid(), user.getZuid()).GETS();
            if (grants == null) {
                return null;
            }
            List<OAuthResourceProto.OAuthAppGroup.OAuthClient> retLis = new ArrayList<OAuthResourceProto.OAuthAppGroup.OAuthClient>();
            for (AccountsProto.Account.User.OAuthAccessGrant grant : grants) {
                String appGrpID = getAppGroupIDFromClientZID(grant.getClientZid());
                OAuthResourceProto.OAuthAppGroup.OAuthClient cli = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(appGrpID, grant.getClientZid(), true);
                if (cli == null) {
                    try {
                        Accounts.getOAuthAccessGrantURI(user.getZaid(), user.getZuid(), grant.getClientZid()).DELETE();
                    } catch (Exception e) {
                        LOGGER.log(Level.WARNING, "Exception while deleting deleted Approved client details", e);
                    }
                    continue;
                }


                boolean isNeeded = cli.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.MOBILE_APP.getType()
                        || cli.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.SSO_MOBILEAPP.getType()
                        || AccountsInternalConst.OAuthConstants.OAuthClientType.isExternalClinetType(cli.getClientType());

                isNeeded = isNeeded && !Boolean.parseBoolean(getClientPropertyValue(cli, AccountsInternalConst.OAuthClientPropertiesConstants.NO_REVOKE_ON_TERMINATE_ALL_SESSIONS.getOAuthClientProperty()));

                if (isNeeded) {
                    OAuthResourceProto.OAuthAppGroup.OAuthClient.Builder retCli = OAuthResourceProto.OAuthAppGroup.OAuthClient.newBuilder().mergeFrom(cli);

                    OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken[] refToken = OAuthResource.getOAuthRefreshTokenURI(cli.getParent().getOauthAppGroupId(), cli.getClientId()).getQueryString()
                            .setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHREFRESHTOKEN.USER_ZID, user.getZuid())).build().GETS();
                    if (refToken != null) {
                        for (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken tok : refToken) {
                            retCli.addOAuthRefreshToken(tok);

                        }
                        retLis.add(retCli.build());
                    }
                }
            }
            return retLis.isEmpty() ? null : retLis;

        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception while getting user oauth Approved client details", e);

        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while getting user oauth Approved client details", e);

        }
        return null;

    }


    /**
     * A null user means the current user; any ResourceException gives false.
     */
    public static boolean deleteOAuthGrant(User user, String clientZid) {
        if (user == null) {
            user = IAMUtil.getCurrentUser();
        }
        try {
            Accounts.getOAuthAccessGrantURI(user.getZaid(), Long.valueOf(user.getZUID()), clientZid).DELETE();
            return true;

        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception while getting user oauth Approved client details", e);

        }
        return false;


    }


    public static OAuthResponse generateRefreshToken(String zuid, OAuthParams params) throws OAuthException, ResourceException, IAMException {
        return generateRefreshToken(zuid, params, null);
    }

    /**
     * Issues a refresh token and a first access token in one call. Each requested scope must be
     * accessible to the user, and operations are normalized as in the grant flow. Each service may
     * name at most one org, which must be configured. The new token is re-read by its stored
     * identifier, so generateAccessToken applies the client-type scope rules.
     */
    public static OAuthResponse generateRefreshToken(String zuid, OAuthParams params, Map<String, RequestOAuthOrgInfo> multipleOrgDetails) throws OAuthException, ResourceException, IAMException {

        OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.Builder accBuilder = OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.newBuilder().setUserZid(zuid).setZidType(OAuthToken.ZIDType.USER.getZidTypeAsInt());
        List<OAuthScopeDetails> oAuthscopedtails = params.getScopesDetail();

        List<ScopeDetails> scopedtails = OAuthScope.getasScopeDetails(oAuthscopedtails);
        for (ScopeDetails scope : scopedtails) {
            //RESTRICTED SCOPE VALIDATION FOR EXTERNAL CLIENT
            if (OAuthScope.isRequestedScopeAccessableToUser(zuid, scope.getScopeID(), scope.getOperationsAsInt(), scope.getScopeExposedType(), AccountsInternalConst.OAuthRequestType.EXTERNAL)) {
                OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenScopes.Builder tokenScope = OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenScopes.newBuilder().setScopeId(scope.getScopeID());
                if (!scope.getOperationsAsBitSet().get(OAuthTokenManager.OAuthScopeOperation.NONE.getValue())) {
                    if (scope.getOperationsAsBitSet().get(OAuthTokenManager.OAuthScopeOperation.ALL.getValue())) {
                        tokenScope.setAllowedOperations(OAuthScope.getAllOperationsAsInt());
                    } else if (scope.getOperationsAsBitSet().get(OAuthTokenManager.OAuthScopeOperation.WRITE.getValue())) {
                        tokenScope.setAllowedOperations(OAuthScope.getAllWriteOperationsAsInt());
                    } else {
                        tokenScope.setAllowedOperations(scope.getOperationsAsInt());
                    }
                }
                accBuilder.addOAuthRefreshTokenScopes(tokenScope);
            } else {
                /*
                 * restricted scope validation failed
                 * */
                throw new OAuthException(OAuthException.OAuthErrorCode.restricted_scope);
            }
        }

        if (multipleOrgDetails != null && !multipleOrgDetails.isEmpty()) {
            for (String serviceName : multipleOrgDetails.keySet()) {
                RequestOAuthOrgInfo requestOAuthOrgInfo = multipleOrgDetails.get(serviceName);
                List<OAuthTokenOrgInfo> orgInfo = requestOAuthOrgInfo.getOrgInfo();

                // More than one org for a service, or a "no org configured" entry, gives
                // invalid_request before anything is posted.
                if (orgInfo.size() > 1) {
                    throw new OAuthException(OAuthException.OAuthErrorCode.invalid_request);
                }

                for (OAuthTokenOrgInfo info : orgInfo) {
                    if (info.isNoOrgConfigured()) {
                        throw new OAuthException(OAuthException.OAuthErrorCode.invalid_request);
                    }
                    OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenOrgInfo.Builder RTObuilder = OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenOrgInfo.newBuilder().setZidtype(info.getZidType()).setZid(info.getZid()).setServiceName(info.getServiceName());
                    accBuilder.addOAuthRefreshTokenOrgInfo(RTObuilder);
                }
            }
        }

        OAuthResource.OAuthRefreshTokenURI refreshURI = OAuthResource.getOAuthRefreshTokenURI(params.getOAuthClientObject().getParent().getOauthAppGroupId(), params.getClientId());
        OAuthResource.OAuthRefreshTokenURI resp = refreshURI.POST(accBuilder.build());
        String zaid = CSUtil.getZAIDFromZuid(zuid);
        OAuth2Util.auditOAuth("AaaServer", params.getOAuthClientObject().getClientZid(), params.getOAuthClientObject().getClientType(), zuid, zaid, params.getRemoteAddr(), resp.getResourceInstance(), null, params.getUserAgent(240), AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.GENERATE_REFRESH_TOKEN, System.currentTimeMillis(), null, params.isClientPortal());


        String refToken = (String) refreshURI.getAttribute("Token");
        OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken refToken1 = com.adventnet.iam.internal.Util.oAuthInternalAPI.getRefreshToken(params.getOAuthClientObject().getParent().getOauthAppGroupId(), params.getClientId(), resp.getResourceInstance(), true);
        String accessToken = generateAccessToken(params, refToken1);
        OAuthResponse response = new OAuthResponse();
        response.setRefreshToken(refToken);
        response.setAccessToken(accessToken);
        response.setTokenType(AccountsInternalConst.OAuthConstants.OAuthTokenType.Bearer);
        response.setExpires(Long.valueOf(ACCESS_TOKEN_EXPIRY).intValue());
        return response;
    }


    public static boolean addextraScopesForRefreshToken(String clientID, String refreshtoken, List<OAuthScopeDetails> scopes, long zuid, OAuthParams params) throws ResourceException, OAuthException, IAMException {

        return addextraScopesForRefreshToken(clientID, refreshtoken, scopes, zuid, params.getRemoteAddr(), params.getUserAgent(240));

    }
	
	public static boolean addextraScopesForRefreshToken(String clientID, String refreshtoken, List<OAuthScopeDetails> scopes, long zuid, String requestIP, String agentName) throws ResourceException, OAuthException, IAMException
	{
		return addextraScopesForRefreshToken(clientID, refreshtoken, scopes, zuid, requestIP, agentName, OAuthAuditOpeation.UPDATE_SCOPE_MOBILEAPP);
	}
	/**
	 * The refresh token is looked up as already hashed and must belong to zuid, otherwise
	 * invalid_code.
	 */
	public static boolean addextraScopesForRefreshToken(String clientID, String refreshtoken, List<OAuthScopeDetails> scopes, long zuid, String requestIP, String agentName, OAuthAuditOpeation op) throws ResourceException, OAuthException, IAMException
	{

		OAuthRefreshToken refTok = oAuthInternalAPI.getRefreshToken(getOAuthGroupForClientID(clientID), clientID, refreshtoken, true);
		if(refTok != null && refTok.getUserZid().equalsIgnoreCase(String.valueOf(zuid))) {
			return addextraScopesForRefreshToken(clientID, refTok, scopes, null, null, zuid, requestIP, agentName, op);
		}
		throw new OAuthException(OAuthErrorCode.invalid_code);
	}
	/**
	 * Adds scopes and orgs to an existing refresh token. Each approved org is upserted by its zid.
	 * Each underlying scope id gets the requested operations ORed with the token's current ones,
	 * and is written to the token and, for user tokens, to the user's approval grant. Scopes of
	 * services approved with no org are skipped. A single audit entry follows.
	 */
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
		if(approvedOrgs !=null) {
			for(OAuthTokenOrgInfo oat : approvedOrgs) {
				OAuthRefreshTokenOrgInfo.Builder grntTokenorgInfo = OAuthRefreshTokenOrgInfo.newBuilder().setServiceName(oat.getServiceName()).setZid(oat.getZid()).setZidtype(oat.getZidType());
				OAuthResource.getOAuthRefreshTokenOrgInfoURI(refreshtoken.getParent().getOauthAppGroupId(), refreshtoken.getParent().getClientId(), refreshtoken.getRefreshToken(), oat.getZid()).POSTONPUT(grntTokenorgInfo.build());
			}
		}
		
		for(OAuthScopeDetails scope : scopes)
		{
			for(AppResourceProto.App.Scope sc : scope.getScope().getScopes()){
				if(servicesWithNoOrgs !=null && servicesWithNoOrgs.contains(scope.getAppName())) {
					continue;
				}
				// For example, existing {READ} and requested {UPDATE} give {READ, UPDATE}, written
				// to both rows.
				BitSet ops = scope.getOperationsAsBitSet();
				if(existingScopes.containsKey(sc.getScopeId())) {
					ops.or(existingScopes.get(sc.getScopeId()));
				}
				int allowedOp = AccountsUtil.toInt(ops);
				if(!ZIDType.getzidType(refreshtoken.getZidType()).isOrgZidType()) {
				 zaid = RestProtoUtil.getZAIDFromZUID(zuid);
				 Accounts.getOAuthAccessGrantScopesURI(zaid, zuid, client.getClientZid(), sc.getScopeId()).POSTONPUT(OAuthAccessGrantScopes.newBuilder().setScopeId(sc.getScopeId()).setAllowedOperations(allowedOp).build());
				}
				OAuthRefreshTokenScopes.Builder authScope = OAuthRefreshTokenScopes.newBuilder().setScopeId(sc.getScopeId()).setAllowedOperations(allowedOp);
				OAuthResource.getOAuthRefreshTokenScopesURI(getOAuthGroupForClientID(clientID), clientID, refreshtoken.getRefreshToken(), sc.getScopeId()).POSTONPUT(authScope.build());
				if(op == null) {
					op=OAuthConstants.OAuthAuditOpeation.UPDATE_SCOPE_MOBILEAPP;
				}
				
			}
		}
		
		// zaid stays null for org tokens. The portal flag reflects whether this server is a client
		// server.
		auditOAuth("AaaServer", client.getClientZid(), client.getClientType(), String.valueOf(zuid), zaid, requestIP, refreshtoken.getRefreshToken(),null, agentName, op, System.currentTimeMillis(), null,ClientPortalUtil.isClientServer());
		
		return true;
	}

	/**
	 * Plain refresh-token creation: scopes are stored with their operations unchanged and without
	 * accessibility checks. An optional mobile key goes under "M_PRIVATE_KEY" and an optional
	 * device name is set. Audit failures are logged only.
	 */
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
		try
		{
			auditOAuth("AaaServer", params.getOAuthClientObject().getClientZid(), params.getOAuthClientObject().getClientType(), zuid, zaid, params.getRemoteAddr(), resp.getResourceInstance(),null, params.getUserAgent(240), OAuthAuditOpeation.GENERATE_REFRESH_TOKEN, System.currentTimeMillis(), null);
			
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "Exception while pushing OAuthaudit", e);
		}
		return (String) refreshURI.getAttribute("Token");
	}
	
	/**
	 * Access token for the client-side flow. Approved orgs come from getOrgInfo, and every scope
	 * must be accessible or restricted_scope is thrown. Scopes of services approved with no org
	 * are skipped after that check, and operations are normalized as in the grant flow.
	 */
	private static String generateAccessToken(List<ScopeDetails> scopes, OAuthParams oauthParams, String userZid, String[] approvedorgs) throws ResourceException, OAuthException, IAMException
	{
		OAuthAccessToken.Builder accBuilder = OAuthAccessToken.newBuilder().setUserZid(userZid).setZidType(ZIDType.USER.getZidTypeAsInt());
		List<String> servicesWithNoOrgs = new ArrayList<>();
		
		if(approvedorgs != null) {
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
			if(OAuthScope.isRequestedScopeAccessableToUser(userZid, scope.getScopeID(), scope.getOperationsAsInt(), scope.getScopeExposedType(), OAuthRequestType.EXTERNAL))
			{
				OAuthAccessTokenScopes.Builder tokenScope = OAuthAccessTokenScopes.newBuilder().setScopeId(scope.getScopeID());
				if(servicesWithNoOrgs.contains(scope.getServiceName())) {
					continue;
				}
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
	
	/**
	 * Stores the key as the client's REMOTE_AUTHENTICATION_KEY property; true when the POST
	 * returns a resource instance.
	 */
	public static boolean addRemoteLoginKey(String cleintID, String key) throws ResourceException {
		return OAuthResource.getOAuthClientPropertiesURI(getOAuthGroupForClientID(cleintID), cleintID, OAuthClientPropertiesConstants.REMOTE_AUTHENTICATION_KEY)
				.POST(OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientProperties.newBuilder().setPropName(OAuthClientPropertiesConstants.REMOTE_AUTHENTICATION_KEY.getOAuthClientProperty()).setPropValue(key).build()).getResourceInstance() != null;
	}
	
	/**
	 * Revokes one mobile refresh token of a user. The user criterion restricts it to the owner's
	 * token. For SSO apps the bound device record goes too, but a primary device blocks the
	 * revocation. The delete is marked as already audited, and a user_revoked entry is written
	 * here.
	 */
	public static boolean deleteMobileRefreshToken(User user, String clientID, String refreshToken) throws ResourceException, IAMException {
		OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken tok = oAuthInternalAPI.getRefreshToken(OAuth2Util.getOAuthGroupForClientID(clientID), clientID, refreshToken, true);
		OAuthResource.OAuthRefreshTokenURI resultUri = OAuthResource.getOAuthRefreshTokenURI(OAuth2Util.getOAuthGroupForClientID(clientID), clientID, refreshToken).getQueryString()
				.setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHREFRESHTOKEN.USER_ZID, user.getZUID())).build();
		resultUri.addHeader(RESTConstants.HTTPHeader.AUDITING_DONE, "true");
		boolean result = false;
		if(resultUri.GET() != null) {
			OAuthClient oauthclient = oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(clientID), clientID, false);
			if(oauthclient.getClientType() == OAuthConstants.OAuthClientType.SSO_MOBILEAPP.getType()) {
				URI deviceURI = Accounts.getUserDeviceURI(user.getZaid(), user.getZUID());
				deviceURI.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERDEVICE.REFRESH_TOKEN, refreshToken));
				UserDevice userdevice = (UserDevice) deviceURI.GET();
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
	
	/**
	 * Client-side variant of the authorization flow: the access token itself is returned in the
	 * response's code field. The expiry reported is validityInLong through Long.intValue(), which
	 * keeps the low 32 bits, so values above 2,147,483,647 wrap.
	 */
	public static OAuthResponse generateAccessForClientSideOAuth(OAuthParams oauthParams, String zuid, String zaid, long validityInLong, String[] approvedorgs) throws ResourceException, IAMException 
	{ 
		OAuthResponse response = new OAuthResponse();
		response.setState(oauthParams.getState());
		response.setRedirectURL(oauthParams.getRedirectUri());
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
		if(pol != null && "true".equalsIgnoreCase(pol.getPolicyValue())) {
			response.setErrorMessage(OAuthErrorCode.access_denied_admin);
			return response;
		}
		zuid = zuid != null ? zuid : oauthParams.getUsername();
		if(scopedtails !=null) {
			try {
				String token = generateAccessToken(scopedtails, oauthParams, zuid,approvedorgs);	
				response.setCode(token);	  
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
		// A non-numeric zuid throws NumberFormatException here, outside the numeric overload's
		// catch.
		return getOrgInfo(oauthParams, approvedOrgsFromParams, Long.parseLong(userZuid));
	}
	
	
	

	/**
	 * Splits each approved entry as "service.zid". For a service in the user's org details, the
	 * first org whose zid matches (ignoring case) is kept. Entries without exactly one dot are
	 * returned as services approved with no org. For example, ["svcA.123", "svcB"] keeps org 123
	 * of svcA and excludes svcB. Any failure gives general_error.
	 */
	public static RequestOAuthOrgInfo getOrgInfo(OAuthParams oauthParams, String approvedOrgsFromParams[], long userZuid) throws OAuthException   {

		List<String> servicesWithNoOrgs 	= 	new ArrayList();
		List<OAuthTokenOrgInfo> soInf		= 	new ArrayList();

		try {
			Map<String, RequestOAuthOrgInfo> orgs = oauthParams.getOrgInfoDetail(userZuid);

			if(approvedOrgsFromParams != null && approvedOrgsFromParams.length > 0) {
				for(String aorgs : approvedOrgsFromParams) {

					String[] serviceToOrgZid = aorgs.split("\\.");

					if(serviceToOrgZid.length == 2) {

						RequestOAuthOrgInfo requestOAuthOrgInfo = null;
						if(orgs.containsKey(serviceToOrgZid[0])) {
							requestOAuthOrgInfo = orgs.get(serviceToOrgZid[0]);
						}

						if(requestOAuthOrgInfo != null) {
							List<OAuthTokenOrgInfo> orgInfo = requestOAuthOrgInfo.getOrgInfo();
							for(OAuthTokenOrgInfo info : orgInfo) {
								if(info.getZid().equalsIgnoreCase(serviceToOrgZid[1])) {									
									soInf.add(info);
									break;
								}
							}
						}
					}
					else {
						servicesWithNoOrgs.add(aorgs);
					}
				}
			}

			return new RequestOAuthOrgInfo(soInf,servicesWithNoOrgs);
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while setting multiple orgs in database", e);
			throw new OAuthException(OAuthErrorCode.general_error);
		}
	}
	
	
	
	

	/**
	 * Revokes an access token given raw or hashed. The token is looked up by hash, its client is
	 * loaded, and the delete is passed on. An invalid input or missing token returns false.
	 */
	public static boolean deleteAccessToken(String accessToken, boolean isHashed, OAuthTokenRevokeReason reason) throws ResourceException {

		if(Util.isValid(accessToken)) 
		{
			if(!isHashed) 
			{
				accessToken = OAuth2Util.getTokenHash(accessToken, false);
			}

			OAuthAccessToken tok = OAuthResource.getOAuthAccessTokenURI(OAuth2Util.getOAuthGroupForAccessTokenHash(accessToken),"_@DOUBLE_SLASH@",accessToken).GET();
			if(tok != null) 
			{					
				OAuthClient client = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(tok.getParent().getOauthAppGroupId(), tok.getParent().getClientId(), false);
				return deleteAccessToken(tok, client, reason);
			}
		}

		return false;
	}

	/**
	 * Deletes the token row and, only when the delete succeeded, writes a DELETE_ACCESS audit
	 * entry with the request IP and agent ("local" / "UNKNOWN" outside a request).
	 */
	public static boolean deleteAccessToken(OAuthAccessToken tok, OAuthClient oauthclient, OAuthTokenRevokeReason reason) throws ResourceException {
		boolean result = false;
		if(tok != null && oauthclient != null) 
		{		
			OAuthAccessTokenURI resultUri = 	OAuthResource.getOAuthAccessTokenURI(tok.getParent().getOauthAppGroupId(), tok.getParent().getClientId(), tok.getAccessToken());

			result = resultUri.DELETE();
			if(result) {
				String ipAddress = IAMUtil.getCurrentRequest() != null ? IAMUtil.getCurrentRequest().getRemoteAddr() : "local";
				String uAgent = IAMUtil.getCurrentRequest() != null ? IAMUtil.getCurrentRequest().getHeader("User-Agent") : "UNKNOWN";
				String zaid = CSUtil.getZAIDFromZuid(tok.getUserZid());
				OAuth2Util.auditOAuth("AaaServer", oauthclient.getClientZid(), oauthclient.getClientType(), tok.getUserZid(), zaid, ipAddress, tok.getAccessToken(),OAuthTokenRevokeReason.user_accesstoken_revoked.getReason(), uAgent, OAuthAuditOpeation.DELETE_ACCESS, System.currentTimeMillis(), null);
			}
		}
		return result;
	}
	
	public static OAuthRefreshToken getRefreshTokenObject(String refToken) throws IAMException {
		return com.adventnet.iam.internal.Util.oAuthInternalAPI.getRefreshToken(refToken, true);
	}

	public static boolean isActiveToken(UserDevice device) {
		try {
			OAuthRefreshToken redf = com.adventnet.iam.internal.Util.oAuthInternalAPI.getRefreshToken(device.getRefreshToken(), true);
			return OAuth2Util.isActiveToken(redf);
		} catch (IAMException e) {
			LOGGER.log(Level.SEVERE, "Exception while getting current access token", e);
		}
		return false;
	}

	/**
	 * Only status 1 is active; the status 2 set by checkAndDeleteSSOToken counts as inactive.
	 */
	public static boolean isActiveToken(OAuthRefreshToken refToken) {
		if(refToken != null) {
			return refToken.getIsActive() == 1;
		}
		return false;
	}

	/**
	 * Moves a refresh token to another client. A full copy is posted under the new client. A
	 * plain-id device link is re-pointed to the new client and token. The old token is then
	 * deleted with the migration reason, and a mobile access grant is added. It uses the current
	 * user, and returns the new raw token or null on ResourceException.
	 */
	public static String cloneRefreshToken(OAuthClient newClient,OAuthRefreshToken refToken,boolean deleteExistingRefreshToken,String ipAddress, String userAgent){
		OAuthRefreshToken newRefreshToken = OAuthRefreshToken.newBuilder().mergeFrom(refToken).build();
		OAuthRefreshTokenURI newTokenURI = OAuthResource.getOAuthRefreshTokenURI(newClient.getParent().getOauthAppGroupId(), newClient.getClientId());
		try {
			OAuthRefreshTokenURI resp = newTokenURI.POST(newRefreshToken);
			OAuth2Util.auditOAuth("AaaServer", newClient.getClientZid(), newClient.getClientType(),refToken.getUserZid(),IAMUtil.getCurrentUser().getZaid(), ipAddress, resp.getResourceInstance(), OAuthTokenRevokeReason.user_accesstoken_revoked.getReason(),userAgent, OAuthAuditOpeation.GENERATE_REFRESH_TOKEN, System.currentTimeMillis(), null);
			
			OAuthClient oldclient = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(refToken.getParent().getOauthAppGroupId(), refToken.getParent().getClientId(), false);
			
			if(Util.isValid(refToken.getDeviceName())) 
			{
				try 
				{
					new JSONObject(refToken.getDeviceName()); // only non-JSON device names get their device client entry moved
				} 
				catch (JSONException e) 
				{
					OAuthMobileUserDeviceClientsURI deviceclienturi = OAuthDBUtil.getMobileUserDeviceClientsUri(refToken.getDeviceName(),IAMUtil.getCurrentUser().getZuid(),oldclient.getClientZid(),true);
					deviceclienturi.PUT(OAuthMobileUserDeviceClients.newBuilder().setClientZid(newClient.getClientZid()).setRefreshToken(resp.getResourceInstance()).build());
				}
			}
			deleteRefreshToken(oldclient, refToken, OAuthTokenRevokeReason.mobile_client_migration, false);
			OAuthDBUtil.addMobileAccessGrant(IAMUtil.getCurrentUser().getZaid(),IAMUtil.getCurrentUser().getZuid(),newClient.getClientZid(),ipAddress,userAgent);
			return (String)newTokenURI.getAttribute("Token");
		} catch (ResourceException e) {
			LOGGER.log(Level.SEVERE, "Exception while creating new refresh token", e);
		}
		return null;
	}

	/**
	 * Only for requests authenticated by an OAuth token: the current ticket is hashed and its
	 * access-token row returned, or null.
	 */
	public static OAuthAccessToken getAccessTokenForMFAApp() {
		if(IAMUtil.getCurrentTokenType() == TokenType.OAUTHTOKEN) {
			String accToken = IAMUtil.getCurrentTicket();
			String accTokenHash = OAuth2Util.getTokenHash(accToken, true);
			try {
				return OAuthResource.getOAuthAccessTokenURI(OAuth2Util.getOAuthGroupForAccessTokenHash(accTokenHash),"_@DOUBLE_SLASH@",accTokenHash).GET();
			} catch (ResourceException e) {
				LOGGER.log(Level.SEVERE, "Exception while getting current access token", e);
			}
		}
		return null;
	}

	/**
	 * Runs only when password reset is configured to end OAuth sessions. SSO mobile tokens go
	 * through checkAndDeleteSSOToken, which may only deactivate them; every other listed client
	 * loses its tokens and approval.
	 */
	public static void removeAllApiSessions(User u) throws IAMException {
		if(!AccountsConfiguration.IS_OAUTH_SEESION_EXPIRES_PASSWORD_RESET.toBooleanValue()){
			return;
		}
		List<OAuthClient> retLis = OAuth2Util.getAllUserApprovedClients(u);
		if(retLis != null) {
			for(OAuthClient re : retLis) {
				if(re.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.SSO_MOBILEAPP.getType()) {
					checkAndDeleteSSOToken(re, u);
				} else {
					deleteToken(re, u);
				}
			}
		}
	}

	/**
	 * Deletes each refresh token, then the approval grant with a header saying the tokens are
	 * already gone. deleteRefreshToken catches its own failures, so the loop continues past one; a
	 * grant-delete failure is logged.
	 */
	private static void deleteToken(OAuthClient re, User u) {
		try {
			List<OAuthRefreshToken> toklis = re.getOAuthRefreshTokenList();
			for(OAuthRefreshToken rt : toklis) {
				OAuth2Util.deleteRefreshToken(re, rt, OAuthTokenRevokeReason.user_revoked, false);
			}
			(Accounts.getOAuthAccessGrantURI(u.getZaid(), u.getZUID(), re.getClientZid())).addHeader("X-Refresh-Token-Deleted", "true").DELETE();
			
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while deleting refresh token", e);
		}
	}

	/**
	 * Same configuration gate as removeAllApiSessions. deleteAppSesion handles SSO mobile
	 * (deactivate or delete) and plain mobile (delete) clients. removeApiTokens deletes tokens of
	 * clients that are not internal mobile clients.
	 */
	public static void deleteClientTokens(User u, boolean deleteAppSesion, boolean removeApiTokens) throws IAMException {
		if(!AccountsConfiguration.IS_OAUTH_SEESION_EXPIRES_PASSWORD_RESET.toBooleanValue()){
			return;
		}
		if(deleteAppSesion || removeApiTokens) {
			List<OAuthClient> retLis = OAuth2Util.getAllUserApprovedClients(u);
			if(retLis != null) {
				for(OAuthClient re : retLis) {
					if(deleteAppSesion) {
						if(re.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.SSO_MOBILEAPP.getType()) {
							checkAndDeleteSSOToken(re, u);
						} else if(re.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.MOBILE_APP.getType()) {
							deleteToken(re, u);
						}
					}
					if(removeApiTokens && !AccountsInternalConst.OAuthConstants.OAuthClientType.getClienType(re.getClientType()).isInternalMobileClient()) {
						deleteToken(re, u);
					}
				}
			}
		}
	}

	private static void checkAndDeleteSSOToken(OAuthClient client, User u) {
		List<OAuthRefreshToken> toklis = client.getOAuthRefreshTokenList();
		checkAndDeleteSSOToken(client, toklis, u, OAuthTokenRevokeReason.password_reset);
	}

	/**
	 * Handles SSO tokens by device. A token with no device is deleted. A token on a secondary,
	 * unverified device is deleted with its device when
	 * REMOVE_SECONDARY_DEVICES_ON_SESSIONINVALIDATE is on. Any other token is set to status 2 and
	 * audited as inactivated, so activeRefershToken can restore it later.
	 */
	private static void checkAndDeleteSSOToken(OAuthClient client, List<OAuthRefreshToken> refTokens, User u, OAuthTokenRevokeReason reason) {
		try {
			Map<String, UserDevice> maps = new HashMap<String, UserDevice>();
			UserDevice uds[] = Accounts.getUserDeviceURI(u.getZaid(), String.valueOf(u.getZUID())).GETS();
			if(uds != null) {
				for (UserDevice ud : uds) {
					if(Util.isValid(ud.getRefreshToken())){
						maps.put(ud.getRefreshToken(), ud);
					}
				}
			}
			for(OAuthRefreshToken rt : refTokens) {
				UserDevice ud = maps.get(rt.getRefreshToken());
				if(ud == null){
					deleteRefreshToken(client, rt, OAuthTokenRevokeReason.password_reset_sso_token_removal, false);
				} else if(!ud.getIsPrimary() && !ud.getIsVerified() && AccountsConfiguration.REMOVE_SECONDARY_DEVICES_ON_SESSIONINVALIDATE.toBooleanValue()){
					deleteRefreshToken(client, rt, OAuthTokenRevokeReason.password_reset_sso_token_removal, false);
					Accounts.getUserDeviceURI(u.getZaid(), String.valueOf(u.getZUID()), ud.getDeviceTokenApl()).DELETE();
				} else {
					OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.Builder pdon = OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.newBuilder();
					pdon.setIsActive(2);
					OAuthResource.getOAuthRefreshTokenURI(rt.getParent().getOauthAppGroupId(), rt.getParent().getClientId(), rt.getRefreshToken()).PUT(pdon.build());
					String ipAddress = IAMUtil.getCurrentRequest() != null ? IAMUtil.getRemoteUserIPAddress(IAMUtil.getCurrentRequest()) : "local";
					String uAgent = IAMUtil.getCurrentRequest() != null ? IAMUtil.getCurrentRequest().getHeader("User-Agent") : "UNKNOWN";
					String zaid = CSUtil.getZAIDFromZuid(rt.getUserZid());
					OAuth2Util.auditOAuth("AaaServer", client.getClientZid(), client.getClientType(), rt.getUserZid(), zaid, ipAddress, rt.getRefreshToken(), null , uAgent, OAuthAuditOpeation.INACTIVATE_MOBILE_REFRESH_TOKEN, System.currentTimeMillis(), null);
				}
			}
		} catch (ResourceException e) {
			LOGGER.log(Level.WARNING, "Exception while deleting SSO token", e);
		}
	
	}

	/**
	 * Sets a device's refresh token back to status 1 and audits the activation; ResourceException
	 * is logged only.
	 */
	public static void activeRefershToken(UserDevice device) {
		if(device != null && Util.isValid(device.getRefreshToken())) {
			try {
				OAuthRefreshToken rt = com.adventnet.iam.internal.Util.oAuthInternalAPI.getRefreshToken(device.getRefreshToken(), true);
				OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.Builder pdon = OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.newBuilder();
				pdon.setIsActive(1);
				OAuthResource.getOAuthRefreshTokenURI(rt.getParent().getOauthAppGroupId(), rt.getParent().getClientId(), rt.getRefreshToken()).PUT(pdon.build());
				OAuthClient oauthclient = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(rt.getParent().getOauthAppGroupId(), rt.getParent().getClientId(), false);
				String ipAddress = IAMUtil.getCurrentRequest() != null ? IAMUtil.getRemoteUserIPAddress(IAMUtil.getCurrentRequest()) : "local";
				String uAgent = IAMUtil.getCurrentRequest() != null ? IAMUtil.getCurrentRequest().getHeader("User-Agent") : "UNKNOWN";
				String zaid = CSUtil.getZAIDFromZuid(rt.getUserZid());
				OAuth2Util.auditOAuth("AaaServer", oauthclient.getClientZid(), oauthclient.getClientType(), rt.getUserZid(), zaid, ipAddress, rt.getRefreshToken(), null , uAgent, OAuthAuditOpeation.ACTIVATE_MOBILE_REFRESH_TOKEN, System.currentTimeMillis(), null);
			} catch (ResourceException e) {
				LOGGER.log(Level.WARNING, "Exception while changing SSO token", e);
			}
		}
	}

	public static boolean deleteOAuthClient(String clientId) {
		return OAuth2Util.deleteOAuthClient(null, clientId);
	}
	
	public static boolean deleteOAuthClient(String groupId, String clientId) {
		return OAuth2Util.deleteOAuthClient(groupId,clientId,null);
	}

	/**
	 * Deletes every grant, access, device, refresh and API token of the client, then the client
	 * with the same subresource criteria. The criteria CREATED_TIME != 0 select all such rows. The
	 * optional header is sent on the delete and the check; true only when the client can no longer
	 * be read, and any exception gives false.
	 */
	public static boolean deleteOAuthClient(String groupId,String clientId,String header)
	{
		try
		{
			if(!Util.isValid(clientId))
			{
				return false;
			}
			
			groupId = groupId != null ? groupId : OAuth2Util.getOAuthGroupForClientID(clientId);
			Criteria crt = new Criteria(OAuthResource.RESOURCE.OAUTHGRANTTOKEN.CREATED_TIME,Criteria.Comparator.NOT_EQUALS, 0);
			OAuthResource.getOAuthGrantTokenURI(groupId, clientId).getQueryString().addSubResource(OAuthResource.RESOURCE.OAUTHGRANTTOKEN.table(),crt).build().DELETE();
			Criteria crt1 =  new Criteria(OAuthResource.RESOURCE.OAUTHACCESSTOKEN.CREATED_TIME,Criteria.Comparator.NOT_EQUALS, 0);
			OAuthResource.getOAuthAccessTokenURI(groupId, clientId).getQueryString().addSubResource(OAuthResource.RESOURCE.OAUTHACCESSTOKEN.table(),crt1).build().DELETE();
			Criteria crt2 = new Criteria(OAuthResource.RESOURCE.OAUTHDEVICETOKEN.CREATED_TIME,Criteria.Comparator.NOT_EQUALS, 0);
			OAuthResource.getOAuthDeviceTokenURI(groupId, clientId).getQueryString().addSubResource(OAuthResource.RESOURCE.OAUTHDEVICETOKEN.table(),crt2).build().DELETE();
			Criteria crt3 = new Criteria(OAuthResource.RESOURCE.OAUTHREFRESHTOKEN.CREATED_TIME,Criteria.Comparator.NOT_EQUALS, 0);
			OAuthResource.getOAuthRefreshTokenURI(groupId, clientId).getQueryString().addSubResource(OAuthResource.RESOURCE.OAUTHREFRESHTOKEN.table(),crt3).build().DELETE();
			Criteria crt4 = new Criteria(OAuthResource.RESOURCE.OAUTHAPITOKEN.CREATED_TIME,Criteria.Comparator.NOT_EQUALS, 0);
			OAuthResource.getOAuthApiTokenURI(groupId, clientId).getQueryString().addSubResource(OAuthResource.RESOURCE.OAUTHAPITOKEN.table(),crt4).build().DELETE();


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
	
	
	/**
	 * Decides whether a user may use a client, in this order. Mobile apps are allowed unless
	 * RESTRICTED_INTERNAL_APP_ACCESS requires an allow-list entry. Org clients need the user in
	 * the creator's org. Custom-org clients need the user's account. Restricted-org clients need
	 * an allow-list entry. Others follow RESTRICTED_API_ACCESS. A lookup failure allows only
	 * normal clients.
	 */
	public static boolean isClientAccesable(OAuthClient client, User user )
	{
		if(client!= null && user!=null)
		{
			try
			{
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
					return com.adventnet.iam.internal.Util.USERAPI.getZOID(Long.parseLong(client.getZid())) == user.getZOID();
				}
				else if(client.getClientId().startsWith(OAuthAppGroup.CUSTOM_ORG_SPACE.getOAuthAppGroupID()))
				{
					// For example, client id "06789.abc" has group "06789". Stripping "06" leaves
					// "789", which getZAIDFromZAAID turns into the owning account.
					String groupId = getOAuthGroupForClientID(client.getClientId());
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


	/**
	 * Lets the current session use this client without a new prompt. A session grant is upserted
	 * when none exists yet, or when orgs were approved, in which case the orgs are stored too. The
	 * same details are cached under a hash of the current ticket. All failures are logged only.
	 */
	public static void allowImplicitFlowForSession(OAuthParams oauthparams)
	{
		try
		{
			UserAllDomainsToken.TokenPairAuthToken tokenPairAuthToken = Accounts.getTokenPairAuthTokenURI(IAMUtil.getCurrentUser().getZaid(), IAMUtil.getCurrentUser().getZuid(), "_@DOUBLE_SLASH@", IAMUtil.getCurrentTicket()).GET();
			// The approved org entries are joined with commas. For example, ["s.1", "t.2"] gives
			// "s.1,t.2".
			String orgInfo = StringUtils.join(oauthparams.getParameterArray("approvedOrgs"), ",");
			boolean isValidOrgInfo = Util.isValid(orgInfo);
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

	
	/**
	 * Loads the client by id or zid, taking the space from the same prefix rule, and reads the
	 * property; an invalid id gives null.
	 */
	public static String getClientPropertyValue(String clientId,boolean isClientZid,String propertyName) throws IAMException
	{

		if(Util.isValid(clientId))
		{
			OAuthClient client = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(getOAuthGroupForClientID(clientId), clientId, isClientZid);
			return getClientPropertyValue(client, propertyName);
		}
		return null;
	}

	/**
	 * Returns the value of the first property whose name matches ignoring case. A null client or
	 * no match gives null.
	 */
	public static String getClientPropertyValue(OAuthClient oauthclient, String propertyName)
	{
		try 
		{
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


	/**
	 * Syncs a client with the submitted values. The name is changed when it differs, and the home
	 * page is set when given. Redirect URLs, scopes and JavaScript domains are added, changed or
	 * deleted to match the new lists. Writes happen one at a time, so a ResourceException or
	 * OAuthException returns false after earlier writes have already been applied.
	 */
	public static boolean updateOAuthClient(String clientId, String appGroupId,
			String clientName, String homePageUrl, JSONArray clientRedirectURL, JSONArray clientScopes,
			JSONArray clientJsDomains,ICRESTUri uri,ResourceObject resourceObject) {
		try {

			OAuthClient client = com.adventnet.iam.internal.Util.oAuthInternalAPI
					.getOAuthClient(appGroupId, clientId, false);
			if(!com.adventnet.iam.internal.Util.isValid(client)){
				return false;
			}
			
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

			String[] URLs = com.adventnet.iam.internal.Util.isValid(clientRedirectURL) ? com.adventnet.iam.internal.Util.jsonArrayToStrArray(clientRedirectURL) : new String[0];
			ArrayList<OAuthRedirectURL> newurls = new ArrayList<>();
			// Existing URLs that are resubmitted are removed from existUrl, so what is left is the
			// set to delete. For example, existing [a, b] and new [b, c] post c and delete a. New
			// URLs get no redirect type.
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
					OAuthResource.getOAuthRedirectURLURI(appGroupId, clientId,AccountsUtil.computeAutoPermaLink(url)).DELETE();
				}
			}

			List<OAuthScopeDetails> scope = OAuthScope
					.getScopesDetail(com.adventnet.iam.internal.Util.jsonArrayToStrArray(clientScopes), false);

			// A new scope id is posted. A known id whose operations differ is updated. Ids left in
			// existScopes afterwards are deleted.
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

		// For each requested detail's scope ids: an id with no approval means the whole detail is
		// missing. An equal approval means nothing is missing for that id. Otherwise the requested
		// bits minus the approved bits are computed. For example, approved {0} and requested {0,
		// 1} leave {1}, and the detail is narrowed to it.
		for(OAuthScopeDetails sd : scopeDetails)
		{
			for(String scpID:sd.getScope().getScopeIds())
			{
				if(itrMap.containsKey(scpID))
				{
					OAuthScopeDetails fsd = null;
					Integer approvedScope = itrMap.get(scpID);
					if(approvedScope != sd.getOperationsAsInt())
					{
						BitSet alreadyAppoved = AccountsUtil.toBitSet(approvedScope);
						BitSet requestedAppoved = (BitSet)sd.getOperationsAsBitSet().clone();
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
						// A group scope is added once and its remaining ids are skipped; a
						// non-group detail is added for each id still missing operations.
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
					missedSDList.add(sd);
					break;
				}
			}

		}
		return missedSDList.isEmpty() ? null : missedSDList;
	}

	/**
	 * With no refresh-token scopes at all, every requested scope counts as missing.
	 */
	public static List<OAuthScopeDetails> getMissedScopesForUser(OAuthParams params,List<OAuthRefreshTokenScopes> scopes) throws OAuthException
	{
		try
		{
			List<OAuthScopeDetails> scopeDetails = params.getScopesDetail();
			if(scopes == null)
			{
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

    public static OAuthClient getClientFromClientID(String clientID){

        if(Util.isValid(clientID)) {
            try {
                return com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(getOAuthGroupForClientID(clientID), clientID, false);
            } catch (IAMException e) {
                LOGGER.log(Level.SEVERE,"Exception while fetching oauth client details",e);
            }
        }
        return null;
    }
    /**
     * Lists the OAuth and API-key clients holding tokens for a user (found by identifier) or,
     * failing that, for a numeric org id. Every app group is scanned, and each client is reported
     * with its type, name and token count. A non-numeric unknown identifier gives {"error":
     * "INVALID USER"}.
     */
    public static JSONObject getOAuthTokenOfUser(String userEmailOrOrgId) throws JSONException {

        JSONObject tokenTypeToTokenList = new JSONObject();
        try
        {
            User user = com.adventnet.iam.internal.Util.USERAPI.getUser(userEmailOrOrgId);

            long zid = -1;
            boolean isUser = false;

            if(user!=null)
            {
                zid = user.getZUID();
                isUser = true;
            }
            else
            {
                try
                {
                    zid = Long.parseLong(userEmailOrOrgId);
                }
                catch(NumberFormatException e)
                {
                    return tokenTypeToTokenList.put("error", "INVALID USER");
                }
            }
            tokenTypeToTokenList.put("is_user",isUser);
            JSONArray clientList = new JSONArray();
            for(OAuthAppGroup grp :OAuthAppGroup.values()) {

                Criteria crtUser = new Criteria(RESOURCE.OAUTHREFRESHTOKEN.USER_ZID, zid);
                OAuthClient[] refTokenClients = (OAuthClient[]) getOAuthClientURI(grp.getOAuthAppGroupID(), "_@DOUBLE_SLASH@").getQueryString().setCriteria(crtUser).build().GETS();

                if (refTokenClients != null && refTokenClients.length > 0) {
                    for (OAuthClient refClient : refTokenClients) {
                        JSONObject refTokenObj = new JSONObject();
                        refTokenObj.put("clientId", refClient.getClientId());
                        refTokenObj.put("clientType", OAuthClientType.getClienType(refClient.getClientType()).name());
                        refTokenObj.put("clientName", refClient.getClientName());
                        refTokenObj.put("token_type", ScopeType.OAUTH.name());
                        refTokenObj.put("count", getOAuthRefreshTokenURI(grp.getOAuthAppGroupID(), refClient.getClientId()).getQueryString().setCriteria(crtUser).build().COUNT());
                        clientList.put(refTokenObj);
                    }
                }

                crtUser = new Criteria(RESOURCE.OAUTHAPITOKEN.ZID, zid);
                OAuthClient[] apiClients = (OAuthClient[]) getOAuthClientURI(grp.getOAuthAppGroupID(), "_@DOUBLE_SLASH@").getQueryString().setCriteria(crtUser.and(new Criteria(RESOURCE.OAUTHCLIENT.CLIENT_TYPE,OAuthClientType.INTERNAL_API_TOKEN.getType()))).build().GETS();

                if (apiClients != null && apiClients.length > 0) {
                    for (OAuthClient apiClient : apiClients) {
                        JSONObject clientDetails = new JSONObject();
                        clientDetails.put("clientId", apiClient.getClientId());
                        clientDetails.put("clientName", apiClient.getClientName());
                        clientDetails.put("token_type", ScopeType.APIKEY.name());
                        clientDetails.put("clientType", OAuthClientType.getClienType(apiClient.getClientType()).name());
                        clientDetails.put("count", getOAuthApiTokenURI(grp.getOAuthAppGroupID(), apiClient.getClientId()).getQueryString().setCriteria(crtUser).build().COUNT());
                        clientList.put(clientDetails);
                    }
                }
            }

            return tokenTypeToTokenList.put("tokenDetails",clientList);
        }
        catch(ResourceException e)
        {
            LOGGER.log(Level.WARNING,"Exception while getting tokens for user",e);
            return new JSONObject().put("error",e.getMessage());
        }
    }


    /**
     * Admin revocation of one client's tokens for a zid. "OAUTH" revokes refresh tokens, except
     * that SSO mobile clients go through checkAndDeleteSSOToken and report true. "APIKEY" deletes
     * API tokens; other types give false. The result is true only if every individual deletion
     * succeeded.
     */
    public static boolean deleteOAuthTokens(String clientId, String clientType, long zid) {
        try {


            if (!Util.isValid(clientId) || zid == -1 || !Util.isValid(clientType)) {
                return false;
            }

            if (clientType.equals("OAUTH")) {

                OAuthRefreshToken[] tokens = getOAuthRefreshTokenURI(getOAuthGroupForClientID(clientId), clientId).getQueryString().setCriteria(new Criteria(RESOURCE.OAUTHREFRESHTOKEN.USER_ZID, (zid + ""))).build().GETS();

                boolean result = true;

                if (tokens == null) {
                    return false;
                }

                OAuthClient client = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(tokens[0].getParent().getOauthAppGroupId(), tokens[0].getParent().getClientId(), false);

                if (client.getClientType() == OAuthClientType.SSO_MOBILEAPP.getType()) {
                    User u = com.adventnet.iam.internal.Util.USERAPI.getUser(zid);
                    checkAndDeleteSSOToken(client, Arrays.asList(tokens), u, OAuthTokenRevokeReason.oauth_admin_revoke);
                    return true;
                }
                for (OAuthRefreshToken token : tokens) {
                    result &= deleteRefreshToken(client, token, OAuthTokenRevokeReason.oauth_admin_revoke);
                }

                return result;
            } else if (clientType.equals("APIKEY")) {

                return getOAuthApiTokenURI(getOAuthGroupForAccessTokenHash(clientId), clientId).getQueryString().setCriteria(new Criteria(RESOURCE.OAUTHAPITOKEN.ZID, zid + "")).build().DELETE();
            }
        } catch (ResourceException e) {
            LOGGER.log(Level.SEVERE, "Exception while deleting the tokens", e);
            return false;
        }
        return false;
    }

    /**
     * This method is used to delete the specified refresh token
     * @param oauthclient OAuthClient for validating the client
     * @param refreshToken OAuth2 Refresh token to delete
     * @param isHashed specify if the given token is hashed or not
     * @param revokeReason reason of revoking the token
     * @return boolean if the token is deleted or not
     */
    public static boolean deleteRefreshToken(OAuthClient oauthclient, String refreshToken, boolean isHashed,OAuthTokenRevokeReason revokeReason) {

        try {
            if(!isHashed) {
                refreshToken = getTokenHash(refreshToken, true);
            }
            if (!Util.isValid(refreshToken)) {
                return false;
            }
            OAuthRefreshToken RTobj = null;
            if (oauthclient == null) {
                RTobj = com.adventnet.iam.internal.Util.oAuthInternalAPI.getRefreshToken(refreshToken, true);
            } else {
                RTobj = com.adventnet.iam.internal.Util.oAuthInternalAPI.getRefreshToken(getOAuthGroupForAccessTokenHash(refreshToken), oauthclient.getClientId(), refreshToken, true);
            }

            if (RTobj == null) {
                return false;
            }

            return deleteRefreshToken(oauthclient, RTobj,revokeReason, false);

        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while deleting the tokens", e);
        }
        return false;
    }
    /**
     * This method is used to delete the specified refresh token
     * @param oauthclient OAuthClient for validating the client
     * @param rtObj refresh token to delete
     * @param revokeReason reason of revoking the token
     * @return boolean if the token is deleted or not
     */
    public static boolean deleteRefreshToken(OAuthClient oauthclient, OAuthRefreshToken rtObj, OAuthTokenRevokeReason revokeReason) {
        return deleteRefreshToken(oauthclient, rtObj, revokeReason, false);
    }
    /**
     * This method is used to delete the specified refresh token
     * @param oauthclient OAuthClient for validating the client
     * @param rtObj refresh token to delete
     * @param revokeReason reason of revoking the token
     * @param isclientportal true if the request from client portal
     * @return boolean if the token is deleted or not
     */
    public static boolean deleteRefreshToken(OAuthClient oauthclient, OAuthRefreshToken rtObj, OAuthTokenRevokeReason revokeReason, boolean isclientportal) {

        boolean result = false;
        try {
            if (oauthclient == null) {
                oauthclient = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(rtObj.getParent().getOauthAppGroupId(), rtObj.getParent().getClientId(), false);
            }

            OAuthRefreshTokenURI resultUri = getOAuthRefreshTokenURI(rtObj.getParent().getOauthAppGroupId(), rtObj.getParent().getClientId(), rtObj.getRefreshToken());
            resultUri.addHeader(RESTConstants.HTTPHeader.AUDITING_DONE, "true");
            if(revokeReason == OAuthTokenRevokeReason.mobile_client_migration) {
                resultUri.addHeader("Disable-Access-Token-Clearance", "true");
            }
            result = resultUri.DELETE();
            if (result) {
                String ipAddress = IAMUtil.getCurrentRequest() != null ? IAMUtil.getRemoteUserIPAddress(IAMUtil.getCurrentRequest()) : "local";
                String uAgent = IAMUtil.getCurrentRequest() !=null ? IAMUtil.getCurrentRequest().getHeader("User-Agent") : "UNKNOWN";
                String zaid = CSUtil.getZAIDFromZuid(rtObj.getUserZid());

                auditOAuth("AaaServer", oauthclient.getClientZid(), oauthclient.getClientType(), rtObj.getUserZid(),zaid, ipAddress, rtObj.getRefreshToken(), revokeReason.getReason(), uAgent, OAuthAuditOpeation.DELETE_REFRESH, System.currentTimeMillis(), null, isclientportal);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while deleting the tokens", e);
    }
        return result;
}


    /**
     * This method is used to activate/deactivate the handshake id related to the specified token
     * @param request HttpServletRequest object
     * @param refreshTokenHash hash of the refresh token
     * @param handshakeid handshake id to be activated/deactivated
     * @param callbackUrl URL to call to post the status of token creation
     * @param isActivated if isActivated then setting the handshake id active else delete the token
     * @param isSilent specifies whether user was prompted for the approval of the internal token
     * @return boolean true if internal token is activated, false if it was deleted or the status could not be posted; an invalid token throws OAuthException
     * @throws Exception
     */
    public static boolean activateToken(HttpServletRequest request, String refreshTokenHash, String handshakeid, String callbackUrl, boolean isActivated, boolean isSilent) throws Exception {

        return activateToken(request, refreshTokenHash, handshakeid, null, callbackUrl, isActivated, isSilent,null);
    }
    /**
     * This method is used to activate/deactivate the handshake id related to the specified token
     * @param request HttpServletRequest object
     * @param refreshTokenHash hash of the refresh token
     * @param handshakeid  handshake id to be activated/deactivated
     * @param mappedhid it is already have a older handshake id, in that case activate this older handshake id
     * @param callbackUrl URL to call to post the status of token creation
     * @param isActivated if isActivated then setting the handshake id active else delete the token
     * @param isSilent specifies whether user was prompted for the approval of the internal token
     * @return boolean true if internal token is activated, false if it was deleted or the status could not be posted; an invalid token throws OAuthException
     * @throws Exception
     */
    public static boolean activateToken(HttpServletRequest request, String refreshTokenHash, String handshakeid,  String mappedhid, String callbackUrl, boolean isActivated, boolean isSilent) throws Exception {

        return activateToken(request, refreshTokenHash, handshakeid,  mappedhid,  callbackUrl,  isActivated,  isSilent,null);
    }
    /**
     * This method is used to activate/deactivate the handshake id related to the specified token
     * @param request HttpServletRequest object
     * @param refreshTokenHash hash of the refresh token
     * @param handshakeid  handshake id to be activated/deactivated
     * @param mappedhid it is already have a older handshake id, in that case activate this older handshake id
     * @param callbackUrl URL to call to post the status of token creation
     * @param isActivated if isActivated then setting the handshake id active else delete the token
     * @param isSilent specifies whether user was prompted for the approval of the internal token
     * @param orgId consists the zoid corresponding to the Org in which user selected to create the token for the application
     * @return boolean true if internal token is activated, false if it was deleted or the status could not be posted; an invalid token throws OAuthException
     * @throws Exception
     */
    public static boolean activateToken(HttpServletRequest request, String refreshTokenHash, String handshakeid,  String mappedhid, String callbackUrl, boolean isActivated, boolean isSilent,String orgId) throws Exception {
        if (refreshTokenHash != null) {

            OAuthRefreshToken token = com.adventnet.iam.internal.Util.oAuthInternalAPI.getRefreshToken(refreshTokenHash, true);
            if (token != null && token.getIsActive() != 1) {

                OAuthClient client = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(token.getParent().getOauthAppGroupId(), token.getParent().getClientId(), false);

                if (mappedhid != null) {
                    deleteInternalTokenLink(client.getParent().getOauthAppGroupId(), client.getClientId(), refreshTokenHash, mappedhid); // deleting the internal token link without activation
                } else {
                    // The link name is the same client-zid-prefixed form
                    // generateUserInternalRefreshToken stored, unless the caller supplies an older
                    // mapped id.
                    deleteInternalTokenLink(client.getParent().getOauthAppGroupId(), client.getClientId(), refreshTokenHash, client.getClientZid() + "_" + handshakeid);// deleting the internal token link without activation
                }

                if (!isActivated) {
                    deleteRefreshToken(client, token, OAuthTokenRevokeReason.user_revoked);
                    if (callbackUrl != null) {
                        try {
                            JSONObject jobj = new JSONObject();
                            jobj.put("action", 1);
                            jobj.put("status", 0);
                            jobj.put("handshakeid", handshakeid);
                            Map<String, String> headers = new HashMap<>();
                            headers.put(RequestConstants.HEADER_NAME.SYSTEM_AUTHORIZATION.getValue(), "SystemAuth " + SecurityUtil.sign());
                            headers.put("Authorization", "Zoho-Ticket " + IAMUtil.getCurrentTicket());
                            CSUtil.connectAndPost(callbackUrl, "details=" + jobj.toString(), request.getRemoteAddr(), headers);
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE,"Exception while sending the token status", e);
                        }
                    }
                    return false;
                }
                OAuthRefreshToken.Builder refToken = OAuthRefreshToken.newBuilder().setIsActive(1);

                // Accepting for an org replaces the token's subject with the chosen org id.
                if(Util.isValid(orgId))
                {
                    refToken.setUserZid(orgId);
                }
                getOAuthRefreshTokenURI(token.getParent().getOauthAppGroupId(),token.getParent().getClientId(),refreshTokenHash).PUT(refToken.build());

                User user = IAMUtil.getCurrentUser() != null ? IAMUtil.getCurrentUser() : com.adventnet.iam.internal.Util.USERAPI.getUserFromZUID(token.getUserZid());
                String userAgent = request.getHeader("User-Agent");

                if (OAuthClientType.isUserGrantAccessRequired(client.getClientType())) {
                    addApprovedScopeToUser(user, client.getClientZid(), null, request.getRemoteAddr(), userAgent);

                }
                String zuid =user!=null? user.getZuid():null;
                OAuthAuditOpeation auditOperation = OAuthAuditOpeation.SILENT_ACTIVATING_TOKEN;
                if(!isSilent)
                {
                    auditOperation = OAuthAuditOpeation.PROMPT_ACTIVATE_INTERNAL_TOKEN;
                }
                auditOAuth("AaaServer",client.getClientZid(),client.getClientType(),zuid,  token.getUserZid(), request.getRemoteAddr(), token.getRefreshToken(), null, userAgent, auditOperation,System.currentTimeMillis(),null);

                // A failed callback returns false although the token is already active; the
                // callback carries a system-auth signature and an Authorization header with the
                // current ticket.
                if (callbackUrl != null) {
                    try {
                        JSONObject jobj = new JSONObject();
                        jobj.put("action", 1);
                        jobj.put("status", 1);
                        jobj.put("handshakeid", handshakeid);
                        if (Util.isValid(orgId)) {
                            jobj.put("orgId", orgId);
                        }
                        Map<String, String> headers = new HashMap<>();
                        headers.put(RequestConstants.HEADER_NAME.SYSTEM_AUTHORIZATION.getValue(), "SystemAuth " + SecurityUtil.sign());
                        headers.put("Authorization", "Zoho-Ticket " + IAMUtil.getCurrentTicket());
                        CSUtil.connectAndPost(callbackUrl, 3000, "details=" + jobj.toString(), request.getRemoteAddr(), headers);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE,"Exception while sending the token status ", e);
                        return false;
                    }
                }
                return true;
            }
        }
        LOGGER.log(Level.INFO,"invalid refresh token ", refreshTokenHash);
        throw new OAuthException(OAuthException.OAuthErrorCode.invalid_code);
    }

    /**
     * This method is used to delete s specific internal token
     * @param groupId OAuth App Group ID
     * @param clientId OAuth Client ID
     * @param refreshToken refresh token got created for the token
     * @param internalToken internal token to delete
     */
    public static void deleteInternalTokenLink(String groupId, String clientId, String refreshToken, String internalToken) {
        try {
            getOAuthInternalTokenURI(groupId, clientId, refreshToken, internalToken).DELETE();
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception while deleting oauth internal token link", e);
        }
    }

    /**
     * This method is used to get all the related allowed clients of the specified clientZid
     * @param clientZid client Id or client zid based on the specified {@code isClientZid}
     * @param isClientZid specifies wether the given {@code clientZid} is client zid or client id
     * @return list of all the allowed clients
     * @throws ResourceException
     */
    public static List<String> getAllowedClients(String clientZid,boolean isClientZid) throws ResourceException {
        if (clientZid != null) {
            OAuthClient client=com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(getOAuthGroupForClientID(clientZid),clientZid,isClientZid);
            String value = getClientPropertyValue(client,AccountsInternalConst.OAuthClientPropertiesConstants.ALLOWED_CLIENT_ZID.getOAuthClientProperty());
            if (value != null) {
                return new ArrayList<>(Arrays.asList(value.split(",")));
            }
        }
        return null;
    }
    /**
     * This method is used to frame the checksum based on the given {@code vcodesplit} then get the corresponding char value to the value of location
     * @param vcodesplit Device code split
     * @param location first letter of the data center location
     * @return checksum character for the code and the location
     */
    public static char getCheckSumChar(String vcodesplit, char location) {
        char[] characters = vcodesplit.toCharArray();
        int start = 65;
        int end = 90;
        int count = 0;
        for (char c : characters) {
            if (c >= start && c <= end) {
                count = count + (c - start);
            }
        }

        int checksum = count;
        checksum = (location + checksum) % 26;

        return (char) (65 + checksum);

    }
    /**
     * This method is used to get the data center location from the given {@code vCode} string
     * @param vCode specifies the verification code
     * @return DCLocation matching the checksum character of the code
     * @throws OAuthException
     */
    public static DCLocation getDeviceCodeDCLocation(String vCode) throws OAuthException {

        String[] vCodeSplit = vCode.split("-");

        if (vCodeSplit.length != 2) {
            throw new OAuthException(OAuthException.OAuthErrorCode.invalid_code);
        }

        DCLocation location = getLocationFromCode(vCodeSplit[0]);
        if (location == null) {
            throw new OAuthException(OAuthException.OAuthErrorCode.invalid_code);
        }
        return location;
    }
    /**
     * This method is used to matches the last character of the given {@code code} either belongs to locationlist to return that DC location
     * @param code split string of given 'vcode' which has to be matched with data center location
     * @return DCLocation whose checksum character matches the last character of the code, otherwise null
     */
    public static DCLocation getLocationFromCode(String code) {

        Collection<DCLocation> locationlist = DCLUtil.getLocationList();
        String actualCode = code.substring(0, code.length() - 1);
        char locationmeta = code.charAt(code.length() - 1);

        if (locationlist != Collections.EMPTY_LIST) {
            for (DCLocation location : locationlist) {
                if (locationmeta == getCheckSumChar(actualCode, location.getLocation().toUpperCase().charAt(0))) {
                    return location;
                }
            }
        }

        return null;
    }
    /**
     * This method is used to get the refresh token mapped to the given handshake id, first from the cache and then from the internal token link
     * @param handShakeId handshake id which will identify a token exclusively
     * @param client OAuth client the handshake id belongs to
     * @return refresh token mapped to the handshake id
     * @throws OAuthException if no token is mapped to the handshake id
     * @throws ResourceException
     */
    public static String getInternalTokenMappedToHandshakeId(String handShakeId, OAuthClient client) throws OAuthException, ResourceException {
        MemCacheKey key = MemCacheInternalUtil.getHandShakeToTokenMapping(handShakeId);

        String refreshToken = MemCacheUtil.get(MemCacheConstants.OPTIONAL_POOL, key);
        if (refreshToken == null) {
            OAuthInternalToken oit = getOAuthInternalTokenURI(client.getParent().getOauthAppGroupId(), client.getClientId(), "_@DOUBLE_SLASH@", handShakeId).GET();
            if (oit != null) {
                return oit.getParent().getRefreshToken();
            }
            throw new OAuthException(OAuthException.OAuthErrorCode.invalid_code);
        }
        return refreshToken;
    }

	/**
	 * Emails an invitation to approve a cross-org or cross-user token. A digest holding the hashed
	 * token, handshake id and invitation details is stored on the "system" account, and its
	 * decrypted value goes into the invitation link. An unknown inviting user sends nothing.
	 * IAMExceptions propagate, and any other failure becomes Z101.
	 */
	public static void sendMailForCrossOrg( String refreshToken , String handShakeId , User invitedUser , long userZuid , String serviceName , String description,OAuthToken.ZIDType zidType,int soidType) throws IAMException{
		try {
			User user =  com.adventnet.iam.internal.Util.USERAPI.getUser(userZuid);
			if(user != null) {
				String userEmail = user.getContactEmail();
				String digestType = AccountsConstants.DigestType.CROSS_ORG_OAUTH_INVITATION.dbValue();
				SendMail.MailType mailType = SendMail.MailType.CROSS_ORG_INVITATION;
				if(zidType == OAuthToken.ZIDType.USER)
				{
					digestType = AccountsConstants.DigestType.CROSS_USER_OAUTH_INVITATION.dbValue();
					mailType = SendMail.MailType.CROSS_USER_INVITATION;
				}
				JSONObject argsdata = new JSONObject();
				argsdata.put("refreshToken", OAuth2Util.getTokenHash(refreshToken,false));
				argsdata.put("handshakeId", handShakeId);
				argsdata.put("inviteduser", invitedUser.getZUID());
				argsdata.put("clientDescription",description);			
				argsdata.put("zidType",zidType.getZidTypeAsInt());			
				argsdata.put("soidType",soidType);
				
				Service currentService = com.adventnet.iam.internal.Util.getCurrentService() !=null?com.adventnet.iam.internal.Util.getCurrentService():com.adventnet.iam.internal.Util.SERVICEAPI.getService("AaaServer");
				Service service = com.adventnet.iam.internal.Util.SERVICEAPI.getService(serviceName);
				service = service != null ? service : com.adventnet.iam.internal.Util.SERVICEAPI.getService("AaaServer");
				argsdata.put("integrationService", service.getServiceName());
				
				AccountsProto.Account.Digest digestBuilder =AccountsProto.Account.Digest.newBuilder()
									.setZidType(mailType.getValue())
									.setZid(String.valueOf(user.getZUID()))
									.setServiceUrl(currentService.getServiceName())
									.setDigestType(digestType)
									.setArgsData(argsdata.toString())
									.setEmailId(handShakeId)
									.setExpiryTime(System.currentTimeMillis() + (30 * 24 * 60 * 60 * 1000L)).build();
									Accounts.DigestURI digestUri = Accounts.getDigestURI("system").POST(digestBuilder);
									String digest = digestUri.getResourceInstance();
									digest = com.adventnet.iam.CryptoUtil.decrypt("iamsecret", digest);
						
				String url = com.adventnet.iam.internal.Util.getIAMURL()+"/oauth/crossorg/invitation?DIGEST="+Util.encode(digest)+"&zidType="+zidType.getZidTypeAsInt();
				
				JSONObject dataJSON = new JSONObject();
				dataJSON.put("INVITED_DISPLAY_NAME", invitedUser.getDisplayName());
				dataJSON.put("CONTACTED_USER_NAME", user.getDisplayName());
				dataJSON.put("INVITED_CONTACT_EMAIL", invitedUser.getContactEmail());
				dataJSON.put("TO_SER", (Util.isValid(service.getDisplayName()) ? service.getDisplayName() : service.getServiceName()));
				dataJSON.put("FROM_SER", (Util.isValid(currentService.getDisplayName()) ? currentService.getDisplayName() : currentService.getServiceName()));
				dataJSON.put("DIGEST_URL", url);
				dataJSON.put("IMG_PATH", Util.getServerHome() + File.separator + ".." + File.separator + "images");		
				SendMail sendMail = SendMail.getNewInstance(mailType, userEmail, dataJSON);
				sendMail.setLanguage(user.getLanguage());
				sendMail.send();
			}
				
		}
		catch(Exception e) {
			if(e instanceof IAMException) {
				throw (IAMException)e;
			}
			LOGGER.log(Level.SEVERE,"Exception while generating digest ",e);
			throw new IAMException(IAMException.IAMErrorCode.Z101);
		}
		
	}
	/**
	 * Issues a self-granted authorization code without a prompt. Approval is recorded first. The
	 * grant uses the client's first redirect URL (or "") and offline access, with the description
	 * as token info. Every failure, including the policy refusal and a scope mismatch thrown
	 * inside, is caught and returns null; null scopes also return null.
	 */
	public static String getGrantToken(User user, String[] scopes, long expiryLPeriod, OAuthResourceProto.OAuthAppGroup.OAuthClient client, HttpServletRequest request,String description)  
	{
		try{
			AccountsProto.Account.Policy pol = Accounts.getPolicyURI(user.getZaid(), "API_ACCESS_ALLOWED").GET();
			if(pol!=null && "true".equalsIgnoreCase(pol.getPolicyValue()))
			{
				throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION);
			}
			String zuid = String.valueOf(user.getZUID());
			List<ScopeDetails> scopeDetails = null;
			if(scopes == null) {
				return null; 
			}
			
			try {
			scopeDetails = OAuthScope.getasScopeDetails(OAuthScope.getScopesDetail(scopes, false));
			}catch(OAuthException e) 
			{
				throw new ICRESTException(ICRESTErrorCode.SCOPE_MISMATCH);
			}
			
			addApprovedScopeToUser(user, client.getClientZid(), scopeDetails,request.getRemoteAddr(), request.getHeader("User-Agent")); 
			
			List<OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL> redirectUrls = client.getOAuthRedirectURLList();
			
			String redirecturl = "";
			
			if(redirectUrls!=null && !redirectUrls.isEmpty())
			{
				redirecturl = client.getOAuthRedirectURL(0).getRedirectUrl();
			}
			
			description = description!=null?description:"";
			
			OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken.Builder oauthBuild = OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken.
					newBuilder().setUserZid(zuid).setRedirectUrl(redirecturl).
															setGrantType(AccountsInternalConst.OAuthConstants.OAuthAccessGrantType.authorization_code.name()).
															setAccessType(AccountsInternalConst.OAuthConstants.OAuthAccessType.OFFLINE.getValue()).
															setExpiryTime(System.currentTimeMillis()+expiryLPeriod).setGrantTokenInfo(description);
			
			for(ScopeDetails scope : scopeDetails)
			{
				OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken.OAuthGrantTokenScopes.Builder tokenScope = OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken.OAuthGrantTokenScopes.newBuilder().setScopeId(scope.getScopeID()); 
		
				if(!scope.getOperationsAsBitSet().get(OAuthTokenManager.OAuthScopeOperation.NONE.getValue()))  
				{
					//allow only required operation 
					if( scope.getOperationsAsBitSet().get(OAuthTokenManager.OAuthScopeOperation.ALL.getValue()) ) {
						//if already ALL then allow all operations
						tokenScope.setAllowedOperations(OAuthScope.getAllOperationsAsInt());
					}else if(scope.getOperationsAsBitSet().get(OAuthTokenManager.OAuthScopeOperation.WRITE.getValue())){
						//if already WRITE THEN WRITEALL scope is enough 
						tokenScope.setAllowedOperations(OAuthScope.getAllWriteOperationsAsInt());
					} else {
						tokenScope.setAllowedOperations(scope.getOperationsAsInt());
					}
				}
				oauthBuild.addOAuthGrantTokenScopes(tokenScope);
			}
			String spaceID = client.getParent().getOauthAppGroupId();
			OAuthResource.OAuthGrantTokenURI accessURI = com.zoho.accounts.OAuthResource.getOAuthGrantTokenURI(spaceID, client.getClientId());
			OAuthResource.OAuthGrantTokenURI resp = accessURI.POST(oauthBuild.build());
			
			String zaid = CSUtil.getZAIDFromZuid(zuid);
			auditOAuth("AaaServer", client.getClientZid(), client.getClientType(),
					zuid, zaid, request.getRemoteAddr(), resp.getResourceInstance(), null,request.getHeader("User-Agent"),AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.SELF_GRANT_TOKEN, System.currentTimeMillis(), null );
			return (String)accessURI.getAttribute("Token");
			
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while generation granttoken in ICREST format ",e);
			return null;
		}
		
		
	}

	/**
	 * Cross-DC migration token for one user. The client must be an
	 * INTERNAL_EXTERNAL_PURPOSE_CLIENT. The 13-argument overload is called directly, which has no
	 * USER_INTERNAL type check, and records its own audit operation.
	 */
	public static String generateRefreshTokenForMigration(String clientId, String emailId, String ipAddress, String userAgent) throws ResourceException, OAuthException
	{
		User user = com.adventnet.iam.internal.Util.USERAPI.getUser(emailId);
		if(user != null)
		{
			OAuthResourceProto.OAuthAppGroup.OAuthClient client = com.adventnet.iam.internal.Util.oAuthInternalAPI.getOAuthClient(getOAuthGroupForClientID(clientId), clientId, false);
			if(client != null && client.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.INTERNAL_EXTERNAL_PURPOSE_CLIENT.getType())
			{
				return generateUserInternalRefreshToken(user, client, String.valueOf(user.getZUID()), -1L, OAuthToken.ZIDType.USER, -1, null, String.valueOf(user.getZOID()), null, ipAddress, userAgent, 1, AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.CROSS_DC_USER_MIGRATION_REFRESH_TOKEN);
			}
			else
			{
				throw new OAuthException(OAuthException.OAuthErrorCode.invalid_client);
			}
		}
		else
		{
			throw new OAuthException(OAuthException.OAuthErrorCode.invalid_user);
		}
	}

	/**
	 * Client-credentials grant: the client's own zid is the token subject, and orgs come from the
	 * request. The access token is issued first, and the approval is recorded only after it. A
	 * non-numeric zid throws NumberFormatException.
	 */
	public static OAuthResponse generateTokensforClientCredentials(OAuthParams oauthParams) throws OAuthException,
																													ResourceException {

		List<ScopeDetails> scopedetails;
		try
		{
			List<OAuthScopeDetails> oAuthscopedtails = oauthParams.getScopesDetail();
			scopedetails =OAuthScope.getasScopeDetails(oAuthscopedtails);
		} catch (Exception e) {
			throw new OAuthException(OAuthException.OAuthErrorCode.invalid_scope);
		}
		if(scopedetails == null || scopedetails.isEmpty()) {
			throw new OAuthException(OAuthException.OAuthErrorCode.invalid_scope);
		}
		String zuid = oauthParams.getOAuthClientObject().getZid();
		OAuthResponse oauthresp =  generateAccessToken(scopedetails,zuid,oauthParams,oauthParams.getOrgInfoDetail(Long.parseLong(zuid)));
		addApprovedScopeToUser(com.adventnet.iam.internal.Util.USERAPI.getUserFromZUID(zuid), oauthParams.getOAuthClientObject().getClientZid()
							,scopedetails,oauthParams.getRemoteAddr(),oauthParams.getUserAgent(240));
		return oauthresp;
	}

	/**
	 * Returns the first registered URL whose type matches; no client, no URLs or no match gives
	 * null.
	 */
	public static String getClientRedirectUrl(OAuthResourceProto.OAuthAppGroup.OAuthClient client,
											  AccountsInternalConst.OAuthConstants.OAuthRedirectType type){
		if(client != null){
			List<OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL> redirectUrlList = client.getOAuthRedirectURLList();
			if(redirectUrlList != null && redirectUrlList.size() > 0){
				for(OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL url : redirectUrlList){
					if(url.getRedirectUrlType() == type.getValue()){
						return url.getRedirectUrl();
					}
				}
			}
		}

		return null;

	}

	/**
	 * Issues an access token directly from scopes. Every scope must be accessible to the user or
	 * restricted_scope is thrown, and operations are normalized as in the grant flow. At most one
	 * configured org per service is allowed, otherwise invalid_request.
	 */
	public static OAuthResponse generateAccessToken(List<ScopeDetails> scopes,String zuid,
												OAuthParams params,Map<String,RequestOAuthOrgInfo> multipleOrgDetails
												) throws OAuthException, ResourceException, IAMException 
	{
		OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken.Builder accBuilder = OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken.
				newBuilder().setUserZid(zuid).setZidType(OAuthToken.ZIDType.USER.getZidTypeAsInt());
		for(ScopeDetails scope : scopes)
		{
			if(OAuthScope.isRequestedScopeAccessableToUser(zuid, scope.getScopeID(), scope.getOperationsAsInt(), scope.getScopeExposedType(), AccountsInternalConst.OAuthRequestType.EXTERNAL) )
			{
				OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken.OAuthAccessTokenScopes.Builder tokenScope = OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken.OAuthAccessTokenScopes.
						newBuilder().setScopeId(scope.getScopeID()); 

				if(!scope.getOperationsAsBitSet().get(OAuthTokenManager.OAuthScopeOperation.NONE.getValue()))  
				{
					//allow only required operation 
					if( scope.getOperationsAsBitSet().get(OAuthTokenManager.OAuthScopeOperation.ALL.getValue()) ) {
						//if already ALL then allow all operations
						tokenScope.setAllowedOperations(OAuthScope.getAllOperationsAsInt());
					}else if(scope.getOperationsAsBitSet().get(OAuthTokenManager.OAuthScopeOperation.WRITE.getValue())){
						//if already WRITE THEN WRITEALL scope is enough 
						tokenScope.setAllowedOperations(OAuthScope.getAllWriteOperationsAsInt());
					} else {
						tokenScope.setAllowedOperations(scope.getOperationsAsInt());
					}
				}
				accBuilder.addOAuthAccessTokenScopes(tokenScope);
			}
			else 
				throw new OAuthException(OAuthException.OAuthErrorCode.restricted_scope);
		}
		if(multipleOrgDetails != null && !multipleOrgDetails.isEmpty())
		{
			
			for(String serviceName : multipleOrgDetails.keySet())
			{
				RequestOAuthOrgInfo requestOAuthOrgInfo = multipleOrgDetails.get(serviceName);
				List<OAuthTokenOrgInfo> orgInfo = requestOAuthOrgInfo.getOrgInfo();
				if(orgInfo.size() > 1)
				{
					throw new OAuthException(OAuthException.OAuthErrorCode.invalid_request);
				}
				for(OAuthTokenOrgInfo info : orgInfo)
				{
					if(info.isNoOrgConfigured())
					{
						throw new OAuthException(OAuthException.OAuthErrorCode.invalid_request);
					}
					OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken.OAuthAccessTokenOrgInfo.Builder RTObuilder = OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken.OAuthAccessTokenOrgInfo.
							newBuilder().setZidtype(info.getZidType()).setZid(info.getZid()).setServiceName(info.getServiceName());
					accBuilder.addOAuthAccessTokenOrgInfo(RTObuilder);
				}
			}
		}


		OAuthResource.OAuthAccessTokenURI accessURI = com.zoho.accounts.OAuthResource.getOAuthAccessTokenURI(params.getOAuthClientObject().getParent().getOauthAppGroupId(), params.getClientId());
		OAuthResource.OAuthAccessTokenURI resp = accessURI.POST(accBuilder.build());
		
		String zaid = CSUtil.getZAIDFromZuid(zuid);
        auditOAuth("AaaServer", params.getOAuthClientObject().getClientZid(), params.getOAuthClientObject().getClientType(),
                zuid, zaid, params.getRemoteAddr(), resp.getResourceInstance(), null,params.getUserAgent(240),AccountsInternalConst.OAuthConstants.OAuthAuditOpeation.GENERATE_ACCESS_TOKEN, System.currentTimeMillis(), null, params.isClientPortal());
		
		String accessToken = (String)accessURI.getAttribute("Token");
		OAuthResponse response = new OAuthResponse();
		response.setAccessToken(accessToken);
		response.setTokenType(AccountsInternalConst.OAuthConstants.OAuthTokenType.Bearer);
		response.setExpires(Long.valueOf(ACCESS_TOKEN_EXPIRY).intValue()); //1hr
		return response;
	}

	public static void sendMailForThresholdReach(String key,long count,String duration)
	{
		String info = "Hi<br><br>"+key + " has reached throttle limit for duration of "+duration +".<br>"
				+ " A total number of "+ count+"<b> request created were unused by client.";
		Util.sendAlarm("Threshold reached for key "+key, info);
	}

	/**
	 * Signs a short-lived HS256 token: base64(header) and base64(body) joined by a dot. The
	 * signature is an HMAC-SHA256 over that string, URL-safe Base64 without padding. Unlike
	 * getPayLoad, iat and exp here are in milliseconds, with exp 120,000 ms after the time read
	 * for it.
	 */
	public static String getJWTForHandshakeId(String key, String handshakeId,User user) throws NoSuchAlgorithmException, InvalidKeyException {
		JSONObject headerjob = new JSONObject();
		headerjob.put("alg","HS256" );
		headerjob.put("typ","JWT");
		String ench = CodecUtil.BASE64_ENCODE(headerjob.toString().getBytes(),false);
		JSONObject body = new JSONObject();
		body.put("email",user.getContactEmail());
		body.put("email_verified",user.isConfirmed());
		body.put("iat",System.currentTimeMillis());
		body.put("exp",System.currentTimeMillis()+120000);
		body.put("handshakeId",handshakeId);
		String encb = CodecUtil.BASE64_ENCODE(body.toString().getBytes(),false);
		String signPayLoad = ench+"."+encb;
		SecretKey macKey = new SecretKeySpec(key.getBytes(), "HmacSHA256");
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(macKey);
		byte[] digest = mac.doFinal(signPayLoad.getBytes());
		String sig = Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
		return ench+"."+encb+"."+sig;
	}


	/**
	 * Three-part ids that are verified, either by the caller or as a valid actrefToken temporary
	 * token, get their last part replaced by its SHA-1 hex. For example, "a.b.c" becomes "a.b." +
	 * sha1Hex("c"). Other ids are returned unchanged.
	 */
	public static String getReducedhandshakeID(String handshakeId,boolean isverified) throws IAMException {
		if(handshakeId.split("\\.").length == 3){
			if(!isverified && CSPersistenceAPIImpl.validateTempToken(handshakeId, AccountsConstants.TokenType.actrefToken.name()) != null) {
				isverified = true;
			}
			if(isverified) {
				try {
					handshakeId = handshakeId.substring(0,handshakeId.lastIndexOf(".")+1)+CodecUtil.sha1Hex(handshakeId.substring(handshakeId.lastIndexOf(".")+1,handshakeId.length()));
				} catch (Exception e) {
					LOGGER.log(Level.WARNING,"Exception while hashing handshakeid",e);
					throw new IAMException(IAMException.IAMErrorCode.Z101);
				}
			}
		}
		return handshakeId;
	}

	/**
	 * Consent is skipped only for custom-org-space clients (id starting "06") whose
	 * NO_PROMPT_FOR_CLIENT property is true. Each service must then have exactly one org,
	 * otherwise invalid_request, and that org must be configured, otherwise no_org. An empty map
	 * also skips consent.
	 */
	public static boolean isUserConsentRequired( OAuthResourceProto.OAuthAppGroup.OAuthClient client, Map<String,RequestOAuthOrgInfo> orgInfo ) throws ResourceException, OAuthException {

		if(client != null && client.getClientId().startsWith(OAuthAppGroup.CUSTOM_ORG_SPACE.getOAuthAppGroupID()) &&
				Boolean.parseBoolean(getClientPropertyValue(client, 
						AccountsInternalConst.OAuthClientPropertiesConstants.NO_PROMPT_FOR_CLIENT.getOAuthClientProperty())))
		{
			for(String serv : orgInfo.keySet())
			{
				RequestOAuthOrgInfo orgDetails = orgInfo.get(serv);
				List<OAuthTokenOrgInfo> info = orgDetails.getOrgInfo();
				if(info.size() != 1)
				{
					throw new OAuthException(OAuthException.OAuthErrorCode.invalid_request);
				}
				if(info.get(0).isNoOrgConfigured())
				{
					throw new OAuthException(OAuthException.OAuthErrorCode.no_org);
				}
			}
			return false;
		}
		else {
			return true;
		}
	}
}

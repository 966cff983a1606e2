/*
 * Registers the resources of the "OAuthResource" context as trees and provides typed URI builders
 * and table-column enums for them. The static block gives Accounts.register each resource's name,
 * IAM table, identifier column, parent (null for a root), proto default instance and the names of
 * its children. The deepest chain runs OAuthAppGroup, OAuthClient, a token resource, then that
 * token's scopes, org info or keys. Each get...URI factory passes the name chain from the root
 * down, with the caller's ids, to Accounts.path and wraps the result in a TypedURI subclass with
 * one getter per level. RESOURCE lists each table's columns.
 */
package com.zoho.accounts;

import com.google.protobuf.Message;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto.ResourceMetaData;
import com.zoho.resource.URI;

/**
 * Resources of the REST context "OAuthResource": the messages of OAuthResourceProto. Each resource is registered with its
 * table, identifier and parent; get&lt;Resource&gt;URI builds the URI of a resource from the identifiers
 * of its ancestors and its own, and RESOURCE names the tables and their columns.
 */
public class OAuthResource {

	/**
	 * A compile-time constant: other classes compile in its value, so reading
	 * OAuthResource.CONTEXT alone does not initialize this class or run the registrations below.
	 * Every register call, setPath and each URI constructor use it, so it is the one place the
	 * context name is set.
	 */
	public static final String CONTEXT = "OAuthResource";

	static {
		// A root: null parent and no children. The identifier isc_ticket matches ISC_TICKET in
		// RESOURCE.AUTHTOKENDELETION, and AuthTokenDeletionURI.getIscTicket reads the matching
		// path segment.
		register("AuthTokenDeletion", "IAMAuthTokenDeletion", "isc_ticket", null, OAuthResourceProto.AuthTokenDeletion.getDefaultInstance());
		register("AuthtoOAuth", "IAMAuthtoOAuth", "client_status", null, OAuthResourceProto.AuthtoOAuth.getDefaultInstance());
		// Root of the largest tree, with OAuthClient as its only child. The child names
		// "OAuthAppGroup" as its parent on the next line. Both links are plain strings with no
		// compile-time check, so a rename must update both spellings.
		register("OAuthAppGroup", "IAMOAuthAppGroup", "oauth_app_group_id", null, OAuthResourceProto.OAuthAppGroup.getDefaultInstance(), "OAuthClient");
		// OAuthClient lists eleven children, and each of the eleven registrations after it names
		// "OAuthClient" as parent. Its default instance is the nested proto type
		// OAuthAppGroup.OAuthClient, so the Java nesting mirrors the registered tree. Adding a
		// client-level resource means adding it both here and as a register call with this parent.
		register("OAuthClient", "IAMOAuthClient", "client_id", "OAuthAppGroup", OAuthResourceProto.OAuthAppGroup.OAuthClient.getDefaultInstance(), "OAuthAccessToken", "OAuthApiToken", "OAuthClientProperties", "OAuthClientScopes", "OAuthDcDetails", "OAuthDeviceToken", "OAuthGrantToken", "OAuthJavaScriptDomains", "OAuthOpenId", "OAuthRedirectURL", "OAuthRefreshToken");
		// Third level. The default instance type nests one more step, and the two children follow
		// at the fourth level: OAuthAccessTokenOrgInfo keyed by zid and OAuthAccessTokenScopes
		// keyed by scope_id.
		register("OAuthAccessToken", "IAMOAuthAccessToken", "access_token", "OAuthClient", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken.getDefaultInstance(), "OAuthAccessTokenOrgInfo", "OAuthAccessTokenScopes");
		register("OAuthAccessTokenOrgInfo", "IAMOAuthAccessTokenOrgInfo", "zid", "OAuthAccessToken", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken.OAuthAccessTokenOrgInfo.getDefaultInstance());
		register("OAuthAccessTokenScopes", "IAMOAuthAccessTokenScopes", "scope_id", "OAuthAccessToken", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken.OAuthAccessTokenScopes.getDefaultInstance());
		// The API token node's two children differ in key: scopes are identified by scope_id,
		// internal API tokens by token_name.
		register("OAuthApiToken", "IAMOAuthApiToken", "api_key", "OAuthClient", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthApiToken.getDefaultInstance(), "OAuthApiTokenScopes", "OAuthInternalApiToken");
		register("OAuthApiTokenScopes", "IAMOAuthApiTokenScopes", "scope_id", "OAuthApiToken", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthApiToken.OAuthApiTokenScopes.getDefaultInstance());
		register("OAuthInternalApiToken", "IAMOAuthInternalApiToken", "token_name", "OAuthApiToken", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthApiToken.OAuthInternalApiToken.getDefaultInstance());
		// Client-level leaves such as properties (keyed by prop_name) and scopes (keyed by
		// scope_id) list no children, so the varargs array they pass is empty.
		register("OAuthClientProperties", "IAMOAuthClientProperties", "prop_name", "OAuthClient", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientProperties.getDefaultInstance());
		register("OAuthClientScopes", "IAMOAuthClientScopes", "scope_id", "OAuthClient", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientScopes.getDefaultInstance());
		register("OAuthDcDetails", "IAMOAuthDcDetails", "dc_location", "OAuthClient", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDcDetails.getDefaultInstance());
		// Device tokens repeat the access-token pattern: an OrgInfo child keyed by zid and a
		// Scopes child keyed by scope_id, each registered with "OAuthDeviceToken" as parent.
		register("OAuthDeviceToken", "IAMOAuthDeviceToken", "device_token", "OAuthClient", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDeviceToken.getDefaultInstance(), "OAuthDeviceTokenOrgInfo", "OAuthDeviceTokenScopes");
		register("OAuthDeviceTokenOrgInfo", "IAMOAuthDeviceTokenOrgInfo", "zid", "OAuthDeviceToken", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDeviceToken.OAuthDeviceTokenOrgInfo.getDefaultInstance());
		register("OAuthDeviceTokenScopes", "IAMOAuthDeviceTokenScopes", "scope_id", "OAuthDeviceToken", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDeviceToken.OAuthDeviceTokenScopes.getDefaultInstance());
		// Grant tokens follow the same two-child pattern as access and device tokens.
		register("OAuthGrantToken", "IAMOAuthGrantToken", "grant_token", "OAuthClient", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken.getDefaultInstance(), "OAuthGrantTokenOrgInfo", "OAuthGrantTokenScopes");
		register("OAuthGrantTokenOrgInfo", "IAMOAuthGrantTokenOrgInfo", "zid", "OAuthGrantToken", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken.OAuthGrantTokenOrgInfo.getDefaultInstance());
		register("OAuthGrantTokenScopes", "IAMOAuthGrantTokenScopes", "scope_id", "OAuthGrantToken", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken.OAuthGrantTokenScopes.getDefaultInstance());
		register("OAuthJavaScriptDomains", "IAMOAuthJavaScriptDomains", "domain", "OAuthClient", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthJavaScriptDomains.getDefaultInstance());
		register("OAuthOpenId", "IAMOAuthOpenId", "zid", "OAuthClient", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthOpenId.getDefaultInstance());
		// The identifier is redirect_url_apl, not redirect_url; the table has both columns, and
		// getRedirectUrlApl reads the segment for this resource.
		register("OAuthRedirectURL", "IAMOAuthRedirectURL", "redirect_url_apl", "OAuthClient", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL.getDefaultInstance());
		// The widest token node, with four children: OAuthInternalToken keyed by token_value,
		// OAuthRefreshTokenKey by key_name, OAuthRefreshTokenOrgInfo by zid and
		// OAuthRefreshTokenScopes by scope_id.
		register("OAuthRefreshToken", "IAMOAuthRefreshToken", "refresh_token", "OAuthClient", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.getDefaultInstance(), "OAuthInternalToken", "OAuthRefreshTokenKey", "OAuthRefreshTokenOrgInfo", "OAuthRefreshTokenScopes");
		register("OAuthInternalToken", "IAMOAuthInternalToken", "token_value", "OAuthRefreshToken", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthInternalToken.getDefaultInstance());
		register("OAuthRefreshTokenKey", "IAMOAuthRefreshTokenKey", "key_name", "OAuthRefreshToken", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenKey.getDefaultInstance());
		register("OAuthRefreshTokenOrgInfo", "IAMOAuthRefreshTokenOrgInfo", "zid", "OAuthRefreshToken", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenOrgInfo.getDefaultInstance());
		register("OAuthRefreshTokenScopes", "IAMOAuthRefreshTokenScopes", "scope_id", "OAuthRefreshToken", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenScopes.getDefaultInstance());
		// The rest are separate roots outside the OAuthAppGroup tree. Their default instances are
		// top-level OAuthResourceProto messages or types nested under those.
		register("OAuthKeys", "IAMOAuthKeys", "key_id", null, OAuthResourceProto.OAuthKeys.getDefaultInstance());
		register("OAuthMobileAppDetails", "IAMOAuthMobileAppDetails", "audience_group_id", null, OAuthResourceProto.OAuthMobileAppDetails.getDefaultInstance());
		// Starts a four-level chain: OAuthMobileAppService, then OAuthMobileAppName,
		// OAuthMobileDevices and OAuthMobileDevicesDetails. Each step names the previous one as
		// parent and is listed as its child.
		register("OAuthMobileAppService", "IAMOAuthMobileAppService", "service_name", null, OAuthResourceProto.OAuthMobileAppService.getDefaultInstance(), "OAuthMobileAppName");
		register("OAuthMobileAppName", "IAMOAuthMobileAppName", "mobile_app_name", "OAuthMobileAppService", OAuthResourceProto.OAuthMobileAppService.OAuthMobileAppName.getDefaultInstance(), "OAuthMobileDevices");
		// The device level is identified by oauth_client_id. Its child reuses the identifier name
		// audience_group_id, which the separate roots OAuthMobileAppDetails and
		// OAuthMobileAudience also use, each for its own table.
		register("OAuthMobileDevices", "IAMOAuthMobileDevices", "oauth_client_id", "OAuthMobileAppName", OAuthResourceProto.OAuthMobileAppService.OAuthMobileAppName.OAuthMobileDevices.getDefaultInstance(), "OAuthMobileDevicesDetails");
		register("OAuthMobileDevicesDetails", "IAMOAuthMobileDevicesDetails", "audience_group_id", "OAuthMobileDevices", OAuthResourceProto.OAuthMobileAppService.OAuthMobileAppName.OAuthMobileDevices.OAuthMobileDevicesDetails.getDefaultInstance());
		register("OAuthMobileAudience", "IAMOAuthMobileAudience", "audience_group_id", null, OAuthResourceProto.OAuthMobileAudience.getDefaultInstance());
		// A three-level chain keyed, in order, by device_id, user_zuid and client_zid;
		// OAuthMobileUserDeviceSubClients is its leaf.
		register("OAuthMobileUserDevice", "IAMOAuthMobileUserDevice", "device_id", null, OAuthResourceProto.OAuthMobileUserDevice.getDefaultInstance(), "OAuthMobileUserDeviceClients");
		register("OAuthMobileUserDeviceClients", "IAMOAuthMobileUserDeviceClients", "user_zuid", "OAuthMobileUserDevice", OAuthResourceProto.OAuthMobileUserDevice.OAuthMobileUserDeviceClients.getDefaultInstance(), "OAuthMobileUserDeviceSubClients");
		register("OAuthMobileUserDeviceSubClients", "IAMOAuthMobileUserDeviceSubClients", "client_zid", "OAuthMobileUserDeviceClients", OAuthResourceProto.OAuthMobileUserDevice.OAuthMobileUserDeviceClients.OAuthMobileUserDeviceSubClients.getDefaultInstance());
		// A root keyed by zid whose one child, UserRestrictedScope, is keyed by scope_id.
		register("OAuthZID", "IAMOAuthZID", "zid", null, OAuthResourceProto.OAuthZID.getDefaultInstance(), "UserRestrictedScope");
		register("UserRestrictedScope", "IAMUserRestrictedScope", "scope_id", "OAuthZID", OAuthResourceProto.OAuthZID.UserRestrictedScope.getDefaultInstance());
	}

	/**
	 * Same wrapper as in the other resource classes: it fixes the context to CONTEXT, and a call
	 * that lists no children passes an empty array.
	 */
	private static void register(String name, String tableName, String identifier, String parent, Message defaultInstance, String... children) {
		Accounts.register(CONTEXT, name, tableName, identifier, parent, defaultInstance, children);
	}

	/**
	 * Lets the nested RESOURCE enums call sqlName unqualified; the mapping is left to
	 * Accounts.sqlName.
	 */
	static String sqlName(String resourceName) {
		return Accounts.sqlName(resourceName);
	}

	/**
	 * Every factory here goes through this method. The resources array lists the names from root
	 * to leaf, and ids arrive exactly as the caller passed them.
	 */
	static String path(String[] resources, Object[] ids) {
		return Accounts.path(resources, ids);
	}

	/** A URI of this context from resource names and identifiers given in turn. */
	public static URI setPath(Object... resourcesAndIds) {
		// No arguments give an empty path, and a null argument becomes the text "null" through
		// String.valueOf.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < resourcesAndIds.length; i++) {
			String part = String.valueOf(resourcesAndIds[i]);
			// Even positions are names and get lowercased; odd positions are identifiers and keep
			// their case. setPath("OAuthAppGroup", "G1", "OAuthClient", "C1") yields
			// "oauthappgroup/G1/oauthclient/C1", the same lowercase keys the URI getters below
			// pass to getIdentifier.
			sb.append(i == 0 ? "" : "/").append(i % 2 == 0 ? part.toLowerCase() : part);
		}
		// The string is used as built, with no escaping, so a "/" inside an identifier splits it
		// into extra segments.
		return URI.getInstance(CONTEXT, sb.toString());
	}

	/**
	 * A root resource, so the name array has a single entry and the ids go straight to
	 * Accounts.path.
	 */
	public static AuthTokenDeletionURI getAuthTokenDeletionURI(Object... ids) {
		return new AuthTokenDeletionURI(path(new String[] { "AuthTokenDeletion" }, ids));
	}

	public static class AuthTokenDeletionURI extends TypedURI<AuthTokenDeletionURI, OAuthResourceProto.AuthTokenDeletion> {

		AuthTokenDeletionURI(String path) {
			super(CONTEXT, path, OAuthResourceProto.AuthTokenDeletion.class);
		}

		/**
		 * Key "authtokendeletion", the lowercased resource name; the isc_ticket column name plays
		 * no part in the lookup.
		 */
		public String getIscTicket() {
			return getIdentifier("authtokendeletion");
		}
	}

	public static AuthtoOAuthURI getAuthtoOAuthURI(Object... ids) {
		return new AuthtoOAuthURI(path(new String[] { "AuthtoOAuth" }, ids));
	}

	public static class AuthtoOAuthURI extends TypedURI<AuthtoOAuthURI, OAuthResourceProto.AuthtoOAuth> {

		AuthtoOAuthURI(String path) {
			super(CONTEXT, path, OAuthResourceProto.AuthtoOAuth.class);
		}

		/**
		 * Key "authtooauth". This root's registered identifier column is client_status.
		 */
		public String getClientStatus() {
			return getIdentifier("authtooauth");
		}
	}

	/**
	 * Names run from the root down three levels, so the ids line up as app group id, client id,
	 * access token. For example, ids ("G1", "C1", "T1") describe the same resource as
	 * setPath("OAuthAppGroup", "G1", "OAuthClient", "C1", "OAuthAccessToken", "T1").
	 */
	public static OAuthAccessTokenURI getOAuthAccessTokenURI(Object... ids) {
		return new OAuthAccessTokenURI(path(new String[] { "OAuthAppGroup", "OAuthClient", "OAuthAccessToken" }, ids));
	}

	public static class OAuthAccessTokenURI extends TypedURI<OAuthAccessTokenURI, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken> {

		OAuthAccessTokenURI(String path) {
			super(CONTEXT, path, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken.class);
		}

		/**
		 * Reads an ancestor's segment. Every URI under the OAuthAppGroup tree uses the same key
		 * "oauthappgroup", so this getter returns the same kind of value in each class that
		 * declares it.
		 */
		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		/**
		 * Key "oauthclient", shared with OAuthClientURI and every client-level URI.
		 */
		public String getClientId() {
			return getIdentifier("oauthclient");
		}

		/**
		 * Key "oauthaccesstoken" reads this resource's own segment, the last in the path.
		 */
		public String getAccessToken() {
			return getIdentifier("oauthaccesstoken");
		}
	}

	/**
	 * Same three-level shape as the access-token factory, ending in "OAuthApiToken" instead.
	 */
	public static OAuthApiTokenURI getOAuthApiTokenURI(Object... ids) {
		return new OAuthApiTokenURI(path(new String[] { "OAuthAppGroup", "OAuthClient", "OAuthApiToken" }, ids));
	}

	public static class OAuthApiTokenURI extends TypedURI<OAuthApiTokenURI, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthApiToken> {

		OAuthApiTokenURI(String path) {
			super(CONTEXT, path, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthApiToken.class);
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		public String getClientId() {
			return getIdentifier("oauthclient");
		}

		public String getApiKey() {
			// The own segment. The registered identifier column is api_key, but the key passed
			// here is "oauthapitoken".
			return getIdentifier("oauthapitoken");
		}
	}

	/**
	 * Four names, so four ids in root-to-leaf order: app group, client, API key, scope id.
	 */
	public static OAuthApiTokenScopesURI getOAuthApiTokenScopesURI(Object... ids) {
		return new OAuthApiTokenScopesURI(path(new String[] { "OAuthAppGroup", "OAuthClient", "OAuthApiToken", "OAuthApiTokenScopes" }, ids));
	}

	public static class OAuthApiTokenScopesURI extends TypedURI<OAuthApiTokenScopesURI, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthApiToken.OAuthApiTokenScopes> {

		OAuthApiTokenScopesURI(String path) {
			super(CONTEXT, path, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthApiToken.OAuthApiTokenScopes.class);
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		public String getClientId() {
			return getIdentifier("oauthclient");
		}

		public String getApiKey() {
			return getIdentifier("oauthapitoken");
		}

		/**
		 * Key "oauthapitokenscopes". The two scope resources under different tokens use different
		 * keys even though both are identified by scope_id.
		 */
		public String getScopeId() {
			return getIdentifier("oauthapitokenscopes");
		}
	}

	/**
	 * Top of the tree: one name, one id.
	 */
	public static OAuthAppGroupURI getOAuthAppGroupURI(Object... ids) {
		return new OAuthAppGroupURI(path(new String[] { "OAuthAppGroup" }, ids));
	}

	public static class OAuthAppGroupURI extends TypedURI<OAuthAppGroupURI, OAuthResourceProto.OAuthAppGroup> {

		OAuthAppGroupURI(String path) {
			super(CONTEXT, path, OAuthResourceProto.OAuthAppGroup.class);
		}

		/**
		 * Key "oauthappgroup". Deeper URIs repeat this same getter to read their root ancestor.
		 */
		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}
	}

	/**
	 * Two levels: app group id first, then client id. Every client-level factory below extends
	 * this chain by at least one name.
	 */
	public static OAuthClientURI getOAuthClientURI(Object... ids) {
		return new OAuthClientURI(path(new String[] { "OAuthAppGroup", "OAuthClient" }, ids));
	}

	public static class OAuthClientURI extends TypedURI<OAuthClientURI, OAuthResourceProto.OAuthAppGroup.OAuthClient> {

		OAuthClientURI(String path) {
			super(CONTEXT, path, OAuthResourceProto.OAuthAppGroup.OAuthClient.class);
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		/**
		 * Here getClientId reads this resource's own segment, whereas in deeper URIs the same
		 * getter reads an ancestor.
		 */
		public String getClientId() {
			return getIdentifier("oauthclient");
		}
	}

	/**
	 * Three levels ending in "OAuthClientProperties", whose registered identifier is prop_name.
	 */
	public static OAuthClientPropertiesURI getOAuthClientPropertiesURI(Object... ids) {
		return new OAuthClientPropertiesURI(path(new String[] { "OAuthAppGroup", "OAuthClient", "OAuthClientProperties" }, ids));
	}

	public static class OAuthClientPropertiesURI extends TypedURI<OAuthClientPropertiesURI, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientProperties> {

		OAuthClientPropertiesURI(String path) {
			super(CONTEXT, path, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientProperties.class);
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		public String getClientId() {
			return getIdentifier("oauthclient");
		}

		/**
		 * Key "oauthclientproperties"; the value is the property name segment.
		 */
		public String getPropName() {
			return getIdentifier("oauthclientproperties");
		}
	}

	/**
	 * Client scopes sit directly under the client, so their path has three levels, one fewer than
	 * the token scope resources.
	 */
	public static OAuthClientScopesURI getOAuthClientScopesURI(Object... ids) {
		return new OAuthClientScopesURI(path(new String[] { "OAuthAppGroup", "OAuthClient", "OAuthClientScopes" }, ids));
	}

	public static class OAuthClientScopesURI extends TypedURI<OAuthClientScopesURI, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientScopes> {

		OAuthClientScopesURI(String path) {
			super(CONTEXT, path, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientScopes.class);
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		public String getClientId() {
			return getIdentifier("oauthclient");
		}

		/**
		 * Key "oauthclientscopes". It is distinct from the keys of the API-token and refresh-token
		 * scope URIs.
		 */
		public String getScopeId() {
			return getIdentifier("oauthclientscopes");
		}
	}

	/**
	 * Three levels ending in the DC detail, which is registered with identifier dc_location.
	 */
	public static OAuthDcDetailsURI getOAuthDcDetailsURI(Object... ids) {
		return new OAuthDcDetailsURI(path(new String[] { "OAuthAppGroup", "OAuthClient", "OAuthDcDetails" }, ids));
	}

	public static class OAuthDcDetailsURI extends TypedURI<OAuthDcDetailsURI, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDcDetails> {

		OAuthDcDetailsURI(String path) {
			super(CONTEXT, path, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDcDetails.class);
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		public String getClientId() {
			return getIdentifier("oauthclient");
		}

		/**
		 * Key "oauthdcdetails".
		 */
		public String getDcLocation() {
			return getIdentifier("oauthdcdetails");
		}
	}

	/**
	 * Three levels ending in "OAuthDeviceToken"; the fourth-level org info has its own factory
	 * below.
	 */
	public static OAuthDeviceTokenURI getOAuthDeviceTokenURI(Object... ids) {
		return new OAuthDeviceTokenURI(path(new String[] { "OAuthAppGroup", "OAuthClient", "OAuthDeviceToken" }, ids));
	}

	public static class OAuthDeviceTokenURI extends TypedURI<OAuthDeviceTokenURI, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDeviceToken> {

		OAuthDeviceTokenURI(String path) {
			super(CONTEXT, path, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDeviceToken.class);
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		public String getClientId() {
			return getIdentifier("oauthclient");
		}

		public String getDeviceToken() {
			return getIdentifier("oauthdevicetoken");
		}
	}

	/**
	 * Four names, so the ids run app group, client, device token, zid. Leaving out a middle id
	 * shifts the rest onto the wrong names, because ids are matched to names by position.
	 */
	public static OAuthDeviceTokenOrgInfoURI getOAuthDeviceTokenOrgInfoURI(Object... ids) {
		return new OAuthDeviceTokenOrgInfoURI(path(new String[] { "OAuthAppGroup", "OAuthClient", "OAuthDeviceToken", "OAuthDeviceTokenOrgInfo" }, ids));
	}

	public static class OAuthDeviceTokenOrgInfoURI extends TypedURI<OAuthDeviceTokenOrgInfoURI, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDeviceToken.OAuthDeviceTokenOrgInfo> {

		OAuthDeviceTokenOrgInfoURI(String path) {
			super(CONTEXT, path, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDeviceToken.OAuthDeviceTokenOrgInfo.class);
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		public String getClientId() {
			return getIdentifier("oauthclient");
		}

		public String getDeviceToken() {
			return getIdentifier("oauthdevicetoken");
		}

		/**
		 * Key "oauthdevicetokenorginfo". Each org-info URI uses its own key even though all of
		 * them are registered with identifier zid.
		 */
		public String getZid() {
			return getIdentifier("oauthdevicetokenorginfo");
		}
	}

	/**
	 * Three levels ending in "OAuthGrantToken"; getGrantToken reads the last of them.
	 */
	public static OAuthGrantTokenURI getOAuthGrantTokenURI(Object... ids) {
		return new OAuthGrantTokenURI(path(new String[] { "OAuthAppGroup", "OAuthClient", "OAuthGrantToken" }, ids));
	}

	public static class OAuthGrantTokenURI extends TypedURI<OAuthGrantTokenURI, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken> {

		OAuthGrantTokenURI(String path) {
			super(CONTEXT, path, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken.class);
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		public String getClientId() {
			return getIdentifier("oauthclient");
		}

		/**
		 * Key "oauthgranttoken".
		 */
		public String getGrantToken() {
			return getIdentifier("oauthgranttoken");
		}
	}

	/**
	 * Four levels through the API token. The internal API token is identified by token_name,
	 * unlike OAuthInternalToken under refresh tokens, which uses token_value.
	 */
	public static OAuthInternalApiTokenURI getOAuthInternalApiTokenURI(Object... ids) {
		return new OAuthInternalApiTokenURI(path(new String[] { "OAuthAppGroup", "OAuthClient", "OAuthApiToken", "OAuthInternalApiToken" }, ids));
	}

	public static class OAuthInternalApiTokenURI extends TypedURI<OAuthInternalApiTokenURI, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthApiToken.OAuthInternalApiToken> {

		OAuthInternalApiTokenURI(String path) {
			super(CONTEXT, path, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthApiToken.OAuthInternalApiToken.class);
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		public String getClientId() {
			return getIdentifier("oauthclient");
		}

		public String getApiKey() {
			return getIdentifier("oauthapitoken");
		}

		/**
		 * Key "oauthinternalapitoken".
		 */
		public String getTokenName() {
			return getIdentifier("oauthinternalapitoken");
		}
	}

	/**
	 * Four levels through the refresh token rather than the API token, so the third id is a
	 * refresh token, read back by getRefreshToken.
	 */
	public static OAuthInternalTokenURI getOAuthInternalTokenURI(Object... ids) {
		return new OAuthInternalTokenURI(path(new String[] { "OAuthAppGroup", "OAuthClient", "OAuthRefreshToken", "OAuthInternalToken" }, ids));
	}

	public static class OAuthInternalTokenURI extends TypedURI<OAuthInternalTokenURI, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthInternalToken> {

		OAuthInternalTokenURI(String path) {
			super(CONTEXT, path, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthInternalToken.class);
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		public String getClientId() {
			return getIdentifier("oauthclient");
		}

		public String getRefreshToken() {
			return getIdentifier("oauthrefreshtoken");
		}

		/**
		 * Key "oauthinternaltoken"; the registered identifier behind it is token_value.
		 */
		public String getTokenValue() {
			return getIdentifier("oauthinternaltoken");
		}
	}

	/**
	 * Three levels ending in "OAuthJavaScriptDomains", whose identifier is domain.
	 */
	public static OAuthJavaScriptDomainsURI getOAuthJavaScriptDomainsURI(Object... ids) {
		return new OAuthJavaScriptDomainsURI(path(new String[] { "OAuthAppGroup", "OAuthClient", "OAuthJavaScriptDomains" }, ids));
	}

	public static class OAuthJavaScriptDomainsURI extends TypedURI<OAuthJavaScriptDomainsURI, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthJavaScriptDomains> {

		OAuthJavaScriptDomainsURI(String path) {
			super(CONTEXT, path, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthJavaScriptDomains.class);
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		public String getClientId() {
			return getIdentifier("oauthclient");
		}

		/**
		 * Key "oauthjavascriptdomains".
		 */
		public String getDomain() {
			return getIdentifier("oauthjavascriptdomains");
		}
	}

	/**
	 * OAuthKeys is a root outside the app-group tree, so its path has just one name.
	 */
	public static OAuthKeysURI getOAuthKeysURI(Object... ids) {
		return new OAuthKeysURI(path(new String[] { "OAuthKeys" }, ids));
	}

	public static class OAuthKeysURI extends TypedURI<OAuthKeysURI, OAuthResourceProto.OAuthKeys> {

		OAuthKeysURI(String path) {
			super(CONTEXT, path, OAuthResourceProto.OAuthKeys.class);
		}

		/**
		 * Key "oauthkeys", matching the identifier column key_id.
		 */
		public String getKeyId() {
			return getIdentifier("oauthkeys");
		}
	}

	/**
	 * A single-level root; its identifier audience_group_id is also used by OAuthMobileAudience
	 * and OAuthMobileDevicesDetails.
	 */
	public static OAuthMobileAppDetailsURI getOAuthMobileAppDetailsURI(Object... ids) {
		return new OAuthMobileAppDetailsURI(path(new String[] { "OAuthMobileAppDetails" }, ids));
	}

	public static class OAuthMobileAppDetailsURI extends TypedURI<OAuthMobileAppDetailsURI, OAuthResourceProto.OAuthMobileAppDetails> {

		OAuthMobileAppDetailsURI(String path) {
			super(CONTEXT, path, OAuthResourceProto.OAuthMobileAppDetails.class);
		}

		/**
		 * Key "oauthmobileappdetails". The same getter name in OAuthMobileAudienceURI reads a
		 * different key.
		 */
		public String getAudienceGroupId() {
			return getIdentifier("oauthmobileappdetails");
		}
	}

	/**
	 * Two levels: service name first, then mobile app name.
	 */
	public static OAuthMobileAppNameURI getOAuthMobileAppNameURI(Object... ids) {
		return new OAuthMobileAppNameURI(path(new String[] { "OAuthMobileAppService", "OAuthMobileAppName" }, ids));
	}

	public static class OAuthMobileAppNameURI extends TypedURI<OAuthMobileAppNameURI, OAuthResourceProto.OAuthMobileAppService.OAuthMobileAppName> {

		OAuthMobileAppNameURI(String path) {
			super(CONTEXT, path, OAuthResourceProto.OAuthMobileAppService.OAuthMobileAppName.class);
		}

		/**
		 * Key "oauthmobileappservice", repeated by every URI under the mobile-app chain.
		 */
		public String getServiceName() {
			return getIdentifier("oauthmobileappservice");
		}

		public String getMobileAppName() {
			return getIdentifier("oauthmobileappname");
		}
	}

	/**
	 * Root of the mobile-app chain, identified by service_name.
	 */
	public static OAuthMobileAppServiceURI getOAuthMobileAppServiceURI(Object... ids) {
		return new OAuthMobileAppServiceURI(path(new String[] { "OAuthMobileAppService" }, ids));
	}

	public static class OAuthMobileAppServiceURI extends TypedURI<OAuthMobileAppServiceURI, OAuthResourceProto.OAuthMobileAppService> {

		OAuthMobileAppServiceURI(String path) {
			super(CONTEXT, path, OAuthResourceProto.OAuthMobileAppService.class);
		}

		public String getServiceName() {
			return getIdentifier("oauthmobileappservice");
		}
	}

	/**
	 * A root separate from OAuthMobileAppDetails even though both use audience_group_id.
	 */
	public static OAuthMobileAudienceURI getOAuthMobileAudienceURI(Object... ids) {
		return new OAuthMobileAudienceURI(path(new String[] { "OAuthMobileAudience" }, ids));
	}

	public static class OAuthMobileAudienceURI extends TypedURI<OAuthMobileAudienceURI, OAuthResourceProto.OAuthMobileAudience> {

		OAuthMobileAudienceURI(String path) {
			super(CONTEXT, path, OAuthResourceProto.OAuthMobileAudience.class);
		}

		/**
		 * Key "oauthmobileaudience".
		 */
		public String getAudienceGroupId() {
			return getIdentifier("oauthmobileaudience");
		}
	}

	/**
	 * Three levels: service name, app name, then the device's oauth_client_id. The fourth level,
	 * OAuthMobileDevicesDetails, has no factory here.
	 */
	public static OAuthMobileDevicesURI getOAuthMobileDevicesURI(Object... ids) {
		return new OAuthMobileDevicesURI(path(new String[] { "OAuthMobileAppService", "OAuthMobileAppName", "OAuthMobileDevices" }, ids));
	}

	public static class OAuthMobileDevicesURI extends TypedURI<OAuthMobileDevicesURI, OAuthResourceProto.OAuthMobileAppService.OAuthMobileAppName.OAuthMobileDevices> {

		OAuthMobileDevicesURI(String path) {
			super(CONTEXT, path, OAuthResourceProto.OAuthMobileAppService.OAuthMobileAppName.OAuthMobileDevices.class);
		}

		public String getServiceName() {
			return getIdentifier("oauthmobileappservice");
		}

		public String getMobileAppName() {
			return getIdentifier("oauthmobileappname");
		}

		/**
		 * Key "oauthmobiledevices". The value is the segment for this resource's identifier
		 * oauth_client_id.
		 */
		public String getOauthClientId() {
			return getIdentifier("oauthmobiledevices");
		}
	}

	/**
	 * Root of the user-device chain, identified by device_id.
	 */
	public static OAuthMobileUserDeviceURI getOAuthMobileUserDeviceURI(Object... ids) {
		return new OAuthMobileUserDeviceURI(path(new String[] { "OAuthMobileUserDevice" }, ids));
	}

	public static class OAuthMobileUserDeviceURI extends TypedURI<OAuthMobileUserDeviceURI, OAuthResourceProto.OAuthMobileUserDevice> {

		OAuthMobileUserDeviceURI(String path) {
			super(CONTEXT, path, OAuthResourceProto.OAuthMobileUserDevice.class);
		}

		/**
		 * Key "oauthmobileuserdevice".
		 */
		public String getDeviceId() {
			return getIdentifier("oauthmobileuserdevice");
		}
	}

	/**
	 * Two levels: device id first, then the user's zuid.
	 */
	public static OAuthMobileUserDeviceClientsURI getOAuthMobileUserDeviceClientsURI(Object... ids) {
		return new OAuthMobileUserDeviceClientsURI(path(new String[] { "OAuthMobileUserDevice", "OAuthMobileUserDeviceClients" }, ids));
	}

	public static class OAuthMobileUserDeviceClientsURI extends TypedURI<OAuthMobileUserDeviceClientsURI, OAuthResourceProto.OAuthMobileUserDevice.OAuthMobileUserDeviceClients> {

		OAuthMobileUserDeviceClientsURI(String path) {
			super(CONTEXT, path, OAuthResourceProto.OAuthMobileUserDevice.OAuthMobileUserDeviceClients.class);
		}

		public String getDeviceId() {
			return getIdentifier("oauthmobileuserdevice");
		}

		/**
		 * Key "oauthmobileuserdeviceclients", which matches the identifier column user_zuid.
		 */
		public String getUserZuid() {
			return getIdentifier("oauthmobileuserdeviceclients");
		}
	}

	/**
	 * Three levels: device id, user zuid, then client zid. Ids are matched to names by position,
	 * as in the other factories.
	 */
	public static OAuthMobileUserDeviceSubClientsURI getOAuthMobileUserDeviceSubClientsURI(Object... ids) {
		return new OAuthMobileUserDeviceSubClientsURI(path(new String[] { "OAuthMobileUserDevice", "OAuthMobileUserDeviceClients", "OAuthMobileUserDeviceSubClients" }, ids));
	}

	public static class OAuthMobileUserDeviceSubClientsURI extends TypedURI<OAuthMobileUserDeviceSubClientsURI, OAuthResourceProto.OAuthMobileUserDevice.OAuthMobileUserDeviceClients.OAuthMobileUserDeviceSubClients> {

		OAuthMobileUserDeviceSubClientsURI(String path) {
			super(CONTEXT, path, OAuthResourceProto.OAuthMobileUserDevice.OAuthMobileUserDeviceClients.OAuthMobileUserDeviceSubClients.class);
		}

		public String getDeviceId() {
			return getIdentifier("oauthmobileuserdevice");
		}

		public String getUserZuid() {
			return getIdentifier("oauthmobileuserdeviceclients");
		}

		/**
		 * Key "oauthmobileuserdevicesubclients".
		 */
		public String getClientZid() {
			return getIdentifier("oauthmobileuserdevicesubclients");
		}
	}

	/**
	 * Three levels ending in the OpenId resource, identified by zid.
	 */
	public static OAuthOpenIdURI getOAuthOpenIdURI(Object... ids) {
		return new OAuthOpenIdURI(path(new String[] { "OAuthAppGroup", "OAuthClient", "OAuthOpenId" }, ids));
	}

	public static class OAuthOpenIdURI extends TypedURI<OAuthOpenIdURI, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthOpenId> {

		OAuthOpenIdURI(String path) {
			super(CONTEXT, path, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthOpenId.class);
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		public String getClientId() {
			return getIdentifier("oauthclient");
		}

		/**
		 * Key "oauthopenid", distinct from the org-info keys that also name zid.
		 */
		public String getZid() {
			return getIdentifier("oauthopenid");
		}
	}

	/**
	 * Three levels ending in the redirect URL resource.
	 */
	public static OAuthRedirectURLURI getOAuthRedirectURLURI(Object... ids) {
		return new OAuthRedirectURLURI(path(new String[] { "OAuthAppGroup", "OAuthClient", "OAuthRedirectURL" }, ids));
	}

	public static class OAuthRedirectURLURI extends TypedURI<OAuthRedirectURLURI, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL> {

		OAuthRedirectURLURI(String path) {
			super(CONTEXT, path, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL.class);
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		public String getClientId() {
			return getIdentifier("oauthclient");
		}

		/**
		 * Key "oauthredirecturl". The value corresponds to the redirect_url_apl identifier, not
		 * the REDIRECT_URL column.
		 */
		public String getRedirectUrlApl() {
			return getIdentifier("oauthredirecturl");
		}
	}

	/**
	 * Three levels ending in "OAuthRefreshToken". Its URI class is the only one here with its own
	 * query-string type.
	 */
	public static OAuthRefreshTokenURI getOAuthRefreshTokenURI(Object... ids) {
		return new OAuthRefreshTokenURI(path(new String[] { "OAuthAppGroup", "OAuthClient", "OAuthRefreshToken" }, ids));
	}

	public static class OAuthRefreshTokenURI extends TypedURI<OAuthRefreshTokenURI, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken> {

		OAuthRefreshTokenURI(String path) {
			super(CONTEXT, path, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.class);
		}

		/**
		 * Narrows the return type by casting. newQueryString below always builds an
		 * OAuthRefreshTokenURIQueryString, so the cast matches; a query string of any other type
		 * would throw ClassCastException here.
		 */
		@Override
		public OAuthRefreshTokenURIQueryString getQueryString() {
			return (OAuthRefreshTokenURIQueryString) super.getQueryString();
		}

		/**
		 * A factory hook that creates the query string bound to this URI, letting getQueryString
		 * return the specific subtype.
		 */
		@Override
		protected com.zoho.resource.QueryString<? extends com.zoho.resource.URI> newQueryString() {
			return new OAuthRefreshTokenURIQueryString(this);
		}

		/**
		 * Adds no members of its own. Its type arguments tie the inherited query-string methods to
		 * OAuthRefreshTokenURI and to this class.
		 */
		public static class OAuthRefreshTokenURIQueryString extends TypedQueryString<OAuthRefreshTokenURI, OAuthRefreshTokenURIQueryString> {

			OAuthRefreshTokenURIQueryString(OAuthRefreshTokenURI uri) {
				super(uri);
			}
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		public String getClientId() {
			return getIdentifier("oauthclient");
		}

		public String getRefreshToken() {
			return getIdentifier("oauthrefreshtoken");
		}
	}

	/**
	 * Four levels through the refresh token, ending in the key resource identified by key_name.
	 */
	public static OAuthRefreshTokenKeyURI getOAuthRefreshTokenKeyURI(Object... ids) {
		return new OAuthRefreshTokenKeyURI(path(new String[] { "OAuthAppGroup", "OAuthClient", "OAuthRefreshToken", "OAuthRefreshTokenKey" }, ids));
	}

	public static class OAuthRefreshTokenKeyURI extends TypedURI<OAuthRefreshTokenKeyURI, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenKey> {

		OAuthRefreshTokenKeyURI(String path) {
			super(CONTEXT, path, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenKey.class);
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		public String getClientId() {
			return getIdentifier("oauthclient");
		}

		public String getRefreshToken() {
			return getIdentifier("oauthrefreshtoken");
		}

		/**
		 * Key "oauthrefreshtokenkey".
		 */
		public String getKeyName() {
			return getIdentifier("oauthrefreshtokenkey");
		}
	}

	/**
	 * Four levels; the last id is the org's zid.
	 */
	public static OAuthRefreshTokenOrgInfoURI getOAuthRefreshTokenOrgInfoURI(Object... ids) {
		return new OAuthRefreshTokenOrgInfoURI(path(new String[] { "OAuthAppGroup", "OAuthClient", "OAuthRefreshToken", "OAuthRefreshTokenOrgInfo" }, ids));
	}

	public static class OAuthRefreshTokenOrgInfoURI extends TypedURI<OAuthRefreshTokenOrgInfoURI, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenOrgInfo> {

		OAuthRefreshTokenOrgInfoURI(String path) {
			super(CONTEXT, path, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenOrgInfo.class);
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		public String getClientId() {
			return getIdentifier("oauthclient");
		}

		public String getRefreshToken() {
			return getIdentifier("oauthrefreshtoken");
		}

		/**
		 * Key "oauthrefreshtokenorginfo".
		 */
		public String getZid() {
			return getIdentifier("oauthrefreshtokenorginfo");
		}
	}

	/**
	 * Four levels; the last id is a scope id.
	 */
	public static OAuthRefreshTokenScopesURI getOAuthRefreshTokenScopesURI(Object... ids) {
		return new OAuthRefreshTokenScopesURI(path(new String[] { "OAuthAppGroup", "OAuthClient", "OAuthRefreshToken", "OAuthRefreshTokenScopes" }, ids));
	}

	public static class OAuthRefreshTokenScopesURI extends TypedURI<OAuthRefreshTokenScopesURI, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenScopes> {

		OAuthRefreshTokenScopesURI(String path) {
			super(CONTEXT, path, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenScopes.class);
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		public String getClientId() {
			return getIdentifier("oauthclient");
		}

		public String getRefreshToken() {
			return getIdentifier("oauthrefreshtoken");
		}

		/**
		 * Key "oauthrefreshtokenscopes".
		 */
		public String getScopeId() {
			return getIdentifier("oauthrefreshtokenscopes");
		}
	}

	/**
	 * A single-level root keyed by zid.
	 */
	public static OAuthZIDURI getOAuthZIDURI(Object... ids) {
		return new OAuthZIDURI(path(new String[] { "OAuthZID" }, ids));
	}

	/**
	 * This class declares no getters of its own, so only what TypedURI provides is available on
	 * it.
	 */
	public static class OAuthZIDURI extends TypedURI<OAuthZIDURI, OAuthResourceProto.OAuthZID> {

		OAuthZIDURI(String path) {
			super(CONTEXT, path, OAuthResourceProto.OAuthZID.class);
		}
	}

	/**
	 * Two levels: the OAuthZID root's id first, then the scope id.
	 */
	public static UserRestrictedScopeURI getUserRestrictedScopeURI(Object... ids) {
		return new UserRestrictedScopeURI(path(new String[] { "OAuthZID", "UserRestrictedScope" }, ids));
	}

	public static class UserRestrictedScopeURI extends TypedURI<UserRestrictedScopeURI, OAuthResourceProto.OAuthZID.UserRestrictedScope> {

		UserRestrictedScopeURI(String path) {
			super(CONTEXT, path, OAuthResourceProto.OAuthZID.UserRestrictedScope.class);
		}

		/**
		 * Key "userrestrictedscope". No getter here reads the parent's segment.
		 */
		public String getScopeId() {
			return getIdentifier("userrestrictedscope");
		}
	}

	/** The tables of the resources, each with its columns. */
	public static class RESOURCE {

		/**
		 * ISC_TICKET is the column registered as the identifier. table() returns the lowercased
		 * resource name "authtokendeletion", not the registered table IAMAuthTokenDeletion, and
		 * that string is what sqlname() passes on.
		 */
		public enum AUTHTOKENDELETION implements TableColumn {
			ISC_TICKET, EXPIRY_TIME;

			public static String table() {
				return "authtokendeletion";
			}

			/**
			 * Computed on every call through Accounts.sqlName and never cached; every enum below
			 * does the same.
			 */
			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * CLIENT_STATUS is the identifier column. EXPIRY_TIME here and in AUTHTOKENDELETION are
		 * constants of separate enum types and never compare equal.
		 */
		public enum AUTHTOOAUTH implements TableColumn {
			CLIENT_STATUS, EXPIRY_TIME, AUTHTOKENSCOPES, OAUTHTOKENSCOPES, TOKEN_EXPIRY_TIME;

			public static String table() {
				return "authtooauth";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * ACCESS_TOKEN is the identifier. REFRESH_TOKEN here is a column of this table and a
		 * different Java constant from OAUTHREFRESHTOKEN.REFRESH_TOKEN.
		 */
		public enum OAUTHACCESSTOKEN implements TableColumn {
			USER_ZID, ZID_TYPE, EXPIRY_TIME, REFRESH_TOKEN, ACCESS_TOKEN, CREATED_TIME;

			public static String table() {
				return "oauthaccesstoken";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * ZID is the identifier. The four org-info enums share SERVICE_NAME, ZIDTYPE and ZID but
		 * declare them in different orders, so the same name has different ordinal() values across
		 * them.
		 */
		public enum OAUTHACCESSTOKENORGINFO implements TableColumn {
			SERVICE_NAME, ZIDTYPE, ZID;

			public static String table() {
				return "oauthaccesstokenorginfo";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum OAUTHACCESSTOKENSCOPES implements TableColumn {
			/**
			 * SCOPE_ID comes first here, as in the device, grant and refresh token scope enums;
			 * the API-token scope enum and USERRESTRICTEDSCOPE list ALLOWED_OPERATIONS first.
			 */
			SCOPE_ID, ALLOWED_OPERATIONS;

			public static String table() {
				return "oauthaccesstokenscopes";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * API_KEY is the identifier. IS_ACTIVE appears only here and in OAUTHREFRESHTOKEN.
		 */
		public enum OAUTHAPITOKEN implements TableColumn {
			ZID, ZID_TYPE, API_KEY, DESCRIPTION, IS_ACTIVE, CREATED_TIME;

			public static String table() {
				return "oauthapitoken";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum OAUTHAPITOKENSCOPES implements TableColumn {
			/**
			 * ALLOWED_OPERATIONS is declared first, so values()[0] differs from that of
			 * OAUTHACCESSTOKENSCOPES.
			 */
			ALLOWED_OPERATIONS, SCOPE_ID;

			public static String table() {
				return "oauthapitokenscopes";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum OAUTHAPPGROUP implements TableColumn {
			/**
			 * OAUTH_APP_GROUP_ID is the identifier column of the tree's root.
			 */
			OAUTH_APP_GROUP_ID, OAUTH_APP_GROUP_NAME, DESCRIPTION;

			public static String table() {
				return "oauthappgroup";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum OAUTHCLIENT implements TableColumn {
			/**
			 * CLIENT_ID is the identifier. CLIENT_ZID and ZID are separate columns, and neither of
			 * them is the key that URIs use for this level.
			 */
			CLIENT_ZID, CLIENT_NAME, CLIENT_TYPE, CREATED_TIME, CLIENT_ID, CREATED_BY, ZID, CLIENT_DOMAIN, HOME_PAGE_URL, CLIENT_SECRET, IS_RESTRICTED, MODIFIED_TIME, STATUS, ZID_TYPE, PRIMARY_DC, DESCRIPTION;

			public static String table() {
				return "oauthclient";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum OAUTHCLIENTPROPERTIES implements TableColumn {
			/**
			 * PROP_NAME is the identifier. RESOURCE_INSTANCE also appears in OAUTHREFRESHTOKEN.
			 */
			PROP_NAME, PROP_VALUE, RESOURCE_INSTANCE;

			public static String table() {
				return "oauthclientproperties";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum OAUTHCLIENTSCOPES implements TableColumn {
			/**
			 * The only scope enum with a third column, SCOPE_TYPE.
			 */
			SCOPE_ID, ALLOWED_OPERATIONS, SCOPE_TYPE;

			public static String table() {
				return "oauthclientscopes";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum OAUTHDCDETAILS implements TableColumn {
			/**
			 * DC_LOCATION is the identifier; IS_ENABLED is a plain column.
			 */
			DC_LOCATION, IS_ENABLED;

			public static String table() {
				return "oauthdcdetails";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum OAUTHDEVICETOKEN implements TableColumn {
			/**
			 * DEVICE_TOKEN is the identifier. The verification columns exist only in this token
			 * enum.
			 */
			CREATED_TIME, ACCESS_TYPE, USER_ZID, DEVICE_TOKEN, ZID_TYPE, GRANT_TYPE, VERIFICATION_STATUS, USER_LOCATION, VERIFICATION_CODE;

			public static String table() {
				return "oauthdevicetoken";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum OAUTHDEVICETOKENORGINFO implements TableColumn {
			/**
			 * Declared ZID first, unlike the access-token org info, so ZID.ordinal() is 0 here but
			 * 2 there.
			 */
			ZID, ZIDTYPE, SERVICE_NAME;

			public static String table() {
				return "oauthdevicetokenorginfo";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum OAUTHDEVICETOKENSCOPES implements TableColumn {
			SCOPE_ID, ALLOWED_OPERATIONS;

			public static String table() {
				return "oauthdevicetokenscopes";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum OAUTHGRANTTOKEN implements TableColumn {
			/**
			 * GRANT_TOKEN is the identifier. REDIRECT_URL here is a column of this table, separate
			 * from OAUTHREDIRECTURL's constant.
			 */
			REDIRECT_URL, USER_ZID, ZID_TYPE, ORG_TYPE, EXPIRY_TIME, GRANT_TOKEN, ACCESS_TYPE, GRANT_TOKEN_INFO, GRANT_TYPE, CREATED_TIME;

			public static String table() {
				return "oauthgranttoken";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum OAUTHGRANTTOKENORGINFO implements TableColumn {
			/**
			 * ZID sits second here, so its ordinal() is 1.
			 */
			SERVICE_NAME, ZID, ZIDTYPE;

			public static String table() {
				return "oauthgranttokenorginfo";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum OAUTHGRANTTOKENSCOPES implements TableColumn {
			SCOPE_ID, ALLOWED_OPERATIONS;

			public static String table() {
				return "oauthgranttokenscopes";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum OAUTHINTERNALAPITOKEN implements TableColumn {
			/**
			 * Same two constants as OAUTHINTERNALTOKEN, but the registered identifier differs:
			 * TOKEN_NAME here, TOKEN_VALUE there.
			 */
			TOKEN_NAME, TOKEN_VALUE;

			public static String table() {
				return "oauthinternalapitoken";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum OAUTHINTERNALTOKEN implements TableColumn {
			/**
			 * TOKEN_VALUE is the identifier for this table.
			 */
			TOKEN_NAME, TOKEN_VALUE;

			public static String table() {
				return "oauthinternaltoken";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum OAUTHJAVASCRIPTDOMAINS implements TableColumn {
			/**
			 * DOMAIN is the identifier; DOMAIN_APL is a separate column.
			 */
			DOMAIN, DOMAIN_APL;

			public static String table() {
				return "oauthjavascriptdomains";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum OAUTHKEYS implements TableColumn {
			/**
			 * KEY_ID is the identifier; the other two columns hold the key pair.
			 */
			PRIVATE_KEY, KEY_ID, PUBLIC_KEY;

			public static String table() {
				return "oauthkeys";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum OAUTHMOBILEAPPDETAILS implements TableColumn {
			/**
			 * AUDIENCE_GROUP_ID is the identifier. OAUTH_CLIENT_ID is a plain column here, though
			 * it is the identifier of OAUTHMOBILEDEVICES.
			 */
			AUDIENCE_GROUP_ID, PROJECT_ID, SIGNATURE, PACKAGE_NAME, OAUTH_CLIENT_ID, APP_CLIENT_ID;

			public static String table() {
				return "oauthmobileappdetails";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum OAUTHMOBILEAPPNAME implements TableColumn {
			/**
			 * MOBILE_APP_NAME is the identifier; the display and logo columns are plain.
			 */
			APP_LOGO, MOBILE_APP_NAME, DISPLAY_NAME, DESCRIPTION, APP_TYPE;

			public static String table() {
				return "oauthmobileappname";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum OAUTHMOBILEAPPSERVICE implements TableColumn {
			/**
			 * A single constant, which is also the identifier, so values() has length 1.
			 */
			SERVICE_NAME;

			public static String table() {
				return "oauthmobileappservice";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum OAUTHMOBILEAUDIENCE implements TableColumn {
			/**
			 * AUDIENCE_GROUP_ID is the identifier, as in OAUTHMOBILEAPPDETAILS, but in a separate
			 * table.
			 */
			AUDIENCE_GROUP_ID, AUDIENCE_ID;

			public static String table() {
				return "oauthmobileaudience";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum OAUTHMOBILEDEVICES implements TableColumn {
			/**
			 * OAUTH_CLIENT_ID is the identifier. CLIENT_ZID is a plain column here.
			 */
			SIGNATURE, PACKAGE_NAME, OAUTH_CLIENT_ID, CLIENT_TYPE, APP_TYPE, CLIENT_ZID;

			public static String table() {
				return "oauthmobiledevices";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum OAUTHMOBILEDEVICESDETAILS implements TableColumn {
			/**
			 * AUDIENCE_GROUP_ID is the identifier of this fourth-level mobile table.
			 */
			AUDIENCE_GROUP_ID, PROJECT_ID, APP_CLIENT_ID;

			public static String table() {
				return "oauthmobiledevicesdetails";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum OAUTHMOBILEUSERDEVICE implements TableColumn {
			/**
			 * DEVICE_ID is the identifier and is declared last, so its ordinal() is 4.
			 */
			DEVICE_NAME, DEVICE_MODEL, DEVICE_TYPE, MDM_TOKEN, DEVICE_ID;

			public static String table() {
				return "oauthmobileuserdevice";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum OAUTHMOBILEUSERDEVICECLIENTS implements TableColumn {
			/**
			 * USER_ZUID is the identifier; CLIENT_ZID here is a plain column.
			 */
			REFRESH_TOKEN, CLIENT_ZID, USER_ZUID;

			public static String table() {
				return "oauthmobileuserdeviceclients";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum OAUTHMOBILEUSERDEVICESUBCLIENTS implements TableColumn {
			/**
			 * The only column, CLIENT_ZID, is the identifier of this leaf.
			 */
			CLIENT_ZID;

			public static String table() {
				return "oauthmobileuserdevicesubclients";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum OAUTHOPENID implements TableColumn {
			/**
			 * ZID is the identifier; OPEN_ID is a plain column.
			 */
			OPEN_ID, ZID;

			public static String table() {
				return "oauthopenid";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum OAUTHREDIRECTURL implements TableColumn {
			/**
			 * REDIRECT_URL_APL is the identifier, not REDIRECT_URL.
			 */
			REDIRECT_URL, REDIRECT_URL_TYPE, REDIRECT_URL_APL;

			public static String table() {
				return "oauthredirecturl";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum OAUTHREFRESHTOKEN implements TableColumn {
			/**
			 * REFRESH_TOKEN is the identifier. DEVICE_NAME also appears in OAUTHMOBILEUSERDEVICE
			 * as a separate constant.
			 */
			USER_ZID, IS_ACTIVE, RESOURCE_INSTANCE, ZID_TYPE, REFRESH_TOKEN, DEVICE_NAME, CREATED_TIME, ORG_TYPE;

			public static String table() {
				return "oauthrefreshtoken";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum OAUTHREFRESHTOKENKEY implements TableColumn {
			/**
			 * KEY_NAME is the identifier; KEY_VALUE is a plain column.
			 */
			KEY_VALUE, KEY_NAME;

			public static String table() {
				return "oauthrefreshtokenkey";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum OAUTHREFRESHTOKENORGINFO implements TableColumn {
			/**
			 * ZIDTYPE is declared first here, so the order differs from all three other org-info
			 * enums.
			 */
			ZIDTYPE, SERVICE_NAME, ZID;

			public static String table() {
				return "oauthrefreshtokenorginfo";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum OAUTHREFRESHTOKENSCOPES implements TableColumn {
			/**
			 * SCOPE_ID is the identifier, declared first.
			 */
			SCOPE_ID, ALLOWED_OPERATIONS;

			public static String table() {
				return "oauthrefreshtokenscopes";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum OAUTHZID implements TableColumn {
			/**
			 * ZID is the identifier of this root; ZID_TYPE is a plain column.
			 */
			ZID, ZID_TYPE;

			public static String table() {
				return "oauthzid";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum USERRESTRICTEDSCOPE implements TableColumn {
			/**
			 * SCOPE_ID is the identifier, declared second after ALLOWED_OPERATIONS.
			 */
			ALLOWED_OPERATIONS, SCOPE_ID;

			public static String table() {
				return "userrestrictedscope";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}
	}
}

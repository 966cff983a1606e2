package com.zoho.accounts;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.google.protobuf.Message;
import com.zoho.resource.QueryString;
import com.zoho.resource.ResourceColumn;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto.ResourceMetaData;
import com.zoho.resource.URI;

/**
 * Resources of the REST context "OAuthResource": the messages of OAuthResourceProto. Each resource is registered with its
 * table, identifier and parent; get&lt;Resource&gt;URI builds the URI of a resource from the identifiers
 * of its ancestors and its own, and RESOURCE names the tables and their columns.
 */
public class OAuthResource {

	public static final String CONTEXT = "OAuthResource";

	static {
		register("AuthTokenDeletion", "isc_ticket", null, OAuthResourceProto.AuthTokenDeletion.getDefaultInstance());
		register("AuthtoOAuth", "client_status", null, OAuthResourceProto.AuthtoOAuth.getDefaultInstance());
		register("OAuthAppGroup", "oauth_app_group_id", null, OAuthResourceProto.OAuthAppGroup.getDefaultInstance(), "OAuthClient");
		register("OAuthClient", "zid", "OAuthAppGroup", OAuthResourceProto.OAuthAppGroup.OAuthClient.getDefaultInstance(), "OAuthAccessToken", "OAuthApiToken", "OAuthClientProperties", "OAuthClientScopes", "OAuthDcDetails", "OAuthDeviceToken", "OAuthGrantToken", "OAuthJavaScriptDomains", "OAuthOpenId", "OAuthRedirectURL", "OAuthRefreshToken");
		register("OAuthAccessToken", "zid_type", "OAuthClient", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken.getDefaultInstance(), "OAuthAccessTokenOrgInfo", "OAuthAccessTokenScopes");
		register("OAuthAccessTokenOrgInfo", "zid", "OAuthAccessToken", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken.OAuthAccessTokenOrgInfo.getDefaultInstance());
		register("OAuthAccessTokenScopes", "scope_id", "OAuthAccessToken", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken.OAuthAccessTokenScopes.getDefaultInstance());
		register("OAuthApiToken", "zid", "OAuthClient", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthApiToken.getDefaultInstance(), "OAuthApiTokenScopes", "OAuthInternalApiToken");
		register("OAuthApiTokenScopes", "scope_id", "OAuthApiToken", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthApiToken.OAuthApiTokenScopes.getDefaultInstance());
		register("OAuthInternalApiToken", "token_name", "OAuthApiToken", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthApiToken.OAuthInternalApiToken.getDefaultInstance());
		register("OAuthClientProperties", "prop_name", "OAuthClient", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientProperties.getDefaultInstance());
		register("OAuthClientScopes", "scope_id", "OAuthClient", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientScopes.getDefaultInstance());
		register("OAuthDcDetails", "dc_location", "OAuthClient", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDcDetails.getDefaultInstance());
		register("OAuthDeviceToken", "access_type", "OAuthClient", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDeviceToken.getDefaultInstance(), "OAuthDeviceTokenOrgInfo", "OAuthDeviceTokenScopes");
		register("OAuthDeviceTokenOrgInfo", "zid", "OAuthDeviceToken", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDeviceToken.OAuthDeviceTokenOrgInfo.getDefaultInstance());
		register("OAuthDeviceTokenScopes", "scope_id", "OAuthDeviceToken", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDeviceToken.OAuthDeviceTokenScopes.getDefaultInstance());
		register("OAuthGrantToken", "zid_type", "OAuthClient", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken.getDefaultInstance(), "OAuthGrantTokenOrgInfo", "OAuthGrantTokenScopes");
		register("OAuthGrantTokenOrgInfo", "zid", "OAuthGrantToken", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken.OAuthGrantTokenOrgInfo.getDefaultInstance());
		register("OAuthGrantTokenScopes", "scope_id", "OAuthGrantToken", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken.OAuthGrantTokenScopes.getDefaultInstance());
		register("OAuthJavaScriptDomains", "domain", "OAuthClient", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthJavaScriptDomains.getDefaultInstance());
		register("OAuthOpenId", "zid", "OAuthClient", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthOpenId.getDefaultInstance());
		register("OAuthRedirectURL", "redirect_url_type", "OAuthClient", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL.getDefaultInstance());
		register("OAuthRefreshToken", "device_name", "OAuthClient", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.getDefaultInstance(), "OAuthInternalToken", "OAuthRefreshTokenKey", "OAuthRefreshTokenOrgInfo", "OAuthRefreshTokenScopes");
		register("OAuthInternalToken", "token_name", "OAuthRefreshToken", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthInternalToken.getDefaultInstance());
		register("OAuthRefreshTokenKey", "key_name", "OAuthRefreshToken", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenKey.getDefaultInstance());
		register("OAuthRefreshTokenOrgInfo", "zid", "OAuthRefreshToken", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenOrgInfo.getDefaultInstance());
		register("OAuthRefreshTokenScopes", "scope_id", "OAuthRefreshToken", OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenScopes.getDefaultInstance());
		register("OAuthKeys", "key_id", null, OAuthResourceProto.OAuthKeys.getDefaultInstance());
		register("OAuthMobileAppDetails", "audience_group_id", null, OAuthResourceProto.OAuthMobileAppDetails.getDefaultInstance());
		register("OAuthMobileAppService", "service_name", null, OAuthResourceProto.OAuthMobileAppService.getDefaultInstance(), "OAuthMobileAppName");
		register("OAuthMobileAppName", "mobile_app_name", "OAuthMobileAppService", OAuthResourceProto.OAuthMobileAppService.OAuthMobileAppName.getDefaultInstance(), "OAuthMobileDevices");
		register("OAuthMobileDevices", "oauth_client_id", "OAuthMobileAppName", OAuthResourceProto.OAuthMobileAppService.OAuthMobileAppName.OAuthMobileDevices.getDefaultInstance(), "OAuthMobileDevicesDetails");
		register("OAuthMobileDevicesDetails", "audience_group_id", "OAuthMobileDevices", OAuthResourceProto.OAuthMobileAppService.OAuthMobileAppName.OAuthMobileDevices.OAuthMobileDevicesDetails.getDefaultInstance());
		register("OAuthMobileAudience", "audience_group_id", null, OAuthResourceProto.OAuthMobileAudience.getDefaultInstance());
		register("OAuthMobileUserDevice", "device_id", null, OAuthResourceProto.OAuthMobileUserDevice.getDefaultInstance(), "OAuthMobileUserDeviceClients");
		register("OAuthMobileUserDeviceClients", "refresh_token", "OAuthMobileUserDevice", OAuthResourceProto.OAuthMobileUserDevice.OAuthMobileUserDeviceClients.getDefaultInstance(), "OAuthMobileUserDeviceSubClients");
		register("OAuthMobileUserDeviceSubClients", "client_zid", "OAuthMobileUserDeviceClients", OAuthResourceProto.OAuthMobileUserDevice.OAuthMobileUserDeviceClients.OAuthMobileUserDeviceSubClients.getDefaultInstance());
		register("OAuthZID", null, null, OAuthResourceProto.OAuthZID.getDefaultInstance(), "UserRestrictedScope");
		register("UserRestrictedScope", "scope_id", "OAuthZID", OAuthResourceProto.OAuthZID.UserRestrictedScope.getDefaultInstance());
	}

	private static void register(String name, String identifier, String parent, Message defaultInstance, String... children) {
		ResourceMetaData.Builder rmd = ResourceMetaData.newBuilder().setResourceName(name).setTableName(sqlName(name));
		if (identifier != null) {
			rmd.setIdentifier(identifier);
		}
		if (parent != null) {
			rmd.setParentResourceName(parent).setParentTableName(sqlName(parent));
		}
		for (String child : children) {
			rmd.addChildResourceBuilder().setResourceName(child);
		}
		for (com.google.protobuf.Descriptors.FieldDescriptor fd : defaultInstance.getDescriptorForType().getFields()) {
			if (fd.getJavaType() != com.google.protobuf.Descriptors.FieldDescriptor.JavaType.MESSAGE) {
				rmd.addAttributeBuilder().setAttributeName(fd.getName()).setNullable(!fd.getName().equals(identifier));
			}
		}
		ResourceMetaDataUtil.addResource(CONTEXT, rmd.build(), defaultInstance);
	}

	static String sqlName(String resourceName) {
		return "IAM" + resourceName;
	}

	/** The path "r1/id1/r2/id2/..." of the resources and identifiers given in turn; "_@DOUBLE_SLASH@" is an empty identifier. */
	static String path(String[] resources, Object[] ids) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < resources.length; i++) {
			if (i > 0) {
				sb.append('/');
			}
			sb.append(resources[i].toLowerCase());
			if (i < ids.length) {
				String id = ids[i] == null || "_@DOUBLE_SLASH@".equals(String.valueOf(ids[i])) ? "" : String.valueOf(ids[i]);
				sb.append('/').append(URLEncoder.encode(id, StandardCharsets.UTF_8).replace("+", "%20"));
			}
		}
		return sb.toString();
	}

	/** A URI of this context from resource names and identifiers given in turn. */
	public static URI setPath(Object... resourcesAndIds) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < resourcesAndIds.length; i++) {
			String part = String.valueOf(resourcesAndIds[i]);
			sb.append(i == 0 ? "" : "/").append(i % 2 == 0 ? part.toLowerCase() : URLEncoder.encode(part, StandardCharsets.UTF_8).replace("+", "%20"));
		}
		return URI.getInstance(CONTEXT, sb.toString());
	}

	public static AuthTokenDeletionURI getAuthTokenDeletionURI(Object... ids) {
		return new AuthTokenDeletionURI(path(new String[] { "AuthTokenDeletion" }, ids));
	}

	public static class AuthTokenDeletionURI extends URI {

		AuthTokenDeletionURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AuthTokenDeletionURI> getQueryString() {
			return (QueryString<AuthTokenDeletionURI>) super.getQueryString();
		}

		@Override
		public OAuthResourceProto.AuthTokenDeletion GET() throws ResourceException {
			return (OAuthResourceProto.AuthTokenDeletion) super.GET();
		}

		@Override
		public OAuthResourceProto.AuthTokenDeletion[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, OAuthResourceProto.AuthTokenDeletion[].class);
		}

		public String getIscTicket() {
			return getIdentifier("authtokendeletion");
		}
	}

	public static AuthtoOAuthURI getAuthtoOAuthURI(Object... ids) {
		return new AuthtoOAuthURI(path(new String[] { "AuthtoOAuth" }, ids));
	}

	public static class AuthtoOAuthURI extends URI {

		AuthtoOAuthURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AuthtoOAuthURI> getQueryString() {
			return (QueryString<AuthtoOAuthURI>) super.getQueryString();
		}

		@Override
		public OAuthResourceProto.AuthtoOAuth GET() throws ResourceException {
			return (OAuthResourceProto.AuthtoOAuth) super.GET();
		}

		@Override
		public OAuthResourceProto.AuthtoOAuth[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, OAuthResourceProto.AuthtoOAuth[].class);
		}

		public String getClientStatus() {
			return getIdentifier("authtooauth");
		}
	}

	public static OAuthAccessTokenURI getOAuthAccessTokenURI(Object... ids) {
		return new OAuthAccessTokenURI(path(new String[] { "OAuthAppGroup", "OAuthClient", "OAuthAccessToken" }, ids));
	}

	public static class OAuthAccessTokenURI extends URI {

		OAuthAccessTokenURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OAuthAccessTokenURI> getQueryString() {
			return (QueryString<OAuthAccessTokenURI>) super.getQueryString();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken GET() throws ResourceException {
			return (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken) super.GET();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken[].class);
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		public String getZid() {
			return getIdentifier("oauthclient");
		}

		public String getZidType() {
			return getIdentifier("oauthaccesstoken");
		}
	}

	public static OAuthApiTokenURI getOAuthApiTokenURI(Object... ids) {
		return new OAuthApiTokenURI(path(new String[] { "OAuthAppGroup", "OAuthClient", "OAuthApiToken" }, ids));
	}

	public static class OAuthApiTokenURI extends URI {

		OAuthApiTokenURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OAuthApiTokenURI> getQueryString() {
			return (QueryString<OAuthApiTokenURI>) super.getQueryString();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthApiToken GET() throws ResourceException {
			return (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthApiToken) super.GET();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthApiToken[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthApiToken[].class);
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		public String getZid() {
			return getIdentifier("oauthclient");
		}
	}

	public static OAuthApiTokenScopesURI getOAuthApiTokenScopesURI(Object... ids) {
		return new OAuthApiTokenScopesURI(path(new String[] { "OAuthAppGroup", "OAuthClient", "OAuthApiToken", "OAuthApiTokenScopes" }, ids));
	}

	public static class OAuthApiTokenScopesURI extends URI {

		OAuthApiTokenScopesURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OAuthApiTokenScopesURI> getQueryString() {
			return (QueryString<OAuthApiTokenScopesURI>) super.getQueryString();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthApiToken.OAuthApiTokenScopes GET() throws ResourceException {
			return (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthApiToken.OAuthApiTokenScopes) super.GET();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthApiToken.OAuthApiTokenScopes[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthApiToken.OAuthApiTokenScopes[].class);
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		public String getZid() {
			return getIdentifier("oauthclient");
		}

		public String getScopeId() {
			return getIdentifier("oauthapitokenscopes");
		}
	}

	public static OAuthAppGroupURI getOAuthAppGroupURI(Object... ids) {
		return new OAuthAppGroupURI(path(new String[] { "OAuthAppGroup" }, ids));
	}

	public static class OAuthAppGroupURI extends URI {

		OAuthAppGroupURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OAuthAppGroupURI> getQueryString() {
			return (QueryString<OAuthAppGroupURI>) super.getQueryString();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup GET() throws ResourceException {
			return (OAuthResourceProto.OAuthAppGroup) super.GET();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, OAuthResourceProto.OAuthAppGroup[].class);
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}
	}

	public static OAuthClientURI getOAuthClientURI(Object... ids) {
		return new OAuthClientURI(path(new String[] { "OAuthAppGroup", "OAuthClient" }, ids));
	}

	public static class OAuthClientURI extends URI {

		OAuthClientURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OAuthClientURI> getQueryString() {
			return (QueryString<OAuthClientURI>) super.getQueryString();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient GET() throws ResourceException {
			return (OAuthResourceProto.OAuthAppGroup.OAuthClient) super.GET();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, OAuthResourceProto.OAuthAppGroup.OAuthClient[].class);
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		public String getZid() {
			return getIdentifier("oauthclient");
		}
	}

	public static OAuthClientPropertiesURI getOAuthClientPropertiesURI(Object... ids) {
		return new OAuthClientPropertiesURI(path(new String[] { "OAuthAppGroup", "OAuthClient", "OAuthClientProperties" }, ids));
	}

	public static class OAuthClientPropertiesURI extends URI {

		OAuthClientPropertiesURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OAuthClientPropertiesURI> getQueryString() {
			return (QueryString<OAuthClientPropertiesURI>) super.getQueryString();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientProperties GET() throws ResourceException {
			return (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientProperties) super.GET();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientProperties[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientProperties[].class);
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		public String getZid() {
			return getIdentifier("oauthclient");
		}

		public String getPropName() {
			return getIdentifier("oauthclientproperties");
		}
	}

	public static OAuthClientScopesURI getOAuthClientScopesURI(Object... ids) {
		return new OAuthClientScopesURI(path(new String[] { "OAuthAppGroup", "OAuthClient", "OAuthClientScopes" }, ids));
	}

	public static class OAuthClientScopesURI extends URI {

		OAuthClientScopesURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OAuthClientScopesURI> getQueryString() {
			return (QueryString<OAuthClientScopesURI>) super.getQueryString();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientScopes GET() throws ResourceException {
			return (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientScopes) super.GET();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientScopes[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientScopes[].class);
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		public String getZid() {
			return getIdentifier("oauthclient");
		}

		public String getScopeId() {
			return getIdentifier("oauthclientscopes");
		}
	}

	public static OAuthDcDetailsURI getOAuthDcDetailsURI(Object... ids) {
		return new OAuthDcDetailsURI(path(new String[] { "OAuthAppGroup", "OAuthClient", "OAuthDcDetails" }, ids));
	}

	public static class OAuthDcDetailsURI extends URI {

		OAuthDcDetailsURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OAuthDcDetailsURI> getQueryString() {
			return (QueryString<OAuthDcDetailsURI>) super.getQueryString();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDcDetails GET() throws ResourceException {
			return (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDcDetails) super.GET();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDcDetails[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDcDetails[].class);
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		public String getZid() {
			return getIdentifier("oauthclient");
		}

		public String getDcLocation() {
			return getIdentifier("oauthdcdetails");
		}
	}

	public static OAuthDeviceTokenURI getOAuthDeviceTokenURI(Object... ids) {
		return new OAuthDeviceTokenURI(path(new String[] { "OAuthAppGroup", "OAuthClient", "OAuthDeviceToken" }, ids));
	}

	public static class OAuthDeviceTokenURI extends URI {

		OAuthDeviceTokenURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OAuthDeviceTokenURI> getQueryString() {
			return (QueryString<OAuthDeviceTokenURI>) super.getQueryString();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDeviceToken GET() throws ResourceException {
			return (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDeviceToken) super.GET();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDeviceToken[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDeviceToken[].class);
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		public String getZid() {
			return getIdentifier("oauthclient");
		}

		public String getAccessType() {
			return getIdentifier("oauthdevicetoken");
		}
	}

	public static OAuthDeviceTokenOrgInfoURI getOAuthDeviceTokenOrgInfoURI(Object... ids) {
		return new OAuthDeviceTokenOrgInfoURI(path(new String[] { "OAuthAppGroup", "OAuthClient", "OAuthDeviceToken", "OAuthDeviceTokenOrgInfo" }, ids));
	}

	public static class OAuthDeviceTokenOrgInfoURI extends URI {

		OAuthDeviceTokenOrgInfoURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OAuthDeviceTokenOrgInfoURI> getQueryString() {
			return (QueryString<OAuthDeviceTokenOrgInfoURI>) super.getQueryString();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDeviceToken.OAuthDeviceTokenOrgInfo GET() throws ResourceException {
			return (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDeviceToken.OAuthDeviceTokenOrgInfo) super.GET();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDeviceToken.OAuthDeviceTokenOrgInfo[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthDeviceToken.OAuthDeviceTokenOrgInfo[].class);
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		public String getZid() {
			return getIdentifier("oauthclient");
		}

		public String getAccessType() {
			return getIdentifier("oauthdevicetoken");
		}
	}

	public static OAuthGrantTokenURI getOAuthGrantTokenURI(Object... ids) {
		return new OAuthGrantTokenURI(path(new String[] { "OAuthAppGroup", "OAuthClient", "OAuthGrantToken" }, ids));
	}

	public static class OAuthGrantTokenURI extends URI {

		OAuthGrantTokenURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OAuthGrantTokenURI> getQueryString() {
			return (QueryString<OAuthGrantTokenURI>) super.getQueryString();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken GET() throws ResourceException {
			return (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken) super.GET();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthGrantToken[].class);
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		public String getZid() {
			return getIdentifier("oauthclient");
		}

		public String getZidType() {
			return getIdentifier("oauthgranttoken");
		}
	}

	public static OAuthInternalApiTokenURI getOAuthInternalApiTokenURI(Object... ids) {
		return new OAuthInternalApiTokenURI(path(new String[] { "OAuthAppGroup", "OAuthClient", "OAuthApiToken", "OAuthInternalApiToken" }, ids));
	}

	public static class OAuthInternalApiTokenURI extends URI {

		OAuthInternalApiTokenURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OAuthInternalApiTokenURI> getQueryString() {
			return (QueryString<OAuthInternalApiTokenURI>) super.getQueryString();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthApiToken.OAuthInternalApiToken GET() throws ResourceException {
			return (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthApiToken.OAuthInternalApiToken) super.GET();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthApiToken.OAuthInternalApiToken[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthApiToken.OAuthInternalApiToken[].class);
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		public String getZid() {
			return getIdentifier("oauthclient");
		}

		public String getTokenName() {
			return getIdentifier("oauthinternalapitoken");
		}
	}

	public static OAuthInternalTokenURI getOAuthInternalTokenURI(Object... ids) {
		return new OAuthInternalTokenURI(path(new String[] { "OAuthAppGroup", "OAuthClient", "OAuthRefreshToken", "OAuthInternalToken" }, ids));
	}

	public static class OAuthInternalTokenURI extends URI {

		OAuthInternalTokenURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OAuthInternalTokenURI> getQueryString() {
			return (QueryString<OAuthInternalTokenURI>) super.getQueryString();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthInternalToken GET() throws ResourceException {
			return (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthInternalToken) super.GET();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthInternalToken[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthInternalToken[].class);
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		public String getZid() {
			return getIdentifier("oauthclient");
		}

		public String getDeviceName() {
			return getIdentifier("oauthrefreshtoken");
		}

		public String getTokenName() {
			return getIdentifier("oauthinternaltoken");
		}
	}

	public static OAuthJavaScriptDomainsURI getOAuthJavaScriptDomainsURI(Object... ids) {
		return new OAuthJavaScriptDomainsURI(path(new String[] { "OAuthAppGroup", "OAuthClient", "OAuthJavaScriptDomains" }, ids));
	}

	public static class OAuthJavaScriptDomainsURI extends URI {

		OAuthJavaScriptDomainsURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OAuthJavaScriptDomainsURI> getQueryString() {
			return (QueryString<OAuthJavaScriptDomainsURI>) super.getQueryString();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthJavaScriptDomains GET() throws ResourceException {
			return (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthJavaScriptDomains) super.GET();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthJavaScriptDomains[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthJavaScriptDomains[].class);
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		public String getZid() {
			return getIdentifier("oauthclient");
		}

		public String getDomain() {
			return getIdentifier("oauthjavascriptdomains");
		}
	}

	public static OAuthKeysURI getOAuthKeysURI(Object... ids) {
		return new OAuthKeysURI(path(new String[] { "OAuthKeys" }, ids));
	}

	public static class OAuthKeysURI extends URI {

		OAuthKeysURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OAuthKeysURI> getQueryString() {
			return (QueryString<OAuthKeysURI>) super.getQueryString();
		}

		@Override
		public OAuthResourceProto.OAuthKeys GET() throws ResourceException {
			return (OAuthResourceProto.OAuthKeys) super.GET();
		}

		@Override
		public OAuthResourceProto.OAuthKeys[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, OAuthResourceProto.OAuthKeys[].class);
		}

		public String getKeyId() {
			return getIdentifier("oauthkeys");
		}
	}

	public static OAuthMobileAppDetailsURI getOAuthMobileAppDetailsURI(Object... ids) {
		return new OAuthMobileAppDetailsURI(path(new String[] { "OAuthMobileAppDetails" }, ids));
	}

	public static class OAuthMobileAppDetailsURI extends URI {

		OAuthMobileAppDetailsURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OAuthMobileAppDetailsURI> getQueryString() {
			return (QueryString<OAuthMobileAppDetailsURI>) super.getQueryString();
		}

		@Override
		public OAuthResourceProto.OAuthMobileAppDetails GET() throws ResourceException {
			return (OAuthResourceProto.OAuthMobileAppDetails) super.GET();
		}

		@Override
		public OAuthResourceProto.OAuthMobileAppDetails[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, OAuthResourceProto.OAuthMobileAppDetails[].class);
		}

		public String getAudienceGroupId() {
			return getIdentifier("oauthmobileappdetails");
		}
	}

	public static OAuthMobileAppNameURI getOAuthMobileAppNameURI(Object... ids) {
		return new OAuthMobileAppNameURI(path(new String[] { "OAuthMobileAppService", "OAuthMobileAppName" }, ids));
	}

	public static class OAuthMobileAppNameURI extends URI {

		OAuthMobileAppNameURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OAuthMobileAppNameURI> getQueryString() {
			return (QueryString<OAuthMobileAppNameURI>) super.getQueryString();
		}

		@Override
		public OAuthResourceProto.OAuthMobileAppService.OAuthMobileAppName GET() throws ResourceException {
			return (OAuthResourceProto.OAuthMobileAppService.OAuthMobileAppName) super.GET();
		}

		@Override
		public OAuthResourceProto.OAuthMobileAppService.OAuthMobileAppName[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, OAuthResourceProto.OAuthMobileAppService.OAuthMobileAppName[].class);
		}

		public String getServiceName() {
			return getIdentifier("oauthmobileappservice");
		}

		public String getMobileAppName() {
			return getIdentifier("oauthmobileappname");
		}
	}

	public static OAuthMobileAppServiceURI getOAuthMobileAppServiceURI(Object... ids) {
		return new OAuthMobileAppServiceURI(path(new String[] { "OAuthMobileAppService" }, ids));
	}

	public static class OAuthMobileAppServiceURI extends URI {

		OAuthMobileAppServiceURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OAuthMobileAppServiceURI> getQueryString() {
			return (QueryString<OAuthMobileAppServiceURI>) super.getQueryString();
		}

		@Override
		public OAuthResourceProto.OAuthMobileAppService GET() throws ResourceException {
			return (OAuthResourceProto.OAuthMobileAppService) super.GET();
		}

		@Override
		public OAuthResourceProto.OAuthMobileAppService[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, OAuthResourceProto.OAuthMobileAppService[].class);
		}

		public String getServiceName() {
			return getIdentifier("oauthmobileappservice");
		}
	}

	public static OAuthMobileAudienceURI getOAuthMobileAudienceURI(Object... ids) {
		return new OAuthMobileAudienceURI(path(new String[] { "OAuthMobileAudience" }, ids));
	}

	public static class OAuthMobileAudienceURI extends URI {

		OAuthMobileAudienceURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OAuthMobileAudienceURI> getQueryString() {
			return (QueryString<OAuthMobileAudienceURI>) super.getQueryString();
		}

		@Override
		public OAuthResourceProto.OAuthMobileAudience GET() throws ResourceException {
			return (OAuthResourceProto.OAuthMobileAudience) super.GET();
		}

		@Override
		public OAuthResourceProto.OAuthMobileAudience[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, OAuthResourceProto.OAuthMobileAudience[].class);
		}

		public String getAudienceGroupId() {
			return getIdentifier("oauthmobileaudience");
		}
	}

	public static OAuthMobileDevicesURI getOAuthMobileDevicesURI(Object... ids) {
		return new OAuthMobileDevicesURI(path(new String[] { "OAuthMobileAppService", "OAuthMobileAppName", "OAuthMobileDevices" }, ids));
	}

	public static class OAuthMobileDevicesURI extends URI {

		OAuthMobileDevicesURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OAuthMobileDevicesURI> getQueryString() {
			return (QueryString<OAuthMobileDevicesURI>) super.getQueryString();
		}

		@Override
		public OAuthResourceProto.OAuthMobileAppService.OAuthMobileAppName.OAuthMobileDevices GET() throws ResourceException {
			return (OAuthResourceProto.OAuthMobileAppService.OAuthMobileAppName.OAuthMobileDevices) super.GET();
		}

		@Override
		public OAuthResourceProto.OAuthMobileAppService.OAuthMobileAppName.OAuthMobileDevices[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, OAuthResourceProto.OAuthMobileAppService.OAuthMobileAppName.OAuthMobileDevices[].class);
		}

		public String getServiceName() {
			return getIdentifier("oauthmobileappservice");
		}

		public String getMobileAppName() {
			return getIdentifier("oauthmobileappname");
		}

		public String getOauthClientId() {
			return getIdentifier("oauthmobiledevices");
		}
	}

	public static OAuthMobileUserDeviceURI getOAuthMobileUserDeviceURI(Object... ids) {
		return new OAuthMobileUserDeviceURI(path(new String[] { "OAuthMobileUserDevice" }, ids));
	}

	public static class OAuthMobileUserDeviceURI extends URI {

		OAuthMobileUserDeviceURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OAuthMobileUserDeviceURI> getQueryString() {
			return (QueryString<OAuthMobileUserDeviceURI>) super.getQueryString();
		}

		@Override
		public OAuthResourceProto.OAuthMobileUserDevice GET() throws ResourceException {
			return (OAuthResourceProto.OAuthMobileUserDevice) super.GET();
		}

		@Override
		public OAuthResourceProto.OAuthMobileUserDevice[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, OAuthResourceProto.OAuthMobileUserDevice[].class);
		}

		public String getDeviceId() {
			return getIdentifier("oauthmobileuserdevice");
		}
	}

	public static OAuthMobileUserDeviceClientsURI getOAuthMobileUserDeviceClientsURI(Object... ids) {
		return new OAuthMobileUserDeviceClientsURI(path(new String[] { "OAuthMobileUserDevice", "OAuthMobileUserDeviceClients" }, ids));
	}

	public static class OAuthMobileUserDeviceClientsURI extends URI {

		OAuthMobileUserDeviceClientsURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OAuthMobileUserDeviceClientsURI> getQueryString() {
			return (QueryString<OAuthMobileUserDeviceClientsURI>) super.getQueryString();
		}

		@Override
		public OAuthResourceProto.OAuthMobileUserDevice.OAuthMobileUserDeviceClients GET() throws ResourceException {
			return (OAuthResourceProto.OAuthMobileUserDevice.OAuthMobileUserDeviceClients) super.GET();
		}

		@Override
		public OAuthResourceProto.OAuthMobileUserDevice.OAuthMobileUserDeviceClients[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, OAuthResourceProto.OAuthMobileUserDevice.OAuthMobileUserDeviceClients[].class);
		}

		public String getDeviceId() {
			return getIdentifier("oauthmobileuserdevice");
		}

		public String getRefreshToken() {
			return getIdentifier("oauthmobileuserdeviceclients");
		}
	}

	public static OAuthMobileUserDeviceSubClientsURI getOAuthMobileUserDeviceSubClientsURI(Object... ids) {
		return new OAuthMobileUserDeviceSubClientsURI(path(new String[] { "OAuthMobileUserDevice", "OAuthMobileUserDeviceClients", "OAuthMobileUserDeviceSubClients" }, ids));
	}

	public static class OAuthMobileUserDeviceSubClientsURI extends URI {

		OAuthMobileUserDeviceSubClientsURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OAuthMobileUserDeviceSubClientsURI> getQueryString() {
			return (QueryString<OAuthMobileUserDeviceSubClientsURI>) super.getQueryString();
		}

		@Override
		public OAuthResourceProto.OAuthMobileUserDevice.OAuthMobileUserDeviceClients.OAuthMobileUserDeviceSubClients GET() throws ResourceException {
			return (OAuthResourceProto.OAuthMobileUserDevice.OAuthMobileUserDeviceClients.OAuthMobileUserDeviceSubClients) super.GET();
		}

		@Override
		public OAuthResourceProto.OAuthMobileUserDevice.OAuthMobileUserDeviceClients.OAuthMobileUserDeviceSubClients[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, OAuthResourceProto.OAuthMobileUserDevice.OAuthMobileUserDeviceClients.OAuthMobileUserDeviceSubClients[].class);
		}

		public String getDeviceId() {
			return getIdentifier("oauthmobileuserdevice");
		}

		public String getRefreshToken() {
			return getIdentifier("oauthmobileuserdeviceclients");
		}

		public String getClientZid() {
			return getIdentifier("oauthmobileuserdevicesubclients");
		}
	}

	public static OAuthOpenIdURI getOAuthOpenIdURI(Object... ids) {
		return new OAuthOpenIdURI(path(new String[] { "OAuthAppGroup", "OAuthClient", "OAuthOpenId" }, ids));
	}

	public static class OAuthOpenIdURI extends URI {

		OAuthOpenIdURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OAuthOpenIdURI> getQueryString() {
			return (QueryString<OAuthOpenIdURI>) super.getQueryString();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthOpenId GET() throws ResourceException {
			return (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthOpenId) super.GET();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthOpenId[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthOpenId[].class);
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		public String getZid() {
			return getIdentifier("oauthclient");
		}
	}

	public static OAuthRedirectURLURI getOAuthRedirectURLURI(Object... ids) {
		return new OAuthRedirectURLURI(path(new String[] { "OAuthAppGroup", "OAuthClient", "OAuthRedirectURL" }, ids));
	}

	public static class OAuthRedirectURLURI extends URI {

		OAuthRedirectURLURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OAuthRedirectURLURI> getQueryString() {
			return (QueryString<OAuthRedirectURLURI>) super.getQueryString();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL GET() throws ResourceException {
			return (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL) super.GET();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRedirectURL[].class);
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		public String getZid() {
			return getIdentifier("oauthclient");
		}

		public String getRedirectUrlType() {
			return getIdentifier("oauthredirecturl");
		}
	}

	public static OAuthRefreshTokenURI getOAuthRefreshTokenURI(Object... ids) {
		return new OAuthRefreshTokenURI(path(new String[] { "OAuthAppGroup", "OAuthClient", "OAuthRefreshToken" }, ids));
	}

	public static class OAuthRefreshTokenURI extends URI {

		OAuthRefreshTokenURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OAuthRefreshTokenURI> getQueryString() {
			return (QueryString<OAuthRefreshTokenURI>) super.getQueryString();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken GET() throws ResourceException {
			return (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken) super.GET();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken[].class);
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		public String getZid() {
			return getIdentifier("oauthclient");
		}

		public String getDeviceName() {
			return getIdentifier("oauthrefreshtoken");
		}
	}

	public static OAuthRefreshTokenKeyURI getOAuthRefreshTokenKeyURI(Object... ids) {
		return new OAuthRefreshTokenKeyURI(path(new String[] { "OAuthAppGroup", "OAuthClient", "OAuthRefreshToken", "OAuthRefreshTokenKey" }, ids));
	}

	public static class OAuthRefreshTokenKeyURI extends URI {

		OAuthRefreshTokenKeyURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OAuthRefreshTokenKeyURI> getQueryString() {
			return (QueryString<OAuthRefreshTokenKeyURI>) super.getQueryString();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenKey GET() throws ResourceException {
			return (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenKey) super.GET();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenKey[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenKey[].class);
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		public String getZid() {
			return getIdentifier("oauthclient");
		}

		public String getDeviceName() {
			return getIdentifier("oauthrefreshtoken");
		}

		public String getKeyName() {
			return getIdentifier("oauthrefreshtokenkey");
		}
	}

	public static OAuthRefreshTokenOrgInfoURI getOAuthRefreshTokenOrgInfoURI(Object... ids) {
		return new OAuthRefreshTokenOrgInfoURI(path(new String[] { "OAuthAppGroup", "OAuthClient", "OAuthRefreshToken", "OAuthRefreshTokenOrgInfo" }, ids));
	}

	public static class OAuthRefreshTokenOrgInfoURI extends URI {

		OAuthRefreshTokenOrgInfoURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OAuthRefreshTokenOrgInfoURI> getQueryString() {
			return (QueryString<OAuthRefreshTokenOrgInfoURI>) super.getQueryString();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenOrgInfo GET() throws ResourceException {
			return (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenOrgInfo) super.GET();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenOrgInfo[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenOrgInfo[].class);
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		public String getZid() {
			return getIdentifier("oauthclient");
		}

		public String getDeviceName() {
			return getIdentifier("oauthrefreshtoken");
		}
	}

	public static OAuthRefreshTokenScopesURI getOAuthRefreshTokenScopesURI(Object... ids) {
		return new OAuthRefreshTokenScopesURI(path(new String[] { "OAuthAppGroup", "OAuthClient", "OAuthRefreshToken", "OAuthRefreshTokenScopes" }, ids));
	}

	public static class OAuthRefreshTokenScopesURI extends URI {

		OAuthRefreshTokenScopesURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OAuthRefreshTokenScopesURI> getQueryString() {
			return (QueryString<OAuthRefreshTokenScopesURI>) super.getQueryString();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenScopes GET() throws ResourceException {
			return (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenScopes) super.GET();
		}

		@Override
		public OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenScopes[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenScopes[].class);
		}

		public String getOauthAppGroupId() {
			return getIdentifier("oauthappgroup");
		}

		public String getZid() {
			return getIdentifier("oauthclient");
		}

		public String getDeviceName() {
			return getIdentifier("oauthrefreshtoken");
		}

		public String getScopeId() {
			return getIdentifier("oauthrefreshtokenscopes");
		}
	}

	public static OAuthZIDURI getOAuthZIDURI(Object... ids) {
		return new OAuthZIDURI(path(new String[] { "OAuthZID" }, ids));
	}

	public static class OAuthZIDURI extends URI {

		OAuthZIDURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OAuthZIDURI> getQueryString() {
			return (QueryString<OAuthZIDURI>) super.getQueryString();
		}

		@Override
		public OAuthResourceProto.OAuthZID GET() throws ResourceException {
			return (OAuthResourceProto.OAuthZID) super.GET();
		}

		@Override
		public OAuthResourceProto.OAuthZID[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, OAuthResourceProto.OAuthZID[].class);
		}
	}

	public static UserRestrictedScopeURI getUserRestrictedScopeURI(Object... ids) {
		return new UserRestrictedScopeURI(path(new String[] { "OAuthZID", "UserRestrictedScope" }, ids));
	}

	public static class UserRestrictedScopeURI extends URI {

		UserRestrictedScopeURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<UserRestrictedScopeURI> getQueryString() {
			return (QueryString<UserRestrictedScopeURI>) super.getQueryString();
		}

		@Override
		public OAuthResourceProto.OAuthZID.UserRestrictedScope GET() throws ResourceException {
			return (OAuthResourceProto.OAuthZID.UserRestrictedScope) super.GET();
		}

		@Override
		public OAuthResourceProto.OAuthZID.UserRestrictedScope[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, OAuthResourceProto.OAuthZID.UserRestrictedScope[].class);
		}

		public String getScopeId() {
			return getIdentifier("userrestrictedscope");
		}
	}

	/** The tables of the resources, each with its columns. */
	public static class RESOURCE {

		public enum AUTHTOKENDELETION implements ResourceColumn {
			ISC_TICKET("isc_ticket"), EXPIRY_TIME("expiry_time");

			private final String column;

			AUTHTOKENDELETION(String column) {
				this.column = column;
			}

			public static String table() {
				return "AuthTokenDeletion";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum AUTHTOOAUTH implements ResourceColumn {
			CLIENT_STATUS("client_status"), EXPIRY_TIME("expiry_time"), AUTHTOKENSCOPES("authtokenscopes"), OAUTHTOKENSCOPES("oauthtokenscopes"), TOKEN_EXPIRY_TIME("token_expiry_time");

			private final String column;

			AUTHTOOAUTH(String column) {
				this.column = column;
			}

			public static String table() {
				return "AuthtoOAuth";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHACCESSTOKEN implements ResourceColumn {
			USER_ZID("user_zid"), ZID_TYPE("zid_type"), EXPIRY_TIME("expiry_time"), REFRESH_TOKEN("refresh_token"), ACCESS_TOKEN("access_token"), CREATED_TIME("created_time");

			private final String column;

			OAUTHACCESSTOKEN(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthAccessToken";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHACCESSTOKENORGINFO implements ResourceColumn {
			SERVICE_NAME("service_name"), ZIDTYPE("zidtype"), ZID("zid");

			private final String column;

			OAUTHACCESSTOKENORGINFO(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthAccessTokenOrgInfo";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHACCESSTOKENSCOPES implements ResourceColumn {
			SCOPE_ID("scope_id"), ALLOWED_OPERATIONS("allowed_operations");

			private final String column;

			OAUTHACCESSTOKENSCOPES(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthAccessTokenScopes";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHAPITOKEN implements ResourceColumn {
			ZID("zid"), ZID_TYPE("zid_type"), API_KEY("api_key"), DESCRIPTION("description"), IS_ACTIVE("is_active"), CREATED_TIME("created_time");

			private final String column;

			OAUTHAPITOKEN(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthApiToken";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHAPITOKENSCOPES implements ResourceColumn {
			ALLOWED_OPERATIONS("allowed_operations"), SCOPE_ID("scope_id");

			private final String column;

			OAUTHAPITOKENSCOPES(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthApiTokenScopes";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHAPPGROUP implements ResourceColumn {
			OAUTH_APP_GROUP_ID("oauth_app_group_id"), OAUTH_APP_GROUP_NAME("oauth_app_group_name"), DESCRIPTION("description");

			private final String column;

			OAUTHAPPGROUP(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthAppGroup";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHCLIENT implements ResourceColumn {
			CLIENT_ZID("client_zid"), CLIENT_NAME("client_name"), CLIENT_TYPE("client_type"), CREATED_TIME("created_time"), CLIENT_ID("client_id"), CREATED_BY("created_by"), ZID("zid"), CLIENT_DOMAIN("client_domain"), HOME_PAGE_URL("home_page_url"), CLIENT_SECRET("client_secret"), IS_RESTRICTED("is_restricted"), MODIFIED_TIME("modified_time"), STATUS("status"), ZID_TYPE("zid_type"), PRIMARY_DC("primary_dc"), DESCRIPTION("description");

			private final String column;

			OAUTHCLIENT(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthClient";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHCLIENTPROPERTIES implements ResourceColumn {
			PROP_NAME("prop_name"), PROP_VALUE("prop_value"), RESOURCE_INSTANCE("resource_instance");

			private final String column;

			OAUTHCLIENTPROPERTIES(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthClientProperties";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHCLIENTSCOPES implements ResourceColumn {
			SCOPE_ID("scope_id"), ALLOWED_OPERATIONS("allowed_operations"), SCOPE_TYPE("scope_type");

			private final String column;

			OAUTHCLIENTSCOPES(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthClientScopes";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHDCDETAILS implements ResourceColumn {
			DC_LOCATION("dc_location"), IS_ENABLED("is_enabled");

			private final String column;

			OAUTHDCDETAILS(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthDcDetails";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHDEVICETOKEN implements ResourceColumn {
			CREATED_TIME("created_time"), ACCESS_TYPE("access_type"), USER_ZID("user_zid"), DEVICE_TOKEN("device_token"), ZID_TYPE("zid_type"), GRANT_TYPE("grant_type"), VERIFICATION_STATUS("verification_status"), USER_LOCATION("user_location"), VERIFICATION_CODE("verification_code");

			private final String column;

			OAUTHDEVICETOKEN(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthDeviceToken";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHDEVICETOKENORGINFO implements ResourceColumn {
			ZID("zid"), ZIDTYPE("zidtype"), SERVICE_NAME("service_name");

			private final String column;

			OAUTHDEVICETOKENORGINFO(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthDeviceTokenOrgInfo";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHDEVICETOKENSCOPES implements ResourceColumn {
			SCOPE_ID("scope_id"), ALLOWED_OPERATIONS("allowed_operations");

			private final String column;

			OAUTHDEVICETOKENSCOPES(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthDeviceTokenScopes";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHGRANTTOKEN implements ResourceColumn {
			REDIRECT_URL("redirect_url"), USER_ZID("user_zid"), ZID_TYPE("zid_type"), ORG_TYPE("org_type"), EXPIRY_TIME("expiry_time"), GRANT_TOKEN("grant_token"), ACCESS_TYPE("access_type"), GRANT_TOKEN_INFO("grant_token_info"), GRANT_TYPE("grant_type"), CREATED_TIME("created_time");

			private final String column;

			OAUTHGRANTTOKEN(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthGrantToken";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHGRANTTOKENORGINFO implements ResourceColumn {
			SERVICE_NAME("service_name"), ZID("zid"), ZIDTYPE("zidtype");

			private final String column;

			OAUTHGRANTTOKENORGINFO(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthGrantTokenOrgInfo";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHGRANTTOKENSCOPES implements ResourceColumn {
			SCOPE_ID("scope_id"), ALLOWED_OPERATIONS("allowed_operations");

			private final String column;

			OAUTHGRANTTOKENSCOPES(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthGrantTokenScopes";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHINTERNALAPITOKEN implements ResourceColumn {
			TOKEN_NAME("token_name"), TOKEN_VALUE("token_value");

			private final String column;

			OAUTHINTERNALAPITOKEN(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthInternalApiToken";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHINTERNALTOKEN implements ResourceColumn {
			TOKEN_NAME("token_name"), TOKEN_VALUE("token_value");

			private final String column;

			OAUTHINTERNALTOKEN(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthInternalToken";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHJAVASCRIPTDOMAINS implements ResourceColumn {
			DOMAIN("domain"), DOMAIN_APL("domain_apl");

			private final String column;

			OAUTHJAVASCRIPTDOMAINS(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthJavaScriptDomains";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHKEYS implements ResourceColumn {
			PRIVATE_KEY("private_key"), KEY_ID("key_id"), PUBLIC_KEY("public_key");

			private final String column;

			OAUTHKEYS(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthKeys";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHMOBILEAPPDETAILS implements ResourceColumn {
			AUDIENCE_GROUP_ID("audience_group_id"), PROJECT_ID("project_id"), SIGNATURE("signature"), PACKAGE_NAME("package_name"), OAUTH_CLIENT_ID("oauth_client_id"), APP_CLIENT_ID("app_client_id");

			private final String column;

			OAUTHMOBILEAPPDETAILS(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthMobileAppDetails";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHMOBILEAPPNAME implements ResourceColumn {
			APP_LOGO("app_logo"), MOBILE_APP_NAME("mobile_app_name"), DISPLAY_NAME("display_name"), DESCRIPTION("description"), APP_TYPE("app_type");

			private final String column;

			OAUTHMOBILEAPPNAME(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthMobileAppName";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHMOBILEAPPSERVICE implements ResourceColumn {
			SERVICE_NAME("service_name");

			private final String column;

			OAUTHMOBILEAPPSERVICE(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthMobileAppService";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHMOBILEAUDIENCE implements ResourceColumn {
			AUDIENCE_GROUP_ID("audience_group_id"), AUDIENCE_ID("audience_id");

			private final String column;

			OAUTHMOBILEAUDIENCE(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthMobileAudience";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHMOBILEDEVICES implements ResourceColumn {
			SIGNATURE("signature"), PACKAGE_NAME("package_name"), OAUTH_CLIENT_ID("oauth_client_id"), CLIENT_TYPE("client_type"), APP_TYPE("app_type"), CLIENT_ZID("client_zid");

			private final String column;

			OAUTHMOBILEDEVICES(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthMobileDevices";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHMOBILEDEVICESDETAILS implements ResourceColumn {
			AUDIENCE_GROUP_ID("audience_group_id"), PROJECT_ID("project_id"), APP_CLIENT_ID("app_client_id");

			private final String column;

			OAUTHMOBILEDEVICESDETAILS(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthMobileDevicesDetails";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHMOBILEUSERDEVICE implements ResourceColumn {
			DEVICE_NAME("device_name"), DEVICE_MODEL("device_model"), DEVICE_TYPE("device_type"), MDM_TOKEN("mdm_token"), DEVICE_ID("device_id");

			private final String column;

			OAUTHMOBILEUSERDEVICE(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthMobileUserDevice";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHMOBILEUSERDEVICECLIENTS implements ResourceColumn {
			REFRESH_TOKEN("refresh_token"), CLIENT_ZID("client_zid"), USER_ZUID("user_zuid");

			private final String column;

			OAUTHMOBILEUSERDEVICECLIENTS(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthMobileUserDeviceClients";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHMOBILEUSERDEVICESUBCLIENTS implements ResourceColumn {
			CLIENT_ZID("client_zid");

			private final String column;

			OAUTHMOBILEUSERDEVICESUBCLIENTS(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthMobileUserDeviceSubClients";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHOPENID implements ResourceColumn {
			OPEN_ID("open_id"), ZID("zid");

			private final String column;

			OAUTHOPENID(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthOpenId";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHREDIRECTURL implements ResourceColumn {
			REDIRECT_URL("redirect_url"), REDIRECT_URL_TYPE("redirect_url_type"), REDIRECT_URL_APL("redirect_url_apl");

			private final String column;

			OAUTHREDIRECTURL(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthRedirectURL";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHREFRESHTOKEN implements ResourceColumn {
			USER_ZID("user_zid"), IS_ACTIVE("is_active"), RESOURCE_INSTANCE("resource_instance"), ZID_TYPE("zid_type"), REFRESH_TOKEN("refresh_token"), DEVICE_NAME("device_name"), CREATED_TIME("created_time"), ORG_TYPE("org_type");

			private final String column;

			OAUTHREFRESHTOKEN(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthRefreshToken";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHREFRESHTOKENKEY implements ResourceColumn {
			KEY_VALUE("key_value"), KEY_NAME("key_name");

			private final String column;

			OAUTHREFRESHTOKENKEY(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthRefreshTokenKey";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHREFRESHTOKENORGINFO implements ResourceColumn {
			ZIDTYPE("zidtype"), SERVICE_NAME("service_name"), ZID("zid");

			private final String column;

			OAUTHREFRESHTOKENORGINFO(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthRefreshTokenOrgInfo";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHREFRESHTOKENSCOPES implements ResourceColumn {
			SCOPE_ID("scope_id"), ALLOWED_OPERATIONS("allowed_operations");

			private final String column;

			OAUTHREFRESHTOKENSCOPES(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthRefreshTokenScopes";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum OAUTHZID implements ResourceColumn {
			;

			private final String column;

			OAUTHZID(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthZID";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}

		public enum USERRESTRICTEDSCOPE implements ResourceColumn {
			ALLOWED_OPERATIONS("allowed_operations"), SCOPE_ID("scope_id");

			private final String column;

			USERRESTRICTEDSCOPE(String column) {
				this.column = column;
			}

			public static String table() {
				return "UserRestrictedScope";
			}

			public static String sqlname() {
				return sqlName(table());
			}

			@Override
			public String resourceName() {
				return table();
			}

			@Override
			public String column() {
				return column;
			}
		}
	}
}

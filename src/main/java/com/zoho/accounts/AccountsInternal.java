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
 * Resources of the REST context "AccountsInternal": the messages of AccountsInternalProto. Each resource is registered with its
 * table, identifier and parent; get&lt;Resource&gt;URI builds the URI of a resource from the identifiers
 * of its ancestors and its own, and RESOURCE names the tables and their columns.
 */
public class AccountsInternal {

	public static final String CONTEXT = "AccountsInternal";

	static {
		register("CacheDataStore", "key", null, AccountsInternalProto.CacheDataStore.getDefaultInstance());
		register("ISCUserTicketUsage", "token_accessed_time", null, AccountsInternalProto.ISCUserTicketUsage.getDefaultInstance());
		register("InvitedUserDetails", "email_id", null, AccountsInternalProto.InvitedUserDetails.getDefaultInstance());
		register("OAuthTokenUsage", "user_id", null, AccountsInternalProto.OAuthTokenUsage.getDefaultInstance());
		register("RoleAccessCheck", "role", null, AccountsInternalProto.RoleAccessCheck.getDefaultInstance(), "RoleResourceMappings");
		register("RoleResourceMappings", "resource", "RoleAccessCheck", AccountsInternalProto.RoleAccessCheck.RoleResourceMappings.getDefaultInstance());
		register("ServiceOrgType", "service_name", null, AccountsInternalProto.ServiceOrgType.getDefaultInstance(), "ServiceOrg", "ServiceOrgDomain");
		register("ServiceOrg", "zsoid", "ServiceOrgType", AccountsInternalProto.ServiceOrgType.ServiceOrg.getDefaultInstance(), "ServiceOrgAccountMapping", "ServiceOrgAddress", "ServiceOrgKYC", "ServiceOrgLogo", "ServiceOrgProperties", "ServiceOrgSubService", "ServiceOrgZAID");
		register("ServiceOrgAccountMapping", "account_name", "ServiceOrg", AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgAccountMapping.getDefaultInstance());
		register("ServiceOrgAddress", "address_type", "ServiceOrg", AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgAddress.getDefaultInstance());
		register("ServiceOrgKYC", "zuid", "ServiceOrg", AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC.getDefaultInstance(), "ServiceOrgKYCContact");
		register("ServiceOrgKYCContact", "email_id", "ServiceOrgKYC", AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC.ServiceOrgKYCContact.getDefaultInstance());
		register("ServiceOrgLogo", "view_permission", "ServiceOrg", AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgLogo.getDefaultInstance());
		register("ServiceOrgProperties", "prop_name", "ServiceOrg", AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgProperties.getDefaultInstance());
		register("ServiceOrgSubService", "zuid", "ServiceOrg", AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.getDefaultInstance(), "ServiceOrgInvitation", "ServiceOrgMember", "ServiceOrgOAuthAccessGrant");
		register("ServiceOrgInvitation", "email_id", "ServiceOrgSubService", AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgInvitation.getDefaultInstance());
		register("ServiceOrgMember", "zuid", "ServiceOrgSubService", AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember.getDefaultInstance(), "ServiceOrgMemberRole");
		register("ServiceOrgMemberRole", "zarid", "ServiceOrgMember", AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember.ServiceOrgMemberRole.getDefaultInstance());
		register("ServiceOrgOAuthAccessGrant", "client_zid", "ServiceOrgSubService", AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgOAuthAccessGrant.getDefaultInstance(), "SOOAuthAccessGrantScopes");
		register("SOOAuthAccessGrantScopes", "scope_id", "ServiceOrgOAuthAccessGrant", AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgOAuthAccessGrant.SOOAuthAccessGrantScopes.getDefaultInstance());
		register("ServiceOrgZAID", "zaid", "ServiceOrg", AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgZAID.getDefaultInstance());
		register("ServiceOrgDomain", "zsoid", "ServiceOrgType", AccountsInternalProto.ServiceOrgType.ServiceOrgDomain.getDefaultInstance());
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

	public static CacheDataStoreURI getCacheDataStoreURI(Object... ids) {
		return new CacheDataStoreURI(path(new String[] { "CacheDataStore" }, ids));
	}

	public static class CacheDataStoreURI extends URI {

		CacheDataStoreURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<CacheDataStoreURI> getQueryString() {
			return (QueryString<CacheDataStoreURI>) super.getQueryString();
		}

		@Override
		public AccountsInternalProto.CacheDataStore GET() throws ResourceException {
			return (AccountsInternalProto.CacheDataStore) super.GET();
		}

		@Override
		public AccountsInternalProto.CacheDataStore[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsInternalProto.CacheDataStore[].class);
		}

		public String getKey() {
			return getIdentifier("cachedatastore");
		}
	}

	public static ISCUserTicketUsageURI getISCUserTicketUsageURI(Object... ids) {
		return new ISCUserTicketUsageURI(path(new String[] { "ISCUserTicketUsage" }, ids));
	}

	public static class ISCUserTicketUsageURI extends URI {

		ISCUserTicketUsageURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<ISCUserTicketUsageURI> getQueryString() {
			return (QueryString<ISCUserTicketUsageURI>) super.getQueryString();
		}

		@Override
		public AccountsInternalProto.ISCUserTicketUsage GET() throws ResourceException {
			return (AccountsInternalProto.ISCUserTicketUsage) super.GET();
		}

		@Override
		public AccountsInternalProto.ISCUserTicketUsage[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsInternalProto.ISCUserTicketUsage[].class);
		}

		public String getTokenAccessedTime() {
			return getIdentifier("iscuserticketusage");
		}
	}

	public static InvitedUserDetailsURI getInvitedUserDetailsURI(Object... ids) {
		return new InvitedUserDetailsURI(path(new String[] { "InvitedUserDetails" }, ids));
	}

	public static class InvitedUserDetailsURI extends URI {

		InvitedUserDetailsURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<InvitedUserDetailsURI> getQueryString() {
			return (QueryString<InvitedUserDetailsURI>) super.getQueryString();
		}

		@Override
		public AccountsInternalProto.InvitedUserDetails GET() throws ResourceException {
			return (AccountsInternalProto.InvitedUserDetails) super.GET();
		}

		@Override
		public AccountsInternalProto.InvitedUserDetails[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsInternalProto.InvitedUserDetails[].class);
		}

		public String getEmailId() {
			return getIdentifier("inviteduserdetails");
		}
	}

	public static OAuthTokenUsageURI getOAuthTokenUsageURI(Object... ids) {
		return new OAuthTokenUsageURI(path(new String[] { "OAuthTokenUsage" }, ids));
	}

	public static class OAuthTokenUsageURI extends URI {

		OAuthTokenUsageURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OAuthTokenUsageURI> getQueryString() {
			return (QueryString<OAuthTokenUsageURI>) super.getQueryString();
		}

		@Override
		public AccountsInternalProto.OAuthTokenUsage GET() throws ResourceException {
			return (AccountsInternalProto.OAuthTokenUsage) super.GET();
		}

		@Override
		public AccountsInternalProto.OAuthTokenUsage[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsInternalProto.OAuthTokenUsage[].class);
		}

		public String getUserId() {
			return getIdentifier("oauthtokenusage");
		}
	}

	public static RoleAccessCheckURI getRoleAccessCheckURI(Object... ids) {
		return new RoleAccessCheckURI(path(new String[] { "RoleAccessCheck" }, ids));
	}

	public static class RoleAccessCheckURI extends URI {

		RoleAccessCheckURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<RoleAccessCheckURI> getQueryString() {
			return (QueryString<RoleAccessCheckURI>) super.getQueryString();
		}

		@Override
		public AccountsInternalProto.RoleAccessCheck GET() throws ResourceException {
			return (AccountsInternalProto.RoleAccessCheck) super.GET();
		}

		@Override
		public AccountsInternalProto.RoleAccessCheck[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsInternalProto.RoleAccessCheck[].class);
		}

		public String getRole() {
			return getIdentifier("roleaccesscheck");
		}
	}

	public static SOOAuthAccessGrantScopesURI getSOOAuthAccessGrantScopesURI(Object... ids) {
		return new SOOAuthAccessGrantScopesURI(path(new String[] { "ServiceOrgType", "ServiceOrg", "ServiceOrgSubService", "ServiceOrgOAuthAccessGrant", "SOOAuthAccessGrantScopes" }, ids));
	}

	public static class SOOAuthAccessGrantScopesURI extends URI {

		SOOAuthAccessGrantScopesURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<SOOAuthAccessGrantScopesURI> getQueryString() {
			return (QueryString<SOOAuthAccessGrantScopesURI>) super.getQueryString();
		}

		@Override
		public AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgOAuthAccessGrant.SOOAuthAccessGrantScopes GET() throws ResourceException {
			return (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgOAuthAccessGrant.SOOAuthAccessGrantScopes) super.GET();
		}

		@Override
		public AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgOAuthAccessGrant.SOOAuthAccessGrantScopes[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgOAuthAccessGrant.SOOAuthAccessGrantScopes[].class);
		}

		public String getServiceName() {
			return getIdentifier("serviceorgtype");
		}

		public String getZsoid() {
			return getIdentifier("serviceorg");
		}

		public String getZuid() {
			return getIdentifier("serviceorgsubservice");
		}

		public String getClientZid() {
			return getIdentifier("serviceorgoauthaccessgrant");
		}

		public String getScopeId() {
			return getIdentifier("sooauthaccessgrantscopes");
		}
	}

	public static ServiceOrgURI getServiceOrgURI(Object... ids) {
		return new ServiceOrgURI(path(new String[] { "ServiceOrgType", "ServiceOrg" }, ids));
	}

	public static class ServiceOrgURI extends URI {

		ServiceOrgURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<ServiceOrgURI> getQueryString() {
			return (QueryString<ServiceOrgURI>) super.getQueryString();
		}

		@Override
		public AccountsInternalProto.ServiceOrgType.ServiceOrg GET() throws ResourceException {
			return (AccountsInternalProto.ServiceOrgType.ServiceOrg) super.GET();
		}

		@Override
		public AccountsInternalProto.ServiceOrgType.ServiceOrg[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsInternalProto.ServiceOrgType.ServiceOrg[].class);
		}

		public String getServiceName() {
			return getIdentifier("serviceorgtype");
		}

		public String getZsoid() {
			return getIdentifier("serviceorg");
		}
	}

	public static ServiceOrgAccountMappingURI getServiceOrgAccountMappingURI(Object... ids) {
		return new ServiceOrgAccountMappingURI(path(new String[] { "ServiceOrgType", "ServiceOrg", "ServiceOrgAccountMapping" }, ids));
	}

	public static class ServiceOrgAccountMappingURI extends URI {

		ServiceOrgAccountMappingURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<ServiceOrgAccountMappingURI> getQueryString() {
			return (QueryString<ServiceOrgAccountMappingURI>) super.getQueryString();
		}

		@Override
		public AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgAccountMapping GET() throws ResourceException {
			return (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgAccountMapping) super.GET();
		}

		@Override
		public AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgAccountMapping[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgAccountMapping[].class);
		}

		public String getServiceName() {
			return getIdentifier("serviceorgtype");
		}

		public String getZsoid() {
			return getIdentifier("serviceorg");
		}

		public String getAccountName() {
			return getIdentifier("serviceorgaccountmapping");
		}
	}

	public static ServiceOrgAddressURI getServiceOrgAddressURI(Object... ids) {
		return new ServiceOrgAddressURI(path(new String[] { "ServiceOrgType", "ServiceOrg", "ServiceOrgAddress" }, ids));
	}

	public static class ServiceOrgAddressURI extends URI {

		ServiceOrgAddressURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<ServiceOrgAddressURI> getQueryString() {
			return (QueryString<ServiceOrgAddressURI>) super.getQueryString();
		}

		@Override
		public AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgAddress GET() throws ResourceException {
			return (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgAddress) super.GET();
		}

		@Override
		public AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgAddress[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgAddress[].class);
		}

		public String getServiceName() {
			return getIdentifier("serviceorgtype");
		}

		public String getZsoid() {
			return getIdentifier("serviceorg");
		}

		public String getAddressType() {
			return getIdentifier("serviceorgaddress");
		}
	}

	public static ServiceOrgDomainURI getServiceOrgDomainURI(Object... ids) {
		return new ServiceOrgDomainURI(path(new String[] { "ServiceOrgType", "ServiceOrgDomain" }, ids));
	}

	public static class ServiceOrgDomainURI extends URI {

		ServiceOrgDomainURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<ServiceOrgDomainURI> getQueryString() {
			return (QueryString<ServiceOrgDomainURI>) super.getQueryString();
		}

		@Override
		public AccountsInternalProto.ServiceOrgType.ServiceOrgDomain GET() throws ResourceException {
			return (AccountsInternalProto.ServiceOrgType.ServiceOrgDomain) super.GET();
		}

		@Override
		public AccountsInternalProto.ServiceOrgType.ServiceOrgDomain[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsInternalProto.ServiceOrgType.ServiceOrgDomain[].class);
		}

		public String getServiceName() {
			return getIdentifier("serviceorgtype");
		}

		public String getZsoid() {
			return getIdentifier("serviceorgdomain");
		}
	}

	public static ServiceOrgInvitationURI getServiceOrgInvitationURI(Object... ids) {
		return new ServiceOrgInvitationURI(path(new String[] { "ServiceOrgType", "ServiceOrg", "ServiceOrgSubService", "ServiceOrgInvitation" }, ids));
	}

	public static class ServiceOrgInvitationURI extends URI {

		ServiceOrgInvitationURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<ServiceOrgInvitationURI> getQueryString() {
			return (QueryString<ServiceOrgInvitationURI>) super.getQueryString();
		}

		@Override
		public AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgInvitation GET() throws ResourceException {
			return (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgInvitation) super.GET();
		}

		@Override
		public AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgInvitation[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgInvitation[].class);
		}

		public String getServiceName() {
			return getIdentifier("serviceorgtype");
		}

		public String getZsoid() {
			return getIdentifier("serviceorg");
		}

		public String getZuid() {
			return getIdentifier("serviceorgsubservice");
		}

		public String getEmailId() {
			return getIdentifier("serviceorginvitation");
		}
	}

	public static ServiceOrgKYCURI getServiceOrgKYCURI(Object... ids) {
		return new ServiceOrgKYCURI(path(new String[] { "ServiceOrgType", "ServiceOrg", "ServiceOrgKYC" }, ids));
	}

	public static class ServiceOrgKYCURI extends URI {

		ServiceOrgKYCURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<ServiceOrgKYCURI> getQueryString() {
			return (QueryString<ServiceOrgKYCURI>) super.getQueryString();
		}

		@Override
		public AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC GET() throws ResourceException {
			return (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC) super.GET();
		}

		@Override
		public AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC[].class);
		}

		public String getServiceName() {
			return getIdentifier("serviceorgtype");
		}

		public String getZsoid() {
			return getIdentifier("serviceorg");
		}

		public String getZuid() {
			return getIdentifier("serviceorgkyc");
		}
	}

	public static ServiceOrgKYCContactURI getServiceOrgKYCContactURI(Object... ids) {
		return new ServiceOrgKYCContactURI(path(new String[] { "ServiceOrgType", "ServiceOrg", "ServiceOrgKYC", "ServiceOrgKYCContact" }, ids));
	}

	public static class ServiceOrgKYCContactURI extends URI {

		ServiceOrgKYCContactURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<ServiceOrgKYCContactURI> getQueryString() {
			return (QueryString<ServiceOrgKYCContactURI>) super.getQueryString();
		}

		@Override
		public AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC.ServiceOrgKYCContact GET() throws ResourceException {
			return (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC.ServiceOrgKYCContact) super.GET();
		}

		@Override
		public AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC.ServiceOrgKYCContact[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC.ServiceOrgKYCContact[].class);
		}

		public String getServiceName() {
			return getIdentifier("serviceorgtype");
		}

		public String getZsoid() {
			return getIdentifier("serviceorg");
		}

		public String getZuid() {
			return getIdentifier("serviceorgkyc");
		}

		public String getEmailId() {
			return getIdentifier("serviceorgkyccontact");
		}
	}

	public static ServiceOrgLogoURI getServiceOrgLogoURI(Object... ids) {
		return new ServiceOrgLogoURI(path(new String[] { "ServiceOrgType", "ServiceOrg", "ServiceOrgLogo" }, ids));
	}

	public static class ServiceOrgLogoURI extends URI {

		ServiceOrgLogoURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<ServiceOrgLogoURI> getQueryString() {
			return (QueryString<ServiceOrgLogoURI>) super.getQueryString();
		}

		@Override
		public AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgLogo GET() throws ResourceException {
			return (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgLogo) super.GET();
		}

		@Override
		public AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgLogo[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgLogo[].class);
		}

		public String getServiceName() {
			return getIdentifier("serviceorgtype");
		}

		public String getZsoid() {
			return getIdentifier("serviceorg");
		}

		public String getViewPermission() {
			return getIdentifier("serviceorglogo");
		}
	}

	public static ServiceOrgMemberURI getServiceOrgMemberURI(Object... ids) {
		return new ServiceOrgMemberURI(path(new String[] { "ServiceOrgType", "ServiceOrg", "ServiceOrgSubService", "ServiceOrgMember" }, ids));
	}

	public static class ServiceOrgMemberURI extends URI {

		ServiceOrgMemberURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<ServiceOrgMemberURI> getQueryString() {
			return (QueryString<ServiceOrgMemberURI>) super.getQueryString();
		}

		@Override
		public AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember GET() throws ResourceException {
			return (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember) super.GET();
		}

		@Override
		public AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember[].class);
		}

		public String getServiceName() {
			return getIdentifier("serviceorgtype");
		}

		public String getZsoid() {
			return getIdentifier("serviceorg");
		}

		public String getZuid() {
			return getIdentifier("serviceorgsubservice");
		}
	}

	public static ServiceOrgOAuthAccessGrantURI getServiceOrgOAuthAccessGrantURI(Object... ids) {
		return new ServiceOrgOAuthAccessGrantURI(path(new String[] { "ServiceOrgType", "ServiceOrg", "ServiceOrgSubService", "ServiceOrgOAuthAccessGrant" }, ids));
	}

	public static class ServiceOrgOAuthAccessGrantURI extends URI {

		ServiceOrgOAuthAccessGrantURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<ServiceOrgOAuthAccessGrantURI> getQueryString() {
			return (QueryString<ServiceOrgOAuthAccessGrantURI>) super.getQueryString();
		}

		@Override
		public AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgOAuthAccessGrant GET() throws ResourceException {
			return (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgOAuthAccessGrant) super.GET();
		}

		@Override
		public AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgOAuthAccessGrant[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgOAuthAccessGrant[].class);
		}

		public String getServiceName() {
			return getIdentifier("serviceorgtype");
		}

		public String getZsoid() {
			return getIdentifier("serviceorg");
		}

		public String getZuid() {
			return getIdentifier("serviceorgsubservice");
		}

		public String getClientZid() {
			return getIdentifier("serviceorgoauthaccessgrant");
		}
	}

	public static ServiceOrgPropertiesURI getServiceOrgPropertiesURI(Object... ids) {
		return new ServiceOrgPropertiesURI(path(new String[] { "ServiceOrgType", "ServiceOrg", "ServiceOrgProperties" }, ids));
	}

	public static class ServiceOrgPropertiesURI extends URI {

		ServiceOrgPropertiesURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<ServiceOrgPropertiesURI> getQueryString() {
			return (QueryString<ServiceOrgPropertiesURI>) super.getQueryString();
		}

		@Override
		public AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgProperties GET() throws ResourceException {
			return (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgProperties) super.GET();
		}

		@Override
		public AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgProperties[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgProperties[].class);
		}

		public String getServiceName() {
			return getIdentifier("serviceorgtype");
		}

		public String getZsoid() {
			return getIdentifier("serviceorg");
		}

		public String getPropName() {
			return getIdentifier("serviceorgproperties");
		}
	}

	public static ServiceOrgSubServiceURI getServiceOrgSubServiceURI(Object... ids) {
		return new ServiceOrgSubServiceURI(path(new String[] { "ServiceOrgType", "ServiceOrg", "ServiceOrgSubService" }, ids));
	}

	public static class ServiceOrgSubServiceURI extends URI {

		ServiceOrgSubServiceURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<ServiceOrgSubServiceURI> getQueryString() {
			return (QueryString<ServiceOrgSubServiceURI>) super.getQueryString();
		}

		@Override
		public AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService GET() throws ResourceException {
			return (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService) super.GET();
		}

		@Override
		public AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService[].class);
		}

		public String getServiceName() {
			return getIdentifier("serviceorgtype");
		}

		public String getZsoid() {
			return getIdentifier("serviceorg");
		}

		public String getZuid() {
			return getIdentifier("serviceorgsubservice");
		}
	}

	public static ServiceOrgTypeURI getServiceOrgTypeURI(Object... ids) {
		return new ServiceOrgTypeURI(path(new String[] { "ServiceOrgType" }, ids));
	}

	public static class ServiceOrgTypeURI extends URI {

		ServiceOrgTypeURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<ServiceOrgTypeURI> getQueryString() {
			return (QueryString<ServiceOrgTypeURI>) super.getQueryString();
		}

		@Override
		public AccountsInternalProto.ServiceOrgType GET() throws ResourceException {
			return (AccountsInternalProto.ServiceOrgType) super.GET();
		}

		@Override
		public AccountsInternalProto.ServiceOrgType[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsInternalProto.ServiceOrgType[].class);
		}

		public String getServiceName() {
			return getIdentifier("serviceorgtype");
		}
	}

	public static ServiceOrgZAIDURI getServiceOrgZAIDURI(Object... ids) {
		return new ServiceOrgZAIDURI(path(new String[] { "ServiceOrgType", "ServiceOrg", "ServiceOrgZAID" }, ids));
	}

	public static class ServiceOrgZAIDURI extends URI {

		ServiceOrgZAIDURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<ServiceOrgZAIDURI> getQueryString() {
			return (QueryString<ServiceOrgZAIDURI>) super.getQueryString();
		}

		@Override
		public AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgZAID GET() throws ResourceException {
			return (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgZAID) super.GET();
		}

		@Override
		public AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgZAID[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgZAID[].class);
		}

		public String getServiceName() {
			return getIdentifier("serviceorgtype");
		}

		public String getZsoid() {
			return getIdentifier("serviceorg");
		}

		public String getZaid() {
			return getIdentifier("serviceorgzaid");
		}
	}

	/** The tables of the resources, each with its columns. */
	public static class RESOURCE {

		public enum CACHEDATASTORE implements ResourceColumn {
			EXPIRY_TIME("expiry_time"), VALUE("value"), KEY("key");

			private final String column;

			CACHEDATASTORE(String column) {
				this.column = column;
			}

			public static String table() {
				return "CacheDataStore";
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

		public enum ISCUSERTICKETUSAGE implements ResourceColumn {
			TOKEN_ACCESSED_TIME("token_accessed_time"), TOKEN_ACCESSED_IP("token_accessed_ip"), USER_AGENT("user_agent");

			private final String column;

			ISCUSERTICKETUSAGE(String column) {
				this.column = column;
			}

			public static String table() {
				return "ISCUserTicketUsage";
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

		public enum INVITEDUSERDETAILS implements ResourceColumn {
			EMAIL_ID("email_id"), ORG_ID("org_id"), STATUS("status"), ARGS_DATA("args_data"), INVITATION_TIME("invitation_time"), ORG_TYPE("org_type");

			private final String column;

			INVITEDUSERDETAILS(String column) {
				this.column = column;
			}

			public static String table() {
				return "InvitedUserDetails";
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

		public enum OAUTHTOKENUSAGE implements ResourceColumn {
			CLIENT_ACCESSED_TIME("client_accessed_time"), CLIENT_ACCESSED_IP("client_accessed_ip"), USER_ID("user_id"), CLIENT_ID("client_id");

			private final String column;

			OAUTHTOKENUSAGE(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthTokenUsage";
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

		public enum ROLEACCESSCHECK implements ResourceColumn {
			ROLE("role");

			private final String column;

			ROLEACCESSCHECK(String column) {
				this.column = column;
			}

			public static String table() {
				return "RoleAccessCheck";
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

		public enum ROLERESOURCEMAPPINGS implements ResourceColumn {
			RESOURCE("resource"), OPERATIONS_ALLOWED("operations_allowed"), INHERIT_ALLOWED("inherit_allowed");

			private final String column;

			ROLERESOURCEMAPPINGS(String column) {
				this.column = column;
			}

			public static String table() {
				return "RoleResourceMappings";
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

		public enum SOOAUTHACCESSGRANTSCOPES implements ResourceColumn {
			SCOPE_ID("scope_id"), ALLOWED_OPERATIONS("allowed_operations");

			private final String column;

			SOOAUTHACCESSGRANTSCOPES(String column) {
				this.column = column;
			}

			public static String table() {
				return "SOOAuthAccessGrantScopes";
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

		public enum SERVICEORG implements ResourceColumn {
			ZSOID("zsoid"), ORG_NAME("org_name"), DESCRIPTION("description"), MODIFIED_TIME("modified_time"), CREATED_BY("created_by"), IS_EXPOSED("is_exposed"), ENVIRONMENT("environment");

			private final String column;

			SERVICEORG(String column) {
				this.column = column;
			}

			public static String table() {
				return "ServiceOrg";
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

		public enum SERVICEORGACCOUNTMAPPING implements ResourceColumn {
			ACCOUNT_TYPE("account_type"), ACCOUNT_NAME("account_name");

			private final String column;

			SERVICEORGACCOUNTMAPPING(String column) {
				this.column = column;
			}

			public static String table() {
				return "ServiceOrgAccountMapping";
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

		public enum SERVICEORGADDRESS implements ResourceColumn {
			STREET_ADDRESS("street_address"), STATE("state"), POSTAL_CODE("postal_code"), PHONE("phone"), FAX("fax"), MOBILE("mobile"), CITY("city"), COUNTRY("country"), WEBSITE_URL("website_url"), BLOG_URL("blog_url"), POST_BOX("post_box"), LINKEDIN_URL("linkedin_url"), FLICKR_URL("flickr_url"), DELICIOUS_URL("delicious_url"), TIMEZONE("timezone"), LANGUAGE("language"), AMAZON_URL("amazon_url"), ADDRESS_TYPE("address_type");

			private final String column;

			SERVICEORGADDRESS(String column) {
				this.column = column;
			}

			public static String table() {
				return "ServiceOrgAddress";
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

		public enum SERVICEORGDOMAIN implements ResourceColumn {
			ZSOID("zsoid"), DOMAIN("domain"), IS_PRIMARY("is_primary"), MODIFIED_TIME("modified_time"), CREATED_TIME("created_time");

			private final String column;

			SERVICEORGDOMAIN(String column) {
				this.column = column;
			}

			public static String table() {
				return "ServiceOrgDomain";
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

		public enum SERVICEORGINVITATION implements ResourceColumn {
			EMAIL_ID("email_id"), CREATED_TIME("created_time"), STATUS("status"), IDP("idp"), FIRST_NAME("first_name"), LAST_NAME("last_name"), ACCEPT_URL("accept_url"), REJECT_URL("reject_url"), INVITED_BY("invited_by"), ARGS_DATA("args_data"), USER_ROLE("user_role"), USER_TYPE("user_type"), RESEND_LIMIT("resend_limit");

			private final String column;

			SERVICEORGINVITATION(String column) {
				this.column = column;
			}

			public static String table() {
				return "ServiceOrgInvitation";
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

		public enum SERVICEORGKYC implements ResourceColumn {
			ZUID("zuid"), ORG_CONTACT_EMAILID("org_contact_emailid"), EMPLOYEE_COUNT("employee_count"), INDUSTRY("industry"), ORGANISATION_NAME("organisation_name"), FIRST_NAME("first_name"), LAST_NAME("last_name"), MOBILE_NUMBER("mobile_number"), DESIGNATION("designation"), RESOURCE_INSTANCE("resource_instance");

			private final String column;

			SERVICEORGKYC(String column) {
				this.column = column;
			}

			public static String table() {
				return "ServiceOrgKYC";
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

		public enum SERVICEORGKYCCONTACT implements ResourceColumn {
			EMAIL_ID("email_id"), FIRST_NAME("first_name"), LAST_NAME("last_name"), DATA_PROTECTION_OFFICER("data_protection_officer"), PRIVACY_REPRESENTATIVE("privacy_representative"), ACCOUNT_DISPUTE_RESOLUTION("account_dispute_resolution"), BREACH_NOTIFICATION("breach_notification"), SUBPROCESSOR_NOTIFICATION("subprocessor_notification");

			private final String column;

			SERVICEORGKYCCONTACT(String column) {
				this.column = column;
			}

			public static String table() {
				return "ServiceOrgKYCContact";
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

		public enum SERVICEORGLOGO implements ResourceColumn {
			VIEW_PERMISSION("view_permission"), MODIFIED_TIME("modified_time"), CREATED_TIME("created_time");

			private final String column;

			SERVICEORGLOGO(String column) {
				this.column = column;
			}

			public static String table() {
				return "ServiceOrgLogo";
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

		public enum SERVICEORGMEMBER implements ResourceColumn {
			ZUID("zuid"), IS_ACTIVE("is_active"), USER_ROLE("user_role"), USER_TYPE("user_type"), MODIFIED_TIME("modified_time"), CREATED_TIME("created_time");

			private final String column;

			SERVICEORGMEMBER(String column) {
				this.column = column;
			}

			public static String table() {
				return "ServiceOrgMember";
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

		public enum SERVICEORGMEMBERROLE implements ResourceColumn {
			ZARID("zarid");

			private final String column;

			SERVICEORGMEMBERROLE(String column) {
				this.column = column;
			}

			public static String table() {
				return "ServiceOrgMemberRole";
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

		public enum SERVICEORGOAUTHACCESSGRANT implements ResourceColumn {
			CLIENT_ZID("client_zid"), IP_ADDRESS("ip_address"), USER_AGENT("user_agent");

			private final String column;

			SERVICEORGOAUTHACCESSGRANT(String column) {
				this.column = column;
			}

			public static String table() {
				return "ServiceOrgOAuthAccessGrant";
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

		public enum SERVICEORGPROPERTIES implements ResourceColumn {
			PROP_NAME("prop_name"), PROP_VALUE("prop_value");

			private final String column;

			SERVICEORGPROPERTIES(String column) {
				this.column = column;
			}

			public static String table() {
				return "ServiceOrgProperties";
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

		public enum SERVICEORGSUBSERVICE implements ResourceColumn {
			SUB_ORG_TYPE("sub_org_type"), MIGRATED_TO_ORG("migrated_to_org"), DESCRIPTION("description"), ACCOUNT_STATUS("account_status"), ZUID("zuid"), PARENT_ZAAID("parent_zaaid"), DIRECTORY_ZAAID("directory_zaaid"), PARENT_ORG_TYPE("parent_org_type"), CREATED_TIME("created_time"), IS_EXPOSED("is_exposed"), ENVIRONMENT("environment");

			private final String column;

			SERVICEORGSUBSERVICE(String column) {
				this.column = column;
			}

			public static String table() {
				return "ServiceOrgSubService";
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

		public enum SERVICEORGTYPE implements ResourceColumn {
			ORG_TYPE("org_type"), SERVICE_NAME("service_name");

			private final String column;

			SERVICEORGTYPE(String column) {
				this.column = column;
			}

			public static String table() {
				return "ServiceOrgType";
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

		public enum SERVICEORGZAID implements ResourceColumn {
			ZAID("zaid");

			private final String column;

			SERVICEORGZAID(String column) {
				this.column = column;
			}

			public static String table() {
				return "ServiceOrgZAID";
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

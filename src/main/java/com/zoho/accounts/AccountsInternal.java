/*
 * Declares the resources of one REST context and gives typed ways to address them. A static block
 * registers every resource with the shared Accounts registry when the class is initialised, giving
 * its table, identifier column, parent and children. The parent links form two trees, rooted at
 * RoleAccessCheck and ServiceOrgType, plus four resources with neither parent nor children. Each
 * get...URI factory hands Accounts.path the chain of resource names from a root down to the wanted
 * resource, together with the caller's identifiers, and wraps the resulting path in a TypedURI
 * subclass whose getters read one identifier per level back out. The nested RESOURCE enums list
 * each table's columns and give its table and SQL names.
 */
package com.zoho.accounts;

import com.google.protobuf.Message;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto.ResourceMetaData;
import com.zoho.resource.URI;

/**
 * Resources of the REST context "AccountsInternal": the messages of AccountsInternalProto. Each resource is registered with its
 * table, identifier and parent; get&lt;Resource&gt;URI builds the URI of a resource from the identifiers
 * of its ancestors and its own, and RESOURCE names the tables and their columns.
 */
public class AccountsInternal {

	/**
	 * Passed as the context to every registration, to every typed URI constructor and to setPath.
	 * It is a compile-time constant, so code elsewhere that only reads it gets the inlined value,
	 * and that read does not run the static block below.
	 */
	public static final String CONTEXT = "AccountsInternal";

	static {
		// The block runs once, when the class is initialised, for example on the first call to one
		// of its static methods. Top-level resources pass null as parent. Each parent is
		// registered above every resource that names it as parent, so a new resource should follow
		// the same order.
		register("CacheDataStore", "IAMCacheDataStore", "key", null, AccountsInternalProto.CacheDataStore.getDefaultInstance());
		register("ISCUserTicketUsage", "IAMISCUserTicketUsage", "token_accessed_time", null, AccountsInternalProto.ISCUserTicketUsage.getDefaultInstance());
		register("InvitedUserDetails", "IAMInvitedUserDetails", "email_id", null, AccountsInternalProto.InvitedUserDetails.getDefaultInstance());
		register("OAuthTokenUsage", "IAMOAuthTokenUsage", "user_id", null, AccountsInternalProto.OAuthTokenUsage.getDefaultInstance());
		// The children listed here are exactly the resources that name this one as parent further
		// down. A resource added under RoleAccessCheck has to appear in both places.
		register("RoleAccessCheck", "IAMRoleAccessCheck", "role", null, AccountsInternalProto.RoleAccessCheck.getDefaultInstance(), "RoleResourceMappings");
		// Table, identifier and parent belong to RoleResourceMappings, but the default instance is
		// the message nested inside RoleAccessCheck, because message nesting follows the parent
		// chain.
		register("RoleResourceMappings", "IAMRoleResourceMappings", "resource", "RoleAccessCheck", AccountsInternalProto.RoleAccessCheck.RoleResourceMappings.getDefaultInstance());
		// ServiceOrgType has two children: ServiceOrg, and ServiceOrgDomain, which hangs directly
		// off the type and not off an org.
		register("ServiceOrgType", "IAMServiceOrgType", "org_type", null, AccountsInternalProto.ServiceOrgType.getDefaultInstance(), "ServiceOrg", "ServiceOrgDomain");
		// The seven children listed here each pass "ServiceOrg" as their parent below. Their URIs
		// all go through ServiceOrgType and ServiceOrg before reaching their own level.
		register("ServiceOrg", "IAMServiceOrg", "zsoid", "ServiceOrgType", AccountsInternalProto.ServiceOrgType.ServiceOrg.getDefaultInstance(), "ServiceOrgAccountMapping", "ServiceOrgAddress", "ServiceOrgKYC", "ServiceOrgLogo", "ServiceOrgProperties", "ServiceOrgSubService", "ServiceOrgZAID");
		register("ServiceOrgAccountMapping", "IAMServiceOrgAccountMapping", "account_name", "ServiceOrg", AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgAccountMapping.getDefaultInstance());
		register("ServiceOrgAddress", "IAMServiceOrgAddress", "address_type", "ServiceOrg", AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgAddress.getDefaultInstance());
		register("ServiceOrgKYC", "IAMServiceOrgKYC", "zuid", "ServiceOrg", AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC.getDefaultInstance(), "ServiceOrgKYCContact");
		register("ServiceOrgKYCContact", "IAMServiceOrgKYCContact", "email_id", "ServiceOrgKYC", AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC.ServiceOrgKYCContact.getDefaultInstance());
		// This is the only registration with a null identifier column.
		register("ServiceOrgLogo", "IAMServiceOrgLogo", null, "ServiceOrg", AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgLogo.getDefaultInstance());
		register("ServiceOrgProperties", "IAMServiceOrgProperties", "prop_name", "ServiceOrg", AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgProperties.getDefaultInstance());
		// ServiceOrgSubService is the parent of three resources, and ServiceOrgMember and
		// ServiceOrgOAuthAccessGrant each add one more level beneath it. Those deeper chains are
		// the four- and five-level paths built further down.
		register("ServiceOrgSubService", "IAMServiceOrgSubService", "sub_org_type", "ServiceOrg", AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.getDefaultInstance(), "ServiceOrgInvitation", "ServiceOrgMember", "ServiceOrgOAuthAccessGrant");
		register("ServiceOrgInvitation", "IAMServiceOrgInvitation", "email_id", "ServiceOrgSubService", AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgInvitation.getDefaultInstance());
		register("ServiceOrgMember", "IAMServiceOrgMember", "zuid", "ServiceOrgSubService", AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember.getDefaultInstance(), "ServiceOrgMemberRole");
		register("ServiceOrgMemberRole", "IAMServiceOrgMemberRole", "zarid", "ServiceOrgMember", AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember.ServiceOrgMemberRole.getDefaultInstance());
		register("ServiceOrgOAuthAccessGrant", "IAMServiceOrgOAuthAccessGrant", "client_zid", "ServiceOrgSubService", AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgOAuthAccessGrant.getDefaultInstance(), "SOOAuthAccessGrantScopes");
		register("SOOAuthAccessGrantScopes", "IAMSOOAuthAccessGrantScopes", "scope_id", "ServiceOrgOAuthAccessGrant", AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgOAuthAccessGrant.SOOAuthAccessGrantScopes.getDefaultInstance());
		register("ServiceOrgZAID", "IAMServiceOrgZAID", "zaid", "ServiceOrg", AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgZAID.getDefaultInstance());
		register("ServiceOrgDomain", "IAMServiceOrgDomain", "domain", "ServiceOrgType", AccountsInternalProto.ServiceOrgType.ServiceOrgDomain.getDefaultInstance());
	}

	/**
	 * Adds CONTEXT to each registration, so the registry keeps these resources under this context.
	 * When a call passes no trailing names, children is an empty array and not null.
	 */
	private static void register(String name, String tableName, String identifier, String parent, Message defaultInstance, String... children) {
		Accounts.register(CONTEXT, name, tableName, identifier, parent, defaultInstance, children);
	}

	/**
	 * Used by every RESOURCE enum's sqlname(). It converts the lowercase table name through the
	 * shared Accounts logic, so the SQL naming rule is defined in one place for all contexts.
	 */
	static String sqlName(String resourceName) {
		return Accounts.sqlName(resourceName);
	}

	/**
	 * Called by every get...URI factory, which gives it the root-first chain of resource names and
	 * the caller's identifiers unchanged.
	 */
	static String path(String[] resources, Object[] ids) {
		return Accounts.path(resources, ids);
	}

	/** A URI of this context from resource names and identifiers given in turn. */
	public static URI setPath(Object... resourcesAndIds) {
		// Builds the path by hand instead of going through path(). Arguments alternate as name,
		// id, name, id, and so on.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < resourcesAndIds.length; i++) {
			// String.valueOf turns a null argument into the text "null" rather than throwing, so a
			// null id ends up inside the path.
			String part = String.valueOf(resourcesAndIds[i]);
			// Even positions are resource names and are lowercased. Odd positions are identifiers
			// and are kept as given, with "/" between parts. For example,
			// setPath("ServiceOrgType", "Crm", "ServiceOrg", 12) gives
			// "serviceorgtype/Crm/serviceorg/12". With no arguments the path is empty.
			sb.append(i == 0 ? "" : "/").append(i % 2 == 0 ? part.toLowerCase() : part);
		}
		return URI.getInstance(CONTEXT, sb.toString());
	}

	/**
	 * CacheDataStore has no parent, so the chain holds only its own name and at most one
	 * identifier is meaningful.
	 */
	public static CacheDataStoreURI getCacheDataStoreURI(Object... ids) {
		return new CacheDataStoreURI(path(new String[] { "CacheDataStore" }, ids));
	}

	/**
	 * Typed URIs take a self type, so inherited fluent methods can return CacheDataStoreURI, and
	 * the message class, which ties the URI to the registered CacheDataStore message.
	 */
	public static class CacheDataStoreURI extends TypedURI<CacheDataStoreURI, AccountsInternalProto.CacheDataStore> {

		/**
		 * The constructor is package-private, so callers outside the package obtain instances
		 * through the static factory, which builds the path.
		 */
		CacheDataStoreURI(String path) {
			super(CONTEXT, path, AccountsInternalProto.CacheDataStore.class);
		}

		/**
		 * Reads the identifier stored under the lowercase resource name. The getter is named after
		 * the identifier column "key" registered for this resource; every other getter follows the
		 * same pattern.
		 */
		public String getKey() {
			return getIdentifier("cachedatastore");
		}
	}

	public static ISCUserTicketUsageURI getISCUserTicketUsageURI(Object... ids) {
		return new ISCUserTicketUsageURI(path(new String[] { "ISCUserTicketUsage" }, ids));
	}

	public static class ISCUserTicketUsageURI extends TypedURI<ISCUserTicketUsageURI, AccountsInternalProto.ISCUserTicketUsage> {

		ISCUserTicketUsageURI(String path) {
			super(CONTEXT, path, AccountsInternalProto.ISCUserTicketUsage.class);
		}

		/**
		 * Returns a String even though the column name suggests a time, because getIdentifier
		 * yields the raw path segment.
		 */
		public String getTokenAccessedTime() {
			return getIdentifier("iscuserticketusage");
		}
	}

	public static InvitedUserDetailsURI getInvitedUserDetailsURI(Object... ids) {
		return new InvitedUserDetailsURI(path(new String[] { "InvitedUserDetails" }, ids));
	}

	public static class InvitedUserDetailsURI extends TypedURI<InvitedUserDetailsURI, AccountsInternalProto.InvitedUserDetails> {

		InvitedUserDetailsURI(String path) {
			super(CONTEXT, path, AccountsInternalProto.InvitedUserDetails.class);
		}

		public String getEmailId() {
			return getIdentifier("inviteduserdetails");
		}
	}

	public static OAuthTokenUsageURI getOAuthTokenUsageURI(Object... ids) {
		return new OAuthTokenUsageURI(path(new String[] { "OAuthTokenUsage" }, ids));
	}

	public static class OAuthTokenUsageURI extends TypedURI<OAuthTokenUsageURI, AccountsInternalProto.OAuthTokenUsage> {

		OAuthTokenUsageURI(String path) {
			super(CONTEXT, path, AccountsInternalProto.OAuthTokenUsage.class);
		}

		public String getUserId() {
			return getIdentifier("oauthtokenusage");
		}
	}

	/**
	 * Only the RoleAccessCheck level is addressable here. The chain stops at the root, so its
	 * registered child RoleResourceMappings cannot be reached through this URI.
	 */
	public static RoleAccessCheckURI getRoleAccessCheckURI(Object... ids) {
		return new RoleAccessCheckURI(path(new String[] { "RoleAccessCheck" }, ids));
	}

	public static class RoleAccessCheckURI extends TypedURI<RoleAccessCheckURI, AccountsInternalProto.RoleAccessCheck> {

		RoleAccessCheckURI(String path) {
			super(CONTEXT, path, AccountsInternalProto.RoleAccessCheck.class);
		}

		public String getRole() {
			return getIdentifier("roleaccesscheck");
		}
	}

	/**
	 * This is the deepest chain in the context, with five levels from ServiceOrgType down to
	 * SOOAuthAccessGrantScopes, matching the parent links in the static block. The ids go to
	 * path() in the same call, so their meaning depends on the level each one is read back from by
	 * the getters below.
	 */
	public static SOOAuthAccessGrantScopesURI getSOOAuthAccessGrantScopesURI(Object... ids) {
		return new SOOAuthAccessGrantScopesURI(path(new String[] { "ServiceOrgType", "ServiceOrg", "ServiceOrgSubService", "ServiceOrgOAuthAccessGrant", "SOOAuthAccessGrantScopes" }, ids));
	}

	public static class SOOAuthAccessGrantScopesURI extends TypedURI<SOOAuthAccessGrantScopesURI, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgOAuthAccessGrant.SOOAuthAccessGrantScopes> {

		SOOAuthAccessGrantScopesURI(String path) {
			super(CONTEXT, path, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgOAuthAccessGrant.SOOAuthAccessGrantScopes.class);
		}

		/**
		 * One getter per level of the chain. Each reads the identifier under that level's
		 * lowercase name, and each is named after the identifier column registered for that level.
		 */
		public String getOrgType() {
			return getIdentifier("serviceorgtype");
		}

		public String getZsoid() {
			return getIdentifier("serviceorg");
		}

		public String getSubOrgType() {
			return getIdentifier("serviceorgsubservice");
		}

		public String getClientZid() {
			return getIdentifier("serviceorgoauthaccessgrant");
		}

		public String getScopeId() {
			return getIdentifier("sooauthaccessgrantscopes");
		}
	}

	/**
	 * The two-level chain means a ServiceOrg is always addressed within its ServiceOrgType. The
	 * ids are read back by getOrgType and getZsoid.
	 */
	public static ServiceOrgURI getServiceOrgURI(Object... ids) {
		return new ServiceOrgURI(path(new String[] { "ServiceOrgType", "ServiceOrg" }, ids));
	}

	public static class ServiceOrgURI extends TypedURI<ServiceOrgURI, AccountsInternalProto.ServiceOrgType.ServiceOrg> {

		ServiceOrgURI(String path) {
			super(CONTEXT, path, AccountsInternalProto.ServiceOrgType.ServiceOrg.class);
		}

		public String getOrgType() {
			return getIdentifier("serviceorgtype");
		}

		public String getZsoid() {
			return getIdentifier("serviceorg");
		}
	}

	public static ServiceOrgAccountMappingURI getServiceOrgAccountMappingURI(Object... ids) {
		return new ServiceOrgAccountMappingURI(path(new String[] { "ServiceOrgType", "ServiceOrg", "ServiceOrgAccountMapping" }, ids));
	}

	public static class ServiceOrgAccountMappingURI extends TypedURI<ServiceOrgAccountMappingURI, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgAccountMapping> {

		ServiceOrgAccountMappingURI(String path) {
			super(CONTEXT, path, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgAccountMapping.class);
		}

		public String getOrgType() {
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

	public static class ServiceOrgAddressURI extends TypedURI<ServiceOrgAddressURI, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgAddress> {

		ServiceOrgAddressURI(String path) {
			super(CONTEXT, path, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgAddress.class);
		}

		public String getOrgType() {
			return getIdentifier("serviceorgtype");
		}

		public String getZsoid() {
			return getIdentifier("serviceorg");
		}

		public String getAddressType() {
			return getIdentifier("serviceorgaddress");
		}
	}

	/**
	 * The chain goes straight from ServiceOrgType to ServiceOrgDomain because ServiceOrgDomain was
	 * registered with ServiceOrgType as parent. No zsoid level sits in this path, even though the
	 * SERVICEORGDOMAIN enum lists a ZSOID column.
	 */
	public static ServiceOrgDomainURI getServiceOrgDomainURI(Object... ids) {
		return new ServiceOrgDomainURI(path(new String[] { "ServiceOrgType", "ServiceOrgDomain" }, ids));
	}

	public static class ServiceOrgDomainURI extends TypedURI<ServiceOrgDomainURI, AccountsInternalProto.ServiceOrgType.ServiceOrgDomain> {

		ServiceOrgDomainURI(String path) {
			super(CONTEXT, path, AccountsInternalProto.ServiceOrgType.ServiceOrgDomain.class);
		}

		public String getOrgType() {
			return getIdentifier("serviceorgtype");
		}

		public String getDomain() {
			return getIdentifier("serviceorgdomain");
		}
	}

	/**
	 * There are four levels here, and ServiceOrgSubService sits between the org and the
	 * invitation. An invitation URI therefore needs the sub-org type as well as the org type and
	 * zsoid.
	 */
	public static ServiceOrgInvitationURI getServiceOrgInvitationURI(Object... ids) {
		return new ServiceOrgInvitationURI(path(new String[] { "ServiceOrgType", "ServiceOrg", "ServiceOrgSubService", "ServiceOrgInvitation" }, ids));
	}

	public static class ServiceOrgInvitationURI extends TypedURI<ServiceOrgInvitationURI, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgInvitation> {

		ServiceOrgInvitationURI(String path) {
			super(CONTEXT, path, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgInvitation.class);
		}

		public String getOrgType() {
			return getIdentifier("serviceorgtype");
		}

		public String getZsoid() {
			return getIdentifier("serviceorg");
		}

		public String getSubOrgType() {
			return getIdentifier("serviceorgsubservice");
		}

		public String getEmailId() {
			return getIdentifier("serviceorginvitation");
		}
	}

	/**
	 * ServiceOrgKYC is keyed by zuid under a ServiceOrg. Its child ServiceOrgKYCContact adds one
	 * more level beneath it.
	 */
	public static ServiceOrgKYCURI getServiceOrgKYCURI(Object... ids) {
		return new ServiceOrgKYCURI(path(new String[] { "ServiceOrgType", "ServiceOrg", "ServiceOrgKYC" }, ids));
	}

	public static class ServiceOrgKYCURI extends TypedURI<ServiceOrgKYCURI, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC> {

		ServiceOrgKYCURI(String path) {
			super(CONTEXT, path, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC.class);
		}

		public String getOrgType() {
			return getIdentifier("serviceorgtype");
		}

		public String getZsoid() {
			return getIdentifier("serviceorg");
		}

		/**
		 * This reads the KYC level's identifier, which is not the same value as the zuid used at
		 * the ServiceOrgMember level, because each getter reads its own level.
		 */
		public String getZuid() {
			return getIdentifier("serviceorgkyc");
		}
	}

	public static ServiceOrgKYCContactURI getServiceOrgKYCContactURI(Object... ids) {
		return new ServiceOrgKYCContactURI(path(new String[] { "ServiceOrgType", "ServiceOrg", "ServiceOrgKYC", "ServiceOrgKYCContact" }, ids));
	}

	public static class ServiceOrgKYCContactURI extends TypedURI<ServiceOrgKYCContactURI, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC.ServiceOrgKYCContact> {

		ServiceOrgKYCContactURI(String path) {
			super(CONTEXT, path, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC.ServiceOrgKYCContact.class);
		}

		public String getOrgType() {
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

	public static class ServiceOrgLogoURI extends TypedURI<ServiceOrgLogoURI, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgLogo> {

		ServiceOrgLogoURI(String path) {
			super(CONTEXT, path, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgLogo.class);
		}

		public String getOrgType() {
			return getIdentifier("serviceorgtype");
		}

		public String getZsoid() {
			return getIdentifier("serviceorg");
		}

		/**
		 * Reads the identifier under "serviceorglogo". The getter name follows the VIEW_PERMISSION
		 * column rather than a registered identifier, because none was registered for this
		 * resource.
		 */
		public String getViewPermission() {
			return getIdentifier("serviceorglogo");
		}
	}

	/**
	 * ServiceOrgMemberURI is the only typed URI here that has its own query string type.
	 */
	public static ServiceOrgMemberURI getServiceOrgMemberURI(Object... ids) {
		return new ServiceOrgMemberURI(path(new String[] { "ServiceOrgType", "ServiceOrg", "ServiceOrgSubService", "ServiceOrgMember" }, ids));
	}

	public static class ServiceOrgMemberURI extends TypedURI<ServiceOrgMemberURI, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember> {

		ServiceOrgMemberURI(String path) {
			super(CONTEXT, path, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember.class);
		}

		/**
		 * Narrows the return type so callers get ServiceOrgMemberURIQueryString without casting.
		 * The cast succeeds only if the inherited query string is of that class, which is what
		 * newQueryString below produces. Any other subtype would throw ClassCastException here.
		 */
		@Override
		public ServiceOrgMemberURIQueryString getQueryString() {
			return (ServiceOrgMemberURIQueryString) super.getQueryString();
		}

		/**
		 * This factory supplies the query string object, bound to this URI, that getQueryString
		 * above casts.
		 */
		@Override
		protected com.zoho.resource.QueryString<? extends com.zoho.resource.URI> newQueryString() {
			return new ServiceOrgMemberURIQueryString(this);
		}

		/**
		 * TypedQueryString takes the URI type and its own type, so its inherited methods can
		 * return this subclass. It adds no members of its own.
		 */
		public static class ServiceOrgMemberURIQueryString extends TypedQueryString<ServiceOrgMemberURI, ServiceOrgMemberURIQueryString> {

			ServiceOrgMemberURIQueryString(ServiceOrgMemberURI uri) {
				super(uri);
			}
		}

		public String getOrgType() {
			return getIdentifier("serviceorgtype");
		}

		public String getZsoid() {
			return getIdentifier("serviceorg");
		}

		public String getSubOrgType() {
			return getIdentifier("serviceorgsubservice");
		}

		public String getZuid() {
			return getIdentifier("serviceorgmember");
		}
	}

	/**
	 * ServiceOrgOAuthAccessGrantURI addresses a grant under a sub-service.
	 * SOOAuthAccessGrantScopesURI extends the same chain by one level.
	 */
	public static ServiceOrgOAuthAccessGrantURI getServiceOrgOAuthAccessGrantURI(Object... ids) {
		return new ServiceOrgOAuthAccessGrantURI(path(new String[] { "ServiceOrgType", "ServiceOrg", "ServiceOrgSubService", "ServiceOrgOAuthAccessGrant" }, ids));
	}

	public static class ServiceOrgOAuthAccessGrantURI extends TypedURI<ServiceOrgOAuthAccessGrantURI, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgOAuthAccessGrant> {

		ServiceOrgOAuthAccessGrantURI(String path) {
			super(CONTEXT, path, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgOAuthAccessGrant.class);
		}

		public String getOrgType() {
			return getIdentifier("serviceorgtype");
		}

		public String getZsoid() {
			return getIdentifier("serviceorg");
		}

		public String getSubOrgType() {
			return getIdentifier("serviceorgsubservice");
		}

		public String getClientZid() {
			return getIdentifier("serviceorgoauthaccessgrant");
		}
	}

	/**
	 * ServiceOrgProperties is keyed by prop_name within an org, so a property URI needs the org
	 * type, the zsoid and the property name.
	 */
	public static ServiceOrgPropertiesURI getServiceOrgPropertiesURI(Object... ids) {
		return new ServiceOrgPropertiesURI(path(new String[] { "ServiceOrgType", "ServiceOrg", "ServiceOrgProperties" }, ids));
	}

	public static class ServiceOrgPropertiesURI extends TypedURI<ServiceOrgPropertiesURI, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgProperties> {

		ServiceOrgPropertiesURI(String path) {
			super(CONTEXT, path, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgProperties.class);
		}

		public String getOrgType() {
			return getIdentifier("serviceorgtype");
		}

		public String getZsoid() {
			return getIdentifier("serviceorg");
		}

		public String getPropName() {
			return getIdentifier("serviceorgproperties");
		}
	}

	/**
	 * ServiceOrgSubService is the middle level shared by the invitation, member and access-grant
	 * chains; all of them begin with these three names.
	 */
	public static ServiceOrgSubServiceURI getServiceOrgSubServiceURI(Object... ids) {
		return new ServiceOrgSubServiceURI(path(new String[] { "ServiceOrgType", "ServiceOrg", "ServiceOrgSubService" }, ids));
	}

	public static class ServiceOrgSubServiceURI extends TypedURI<ServiceOrgSubServiceURI, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService> {

		ServiceOrgSubServiceURI(String path) {
			super(CONTEXT, path, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.class);
		}

		public String getOrgType() {
			return getIdentifier("serviceorgtype");
		}

		public String getZsoid() {
			return getIdentifier("serviceorg");
		}

		public String getSubOrgType() {
			return getIdentifier("serviceorgsubservice");
		}
	}

	/**
	 * This is the root of the ServiceOrg tree, and the chain has a single level.
	 */
	public static ServiceOrgTypeURI getServiceOrgTypeURI(Object... ids) {
		return new ServiceOrgTypeURI(path(new String[] { "ServiceOrgType" }, ids));
	}

	public static class ServiceOrgTypeURI extends TypedURI<ServiceOrgTypeURI, AccountsInternalProto.ServiceOrgType> {

		ServiceOrgTypeURI(String path) {
			super(CONTEXT, path, AccountsInternalProto.ServiceOrgType.class);
		}

		public String getOrgType() {
			return getIdentifier("serviceorgtype");
		}
	}

	/**
	 * ServiceOrgZAIDURI ends the ServiceOrg children. Like the others, it repeats the two parent
	 * levels before its own.
	 */
	public static ServiceOrgZAIDURI getServiceOrgZAIDURI(Object... ids) {
		return new ServiceOrgZAIDURI(path(new String[] { "ServiceOrgType", "ServiceOrg", "ServiceOrgZAID" }, ids));
	}

	public static class ServiceOrgZAIDURI extends TypedURI<ServiceOrgZAIDURI, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgZAID> {

		ServiceOrgZAIDURI(String path) {
			super(CONTEXT, path, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgZAID.class);
		}

		public String getOrgType() {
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

		public enum CACHEDATASTORE implements TableColumn {
			EXPIRY_TIME, VALUE, KEY, CREATED_TIME;

			/**
			 * Returns the lowercase resource name, the same string the typed URIs use as the
			 * identifier key for this level. It is not the prefixed table name passed to register.
			 */
			public static String table() {
				return "cachedatastore";
			}

			/**
			 * Passes table() through sqlName, so this and every other sqlname() follows the shared
			 * Accounts naming rule and not a string written here.
			 */
			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum ISCUSERTICKETUSAGE implements TableColumn {
			TOKEN_ACCESSED_TIME, TOKEN_ACCESSED_IP, USER_AGENT;

			public static String table() {
				return "iscuserticketusage";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum INVITEDUSERDETAILS implements TableColumn {
			EMAIL_ID, ORG_ID, STATUS, ARGS_DATA, INVITATION_TIME, ORG_TYPE;

			public static String table() {
				return "inviteduserdetails";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum OAUTHTOKENUSAGE implements TableColumn {
			CLIENT_ACCESSED_TIME, CLIENT_ACCESSED_IP, USER_ID, CLIENT_ID;

			public static String table() {
				return "oauthtokenusage";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum ROLEACCESSCHECK implements TableColumn {
			ROLE;

			public static String table() {
				return "roleaccesscheck";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum ROLERESOURCEMAPPINGS implements TableColumn {
			/**
			 * The RESOURCE constant is the identifier column registered for RoleResourceMappings.
			 * Inside this enum it hides the outer RESOURCE class name.
			 */
			RESOURCE, OPERATIONS_ALLOWED, INHERIT_ALLOWED;

			public static String table() {
				return "roleresourcemappings";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum SOOAUTHACCESSGRANTSCOPES implements TableColumn {
			SCOPE_ID, ALLOWED_OPERATIONS;

			public static String table() {
				return "sooauthaccessgrantscopes";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * SERVICEORG.ZSOID is the identifier column of the ServiceOrg level, the value getZsoid
		 * reads from a URI.
		 */
		public enum SERVICEORG implements TableColumn {
			ZSOID, ORG_NAME, DESCRIPTION, MODIFIED_TIME, CREATED_BY, IS_EXPOSED, ENVIRONMENT;

			public static String table() {
				return "serviceorg";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum SERVICEORGACCOUNTMAPPING implements TableColumn {
			ACCOUNT_TYPE, ACCOUNT_NAME;

			public static String table() {
				return "serviceorgaccountmapping";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum SERVICEORGADDRESS implements TableColumn {
			STREET_ADDRESS, STATE, POSTAL_CODE, PHONE, FAX, MOBILE, CITY, COUNTRY, WEBSITE_URL, BLOG_URL, POST_BOX, LINKEDIN_URL, FLICKR_URL, DELICIOUS_URL, TIMEZONE, LANGUAGE, AMAZON_URL, ADDRESS_TYPE;

			public static String table() {
				return "serviceorgaddress";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * ZSOID appears here as a plain column. In URIs the domain is addressed by org type and
		 * domain only.
		 */
		public enum SERVICEORGDOMAIN implements TableColumn {
			ZSOID, DOMAIN, IS_PRIMARY, MODIFIED_TIME, CREATED_TIME;

			public static String table() {
				return "serviceorgdomain";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum SERVICEORGINVITATION implements TableColumn {
			EMAIL_ID, CREATED_TIME, STATUS, IDP, FIRST_NAME, LAST_NAME, ACCEPT_URL, REJECT_URL, INVITED_BY, ARGS_DATA, USER_ROLE, USER_TYPE, RESEND_LIMIT;

			public static String table() {
				return "serviceorginvitation";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum SERVICEORGKYC implements TableColumn {
			ZUID, ORG_CONTACT_EMAILID, EMPLOYEE_COUNT, INDUSTRY, ORGANISATION_NAME, FIRST_NAME, LAST_NAME, MOBILE_NUMBER, DESIGNATION, RESOURCE_INSTANCE;

			public static String table() {
				return "serviceorgkyc";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum SERVICEORGKYCCONTACT implements TableColumn {
			EMAIL_ID, FIRST_NAME, LAST_NAME, DATA_PROTECTION_OFFICER, PRIVACY_REPRESENTATIVE, ACCOUNT_DISPUTE_RESOLUTION, BREACH_NOTIFICATION, SUBPROCESSOR_NOTIFICATION;

			public static String table() {
				return "serviceorgkyccontact";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum SERVICEORGLOGO implements TableColumn {
			VIEW_PERMISSION, MODIFIED_TIME, CREATED_TIME;

			public static String table() {
				return "serviceorglogo";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum SERVICEORGMEMBER implements TableColumn {
			ZUID, IS_ACTIVE, USER_ROLE, USER_TYPE, MODIFIED_TIME, CREATED_TIME;

			public static String table() {
				return "serviceorgmember";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum SERVICEORGMEMBERROLE implements TableColumn {
			ZARID;

			public static String table() {
				return "serviceorgmemberrole";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum SERVICEORGOAUTHACCESSGRANT implements TableColumn {
			CLIENT_ZID, IP_ADDRESS, USER_AGENT;

			public static String table() {
				return "serviceorgoauthaccessgrant";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum SERVICEORGPROPERTIES implements TableColumn {
			PROP_NAME, PROP_VALUE;

			public static String table() {
				return "serviceorgproperties";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * SUB_ORG_TYPE is the identifier read by getSubOrgType. The other columns, including ZUID,
		 * are plain columns of the sub-service row.
		 */
		public enum SERVICEORGSUBSERVICE implements TableColumn {
			SUB_ORG_TYPE, MIGRATED_TO_ORG, DESCRIPTION, ACCOUNT_STATUS, ZUID, PARENT_ZAAID, DIRECTORY_ZAAID, PARENT_ORG_TYPE, CREATED_TIME, IS_EXPOSED, ENVIRONMENT;

			public static String table() {
				return "serviceorgsubservice";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum SERVICEORGTYPE implements TableColumn {
			ORG_TYPE, SERVICE_NAME;

			public static String table() {
				return "serviceorgtype";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * SERVICEORGZAID has a single column, its identifier ZAID, like ROLEACCESSCHECK and
		 * SERVICEORGMEMBERROLE.
		 */
		public enum SERVICEORGZAID implements TableColumn {
			ZAID;

			public static String table() {
				return "serviceorgzaid";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}
	}
}

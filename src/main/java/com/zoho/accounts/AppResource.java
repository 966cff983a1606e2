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
 * Resources of the REST context "AppResource": the messages of AppResourceProto. Each resource is registered with its
 * table, identifier and parent; get&lt;Resource&gt;URI builds the URI of a resource from the identifiers
 * of its ancestors and its own, and RESOURCE names the tables and their columns.
 */
public class AppResource {

	public static final String CONTEXT = "AppResource";

	static {
		register("App", "app_id", null, AppResourceProto.App.getDefaultInstance(), "AppAllowedMethods", "AppAnnouncement", "AppKeyStore", "AppLicense", "AppSystemRole", "Configuration", "HierarchyResourceGroup", "Role", "Scope", "Statement");
		register("AppAllowedMethods", "method_id", "App", AppResourceProto.App.AppAllowedMethods.getDefaultInstance());
		register("AppAnnouncement", "announcement_id", "App", AppResourceProto.App.AppAnnouncement.getDefaultInstance());
		register("AppKeyStore", "public_key", "App", AppResourceProto.App.AppKeyStore.getDefaultInstance());
		register("AppLicense", "data_type", "App", AppResourceProto.App.AppLicense.getDefaultInstance());
		register("AppSystemRole", "role_id", "App", AppResourceProto.App.AppSystemRole.getDefaultInstance(), "UserSystemRoles");
		register("UserSystemRoles", "zuid", "AppSystemRole", AppResourceProto.App.AppSystemRole.UserSystemRoles.getDefaultInstance());
		register("Configuration", "config_name", "App", AppResourceProto.App.Configuration.getDefaultInstance());
		register("HierarchyResourceGroup", "resource_name", "App", AppResourceProto.App.HierarchyResourceGroup.getDefaultInstance());
		register("Role", "zarid", "App", AppResourceProto.App.Role.getDefaultInstance(), "AppRoleOperations");
		register("AppRoleOperations", null, "Role", AppResourceProto.App.Role.AppRoleOperations.getDefaultInstance());
		register("Scope", "scope_id", "App", AppResourceProto.App.Scope.getDefaultInstance(), "ScopeDescriptions", "SubScopes");
		register("ScopeDescriptions", "operation_type", "Scope", AppResourceProto.App.Scope.ScopeDescriptions.getDefaultInstance());
		register("SubScopes", "scope_id", "Scope", AppResourceProto.App.Scope.SubScopes.getDefaultInstance());
		register("Statement", "statement_id", "App", AppResourceProto.App.Statement.getDefaultInstance());
		register("CacheCluster", "cluster_name", null, AppResourceProto.CacheCluster.getDefaultInstance(), "ClusterNode");
		register("ClusterNode", "node_name", "CacheCluster", AppResourceProto.CacheCluster.ClusterNode.getDefaultInstance(), "NodeRange");
		register("NodeRange", "start", "ClusterNode", AppResourceProto.CacheCluster.ClusterNode.NodeRange.getDefaultInstance());
		register("DeploymentConfig", "config_name", null, AppResourceProto.DeploymentConfig.getDefaultInstance());
		register("Operation", "operation_id", null, AppResourceProto.Operation.getDefaultInstance());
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

	public static AppURI getAppURI(Object... ids) {
		return new AppURI(path(new String[] { "App" }, ids));
	}

	public static class AppURI extends URI {

		AppURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AppURI> getQueryString() {
			return (QueryString<AppURI>) super.getQueryString();
		}

		@Override
		public AppResourceProto.App GET() throws ResourceException {
			return (AppResourceProto.App) super.GET();
		}

		@Override
		public AppResourceProto.App[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AppResourceProto.App[].class);
		}

		public String getAppId() {
			return getIdentifier("app");
		}
	}

	public static AppAllowedMethodsURI getAppAllowedMethodsURI(Object... ids) {
		return new AppAllowedMethodsURI(path(new String[] { "App", "AppAllowedMethods" }, ids));
	}

	public static class AppAllowedMethodsURI extends URI {

		AppAllowedMethodsURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AppAllowedMethodsURI> getQueryString() {
			return (QueryString<AppAllowedMethodsURI>) super.getQueryString();
		}

		@Override
		public AppResourceProto.App.AppAllowedMethods GET() throws ResourceException {
			return (AppResourceProto.App.AppAllowedMethods) super.GET();
		}

		@Override
		public AppResourceProto.App.AppAllowedMethods[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AppResourceProto.App.AppAllowedMethods[].class);
		}

		public String getAppId() {
			return getIdentifier("app");
		}

		public String getMethodId() {
			return getIdentifier("appallowedmethods");
		}
	}

	public static AppAnnouncementURI getAppAnnouncementURI(Object... ids) {
		return new AppAnnouncementURI(path(new String[] { "App", "AppAnnouncement" }, ids));
	}

	public static class AppAnnouncementURI extends URI {

		AppAnnouncementURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AppAnnouncementURI> getQueryString() {
			return (QueryString<AppAnnouncementURI>) super.getQueryString();
		}

		@Override
		public AppResourceProto.App.AppAnnouncement GET() throws ResourceException {
			return (AppResourceProto.App.AppAnnouncement) super.GET();
		}

		@Override
		public AppResourceProto.App.AppAnnouncement[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AppResourceProto.App.AppAnnouncement[].class);
		}

		public String getAppId() {
			return getIdentifier("app");
		}

		public String getAnnouncementId() {
			return getIdentifier("appannouncement");
		}
	}

	public static AppKeyStoreURI getAppKeyStoreURI(Object... ids) {
		return new AppKeyStoreURI(path(new String[] { "App", "AppKeyStore" }, ids));
	}

	public static class AppKeyStoreURI extends URI {

		AppKeyStoreURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AppKeyStoreURI> getQueryString() {
			return (QueryString<AppKeyStoreURI>) super.getQueryString();
		}

		@Override
		public AppResourceProto.App.AppKeyStore GET() throws ResourceException {
			return (AppResourceProto.App.AppKeyStore) super.GET();
		}

		@Override
		public AppResourceProto.App.AppKeyStore[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AppResourceProto.App.AppKeyStore[].class);
		}

		public String getAppId() {
			return getIdentifier("app");
		}

		public String getPublicKey() {
			return getIdentifier("appkeystore");
		}
	}

	public static AppLicenseURI getAppLicenseURI(Object... ids) {
		return new AppLicenseURI(path(new String[] { "App", "AppLicense" }, ids));
	}

	public static class AppLicenseURI extends URI {

		AppLicenseURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AppLicenseURI> getQueryString() {
			return (QueryString<AppLicenseURI>) super.getQueryString();
		}

		@Override
		public AppResourceProto.App.AppLicense GET() throws ResourceException {
			return (AppResourceProto.App.AppLicense) super.GET();
		}

		@Override
		public AppResourceProto.App.AppLicense[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AppResourceProto.App.AppLicense[].class);
		}

		public String getAppId() {
			return getIdentifier("app");
		}

		public String getDataType() {
			return getIdentifier("applicense");
		}
	}

	public static AppSystemRoleURI getAppSystemRoleURI(Object... ids) {
		return new AppSystemRoleURI(path(new String[] { "App", "AppSystemRole" }, ids));
	}

	public static class AppSystemRoleURI extends URI {

		AppSystemRoleURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AppSystemRoleURI> getQueryString() {
			return (QueryString<AppSystemRoleURI>) super.getQueryString();
		}

		@Override
		public AppResourceProto.App.AppSystemRole GET() throws ResourceException {
			return (AppResourceProto.App.AppSystemRole) super.GET();
		}

		@Override
		public AppResourceProto.App.AppSystemRole[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AppResourceProto.App.AppSystemRole[].class);
		}

		public String getAppId() {
			return getIdentifier("app");
		}

		public String getRoleId() {
			return getIdentifier("appsystemrole");
		}
	}

	public static CacheClusterURI getCacheClusterURI(Object... ids) {
		return new CacheClusterURI(path(new String[] { "CacheCluster" }, ids));
	}

	public static class CacheClusterURI extends URI {

		CacheClusterURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<CacheClusterURI> getQueryString() {
			return (QueryString<CacheClusterURI>) super.getQueryString();
		}

		@Override
		public AppResourceProto.CacheCluster GET() throws ResourceException {
			return (AppResourceProto.CacheCluster) super.GET();
		}

		@Override
		public AppResourceProto.CacheCluster[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AppResourceProto.CacheCluster[].class);
		}

		public String getClusterName() {
			return getIdentifier("cachecluster");
		}
	}

	public static ConfigurationURI getConfigurationURI(Object... ids) {
		return new ConfigurationURI(path(new String[] { "App", "Configuration" }, ids));
	}

	public static class ConfigurationURI extends URI {

		ConfigurationURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<ConfigurationURI> getQueryString() {
			return (QueryString<ConfigurationURI>) super.getQueryString();
		}

		@Override
		public AppResourceProto.App.Configuration GET() throws ResourceException {
			return (AppResourceProto.App.Configuration) super.GET();
		}

		@Override
		public AppResourceProto.App.Configuration[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AppResourceProto.App.Configuration[].class);
		}

		public String getAppId() {
			return getIdentifier("app");
		}

		public String getConfigName() {
			return getIdentifier("configuration");
		}
	}

	public static DeploymentConfigURI getDeploymentConfigURI(Object... ids) {
		return new DeploymentConfigURI(path(new String[] { "DeploymentConfig" }, ids));
	}

	public static class DeploymentConfigURI extends URI {

		DeploymentConfigURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<DeploymentConfigURI> getQueryString() {
			return (QueryString<DeploymentConfigURI>) super.getQueryString();
		}

		@Override
		public AppResourceProto.DeploymentConfig GET() throws ResourceException {
			return (AppResourceProto.DeploymentConfig) super.GET();
		}

		@Override
		public AppResourceProto.DeploymentConfig[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AppResourceProto.DeploymentConfig[].class);
		}

		public String getConfigName() {
			return getIdentifier("deploymentconfig");
		}
	}

	public static HierarchyResourceGroupURI getHierarchyResourceGroupURI(Object... ids) {
		return new HierarchyResourceGroupURI(path(new String[] { "App", "HierarchyResourceGroup" }, ids));
	}

	public static class HierarchyResourceGroupURI extends URI {

		HierarchyResourceGroupURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<HierarchyResourceGroupURI> getQueryString() {
			return (QueryString<HierarchyResourceGroupURI>) super.getQueryString();
		}

		@Override
		public AppResourceProto.App.HierarchyResourceGroup GET() throws ResourceException {
			return (AppResourceProto.App.HierarchyResourceGroup) super.GET();
		}

		@Override
		public AppResourceProto.App.HierarchyResourceGroup[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AppResourceProto.App.HierarchyResourceGroup[].class);
		}

		public String getAppId() {
			return getIdentifier("app");
		}

		public String getResourceName() {
			return getIdentifier("hierarchyresourcegroup");
		}
	}

	public static OperationURI getOperationURI(Object... ids) {
		return new OperationURI(path(new String[] { "Operation" }, ids));
	}

	public static class OperationURI extends URI {

		OperationURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OperationURI> getQueryString() {
			return (QueryString<OperationURI>) super.getQueryString();
		}

		@Override
		public AppResourceProto.Operation GET() throws ResourceException {
			return (AppResourceProto.Operation) super.GET();
		}

		@Override
		public AppResourceProto.Operation[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AppResourceProto.Operation[].class);
		}

		public String getOperationId() {
			return getIdentifier("operation");
		}
	}

	public static RoleURI getRoleURI(Object... ids) {
		return new RoleURI(path(new String[] { "App", "Role" }, ids));
	}

	public static class RoleURI extends URI {

		RoleURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<RoleURI> getQueryString() {
			return (QueryString<RoleURI>) super.getQueryString();
		}

		@Override
		public AppResourceProto.App.Role GET() throws ResourceException {
			return (AppResourceProto.App.Role) super.GET();
		}

		@Override
		public AppResourceProto.App.Role[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AppResourceProto.App.Role[].class);
		}

		public String getAppId() {
			return getIdentifier("app");
		}

		public String getZarid() {
			return getIdentifier("role");
		}
	}

	public static ScopeURI getScopeURI(Object... ids) {
		return new ScopeURI(path(new String[] { "App", "Scope" }, ids));
	}

	public static class ScopeURI extends URI {

		ScopeURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<ScopeURI> getQueryString() {
			return (QueryString<ScopeURI>) super.getQueryString();
		}

		@Override
		public AppResourceProto.App.Scope GET() throws ResourceException {
			return (AppResourceProto.App.Scope) super.GET();
		}

		@Override
		public AppResourceProto.App.Scope[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AppResourceProto.App.Scope[].class);
		}

		public String getAppId() {
			return getIdentifier("app");
		}

		public String getScopeId() {
			return getIdentifier("scope");
		}
	}

	public static ScopeDescriptionsURI getScopeDescriptionsURI(Object... ids) {
		return new ScopeDescriptionsURI(path(new String[] { "App", "Scope", "ScopeDescriptions" }, ids));
	}

	public static class ScopeDescriptionsURI extends URI {

		ScopeDescriptionsURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<ScopeDescriptionsURI> getQueryString() {
			return (QueryString<ScopeDescriptionsURI>) super.getQueryString();
		}

		@Override
		public AppResourceProto.App.Scope.ScopeDescriptions GET() throws ResourceException {
			return (AppResourceProto.App.Scope.ScopeDescriptions) super.GET();
		}

		@Override
		public AppResourceProto.App.Scope.ScopeDescriptions[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AppResourceProto.App.Scope.ScopeDescriptions[].class);
		}

		public String getAppId() {
			return getIdentifier("app");
		}

		public String getScopeId() {
			return getIdentifier("scope");
		}

		public String getOperationType() {
			return getIdentifier("scopedescriptions");
		}
	}

	public static StatementURI getStatementURI(Object... ids) {
		return new StatementURI(path(new String[] { "App", "Statement" }, ids));
	}

	public static class StatementURI extends URI {

		StatementURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<StatementURI> getQueryString() {
			return (QueryString<StatementURI>) super.getQueryString();
		}

		@Override
		public AppResourceProto.App.Statement GET() throws ResourceException {
			return (AppResourceProto.App.Statement) super.GET();
		}

		@Override
		public AppResourceProto.App.Statement[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AppResourceProto.App.Statement[].class);
		}

		public String getAppId() {
			return getIdentifier("app");
		}

		public String getStatementId() {
			return getIdentifier("statement");
		}
	}

	public static UserSystemRolesURI getUserSystemRolesURI(Object... ids) {
		return new UserSystemRolesURI(path(new String[] { "App", "AppSystemRole", "UserSystemRoles" }, ids));
	}

	public static class UserSystemRolesURI extends URI {

		UserSystemRolesURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<UserSystemRolesURI> getQueryString() {
			return (QueryString<UserSystemRolesURI>) super.getQueryString();
		}

		@Override
		public AppResourceProto.App.AppSystemRole.UserSystemRoles GET() throws ResourceException {
			return (AppResourceProto.App.AppSystemRole.UserSystemRoles) super.GET();
		}

		@Override
		public AppResourceProto.App.AppSystemRole.UserSystemRoles[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AppResourceProto.App.AppSystemRole.UserSystemRoles[].class);
		}

		public String getAppId() {
			return getIdentifier("app");
		}

		public String getRoleId() {
			return getIdentifier("appsystemrole");
		}

		public String getZuid() {
			return getIdentifier("usersystemroles");
		}
	}

	/** The tables of the resources, each with its columns. */
	public static class RESOURCE {

		public enum APP implements ResourceColumn {
			LOGO_URL("logo_url"), APP_NAME("app_name"), DEFAULT_SUB_DOMAIN("default_sub_domain"), HOME_PAGE("home_page"), APP_ID("app_id"), ALIAS_NAME("alias_name"), DESCRIPTION("description"), DEFAULT_RO_SUB_DOMAIN("default_ro_sub_domain"), APP_CODE("app_code"), SERVICE("service"), DISPLAY_NAME("display_name"), ALLOW_REGISTRATION("allow_registration"), AUTO_REGISTRATION("auto_registration"), LISTING_ENABLED("listing_enabled"), LISTING_ORDER("listing_order"), SERVICE_TYPE("service_type"), IS_LOGINNAME_REQUIRED("is_loginname_required");

			private final String column;

			APP(String column) {
				this.column = column;
			}

			public static String table() {
				return "App";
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

		public enum APPALLOWEDMETHODS implements ResourceColumn {
			IS_ALLOWED("is_allowed"), METHOD_NAME("method_name"), IS_ACL_ENABLED("is_acl_enabled"), METHOD_ID("method_id");

			private final String column;

			APPALLOWEDMETHODS(String column) {
				this.column = column;
			}

			public static String table() {
				return "AppAllowedMethods";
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

		public enum APPANNOUNCEMENT implements ResourceColumn {
			IS_ENABLED("is_enabled"), ANNOUNCEMENT_TYPE("announcement_type"), NAME("name"), SKIP_MOBILE_VERSION("skip_mobile_version"), ANNOUNCEMENT_ID("announcement_id"), PERIOD_OF_DAYS("period_of_days"), CLASS_NAME("class_name"), MODIFIED_TIME("modified_time"), CREATED_TIME("created_time"), URL("url"), PRIORITY("priority");

			private final String column;

			APPANNOUNCEMENT(String column) {
				this.column = column;
			}

			public static String table() {
				return "AppAnnouncement";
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

		public enum APPKEYSTORE implements ResourceColumn {
			PUBLIC_KEY("public_key"), LABEL("label");

			private final String column;

			APPKEYSTORE(String column) {
				this.column = column;
			}

			public static String table() {
				return "AppKeyStore";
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

		public enum APPLICENSE implements ResourceColumn {
			DEFAULT_VALUE("default_value"), DATA_TYPE("data_type");

			private final String column;

			APPLICENSE(String column) {
				this.column = column;
			}

			public static String table() {
				return "AppLicense";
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

		public enum APPROLEOPERATIONS implements ResourceColumn {
			;

			private final String column;

			APPROLEOPERATIONS(String column) {
				this.column = column;
			}

			public static String table() {
				return "AppRoleOperations";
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

		public enum APPSYSTEMROLE implements ResourceColumn {
			ROLE_ID("role_id"), SYSTEM_ROLE_NAME("system_role_name"), DESCRIPTION("description"), CREATED_TIME("created_time");

			private final String column;

			APPSYSTEMROLE(String column) {
				this.column = column;
			}

			public static String table() {
				return "AppSystemRole";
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

		public enum CACHECLUSTER implements ResourceColumn {
			CLUSTER_NAME("cluster_name"), IS_SYNC_ENABLED("is_sync_enabled"), SYNC_CLUSTER_NAME("sync_cluster_name");

			private final String column;

			CACHECLUSTER(String column) {
				this.column = column;
			}

			public static String table() {
				return "CacheCluster";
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

		public enum CLUSTERNODE implements ResourceColumn {
			SERVER_IP_PORT("server_ip_port"), CACHE_PROPERTIES("cache_properties"), NODE_NAME("node_name"), CACHE_TYPE("cache_type");

			private final String column;

			CLUSTERNODE(String column) {
				this.column = column;
			}

			public static String table() {
				return "ClusterNode";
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

		public enum CONFIGURATION implements ResourceColumn {
			CONFIG_VALUE("config_value"), CONFIG_NAME("config_name"), CONFIG_RO_VALUE("config_ro_value");

			private final String column;

			CONFIGURATION(String column) {
				this.column = column;
			}

			public static String table() {
				return "Configuration";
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

		public enum DEPLOYMENTCONFIG implements ResourceColumn {
			CONFIG_NAME("config_name"), CONFIG_VALUE("config_value"), DEPLOYMENT_NAME("deployment_name");

			private final String column;

			DEPLOYMENTCONFIG(String column) {
				this.column = column;
			}

			public static String table() {
				return "DeploymentConfig";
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

		public enum HIERARCHYRESOURCEGROUP implements ResourceColumn {
			RESOURCE_NAME("resource_name"), RESOURCE_GROUP_NAME("resource_group_name");

			private final String column;

			HIERARCHYRESOURCEGROUP(String column) {
				this.column = column;
			}

			public static String table() {
				return "HierarchyResourceGroup";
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

		public enum NODERANGE implements ResourceColumn {
			START("start"), END("end");

			private final String column;

			NODERANGE(String column) {
				this.column = column;
			}

			public static String table() {
				return "NodeRange";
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

		public enum OPERATION implements ResourceColumn {
			OPERATION_ID("operation_id"), OPERATION_NAME("operation_name"), OPERATION_PARAMS("operation_params"), CREATED_TIME("created_time");

			private final String column;

			OPERATION(String column) {
				this.column = column;
			}

			public static String table() {
				return "Operation";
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

		public enum ROLE implements ResourceColumn {
			ROLE_NAME("role_name"), ZARID("zarid");

			private final String column;

			ROLE(String column) {
				this.column = column;
			}

			public static String table() {
				return "Role";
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

		public enum SCOPE implements ResourceColumn {
			SCOPE_ID("scope_id"), SCOPE("scope"), EXPOSED("exposed"), DESCRIPTION("description"), OPERATION_TYPE("operation_type"), INTERNAL("internal"), PARENT_SCOPE_ID("parent_scope_id");

			private final String column;

			SCOPE(String column) {
				this.column = column;
			}

			public static String table() {
				return "Scope";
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

		public enum SCOPEDESCRIPTIONS implements ResourceColumn {
			OPERATION_TYPE("operation_type"), IS_I18_N("is_i18_n"), DESCRIPTION("description");

			private final String column;

			SCOPEDESCRIPTIONS(String column) {
				this.column = column;
			}

			public static String table() {
				return "ScopeDescriptions";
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

		public enum STATEMENT implements ResourceColumn {
			STATEMENT_ID("statement_id"), STATEMENT("statement"), PARAM_METADATA("param_metadata");

			private final String column;

			STATEMENT(String column) {
				this.column = column;
			}

			public static String table() {
				return "Statement";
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

		public enum SUBSCOPES implements ResourceColumn {
			SCOPE_ID("scope_id");

			private final String column;

			SUBSCOPES(String column) {
				this.column = column;
			}

			public static String table() {
				return "SubScopes";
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

		public enum USERSYSTEMROLES implements ResourceColumn {
			ZUID("zuid"), EXPIRY_TIME("expiry_time");

			private final String column;

			USERSYSTEMROLES(String column) {
				this.column = column;
			}

			public static String table() {
				return "UserSystemRoles";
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

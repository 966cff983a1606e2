/*
 * Describes the resource tree of the "AppResource" REST context and builds typed URIs into it.
 * When the class initialises, the static block registers every resource through Accounts.register.
 * Four resources have no parent: App, CacheCluster, DeploymentConfig and Operation. Each get...URI
 * method sends a root-first array of resource names with the caller's ids to Accounts.path and
 * wraps the path in a TypedURI subclass. The getters of that subclass read ids back keyed by
 * lowercased resource name. RESOURCE gives each table its column constants and the lowercase name
 * handed to Accounts.sqlName.
 */
package com.zoho.accounts;

import com.google.protobuf.Message;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto.ResourceMetaData;
import com.zoho.resource.URI;

/**
 * Resources of the REST context "AppResource": the messages of AppResourceProto. Each resource is registered with its
 * table, identifier and parent; get&lt;Resource&gt;URI builds the URI of a resource from the identifiers
 * of its ancestors and its own, and RESOURCE names the tables and their columns.
 */
public class AppResource {

	/**
	 * Register calls, setPath and every TypedURI built here all use this name, so they share one
	 * context.
	 */
	public static final String CONTEXT = "AppResource";

	static {
		// App is one of four roots, with a null parent. Its ten children are each registered below
		// with "App" as parent, so a new child must be added to both this list and its own line.
		register("App", "IAMApp", "app_name", null, AppResourceProto.App.getDefaultInstance(), "AppAllowedMethods", "AppAnnouncement", "AppKeyStore", "AppLicense", "AppSystemRole", "Configuration", "HierarchyResourceGroup", "Role", "Scope", "Statement");
		register("AppAllowedMethods", "IAMAppAllowedMethods", "method_id", "App", AppResourceProto.App.AppAllowedMethods.getDefaultInstance());
		register("AppAnnouncement", "IAMAppAnnouncement", "announcement_id", "App", AppResourceProto.App.AppAnnouncement.getDefaultInstance());
		register("AppKeyStore", "IAMAppKeyStore", "label", "App", AppResourceProto.App.AppKeyStore.getDefaultInstance());
		register("AppLicense", "IAMAppLicense", "data_type", "App", AppResourceProto.App.AppLicense.getDefaultInstance());
		// AppSystemRole lists UserSystemRoles as its child and is registered before it, as every
		// parent here precedes its children.
		register("AppSystemRole", "IAMAppSystemRole", "role_id", "App", AppResourceProto.App.AppSystemRole.getDefaultInstance(), "UserSystemRoles");
		register("UserSystemRoles", "IAMUserSystemRoles", "zuid", "AppSystemRole", AppResourceProto.App.AppSystemRole.UserSystemRoles.getDefaultInstance());
		register("Configuration", "IAMConfiguration", "config_name", "App", AppResourceProto.App.Configuration.getDefaultInstance());
		register("HierarchyResourceGroup", "IAMHierarchyResourceGroup", "resource_name", "App", AppResourceProto.App.HierarchyResourceGroup.getDefaultInstance());
		// Role names AppRoleOperations as its child, and that child is registered on the next line
		// with "Role" as its parent.
		register("Role", "IAMRole", "role_name", "App", AppResourceProto.App.Role.getDefaultInstance(), "AppRoleOperations");
		// This is the only resource here registered with a null identifier column. Its table,
		// RESOURCE.APPROLEOPERATIONS, has a single OPERATION column.
		register("AppRoleOperations", "IAMAppRoleOperations", null, "Role", AppResourceProto.App.Role.AppRoleOperations.getDefaultInstance());
		// Scope has two children. SubScopes reuses "scope_id" as its identifier, so the same
		// column name appears at two levels of the tree.
		register("Scope", "IAMScope", "scope_id", "App", AppResourceProto.App.Scope.getDefaultInstance(), "ScopeDescriptions", "SubScopes");
		register("ScopeDescriptions", "IAMScopeDescriptions", "operation_type", "Scope", AppResourceProto.App.Scope.ScopeDescriptions.getDefaultInstance());
		register("SubScopes", "IAMSubScopes", "scope_id", "Scope", AppResourceProto.App.Scope.SubScopes.getDefaultInstance());
		register("Statement", "IAMStatement", "statement_id", "App", AppResourceProto.App.Statement.getDefaultInstance());
		// CacheCluster is a second root, heading a three-level chain: CacheCluster, ClusterNode,
		// NodeRange.
		register("CacheCluster", "IAMCacheCluster", "cluster_name", null, AppResourceProto.CacheCluster.getDefaultInstance(), "ClusterNode");
		register("ClusterNode", "IAMClusterNode", "node_name", "CacheCluster", AppResourceProto.CacheCluster.ClusterNode.getDefaultInstance(), "NodeRange");
		// NodeRange is identified by "start", one of the two columns START and END in
		// RESOURCE.NODERANGE.
		register("NodeRange", "IAMNodeRange", "start", "ClusterNode", AppResourceProto.CacheCluster.ClusterNode.NodeRange.getDefaultInstance());
		// DeploymentConfig is a root with no children. Its identifier column config_name is the
		// same as that of Configuration under App.
		register("DeploymentConfig", "IAMDeploymentConfig", "config_name", null, AppResourceProto.DeploymentConfig.getDefaultInstance());
		// Operation is the fourth root and has no children.
		register("Operation", "IAMOperation", "operation_id", null, AppResourceProto.Operation.getDefaultInstance());
	}

	/**
	 * Adds CONTEXT so each line above gives only resource-specific values. Resources without
	 * children pass an empty varargs array.
	 */
	private static void register(String name, String tableName, String identifier, String parent, Message defaultInstance, String... children) {
		Accounts.register(CONTEXT, name, tableName, identifier, parent, defaultInstance, children);
	}

	/**
	 * Only the RESOURCE enums call this, each passing its lowercase table() value.
	 */
	static String sqlName(String resourceName) {
		return Accounts.sqlName(resourceName);
	}

	/**
	 * Every get...URI method calls this with a root-first array of resource names and its own ids,
	 * unchanged.
	 */
	static String path(String[] resources, Object[] ids) {
		return Accounts.path(resources, ids);
	}

	/** A URI of this context from resource names and identifiers given in turn. */
	public static URI setPath(Object... resourcesAndIds) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < resourcesAndIds.length; i++) {
			// String.valueOf turns a null part into "null". With no arguments the loop never runs,
			// so the path is empty.
			String part = String.valueOf(resourcesAndIds[i]);
			// Names sit at even positions and are lowercased, while ids at odd positions keep
			// their case. For example, setPath("App", "MyApp", "Role", "Admin") gives
			// "app/MyApp/role/Admin".
			sb.append(i == 0 ? "" : "/").append(i % 2 == 0 ? part.toLowerCase() : part);
		}
		return URI.getInstance(CONTEXT, sb.toString());
	}

	/**
	 * App is a root, so its chain holds one name. AppURI adds no getters of its own.
	 */
	public static AppURI getAppURI(Object... ids) {
		return new AppURI(path(new String[] { "App" }, ids));
	}

	public static class AppURI extends TypedURI<AppURI, AppResourceProto.App> {

		/**
		 * The constructor is package-private, so code outside this package obtains AppURI through
		 * getAppURI. The class literal binds the URI to the App message type.
		 */
		AppURI(String path) {
			super(CONTEXT, path, AppResourceProto.App.class);
		}
	}

	/**
	 * The chain App, AppAllowedMethods mirrors the parent given at registration, and ids follow
	 * the same root-first order.
	 */
	public static AppAllowedMethodsURI getAppAllowedMethodsURI(Object... ids) {
		return new AppAllowedMethodsURI(path(new String[] { "App", "AppAllowedMethods" }, ids));
	}

	public static class AppAllowedMethodsURI extends TypedURI<AppAllowedMethodsURI, AppResourceProto.App.AppAllowedMethods> {

		AppAllowedMethodsURI(String path) {
			super(CONTEXT, path, AppResourceProto.App.AppAllowedMethods.class);
		}

		/**
		 * This reads the segment keyed "appallowedmethods", the lowercased resource name, while
		 * method_id is the registered identifier column.
		 */
		public String getMethodId() {
			return getIdentifier("appallowedmethods");
		}
	}

	/**
	 * AppAnnouncement hangs directly under App, so it has a two-name chain.
	 */
	public static AppAnnouncementURI getAppAnnouncementURI(Object... ids) {
		return new AppAnnouncementURI(path(new String[] { "App", "AppAnnouncement" }, ids));
	}

	public static class AppAnnouncementURI extends TypedURI<AppAnnouncementURI, AppResourceProto.App.AppAnnouncement> {

		AppAnnouncementURI(String path) {
			super(CONTEXT, path, AppResourceProto.App.AppAnnouncement.class);
		}

		/**
		 * The key is the resource name "appannouncement", while announcement_id is its registered
		 * column.
		 */
		public String getAnnouncementId() {
			return getIdentifier("appannouncement");
		}
	}

	/**
	 * AppKeyStore hangs directly under App, so it has a two-name chain.
	 */
	public static AppKeyStoreURI getAppKeyStoreURI(Object... ids) {
		return new AppKeyStoreURI(path(new String[] { "App", "AppKeyStore" }, ids));
	}

	public static class AppKeyStoreURI extends TypedURI<AppKeyStoreURI, AppResourceProto.App.AppKeyStore> {

		AppKeyStoreURI(String path) {
			super(CONTEXT, path, AppResourceProto.App.AppKeyStore.class);
		}

		/**
		 * This reads the "appkeystore" segment, while the registered identifier column is label.
		 */
		public String getLabel() {
			return getIdentifier("appkeystore");
		}
	}

	/**
	 * AppLicense hangs directly under App, so it has a two-name chain.
	 */
	public static AppLicenseURI getAppLicenseURI(Object... ids) {
		return new AppLicenseURI(path(new String[] { "App", "AppLicense" }, ids));
	}

	public static class AppLicenseURI extends TypedURI<AppLicenseURI, AppResourceProto.App.AppLicense> {

		AppLicenseURI(String path) {
			super(CONTEXT, path, AppResourceProto.App.AppLicense.class);
		}

		/**
		 * This reads the "applicense" segment, while data_type is the registered identifier.
		 */
		public String getDataType() {
			return getIdentifier("applicense");
		}
	}

	/**
	 * AppSystemRole hangs directly under App, and UserSystemRoles extends this chain below.
	 */
	public static AppSystemRoleURI getAppSystemRoleURI(Object... ids) {
		return new AppSystemRoleURI(path(new String[] { "App", "AppSystemRole" }, ids));
	}

	public static class AppSystemRoleURI extends TypedURI<AppSystemRoleURI, AppResourceProto.App.AppSystemRole> {

		AppSystemRoleURI(String path) {
			super(CONTEXT, path, AppResourceProto.App.AppSystemRole.class);
		}

		/**
		 * The key "appsystemrole" is also read by UserSystemRolesURI.getRoleId, because both paths
		 * contain this segment.
		 */
		public String getRoleId() {
			return getIdentifier("appsystemrole");
		}
	}

	/**
	 * CacheCluster is a root, so its chain starts and ends with its own name.
	 */
	public static CacheClusterURI getCacheClusterURI(Object... ids) {
		return new CacheClusterURI(path(new String[] { "CacheCluster" }, ids));
	}

	public static class CacheClusterURI extends TypedURI<CacheClusterURI, AppResourceProto.CacheCluster> {

		CacheClusterURI(String path) {
			super(CONTEXT, path, AppResourceProto.CacheCluster.class);
		}

		/**
		 * This reads the "cachecluster" segment, while cluster_name is the registered identifier.
		 */
		public String getClusterName() {
			return getIdentifier("cachecluster");
		}
	}

	/**
	 * Configuration hangs directly under App, so it has a two-name chain.
	 */
	public static ConfigurationURI getConfigurationURI(Object... ids) {
		return new ConfigurationURI(path(new String[] { "App", "Configuration" }, ids));
	}

	public static class ConfigurationURI extends TypedURI<ConfigurationURI, AppResourceProto.App.Configuration> {

		ConfigurationURI(String path) {
			super(CONTEXT, path, AppResourceProto.App.Configuration.class);
		}

		/**
		 * Both config getters in this file return a config name, but this one reads the
		 * "configuration" key and DeploymentConfigURI reads "deploymentconfig".
		 */
		public String getConfigName() {
			return getIdentifier("configuration");
		}
	}

	/**
	 * DeploymentConfig is a root, so this chain holds a single name and no App segment.
	 */
	public static DeploymentConfigURI getDeploymentConfigURI(Object... ids) {
		return new DeploymentConfigURI(path(new String[] { "DeploymentConfig" }, ids));
	}

	public static class DeploymentConfigURI extends TypedURI<DeploymentConfigURI, AppResourceProto.DeploymentConfig> {

		DeploymentConfigURI(String path) {
			super(CONTEXT, path, AppResourceProto.DeploymentConfig.class);
		}

		/**
		 * This reads the "deploymentconfig" segment, which is its own resource name.
		 */
		public String getConfigName() {
			return getIdentifier("deploymentconfig");
		}
	}

	/**
	 * HierarchyResourceGroup hangs directly under App, so it has a two-name chain.
	 */
	public static HierarchyResourceGroupURI getHierarchyResourceGroupURI(Object... ids) {
		return new HierarchyResourceGroupURI(path(new String[] { "App", "HierarchyResourceGroup" }, ids));
	}

	public static class HierarchyResourceGroupURI extends TypedURI<HierarchyResourceGroupURI, AppResourceProto.App.HierarchyResourceGroup> {

		HierarchyResourceGroupURI(String path) {
			super(CONTEXT, path, AppResourceProto.App.HierarchyResourceGroup.class);
		}

		/**
		 * This reads the "hierarchyresourcegroup" segment, while resource_name is the registered
		 * identifier.
		 */
		public String getResourceName() {
			return getIdentifier("hierarchyresourcegroup");
		}
	}

	/**
	 * Operation is a root, so its chain holds one name.
	 */
	public static OperationURI getOperationURI(Object... ids) {
		return new OperationURI(path(new String[] { "Operation" }, ids));
	}

	public static class OperationURI extends TypedURI<OperationURI, AppResourceProto.Operation> {

		OperationURI(String path) {
			super(CONTEXT, path, AppResourceProto.Operation.class);
		}

		/**
		 * This reads the "operation" segment, while operation_id is the registered identifier.
		 */
		public String getOperationId() {
			return getIdentifier("operation");
		}
	}

	/**
	 * Role hangs directly under App, so it has a two-name chain.
	 */
	public static RoleURI getRoleURI(Object... ids) {
		return new RoleURI(path(new String[] { "App", "Role" }, ids));
	}

	public static class RoleURI extends TypedURI<RoleURI, AppResourceProto.App.Role> {

		RoleURI(String path) {
			super(CONTEXT, path, AppResourceProto.App.Role.class);
		}

		/**
		 * This reads the "role" segment, while role_name is the registered identifier.
		 */
		public String getRoleName() {
			return getIdentifier("role");
		}
	}

	/**
	 * Scope hangs directly under App, and ScopeDescriptions extends this chain below.
	 */
	public static ScopeURI getScopeURI(Object... ids) {
		return new ScopeURI(path(new String[] { "App", "Scope" }, ids));
	}

	public static class ScopeURI extends TypedURI<ScopeURI, AppResourceProto.App.Scope> {

		ScopeURI(String path) {
			super(CONTEXT, path, AppResourceProto.App.Scope.class);
		}

		/**
		 * The key "scope" is shared with ScopeDescriptionsURI.getScopeId, because both paths
		 * contain this segment.
		 */
		public String getScopeId() {
			return getIdentifier("scope");
		}
	}

	/**
	 * This three-name chain passes through Scope before reaching ScopeDescriptions.
	 */
	public static ScopeDescriptionsURI getScopeDescriptionsURI(Object... ids) {
		return new ScopeDescriptionsURI(path(new String[] { "App", "Scope", "ScopeDescriptions" }, ids));
	}

	public static class ScopeDescriptionsURI extends TypedURI<ScopeDescriptionsURI, AppResourceProto.App.Scope.ScopeDescriptions> {

		ScopeDescriptionsURI(String path) {
			super(CONTEXT, path, AppResourceProto.App.Scope.ScopeDescriptions.class);
		}

		/**
		 * This reads the parent Scope segment of the path.
		 */
		public String getScopeId() {
			return getIdentifier("scope");
		}

		/**
		 * This reads the segment keyed "scopedescriptions", while the identifier column registered
		 * for this resource is operation_type.
		 */
		public String getDescription() {
			return getIdentifier("scopedescriptions");
		}
	}

	/**
	 * Statement hangs directly under App, so it has a two-name chain.
	 */
	public static StatementURI getStatementURI(Object... ids) {
		return new StatementURI(path(new String[] { "App", "Statement" }, ids));
	}

	public static class StatementURI extends TypedURI<StatementURI, AppResourceProto.App.Statement> {

		StatementURI(String path) {
			super(CONTEXT, path, AppResourceProto.App.Statement.class);
		}

		/**
		 * This reads the "statement" segment, while statement_id is the registered identifier.
		 */
		public String getStatementId() {
			return getIdentifier("statement");
		}
	}

	/**
	 * This three-name chain passes through AppSystemRole before reaching UserSystemRoles.
	 */
	public static UserSystemRolesURI getUserSystemRolesURI(Object... ids) {
		return new UserSystemRolesURI(path(new String[] { "App", "AppSystemRole", "UserSystemRoles" }, ids));
	}

	public static class UserSystemRolesURI extends TypedURI<UserSystemRolesURI, AppResourceProto.App.AppSystemRole.UserSystemRoles> {

		UserSystemRolesURI(String path) {
			super(CONTEXT, path, AppResourceProto.App.AppSystemRole.UserSystemRoles.class);
		}

		/**
		 * This reads the parent AppSystemRole segment of the path.
		 */
		public String getRoleId() {
			return getIdentifier("appsystemrole");
		}

		/**
		 * This reads the "usersystemroles" segment, while zuid is the registered identifier
		 * column.
		 */
		public String getZuid() {
			return getIdentifier("usersystemroles");
		}
	}

	/** The tables of the resources, each with its columns. */
	public static class RESOURCE {

		/**
		 * The constants name the table's columns. table() returns the lowercase resource name, and
		 * sqlname() passes that name to Accounts.sqlName, not the "IAMApp" table name used at
		 * registration.
		 */
		public enum APP implements TableColumn {
			LOGO_URL, APP_NAME, DEFAULT_SUB_DOMAIN, HOME_PAGE, APP_ID, ALIAS_NAME, DESCRIPTION, DEFAULT_RO_SUB_DOMAIN, APP_CODE, SERVICE, DISPLAY_NAME, ALLOW_REGISTRATION, AUTO_REGISTRATION, LISTING_ENABLED, LISTING_ORDER, SERVICE_TYPE, IS_LOGINNAME_REQUIRED;

			public static String table() {
				return "app";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * METHOD_ID, the registered identifier, is one of four columns.
		 */
		public enum APPALLOWEDMETHODS implements TableColumn {
			IS_ALLOWED, METHOD_NAME, IS_ACL_ENABLED, METHOD_ID;

			public static String table() {
				return "appallowedmethods";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * ANNOUNCEMENT_ID, the registered identifier, is among eleven columns.
		 */
		public enum APPANNOUNCEMENT implements TableColumn {
			IS_ENABLED, ANNOUNCEMENT_TYPE, NAME, SKIP_MOBILE_VERSION, ANNOUNCEMENT_ID, PERIOD_OF_DAYS, CLASS_NAME, MODIFIED_TIME, CREATED_TIME, URL, PRIORITY;

			public static String table() {
				return "appannouncement";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * LABEL is the registered identifier.
		 */
		public enum APPKEYSTORE implements TableColumn {
			PUBLIC_KEY, LABEL;

			public static String table() {
				return "appkeystore";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * DATA_TYPE is the registered identifier.
		 */
		public enum APPLICENSE implements TableColumn {
			DEFAULT_VALUE, DATA_TYPE;

			public static String table() {
				return "applicense";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * This is the single column of the one resource registered without an identifier.
		 */
		public enum APPROLEOPERATIONS implements TableColumn {
			OPERATION;

			public static String table() {
				return "approleoperations";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * ROLE_ID is the registered identifier.
		 */
		public enum APPSYSTEMROLE implements TableColumn {
			ROLE_ID, SYSTEM_ROLE_NAME, DESCRIPTION, CREATED_TIME;

			public static String table() {
				return "appsystemrole";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * CLUSTER_NAME is the registered identifier of this root.
		 */
		public enum CACHECLUSTER implements TableColumn {
			CLUSTER_NAME, IS_SYNC_ENABLED, SYNC_CLUSTER_NAME;

			public static String table() {
				return "cachecluster";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * NODE_NAME is the registered identifier.
		 */
		public enum CLUSTERNODE implements TableColumn {
			SERVER_IP_PORT, CACHE_PROPERTIES, NODE_NAME, CACHE_TYPE;

			public static String table() {
				return "clusternode";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * CONFIG_NAME is the registered identifier, a column name shared with DEPLOYMENTCONFIG.
		 */
		public enum CONFIGURATION implements TableColumn {
			CONFIG_VALUE, CONFIG_NAME, CONFIG_RO_VALUE;

			public static String table() {
				return "configuration";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * CONFIG_NAME is the registered identifier, a column name shared with CONFIGURATION.
		 */
		public enum DEPLOYMENTCONFIG implements TableColumn {
			CONFIG_NAME, CONFIG_VALUE, DEPLOYMENT_NAME;

			public static String table() {
				return "deploymentconfig";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * RESOURCE_NAME is the registered identifier.
		 */
		public enum HIERARCHYRESOURCEGROUP implements TableColumn {
			RESOURCE_NAME, RESOURCE_GROUP_NAME;

			public static String table() {
				return "hierarchyresourcegroup";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * START is the registered identifier, and END is the other column.
		 */
		public enum NODERANGE implements TableColumn {
			START, END;

			public static String table() {
				return "noderange";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * OPERATION_ID is the registered identifier.
		 */
		public enum OPERATION implements TableColumn {
			OPERATION_ID, OPERATION_NAME, OPERATION_PARAMS, CREATED_TIME;

			public static String table() {
				return "operation";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * ROLE_NAME is the registered identifier.
		 */
		public enum ROLE implements TableColumn {
			ROLE_NAME, ZARID;

			public static String table() {
				return "role";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * SCOPE_ID is the registered identifier, and PARENT_SCOPE_ID sits alongside it.
		 */
		public enum SCOPE implements TableColumn {
			SCOPE_ID, SCOPE, EXPOSED, DESCRIPTION, OPERATION_TYPE, INTERNAL, PARENT_SCOPE_ID;

			public static String table() {
				return "scope";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * OPERATION_TYPE is the registered identifier.
		 */
		public enum SCOPEDESCRIPTIONS implements TableColumn {
			OPERATION_TYPE, IS_I18_N, DESCRIPTION;

			public static String table() {
				return "scopedescriptions";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * STATEMENT_ID is the registered identifier.
		 */
		public enum STATEMENT implements TableColumn {
			STATEMENT_ID, STATEMENT, PARAM_METADATA;

			public static String table() {
				return "statement";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * SCOPE_ID, the registered identifier, is the only column, with the same name as Scope's
		 * identifier.
		 */
		public enum SUBSCOPES implements TableColumn {
			SCOPE_ID;

			public static String table() {
				return "subscopes";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * ZUID is the registered identifier.
		 */
		public enum USERSYSTEMROLES implements TableColumn {
			ZUID, EXPIRY_TIME;

			public static String table() {
				return "usersystemroles";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}
	}
}

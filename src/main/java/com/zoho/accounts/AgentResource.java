/*
 * Describes the resource tree of the "AgentResource" REST context and builds typed URIs into it.
 * When the class initialises, the static block passes each resource to Accounts.register with its
 * name, table, identifier column, parent, message default instance and child names. Each get...URI
 * method sends a root-first array of resource names plus the caller's ids to Accounts.path, then
 * wraps the result in a TypedURI subclass. The getters of that subclass read ids back by
 * lowercased resource name. RESOURCE lists the column constants of each table and the name each
 * table hands to Accounts.sqlName.
 */
package com.zoho.accounts;

import com.google.protobuf.Message;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto.ResourceMetaData;
import com.zoho.resource.URI;

/**
 * Resources of the REST context "AgentResource": the messages of AgentResourceProto. Each resource is registered with its
 * table, identifier and parent; get&lt;Resource&gt;URI builds the URI of a resource from the identifiers
 * of its ancestors and its own, and RESOURCE names the tables and their columns.
 */
public class AgentResource {

	/**
	 * Every register call, every setPath result and every TypedURI built here uses this name, so
	 * they all share one context.
	 */
	public static final String CONTEXT = "AgentResource";

	static {
		// ZAID is the only root here, since it has a null parent. The five names after its message
		// are its children, and each is registered below with "ZAID" as its parent, so a new child
		// must be added in both places. Every table name is "IAM" followed by the resource name.
		register("ZAID", "IAMZAID", "zaid", null, AgentResourceProto.ZAID.getDefaultInstance(), "AccountName", "ParentZAID", "ZAAID", "ZGID", "ZUID");
		// Each parent is registered before its children: ZAID before its five, AccountName before
		// DomainVsAuthSecret, ZUID before its six, and ISCTicket before ISCTicketScope.
		register("AccountName", "IAMAccountName", "account_name", "ZAID", AgentResourceProto.ZAID.AccountName.getDefaultInstance(), "DomainVsAuthSecret");
		register("DomainVsAuthSecret", "IAMDomainVsAuthSecret", "auth_secret", "AccountName", AgentResourceProto.ZAID.AccountName.DomainVsAuthSecret.getDefaultInstance());
		register("ParentZAID", "IAMParentZAID", "parent_zaid", "ZAID", AgentResourceProto.ZAID.ParentZAID.getDefaultInstance());
		register("ZAAID", "IAMZAAID", "zaaid", "ZAID", AgentResourceProto.ZAID.ZAAID.getDefaultInstance());
		register("ZGID", "IAMZGID", "zgid", "ZAID", AgentResourceProto.ZAID.ZGID.getDefaultInstance());
		// The six children of ZUID are listed alphabetically and registered below in that same
		// order. Its identifier column "zuid" matches the ZUID constant in RESOURCE.ZUID.
		register("ZUID", "IAMZUID", "zuid", "ZAID", AgentResourceProto.ZAID.ZUID.getDefaultInstance(), "Email", "ISCTicket", "OrgUPAuthToken", "SystemOpenId", "UserName", "UserTicket");
		register("Email", "IAMEmail", "email_id", "ZUID", AgentResourceProto.ZAID.ZUID.Email.getDefaultInstance());
		// ISCTicket is a child of ZUID and the parent of ISCTicketScope, which is the deepest
		// resource here, four levels below ZAID.
		register("ISCTicket", "IAMISCTicket", "isc_ticket", "ZUID", AgentResourceProto.ZAID.ZUID.ISCTicket.getDefaultInstance(), "ISCTicketScope");
		register("ISCTicketScope", "IAMISCTicketScope", "scope_id", "ISCTicket", AgentResourceProto.ZAID.ZUID.ISCTicket.ISCTicketScope.getDefaultInstance());
		register("OrgUPAuthToken", "IAMOrgUPAuthToken", "auth_token", "ZUID", AgentResourceProto.ZAID.ZUID.OrgUPAuthToken.getDefaultInstance());
		register("SystemOpenId", "IAMSystemOpenId", "open_id_apl", "ZUID", AgentResourceProto.ZAID.ZUID.SystemOpenId.getDefaultInstance());
		register("UserName", "IAMUserName", "user_name", "ZUID", AgentResourceProto.ZAID.ZUID.UserName.getDefaultInstance());
		register("UserTicket", "IAMUserTicket", "ticket", "ZUID", AgentResourceProto.ZAID.ZUID.UserTicket.getDefaultInstance());
	}

	/**
	 * Adds CONTEXT so each line above gives only resource-specific values. Leaf resources pass no
	 * children, so the varargs array is empty.
	 */
	private static void register(String name, String tableName, String identifier, String parent, Message defaultInstance, String... children) {
		Accounts.register(CONTEXT, name, tableName, identifier, parent, defaultInstance, children);
	}

	/**
	 * Only the RESOURCE enums call this, each with its own lowercase table() value.
	 */
	static String sqlName(String resourceName) {
		return Accounts.sqlName(resourceName);
	}

	/**
	 * Every get...URI method below calls this with a root-first array of resource names and its
	 * own ids, unchanged.
	 */
	static String path(String[] resources, Object[] ids) {
		return Accounts.path(resources, ids);
	}

	/** A URI of this context from resource names and identifiers given in turn. */
	public static URI setPath(Object... resourcesAndIds) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < resourcesAndIds.length; i++) {
			// String.valueOf turns a null part into "null" instead of throwing. A call with no
			// arguments gives an empty path.
			String part = String.valueOf(resourcesAndIds[i]);
			// Parts alternate between name and id. Even positions are lowercased, odd positions
			// keep their case, and "/" joins them. For example, setPath("ZAID", "Ab1", "ZUID", 7)
			// yields "zaid/Ab1/zuid/7".
			sb.append(i == 0 ? "" : "/").append(i % 2 == 0 ? part.toLowerCase() : part);
		}
		return URI.getInstance(CONTEXT, sb.toString());
	}

	/**
	 * The chain ZAID, AccountName mirrors the parent given at registration. The ids go to path in
	 * the same root-first order.
	 */
	public static AccountNameURI getAccountNameURI(Object... ids) {
		return new AccountNameURI(path(new String[] { "ZAID", "AccountName" }, ids));
	}

	public static class AccountNameURI extends TypedURI<AccountNameURI, AgentResourceProto.ZAID.AccountName> {

		/**
		 * The constructor is package-private, so code outside this package gets these URIs from
		 * getAccountNameURI. The class literal binds the URI to the AccountName message type.
		 */
		AccountNameURI(String path) {
			super(CONTEXT, path, AgentResourceProto.ZAID.AccountName.class);
		}

		/**
		 * Identifiers are looked up by the lowercased resource name of their segment, here "zaid",
		 * not by the identifier column name.
		 */
		public String getZaid() {
			return getIdentifier("zaid");
		}
	}

	/**
	 * The chain runs three levels down: ZAID, AccountName, DomainVsAuthSecret.
	 */
	public static DomainVsAuthSecretURI getDomainVsAuthSecretURI(Object... ids) {
		return new DomainVsAuthSecretURI(path(new String[] { "ZAID", "AccountName", "DomainVsAuthSecret" }, ids));
	}

	public static class DomainVsAuthSecretURI extends TypedURI<DomainVsAuthSecretURI, AgentResourceProto.ZAID.AccountName.DomainVsAuthSecret> {

		DomainVsAuthSecretURI(String path) {
			super(CONTEXT, path, AgentResourceProto.ZAID.AccountName.DomainVsAuthSecret.class);
		}

		public String getZaid() {
			return getIdentifier("zaid");
		}

		/**
		 * This reads the segment keyed "domainvsauthsecret", the resource name, while the
		 * identifier column registered for this resource is auth_secret.
		 */
		public String getAuthSecret() {
			return getIdentifier("domainvsauthsecret");
		}
	}

	/**
	 * The path for Email passes through ZUID, so it has three segments.
	 */
	public static EmailURI getEmailURI(Object... ids) {
		return new EmailURI(path(new String[] { "ZAID", "ZUID", "Email" }, ids));
	}

	public static class EmailURI extends TypedURI<EmailURI, AgentResourceProto.ZAID.ZUID.Email> {

		EmailURI(String path) {
			super(CONTEXT, path, AgentResourceProto.ZAID.ZUID.Email.class);
		}

		public String getZaid() {
			return getIdentifier("zaid");
		}

		/**
		 * The key is "email", the lowercased resource name, not the email_id column.
		 */
		public String getEmailId() {
			return getIdentifier("email");
		}
	}

	/**
	 * ISCTicket sits under ZUID, so this chain matches the Email chain apart from its last name.
	 */
	public static ISCTicketURI getISCTicketURI(Object... ids) {
		return new ISCTicketURI(path(new String[] { "ZAID", "ZUID", "ISCTicket" }, ids));
	}

	public static class ISCTicketURI extends TypedURI<ISCTicketURI, AgentResourceProto.ZAID.ZUID.ISCTicket> {

		ISCTicketURI(String path) {
			super(CONTEXT, path, AgentResourceProto.ZAID.ZUID.ISCTicket.class);
		}

		public String getZaid() {
			return getIdentifier("zaid");
		}

		public String getIscTicket() {
			return getIdentifier("iscticket");
		}
	}

	/**
	 * This is the longest chain here, with four names from ZAID down to ISCTicketScope.
	 */
	public static ISCTicketScopeURI getISCTicketScopeURI(Object... ids) {
		return new ISCTicketScopeURI(path(new String[] { "ZAID", "ZUID", "ISCTicket", "ISCTicketScope" }, ids));
	}

	public static class ISCTicketScopeURI extends TypedURI<ISCTicketScopeURI, AgentResourceProto.ZAID.ZUID.ISCTicket.ISCTicketScope> {

		ISCTicketScopeURI(String path) {
			super(CONTEXT, path, AgentResourceProto.ZAID.ZUID.ISCTicket.ISCTicketScope.class);
		}

		public String getZaid() {
			return getIdentifier("zaid");
		}

		public String getIscTicket() {
			return getIdentifier("iscticket");
		}

		/**
		 * This reads the "iscticketscope" segment, while the registered identifier column is
		 * scope_id.
		 */
		public String getScopeId() {
			return getIdentifier("iscticketscope");
		}
	}

	/**
	 * OrgUPAuthToken hangs under ZUID, so it has a three-name chain.
	 */
	public static OrgUPAuthTokenURI getOrgUPAuthTokenURI(Object... ids) {
		return new OrgUPAuthTokenURI(path(new String[] { "ZAID", "ZUID", "OrgUPAuthToken" }, ids));
	}

	public static class OrgUPAuthTokenURI extends TypedURI<OrgUPAuthTokenURI, AgentResourceProto.ZAID.ZUID.OrgUPAuthToken> {

		OrgUPAuthTokenURI(String path) {
			super(CONTEXT, path, AgentResourceProto.ZAID.ZUID.OrgUPAuthToken.class);
		}

		public String getZaid() {
			return getIdentifier("zaid");
		}

		/**
		 * The key "orgupauthtoken" is the resource name, while auth_token is its registered
		 * column.
		 */
		public String getAuthToken() {
			return getIdentifier("orgupauthtoken");
		}
	}

	/**
	 * ParentZAID hangs directly under the root, so it has a two-name chain.
	 */
	public static ParentZAIDURI getParentZAIDURI(Object... ids) {
		return new ParentZAIDURI(path(new String[] { "ZAID", "ParentZAID" }, ids));
	}

	public static class ParentZAIDURI extends TypedURI<ParentZAIDURI, AgentResourceProto.ZAID.ParentZAID> {

		ParentZAIDURI(String path) {
			super(CONTEXT, path, AgentResourceProto.ZAID.ParentZAID.class);
		}

		public String getZaid() {
			return getIdentifier("zaid");
		}

		/**
		 * The key "parentzaid" happens to match the registered identifier column parent_zaid once
		 * underscores are dropped.
		 */
		public String getParentZaid() {
			return getIdentifier("parentzaid");
		}
	}

	/**
	 * SystemOpenId hangs under ZUID, so it has a three-name chain.
	 */
	public static SystemOpenIdURI getSystemOpenIdURI(Object... ids) {
		return new SystemOpenIdURI(path(new String[] { "ZAID", "ZUID", "SystemOpenId" }, ids));
	}

	public static class SystemOpenIdURI extends TypedURI<SystemOpenIdURI, AgentResourceProto.ZAID.ZUID.SystemOpenId> {

		SystemOpenIdURI(String path) {
			super(CONTEXT, path, AgentResourceProto.ZAID.ZUID.SystemOpenId.class);
		}

		public String getZaid() {
			return getIdentifier("zaid");
		}

		/**
		 * This reads the "systemopenid" segment, while open_id_apl is the registered identifier
		 * column.
		 */
		public String getOpenIdApl() {
			return getIdentifier("systemopenid");
		}
	}

	/**
	 * UserName hangs under ZUID, so it has a three-name chain.
	 */
	public static UserNameURI getUserNameURI(Object... ids) {
		return new UserNameURI(path(new String[] { "ZAID", "ZUID", "UserName" }, ids));
	}

	public static class UserNameURI extends TypedURI<UserNameURI, AgentResourceProto.ZAID.ZUID.UserName> {

		UserNameURI(String path) {
			super(CONTEXT, path, AgentResourceProto.ZAID.ZUID.UserName.class);
		}

		public String getZaid() {
			return getIdentifier("zaid");
		}

		public String getUserName() {
			return getIdentifier("username");
		}
	}

	/**
	 * UserTicket hangs under ZUID, so it has a three-name chain.
	 */
	public static UserTicketURI getUserTicketURI(Object... ids) {
		return new UserTicketURI(path(new String[] { "ZAID", "ZUID", "UserTicket" }, ids));
	}

	public static class UserTicketURI extends TypedURI<UserTicketURI, AgentResourceProto.ZAID.ZUID.UserTicket> {

		UserTicketURI(String path) {
			super(CONTEXT, path, AgentResourceProto.ZAID.ZUID.UserTicket.class);
		}

		public String getZaid() {
			return getIdentifier("zaid");
		}

		/**
		 * The key "userticket" is the resource name, while the registered column is ticket.
		 */
		public String getTicket() {
			return getIdentifier("userticket");
		}
	}

	/**
	 * ZAAID hangs directly under ZAID, so it has a two-name chain.
	 */
	public static ZAAIDURI getZAAIDURI(Object... ids) {
		return new ZAAIDURI(path(new String[] { "ZAID", "ZAAID" }, ids));
	}

	public static class ZAAIDURI extends TypedURI<ZAAIDURI, AgentResourceProto.ZAID.ZAAID> {

		ZAAIDURI(String path) {
			super(CONTEXT, path, AgentResourceProto.ZAID.ZAAID.class);
		}

		public String getZaid() {
			return getIdentifier("zaid");
		}

		public String getZaaid() {
			return getIdentifier("zaaid");
		}
	}

	/**
	 * ZAID is the root, so its chain holds one name and its URI reads back only the "zaid"
	 * segment.
	 */
	public static ZAIDURI getZAIDURI(Object... ids) {
		return new ZAIDURI(path(new String[] { "ZAID" }, ids));
	}

	public static class ZAIDURI extends TypedURI<ZAIDURI, AgentResourceProto.ZAID> {

		ZAIDURI(String path) {
			super(CONTEXT, path, AgentResourceProto.ZAID.class);
		}

		public String getZaid() {
			return getIdentifier("zaid");
		}
	}

	/**
	 * ZGID hangs directly under ZAID, so it has a two-name chain.
	 */
	public static ZGIDURI getZGIDURI(Object... ids) {
		return new ZGIDURI(path(new String[] { "ZAID", "ZGID" }, ids));
	}

	public static class ZGIDURI extends TypedURI<ZGIDURI, AgentResourceProto.ZAID.ZGID> {

		ZGIDURI(String path) {
			super(CONTEXT, path, AgentResourceProto.ZAID.ZGID.class);
		}

		public String getZaid() {
			return getIdentifier("zaid");
		}

		public String getZgid() {
			return getIdentifier("zgid");
		}
	}

	/**
	 * ZUID hangs directly under ZAID, so it has a two-name chain.
	 */
	public static ZUIDURI getZUIDURI(Object... ids) {
		return new ZUIDURI(path(new String[] { "ZAID", "ZUID" }, ids));
	}

	public static class ZUIDURI extends TypedURI<ZUIDURI, AgentResourceProto.ZAID.ZUID> {

		ZUIDURI(String path) {
			super(CONTEXT, path, AgentResourceProto.ZAID.ZUID.class);
		}

		public String getZaid() {
			return getIdentifier("zaid");
		}
	}

	/** The tables of the resources, each with its columns. */
	public static class RESOURCE {

		/**
		 * The constants name the table's columns. table() returns the lowercase resource name, and
		 * sqlname() passes that name to Accounts.sqlName, not the "IAMAccountName" table name
		 * given at registration.
		 */
		public enum ACCOUNTNAME implements TableColumn {
			ZAID, ACCOUNT_NAME;

			public static String table() {
				return "accountname";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Besides its own AUTH_SECRET, this table carries ZAID and ACCOUNT_NAME, the identifier
		 * columns of both of its ancestors.
		 */
		public enum DOMAINVSAUTHSECRET implements TableColumn {
			ZAID, ACCOUNT_NAME, AUTH_SECRET;

			public static String table() {
				return "domainvsauthsecret";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * The columns are ZUID, the identifier of its parent, and EMAIL_ID, the identifier
		 * registered for Email.
		 */
		public enum EMAIL implements TableColumn {
			ZUID, EMAIL_ID;

			public static String table() {
				return "email";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * ZUID, the identifier of its parent, appears among this table's seven columns.
		 */
		public enum ISCTICKET implements TableColumn {
			ISC_TICKET, CREATED_TIME, IP_ADDRESS, ZUID, DISPLAY_NAME, INTERNAL, CS_TICKET;

			public static String table() {
				return "iscticket";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * SCOPE_ID, the registered identifier, is the only column of this table.
		 */
		public enum ISCTICKETSCOPE implements TableColumn {
			SCOPE_ID;

			public static String table() {
				return "iscticketscope";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * AUTH_TOKEN is the registered identifier, and ZUID links the row to its parent.
		 */
		public enum ORGUPAUTHTOKEN implements TableColumn {
			AUTH_TOKEN, ZUID, CREATED_TIME, MODIFIED_TIME, VALIDITY_UPTO, CS_AUTH_TOKEN;

			public static String table() {
				return "orgupauthtoken";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * PARENT_ZAID is the registered identifier, and ZAID names the owning root.
		 */
		public enum PARENTZAID implements TableColumn {
			PARENT_ZAID, ZAID;

			public static String table() {
				return "parentzaid";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * OPEN_ID_APL, the registered identifier, is one of five columns.
		 */
		public enum SYSTEMOPENID implements TableColumn {
			IDP, EMAIL_ID, OPEN_ID, ZUID, OPEN_ID_APL;

			public static String table() {
				return "systemopenid";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * USER_NAME is the registered identifier, and ZUID links the row to its parent.
		 */
		public enum USERNAME implements TableColumn {
			USER_NAME, ZUID;

			public static String table() {
				return "username";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * TICKET is the registered identifier, and ZUID links the row to its parent.
		 */
		public enum USERTICKET implements TableColumn {
			ZUID, TICKET, VALID_UPTO;

			public static String table() {
				return "userticket";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Java lets a constant share its enum's name, so RESOURCE.ZAAID.ZAAID names the column
		 * constant.
		 */
		public enum ZAAID implements TableColumn {
			ZAID, ZAAID;

			public static String table() {
				return "zaaid";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * ZAID, the root's identifier, is also a constant of the enum of the same name.
		 */
		public enum ZAID implements TableColumn {
			AUTH_TYPE, ZAID;

			public static String table() {
				return "zaid";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * ZGID is the registered identifier, and ZAID links the row to the root.
		 */
		public enum ZGID implements TableColumn {
			ZAID, ZGID;

			public static String table() {
				return "zgid";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * This table includes both ZUID, its identifier, and ZAID, its parent's identifier.
		 */
		public enum ZUID implements TableColumn {
			ZUID, ZAID, PRIMARY_ZUID, AUTH_TYPE, USER_DELETED_TIME;

			public static String table() {
				return "zuid";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}
	}
}

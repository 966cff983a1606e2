/*
 * Registers fourteen audit resources under the "AuditResource" context and provides a typed URI
 * builder and a table-column enum for each. The static block passes Accounts.register a name, an
 * IAM table, an identifier column, a null parent and a proto default instance for every resource,
 * so all of them are roots with no children. Only MFAAuditTemplate and TFAAuditTemplate get a
 * non-null identifier. Each get...URI factory hands a one-element name array and the caller's ids
 * to Accounts.path, then wraps the result in a TypedURI subclass bound to the proto class.
 * RESOURCE lists each table's columns and derives its SQL name through Accounts.sqlName.
 */
package com.zoho.accounts;

import com.google.protobuf.Message;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto.ResourceMetaData;
import com.zoho.resource.URI;

/**
 * Resources of the REST context "AuditResource": the messages of AuditResourceProto. Each resource is registered with its
 * table, identifier and parent; get&lt;Resource&gt;URI builds the URI of a resource from the identifiers
 * of its ancestors and its own, and RESOURCE names the tables and their columns.
 */
public class AuditResource {

	/**
	 * A static final String set from a literal is a compile-time constant, so other classes
	 * compile its value in. Reading AuditResource.CONTEXT therefore does not initialize this
	 * class, and the register calls below do not run because of it. Every register call, setPath
	 * and each URI constructor pass this value, so changing it moves all these resources to
	 * another context together.
	 */
	public static final String CONTEXT = "AuditResource";

	static {
		// Runs once, when the class is first initialized (for example by the first get...URI
		// call), and registers in source order. Names are registered in mixed case, while the URI
		// getters and RESOURCE.table() use the lowercased name; keep both spellings in step when
		// adding a resource.
		register("APIAuditTemplate", "IAMAPIAuditTemplate", null, null, AuditResourceProto.APIAuditTemplate.getDefaultInstance());
		register("AccountAuditTemplate", "IAMAccountAuditTemplate", null, null, AuditResourceProto.AccountAuditTemplate.getDefaultInstance());
		register("AccountCloseAudit", "IAMAccountCloseAudit", null, null, AuditResourceProto.AccountCloseAudit.getDefaultInstance());
		register("AccountUpdateAuditTemplate", "IAMAccountUpdateAuditTemplate", null, null, AuditResourceProto.AccountUpdateAuditTemplate.getDefaultInstance());
		// One of the two audit resources registered with an identifier column. mfaaudit_id matches
		// the MFAAUDIT_ID constant of RESOURCE.MFAAUDITTEMPLATE, and getMfaauditId on the URI
		// reads the segment keyed by this resource's lowercased name.
		register("MFAAuditTemplate", "IAMMFAAuditTemplate", "mfaaudit_id", null, AuditResourceProto.MFAAuditTemplate.getDefaultInstance());
		register("MailClientAuditTemplate", "IAMMailClientAuditTemplate", null, null, AuditResourceProto.MailClientAuditTemplate.getDefaultInstance());
		register("OAuthAuditTemplate", "IAMOAuthAuditTemplate", null, null, AuditResourceProto.OAuthAuditTemplate.getDefaultInstance());
		register("RegistrationAuditTemplate", "IAMRegistrationAuditTemplate", null, null, AuditResourceProto.RegistrationAuditTemplate.getDefaultInstance());
		register("ResourceAuditTemplate", "IAMResourceAuditTemplate", null, null, AuditResourceProto.ResourceAuditTemplate.getDefaultInstance());
		register("SignInFailedAuditTemplate", "IAMSignInFailedAuditTemplate", null, null, AuditResourceProto.SignInFailedAuditTemplate.getDefaultInstance());
		// The other resource with an identifier: tfaaudit_id matches TFAAUDIT_ID in
		// RESOURCE.TFAAUDITTEMPLATE and pairs with getTfaauditId. Every other audit registration
		// passes null.
		register("TFAAuditTemplate", "IAMTFAAuditTemplate", "tfaaudit_id", null, AuditResourceProto.TFAAuditTemplate.getDefaultInstance());
		register("WebSignInFailedAudit", "IAMWebSignInFailedAudit", null, null, AuditResourceProto.WebSignInFailedAudit.getDefaultInstance());
		register("ZAIDSMSAuditTemplate", "IAMZAIDSMSAuditTemplate", null, null, AuditResourceProto.ZAIDSMSAuditTemplate.getDefaultInstance());
		register("ZIDAudit", "IAMZIDAudit", null, null, AuditResourceProto.ZIDAudit.getDefaultInstance());
	}

	/**
	 * Fixes the context to CONTEXT so the calls above carry only per-resource values. children is
	 * varargs, so a call that lists none passes an empty array, never null.
	 */
	private static void register(String name, String tableName, String identifier, String parent, Message defaultInstance, String... children) {
		Accounts.register(CONTEXT, name, tableName, identifier, parent, defaultInstance, children);
	}

	/**
	 * Package-private delegate that lets each nested RESOURCE enum call sqlName unqualified; the
	 * mapping itself lives in Accounts.sqlName.
	 */
	static String sqlName(String resourceName) {
		return Accounts.sqlName(resourceName);
	}

	/**
	 * Package-private delegate used by every factory below. resources lists the names from the
	 * root down and ids is the caller's array, passed on unchanged.
	 */
	static String path(String[] resources, Object[] ids) {
		return Accounts.path(resources, ids);
	}

	/** A URI of this context from resource names and identifiers given in turn. */
	public static URI setPath(Object... resourcesAndIds) {
		StringBuilder sb = new StringBuilder();
		// String.valueOf turns a null argument into "null" instead of throwing, and calling with
		// no arguments yields an empty path.
		for (int i = 0; i < resourcesAndIds.length; i++) {
			String part = String.valueOf(resourcesAndIds[i]);
			// i == 0 omits the leading slash, and i % 2 lowercases names at even positions while
			// leaving identifiers at odd positions as given. setPath("ZIDAudit", "Ab1") gives
			// "zidaudit/Ab1", and an odd count such as ("ZIDAudit", "Ab1", "X") ends in a bare
			// name: "zidaudit/Ab1/x". toLowerCase() follows the default locale.
			sb.append(i == 0 ? "" : "/").append(i % 2 == 0 ? part.toLowerCase() : part);
		}
		// The joined string is passed as built with no escaping, so an identifier containing "/"
		// adds extra segments to the path.
		return URI.getInstance(CONTEXT, sb.toString());
	}

	/**
	 * Audit resources have no parent, so every factory here passes a single name. The ids go to
	 * Accounts.path untouched, so the handling of an empty or over-long ids array is left to that
	 * method.
	 */
	public static APIAuditTemplateURI getAPIAuditTemplateURI(Object... ids) {
		return new APIAuditTemplateURI(path(new String[] { "APIAuditTemplate" }, ids));
	}

	/**
	 * The first type parameter is the URI class itself and the second is the proto message it
	 * addresses. The constructor is package-private, so code outside com.zoho.accounts gets
	 * instances only through getAPIAuditTemplateURI.
	 */
	public static class APIAuditTemplateURI extends TypedURI<APIAuditTemplateURI, AuditResourceProto.APIAuditTemplate> {

		APIAuditTemplateURI(String path) {
			super(CONTEXT, path, AuditResourceProto.APIAuditTemplate.class);
		}

		/**
		 * Looks up the identifier under the key "apiaudittemplate", the lowercased resource name,
		 * which is the same form setPath writes for names. The getter's own name has no effect on
		 * the key.
		 */
		public String getZaid() {
			return getIdentifier("apiaudittemplate");
		}
	}

	public static AccountAuditTemplateURI getAccountAuditTemplateURI(Object... ids) {
		return new AccountAuditTemplateURI(path(new String[] { "AccountAuditTemplate" }, ids));
	}

	public static class AccountAuditTemplateURI extends TypedURI<AccountAuditTemplateURI, AuditResourceProto.AccountAuditTemplate> {

		AccountAuditTemplateURI(String path) {
			super(CONTEXT, path, AuditResourceProto.AccountAuditTemplate.class);
		}

		/**
		 * The key is the lowercased resource name, not the column: getZaid here reads
		 * "accountaudittemplate", and so does any URI built for this resource.
		 */
		public String getZaid() {
			return getIdentifier("accountaudittemplate");
		}
	}

	public static AccountCloseAuditURI getAccountCloseAuditURI(Object... ids) {
		return new AccountCloseAuditURI(path(new String[] { "AccountCloseAudit" }, ids));
	}

	public static class AccountCloseAuditURI extends TypedURI<AccountCloseAuditURI, AuditResourceProto.AccountCloseAudit> {

		AccountCloseAuditURI(String path) {
			super(CONTEXT, path, AuditResourceProto.AccountCloseAudit.class);
		}

		public String getZaid() {
			// Key "accountcloseaudit". The same naming holds for every audit URI: one getter per
			// class, keyed by its own lowercased resource name.
			return getIdentifier("accountcloseaudit");
		}
	}

	public static AccountUpdateAuditTemplateURI getAccountUpdateAuditTemplateURI(Object... ids) {
		return new AccountUpdateAuditTemplateURI(path(new String[] { "AccountUpdateAuditTemplate" }, ids));
	}

	public static class AccountUpdateAuditTemplateURI extends TypedURI<AccountUpdateAuditTemplateURI, AuditResourceProto.AccountUpdateAuditTemplate> {

		AccountUpdateAuditTemplateURI(String path) {
			super(CONTEXT, path, AuditResourceProto.AccountUpdateAuditTemplate.class);
		}

		public String getZaid() {
			// Reads the single segment keyed "accountupdateaudittemplate". With no parent there is
			// no other level to read from this URI.
			return getIdentifier("accountupdateaudittemplate");
		}
	}

	/**
	 * Single-level path like the others, but this resource is registered with the identifier
	 * column mfaaudit_id.
	 */
	public static MFAAuditTemplateURI getMFAAuditTemplateURI(Object... ids) {
		return new MFAAuditTemplateURI(path(new String[] { "MFAAuditTemplate" }, ids));
	}

	public static class MFAAuditTemplateURI extends TypedURI<MFAAuditTemplateURI, AuditResourceProto.MFAAuditTemplate> {

		MFAAuditTemplateURI(String path) {
			super(CONTEXT, path, AuditResourceProto.MFAAuditTemplate.class);
		}

		/**
		 * Key "mfaaudittemplate". The value returned is the URI segment for the resource whose
		 * registered identifier is mfaaudit_id.
		 */
		public String getMfaauditId() {
			return getIdentifier("mfaaudittemplate");
		}
	}

	public static MailClientAuditTemplateURI getMailClientAuditTemplateURI(Object... ids) {
		return new MailClientAuditTemplateURI(path(new String[] { "MailClientAuditTemplate" }, ids));
	}

	public static class MailClientAuditTemplateURI extends TypedURI<MailClientAuditTemplateURI, AuditResourceProto.MailClientAuditTemplate> {

		MailClientAuditTemplateURI(String path) {
			super(CONTEXT, path, AuditResourceProto.MailClientAuditTemplate.class);
		}

		/**
		 * getZuid, like getZaid elsewhere, passes only the lowercased resource name
		 * "mailclientaudittemplate" as the key; neither getter touches the column it is named
		 * after.
		 */
		public String getZuid() {
			return getIdentifier("mailclientaudittemplate");
		}
	}

	public static OAuthAuditTemplateURI getOAuthAuditTemplateURI(Object... ids) {
		return new OAuthAuditTemplateURI(path(new String[] { "OAuthAuditTemplate" }, ids));
	}

	public static class OAuthAuditTemplateURI extends TypedURI<OAuthAuditTemplateURI, AuditResourceProto.OAuthAuditTemplate> {

		OAuthAuditTemplateURI(String path) {
			super(CONTEXT, path, AuditResourceProto.OAuthAuditTemplate.class);
		}

		public String getZaid() {
			return getIdentifier("oauthaudittemplate");
		}
	}

	public static RegistrationAuditTemplateURI getRegistrationAuditTemplateURI(Object... ids) {
		return new RegistrationAuditTemplateURI(path(new String[] { "RegistrationAuditTemplate" }, ids));
	}

	public static class RegistrationAuditTemplateURI extends TypedURI<RegistrationAuditTemplateURI, AuditResourceProto.RegistrationAuditTemplate> {

		RegistrationAuditTemplateURI(String path) {
			super(CONTEXT, path, AuditResourceProto.RegistrationAuditTemplate.class);
		}

		public String getZaid() {
			return getIdentifier("registrationaudittemplate");
		}
	}

	public static ResourceAuditTemplateURI getResourceAuditTemplateURI(Object... ids) {
		return new ResourceAuditTemplateURI(path(new String[] { "ResourceAuditTemplate" }, ids));
	}

	public static class ResourceAuditTemplateURI extends TypedURI<ResourceAuditTemplateURI, AuditResourceProto.ResourceAuditTemplate> {

		ResourceAuditTemplateURI(String path) {
			super(CONTEXT, path, AuditResourceProto.ResourceAuditTemplate.class);
		}

		public String getZuid() {
			return getIdentifier("resourceaudittemplate");
		}
	}

	public static SignInFailedAuditTemplateURI getSignInFailedAuditTemplateURI(Object... ids) {
		return new SignInFailedAuditTemplateURI(path(new String[] { "SignInFailedAuditTemplate" }, ids));
	}

	public static class SignInFailedAuditTemplateURI extends TypedURI<SignInFailedAuditTemplateURI, AuditResourceProto.SignInFailedAuditTemplate> {

		SignInFailedAuditTemplateURI(String path) {
			super(CONTEXT, path, AuditResourceProto.SignInFailedAuditTemplate.class);
		}

		/**
		 * Key "signinfailedaudittemplate". RESOURCE.SIGNINFAILEDAUDITTEMPLATE has both LOGIN_ID
		 * and SIGNIN_ID, but this getter reads neither column directly.
		 */
		public String getZuid() {
			return getIdentifier("signinfailedaudittemplate");
		}
	}

	public static TFAAuditTemplateURI getTFAAuditTemplateURI(Object... ids) {
		return new TFAAuditTemplateURI(path(new String[] { "TFAAuditTemplate" }, ids));
	}

	public static class TFAAuditTemplateURI extends TypedURI<TFAAuditTemplateURI, AuditResourceProto.TFAAuditTemplate> {

		TFAAuditTemplateURI(String path) {
			super(CONTEXT, path, AuditResourceProto.TFAAuditTemplate.class);
		}

		/**
		 * Key "tfaaudittemplate"; it pairs with the registered identifier tfaaudit_id.
		 */
		public String getTfaauditId() {
			return getIdentifier("tfaaudittemplate");
		}
	}

	public static WebSignInFailedAuditURI getWebSignInFailedAuditURI(Object... ids) {
		return new WebSignInFailedAuditURI(path(new String[] { "WebSignInFailedAudit" }, ids));
	}

	public static class WebSignInFailedAuditURI extends TypedURI<WebSignInFailedAuditURI, AuditResourceProto.WebSignInFailedAudit> {

		WebSignInFailedAuditURI(String path) {
			super(CONTEXT, path, AuditResourceProto.WebSignInFailedAudit.class);
		}

		public String getZuid() {
			return getIdentifier("websigninfailedaudit");
		}
	}

	public static ZAIDSMSAuditTemplateURI getZAIDSMSAuditTemplateURI(Object... ids) {
		return new ZAIDSMSAuditTemplateURI(path(new String[] { "ZAIDSMSAuditTemplate" }, ids));
	}

	public static class ZAIDSMSAuditTemplateURI extends TypedURI<ZAIDSMSAuditTemplateURI, AuditResourceProto.ZAIDSMSAuditTemplate> {

		ZAIDSMSAuditTemplateURI(String path) {
			super(CONTEXT, path, AuditResourceProto.ZAIDSMSAuditTemplate.class);
		}

		public String getZaid() {
			return getIdentifier("zaidsmsaudittemplate");
		}
	}

	/**
	 * ZIDAudit is the shortest name here; a factory call such as getZIDAuditURI(x) builds its path
	 * from the array {"ZIDAudit"} and x.
	 */
	public static ZIDAuditURI getZIDAuditURI(Object... ids) {
		return new ZIDAuditURI(path(new String[] { "ZIDAudit" }, ids));
	}

	public static class ZIDAuditURI extends TypedURI<ZIDAuditURI, AuditResourceProto.ZIDAudit> {

		ZIDAuditURI(String path) {
			super(CONTEXT, path, AuditResourceProto.ZIDAudit.class);
		}

		public String getZid() {
			// Key "zidaudit". The table behind it, RESOURCE.ZIDAUDIT, has only the columns ZID and
			// TYPE.
			return getIdentifier("zidaudit");
		}
	}

	/** The tables of the resources, each with its columns. */
	public static class RESOURCE {

		/**
		 * Declaration order fixes values() and ordinal() for these constants, so reordering
		 * changes both for any code that relies on them. table() returns the lowercased resource
		 * name "apiaudittemplate", not the registered table name IAMAPIAuditTemplate.
		 */
		public enum APIAUDITTEMPLATE implements TableColumn {
			ZAID, ZUID, APP_ID, IP_ADDRESS, REFERRER, OPERATION_ID, USER_AGENT, TOKEN_DIGEST, SCREEN_NAME, CREATED_TIME;

			public static String table() {
				return "apiaudittemplate";
			}

			/**
			 * Calls Accounts.sqlName with table() on every call and caches nothing; every RESOURCE
			 * enum follows this same pattern.
			 */
			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum ACCOUNTAUDITTEMPLATE implements TableColumn {
			/**
			 * ZAID and ZUID appear here in a different order than in APIAUDITTEMPLATE, so the same
			 * name has a different ordinal() in each enum.
			 */
			ZAID, CREATED_TIME, APP_ID, IP_ADDRESS, OPERATION_ID, REFERRER, USER_AGENT, ZUID, TOKEN_DIGEST;

			public static String table() {
				return "accountaudittemplate";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum ACCOUNTCLOSEAUDIT implements TableColumn {
			ZAID, CREATED_TIME, USERNAME, ZUID, USED_SERVICES, COMMENTS, REASON, REGISTERED_TIME;

			public static String table() {
				return "accountcloseaudit";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum ACCOUNTUPDATEAUDITTEMPLATE implements TableColumn {
			ZAID, ZUID, CONTROL_QUERY_STRING, RESPONSE_STATUS;

			public static String table() {
				return "accountupdateaudittemplate";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum MFAAUDITTEMPLATE implements TableColumn {
			/**
			 * MFAAUDIT_ID is the column registered as this resource's identifier. ZUID and the
			 * timing columns STARTED_TIME and ALTERED_TIME are plain columns.
			 */
			MFAAUDIT_ID, STATUS, ERRORS, REFERRER, OPERATION_ID, ZUID, ALTERED_TIME, LOCATION, DEVICE_NAME, DEVICE_TOKEN, USER_AGENT, STARTED_TIME;

			public static String table() {
				return "mfaaudittemplate";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum MAILCLIENTAUDITTEMPLATE implements TableColumn {
			ZUID, EMAIL_ID, APP_NAME, IP_ADDRESS, USER_AGENT, AUDITED_TIME;

			public static String table() {
				return "mailclientaudittemplate";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum OAUTHAUDITTEMPLATE implements TableColumn {
			APP_ID, ZAID, PARENT_TOKEN_DIGEST, OPERATION_ID, CLIENT_ZID, ZID, IP_ADDRESS, TOKEN_DIGEST, USER_AGENT, ADDED_TIME;

			public static String table() {
				return "oauthaudittemplate";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum REGISTRATIONAUDITTEMPLATE implements TableColumn {
			/**
			 * The widest audit table. Apart from ZAID, no column here is registered as an
			 * identifier, because RegistrationAuditTemplate passes null.
			 */
			REG_ID, GET_COUNT, ERRORS, EMAIL_ID, REFERRER, STATUS, END_TIME, APP_IP, ZAID, ZUID_AFTER_REG, USER_AGENT, CURRENT_ZUID, IDP, APP_ID, REMOTE_IP, CREATED_TIME;

			public static String table() {
				return "registrationaudittemplate";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum RESOURCEAUDITTEMPLATE implements TableColumn {
			/**
			 * OLD_DATA and NEW_DATA sit alongside RESOURCE_TYPE and OPERATION. As with most audit
			 * tables, the resource is registered with no identifier column.
			 */
			ZUID, TOKEN_DIGEST, REMOTE_IP, OPERATION, THREAD_ID, RESOURCE_TYPE, OLD_DATA, NEW_DATA, AUDITED_TIME, ZAID, APP_ID, REQUEST_ID, USER_AGENT, OWNER_ZUID, REST_URL, APP_IP;

			public static String table() {
				return "resourceaudittemplate";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum SIGNINFAILEDAUDITTEMPLATE implements TableColumn {
			LOGIN_ID, IP_ADDRESS, APP_ID, USER_AGENT, REFERRER, ERROR_CODE, CREATED_TIME, ZUID, COUNTRY, REQUEST_TYPE, SIGNIN_ID;

			public static String table() {
				return "signinfailedaudittemplate";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum TFAAUDITTEMPLATE implements TableColumn {
			/**
			 * TFAAUDIT_ID is the registered identifier column, matching getTfaauditId on
			 * TFAAuditTemplateURI.
			 */
			TFAAUDIT_ID, STATUS, ERRORS, OPERATION_ID, APP_ID, USER_AGENT, REFERRER, STARTED_TIME, ALTERED_TIME, ZAID, ZID;

			public static String table() {
				return "tfaaudittemplate";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum WEBSIGNINFAILEDAUDIT implements TableColumn {
			LOGIN_ID, ZUID, ERROR_CODE, IP_ADDRESS, USER_AGENT, COUNTRY, SIGNIN_ID;

			public static String table() {
				return "websigninfailedaudit";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum ZAIDSMSAUDITTEMPLATE implements TableColumn {
			ZAID, ZID, MOBILE_NO, TYPE, USECASE, LANGUAGE_CODE, RESPONSE;

			public static String table() {
				return "zaidsmsaudittemplate";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum ZIDAUDIT implements TableColumn {
			/**
			 * Only two constants, so values() has length 2; table() returns "zidaudit".
			 */
			ZID, TYPE;

			public static String table() {
				return "zidaudit";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}
	}
}

package com.zoho.accounts;

import com.google.protobuf.Message;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto.ResourceMetaData;
import com.zoho.resource.URI;

/**
 * Resources of the REST context "AccountsTemp": the messages of AccountsTempProto. Each resource is registered with its
 * table, identifier and parent; get&lt;Resource&gt;URI builds the URI of a resource from the identifiers
 * of its ancestors and its own, and RESOURCE names the tables and their columns.
 */
public class AccountsTemp {

	public static final String CONTEXT = "AccountsTemp";

	static {
		register("TokenDetails", "IAMTokenDetails", "zaid", null, AccountsTempProto.TokenDetails.getDefaultInstance());
		// AppAccountSteam is listed here as a child, and it is registered on the next line with
		// this resource as its parent. The two names must be changed together.
		register("UserAppAccountDetails", "IAMUserAppAccountDetails", "zaid", null, AccountsTempProto.UserAppAccountDetails.getDefaultInstance(), "AppAccountSteam");
		register("AppAccountSteam", "IAMAppAccountSteam", "app_account", "UserAppAccountDetails", AccountsTempProto.UserAppAccountDetails.AppAccountSteam.getDefaultInstance());
		register("Validate", "IAMValidate", "token", null, AccountsTempProto.Validate.getDefaultInstance());
	}

	private static void register(String name, String tableName, String identifier, String parent, Message defaultInstance, String... children) {
		Accounts.register(CONTEXT, name, tableName, identifier, parent, defaultInstance, children);
	}

	/**
	 * The RESOURCE enums pass their lowercase table() value here, not the IAM-prefixed table name
	 * given to register.
	 */
	static String sqlName(String resourceName) {
		return Accounts.sqlName(resourceName);
	}

	static String path(String[] resources, Object[] ids) {
		return Accounts.path(resources, ids);
	}

	/** A URI of this context from resource names and identifiers given in turn. */
	public static URI setPath(Object... resourcesAndIds) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < resourcesAndIds.length; i++) {
			String part = String.valueOf(resourcesAndIds[i]);
			sb.append(i == 0 ? "" : "/").append(i % 2 == 0 ? part.toLowerCase() : part);
		}
		return URI.getInstance(CONTEXT, sb.toString());
	}

	/** The tables of the resources, each with its columns. */
	public static class RESOURCE {

		public enum APPACCOUNTSTEAM implements TableColumn {
			APP_ACCOUNT, APP_ACCOUNT_MEMBER;

			public static String table() {
				return "appaccountsteam";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum TOKENDETAILS implements TableColumn {
			TOKEN, ZAID, ZUID, TOKEN_TYPE, TOKEN_DOMAIN, APP_TOKEN_SCOPES_NAME, COOKIE_VALUE, IS_INTERNAL_SCOPE, SCOPE;

			public static String table() {
				return "tokendetails";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum USERAPPACCOUNTDETAILS implements TableColumn {
			DEFAULT_APP_ACCOUNT, ZAID;

			public static String table() {
				return "userappaccountdetails";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum VALIDATE implements TableColumn {
			TOKEN, USER, ACCOUNT, IS_INTERNAL_SCOPE, SCOPE, TOKEN_DOMAIN;

			public static String table() {
				return "validate";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}
	}
}

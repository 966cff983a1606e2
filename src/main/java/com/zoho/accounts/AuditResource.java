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
 * Resources of the REST context "AuditResource": the messages of AuditResourceProto. Each resource is registered with its
 * table, identifier and parent; get&lt;Resource&gt;URI builds the URI of a resource from the identifiers
 * of its ancestors and its own, and RESOURCE names the tables and their columns.
 */
public class AuditResource {

	public static final String CONTEXT = "AuditResource";

	static {
		register("APIAuditTemplate", "zaid", null, AuditResourceProto.APIAuditTemplate.getDefaultInstance());
		register("AccountAuditTemplate", "zaid", null, AuditResourceProto.AccountAuditTemplate.getDefaultInstance());
		register("AccountCloseAudit", "zaid", null, AuditResourceProto.AccountCloseAudit.getDefaultInstance());
		register("AccountUpdateAuditTemplate", "zaid", null, AuditResourceProto.AccountUpdateAuditTemplate.getDefaultInstance());
		register("MFAAuditTemplate", "zuid", null, AuditResourceProto.MFAAuditTemplate.getDefaultInstance());
		register("MailClientAuditTemplate", "zuid", null, AuditResourceProto.MailClientAuditTemplate.getDefaultInstance());
		register("OAuthAuditTemplate", "zaid", null, AuditResourceProto.OAuthAuditTemplate.getDefaultInstance());
		register("RegistrationAuditTemplate", "zaid", null, AuditResourceProto.RegistrationAuditTemplate.getDefaultInstance());
		register("ResourceAuditTemplate", "zuid", null, AuditResourceProto.ResourceAuditTemplate.getDefaultInstance());
		register("SignInFailedAuditTemplate", "zuid", null, AuditResourceProto.SignInFailedAuditTemplate.getDefaultInstance());
		register("TFAAuditTemplate", "zaid", null, AuditResourceProto.TFAAuditTemplate.getDefaultInstance());
		register("WebSignInFailedAudit", "zuid", null, AuditResourceProto.WebSignInFailedAudit.getDefaultInstance());
		register("ZAIDSMSAuditTemplate", "zaid", null, AuditResourceProto.ZAIDSMSAuditTemplate.getDefaultInstance());
		register("ZIDAudit", "zid", null, AuditResourceProto.ZIDAudit.getDefaultInstance());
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

	public static APIAuditTemplateURI getAPIAuditTemplateURI(Object... ids) {
		return new APIAuditTemplateURI(path(new String[] { "APIAuditTemplate" }, ids));
	}

	public static class APIAuditTemplateURI extends URI {

		APIAuditTemplateURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<APIAuditTemplateURI> getQueryString() {
			return (QueryString<APIAuditTemplateURI>) super.getQueryString();
		}

		@Override
		public AuditResourceProto.APIAuditTemplate GET() throws ResourceException {
			return (AuditResourceProto.APIAuditTemplate) super.GET();
		}

		@Override
		public AuditResourceProto.APIAuditTemplate[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AuditResourceProto.APIAuditTemplate[].class);
		}

		public String getZaid() {
			return getIdentifier("apiaudittemplate");
		}
	}

	public static AccountAuditTemplateURI getAccountAuditTemplateURI(Object... ids) {
		return new AccountAuditTemplateURI(path(new String[] { "AccountAuditTemplate" }, ids));
	}

	public static class AccountAuditTemplateURI extends URI {

		AccountAuditTemplateURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AccountAuditTemplateURI> getQueryString() {
			return (QueryString<AccountAuditTemplateURI>) super.getQueryString();
		}

		@Override
		public AuditResourceProto.AccountAuditTemplate GET() throws ResourceException {
			return (AuditResourceProto.AccountAuditTemplate) super.GET();
		}

		@Override
		public AuditResourceProto.AccountAuditTemplate[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AuditResourceProto.AccountAuditTemplate[].class);
		}

		public String getZaid() {
			return getIdentifier("accountaudittemplate");
		}
	}

	public static AccountCloseAuditURI getAccountCloseAuditURI(Object... ids) {
		return new AccountCloseAuditURI(path(new String[] { "AccountCloseAudit" }, ids));
	}

	public static class AccountCloseAuditURI extends URI {

		AccountCloseAuditURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AccountCloseAuditURI> getQueryString() {
			return (QueryString<AccountCloseAuditURI>) super.getQueryString();
		}

		@Override
		public AuditResourceProto.AccountCloseAudit GET() throws ResourceException {
			return (AuditResourceProto.AccountCloseAudit) super.GET();
		}

		@Override
		public AuditResourceProto.AccountCloseAudit[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AuditResourceProto.AccountCloseAudit[].class);
		}

		public String getZaid() {
			return getIdentifier("accountcloseaudit");
		}
	}

	public static AccountUpdateAuditTemplateURI getAccountUpdateAuditTemplateURI(Object... ids) {
		return new AccountUpdateAuditTemplateURI(path(new String[] { "AccountUpdateAuditTemplate" }, ids));
	}

	public static class AccountUpdateAuditTemplateURI extends URI {

		AccountUpdateAuditTemplateURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AccountUpdateAuditTemplateURI> getQueryString() {
			return (QueryString<AccountUpdateAuditTemplateURI>) super.getQueryString();
		}

		@Override
		public AuditResourceProto.AccountUpdateAuditTemplate GET() throws ResourceException {
			return (AuditResourceProto.AccountUpdateAuditTemplate) super.GET();
		}

		@Override
		public AuditResourceProto.AccountUpdateAuditTemplate[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AuditResourceProto.AccountUpdateAuditTemplate[].class);
		}

		public String getZaid() {
			return getIdentifier("accountupdateaudittemplate");
		}
	}

	public static MFAAuditTemplateURI getMFAAuditTemplateURI(Object... ids) {
		return new MFAAuditTemplateURI(path(new String[] { "MFAAuditTemplate" }, ids));
	}

	public static class MFAAuditTemplateURI extends URI {

		MFAAuditTemplateURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<MFAAuditTemplateURI> getQueryString() {
			return (QueryString<MFAAuditTemplateURI>) super.getQueryString();
		}

		@Override
		public AuditResourceProto.MFAAuditTemplate GET() throws ResourceException {
			return (AuditResourceProto.MFAAuditTemplate) super.GET();
		}

		@Override
		public AuditResourceProto.MFAAuditTemplate[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AuditResourceProto.MFAAuditTemplate[].class);
		}

		public String getZuid() {
			return getIdentifier("mfaaudittemplate");
		}
	}

	public static MailClientAuditTemplateURI getMailClientAuditTemplateURI(Object... ids) {
		return new MailClientAuditTemplateURI(path(new String[] { "MailClientAuditTemplate" }, ids));
	}

	public static class MailClientAuditTemplateURI extends URI {

		MailClientAuditTemplateURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<MailClientAuditTemplateURI> getQueryString() {
			return (QueryString<MailClientAuditTemplateURI>) super.getQueryString();
		}

		@Override
		public AuditResourceProto.MailClientAuditTemplate GET() throws ResourceException {
			return (AuditResourceProto.MailClientAuditTemplate) super.GET();
		}

		@Override
		public AuditResourceProto.MailClientAuditTemplate[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AuditResourceProto.MailClientAuditTemplate[].class);
		}

		public String getZuid() {
			return getIdentifier("mailclientaudittemplate");
		}
	}

	public static OAuthAuditTemplateURI getOAuthAuditTemplateURI(Object... ids) {
		return new OAuthAuditTemplateURI(path(new String[] { "OAuthAuditTemplate" }, ids));
	}

	public static class OAuthAuditTemplateURI extends URI {

		OAuthAuditTemplateURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OAuthAuditTemplateURI> getQueryString() {
			return (QueryString<OAuthAuditTemplateURI>) super.getQueryString();
		}

		@Override
		public AuditResourceProto.OAuthAuditTemplate GET() throws ResourceException {
			return (AuditResourceProto.OAuthAuditTemplate) super.GET();
		}

		@Override
		public AuditResourceProto.OAuthAuditTemplate[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AuditResourceProto.OAuthAuditTemplate[].class);
		}

		public String getZaid() {
			return getIdentifier("oauthaudittemplate");
		}
	}

	public static RegistrationAuditTemplateURI getRegistrationAuditTemplateURI(Object... ids) {
		return new RegistrationAuditTemplateURI(path(new String[] { "RegistrationAuditTemplate" }, ids));
	}

	public static class RegistrationAuditTemplateURI extends URI {

		RegistrationAuditTemplateURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<RegistrationAuditTemplateURI> getQueryString() {
			return (QueryString<RegistrationAuditTemplateURI>) super.getQueryString();
		}

		@Override
		public AuditResourceProto.RegistrationAuditTemplate GET() throws ResourceException {
			return (AuditResourceProto.RegistrationAuditTemplate) super.GET();
		}

		@Override
		public AuditResourceProto.RegistrationAuditTemplate[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AuditResourceProto.RegistrationAuditTemplate[].class);
		}

		public String getZaid() {
			return getIdentifier("registrationaudittemplate");
		}
	}

	public static ResourceAuditTemplateURI getResourceAuditTemplateURI(Object... ids) {
		return new ResourceAuditTemplateURI(path(new String[] { "ResourceAuditTemplate" }, ids));
	}

	public static class ResourceAuditTemplateURI extends URI {

		ResourceAuditTemplateURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<ResourceAuditTemplateURI> getQueryString() {
			return (QueryString<ResourceAuditTemplateURI>) super.getQueryString();
		}

		@Override
		public AuditResourceProto.ResourceAuditTemplate GET() throws ResourceException {
			return (AuditResourceProto.ResourceAuditTemplate) super.GET();
		}

		@Override
		public AuditResourceProto.ResourceAuditTemplate[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AuditResourceProto.ResourceAuditTemplate[].class);
		}

		public String getZuid() {
			return getIdentifier("resourceaudittemplate");
		}
	}

	public static SignInFailedAuditTemplateURI getSignInFailedAuditTemplateURI(Object... ids) {
		return new SignInFailedAuditTemplateURI(path(new String[] { "SignInFailedAuditTemplate" }, ids));
	}

	public static class SignInFailedAuditTemplateURI extends URI {

		SignInFailedAuditTemplateURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<SignInFailedAuditTemplateURI> getQueryString() {
			return (QueryString<SignInFailedAuditTemplateURI>) super.getQueryString();
		}

		@Override
		public AuditResourceProto.SignInFailedAuditTemplate GET() throws ResourceException {
			return (AuditResourceProto.SignInFailedAuditTemplate) super.GET();
		}

		@Override
		public AuditResourceProto.SignInFailedAuditTemplate[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AuditResourceProto.SignInFailedAuditTemplate[].class);
		}

		public String getZuid() {
			return getIdentifier("signinfailedaudittemplate");
		}
	}

	public static TFAAuditTemplateURI getTFAAuditTemplateURI(Object... ids) {
		return new TFAAuditTemplateURI(path(new String[] { "TFAAuditTemplate" }, ids));
	}

	public static class TFAAuditTemplateURI extends URI {

		TFAAuditTemplateURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<TFAAuditTemplateURI> getQueryString() {
			return (QueryString<TFAAuditTemplateURI>) super.getQueryString();
		}

		@Override
		public AuditResourceProto.TFAAuditTemplate GET() throws ResourceException {
			return (AuditResourceProto.TFAAuditTemplate) super.GET();
		}

		@Override
		public AuditResourceProto.TFAAuditTemplate[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AuditResourceProto.TFAAuditTemplate[].class);
		}

		public String getZaid() {
			return getIdentifier("tfaaudittemplate");
		}
	}

	public static WebSignInFailedAuditURI getWebSignInFailedAuditURI(Object... ids) {
		return new WebSignInFailedAuditURI(path(new String[] { "WebSignInFailedAudit" }, ids));
	}

	public static class WebSignInFailedAuditURI extends URI {

		WebSignInFailedAuditURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<WebSignInFailedAuditURI> getQueryString() {
			return (QueryString<WebSignInFailedAuditURI>) super.getQueryString();
		}

		@Override
		public AuditResourceProto.WebSignInFailedAudit GET() throws ResourceException {
			return (AuditResourceProto.WebSignInFailedAudit) super.GET();
		}

		@Override
		public AuditResourceProto.WebSignInFailedAudit[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AuditResourceProto.WebSignInFailedAudit[].class);
		}

		public String getZuid() {
			return getIdentifier("websigninfailedaudit");
		}
	}

	public static ZAIDSMSAuditTemplateURI getZAIDSMSAuditTemplateURI(Object... ids) {
		return new ZAIDSMSAuditTemplateURI(path(new String[] { "ZAIDSMSAuditTemplate" }, ids));
	}

	public static class ZAIDSMSAuditTemplateURI extends URI {

		ZAIDSMSAuditTemplateURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<ZAIDSMSAuditTemplateURI> getQueryString() {
			return (QueryString<ZAIDSMSAuditTemplateURI>) super.getQueryString();
		}

		@Override
		public AuditResourceProto.ZAIDSMSAuditTemplate GET() throws ResourceException {
			return (AuditResourceProto.ZAIDSMSAuditTemplate) super.GET();
		}

		@Override
		public AuditResourceProto.ZAIDSMSAuditTemplate[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AuditResourceProto.ZAIDSMSAuditTemplate[].class);
		}

		public String getZaid() {
			return getIdentifier("zaidsmsaudittemplate");
		}
	}

	public static ZIDAuditURI getZIDAuditURI(Object... ids) {
		return new ZIDAuditURI(path(new String[] { "ZIDAudit" }, ids));
	}

	public static class ZIDAuditURI extends URI {

		ZIDAuditURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<ZIDAuditURI> getQueryString() {
			return (QueryString<ZIDAuditURI>) super.getQueryString();
		}

		@Override
		public AuditResourceProto.ZIDAudit GET() throws ResourceException {
			return (AuditResourceProto.ZIDAudit) super.GET();
		}

		@Override
		public AuditResourceProto.ZIDAudit[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AuditResourceProto.ZIDAudit[].class);
		}

		public String getZid() {
			return getIdentifier("zidaudit");
		}
	}

	/** The tables of the resources, each with its columns. */
	public static class RESOURCE {

		public enum APIAUDITTEMPLATE implements ResourceColumn {
			ZAID("zaid"), ZUID("zuid"), APP_ID("app_id"), IP_ADDRESS("ip_address"), REFERRER("referrer"), OPERATION_ID("operation_id"), USER_AGENT("user_agent"), TOKEN_DIGEST("token_digest"), SCREEN_NAME("screen_name"), CREATED_TIME("created_time");

			private final String column;

			APIAUDITTEMPLATE(String column) {
				this.column = column;
			}

			public static String table() {
				return "APIAuditTemplate";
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

		public enum ACCOUNTAUDITTEMPLATE implements ResourceColumn {
			ZAID("zaid"), CREATED_TIME("created_time"), APP_ID("app_id"), IP_ADDRESS("ip_address"), OPERATION_ID("operation_id"), REFERRER("referrer"), USER_AGENT("user_agent"), ZUID("zuid"), TOKEN_DIGEST("token_digest");

			private final String column;

			ACCOUNTAUDITTEMPLATE(String column) {
				this.column = column;
			}

			public static String table() {
				return "AccountAuditTemplate";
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

		public enum ACCOUNTCLOSEAUDIT implements ResourceColumn {
			ZAID("zaid"), CREATED_TIME("created_time"), USERNAME("username"), ZUID("zuid"), USED_SERVICES("used_services"), COMMENTS("comments"), REASON("reason"), REGISTERED_TIME("registered_time");

			private final String column;

			ACCOUNTCLOSEAUDIT(String column) {
				this.column = column;
			}

			public static String table() {
				return "AccountCloseAudit";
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

		public enum ACCOUNTUPDATEAUDITTEMPLATE implements ResourceColumn {
			ZAID("zaid"), ZUID("zuid"), CONTROL_QUERY_STRING("control_query_string"), RESPONSE_STATUS("response_status");

			private final String column;

			ACCOUNTUPDATEAUDITTEMPLATE(String column) {
				this.column = column;
			}

			public static String table() {
				return "AccountUpdateAuditTemplate";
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

		public enum MFAAUDITTEMPLATE implements ResourceColumn {
			MFAAUDIT_ID("mfaaudit_id"), STATUS("status"), ERRORS("errors"), REFERRER("referrer"), OPERATION_ID("operation_id"), ZUID("zuid"), ALTERED_TIME("altered_time"), LOCATION("location"), DEVICE_NAME("device_name"), DEVICE_TOKEN("device_token"), USER_AGENT("user_agent"), STARTED_TIME("started_time");

			private final String column;

			MFAAUDITTEMPLATE(String column) {
				this.column = column;
			}

			public static String table() {
				return "MFAAuditTemplate";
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

		public enum MAILCLIENTAUDITTEMPLATE implements ResourceColumn {
			ZUID("zuid"), EMAIL_ID("email_id"), APP_NAME("app_name"), IP_ADDRESS("ip_address"), USER_AGENT("user_agent"), AUDITED_TIME("audited_time");

			private final String column;

			MAILCLIENTAUDITTEMPLATE(String column) {
				this.column = column;
			}

			public static String table() {
				return "MailClientAuditTemplate";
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

		public enum OAUTHAUDITTEMPLATE implements ResourceColumn {
			APP_ID("app_id"), ZAID("zaid"), PARENT_TOKEN_DIGEST("parent_token_digest"), OPERATION_ID("operation_id"), CLIENT_ZID("client_zid"), ZID("zid"), IP_ADDRESS("ip_address"), TOKEN_DIGEST("token_digest"), USER_AGENT("user_agent"), ADDED_TIME("added_time");

			private final String column;

			OAUTHAUDITTEMPLATE(String column) {
				this.column = column;
			}

			public static String table() {
				return "OAuthAuditTemplate";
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

		public enum REGISTRATIONAUDITTEMPLATE implements ResourceColumn {
			REG_ID("reg_id"), GET_COUNT("get_count"), ERRORS("errors"), EMAIL_ID("email_id"), REFERRER("referrer"), STATUS("status"), END_TIME("end_time"), APP_IP("app_ip"), ZAID("zaid"), ZUID_AFTER_REG("zuid_after_reg"), USER_AGENT("user_agent"), CURRENT_ZUID("current_zuid"), IDP("idp"), APP_ID("app_id"), REMOTE_IP("remote_ip"), CREATED_TIME("created_time");

			private final String column;

			REGISTRATIONAUDITTEMPLATE(String column) {
				this.column = column;
			}

			public static String table() {
				return "RegistrationAuditTemplate";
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

		public enum RESOURCEAUDITTEMPLATE implements ResourceColumn {
			ZUID("zuid"), TOKEN_DIGEST("token_digest"), REMOTE_IP("remote_ip"), OPERATION("operation"), THREAD_ID("thread_id"), RESOURCE_TYPE("resource_type"), OLD_DATA("old_data"), NEW_DATA("new_data"), AUDITED_TIME("audited_time"), ZAID("zaid"), APP_ID("app_id"), REQUEST_ID("request_id"), USER_AGENT("user_agent"), OWNER_ZUID("owner_zuid");

			private final String column;

			RESOURCEAUDITTEMPLATE(String column) {
				this.column = column;
			}

			public static String table() {
				return "ResourceAuditTemplate";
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

		public enum SIGNINFAILEDAUDITTEMPLATE implements ResourceColumn {
			LOGIN_ID("login_id"), IP_ADDRESS("ip_address"), APP_ID("app_id"), USER_AGENT("user_agent"), REFERRER("referrer"), ERROR_CODE("error_code"), CREATED_TIME("created_time"), ZUID("zuid"), COUNTRY("country"), REQUEST_TYPE("request_type"), SIGNIN_ID("signin_id");

			private final String column;

			SIGNINFAILEDAUDITTEMPLATE(String column) {
				this.column = column;
			}

			public static String table() {
				return "SignInFailedAuditTemplate";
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

		public enum TFAAUDITTEMPLATE implements ResourceColumn {
			TFAAUDIT_ID("tfaaudit_id"), STATUS("status"), ERRORS("errors"), OPERATION_ID("operation_id"), APP_ID("app_id"), USER_AGENT("user_agent"), REFERRER("referrer"), STARTED_TIME("started_time"), ALTERED_TIME("altered_time"), ZAID("zaid"), ZID("zid");

			private final String column;

			TFAAUDITTEMPLATE(String column) {
				this.column = column;
			}

			public static String table() {
				return "TFAAuditTemplate";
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

		public enum WEBSIGNINFAILEDAUDIT implements ResourceColumn {
			LOGIN_ID("login_id"), ZUID("zuid"), ERROR_CODE("error_code"), IP_ADDRESS("ip_address"), USER_AGENT("user_agent"), COUNTRY("country"), SIGNIN_ID("signin_id");

			private final String column;

			WEBSIGNINFAILEDAUDIT(String column) {
				this.column = column;
			}

			public static String table() {
				return "WebSignInFailedAudit";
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

		public enum ZAIDSMSAUDITTEMPLATE implements ResourceColumn {
			ZAID("zaid"), ZID("zid"), MOBILE_NO("mobile_no"), TYPE("type"), USECASE("usecase"), LANGUAGE_CODE("language_code"), RESPONSE("response");

			private final String column;

			ZAIDSMSAUDITTEMPLATE(String column) {
				this.column = column;
			}

			public static String table() {
				return "ZAIDSMSAuditTemplate";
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

		public enum ZIDAUDIT implements ResourceColumn {
			ZID("zid"), TYPE("type");

			private final String column;

			ZIDAUDIT(String column) {
				this.column = column;
			}

			public static String table() {
				return "ZIDAudit";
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

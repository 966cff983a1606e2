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
 * Resources of the REST context "AgentResource": the messages of AgentResourceProto. Each resource is registered with its
 * table, identifier and parent; get&lt;Resource&gt;URI builds the URI of a resource from the identifiers
 * of its ancestors and its own, and RESOURCE names the tables and their columns.
 */
public class AgentResource {

	public static final String CONTEXT = "AgentResource";

	static {
		register("ZAID", "zaid", null, AgentResourceProto.ZAID.getDefaultInstance(), "AccountName", "ParentZAID", "ZAAID", "ZGID", "ZUID");
		register("AccountName", "zaid", "ZAID", AgentResourceProto.ZAID.AccountName.getDefaultInstance(), "DomainVsAuthSecret");
		register("DomainVsAuthSecret", "zaid", "AccountName", AgentResourceProto.ZAID.AccountName.DomainVsAuthSecret.getDefaultInstance());
		register("ParentZAID", "zaid", "ZAID", AgentResourceProto.ZAID.ParentZAID.getDefaultInstance());
		register("ZAAID", "zaid", "ZAID", AgentResourceProto.ZAID.ZAAID.getDefaultInstance());
		register("ZGID", "zaid", "ZAID", AgentResourceProto.ZAID.ZGID.getDefaultInstance());
		register("ZUID", "zuid", "ZAID", AgentResourceProto.ZAID.ZUID.getDefaultInstance(), "Email", "ISCTicket", "OrgUPAuthToken", "SystemOpenId", "UserName", "UserTicket");
		register("Email", "zuid", "ZUID", AgentResourceProto.ZAID.ZUID.Email.getDefaultInstance());
		register("ISCTicket", "zuid", "ZUID", AgentResourceProto.ZAID.ZUID.ISCTicket.getDefaultInstance(), "ISCTicketScope");
		register("ISCTicketScope", "scope_id", "ISCTicket", AgentResourceProto.ZAID.ZUID.ISCTicket.ISCTicketScope.getDefaultInstance());
		register("OrgUPAuthToken", "zuid", "ZUID", AgentResourceProto.ZAID.ZUID.OrgUPAuthToken.getDefaultInstance());
		register("SystemOpenId", "zuid", "ZUID", AgentResourceProto.ZAID.ZUID.SystemOpenId.getDefaultInstance());
		register("UserName", "zuid", "ZUID", AgentResourceProto.ZAID.ZUID.UserName.getDefaultInstance());
		register("UserTicket", "zuid", "ZUID", AgentResourceProto.ZAID.ZUID.UserTicket.getDefaultInstance());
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

	public static AccountNameURI getAccountNameURI(Object... ids) {
		return new AccountNameURI(path(new String[] { "ZAID", "AccountName" }, ids));
	}

	public static class AccountNameURI extends URI {

		AccountNameURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<AccountNameURI> getQueryString() {
			return (QueryString<AccountNameURI>) super.getQueryString();
		}

		@Override
		public AgentResourceProto.ZAID.AccountName GET() throws ResourceException {
			return (AgentResourceProto.ZAID.AccountName) super.GET();
		}

		@Override
		public AgentResourceProto.ZAID.AccountName[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AgentResourceProto.ZAID.AccountName[].class);
		}

		public String getZaid() {
			return getIdentifier("zaid");
		}
	}

	public static DomainVsAuthSecretURI getDomainVsAuthSecretURI(Object... ids) {
		return new DomainVsAuthSecretURI(path(new String[] { "ZAID", "AccountName", "DomainVsAuthSecret" }, ids));
	}

	public static class DomainVsAuthSecretURI extends URI {

		DomainVsAuthSecretURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<DomainVsAuthSecretURI> getQueryString() {
			return (QueryString<DomainVsAuthSecretURI>) super.getQueryString();
		}

		@Override
		public AgentResourceProto.ZAID.AccountName.DomainVsAuthSecret GET() throws ResourceException {
			return (AgentResourceProto.ZAID.AccountName.DomainVsAuthSecret) super.GET();
		}

		@Override
		public AgentResourceProto.ZAID.AccountName.DomainVsAuthSecret[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AgentResourceProto.ZAID.AccountName.DomainVsAuthSecret[].class);
		}

		public String getZaid() {
			return getIdentifier("zaid");
		}
	}

	public static EmailURI getEmailURI(Object... ids) {
		return new EmailURI(path(new String[] { "ZAID", "ZUID", "Email" }, ids));
	}

	public static class EmailURI extends URI {

		EmailURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<EmailURI> getQueryString() {
			return (QueryString<EmailURI>) super.getQueryString();
		}

		@Override
		public AgentResourceProto.ZAID.ZUID.Email GET() throws ResourceException {
			return (AgentResourceProto.ZAID.ZUID.Email) super.GET();
		}

		@Override
		public AgentResourceProto.ZAID.ZUID.Email[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AgentResourceProto.ZAID.ZUID.Email[].class);
		}

		public String getZaid() {
			return getIdentifier("zaid");
		}

		public String getZuid() {
			return getIdentifier("zuid");
		}
	}

	public static ISCTicketURI getISCTicketURI(Object... ids) {
		return new ISCTicketURI(path(new String[] { "ZAID", "ZUID", "ISCTicket" }, ids));
	}

	public static class ISCTicketURI extends URI {

		ISCTicketURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<ISCTicketURI> getQueryString() {
			return (QueryString<ISCTicketURI>) super.getQueryString();
		}

		@Override
		public AgentResourceProto.ZAID.ZUID.ISCTicket GET() throws ResourceException {
			return (AgentResourceProto.ZAID.ZUID.ISCTicket) super.GET();
		}

		@Override
		public AgentResourceProto.ZAID.ZUID.ISCTicket[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AgentResourceProto.ZAID.ZUID.ISCTicket[].class);
		}

		public String getZaid() {
			return getIdentifier("zaid");
		}

		public String getZuid() {
			return getIdentifier("zuid");
		}
	}

	public static ISCTicketScopeURI getISCTicketScopeURI(Object... ids) {
		return new ISCTicketScopeURI(path(new String[] { "ZAID", "ZUID", "ISCTicket", "ISCTicketScope" }, ids));
	}

	public static class ISCTicketScopeURI extends URI {

		ISCTicketScopeURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<ISCTicketScopeURI> getQueryString() {
			return (QueryString<ISCTicketScopeURI>) super.getQueryString();
		}

		@Override
		public AgentResourceProto.ZAID.ZUID.ISCTicket.ISCTicketScope GET() throws ResourceException {
			return (AgentResourceProto.ZAID.ZUID.ISCTicket.ISCTicketScope) super.GET();
		}

		@Override
		public AgentResourceProto.ZAID.ZUID.ISCTicket.ISCTicketScope[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AgentResourceProto.ZAID.ZUID.ISCTicket.ISCTicketScope[].class);
		}

		public String getZaid() {
			return getIdentifier("zaid");
		}

		public String getZuid() {
			return getIdentifier("zuid");
		}

		public String getScopeId() {
			return getIdentifier("iscticketscope");
		}
	}

	public static OrgUPAuthTokenURI getOrgUPAuthTokenURI(Object... ids) {
		return new OrgUPAuthTokenURI(path(new String[] { "ZAID", "ZUID", "OrgUPAuthToken" }, ids));
	}

	public static class OrgUPAuthTokenURI extends URI {

		OrgUPAuthTokenURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<OrgUPAuthTokenURI> getQueryString() {
			return (QueryString<OrgUPAuthTokenURI>) super.getQueryString();
		}

		@Override
		public AgentResourceProto.ZAID.ZUID.OrgUPAuthToken GET() throws ResourceException {
			return (AgentResourceProto.ZAID.ZUID.OrgUPAuthToken) super.GET();
		}

		@Override
		public AgentResourceProto.ZAID.ZUID.OrgUPAuthToken[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AgentResourceProto.ZAID.ZUID.OrgUPAuthToken[].class);
		}

		public String getZaid() {
			return getIdentifier("zaid");
		}

		public String getZuid() {
			return getIdentifier("zuid");
		}
	}

	public static ParentZAIDURI getParentZAIDURI(Object... ids) {
		return new ParentZAIDURI(path(new String[] { "ZAID", "ParentZAID" }, ids));
	}

	public static class ParentZAIDURI extends URI {

		ParentZAIDURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<ParentZAIDURI> getQueryString() {
			return (QueryString<ParentZAIDURI>) super.getQueryString();
		}

		@Override
		public AgentResourceProto.ZAID.ParentZAID GET() throws ResourceException {
			return (AgentResourceProto.ZAID.ParentZAID) super.GET();
		}

		@Override
		public AgentResourceProto.ZAID.ParentZAID[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AgentResourceProto.ZAID.ParentZAID[].class);
		}

		public String getZaid() {
			return getIdentifier("zaid");
		}
	}

	public static SystemOpenIdURI getSystemOpenIdURI(Object... ids) {
		return new SystemOpenIdURI(path(new String[] { "ZAID", "ZUID", "SystemOpenId" }, ids));
	}

	public static class SystemOpenIdURI extends URI {

		SystemOpenIdURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<SystemOpenIdURI> getQueryString() {
			return (QueryString<SystemOpenIdURI>) super.getQueryString();
		}

		@Override
		public AgentResourceProto.ZAID.ZUID.SystemOpenId GET() throws ResourceException {
			return (AgentResourceProto.ZAID.ZUID.SystemOpenId) super.GET();
		}

		@Override
		public AgentResourceProto.ZAID.ZUID.SystemOpenId[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AgentResourceProto.ZAID.ZUID.SystemOpenId[].class);
		}

		public String getZaid() {
			return getIdentifier("zaid");
		}

		public String getZuid() {
			return getIdentifier("zuid");
		}
	}

	public static UserNameURI getUserNameURI(Object... ids) {
		return new UserNameURI(path(new String[] { "ZAID", "ZUID", "UserName" }, ids));
	}

	public static class UserNameURI extends URI {

		UserNameURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<UserNameURI> getQueryString() {
			return (QueryString<UserNameURI>) super.getQueryString();
		}

		@Override
		public AgentResourceProto.ZAID.ZUID.UserName GET() throws ResourceException {
			return (AgentResourceProto.ZAID.ZUID.UserName) super.GET();
		}

		@Override
		public AgentResourceProto.ZAID.ZUID.UserName[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AgentResourceProto.ZAID.ZUID.UserName[].class);
		}

		public String getZaid() {
			return getIdentifier("zaid");
		}

		public String getZuid() {
			return getIdentifier("zuid");
		}
	}

	public static UserTicketURI getUserTicketURI(Object... ids) {
		return new UserTicketURI(path(new String[] { "ZAID", "ZUID", "UserTicket" }, ids));
	}

	public static class UserTicketURI extends URI {

		UserTicketURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<UserTicketURI> getQueryString() {
			return (QueryString<UserTicketURI>) super.getQueryString();
		}

		@Override
		public AgentResourceProto.ZAID.ZUID.UserTicket GET() throws ResourceException {
			return (AgentResourceProto.ZAID.ZUID.UserTicket) super.GET();
		}

		@Override
		public AgentResourceProto.ZAID.ZUID.UserTicket[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AgentResourceProto.ZAID.ZUID.UserTicket[].class);
		}

		public String getZaid() {
			return getIdentifier("zaid");
		}

		public String getZuid() {
			return getIdentifier("zuid");
		}
	}

	public static ZAAIDURI getZAAIDURI(Object... ids) {
		return new ZAAIDURI(path(new String[] { "ZAID", "ZAAID" }, ids));
	}

	public static class ZAAIDURI extends URI {

		ZAAIDURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<ZAAIDURI> getQueryString() {
			return (QueryString<ZAAIDURI>) super.getQueryString();
		}

		@Override
		public AgentResourceProto.ZAID.ZAAID GET() throws ResourceException {
			return (AgentResourceProto.ZAID.ZAAID) super.GET();
		}

		@Override
		public AgentResourceProto.ZAID.ZAAID[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AgentResourceProto.ZAID.ZAAID[].class);
		}

		public String getZaid() {
			return getIdentifier("zaid");
		}
	}

	public static ZAIDURI getZAIDURI(Object... ids) {
		return new ZAIDURI(path(new String[] { "ZAID" }, ids));
	}

	public static class ZAIDURI extends URI {

		ZAIDURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<ZAIDURI> getQueryString() {
			return (QueryString<ZAIDURI>) super.getQueryString();
		}

		@Override
		public AgentResourceProto.ZAID GET() throws ResourceException {
			return (AgentResourceProto.ZAID) super.GET();
		}

		@Override
		public AgentResourceProto.ZAID[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AgentResourceProto.ZAID[].class);
		}

		public String getZaid() {
			return getIdentifier("zaid");
		}
	}

	public static ZGIDURI getZGIDURI(Object... ids) {
		return new ZGIDURI(path(new String[] { "ZAID", "ZGID" }, ids));
	}

	public static class ZGIDURI extends URI {

		ZGIDURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<ZGIDURI> getQueryString() {
			return (QueryString<ZGIDURI>) super.getQueryString();
		}

		@Override
		public AgentResourceProto.ZAID.ZGID GET() throws ResourceException {
			return (AgentResourceProto.ZAID.ZGID) super.GET();
		}

		@Override
		public AgentResourceProto.ZAID.ZGID[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AgentResourceProto.ZAID.ZGID[].class);
		}

		public String getZaid() {
			return getIdentifier("zaid");
		}
	}

	public static ZUIDURI getZUIDURI(Object... ids) {
		return new ZUIDURI(path(new String[] { "ZAID", "ZUID" }, ids));
	}

	public static class ZUIDURI extends URI {

		ZUIDURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<ZUIDURI> getQueryString() {
			return (QueryString<ZUIDURI>) super.getQueryString();
		}

		@Override
		public AgentResourceProto.ZAID.ZUID GET() throws ResourceException {
			return (AgentResourceProto.ZAID.ZUID) super.GET();
		}

		@Override
		public AgentResourceProto.ZAID.ZUID[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, AgentResourceProto.ZAID.ZUID[].class);
		}

		public String getZaid() {
			return getIdentifier("zaid");
		}

		public String getZuid() {
			return getIdentifier("zuid");
		}
	}

	/** The tables of the resources, each with its columns. */
	public static class RESOURCE {

		public enum ACCOUNTNAME implements ResourceColumn {
			ZAID("zaid"), ACCOUNT_NAME("account_name");

			private final String column;

			ACCOUNTNAME(String column) {
				this.column = column;
			}

			public static String table() {
				return "AccountName";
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

		public enum DOMAINVSAUTHSECRET implements ResourceColumn {
			ZAID("zaid"), ACCOUNT_NAME("account_name"), AUTH_SECRET("auth_secret");

			private final String column;

			DOMAINVSAUTHSECRET(String column) {
				this.column = column;
			}

			public static String table() {
				return "DomainVsAuthSecret";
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

		public enum EMAIL implements ResourceColumn {
			ZUID("zuid"), EMAIL_ID("email_id");

			private final String column;

			EMAIL(String column) {
				this.column = column;
			}

			public static String table() {
				return "Email";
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

		public enum ISCTICKET implements ResourceColumn {
			ISC_TICKET("isc_ticket"), CREATED_TIME("created_time"), IP_ADDRESS("ip_address"), ZUID("zuid"), DISPLAY_NAME("display_name"), INTERNAL("internal"), CS_TICKET("cs_ticket");

			private final String column;

			ISCTICKET(String column) {
				this.column = column;
			}

			public static String table() {
				return "ISCTicket";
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

		public enum ISCTICKETSCOPE implements ResourceColumn {
			SCOPE_ID("scope_id");

			private final String column;

			ISCTICKETSCOPE(String column) {
				this.column = column;
			}

			public static String table() {
				return "ISCTicketScope";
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

		public enum ORGUPAUTHTOKEN implements ResourceColumn {
			AUTH_TOKEN("auth_token"), ZUID("zuid"), CREATED_TIME("created_time"), MODIFIED_TIME("modified_time"), VALIDITY_UPTO("validity_upto"), CS_AUTH_TOKEN("cs_auth_token");

			private final String column;

			ORGUPAUTHTOKEN(String column) {
				this.column = column;
			}

			public static String table() {
				return "OrgUPAuthToken";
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

		public enum PARENTZAID implements ResourceColumn {
			PARENT_ZAID("parent_zaid"), ZAID("zaid");

			private final String column;

			PARENTZAID(String column) {
				this.column = column;
			}

			public static String table() {
				return "ParentZAID";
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

		public enum SYSTEMOPENID implements ResourceColumn {
			IDP("idp"), EMAIL_ID("email_id"), OPEN_ID("open_id"), ZUID("zuid");

			private final String column;

			SYSTEMOPENID(String column) {
				this.column = column;
			}

			public static String table() {
				return "SystemOpenId";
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

		public enum USERNAME implements ResourceColumn {
			USER_NAME("user_name"), ZUID("zuid");

			private final String column;

			USERNAME(String column) {
				this.column = column;
			}

			public static String table() {
				return "UserName";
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

		public enum USERTICKET implements ResourceColumn {
			ZUID("zuid"), TICKET("ticket"), VALID_UPTO("valid_upto");

			private final String column;

			USERTICKET(String column) {
				this.column = column;
			}

			public static String table() {
				return "UserTicket";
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

		public enum ZAAID implements ResourceColumn {
			ZAID("zaid"), ZAAID("zaaid");

			private final String column;

			ZAAID(String column) {
				this.column = column;
			}

			public static String table() {
				return "ZAAID";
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

		public enum ZAID implements ResourceColumn {
			AUTH_TYPE("auth_type"), ZAID("zaid");

			private final String column;

			ZAID(String column) {
				this.column = column;
			}

			public static String table() {
				return "ZAID";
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

		public enum ZGID implements ResourceColumn {
			ZAID("zaid"), ZGID("zgid");

			private final String column;

			ZGID(String column) {
				this.column = column;
			}

			public static String table() {
				return "ZGID";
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

		public enum ZUID implements ResourceColumn {
			ZUID("zuid"), ZAID("zaid"), PRIMARY_ZUID("primary_zuid"), AUTH_TYPE("auth_type"), USER_DELETED_TIME("user_deleted_time");

			private final String column;

			ZUID(String column) {
				this.column = column;
			}

			public static String table() {
				return "ZUID";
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

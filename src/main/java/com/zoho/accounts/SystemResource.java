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
 * Resources of the REST context "SystemResource": the messages of SystemResourceProto. Each resource is registered with its
 * table, identifier and parent; get&lt;Resource&gt;URI builds the URI of a resource from the identifiers
 * of its ancestors and its own, and RESOURCE names the tables and their columns.
 */
public class SystemResource {

	public static final String CONTEXT = "SystemResource";

	static {
		register("BreachedPassword", "count", null, SystemResourceProto.BreachedPassword.getDefaultInstance());
		register("DCLocation", "symmetric_key", null, SystemResourceProto.DCLocation.getDefaultInstance(), "DCCustomDomains", "DCDigest");
		register("DCCustomDomains", "original_basedomain", "DCLocation", SystemResourceProto.DCLocation.DCCustomDomains.getDefaultInstance());
		register("DCDigest", "email_id", "DCLocation", SystemResourceProto.DCLocation.DCDigest.getDefaultInstance());
		register("ISDCode", "country_name", null, SystemResourceProto.ISDCode.getDefaultInstance());
		register("Listener", "name", null, SystemResourceProto.Listener.getDefaultInstance());
		register("MobileCount", "count", null, SystemResourceProto.MobileCount.getDefaultInstance());
		register("Partner", "partner_name", null, SystemResourceProto.Partner.getDefaultInstance());
		register("ShortenURL", "shorten_id", null, SystemResourceProto.ShortenURL.getDefaultInstance());
		register("TelesignLanguage", "lang_code", null, SystemResourceProto.TelesignLanguage.getDefaultInstance());
		register("UniqueId", "unique_id_range_name", null, SystemResourceProto.UniqueId.getDefaultInstance());
		register("UniqueIdRange", "unique_id_range_name", null, SystemResourceProto.UniqueIdRange.getDefaultInstance());
		register("UniqueIdRangeGenerationAudit", null, null, SystemResourceProto.UniqueIdRangeGenerationAudit.getDefaultInstance());
		register("UserAnnouncementStatus", "zuid", null, SystemResourceProto.UserAnnouncementStatus.getDefaultInstance());
		register("UserApp", "zuid", null, SystemResourceProto.UserApp.getDefaultInstance());
		register("UserExpiry", "zuid", null, SystemResourceProto.UserExpiry.getDefaultInstance());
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

	public static BreachedPasswordURI getBreachedPasswordURI(Object... ids) {
		return new BreachedPasswordURI(path(new String[] { "BreachedPassword" }, ids));
	}

	public static class BreachedPasswordURI extends URI {

		BreachedPasswordURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<BreachedPasswordURI> getQueryString() {
			return (QueryString<BreachedPasswordURI>) super.getQueryString();
		}

		@Override
		public SystemResourceProto.BreachedPassword GET() throws ResourceException {
			return (SystemResourceProto.BreachedPassword) super.GET();
		}

		@Override
		public SystemResourceProto.BreachedPassword[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, SystemResourceProto.BreachedPassword[].class);
		}

		public String getCount() {
			return getIdentifier("breachedpassword");
		}
	}

	public static DCCustomDomainsURI getDCCustomDomainsURI(Object... ids) {
		return new DCCustomDomainsURI(path(new String[] { "DCLocation", "DCCustomDomains" }, ids));
	}

	public static class DCCustomDomainsURI extends URI {

		DCCustomDomainsURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<DCCustomDomainsURI> getQueryString() {
			return (QueryString<DCCustomDomainsURI>) super.getQueryString();
		}

		@Override
		public SystemResourceProto.DCLocation.DCCustomDomains GET() throws ResourceException {
			return (SystemResourceProto.DCLocation.DCCustomDomains) super.GET();
		}

		@Override
		public SystemResourceProto.DCLocation.DCCustomDomains[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, SystemResourceProto.DCLocation.DCCustomDomains[].class);
		}

		public String getSymmetricKey() {
			return getIdentifier("dclocation");
		}

		public String getOriginalBasedomain() {
			return getIdentifier("dccustomdomains");
		}
	}

	public static DCDigestURI getDCDigestURI(Object... ids) {
		return new DCDigestURI(path(new String[] { "DCLocation", "DCDigest" }, ids));
	}

	public static class DCDigestURI extends URI {

		DCDigestURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<DCDigestURI> getQueryString() {
			return (QueryString<DCDigestURI>) super.getQueryString();
		}

		@Override
		public SystemResourceProto.DCLocation.DCDigest GET() throws ResourceException {
			return (SystemResourceProto.DCLocation.DCDigest) super.GET();
		}

		@Override
		public SystemResourceProto.DCLocation.DCDigest[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, SystemResourceProto.DCLocation.DCDigest[].class);
		}

		public String getSymmetricKey() {
			return getIdentifier("dclocation");
		}

		public String getEmailId() {
			return getIdentifier("dcdigest");
		}
	}

	public static DCLocationURI getDCLocationURI(Object... ids) {
		return new DCLocationURI(path(new String[] { "DCLocation" }, ids));
	}

	public static class DCLocationURI extends URI {

		DCLocationURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<DCLocationURI> getQueryString() {
			return (QueryString<DCLocationURI>) super.getQueryString();
		}

		@Override
		public SystemResourceProto.DCLocation GET() throws ResourceException {
			return (SystemResourceProto.DCLocation) super.GET();
		}

		@Override
		public SystemResourceProto.DCLocation[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, SystemResourceProto.DCLocation[].class);
		}

		public String getSymmetricKey() {
			return getIdentifier("dclocation");
		}
	}

	public static ISDCodeURI getISDCodeURI(Object... ids) {
		return new ISDCodeURI(path(new String[] { "ISDCode" }, ids));
	}

	public static class ISDCodeURI extends URI {

		ISDCodeURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<ISDCodeURI> getQueryString() {
			return (QueryString<ISDCodeURI>) super.getQueryString();
		}

		@Override
		public SystemResourceProto.ISDCode GET() throws ResourceException {
			return (SystemResourceProto.ISDCode) super.GET();
		}

		@Override
		public SystemResourceProto.ISDCode[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, SystemResourceProto.ISDCode[].class);
		}

		public String getCountryName() {
			return getIdentifier("isdcode");
		}
	}

	public static ListenerURI getListenerURI(Object... ids) {
		return new ListenerURI(path(new String[] { "Listener" }, ids));
	}

	public static class ListenerURI extends URI {

		ListenerURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<ListenerURI> getQueryString() {
			return (QueryString<ListenerURI>) super.getQueryString();
		}

		@Override
		public SystemResourceProto.Listener GET() throws ResourceException {
			return (SystemResourceProto.Listener) super.GET();
		}

		@Override
		public SystemResourceProto.Listener[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, SystemResourceProto.Listener[].class);
		}

		public String getName() {
			return getIdentifier("listener");
		}
	}

	public static MobileCountURI getMobileCountURI(Object... ids) {
		return new MobileCountURI(path(new String[] { "MobileCount" }, ids));
	}

	public static class MobileCountURI extends URI {

		MobileCountURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<MobileCountURI> getQueryString() {
			return (QueryString<MobileCountURI>) super.getQueryString();
		}

		@Override
		public SystemResourceProto.MobileCount GET() throws ResourceException {
			return (SystemResourceProto.MobileCount) super.GET();
		}

		@Override
		public SystemResourceProto.MobileCount[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, SystemResourceProto.MobileCount[].class);
		}

		public String getCount() {
			return getIdentifier("mobilecount");
		}
	}

	public static PartnerURI getPartnerURI(Object... ids) {
		return new PartnerURI(path(new String[] { "Partner" }, ids));
	}

	public static class PartnerURI extends URI {

		PartnerURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<PartnerURI> getQueryString() {
			return (QueryString<PartnerURI>) super.getQueryString();
		}

		@Override
		public SystemResourceProto.Partner GET() throws ResourceException {
			return (SystemResourceProto.Partner) super.GET();
		}

		@Override
		public SystemResourceProto.Partner[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, SystemResourceProto.Partner[].class);
		}

		public String getPartnerName() {
			return getIdentifier("partner");
		}
	}

	public static ShortenURLURI getShortenURLURI(Object... ids) {
		return new ShortenURLURI(path(new String[] { "ShortenURL" }, ids));
	}

	public static class ShortenURLURI extends URI {

		ShortenURLURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<ShortenURLURI> getQueryString() {
			return (QueryString<ShortenURLURI>) super.getQueryString();
		}

		@Override
		public SystemResourceProto.ShortenURL GET() throws ResourceException {
			return (SystemResourceProto.ShortenURL) super.GET();
		}

		@Override
		public SystemResourceProto.ShortenURL[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, SystemResourceProto.ShortenURL[].class);
		}

		public String getShortenId() {
			return getIdentifier("shortenurl");
		}
	}

	public static TelesignLanguageURI getTelesignLanguageURI(Object... ids) {
		return new TelesignLanguageURI(path(new String[] { "TelesignLanguage" }, ids));
	}

	public static class TelesignLanguageURI extends URI {

		TelesignLanguageURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<TelesignLanguageURI> getQueryString() {
			return (QueryString<TelesignLanguageURI>) super.getQueryString();
		}

		@Override
		public SystemResourceProto.TelesignLanguage GET() throws ResourceException {
			return (SystemResourceProto.TelesignLanguage) super.GET();
		}

		@Override
		public SystemResourceProto.TelesignLanguage[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, SystemResourceProto.TelesignLanguage[].class);
		}

		public String getLangCode() {
			return getIdentifier("telesignlanguage");
		}
	}

	public static UniqueIdURI getUniqueIdURI(Object... ids) {
		return new UniqueIdURI(path(new String[] { "UniqueId" }, ids));
	}

	public static class UniqueIdURI extends URI {

		UniqueIdURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<UniqueIdURI> getQueryString() {
			return (QueryString<UniqueIdURI>) super.getQueryString();
		}

		@Override
		public SystemResourceProto.UniqueId GET() throws ResourceException {
			return (SystemResourceProto.UniqueId) super.GET();
		}

		@Override
		public SystemResourceProto.UniqueId[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, SystemResourceProto.UniqueId[].class);
		}

		public String getUniqueIdRangeName() {
			return getIdentifier("uniqueid");
		}
	}

	public static UniqueIdRangeURI getUniqueIdRangeURI(Object... ids) {
		return new UniqueIdRangeURI(path(new String[] { "UniqueIdRange" }, ids));
	}

	public static class UniqueIdRangeURI extends URI {

		UniqueIdRangeURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<UniqueIdRangeURI> getQueryString() {
			return (QueryString<UniqueIdRangeURI>) super.getQueryString();
		}

		@Override
		public SystemResourceProto.UniqueIdRange GET() throws ResourceException {
			return (SystemResourceProto.UniqueIdRange) super.GET();
		}

		@Override
		public SystemResourceProto.UniqueIdRange[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, SystemResourceProto.UniqueIdRange[].class);
		}

		public String getUniqueIdRangeName() {
			return getIdentifier("uniqueidrange");
		}
	}

	public static UniqueIdRangeGenerationAuditURI getUniqueIdRangeGenerationAuditURI(Object... ids) {
		return new UniqueIdRangeGenerationAuditURI(path(new String[] { "UniqueIdRangeGenerationAudit" }, ids));
	}

	public static class UniqueIdRangeGenerationAuditURI extends URI {

		UniqueIdRangeGenerationAuditURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<UniqueIdRangeGenerationAuditURI> getQueryString() {
			return (QueryString<UniqueIdRangeGenerationAuditURI>) super.getQueryString();
		}

		@Override
		public SystemResourceProto.UniqueIdRangeGenerationAudit GET() throws ResourceException {
			return (SystemResourceProto.UniqueIdRangeGenerationAudit) super.GET();
		}

		@Override
		public SystemResourceProto.UniqueIdRangeGenerationAudit[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, SystemResourceProto.UniqueIdRangeGenerationAudit[].class);
		}
	}

	public static UserAnnouncementStatusURI getUserAnnouncementStatusURI(Object... ids) {
		return new UserAnnouncementStatusURI(path(new String[] { "UserAnnouncementStatus" }, ids));
	}

	public static class UserAnnouncementStatusURI extends URI {

		UserAnnouncementStatusURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<UserAnnouncementStatusURI> getQueryString() {
			return (QueryString<UserAnnouncementStatusURI>) super.getQueryString();
		}

		@Override
		public SystemResourceProto.UserAnnouncementStatus GET() throws ResourceException {
			return (SystemResourceProto.UserAnnouncementStatus) super.GET();
		}

		@Override
		public SystemResourceProto.UserAnnouncementStatus[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, SystemResourceProto.UserAnnouncementStatus[].class);
		}

		public String getZuid() {
			return getIdentifier("userannouncementstatus");
		}
	}

	public static UserAppURI getUserAppURI(Object... ids) {
		return new UserAppURI(path(new String[] { "UserApp" }, ids));
	}

	public static class UserAppURI extends URI {

		UserAppURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<UserAppURI> getQueryString() {
			return (QueryString<UserAppURI>) super.getQueryString();
		}

		@Override
		public SystemResourceProto.UserApp GET() throws ResourceException {
			return (SystemResourceProto.UserApp) super.GET();
		}

		@Override
		public SystemResourceProto.UserApp[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, SystemResourceProto.UserApp[].class);
		}

		public String getZuid() {
			return getIdentifier("userapp");
		}
	}

	public static UserExpiryURI getUserExpiryURI(Object... ids) {
		return new UserExpiryURI(path(new String[] { "UserExpiry" }, ids));
	}

	public static class UserExpiryURI extends URI {

		UserExpiryURI(String path) {
			super(CONTEXT, path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public QueryString<UserExpiryURI> getQueryString() {
			return (QueryString<UserExpiryURI>) super.getQueryString();
		}

		@Override
		public SystemResourceProto.UserExpiry GET() throws ResourceException {
			return (SystemResourceProto.UserExpiry) super.GET();
		}

		@Override
		public SystemResourceProto.UserExpiry[] GETS() throws ResourceException {
			Message[] all = super.GETS();
			return Arrays.copyOf(all, all.length, SystemResourceProto.UserExpiry[].class);
		}

		public String getZuid() {
			return getIdentifier("userexpiry");
		}
	}

	/** The tables of the resources, each with its columns. */
	public static class RESOURCE {

		public enum BREACHEDPASSWORD implements ResourceColumn {
			COUNT("count"), PASSWORD("password");

			private final String column;

			BREACHEDPASSWORD(String column) {
				this.column = column;
			}

			public static String table() {
				return "BreachedPassword";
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

		public enum DCCUSTOMDOMAINS implements ResourceColumn {
			ORIGINAL_BASEDOMAIN("original_basedomain"), TRANSFORMED_BASEDOMAIN("transformed_basedomain");

			private final String column;

			DCCUSTOMDOMAINS(String column) {
				this.column = column;
			}

			public static String table() {
				return "DCCustomDomains";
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

		public enum DCDIGEST implements ResourceColumn {
			IS_VALIDATED("is_validated"), VALID_UPTO("valid_upto"), EMAIL_ID("email_id"), DIGEST("digest"), LOCATION("location");

			private final String column;

			DCDIGEST(String column) {
				this.column = column;
			}

			public static String table() {
				return "DCDigest";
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

		public enum DCLOCATION implements ResourceColumn {
			LOCATION("location"), BASEDOMAIN("basedomain"), SERVER_URL("server_url"), TIME_ZONES("time_zones"), SALT("salt"), SYMMETRIC_KEY("symmetric_key"), IS_PREFIXED("is_prefixed"), EQUIVALENT_BASEDOMAINS("equivalent_basedomains"), DESCRIPTION("description");

			private final String column;

			DCLOCATION(String column) {
				this.column = column;
			}

			public static String table() {
				return "DCLocation";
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

		public enum ISDCODE implements ResourceColumn {
			COUNTRY_CODE("country_code"), DIALING_CODE("dialing_code"), IS_EXCLUDED("is_excluded"), COUNTRY_NAME("country_name"), NEWSLETTER_SUBSCRIPTION_MODE("newsletter_subscription_mode");

			private final String column;

			ISDCODE(String column) {
				this.column = column;
			}

			public static String table() {
				return "ISDCode";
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

		public enum LISTENER implements ResourceColumn {
			NAME("name"), LAST_UPDATED_TIME("last_updated_time"), LAST_NOTIFIED_TIME("last_notified_time"), RESOURCE_TYPE_PATTERN("resource_type_pattern");

			private final String column;

			LISTENER(String column) {
				this.column = column;
			}

			public static String table() {
				return "Listener";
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

		public enum MOBILECOUNT implements ResourceColumn {
			COUNT("count"), ZUIDS("zuids");

			private final String column;

			MOBILECOUNT(String column) {
				this.column = column;
			}

			public static String table() {
				return "MobileCount";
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

		public enum PARTNER implements ResourceColumn {
			PARTNER_DOMAIN("partner_domain"), PARTNER_NAME("partner_name"), PARTNER_EMAILID("partner_emailid"), PARTNER_STATUS("partner_status"), PARTNER_ZUID("partner_zuid");

			private final String column;

			PARTNER(String column) {
				this.column = column;
			}

			public static String table() {
				return "Partner";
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

		public enum SHORTENURL implements ResourceColumn {
			SHORTEN_ID("shorten_id"), EXPIRY_TIME("expiry_time"), URL("url");

			private final String column;

			SHORTENURL(String column) {
				this.column = column;
			}

			public static String table() {
				return "ShortenURL";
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

		public enum TELESIGNLANGUAGE implements ResourceColumn {
			LANG_CODE("lang_code");

			private final String column;

			TELESIGNLANGUAGE(String column) {
				this.column = column;
			}

			public static String table() {
				return "TelesignLanguage";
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

		public enum UNIQUEID implements ResourceColumn {
			BATCH_SIZE("batch_size"), UNIQUE_ID_RANGE_NAME("unique_id_range_name"), NAME("name"), RESERVED_BY_IP("reserved_by_ip"), RESERVED_UPTO("reserved_upto"), CURRENT_RANGE_MAX_VALUE("current_range_max_value");

			private final String column;

			UNIQUEID(String column) {
				this.column = column;
			}

			public static String table() {
				return "UniqueId";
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

		public enum UNIQUEIDRANGE implements ResourceColumn {
			RANGE_SIZE("range_size"), UNIQUE_ID_RANGE_NAME("unique_id_range_name"), RANGE_RESET_THRESHOLD("range_reset_threshold"), DC_RESERVED_UPTO("dc_reserved_upto"), DC_RANGE_RESET_THRESHOLD("dc_range_reset_threshold");

			private final String column;

			UNIQUEIDRANGE(String column) {
				this.column = column;
			}

			public static String table() {
				return "UniqueIdRange";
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

		public enum UNIQUEIDRANGEGENERATIONAUDIT implements ResourceColumn {
			;

			private final String column;

			UNIQUEIDRANGEGENERATIONAUDIT(String column) {
				this.column = column;
			}

			public static String table() {
				return "UniqueIdRangeGenerationAudit";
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

		public enum USERANNOUNCEMENTSTATUS implements ResourceColumn {
			STATUS("status"), VISITED_TIME("visited_time"), ARID("arid"), ZUID("zuid"), ANNOUNCEMENT_ID("announcement_id");

			private final String column;

			USERANNOUNCEMENTSTATUS(String column) {
				this.column = column;
			}

			public static String table() {
				return "UserAnnouncementStatus";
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

		public enum USERAPP implements ResourceColumn {
			APP_ID("app_id"), CREATED_TIME("created_time"), ZUID("zuid"), IP_ADDRESS("ip_address");

			private final String column;

			USERAPP(String column) {
				this.column = column;
			}

			public static String table() {
				return "UserApp";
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

		public enum USEREXPIRY implements ResourceColumn {
			EXPIRY_TIME("expiry_time"), ZUID("zuid");

			private final String column;

			USEREXPIRY(String column) {
				this.column = column;
			}

			public static String table() {
				return "UserExpiry";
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

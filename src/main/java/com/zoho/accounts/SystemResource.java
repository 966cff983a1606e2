/*
 * Declares the REST context for system-wide resources. A static block registers sixteen resources
 * with their tables, identifier columns and parent–child links when the class is first used. Each
 * get<Resource>URI passes its resource names, outermost first, together with the caller's
 * identifiers to Accounts.path. It wraps the resulting path in a typed URI whose getters read the
 * identifiers back by lowercased resource name. setPath is a free-form alternative that builds the
 * path string itself. The RESOURCE enums give table names and columns, and sqlname maps a table
 * name through Accounts.sqlName.
 */
package com.zoho.accounts;

import com.google.protobuf.Message;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto.ResourceMetaData;
import com.zoho.resource.URI;

/**
 * Resources of the REST context "SystemResource": the messages of SystemResourceProto. Each resource is registered with its
 * table, identifier and parent; get&lt;Resource&gt;URI builds the URI of a resource from the identifiers
 * of its ancestors and its own, and RESOURCE names the tables and their columns.
 */
public class SystemResource {

	/**
	 * Every registration, every setPath URI and every typed URI constructor below uses this value
	 * as the REST context, so changing it moves all sixteen resources together.
	 */
	public static final String CONTEXT = "SystemResource";

	static {
		// Runs once when the class is initialised, so every registration is in place before any
		// static method here returns a URI. The arguments are, in order: resource name, table,
		// identifier column, parent (null for a top-level resource), default message instance,
		// then the names of any child resources.
		register("BreachedPassword", "IAMBreachedPassword", "count", null, SystemResourceProto.BreachedPassword.getDefaultInstance());
		// DCLocation lists DCCustomDomains and DCDigest as children, and each of those names
		// DCLocation as its parent on the next two lines; adding a child means updating both sides
		// in the same way.
		register("DCLocation", "IAMDCLocation", "location", null, SystemResourceProto.DCLocation.getDefaultInstance(), "DCCustomDomains", "DCDigest");
		register("DCCustomDomains", "IAMDCCustomDomains", "original_basedomain", "DCLocation", SystemResourceProto.DCLocation.DCCustomDomains.getDefaultInstance());
		register("DCDigest", "IAMDCDigest", "digest", "DCLocation", SystemResourceProto.DCLocation.DCDigest.getDefaultInstance());
		register("ISDCode", "IAMISDCode", "country_name", null, SystemResourceProto.ISDCode.getDefaultInstance());
		register("Listener", "IAMListener", "name", null, SystemResourceProto.Listener.getDefaultInstance());
		register("MobileCount", "IAMMobileCount", "mobile", null, SystemResourceProto.MobileCount.getDefaultInstance());
		register("Partner", "IAMPartner", "partner_domain", null, SystemResourceProto.Partner.getDefaultInstance());
		register("ShortenURL", "IAMShortenURL", "shorten_id", null, SystemResourceProto.ShortenURL.getDefaultInstance());
		register("TelesignLanguage", "IAMTelesignLanguage", "lang_code", null, SystemResourceProto.TelesignLanguage.getDefaultInstance());
		register("UniqueId", "IAMUniqueId", "name", null, SystemResourceProto.UniqueId.getDefaultInstance());
		register("UniqueIdRange", "IAMUniqueIdRange", "unique_id_range_name", null, SystemResourceProto.UniqueIdRange.getDefaultInstance(), "UniqueIdRangeGenerationAudit");
		// Same pairing as DCLocation: UniqueIdRange lists this resource as its only child, and
		// this resource names UniqueIdRange as its parent; its message type is nested inside the
		// UniqueIdRange message.
		register("UniqueIdRangeGenerationAudit", "IAMUniqueIdRangeGenerationAudit", "unique_id_name", "UniqueIdRange", SystemResourceProto.UniqueIdRange.UniqueIdRangeGenerationAudit.getDefaultInstance());
		register("UserAnnouncementStatus", "IAMUserAnnouncementStatus", "arid", null, SystemResourceProto.UserAnnouncementStatus.getDefaultInstance());
		register("UserApp", "IAMUserApp", "zuid", null, SystemResourceProto.UserApp.getDefaultInstance());
		register("UserExpiry", "IAMUserExpiry", "zuid", null, SystemResourceProto.UserExpiry.getDefaultInstance());
	}

	/**
	 * Keeps CONTEXT out of every registration line; children is an empty array for resources that
	 * pass none.
	 */
	private static void register(String name, String tableName, String identifier, String parent, Message defaultInstance, String... children) {
		Accounts.register(CONTEXT, name, tableName, identifier, parent, defaultInstance, children);
	}

	/**
	 * Called only by the sqlname methods of the RESOURCE enums, each passing its lowercase table
	 * name.
	 */
	static String sqlName(String resourceName) {
		return Accounts.sqlName(resourceName);
	}

	/**
	 * Every get<Resource>URI calls this with the resource names ordered from the outermost
	 * ancestor down to the resource itself, and passes the caller's identifiers on unchanged.
	 */
	static String path(String[] resources, Object[] ids) {
		return Accounts.path(resources, ids);
	}

	/** A URI of this context from resource names and identifiers given in turn. */
	public static URI setPath(Object... resourcesAndIds) {
		// Arguments alternate name, identifier, name, identifier; a call with no arguments gives
		// an empty path.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < resourcesAndIds.length; i++) {
			// String.valueOf turns a null argument into the text null rather than failing.
			String part = String.valueOf(resourcesAndIds[i]);
			// Even positions are resource names and are lowercased; odd positions are identifiers
			// and keep their case, with a slash before every part but the first. For example,
			// setPath("DCLocation", "US", "DCDigest", "Ab1") gives dclocation/US/dcdigest/Ab1.
			sb.append(i == 0 ? "" : "/").append(i % 2 == 0 ? part.toLowerCase() : part);
		}
		// Unlike the get<Resource>URI methods, this returns a plain URI, without the typed GET
		// results or typed builder methods.
		return URI.getInstance(CONTEXT, sb.toString());
	}

	public static BreachedPasswordURI getBreachedPasswordURI(Object... ids) {
		// A top-level resource: the names array holds only BreachedPassword, so the only
		// identifier to pass is its own.
		return new BreachedPasswordURI(path(new String[] { "BreachedPassword" }, ids));
	}

	/**
	 * Binds the URI to the BreachedPassword message, so GET and GETS return that type and the
	 * builder methods return BreachedPasswordURI; each typed class below follows the same pattern
	 * for its own resource.
	 */
	public static class BreachedPasswordURI extends TypedURI<BreachedPasswordURI, SystemResourceProto.BreachedPassword> {

		/**
		 * Package-private: instances come from getBreachedPasswordURI or from
		 * TypedURI.newInstance, which finds this one-String constructor by reflection, so removing
		 * it or changing its parameter breaks that lookup.
		 */
		BreachedPasswordURI(String path) {
			super(CONTEXT, path, SystemResourceProto.BreachedPassword.class);
		}

		public String getCount() {
			// Reads the identifier stored under the lowercased resource name, the same form
			// setPath gives to name segments.
			return getIdentifier("breachedpassword");
		}
	}

	public static DCCustomDomainsURI getDCCustomDomainsURI(Object... ids) {
		// Names run parent first, DCLocation then DCCustomDomains, so identifiers are passed in
		// that order: a location, then an original base domain.
		return new DCCustomDomainsURI(path(new String[] { "DCLocation", "DCCustomDomains" }, ids));
	}

	public static class DCCustomDomainsURI extends TypedURI<DCCustomDomainsURI, SystemResourceProto.DCLocation.DCCustomDomains> {

		DCCustomDomainsURI(String path) {
			super(CONTEXT, path, SystemResourceProto.DCLocation.DCCustomDomains.class);
		}

		public String getLocation() {
			// A child URI also carries its parent's identifier, read here under the parent's key
			// dclocation.
			return getIdentifier("dclocation");
		}

		public String getOriginalBasedomain() {
			return getIdentifier("dccustomdomains");
		}
	}

	public static DCDigestURI getDCDigestURI(Object... ids) {
		// Same parent-first order as DCCustomDomains: a location, then a digest.
		return new DCDigestURI(path(new String[] { "DCLocation", "DCDigest" }, ids));
	}

	public static class DCDigestURI extends TypedURI<DCDigestURI, SystemResourceProto.DCLocation.DCDigest> {

		DCDigestURI(String path) {
			super(CONTEXT, path, SystemResourceProto.DCLocation.DCDigest.class);
		}

		public String getLocation() {
			return getIdentifier("dclocation");
		}

		public String getDigest() {
			return getIdentifier("dcdigest");
		}
	}

	public static DCLocationURI getDCLocationURI(Object... ids) {
		// DCLocation is the parent of DCCustomDomains and DCDigest; this URI addresses only the
		// location.
		return new DCLocationURI(path(new String[] { "DCLocation" }, ids));
	}

	public static class DCLocationURI extends TypedURI<DCLocationURI, SystemResourceProto.DCLocation> {

		DCLocationURI(String path) {
			super(CONTEXT, path, SystemResourceProto.DCLocation.class);
		}

		public String getLocation() {
			return getIdentifier("dclocation");
		}
	}

	public static ISDCodeURI getISDCodeURI(Object... ids) {
		return new ISDCodeURI(path(new String[] { "ISDCode" }, ids));
	}

	public static class ISDCodeURI extends TypedURI<ISDCodeURI, SystemResourceProto.ISDCode> {

		ISDCodeURI(String path) {
			super(CONTEXT, path, SystemResourceProto.ISDCode.class);
		}

		public String getCountryName() {
			return getIdentifier("isdcode");
		}
	}

	public static ListenerURI getListenerURI(Object... ids) {
		return new ListenerURI(path(new String[] { "Listener" }, ids));
	}

	public static class ListenerURI extends TypedURI<ListenerURI, SystemResourceProto.Listener> {

		ListenerURI(String path) {
			super(CONTEXT, path, SystemResourceProto.Listener.class);
		}

		public String getName() {
			return getIdentifier("listener");
		}
	}

	public static MobileCountURI getMobileCountURI(Object... ids) {
		return new MobileCountURI(path(new String[] { "MobileCount" }, ids));
	}

	public static class MobileCountURI extends TypedURI<MobileCountURI, SystemResourceProto.MobileCount> {

		MobileCountURI(String path) {
			super(CONTEXT, path, SystemResourceProto.MobileCount.class);
		}

		public String getCount() {
			return getIdentifier("mobilecount");
		}
	}

	public static PartnerURI getPartnerURI(Object... ids) {
		return new PartnerURI(path(new String[] { "Partner" }, ids));
	}

	public static class PartnerURI extends TypedURI<PartnerURI, SystemResourceProto.Partner> {

		PartnerURI(String path) {
			super(CONTEXT, path, SystemResourceProto.Partner.class);
		}

		public String getPartnerDomain() {
			return getIdentifier("partner");
		}
	}

	public static ShortenURLURI getShortenURLURI(Object... ids) {
		return new ShortenURLURI(path(new String[] { "ShortenURL" }, ids));
	}

	public static class ShortenURLURI extends TypedURI<ShortenURLURI, SystemResourceProto.ShortenURL> {

		ShortenURLURI(String path) {
			super(CONTEXT, path, SystemResourceProto.ShortenURL.class);
		}

		public String getShortenId() {
			return getIdentifier("shortenurl");
		}
	}

	public static TelesignLanguageURI getTelesignLanguageURI(Object... ids) {
		return new TelesignLanguageURI(path(new String[] { "TelesignLanguage" }, ids));
	}

	public static class TelesignLanguageURI extends TypedURI<TelesignLanguageURI, SystemResourceProto.TelesignLanguage> {

		TelesignLanguageURI(String path) {
			super(CONTEXT, path, SystemResourceProto.TelesignLanguage.class);
		}

		public String getLangCode() {
			return getIdentifier("telesignlanguage");
		}
	}

	public static UniqueIdURI getUniqueIdURI(Object... ids) {
		return new UniqueIdURI(path(new String[] { "UniqueId" }, ids));
	}

	public static class UniqueIdURI extends TypedURI<UniqueIdURI, SystemResourceProto.UniqueId> {

		UniqueIdURI(String path) {
			super(CONTEXT, path, SystemResourceProto.UniqueId.class);
		}

		public String getUniqueIdRangeName() {
			return getIdentifier("uniqueid");
		}
	}

	public static UniqueIdRangeURI getUniqueIdRangeURI(Object... ids) {
		return new UniqueIdRangeURI(path(new String[] { "UniqueIdRange" }, ids));
	}

	public static class UniqueIdRangeURI extends TypedURI<UniqueIdRangeURI, SystemResourceProto.UniqueIdRange> {

		UniqueIdRangeURI(String path) {
			super(CONTEXT, path, SystemResourceProto.UniqueIdRange.class);
		}

		public String getUniqueIdRangeName() {
			return getIdentifier("uniqueidrange");
		}
	}

	public static UniqueIdRangeGenerationAuditURI getUniqueIdRangeGenerationAuditURI(Object... ids) {
		// Parent first, as for the DCLocation children: a range name, then the unique id name.
		return new UniqueIdRangeGenerationAuditURI(path(new String[] { "UniqueIdRange", "UniqueIdRangeGenerationAudit" }, ids));
	}

	public static class UniqueIdRangeGenerationAuditURI extends TypedURI<UniqueIdRangeGenerationAuditURI, SystemResourceProto.UniqueIdRange.UniqueIdRangeGenerationAudit> {

		UniqueIdRangeGenerationAuditURI(String path) {
			super(CONTEXT, path, SystemResourceProto.UniqueIdRange.UniqueIdRangeGenerationAudit.class);
		}

		public String getUniqueIdRangeName() {
			// Reads the parent's identifier from this child's URI, under the key uniqueidrange.
			return getIdentifier("uniqueidrange");
		}

		public String getUniqueIdName() {
			return getIdentifier("uniqueidrangegenerationaudit");
		}
	}

	public static UserAnnouncementStatusURI getUserAnnouncementStatusURI(Object... ids) {
		return new UserAnnouncementStatusURI(path(new String[] { "UserAnnouncementStatus" }, ids));
	}

	public static class UserAnnouncementStatusURI extends TypedURI<UserAnnouncementStatusURI, SystemResourceProto.UserAnnouncementStatus> {

		UserAnnouncementStatusURI(String path) {
			super(CONTEXT, path, SystemResourceProto.UserAnnouncementStatus.class);
		}

		public String getArid() {
			return getIdentifier("userannouncementstatus");
		}
	}

	public static UserAppURI getUserAppURI(Object... ids) {
		return new UserAppURI(path(new String[] { "UserApp" }, ids));
	}

	public static class UserAppURI extends TypedURI<UserAppURI, SystemResourceProto.UserApp> {

		UserAppURI(String path) {
			super(CONTEXT, path, SystemResourceProto.UserApp.class);
		}

		public String getZuid() {
			return getIdentifier("userapp");
		}
	}

	public static UserExpiryURI getUserExpiryURI(Object... ids) {
		// Top-level like UserApp, and both are registered with zuid as the identifier column, so
		// the same zuid can address either resource.
		return new UserExpiryURI(path(new String[] { "UserExpiry" }, ids));
	}

	public static class UserExpiryURI extends TypedURI<UserExpiryURI, SystemResourceProto.UserExpiry> {

		UserExpiryURI(String path) {
			super(CONTEXT, path, SystemResourceProto.UserExpiry.class);
		}

		public String getZuid() {
			return getIdentifier("userexpiry");
		}
	}

	/** The tables of the resources, each with its columns. */
	public static class RESOURCE {

		/**
		 * Through TableColumn, resourceName() is the enum's simple name, BREACHEDPASSWORD, and
		 * each constant's column() is its lowercased name; for example, COUNT gives count.
		 */
		public enum BREACHEDPASSWORD implements TableColumn {
			COUNT, PASSWORD;

			/**
			 * The lowercase resource name; table() and sqlname() are static, so they are called on
			 * the enum type, not on a constant.
			 */
			public static String table() {
				return "breachedpassword";
			}

			/**
			 * Maps the table name through Accounts.sqlName; every enum in RESOURCE repeats this
			 * pattern with its own table().
			 */
			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum DCCUSTOMDOMAINS implements TableColumn {
			ORIGINAL_BASEDOMAIN, TRANSFORMED_BASEDOMAIN;

			public static String table() {
				return "dccustomdomains";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum DCDIGEST implements TableColumn {
			IS_VALIDATED, VALID_UPTO, EMAIL_ID, DIGEST, LOCATION;

			public static String table() {
				return "dcdigest";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Renaming a constant renames its column, because column() lowercases the constant name;
		 * LOCATION gives location, the identifier column registered for DCLocation.
		 */
		public enum DCLOCATION implements TableColumn {
			LOCATION, BASEDOMAIN, SERVER_URL, TIME_ZONES, SALT, SYMMETRIC_KEY, IS_PREFIXED, EQUIVALENT_BASEDOMAINS, DESCRIPTION;

			public static String table() {
				return "dclocation";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum ISDCODE implements TableColumn {
			COUNTRY_CODE, DIALING_CODE, IS_EXCLUDED, COUNTRY_NAME, NEWSLETTER_SUBSCRIPTION_MODE;

			public static String table() {
				return "isdcode";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum LISTENER implements TableColumn {
			NAME, LAST_UPDATED_TIME, LAST_NOTIFIED_TIME, RESOURCE_TYPE_PATTERN;

			public static String table() {
				return "listener";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum MOBILECOUNT implements TableColumn {
			COUNT, ZUIDS, MOBILE;

			public static String table() {
				return "mobilecount";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum PARTNER implements TableColumn {
			PARTNER_DOMAIN, PARTNER_NAME, PARTNER_EMAILID, PARTNER_STATUS, PARTNER_ZUID;

			public static String table() {
				return "partner";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum SHORTENURL implements TableColumn {
			SHORTEN_ID, EXPIRY_TIME, URL;

			public static String table() {
				return "shortenurl";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum TELESIGNLANGUAGE implements TableColumn {
			LANG_CODE;

			public static String table() {
				return "telesignlanguage";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Both UNIQUE_ID_RANGE_NAME and NAME are columns here; the identifier column registered
		 * for UniqueId is name.
		 */
		public enum UNIQUEID implements TableColumn {
			BATCH_SIZE, UNIQUE_ID_RANGE_NAME, NAME, RESERVED_BY_IP, RESERVED_UPTO, CURRENT_RANGE_MAX_VALUE;

			public static String table() {
				return "uniqueid";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum UNIQUEIDRANGE implements TableColumn {
			RANGE_SIZE, UNIQUE_ID_RANGE_NAME, RANGE_RESET_THRESHOLD, DC_RESERVED_UPTO, DC_RANGE_RESET_THRESHOLD, RESERVED_UPTO;

			public static String table() {
				return "uniqueidrange";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		/**
		 * Its UNIQUE_ID_NAME constant yields unique_id_name, the identifier column registered for
		 * this child of UniqueIdRange.
		 */
		public enum UNIQUEIDRANGEGENERATIONAUDIT implements TableColumn {
			RESERVED_FROM, RESERVED_TO, UNIQUE_ID_NAME;

			public static String table() {
				return "uniqueidrangegenerationaudit";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum USERANNOUNCEMENTSTATUS implements TableColumn {
			STATUS, VISITED_TIME, ARID, ZUID, ANNOUNCEMENT_ID;

			public static String table() {
				return "userannouncementstatus";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum USERAPP implements TableColumn {
			APP_ID, CREATED_TIME, ZUID, IP_ADDRESS;

			public static String table() {
				return "userapp";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}

		public enum USEREXPIRY implements TableColumn {
			EXPIRY_TIME, ZUID;

			/**
			 * Matches the key userexpiry that UserExpiryURI.getZuid reads.
			 */
			public static String table() {
				return "userexpiry";
			}

			public static String sqlname() {
				return sqlName(table());
			}
		}
	}
}

/*
 * Wraps a persistence DataObject that holds account and identity tables, and hands out each
 * table's rows as typed objects. Top-level getters take one row or all rows of a named table from
 * the inherited wrapper methods and pass each row to the matching nested class; when no row comes
 * back, a single-row getter returns null. Each table class extends TableRow, which upper-cases the
 * column name on every access and converts the raw value to String, Long, Integer or Boolean when
 * read. Setters store values unchanged into the wrapped Row and return the same instance, so calls
 * can be chained.
 */
package com.zoho.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * The DataObject of the accounts tables with typed access: get&lt;Table&gt;() gives the first row of a
 * table wrapped, get&lt;Table&gt;s() all of them, and each nested class reads the columns of one table
 * from its row under the names of the resource's attributes.
 */
public class AccountsDataObject extends DataObjectWrapper {

	/**
	 * Java serialization compares this id when reading an instance back; changing it makes
	 * instances written under the old id fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Leaves the DataObject unset; the getters here read from whatever setDataObject supplies
	 * later.
	 */
	public AccountsDataObject() {
	}

	/**
	 * Wraps the given DataObject through the inherited setter, the step the no-argument form
	 * leaves to the caller.
	 */
	public AccountsDataObject(DataObject dataObject) {
		setDataObject(dataObject);
	}

	/**
	 * getIAMAccount returns null whenever no row comes back, so this is the way to ask about the
	 * table itself rather than about a row.
	 */
	public boolean containsIAMAccount() throws DataAccessException {
		return containsTable("IAMAccount");
	}

	public IAMAccount getIAMAccount() throws DataAccessException {
		// A null row passes straight through as a null result instead of an empty wrapper, so
		// callers must null-check before reading columns.
		Row row = getRow("IAMAccount");
		return row == null ? null : new IAMAccount(row);
	}

	public IAMApp getIAMApp() throws DataAccessException {
		Row row = getRow("IAMApp");
		return row == null ? null : new IAMApp(row);
	}

	public IAMAppAccount getIAMAppAccount() throws DataAccessException {
		Row row = getRow("IAMAppAccount");
		return row == null ? null : new IAMAppAccount(row);
	}

	public IAMAuthDomain getIAMAuthDomain() throws DataAccessException {
		Row row = getRow("IAMAuthDomain");
		return row == null ? null : new IAMAuthDomain(row);
	}

	public IAMClientPortalOrgType getIAMClientPortalOrgType() throws DataAccessException {
		Row row = getRow("IAMClientPortalOrgType");
		return row == null ? null : new IAMClientPortalOrgType(row);
	}

	public IAMGroup getIAMGroup() throws DataAccessException {
		Row row = getRow("IAMGroup");
		return row == null ? null : new IAMGroup(row);
	}

	/**
	 * Wraps every row up front into a new list, so rows added to the DataObject afterwards never
	 * appear, and the iterator's remove touches only that list; an empty table gives an empty
	 * iterator.
	 */
	public Iterator<IAMGroupInvitation> getIAMGroupInvitations() throws DataAccessException {
		List<IAMGroupInvitation> rows = new ArrayList<IAMGroupInvitation>();
		Iterator<?> it = getRows("IAMGroupInvitation");
		while (it.hasNext()) {
			// Each element is cast to Row; an element of another type ends the call with
			// ClassCastException and no iterator is returned.
			rows.add(new IAMGroupInvitation((Row) it.next()));
		}
		return rows.iterator();
	}

	/**
	 * Same up-front wrapping as the invitations above; the wrappers hold the very rows getRows
	 * handed out, so setDisplayName and the other setters write into those rows.
	 */
	public Iterator<IAMGroupMember> getIAMGroupMembers() throws DataAccessException {
		List<IAMGroupMember> rows = new ArrayList<IAMGroupMember>();
		Iterator<?> it = getRows("IAMGroupMember");
		while (it.hasNext()) {
			rows.add(new IAMGroupMember((Row) it.next()));
		}
		return rows.iterator();
	}

	public IAMHierarchy getIAMHierarchy() throws DataAccessException {
		Row row = getRow("IAMHierarchy");
		return row == null ? null : new IAMHierarchy(row);
	}

	public IAMPortalMapping getIAMPortalMapping() throws DataAccessException {
		Row row = getRow("IAMPortalMapping");
		return row == null ? null : new IAMPortalMapping(row);
	}

	public IAMServiceOrg getIAMServiceOrg() throws DataAccessException {
		Row row = getRow("IAMServiceOrg");
		return row == null ? null : new IAMServiceOrg(row);
	}

	public IAMServiceOrgDomain getIAMServiceOrgDomain() throws DataAccessException {
		Row row = getRow("IAMServiceOrgDomain");
		return row == null ? null : new IAMServiceOrgDomain(row);
	}

	public IAMServiceOrgType getIAMServiceOrgType() throws DataAccessException {
		Row row = getRow("IAMServiceOrgType");
		return row == null ? null : new IAMServiceOrgType(row);
	}

	public IAMUser getIAMUser() throws DataAccessException {
		Row row = getRow("IAMUser");
		return row == null ? null : new IAMUser(row);
	}

	public IAMUserServiceDetails getIAMUserServiceDetails() throws DataAccessException {
		Row row = getRow("IAMUserServiceDetails");
		return row == null ? null : new IAMUserServiceDetails(row);
	}

	/** A row of one table, read column by column; a missing value reads as the type's default. */
	public static class TableRow {

		/**
		 * The single backing row; every typed read and write goes to it, and it is never replaced
		 * after construction.
		 */
		protected final Row row;

		/**
		 * Stores the row without checking it, so a null row fails with NullPointerException on the
		 * first get or set rather than here.
		 */
		protected TableRow(Row row) {
			this.row = row;
		}

		/**
		 * Returns the backing row itself, so changes made through it show up in every typed getter
		 * of this wrapper.
		 */
		public Row getRow() {
			return row;
		}

		/**
		 * Column names are upper-cased with Locale.ROOT, so "email_id" always becomes "EMAIL_ID";
		 * under a Turkish default locale, plain toUpperCase would turn the i into a dotted capital
		 * İ and miss the column.
		 */
		public Object get(String column) {
			return row.get(column.toUpperCase(java.util.Locale.ROOT));
		}

		/**
		 * A byte[] is decoded as UTF-8, so the bytes of "abc" read as "abc"; any other value goes
		 * through String.valueOf, e.g. a Long 42 reads as "42", and a missing value reads as null.
		 */
		protected String getString(String column) {
			Object value = get(column);
			return value == null ? null : value instanceof byte[] ? new String((byte[]) value, java.nio.charset.StandardCharsets.UTF_8) : String.valueOf(value);
		}

		/**
		 * A Number is narrowed with longValue, so a Double 3.9 reads as 3; anything else is parsed
		 * as text, so "42" reads as 42 while "4.2" throws NumberFormatException.
		 */
		protected Long getLong(String column) {
			Object value = get(column);
			return value == null ? null : value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(String.valueOf(value));
		}

		/**
		 * intValue keeps only the low 32 bits of a Long, so 4294967297 reads as 1; text outside
		 * the int range, such as "2147483648", throws NumberFormatException.
		 */
		protected Integer getInt(String column) {
			Object value = get(column);
			return value == null ? null : value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(String.valueOf(value));
		}

		/**
		 * A Number is true when non-zero (2 reads true, 0 false); any other value goes through its
		 * text, where only "true" in any case reads true, so "TRUE" is true but "1" or "yes" is
		 * false.
		 */
		protected Boolean getBoolean(String column) {
			Object value = get(column);
			return value == null ? null : value instanceof Number ? Boolean.valueOf(((Number) value).intValue() != 0) : Boolean.valueOf(String.valueOf(value));
		}

		/**
		 * Upper-cases the name exactly as get does, so set("zuid", v) followed by get("zuid") sees
		 * v.
		 */
		protected void set(String column, Object value) {
			row.set(column.toUpperCase(java.util.Locale.ROOT), value);
		}
	}

	/**
	 * Every getter of this table reads through getString, so whatever type the row stores for zaid
	 * or parent_zaid comes back as text, e.g. a Long 5 as "5".
	 */
	public static class IAMAccount extends TableRow {

		public IAMAccount(Row row) {
			super(row);
		}

		public String getAccountName() {
			return getString("account_name");
		}

		public String getAccountType() {
			return getString("account_type");
		}

		public String getCreatedBy() {
			return getString("created_by");
		}

		public String getDisplayName() {
			return getString("display_name");
		}

		public String getParentZaid() {
			return getString("parent_zaid");
		}

		public String getZaid() {
			return getString("zaid");
		}

		/**
		 * Returns this, so updates can chain: account.setCreatedBy(a).setParentZaid(b) writes both
		 * columns of the same row.
		 */
		public IAMAccount setCreatedBy(String value) {
			set("created_by", value);
			return this;
		}

		public IAMAccount setParentZaid(String value) {
			set("parent_zaid", value);
			return this;
		}
	}

	/**
	 * This class has a setter but no getter, so reading the token back needs the public
	 * get("api_token"), which returns the raw value.
	 */
	public static class IAMAccountAuthDomainDevices extends TableRow {

		public IAMAccountAuthDomainDevices(Row row) {
			super(row);
		}

		public IAMAccountAuthDomainDevices setApiToken(String value) {
			set("api_token", value);
			return this;
		}
	}

	public static class IAMAccountAuthUserOpenID extends TableRow {

		public IAMAccountAuthUserOpenID(Row row) {
			super(row);
		}

		public String getEmailId() {
			return getString("email_id");
		}

		/**
		 * Read through getInt, so a stored Long idp is narrowed to its low 32 bits and a text
		 * value must parse as an int.
		 */
		public Integer getIdp() {
			return getInt("idp");
		}

		public String getOpenId() {
			return getString("open_id");
		}

		public String getOpenIdApl() {
			return getString("open_id_apl");
		}
	}

	public static class IAMAccountCaptchaDigest extends TableRow {

		public IAMAccountCaptchaDigest(Row row) {
			super(row);
		}

		public String getDifficultyLevel() {
			return getString("difficulty_level");
		}
	}

	/**
	 * The two times read through getLong, while the ids and the digest read as text.
	 */
	public static class IAMAccountDigest extends TableRow {

		public IAMAccountDigest(Row row) {
			super(row);
		}

		public String getAccountAutoId() {
			return getString("account_auto_id");
		}

		public String getAppName() {
			return getString("app_name");
		}

		public String getArgsData() {
			return getString("args_data");
		}

		public Long getCreatedTime() {
			return getLong("created_time");
		}

		public String getDigest() {
			return getString("digest");
		}

		public String getDigestType() {
			return getString("digest_type");
		}

		public String getEmailId() {
			return getString("email_id");
		}

		public Long getExpiryTime() {
			return getLong("expiry_time");
		}

		public String getServiceUrl() {
			return getString("service_url");
		}

		public String getZid() {
			return getString("zid");
		}

		public IAMAccountDigest setDigest(String value) {
			set("digest", value);
			return this;
		}

		/**
		 * Takes a Long and getExpiryTime reads it with getLong, so setExpiryTime(1234L) reads back
		 * as 1234; passing null clears the column, and the getter then returns null.
		 */
		public IAMAccountDigest setExpiryTime(Long value) {
			set("expiry_time", value);
			return this;
		}
	}

	public static class IAMAccountDomain extends TableRow {

		public IAMAccountDomain(Row row) {
			super(row);
		}

		public String getDomain() {
			return getString("domain");
		}

		/**
		 * A stored 1 reads true and 0 false; a text value reads true only when it is "true" in any
		 * case.
		 */
		public Boolean getIsVerified() {
			return getBoolean("is_verified");
		}

		public String getVerificationDate() {
			return getString("verification_date");
		}

		public IAMAccountDomain setDomain(String value) {
			set("domain", value);
			return this;
		}

		/**
		 * No getter exists here for VERIFICATION_CODE; only get("verification_code") reads it
		 * back.
		 */
		public IAMAccountDomain setVerificationCode(String value) {
			set("verification_code", value);
			return this;
		}

		/**
		 * Takes a Long while getVerificationDate reads through getString, so
		 * setVerificationDate(1234L) reads back as the text "1234".
		 */
		public IAMAccountDomain setVerificationDate(Long value) {
			set("verification_date", value);
			return this;
		}
	}

	/**
	 * Mixes all three conversions: the limit and status go through getInt, send_mail through
	 * getBoolean, the rest through getString.
	 */
	public static class IAMAccountInvitation extends TableRow {

		public IAMAccountInvitation(Row row) {
			super(row);
		}

		public String getArgsData() {
			return getString("args_data");
		}

		public String getEmailId() {
			return getString("email_id");
		}

		public String getFirstName() {
			return getString("first_name");
		}

		public String getFromUrl() {
			return getString("from_url");
		}

		/**
		 * A Long status is narrowed by intValue, and a text status such as "3" parses to 3;
		 * non-numeric text throws NumberFormatException.
		 */
		public Integer getInviteStatus() {
			return getInt("invite_status");
		}

		public String getIpAddress() {
			return getString("ip_address");
		}

		public Integer getResendLimit() {
			return getInt("resend_limit");
		}

		/**
		 * A stored 0 reads false and any other number true, so 2 counts as sending mail just as 1
		 * does.
		 */
		public Boolean getSendMail() {
			return getBoolean("send_mail");
		}
	}

	/**
	 * Both status columns read as Integer, with null when the row holds no value, so unboxing the
	 * result into an int needs a null check first.
	 */
	public static class IAMAccountInvitationDetails extends TableRow {

		public IAMAccountInvitationDetails(Row row) {
			super(row);
		}

		public String getAcceptUrl() {
			return getString("accept_url");
		}

		public String getAppName() {
			return getString("app_name");
		}

		public String getAppaccountInvitationId() {
			return getString("appaccount_invitation_id");
		}

		public Integer getRejectStatus() {
			return getInt("reject_status");
		}

		public String getRoleName() {
			return getString("role_name");
		}

		public Integer getStatus() {
			return getInt("status");
		}
	}

	public static class IAMAccountJoinRequests extends TableRow {

		public IAMAccountJoinRequests(Row row) {
			super(row);
		}

		public String getZuid() {
			return getString("zuid");
		}
	}

	/**
	 * Here is_active is read as an Integer, so 1 stays 1; IAMServiceOrgMember reads a column of
	 * the same name as a Boolean.
	 */
	public static class IAMAccountMember extends TableRow {

		public IAMAccountMember(Row row) {
			super(row);
		}

		public Long getCreatedTime() {
			return getLong("created_time");
		}

		public Integer getIsActive() {
			return getInt("is_active");
		}

		public Integer getUserType() {
			return getInt("user_type");
		}

		public String getZarid() {
			return getString("zarid");
		}

		public String getZid() {
			return getString("zid");
		}

		/**
		 * Writes ZARID in place and returns this for chaining; getZarid then reads it back as text
		 * through getString.
		 */
		public IAMAccountMember setZarid(String value) {
			set("zarid", value);
			return this;
		}
	}

	public static class IAMAccountMemberRole extends TableRow {

		public IAMAccountMemberRole(Row row) {
			super(row);
		}

		public String getZarid() {
			return getString("zarid");
		}
	}

	/**
	 * Only the key algorithm can be read through a typed getter; both key setters accept any
	 * Object and store it unchanged.
	 */
	public static class IAMAccountSecretKey extends TableRow {

		public IAMAccountSecretKey(Row row) {
			super(row);
		}

		public String getKeyAlgorithm() {
			return getString("key_algorithm");
		}

		public IAMAccountSecretKey setPreviousSecretKey(Object value) {
			set("previous_secret_key", value);
			return this;
		}

		/**
		 * The value goes into SECRET_KEY exactly as passed; no conversion is applied on write,
		 * unlike the typed reads.
		 */
		public IAMAccountSecretKey setSecretKey(Object value) {
			set("secret_key", value);
			return this;
		}
	}

	public static class IAMApp extends TableRow {

		public IAMApp(Row row) {
			super(row);
		}

		public String getAppName() {
			return getString("app_name");
		}
	}

	/**
	 * Ids and names read as text, status, environment and type columns as Integer, and the created
	 * time as Long.
	 */
	public static class IAMAppAccount extends TableRow {

		public IAMAppAccount(Row row) {
			super(row);
		}

		public Integer getAccountStatus() {
			return getInt("account_status");
		}

		public String getAppName() {
			return getString("app_name");
		}

		/**
		 * A Number is narrowed with longValue, so a Double 1500.0 reads as 1500, and a text value
		 * must parse as a whole number.
		 */
		public Long getCreatedTime() {
			return getLong("created_time");
		}

		public String getDescription() {
			return getString("description");
		}

		public String getDirectoryZaaid() {
			return getString("directory_zaaid");
		}

		public Integer getEnvironment() {
			return getInt("environment");
		}

		/**
		 * Read as Integer rather than Boolean, so the caller sees the raw number, e.g. 1, instead
		 * of true.
		 */
		public Integer getIsExposed() {
			return getInt("is_exposed");
		}

		public Integer getParentOrgType() {
			return getInt("parent_org_type");
		}

		public String getParentZaaid() {
			return getString("parent_zaaid");
		}

		public String getResourceHierarchyId() {
			return getString("resource_hierarchy_id");
		}

		public String getRoleHierarchyId() {
			return getString("role_hierarchy_id");
		}

		public String getScreenName() {
			return getString("screen_name");
		}

		public Integer getServiceType() {
			return getInt("service_type");
		}

		public String getZaaid() {
			return getString("zaaid");
		}

		public String getZuid() {
			return getString("zuid");
		}

		/**
		 * Each setter returns this, so setParentOrgType(1).setServiceType(2) updates both columns
		 * of the same row.
		 */
		public IAMAppAccount setParentOrgType(Integer value) {
			set("parent_org_type", value);
			return this;
		}

		public IAMAppAccount setScreenName(String value) {
			set("screen_name", value);
			return this;
		}

		public IAMAppAccount setServiceType(Integer value) {
			set("service_type", value);
			return this;
		}

		public IAMAppAccount setZaaid(String value) {
			set("zaaid", value);
			return this;
		}
	}

	public static class IAMAppAccountLicense extends TableRow {

		public IAMAppAccountLicense(Row row) {
			super(row);
		}

		public String getLicenseAttributeKey() {
			return getString("license_attribute_key");
		}

		public String getLicenseAttributeValue() {
			return getString("license_attribute_value");
		}
	}

	public static class IAMAppAccountResource extends TableRow {

		public IAMAppAccountResource(Row row) {
			super(row);
		}

		public Boolean getMoveWithParent() {
			return getBoolean("move_with_parent");
		}

		public String getParentZrid() {
			return getString("parent_zrid");
		}

		public String getZrid() {
			return getString("zrid");
		}

		public IAMAppAccountResource setParentZrid(String value) {
			set("parent_zrid", value);
			return this;
		}

		public IAMAppAccountResource setPathFromRoot(String value) {
			set("path_from_root", value);
			return this;
		}
	}

	public static class IAMAppAccountService extends TableRow {

		/**
		 * Starts from a fresh Row for table IAMAppAccountService rather than one taken from the
		 * DataObject; this constructor adds it to no DataObject.
		 */
		public IAMAppAccountService() {
			super(new Row("IAMAppAccountService"));
		}

		public IAMAppAccountService(Row row) {
			super(row);
		}

		public String getAppName() {
			return getString("app_name");
		}

		public String getDirectoryZaaid() {
			return getString("directory_zaaid");
		}

		public Integer getParentOrgType() {
			return getInt("parent_org_type");
		}

		public String getParentZaaid() {
			return getString("parent_zaaid");
		}

		public Integer getSubServiceType() {
			return getInt("sub_service_type");
		}

		/**
		 * ACCOUNT_STATUS, like the description, environment and hierarchy ids, has a setter but no
		 * typed getter in this class; get("account_status") returns the raw value.
		 */
		public IAMAppAccountService setAccountStatus(Integer value) {
			set("account_status", value);
			return this;
		}

		public IAMAppAccountService setAppName(String value) {
			set("app_name", value);
			return this;
		}

		public IAMAppAccountService setDescription(String value) {
			set("description", value);
			return this;
		}

		public IAMAppAccountService setDirectoryZaaid(String value) {
			set("directory_zaaid", value);
			return this;
		}

		public IAMAppAccountService setEnvironment(Integer value) {
			set("environment", value);
			return this;
		}

		public IAMAppAccountService setIsExposed(Integer value) {
			set("is_exposed", value);
			return this;
		}

		public IAMAppAccountService setParentOrgType(Integer value) {
			set("parent_org_type", value);
			return this;
		}

		public IAMAppAccountService setParentZaaid(String value) {
			set("parent_zaaid", value);
			return this;
		}

		public IAMAppAccountService setResourceHierarchyId(String value) {
			set("resource_hierarchy_id", value);
			return this;
		}

		public IAMAppAccountService setRoleHierarchyId(String value) {
			set("role_hierarchy_id", value);
			return this;
		}

		/**
		 * Last setter of the chain; e.g. new
		 * IAMAppAccountService().setAppName(a).setSubServiceType(2) gives a row whose
		 * getSubServiceType() reads 2.
		 */
		public IAMAppAccountService setSubServiceType(Integer value) {
			set("sub_service_type", value);
			return this;
		}
	}

	/**
	 * Key and value both read as text, so a numeric license value comes back through
	 * String.valueOf, e.g. 10 as "10".
	 */
	public static class IAMAppAccountServiceLicense extends TableRow {

		public IAMAppAccountServiceLicense(Row row) {
			super(row);
		}

		public String getLicenseAttributeKey() {
			return getString("license_attribute_key");
		}

		public String getLicenseAttributeValue() {
			return getString("license_attribute_value");
		}
	}

	/**
	 * Reached through getIAMAuthDomain, which wraps one row of this table or returns null.
	 */
	public static class IAMAuthDomain extends TableRow {

		public IAMAuthDomain(Row row) {
			super(row);
		}

		public String getDomainName() {
			return getString("domain_name");
		}
	}

	public static class IAMAuthUserDomain extends TableRow {

		public IAMAuthUserDomain(Row row) {
			super(row);
		}

		public Integer getZidType() {
			return getInt("zid_type");
		}

		public String getZuid() {
			return getString("zuid");
		}
	}

	/**
	 * The org type reads through getInt, so a Long 7 reads as 7 and text "7" parses to 7.
	 */
	public static class IAMClientPortalOrgType extends TableRow {

		public IAMClientPortalOrgType(Row row) {
			super(row);
		}

		public Integer getOrgType() {
			return getInt("org_type");
		}
	}

	public static class IAMCustomFields extends TableRow {

		public IAMCustomFields(Row row) {
			super(row);
		}

		public String getCustomFieldId() {
			return getString("custom_field_id");
		}

		/**
		 * COLUMN_NUMBER can be set but has no typed getter here.
		 */
		public IAMCustomFields setColumnNumber(Integer value) {
			set("column_number", value);
			return this;
		}

		public IAMCustomFields setCustomFieldId(String value) {
			set("custom_field_id", value);
			return this;
		}
	}

	public static class IAMEmail extends TableRow {

		public IAMEmail(Row row) {
			super(row);
		}

		public String getEmailId() {
			return getString("email_id");
		}
	}

	/**
	 * Reached through getIAMGroup; the group type reads as Integer and the zgid as text.
	 */
	public static class IAMGroup extends TableRow {

		public IAMGroup(Row row) {
			super(row);
		}

		public String getGroupDescription() {
			return getString("group_description");
		}

		public Integer getGroupType() {
			return getInt("group_type");
		}

		public String getZgid() {
			return getString("zgid");
		}
	}

	/**
	 * Its display, full and login names can be set but not read through typed getters; only the
	 * invite email and zuid have getters.
	 */
	public static class IAMGroupInvitation extends TableRow {

		public IAMGroupInvitation(Row row) {
			super(row);
		}

		public String getInviteEmailId() {
			return getString("invite_email_id");
		}

		public String getInviteZuid() {
			return getString("invite_zuid");
		}

		public IAMGroupInvitation setDisplayName(String value) {
			set("display_name", value);
			return this;
		}

		public IAMGroupInvitation setFullName(String value) {
			set("full_name", value);
			return this;
		}

		public IAMGroupInvitation setLoginName(String value) {
			set("login_name", value);
			return this;
		}
	}

	public static class IAMGroupMember extends TableRow {

		public IAMGroupMember(Row row) {
			super(row);
		}

		/**
		 * Read as Integer, not Boolean, so a moderator flag stored as 1 reads as 1.
		 */
		public Integer getIsModerator() {
			return getInt("is_moderator");
		}

		public Integer getType() {
			return getInt("type");
		}

		public String getZuid() {
			return getString("zuid");
		}

		public IAMGroupMember setDisplayName(String value) {
			set("display_name", value);
			return this;
		}

		public IAMGroupMember setFullName(String value) {
			set("full_name", value);
			return this;
		}

		public IAMGroupMember setLoginName(String value) {
			set("login_name", value);
			return this;
		}
	}

	public static class IAMGroupProps extends TableRow {

		public IAMGroupProps(Row row) {
			super(row);
		}

		public String getPropName() {
			return getString("prop_name");
		}

		public String getPropValue() {
			return getString("prop_value");
		}
	}

	/**
	 * Reached through getIAMHierarchy; the screen name is the only column this class can both read
	 * and set.
	 */
	public static class IAMHierarchy extends TableRow {

		public IAMHierarchy(Row row) {
			super(row);
		}

		public String getHierarchyScreenName() {
			return getString("hierarchy_screen_name");
		}

		public String getResourceGroupName() {
			return getString("resource_group_name");
		}

		public String getZhid() {
			return getString("zhid");
		}

		public IAMHierarchy setHierarchyScreenName(String value) {
			set("hierarchy_screen_name", value);
			return this;
		}
	}

	public static class IAMHierarchyNode extends TableRow {

		public IAMHierarchyNode(Row row) {
			super(row);
		}

		/**
		 * A stored 1 reads true; a text value reads true only as "true" in any case.
		 */
		public Boolean getMoveWithParent() {
			return getBoolean("move_with_parent");
		}

		public String getNodeType() {
			return getString("node_type");
		}

		public String getNodeUniqueId() {
			return getString("node_unique_id");
		}

		public String getParentNodeUniqueId() {
			return getString("parent_node_unique_id");
		}

		public IAMHierarchyNode setParentNodeUniqueId(String value) {
			set("parent_node_unique_id", value);
			return this;
		}

		/**
		 * PATH_FROM_ROOT has no typed getter in this class; get("path_from_root") returns the raw
		 * value.
		 */
		public IAMHierarchyNode setPathFromRoot(String value) {
			set("path_from_root", value);
			return this;
		}
	}

	public static class IAMISCUserTicket extends TableRow {

		public IAMISCUserTicket(Row row) {
			super(row);
		}

		public String getIscTicket() {
			return getString("isc_ticket");
		}
	}

	/**
	 * The expiry setter and getter both use Long, so a written time reads back unchanged; the
	 * access token itself can only be set.
	 */
	public static class IAMOAuthAccessToken extends TableRow {

		public IAMOAuthAccessToken(Row row) {
			super(row);
		}

		public Long getExpiryTime() {
			return getLong("expiry_time");
		}

		public String getRefreshToken() {
			return getString("refresh_token");
		}

		public String getUserZid() {
			return getString("user_zid");
		}

		public IAMOAuthAccessToken setAccessToken(String value) {
			set("access_token", value);
			return this;
		}

		/**
		 * Returns this, so setAccessToken(t).setExpiryTime(1234L) updates one row, and
		 * getExpiryTime() then reads 1234.
		 */
		public IAMOAuthAccessToken setExpiryTime(Long value) {
			set("expiry_time", value);
			return this;
		}
	}

	public static class IAMOAuthApiToken extends TableRow {

		public IAMOAuthApiToken(Row row) {
			super(row);
		}

		public String getZid() {
			return getString("zid");
		}

		public IAMOAuthApiToken setApiKey(String value) {
			set("api_key", value);
			return this;
		}
	}

	public static class IAMOAuthAppGroup extends TableRow {

		public IAMOAuthAppGroup(Row row) {
			super(row);
		}

		public String getOauthAppGroupId() {
			return getString("oauth_app_group_id");
		}
	}

	/**
	 * Client type, status and zid type read through getInt; every other column reads as text.
	 */
	public static class IAMOAuthClient extends TableRow {

		public IAMOAuthClient(Row row) {
			super(row);
		}

		public String getClientDomain() {
			return getString("client_domain");
		}

		public String getClientId() {
			return getString("client_id");
		}

		public String getClientName() {
			return getString("client_name");
		}

		public String getClientSecret() {
			return getString("client_secret");
		}

		public Integer getClientType() {
			return getInt("client_type");
		}

		public String getClientZid() {
			return getString("client_zid");
		}

		public String getCreatedBy() {
			return getString("created_by");
		}

		public String getPrimaryDc() {
			return getString("primary_dc");
		}

		public Integer getStatus() {
			return getInt("status");
		}

		public String getZid() {
			return getString("zid");
		}

		public Integer getZidType() {
			return getInt("zid_type");
		}

		public IAMOAuthClient setClientId(String value) {
			set("client_id", value);
			return this;
		}

		/**
		 * Paired with getClientSecret, which reads the same column back through getString, so a
		 * stored byte[] comes back decoded as UTF-8.
		 */
		public IAMOAuthClient setClientSecret(String value) {
			set("client_secret", value);
			return this;
		}
	}

	public static class IAMOAuthClientProperties extends TableRow {

		public IAMOAuthClientProperties(Row row) {
			super(row);
		}

		public String getPropName() {
			return getString("prop_name");
		}

		public String getPropValue() {
			return getString("prop_value");
		}
	}

	public static class IAMOAuthClientRedirectURL extends TableRow {

		public IAMOAuthClientRedirectURL(Row row) {
			super(row);
		}

		public String getRedirectUrl() {
			return getString("redirect_url");
		}

		public Integer getRedirectUrlType() {
			return getInt("redirect_url_type");
		}
	}

	public static class IAMOAuthClientScopes extends TableRow {

		public IAMOAuthClientScopes(Row row) {
			super(row);
		}

		public Integer getAllowedOperations() {
			return getInt("allowed_operations");
		}

		public String getScopeId() {
			return getString("scope_id");
		}

		public Integer getScopeType() {
			return getInt("scope_type");
		}
	}

	public static class IAMOAuthDcDetails extends TableRow {

		public IAMOAuthDcDetails(Row row) {
			super(row);
		}

		public String getDcLocation() {
			return getString("dc_location");
		}
	}

	/**
	 * Verification status is the one Integer column; token, location, user id and code read as
	 * text.
	 */
	public static class IAMOAuthDeviceToken extends TableRow {

		public IAMOAuthDeviceToken(Row row) {
			super(row);
		}

		public String getDeviceToken() {
			return getString("device_token");
		}

		public String getUserLocation() {
			return getString("user_location");
		}

		public String getUserZid() {
			return getString("user_zid");
		}

		public String getVerificationCode() {
			return getString("verification_code");
		}

		public Integer getVerificationStatus() {
			return getInt("verification_status");
		}

		/**
		 * Writes DEVICE_TOKEN and returns this, so it can chain with setVerificationCode on the
		 * same row.
		 */
		public IAMOAuthDeviceToken setDeviceToken(String value) {
			set("device_token", value);
			return this;
		}

		public IAMOAuthDeviceToken setVerificationCode(String value) {
			set("verification_code", value);
			return this;
		}
	}

	public static class IAMOAuthGrantToken extends TableRow {

		public IAMOAuthGrantToken(Row row) {
			super(row);
		}

		public String getUserZid() {
			return getString("user_zid");
		}

		public IAMOAuthGrantToken setGrantToken(String value) {
			set("grant_token", value);
			return this;
		}
	}

	public static class IAMOAuthJavaScriptDomains extends TableRow {

		public IAMOAuthJavaScriptDomains(Row row) {
			super(row);
		}

		public String getDomain() {
			return getString("domain");
		}
	}

	public static class IAMOAuthMobileAudience extends TableRow {

		public IAMOAuthMobileAudience(Row row) {
			super(row);
		}

		public String getAudienceId() {
			return getString("audience_id");
		}
	}

	/**
	 * The three setters mirror the three getters, so setDeviceId("d1").setDeviceName("n1") reads
	 * back as "d1" and "n1".
	 */
	public static class IAMOAuthMobileUserDevice extends TableRow {

		public IAMOAuthMobileUserDevice(Row row) {
			super(row);
		}

		public String getDeviceId() {
			return getString("device_id");
		}

		public String getDeviceModel() {
			return getString("device_model");
		}

		public String getDeviceName() {
			return getString("device_name");
		}

		public IAMOAuthMobileUserDevice setDeviceId(String value) {
			set("device_id", value);
			return this;
		}

		public IAMOAuthMobileUserDevice setDeviceModel(String value) {
			set("device_model", value);
			return this;
		}

		public IAMOAuthMobileUserDevice setDeviceName(String value) {
			set("device_name", value);
			return this;
		}
	}

	public static class IAMOAuthRefreshToken extends TableRow {

		public IAMOAuthRefreshToken(Row row) {
			super(row);
		}

		/**
		 * Read as Integer, so callers compare numbers, e.g. 1, rather than a Boolean.
		 */
		public Integer getIsActive() {
			return getInt("is_active");
		}

		public String getRefreshToken() {
			return getString("refresh_token");
		}

		public String getUserZid() {
			return getString("user_zid");
		}

		/**
		 * Stores the value unchanged; getRefreshToken reads it back as text.
		 */
		public IAMOAuthRefreshToken setRefreshToken(String value) {
			set("refresh_token", value);
			return this;
		}
	}

	public static class IAMOAuthZID extends TableRow {

		public IAMOAuthZID(Row row) {
			super(row);
		}

		public String getZid() {
			return getString("zid");
		}

		public Integer getZidType() {
			return getInt("zid_type");
		}
	}

	public static class IAMOrgUPAuthToken extends TableRow {

		public IAMOrgUPAuthToken(Row row) {
			super(row);
		}

		public String getAuthToken() {
			return getString("auth_token");
		}
	}

	/**
	 * Reached through getIAMPortalMapping; all four columns read as text.
	 */
	public static class IAMPortalMapping extends TableRow {

		public IAMPortalMapping(Row row) {
			super(row);
		}

		public String getMappingKey() {
			return getString("mapping_key");
		}

		public String getMappingType() {
			return getString("mapping_type");
		}

		public String getMappingValue() {
			return getString("mapping_value");
		}

		public String getZaaid() {
			return getString("zaaid");
		}
	}

	public static class IAMSAMLApp extends TableRow {

		public IAMSAMLApp(Row row) {
			super(row);
		}

		public String getZid() {
			return getString("zid");
		}

		/**
		 * Parses text with Integer.valueOf, so a value written as "3" by setZidType reads back as
		 * 3, while "x" throws NumberFormatException.
		 */
		public Integer getZidType() {
			return getInt("zid_type");
		}

		/**
		 * Takes a String while getZidType reads through getInt, so the text must be a whole number
		 * for the getter to succeed.
		 */
		public IAMSAMLApp setZidType(String value) {
			set("zid_type", value);
			return this;
		}
	}

	/**
	 * Reached through getIAMServiceOrg; the enabled and migrated flags read as Boolean,
	 * environment, exposure and parent org type as Integer.
	 */
	public static class IAMServiceOrg extends TableRow {

		public IAMServiceOrg(Row row) {
			super(row);
		}

		public String getCreatedBy() {
			return getString("created_by");
		}

		public String getDescription() {
			return getString("description");
		}

		public String getDirectoryZaaid() {
			return getString("directory_zaaid");
		}

		public Integer getEnvironment() {
			return getInt("environment");
		}

		/**
		 * A stored 0 reads false and any other number true; a Boolean value goes through its text
		 * "true" or "false".
		 */
		public Boolean getIsEnabled() {
			return getBoolean("is_enabled");
		}

		public Integer getIsExposed() {
			return getInt("is_exposed");
		}

		public Boolean getMigratedToOrg() {
			return getBoolean("migrated_to_org");
		}

		public String getOrgName() {
			return getString("org_name");
		}

		public Integer getParentOrgType() {
			return getInt("parent_org_type");
		}

		public String getParentZaaid() {
			return getString("parent_zaaid");
		}

		public String getServiceOrgAutoId() {
			return getString("service_org_auto_id");
		}

		public String getZsoid() {
			return getString("zsoid");
		}

		/**
		 * Accepts any Object, and getCreatedBy reads it back through String.valueOf, so a Long 5
		 * comes back as "5".
		 */
		public IAMServiceOrg setCreatedBy(Object value) {
			set("created_by", value);
			return this;
		}
	}

	public static class IAMServiceOrgDomain extends TableRow {

		public IAMServiceOrgDomain(Row row) {
			super(row);
		}

		public String getDomain() {
			return getString("domain");
		}

		/**
		 * A stored 1 reads true; a stored Boolean goes through its text, so Boolean.TRUE reads
		 * true.
		 */
		public Boolean getIsPrimary() {
			return getBoolean("is_primary");
		}

		public String getZsoid() {
			return getString("zsoid");
		}
	}

	/**
	 * Status and resend limit read as Integer, send_mail as Boolean, the other columns as text.
	 */
	public static class IAMServiceOrgInvitation extends TableRow {

		public IAMServiceOrgInvitation(Row row) {
			super(row);
		}

		public String getAcceptUrl() {
			return getString("accept_url");
		}

		public String getArgsData() {
			return getString("args_data");
		}

		public String getEmailId() {
			return getString("email_id");
		}

		public String getFirstName() {
			return getString("first_name");
		}

		public String getIpAddress() {
			return getString("ip_address");
		}

		public Integer getResendLimit() {
			return getInt("resend_limit");
		}

		public Boolean getSendMail() {
			return getBoolean("send_mail");
		}

		public Integer getStatus() {
			return getInt("status");
		}
	}

	public static class IAMServiceOrgMember extends TableRow {

		public IAMServiceOrgMember(Row row) {
			super(row);
		}

		public Long getCreatedTime() {
			return getLong("created_time");
		}

		/**
		 * Read as Boolean, unlike IAMAccountMember's Integer reading of a column with the same
		 * name: a stored 1 reads true here.
		 */
		public Boolean getIsActive() {
			return getBoolean("is_active");
		}

		public Integer getUserRole() {
			return getInt("user_role");
		}

		public Integer getUserType() {
			return getInt("user_type");
		}

		public String getZuid() {
			return getString("zuid");
		}

		/**
		 * Takes an Integer and getUserRole reads it with getInt, so setUserRole(2) reads back as
		 * 2.
		 */
		public IAMServiceOrgMember setUserRole(Integer value) {
			set("user_role", value);
			return this;
		}
	}

	public static class IAMServiceOrgSubService extends TableRow {

		public IAMServiceOrgSubService(Row row) {
			super(row);
		}

		public Integer getAccountStatus() {
			return getInt("account_status");
		}

		public Long getCreatedTime() {
			return getLong("created_time");
		}

		public String getDescription() {
			return getString("description");
		}

		public String getDirectoryZaaid() {
			return getString("directory_zaaid");
		}

		public Boolean getMigratedToOrg() {
			return getBoolean("migrated_to_org");
		}

		public Integer getParentOrgType() {
			return getInt("parent_org_type");
		}

		public String getParentZaaid() {
			return getString("parent_zaaid");
		}

		public Integer getSubOrgType() {
			return getInt("sub_org_type");
		}

		public String getZuid() {
			return getString("zuid");
		}

		/**
		 * A Boolean is not a Number, so getMigratedToOrg reads it through its text: Boolean.TRUE
		 * becomes "true" and reads true.
		 */
		public IAMServiceOrgSubService setMigratedToOrg(Boolean value) {
			set("migrated_to_org", value);
			return this;
		}

		/**
		 * Accepts any Object; getZuid reads it back through String.valueOf, so a Long 9 comes back
		 * as "9".
		 */
		public IAMServiceOrgSubService setZuid(Object value) {
			set("zuid", value);
			return this;
		}
	}

	public static class IAMServiceOrgType extends TableRow {

		public IAMServiceOrgType(Row row) {
			super(row);
		}

		public Integer getOrgType() {
			return getInt("org_type");
		}
	}

	public static class IAMServiceOrgZAID extends TableRow {

		public IAMServiceOrgZAID(Row row) {
			super(row);
		}

		public String getZaid() {
			return getString("zaid");
		}
	}

	/**
	 * Reached through getIAMUser; created time reads as Long, idp, role and status as Integer, the
	 * rest as text.
	 */
	public static class IAMUser extends TableRow {

		public IAMUser(Row row) {
			super(row);
		}

		public String getCountryCode() {
			return getString("country_code");
		}

		public Long getCreatedTime() {
			return getLong("created_time");
		}

		public String getDisplayName() {
			return getString("display_name");
		}

		public String getFirstName() {
			return getString("first_name");
		}

		public Integer getIdp() {
			return getInt("idp");
		}

		public String getLanguageCode() {
			return getString("language_code");
		}

		public String getLanguageVariant() {
			return getString("language_variant");
		}

		public String getLastName() {
			return getString("last_name");
		}

		public String getReferrer() {
			return getString("referrer");
		}

		public String getRegistrationIpAddress() {
			return getString("registration_ip_address");
		}

		public String getTimezone() {
			return getString("timezone");
		}

		public Integer getUserRole() {
			return getInt("user_role");
		}

		/**
		 * A Long status is narrowed to its low 32 bits and a text status must parse as an int.
		 */
		public Integer getUserStatus() {
			return getInt("user_status");
		}

		public String getZuid() {
			return getString("zuid");
		}
	}

	public static class IAMUserAllDomainsToken extends TableRow {

		public IAMUserAllDomainsToken(Row row) {
			super(row);
		}

		/**
		 * A Double 1500.0 reads as 1500 because longValue drops the fraction.
		 */
		public Long getCreatedTime() {
			return getLong("created_time");
		}

		public String getIpAddress() {
			return getString("ip_address");
		}

		public String getToken() {
			return getString("token");
		}

		public String getUserAgent() {
			return getString("user_agent");
		}
	}

	public static class IAMUserBaseDomainToken extends TableRow {

		public IAMUserBaseDomainToken(Row row) {
			super(row);
		}

		public String getBaseDomainToken() {
			return getString("base_domain_token");
		}

		public String getCreatedDomain() {
			return getString("created_domain");
		}

		/**
		 * Writes the column getBaseDomainToken reads, so a set value reads straight back as text.
		 */
		public IAMUserBaseDomainToken setBaseDomainToken(String value) {
			set("base_domain_token", value);
			return this;
		}
	}

	public static class IAMUserEmail extends TableRow {

		public IAMUserEmail(Row row) {
			super(row);
		}

		public String getEmailId() {
			return getString("email_id");
		}

		public Boolean getIsPrimary() {
			return getBoolean("is_primary");
		}

		public Boolean getIsVerified() {
			return getBoolean("is_verified");
		}

		/**
		 * Stored as a Boolean, which getIsPrimary reads through its text: Boolean.FALSE becomes
		 * "false" and reads false.
		 */
		public IAMUserEmail setIsPrimary(Boolean value) {
			set("is_primary", value);
			return this;
		}
	}

	public static class IAMUserExtendedInfo extends TableRow {

		public IAMUserExtendedInfo(Row row) {
			super(row);
		}

		public String getDesignationId() {
			return getString("designation_id");
		}

		public String getManagerZuid() {
			return getString("manager_zuid");
		}
	}

	public static class IAMUserMobile extends TableRow {

		public IAMUserMobile(Row row) {
			super(row);
		}

		public String getCountryCode() {
			return getString("country_code");
		}

		public Boolean getIsVerified() {
			return getBoolean("is_verified");
		}

		public String getMobile() {
			return getString("mobile");
		}

		/**
		 * Mode and verify type read through getInt; mobile and country code read as text, so a
		 * Long 98765 reads as "98765".
		 */
		public Integer getMode() {
			return getInt("mode");
		}

		public String getVerificationCode() {
			return getString("verification_code");
		}

		public Integer getVerifyType() {
			return getInt("verify_type");
		}

		public IAMUserMobile setVerificationCode(String value) {
			set("verification_code", value);
			return this;
		}
	}

	public static class IAMUserMobileScreenName extends TableRow {

		public IAMUserMobileScreenName(Row row) {
			super(row);
		}

		public String getMobileScreenName() {
			return getString("mobile_screen_name");
		}

		public Integer getUserMobileStatus() {
			return getInt("user_mobile_status");
		}

		/**
		 * Writes the same column getMobileScreenName reads, returning this for chaining.
		 */
		public IAMUserMobileScreenName setMobileScreenName(String value) {
			set("mobile_screen_name", value);
			return this;
		}
	}

	public static class IAMUserPassword extends TableRow {

		public IAMUserPassword(Row row) {
			super(row);
		}

		/**
		 * A stored 0 reads false and 1 true; text reads true only as "true" in any case.
		 */
		public Boolean getIsOneTimePassword() {
			return getBoolean("is_one_time_password");
		}

		/**
		 * Read through getString, so a byte[] value is decoded as UTF-8 and any other value goes
		 * through String.valueOf.
		 */
		public String getPassword() {
			return getString("password");
		}
	}

	public static class IAMUserRestrictedScope extends TableRow {

		public IAMUserRestrictedScope(Row row) {
			super(row);
		}

		public Integer getAllowedOperations() {
			return getInt("allowed_operations");
		}

		public String getScopeId() {
			return getString("scope_id");
		}
	}

	public static class IAMUserScreenName extends TableRow {

		public IAMUserScreenName(Row row) {
			super(row);
		}

		/**
		 * Both flags read as Boolean; a stored 2 still counts as true because any non-zero number
		 * does.
		 */
		public Boolean getIsLoginName() {
			return getBoolean("is_login_name");
		}

		public Boolean getIsZohoEmailId() {
			return getBoolean("is_zoho_email_id");
		}

		public String getScreenName() {
			return getString("screen_name");
		}

		public IAMUserScreenName setScreenName(String value) {
			set("screen_name", value);
			return this;
		}
	}

	/**
	 * Reached through getIAMUserServiceDetails; both columns read as text.
	 */
	public static class IAMUserServiceDetails extends TableRow {

		public IAMUserServiceDetails(Row row) {
			super(row);
		}

		public String getAppId() {
			return getString("app_id");
		}

		public String getDefaultAppAccount() {
			return getString("default_app_account");
		}
	}

	public static class IAMUserSystemProperties extends TableRow {

		public IAMUserSystemProperties(Row row) {
			super(row);
		}

		/**
		 * Reads the status as text, so a numeric status stored as 1 comes back as "1".
		 */
		public String getSpamCheckStatus() {
			return getString("spam_check_status");
		}
	}

	public static class IAMUserToken extends TableRow {

		public IAMUserToken(Row row) {
			super(row);
		}

		public String getToken() {
			return getString("token");
		}

		/**
		 * Token and type both read as text; a missing value reads as null, not an empty string.
		 */
		public String getTokenType() {
			return getString("token_type");
		}
	}

	public static class IAMUserTokenPairAuthToken extends TableRow {

		public IAMUserTokenPairAuthToken(Row row) {
			super(row);
		}

		/**
		 * Reads as text; a byte[] value is decoded as UTF-8 like every getString column.
		 */
		public String getAuthToken() {
			return getString("auth_token");
		}

		public String getCreatedDomain() {
			return getString("created_domain");
		}
	}
}

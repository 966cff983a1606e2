/*
 * Holds an organization's policy settings as typed fields that are read from a string-keyed map
 * and written back to a new map under the same keys. The nested Policy enum pairs each setting
 * with its map key and a regex for accepted text values. initialize reads each key into its field
 * and getData writes the fields back, so both must use the same Policy keys for a round trip to
 * keep a value. initialize also ties the personal-group and public-group values together. The
 * allowed-services setting is kept both as a comma-separated string and as a list, which getData
 * joins again. getAllowedUserRole and getCustomPolicy read the inherited raw map rather than the
 * typed fields.
 */
package com.adventnet.iam;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrgPolicy extends VO
{
	/**
	 * Reads no map, so every field keeps its declared initial value; for example ZOID and
	 * alwayssecureaccess stay at -1 and maxAllowedUsers at 1000.
	 */
	public OrgPolicy()
	{
	}

	/**
	 * Each constant carries the map key used by initialize and getData, which can differ from the
	 * constant's own name, plus a regex that matches() applies to a candidate value.
	 */
	public enum Policy {
		/**
		 * The key here is SHARE_TO_EXTERNAL, not the constant name. The pattern accepts exactly
		 * -1, 0, 1 or 2 as text, since String.matches must match the whole string.
		 */
		SHARE_DOCUMENT_EXTERNALLY("SHARE_TO_EXTERNAL", "-1|0|1|2"),
		ACCEPT_SHARING_FROM_NONORGUSERS("SHARE_FROM_EXTERNAL", "-1|0|1|2"),
		EXTERNAL_CO_OWNER("EXTERNAL_CO_OWNER", "-1|0|1|2"),
		CREATE_DOCUMENT( "CREATE_DOCUMENT", "-1|0|1|2"),
		EXPORT_DOCUMENT( "EXPORT", "-1|0|1|2"),
		/**
		 * This is the only level-style policy whose pattern also accepts 3.
		 */
		PUBLISH_DOCUMENT( "PUBLISH", "-1|0|1|2|3"),
		DELETE_DOCUMENT( "DELETE_DOCUMENT", "-1|0|1|2"),
		CREATE_ORG_GROUP("CREATE_ORG_GROUP","-1|0|1|2"),
		CREATE_PERSONAL_GROUP("CREATE_PERSONAL_GROUP","-1|0|1|2"),
		CREATE_PUBLIC_GROUPS_WITH_NONORGUSERS("GROUP_WITH_EXTERNAL","-1|0|1|2"),
		PERSONAL_CONTACTS_CHAT("PERSONAL_CONTACTS_CHAT","-1|0|1|2"),
		ORG_CONTACTS_CHAT("ORG_CONTACTS_CHAT","-1|0|1|2"),
		PERSONAL_CHAT_FILETRANSFER("PERSONAL_CHAT_FILETRANSFER","-1|0|1|2"),
		ORG_CHAT_FILETRANSFER("ORG_CHAT_FILETRANSFER","-1|0|1|2"),
		THIRDPARTY_IM_CHAT("THIRDPARTY_IM_CHAT","-1|0|1|2"),
		CHANGE_PRIMARY_EMAIL("CHANGE_PRIMARY_EMAIL","-1|0|1|2"),
		ADD_SECONDARY_EMAIL("ADD_SECONDARY_EMAIL","-1|0|1|2"),
		CHANGE_FULL_NAME("CHANGE_FULL_NAME","-1|0|1|2"),
		ALWAYS_SECURE_ACCESS("ALWAYS_SECURE_ACCESS","-1|0|1|2"),
		/**
		 * The stored key is ENABLED_THIRDPARTY_SIGNIN, so getPolicy finds this constant by that
		 * spelling, and getPolicy("ENABLE_THIRDPARTY_SIGNIN") returns null.
		 */
		ENABLE_THIRDPARTY_SIGNIN("ENABLED_THIRDPARTY_SIGNIN","-1|0|1|2"),
		CHANGE_TIMEZONE("CHANGE_TIMEZONE","-1|0|1|2"),
		CHANGE_PROFILE_PHOTO("CHANGE_PROFILE_PHOTO","-1|0|1|2"),
		/**
		 * [0-9]* accepts any run of digits, including the empty string, so matches("") is true for
		 * the count policies while matches("-5") is false.
		 */
		MAX_USERS("MAX_USERS","[0-9]*"),
		MAX_GROUPS("MAX_GROUPS","[0-9]*"),
		MAX_SUB_DEPARTMENTS("MAX_SUB_DEPARTMENTS","[0-9]*"),
		MAX_EMAIL_ALIAS("MAX_EMAIL_ALIAS","[0-9]*"),
		ALLOWED_NO_DOMAINS("ALLOWED_NO_DOMAINS","[0-9]*"),
		/**
		 * true|false is checked after matches() lower-cases the value, so "TRUE" and "False" both
		 * pass but "yes" does not.
		 */
		AUTO_PROVISION_SAML_USERS("AUTO_PROVISION_SAML_USERS","true|false"),
		ENABLE_ORG_BUDDIES("ENABLE_ORG_BUDDIES", "true|false"),
		SYNC_USERS_TO_ORG_CONTACTS("SYNC_USERS_TO_ORG_CONTACTS", "true|false"),
		ENABLE_TFA_PREF_FOR_ORG("ENABLE_TFA_PREF_FOR_ORG","true|false"),
		ENABLE_TFA_EXO_PREF_FOR_ORG("ENABLE_TFA_EXO_PREF_FOR_ORG","true|false"),
		ADD_MOBILE_SCREENNAME("ADD_MOBILE_SCREENNAME", "true|false"),
		ENABLE_PASSWORD_EXPIRY_REMINDER_NOTIFICATION("ENABLE_PASSWORD_EXPIRY_REMINDER_NOTIFICATION", "true|false"),
		ENABLE_DOMAIN_RESTRICTION_FOR_SIGNUP("ENABLE_DOMAIN_RESTRICTION_FOR_SIGNUP", "true|false"),
		MAIL_CLIENT_PWD_VERIFY_ONLY_USING_APP_PASSWORD("MAIL_CLIENT_PWD_VERIFY_ONLY_USING_APP_PASSWORD", "true|false"),
		CLOSED_CENTRALORG("CLOSED_CENTRAL_ORG", "true|false"),
		REBRAND_SUPPORT_NEEDED("REBRAND_SUPPORT_NEEDED","true|false"),
		INHERIT_PARTNER_SAML_CONFIG("INHERIT_PARTNER_SAML_CONFIG","true|false"),
		ENABLE_DEMO_ORG("ENABLE_DEMO_ORG","true|false"),
		RESTRICTED_ORGDOMAIN("RESTRICTED_ORGDOMAIN","true|false"),
		ALLOW_ORG_DOMAIN_TO_CHILD_ORG("ALLOW_ORG_DOMAIN_TO_CHILD_ORG","true|false"),
		/**
		 * Accepts letters, digits, underscores and commas only; initialize later splits this value
		 * on commas into allowedServicesList.
		 */
		ALLOWED_ZOHO_SERVICES("ALLOWED_ZOHO_SERVICES","[a-zA-Z0-9_,]*"),
		ENABLE_DOMAIN_RESTRICTION_FOR_INVITE_USERS("ENABLE_DOMAIN_RESTRICTION_FOR_INVITE_USERS", "true|false"),
		ALLOW_PLUS_SYMBOL_IN_USER_EMAIL("ALLOW_PLUS_SYMBOL_IN_USER_EMAIL", "true|false");

		/**
		 * The map key, compared case-insensitively by getPolicy and used verbatim as the key in
		 * initialize and getData.
		 */
		private final String name;
		private final String pattern;
		
		Policy(String name, String pattern){
			this.name = name;
			this.pattern = pattern;
		}
		
		public String getName() {
			return this.name;
		}
		
		public String getPattern() {
			return this.pattern;
		}
		
		/**
		 * Searches by map key, not by constant name: getPolicy("share_to_external") returns
		 * SHARE_DOCUMENT_EXTERNALLY, while getPolicy("SHARE_DOCUMENT_EXTERNALLY") returns null. A
		 * null or unknown name also returns null.
		 */
		public static Policy getPolicy(String name) {
			if (name != null) {
				for (Policy policy : values()) {
					if (name.equalsIgnoreCase(policy.getName())) {
						return policy;
					}
				}
			}
			return null;
		}
		
		/**
		 * Lower-cases the value before the whole-string regex match, and returns false for null.
		 * For example, "1" matches DELETE_DOCUMENT, but "3" matches only PUBLISH_DOCUMENT.
		 */
		public boolean matches(String value) {
			if(value!=null && value.toLowerCase().matches(pattern)) {
				return true;
			}
			return false;
		}

	}
	
	/**
	 * Kept under the literal key "ZOID" rather than a Policy key, and -1 is also the value
	 * initialize passes for it.
	 */
	private long ZOID = -1;
	/**
	 * The int policy fields hold values of the form accepted by their Policy pattern, such as -1
	 * to 2. The setters store whatever int they get without checking it against that pattern.
	 */
	private int shareDocumentExternally = 0;
	private int externalCoOwner = 0;
	private int createDocument = 0;
	private int exportDocument = 0;
	private int publishDocument = 0;
	private int deleteDocument = 0;
	private int createOrgGroup = 0;
	private int createPersonalGroup = 0;
	private int createPublicGroupsWithNonOrgUsers = 0;
	private int acceptSharingFromNonOrgUsers = 0;
	/**
	 * These limit defaults (1000 users, 30 groups, 20 sub-departments) are repeated as the last
	 * arguments in initialize, so a change here should be made there too.
	 */
	private int maxAllowedUsers = 1000;
	private int maxAllowedGroups = 30;
	private int maxAllowedSubDepartments = 20;
	private int personalContactsChat = 0;
	private int orgContactsChat = 0;
	private int personalChatFiletransfer = 0;
	private int orgChatFiletransfer = 0;
	private int thirdPartyIMChat = 0;
	private boolean autoProvisionSAMLUsers = false;
	/**
	 * Unlike the other boolean policies, this one and enableOrgBuddies start as true, and
	 * initialize passes true for them as well.
	 */
	private boolean syncUsersToOrgContacts = true;
	private boolean enableOrgBuddies = true;
	private boolean enableTFAPrefOption = false;
	private boolean enableTFAExoPref = false;
	private int primaryEmailChange = 0;
	private int changeFullname = 0;
	private int changeProfilePhoto = 0;
	private int addSecondaryEmail = 0;
	/**
	 * Starts at -1 rather than 0, matching both the value initialize passes and what
	 * getAllowedUserRole returns for this key when there is no map.
	 */
	private int alwayssecureaccess = -1;
	private int enableThirdPartySignIn = 0;
	/**
	 * initialize passes this field's current value as the last argument instead of a constant. In
	 * the constructor that is 30, but a later initialize call passes whatever value the field then
	 * holds.
	 */
	private int allowedNoOfdomains = 30;
	private boolean enablePwdExpiryReminder = false;
	private boolean closedCentralOrg = false;
	private int maxAllowedUsersAlias = 30;
	private boolean mailClientPwdVerifyUsingAppPwd = false;
	private boolean addMobileScreenName = false;
	private boolean rebrandSupportNeeded = false;
	private boolean domainRestrictionforSignup = false;
	private boolean inheritPartnerSamlConfig = false;
	private int changeTimeZone = 0;
	private boolean restrictOrgDomain = false;
	private boolean allowOrgDomainToChild = false;
	/**
	 * Comma-separated form of the allowed services; getData rebuilds it from allowedServicesList
	 * whenever that list is non-null.
	 */
	private String allowedServices = null;
	/**
	 * Null until initialize finds the allowed-services key or setAllowedServices is called.
	 */
	private List<String> allowedServicesList = null;
	private boolean domainRestrictionForInviteUsers = false;
	private boolean isPlusSymbolAllowed = false;
	
	
	
	/**
	 * Hands the same map to the superclass constructor and then to initialize, so the typed fields
	 * come from the given map.
	 */
	public OrgPolicy(Map<String, Object> data)
	{
		super(data);
		initialize(data);
	}

	public void initialize(Map<String, Object> data)
	{
		// Passes the map up first, then reads each Policy key into its field; a later call
		// overwrites every field except allowedServicesList, which changes only when the
		// allowed-services key is present.
		super.initialize(data);
		this.ZOID = getLong(data, "ZOID", -1);
		this.shareDocumentExternally = getInteger(data,Policy.SHARE_DOCUMENT_EXTERNALLY.getName(), 0);
		this.externalCoOwner = getInteger(data,Policy.EXTERNAL_CO_OWNER.getName(), 0);
		this.createDocument = getInteger(data,Policy.CREATE_DOCUMENT.getName(), 0);
		this.exportDocument = getInteger(data,Policy.EXPORT_DOCUMENT.getName(), 0);
		this.publishDocument = getInteger(data, Policy.PUBLISH_DOCUMENT.getName(), 0);
		this.deleteDocument = getInteger(data, Policy.DELETE_DOCUMENT.getName(), 0);
		this.createOrgGroup = getInteger(data,Policy.CREATE_ORG_GROUP.getName(), 0);
		this.createPersonalGroup = getInteger(data, Policy.CREATE_PERSONAL_GROUP.getName(), 0);
		this.createPublicGroupsWithNonOrgUsers = getInteger(data, Policy.CREATE_PUBLIC_GROUPS_WITH_NONORGUSERS.getName(), 0);
		// Both group values must already be read before this step. Personal -1 forces public to
		// -1. Otherwise, a public value other than -1 is raised to at least the personal value:
		// personal 2 with public 1 gives public 2, while personal 1 with public -1 leaves -1.
		if(createPersonalGroup == -1){
		   createPublicGroupsWithNonOrgUsers = -1;
		}else if(createPublicGroupsWithNonOrgUsers != -1 && createPersonalGroup > createPublicGroupsWithNonOrgUsers){
		   createPublicGroupsWithNonOrgUsers = createPersonalGroup;
		}
		// Read after the group adjustment; the order of the remaining reads does not matter, since
		// each one sets only its own field.
		this.acceptSharingFromNonOrgUsers = getInteger(data, Policy.ACCEPT_SHARING_FROM_NONORGUSERS.getName(), 0);
		this.maxAllowedGroups = getInteger(data, Policy.MAX_GROUPS.getName(), 30);
		this.maxAllowedSubDepartments = getInteger(data, Policy.MAX_SUB_DEPARTMENTS.getName(), 20);
		this.maxAllowedUsers = getInteger(data, Policy.MAX_USERS.getName(), 1000);
		this.personalContactsChat = getInteger(data, Policy.PERSONAL_CONTACTS_CHAT.getName(), 0);
		this.orgContactsChat = getInteger(data, Policy.ORG_CONTACTS_CHAT.getName(), 0);
		this.personalChatFiletransfer = getInteger(data, Policy.PERSONAL_CHAT_FILETRANSFER.getName(), 0);
		this.orgChatFiletransfer = getInteger(data, Policy.ORG_CHAT_FILETRANSFER.getName(), 0);
		this.thirdPartyIMChat = getInteger(data, Policy.THIRDPARTY_IM_CHAT.getName(), 0);
		this.autoProvisionSAMLUsers = getBooleanValue(data,Policy.AUTO_PROVISION_SAML_USERS.getName(), false);
		this.primaryEmailChange = getInteger(data, Policy.CHANGE_PRIMARY_EMAIL.getName(), 0);
		this.changeFullname = getInteger(data, Policy.CHANGE_FULL_NAME.getName(), 0);
		this.changeProfilePhoto = getInteger(data, Policy.CHANGE_PROFILE_PHOTO.getName(), 0);
		this.addSecondaryEmail = getInteger(data, Policy.ADD_SECONDARY_EMAIL.getName(), 0);
		this.alwayssecureaccess = getInteger(data, Policy.ALWAYS_SECURE_ACCESS.getName(), -1);
		this.enableThirdPartySignIn = getInteger(data, Policy.ENABLE_THIRDPARTY_SIGNIN.getName(), 0);
		this.syncUsersToOrgContacts = getBooleanValue(data, Policy.SYNC_USERS_TO_ORG_CONTACTS.getName(), true);
		this.enableOrgBuddies = getBooleanValue(data, Policy.ENABLE_ORG_BUDDIES.getName(), true);
		this.enableTFAPrefOption = getBooleanValue(data, Policy.ENABLE_TFA_PREF_FOR_ORG.getName(), false);
		this.enableTFAExoPref = getBooleanValue(data, Policy.ENABLE_TFA_EXO_PREF_FOR_ORG.getName(), false);
		this.allowedNoOfdomains = getInteger(data, Policy.ALLOWED_NO_DOMAINS.getName(), allowedNoOfdomains);
		this.enablePwdExpiryReminder = getBooleanValue(data, Policy.ENABLE_PASSWORD_EXPIRY_REMINDER_NOTIFICATION.getName(), false);
		this.closedCentralOrg = getBooleanValue(data, Policy.CLOSED_CENTRALORG.getName(), false);
		this.maxAllowedUsersAlias = getInteger(data, Policy.MAX_EMAIL_ALIAS.getName(), 30);
		this.mailClientPwdVerifyUsingAppPwd = getBooleanValue(data, Policy.MAIL_CLIENT_PWD_VERIFY_ONLY_USING_APP_PASSWORD.getName(), false);
		this.addMobileScreenName = getBooleanValue(data,Policy.ADD_MOBILE_SCREENNAME.getName(), false);
		this.rebrandSupportNeeded = getBooleanValue(data, Policy.REBRAND_SUPPORT_NEEDED.getName(), false);
		this.domainRestrictionforSignup = getBooleanValue(data, Policy.ENABLE_DOMAIN_RESTRICTION_FOR_SIGNUP.getName(), false);
		this.inheritPartnerSamlConfig = getBooleanValue(data, Policy.INHERIT_PARTNER_SAML_CONFIG.getName(), false);
		this.changeTimeZone =  getInteger(data,Policy.CHANGE_TIMEZONE.getName(), 0);
		this.restrictOrgDomain =  getBooleanValue(data,Policy.RESTRICTED_ORGDOMAIN.getName(), false);
		this.allowOrgDomainToChild = getBooleanValue(data,Policy.ALLOW_ORG_DOMAIN_TO_CHILD_ORG.getName(), false);
		// The value is cast straight to String, so this key must hold a String or be absent; other
		// types throw ClassCastException.
		this.allowedServices = (String)data.get(Policy.ALLOWED_ZOHO_SERVICES.getName());
		if(this.allowedServices!=null)
		{
			// split drops trailing empty pieces, so "A,B," gives [A, B], and "" gives a one-item
			// list holding "". Arrays.asList returns a fixed-size list that supports set but not
			// add or remove.
			this.allowedServicesList =Arrays.asList(allowedServices.split(","));
		}
		this.domainRestrictionForInviteUsers = getBooleanValue(data, Policy.ENABLE_DOMAIN_RESTRICTION_FOR_INVITE_USERS.getName(), false);
		this.isPlusSymbolAllowed= getBooleanValue(data, Policy.ALLOW_PLUS_SYMBOL_IN_USER_EMAIL.getName(), false);

	}

	public long getZOID()
	{
		return ZOID;
	}

	public void setZOID(long ZOID)
	{
		this.ZOID = ZOID;
	}

	public int getShareDocumentExternally()
	{
		return shareDocumentExternally;
	}

	/**
	 * Stores the value unchecked; no setter in this class validates against Policy.matches.
	 */
	public void setShareDocumentExternally(int shareDocumentExternally) 
	{
		this.shareDocumentExternally = shareDocumentExternally;
	}

	public boolean isAutoProvisionAllowed() 
	{
		return autoProvisionSAMLUsers;
	}

	public void setAutoProvisionSAMLUsers(boolean autoProvisionSAMLUsers) 
	{
		this.autoProvisionSAMLUsers = autoProvisionSAMLUsers;
	}

	public boolean isDomainRestrictionAllowedforsignup() 
	{
		return domainRestrictionforSignup;
	}

	public void setDomainRestrictionforSignup(boolean domainRestrictionforSignup)
	{
		this.domainRestrictionforSignup = domainRestrictionforSignup;
	}

	public int getExportDocument() 
	{
		return exportDocument;
	}

	public void setExportDocument(int exportDocument) 
	{
		this.exportDocument = exportDocument;
	}

	public int getPublishDocument() 
	{
		return publishDocument;
	}

	public void setPublishDocument(int publishDocument) 
	{
		this.publishDocument = publishDocument;
	}

	public int getDeleteDocument() 
	{
		return deleteDocument;
	}

	public void setDeleteDocument(int deleteDocument) 
	{
		this.deleteDocument = deleteDocument;
	}

	public int getCreateOrgGroup() 
	{
		return createOrgGroup;
	}

	public void setCreateOrgGroup(int createOrgGroup) 
	{
		this.createOrgGroup = createOrgGroup;
	}

	public int getCreatePublicGroupsWithNonOrgUsers()
	{
		return createPublicGroupsWithNonOrgUsers;
	}

	/**
	 * Lowers createPersonalGroup when the new public value is below it, unless the new value is
	 * -1. For example, personal 2 with setCreatePublicGroupsWithNonOrgUsers(1) leaves both at 1,
	 * while passing -1 leaves personal unchanged.
	 */
	public void setCreatePublicGroupsWithNonOrgUsers(int createPublicGroupsWithNonOrgUsers)
	{
		if(createPublicGroupsWithNonOrgUsers != -1 && createPublicGroupsWithNonOrgUsers < createPersonalGroup)
		{
			createPersonalGroup = createPublicGroupsWithNonOrgUsers;
		}
		this.createPublicGroupsWithNonOrgUsers = createPublicGroupsWithNonOrgUsers;
	}

	public int getAcceptSharingFromNonOrgUsers() 
	{
		return acceptSharingFromNonOrgUsers;
	}

	public void setAcceptSharingFromNonOrgUsers(int acceptSharingFromNonOrgUsers) 
	{
		this.acceptSharingFromNonOrgUsers = acceptSharingFromNonOrgUsers;
	}
	
	public int getAlwaysSecureAccess() {
		return alwayssecureaccess;
	}

	public void setAlwaysSecureAccess(int alwayssecureaccess) 
	{
		this.alwayssecureaccess = alwayssecureaccess;
	}

	/**
	 * Reads the inherited raw map, not the typed fields, so setter changes do not show here. With
	 * no map, ALWAYS_SECURE_ACCESS gives -1 and any other name gives 0. With a map, a present key
	 * is converted by getInteger and an absent key gives 0. operationName must be non-null when
	 * there is no map, because equals is called on it.
	 */
	public int getAllowedUserRole(String operationName)
	{
		if(this.data == null && operationName.equals("ALWAYS_SECURE_ACCESS"))
			return -1;
		else if(this.data != null && this.data.containsKey(operationName))
			return this.getInteger(this.data.get(operationName));
		return 0;
	}

	public boolean isRestricteOrgDomain()
	{
	    return restrictOrgDomain;
	}

    public void setRestricteOrgDomain(boolean restrict)
    {
        this.restrictOrgDomain = restrict;
    }
    
	/**
	 * Stores the given list reference itself; allowedServices is rebuilt from it only when getData
	 * runs.
	 */
	public void setAllowedServices(List<String> allowedServicesList)
	{
	    this.allowedServicesList = allowedServicesList;
	}
	
	/**
	 * Returns the stored list itself. After initialize that list is fixed-size, so callers can
	 * replace elements but not add or remove them.
	 */
	public List<String> getAllowedServices()
	{
	    return this.allowedServicesList;
	}

	
	public boolean isDomainRestrictionForInviteUsers() {
		return domainRestrictionForInviteUsers;
	}

	public void setDomainRestrictionForInviteUsers(boolean domainRestrictionforInviteUsers) {
		this.domainRestrictionForInviteUsers = domainRestrictionforInviteUsers;
	}


	/**
	 * Seven document-related policies, each tied to the map key of its Policy constant. Resolving
	 * those keys here needs Policy to be initialized, which Java does on first use.
	 */
	public enum DocsPolicies {

		SHARE_TO_EXTERNAL(Policy.SHARE_DOCUMENT_EXTERNALLY.getName()),
		ACCEPT_SHARING_FROM_NONORGUSERS(Policy.ACCEPT_SHARING_FROM_NONORGUSERS.getName()),
		PUBLISH_DOCUMENT( Policy.PUBLISH_DOCUMENT.getName()),
		EXPORT_DOCUMENT( Policy.EXPORT_DOCUMENT.getName()),
		EXTERNAL_CO_OWNER(Policy.EXTERNAL_CO_OWNER.getName()),
		CREATE_DOCUMENT(Policy.CREATE_DOCUMENT.getName()),
		DELETE_DOCUMENT( Policy.DELETE_DOCUMENT.getName());
		
		
		private final String policyName;
		
		private DocsPolicies(String policy) {
			this.policyName = policy;
		}
		
		public String getPolicyName() {
			return this.policyName;
		}
		
		/**
		 * Looks up by map key, ignoring case. For example, "export" returns EXPORT_DOCUMENT
		 * because that Policy key is EXPORT, and "SHARE_TO_EXTERNAL" returns SHARE_TO_EXTERNAL.
		 * Null or unknown names return null.
		 */
		public static DocsPolicies getInstanceByPolicyName(String policyName) {
			if (policyName != null) {
				for (DocsPolicies policy : values()) {
					if (policy.getPolicyName().equalsIgnoreCase(policyName)) {
						return policy;
					}
				}
			}
			return null;
		}
		
	}

	
	/**
	 * getter for data
	 * 
	 */
	public Map<String, Object> getData()
	{
		// Builds a new map on each call, writing ZOID and every typed field under the same keys
		// initialize reads. Raw-map entries with no field are not copied; getCustomPolicy reads
		// those instead.
		Map<String, Object> data = new HashMap<String, Object>(40);
		data.put("ZOID", this.ZOID);
		data.put(Policy.SHARE_DOCUMENT_EXTERNALLY.getName(), this.shareDocumentExternally);
		data.put(Policy.EXTERNAL_CO_OWNER.getName(), this.externalCoOwner);
		data.put(Policy.CREATE_DOCUMENT.getName(), this.createDocument);
		data.put(Policy.EXPORT_DOCUMENT.getName(), this.exportDocument);
		data.put(Policy.PUBLISH_DOCUMENT.getName(), this.publishDocument);
		data.put(Policy.DELETE_DOCUMENT.getName(), this.deleteDocument);
		data.put(Policy.CREATE_ORG_GROUP.getName(), this.createOrgGroup);
		data.put(Policy.CREATE_PERSONAL_GROUP.getName(), this.createPersonalGroup);
		data.put(Policy.CREATE_PUBLIC_GROUPS_WITH_NONORGUSERS.getName(), this.createPublicGroupsWithNonOrgUsers);
		data.put(Policy.ACCEPT_SHARING_FROM_NONORGUSERS.getName(), this.acceptSharingFromNonOrgUsers);
		data.put(Policy.MAX_USERS.getName(), this.maxAllowedUsers);
		data.put(Policy.MAX_GROUPS.getName(), this.maxAllowedGroups);
		data.put(Policy.MAX_SUB_DEPARTMENTS.getName(), this.maxAllowedSubDepartments);
		data.put(Policy.PERSONAL_CONTACTS_CHAT.getName(), this.personalContactsChat);
		data.put(Policy.ORG_CONTACTS_CHAT.getName(), this.orgContactsChat);
		data.put(Policy.PERSONAL_CHAT_FILETRANSFER.getName(), this.personalChatFiletransfer);
		data.put(Policy.ORG_CHAT_FILETRANSFER.getName(), this.orgChatFiletransfer);
		data.put(Policy.THIRDPARTY_IM_CHAT.getName(), this.thirdPartyIMChat);
		data.put(Policy.AUTO_PROVISION_SAML_USERS.getName(), this.autoProvisionSAMLUsers);
		data.put(Policy.ENABLE_DOMAIN_RESTRICTION_FOR_SIGNUP.getName(), this.domainRestrictionforSignup);
		data.put(Policy.ADD_SECONDARY_EMAIL.getName(), this.addSecondaryEmail);
		data.put(Policy.CHANGE_PRIMARY_EMAIL.getName(), this.primaryEmailChange);
		data.put(Policy.CHANGE_FULL_NAME.getName(), this.changeFullname);
		data.put(Policy.CHANGE_PROFILE_PHOTO.getName(), this.changeProfilePhoto);
		data.put(Policy.ALWAYS_SECURE_ACCESS.getName(), this.alwayssecureaccess);
		data.put(Policy.ENABLE_THIRDPARTY_SIGNIN.getName(), this.enableThirdPartySignIn);
		data.put(Policy.SYNC_USERS_TO_ORG_CONTACTS.getName(), this.syncUsersToOrgContacts);
		data.put(Policy.ENABLE_ORG_BUDDIES.getName(), this.enableOrgBuddies);
		data.put(Policy.ENABLE_TFA_PREF_FOR_ORG.getName(), this.enableTFAPrefOption);
		data.put(Policy.ENABLE_TFA_EXO_PREF_FOR_ORG.getName(), this.enableTFAExoPref);
		data.put(Policy.ALLOWED_NO_DOMAINS.getName(), this.allowedNoOfdomains);
		data.put(Policy.ENABLE_PASSWORD_EXPIRY_REMINDER_NOTIFICATION.getName(), this.enablePwdExpiryReminder);
		data.put(Policy.CLOSED_CENTRALORG.getName(), this.closedCentralOrg);
		data.put(Policy.MAX_EMAIL_ALIAS.getName(), this.maxAllowedUsersAlias);
		data.put(Policy.MAIL_CLIENT_PWD_VERIFY_ONLY_USING_APP_PASSWORD.getName(), this.mailClientPwdVerifyUsingAppPwd);
		data.put(Policy.ADD_MOBILE_SCREENNAME.getName(), this.addMobileScreenName);
		data.put(Policy.REBRAND_SUPPORT_NEEDED.getName(), this.rebrandSupportNeeded);
		data.put(Policy.INHERIT_PARTNER_SAML_CONFIG.getName(), this.inheritPartnerSamlConfig);
		data.put(Policy.CHANGE_TIMEZONE.getName(), this.changeTimeZone);
		data.put(Policy.RESTRICTED_ORGDOMAIN.getName(), this.restrictOrgDomain);
		data.put(Policy.ALLOW_ORG_DOMAIN_TO_CHILD_ORG.getName(), this.allowOrgDomainToChild);
		// Joins the list back with commas and writes the result into the allowedServices field, so
		// a list from setAllowedServices becomes the string form here. For example, [A, B] becomes
		// "A,B".
		if(this.allowedServicesList != null )
		{
			this.allowedServices=String.join(",",this.allowedServicesList);
		}
		// Stays null when neither the string nor the list was ever set, so the key is then present
		// with a null value.
		data.put(Policy.ALLOWED_ZOHO_SERVICES.getName(), this.allowedServices);
		data.put(Policy.ENABLE_DOMAIN_RESTRICTION_FOR_INVITE_USERS.getName(), this.domainRestrictionForInviteUsers);
		data.put(Policy.ALLOW_PLUS_SYMBOL_IN_USER_EMAIL.getName(), this.isPlusSymbolAllowed);
		return data;
	}

	public int getMaxAllowedUsers()
	{
		return maxAllowedUsers;
	}

	public void setMaxAllowedUsers(int maxAllowedUsers) 
	{
		this.maxAllowedUsers = maxAllowedUsers;
	}

	public int getMaxAllowedGroups() 
	{
		return maxAllowedGroups;
	}

	public int getMaxAllowedSubDepartments() 
	{
		return maxAllowedSubDepartments;
	}

	public void setMaxAllowedGroups(int maxAllowedGroups) 
	{
		this.maxAllowedGroups = maxAllowedGroups;
	}

	
	public void setMaxAllowedSubDepartments(int maxAllowedSubDepartments) {
		this.maxAllowedSubDepartments = maxAllowedSubDepartments;
	}

	public int getCreatePersonalGroup() 
	{
		return createPersonalGroup;
	}

	public void setCreatePersonalGroup(int createPersonalGroup) 
	{
		// Stores the value as is; only initialize and setCreatePublicGroupsWithNonOrgUsers adjust
		// one group value from the other.
		this.createPersonalGroup = createPersonalGroup;
	}

	
	public int getPersonalContactsChat() {
		return personalContactsChat;
	}

	public void setPersonalContactsChat(int personalContactsChat) {
		this.personalContactsChat = personalContactsChat;
	}

	public int getOrgContactsChat() {
		return orgContactsChat;
	}

	public void setOrgContactsChat(int orgContactsChat) {
		this.orgContactsChat = orgContactsChat;
	}

	public int getPersonalChatFiletransfer() {
		return personalChatFiletransfer;
	}

	public void setPersonalChatFiletransfer(int personalChatFiletransfer) {
		this.personalChatFiletransfer = personalChatFiletransfer;
	}

	public int getOrgChatFiletransfer() {
		return orgChatFiletransfer;
	}

	public void setOrgChatFiletransfer(int orgChatFiletransfer) {
		this.orgChatFiletransfer = orgChatFiletransfer;
	}

	public int getThirdPartyIMChat() {
		return thirdPartyIMChat;
	}

	public void setThirdPartyIMChat(int thirdPartyIMChat) {
		this.thirdPartyIMChat = thirdPartyIMChat;
	}

	public int getPrimaryEmailChange() {
		return primaryEmailChange;
	}

	public void setPrimaryEmailChange(int primaryEmailChange) {
		this.primaryEmailChange = primaryEmailChange;
	}

	public int getChangeFullname() {
		return changeFullname;
	}

	public void setChangeFullName(int changeFullname) {
		this.changeFullname = changeFullname;
	}

	public int getAddSecondaryEmail() {
		return addSecondaryEmail;
	}

	public void setAddSecondaryEmail(int addSecondaryEmail) {
		this.addSecondaryEmail = addSecondaryEmail;
	}

	public int getEnableThirdPartySignIn() {
		return enableThirdPartySignIn;
	}

	public void setEnableThirdPartySignIn(int enableThirdPartySignIn) {
		this.enableThirdPartySignIn = enableThirdPartySignIn;
	}

	public boolean isOrgContactsSyncEnabled() {
		return syncUsersToOrgContacts;
	}

	public void setSyncUsersToOrgContacts(boolean syncUsersToOrgContacts) {
		this.syncUsersToOrgContacts = syncUsersToOrgContacts;
	}

	public boolean isOrgBuddiesEnabled() {
		return enableOrgBuddies;
	}

	public void setEnableOrgBuddies(boolean enableOrgBuddies) {
		this.enableOrgBuddies = enableOrgBuddies;
	}

	public int getExternalCoOwner() {
		return externalCoOwner;
	}

	public void setExternalCoOwner(int externalCoOwner) {
		this.externalCoOwner = externalCoOwner;
	}

	public int getCreateDocument() {
		return createDocument;
	}

	public void setCreateDocument(int createDocument) {
		this.createDocument = createDocument;
	}

	public boolean isTFAPrefOptionEnabled() {
		return enableTFAPrefOption;
	}

	public void setTFAPrefOptionEnabled(boolean option) {
		this.enableTFAPrefOption = option;
	}

	public boolean isTFAExoPref() {
		return enableTFAExoPref;
	}

	public void setTFAExoPref(boolean option) {
		this.enableTFAExoPref = option;
	}
	
	public int getAllowedNoOfDomains() {
		return allowedNoOfdomains;
	}

	public void setAllowedNoOfDomains(int noOfDomains) {
		this.allowedNoOfdomains = noOfDomains;
	}

	public void setPasswordExpiryReminderNotification(boolean option) {
		this.enablePwdExpiryReminder = option;
	}

	public boolean isPasswordExpiryReminderNotificationEnabled() {
		return enablePwdExpiryReminder;
	}

	public void setClosedCentralOrg(boolean closedCentralOrg) {
		this.closedCentralOrg = closedCentralOrg;
	}

	public boolean isClosedCentralOrg() {
		return closedCentralOrg;
	}
	
	public int getMaxAllowedUsersAlias() {
		return maxAllowedUsersAlias;
	}

	public void setMaxAllowedUsersAlias(int maxAllowedUsersalias) {
		this.maxAllowedUsersAlias = maxAllowedUsersalias;
	}

	/**
	 * Returns the raw map value for any key, including keys with no typed field. This needs the
	 * inherited map to be non-null, and it returns null for an absent key.
	 */
	public Object getCustomPolicy(String policyName) {
		return this.data.get(policyName);
	}

	public void setMailClientPwdVerifyOnlyUsingAppPwd(boolean mailClientPwdVerificationUsingAppPwd) {
		this.mailClientPwdVerifyUsingAppPwd = mailClientPwdVerificationUsingAppPwd;
	}
	
	public boolean isMailClientPwdVerifyOnlyUsingAppPwd() {
		return mailClientPwdVerifyUsingAppPwd;
	}

	public void setAddMobileScreenName(boolean addMobileScreenName) {
		this.addMobileScreenName = addMobileScreenName;
	}
	
	public boolean isAddMobileScreenName() {
		return addMobileScreenName;
	}
	
	public void setRebrandSupportNeeded(boolean showOrgLogo) {
		this.rebrandSupportNeeded = showOrgLogo;
	}

	public boolean isRebrandSupportNeeded() {
		return rebrandSupportNeeded;
	}	
	
	public boolean isPartnerSamlConfigInherited() {
		return inheritPartnerSamlConfig;
	}

	public void setPartnerSamlConfigInherited(boolean enablePartnerSaml) {
		this.inheritPartnerSamlConfig = enablePartnerSaml;
	}

	public int getChangeTimeZone() {
		return changeTimeZone;
	}

	public void setChangeTimeZone(int changeTimeZone) {
		this.changeTimeZone = changeTimeZone;
	}

	public boolean isOrgDomainAllowedToChild()
	{
	    return allowOrgDomainToChild;
	}
	
    public void setOrgDomainAllowedToChild(boolean allowOrgDomainToChild)
    {
        this.allowOrgDomainToChild  = allowOrgDomainToChild;
    }

	public int getChangeProfilePhoto() {
		return changeProfilePhoto;
	}

	public void setChangeProfilePhoto(int changeProfilePhoto) {
		this.changeProfilePhoto = changeProfilePhoto;
	}
	
	
	/**
	 * Setter for isPlusSymbolAllowed, whose value getData writes under the
	 * ALLOW_PLUS_SYMBOL_IN_USER_EMAIL key.
	 */
	public void allowPlusSymbolInUserEmail(boolean isPlusSymbolAllowed) {
		this.isPlusSymbolAllowed = isPlusSymbolAllowed;
	}
	public boolean isPlusSymbolAllowedInUserEmail() {
		return isPlusSymbolAllowed;
	}
}

/*
 * Holds an org's identity, account type, plan and subscription data parsed from a JSON object, and
 * keeps that JSON so feature flags and string settings can be read from it later. Each can* method
 * reads one CanOperation key as a boolean with its own default for when the key is missing. The
 * trusted-domain and unified-UI service lists are split lazily from comma-separated strings and
 * cached per instance. canRedirectToUnifiedUI chains a request header, the per-service support
 * check, a global configuration switch, an org flag and a request parameter. toJSON emits only
 * zoid, org_id and account_type.
 */
package com.zoho.zohoone.vo;

import com.adventnet.iam.IAMUtil;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsUtil;
import com.zoho.zohoone.ZohoOneException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZohoOneOrg {
	private static final Logger LOGGER = Logger.getLogger(ZohoOneOrg.class.getName());
	/**
	 * Held per instance and filled from this org's own trusted_domains by the first call that
	 * finds a non-empty list.
	 */
	private List<String> trustedDomains = null;
	
	/**
	 * Values compared against accountType, which init and setAccountType upper-case, so input
	 * "zohoone" still satisfies isZohoOne.
	 */
	public static class AccountType {
		public static final String CRMPLUS = "CRMPLUS";
		public static final String ZOHOONE = "ZOHOONE";
		public static final String DIRECTORY = "DIRECTORY";
		public static final String FINANCEPLUS = "FINANCEPLUS";
		public static final String PEOPLEPLUS = "PEOPLEPLUS";
		public static final String CREATORPLUS = "CREATORPLUS";
	}
	
	/**
	 * Keys in the org JSON read as booleans by the can* methods.
	 */
	public static class CanOperation {
		public static final String CAN_REDIRECT_ON_ADD_USER = "can_redirect_on_add_user";
		public static final String CAN_CALL_ACTIVATE_USERS = "can_call_activate_users";
		public static final String CAN_CALL_CHANGE_USERS_TYPE = "can_call_change_users_type";
		public static final String CAN_CALL_IMPORT_USERS = "can_call_import_users";
		public static final String CAN_CALL_CONFIRM_PENDING_USERS = "can_call_confirm_pending_users";
		public static final String CAN_STOP_MAIL_ON_CHANGE_USER = "can_stop_mail_on_change_user";
		public static final String CAN_STOP_MAIL_RELATED_TO_SUBSCRIPTION = "can_stop_mail_related_to_subscription";
		public static final String CHANGE_FORUM_BLOGS_LINK = "change_forum_blogs_link";
		public static final String CAN_CLOSE_ACCOUNT = "can_close_account";
		public static final String CAN_REINVITE_PENDING_USER = "can_reinvite_pending_user";
		public static final String CAN_CHANGE_PENDING_USER_EMAIL = "can_change_pendinguser_email";
		public static final String CAN_NOTIFY_ORG_INFORMATION_CHANGE = "can_notify_org_information_change";
		public static final String CAN_ADD_USERS_DIRECTLY = "can_add_users_directly";
		public static final String CAN_CHANGE_SUBSCRIPTION_LINK = "can_change_subscription_link";
		public static final String CAN_AUTO_ADD_USERS_FROM_ORG = "can_auto_add_users_from_org";
		public static final String CAN_CALL_ADD_USERS_REST = "can_call_add_users_rest";
		public static final String CAN_REDIRECT_ON_ACTIVE_DIRECTORY = "can_redirect_on_active_directory";
		public static final String CAN_REDIRECT_ON_ORG_RELATED_FUNCTION = "can_redirect_on_org_related_function";
		public static final String CAN_SHOW_LAUNCHER = "can_show_launcher";
		public static final String CAN_NOTIFY_DELETE_MEMBER = "can_notify_delete_member";
		public static final String CAN_NOTIFY_DEACTIVATE_MEMBER = "can_notify_deactivate_member";		
		public static final String CONTACT_SUPPORT_CHAT_WIDGET_ENABLED = "contact_support_chat_widget_enabled";	
		public static final String CAN_SYNC_USERINFO_FROM_SERVICE = "can_sync_userinfo_from_service";
		public static final String IS_UNIFIED_UI_SUPPORTED_ORG = "is_unified_ui_supported_org";
		public static final String CAN_REDIRECT_TO_UNIFIED_UI = "can_redirect_to_unified_ui";
	}
	
	/**
	 * Keys of string-valued settings read from the org JSON with a cast to String.
	 */
	public static class OrgConstants {
		public static final String CONTACT_SUPPORT_WIDGET_CODE = "contact_support_widget_code";
		public static final String SUPPORT_EMAIL_ADDRESS = "support_email_address";
		public static final String TRUSTED_DOMAINS = "trusted_domains";
		public static final String UNIFIED_UI_SUPPORTED_SERVICES = "unified_ui_supported_services";
		public static final String FRAMEORIGIN_VALUE = "frameorigin_value";
	}
	
	/**
	 * -1 means the key was absent from the input JSON or never set.
	 */
	private long zoid = -1;
	private long orgId = -1;
	private long bundleId = -1;
	private String accountType;
	/**
	 * Filled on the first isUnifiedUISupported call that finds the flag on and the services string
	 * present, then reused.
	 */
	List<String> supportedServicesList = null;
	
	private String redirectURL;
	private String plan;
	private String planDisplayName;
	private boolean trail;
	/**
	 * -1 makes isExpired throw instead of answering.
	 */
	private long expiryDateInMillis=-1;
	
	private JSONObject json=null;
	
	/**
	 * Zuids allowed to change the subscription; stays null when the key is absent or reading an
	 * element fails.
	 */
	private List<Long> allowedToSubscriptionMembers = null;
	
	/**
	 * With the no-argument constructor json stays null until addProperty is called, so property
	 * and flag reads need that call first.
	 */
	public ZohoOneOrg(JSONObject json) {
		init(json);
	}
	
	public ZohoOneOrg() {
		super();
	}

	/**
	 * Each field is set only when its key is present, otherwise keeping its default.
	 */
	private void init(JSONObject json) {
		if(json.has("zoid")) {
			zoid	=AccountsUtil.getLong(json.opt("zoid"));
		}
		if(json.has("org_id")) {
			orgId = AccountsUtil.getLong(json.opt("org_id"));
		}
		if(json.has("bundle_id")) {
			bundleId = AccountsUtil.getLong(json.opt("bundle_id"));
		}
		if(json.has("account_type")) {
			accountType=json.optString("account_type").toUpperCase();
		}
		if(json.has("redirect_url")) {
			redirectURL=json.optString("redirect_url");
		}
		if(json.has("plan")) {
			plan=json.optString("plan");
		}
		if(json.has("plan_display_name")) {
			planDisplayName=json.optString("plan_display_name");
		}
		if(json.has("trail")) {
			trail=json.optBoolean("trail");
		}
		if(json.has("expiry_date_in_millis")) {
			expiryDateInMillis=AccountsUtil.getLong(json.opt("expiry_date_in_millis"));
		}
		if(json.has("allowed_to_subscription_members")) {
			try {
				JSONArray allowedToSubscriptionMembers = json.optJSONArray("allowed_to_subscription_members");
				List<Long> allowedToSubscriptionMembersList = new ArrayList<>();
				for(int i=0; i < allowedToSubscriptionMembers.length(); i++) {
					long zuid = AccountsUtil.getLong(allowedToSubscriptionMembers.get(i));
					allowedToSubscriptionMembersList.add(zuid);
				}
				// Assigned only after every element converts, so a JSONException part way leaves
				// the list null rather than partly filled.
				this.allowedToSubscriptionMembers = allowedToSubscriptionMembersList;
			} catch (JSONException ex) {
				LOGGER.log(Level.WARNING,  null, ex);
			}
			
		}
		// Kept so the can* flags and string settings, which have no fields, can be read later.
		this.json=json;
	}

	public long getZoid() {
		return zoid;
	}

	public ZohoOneOrg setZoid(long zoid) {
		this.zoid = zoid;
		return this;
	}

	public long getOrgId() {
		return orgId;
	}

	public ZohoOneOrg setOrgId(long orgId) {
		this.orgId = orgId;
		return this;
	}

	@Deprecated
	public long getZaaid() {
		return getOrgId();
	}

	public ZohoOneOrg setBundleId(long bundleId) {
		this.bundleId = bundleId;
		return this;
	}
	
	public long getBundleId() {
		return bundleId;
	}

	public String getAccountType() {
		return accountType;
	}

	public ZohoOneOrg setAccountType(String accountType) {
		// A null argument throws NullPointerException here.
		this.accountType = accountType.toUpperCase();
		return this;
	}

	public boolean isCRMPlus() {
		return AccountType.CRMPLUS.equals(accountType);
	}

	public boolean isZohoOne() {
		return AccountType.ZOHOONE.equals(accountType);
	}
	
	public boolean isDirectory() {
		return AccountType.DIRECTORY.equals(accountType);
	}
	
	public boolean isFinancePlus() {
		return AccountType.FINANCEPLUS.equals(accountType);
	}
	
	public boolean isPeoplePlus() {
		return AccountType.PEOPLEPLUS.equals(accountType);
	}
	
	public boolean isCreatorPlus() {
		return AccountType.CREATORPLUS.equals(accountType);
	}
	
	public String getRedirectURL() {
		return redirectURL;
	}

	public String getPlan() {
		return plan;
	}

	public String getPlanDisplayName() {
		return planDisplayName;
	}

	public boolean isTrail() {
		return trail;
	}

	public long getExpiryDateInMillis() {
		return expiryDateInMillis;
	}
	
	public boolean isExpired() {
		if(expiryDateInMillis==-1) {
			throw new IllegalStateException("`expiry_date_in_millis` is not initialized yet");
		}
		// Strictly greater: an expiry of 1000 with current time 1000 is not expired, with 1001 it
		// is.
		return System.currentTimeMillis() > expiryDateInMillis;
	}

	public Object getProperty(String key) {
		return json.opt(key);
	}

	public boolean getBooleanProperty(String key, boolean defaultValue) {
		// Returns defaultValue when the key is missing or its value cannot be read as a boolean.
		return json.optBoolean(key, defaultValue);
	}

	public ZohoOneOrg addProperty(String key, Object value) {
		if(json==null) {
			json=new JSONObject();
		}
		try {
			// putOpt skips a null value, so passing null leaves any existing value in place.
			json.putOpt(key, value);
		}
		catch (Exception e) {
			LOGGER.log(java.util.logging.Level.WARNING, null, e);
		}
		return this;
	}
	
	public boolean canChangeSubscription(long zuid) {
		// contains boxes zuid to Long to match the list's elements; -1 or an absent list always
		// gives false.
		return zuid != -1 && allowedToSubscriptionMembers!=null && allowedToSubscriptionMembers.contains(zuid);
	}
	
	public boolean canRedirectOnAddUser() {
		// Defaults differ per flag: with no key this returns true, whereas canShowLauncher and
		// canCloseAccount return false.
		return getBooleanProperty(CanOperation.CAN_REDIRECT_ON_ADD_USER, true);
	}
	
	public boolean canRedirectOnActiveDitectory() {
		return getBooleanProperty(CanOperation.CAN_REDIRECT_ON_ACTIVE_DIRECTORY, false);
	}
	
	public boolean canRedirectOnOrgRelatedFunction() {
		return getBooleanProperty(CanOperation.CAN_REDIRECT_ON_ORG_RELATED_FUNCTION, false);
	}
	
	public boolean canCallActivateUsersAPI() {
		return getBooleanProperty(CanOperation.CAN_CALL_ACTIVATE_USERS, true);
	}
	
	public boolean canCallChangeUsersType() {
		return getBooleanProperty(CanOperation.CAN_CALL_CHANGE_USERS_TYPE, true);
	}
	
	public boolean canCallImportUsersAPI() {
		return getBooleanProperty(CanOperation.CAN_CALL_IMPORT_USERS, true);
	}
	
	public boolean canNotifyOrgInformationChange() {
		return getBooleanProperty(CanOperation.CAN_NOTIFY_ORG_INFORMATION_CHANGE, true);
	}
	
	public boolean canCallConfirmPendingUsersAPI() {
		return getBooleanProperty(CanOperation.CAN_CALL_CONFIRM_PENDING_USERS, true);
	}
	
	public boolean canCallAddUsersRestAPI() {
		return getBooleanProperty(CanOperation.CAN_CALL_ADD_USERS_REST, true);
	}
	
	public boolean canStopMailsOnChangeInUser() {
		return getBooleanProperty(CanOperation.CAN_STOP_MAIL_ON_CHANGE_USER, true);
	}
	
	public boolean canStopMailsRelatedToSubscription() {
		return getBooleanProperty(CanOperation.CAN_STOP_MAIL_RELATED_TO_SUBSCRIPTION, true);
	}
	
	public boolean canShowLauncher() {
		// Off unless the org JSON sets the key to true.
		return getBooleanProperty(CanOperation.CAN_SHOW_LAUNCHER, false);
	}
	
	public boolean canNotifyDeleteMember() {
		return getBooleanProperty(CanOperation.CAN_NOTIFY_DELETE_MEMBER, false);
	}
	
	public boolean canNotifyDeactivateMember() {
		return getBooleanProperty(CanOperation.CAN_NOTIFY_DEACTIVATE_MEMBER, false);
	}
	
	public boolean canChangeLinksOfForumsBlogs() {
		return getBooleanProperty(CanOperation.CHANGE_FORUM_BLOGS_LINK, true);
	}
	
	public boolean canCloseAccount() {
		return getBooleanProperty(CanOperation.CAN_CLOSE_ACCOUNT, false);
	}
	
	public boolean canReinvitePendingUsers() {
		return getBooleanProperty(CanOperation.CAN_REINVITE_PENDING_USER, false);
	}
	
	public boolean canChangePendingUserEmail() {
		return getBooleanProperty(CanOperation.CAN_CHANGE_PENDING_USER_EMAIL, true);
	}
	
	public boolean canChangeSubscriptionLink() {
		return getBooleanProperty(CanOperation.CAN_CHANGE_SUBSCRIPTION_LINK, true);
	}
	
	public boolean canAutoAddUsersFromOrg() {
		return getBooleanProperty(CanOperation.CAN_AUTO_ADD_USERS_FROM_ORG, false);
	}
	
	public boolean canAddUsersDirectly() {
		return getBooleanProperty(CanOperation.CAN_ADD_USERS_DIRECTLY, false);
	}
	
	public boolean canEmbedContactSupportChatWidget() {
		return getBooleanProperty(CanOperation.CONTACT_SUPPORT_CHAT_WIDGET_ENABLED, false);
	}
	
	public boolean canSyncUserInfoFromService() {
		return getBooleanProperty(CanOperation.CAN_SYNC_USERINFO_FROM_SERVICE, false);
	}
	
	/**
	 * Checks if unified ui is supported for the corresponding org with the specified service name
	 * @param pServiceName
	 * @return
	 */
	public boolean isUnifiedUISupported(String pServiceName) {
		// Checked first, so the services string is neither parsed nor cached while the flag is
		// off.
		boolean isUnifiedUISupported = getBooleanProperty(CanOperation.IS_UNIFIED_UI_SUPPORTED_ORG, false);
		if(!isUnifiedUISupported) {
			return false;
		}
		if(supportedServicesList==null) {
			String supportedServices = (String) getProperty(OrgConstants.UNIFIED_UI_SUPPORTED_SERVICES);
			if(supportedServices != null) {
				// Split without trimming: "crm, desk" yields "crm" and " desk", so "desk" does not
				// match; the cached list is not re-read after addProperty changes the string.
				supportedServicesList = Arrays.asList(supportedServices.split(","));
			}
		}
		// An "all" entry matches every service name.
		return supportedServicesList!=null && (supportedServicesList.contains("all")
				|| supportedServicesList.contains(pServiceName));
	}
	
	/**
	 * Checks if the request can be redirected to unifiedui for the corresponding org with the specified service name
	 * @param pServiceName
	 * @return
	 * @throws Exception
	 */
	public boolean canRedirectToUnifiedUI(String pServiceName) throws Exception {
		HttpServletRequest currentRequest = IAMUtil.getCurrentRequest();
		// Works with no current request; only the exact value "true" disables the redirect.
		String disableRedirectHeader = currentRequest != null ? currentRequest.getHeader("X-Redirect-Unified-UI") : null;
		if(disableRedirectHeader != null && disableRedirectHeader.equals("true")) {
			return false;
		}
		if(!isUnifiedUISupported(pServiceName)) {
			return false;
		}
		// Global switch read from configuration, checked after the per-org service support.
		if(!AccountsConfiguration.ZOHOONE_CAN_REDIRECT_TO_UNIFIED_UI.toBooleanValue()) {
			return false;
		}
		if(!getBooleanProperty(CanOperation.CAN_REDIRECT_TO_UNIFIED_UI, false)) {
			return false;
		}
		String frameOriginURL = currentRequest != null ? currentRequest.getParameter("frameorigin") : null;
		// Any frameorigin parameter, even an empty one, blocks the redirect.
		if(frameOriginURL != null) {
			return false;
		}
		return true;
	}

	public List<String> getTrustedDomains() throws ZohoOneException {
		// Re-reads while the cached list is null or empty; with no property it returns the current
		// value, which may be null.
		if(trustedDomains == null || trustedDomains.isEmpty()) {
			String domains = (String) getProperty(OrgConstants.TRUSTED_DOMAINS);
			if(domains != null && !domains.isEmpty()) {
				// Entries are not trimmed, e.g. "a.com,b.com" gives ["a.com","b.com"] but "a.com,
				// b.com" keeps the space.
				String[] domainsArr = domains.split(",");
				List<String> trustedDomainsList = new ArrayList<>();
				for(String domain : domainsArr) {
					trustedDomainsList.add(domain);
				}
				trustedDomains = trustedDomainsList;
			} 
		}
		return trustedDomains;
	}

	public String getFrameOriginValue() {
		return (String) getProperty(OrgConstants.FRAMEORIGIN_VALUE);
	}

	public String getChatSupportWidgetCode() {
		// Returns null while the widget flag is off, even when a widget code is stored.
		if(!canEmbedContactSupportChatWidget()) {
			return null;
		}
		return (String) getProperty(OrgConstants.CONTACT_SUPPORT_WIDGET_CODE);
	}
	
	public String getSupportEmailAddress() {
		return (String) getProperty(OrgConstants.SUPPORT_EMAIL_ADDRESS);
	}
	
	public JSONObject toJSON(){
		try {
			JSONObject json=new JSONObject();
			// zoid and org_id are always written, as -1 when unset; account_type is omitted when
			// null because putOpt skips null values.
			json.putOpt("zoid",		 zoid);
			json.putOpt("org_id", orgId);
			json.putOpt("account_type", accountType);
			return json;
		} catch (Exception e) {
			LOGGER.log(java.util.logging.Level.WARNING, null, e);
		}
		return null;
	}
	
	@Override
	public String toString() {
		// Prints "null" when toJSON fails.
		return String.valueOf(toJSON());
	}
}

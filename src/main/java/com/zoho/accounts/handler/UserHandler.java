/*
 * Static handlers that take a HandlerInfo (row, data object, URI, old and new messages) and either
 * return the row or column value to store, often adjusted or validated, or carry out side effects
 * through resource URIs on user add, update and delete. Most of them first check migration markers
 * on the URI (user, DC, close-account or group-to-service-org migration) and skip or change their
 * work then. No state is kept between calls beyond the shared logger; handleAddUser also places
 * the IP lookup result on the current request as the "ipinfo" attribute. Several handlers swallow
 * and log their own errors, while validators such as validateCountryCode and
 * handleUserExtendedInfo throw IAMException to stop the operation.
 */
package com.zoho.accounts.handler;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.PartnerAccount;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.internal.PartnerAccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.AuditResourceProto;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.internal.AccountAuditQueue;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.announcement.AnnouncementAuditQue;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.signin.SigninUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.accounts.internal.util.HandlerUtil;
import com.zoho.accounts.internal.util.IPInfo;
import com.zoho.accounts.internal.util.Util;
import com.zoho.accounts.messaging.RedisMessageInterface;
import com.zoho.accounts.phone.SMSUtil;
import com.zoho.data.AccountsDataObject;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.iam2.rest.ServiceOrgUtil;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.Transferer;
import com.zoho.resource.URI;
import com.zoho.resource.internal.HandlerInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Holds only static methods and a logger, so it has no per-instance state; each method reads
 * everything it needs from the HandlerInfo it is given.
 */
public class UserHandler {

	private static final Logger LOGGER = Logger.getLogger(UserHandler.class.getName());

	/**
	 * Fills in derived profile fields on a new user row and returns that same row. Names fall back
	 * to each other, then to the email's local part or the screen name. Country and time zone come
	 * from a geo lookup of the registration IP, then from the request. Language comes from the
	 * request locale and is then normalised. It also sets the account's parent zaid from the
	 * current partner account, the user's auth type from the account's ZAID resource, and the
	 * account creator when the account row is added in the same data object.
	 */
	public static Row handleAddUser(HandlerInfo handlerInfo) throws Exception {
		Row row = handlerInfo.getRow();
		DataObject dO = handlerInfo.getDataObject();

		AccountsDataObject.IAMUser userRow = new AccountsDataObject.IAMUser(row);
		Row accountRow = dO.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), row);
		AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(accountRow);
		Row ueRow = dO.getRow(Accounts.RESOURCE.USEREMAIL.sqlname(), row);
		Row snRow = dO.getRow(Accounts.RESOURCE.SCREENNAME.sqlname(), row);

		String displayName = userRow.getDisplayName();
		String firstName = userRow.getFirstName();
		String ipAddress = userRow.getRegistrationIpAddress();
		String countryCode = userRow.getCountryCode();
		String timeZone = userRow.getTimezone();
		String language = userRow.getLanguageCode();
		IPInfo ipInfo = null;
		String ipInfoTimeZone = null;
		HttpServletRequest req = IAMUtil.getCurrentRequest();

		// The geo lookup is skipped during user migration, and a failed lookup is only logged, so
		// ipInfo stays null and every IP-based step below is bypassed.
		if(!HandlerUtil.isUserMigration(handlerInfo.getURI())) {
			try {
				ipInfo = IPInfo.getIPInfo(ipAddress,AccountsConfiguration.COUNTRYTIMEZONE_INFO_IP_CONNECTIONTIMEOUT.toIntValue());
			}catch(Exception ex) {
				LOGGER.log(Level.WARNING, "Exception occured while getting the IPInfo", ex);
			}
		}
		// Expose the IP information to other components within the request scope
		if (ipInfo != null && IAMUtil.getCurrentRequest() != null) {
			IAMUtil.getCurrentRequest().setAttribute("ipinfo", ipInfo.getAsJson());
		}

		// Each name is copied into the other when missing, so afterwards either both are valid or
		// both are still invalid; e.g. first name "Ana" with no display name gives "Ana" for both.
		if (!com.zoho.accounts.internal.util.Util.isValid(displayName)) {
			displayName = firstName;
		}
		if (!com.zoho.accounts.internal.util.Util.isValid(firstName)) {
			firstName = displayName;
		}

		// Only when both names are missing does it look further, and an existing email row takes
		// priority: if that row's email is null, the screen name is not tried.
		if (!com.zoho.accounts.internal.util.Util.isValid(displayName)
				&& !com.zoho.accounts.internal.util.Util.isValid(firstName)) {
			if (ueRow != null) {
				String email = (String) ueRow.get(Accounts.RESOURCE.USEREMAIL.EMAIL_ID.column());
				if (email != null) {
					displayName = email.substring(0, email.indexOf('@'));
					firstName = displayName;
				}
			} else if (snRow != null) {
				displayName = (String) snRow.get(Accounts.RESOURCE.SCREENNAME.SCREEN_NAME.column());
				firstName = displayName;
			}
		}

		// Anything still invalid, such as a null screen name, is stored as empty strings rather
		// than null.
		if (!com.zoho.accounts.internal.util.Util.isValid(displayName)) {
			displayName = "";
			firstName = "";
		}
		// A country code that is already valid and known is kept (the empty branch); otherwise the
		// IP's country is lowercased, and replaced by the default country when no time zone list
		// exists for it.
		if (ipInfo != null) {
			if (com.zoho.accounts.internal.util.Util.isValid(countryCode) &&  com.adventnet.iam.internal.Util.isValidCountryCode(countryCode)) {
			}else {
				countryCode = ipInfo.getCountryCode().toLowerCase();
				if(!com.zoho.accounts.internal.util.Util.isValid(com.adventnet.iam.internal.Util.countryToTimeZone(countryCode))) {
					LOGGER.log(Level.FINE, "{0}::Country code is not present in our database for {1} country",
							new Object[] {countryCode, ipInfo.getCountryName()});
					countryCode = com.adventnet.iam.internal.Util.getDefaultCountry();
				}
			}
			// Only a missing time zone is derived: the IP's zone ID is matched case-insensitively
			// against the comma-separated zones listed for the chosen country, e.g. list
			// "Asia/Kolkata,Asia/Calcutta" and IP zone "asia/kolkata" gives "Asia/Kolkata"; with
			// no match it stays unset for the request fallback below.
			if (!com.zoho.accounts.internal.util.Util.isValid(timeZone)) {
				ipInfoTimeZone = ipInfo.getTimeZoneID();
				String countrytimezones = com.adventnet.iam.internal.Util.countryToTimeZone(countryCode);
				if(countrytimezones != null) {
					String[] countrytzs = countrytimezones.split(",");

					for(String countrytz : countrytzs) {
						if (countrytz.toLowerCase().equalsIgnoreCase(ipInfoTimeZone.toLowerCase())) {
							timeZone = countrytz;
							break;
						}
					}
				}
			}
		}
		// Without a current request, time zone and language keep their values; with one, a missing
		// zone becomes the JVM default zone, since Calendar.getInstance(locale) takes its zone
		// from the default and not from the locale.
		if(req != null) {
			Locale locale = req.getLocale();
			if (!com.zoho.accounts.internal.util.Util.isValid(timeZone)) {
				timeZone = Calendar.getInstance(locale).getTimeZone().getID();
				LOGGER.log(Level.FINE, "{0}::Timezone from ipinfo is not present in our database for {1} country",
						new Object[] {ipInfoTimeZone, countryCode});
			}
			if (!com.zoho.accounts.internal.util.Util.isValid(language)) {
				language = locale.getLanguage();
			}
		}
		// Final guard for every path, including a null ipInfo: the stored country code is either
		// valid and known or the default country.
		if(!com.zoho.accounts.internal.util.Util.isValid(countryCode) || !com.adventnet.iam.internal.Util.isValidCountryCode(countryCode)) {
			countryCode = com.adventnet.iam.internal.Util.getDefaultCountry();
		}
		// An account with no parent zaid inherits the current partner account's ID, as a string,
		// when a partner account is in effect.
		if(!com.zoho.accounts.internal.util.Util.isValid(account.getParentZaid())) {
			PartnerAccount  currentPartnerAccount = PartnerAccountUtil.getCurrentPartnerAccount();
			if(currentPartnerAccount != null) {
				account.setParentZaid(currentPartnerAccount.getPartnerID()+"");
			}
		}
		// Normalised after the locale fallback so that supplied and locale-derived languages go
		// through the same mapping.
		language = HandlerUtil.getISOLanguageCode(language);

		row.set(Accounts.RESOURCE.USER.DISPLAY_NAME.column(), displayName);
		row.set(Accounts.RESOURCE.USER.FIRST_NAME.column(), firstName);
		row.set(Accounts.RESOURCE.USER.COUNTRY_CODE.column(), countryCode);
		row.set(Accounts.RESOURCE.USER.LANGUAGE_CODE.column(), language);
		row.set(Accounts.RESOURCE.USER.TIMEZONE.column(), timeZone);
		// The account's ZAID resource is fetched on every add; the auth type is copied only when
		// present, otherwise the row keeps its own value.
		AgentResourceProto.ZAID zaid = AgentResource.getZAIDURI(account.getZaid()).GET();
		if(zaid != null && zaid.getAuthType() != null) {
			row.set(Accounts.RESOURCE.USER.AUTH_TYPE.column(), zaid.getAuthType());
		}

		// The creator is set only when this data object is also adding the account row, that is
		// when account and user are created together.
		Iterator<Row> accountRows = dO.getAddedRows(Accounts.RESOURCE.ACCOUNT.sqlname());
		if (accountRows.hasNext()) {
			account.setCreatedBy(userRow.getZuid());
		}

		return row;
	}

	/**
	 * Pushes the user's profile into group-member records, first in the user's own account and
	 * then in the personal group space, and returns the row unchanged. It does nothing when the
	 * user's account is the personal group space itself, or when the URI attribute
	 * profile_data_sync_disable is "true".
	 */
	public static Row syncUserDetailsToGroupMember(HandlerInfo handlerInfo) throws Exception {

		AccountsDataObject ado = (AccountsDataObject) handlerInfo.getDataObject();
		Row row = handlerInfo.getRow();
		// Can be disabled internally for specific Queries if required from hook.
		if (!"true".equals(handlerInfo.getURI().getAttribute("profile_data_sync_disable"))) {
			String zaid = ado.getIAMAccount().getZaid();
			if (!zaid.equalsIgnoreCase(AccountsConstants.PERSONAL_GROUP_SPACE)) {
				AccountsDataObject.IAMUser userRow = new AccountsDataObject.IAMUser(row);
				HandlerUtil.syncUserDetailsToGroupMember(zaid, userRow);
				HandlerUtil.syncUserDetailsToGroupMember(AccountsConstants.PERSONAL_GROUP_SPACE, userRow);
			}
		}
		return row;
	}

	/**
	 * Updates group invitations in the personal group space that are addressed to this user with
	 * INVITE_STATUS 0, writing the user's current full name, display name and login name, and
	 * returns the row unchanged; the same URI attribute as the member sync turns it off.
	 */
	public static Row syncUserDetailsToGroupInvitation(HandlerInfo handlerInfo) throws Exception {
		Row row = handlerInfo.getRow();
		// Can be disabled internally for specific Queries if required from hook.
		if (!"true".equals(handlerInfo.getURI().getAttribute("profile_data_sync_disable"))) {
			AccountsDataObject.IAMUser userRow = new AccountsDataObject.IAMUser(row);
			AccountsDataObject ado = (AccountsDataObject) handlerInfo.getDataObject();
			String zaid = ado.getIAMAccount().getZaid();

			try {
				// Login name and full name are computed before the personal-space check, so
				// resource errors from these lookups are handled by the same catch even for
				// personal-space users.
				String loginName = HandlerUtil.getLoginName(zaid, userRow.getZuid());
				String fullName = HandlerUtil.getUserFullName(userRow.getFirstName(), userRow.getLastName());
				if (!zaid.equalsIgnoreCase(AccountsConstants.PERSONAL_GROUP_SPACE)) {
					Accounts.GroupInvitationURI invitationURI = Accounts
							.getGroupInvitationURI(AccountsConstants.PERSONAL_GROUP_SPACE,
									"_@DOUBLE_SLASH@")
							.getQueryString()
							.setCriteria(new Criteria(Accounts.RESOURCE.GROUPINVITATION.INVITE_ZUID, userRow.getZuid())
									.and(Accounts.RESOURCE.GROUPINVITATION.INVITE_STATUS, 0))
							.build();

					AccountsProto.Account.Group.GroupInvitation member = AccountsProto.Account.Group.GroupInvitation.newBuilder().setFullName(fullName)
							.setDisplayName(userRow.getDisplayName()).setLoginName(loginName).build();
					// A single PUT updates every invitation that the criteria match.
					invitationURI.PUT(member);
				}
			} catch (ResourceException e) {
				// A102 is logged at FINE and swallowed so that a user without matching invitations
				// does not fail the update; any other resource error is rethrown.
				if (e.getErrorCodeObj() == ResourceException.ResourceErrorCode.A102) {
					LOGGER.log(Level.FINE, "Not found while updating groupmmeber Zaid : {0}" + "User : {1}",
							new Object[] { zaid, userRow.getZuid() });
				} else {
					throw e;
				}
			}
		}

		return row;
	}

	/**
	 * Returns the newsletter subscription value to store, treating a null value as 0. For
	 * non-client accounts whose value differs from the stored preference and is neither 3 nor 0,
	 * the value becomes 2 when the ISD code of the user's country uses the double opt-in mode; in
	 * every other case the input is returned as given.
	 */
	public static Integer normaliseNewsletterSubscriptionMode(HandlerInfo handlerInfo) throws Exception {
		int value = handlerInfo.getColumnValue() != null ? (Integer) handlerInfo.getColumnValue() : 0; // default
																										// NOT_SUBSCRIBED
		int oldvalue = -1;
		Row userRow = handlerInfo.getDataObject().getRow(Accounts.RESOURCE.USER.sqlname(), handlerInfo.getRow());
		AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(
				((DataObject) handlerInfo.getDataObject()).getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), userRow));
		if (!AccountsConstants.AccountType.CLIENT.name().equalsIgnoreCase(account.getAccountType())) {
			AccountsDataObject.IAMUser user = ((AccountsDataObject) handlerInfo.getDataObject()).getIAMUser();

			AccountsProto.Account.User.Preference pref = Accounts.getPreferenceURI(account.getZaid(), user.getZuid()).GET();
			// oldvalue stays -1 when the user has no stored preference yet, and that -1 is what
			// the change check receives.
			if (pref != null) {
				oldvalue = pref.getNewsLetterSubscription();
			}

			if (HandlerUtil.hasSubscriptionChanges(oldvalue, value)) {
				// Value 3 is passed through untouched; only the remaining nonzero values can be
				// turned into 2.
				if (3 != Integer.valueOf(value)){
					boolean isSubscription = value != 0;
					if (isSubscription) {
						SystemResourceProto.ISDCode isdCode = SMSUtil.getISDCodeProto(user.getCountryCode());
						if (isdCode != null && isdCode.getNewsletterSubscriptionMode() == AccountsInternalConst.NewsLetterSubscriptionMode.DOUBLE_OPT_IN.getType()) {
							value = 2;
						}
					}
				}	
			}
		}
		return value;
	}

	/**
	 * On a write to the preference resource, sends a newsletter change to CRM and campaign sync
	 * and returns the value unchanged. It acts only outside DC migration and for non-client
	 * accounts, and takes the old value from the previous message rather than fetching it again.
	 */
	public static Integer handleUserPreferenceNewsletter(HandlerInfo handlerInfo) throws Exception {
		// The column value is unboxed directly, so this handler expects it to be set, unlike the
		// normalising handler above, which defaults null to 0.
		int value = (Integer) handlerInfo.getColumnValue();
		int oldvalue = -1;
		Row userRow = handlerInfo.getDataObject().getRow(Accounts.RESOURCE.USER.sqlname(), handlerInfo.getRow());
		AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(
				((DataObject) handlerInfo.getDataObject()).getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), userRow));
		if (!HandlerUtil.isDCMigration(handlerInfo.getURI())
				&& (!AccountsConstants.AccountType.CLIENT.name().equalsIgnoreCase(account.getAccountType()))
				&& (Accounts.RESOURCE.PREFERENCE.table()).equalsIgnoreCase(handlerInfo.getURI().getResourceType())) {
			AccountsProto.Account.User.Preference preference = (AccountsProto.Account.User.Preference) handlerInfo.getOldMessage();
			if (preference != null) {
				oldvalue = preference.getNewsLetterSubscription();
			}

			if (HandlerUtil.hasSubscriptionChanges(oldvalue, value)) {
				if (3 != Integer.valueOf(value)){
					AccountsDataObject.IAMUser user = new AccountsDataObject.IAMUser(userRow);
					User u = com.adventnet.iam.internal.Util.USERAPI.getUser(IAMUtil.getLong(user.getZuid()));
					UserEmail ue = u.getEmail(u.getContactEmail());
					// A subscribe is sent only for a nonzero value with a confirmed contact email;
					// a nonzero value with a missing or unconfirmed contact email goes to the
					// unsubscribe branch.
					boolean isSubscription = value != 0 && ue != null && ue.isConfirmed();

					if (isSubscription) {
						HandlerUtil.updateUserEmailConfirmStatusToCrmAndCampaign(
								AccountsInternalConst.UserDetailsSyncUseCases.NEWS_LETTER_SUBSCRIBE, u.getContactEmail(), null,
								user.getCountryCode());
					} else {
						// not subscribed or contact email unconfirmed: unsubscribe all email ids
						HandlerUtil.updateUserEmailConfirmStatusToCrmAndCampaign(
								AccountsInternalConst.UserDetailsSyncUseCases.NEWS_LETTER_UNSUBSCRIBE, null, u.getEmailIds(),
								user.getCountryCode());
					}
				}

			}
		}
		return value;
	}

	/**
	 * Builds a sign-up audit record for a newly added user and passes it to the shared audit
	 * routine, doing nothing during user migration. IP, referrer, app ID and user agent are added
	 * only when available, and the operation is chosen from the user's identity provider and
	 * account.
	 */
	public static void auditSignUpAccount(HandlerInfo handlerInfo) throws Exception {
		AccountsDataObject ado = (AccountsDataObject) handlerInfo.getDataObject();
		String zaid = ado.getIAMAccount().getZaid();
		if (!HandlerUtil.isUserMigration(handlerInfo.getURI())) {
			AccountsDataObject.IAMUser userRow = new AccountsDataObject.IAMUser(handlerInfo.getRow());
			String zuid = userRow.getZuid();
			// The digest comes from IAMUtil.encrypt on "zaid_zuid" together with the creation time
			// as text; e.g. zaid "10" and zuid "20" give the encrypted form of "10_20".
			String tokenDigest = IAMUtil.encrypt(zaid + "_" + zuid, String.valueOf(userRow.getCreatedTime()));
			AuditResourceProto.AccountAuditTemplate.Builder accountAuditBuilder = AuditResourceProto.AccountAuditTemplate.newBuilder().setZaid(zaid)
					.setZuid(zuid).setTokenDigest(tokenDigest);
			// A user of the install data (or a sign-up without a Referer) has no IP or referrer to set.
			if (userRow.getRegistrationIpAddress() != null) {
				accountAuditBuilder.setIpAddress(userRow.getRegistrationIpAddress());
			}
			if (userRow.getReferrer() != null) {
				accountAuditBuilder.setReferrer(userRow.getReferrer());
			}
			// App ID and user agent can only be read while an HTTP request is in progress, so
			// calls without a request audit without them.
			HttpServletRequest currentReq = IAMUtil.getCurrentRequest();
			if (currentReq != null) {
				Service service = com.adventnet.iam.internal.Util.getServiceObject(currentReq);
				accountAuditBuilder.setAppId(service.getServiceId());
				String userAgent = currentReq.getHeader("User-Agent");
				if (userAgent != null) {
					accountAuditBuilder.setUserAgent(userAgent);
				}
			}
			// Client-type accounts are audited as client portal, matched case-insensitively
			// against the CLIENT name.
			boolean isClientPortal = false;
			if (ado.getIAMAccount().getAccountType().equalsIgnoreCase(AccountsConstants.AccountType.CLIENT.name())) {
				isClientPortal = true;
			}
			HandlerUtil.auditUserAccessAccount(HandlerUtil.getIdpSignupOperation(userRow.getIdp(),ado.getIAMAccount()), accountAuditBuilder, handlerInfo.getURI(),
					isClientPortal);
		}
	}

	/**
	 * After a user is deleted, removes the user's group membership in its account and, outside
	 * user migration, the user's agent ZUID entry. During close-account migration it also deletes
	 * the groups the user created and their membership in the personal group space. It then posts
	 * a minimal user with status 2 and the same zuid, first name, creation time and screen names,
	 * as the existing comment calls a dummy entry.
	 */
	public static void handleDeleteUserPostAction(HandlerInfo handlerInfo) throws Exception {
		AccountsProto.Account.User u = (AccountsProto.Account.User) handlerInfo.getMessage();
		String zaid = u.getParent().getZaid();
		String zuid = u.getZuid();
		Accounts.getGroupMemberURI(zaid, "_@DOUBLE_SLASH@", zuid).DELETE();
		if (!HandlerUtil.isUserMigration(handlerInfo.getURI())) {
			AgentResource.getZUIDURI(zaid, zuid).DELETE();
		}
		if (HandlerUtil.isCloseAccountMigration(handlerInfo.getURI())) {
			Accounts.getGroupURI(AccountsConstants.PERSONAL_GROUP_SPACE).getQueryString()
					.setCriteria(new Criteria(Accounts.RESOURCE.GROUP.CREATED_BY, zuid)).build().DELETE();
			Accounts.getGroupMemberURI(AccountsConstants.PERSONAL_GROUP_SPACE,
					"_@DOUBLE_SLASH@", zuid).DELETE();

			// Set dummy entry
			AccountsProto.Account.User.Builder uB = AccountsProto.Account.User.newBuilder().setUserStatus(2).setFirstName(u.getFirstName()).setZuid(u.getZuid())
					.setCreatedTime(u.getCreatedTime()).setModifiedTime(System.currentTimeMillis());

			List<AccountsProto.Account.User.ScreenName> list = u.getScreenNameList();
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					uB.addScreenName(list.get(i));
				}
			}
			// Posted to the same account with close-account migration mode, geo DC override and
			// skip.post.handlers set; the record carries screen names but no email rows.
			Accounts.getUserURI(zaid)
					.addHeader(AccountsConstants.Header.CLOSE_ACCOUNT_MIGRATION_MODE.getValue(), "true")
					.addHeader("X-Override-GeoDC", "true")
					.addAttribute("skip.post.handlers", "true").POST(uB.build());

		}
	}

	/**
	 * When a non-client user's preference is deleted through the preference resource, unsubscribes
	 * the contact email and all of the user's email IDs in CRM and campaign sync. If the user can
	 * no longer be loaded, the IAMException is logged and the delete goes on.
	 */
	public static void handleDeleteUserPreferenceNewsletter(HandlerInfo handlerInfo) throws Exception {
		Row userRow = handlerInfo.getDataObject().getRow(Accounts.RESOURCE.USER.sqlname(), handlerInfo.getRow());
		AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(
				((DataObject) handlerInfo.getDataObject()).getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), userRow));
		if (!AccountsConstants.AccountType.CLIENT.name().equalsIgnoreCase(account.getAccountType())
				&& (Accounts.RESOURCE.PREFERENCE.table()).equalsIgnoreCase(handlerInfo.getURI().getResourceType())) {
			AccountsDataObject.IAMUser u = new AccountsDataObject.IAMUser(userRow);
			try {
				User user = com.adventnet.iam.internal.Util.USERAPI.getUser(IAMUtil.getLong(u.getZuid()));
				HandlerUtil.updateUserEmailConfirmStatusToCrmAndCampaign(
						AccountsInternalConst.UserDetailsSyncUseCases.NEWS_LETTER_UNSUBSCRIBE, user.getContactEmail(), user.getEmailIds(),
						user.getCountry());
			} catch (IAMException e) {
				LOGGER.log(Level.WARNING, "user not present ", handlerInfo);
			}
		}
	}

	/**
	 * Outside user migration, records two audits for a closed user: the generic CLOSE access audit
	 * and a close-audit entry queued with the best identifier found as username. That identifier
	 * is the primary email, otherwise the last email in the list, otherwise the first mail-domain
	 * screen name with the mail domain appended, otherwise the first mobile screen name; if none
	 * exists it stays null.
	 */
	public static void auditCloseAccount(HandlerInfo handlerInfo) throws Exception {
		if (!HandlerUtil.isUserMigration(handlerInfo.getURI())) {
			AccountsProto.Account.User user = (AccountsProto.Account.User) handlerInfo.getMessage();
			AccountsDataObject ado = (AccountsDataObject) handlerInfo.getDataObject();
			boolean isClientPortal = false;
			if (ado.getIAMAccount().getAccountType().equalsIgnoreCase(AccountsConstants.AccountType.CLIENT.name())) {
				isClientPortal = true;
			}
			AuditResourceProto.AccountAuditTemplate.Builder accountAuditBuilder = AuditResourceProto.AccountAuditTemplate.newBuilder()
					.setZaid(user.getParent().getZaid()).setZuid(user.getZuid());
			HandlerUtil.auditUserAccessAccount(AccountsConstants.AuditOperation.CLOSE, accountAuditBuilder,
					handlerInfo.getURI(), isClientPortal);
			AuditResourceProto.AccountCloseAudit.Builder accountCloseAuditBuilder = AuditResourceProto.AccountCloseAudit.newBuilder()
					.setZaid(user.getParent().getZaid()).setZuid(user.getZuid())
					.setRegisteredTime(user.getCreatedTime());

			List<AccountsProto.Account.User.UserEmail> emailList = user.getUserEmailList();
			String contactEmail = null;

			if (emailList != null) {
				// The loop stops at the first primary email; before that, each email overwrites
				// the last, so [a, b(primary), c] gives b and [a, c] gives c.
				for (AccountsProto.Account.User.UserEmail email : emailList) {
					if (email.getIsPrimary()) {
						contactEmail = email.getEmailId();
						break;
					} else {
						contactEmail = email.getEmailId();
					}
				}
			}
			// The labelled block lets the inner loop leave both loops as soon as a matching screen
			// name is found.
			search: {
				if (!com.zoho.accounts.internal.util.Util.isValid(contactEmail)) {
					List<AccountsProto.Account.User.ScreenName> screenNameList = user.getScreenNameList();
					if (screenNameList != null) {
						for (AccountsProto.Account.User.ScreenName screenName : screenNameList) {
							if (screenName.getIsZohoEmailId()) {
								// A screen name "ana" becomes "ana@" followed by the configured
								// mail domain.
								contactEmail = screenName.getScreenName() + "@" + IAMProxy.getMailDomain();
								break search;
							}
						}
					}
				}
			}
			if (!com.zoho.accounts.internal.util.Util.isValid(contactEmail)) {
				List<AccountsProto.Account.User.MobileScreenName> mobileScreenNameList = user
						.getMobileScreenNameList();
				if (mobileScreenNameList != null && !mobileScreenNameList.isEmpty()) {
					contactEmail = mobileScreenNameList.get(0).getMobileScreenName();
				}
			}
			// Created time is when this audit is made, while registered time above is the user's
			// creation time.
			accountCloseAuditBuilder.setCreatedTime(System.currentTimeMillis());
			accountCloseAuditBuilder.setUsername(contactEmail);

			AccountAuditQueue.enQueueCloseAudit(accountCloseAuditBuilder.build(), isClientPortal);
		}
	}

	/**
	 * During user migration, moves the user's agent ZUID entry to the new account. It looks up the
	 * existing entry by zuid under any account, deletes the org auth token under the old account,
	 * then PUTs the new zaid onto that entry. Group-to-service-org migration is only logged, and
	 * nothing happens when no agent entry exists.
	 */
	public static void checkMigrateUser(HandlerInfo handlerInfo) throws Exception {
		URI uri = handlerInfo.getURI();
		if (uri != null && "true".equals(
				uri.getHeader(com.zoho.accounts.AccountsConstants.Header.GROUP_SERVICEORG_MIGRATION_MODE.getValue()))) {
			LOGGER.log(Level.FINE, "Group to ServiceOrg Migration."
					+ " HandlerInfo : {0}", handlerInfo);
		} else {
			if (HandlerUtil.isUserMigration(handlerInfo.getURI())) {
				String zaid = ((AccountsDataObject) handlerInfo.getDataObject()).getIAMAccount().getZaid();
				AccountsDataObject.IAMUser iamUser = new AccountsDataObject.IAMUser(handlerInfo.getRow());
				String zuid = iamUser.getZuid();
				AgentResourceProto.ZAID.ZUID zUID = AgentResource.getZUIDURI("_@DOUBLE_SLASH@", zuid).GET();
				if (zUID != null) {
					AgentResource.getOrgUPAuthTokenURI(zUID.getZaid(), zUID.getZuid()).DELETE();
					// The entry is addressed by its old zaid and updated to carry the new one.
					AgentResource.getZUIDURI(zUID.getZaid(), zuid).PUT(AgentResourceProto.ZAID.ZUID.newBuilder().setZaid(zaid).build()); // Zuid is same
				}
			}
		}
	}

	/**
	 * Creates a login-name screen name for a new user who lacks one. It is skipped for a null URI,
	 * user migration or user status 3. A candidate comes from the email and a screen name; a valid
	 * one is lowercased and POSTed with antispam checks skipped. Every error is logged and
	 * swallowed, so this never fails the user add.
	 */
	public static void autoComputeUsername(HandlerInfo handlerInfo) throws Exception {
		/*automatically compute username if not present*/
		Row row = handlerInfo.getRow();
		try {
			if(handlerInfo.getURI() == null || HandlerUtil.isUserMigration(handlerInfo.getURI())) {
				return;
			}else {

				AccountsDataObject.IAMUser userRow = new AccountsDataObject.IAMUser(row);
				if(userRow.getUserStatus() != 3) {
					AccountsDataObject ado = (AccountsDataObject) handlerInfo.getDataObject();
					Row ueRow = ado.getRow(Accounts.RESOURCE.USEREMAIL.sqlname(), row);
					Iterator snRows = ado.getRows(Accounts.RESOURCE.SCREENNAME.sqlname(), row);
					Iterator msnRows = ado.getRows(Accounts.RESOURCE.MOBILESCREENNAME.sqlname(), row);
					// userName is never assigned a value here and is passed empty; only the email
					// and screen-name inputs vary.
					String emailID = "", userName = "";
					if (ueRow != null) {
						emailID = (String) ueRow.get(Accounts.RESOURCE.USEREMAIL.EMAIL_ID.column());
					}
					boolean isLoginNameExist=false;
					AccountsDataObject.IAMUserScreenName useScreenrRow=null;
					AccountsDataObject.IAMUserMobileScreenName userMobileScreenrRow=null;
					String screenName = null;
					// Screen names are scanned to the end and the last valid login name is kept;
					// mobile screen names are read only when there are no screen-name rows, and
					// there too the last valid one wins.
					if (snRows != null) {
						if(snRows.hasNext()) {
							while (snRows.hasNext()) {
								Row r = (Row) snRows.next();
								useScreenrRow = new AccountsDataObject.IAMUserScreenName(r);
								if (useScreenrRow.getIsLoginName()
										&& com.zoho.accounts.internal.util.Util.isValid(useScreenrRow.getScreenName())) {
									isLoginNameExist=true;
									screenName = useScreenrRow.getScreenName();
								}
							}
						}else {
							while (msnRows.hasNext()) {
								Row r = (Row) msnRows.next();
								userMobileScreenrRow = new AccountsDataObject.IAMUserMobileScreenName(r);
								if (com.zoho.accounts.internal.util.Util.isValid(userMobileScreenrRow.getMobileScreenName())) {
									screenName = userMobileScreenrRow.getMobileScreenName();
								}
							}
						}

					}
					// Only an existing valid login name stops the computation; a screen name
					// without the login-name flag just feeds the candidate.
					if (!isLoginNameExist) {
						String newUserName = com.zoho.accounts.internal.util.Util.computeUserName(userName, emailID,screenName);
						if(com.zoho.accounts.internal.util.Util.isValid(newUserName)) {
							Row accountRow = ado.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), row);
							AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(accountRow);
							AccountsProto.Account.User.ScreenName sn = AccountsProto.Account.User.ScreenName.newBuilder().setIsLoginName(true)
									.setScreenName(newUserName.toLowerCase()).setIsZohoEmailId(false).build();
							Accounts.getScreenNameURI(account.getZaid(), userRow.getZuid())
									.addAttribute("skip.antispam", "true").POST(sn);
		
						}
					}
				}
			}	
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Error Updating user system properties", e);
		}
	}

	/**
	 * Clears stored announcement status for a deleted user; it is skipped when there is no message
	 * or during user migration.
	 */
	public static void removeUserAnnouncementData(HandlerInfo hInfo) {
		if ((hInfo.getMessage() != null) && (!HandlerUtil.isUserMigration(hInfo.getURI()))) {
			AccountsProto.Account.User u = (AccountsProto.Account.User) hInfo.getMessage();
			AnnouncementAuditQue.deleteUserAnnouncementStatus(String.valueOf(u.getZuid()));
		}
	}

	/**
	 * Stops the operation with U124 when the user has a paid subscription, unless the account is a
	 * client account on a client server. A null URI, the X_FWD_IAM2_API attribute, user migration
	 * and DC migration all bypass the check, and the row is returned unchanged in every case that
	 * does not throw.
	 */
	public static Row checkIsUserInPaidSubscription(HandlerInfo handlerInfo) throws Exception {
		URI uri = handlerInfo.getURI();
		if (uri != null && (uri.getAttribute("X_FWD_IAM2_API")) == null
				&& !HandlerUtil.isUserMigration(uri) && !HandlerUtil.isDCMigration(uri)) {
			AccountsProto.Account.User user = (AccountsProto.Account.User) handlerInfo.getMessage();
			long ZUID = com.adventnet.iam.internal.Util.getLong(user.getZuid());
			boolean isClientAccount = false;
			// Client status is looked up only on a client server; elsewhere every user goes
			// through the paid-subscription check.
			if (ClientPortalUtil.isClientServer()) {
				isClientAccount = ClientPortalUtil.isClientAccount(user.getParent().getZaid());
			}
			// The empty branch lets the call proceed; only the else branch throws.
			if (isClientAccount || !com.adventnet.iam.internal.Util.isUserInPaidSubscription(ZUID)) {
			} else {
				throw new IAMException(IAMException.IAMErrorCode.U124);
			}
		}
		return handlerInfo.getRow();
	}

	/**
	 * Adds the user, with their role, to the app account named by the account's auto_provision_id
	 * configuration. On a PUT whose role did not change, the role becomes -1 and nothing is sent,
	 * e.g. old role 2 and new role 2 give -1. Without that configuration nothing is sent, and
	 * errors are only logged.
	 */
	public static void syncUserToAppAccount(HandlerInfo handlerInfo) {
		Row row = handlerInfo.getRow();
		try {
			AccountsDataObject ado = (AccountsDataObject) handlerInfo.getDataObject();
			Row accountRow = ado.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), row);
			AccountsDataObject.IAMUser user = new AccountsDataObject.IAMUser(row);
			AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(accountRow);
			String zaid = account.getZaid();
			AccountsProto.Account.AccountConfiguration conf = Accounts
					.getAccountConfigurationURI(zaid, "auto_provision_id").GET();
			if (conf != null) {
				int userrole = user.getUserRole();
				if (handlerInfo.getOperationType() == Transferer.Method.PUT) {
					AccountsProto.Account.User oldUser = (AccountsProto.Account.User) handlerInfo.getOldMessage();
					if (oldUser.getUserRole() == userrole) {
						userrole = -1;
					}
				}
				if (userrole != -1) {
					CSUtil.addUserToAppAccount(conf.getConfigValue(), userrole, zaid, user.getZuid(), user);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Error While Syncing user Account", e);
		}
	}

	/**
	 * Detaches a deleted user from app accounts. In close-account migration, all of the user's
	 * member entries are fetched and each is PUT with isActive 2 rather than deleted; otherwise a
	 * single DELETE with the same placeholder segments removes them. Failures are logged and not
	 * rethrown.
	 */
	public static void removeUserInAppAccount(HandlerInfo handlerInfo) {
		try {
			if (HandlerUtil.isCloseAccountMigration(handlerInfo.getURI())) {
				AccountsProto.Account.User u = (AccountsProto.Account.User) handlerInfo.getMessage();
				AccountsProto.Account.AppAccount.AppAccountService.AccountMember newMem = AccountsProto.Account.AppAccount.AppAccountService.AccountMember
						.newBuilder().setIsActive(2).build();
				AccountsProto.Account.AppAccount.AppAccountService.AccountMember[] mems = Accounts
						.getAccountMemberURI(u.getParent().getZaid(), "_@DOUBLE_SLASH@",
								"_@DOUBLE_SLASH@", u.getZuid())
						.GETS();
				if (mems != null) {
					// Each entry is addressed by the zaid, zaaid and sub-service type of its own
					// parent, as returned by the fetch.
					for (AccountsProto.Account.AppAccount.AppAccountService.AccountMember mem : mems) {
						Accounts
								.getAccountMemberURI(mem.getParent().getZaid(), mem.getParent().getZaaid(),
										mem.getParent().getSubServiceType(), u.getZuid())
								.PUT(newMem);

					}
				}
			} else {
				AccountsProto.Account.User u = (AccountsProto.Account.User) handlerInfo.getMessage();
				Accounts
						.getAccountMemberURI(u.getParent().getZaid(), "_@DOUBLE_SLASH@",
								"_@DOUBLE_SLASH@", u.getZuid())
						.DELETE();
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,
					"Error deleting user Account member", e);
		}
	}

	/**
	 * For org-type accounts, sends role and status changes on a user row to the auto-provisioned
	 * app account unless profile_data_sync_disable is "true" on the URI. A present role is sent on
	 * any operation except a PUT where it did not change; status is sent only on PUT and only when
	 * it differs from the old message. All errors are logged and swallowed.
	 */
	public static void updateToAppAccount(HandlerInfo handlerInfo) throws Exception {
		try {
			AccountsDataObject ado = (AccountsDataObject) handlerInfo.getDataObject();
			AccountsDataObject.IAMAccount account = ado.getIAMAccount();
			if (AccountsConstants.AccountType.getAccountType(account.getAccountType()).isOrg()) {
				Row row = handlerInfo.getRow();

				// We provide handlerInfo.getURI().setAttribute("profile_data_sync_disable","true")
				// to disable this sync conditionally
				if (!"true".equals(handlerInfo.getURI().getAttribute("profile_data_sync_disable"))) {
					Object stausValue = row.get(Accounts.RESOURCE.USER.USER_STATUS.column());
					AccountsDataObject.IAMUser userRow = new AccountsDataObject.IAMUser(row);
					Object roleValue = row.get(Accounts.RESOURCE.USER.USER_ROLE.column());
					String zaid = account.getZaid();
					AccountsProto.Account.AccountConfiguration conf = Accounts
							.getAccountConfigurationURI(zaid, "auto_provision_id").GET();
					if (roleValue != null) {
						int orgRole = (int) roleValue;
						if (conf != null) {
							if (handlerInfo.getOperationType() == Transferer.Method.PUT) {
								AccountsProto.Account.User oldUser = (AccountsProto.Account.User) handlerInfo.getOldMessage();
								if (oldUser.getUserRole() == orgRole) {
									orgRole = -1;
								}
							}
							if (orgRole != -1) {
								CSUtil.updateUserRoleToAppAccount(conf.getConfigValue(), orgRole, zaid,
										userRow.getZuid(), userRow);
							}
						}
					}

					if (handlerInfo.getOperationType() == Transferer.Method.PUT) {
						// -1 marks a status that is missing and also one that did not change, so
						// one check covers both; e.g. old status 1 and new status 1 give -1 and no
						// call.
						int orgStatus = stausValue != null ? (int) stausValue : -1;
						if (conf != null && orgStatus != -1) {
							AccountsProto.Account.User oldUser = (AccountsProto.Account.User) handlerInfo.getOldMessage();
							if (oldUser.getUserStatus() == orgStatus) {
								orgStatus = -1;
							}
							if (orgStatus != -1) {
								CSUtil.updateStatusToAppAccount(conf.getConfigValue(), orgStatus, zaid,
										userRow.getZuid(), 34);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,
					"Error while Syncing closed status account member",
					e);
		}
	}

	/**
	 * If the user's status before this update (its original value) is 5 or 2, the caller must hold
	 * one of the listed IAM roles or ACL01 is thrown; other original statuses pass without a role
	 * check.
	 */
	public static void isIAMAdminToActivateSpam(HandlerInfo handlerInfo) throws IAMException {
		int currentStatus = IAMUtil
				.getInt(handlerInfo.getRow().getOriginalValue(Accounts.RESOURCE.USER.USER_STATUS.column()).toString());
		if ((currentStatus == 5)
				|| (currentStatus == 2)) {
			String[] roles = { "IAMAdmininistrator", "IAMOperator",
					"IAMSupportAdmin" };
			boolean isIAMAdmin = com.adventnet.iam.internal.Util.isUserinIAMRole(IAMUtil.getCurrentUser(), roles);
			if (!isIAMAdmin) {
				throw new IAMException(IAMException.IAMErrorCode.ACL01);
			}
		}
	}

	/**
	 * Syncs a user-status change to CRM and campaign sync. Modes 0 and 5 first force the
	 * newsletter preference to 0, logging any failure, then sync as inactive or spam. Mode 1 syncs
	 * as confirmed or unconfirmed, depending on whether the contact email is confirmed, and other
	 * modes do nothing.
	 */
	public static void updateToCrmAccountStatus(HandlerInfo handlerInfo) throws IAMException {
		Integer mode = (Integer) handlerInfo.getColumnValue();
		AccountsDataObject.IAMUser userRow = new AccountsDataObject.IAMUser(handlerInfo.getRow());
		long zuid = IAMUtil.getLong(userRow.getZuid());
		User user = com.adventnet.iam.internal.Util.USERAPI.getUser(zuid);

		// Without a contact email the address is built from the user's ID and the mail domain,
		// e.g. ID "ana" gives "ana@" plus that domain; if both are null the email stays null.
		String email = (user.getContactEmail() == null && user.getZohoID() != null)
				? (user.getZohoID() + "@" + IAMProxy.getMailDomain())
				: user.getContactEmail();

		if (mode == 0 || mode == 5) {
			try {
				Accounts.getPreferenceURI(user.getZaid(), user.getZUID())
						.POSTONPUT(AccountsProto.Account.User.Preference.newBuilder().setNewsLetterSubscription(0).build());
			} catch (ResourceException e) {
				LOGGER.log(Level.WARNING, "exception while updating news letter while making inactive/spam user", e);
			}
			if (mode == 0) {
				HandlerUtil.updateUserEmailConfirmStatusToCrmAndCampaign(
						AccountsInternalConst.UserDetailsSyncUseCases.ONLY_CRM_SYNC_AS_INACTIVE_USER_ACCOUNT, email, user.getEmailIds(),
						user.getCountry());
			} else {
				HandlerUtil.updateUserEmailConfirmStatusToCrmAndCampaign(
						AccountsInternalConst.UserDetailsSyncUseCases.ONLY_CRM_SYNC_AS_SPAM_USER_ACCOUNT, email, user.getEmailIds(),
						user.getCountry());
			}
		} else if (mode == 1) {
			UserEmail ue = user.getEmail(email);
			if (ue != null && ue.isConfirmed()) {
				HandlerUtil.updateUserEmailConfirmStatusToCrmAndCampaign(
						AccountsInternalConst.UserDetailsSyncUseCases.ONLY_CRM_SYNC_AS_CONFIRMED_USER_ACCOUNT, email, user.getEmailIds(),
						user.getCountry());
			} else {
				HandlerUtil.updateUserEmailConfirmStatusToCrmAndCampaign(
						AccountsInternalConst.UserDetailsSyncUseCases.ONLY_CRM_SYNC_AS_UNCONFIRMED_USER_ACCOUNT, email, user.getEmailIds(),
						user.getCountry());
			}
		}
	}

	/**
	 * Outside user migration, writes a default short date pattern to the user's preference when
	 * none is stored. The pattern is Java's SHORT date format for the user's language and, if set,
	 * country, e.g. language "en" with country "US" gives "M/d/yy". Without a language nothing is
	 * written, and errors are logged.
	 */
	public static void updateCountryBasedDateFormat(HandlerInfo handlerInfo) {
		if (!HandlerUtil.isUserMigration(handlerInfo.getURI())) {
			AccountsDataObject.IAMUser user = new AccountsDataObject.IAMUser(handlerInfo.getRow());
			try {
				UserPreference uPref = com.adventnet.iam.internal.Util.USERAPI
						.getUserPreference(IAMUtil.getLong(user.getZuid()));
				if ((uPref == null) || (uPref.getDateFormat() == null)) {
					String ulang = user.getLanguageCode();
					String ucountry = user.getCountryCode();
					String dateFormat = null;
					if (ulang != null) {
						if (ucountry != null) {
							Locale l = new Locale(ulang, ucountry);
							SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, l);
							dateFormat = df.toPattern();
						} else {
							Locale l = new Locale(ulang);
							SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, l);
							dateFormat = df.toPattern();
						}
					}
					if (dateFormat != null) {
						AccountsProto.Account.User.Preference usrPref = AccountsProto.Account.User.Preference.newBuilder().setDateFormat(dateFormat).build();
						String zaid = ((AccountsDataObject) handlerInfo.getDataObject()).getIAMAccount().getZaid();
						Accounts.getPreferenceURI(zaid, user.getZuid()).POSTONPUT(usrPref);
					}
				}

			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Error while adding country based date format", e);
			}
		}
	}
	/**
	 * Rejects a country code that passes isValid but is not a known country code, with ZCC100;
	 * null and other values that fail isValid pass through, and the column value is returned
	 * unchanged.
	 */
	public static Object validateCountryCode(HandlerInfo handlerInfo) throws Exception {
		Object columnValue = handlerInfo.getColumnValue();
		String countryCode = columnValue!=null?(String) columnValue : null;
		if (Util.isValid(countryCode) && !com.adventnet.iam.internal.Util.isValidCountryCode(countryCode)) {
			throw new IAMException(IAMException.IAMErrorCode.ZCC100);
		}
		return columnValue;
	}
	
	/**
	 * Allows a referrer change only for callers holding one of the two listed IAM roles, otherwise
	 * U143 is thrown; a null referrer returns at once. The caller is the user named in the URI's
	 * auth header when there is one, else the current user.
	 */
	public static void checkReferrerUpdate(HandlerInfo handlerInfo)
	        throws Exception
	{
	    String refrrer = (String) handlerInfo.getColumnValue();
	    if (refrrer == null) {
	        return;
	    }

	    AuthHeader authHeader = HandlerUtil.getCurrentAuthHeader(handlerInfo.getURI());
	    long currentUserZUID = (authHeader != null) ? IAMUtil.getLong(authHeader.getZuid()) : -1;
	    User currentUser = (currentUserZUID != -1) ? com.adventnet.iam.internal.Util.USERAPI.getUser(currentUserZUID) : IAMUtil.getCurrentUser();
	    String[] roles = { "IAMAdmininistrator", "IAMSupportAdmin" };
	    if (com.adventnet.iam.internal.Util.isUserinIAMRole(currentUser, roles)) {
	        return;
	    }

	    throw new IAMException(IAMException.IAMErrorCode.U143);
	}
	
	/**
	 * Finds every preference in the account with USER_TFA_STATUS 2 and PUTs a status of 0 on each,
	 * one request per preference; a null value or 1 makes no change.
	 */
	public static void resetDisableTFAByAdminPreferences(HandlerInfo handlerInfo) throws Exception {
        // Reset admin-disabled user TFA preferences when the org TFA mode changes to anything other than 1
        Integer enable = (Integer) handlerInfo.getColumnValue();
        if ((enable == null) || (enable == 1)) {
            return;
        }
        DataObject dO = handlerInfo.getDataObject();
        Row accountRow = dO.getRow(Accounts.RESOURCE.ACCOUNT.sqlname());
        AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(accountRow);
        AccountsProto.Account.User.Preference[] preferences = Accounts.getPreferenceURI(account.getZaid(), "_@DOUBLE_SLASH@").getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.PREFERENCE.USER_TFA_STATUS, Integer.valueOf(2))).build().GETS();
        if (preferences != null) {
            for (AccountsProto.Account.User.Preference preference : preferences) {
                Accounts.getPreferenceURI(preference.getParent().getZaid(), preference.getParent().getZuid()).PUT(AccountsProto.Account.User.Preference.newBuilder().setUserTfaStatus(0).build());
            }
        }

    }
	
	/**
	 * Outside user migration, sets status 2 on every OAuth client the user owns in the OAUTH_SPACE
	 * and OAUTH_DEVICE groups, then deletes the user's tokens. Any exception is logged at SEVERE
	 * and swallowed, so the steps after the first failure do not run.
	 */
	public static void removerUserOAuthClients(HandlerInfo handlerInfo) throws Exception {
        try {
            AccountsProto.Account.User user = (AccountsProto.Account.User) handlerInfo.getMessage();
            if ("true".equalsIgnoreCase(handlerInfo.getURI().getHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue()))) {
                return;
            }
            String zuid = user.getZuid();
            OAuthResourceProto.OAuthAppGroup.OAuthClient[] clients = OAuthResource.getOAuthClientURI(OAuth2Util.OAuthAppGroup.OAUTH_SPACE.getOAuthAppGroupID()).getQueryString().setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHCLIENT.ZID, zuid)).build().GETS();
            if (clients != null) {
                for (OAuthResourceProto.OAuthAppGroup.OAuthClient client : clients) {
                    OAuthResource.getOAuthClientURI(client.getParent().getOauthAppGroupId(), client.getClientId()).PUT(OAuthResourceProto.OAuthAppGroup.OAuthClient.newBuilder().setStatus(2).build());
                }
            }
            clients = OAuthResource.getOAuthClientURI(OAuth2Util.OAuthAppGroup.OAUTH_DEVICE.getOAuthAppGroupID()).getQueryString().setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHCLIENT.ZID, zuid)).build().GETS();
            if (clients != null) {
                for (OAuthResourceProto.OAuthAppGroup.OAuthClient client : clients) {
                    OAuthResource.getOAuthClientURI(client.getParent().getOauthAppGroupId(), client.getClientId()).PUT(OAuthResourceProto.OAuthAppGroup.OAuthClient.newBuilder().setStatus(2).build());
                }
            }
            // Runs over every app group, not only the two above, deleting refresh tokens
            // everywhere and API tokens in groups flagged as API-key spaces.
            for (OAuth2Util.OAuthAppGroup oauthSpace : OAuth2Util.OAuthAppGroup.values()) {
                OAuthResource.getOAuthRefreshTokenURI(oauthSpace.getOAuthAppGroupID(), "_@DOUBLE_SLASH@").getQueryString().setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHREFRESHTOKEN.USER_ZID, zuid)).build().DELETE();
                if (oauthSpace.getIsApiKeySpace())
                {
                    OAuthResource.getOAuthApiTokenURI(oauthSpace.getOAuthAppGroupID(), "_@DOUBLE_SLASH@").getQueryString().setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHAPITOKEN.ZID, zuid)).build().DELETE();
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while deleting user tokens", e);
        }
    }
	
	/**
	 * Sends a language-change notice with an empty value and a ticket-clear message for the user
	 * of the current row.
	 */
	public static void notifyUserTicketClearance(HandlerInfo handlerInfo) throws Exception {
		AccountsDataObject ado = (AccountsDataObject) handlerInfo.getDataObject();
		AccountsDataObject.IAMUser userRow = new AccountsDataObject.IAMUser(ado.getRow(Accounts.RESOURCE.USER.sqlname(), handlerInfo.getRow()));
		String zuid = userRow.getZuid();
		AccountsSetup.getInstance().notifyLanguageChange(zuid, "");
		RedisMessageInterface.notifyUserTicketClear(zuid);
	}

	/**
	 * Same two notices, but the zuid is taken from the deleted user's message rather than from a
	 * row.
	 */
	public static void notifyUserTicketClearanceForDelete(HandlerInfo handlerInfo) throws Exception {
		AccountsProto.Account.User u = (AccountsProto.Account.User) handlerInfo.getMessage();
		String zuid = u.getZuid();
		AccountsSetup.getInstance().notifyLanguageChange(zuid, "");
		RedisMessageInterface.notifyUserTicketClear(zuid);
	}
	
	/**
	 * Stores the sign-up device and location as trusted for the new user, outside DC migration and
	 * only when the URI is set. It stops when user-agent details or the location cannot be
	 * resolved and skips private IP addresses; any exception is logged and ignored.
	 */
	public static void trustSignupLocation(HandlerInfo handlerInfo) {
        try {
        	
           if(handlerInfo.getURI() == null) {
        		return;
        	}
        	
            if(!HandlerUtil.isDCMigration(handlerInfo.getURI())) {
	        	HttpServletRequest request = IAMUtil.getCurrentRequest();
	            String userAgent = request.getHeader("User-Agent");
	            JSONObject userAgentJson = SigninUtil.getUserAgentDetails(request, userAgent);
	            if(userAgentJson == null) {
	                return;
	            }
	            String ipAddress = IAMProxy.getInstance().getRemoteIPAddr(request);
	            if(!IAMUtil.isPrivateIP(ipAddress)) {
	                JSONObject location = SigninUtil.getLocation(ipAddress);
	                if(location == null) {
	                    return;
	                }
	                AccountsDataObject.IAMUser iamUser = new AccountsDataObject.IAMUser(handlerInfo.getRow());
                    DataObject dO = handlerInfo.getDataObject();
                    AccountsDataObject.IAMAccount iamAccount = new AccountsDataObject.IAMAccount(dO.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), handlerInfo.getRow()));
	                SigninUtil.addTrustedDevice(iamAccount.getZaid(), iamUser.getZuid(), location, userAgentJson, userAgent);
	            }
            }
            
        } catch(Exception e) {
            LOGGER.log(Level.WARNING, "Exception while adding Signup location as trusted location", e);
        }
    }
	
	/**
	 * Checks the references in a user's extended info and returns the row unchanged. A non-empty
	 * manager zuid must resolve to an open, non-group user in the same account (else U149); a
	 * non-empty designation ID must exist in that account (else U150). Null or empty fields are
	 * not checked.
	 */
	public static Row handleUserExtendedInfo(HandlerInfo handlerInfo) throws Exception {
	    Row row = handlerInfo.getRow();
	    AccountsDataObject.IAMUserExtendedInfo info = new AccountsDataObject.IAMUserExtendedInfo(row);

	    AccountsDataObject ado = (AccountsDataObject) handlerInfo.getDataObject();
	    String zaid = ado.getIAMAccount().getZaid();

	    if (info.getManagerZuid() != null && !info.getManagerZuid().isEmpty()) {
	        User manager = com.adventnet.iam.internal.Util.USERAPI.getUserFromZUID(info.getManagerZuid());
            if (manager == null || manager.isClosed() || manager.isGroup() || !manager.getZaid().equals(zaid)) {
	            throw new IAMException(IAMException.IAMErrorCode.U149);
	        }
	    }
        if (info.getDesignationId() != null && !info.getDesignationId().isEmpty()) {
            AccountsProto.Account.Designations designation = Accounts.getDesignationsURI(zaid, info.getDesignationId()).GET();
            if (designation == null) {
                throw new IAMException(IAMException.IAMErrorCode.U150);
            }
        }
	    return row;
	}
	
	/**
	 * After a user is removed, a single criteria PUT sets an empty manager zuid on every
	 * extended-info entry in the account that points to that user. A102 is ignored silently; other
	 * resource errors are only logged.
	 */
	public static void removeReportingUsers(HandlerInfo handlerInfo) throws Exception {
	    AccountsProto.Account.User user = (AccountsProto.Account.User) handlerInfo.getMessage();
	    try {
	        Accounts.getUserExtendedInfoURI(user.getParent().getZaid(), "_@DOUBLE_SLASH@")
		        .getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USEREXTENDEDINFO.MANAGER_ZUID, user.getZuid()))
                .build().PUT(AccountsProto.Account.User.UserExtendedInfo.newBuilder().setManagerZuid("").build());
	    } catch (ResourceException re) {
            if (re.getErrorCodeObj() != ResourceException.ResourceErrorCode.A102) {
                LOGGER.log(Level.WARNING, "Exception while clearing reporting to users", re);
            }
        }
	}
	
	/**
	 * Does the same for a deleted designation: extended-info entries carrying its ID get an empty
	 * designation ID, with the same error handling as the manager cleanup.
	 */
	public static void removeDesigantedUsers(HandlerInfo handlerInfo) throws Exception {
        AccountsProto.Account.Designations designation = (AccountsProto.Account.Designations) (Object) handlerInfo.getMessage();
        try {
            Accounts.getUserExtendedInfoURI(designation.getParent().getZaid(), "_@DOUBLE_SLASH@")
                .getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USEREXTENDEDINFO.DESIGNATION_ID, designation.getDesignationId()))
                .build().PUT(AccountsProto.Account.User.UserExtendedInfo.newBuilder().setDesignationId("").build());
        } catch (ResourceException re) {
            if (re.getErrorCodeObj() != ResourceException.ResourceErrorCode.A102) {
                LOGGER.log(Level.WARNING, "Exception while clearing Desinated users info", re);
            }
        }
    }
	
	/**
	 * Checks the user's default app account ID and returns the row, returning at once when the ID
	 * is empty. With an org type for the app, the ID must map to this account's zaid; otherwise
	 * the field is cleared and either AA103 is thrown or a warning is logged. Without one,
	 * non-client accounts need a service-org type (else AA115) and an existing sub-service,
	 * failing which the field is cleared and SORG108 or a warning follows.
	 */
	public static Row checkDefaultAppAccount(HandlerInfo handlerInfo) throws Exception {
	    AccountsDataObject ado = (AccountsDataObject) handlerInfo.getDataObject();
	    Row row = handlerInfo.getRow();
	    AccountsDataObject.IAMUserServiceDetails usd = ado.getIAMUserServiceDetails();
	    String zid = usd.getDefaultAppAccount();
	    if (!Util.isValid(zid)) {
	        return row;
	    }
	    AccountsDataObject.IAMAccount account = ado.getIAMAccount();
	    boolean isClient = account.getAccountType().equalsIgnoreCase(AccountsConstants.AccountType.CLIENT.name());
	    // The setting is read on every call with "false" as its default, so unless it is set to
	    // "true", bad IDs are only logged.
	    boolean throwError = "true".equals(AccountsConfiguration.getConfiguration("default.appaccount.throw.error", "false"));
	    int type = ServiceOrgUtil.getOrgType(usd.getAppId());
	    // Client accounts fall back to a service-org type only when the app has no org type.
	    if (isClient && (type == -1)) {
	        type = ServiceOrgUtil.getServiceOrgType(usd.getAppId());
	    }
	    if (type != -1) {
	        String zaid = RestProtoUtil.getZAIDFromZAAID(zid);
	        if (!Util.isValid(zaid) || !account.getZaid().equals(zaid)) {
	            // The field is cleared before the throw-or-log choice, so in warning mode the row
	            // is stored with an empty default app account.
	            row.set(Accounts.RESOURCE.USERSERVICEDETAILS.DEFAULT_APP_ACCOUNT.column(), "");
	            if (throwError) {
	                throw new IAMException(IAMException.IAMErrorCode.AA103);
	            } else {
	                LOGGER.log(Level.WARNING, "Setting default appaccount as {0} for the service type {1} ,which is not present", new Object[]{zid, type});
	            }
	        }
	    } else if (!isClient) {
	        type = ServiceOrgUtil.getServiceOrgType(usd.getAppId());
	        if (type == -1) {
	            throw new IAMException(IAMException.IAMErrorCode.AA115);
	        }
	        // The service-org type is converted into the org type used to address the sub-service
	        // lookup below.
	        int orgOrgTyppe = ServiceOrgUtil.getconvertedOrgType(type);
	        if (type == -1) {
	            throw new IAMException(IAMException.IAMErrorCode.AA115);
	        }
	        if ((AccountsInternal.getServiceOrgSubServiceURI(orgOrgTyppe, zid, type).GET() == null)) {
	            row.set(Accounts.RESOURCE.USERSERVICEDETAILS.DEFAULT_APP_ACCOUNT.column(), "");
	            if (throwError) {
	                throw new IAMException(IAMException.IAMErrorCode.SORG108);
	            } else {
	                LOGGER.log(Level.WARNING, "Setting default appaccount as {0} for the service type {1} ,which is not present", new Object[]{zid, type});
	            }
	        }
	    }
	    // A client account with neither an org type nor a service-org type reaches here with its
	    // row unchanged.
	    return row;
	}
}

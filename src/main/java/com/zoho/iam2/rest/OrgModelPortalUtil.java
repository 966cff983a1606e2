/*
 * Reads and changes service-org app accounts through the Accounts REST resource layer: accounts,
 * their per-service records, members and roles, addresses, logo, email users and attributes. Each
 * public method builds a resource URI with criteria and sub-resources, then sends it through
 * RestProtoUtil or the URI's own GET/POST/PUT/DELETE. Most methods first map the caller's orgType
 * with ServiceOrgUtil.getconvertedOrgType, reject -1 with AA115, and then find the account's ZAID
 * through getZaid. orgType itself filters the app-account-service sub-resource as
 * SUB_SERVICE_TYPE, while the converted value is the account's SERVICE_TYPE. Two static checks,
 * switched on by a configuration flag, refuse service-org calls aimed at portal-authenticated
 * accounts.
 */
package com.zoho.iam2.rest;

import com.adventnet.iam.Address;
import com.adventnet.iam.AppAccount;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.VO;
import com.adventnet.iam.VOMap;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.messaging.RedisMessageInterface;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Has no fields besides the shared logger, so one instance can serve any thread; the only
 * per-request state it reads is the thread-local portal ZAID and current user held by Util and
 * IAMUtil.
 */
public class OrgModelPortalUtil {

	public static final Logger LOGGER = Logger.getLogger(OrgModelPortalUtil.class.getName());

	/**
	 * Prefers the ZAID already bound to the current thread and looks it up from the ZAAID only
	 * when none is bound. Almost every method here routes its ZAAID through this method before
	 * building a URI.
	 */
	public String getZaid(long zaaid) throws IAMException {
		String zaid = Util.getCurrentClientPortalZAID();
		if (zaid == null) {
			zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
			String msg = "Thread Local ZAID null for : " + zaaid + " Fetched ZAID : " + zaid;
			// The new Exception is logged only for its stack trace, which shows which caller
			// reached this point without a thread-local ZAID; nothing is thrown.
			LOGGER.log(Level.INFO, msg, new Exception());
		}
		return zaid;
	}

	/**
	 * Strict variant with no lookup: a missing thread-local ZAID fails with CP102 instead of
	 * falling back.
	 */
	public String getZaid() throws IAMException {
		String zaid = Util.getCurrentClientPortalZAID();
		if (zaid == null) {
			throw new IAMException(IAMException.IAMErrorCode.CP102);
		}
		return zaid;
	}

	/**
	 * Fetches one app account together with only those service rows whose SUB_SERVICE_TYPE equals
	 * orgType. It returns null when no ZAID can be found.
	 */
	public AccountsProto.Account.AppAccount getAppAccount(int orgType,
			long zaaid) throws IAMException {

		int porgType = ServiceOrgUtil.getconvertedOrgType(orgType,true,true);
		if (porgType == -1) {
			throw new IAMException(IAMException.IAMErrorCode.AA115);
		}
		String zaid = getZaid(zaaid);
		if (zaid == null) {
			return null;
		}

		// The same criteria serve twice: on the query and as the filter for the APPACCOUNTSERVICE
		// sub-resource, so only this orgType's service is attached to the result.
		Criteria subSercriteria = new Criteria(
				Accounts.RESOURCE.APPACCOUNTSERVICE.SUB_SERVICE_TYPE, orgType);

		return (AccountsProto.Account.AppAccount) RestProtoUtil
				.GET(Accounts.getAppAccountURI(zaid, zaaid).getQueryString()
						.setCriteria(subSercriteria)
						.addSubResource(Accounts.RESOURCE.APPACCOUNTSERVICE.table(),
								subSercriteria).build());
	}

	/**
	 * Lists every app account in which zuid is a member and that has a service of this orgType,
	 * following result pages until the URI reports no more. It returns null rather than an empty
	 * list when the first page is empty.
	 */
	public List<AccountsProto.Account.AppAccount> getAllAppAccounts(
			int orgType, long zuid) throws IAMException {
		int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType, true, true);
		if (orgOrgType == -1) {
			throw new IAMException(IAMException.IAMErrorCode.AA115);
		}
		// The ZAID comes from the user's ZUID, not from the thread-local value, because no ZAAID
		// is known here.
		String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
		if (zaid == null) {
			return null;
		}
		Criteria subServiceCri = new Criteria(
				Accounts.RESOURCE.APPACCOUNTSERVICE.SUB_SERVICE_TYPE,
				orgType);
		// Combined with the sub-service criteria below, this limits the query to accounts where
		// zuid is a member of an orgType service.
		Criteria accountMemCri = new Criteria(
				Accounts.RESOURCE.ACCOUNTMEMBER.ZID,
				zuid);
		Accounts.AppAccountURI uri = (Accounts.AppAccountURI) Accounts.getAppAccountURI(zaid).getQueryString()
				.setCriteria(accountMemCri.and(subServiceCri))
				.addSubResource(
						Accounts.RESOURCE.APPACCOUNTSERVICE.table(),
						subServiceCri).build();
		AccountsProto.Account.AppAccount[] appAccounts = (AccountsProto.Account.AppAccount[]) RestProtoUtil.GETS(uri);
		if (appAccounts == null || appAccounts.length < 1) {
			return null;
		}
		List<AccountsProto.Account.AppAccount> result = new ArrayList();
		for (int i = 0; i < appAccounts.length; i++) {
			result.add(appAccounts[i]);
		}
		// RestProtoUtil.next advances the same uri object, so hasNext is re-evaluated against the
		// page just read; the first page was already added above.
		if (uri.hasNext()) {
			while (uri.hasNext()) {
				appAccounts = (AccountsProto.Account.AppAccount[]) RestProtoUtil.next(uri);
				for (int i = 0; i < appAccounts.length; i++) {
					result.add(appAccounts[i]);
				}
			}
		}
		return result;
	}

	/**
	 * Like the paged lookup above, but it also requires the membership to carry role zarid and
	 * reads only a single GETS page.
	 */
	public List<AccountsProto.Account.AppAccount> getAppAccounts(int orgType,
			long zuid, String zarid) throws IAMException {
		// Returns null only when both checks fail: zarid fails IAMUtil.isValid and isValidRole
		// also rejects it for this orgType.
		if (!IAMUtil.isValid(zarid)
				&& !ServiceOrgUtil.isValidRole(orgType, zarid, true)) {
			return null;
		}
		
		int porgType = ServiceOrgUtil.getconvertedOrgType(orgType,true,true);
		if (porgType == -1) {
			throw new IAMException(IAMException.IAMErrorCode.AA115);
		}

		String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
		if (zaid == null) {
			return null;
		}
		Criteria subSercriteria = new Criteria(
				Accounts.RESOURCE.APPACCOUNTSERVICE.SUB_SERVICE_TYPE, orgType);

		// ZID and ZARID are ANDed, so an account is matched only when the same membership has both
		// this user and this role.
		Criteria criteria = new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.ZID, zuid).and(
				Accounts.RESOURCE.ACCOUNTMEMBER.ZARID, zarid);

		AccountsProto.Account.AppAccount[] appAccounts = (AccountsProto.Account.AppAccount[]) RestProtoUtil
				.GETS(Accounts.getAppAccountURI(zaid).getQueryString()
						.setCriteria(criteria.and(subSercriteria))
						.addSubResource(Accounts.RESOURCE.APPACCOUNTSERVICE.table(),
								subSercriteria).build());
		
		// A non-null empty array yields an empty list, unlike getAllAppAccounts, which returns
		// null for no results.
		if (appAccounts == null) {
			return null;
		}
		List<AccountsProto.Account.AppAccount> appAccountList = new ArrayList(
				appAccounts.length);
		for (AccountsProto.Account.AppAccount appAccount : appAccounts) {
			appAccountList.add(appAccount);
		}
		return appAccountList;
	}

	/**
	 * Batch fetch by ZAAID with an IN criteria, accepting 1 to 1000 ids. Empty or null input
	 * returns null, and more than 1000 ids fail with U122.
	 */
	public List<AccountsProto.Account.AppAccount> _getAppAccounts(int orgType,
			Long[] zaaids) throws IAMException {
		if (zaaids == null || zaaids.length < 1) {
			return null;
		}
		if (zaaids.length > 1000) {
			throw new IAMException(IAMException.IAMErrorCode.U122);
		}
		int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType,true,true);
		if (orgOrgType == -1) {
			throw new IAMException(IAMException.IAMErrorCode.AA115);
		}
		if (zaaids.length > 0) {
			// The whole IN query runs under the ZAID of the first ZAAID, so the other ids are
			// looked up within that same ZAID.
			String zaid = getZaid(zaaids[0].longValue());
			AccountsProto.Account.AppAccount[] aas = (AccountsProto.Account.AppAccount[]) RestProtoUtil
					.GETS(Accounts.getAppAccountURI(zaid).getQueryString()
							.setCriteria(new Criteria(Accounts.RESOURCE.APPACCOUNT.ZAAID, Criteria.Comparator.IN, (Object[]) zaaids))
							.addSubResource(Accounts.RESOURCE.APPACCOUNTSERVICE.table(),
									new Criteria(Accounts.RESOURCE.APPACCOUNTSERVICE.SUB_SERVICE_TYPE, orgType))
									.build());
			if (aas != null) {
				List<AccountsProto.Account.AppAccount> apps = new ArrayList();
				for (AccountsProto.Account.AppAccount appAccount : aas) {
					apps.add(appAccount);
				}
				return apps;
			}
		}
		return null;
	}

	/**
	 * Maps each user to the app accounts of this orgType in which the user is a member. The keys
	 * are the member ZID strings and the values are parent ZAAIDs, with 1 to 1000 ZUIDs accepted.
	 */
	public VOMap<List<Long>> getZIDS(int orgType, Long[] zuids)
			throws IAMException {
		if (zuids == null || zuids.length < 1) {
			return null;
		}
		if (zuids.length > 1000) {
			throw new IAMException(IAMException.IAMErrorCode.U122);
		}
		int porgType = ServiceOrgUtil.getconvertedOrgType(orgType,true,true);
		if (porgType == -1) {
			throw new IAMException(IAMException.IAMErrorCode.AA115);
		}
		// The ZAID of the first ZUID scopes the lookup for all of them.
		String zaid = RestProtoUtil.getZAIDFromZUID(zuids[0].longValue());
		Criteria criteria = new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.ZID,
				Criteria.Comparator.IN, (Object[]) zuids);
		
		AccountsProto.Account.AppAccount.AppAccountService.AccountMember[] members = 
		        (AccountsProto.Account.AppAccount.AppAccountService.AccountMember[]) RestProtoUtil.GETS(Accounts.getAccountMemberURI(zaid, "_@DOUBLE_SLASH@", Integer.valueOf(orgType)).getQueryString().setCriteria(criteria).build());
		if (members == null) {
			return null;
		}
		// Groups members by ZID. For example, members (zid 5, parent 10), (zid 5, parent 11) and
		// (zid 6, parent 10) give {"5": [10, 11], "6": [10]}.
		VOMap<List<Long>> voMap = new VOMap();
		for (AccountsProto.Account.AppAccount.AppAccountService.AccountMember member : members) {
			String zuid = member.getZid();
			List<Long> zaaids = (List) voMap.get(zuid);
			if (zaaids == null) {
				zaaids = new ArrayList();
				voMap.put(zuid, zaaids);
			}
			// The parent's ZAAID is a string in the proto, so it is converted to a long before
			// being stored.
			zaaids.add(Long.valueOf(IAMUtil.getLong(member.getParent()
					.getZaaid())));
		}
		return voMap;
	}

	/**
	 * Fetches the account only through the lens of zuid's membership: the criteria require an
	 * ACCOUNTMEMBER row for zuid and attach only this orgType's service.
	 */
	public AccountsProto.Account.AppAccount getAppAccount(int orgType,
			long zaaid, long zuid) throws IAMException {

		int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType,true,true);
		if (orgOrgType == -1) {
			throw new IAMException(IAMException.IAMErrorCode.AA115);
		}
		Criteria subSercriteria = new Criteria(
				Accounts.RESOURCE.APPACCOUNTSERVICE.SUB_SERVICE_TYPE, orgType);
		Criteria memberCriteria = new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.ZID, zuid);
		memberCriteria.and(Accounts.RESOURCE.ACCOUNTMEMBER.IS_ACTIVE, 1);
		return (AccountsProto.Account.AppAccount) RestProtoUtil
				.GET(Accounts.getAppAccountURI(getZaid(zaaid), zaaid)
						.getQueryString()
						.setCriteria(memberCriteria.and(subSercriteria))
						.addSubResource(Accounts.RESOURCE.APPACCOUNTSERVICE.table(),
								subSercriteria).build());
	}

	public List<AccountsProto.Account.AppAccount> getAppAccountsForZAID(
			int orgType, long zaid) throws IAMException {
		// A ZAID of -1 is treated as absent, and nothing is queried.
		if (zaid == -1) return null; 
		
		int porgType = ServiceOrgUtil.getconvertedOrgType(orgType,true,true);
		if (porgType == -1) {
			throw new IAMException(IAMException.IAMErrorCode.AA115);
		}
		
		Criteria criteria = new Criteria(
				Accounts.RESOURCE.APPACCOUNTSERVICE.SUB_SERVICE_TYPE, orgType);
		Accounts.AppAccountURI appUri = (Accounts.AppAccountURI) Accounts.getAppAccountURI(zaid).getQueryString()
				.setCriteria(criteria)
				.addSubResource(Accounts.RESOURCE.APPACCOUNTSERVICE.table(), criteria).build();
		// getAllMessages is used here instead of GETS, so the full result is gathered in one call,
		// unlike the manual paging in getAllAppAccounts.
		AccountsProto.Account.AppAccount[] apps = (AccountsProto.Account.AppAccount[]) RestProtoUtil.getAllMessages(appUri);

		if (apps != null && apps.length > 0) {
			List<AccountsProto.Account.AppAccount> appAccounts = new ArrayList();
			for (AccountsProto.Account.AppAccount app : apps) {
				appAccounts.add(app);
			}
			return appAccounts;
		}
		return null;
	}

	/**
	 * Reads one member of this orgType's service with its role sub-resource attached, so the
	 * caller gets the member's roles in the same message.
	 */
	public AccountsProto.Account.AppAccount.AppAccountService.AccountMember getMember(
			int orgType, long zaaid, long zuid) throws IAMException {
		int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType,true,true);
		if (orgOrgType == -1) {
			throw new IAMException(IAMException.IAMErrorCode.AA115);
		}
		return (AccountsProto.Account.AppAccount.AppAccountService.AccountMember) RestProtoUtil
				.GET(Accounts.getAccountMemberURI(getZaid(zaaid), zaaid, orgType, zuid)
						.getQueryString()
						.addSubResource(Accounts.RESOURCE.ACCOUNTMEMBERROLE.table()).build());
	}

	/**
	 * Counts the members of this orgType's service. A status of -1 counts everyone; any other
	 * value is matched against IS_ACTIVE, for example 1 for active only.
	 */
	public long getMemberCount(int orgType, long zaaid, int status) throws IAMException {
		Accounts.AccountMemberURI accURI =
				Accounts.getAccountMemberURI(getZaid(zaaid), zaaid, orgType);
		// accURI is replaced by the built query URI only when filtering; otherwise the bare
		// collection URI is counted.
		if (status != -1) {
			accURI = accURI.getQueryString()
					.setCriteria(
							new Criteria(
									Accounts.RESOURCE.ACCOUNTMEMBER.IS_ACTIVE,
									status)).build();
		}
		return RestProtoUtil.COUNT(accURI);
	}

	/**
	 * Existence is decided only by a non-null GET result; orgType plays no part.
	 */
	public boolean isAppAccountLogoExist(int orgType, long zaaid) throws IAMException {
		String zaid = getZaid(zaaid);
		if (zaid != null) {
			return RestProtoUtil.GET(Accounts.getAppAccountLogoURI(zaid, zaaid)) != null;
		}
		return false;
	}

	/**
	 * Returns null when either the ZAID or the logo is missing; otherwise it returns a VOMap whose
	 * three keys always hold a value.
	 */
	public VOMap<Object> getAppAccountLogoInfo(int orgType, long zaaid)
			throws IAMException {
		String zaid = getZaid(zaaid);
		if (zaid != null) {

			AccountsProto.Account.AppAccount.AppAccountLogo logo = (AccountsProto.Account.AppAccount.AppAccountLogo) RestProtoUtil
					.GET(Accounts.getAppAccountLogoURI(zaid, zaaid));
			if (logo == null) {
				return null;
			}
			VOMap<Object> vomap = new VOMap();
			// An unset view permission is reported as the PUBLIC permission value, stored as a
			// string like the real value.
			vomap.put(
					"view_permission",
					logo.hasViewPermission() ? String.valueOf(logo
							.getViewPermission()) : String
							.valueOf(PhotoUtil.Permission.PUBLIC.value));
			// Times that are unset in the proto are reported as -1L rather than left out, so
			// readers can test for -1 instead of a missing key.
			vomap.put("modified_time",
					logo.hasModifiedTime() ? Long.valueOf(logo
							.getModifiedTime()) : Long.valueOf(-1L));
			vomap.put("created_time",
					logo.hasCreatedTime() ? Long.valueOf(logo.getCreatedTime())
							: Long.valueOf(-1L));
			return vomap;
		}
		return null;
	}

	/**
	 * Reads the account's address of the given type and converts it with ProtoToZliteUtil; orgType
	 * is not part of the URI.
	 */
	public Address getAddress(int orgType, long zaaid, int addressType)
			throws IAMException {
		AccountsProto.Account.AppAccount.AppAccountAddress appAccountAddress = (AccountsProto.Account.AppAccount.AppAccountAddress) RestProtoUtil
				.GET(Accounts.getAppAccountAddressURI(getZaid(zaaid), zaaid, addressType));
		return ProtoToZliteUtil.toAddress(appAccountAddress);
	}

	/**
	 * Lists accounts under an explicit ZAID where zuid holds role zarid. It filters on both the
	 * converted SERVICE_TYPE and the raw SUB_SERVICE_TYPE, so an account must match at both
	 * levels.
	 */
	public List<AccountsProto.Account.AppAccount> getAppAccounts(int orgType, long zaid, long zuid,
			String zarid) throws IAMException {
		int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType,true,true);
		if (orgOrgType == -1) {
			throw new IAMException(IAMException.IAMErrorCode.AA115);
		}
		Criteria appAccCri = new Criteria(
				Accounts.RESOURCE.APPACCOUNT.SERVICE_TYPE, orgOrgType);
		Criteria subServiceC = new Criteria(
				Accounts.RESOURCE.APPACCOUNTSERVICE.SUB_SERVICE_TYPE, orgType);
		// The placeholder "_@DOUBLE_SLASH@" fills the ZAAID slot of the URI, so the criteria, not
		// a fixed account id, choose the rows.
		Accounts.AppAccountURI aapUri = (Accounts.AppAccountURI) Accounts.getAppAccountURI(zaid,
				"_@DOUBLE_SLASH@")
				.getQueryString()
				.setCriteria(
						appAccCri
								.and(subServiceC)
								.and(Accounts.RESOURCE.ACCOUNTMEMBER.ZID, zuid)
								.and(Accounts.RESOURCE.ACCOUNTMEMBER.ZARID,
										zarid))
				.addSubResource(Accounts.RESOURCE.APPACCOUNTSERVICE.table(), subServiceC)
				.build();
		AccountsProto.Account.AppAccount[] accounts = (AccountsProto.Account.AppAccount[]) RestProtoUtil.GETS(aapUri);
		List<AccountsProto.Account.AppAccount> appAccounts = null;
		if (accounts != null) {
			appAccounts = new ArrayList();
			  for (AccountsProto.Account.AppAccount aa : accounts) {
				appAccounts.add(aa);
			}
			return appAccounts;
		}
		return null;
	}

	/**
	 * Returns the user's default app account ZAAID for this orgType's service and environment, or
	 * -1 when none is stored. The source depends on environment and a migration flag.
	 */
	public Long getDefaultAppAccount(int orgType, long zuid, int environment) throws IAMException {
		// The environment is normalised first, so both the PRODUCTION test and the preference key
		// below see a valid value.
		environment = AccountsConstants.Environment.getValidEnvironment(environment);
		String appID = CSUtil.getServiceAppID(orgType);
		// On a development setup the current service's id replaces the app ID mapped from orgType,
		// as long as a current service is present.
		if (Util.isDevelopmentSetup()) { 
			Service serv = Util.getCurrentService();
			if (serv != null) {
				appID = String.valueOf(serv.getServiceId());
			}
		}
		if (appID == null) {
			throw new IAMException(IAMException.IAMErrorCode.AA115);
		}
		
		Long defZaaid = -1L;
		String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
		// Production reads the default from UserServiceDetails only after the
		// "default.servicedetails.migrated" setting is "true"; every other case reads a user
		// preference keyed by environment.
		if ((environment == AccountsConstants.Environment.PRODUCTION.getasInt()) && "true".equals(AccountsConfiguration.getConfiguration("default.servicedetails.migrated", "false"))) {
			AccountsProto.Account.User.UserServiceDetails usd = (AccountsProto.Account.User.UserServiceDetails) RestProtoUtil.GET(Accounts.getUserServiceDetailsURI(zaid, zuid, appID));
			// A default is accepted only when the field is present and valid; otherwise defZaaid
			// stays -1.
			if ((usd != null) && (usd.hasDefaultAppAccount()) && Util.isValid(usd.getDefaultAppAccount())) {
				defZaaid = Long.valueOf(IAMUtil.getLong(usd.getDefaultAppAccount()));
			}
		} else {
			String key = Util.getDefaultOrgKey(environment);
			AccountsProto.Account.User.UserServiceDetails.UserServicePreference pref = (AccountsProto.Account.User.UserServiceDetails.UserServicePreference)RestProtoUtil.GET(Accounts.getUserServicePreferenceURI(zaid, String.valueOf(zuid), String.valueOf(appID), key));
			if ((pref != null) && (Util.isValid(pref.getPreferenceValue()))) {
				defZaaid = Long.valueOf(IAMUtil.getLong(pref.getPreferenceValue()));
			}
		}
	    return defZaaid;
	}

	/**
	 * Pages through the members of this orgType's service, optionally only those with role zarid,
	 * with their role sub-resource attached.
	 */
	public List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> getMembers(
			int orgType, long zaaid, String zarid, int start, int limit)
			throws IAMException {

		String zaid = getZaid(zaaid);
		Accounts.AccountMemberURI uri = Accounts.getAccountMemberURI(
				zaid, zaaid, orgType);
		Accounts.AccountMemberURI.AccountMemberURIQueryString qs = uri
				.getQueryString();
		qs.addSubResource(Accounts.RESOURCE.ACCOUNTMEMBERROLE
				.table());
		// A null zarid leaves the role filter off, so every member in the start/limit window is
		// returned.
		if (zarid != null) {
			qs.setCriteria(new Criteria(
					Accounts.RESOURCE.ACCOUNTMEMBERROLE.ZARID,
					zarid));
		}
		qs.setLimit(start, limit);

		AccountsProto.Account.AppAccount.AppAccountService.AccountMember[] members = (AccountsProto.Account.AppAccount.AppAccountService.AccountMember[]) RestProtoUtil
				.GETS(uri);
		if (members == null) {
			return null;
		}
		List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> accountMems = new ArrayList(
				members.length);
		for (AccountsProto.Account.AppAccount.AppAccountService.AccountMember member : members) {
			accountMems.add(member);
		}
		return accountMems;
	}

	/**
	 * Creates a new app account with one service for orgType, seeded with the given members, and
	 * returns the new ZAAID. It returns -1 without writing when both ZOID and creator are -1.
	 */
	public long addAppAccount(int orgType, AppAccount appAccount,
			List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> members) throws IAMException {
		if ((appAccount.getZOID() == -1L) && (appAccount.getCreatedBy() == -1L)) {
			return -1L;
		}
		// -1 is passed because no ZAAID exists yet, so the thread-local ZAID is expected; without
		// it the lookup runs with -1.
		String zaid = getZaid(-1L);
		int isExposed = appAccount.isExposed();
		// Unknown exposure values fall back to NORMAL_ORG instead of failing.
		if (AccountsConstants.OrgExposedTypes.getOrgExposedTypes(isExposed) == null) {
			isExposed = AccountsConstants.OrgExposedTypes.NORMAL_ORG.getType();
		}
		int environment = AccountsConstants.Environment.getValidEnvironment(appAccount.getEnvironment());
		// When the current user is the creator, it is reloaded from USERAPI before the write.
		if ((IAMUtil.getCurrentUser() != null) && (IAMUtil.getCurrentUser().getZUID() == appAccount.getCreatedBy())) {
			IAMUtil.setCurrentUser(Util.USERAPI.getUser(appAccount.getCreatedBy()));
		}
		int serviceType = -1;
		String appName = null;
		// A missing screen name is built from the org name and the current time in milliseconds,
		// for example "Acme_" followed by that number.
		if (appAccount.getScreenName() == null) {
			String screenName = appAccount.getOrgName() + "_" + System.currentTimeMillis();
			appAccount.setScreenName(screenName);
		}
		serviceType = ServiceOrgUtil.getconvertedOrgType(orgType, true, true);
		if (serviceType == -1) throw new IAMException(IAMException.IAMErrorCode.AA115); 
		appName = ServiceOrgUtil.getServiceNameFromOrgType(serviceType, true, true);
		
		// The service row carries the raw orgType as its sub-type, while the account below gets
		// the converted serviceType.
		AccountsProto.Account.AppAccount.AppAccountService.Builder accBuilder = 
				AccountsProto.Account.AppAccount.AppAccountService.newBuilder()
				.setSubServiceType(orgType)
				.setAppName(appName != null ? appName : "")
				.setZuid(String.valueOf(appAccount.getCreatedBy())).setIsExposed(isExposed).setEnvironment(environment);
		if (members != null) {
			for (AccountsProto.Account.AppAccount.AppAccountService.AccountMember mem : members) {
				accBuilder.addAccountMember(mem);
			}
		}

		// The POST response's resource instance is the server-assigned ZAAID, as a string.
		String zaaid = RestProtoUtil.POST(Accounts.getAppAccountURI(zaid),
		AccountsProto.Account.AppAccount.newBuilder()
		.setAppName(appName)
		.setScreenName(appAccount.getScreenName())
		.setDisplayName(appAccount.getOrgName())
		.setZuid(appAccount.getCreatedBy()+"")
 				.setIsExposed(isExposed).setEnvironment(environment).addAppAccountService(accBuilder).setServiceType(serviceType)
				.build()).getResourceInstance();

		// The creator's ticket is cleared through Redis after the account exists.
		RedisMessageInterface.notifyUserTicketClear(appAccount.getCreatedBy() + "");

		// Long.parseLong throws NumberFormatException if the returned instance id is not numeric.
		return Long.parseLong(zaaid);
	}

	/**
	 * Sets the account status on this orgType's service row only. It returns true after the PUT,
	 * whatever the PUT reports.
	 */
	public boolean changeAppAccountStatus(int orgType, long zaaid, int status)
			throws IAMException {
		int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType,true,true);
		if (orgOrgType == -1) {
			throw new IAMException(IAMException.IAMErrorCode.AA115);
		}
		RestProtoUtil.PUT(
				Accounts.getAppAccountServiceURI(getZaid(zaaid), zaaid, orgType),
				AccountsProto.Account.AppAccount.AppAccountService.newBuilder()
						.setAccountStatus(status).build());
		return true;
	}

	/**
	 * Closes the account for this orgType by deleting that service's account-member collection,
	 * and returns the DELETE result.
	 */
	public boolean closeAppAccount(int orgType, long zaaid) throws IAMException {
		int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType, true,
				true);
		if (orgOrgType == -1) {
			throw new IAMException(IAMException.IAMErrorCode.AA115);
		}
		return RestProtoUtil.DELETE(Accounts.getAccountMemberURI(getZaid(zaaid), zaaid,
				orgType));
	}

	/**
	 * Adds one member after checking its roles. Each entry in the member's role list must be valid
	 * for orgType, or, when the list is empty, its single zarid must be; any invalid role fails
	 * with AA105 before anything is written.
	 */
	public boolean addMember(int orgType, long zaaid,
			AccountsProto.Account.AppAccount.AppAccountService.AccountMember member)
			throws IAMException {
		int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType,true,true);
		if (orgOrgType == -1) {
			throw new IAMException(IAMException.IAMErrorCode.AA115);
		}

		if (member.getAccountMemberRoleCount() > 0) {
			 for (AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole memberRole : member.getAccountMemberRoleList()) {
				if (!ServiceOrgUtil.isValidRole(orgType, memberRole.getZarid(),true)) {
					throw new IAMException(IAMException.IAMErrorCode.AA105);
				}
			}
		} else {
			if (!ServiceOrgUtil.isValidRole(orgType, member.getZarid(),true)) {
				throw new IAMException(IAMException.IAMErrorCode.AA105);
			}
		}
		RestProtoUtil.POST(
				Accounts.getAccountMemberURI(getZaid(zaaid), zaaid, orgType, member),
				member);
		return true;
	}

	/**
	 * Posts the whole list as one array. Unlike addMember, it does not check roles.
	 */
	public boolean addMembers(int orgType, long zaaid,
			List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> members) throws IAMException {
		int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType, true,
				true);
		if (orgOrgType == -1) {
			throw new IAMException(IAMException.IAMErrorCode.AA115);
		}
		RestProtoUtil.POST(
				Accounts.getAccountMemberURI(getZaid(zaaid), zaaid, orgType), members
						.toArray(new AccountsProto.Account.AppAccount.AppAccountService.AccountMember[members
								.size()]));
		return true;
	}

	/**
	 * Reads the given users' memberships in this orgType's service with their roles. It accepts 1
	 * to 1000 ZUIDs and returns null for an empty array.
	 */
	public List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> getMembers(
			int orgType, long zaaid, Long[] zuids) throws IAMException {
		if (zuids.length < 1) {
			return null;
		}
		if (zuids.length > 1000) {
			throw new IAMException(IAMException.IAMErrorCode.U122);
		}
		Accounts.AccountMemberURI uri = (Accounts.AccountMemberURI) Accounts.getAccountMemberURI(
				getZaid(zaaid), zaaid, orgType).getQueryString()
				.setCriteria(new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.ZID,
						Criteria.Comparator.IN, (Object[]) zuids))
				.addSubResource(Accounts.RESOURCE.ACCOUNTMEMBERROLE.table()).build();
		AccountsProto.Account.AppAccount.AppAccountService.AccountMember[] members = (AccountsProto.Account.AppAccount.AppAccountService.AccountMember[]) RestProtoUtil
				.GETS(uri);
		if (members == null) {
			return null;
		}
		List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> memberList = new ArrayList(
				members.length);
		for (AccountsProto.Account.AppAccount.AppAccountService.AccountMember member : members) {
			memberList.add(member);
		}
		return memberList;
	}

	/**
	 * Replaces the role of up to 500 members with zarid: it first deletes their role rows in one
	 * call, then posts the new role once per user.
	 */
	public boolean updateMembersRole(int orgType, long zaaid, Long[] zuids,
			String zarid) throws IAMException {
		int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType, true,
				true);
		if (orgOrgType == -1) {
			throw new IAMException(IAMException.IAMErrorCode.AA115);
		}
		// The write cap is 500, half the 1000 used by the read methods.
		if (zuids.length > 500) {
			throw new IAMException(IAMException.IAMErrorCode.U122);
		}
		if (!ServiceOrgUtil.isValidRole(orgType, zarid, true)) {
			throw new IAMException(IAMException.IAMErrorCode.AA105);
		}
		try {
			// The delete runs before any insert, so if a later POST fails, the users not yet
			// reached are left without a role row; the ResourceException surfaces as Z101.
			Accounts.getAccountMemberRoleURI(getZaid(zaaid), zaaid, orgType,
					"_@DOUBLE_SLASH@")
					.getQueryString()
					.setCriteria(
							new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.ZID,
									Criteria.Comparator.IN, (Object[]) zuids))
					.build().DELETE();
			// Each iteration resolves the ZAID again and sends its own POST, so n users cost n
			// POST calls.
			for (Long zuid : zuids) {
				Accounts.getAccountMemberRoleURI(getZaid(zaaid), zaaid, orgType, zuid)
						.POST(
								AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole
										.newBuilder().setZarid(zarid).build());
			}
			return true;
		} catch (ResourceException re) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, re);
		}
	}

	/**
	 * Writes the address of addressType when one is given, creating or replacing it through
	 * POSTonPUT; a null address deletes that address type instead.
	 */
	public boolean updateAppAccountAddress(int orgType, long zaaid,
			int addressType, Address address) throws IAMException {
		int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType, true,
				true);
		if (orgOrgType == -1) {
			throw new IAMException(IAMException.IAMErrorCode.AA115);
		}
		if (address != null) {
			AccountsProto.Account.AppAccount.AppAccountAddress appAccountAddress = ProtoToZliteUtil
					.toAppAccountAddress(addressType, address);
			RestProtoUtil.POSTonPUT(
					Accounts.getAppAccountAddressURI(getZaid(zaaid), zaaid, addressType),
					appAccountAddress);
		} else {
			RestProtoUtil.DELETE(Accounts.getAppAccountAddressURI(getZaid(zaaid),
			 zaaid, addressType));
		}
		return true;
	}

	/**
	 * Sets IS_ACTIVE to 1 or 0 for up to 500 listed members in a single criteria PUT. The size
	 * check runs before the orgType check.
	 */
	public boolean updateMembersStatus(int orgType, long zaaid, Long[] zuids,
			boolean active) throws IAMException, ResourceException {
		if (zuids.length > 500) {
			throw new IAMException(IAMException.IAMErrorCode.U122);
		}
		int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType, true,
				true);
		if (orgOrgType == -1) {
			throw new IAMException(IAMException.IAMErrorCode.AA115);
		}
		String zaid = getZaid(zaaid);
		Criteria c = new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.ZID,
				Criteria.Comparator.IN, (Object[]) zuids);
		RestProtoUtil.PUT(
				Accounts.getAccountMemberURI(zaid, zaaid, orgType).getQueryString().setCriteria(c).build(),
				AccountsProto.Account.AppAccount.AppAccountService.AccountMember
						.newBuilder().setIsActive(active ? 1 : 0).build());
		return true;
	}

	/**
	 * Deletes the listed users' memberships in this orgType's service with one IN-criteria DELETE
	 * and returns its result.
	 */
	public boolean deleteMembers(int orgType, long zaaid, Long[] zuids)
			throws IAMException, ResourceException {

		int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType, true,
				true);
		if (orgOrgType == -1) {
			throw new IAMException(IAMException.IAMErrorCode.AA115);
		}
		String zaid = getZaid(zaaid);
		Criteria c = new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.ZID,
				Criteria.Comparator.IN, (Object[]) zuids);
		return RestProtoUtil.DELETE(Accounts.getAccountMemberURI(zaid, zaaid, orgType).getQueryString()
						.setCriteria(c).build());
	}

	/**
	 * Adds a service record of orgType, with optional members, to an existing app account.
	 */
	public boolean addAppAccountForZaaid(int orgType, long zaaid, long createdBy,
			List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> members, int isExposedToUser, int environment)
			throws IAMException {
		String zaid = getZaid(zaaid);
		// Unknown exposure values fall back to NORMAL_ORG, matching addAppAccount.
		AccountsConstants.OrgExposedTypes exposedType = AccountsConstants.OrgExposedTypes.getOrgExposedTypes(isExposedToUser);
		if (exposedType == null) {
			exposedType = AccountsConstants.OrgExposedTypes.NORMAL_ORG;
		}
		int isExposed = exposedType.getType();
		environment = AccountsConstants.Environment.getValidEnvironment(environment);

		AccountsProto.Account.AppAccount.AppAccountService.Builder aasb = AccountsProto.Account.AppAccount.AppAccountService.newBuilder();
		// The service is looked up by the name mapped from orgType first and by the configured app
		// ID second; with no app ID the call fails with AA117.
		Service ser = Util.SERVICEAPI.getService(ServiceOrgUtil.getServiceNameFromOrgType(orgType, true, true));
		if (ser == null) {
			String sid = CSUtil.getServiceAppID(orgType);
			if (sid == null) {
				throw new IAMException(IAMException.IAMErrorCode.AA117);
			}
			ser = Util.SERVICEAPI.getService(IAMUtil.getInt(sid));
		}

		aasb.setSubServiceType(orgType).setZuid(String.valueOf(createdBy)).setIsExposed(isExposed).setEnvironment(environment).setAppName(ser.getServiceName());
		if (members != null) {
			for (AccountsProto.Account.AppAccount.AppAccountService.AccountMember mem : members) {
				aasb.addAccountMember(mem);
			}
		}
		RestProtoUtil.POST(Accounts.getAppAccountServiceURI(zaid, zaaid), aasb.build());
		return true;
	}

	/**
	 * Returns one AppAccount per service record of the account, or null when the account has no
	 * match for the converted SERVICE_TYPE or has no services.
	 */
	public List<AccountsProto.Account.AppAccount> getAllAppAccountsForZaaid(
			int orgType, long zaaid) throws IAMException {
		String zaid = getZaid(zaaid);
		// This first read serves only as an existence check under the converted SERVICE_TYPE; its
		// contents are thrown away.
		AccountsProto.Account.AppAccount aap = (AccountsProto.Account.AppAccount) RestProtoUtil
				.GET(Accounts.getAppAccountURI(zaid, zaaid)
						.getQueryString()
						.setCriteria(
								new Criteria(Accounts.RESOURCE.APPACCOUNT.SERVICE_TYPE,
										ServiceOrgUtil.getconvertedOrgType(orgType, true,true))).build());
		if (aap == null) {
			return null;
		}
		// The second read drops the type filter and attaches every service row, so services of all
		// sub-types are split out below.
		AccountsProto.Account.AppAccount appAccount = (AccountsProto.Account.AppAccount) RestProtoUtil
				.GET(Accounts.getAppAccountURI(zaid, zaaid).getQueryString()
						.addSubResource(Accounts.RESOURCE.APPACCOUNTSERVICE.table()).build());
		if (appAccount.getAppAccountServiceCount() > 0) {
			List<AccountsProto.Account.AppAccount> appAccountList = new ArrayList(
					appAccount.getAppAccountServiceCount());
			List<AccountsProto.Account.AppAccount.AppAccountService> appServices = appAccount
					.getAppAccountServiceList();
			AccountsProto.Account.AppAccount.Builder appAccB = appAccount
					.toBuilder();
			// one copy of the app account per service, each carrying only that service
			for (AccountsProto.Account.AppAccount.AppAccountService appService : appServices) {
				// The builder is reused, so clearing first keeps earlier services out of this
				// copy. For example, services of sub-types 2 and 5 give two accounts holding [2]
				// and [5], not [2] and [2, 5].
				appAccB.clearAppAccountService();
				appAccB.addAppAccountService(appService);
				appAccountList.add(appAccB.build());
			}
			return appAccountList;
		}
		return null;
	}

	/**
	 * Partial update: -1 for isExposed or environment and null for description or displayName
	 * leave those fields unchanged.
	 */
	public boolean updateAppAccountInfo(int orgType, long zaaid, String displayName, String description, int isExposed,int environment) throws IAMException {
		int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType, true,true);
		if (orgOrgType == -1) {
			throw new IAMException(IAMException.IAMErrorCode.AA115);
		}
		boolean isParent = false;
		AccountsProto.Account.AppAccount.Builder apb = AccountsProto.Account.AppAccount.newBuilder();
		AccountsProto.Account.AppAccount.AppAccountService.Builder apsb = AccountsProto.Account.AppAccount.AppAccountService.newBuilder();
		// When orgType converts to itself, it names the parent account, so the fields are written
		// to the account row. Otherwise they go to this orgType's service row, except the display
		// name, which is always written to the account row.
		if (orgType == orgOrgType) {
		  isParent = true;
		}
		if (isExposed != -1) {
			AccountsConstants.OrgExposedTypes exposedType = AccountsConstants.OrgExposedTypes.getOrgExposedTypes(isExposed);
			if (exposedType == null) {
				exposedType = AccountsConstants.OrgExposedTypes.NORMAL_ORG;
			}
			if (isParent) {
			  apb.setIsExposed(exposedType.getType());
			} else {
			  apsb.setIsExposed(exposedType.getType());
			}
		}
		if (environment != -1) {
			int venvironment = AccountsConstants.Environment.getValidEnvironment(environment);
			if (isParent) {
			  apb.setEnvironment(venvironment);
			} else {
			  apsb.setEnvironment(venvironment);
			}
		}
		if (description != null) {
			if (isParent) {
			apb.setDescription(description);
			} else {
			apsb.setDescription(description);
			}
		}
		if (displayName != null) {
		  apb.setDisplayName(displayName);
		}
		// The ZAID is resolved only after all fields have been gathered, just before the one or
		// two PUTs.
		String zaid = getZaid(zaaid);
		if (isParent) {
			RestProtoUtil.PUT(Accounts.getAppAccountURI(zaid, zaaid), apb.build());
		} else {
		  // The service row is written with the "aa.sync.parentappaccount" attribute set; the
		  // account row then gets a second PUT only when a display name was given.
		  RestProtoUtil.PUT(Accounts.getAppAccountServiceURI(zaid, zaaid, orgType).addAttribute("aa.sync.parentappaccount", "true"), apsb.build());
		  if (displayName != null) {
		    RestProtoUtil.PUT(Accounts.getAppAccountURI(zaid, zaaid), apb.build());
		  }
		}
		return true;
	}

	/**
	 * Transfers ownership to zuid, which must already be a member of this orgType's service, or
	 * the call fails with AA101. The service row is updated first, then the account row, whose PUT
	 * result decides the return value.
	 */
	public boolean updateAppAccountOwner(int orgType, long zaaid, long zuid)
			throws IAMException {
		int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType, true,
				true);
		if (orgOrgType == -1) {
			throw new IAMException(IAMException.IAMErrorCode.AA115);
		}
		String zaid = getZaid(zaaid);
		if (RestProtoUtil.GET(Accounts.getAccountMemberURI(zaid, zaaid, orgType,
				zuid)) != null) {
			RestProtoUtil.PUT(Accounts.getAppAccountServiceURI(zaid, zaaid, orgType),
					AccountsProto.Account.AppAccount.AppAccountService
							.newBuilder().setZuid(String.valueOf(zuid)).build());
			return RestProtoUtil.PUT(
					Accounts.getAppAccountURI(zaid, zaaid),
					AccountsProto.Account.AppAccount.newBuilder()
							.setZuid(String.valueOf(zuid)).build()) != null;
		}
		throw new IAMException(IAMException.IAMErrorCode.AA101);
	}

	/**
	 * Attaches an email to the user whose ZUID equals the ZAAID. If no such user exists, it
	 * creates a group user for the account carrying that email.
	 */
	public boolean addAppAccountEmail(int orgType, long zaaid, String email,
			String password) throws ResourceException {
		// Checks run in order: email format (U104), email already in use (U106), then orgType
		// (AA115).
		if (!IAMUtil.isValidEmailId(email)) {
			throw new IAMException(IAMException.IAMErrorCode.U104);
		}
		if (Util.USERAPI.isEmailExist(email)) {
			throw new IAMException(IAMException.IAMErrorCode.U106);
		}
		int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType, true,
				true);
		if (orgOrgType == -1) {
			throw new IAMException(IAMException.IAMErrorCode.AA115);
		}
		AccountsProto.Account.User.UserEmail ue = com.zoho.accounts.AccountsProto.Account.User.UserEmail
				.newBuilder().setEmailId(email).build();
		User user = Util.USERAPI.getUser(zaaid);
		String referrer = null;
		String serviceName = ServiceOrgUtil.getServiceNameFromOrgType(orgType,
				true, true);
		Service service = Util.SERVICEAPI.getService(serviceName);
		// The new user's referrer is the service's web URL, or the IAM URL when no service matches
		// the orgType.
		if (service != null) {
			referrer = service.getWebUrl();
		} else
			referrer = Util.getIAMURL();
		// With no user under this id, the account's screen name becomes the new group user's
		// display and first name.
		if (user == null) {

			AccountsProto.Account.AppAccount appAcc = Accounts.getAppAccountURI(
					getZaid(zaaid), zaaid).GET();

			// no user exists yet for this app account, so create a group user carrying the email
			AccountsProto.Account.User.Builder uB = com.zoho.accounts.AccountsProto.Account.User.newBuilder()
					.setZuid(String.valueOf(zaaid))
					.setDisplayName(appAcc.getScreenName())
					.setFirstName(appAcc.getScreenName()).setUserStatus(3)
					.setUserType("group").setReferrer(referrer).addUserEmail(ue);

			// The password is optional; without one the group user is created without a Password
			// message.
			if (password != null) {
				com.zoho.accounts.AccountsProto.Account.User.Password p = com.zoho.accounts.AccountsProto.Account.User.Password
						.newBuilder().setPassword(password).build();
				uB.setPassword(p);

			}
			RestProtoUtil.POST(Accounts.getUserURI(getZaid(zaaid)), uB.build());
			return true;
		} else {
			// An existing non-group user fails with AA103. For a group user, the email is added
			// when no password is given or when the given password verifies; a wrong password
			// fails with U110.
			if (user.isGroup()) {
				if ((password == null)
						|| (ProtoUtil.verifyPassword(user.getZaid(),
								user.getZUID(), password))) {
					RestProtoUtil.POST(Accounts.getUserEmailURI(getZaid(zaaid), user
							.getZUID()), ue);
					return true;
				}
				throw new IAMException(IAMException.IAMErrorCode.U110);
			}
			throw new IAMException(IAMException.IAMErrorCode.AA103);
		}
	}

	/**
	 * Deletes one email of the user whose ZUID equals the ZAAID, after the format and orgType
	 * checks, and returns the DELETE result.
	 */
	public boolean deleteAppAccountEmail(int orgType, long zaaid, String email) throws IAMException {
		if (!IAMUtil.isValidEmailId(email)) {
			throw new IAMException(IAMException.IAMErrorCode.U104);
		}
		int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType, true,
				true);
		if (orgOrgType == -1) {
			throw new IAMException(IAMException.IAMErrorCode.AA115);
		}
		  final Accounts.UserEmailURI emailuri = Accounts.getUserEmailURI(this.getZaid(zaaid), zaaid, email);
	        return RestProtoUtil.DELETE(emailuri);
	}

	/**
	 * Rejects an invalid password with U110, then hands the reset to CSPersistenceAPIImpl for the
	 * ZAAID.
	 */
	public boolean resetAppAccountPassword(int orgType, long zaaid, String password) throws IAMException {
		if (!IAMUtil.isValid(password)) {
			throw new IAMException(IAMException.IAMErrorCode.U110);
		}

		return CSPersistenceAPIImpl.resetPassword(zaaid,password);
	}

	/**
	 * Sets the user type of every listed member of this orgType's service in a single criteria
	 * PUT.
	 */
	public boolean updateMembersType(int orgType, long zaaid, Long[] zuids, int type) throws IAMException {
		int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType, true,
				true);
		if (orgOrgType == -1) {
			throw new IAMException(IAMException.IAMErrorCode.AA115);
		}
		String zaid = getZaid(zaaid);
		Criteria c = new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.ZID,
				Criteria.Comparator.IN, (Object[]) zuids);
		RestProtoUtil.PUT(
				Accounts.getAccountMemberURI(zaid, zaaid, orgType)
				.getQueryString().setCriteria(c).build(), AccountsProto.Account.AppAccount.AppAccountService.AccountMember.newBuilder().setUserType(type).build());

		return true;
	}

	/**
	 * Creates or replaces one key/value attribute on the account; a ResourceException becomes
	 * Z101.
	 */
	public boolean updateProperty(int orgType, long zaaid, String name, String value) throws IAMException{
		int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType, true, true);
		if (orgOrgType == -1) {
			throw new IAMException(IAMException.IAMErrorCode.AA115);
		}
		AccountsProto.Account.AppAccount.AccountAttribute attr = AccountsProto.Account.AppAccount.AccountAttribute.newBuilder().setAttributeKey(name).setAttributeValue(value).build();
		try {
			Accounts.getAccountAttributeURI(getZaid(zaaid), zaaid, name).POSTONPUT(attr);
		} catch (ResourceException e) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
		return true;
	}

	/**
	 * Removes one attribute by name and returns the DELETE result; failures become Z101.
	 */
	public boolean deleteProperty(int orgType, long zaaid, String name) throws IAMException {
	  int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType, true, true);
      if (orgOrgType == -1) {
          throw new IAMException(IAMException.IAMErrorCode.AA115);
      }
      try {
              return Accounts.getAccountAttributeURI(getZaid(zaaid), zaaid, name).DELETE();
      } catch (ResourceException e) {
              throw new IAMException(IAMException.IAMErrorCode.Z101, e);
      }
	}

	/**
	 * Collects all account attributes into a VO keyed by attribute key; if a key appears more than
	 * once, the last value wins. It returns null when the GET gives no array.
	 */
	public VO getServiceOrgProperties(int orgType, long zaaid) throws IAMException, ResourceException {
          AccountsProto.Account.AppAccount.AccountAttribute[] atrs = Accounts.getAccountAttributeURI(getZaid(zaaid), zaaid).GETS();
          if (atrs == null) {
              return null;
          }
          Map<String, Object> map = new HashMap<String, Object>(atrs.length);
          for (AccountsProto.Account.AppAccount.AccountAttribute atr : atrs) {
              map.put(atr.getAttributeKey(), atr.getAttributeValue());
          }
          return new VO(map);
	}

	/**
	 * Returns the account's SERVICE_TYPE, or -1 when the account is not found.
	 */
	public int getRunAsGroupServiceOrgType(long zsoid) throws IAMException, ResourceException {
    	AccountsProto.Account.AppAccount app = Accounts.getAppAccountURI(getZaid(zsoid), zsoid).GET();
    	if (app == null) {
    		return -1;
    	}
    	return app.getServiceType();
	}
	
	/**
	 * Refuses service-org calls on a ZAAID whose ZAID record has auth type PORTAL, logging SEVERE
	 * and throwing Z121. It runs only when "throw.exception.invalid.apiusage" is "true".
	 */
	public static void isValidServiceOrgAPIUsage(int orgType, long zsoid) throws IAMException {
	    if ("true".equals(AccountsConfiguration.getConfiguration("throw.exception.invalid.apiusage", "false"))) {
	        try {
	            // The ZAID record is found through its ZAAID sub-resource, filtered on this zsoid.
	            AgentResourceProto.ZAID zaid = (AgentResourceProto.ZAID) AgentResource.getZAIDURI().addSubResource(AgentResource.RESOURCE.ZAAID.table()).getQueryString().setCriteria(new Criteria(AgentResource.RESOURCE.ZAAID.ZAAID, zsoid)).build().GET();
	            if ((zaid != null) && (zaid.getAuthType().equalsIgnoreCase("PORTAL"))) {
	                String msg = "Invalid API Usage found for " + zsoid + " : " + orgType;
	                LOGGER.log(Level.SEVERE, msg, new Exception());
	                throw new IAMException(IAMException.IAMErrorCode.Z121); 
	            }
	        } catch (ResourceException re) {
	            // The Z121 thrown above is caught by this handler, so IAMException is re-thrown
	            // here; any other lookup failure is only logged, and the call is allowed.
	            if (re instanceof IAMException) {
	                throw (IAMException)re;
	            }
	            LOGGER.log(Level.WARNING, "Exception occured when fetching zaid for zaaid {0}, {1}", new Object[] {zsoid, re});
	        }
        }
	}
	
	/**
	 * Same portal check as isValidServiceOrgAPIUsage, except the ZAID record is matched through
	 * its ZUID sub-resource with this zuid.
	 */
	public static void isValidServiceOrgAPIUsageForZUID(int orgType, long zuid) throws IAMException {
	    if ("true".equals(AccountsConfiguration.getConfiguration("throw.exception.invalid.apiusage", "false"))) {
	        try {
	            AgentResourceProto.ZAID zaid = (AgentResourceProto.ZAID) AgentResource.getZAIDURI().addSubResource(AgentResource.RESOURCE.ZUID.table()).getQueryString().setCriteria(new Criteria(AgentResource.RESOURCE.ZUID.ZUID, zuid)).build().GET();
	            if ((zaid != null) && (zaid.getAuthType().equalsIgnoreCase("PORTAL"))) {
	                String msg = "Invalid API Usage found for " + zuid + " : " + orgType;
	                LOGGER.log(Level.SEVERE, msg, new Exception());
	                throw new IAMException(IAMException.IAMErrorCode.Z121); 
	            }
	        } catch (ResourceException re) {
	            if (re instanceof IAMException) {
	                throw (IAMException)re;
	            }
	            LOGGER.log(Level.WARNING, "Exception occured when fetching zaid for zuid {0}, {1}", new Object[] {zuid, re});
	        }
	    }
	}
}

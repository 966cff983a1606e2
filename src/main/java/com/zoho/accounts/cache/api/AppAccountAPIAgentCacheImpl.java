/*
 * Serves app-account, member, invitation and SAML data from the APPACCOUNT memcache region,
 * implementing AppAccountAPIAgentCache on top of AgentCache. Single-object getters read one key
 * and cast the stored protobuf message, or return null when the lookup yields nothing. List
 * getters first read a comma-separated index string and build one key per entry. They fetch those
 * keys in one multi-get and sort each entry into a hit, a cached null marker that is dropped, or a
 * miss; misses are loaded through the underscore-prefixed methods on getAppAccountAPI() and added
 * to the result. SAML lookups keyed only by app id take the org from IAMUtil.getCurrentUserOrg().
 */
package com.zoho.accounts.cache.api;

import com.adventnet.iam.AppAccountAPIAgentCache;
import com.adventnet.iam.Arg;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.UserEmail;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account.AppAccount;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountFinancialSettings;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountLogo;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountPolicy;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountPreference;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.AccountMember;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration;
import com.zoho.accounts.AccountsProto.Account.AppAccount.SAMLSpApp;
import com.zoho.accounts.AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppAttribute;
import com.zoho.accounts.AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppLogo;
import com.zoho.accounts.AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpUser;
import com.zoho.accounts.AccountsProto.Account.Invitation;
import com.zoho.accounts.AccountsProto.Account.Invitation.InvitationDetails;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.cache.MemCacheUtil;
import com.google.protobuf.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppAccountAPIAgentCacheImpl extends AgentCache implements AppAccountAPIAgentCache {

	/**
	 * Passes a null zaid to AgentCache; methods here that need the account id (getAccountMembers)
	 * read it back through getZaid().
	 */
	public AppAccountAPIAgentCacheImpl() {
		super(null);
	}

	/**
	 * Binds this cache view to the given account id, which getAccountMembers later hands to
	 * MemCacheUtil.loadAccountMember.
	 */
	public AppAccountAPIAgentCacheImpl(String zaid) {
		super(zaid);
	}
	
	@Override
	public AppAccount getAppAccount(int type, long zaaid) throws IAMException {
		Message message = MemCacheUtil.getMessageForAgentCache(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAppAccountKey(zaaid));
		if(message == null) { return null; }
		return (AppAccount) message;
	}

	@Override
	public AccountMember getAccountMember(int type, long zaaid, long zuid, String serviceName) throws IAMException {
		Message message = MemCacheUtil.getMessageForAgentCache(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAccountMemberKey(zaaid, zuid, serviceName));
		if(message == null) { return null; }
		return (AccountMember)message;
	}

	@Override
	public boolean isServiceAdmin(long zuid) throws IAMException {
		// The flag counts only when the cached string is exactly "true" (case-sensitive), so
		// "TRUE", an absent value or any other text all give false.
		String value = MemCacheUtil.getStringForAgentCache(MemCacheConstants.APPACCOUNT, MemCacheConstants.getIsServiceAdminKey(zuid));
		return "true".equals(value);
	}
	
	@Override
	public boolean validateRunAsAppAccount(int type,long zaaid,long zuid,String serviceName)throws IAMException{
		AccountMember  accMember = getAppAccountAPI().getAccountMember(type, zaaid, zuid, serviceName);		
		if(accMember != null){
			AppAccount account = getAppAccountAPI().getAppAccount(type, zaaid);
			return account.getAccountStatus() == 1 && accMember.getIsActive() == 1;
		}		
		return false;
	}
	
	@Override
	public long getZaid(int type, long zaaid) throws IAMException {
		// The zaid is cached as a string under the zaaid-to-zaid key; a null lookup is reported as
		// -1, which callers such as getAppAccountCount test for.
		String zaid = MemCacheUtil.getStringForAgentCache(MemCacheConstants.APPACCOUNT, MemCacheConstants.getZAAIDZAIDKey(zaaid));
		if(zaid == null) { return -1L; }
		return IAMUtil.getLong(zaid);
	}

	@Override
	public List<UserEmail> getAppAccountEmails(int type, long zaaid) throws IAMException {
		// Emails are not cached under this region; the request goes to the user API with the zaaid
		// standing in as the user id argument.
		return getUserAPI().getUserEmail(zaaid);
	}

	@Override
	public List<AppAccount> getAllAppAccountsForService(int type, String serviceName, long zuid) throws IAMException {
		// The cached value is a comma-separated list of zaaids, e.g. "101,102" becomes two ids
		// passed on to getAllAppAccount.
		String value = MemCacheUtil.getStringForAgentCache(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAllAppAccountsForAppKey(serviceName, zuid));
		if(value == null) { return null; }
		String zaaids[] = value.split(",");
		return getAllAppAccount(type,zaaids,zuid);
	}
	@Override
	public List<AppAccount> getAllAppAccountsCredentialsForService(int type, String serviceName, long zuid)throws IAMException{
		// Same zaaid index as getAllAppAccountsForService, but the ids are resolved through the
		// credentials keys instead of the plain app-account keys.
		String value = MemCacheUtil.getStringForAgentCache(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAllAppAccountsForAppKey(serviceName, zuid));
		if(value == null) { return null; }
		String zaaids[] = value.split(",");
		return getAllAppAccountCredentails(type,zaaids,zuid);
	}

	/**
	 * Resolves each zaaid to an AppAccount with its credentials, then attaches the user's
	 * services; every id string must parse as a long or Long.parseLong throws
	 * NumberFormatException before any lookup.
	 */
	private List<AppAccount> getAllAppAccountCredentails(int type,String[] zaaids,long zuid ) throws IAMException {
		// Keys are built in input order so the single MemCacheUtil.get call below fetches every id
		// in one round trip.
		MemCacheKey[] aaKeys = new MemCacheKey[zaaids.length];
		int ki = 0;
		for(String zaaidStr : zaaids) {
			long zaaid = Long.parseLong(zaaidStr);
			aaKeys[ki] = MemCacheConstants.getAppAccountKeyCredentails(zaaid);
			ki++;
		}
		
		List<Long> missingZaaids = null;
		// Builders, not finished messages, are kept so the per-user services can be appended
		// before building the result.
		Map<Long, AppAccount.Builder> aaBuilderMap = new HashMap<>();
		Map<String, Object> aaMap = MemCacheUtil.get(MemCacheConstants.APPACCOUNT,aaKeys);
		
		for(String zaaidStr : zaaids) {
			long zaaid = Long.parseLong(zaaidStr);
			// The multi-get result is keyed by the key string, so the key is rebuilt here to look
			// up each id's raw value.
			Arg arg = MemCacheUtil.convertToArg( (String) aaMap.get(MemCacheConstants.getAppAccountKeyCredentails(zaaid).getKey()) );
			AppAccount aa = null;
			// Three outcomes: a cached null marker is skipped entirely (never reloaded), a null
			// Arg marks a miss to load from the API, and anything else is a hit decoded into a
			// builder.
			if(!MemCacheUtil.isNullValue(arg)) {
				if(arg == null) {
					if(missingZaaids == null) { missingZaaids = new ArrayList<>(); }
					missingZaaids.add(zaaid);
				}
				else {
					aa = (AppAccount)MemCacheUtil.convertToMessage(arg);
					aaBuilderMap.put(zaaid, aa.toBuilder());
				}
			}
		}
		
		if(missingZaaids != null) {
			// load cache misses from the API in batches of 1000
			int n = missingZaaids.size()/1000;
			for(int i=0;i<=n;i++) {
				int start = (i*1000);
				int end = start+1000;
				end = end > missingZaaids.size() ? missingZaaids.size() : end;
				// Loaded accounts are keyed by the zaaid inside each returned message, not by the
				// requested id, so an id the API does not return simply has no builder.
				List<AppAccount> appAccounts = getAppAccountAPI()._getAppAccountsCredentails(type,missingZaaids.subList(start,end).toArray(new Long[end-start]));
				if(appAccounts != null) {
					for(AppAccount aa : appAccounts) {
						aaBuilderMap.put(IAMUtil.getLong(aa.getZaaid()), aa.toBuilder());
					}
				}
			}
		}
		
		// The result follows the input id order; an id is included only when the user has a
		// service list for it and a builder exists.
		List<AppAccount> aas = new ArrayList<AppAccount>(aaBuilderMap.size());
		for(String zaaidStr :zaaids) {
			long zaaid = Long.parseLong(zaaidStr);
			 // Service lists come from getAppAccountAPI().getAppAccountService per id, one call
			 // each, after all accounts are gathered.
			 List<AppAccountService> appServiceList = getAppAccountAPI().getAppAccountService(type, zaaid, zuid);
			 if(appServiceList != null) {
				 // The builder can be null when the id was neither cached nor returned by the API,
				 // or was a cached null marker; such an id is left out of the result.
				 AppAccount.Builder appBuilder = aaBuilderMap.get(zaaid);
				 if(appBuilder == null) { continue; }
				 for(AppAccountService aps : appServiceList) {
					 appBuilder.addAppAccountService(aps.toBuilder());
				 }
				 aas.add(appBuilder.build());
			 }
		}
		return aas;
	
	}
	/**
	 * Same hit, null-marker and miss handling as the credentials variant, but uses the plain
	 * app-account keys and loads all misses in one _getAppAccounts call with no batching.
	 */
	public List<AppAccount> getAllAppAccount(int type,String[] zaaids,long zuid) throws IAMException {
		MemCacheKey[] aaKeys = new MemCacheKey[zaaids.length];
		int ki = 0;
		for(String zaaidStr : zaaids) {
			long zaaid = Long.parseLong(zaaidStr);
			aaKeys[ki] = MemCacheConstants.getAppAccountKey(zaaid);
			ki++;
		}
		
		List<Long> missingZaaids = null;
		Map<Long, AppAccount.Builder> aaBuilderMap = new HashMap<>();
		Map<String, Object> aaMap = MemCacheUtil.get(MemCacheConstants.APPACCOUNT,aaKeys);
		
		for(String zaaidStr : zaaids) {
			long zaaid = Long.parseLong(zaaidStr);
			Arg arg = MemCacheUtil.convertToArg( (String) aaMap.get(MemCacheConstants.getAppAccountKey(zaaid).getKey()) );
			AppAccount aa = null;
			if(!MemCacheUtil.isNullValue(arg)) {
				if(arg == null) {
					if(missingZaaids == null) { missingZaaids = new ArrayList<>(); }
					missingZaaids.add(zaaid);
				}
				else {
					aa = (AppAccount)MemCacheUtil.convertToMessage(arg);
					aaBuilderMap.put(zaaid, aa.toBuilder());
				}
			}
		}
		
		if(missingZaaids != null) {
			// Every missing id goes in a single request regardless of how many there are.
			List<AppAccount> appAccounts = getAppAccountAPI()._getAppAccounts(type,missingZaaids.toArray(new Long[missingZaaids.size()]));
			if(appAccounts != null) {
				for(AppAccount aa : appAccounts) {
					aaBuilderMap.put(IAMUtil.getLong(aa.getZaaid()), aa.toBuilder());
				}
			}
		}
		
		// As in the credentials variant, output order follows the zaaids argument and ids without
		// services or without a builder are dropped.
		List<AppAccount> aas = new ArrayList<AppAccount>(aaBuilderMap.size());
		for(String zaaidStr :zaaids) {
			long zaaid = Long.parseLong(zaaidStr);
			 List<AppAccountService> appServiceList = getAppAccountAPI().getAppAccountService(type, zaaid, zuid);
			 if(appServiceList != null) {
				 AppAccount.Builder appBuilder = aaBuilderMap.get(zaaid);
				 if(appBuilder == null) { continue; }
				 for(AppAccountService aps : appServiceList) {
					 appBuilder.addAppAccountService(aps.toBuilder());
				 }
				 aas.add(appBuilder.build());
			 }
		}
		return aas;
		
	}

	@Override
	public long getDefaultZaaid(int type, long zuid, String serviceName) throws IAMException {
		// Delegates to the four-argument overload through getAppAccountAPI(), fixing the
		// environment to PRODUCTION.
		return getAppAccountAPI().getDefaultZaaid(type,zuid,serviceName,AccountsConstants.Environment.PRODUCTION.getasInt());
	}
	
	@Override
	public long getDefaultZaaid(int type,long zuid,String serviceName,int environment) throws IAMException {
		// The default zaaid is keyed by user, service and environment; a null lookup becomes -1.
		String zaaid = MemCacheUtil.getStringForAgentCache(MemCacheConstants.APPACCOUNT, MemCacheConstants.getDefaultAppAccountKey(zuid, serviceName,environment));
		if(zaaid == null) { return -1L; }
		return IAMUtil.getLong(zaaid);
	}
	
	@Override
	public List<AppAccountService> getAppAccountServices(int type, long zaaid) throws IAMException {
		// Reads the list of service names registered on the app account, e.g. "crm,desk" gives two
		// per-service keys.
		String value = MemCacheUtil.getStringForAgentCache(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAllAppAccountsServiceKey(zaaid));
		if(value == null) { return null; }
		String[] serviceNames = value.split(",");
		MemCacheKey[] aasKeys = new MemCacheKey[serviceNames.length];
		int ki = 0;
		for(String sName : serviceNames) {
			aasKeys[ki] = MemCacheConstants.getAppAccountsServiceKey(zaaid, sName);
			ki++;
		}
		
		List<String> missingServices = null;
		List<AppAccountService> aasList = new ArrayList<AppAccountService>();
		// Cached services are added in index order as they are read; services loaded for misses
		// are appended afterwards, so the final order can differ from the index order.
		Map<String, Object> aaMap = MemCacheUtil.get(MemCacheConstants.APPACCOUNT,aasKeys);
		for(String sName : serviceNames) {
			Arg arg = MemCacheUtil.convertToArg( (String) aaMap.get(MemCacheConstants.getAppAccountsServiceKey(zaaid, sName).getKey()) );
			AppAccountService aa = null;
			if(!MemCacheUtil.isNullValue(arg)) {
				if(arg == null) {
					if(missingServices == null) { missingServices = new ArrayList<String>(); }
					missingServices.add(sName);
				}
				else {
					aa = (AppAccountService)MemCacheUtil.convertToMessage(arg);
					aasList.add(aa);
				}
			}
		}
		if(missingServices != null) {
			// Misses are resolved in one call that takes the zaaid and the missing service names.
			List<AppAccountService> appAccountsService = getAppAccountAPI()._getAppAccountServices(type,zaaid,missingServices.toArray(new String[missingServices.size()]));
			if(appAccountsService != null) {
				for(AppAccountService aas:appAccountsService) {
					aasList.add(aas);
				}
			}
		}
		return aasList;
	}

	@Override
	public AccountsProto.Account.AppAccount.AppAccountService getAppAccountService(int type, long zaaid, String serviceName) throws IAMException {
		Message message = MemCacheUtil.getMessageForAgentCache(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAppAccountsServiceKey(zaaid, serviceName));
		if(message == null) { return null; }
		return (AppAccountService) message;
	}
	
	@Override
	public List<AppAccountService> getAppAccountService(int type, long zaaid, long zuid) throws IAMException {
		// The service names come from the member index for this user and app account, the same key
		// getAccountMember(type, zaaid, zuid) reads.
		String value = MemCacheUtil.getStringForAgentCache(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAllAccountsMemberForUser(zaaid, zuid));
		if(value == null) { return null; }
		String[] serviceNames = value.split(",");
		MemCacheKey[] aasKeys = new MemCacheKey[serviceNames.length];
		int ki = 0;
		for(String sName : serviceNames) {
			// Uses the user-scoped service keys, so the services returned are this user's view
			// rather than the account-wide ones from getAppAccountServices.
			aasKeys[ki] = MemCacheConstants.getAppAccountsServiceKeyForUser(zaaid, zuid, sName);
			ki++;
		}
		
		List<String> missingServices = null;
		List<AppAccountService> aasList = new ArrayList<AppAccountService>();
		Map<String, Object> aaMap = MemCacheUtil.get(MemCacheConstants.APPACCOUNT,aasKeys);
		for(String sName : serviceNames) {
			Arg arg = MemCacheUtil.convertToArg( (String) aaMap.get(MemCacheConstants.getAppAccountsServiceKeyForUser(zaaid, zuid, sName).getKey()) );
			AppAccountService aa = null;
			if(!MemCacheUtil.isNullValue(arg)) {
				if(arg == null) {
					if(missingServices == null) { missingServices = new ArrayList<String>(); }
					missingServices.add(sName);
				}
				else {
					aa = (AppAccountService)MemCacheUtil.convertToMessage(arg);
					aasList.add(aa);
				}
			}
		}
		if(missingServices != null) {
			// This _getAppAccountServices overload also takes the zuid so misses are loaded for
			// the same user.
			List<AppAccountService> appAccountsService = getAppAccountAPI()._getAppAccountServices(type,zaaid,zuid,missingServices.toArray(new String[missingServices.size()]));
			if(appAccountsService != null) {
				for(AppAccountService aas:appAccountsService) {
					aasList.add(aas);
				}
			}
		}
		return aasList;
	}
	
	@Override
	public List<AccountMember> getAccountMember(int type, long zaaid, long zuid) throws IAMException {
		// Shares the per-user service-name index with getAppAccountService(type, zaaid, zuid) and
		// resolves each name to that user's AccountMember.
		String value = MemCacheUtil.getStringForAgentCache(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAllAccountsMemberForUser(zaaid, zuid));
		if(value == null) { return null; }
		String[] serviceNames = value.split(",");
		MemCacheKey[] amKeys = new MemCacheKey[serviceNames.length];
		int ki = 0;
		for(String sName : serviceNames) {
			amKeys[ki] = MemCacheConstants.getAccountMemberKey(zaaid, zuid, sName);
			ki++;
		}
		
		List<String> missingServices = null;
		List<AccountMember> aasList = new ArrayList<AccountMember>();
		Map<String, Object> aaMap = MemCacheUtil.get(MemCacheConstants.APPACCOUNT,amKeys);
		for(String sName : serviceNames) {
			Arg arg = MemCacheUtil.convertToArg( (String) aaMap.get(MemCacheConstants.getAccountMemberKey(zaaid, zuid, sName).getKey()) );
			AccountMember aa = null;
			if(!MemCacheUtil.isNullValue(arg)) {
				if(arg == null) {
					if(missingServices == null) { missingServices = new ArrayList<String>(); }
					missingServices.add(sName);
				}
				else {
					aa = (AccountMember)MemCacheUtil.convertToMessage(arg);
					aasList.add(aa);
				}
			}
		}
		if(missingServices != null) {
			// Members loaded for misses are appended after the cached ones, in whatever order the
			// API returns them.
			List<AccountMember> appAccountsService = getAppAccountAPI()._getAccountMember(type,zaaid,zuid,missingServices.toArray(new String[missingServices.size()]));
			if(appAccountsService != null) {
				aasList.addAll(appAccountsService);
			}
		}
		return aasList;
	}
	
	@Override
	public List<AccountMember> getAccountMembers(int type, long zaaid, String appName, int appMemberStaus , int start, int limit) throws IAMException {
		// The member list key combines app account, app name and member status; its cached value
		// is a comma-separated id list.
		MemCacheKey appMemberKeys = MemCacheConstants.getAccountMemberListKey(zaaid, appName, appMemberStaus);
		String zidlist = MemCacheUtil.getStringForAgentCache(MemCacheConstants.APPACCOUNT,appMemberKeys);
		if(zidlist != null) {
			// Paging by start and limit is applied inside MemCacheUtil.loadAccountMember over the
			// id list, using the zaid held by this cache view.
			return MemCacheUtil.loadAccountMember(getZaid(), type, zaaid, appName, zidlist, start, limit);
		}
		// A null lookup of the id list returns null rather than an empty list.
		return null;
	}
	
	@Override
	public List<AccountMember> getAccountMembers(int type, long zaaid, String appName, int appMemberStatus, String zarid, int start, int limit) throws IAMException {
		// Same as the other overload, with zarid added to the list key so the id list is narrowed
		// to that value.
		MemCacheKey appMemberKeys = MemCacheConstants.getAccountMemberListKey(zaaid, appName, appMemberStatus,zarid);
		String zidlist = MemCacheUtil.getStringForAgentCache(MemCacheConstants.APPACCOUNT,appMemberKeys);
		if(zidlist != null) {
			return MemCacheUtil.loadAccountMember(getZaid(), type, zaaid, appName, zidlist, start, limit);
		}
		return null;
	}
	
	@Override
	public AppAccount getAppAccountByScreenName(int orgType,long zoid, String serviceName, String screenName) throws IAMException {
		// Two-step lookup: the screen-name key gives a zaaid string, which is then used to read
		// the app account itself; either lookup coming back null gives null.
		String zaaid = MemCacheUtil.getStringForAgentCache(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAppAccountByScreenNameKey(zoid, serviceName, screenName));
		if(zaaid == null) { return null; }
		
		Message message = MemCacheUtil.getMessageForAgentCache(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAppAccountKey(IAMUtil.getLong(zaaid)));
		if(message == null) { return null; }
		return (AppAccount)message;
	}
	
	@Override
	public Invitation getAppAccountInvitation(int type, long zaaid, String emailId, String serviceName) throws IAMException {
		Message message = MemCacheUtil.getMessageForAgentCache(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAppAccountInvitationForServiceKey(zaaid, emailId,serviceName));
		if(message == null) { return null; }
		return (Invitation)message;
	}
	
	@Override
	public List<Invitation> getAppAccountInvitations(int type, long zaaid,String serviceName) throws IAMException {
		// The invitation index for a service holds comma-separated email ids, each with its own
		// invitation key.
		String value = MemCacheUtil.getStringForAgentCache(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAppAccountInvitationForServiceListKey(zaaid, serviceName));
		if(value == null) { return null; }
		String[] emailIDS = value.split(",");
		MemCacheKey[] invKeys = new MemCacheKey[emailIDS.length];
		int ki = 0;
		for(String email : emailIDS) {
			invKeys[ki] = MemCacheConstants.getAppAccountInvitationForServiceKey(zaaid, email,serviceName);
			ki++;
		}
		
		List<String> missingEmailIDS = null;
		List<Invitation> invList = new ArrayList<Invitation>();
		Map<String, Object> aaMap = MemCacheUtil.get(MemCacheConstants.APPACCOUNT,invKeys);
		for(String email : emailIDS) {
			Arg arg = MemCacheUtil.convertToArg( (String) aaMap.get(MemCacheConstants.getAppAccountInvitationForServiceKey(zaaid, email,serviceName).getKey()) );
			Invitation inv = null;
			if(!MemCacheUtil.isNullValue(arg)) {
				if(arg == null) {
					if(missingEmailIDS == null) { missingEmailIDS = new ArrayList<String>(); }
					missingEmailIDS.add(email);
				}
				else {
					inv = (Invitation)MemCacheUtil.convertToMessage(arg);
					invList.add(inv);
				}
			}
		}
		if(missingEmailIDS != null) {
			// Missing invitations are loaded in one call with the email ids and service name; the
			// loaded ones are added after the cached ones.
			List<Invitation> missInv = getAppAccountAPI()._getAppAccountInvitations(type,zaaid,missingEmailIDS.toArray(new String[missingEmailIDS.size()]),serviceName);
			if(missInv != null) {
				invList.addAll(missInv);
			}
		}
		return invList;
	}
	
	@Override
	public long getAccountMemeberCount(int type, long zaaid, String serviceName, int status)throws IAMException{
		// Counts entries in the same member list key used by getAccountMembers, e.g. a cached
		// "11,12,13" gives 3; no member records are loaded.
		MemCacheKey appMemberKeys = MemCacheConstants.getAccountMemberListKey(zaaid, serviceName, status);
		String zids = MemCacheUtil.getStringForAgentCache(MemCacheConstants.APPACCOUNT,appMemberKeys);
		if(zids != null){
			String[] zid = zids.split(",");
			return zid.length;
		}
		// A null lookup of the list gives a count of 0.
		return 0L;
	}
	@Override
	public boolean isAppAccountLogoExist(int orgType, long zaaid) throws IAMException {
		MemCacheKey mkey = MemCacheConstants.getAppAccountLogoExistKey(zaaid);
		
		// The flag is stored as text; Boolean.parseBoolean accepts "true" in any case and treats
		// everything else as false.
		String logoExists = MemCacheUtil.getStringForAgentCache(MemCacheConstants.APPACCOUNT, mkey);
		if(logoExists != null){
			return Boolean.parseBoolean(logoExists);
		}
		return false;
	}
	@Override
	public AppAccountLogo getAppAccountLogo(int orgType, String zaaid) throws IAMException {
		
		MemCacheKey mkey = MemCacheConstants.getAppAccountLogoKey(zaaid);
		
		// The casted value is returned as is, so a null lookup comes back as null.
		return (AppAccountLogo) MemCacheUtil.getMessageForAgentCache(MemCacheConstants.APPACCOUNT, mkey);
	}

	@Override
	public List<AppAccount> getAllAppAccountForAccount(int type,String zaid,String serviceName) throws IAMException{
		// The index lists the zaaids for this account and service; each id must be parseable by
		// IAMUtil.getLong to build its key.
		String value = MemCacheUtil.getStringForAgentCache(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAllAppAccountWithServiceForAccount(zaid, serviceName));
		if(value == null) { return null; }
		String[] zaaids = value.split(",");
		MemCacheKey[] appaccKeys = new MemCacheKey[zaaids.length];
		int ki = 0;
		for(String zaaid : zaaids) {
			appaccKeys[ki] = MemCacheConstants.getAppAccountWithServiceKey(IAMUtil.getLong(zaaid), serviceName);
			ki++;
		}
		
		List<String> missingZAAIDS = null;
		List<AppAccount> appList = new ArrayList<AppAccount>();
		Map<String, Object> aaMap = MemCacheUtil.get(MemCacheConstants.APPACCOUNT,appaccKeys);
		// Entries cached as null markers are dropped; ids with no cached value are collected for
		// loading below.
		for(String zaaid : zaaids) {
			Arg arg = MemCacheUtil.convertToArg( (String) aaMap.get(MemCacheConstants.getAppAccountWithServiceKey(IAMUtil.getLong(zaaid), serviceName).getKey()) );
			AppAccount app = null;
			if(!MemCacheUtil.isNullValue(arg)) {
				if(arg == null) {
					if(missingZAAIDS == null) { missingZAAIDS = new ArrayList<String>(); }
					missingZAAIDS.add(zaaid);
				}
				else {
					app = (AppAccount)MemCacheUtil.convertToMessage(arg);
					appList.add(app);
				}
			}
		}
		if(missingZAAIDS != null) {
			// Unlike the other list getters, misses are loaded one id at a time through
			// getAppAccountWithAppAccService, and ids it cannot find are skipped.
			for(String zaaid : missingZAAIDS) {
				AppAccount missapp = getAppAccountAPI().getAppAccountWithAppAccService(type, Long.valueOf(zaaid), serviceName);
				if(missapp != null) {
					appList.add(missapp);
				}
			}
		}
		return appList;	
	}
	@Override
	public AppAccount getAppAccountWithAppAccService(int type, long zaaid, String serviceName) throws IAMException{
		// The key pairs the zaaid with a service name, so the cached account carries that
		// service's data.
		MemCacheKey mkey = MemCacheConstants.getAppAccountWithServiceKey(zaaid, serviceName);
		Message message = MemCacheUtil.getMessageForAgentCache(MemCacheConstants.APPACCOUNT, mkey);
		if(message == null) { return null; }
		return (AppAccount)message;
	}
	
	@Override
	public List<AppAccountPolicy> getAllAppAccountPolicy(int type,long zaaid) throws IAMException {
		// Policies are stored as a single Arg holding the whole list, decoded in one step rather
		// than one key per policy.
		Arg arg = MemCacheUtil.getArgForAgentCache(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAppAccountPolicyKey(zaaid));
		if(arg != null) {
			return MemCacheUtil.convertToMessageList(arg);
		}
		return null;
	}
	@Override
	public AppAccountFinancialSettings getAppAccountFinancialSettings(int type,long zaaid) throws IAMException{
		Message message = MemCacheUtil.getMessageForAgentCache(MemCacheConstants.APPACCOUNT,MemCacheConstants.getAppAccountFinancialSettingsKey(zaaid));
		if(message == null) {
			return null;
		}
		return (AppAccountFinancialSettings)message;
		}

	
	@Override
	public AppAccountPreference getAppAccountPreference(int type, long zaaid) throws IAMException {
		Message message = MemCacheUtil.getMessageForAgentCache(MemCacheConstants.APPACCOUNT,MemCacheConstants.getAppAccountPreferenceKey(zaaid));
		if(message == null) {
			return null;
		}
		return (AppAccountPreference)message;
	}

	@Override
	public AppAccountConfiguration getAppAccountConfiguration(int orgType, long zaaid, String serviceName, String configName) throws IAMException {
		Message message = MemCacheUtil.getMessageForAgentCache(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAppAccountConfigKey(zaaid,serviceName, configName));
		if(message == null) { return null; }
		return (AppAccountConfiguration)message;
	}

	@Override
	public List<InvitationDetails> getInvitaions(int type, long zaaid, String appName) throws IAMException{
		// Each email in the invitation-details index has its own key under the zaaid and app name.
		String value = MemCacheUtil.getStringForAgentCache(MemCacheConstants.APPACCOUNT, MemCacheConstants.getInvitationDetailsListKey(zaaid, appName));
		if(value == null) { return null; }
		String[] emails = value.split(",");
		MemCacheKey[] invEmailsKeys = new MemCacheKey[emails.length];
		int ki = 0;
		for(String email : emails) {
			invEmailsKeys[ki] = MemCacheConstants.getInvitationDetailsKey(zaaid, appName, email);
			ki++;
		}
		List<String> missingEmails = null;
		List<InvitationDetails> appList = new ArrayList<InvitationDetails>();
		Map<String, Object> aaMap = MemCacheUtil.get(MemCacheConstants.APPACCOUNT,invEmailsKeys);
		for(String email : emails) {
			Arg arg = MemCacheUtil.convertToArg( (String) aaMap.get(MemCacheConstants.getInvitationDetailsKey(zaaid,appName,email).getKey()));
			InvitationDetails appInv = null;
			if(!MemCacheUtil.isNullValue(arg)) {
				if(arg == null) {
					if(missingEmails == null) { missingEmails = new ArrayList<String>(); }
					missingEmails.add(email);
				}
				else {
					appInv = (InvitationDetails)MemCacheUtil.convertToMessage(arg);
					appList.add(appInv);
				}
			}
		}
		if(missingEmails != null) {
			List<InvitationDetails> missapp =  getAppAccountAPI()._getInvitaions(type, zaaid, appName, missingEmails.toArray(new String[missingEmails.size()]));
			// An empty result from the API adds nothing, the same as a null one.
			if(missapp != null && !missapp.isEmpty()) {
				for(InvitationDetails inv : missapp) {
					appList.add(inv);
				}
			}
		}
		return appList;
	}
	
	@Override
	public InvitationDetails getInvitaion(int type, long zaaid, String appName, String emailID) throws IAMException{
		Message message = MemCacheUtil.getMessageForAgentCache(MemCacheConstants.APPACCOUNT, MemCacheConstants.getInvitationDetailsKey(zaaid, appName, emailID));
		if(message == null) { return null; }
		return (InvitationDetails)message;
	}

	@Override
	public AppAccount getAppAccountDetails(int type , String zaaid,long zuid, String serviceName) throws IAMException { 
		// Checks membership first; without an AccountMember for this user and service, no account
		// details are looked up.
		AccountMember accMem =  getAppAccountAPI().getAccountMember(type, IAMUtil.getLong(zaaid), zuid, serviceName);
		if(accMem != null){
			// Reuses the credentials path with a one-element id array; the list is empty when the
			// account or its services cannot be found, so the first element is returned only when
			// present.
			List<AppAccount> appAccount = getAllAppAccountCredentails(type, new String[] {zaaid}, zuid);
			if(appAccount != null && !appAccount.isEmpty()){
				return appAccount.get(0);
			}
		}
		return null;
	}

	@Override
	public boolean isAppAccountFaviconExist(int type, long zaaid) throws IAMException {
		// The favicon flag is read only when the app account itself resolves; otherwise the answer
		// is false.
		AppAccount apacc = getAppAccountAPI().getAppAccount(type,zaaid );
		if(apacc != null) {
			String isExistTr = MemCacheUtil.getStringForAgentCache(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAppAccountFavIconKey(zaaid));
			// Unlike isServiceAdmin, the comparison ignores case, so "TRUE" also counts.
			if(isExistTr != null && "true".equalsIgnoreCase(isExistTr)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public long getAppAccountCount(int type,long zaaid,String serviceName) throws IAMException{
		 // A blank service name or a zaaid of -1 short-circuits to -1 without touching the cache.
		 if(IAMUtil.isValid(serviceName) && zaaid != -1L){
			 // The zaid is resolved via getAppAccountAPI().getZaid, whose -1 result means no zaid
			 // is cached for this app account.
			 long zaid = getAppAccountAPI().getZaid(type, zaaid);
			 if(zaid == (-1)){
				 return -1L;
			 }
			 String countString = MemCacheUtil.getStringForAgentCache(MemCacheConstants.APPACCOUNT, MemCacheConstants.getAppAccountCountKey(String.valueOf(zaid), serviceName));
			// A count cached as a null marker gives -1, the "unknown" count; an absent key throws the
			// agent cache miss.
			if(countString == null) { return -1L; }
			// The cached count must be a decimal long; any other text makes Long.parseLong throw
			// NumberFormatException.
			return Long.parseLong(countString);
		 }
		 return -1L;
	}
	
	@Override
	public List<SAMLSpUser> getSamlUsers(String appid) throws IAMException {
		// The org comes from the current request's user, so the same app id can give different
		// users per org; with no org there is no key to build and null is returned.
		Org org = IAMUtil.getCurrentUserOrg();
		
		if(org == null) {
			return null;
		}
		
		// The SAML user list is keyed by the org's ZOID and the app id and stored as one Arg
		// holding the whole list.
		MemCacheKey mCacheKey = MemCacheConstants.getSamlUserKey(String.valueOf(org.getZOID()), appid);
		Arg userListStr = MemCacheUtil.getArgForAgentCache(MemCacheConstants.APPACCOUNT, mCacheKey);
		if(userListStr != null) {
			return MemCacheUtil.convertToMessageList(userListStr);
		}
		return null;
	}

	@Override
	public SAMLSpApp getSamlApp(String zaaid, String appid) throws IAMException {
		Message message = MemCacheUtil.getMessageForAgentCache(MemCacheConstants.APPACCOUNT, MemCacheConstants.getSamlSpApp(zaaid, appid));
		// Casting a null lookup yields null, so no separate check is needed here.
		return (SAMLSpApp)message;
	}
	
	/**
	 * Fills the first argument of getSamlSpApp with the current org's ZOID where the two-argument
	 * form takes a zaaid.
	 */
	public SAMLSpApp getSamlApp(String appid) throws IAMException {
		Org org = IAMUtil.getCurrentUserOrg();
		
		if(org == null) {
			return null;
		}
		
		Message message = MemCacheUtil.getMessageForAgentCache(MemCacheConstants.APPACCOUNT, MemCacheConstants.getSamlSpApp(String.valueOf(org.getZOID()), appid));
		if(message == null) { return null; }
		return (SAMLSpApp)message;
	}

	@Override
	public List<SAMLSpApp> getAllSamlApp(String zaaid) throws IAMException {
		MemCacheKey mCacheKey = MemCacheConstants.getSamlSpAppKey(zaaid);
		// The cached value lists app ids separated by commas; each is resolved through
		// getAppAccountAPI().getSamlApp and null results are left out.
		String appListStr = MemCacheUtil.getStringForAgentCache(MemCacheConstants.APPACCOUNT, mCacheKey);
		if(appListStr != null) {
			String appids[] = appListStr.split(",");
			List<SAMLSpApp> appList = new ArrayList<SAMLSpApp>(appids.length);
			for(String appid : appids) {
				SAMLSpApp app = getAppAccountAPI().getSamlApp(zaaid, appid);
				if(app != null) {
					appList.add(app);
				}
			}
			return appList;
		}
		// A null lookup of the id list gives null, while ids that all fail to resolve give an
		// empty list.
		return null;
	}

	@Override
	public List<SAMLSpAppAttribute> getSAMLAttributes(String appid) throws IAMException {
		Org org = IAMUtil.getCurrentUserOrg();
		
		if(org == null) {
			return null;
		}
		
		// Attributes are keyed by the current org's ZOID and the app id, and decoded from a single
		// Arg holding the list.
		MemCacheKey mCacheKey = MemCacheConstants.getSamlSpAppAttributekey(String.valueOf(org.getZOID()), appid);
		Arg attListStr = MemCacheUtil.getArgForAgentCache(MemCacheConstants.APPACCOUNT, mCacheKey);
		if(attListStr != null) {
			return MemCacheUtil.convertToMessageList(attListStr);
		}
		return null;
	}

	@Override
	public boolean isSamlAppLogoExist(String zaaid, String appid) throws IAMException {
		
		MemCacheKey cacheKey = MemCacheConstants.getSamlSpAppLogoExistKey(zaaid, appid);
		String logoExists = MemCacheUtil.getStringForAgentCache(MemCacheConstants.APPACCOUNT, cacheKey);
		// Boolean.parseBoolean returns false for null, so a null lookup reads as no logo.
		return Boolean.parseBoolean(logoExists);
	}
	
	/**
	 * The numeric app id is turned into a string and paired with the current org's ZOID to build
	 * the same key shape as the two-argument form.
	 */
	public boolean isSamlAppLogoExist(long zsaid) throws IAMException {
		Org org = IAMUtil.getCurrentUserOrg();
		if(org == null) {
			return false;
		}
		
		String zoid = String.valueOf(org.getZOID());
		MemCacheKey mkey = MemCacheConstants.getSamlSpAppLogoExistKey(zoid, String.valueOf(zsaid));
		String logoExists = MemCacheUtil.getStringForAgentCache(MemCacheConstants.APPACCOUNT, mkey);
		if(logoExists != null){
			return Boolean.parseBoolean(logoExists);
		}
		return false;
	}

	@Override
	public List<SAMLSpApp> getSamlAppsofUser(String zuid, String zaaid) throws IAMException {
		// The key pairs the app account with the user; the value lists that user's SAML app ids
		// separated by commas.
		MemCacheKey mCacheKey = MemCacheConstants.getSamlUserAppsKey(zaaid, zuid);
		String apps =  MemCacheUtil.getStringForAgentCache(MemCacheConstants.APPACCOUNT, mCacheKey);
		
		List<SAMLSpApp> appList = null;
		if(apps != null) {
			String appids[] = apps.split(",");
			appList = new ArrayList<SAMLSpApp>(appids.length);
			for(String appid : appids) {
				SAMLSpApp app = getAppAccountAPI().getSamlApp(zaaid, appid);
				if(app != null) {
					appList.add(app);
				}
			}
		}
		// Returns null when the app id list comes back null, otherwise a possibly empty list of
		// the apps that resolved.
		return appList;
	}

	@Override
	public String getAccountAttribute(int orgType, long zaaid, String attributeKey) throws IAMException {
		// A blank attribute key returns null before any key is built.
		if (!IAMUtil.isValid(attributeKey)) {
			return null;
		}
		
		MemCacheKey mKey = MemCacheConstants.getAccountAttributeKey(zaaid, attributeKey);
		// The attribute is stored and returned as a plain string with no decoding.
		return MemCacheUtil.getStringForAgentCache(MemCacheConstants.APPACCOUNT, mKey);		
	}
	
	@Override
	public SAMLSpAppLogo getSamlAppLogo(String zsaid) throws IAMException {
		// Without a current org there is no ZOID to form the key, so null is returned.
		Org org = IAMUtil.getCurrentUserOrg();
		if(org == null) {
			return null;
		}
		
		String zoid = String.valueOf(org.getZOID());
		MemCacheKey mkey = MemCacheConstants.getSamlSpAppLogoKey(zoid, zsaid);
		// The logo key is formed from the current org's ZOID and the SAML app id, and the result
		// is cast with no null check, so a null lookup returns null.
		return (SAMLSpAppLogo) MemCacheUtil.getMessageForAgentCache(MemCacheConstants.APPACCOUNT, mkey);
	}
}

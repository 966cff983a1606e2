package com.zoho.iam2.rest;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.VOMap;
import com.adventnet.iam.api.AppAccountInternalAPI;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants.OrgType;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account.AppAccount;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountFinancialSettings;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountLogo;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountPolicy;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountPreference;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.AccountMember;
import com.zoho.accounts.AccountsProto.Account.Invitation;
import com.zoho.accounts.AccountsProto.Account.Invitation.InvitationDetails;
import com.zoho.accounts.AccountsProto.Account.Policy;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.resource.ResourceException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements the app account API by forwarding calls to the internal app account API
 * with the BC org type, along with the helpers that increase and read the app account
 * count policy.
 */
public class AppAccountAPIRestProtoImpl extends Cacheable implements AppAccountInternalAPI {

	public static final Logger LOGGER = Logger.getLogger(AppAccountAPIRestProtoImpl.class.getName());

	@Override
	public boolean changeDefaultAppAccount(long zuid,String serviceName, long defaultZaaid) throws IAMException
	{
		// Every override in this class forwards to Util.appAccountAPI with the BC org type as the
		// first argument. The internal API decides what each return value means and what each
		// exception means.
		return Util.appAccountAPI.changeDefaultAppAccount(OrgType.BCOrgType.getType(), zuid,serviceName, defaultZaaid);
	}

	@Override
	public boolean changeAppAccountDisplayName(long zaaid, String displayName) throws IAMException
	{
		return Util.appAccountAPI.changeAppAccountDisplayName(OrgType.BCOrgType.getType(), zaaid, displayName);
	}

	@Override
	public boolean changeAppAccountScreenName(long zaaid, String screenName) throws IAMException
	{
		return Util.appAccountAPI.changeAppAccountScreenName(OrgType.BCOrgType.getType(), zaaid, screenName);
	}

	@Override
	public boolean updateAppAccountDescription(long zaaid, String description) throws IAMException
	{
		return Util.appAccountAPI.updateAppAccountDescription(OrgType.BCOrgType.getType(), zaaid, description);
	}

	@Override
	public List<Invitation> _getAppAccountInvitations(long zaaid, String[] emailIds,String serviceName) throws IAMException
	{
		return Util.appAccountAPI._getAppAccountInvitations(OrgType.BCOrgType.getType(), zaaid, emailIds,serviceName);
	}

	@Override
	public boolean associateParentAppAccount(long zaaid, long parentZaaid) throws IAMException
	{
		// The parent's service type is looked up without an org type and passed on with the parent
		// id. A missing parent sends -1 and leaves the decision to the internal API.
		AccountsProto.Account.AppAccount parAp = Util.appAccountAPI.getAppAccountInternal(parentZaaid);
		// service type of the parent app account, -1 when it is not found
		int type = (parAp != null)? parAp.getServiceType() : -1;
		return Util.appAccountAPI.associateParentAppAccount(OrgType.BCOrgType.getType(), zaaid, type,parentZaaid);
	}

	@Override
	public boolean disassociateParentAppAccount(long zaaid) throws IAMException
	{
		return Util.appAccountAPI.disassociateParentAppAccount(OrgType.BCOrgType.getType(), zaaid);
	}

	@Override
	public boolean addDomain(long zaaid, String orgDomain, boolean isPrimary, boolean isRegisteredByZoho) throws IAMException
	{
		return Util.appAccountAPI.addDomain(OrgType.BCOrgType.getType(), zaaid, orgDomain, isPrimary, isRegisteredByZoho);
	}

	@Override
	public boolean deleteInvitation(long zaaid, String emailID , String serviceName) throws IAMException
	{
		return Util.appAccountAPI.deleteInvitation(OrgType.BCOrgType.getType(), zaaid, emailID,serviceName);
	}

	@Override
	public boolean closeAppAccountService(long zaaid, String serviceName) throws IAMException
	{
		return Util.appAccountAPI.closeAppAccountService(OrgType.BCOrgType.getType(), zaaid, serviceName);
	}

	@Override
	public boolean disableAppAccountService(long zaaid, String serviceName, int newStatus) throws IAMException
	{
		return Util.appAccountAPI.disableAppAccountService(OrgType.BCOrgType.getType(), zaaid, serviceName, newStatus);
	}

	@Override
	public boolean addAppAccountPolicy(long zaaid, String policyName, String policyValue) throws IAMException
	{
		return Util.appAccountAPI.addAppAccountPolicy(OrgType.BCOrgType.getType(), zaaid, policyName, policyValue);
	}

	@Override
	public boolean updateAppAccountPolicy(long zaaid, String policyName, String policyValue) throws IAMException
	{
		return Util.appAccountAPI.updateAppAccountPolicy(OrgType.BCOrgType.getType(), zaaid, policyName, policyValue);
	}

	@Override
	public boolean deleteAppAccountPolicy(long zaaid, String policyName) throws IAMException
	{
		return Util.appAccountAPI.deleteAppAccountPolicy(OrgType.BCOrgType.getType(), zaaid, policyName);
	}

	@Override
	public boolean changeAppAccountOwner(long zaaid, long newOwnerZuid) throws IAMException
	{
		return Util.appAccountAPI.changeAppAccountOwner(OrgType.BCOrgType.getType(), zaaid, newOwnerZuid);
	}

	@Override
	public boolean updateAppAccountPreference(long zaaid,AppAccountPreference appAccountPreference) throws IAMException
	{
		return Util.appAccountAPI.updateAppAccountPreference(OrgType.BCOrgType.getType(), zaaid, appAccountPreference);
	}

	@Override
	public boolean updateAppAccountFinancialSettings(long zaaid,AppAccountFinancialSettings appAccountFinancialSettings) throws IAMException
	{
		return Util.appAccountAPI.updateAppAccountFinancialSettings(OrgType.BCOrgType.getType(), zaaid,appAccountFinancialSettings);
	}

	@Override
	public boolean updateInvitedRoleDetails(long zaaid, String emailID, String serviceName , String appAccountRoleName, int orgRole) throws IAMException
	{
		return Util.appAccountAPI.updateInvitedRoleDetails(OrgType.BCOrgType.getType(), zaaid, emailID,serviceName, appAccountRoleName,orgRole);
	}
	
	@Override
	public boolean syncUserToAccountMember(long zaaid, long zid, int zidType, String serviceName, String zidAppAccountServiceName, boolean syncUsersInitially) throws IAMException {
		return Util.appAccountAPI.syncUserToAccountMember(OrgType.BCOrgType.getType(), zaaid, zid, zidType, serviceName,zidAppAccountServiceName, syncUsersInitially);
	}
	
	@Override
	public boolean removeAccountMemberSync(long zaaid, long zid,int zidType, String serviceName, String zidAppAccountServiceName) throws IAMException {
		return Util.appAccountAPI.removeAccountMemberSync(OrgType.BCOrgType.getType(),zaaid, zid, zidType, serviceName,zidAppAccountServiceName);
	}

	@Override
	public void removeAllAccountMemberSync(long zaaid, String serviceName) throws IAMException {
		// Unlike the other mutating calls, this returns no status. Failures surface only as
		// IAMException.
		Util.appAccountAPI.removeAllAccountMemberSync(OrgType.BCOrgType.getType(), zaaid, serviceName);
	}

	@Override
	public boolean addAppAccountConfiguration(long zaaid, String serviceName, String configName, String configValue) throws IAMException
	{
		return Util.appAccountAPI.addAppAccountConfiguration(OrgType.BCOrgType.getType(), zaaid, serviceName, configName, configValue);
	}

	@Override
	public boolean updateAppAccountConfiguration(long zaaid, String serviceName, String configName, String configValue) throws IAMException
	{
		return Util.appAccountAPI.updateAppAccountConfiguration(OrgType.BCOrgType.getType(), zaaid, serviceName, configName, configValue);
	}

	@Override
	public boolean deleteAppAccountConfiguration(long zaaid, String serviceName, String configName) throws IAMException
	{
		return Util.appAccountAPI.deleteAppAccountConfiguration(OrgType.BCOrgType.getType(), zaaid, serviceName, configName);
	}

	@Override
	public boolean updateInvitaion(long zaaid, String appName, String emailID , int status, String roleName, int orgRole, String invitationDetails) throws IAMException
	{
		return Util.appAccountAPI.updateInvitaion(OrgType.BCOrgType.getType(), zaaid, appName,emailID ,status, roleName,orgRole,invitationDetails);
	}

	@Override
	public boolean updateIsExposed(long zaaid, int isExposed) throws IAMException
	{
		return Util.appAccountAPI.updateIsExposed(OrgType.BCOrgType.getType(), zaaid, isExposed);
	}

	@Override
	public List<InvitationDetails> _getInvitaions(long zaaid, String appName, String[] emailIDs) throws IAMException
	{
		return Util.appAccountAPI._getInvitaions(OrgType.BCOrgType.getType(), zaaid, appName,emailIDs);
	}

	@Override
	public boolean inviteUserToAppAccount(long zaaid, String emailID, String firstName , String lastName, String appName, String roleName, String ipAddress, String acceptURL, String rejectURL, int idp, int userOrgRole, boolean sendMail, VOMap<Object> customParam, String invitationDetails) throws IAMException
	{
		return Util.appAccountAPI.inviteUserToAppAccount(OrgType.BCOrgType.getType(),zaaid, emailID,firstName, lastName,appName, roleName, ipAddress,acceptURL,rejectURL,idp,userOrgRole,sendMail,customParam,invitationDetails);
	}

	@Override
	public boolean associateDirectoryAppAccount(long zaaid, long directoryZaaid) throws IAMException
	{
		return Util.appAccountAPI.associateDirectoryAppAccount(OrgType.BCOrgType.getType(), zaaid,directoryZaaid);
	}

	@Override
	public boolean disassociateDirectoryAppAccount(long zaaid) throws IAMException
	{
		return Util.appAccountAPI.disassociateDirectoryAppAccount(OrgType.BCOrgType.getType(), zaaid);
	}

	@Override
	public boolean deleteAppAccountLogo(long zaaid) throws IAMException
	{
		return Util.appAccountAPI.deleteAppAccountLogo(OrgType.BCOrgType.getType(), zaaid);
	}

	@Override
	public boolean deleteAppAccountFavicon(long zaaid) throws IAMException
	{
		return Util.appAccountAPI.deleteAppAccountFavicon(OrgType.BCOrgType.getType(), zaaid);
	}

	@Override
	public AppAccount getAppAccount(long zaaid) throws IAMException
	{
		return Util.appAccountAPI.getAppAccount(OrgType.BCOrgType.getType(), zaaid);
	}

	@Override
	public AccountMember getAccountMember(long zaaid, long zuid, String serviceName) throws IAMException
	{
		return Util.appAccountAPI.getAccountMember(OrgType.BCOrgType.getType(), zaaid, zuid, serviceName);
	}

	@Override
	public List<AppAccount> getAllAppAccountsForService(String serviceName, long zid) throws IAMException
	{
		return Util.appAccountAPI.getAllAppAccountsForService(OrgType.BCOrgType.getType(), serviceName, zid);
	}

	@Override
	public boolean validateRunAsAppAccount(long appAccountId, long zuid, String serviceName) throws IAMException
	{
		return Util.appAccountAPI.validateRunAsAppAccount(OrgType.BCOrgType.getType(), appAccountId, zuid, serviceName);
	}

	@Override
	public long getDefaultZaaid(long zid, String serviceName) throws IAMException
	{
		return Util.appAccountAPI.getDefaultZaaid(OrgType.BCOrgType.getType(), zid, serviceName);
	}

	@Override
	public long getZaid(long zaaid) throws IAMException
	{
		return Util.appAccountAPI.getZaid(OrgType.BCOrgType.getType(), zaaid);
	}

	@Override
	public List<UserEmail> getAppAccountEmails(long zaaid) throws IAMException
	{
		return Util.appAccountAPI.getAppAccountEmails(OrgType.BCOrgType.getType(), zaaid);
	}

	@Override
	public List<AppAccountService> getAppAccountServices(long zaaid) throws IAMException
	{
		return Util.appAccountAPI.getAppAccountServices(OrgType.BCOrgType.getType(), zaaid);
	}

	@Override
	public AppAccountService getAppAccountService(long zaaid, String serviceName) throws IAMException
	{
		return Util.appAccountAPI.getAppAccountService(OrgType.BCOrgType.getType(), zaaid, serviceName);
	}

	@Override
	public List<AppAccountService> getAppAccountService(long zaaid, long zuid) throws IAMException
	{
		return Util.appAccountAPI.getAppAccountService(OrgType.BCOrgType.getType(), zaaid, zuid);
	}

	@Override
	public List<AccountMember> getAccountMember(long zaaid, long zuid) throws IAMException
	{
		return Util.appAccountAPI.getAccountMember(OrgType.BCOrgType.getType(), zaaid, zuid);
	}

	@Override
	public List<AccountMember> getAccountMembers(long oid, String serviceName, int appMemberStatus,	int start, int limit) throws IAMException
	{
		// The start and limit values are passed through unchanged, so paging bounds are enforced
		// by the internal API.
		return Util.appAccountAPI.getAccountMembers(OrgType.BCOrgType.getType(), oid, serviceName,appMemberStatus,start,limit);
	}

	@Override
	public AppAccount getAppAccountByScreenName(long zoid, String serviceName, String screenName) throws IAMException
	{
		return Util.appAccountAPI.getAppAccountByScreenName(OrgType.BCOrgType.getType(), zoid, serviceName, screenName);
	}

	@Override
	public Invitation getAppAccountInvitation(long zaaid, String emailID, String appName) throws IAMException
	{
		return Util.appAccountAPI.getAppAccountInvitation(OrgType.BCOrgType.getType(),zaaid, emailID, appName);
	}

	@Override
	public List<Invitation> getAppAccountInvitations(long zaaid, String serviceName) throws IAMException
	{
		return Util.appAccountAPI.getAppAccountInvitations(OrgType.BCOrgType.getType(), zaaid, serviceName);
	}

	@Override
	public long getAccountMemeberCount(long zaaid, String serviceName, int  appMemberStatus) throws IAMException
	{
		return Util.appAccountAPI.getAccountMemeberCount(OrgType.BCOrgType.getType(), zaaid, serviceName, appMemberStatus);
	}

	@Override
	public List<AppAccount> getAllAppAccountForAccount(String zaid, String serviceName) throws IAMException
	{
		// Here the account id is passed as a String, unlike the long ids used elsewhere in this
		// class.
		return Util.appAccountAPI.getAllAppAccountForAccount(OrgType.BCOrgType.getType(), zaid,serviceName);
	}

	@Override
	public AppAccount getAppAccountWithAppAccService(long zaaid, String serviceName) throws IAMException
	{
		return Util.appAccountAPI.getAppAccountWithAppAccService(OrgType.BCOrgType.getType(), zaaid, serviceName);
	}

	@Override
	public boolean isAppAccountLogoExist(long zaaid) throws IAMException
	{
		return Util.appAccountAPI.isAppAccountLogoExist(OrgType.BCOrgType.getType(), zaaid);
	}

	@Override
	public List<AppAccountPolicy> getAllAppAccountPolicy(long zaaid) throws IAMException
	{
		return Util.appAccountAPI.getAllAppAccountPolicy(OrgType.BCOrgType.getType(), zaaid);
	}

	@Override
	public List<AppAccount> getAllAppAccountsCredentialsForService(String serviceName, long zuid) throws IAMException
	{
		return Util.appAccountAPI.getAllAppAccountsCredentialsForService(OrgType.BCOrgType.getType(), serviceName, zuid);
	}

	@Override
	public AppAccountPreference getAppAccountPreference(long zaaid) throws IAMException
	{
		return Util.appAccountAPI.getAppAccountPreference(OrgType.BCOrgType.getType(),zaaid);
	}

	@Override
	public AppAccountFinancialSettings getAppAccountFinancialSettings(long zaaid) throws IAMException
	{
		return Util.appAccountAPI.getAppAccountFinancialSettings(OrgType.BCOrgType.getType(), zaaid);
	}

	@Override
	public com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration getAppAccountConfiguration(long zaaid, String serviceName, String configName) throws IAMException
	{
		return Util.appAccountAPI.getAppAccountConfiguration(OrgType.BCOrgType.getType(), zaaid,serviceName, configName);
	}

	@Override
	public List<InvitationDetails> getInvitaions(long zaaid, String appName) throws IAMException
	{
		return Util.appAccountAPI.getInvitaions(OrgType.BCOrgType.getType(), zaaid, appName);
	}

	@Override
	public InvitationDetails getInvitaion(long zaaid, String appName, String emailID) throws IAMException
	{
		return Util.appAccountAPI.getInvitaion(OrgType.BCOrgType.getType(), zaaid, appName, emailID);
	}

	@Override
	public AppAccount getAppAccountDetails(String zaaid, long zuid, String serviceName) throws IAMException
	{
		// The zaaid is a String here and is forwarded as given.
		return Util.appAccountAPI.getAppAccountDetails(OrgType.BCOrgType.getType(), zaaid, zuid, serviceName);
	}

	@Override
	public boolean isAppAccountFaviconExist(long appAccountId) throws IAMException
	{
		return Util.appAccountAPI.isAppAccountFaviconExist(OrgType.BCOrgType.getType(), appAccountId);
	}

	@Override
	public AppAccountLogo getAppAccountLogo(String zaaid) throws IAMException
	{
		// The zaaid is taken as a String here, unlike deleteAppAccountLogo and
		// isAppAccountLogoExist, which take a long.
		return Util.appAccountAPI.getAppAccountLogo(OrgType.BCOrgType.getType(),zaaid);
	}

	/**
	 * Stores the number of app accounts allowed for a service as a policy on the owning account.
	 * The type argument is accepted but not read here.
	 */
	public void increaseAppAccountCount(int type, long zaaid, String serviceName, int count) throws IAMException
	{
		// A blank service name or a zaaid of -1 returns quietly without writing anything and
		// without raising AA116. The count range is only checked once both ids are usable.
		if (!IAMUtil.isValid(serviceName) || zaaid == -1)
			return;
		// Resolves the account id that owns this app account; the count policy is stored per
		// account, so every app account under the same account shares one count per service.
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if (!IAMUtil.isValid(zaid)) return;
		// Accepts only counts from 1 up to the configured APPACCOUNT_COUNT_LIMIT, inclusive. Zero,
		// negative values and anything above the limit fall through to AA116. For example, with a
		// limit of 50, 50 is stored and 51 is rejected.
		if (count <=  AccountsConfiguration.APPACCOUNT_COUNT_LIMIT.toIntValue() && count > 0)
		{
			// The policy key is the service name followed by the literal suffix.
			// getAppAccountCount reads the same key, so the two strings must stay identical. The
			// count is stored as its decimal string form.
			Policy appAccPol = Policy.newBuilder().setPolicyKey(serviceName + "_APP_ACCOUNT_COUNT_SUFIX").setPolicyValue(count+"").build();
			try
			{
				// POSTONPUT writes the policy whether or not it already exists. The stored value
				// is replaced by count, not added to it, so callers pass the new total.
				Accounts.getPolicyURI(zaid, serviceName + "_APP_ACCOUNT_COUNT_SUFIX").POSTONPUT(appAccPol);
			}
			catch(ResourceException e)
			{
				LOGGER.log(Level.WARNING,"Exception while increasing appaccount policy",e);
				// Converts the resource failure into an IAMException and passes it to the caller,
				// so a failed write is never silently ignored.
				com.zoho.accounts.internal.util.Util.throwIAMException(e);
			}
		}
		else
		{
			throw new IAMException(IAMErrorCode.AA116);
		}
	}

	/**
	 * Returns the allowed app account count for a service. It returns -1 when the inputs or the
	 * account id are unusable, or when no value can be resolved. The type argument is not read.
	 */
	public long getAppAccountCount(int type, long zaaid, String serviceName) throws IAMException {
		if (!IAMUtil.isValid(serviceName) || zaaid == -1)
			return -1;
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		// A zaaid that cannot be mapped to an account yields -1, the same result as invalid input.
		// Callers cannot tell the two cases apart.
		if (!IAMUtil.isValid(zaid)) return -1;
		long count = -1;
		try
		{
			// An explicit per-account policy overrides every configured default.
			Policy policy = Accounts.getPolicyURI(zaid, serviceName + "_APP_ACCOUNT_COUNT_SUFIX").GET();
			if (policy != null)
			{
				// Long.parseLong throws NumberFormatException on a non-numeric stored value. That
				// exception is not a ResourceException, so it is not caught here.
				count = Long.parseLong(policy.getPolicyValue());
			}
			else
			{
				String confName = "default.appaccount.service.count";
				String defaultCount = "10";

				// The lookup order is: the per-service configuration first, then the global
				// configuration, then "10". A null from the service lookup means it is not set.
				String appConfig = AppConfiguration.getConfiguration(serviceName,"default.appaccount.count",null);

				appConfig = appConfig != null ? appConfig : AccountsConfiguration.getConfiguration(confName, defaultCount);

				// The result stays -1 when the resolved configuration value is not valid, for
				// example when it is empty.
				if (Util.isValid(appConfig))
				{
					count = Long.parseLong(appConfig);
				}

			}
		}
		catch(ResourceException e)
		{
			LOGGER.log(Level.WARNING,"Exception while fetching appaccount policy",e);
			// On a resource failure this throws instead of returning. It only falls through to
			// return -1 if throwIAMException returns normally.
			com.zoho.accounts.internal.util.Util.throwIAMException(e);
		}
		return count;
	}
}

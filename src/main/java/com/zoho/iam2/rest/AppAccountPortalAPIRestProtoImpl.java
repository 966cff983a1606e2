/*
 * Serves app-account reads and writes by calling REST resources that exchange protobuf messages,
 * and turns the returned protos into IAM value objects through ProtoToZliteUtil. Most operations
 * first load the app account through the shared Util.appAccountVOAPI and pass it to
 * validateAppAccountStatus, which rejects a missing account with AA103 and a status other than 1
 * with AA111. They then hand the work to the OrgModelPortalUtil held in the util field, or they
 * build resource URIs through Accounts and call RestProtoUtil directly. The only instance state is
 * that helper. Domain, join-request, external-member, iterator and app-password operations all
 * throw UnsupportedOperationException.
 */
package com.zoho.iam2.rest;

import com.adventnet.iam.AccountMember;
import com.adventnet.iam.Address;
import com.adventnet.iam.AppAccount;
import com.adventnet.iam.AppAccountVOAPI;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Invitation;
import com.adventnet.iam.ServiceOrgDomain;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.VO;
import com.adventnet.iam.VOMap;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.util.CSUtil;
import com.google.protobuf.Message;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * AppAccountVOAPI implementation on top of Cacheable. Its membership, invitation, default-account
 * and sync operations keep their own state only in remote resources, so two instances behave the
 * same way.
 */
public class AppAccountPortalAPIRestProtoImpl extends Cacheable implements AppAccountVOAPI
{
	/**
	 * Used only for warnings and severe entries on paths that swallow an exception: favicon
	 * checks, custom-parameter conversion, removal of duplicate invitation details and paging
	 * during user sync.
	 */
	private static final Logger LOGGER = Logger.getLogger(AppAccountPortalAPIRestProtoImpl.class.getName());

	/**
	 * Per-instance helper that does most proto-level reads and writes; every method that does not
	 * build its own URI goes through it.
	 */
	private OrgModelPortalUtil util = new OrgModelPortalUtil();

	@Override
	public AppAccount getAppAccount(int orgType, long zaaid) throws IAMException
	{
		// Converts whatever util returns and runs no status validation, unlike the three-argument
		// getAppAccount overload.
		return ProtoToZliteUtil.toAppAccount(util.getAppAccount(orgType, zaaid));
	}
	
	@Override
	public List<AppAccount> getAllAppAccounts(int orgType, long zuid) throws IAMException
	{
		// A null list from util is passed straight through as null.
		List<AccountsProto.Account.AppAccount> appAccounts = util.getAllAppAccounts(orgType, zuid);
		if(appAccounts == null)
		{
			return null;
		}
		List<com.adventnet.iam.AppAccount> result = new ArrayList<com.adventnet.iam.AppAccount>();
		for(AccountsProto.Account.AppAccount app: appAccounts)
		{
			result.add(ProtoToZliteUtil.toAppAccount(app));
		}
		// An empty result also becomes null, so callers get null both when util returned nothing
		// and when it returned an empty list.
		return result.isEmpty() ? null : result;
	}
	
	@Override
	public List<AppAccount> getAppAccounts(int orgType, long zuid) throws IAMException 
	{
                // Goes through the shared Util.appAccountVOAPI instead of util. The list it
                // returns is filtered in place, so it must be modifiable, or iterator.remove
                // throws UnsupportedOperationException.
                List<AppAccount> appAccounts = Util.appAccountVOAPI.getAllAppAccounts(orgType, zuid);
                if (appAccounts == null)
                {
                    return null;
                }
                // An explicit Iterator is needed because removing from the list inside a for-each
                // loop would throw ConcurrentModificationException.
                Iterator<AppAccount> iterator = appAccounts.iterator();
                while (iterator.hasNext())
                {
                    if (!iterator.next().isEnabled())
                    {
                        iterator.remove();
                    }
                }
                // Example: three accounts with two disabled gives a list of one; if all three are
                // disabled the emptied list becomes null.
                return appAccounts.isEmpty() ? null : appAccounts;
	}
	
	/**
	 * Role-filtered variant. Unlike getAllAppAccounts, it returns an empty list as is rather than
	 * null.
	 */
	public List<AppAccount> getAppAccounts(int orgType, long zuid, String zarid) throws IAMException
	{
		List<AccountsProto.Account.AppAccount> appAccounts = util.getAppAccounts(orgType, zuid, zarid);
		if(appAccounts == null)
		{
			return null;
		}
		List<com.adventnet.iam.AppAccount> result = new ArrayList<com.adventnet.iam.AppAccount>(appAccounts.size());
		for(AccountsProto.Account.AppAccount appAccount : appAccounts)
		{
			result.add(ProtoToZliteUtil.toAppAccount(appAccount));
		}
		return result;
	}

	@Override
	public List<AppAccount> getAppAccounts(int orgType, Long[] zaaids) throws IAMException
	{
		// Plain delegation to _getAppAccounts, which does the batch lookup and conversion.
		return _getAppAccounts(orgType, zaaids);
	}

	public VOMap<List<Long>> getZAAIDS(int orgType, Long[] zuids) throws IAMException
	{
    		// Returns util's map unchanged, keyed as util builds it, with a list of ids per entry.
    		return util.getZIDS(orgType, zuids);
	}

	public AppAccount getAppAccount(int orgType, long zaaid, long zuid) throws IAMException
	{
		// The account is validated first, so a missing or inactive account fails with AA103 or
		// AA111 before the member-scoped read is made.
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		validateAppAccountStatus(appAcc);
		return ProtoToZliteUtil.toAppAccount(util.getAppAccount(orgType, zaaid, zuid));
		
	}
	
	public List<AppAccount> getAppAccountsForZAID(int orgType, long zaid) throws IAMException
	{
		// Runs no status validation, so the result depends only on what util returns for the zaid.
		List<AccountsProto.Account.AppAccount> apps = util.getAppAccountsForZAID(orgType, zaid);
		if(apps == null)
		{
			return null;
		}
		List<com.adventnet.iam.AppAccount> result = new ArrayList<com.adventnet.iam.AppAccount>(apps.size());
		for(AccountsProto.Account.AppAccount app : apps)
		{
			result.add(ProtoToZliteUtil.toAppAccount(app));
		}
		return result;
	}
	
	public List<UserEmail> getAppAccountEmails(int orgType, long zaaid) throws IAMException
	{
		// Emails are read through the user API, with zaaid passed as the key.
		return Util.USERAPI.getUserEmail(zaaid);
	}

	@Override
	public AccountMember getMember(int orgType, long zaaid, long zuid) throws IAMException
	{
		// The account must exist and have status 1 before the member record is fetched and
		// converted.
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		validateAppAccountStatus(appAcc);
		return ProtoToZliteUtil.toAccountMember(util.getMember(orgType, zaaid, zuid));
	}

	public long getMemberCount(int orgType,long zaaid) throws IAMException
	{
		// Passes -1 as the status argument to the shared API's three-argument count.
		return Util.appAccountVOAPI.getMemberCount(orgType, zaaid,-1);
	}
	
	@Override
	public long getMemberCount(int orgType,long zaaid, int status) throws IAMException
	{
		// Validates the account and then passes the status filter through to util.getMemberCount
		// unchanged.
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		validateAppAccountStatus(appAcc);
		return util.getMemberCount(orgType, zaaid, status);
	}

	public boolean isMember(int orgType, long zaaid, long zuid) throws IAMException
	{
		// True for any member record at all, active or not; validateRunAsAppAccount adds the
		// isActive check.
		return Util.appAccountVOAPI.getMember(orgType, zaaid, zuid) != null;
	}

        public boolean isAppAccountLogoExist(int orgType, long zaaid) throws IAMException
	{
		return util.isAppAccountLogoExist(orgType, zaaid);
	}

	public boolean isAppAccountFaviconExist(int orgType, long zaaid) throws IAMException	
	{
		try
		{
			// A missing account gives false. Any exception from the lookup or the file check,
			// IAMException included, is logged and also gives false, so nothing is thrown from
			// here.
			if(Util.appAccountVOAPI.getAppAccount(orgType, zaaid) == null)
			{
				return false;
			}
			// The favicon file name is built from the FAVICON size, the APPACCOUNT type and the
			// zaaid as a string. deleteAppAccountFavicon uses the same scheme.
			return AccountsSetup.getInstance().isDFileExist(PhotoUtil.Size.FAVICON.getFileName(PhotoUtil.Type.APPACCOUNT, String.valueOf(zaaid)));
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING,"AppAccount FavIcon check failed", e);
		}
		return false;
	}
	
	public VOMap<Object> getAppAccountLogoInfo(int orgType, long zaaid) throws IAMException
	{
		return util.getAppAccountLogoInfo(orgType, zaaid);
	}

	public VO getAppAccountPolicies(int orgType, long zaaid) throws IAMException
	{
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		validateAppAccountStatus(appAcc);
		// Policies are stored under the owning organisation, so the URI needs the account's ZOID
		// as well as zaaid. That is why the account is loaded and validated first.
		AccountsProto.Account.AppAccount.AppAccountPolicy[] pols = (AccountsProto.Account.AppAccount.AppAccountPolicy[]) RestProtoUtil.GETS(Accounts.getAppAccountPolicyURI(appAcc.getZOID(), zaaid));
		if(pols == null)
		{
			return null;
		}
		// Each policy becomes one key/value entry. If a key repeats, the later policy overwrites
		// the earlier one, and an empty array yields an empty VO rather than null.
		Map<String,Object> map = new HashMap<String,Object>(pols.length);
		for(AccountsProto.Account.AppAccount.AppAccountPolicy policy : pols)
		{
			map.put(policy.getPolicyKey(), policy.getPolicyValue());
		}
		return new VO(map);
	}
	
	public Address getAppAccountAddress(int orgType, long zaaid, int addressType) throws IAMException
	{
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		validateAppAccountStatus(appAcc);
		// The address type is passed through unchanged after the status check.
		return util.getAddress(orgType, zaaid, addressType);
	}

	@Override
	public Invitation getAppAccountInvitation(int orgType, long zaaid, String emailId) throws IAMException
	{
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		validateAppAccountStatus(appAcc);
		// Limits invitation details to this zaaid and to the service name derived from orgType.
		// The same criteria also filters the attached sub-resource, so only matching details come
		// back.
		Criteria detCrt = new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.ZAAID, zaaid).and(Accounts.RESOURCE.INVITATIONDETAILS.APP_NAME,ServiceOrgUtil.getServiceNameFromOrgType(orgType, true,true));
		// Invitations are keyed by email under the organisation (ZOID), not under the app account.
		AccountsProto.Account.Invitation inv  = RestProtoUtil.GET(Accounts.getInvitationURI(appAcc.getZOID(),emailId)
						.getQueryString()
						.setCriteria(detCrt)
						.addSubResource(Accounts.RESOURCE.INVITATIONDETAILS.table(),detCrt)
						.build());
		if(inv == null)
		{
			return null;
		}
		// Only the first matching detail is converted. This relies on the criteria having matched
		// at least one detail for the invitation.
		return ProtoToZliteUtil.toInvitation(String.valueOf(appAcc.getZOID()),inv,inv.getInvitationDetails(0));
	}
	
	@Override
	public List<Invitation> getAppAccountInvitations(int orgType, long zaaid) throws IAMException
	{
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		validateAppAccountStatus(appAcc);
		Criteria detCrt = new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.ZAAID, zaaid).and(Accounts.RESOURCE.INVITATIONDETAILS.APP_NAME,ServiceOrgUtil.getServiceNameFromOrgType(orgType, true,true));
		// Same filtering as getAppAccountInvitation, but it fetches every invitation of the
		// organisation that has a detail for this zaaid and service.
		AccountsProto.Account.Invitation[] inv = (AccountsProto.Account.Invitation[]) RestProtoUtil.GETS(Accounts.getInvitationURI(appAcc.getZOID())
						.getQueryString()
						.setCriteria(detCrt)
						.addSubResource(Accounts.RESOURCE.INVITATIONDETAILS.table(),detCrt)
						.build());
        if(inv == null)
        {
            return null;
        }
		ArrayList<Invitation> invs = new ArrayList<Invitation>(inv.length);
		// The organisation id string is computed once and reused for every converted invitation.
		String zaid = String.valueOf(appAcc.getZOID());
		for(AccountsProto.Account.Invitation in : inv)
		{
			invs.add(ProtoToZliteUtil.toInvitation(zaid,in, in.getInvitationDetails(0)));
		}
		return invs;
	}

	@Override
	public boolean validateRunAsAppAccount(int orgType, long zaaid, long zuid) throws IAMException
	{
		// Checks only the membership record and its active flag; the app account's own status is
		// not validated here.
		AccountMember member = Util.appAccountVOAPI.getMember(orgType, zaaid, zuid);
		return member != null && member.isActive();
	}

	public List<com.adventnet.iam.AppAccount> getAppAccounts(int orgType, long zaid, long zuid, String zarid) throws IAMException, ResourceException
	{
		// The zaid, zuid and zarid filters are all resolved by util; the result is converted one
		// entry at a time.
		List<AccountsProto.Account.AppAccount> apps = util.getAppAccounts(orgType, zaid, zuid, zarid);
		if(apps == null)
		{
			return null;
		}
		List<com.adventnet.iam.AppAccount> result = new ArrayList<com.adventnet.iam.AppAccount>(apps.size());
		for(AccountsProto.Account.AppAccount app : apps)
		{
			result.add(ProtoToZliteUtil.toAppAccount(app));
		}
		return result;
	}

	public AppAccount getDefaultAppAccount(int orgType, long zuid) throws IAMException
	{
		// Defaults to the PRODUCTION environment and goes through the shared API, which may land
		// on the three-argument overload below.
		return Util.appAccountVOAPI.getDefaultAppAccount(orgType, zuid,AccountsConstants.Environment.PRODUCTION.getasInt());
	}
	
	@Override
	public AppAccount getDefaultAppAccount(int orgType, long zuid, int environment) throws IAMException
	{
		// util reports "no default" as -1L; any other id is checked further before it is returned.
		Long zaaid = util.getDefaultAppAccount(orgType, zuid, environment);
		if(zaaid != -1L)
		{
			AppAccount ap = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
			// status 1 is an active app account
			if(ap != null && ap.getAccountStatus() == 1)
			{
				// The user must also be an active member of the default account. Otherwise null is
				// returned even though a default is recorded.
				AccountMember mem = Util.appAccountVOAPI.getMember(orgType, ap.getZAAID(), zuid);
				if(mem != null && mem.isActive())
				{
    					return ap;
				}
			}
		}
		return null;
	}

	public List<AccountMember> getMembers(int orgType, long zaaid, int start, int limit) throws IAMException
	{
		// A null zarid is passed, so no role filter is applied.
		return Util.appAccountVOAPI.getMembers(orgType, zaaid, null, start, limit);
	}

	@Override
	public List<AccountMember> getMembers(int orgType, long zaaid, String zarid, int start, int limit) throws IAMException
	{
		// Runs no status validation; the paging values start and limit go straight to util.
		List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> membersProto = util.getMembers(orgType, zaaid, zarid, start, limit);
		if(membersProto == null)
		{
			return null;
		}
		List<AccountMember> members = new ArrayList<AccountMember>(membersProto.size());
		for(AccountsProto.Account.AppAccount.AppAccountService.AccountMember memberProto : membersProto)
		{
			members.add(ProtoToZliteUtil.toAccountMember(memberProto));
		}
		return members;
	}
	
	@Override
	public long addAppAccount(int orgType, AppAccount appAccount) throws IAMException
	{
		// Creates the account with no initial members.
		return addAppAccount(orgType, appAccount, null);
	}
	
	@Override
	public long addAppAccount(int orgType, AppAccount appAccount, List<AccountMember> members) throws IAMException
	{
        // Every member role is checked in convertToMemberProto, so an invalid role throws AA105
        // before util creates anything. A null or empty list reaches util as null.
        return util.addAppAccount(orgType, appAccount, convertToMemberProto(orgType, members));
	}

	@Override
	public boolean changeAppAccountStatus(int orgType, long zaaid, int status) throws IAMException
	{
		// Checks only that the account exists, not its status, so the status of an account that is
		// not active can still be changed.
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		if(appAcc == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.AA103);
		}
		return util.changeAppAccountStatus(orgType, zaaid, status);
	}

	public boolean closeAppAccount(int orgType, long zaaid) throws IAMException
	{
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		if(appAcc == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.AA103);
		}
		// The account is first moved to status 2 through changeAppAccountStatus.
		// util.closeAppAccount runs only if that change succeeded, and the result reports the
		// status change, not the close.
		boolean disabled = changeAppAccountStatus(orgType, zaaid, 2);
		if(disabled)
		{
			util.closeAppAccount(orgType, zaaid);
		}
		return disabled;
	}
	
	@Override
	public boolean addMember(int orgType, long zaaid, long zuid, String zarid) throws IAMException
	{
		// A zuid of -1 is rejected quietly with false rather than an exception.
		if(zuid == -1)
		{
			return false;
		}
		// The role is checked with the three-argument isValidRole before the member object is
		// built; an invalid role throws AA105.
		if(!ServiceOrgUtil.isValidRole(orgType, zarid, true))
		{
			throw new IAMException(IAMException.IAMErrorCode.AA105);
		}
		List<String> zarids = new ArrayList<String>();
		zarids.add(zarid);
		// Wraps the single role in a one-element list and reuses the AccountMember overload, which
		// validates the account.
		return addMember(orgType,zaaid, new AccountMember(String.valueOf(zuid), zarids));
	}
	
	@Override
	public boolean addMember(int orgType, long zaaid, AccountMember member) throws IAMException
	{
		// A null member returns false before any lookup.
		if(member == null)
		{
			return false;
		}
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		validateAppAccountStatus(appAcc);
		// Builds the member proto directly: the zuid as a string plus one role entry per zarid.
		// Roles are not passed through isValidRole on this path.
		AccountsProto.Account.AppAccount.AppAccountService.AccountMember.Builder memberB = AccountsProto.Account.AppAccount.AppAccountService.AccountMember.newBuilder();
		memberB.setZid(String.valueOf(member.getZUID()));
		if(member.getZarids() != null)
		{
			for(String role : member.getZarids())
			{
				memberB.addAccountMemberRole(AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole.newBuilder().setZarid(role));
			}
		}
		// A user type of -1 leaves the proto field unset.
		if(member.getUserType() != -1)
		{
			memberB.setUserType(member.getUserType());
		}
		return util.addMember(orgType, zaaid, memberB.build());
	}

	public boolean addMembers(int orgType, long zaaid, List<AccountMember> members) throws IAMException
	{
		// A null or empty list returns false without touching the account.
		if(members == null || members.isEmpty())
		{
			return false;
		}
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		validateAppAccountStatus(appAcc);
				// convertToMemberProto can throw AA105 for any invalid role, so no member is added
				// when one role is bad.
				return util.addMembers(orgType, zaaid, convertToMemberProto(orgType,members));
	}

	@Override
	public List<AccountMember> _getMembers(int orgType, long zaaid, Long[] zuids) throws IAMException
	{
		// Only existence is checked (AA103); the account's status is not.
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		if(appAcc == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.AA103);
		}
		List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> membersProto = util.getMembers(orgType, zaaid, zuids);
		if(membersProto == null)
		{
			return null;
		}
		List<AccountMember> members = new ArrayList<AccountMember>(membersProto.size());
		for(AccountsProto.Account.AppAccount.AppAccountService.AccountMember memberProto : membersProto)
		{
			members.add(ProtoToZliteUtil.toAccountMember(memberProto));
		}
		return members;
	}

	@Override
	public boolean updateMemberRole(int orgType, long zaaid, long zuid, String zarid) throws IAMException
	{
		// A single user is wrapped in a one-element array so the batch path does the work.
		return updateMembersRole(orgType, zaaid, new Long[]{zuid}, zarid);
	}
	
	@Override
	public boolean updateMembersRole(int orgType, long zaaid, Long[] zuids, String zarid) throws IAMException
	{
		// The account must be active before util changes roles for all listed users.
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		validateAppAccountStatus(appAcc);
		return util.updateMembersRole(orgType, zaaid, zuids, zarid);
	}

	public boolean updateAppAccountPolicy(int orgType, long zaaid, String policyName, String policyValue) throws IAMException
	{
		AppAccount appAc = Util.appAccountVOAPI.getAppAccount(orgType,zaaid);
		validateAppAccountStatus(appAc);
		// The policy proto carries both key and value, addressed under the organisation by policy
		// name. The method returns true whenever this call completes without throwing.
		RestProtoUtil.POSTonPUT(Accounts.getAppAccountPolicyURI(appAc.getZOID(), zaaid, policyName), AccountsProto.Account.AppAccount.AppAccountPolicy.newBuilder().setPolicyKey(policyName).setPolicyValue(policyValue).build());
		return true;
	}

	public boolean deleteAppAccountPolicy(int orgType, long zaaid, String policyName) throws IAMException
	{
		AppAccount appAc = Util.appAccountVOAPI.getAppAccount(orgType,zaaid);
		validateAppAccountStatus(appAc);
		// Result is whatever the DELETE reports for this policy name.
		return RestProtoUtil.DELETE(Accounts.getAppAccountPolicyURI(appAc.getZOID(), zaaid, policyName)) ;
	}

	public boolean updateAppAccountAddress(int orgType, long zaaid, int addressType, Address address) throws IAMException
	{
		// Only existence is checked before util writes the address.
		AppAccount appAc = Util.appAccountVOAPI.getAppAccount(orgType,zaaid);
		if(appAc == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.AA103);
		}
		return util.updateAppAccountAddress(orgType, zaaid, addressType, address);
	}

	@Override
	public List<Invitation> _getAppAccountInvitations(int orgType, long zaaid, String[] emails) throws IAMException
	{
		// Runs the same validation and invitation query as getAppAccountInvitations: details
		// matching this zaaid and service, first detail per invitation.
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		validateAppAccountStatus(appAcc);
		Criteria detCrt = new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.ZAAID, zaaid).and(Accounts.RESOURCE.INVITATIONDETAILS.APP_NAME,ServiceOrgUtil.getServiceNameFromOrgType(orgType, true,true));
		AccountsProto.Account.Invitation[] inv = (AccountsProto.Account.Invitation[]) RestProtoUtil.GETS(Accounts.getInvitationURI(appAcc.getZOID())
						.getQueryString()
						.setCriteria(detCrt)
						.addSubResource(Accounts.RESOURCE.INVITATIONDETAILS.table(),detCrt)
						.build());
		if(inv == null)
		{
			return null;
		}
		ArrayList<Invitation> invs = new ArrayList<Invitation>(inv.length);
		String zaid = String.valueOf(appAcc.getZOID());
		for(AccountsProto.Account.Invitation in : inv)
		{
			invs.add(ProtoToZliteUtil.toInvitation(zaid,in, in.getInvitationDetails(0)));
		}
		return invs;
	}

	@Override
	public boolean updateMemberStatus(int orgType, long zaaid, long zuid, boolean active) throws IAMException, ResourceException
	{
		// Single-user form of updateMembersStatus.
		return updateMembersStatus(orgType, zaaid, new Long[]{zuid}, active);
	}

	@Override
	public boolean updateMembersStatus(int orgType, long zaaid, Long[] zuids, boolean active) throws IAMException, ResourceException
	{
		// Existence is checked, but status is not, so members of an inactive account can still be
		// activated or deactivated.
		AppAccount appAccount = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		if(appAccount == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.AA103);
		}
		return util.updateMembersStatus(orgType, zaaid, zuids, active);
	}

	@Override
	public boolean deleteMember(int orgType, long zaaid, long zuid) throws IAMException, ResourceException
	{
		// Single-user form of deleteMembers.
		return deleteMembers(orgType, zaaid, new Long[]{zuid});
	}

	@Override
	public boolean deleteMembers(int orgType, long zaaid, Long[] zuids) throws IAMException, ResourceException
	{
		// Existence only, so members can be removed from an account that is not active.
		AppAccount appAccount = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		if(appAccount == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.AA103);
		}
		return util.deleteMembers(orgType, zaaid, zuids);
	}

	@Override
	public Iterator<AccountMember> getMembersIterator(int orgType, long zaaid) throws IAMException
	{
		// Iteration over members is not offered by this implementation.
		throw new UnsupportedOperationException("VOIterator is not Supported here.");
	}

	public Iterator<AccountMember> getMembersIterator(int orgType, long zaaid, String zarid) throws IAMException
	{
		throw new UnsupportedOperationException("VOIterator is not Supported here.");
	}
	
	public boolean setDefaultZaaid(int orgType, long zaaid, long zuid) throws IAMException
	{
		// Defaults to the PRODUCTION environment.
		return setDefaultZaaid(orgType, zaaid, zuid, AccountsConstants.Environment.PRODUCTION.getasInt());
	}

	public boolean setDefaultZaaid(int orgType, long defaultZaaid, long zuid, int environment) throws IAMException
	{
		// The environment is normalised first, so the PRODUCTION comparison and the preference key
		// below use the corrected value.
		environment = AccountsConstants.Environment.getValidEnvironment(environment);
		// The app id is checked before the organisation id. A service with no app id fails with
		// AA115 even when the user has no organisation, which would otherwise give O101.
		String zaid = Util.USERAPI.getZAIDFromZUID(String.valueOf(zuid));
		String appID = CSUtil.getServiceAppID(orgType);
		if(appID == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.AA115);
		}
		if(zaid == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.O101);
		}
		// Service-details path, used only for PRODUCTION and only when the configuration flag
		// reads "true" (default "false"). The chosen account is stored in the DefaultAppAccount
		// field of the user's service details.
		if(environment == AccountsConstants.Environment.PRODUCTION.getasInt() && ("true").equals(AccountsConfiguration.getConfiguration("default.servicedetails.migrated","false")))
		{
			if(defaultZaaid == -1)
			{
				// Clearing writes an empty DefaultAppAccount, but only when service details
				// already exist. If they don't, control falls through to the preference path
				// below.
				AccountsProto.Account.User.UserServiceDetails used = RestProtoUtil.GET(Accounts.getUserServiceDetailsURI(zaid,zuid,appID));
				if(used != null)
				{
					return RestProtoUtil.POSTonPUT(Accounts.getUserServiceDetailsURI(zaid,zuid,appID), AccountsProto.Account.User.UserServiceDetails.newBuilder().setAppId(appID).setDefaultAppAccount("").build()) != null;
				}
			}
			else if(zaid != null && RestProtoUtil.GET(Accounts.getAccountMemberURI(zaid,defaultZaaid,orgType,zuid)) != null)
			{
				// Setting requires the user to be a member of the target account and the account
				// to be active. If the user is not a member, the preference path below runs
				// instead.
				validateAppAccountStatus(orgType, defaultZaaid);
				return RestProtoUtil.POSTonPUT(Accounts.getUserServiceDetailsURI(zaid,zuid,appID), AccountsProto.Account.User.UserServiceDetails.newBuilder().setAppId(appID).setDefaultAppAccount(String.valueOf(defaultZaaid)).build()) != null;
			}
		}
		// Preference path: the key depends on the environment, so each environment keeps its own
		// default.
		String key = Util.getDefaultOrgKey(environment);
		AccountsProto.Account.User.UserServiceDetails.UserServicePreference used = RestProtoUtil.GET(Accounts.getUserServicePreferenceURI(zaid,zuid,appID,key));
		// Clearing deletes the preference if one exists. If none exists nothing is written, and
		// the method still returns true.
		if(defaultZaaid == -1)
		{
			if(used != null)
			{
				return RestProtoUtil.DELETE(Accounts.getUserServicePreferenceURI(zaid,zuid,appID,key));
			}
		}
		else if(zaid != null && RestProtoUtil.GET(Accounts.getAccountMemberURI(zaid,defaultZaaid,orgType,zuid)) != null)
		{
			// Membership has already been confirmed by the account-member GET; this checks the
			// target account's status as well.
			validateAppAccountStatus(orgType, defaultZaaid);
			if(used != null)
			{
				// The stored value matching the requested id means nothing changes, and false is
				// returned. Example: stored "500", requested 500 gives false; stored "400" leads
				// to the PUT below and true.
				if(used.getPreferenceValue().equalsIgnoreCase(String.valueOf(defaultZaaid)))
				{
					return false;
				}
				// An existing preference is updated in place with the new id.
				RestProtoUtil.PUT(Accounts.getUserServicePreferenceURI(zaid,String.valueOf(zuid), appID, key), AccountsProto.Account.User.UserServiceDetails.UserServicePreference.newBuilder().setPreferenceKey(key).setPreferenceValue(String.valueOf(defaultZaaid)).build());
			}
			else
			{
				// With no preference yet, a service-details record that already exists gets one
				// new preference. Otherwise a new service-details record is POSTed with the
				// preference nested inside it.
				AccountsProto.Account.User.UserServiceDetails usd = RestProtoUtil.GET(Accounts.getUserServiceDetailsURI(zaid,zuid,appID));
				if(usd == null)
				{
					AccountsProto.Account.User.UserServiceDetails.Builder usdb = AccountsProto.Account.User.UserServiceDetails.newBuilder().setAppId(appID);
					usdb.addUserServicePreference(AccountsProto.Account.User.UserServiceDetails.UserServicePreference.newBuilder().setPreferenceKey(key).setPreferenceValue(String.valueOf(defaultZaaid)));
					RestProtoUtil.POST(Accounts.getUserServiceDetailsURI(zaid,String.valueOf(zuid)), usdb.build());
				}
				else
				{
					RestProtoUtil.POST(Accounts.getUserServicePreferenceURI(zaid,String.valueOf(zuid), appID, key), AccountsProto.Account.User.UserServiceDetails.UserServicePreference.newBuilder().setPreferenceKey(key).setPreferenceValue(String.valueOf(defaultZaaid)).build());
				}
			}
		}
		// Also reached when the user is not a member of defaultZaaid. In that case nothing is
		// written.
		return true;
	}

	public boolean addAppAccountForZaaid(int orgType, long zaaid, long createdBy, List<AccountMember> members, int isExposedToUser, int environment) throws IAMException
	{
		// The account is read directly with a service-type criteria built from the converted org
		// type, not through the shared API. It must exist (AA103) and have status 1 (AA111).
		String zaid = util.getZaid(zaaid);
		AccountsProto.Account.AppAccount aap = RestProtoUtil.GET(Accounts.getAppAccountURI(zaid, zaaid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.APPACCOUNT.SERVICE_TYPE,ServiceOrgUtil.getconvertedOrgType(orgType, true, true))).build());
		if(aap == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.AA103);
		}
		if(aap.getAccountStatus() != 1)
		{
			throw new IAMException(IAMException.IAMErrorCode.AA111);
		}
		// The members go through convertToMemberProto, so an invalid role aborts with AA105 before
		// util creates anything.
		return util.addAppAccountForZaaid(orgType, zaaid, createdBy, convertToMemberProto(orgType, members), isExposedToUser, environment);
	}

	public List<AppAccount> getAllAppAccountsForZaaid(int orgType, long zaaid) throws IAMException
	{
		// Runs no status validation; util's list is converted one entry at a time, and null stays
		// null.
		List<AccountsProto.Account.AppAccount> apps = util.getAllAppAccountsForZaaid(orgType, zaaid);
		if(apps == null)
		{
			return null;
		}
		List<com.adventnet.iam.AppAccount> result = new ArrayList<com.adventnet.iam.AppAccount>(apps.size());
		for(AccountsProto.Account.AppAccount app : apps)
		{
			result.add(ProtoToZliteUtil.toAppAccount(app));
		}
		return result;
	}
	
	public List<AppAccount> _getAppAccounts(int orgType, Long[] zaaids) throws IAMException
	{
		// Batch lookup by id; the proto list is converted in order and sized to match.
		List<AccountsProto.Account.AppAccount> apps = util._getAppAccounts(orgType, zaaids);
		if(apps == null)
		{
			return null;
		}
		List<com.adventnet.iam.AppAccount> result = new ArrayList<com.adventnet.iam.AppAccount>(apps.size());
		for(AccountsProto.Account.AppAccount app : apps)
		{
			result.add(ProtoToZliteUtil.toAppAccount(app));
		}
		return result;
	}
	
	public List<AccountMember> _getAppAccountMembers(int orgType, long zaaid, Long[] zids) throws IAMException
	{
		// The organisation comes from the current client-portal context, not from zaaid, so the
		// query only finds members if zaaid belongs to that organisation.
		String zaid = Util.getCurrentClientPortalZAID();
		// The ids are cast to Object[] so they spread as the IN values. The role sub-resource is
		// added so converted members carry their roles.
		Accounts.AccountMemberURI accMemUri = (Accounts.AccountMemberURI) Accounts.getAccountMemberURI(zaid,zaaid,orgType).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.ZID,Criteria.Comparator.IN,(Object[]) zids)).addSubResource(Accounts.RESOURCE.ACCOUNTMEMBERROLE.table()).build();
		AccountsProto.Account.AppAccount.AppAccountService.AccountMember[] accMembers = (AccountsProto.Account.AppAccount.AppAccountService.AccountMember[]) RestProtoUtil.getAllMessages(accMemUri);
		// Both a null and an empty response give null rather than an empty list.
		if(accMembers != null && accMembers.length > 0)
		{
			List<AccountMember> appMems = new ArrayList<AccountMember>();
			for( AccountsProto.Account.AppAccount.AppAccountService.AccountMember mem : accMembers)
			{
				appMems.add(ProtoToZliteUtil.toAccountMember(mem));
			}
			return appMems;
		}
     	return null;
	}
	
	public boolean updateAppAccountInfo(int orgType, long zaaid, String displayName, String description, int isExposed, int environment) throws IAMException
	{
		// Delegates with no status validation; util applies display name, description, exposure
		// flag and environment.
		return util.updateAppAccountInfo(orgType, zaaid, displayName, description, isExposed,environment);
	}

	@Override
	public boolean updateAppAccountOwner(int orgType, long zaaid, long zuid) throws IAMException
	{
		// Delegates ownership transfer to util without checking the account first.
		return util.updateAppAccountOwner(orgType, zaaid, zuid);
	}

	public boolean associateParentAppAccount(int orgType, long zaaid, int parentzaaidType, long parentZaaid) throws IAMException
	{
		// Parent and directory association are not offered in this implementation.
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
	}

    public boolean associateDirectoryAppAccount(int orgType, long zaaid, long directoryZaaid) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }
	
	public boolean disassociateParentAppAccount(int orgType, long zaaid) throws IAMException
	{
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
	}

    public boolean disassociateDirectoryAppAccount(int orgType, long zaaid) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
}
	
	public boolean addAppAccountEmail(int orgType, long zaaid, String email) throws IAMException
	{
		// Adds the email with no password.
		return addAppAccountEmail(orgType, zaaid, email, null);
	}

	public boolean addAppAccountEmail(int orgType, long zaaid, String email, String password) throws IAMException
	{
		// The account must exist and be active before util adds the email.
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		validateAppAccountStatus(appAcc);
		try
		{
			return util.addAppAccountEmail(orgType, zaaid, email, password);
		}
		catch(ResourceException e)
		{
			// An IAMException raised as a ResourceException is rethrown as is; any other
			// ResourceException is wrapped as Z101 with the original as cause.
			if(e instanceof IAMException)
			{
				throw (IAMException)e;
			}
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
	}

	public boolean deleteAppAccountEmail(int orgType, long zaaid, String email) throws IAMException
	{
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		validateAppAccountStatus(appAcc);
		// The account must be active before util removes the email.
		return util.deleteAppAccountEmail(orgType, zaaid, email);
	}

	public boolean resetAppAccountPassword(int orgType, long zaaid, String password) throws IAMException
	{
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		validateAppAccountStatus(appAcc);
		// The account must be active before util resets the password.
		return util.resetAppAccountPassword(orgType, zaaid, password);
	}

	public boolean deleteAppAccountLogo(int orgType, long zaaid) throws IAMException
	{
		// No status validation. The organisation is resolved from zaaid, and if none is found the
		// method returns false without calling DELETE.
		String zaid = util.getZaid(zaaid);
		if(zaid != null)
		{
			return RestProtoUtil.DELETE(Accounts.getAppAccountLogoURI(zaid,zaaid));
		}
		return false;
	}

	public boolean deleteAppAccountFavicon(int orgType, long zaaid) throws IAMException
	{
		try
		{
			// Uses the same favicon file name as isAppAccountFaviconExist. Any failure is logged
			// and reported as false.
			return AccountsSetup.getInstance().deleteDFile(PhotoUtil.Size.FAVICON.getFileName(PhotoUtil.Type.APPACCOUNT, String.valueOf(zaaid)));
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Delete AppAccount Favicon Failed", e);
		}
		return false;
	}

	@Override
	public boolean inviteUserToAppAccount(int type, Invitation invitation,String ipAddress,VOMap<Object> customParam,boolean sendMail) throws IAMException
	{
		// A null invitation is rejected with Z101 before anything is read.
		if(invitation == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.Z101, "Invalid invitation");
		}
		
		long zaaid = invitation.getZAAID();
		String emailID = invitation.getEmailId();
		int idp = invitation.getIDP();
		// The organisation is resolved from zaaid (O101 if missing), then the account is checked
		// for status 1.
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if(zaid == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.O101);
		}
		
		validateAppAccountStatus(type, zaaid);
		// The user is looked up with the email as given, before it is lowercased below.
		User u = Util.USERAPI.getUser(emailID);
		boolean isMobileNo = IAMUtil.isValidIAMMobileFormat(emailID);
		// A valid email is lowercased. For an unknown user it is also checked against both
		// blocked-domain lists (U112). A mobile number passes as is; anything else fails with
		// U128.
		if(com.zoho.accounts.internal.util.Util.isValidEmailId(emailID))
		{
			emailID = emailID.toLowerCase();
			if(u == null && (IAMUtil.isEmailHavingBlockedEmailDomain(emailID)||DCLUtil.isBlockedEmailDomain(emailID)))
			{
				throw new IAMException(IAMException.IAMErrorCode.U112, IAMUtil.getBlockedEmailDomainsPattern() + " mail id cannot be added");
			}
		}
		else if(!isMobileNo)
		{
			throw new IAMException(IAMException.IAMErrorCode.U128, "Invalid mail-id/iamFormatMobileNo "+emailID);
		}

		// Inviting a user who already belongs to this organisation fails with O114.
		if(u != null && u.getZaid().equals(zaid))
		{
			throw new IAMException(IAMException.IAMErrorCode.O114);
		}
		// An idp of -1 is replaced by the default identity-provider value.
		if(idp == -1)
		{
			idp = AccountsConstants.IdentityProvider.ZOHO.dbValue();
		}
		String retzuid = null;

		AccountsProto.Account.Invitation.InvitationDetails.Builder invDetails = AccountsProto.Account.Invitation.InvitationDetails.newBuilder();
        // The details hold the zaaid, role and service name; accept and reject URLs, org role and
        // args data are copied only when set, and -1 marks an unset org role.
        invDetails.setZaaid(zaaid+"")
                .setRoleName(invitation.getRoleName())
                .setAppName(ServiceOrgUtil.getServiceNameFromOrgType(type, true, true));

        if (Util.isValid(invitation.getAcceptUrl())) {
            invDetails.setAcceptUrl(invitation.getAcceptUrl());
        }
        if (Util.isValid(invitation.getRejectUrl())) {
            invDetails.setRejectUrl(invitation.getRejectUrl());
        }
        if (invitation.getOrgRole() != -1) {
            invDetails.setOrgRole(invitation.getOrgRole());
        }
        if (Util.isValid(invitation.getArgsData())) {
            invDetails.setArgsData(invitation.getArgsData());
        }
		JSONObject job=null;
		// Checks whether an invitation already exists for this email in the organisation, which
		// selects the re-invite branch below.
		AccountsProto.Account.Invitation inv = RestProtoUtil.GET(Accounts.getInvitationURI(zaid,emailID));
		if(customParam != null)
		{
			// The custom parameters become a JSON object. If a put fails partway, the warning is
			// logged and any keys already added are still sent.
			try
			{
				Set<String> keys=customParam.keySet();
				job=new JSONObject();
				for(String key:keys)
					job.put(key,customParam.get(key));
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "Invalid param map", e);
			}
		}
		if(inv != null)
		{
			// an invitation already exists: replace this app account's details and re-send it
			Accounts.InvitationDetailsURI invDetUri = Accounts.getInvitationDetailsURI(zaid,emailID)
							.getQueryString()
							.setCriteria(new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.ZAAID, zaaid))
							.build();
			// Details already recorded for this zaaid are removed first, so the new POST replaces
			// them rather than adding a duplicate. A failed delete is only logged.
			try
			{
				if(invDetUri != null && invDetUri.GET() != null)
				{
					invDetUri.DELETE();
				}
			}
			catch(ResourceException e)
			{
				LOGGER.log(Level.SEVERE,"Exception while deleting the duplicate entry",e);
			}
			// The new details are POSTed. The created resource's instance id is read from the
			// returned URI and then used to fetch those details back.
			URI invu = RestProtoUtil.POST(Accounts.getInvitationDetailsURI(zaid,emailID), invDetails.build());
			retzuid = invu.getResourceInstance();

			AccountsProto.Account.Invitation.InvitationDetails getDet = RestProtoUtil.GET(Accounts.getInvitationDetailsURI(zaid,emailID,retzuid));
            		// The existing invitation is updated with the new IP and idp, with the invite
            		// status reset to 0. The fetched details travel as the INVITATION_DETAILS
            		// attribute.
            		AccountsProto.Account.Invitation.Builder invbuilder = AccountsProto.Account.Invitation.newBuilder()
                    		.setIpAddress(ipAddress)
                    		.setIdp(idp)
                    		.setInviteStatus(0);
				URI invUri =  Accounts.getInvitationURI(zaid,emailID).addAttribute("INVITATION_DETAILS", getDet);
				if(sendMail)
				{
					invUri = invUri.addAttribute("send.mail", "true");
				}
				if(job != null && job.length() > 0)
				{
					invUri = invUri.addAttribute("CUSTOM_PARAM",job);
				}
				invUri.addAttribute("reinvite.restrict", "false");
	     		RestProtoUtil.PUT(invUri, invbuilder.build());
		}
		else
		{
			// A new invitation carries the email, IP and idp, the optional first and last names,
			// and the details nested inside it. It is POSTed under the organisation.
			AccountsProto.Account.Invitation.Builder invbuilder = AccountsProto.Account.Invitation.newBuilder()
                    		.setEmailId(emailID)
                    		.setIpAddress(ipAddress)
                    		.setIdp(idp);
    					if(Util.isValid(invitation.getFirstName()))
					{
						invbuilder.setFirstName(invitation.getFirstName());
					}
					if(Util.isValid(invitation.getLastName()))
					{
						invbuilder.setLastName(invitation.getLastName());
					}
					invbuilder.addInvitationDetails(invDetails);
			URI invUri = Accounts.getInvitationURI(zaid);
			if(sendMail)
			{
				invUri = invUri.addAttribute("send.mail", "true");
			}
			if(job != null && job.length() > 0)
			{
				invUri = invUri.addAttribute("CUSTOM_PARAM",job); 
			}
			URI invu = RestProtoUtil.POST(invUri, invbuilder.build());
			retzuid = invu.getResourceInstance();
		}
		// Success means the last POST returned a resource instance id.
		if(retzuid != null)
		{
			return true;
		}
		return false;
	}

	@Override
	public void inviteUserToAppAccount(int type, List<Invitation> invitations, String ipAddress,VOMap<VOMap<Object>> customParams,boolean sendMail) throws IAMException
	{
		// A null list is a no-op. More than 100 invitations fail with U122 before any invitation
		// is sent.
		if(invitations == null)
		{
			return;
		}
		if(invitations.size() > 100)
		{
			throw new IAMException(IAMException.IAMErrorCode.U122);
		}
		List<String> addedEmailIDS = new ArrayList<String>();
		for(Invitation inv : invitations)
		{
			if(addedEmailIDS.contains(inv.getEmailId()))
			{
				continue;
			}
			VOMap<Object> customParam = null;
			if(customParams != null)
			{
				customParam = (VOMap<Object>)customParams.get(inv.getEmailId());
			}
			// An exception from one invitation ends the loop; invitations already sent are not
			// undone.
			inviteUserToAppAccount(type,inv,ipAddress,customParam,sendMail);
			addedEmailIDS.add(inv.getEmailId());
		}
	}

	/**
	 * Turns members into protos. A null or empty input gives null; any invalid role throws AA105,
	 * so a partial list is never returned; user type -1 leaves the field unset.
	 */
	private List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> convertToMemberProto(int orgType, List<AccountMember> members) throws IAMException
	{
		if(members != null && !members.isEmpty())
		{
			List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> newMembersList = new ArrayList<AccountsProto.Account.AppAccount.AppAccountService.AccountMember>(members.size());
			for(AccountMember member : members)
			{
                AccountsProto.Account.AppAccount.AppAccountService.AccountMember.Builder memberB = AccountsProto.Account.AppAccount.AppAccountService.AccountMember.newBuilder();
 				memberB.setZid(String.valueOf(member.getZUID()));
				if(member.getZarids() != null)
				{
					for(String role : member.getZarids())
					{
						if(!ServiceOrgUtil.isValidRole(orgType, role))
						{
							throw new IAMException(IAMException.IAMErrorCode.AA105);
						}
						memberB.addAccountMemberRole(AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole.newBuilder().setZarid(role));
					}
				}
				if(member.getUserType() != -1)
				{
					memberB.setUserType(member.getUserType());
				}
				newMembersList.add(memberB.build());
			}
			return newMembersList;
		}
		return null;
	}
	
	/**
	 * Shared guard: a null account throws AA103 and a status other than 1 throws AA111, so callers
	 * may use the account afterwards without a null check.
	 */
	public void validateAppAccountStatus(AppAccount appAcc) throws IAMException
	{
		if(appAcc == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.AA103);
		}
		if(appAcc.getAccountStatus() != 1)
		{
			throw new IAMException(IAMException.IAMErrorCode.AA111);
		}
	}

	public void validateAppAccountStatus(int type, long zaaid) throws IAMException
	{
		// Loads the account through the shared API, then applies the same checks.
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(type, zaaid);
		validateAppAccountStatus(appAcc);
	}
	
	public AppAccount getAppAccountByScreenName(int orgType, long zoid, String screenName) throws IAMException
	{
		// An org type that cannot be converted (-1) fails with AA115.
		int porgType = ServiceOrgUtil.getconvertedOrgType(orgType, true, true);
		if(porgType == -1)
        {
			throw new IAMException(IAMException.IAMErrorCode.AA115);
		}
		Criteria screenNameCriteria = new Criteria(Accounts.RESOURCE.APPACCOUNT.SCREEN_NAME, screenName);
		Criteria subSerCriteria = new Criteria(Accounts.RESOURCE.APPACCOUNTSERVICE.SUB_SERVICE_TYPE,orgType);
		// The screen name filters the app account, and the raw orgType filters its service
		// sub-resource as the sub-service type. Only an account with that service matches.
		Accounts.AppAccountURI appUri = (Accounts.AppAccountURI) Accounts.getAppAccountURI(zoid).getQueryString().setCriteria(screenNameCriteria).addSubResource(Accounts.RESOURCE.APPACCOUNTSERVICE.table(),subSerCriteria).build();
		AccountsProto.Account.AppAccount app = RestProtoUtil.GET(appUri);
		if(app != null)
		{
			return ProtoToZliteUtil.toAppAccount(app);
		}
		return null;
    }
	
	public boolean syncUserToAccountMember(int orgType, long zaaid, long zid, int zidType, String zidAppAccountServiceName,boolean syncUsersInitailly) throws IAMException
	{
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		validateAppAccountStatus(appAcc);
		long zaid = appAcc.getZOID();
		// In a development setup the current service's name replaces the derived one, when a
		// current service exists.
		String serviceName = ServiceOrgUtil.getServiceNameFromOrgType(orgType, true,true);
		if(Util.isDevelopmentSetup())
		{
			serviceName = Util.getCurrentService() != null ? Util.getCurrentService().getServiceName() : serviceName;
		}
		URI uri = null;
		Message message = null;
		URI usersUri = null;
		// zidType 34: the source is the organization's users
		if(zidType == 34)
		{
			// The organisation source must be this account's own organisation (O121).
			if(zaid != zid)
			{
				throw new IAMException(IAMException.IAMErrorCode.O121);
			}
			AccountsProto.Account.AccountConfiguration conf = RestProtoUtil.GET(Accounts.getAccountConfigurationURI(zaid,"auto_provision_id"));
			String oldValue = conf != null ?  conf.getConfigValue() : null;

			// The existing auto_provision_id value, possibly null, is merged with this zaaid and
			// service name by CSUtil. The merged value is written further down.
			String polVal = CSUtil.getAddedSyncConfiguration(oldValue,String.valueOf(zaaid),serviceName,true);
			uri = Accounts.getAccountConfigurationURI(String.valueOf(zaid),"auto_provision_id");
			message = AccountsProto.Account.AccountConfiguration.newBuilder().setConfigName("auto_provision_id").setConfigValue(polVal).build();
			usersUri = Accounts.getUserURI(zaid);
		}
		else if(AccountsConstants.OrgType.isAppAccountType(zidType))
		{
			// A source app account must belong to the same organisation as the target, otherwise
			// AA111.
			long zaidZid = Util.appAccountAPI.getZaid(zidType, zid);
			if(zaid != zaidZid)
			{
				throw new IAMException(IAMException.IAMErrorCode.AA111);
			}
			AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration conf = RestProtoUtil.GET(Accounts.getAppAccountConfigurationURI(zaid,zid,zidType,"auto_provision_id"));
			String oldValue = conf != null ?  conf.getConfigValue() : null;

			String polVal = CSUtil.getAddedSyncConfiguration(oldValue,String.valueOf(zaaid),serviceName,true);
			uri = Accounts.getAppAccountConfigurationURI(String.valueOf(zaid),String.valueOf(zid),zidType,"auto_provision_id");
			message = AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration.newBuilder().setConfigName("auto_provision_id").setConfigValue(polVal).build();
			// If the source service record is missing, false is returned before any configuration
			// is written.
			AccountsProto.Account.AppAccount.AppAccountService dAppAcc = RestProtoUtil.GET(Accounts.getAppAccountServiceURI(zaid,zid,zidType));
			if(dAppAcc == null)
			{
				LOGGER.log(Level.WARNING, "Source AppAccount is Not available");
				return false;
			}
			// Source members are read with their roles under the source's own sub-service type.
			usersUri = Accounts.getAccountMemberURI(zaid,zid,dAppAcc.getSubServiceType()).addSubResource(Accounts.RESOURCE.ACCOUNTMEMBERROLE.table());
		}
		// For a zidType that matches neither branch, no configuration is written.
		if(uri != null && message != null)
		{
			RestProtoUtil.POSTonPUT(uri, message);
		}
		// Initial sync runs only if the target service exists. The first page comes from GETS and
		// later pages come from the URI's hasNext/next, each passed to syncUserAsMembers.
		if(syncUsersInitailly)
		{
			AccountsProto.Account.AppAccount.AppAccountService aps = RestProtoUtil.GET(Accounts.getAppAccountServiceURI(zaid,zaaid,orgType));
			if(aps != null)
			{
				Message[] users = RestProtoUtil.GETS(usersUri); 
				syncUserAsMembers(users, String.valueOf(zaid), String.valueOf(zaaid), orgType,zidAppAccountServiceName, zidType); 
				while(usersUri.hasNext())
				{
					try
					{
						users = usersUri.next();
						syncUserAsMembers(users, String.valueOf(zaid), String.valueOf(zaaid), orgType, zidAppAccountServiceName, zidType); 
					}
					catch(ResourceException e)
					{
						LOGGER.log(Level.WARNING,"Exception while syncing users", e);
						// A failed page stops the sync as an IAMException; members added from
						// earlier pages remain.
						throw new IAMException( e.getErrorCodeObj().getErrorCode(), e.getErrorCodeObj().getDescription());
					}
				}
			}
		}	
		return true;
	}

	/**
	 * Re-reads the target service for every page and returns false if it is gone. The page array
	 * is cast by source type: users for 34, account members for app-account types, and nothing for
	 * any other type.
	 */
	private static boolean syncUserAsMembers(Message[] users, String orgID, String orgKey, int orgType, String memberServiceName, int memberServiceType) throws IAMException
	{
		try
		{
			AccountsProto.Account.AppAccount.AppAccountService aps = Accounts.getAppAccountServiceURI(orgID,orgKey, orgType).GET();
			if(aps == null)
			{
				return false;
			}
			if(memberServiceType == 34)
			{
				CSUtil.addUserToAccountMember(orgID,orgKey,orgType,(AccountsProto.Account.User[])users);
			}
			else if(AccountsConstants.OrgType.isAppAccountType(memberServiceType))
			{
				CSUtil.addAccountMemberToAccountMember(orgID, orgKey, orgType,(AccountsProto.Account.AppAccount.AppAccountService.AccountMember[]) users);
			}
		}
		catch(ResourceException e)
		{
			// ResourceException is turned into IAMException, keeping the error code and message.
			throw new IAMException(e.getErrorCodeObj().getErrorCode(), e.getMessage());
		}
		return true;
	}

	public boolean removeAccountMemberSync(int orgType, long zaaid, long zid, int zidType, String zidAppAccountServiceName)  throws IAMException
	{
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		validateAppAccountStatus(appAcc);
		URI uri = null;
		String newpolVal = null;
		Message message = null;
		long zaid = appAcc.getZOID();
		String serviceName = ServiceOrgUtil.getServiceNameFromOrgType(orgType, true,true);
		
		if(Util.isDevelopmentSetup())
		{
			serviceName = Util.getCurrentService() != null ? Util.getCurrentService().getServiceName() : serviceName;
		}
		
		if(zidType == 34)
		{
			if(appAcc.getZOID() != zid)
			{
				throw new IAMException(IAMException.IAMErrorCode.O121);
			}
			AccountsProto.Account.AccountConfiguration conf = RestProtoUtil.GET(Accounts.getAccountConfigurationURI(zaid,"auto_provision_id"));
			if(conf != null)
			{
				// CSUtil removes this zaaid and service from the stored value. The null and empty
				// results are handled at the end of the method.
				newpolVal = CSUtil.getRemovedSyncConfiguration(conf.getConfigValue(),String.valueOf(zaaid),serviceName,true);
				uri = Accounts.getAccountConfigurationURI(String.valueOf(zaid),"auto_provision_id");
				message = AccountsProto.Account.AccountConfiguration.newBuilder().setConfigName("auto_provision_id").setConfigValue(newpolVal).build();
			}
		}
		else if(AccountsConstants.OrgType.isAppAccountType(zidType))
		{
			// The source app account must exist (AA103) and belong to the same organisation
			// (AA111).
			AppAccount syncAcc = Util.appAccountVOAPI.getAppAccount(zidType, zid);
			if(syncAcc == null)
			{
				throw new IAMException(IAMException.IAMErrorCode.AA103);
			}
			if(zaid != syncAcc.getZOID())
			{
				throw new IAMException(IAMException.IAMErrorCode.AA111);
			}
			AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration conf = RestProtoUtil.GET(Accounts.getAppAccountConfigurationURI(zaid,zid,zidType,"auto_provision_id"));
			if(conf != null)
			{
				newpolVal = CSUtil.getRemovedSyncConfiguration(conf.getConfigValue(),String.valueOf(zaaid),serviceName,true);
				uri = Accounts.getAppAccountConfigurationURI(zaid,zid,zidType,"auto_provision_id");
				message = AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration.newBuilder().setConfigName("auto_provision_id").setConfigValue(newpolVal).build();
			}
		}
		// AA114 when zidType matched neither branch, when no configuration was stored, or when
		// CSUtil returned null.
		if(uri == null || newpolVal == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.AA114);
		}
		// A non-empty remainder is written back, and an empty one deletes the configuration
		// record. Both branches return false after the write.
		if(!newpolVal.isEmpty())
		{
			RestProtoUtil.POSTonPUT(uri, message);
			return false;
		}
		else
		{
			RestProtoUtil.DELETE(uri);
			return false;
		}
	}
	
	@Override
	public void removeAllAccountMemberSync(int orgType, long zaaid) throws IAMException
	{
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		validateAppAccountStatus(appAcc);
		
		boolean isOrgSyncRemoved = false;
		boolean isAppAccSyncRemoved = false;
		long zaid = appAcc.getZOID();
		String serviceName = ServiceOrgUtil.getServiceNameFromOrgType(orgType, true,true);
		if(Util.isDevelopmentSetup())
		{
			serviceName = Util.getCurrentService() != null ? Util.getCurrentService().getServiceName() : serviceName;
		}
		AccountsProto.Account.AccountConfiguration orgConf = RestProtoUtil.GET(Accounts.getAccountConfigurationURI(zaid,"auto_provision_id"));
		if(orgConf != null)
		{
			String newpolVal = CSUtil.getRemovedSyncConfiguration(orgConf.getConfigValue(),String.valueOf(zaaid),serviceName,true);
			// A null result from CSUtil leaves that record untouched and does not count as a
			// removal.
			if(newpolVal != null)
			{
				isOrgSyncRemoved = true;
				if(!newpolVal.isEmpty())
				{
					RestProtoUtil.POSTonPUT(Accounts.getAccountConfigurationURI(String.valueOf(zaid),"auto_provision_id"), AccountsProto.Account.AccountConfiguration.newBuilder().setConfigName("auto_provision_id").setConfigValue(newpolVal).build());
				}
				else
				{
					RestProtoUtil.DELETE(Accounts.getAccountConfigurationURI(String.valueOf(zaid),"auto_provision_id"));
				}
			}
		}
		// "_@DOUBLE_SLASH@" matches every app account and service type
		AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration[] appConfs = (AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration[]) RestProtoUtil.GETS(Accounts.getAppAccountConfigurationURI(zaid,"_@DOUBLE_SLASH@" ,"_@DOUBLE_SLASH@" ,"auto_provision_id"));
		if(appConfs != null)
		{
			for(AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration appConf :appConfs)
			{
				String newpolVal = CSUtil.getRemovedSyncConfiguration(appConf.getConfigValue(),String.valueOf(zaaid),serviceName,true);
				if(newpolVal != null)
				{
					isAppAccSyncRemoved = true;
					if(!newpolVal.isEmpty())
					{
						// The parent zaaid and sub-service type of each configuration address the
						// exact record being rewritten or deleted.
						RestProtoUtil.POSTonPUT(Accounts.getAppAccountConfigurationURI(String.valueOf(zaid),appConf.getParent().getZaaid(),appConf.getParent().getSubServiceType(),"auto_provision_id"), AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration.newBuilder().setConfigName("auto_provision_id").setConfigValue(newpolVal).build());
					}
					else
					{
						RestProtoUtil.DELETE(Accounts.getAppAccountConfigurationURI(String.valueOf(zaid),appConf.getParent().getZaaid(),appConf.getParent().getSubServiceType(),"auto_provision_id"));
					}
				}
			}
		}
		// AA114 only when no configuration at either level referenced this zaaid.
		if(!isAppAccSyncRemoved && !isOrgSyncRemoved)
		{
			throw new IAMException(IAMException.IAMErrorCode.AA114);
		}
	}

	@Override
	public boolean deleteInvitation(int orgType, long zaaid, String emailID) throws IAMException
	{
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		validateAppAccountStatus(appAcc);
		String serviceName = ServiceOrgUtil.getServiceNameFromOrgType(orgType, true,true);
		// Only the details for this zaaid and service are deleted, so other accounts' details on
		// the same invitation stay.
		Criteria detCrt = new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.ZAAID, zaaid).and(Accounts.RESOURCE.INVITATIONDETAILS.APP_NAME,serviceName);
		boolean deleteStatus = RestProtoUtil.DELETE(Accounts.getInvitationDetailsURI(appAcc.getZOID(),emailID).getQueryString().setCriteria(detCrt).build());
		if(deleteStatus)
		{
			AccountsProto.Account.Invitation invLis = RestProtoUtil.GET(Accounts.getInvitationURI(appAcc.getZOID(),emailID).addSubResource(Accounts.RESOURCE.INVITATIONDETAILS.table()));
			// The invitation itself is deleted once it has no details left and no from-url. The
			// return value still reports only the detail deletion.
			if(invLis != null && invLis.getInvitationDetailsCount() == 0 && !invLis.hasFromUrl())
			{
				RestProtoUtil.DELETE(Accounts.getInvitationURI(appAcc.getZOID(),emailID));
			}
		}
		return deleteStatus;

	}

	@Override
	public boolean reInviteUserToAppAccount(int orgType, long zaaid,String emailID, String firstName, String lastName, String roleName, String ipAddress, String acceptURL, String rejectURL,int idp) throws IAMException
	{
		// Same re-invite with the mail always sent.
		return reInviteUserToAppAccount(orgType, zaaid,emailID,firstName,lastName,roleName,ipAddress,acceptURL,rejectURL,idp,true);
	}

	@Override
	public boolean reInviteUserToAppAccount(int orgType, long zaaid,String emailID, String firstName, String lastName, String roleName, String ipAddress, String acceptURL, String rejectURL,int idp,boolean sendMail) throws IAMException
	{
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		validateAppAccountStatus(appAcc);
		// The existing invitation is read through the shared API; none found fails with A102.
		Invitation inv = Util.appAccountVOAPI.getAppAccountInvitation(orgType,zaaid,emailID);
		if(inv == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.A102);
		}
		if(idp == -1)
		{
			idp = AccountsConstants.IdentityProvider.ZOHO.dbValue();
		}
		AccountsProto.Account.Invitation.Builder invbuilder = AccountsProto.Account.Invitation.newBuilder()
                    .setIpAddress(ipAddress)
                    .setIdp(idp)
                    .setInviteStatus(0);
		AccountsProto.Account.Invitation.InvitationDetails.Builder invDetails = AccountsProto.Account.Invitation.InvitationDetails.newBuilder();
		boolean isDetailUpdated = false;
		// Role, accept URL and reject URL go into the detail update only when they differ
		// (ignoring case) from the stored invitation. URLs must also be valid, so blank values
		// keep the old ones.
		if(!inv.getRoleName().equalsIgnoreCase(roleName))
		{
			isDetailUpdated = true;
			invDetails.setRoleName(roleName);
		}
		if(firstName != null)
		{
			invbuilder.setFirstName(firstName);
		}
		if(lastName != null)
		{
			invbuilder.setLastName(lastName);
		}
		if(Util.isValid(acceptURL) && !inv.getAcceptUrl().equalsIgnoreCase(acceptURL))
		{
			isDetailUpdated = true;
			invDetails.setAcceptUrl(acceptURL);
		}
		if(Util.isValid(rejectURL) && !inv.getRejectUrl().equalsIgnoreCase(rejectURL))
		{
			isDetailUpdated = true;
			invDetails.setRejectUrl(rejectURL);
		}
		// The detail PUT is always sent, even when no field changed, with allow.restrict set. The
		// details are then read back and attached to the invitation PUT.
		RestProtoUtil.PUT(Accounts.getInvitationDetailsURI(appAcc.getZOID(), emailID, inv.getAppaccountInvitationId()).addAttribute("allow.restrict", "true"),invDetails.build());
		AccountsProto.Account.Invitation.InvitationDetails invDet = RestProtoUtil.GET(Accounts.getInvitationDetailsURI(appAcc.getZOID(),emailID,inv.getAppaccountInvitationId()));
		// send.mail is passed explicitly as "true" or "false"; success means the returned URI has
		// a resource instance id.
		URI invu = RestProtoUtil.PUT(Accounts.getInvitationURI(appAcc.getZOID(),emailID).addAttribute("send.mail", sendMail ? "true" : "false").addAttribute("INVITATION_DETAILS", invDet), invbuilder.build());
		String retzuid = invu.getResourceInstance();
		if(retzuid != null)
		{
			return true;
		}
		return false;
	}	

	public boolean changeAppAccountScreenName(int orgType, long zaaid, String screenName) throws IAMException
	{
		// A missing account gives false. No status validation runs, and only the screen name is
		// set in the PUT proto.
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType,zaaid);
		if(appAcc == null)
		{
    		return false;
		}
		return RestProtoUtil.PUT(Accounts.getAppAccountURI(appAcc.getZOID(), zaaid), AccountsProto.Account.AppAccount.newBuilder().setScreenName(screenName).build()) != null;
	}

	@Override
	public long getDefaultZaaid(int orgType, long zuid, int environment) throws IAMException
	{
		AppAccount app = Util.appAccountVOAPI.getDefaultAppAccount(orgType, zuid, environment);
		// -1 when the shared API finds no usable default.
		return app == null? -1 : app.getZAAID();
	}

	
	public List<AccountMember> getMembers(int orgType, long zaaid, String zarid, int type, int start, int limit) throws IAMException
	{
		// Types 0 and 1 both go to the shared role-filtered listing; type 2 is not supported; any
		// other value gives null.
		if(type == 1 || type == 0)
		{
			return Util.appAccountVOAPI.getMembers(orgType, zaaid,zarid,start,limit);
		}
		else if(type == 2)
    	{
			throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
		}
		return null;
	}

	@Override
	public List<AccountMember> getExternalMembers(int orgType, long zaaid, String zarid, int start, int limit) throws IAMException
	{
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
	}

	@Override
	public boolean addExternalMember(int orgType, long zaaid, long zuid, String zarid) throws IAMException
	{
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
	}
	
	public boolean addExternalMember(int orgType, long zaaid, long zuid, String[] zarids) throws IAMException
	{
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
	}

	public boolean deleteExternalMember(int orgType, long zaaid, long zuid) throws IAMException
	{
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
	}

    public Iterator<AccountMember> getMembersIterator(int orgType, long zaaid, String zarid, int userType) throws IAMException {
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
	}

    public Iterator<AccountMember> getExternalMembersIterator(int orgType, long zaaid, String zarid) throws IAMException
	{
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
	}

	public List<AccountMember> getAccountMembers(int orgType, long zaaid, Long[] zuids) throws IAMException
	{
        	// Delegates to the shared API's batch member read.
        	return Util.appAccountVOAPI._getMembers(orgType, zaaid, zuids);
	}

	public List<Long> getExternalZAAIDsForUser(int orgType,  long zuid) throws IAMException
	{
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
	}

	public boolean updateMemberRoles(int orgType, String zaaid, String zuid, String[] zarids) throws IAMException
	{
		// The member must exist (AA123). Ids arrive as strings and are converted with
		// IAMUtil.getLong.
		AccountMember member = Util.appAccountVOAPI.getMember(orgType, IAMUtil.getLong(zaaid), IAMUtil.getLong(zuid));
		if(member == null)
		{
    			throw new IAMException(IAMException.IAMErrorCode.AA123);
		}
		List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole> memberRolesList = new ArrayList<AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole>();
		for(String zarid : zarids)
		{
			// Only roles the member lacks are validated (AA105) and collected, so all checks
			// finish before any write.
			if(!member.getZarids().contains(zarid))
			{
				if(!ServiceOrgUtil.isValidRole(orgType, zarid))
				{
					throw new IAMException(IAMException.IAMErrorCode.AA105);
				}
				memberRolesList.add(AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole.newBuilder().setZarid(zarid).build());
			}
		}

		Accounts.AccountMemberRoleURI uri = Accounts.getAccountMemberRoleURI(member.getZaid(), zaaid, orgType,zuid);
		if(!memberRolesList.isEmpty())
		{
			// All new roles are posted in one call. Example: current r1, r2 and requested r2, r3
			// gives a POST of r3.
			RestProtoUtil.POST(uri,memberRolesList.toArray(new AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole[memberRolesList.size()]));
		}
		// The criteria is attached only after the POST, so the POST uses the unfiltered URI and
		// the DELETE removes only roles outside zarids. In the example that is r1, leaving exactly
		// r2 and r3.
		uri.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.ACCOUNTMEMBERROLE.ZARID,Criteria.Comparator.NOT_IN,(Object[])zarids));
		RestProtoUtil.DELETE(uri);
		return true;
	}
	
	public void setAppAccountUserLicense(int type, long zaaid,String licValue) throws IAMException,ResourceException
	{
		// A value that is not valid is rejected with L105 before any lookup.
		if(!IAMUtil.isValid(licValue))
		{
			throw new IAMException(IAMException.IAMErrorCode.L105);
		}
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if(!IAMUtil.isValid(zaid))
		{
			throw new IAMException(IAMException.IAMErrorCode.AA103);
		}
		validateAppAccountStatus(type,zaaid);
		// Stores the value as the NO_OF_USERS license attribute through the URI's own POSTONPUT.
		Accounts.getAppAccountLicenseURI(zaid,zaaid,type,AccountsConstants.LicenseAttributes.NO_OF_USERS.dbValue()).POSTONPUT(
								AccountsProto.Account.AppAccount.AppAccountService.AppAccountLicense.newBuilder().setLicenseAttributeValue(licValue).build()
							);
	}

	public String getAppAccountUserLicense(int type, long zaaid) throws IAMException,ResourceException
	{
		// The organisation must resolve (AA103) and the account must be active before the license
		// is read.
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if(!IAMUtil.isValid(zaid))
		{
			throw new IAMException(IAMException.IAMErrorCode.AA103);
		}
		validateAppAccountStatus(type,zaaid);
		AccountsProto.Account.AppAccount.AppAccountService.AppAccountLicense lic = Accounts.getAppAccountLicenseURI(zaid,zaaid,type,AccountsConstants.LicenseAttributes.NO_OF_USERS.dbValue()).GET(); 
		// Returns null when IAMUtil.isValid rejects the license object.
		if(IAMUtil.isValid(lic))
		{
			return lic.getLicenseAttributeValue();
		}
		return null;
	}

	@Override
	public ServiceOrgDomain getDomain(int orgType, String domain) throws IAMException
	{
		// Domain lookups and changes are not offered in this implementation.
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
	}

	public List<ServiceOrgDomain> getDomains(int orgType, long zaaid) throws IAMException
	{
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
	}

	public AppAccount getAppAccount(int orgType, String domain) throws IAMException
	{
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
	}
	
	public boolean isDomainExists(int orgType, String domain) throws IAMException
	{
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
	}

	public VOMap<AppAccount> getAppAccounts(int orgType, String[] domains) throws IAMException
	{
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
	}

	public boolean addDomain(int orgType, long zaaid, ServiceOrgDomain domain) throws IAMException
	{
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
	}

	public boolean updateDomain(int orgType, long zaaid, String oldDomain, String newDomain) throws IAMException
	{
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
	}

	public boolean updateDomainInfo(int orgType, long zaaid, String domain, boolean primary) throws IAMException
	{
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
	}

	public boolean deleteDomain(int orgType, long zaaid, String domain) throws IAMException
	{
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
	}

	public String addResellerOrg(int orgType, String clientEmail, String clientfirstName, String clientlastName, String orgName, String screenName,String description, String resellerRole, String clientRole, String orgDomain, int idp) throws IAMException
	{
		// Reseller organisation creation is not offered here.
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
	}

	@Override
    public AccountsProto.Account.AccountJoinRequests getAccountJoinRequests(int orgType, String zaaid, String zuid) throws IAMException
	{
        	// Join-request listing and handling are not offered here.
        	throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

	public boolean addAccountJoinRequest(int orgType, String zaaid, String zuid, String roleName,JSONObject argsDataJSON) throws IAMException
	{
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

	public boolean deleteAccountJoinRequest(int orgType, String zaaid, String zuid) throws IAMException
	{
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

	public boolean acceptAccountJoinRequest(int orgType, String zaaid, String zuid) throws IAMException
	{
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

	public boolean rejectAccountJoinRequest(int orgType, String zaaid, String zuid) throws IAMException
	{
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }
	
	public List<AccountsProto.Account.AccountJoinRequests> getAllAccountJoinRequests(int orgType, String zaaid, int start, int limit) throws IAMException
	{
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
	}
	
	public boolean verifyAppPassword(int orgType, long zaaid,String password) throws IAMException
	{
		// App password checks and app-specific passwords are not offered here.
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    public String generateAppSpecificPassword(int orgType, long zaaid, String keyLabel, String ipAddress) throws IAMException
	{
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

	public boolean deleteAppSpecificPassword(int orgType, long zaaid, String keyLabel) throws IAMException
	{
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }
}

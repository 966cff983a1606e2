package com.zoho.iam2.rest;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.api.AppAccountInternalAPI;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.Accounts.AccountMemberURI;
import com.zoho.accounts.Accounts.AppAccountServiceURI;
import com.zoho.accounts.Accounts.AppAccountURI;
import com.zoho.accounts.Accounts.RESOURCE;
import com.zoho.accounts.Accounts.UserEmailURI;
import com.zoho.accounts.AccountsConstants.OrgType;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account.AppAccount;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.AccountMember;
import com.zoho.resource.Criteria;
import com.zoho.resource.Criteria.Comparator;
import com.zoho.resource.util.ThreadLocalObjects;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppAccountAPIRestProtoImpl extends Cacheable implements AppAccountInternalAPI
{
	public static final Logger LOGGER = Logger.getLogger(AppAccountAPIRestProtoImpl.class.getName());
	
	private AccountsProto.Account.AppAccount getAppAccount(int type,String zaid,long zaaid) throws IAMException
	{
		// Both ids must be valid before any remote call is made; with either one invalid the
		// caller gets null instead of an exception.
		if(IAMUtil.isValid(zaid) && IAMUtil.isValid(zaaid))
		{
			AppAccount appAccount= RestProtoUtil.GET(Accounts.getAppAccountURI(zaid, zaaid));
			
			validateAppAccountType(type, appAccount);
			
			
			return appAccount;
		}
		
		return null;
	}
	
	private void validateAppAccountType(int type, AppAccount appAccount) throws IAMException
	{
		// BC, DEFAULT and INTERNAL types skip the service-type check entirely. Any other type is
		// mapped through ServiceOrgUtil before it is compared with the account's service type.
		if(type != OrgType.BCOrgType.getType()&&type != OrgType.DEFAULT.getType()&&type != OrgType.INTERNAL.getType())
		{
			type = ServiceOrgUtil.getconvertedOrgType(type, true);
		
			// A null account passes without error, so callers must still handle null themselves.
			if(appAccount != null && appAccount.getServiceType() != type)
			{
				throw new IAMException(IAMException.IAMErrorCode.AA115);
			}
		}
	}


	@Override
	public AccountsProto.Account.AppAccount getAppAccount(int type, long zaaid) throws IAMException 
	{
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		return getAppAccount(type, zaid, zaaid);
	}
	
	@Override
	public AccountMember getAccountMember(int type, long zaaid,long zuid,String serviceName) throws IAMException
	{
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if(IAMUtil.isValid(zaid) && IAMUtil.isValid(zaaid) && IAMUtil.isValid(zuid) && IAMUtil.isValid(serviceName))
		{
			AccountMember accountMember = RestProtoUtil.GET(Accounts.getAccountMemberURI(zaid, zaaid, type, zuid).addSubResource(RESOURCE.ACCOUNTMEMBERROLE.table()));
			return accountMember;
		}
		return null;
	}

	@Override
	public List<AppAccount> getAppAccounts(long zuid) throws IAMException 
	{
		String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
		
		if(!IAMUtil.isValid(zaid))
		{
			return null;
		}
		
		// Members with IS_ACTIVE equal to 2 are excluded, and the same member criteria are applied
		// to the nested ACCOUNTMEMBER sub-resource below. This keeps each service's member list
		// restricted to this zuid.
		Criteria memberCriteria = new Criteria(RESOURCE.ACCOUNTMEMBER.ZID,zuid).and(RESOURCE.ACCOUNTMEMBER.IS_ACTIVE, Comparator.NOT_EQUALS, 2);
		// Services on AaaServer are left out, so an account that appears only there is never
		// returned.
		Criteria serviceCrt = new Criteria(RESOURCE.APPACCOUNTSERVICE.ACCOUNT_STATUS,1).and(RESOURCE.APPACCOUNTSERVICE.APP_NAME, Comparator.NOT_EQUALS, "AaaServer");
		
		AppAccountURI appAccountURI = Accounts.getAppAccountURI(zaid,"_@DOUBLE_SLASH@").getQueryString().setCriteria(serviceCrt.and(memberCriteria)).build();
		
		AppAccount[] aas = RestProtoUtil.getAllMessages(appAccountURI);
		
		if(aas == null)
		{
			return null;
		}

		AppAccountServiceURI appAccountServURI = Accounts.getAppAccountServiceURI(zaid, "_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@").getQueryString().setCriteria(serviceCrt.and(memberCriteria)).build();
		
		AppAccountService[] appAccService = RestProtoUtil.getAllMessages(appAccountServURI.addSubResource(RESOURCE.ACCOUNTMEMBER.table(),memberCriteria).addSubResource(RESOURCE.ACCOUNTMEMBERROLE.table()));
		
		// Passing -1 with typeCheckNeeded false returns accounts of every type.
		return mergeAppAccountServiceTopAppAccount(-1, aas, appAccService,false);
	}
	
	public List<AppAccount> mergeAppAccountServiceTopAppAccount(int type,AppAccount[] aas,AppAccountService[] appAccService,boolean typeCheckNeeded) throws IAMException
	{
		if(aas == null || appAccService == null)
		{
			return null;
		}
		
		Map<String,AppAccount> appAccMap = new HashMap<String,AppAccount>(aas.length);
		
		for(AppAccount a : aas)
		{
			// With typeCheckNeeded, the first account whose service type does not match aborts the
			// whole merge with AA115.
			if(typeCheckNeeded)
			{
				validateAppAccountType(type, a);
			}
			
			appAccMap.put(a.getZaaid(), a);
		}
		
		for(AppAccountService aps:appAccService)
		{
			// Every service row must belong to an app account fetched in the first query. A
			// service whose parent zaaid is missing from the map makes ap null and fails on
			// toBuilder.
			AppAccount ap = appAccMap.get(aps.getParent().getZaaid());
			// Protobuf messages are immutable, so the merged account is rebuilt and stored again
			// under the same zaaid. This lets several services on one account accumulate.
			ap = ap.toBuilder().addAppAccountService(aps).build();
			appAccMap.put(aps.getParent().getZaaid(), ap);
		}
		
		// The result comes from a HashMap, so the order of the returned accounts is not the order
		// of aas.
		return new ArrayList<AppAccount>(appAccMap.values());
	}
	
	@Override
	public List<AppAccount> _getAppAccountsCredentails(int type, Long[] zaaids) throws IAMException
	{
		// At most 1000 ids are accepted per call. An empty array returns null.
		if(zaaids.length > 1000)
		{
			throw new IAMException(IAMErrorCode.U122);
		}
		else if(zaaids.length > 0)
		{
			// The zaid is resolved from the first id only, and all ids are queried under that
			// zaid. Ids from another org therefore simply do not match.
			String zaid = RestProtoUtil.getZAIDFromZAAID(zaaids[0]);
			
			if(!IAMUtil.isValid(zaid))
			{
				return null;
			}
			
			AppAccount[] aas = RestProtoUtil.GETS((Accounts.getAppAccountURI(zaid).getQueryString().addSubResource(RESOURCE.APPACCOUNTPOLICY.table()).setCriteria(new Criteria(RESOURCE.APPACCOUNT.ZAAID,Comparator.IN, (Object[])zaaids))).build());
			return aas != null ? checkAndConvertAsList(type, aas) : null;
		}
		
		return null;
		
	}
	
	@Override
	public List<AppAccount> _getAppAccounts(int type, Long[] zaaids) throws IAMException
	{
		if(zaaids.length > 1000)
		{
			throw new IAMException(IAMErrorCode.U122);
		}
		else if(zaaids.length > 0)
		{
			String zaid = RestProtoUtil.getZAIDFromZAAID(zaaids[0]);
			
			if(!IAMUtil.isValid(zaid))
			{
				return null;
			}
			
			AppAccount[] aas = RestProtoUtil.GETS((Accounts.getAppAccountURI(zaid).getQueryString().setCriteria(new Criteria(RESOURCE.APPACCOUNT.ZAAID,Comparator.IN, (Object[])zaaids))).build());
			return aas != null ? checkAndConvertAsList(type, aas) : null;
		}
		
		return null;
	}
	
	@Override
	public boolean isServiceAdmin(long zuid) throws IAMException
	{
		List<AccountsProto.Account.AppAccount> allAppAccounts = Util.appAccountAPI.getAppAccounts(zuid);
		
		if(allAppAccounts != null)
		{
			for(AppAccount aa :allAppAccounts)
			{
				try
				{
					// Only the first account member of each service is examined. The query in
					// getAppAccounts filters members to this zuid, so that member is expected to
					// be the user.
					if(aa.getAppAccountServiceList() != null && aa.getAppAccountServiceCount() > 0)
					{
						for(AppAccountService aps:aa.getAppAccountServiceList())
						{
							String superAdminZarid = ProtoUtil.getZarid(aps.getAppName(), "SuperAdmin", false);
							String adminZarid = ProtoUtil.getZarid(aps.getAppName(), "Admin", false);
							
							if(aps.getAccountMember(0).getAccountMemberRoleCount() > 0)
							{
								for(AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole memberRole:aps.getAccountMember(0).getAccountMemberRoleList())
								{
									String zarid = memberRole.getZarid();
									
									if(zarid.equalsIgnoreCase(superAdminZarid) || zarid.equalsIgnoreCase(adminZarid))
									{
										return true;
									}
								}
							}
						}
					}
				}
				catch(IAMException e)
				{
					// An S101 error, which is logged as an unknown app, skips only that account,
					// and the loop moves on to the next one. Any other error propagates to the
					// caller.
					if(IAMErrorCode.S101 == e.getErrorCodeObj())
					{
						LOGGER.log(Level.WARNING,"Unknown App : "+aa.getAppName(),e);
					}
					else
					{
						throw e;
					}
				}
				
			}
		}
		
		return false;
	}
	
	@Override
	public boolean addAppAccountEmail(int type, long zaaid, String email) throws IAMException {
		return addAppAccountEmail(type, zaaid, email, null);
	}
	
	@Override
	public boolean addAppAccountEmail(int type, long zaaid, String email, String password) throws IAMException
	{
		if(!IAMUtil.isValidEmailId(email))
		{
			throw new IAMException(IAMErrorCode.U104);
		}
		
		// The email must be new across all users, not just in this account.
		if(Util.USERAPI.isEmailExist(email))
		{
			throw new IAMException(IAMErrorCode.U106);
		}

		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if(!IAMUtil.isValid(zaid))
		{
			throw new IAMException(IAMErrorCode.AA103);
		}
		
		AppAccount appAcc = getAppAccount(type,zaid, zaaid);
			
		// The account is fetched here with a type check, and then its status is validated before
		// any change is made.
		validateAppAccountStatus(appAcc, zaid, zaaid);
		
		validateCurrentUserRoleForAPIAccess(type, zaid, zaaid, "addAppAccountEmail",true);

		AccountsProto.Account.User.UserEmail ue = AccountsProto.Account.User.UserEmail.newBuilder().setEmailId(email).build();

		User user = Util.USERAPI.getUser(zaaid);

		String referrer = null;
		
		OrgType ot = OrgType.valueOf(type,false,true);

		Service service = Util.SERVICEAPI.getService(ot.getServiceName());

		if(service != null)
		{
			referrer = service.getWebUrl();
		}
		else
		{
			referrer = Util.getIAMURL();
		}

		// If no user exists for the zaaid yet, one is created whose ZUID equals the zaaid. That
		// user is a group user with status 3 and this email, and the password is optional.
		if(user == null)
		{			
			AccountsProto.Account.User.Builder uB=AccountsProto.Account.User.newBuilder().setZuid(String.valueOf(zaaid))
					.setDisplayName(appAcc.getScreenName())
					.setFirstName(appAcc.getScreenName())
					.setAboutMe("APP : "+appAcc.getAppName())
					.setUserStatus(3)
					.setUserType("group")
					.setReferrer(referrer)
					.addUserEmail(ue);
			
			if(password != null)
			{
				AccountsProto.Account.User.Password p = AccountsProto.Account.User.Password.newBuilder().setPassword(password).build();
				uB.setPassword(p);
			}
			
			RestProtoUtil.POST(Accounts.getUserURI(zaid), uB.build());
			
			return true;
		}

		// An existing user is only reused as the account's login if it is a group. A supplied
		// password must match that user's current password before another email is added.
		if(!user.isGroup())
		{
			throw new IAMException(IAMErrorCode.AA103);
		}
		else
		{
			if(password != null && !ProtoUtil.verifyPassword(user.getZaid(),user.getZUID(), password))
			{
				throw new IAMException(IAMErrorCode.U110);
			}
			
			RestProtoUtil.POST(Accounts.getUserEmailURI(zaid, user.getZUID()), ue);
		}

		return true;
	}

	@Override
	public boolean validateRunAsAppAccount(int type, long zaaid, long zuid, String serviceName) throws IAMException 
	{
		int ot = ServiceOrgUtil.getconvertedOrgType(type, true);
		// -1 means the type has no service mapping.
		if(ot == -1)
		{
			throw new IAMException(IAMErrorCode.AA115);
		}

		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if(!IAMUtil.isValid(zaid) )
		{
			return false;
		}
		
		Criteria criteria = new Criteria(RESOURCE.APPACCOUNT.ACCOUNT_STATUS,1).and(RESOURCE.ACCOUNTMEMBER.IS_ACTIVE, Comparator.NOT_EQUALS, 2);
		
		AccountMemberURI uri = null;
		// For DEFAULT the service segment is wildcarded, so membership in any service of the
		// account counts.
		if(type == OrgType.DEFAULT.getType())
		{
			uri = Accounts.getAccountMemberURI(zaid, zaaid, "_@DOUBLE_SLASH@", zuid);
		}
		else
		{
			uri = Accounts.getAccountMemberURI(zaid, zaaid, type, zuid);
		}
		
		AccountMember member = RestProtoUtil.GET(uri.getQueryString().setCriteria(criteria).build());
		
		// The member must exist and have IS_ACTIVE exactly 1.
		return member != null && member.getIsActive() == 1;
	}

	@Override
	public long getZaid(int type, long zaaid) throws IAMException
	{
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		// -1 signals that the zaaid could not be resolved to a zaid.
		return zaid != null ? IAMUtil.getLong(zaid) : -1;
	}

	@Override
	public List<UserEmail> getAppAccountEmails(int type, long zaaid) throws IAMException
	{
		return Util.USERAPI.getUserEmail(zaaid);
	}

	@Override
	public boolean deleteAppAccountEmail(int type, long zaaid, String email) throws IAMException
	{
		if (!IAMUtil.isValidEmailId(email))
		{
			throw new IAMException(IAMErrorCode.U104);
		}

		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if (!IAMUtil.isValid(zaid))
		{
			throw new IAMException(IAMErrorCode.AA103);
		}
		
		validateAppAccountStatus(type, zaid, zaaid);
		
		validateCurrentUserRoleForAPIAccess(type, zaid, zaaid, "deleteAppAccountEmail",true);
		
		UserEmailURI emailuri = Accounts.getUserEmailURI(zaid, zaaid, email);
		return RestProtoUtil.DELETE(emailuri);
	}

	@Override
	public boolean resetAppAccountPassword(int type, long zaaid, String password) throws IAMException
	{
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		
		// Role access is checked before status here, which is the reverse of the order used in the
		// add and delete methods.
		validateCurrentUserRoleForAPIAccess(type, zaid, zaaid, "resetAppAccountPassword",true);
		
		validateAppAccountStatus(type, zaid, zaaid);
		
		return CSPersistenceAPIImpl.resetPassword(zaaid, password);
	}
	
	public void validateCurrentUserRoleForAPIAccess(int type, String zaid, long zaaid, String invokerMethod,boolean isPartnerAdminAllowed) throws IAMException {
		validateCurrentUserRoleForAPIAccess(type, zaid, zaaid, invokerMethod, isPartnerAdminAllowed,true);
	}
	
	
	public void validateCurrentUserRoleForAPIAccess(int type, String zaid, long zaaid, String invokerMethod,boolean isPartnerAdminAllowed,boolean isAAppAccountAdminAllowed) throws IAMException {
		User currentUser = IAMUtil.getCurrentUser();
		
		// The thread-local flag "ignore_api_acl" bypasses every check below when it is set to the
		// string "true".
		if(Boolean.TRUE.toString().equals(ThreadLocalObjects.getThreadLocal("ignore_api_acl")))
		{
			return;
		}
		
		// An org admin of the same zaid passes immediately. Everyone else must qualify through one
		// of the fallbacks below.
		if(((currentUser == null || !currentUser.isOrgAdmin())) || !currentUser.getZaid().equals(zaid))
		{
			if( currentUser != null && isAAppAccountAdminAllowed &&  isAppAccountAdmin(type, zaid, zaaid, currentUser.getZUID()))
			{
				return;
			}
			
			boolean result = false;
			
			Org apiOrg = null;
			if(isPartnerAdminAllowed)
			{
				apiOrg = Util.ORGAPI.getOrg(zaid);
			    // A partner admin qualifies only when the account's org has the admin's ZOID as
			    // its parent.
			    result = currentUser != null && currentUser.isPartnerAdmin() && apiOrg.getParentZAID() == currentUser.getZOID();
			}
			
			if(!result)
			{
				// The org lookup is reused when the partner branch already fetched it. An org with
				// contact -1 grants access.
				apiOrg = isPartnerAdminAllowed?apiOrg:Util.ORGAPI.getOrg(zaid);
				if(apiOrg != null && apiOrg.getOrgContact() == -1)
				{
					result = true;
				}
			}
			
			String[] roles = {"IAMAdmininistrator"};
			// Last fallback: the IAMAdmininistrator role. Failing every path logs the denial and
			// throws ACL01.
			if(!result && !Util.isUserinIAMRole(currentUser, roles))
			{
				LOGGER.log(Level.INFO,"ERROR - API Access Denied for current user role. InvokerMethod is {0}, RequestedZOID is {1}, currentUser is {2}",new Object[]{invokerMethod,zaid,currentUser});
				throw new IAMException(IAMErrorCode.ACL01);
			}
		}
	}
	
	private boolean isAppAccountAdmin(int type,String zaid,long zaaid,long zuid) throws IAMException {
	
		List<AppAccountService> appSerices = getAppAccountServices(zaid, zaaid);
		
		if(appSerices == null)
		{
			return false;
		}
		
		for(AppAccountService apS:appSerices)
		{
			// A SuperAdmin or Admin role in any service of the account is enough to count as an
			// app account admin.
			AccountMember appAccountMember = Util.appAccountAPI.getAccountMember(type, zaaid, zuid, apS.getAppName());
			
			if(appAccountMember != null)
			{
				String superAdminZarid = ProtoUtil.getZarid(apS.getAppName(), "SuperAdmin", false);
				String adminZarid = ProtoUtil.getZarid(apS.getAppName(), "Admin", false);
				
				if(appAccountMember.getAccountMemberRoleCount() > 0)
				{
					for(AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole memberRole:appAccountMember.getAccountMemberRoleList())
					{
						String zarid = memberRole.getZarid();
						
						if(zarid.equalsIgnoreCase(superAdminZarid) || zarid.equalsIgnoreCase(adminZarid))
						{
							return true;
						}
					}
				}
				
			}
		}
		
		return false;
	}


	@Override
	public List<AppAccount> getAllAppAccountsForService(int type, String serviceName, long zuid) throws IAMException
	{
		String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
		
		if(zaid == null)
		{
			return null;
		}
		
		Criteria memberCriteria = new Criteria(RESOURCE.ACCOUNTMEMBER.ZID, zuid).and(RESOURCE.ACCOUNTMEMBER.IS_ACTIVE, Comparator.NOT_EQUALS, 2);
		Criteria appServiceCrit = new Criteria(RESOURCE.APPACCOUNTSERVICE.ACCOUNT_STATUS, 1).and(RESOURCE.APPACCOUNTSERVICE.APP_NAME, Comparator.EQUALS, serviceName);
		AppAccountURI appAccountURI = Accounts.getAppAccountURI(zaid, "_@DOUBLE_SLASH@").getQueryString().setCriteria(appServiceCrit.and(memberCriteria)).build();
		
		AppAccount[] aas = RestProtoUtil.getAllMessages(appAccountURI);
		
		if(aas == null)
		{
			return null;
		}
		
		AppAccountServiceURI appAccountServURI = Accounts.getAppAccountServiceURI(zaid, "_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@").getQueryString().setCriteria(appServiceCrit.and(memberCriteria)).build();
		
		AppAccountService[] appAccService = RestProtoUtil.getAllMessages(appAccountServURI.addSubResource(RESOURCE.ACCOUNTMEMBER.table(), memberCriteria).addSubResource(RESOURCE.ACCOUNTMEMBERROLE.table()));
		
		return mergeAppAccountServiceTopAppAccount(type,aas, appAccService,true);
	}
	
}

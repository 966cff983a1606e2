package com.zoho.iam2.rest;

import com.adventnet.iam.AccountMember;
import com.adventnet.iam.AppAccount;
import com.adventnet.iam.AppAccountVOAPI;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.resource.Criteria;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppAccountVOAPIRestProtoImpl extends Cacheable implements AppAccountVOAPI
{
	public static final Logger LOGGER = Logger.getLogger(AppAccountVOAPIRestProtoImpl.class.getName());

	// Member operations
	@Override
	public List<AccountMember> getMembers(int orgType, long zaaid, String zarid, int start, int limit) throws IAMException
	{
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		Accounts.AccountMemberURI uri = Accounts.getAccountMemberURI(zaid, zaaid, orgType);
		Accounts.AccountMemberURI.AccountMemberURIQueryString qs = uri.getQueryString();
		qs.addSubResource(Accounts.RESOURCE.ACCOUNTMEMBERROLE.table());
		// With no zarid every member is listed; otherwise only members holding that role are
		// listed.
		if(zarid != null)
		{
			qs.setCriteria(new Criteria(Accounts.RESOURCE.ACCOUNTMEMBERROLE.ZARID, zarid));
		}
		// start and limit page the results on the server side.
		qs.setLimit(start, limit);
		AccountsProto.Account.AppAccount.AppAccountService.AccountMember[] members = (AccountsProto.Account.AppAccount.AppAccountService.AccountMember[]) RestProtoUtil.GETS(uri); 
		// Returns null when the lookup returns null, not an empty list.
		if(members == null)
		{
			return null;
		}

		List<AccountMember> accountMems = new ArrayList<AccountMember>(members.length);
		for(AccountsProto.Account.AppAccount.AppAccountService.AccountMember member : members)
		{
			accountMems.add(ProtoToZliteUtil.toAccountMember(member));
		}

		return accountMems;
	}

	// AppAccount operations
	public List<AppAccount> _getAppAccounts(int orgType, Long[] zaaids) throws IAMException
	{
		// At most 1000 ids per call; larger batches are rejected before any request is made.
		if (zaaids.length > 1000)
		{
			throw new IAMException(IAMException.IAMErrorCode.U122);
		}

		// The ZAID is taken from the first id alone, so every id in the batch must belong to the
		// same ZAID.
		if(zaaids.length > 0)
		{
			String zaid = RestProtoUtil.getZAIDFromZAAID(zaaids[0]);
			Accounts.AppAccountURI aaUri = (Accounts.AppAccountURI) Accounts.getAppAccountURI(zaid).getQueryString()
															.setCriteria(new Criteria(Accounts.RESOURCE.APPACCOUNT.ZAAID, Criteria.Comparator.IN, (Object[]) zaaids))
															.addSubResource(Accounts.RESOURCE.APPACCOUNTSERVICE.table(), new Criteria(Accounts.RESOURCE.APPACCOUNTSERVICE.SUB_SERVICE_TYPE, orgType))
															.build();

			AccountsProto.Account.AppAccount[] aas = (AccountsProto.Account.AppAccount[]) RestProtoUtil.GETS(aaUri);
			
			if (aas != null)
			{
				List<AppAccount> apps = new ArrayList<>();
				for (AccountsProto.Account.AppAccount appAccount : aas)
				{
					apps.add(ProtoToZliteUtil.toAppAccount(appAccount));
				}
				return apps;
			}
		}
		
		// Returns null both for an empty id array and when the lookup finds nothing; it never
		// returns an empty list.
		return null;
	}

	public List<AppAccount> getAppAccountsForZAID(int orgType,long zaid) throws IAMException{
		// -1 stands for "no ZAID"; this returns null without a request.
		if(zaid == -1){
			return null;
		}
		//orgType validation
		int porgType = ServiceOrgUtil.getconvertedOrgType(orgType, true);
		// An org type that cannot be converted is rejected with AA115.
		if(porgType == -1){
			throw new IAMException(IAMException.IAMErrorCode.AA115);
		}

		// The same sub-service-type criteria filters both the app accounts and their service
		// sub-resource.
		Criteria criteria = new Criteria(Accounts.RESOURCE.APPACCOUNTSERVICE.SUB_SERVICE_TYPE, orgType);
		Accounts.AppAccountURI appUri =(Accounts.AppAccountURI) Accounts.getAppAccountURI(zaid)
																		.getQueryString()
																		.setCriteria(criteria)
																		.addSubResource(Accounts.RESOURCE.APPACCOUNTSERVICE.table(), criteria)
																		.build();	 		
			
		// getAllMessages is used here instead of the paged GETS call.
		AccountsProto.Account.AppAccount[] apps = (AccountsProto.Account.AppAccount[])RestProtoUtil.getAllMessages(appUri);
		if(apps != null && apps.length > 0){
			List<AppAccount> appAccounts = new ArrayList<AppAccount> ();
			for(AccountsProto.Account.AppAccount app : apps){
				appAccounts.add(ProtoToZliteUtil.toAppAccount(app));
			}
			return appAccounts;
		}
		// Returns null when nothing matches.
		return null;
	}

	public AppAccount getAppAccountByScreenName(int orgType, long zoid, String screenName) throws IAMException
	{
		int porgType = ServiceOrgUtil.getconvertedOrgType(orgType, true);
		if(porgType == -1){
			throw new IAMException(IAMException.IAMErrorCode.AA115);
		}

		Criteria screenNameCriteria = new Criteria(Accounts.RESOURCE.APPACCOUNT.SCREEN_NAME, screenName);
		Criteria subSerCriteria = new Criteria(Accounts.RESOURCE.APPACCOUNTSERVICE.SUB_SERVICE_TYPE, orgType);

		Accounts.AppAccountURI appUri =(Accounts.AppAccountURI) Accounts.getAppAccountURI(zoid)
				.getQueryString()
				.setCriteria(screenNameCriteria)
				.addSubResource(Accounts.RESOURCE.APPACCOUNTSERVICE.table(), subSerCriteria)
				.build();

		AccountsProto.Account.AppAccount app = (AccountsProto.Account.AppAccount) RestProtoUtil.GET(appUri);
		if(app != null)
		{
				return ProtoToZliteUtil.toAppAccount(app);
		}
		return null;
	}

	public boolean changeAppAccountScreenName(int orgType, long zaaid, String screenName) throws IAMException
	{
		// Returns false when no app account matches; otherwise the result is whether the PUT
		// returned a response.
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType,zaaid);
		if(appAcc == null)
		{
			return false;
		}
		return null != RestProtoUtil.PUT(Accounts.getAppAccountURI(appAcc.getZOID(), zaaid),
					AccountsProto.Account.AppAccount.newBuilder().setScreenName(screenName).build());
	}

	public List<AccountMember> _getAppAccountMembers(int orgType, long zaaid, Long[] zids) throws IAMException 
	{
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		Accounts.AccountMemberURI accMemUri =(Accounts.AccountMemberURI) Accounts.getAccountMemberURI(zaid, zaaid, orgType)
														.getQueryString()
														.setCriteria(new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.ZID, Criteria.Comparator.IN, (Object[])zids))
														.addSubResource(Accounts.RESOURCE.ACCOUNTMEMBERROLE.table())
														.build();

		AccountsProto.Account.AppAccount.AppAccountService.AccountMember[] accMembers = (AccountsProto.Account.AppAccount.AppAccountService.AccountMember[])RestProtoUtil.getAllMessages(accMemUri);
		// Returns null for no matches, as getAppAccountsForZAID does.
		if(accMembers != null && accMembers.length > 0){
			List<AccountMember> appMems = new ArrayList<>();
			for(AccountsProto.Account.AppAccount.AppAccountService.AccountMember mem : accMembers)
			{
				appMems.add(ProtoToZliteUtil.toAccountMember(mem));
			}
			return appMems;
		}

		return null;
	}

	public boolean updateAppAccountInfo(int orgType, long zaaid, String displayName, String description, int isExposed, int environment) throws IAMException
	{
		int porgType = ServiceOrgUtil.getconvertedOrgType(orgType, true);
		if(porgType == -1){
			throw new IAMException(IAMException.IAMErrorCode.AA115);
		}

		// isParent holds when orgType is already its own converted org type; only then do the
		// AppAccount-level fields change as well as the service-level ones.
		boolean isParent = false;
		boolean update = false;
		AccountsProto.Account.AppAccount.Builder apb = AccountsProto.Account.AppAccount.newBuilder();
		AccountsProto.Account.AppAccount.AppAccountService.Builder apsb = AccountsProto.Account.AppAccount.AppAccountService.newBuilder();
		if(orgType == porgType){
			isParent = true;
		}

		// A value of -1 in isExposed or environment means "leave unchanged"; a null description or
		// display name means the same.
		if (isExposed != -1)
		{
			update = true;
			AccountsConstants.OrgExposedTypes exposedType = AccountsConstants.OrgExposedTypes.getOrgExposedTypes(isExposed);
			// An exposed type that getOrgExposedTypes does not recognise falls back to NORMAL_ORG
			// instead of failing.
			if(exposedType == null)
			{
				exposedType = AccountsConstants.OrgExposedTypes.NORMAL_ORG;
			}

			if(isParent){

				apb.setIsExposed(exposedType.getType());
			}

			apsb.setIsExposed(exposedType.getType());
		}
		
		if (environment != -1)
		{
			update = true;
			int venvironment = AccountsConstants.Environment.getValidEnvironment(environment);
			if(isParent)
			{
				apb.setEnvironment(venvironment);
			}

			apsb.setEnvironment(venvironment);
		}

		if (description != null)
		{
			update = true;
			if(isParent)
			{
				apb.setDescription(description);
			}

			apsb.setDescription(description);
		}
		// The display name is set only on the AppAccount builder, never on the service builder,
		// and it is sent only when isParent is true.
		if (displayName != null)
		{
			update = true;
			apb.setDisplayName(displayName);
		}
		
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);

		if(update)
		{
			if(isParent)
			{
				// The parent record is written before the service record, so a failure here leaves
				// the service record untouched.
				RestProtoUtil.PUT(Accounts.getAppAccountURI(zaid, zaaid), apb.build());
			}
			
			// The service record is always written when any field changed; the sync attribute goes
			// with it on every such PUT in this class.
			RestProtoUtil.PUT(Accounts.getAppAccountServiceURI(zaid, zaaid, orgType).addAttribute("aa.sync.parentappaccount", "true"), apsb.build());

			return true;
		}

		// Returns false when no field was given, and in that case nothing is written.
		return false;
	}

	@Override
	public boolean updateAppAccountOwner(int orgType, long zaaid, long zuid) throws IAMException {
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);

		// The new owner must already be a member of this app account; otherwise AA101 is thrown
		// and nothing is written.
		if(RestProtoUtil.GET(Accounts.getAccountMemberURI(zaid, zaaid, orgType, zuid)) != null)
		{
			// The service record is updated before the AppAccount record. Only the second PUT's
			// result decides the return value.
			RestProtoUtil.PUT(Accounts.getAppAccountServiceURI(zaid, zaaid, orgType), AccountsProto.Account.AppAccount.AppAccountService.newBuilder().setZuid(String.valueOf(zuid)).build());
			return RestProtoUtil.PUT(Accounts.getAppAccountURI(zaid, zaaid), AccountsProto.Account.AppAccount.newBuilder().setZuid(String.valueOf(zuid)).build()) != null; 
		}
		else
		{
			throw new IAMException(IAMException.IAMErrorCode.AA101);
		}
	}

	public boolean associateParentAppAccount(int orgType, long zaaid, int parentzaaidType, long parentZaaid)
			throws IAMException {
		
		int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType, true);
		// -1 is the "no parent" marker, so it cannot be used as a parent id here.
		if(parentZaaid == -1){
			throw new IAMException(IAMException.IAMErrorCode.AA109);
		}
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		// When orgType is its own converted type, the parent link goes on the AppAccount itself;
		// otherwise it goes on the service record for that org type.
		if(orgType == orgOrgType)
		{
			RestProtoUtil.PUT(Accounts.getAppAccountURI(zaid, zaaid), AccountsProto.Account.AppAccount.newBuilder().setParentZaaid(String.valueOf(parentZaaid)).setParentOrgType(parentzaaidType).build());
		}
		else
		{
			RestProtoUtil.PUT(Accounts.getAppAccountServiceURI(zaid, zaaid, orgType).addAttribute("aa.sync.parentappaccount", "true"), AccountsProto.Account.AppAccount.AppAccountService.newBuilder().setParentZaaid(String.valueOf(parentZaaid)).setParentOrgType(parentzaaidType).build());
		}
		return true;
	}

	public boolean associateDirectoryAppAccount(int orgType, long zaaid, long directoryZaaid) throws IAMException {
		int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType, true);
		if(directoryZaaid == -1){
			throw new IAMException(IAMException.IAMErrorCode.AA109);
		}
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if(orgType == orgOrgType)
		{
			RestProtoUtil.PUT(Accounts.getAppAccountURI(zaid, zaaid), AccountsProto.Account.AppAccount.newBuilder().setDirectoryZaaid(String.valueOf(directoryZaaid)).build());
		}
		else
		{
			RestProtoUtil.PUT(Accounts.getAppAccountServiceURI(zaid, zaaid, orgType).addAttribute("aa.sync.parentappaccount", "true"), AccountsProto.Account.AppAccount.AppAccountService.newBuilder().setDirectoryZaaid(String.valueOf(directoryZaaid)).build());
		}
		return true;
	}

	public boolean disassociateParentAppAccount(int orgType, long zaaid) throws IAMException {
		int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType, true);
		AppAccount aa =Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		// -1 means no parent is linked; in that case AA110 is thrown before any write.
		long existingParentZaaid = aa.getParentZaaid() != -1?aa.getParentZaaid():-1;
		if(existingParentZaaid == -1)
		{
			throw new IAMException(IAMException.IAMErrorCode.AA110);
		}
		if(orgOrgType == orgType)
		{
			Accounts.AppAccountURI aaURI = Accounts.getAppAccountURI(aa.getZOID(), zaaid);
			aaURI.addAttribute("aa.disassociate.parentappaccount", "true");
			// Unlinking writes "-1" into the parent field and adds the disassociate attribute.
			RestProtoUtil.PUT(aaURI, AccountsProto.Account.AppAccount.newBuilder().setParentZaaid("-1").build());
		}
		else 
		{
			RestProtoUtil.PUT(Accounts.getAppAccountServiceURI(aa.getZOID(), zaaid, orgType).addAttribute("aa.sync.parentappaccount", "true"), AccountsProto.Account.AppAccount.AppAccountService.newBuilder().setParentZaaid("-1").build());
		}
		return true;
	}

	public boolean disassociateDirectoryAppAccount(int orgType, long zaaid) throws IAMException {
		int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType, true);
		AppAccount aa =Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		// The same check as for the parent link, applied here to the directory link.
		long existingParentZaaid = aa.getDirectoryZaaid() != -1?aa.getDirectoryZaaid():-1;
		if(existingParentZaaid == -1)
		{
			throw new IAMException(IAMException.IAMErrorCode.AA110);
		}
		if(orgOrgType == orgType)
		{
			Accounts.AppAccountURI aaURI = Accounts.getAppAccountURI(aa.getZOID(), zaaid);
			// This reuses the parent disassociate attribute for the directory link.
			aaURI.addAttribute("aa.disassociate.parentappaccount", "true");
			RestProtoUtil.PUT(aaURI, AccountsProto.Account.AppAccount.newBuilder().setDirectoryZaaid("-1").build());
		}
		else 
		{
			Accounts.AppAccountServiceURI aaURI = Accounts.getAppAccountServiceURI(aa.getZOID(), zaaid, orgType);
			aaURI.addAttribute("aa.sync.parentappaccount", "true");
			RestProtoUtil.PUT(aaURI, AccountsProto.Account.AppAccount.AppAccountService.newBuilder().setDirectoryZaaid("-1").build());
		}
		return true; 
	}

	public boolean addAppAccountEmail(int orgType, long zaaid, String email) throws IAMException
	{
		return addAppAccountEmail(orgType, zaaid, email, null);
	}

	public boolean addAppAccountEmail(int orgType, long zaaid, String email, String password) throws IAMException
	{
		if(!IAMUtil.isValidEmailId(email))
		{
			throw new IAMException(IAMException.IAMErrorCode.U104);
		}

		// The email must not belong to any user yet, so this check runs before the app account
		// lookup and the role check.
		if (Util.USERAPI.isEmailExist(email))
		{
			throw new IAMException(IAMException.IAMErrorCode.U106);
		}

		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		// The status and role checks run before any write.
		this.validateAppAccountStatus(appAcc);
		validateCurrentUserRoleForAPIAccess(orgType, String.valueOf(appAcc.getZOID()), zaaid, "addAppAccountEmail", true);

		AccountsProto.Account.User.UserEmail ue = AccountsProto.Account.User.UserEmail.newBuilder()
			.setEmailId(email).build();

		User user = Util.USERAPI.getUser(zaaid);
		String referrer = null;
		AccountsConstants.OrgType ot = AccountsConstants.OrgType.valueOf(orgType, false, true);
		Service service = Util.SERVICEAPI.getService( ot.getServiceName());
		// The referrer is the service's web URL, or the IAM URL when the org type maps to no known
		// service.
		if (service != null)
		{
			referrer = service.getWebUrl();
		}
		else
			{ referrer = Util.getIAMURL(); }
		// When no user exists under the zaaid, a group user is created with that zaaid as its
		// ZUID, named after the screen name, and with the given email and password.
		if (user == null)
		{
			AccountsProto.Account.User.Builder uB = AccountsProto.Account.User.newBuilder().setZuid(String.valueOf(zaaid))
				.setDisplayName(appAcc.getScreenName())
				.setFirstName(appAcc.getScreenName())
				.setUserStatus(3)
				.setUserType("group")
				.setReferrer(referrer)
				.addUserEmail(ue);
			if(password != null)
			{
				AccountsProto.Account.User.Password p = AccountsProto.Account.User.Password.newBuilder().setPassword(password).build();
				uB.setPassword(p);
			}
			RestProtoUtil.POST(Accounts.getUserURI(appAcc.getZOID()), uB.build());
			return true;
		}
		else if (user.isGroup())
		{
			if (password != null && !ProtoUtil.verifyPassword(user.getZaid(), user.getZUID(), password))
			{
				throw new IAMException(IAMException.IAMErrorCode.U110);
			}
			RestProtoUtil.POST(Accounts.getUserEmailURI(appAcc.getZOID(), user.getZUID()), ue);
			return true;
		}

		// A user that exists but is not a group cannot take an app account email.
		throw new IAMException(IAMException.IAMErrorCode.AA103);
	}
	
	public boolean deleteAppAccountEmail(int orgType, long zaaid, String email) throws IAMException
	{
		if(!IAMUtil.isValidEmailId(email))
		{
			throw new IAMException(IAMException.IAMErrorCode.U104);
		}

		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		this.validateAppAccountStatus(appAcc);

		validateCurrentUserRoleForAPIAccess(orgType, String.valueOf(appAcc.getZOID()), zaaid, "deleteAppAccountEmail", true);

		Accounts.UserEmailURI emailuri = Accounts.getUserEmailURI(appAcc.getZOID(), zaaid, email);
		return RestProtoUtil.DELETE(emailuri);
	}

	public boolean resetAppAccountPassword(int orgType, long zaaid, String password) throws IAMException{

		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		this.validateAppAccountStatus(appAcc);

		validateCurrentUserRoleForAPIAccess(orgType, String.valueOf(appAcc.getZOID()), zaaid, "resetAppAccountPassword", true);

		return CSPersistenceAPIImpl.resetPassword(zaaid, password);
	}

	public boolean deleteAppAccountLogo(int orgType, long zaaid) throws IAMException {
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		// A zaaid whose ZAID cannot be resolved gives false without a delete.
		if(zaid != null)
		{
			return RestProtoUtil.DELETE(Accounts.getAppAccountLogoURI(zaid, zaaid));
		}
		
		return false;
	}

	public boolean deleteAppAccountFavicon(int orgType, long zaaid) throws IAMException {
		try
		{
			return AccountsSetup.getInstance().deleteDFile(PhotoUtil.Size.FAVICON.getFileName(PhotoUtil.Type.APPACCOUNT, String.valueOf(zaaid)));
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, null, e);
			return false;
		}
	}

	/**
	 * This overload always passes true for the final flag.
	 */
	public void validateCurrentUserRoleForAPIAccess(int type, String zaid, long zaaid, String invokerMethod, boolean isPartnerAdminAllowed) throws IAMException
	{
		validateCurrentUserRoleForAPIAccess(type, zaid, zaaid, invokerMethod, isPartnerAdminAllowed, true);
	}

}

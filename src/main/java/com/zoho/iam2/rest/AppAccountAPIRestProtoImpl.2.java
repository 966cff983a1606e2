package com.zoho.iam2.rest;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.Accounts.AccountMemberURI.AccountMemberURIQueryString;
import com.zoho.accounts.Accounts.AppAccountServiceURI;
import com.zoho.accounts.Accounts.AppAccountServiceURI.AppAccountServiceURIQueryString;
import com.zoho.accounts.Accounts.AppAccountURI;
import com.zoho.accounts.Accounts.RESOURCE;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto.Account;
import com.zoho.accounts.AccountsProto.Account.AppAccount;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.AccountMember;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.Builder;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.Criteria.Comparator;
import com.zoho.resource.ResourceException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

public class AppAccountAPIRestProtoImpl extends Cacheable implements com.adventnet.iam.api.AppAccountInternalAPI
{
	public static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(AppAccountAPIRestProtoImpl.class.getName());


	@Override
	public List<AppAccount> getAllAppAccountsCredentialsForService(int type, String serviceName, long zuid) throws IAMException
	{
		String zaid = RestProtoUtil.getZAIDFromZUID(zuid);

		// Returns null when the user has no account.
		if (zaid == null)
		{
			return null;
		}

		Criteria memberCriteria = new Criteria(RESOURCE.ACCOUNTMEMBER.ZID, zuid)
		.and(RESOURCE.ACCOUNTMEMBER.IS_ACTIVE,Comparator.NOT_EQUALS,2);
		Criteria appServiceCrit = new Criteria(RESOURCE.APPACCOUNTSERVICE.ACCOUNT_STATUS, 1)
		.and(RESOURCE.APPACCOUNTSERVICE.APP_NAME,Comparator.EQUALS,serviceName);

		// Only services with ACCOUNT_STATUS 1 and the given app name are matched, and the user
		// must be a member whose IS_ACTIVE is not 2. The policy sub-resource is fetched along with
		// each app account.
		AppAccountURI appAccountURI = (AppAccountURI) Accounts.getAppAccountURI(zaid,"_@DOUBLE_SLASH@").getQueryString().addSubResource(RESOURCE.APPACCOUNTPOLICY.table()).setCriteria(appServiceCrit.and(memberCriteria)).build();
		AppAccount[] aas = (AppAccount[]) RestProtoUtil.getAllMessages(appAccountURI);

		// No matching app accounts gives null, not an empty list, so the services query is
		// skipped.
		if (aas == null)
		{
			return null;
		}

		AppAccountServiceURI appAccountServURI = Accounts.getAppAccountServiceURI(zaid,"_@DOUBLE_SLASH@","_@DOUBLE_SLASH@").getQueryString().setCriteria(appServiceCrit.and(memberCriteria)).build();
		// The member criteria is applied again on the ACCOUNTMEMBER sub-resource. The service
		// filter only picks which services match; this second filter keeps other users' member
		// rows out of the returned services.
		AppAccountService[] appAccService = (AppAccountService[]) RestProtoUtil.getAllMessages(appAccountServURI.addSubResource(RESOURCE.ACCOUNTMEMBER.table(),memberCriteria).addSubResource(RESOURCE.ACCOUNTMEMBERROLE.table()));

		// The app accounts and the services are fetched separately and joined here, with true
		// passed as the last argument.
		return mergeAppAccountServiceTopAppAccount(type, aas, appAccService, true);
	}

	@Override
	public long getDefaultZaaid(int type, long zuid, String serviceName) throws IAMException 
	{
		// This overload always resolves the production environment.
		return Util.appAccountAPI.getDefaultZaaid(type,zuid,serviceName, AccountsConstants.Environment.PRODUCTION.getasInt());
	}
	
	@Override
	public long getDefaultZaaid(int type, long zuid, String serviceName,int environment) throws IAMException 
	{
		int serviceID = ProtoUtil.getServiceId(serviceName);
		String zaid = RestProtoUtil.getZAIDFromZUID(zuid);

		if (!IAMUtil.isValid(zaid))
		{
			return -1L;
		}

		// In production, once the "default.servicedetails.migrated" setting is "true", the default
		// is read from user service details. Other environments, and production before migration,
		// read a user service preference under an environment-specific key.
		if(environment==AccountsConstants.Environment.PRODUCTION.getasInt() && "true".equals(AccountsConfiguration.getConfiguration("default.servicedetails.migrated", "false")))
		{
			com.zoho.accounts.AccountsProto.Account.User.UserServiceDetails usd= (com.zoho.accounts.AccountsProto.Account.User.UserServiceDetails) RestProtoUtil.GET(Accounts.getUserServiceDetailsURI(zaid, zuid, serviceID));

			// Any missing or invalid stored value falls through to -1.
			if( usd != null && usd.hasDefaultAppAccount() && Util.isValid(usd.getDefaultAppAccount()))
					return IAMUtil.getLong(usd.getDefaultAppAccount());
		}

		else
		{
			String key = Util.getDefaultOrgKey(environment);
			com.zoho.accounts.AccountsProto.Account.User.UserServiceDetails.UserServicePreference   pref  = (com.zoho.accounts.AccountsProto.Account.User.UserServiceDetails.UserServicePreference) RestProtoUtil.GET(Accounts.getUserServicePreferenceURI(zaid,String.valueOf(zuid),String.valueOf(serviceID),key));

			if( pref != null && Util.isValid(pref.getPreferenceValue()))
				return IAMUtil.getLong(pref.getPreferenceValue());
		}
		
		// -1 means there is no default app account, or the user has no account.
		return -1L;
	}

	@Override
	public List<AppAccountService> getAppAccountServices(int type, long zaaid) throws IAMException 
	{
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		return getAppAccountServices(zaid,zaaid);
	}

	private List<AppAccountService> getAppAccountServices(String zaid, long zaaid) throws IAMException 
	{
		if (!IAMUtil.isValid(zaid))
		{
			return null;
		}

		AppAccountServiceURI aasURI = Accounts.getAppAccountServiceURI(zaid, zaaid);
		AppAccountService[] aas = (AppAccountService[]) RestProtoUtil.getAllMessages(aasURI);

		if (aas == null)
		{
			return null;
		}

		// The list is fixed-size and backed by the fetched array.
		return Arrays.asList(aas);
	}

	@Override
	public AppAccountService getAppAccountService(int type, long zaaid, String serviceName) throws IAMException 
	{
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);

		if (!IAMUtil.isValid(zaid))
		{
			return null;
		}
	
		// The type selects the service under the app account. Null is returned when the zaid
		// cannot be resolved.
		AppAccountServiceURI aasURI = Accounts.getAppAccountServiceURI(zaid, zaaid, type);
		AppAccountService aas = (AppAccountService) RestProtoUtil.GET(aasURI);

		return aas;
	}

	@Override
	public List<AppAccountService> getAppAccountService(int type, long zaaid, long zuid) throws IAMException 
	{
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);

		if (!IAMUtil.isValid(zaid))
		{
			return null;
		}

		AppAccountServiceURIQueryString aasURI = Accounts.getAppAccountServiceURI(zaid, zaaid).getQueryString();
		// Only this user's member rows are embedded, excluding IS_ACTIVE 2, along with their
		// roles. Services with no such member are still returned.
		AppAccountService[] aas = (AppAccountService[]) RestProtoUtil
				.getAllMessages(aasURI.build().addSubResource(RESOURCE.ACCOUNTMEMBER.table(),
						new Criteria(RESOURCE.ACCOUNTMEMBER.ZID, zuid).and(RESOURCE.ACCOUNTMEMBER.IS_ACTIVE,
								Comparator.NOT_EQUALS,2))
						.addSubResource(RESOURCE.ACCOUNTMEMBERROLE.table()));

		if (aas == null)
		{
			return null;
		}

		return Arrays.asList(aas);
	}

	@Override
	public List<AppAccountService.AccountMember> getAccountMember(int type, long zaaid, long zuid) throws IAMException 
	{
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);

		if (!IAMUtil.isValid(zaid))
		{
			return null;
		}
	
		// Members are looked up across all services of the app account, with their roles.
		AccountMemberURIQueryString aasURI = Accounts.getAccountMemberURI(zaid,zaaid,"_@DOUBLE_SLASH@", zuid).getQueryString().addSubResource(RESOURCE.ACCOUNTMEMBERROLE.table());
		AppAccountService.AccountMember[] aas = (AppAccountService.AccountMember[]) RestProtoUtil.getAllMessages(aasURI.build());

		if (aas == null)
		{
			return null;
		}

		return Arrays.asList(aas);
	}

	@Override
	public List<AppAccountService.AccountMember> _getAccountMember(int type, long zaaid, long zuid,String[] serviceNames) throws IAMException 
	{
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);

		if (!IAMUtil.isValid(zaid))
		{
			return null;
		}
		// Restricts the members to the services whose app name is in serviceNames.
		AccountMemberURIQueryString aasURI = Accounts.getAccountMemberURI(zaid,zaaid,"_@DOUBLE_SLASH@", zuid).getQueryString().setCriteria(new Criteria(RESOURCE.APPACCOUNTSERVICE.APP_NAME,Comparator.IN,serviceNames)).addSubResource(RESOURCE.ACCOUNTMEMBERROLE.table());
		AppAccountService.AccountMember[] aas = (AppAccountService.AccountMember[]) RestProtoUtil.getAllMessages(aasURI.build());

		if (aas == null)
		{
			return null;
		}

		return Arrays.asList(aas);
	}

	@Override
	public List<AppAccountService> _getAppAccountServices(int type, long zaaid, String[] serviceNames) throws IAMException 
	{
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);

		if (!IAMUtil.isValid(zaid))
		{
			return null;
		}
		AppAccountServiceURIQueryString aasURI = Accounts.getAppAccountServiceURI(zaid, zaaid).getQueryString().setCriteria(new Criteria(RESOURCE.APPACCOUNTSERVICE.APP_NAME,Comparator.IN,serviceNames));
		AppAccountService[] aas = (AppAccountService[]) RestProtoUtil.getAllMessages(aasURI.build());

		if (aas == null)
		{
			return null;
		}

		return Arrays.asList(aas);
	}

	@Override
	public List<AppAccountService> _getAppAccountServices(int type, long zaaid,long zuid, String[] serviceNames) throws IAMException 
	{
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);

		if (!IAMUtil.isValid(zaid))
		{
			return null;
		}
		 
		Criteria memberCriteria = new Criteria(RESOURCE.ACCOUNTMEMBER.ZID, zuid)
		.and(RESOURCE.ACCOUNTMEMBER.IS_ACTIVE,Comparator.NOT_EQUALS,2);
		
		// A service is returned only if its name is listed and the user is a member of it. The
		// member filter is repeated on the sub-resource so only that user's rows are embedded.
		AppAccountServiceURIQueryString aasURI = Accounts.getAppAccountServiceURI(zaid, zaaid).getQueryString().setCriteria(new Criteria(RESOURCE.APPACCOUNTSERVICE.APP_NAME,Comparator.IN,serviceNames).and(memberCriteria));
		
		AppAccountService[] aas = (AppAccountService[]) RestProtoUtil.getAllMessages(aasURI.build().addSubResource(RESOURCE.ACCOUNTMEMBER.table(),memberCriteria).addSubResource(RESOURCE.ACCOUNTMEMBERROLE.table()));
		
		if (aas == null)
		{
			return null;
		}

		return Arrays.asList(aas);
	}

	public long createAppAccount(int type, String zaid, long zuid, String serviceName, String screenName,
			String displayName, boolean addAccountMember, String accountMemberRoleZARID) throws IAMException 
	{
		// Defaults to a normal org in production.
		return createAppAccount(type,zaid,zuid,serviceName,screenName,displayName,addAccountMember,accountMemberRoleZARID,AccountsConstants.OrgExposedTypes.NORMAL_ORG.getType(),AccountsConstants.Environment.PRODUCTION.getasInt());
	}
	
	public long createAppAccount(int type, String zaid, long zuid, String serviceName, String screenName, String displayName,boolean addAccountMember, String accountMemberRoleZARID,int isExposed,int environment) throws IAMException 
	{
		// With no zaid given, the account of the user is used.
		if (zaid == null)
		{
			zaid = RestProtoUtil.getZAIDFromZUID(zuid);
		}
		
		// Unknown exposure types fall back to a normal org, and the environment is normalised
		// before either value is stored.
		if(AccountsConstants.OrgExposedTypes.getOrgExposedTypes(isExposed)==null){
			isExposed=AccountsConstants.OrgExposedTypes.NORMAL_ORG.getType();
		}
		environment=AccountsConstants.Environment.getValidEnvironment(environment);
		
		boolean addOrg = false;
		Account acc = (Account) RestProtoUtil.GET(Accounts.getAccountURI(zaid));
		AccountsConstants.AccountType accType = AccountsConstants.AccountType.getAccountType(acc.getAccountType());

		// An account that is not an org gets a new org first.
		if(accType!=null && !accType.isOrg())
		{
			addOrg = true;
		}
		// A new org is created when the user has no account or the account is not an org. The new
		// org id then becomes the zaid used for every later call.
		if (zaid == null || addOrg)
		{
			long zoid = Util.ORGAPI.addOrg(screenName, displayName, zuid);
			// -1 from addOrg means no org was created, and it is reported as O101.
			if ( zoid == -1)
			{
				throw new IAMException(IAMException.IAMErrorCode.O101);
			}
			else
			{
				zaid = zoid + "";
			}
		}

		// The thread's current user is replaced with a freshly fetched copy only when it is the
		// user being given the app account.
		if(IAMUtil.getCurrentUser() != null && IAMUtil.getCurrentUser().getZUID() == zuid)
		{
			IAMUtil.setCurrentUser(Util.USERAPI.getUser(zuid));
		}
		
		// The type check is skipped for a freshly created org. Org accounts need a valid app
		// account type, and CLIENT accounts need a type valid for the client portal. Otherwise
		// AA115 is thrown.
		if( (!addOrg && (((accType.isOrg() && !CSUtil.isValidAppAccountType(type)) || (AccountsConstants.AccountType.CLIENT.equals(accType)  &&  !CSUtil.isValidAppAccountTypeForClientPortal(type)))))
		)
		{
			throw new IAMException(IAMException.IAMErrorCode.AA115);
		}

		Builder accBuilder = AppAccountService.newBuilder().setAppName(serviceName).setZuid(String.valueOf(zuid)).setSubServiceType(type).setIsExposed(isExposed).setEnvironment(environment);
		if (addAccountMember)
		{
			accBuilder.addAccountMember(AccountMember.newBuilder().setZid(String.valueOf(zuid))
					.addAccountMemberRole(AccountMemberRole.newBuilder().setZarid(accountMemberRoleZARID)));
		}
	
		// Duplicate check: an app account with the same screen name and app name is rejected with
		// Z102. Its services are filtered by app name or sub-service type.
		AppAccount oldacc = (AppAccount) RestProtoUtil.GET(Accounts.getAppAccountURI(zaid).getQueryString()
				.setCriteria(new Criteria(RESOURCE.APPACCOUNT.SCREEN_NAME, screenName)
						.and(RESOURCE.APPACCOUNT.APP_NAME, serviceName))
				.addSubResource(
						RESOURCE.APPACCOUNTSERVICE.table(), new Criteria(RESOURCE.APPACCOUNTSERVICE.APP_NAME, serviceName)
								.or(new Criteria(RESOURCE.APPACCOUNTSERVICE.SUB_SERVICE_TYPE, type)))
				.build());

		if (oldacc != null)
		{
			throw new IAMException(ResourceException.ResourceErrorCode.Z102.name(), ResourceException.ResourceErrorCode.Z102.getDescription());
		}
		
		// The stored service type comes from converting the requested type. The app name is
		// derived from that converted type.
		int serviceType=ServiceOrgUtil.getconvertedOrgType(type,true);
		
		String appName = ServiceOrgUtil.getServiceNameFromOrgType(serviceType,true,true);
		
		// BC, default and internal types take the requested service name
		
		if(appName.equalsIgnoreCase(AccountsConstants.OrgType.BCOrgType.getServiceName()) || appName.equalsIgnoreCase(AccountsConstants.OrgType.DEFAULT.getServiceName()) || appName.equalsIgnoreCase(AccountsConstants.OrgType.INTERNAL.getServiceName()))
		{
			LOGGER.log(Level.INFO, "BCType or Default used by {0}", serviceName);
			appName=serviceName;
		}

		AppAccountURI appuri= Accounts.getAppAccountURI(zaid);
		
		// When conversion changed the type, the POST is flagged with x-appaccount-type-missmatch.
		// The nested service still carries the unconverted type as its sub-service type.
		if(serviceType != type )
		{
			appuri.addAttribute("x-appaccount-type-missmatch",true);
		}
		// The app account and its first service, with the optional member, are created in one
		// POST. The returned resource instance is the new zaaid.
		String zaaid = RestProtoUtil
				.POST(appuri,
						AppAccount.newBuilder().setAppName(appName).setScreenName(screenName)
								.setDisplayName(displayName).setZuid(zuid + "").setIsExposed(isExposed).setEnvironment(environment)
								.addAppAccountService(accBuilder).setServiceType(serviceType).build())
				.getResourceInstance();

		// The user is notified to clear tickets only after a successful create, so cached tickets
		// are rebuilt with the new app account.
		com.zoho.accounts.messaging.RedisMessageInterface.notifyUserTicketClear(zuid+""); 
		// A non-numeric resource instance would throw NumberFormatException here.
		return Long.parseLong(zaaid);
	}

	@Override
	public boolean changeAppAccountStatus(int type, long zaaid, String appName, int status) throws IAMException 
	{
		// A zaaid that maps to no zaid is an error (AA103) here, whereas the getters return null.
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if (!IAMUtil.isValid(zaid))
		{
			throw new IAMException(IAMException.IAMErrorCode.AA103);
		}
		String retappName = RestProtoUtil
				.PUT(Accounts.getAppAccountURI(zaid, zaaid),
						AppAccount.newBuilder().setAccountStatus(status).build())
				.getResourceInstance();
		// Success means only that the PUT returned a resource instance. The appName argument is
		// not sent.
		if (retappName != null)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean changeAppAccountServiceStatus(int type, long zaaid, String appName, int status) throws IAMException 
	{
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if (!IAMUtil.isValid(zaid))
		{
			throw new IAMException(IAMException.IAMErrorCode.AA103);
		}
		// The type picks which service of the app account is updated.
		String retappName = RestProtoUtil
				.PUT(Accounts.getAppAccountServiceURI(zaid, zaaid, type),
						AppAccount.AppAccountService.newBuilder().setAccountStatus(status).build())
				.getResourceInstance();
		if (retappName != null)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean associateAppAccountToApp(int type, long zaaid, long zuid, String appName, boolean addAccountMember,
			String accountMemberRoleZARID) throws IAMException 
	{
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if (!IAMUtil.isValid(zaid))
		{
			throw new IAMException(IAMException.IAMErrorCode.AA103);
		}
		AppAccount appAcc = (AppAccount) RestProtoUtil.GET(Accounts.getAppAccountURI(zaid, zaaid));
		// The app account's status is checked before a service is attached to it.
		validateAppAccountStatus(appAcc, zaid, zaaid);
		// Unlike createAppAccount, the converted type is stored as the sub-service type.
		int serviceType=ServiceOrgUtil.getconvertedOrgType(type,true);
		
		Builder accBuilder = AppAccountService.newBuilder().setAppName(appName).setSubServiceType(serviceType)
				.setZuid(zuid + "");
		if (addAccountMember)
		{
			accBuilder.addAccountMember(AccountMember.newBuilder().setZid(zuid + "").addAccountMemberRole(
					AppAccountService.AccountMember.AccountMemberRole.newBuilder().setZarid(accountMemberRoleZARID)));
		}

		// The result is true only when the POST returns a resource instance.
		String retappName = RestProtoUtil.POST(Accounts.getAppAccountServiceURI(zaid, zaaid), accBuilder.build())
				.getResourceInstance();
		if (retappName != null)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean addAccountMember(int type, long zaaid, long zuid, String appName, String accountMemberRoleZARID)
			throws IAMException 
	{
		// A member with a single role is built here and passed to the overload that takes a member
		// message.
		return addAccountMember(type,zaaid,appName,AppAccountService.AccountMember.newBuilder().setZid(zuid+"").addAccountMemberRole(AppAccountService.AccountMember.AccountMemberRole.newBuilder().setZarid(accountMemberRoleZARID)).build());
	}

}

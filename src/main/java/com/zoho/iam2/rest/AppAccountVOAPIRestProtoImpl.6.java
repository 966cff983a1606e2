package com.zoho.iam2.rest;

import com.adventnet.iam.AccountMember;
import com.adventnet.iam.AppAccount;
import com.adventnet.iam.AppAccountVOAPI;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsInternalProto;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.protobuf.Message;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppAccountVOAPIRestProtoImpl extends Cacheable implements AppAccountVOAPI {
	
	public static final Logger LOGGER = Logger.getLogger(AppAccountVOAPIRestProtoImpl.class.getName());
	
	/**
	 * Adds users or account members of the sync source as members of the app account. Returns
	 * false without adding anyone when the app account service does not exist. For zidType 34 the
	 * array must hold User messages. For app account types it must hold AccountMember messages, or
	 * the cast fails. Any other type adds nothing but still returns true.
	 */
	private static boolean syncUserAsMembers(Message[] users, String zaid, String zaaid, int orgType, String zidAppAccountServiceName, int zidType) throws IAMException {
		try {
			AccountsProto.Account.AppAccount.AppAccountService aps = Accounts.getAppAccountServiceURI(zaid, zaaid, orgType).GET();
			if (aps == null) {
				return false;
			}

			if (zidType == 34) {
				CSUtil.addUserToAccountMember(zaid, zaaid, orgType, (AccountsProto.Account.User[]) users);
			} else if (AccountsConstants.OrgType.isAppAccountType(zidType)) {
				CSUtil.addAccountMemberToAccountMember(zaid, zaaid, orgType, (AccountsProto.Account.AppAccount.AppAccountService.AccountMember[]) users);
			}
			return true;
		} catch (ResourceException e) {
			// ResourceException is rethrown as IAMException carrying the same error code.
			throw new IAMException(e.getErrorCodeObj().getErrorCode(), e.getMessage());
		}
	}

	/**
	 * Removes zaaid's entry from the auto_provision_id policy stored on the sync source. The
	 * source is either the org itself, when zidType is 34, or another app account of type zidType
	 * in the same org.
	 */
	public boolean removeAccountMemberSync(int orgType, long zaaid, long zid, int zidType, String zidAppAccountServiceName) throws IAMException {
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		validateAppAccountStatus(appAcc);
		String zaid;
		URI uri = null;
		String newpolVal = null;
		Message message = null;
		long zaid_l = appAcc.getZOID();
		// The service name identifies the entry to strip from the policy. On a development setup
		// the current service's name takes precedence when one is set.
		String serviceName = ServiceOrgUtil.getServiceNameFromOrgType(orgType, true);
		if (Util.isDevelopmentSetup()) {
			serviceName = Util.getCurrentService() != null ? Util.getCurrentService().getServiceName(): serviceName;
		}
		zaid = String.valueOf(zaid_l);
		if (zidType == 34) {
			// For zidType 34, zid must be the org id that owns the app account, otherwise O121 is
			// thrown.
			if (appAcc.getZOID() != zid) {
				throw new IAMException(IAMException.IAMErrorCode.O121);
			}
			AccountsProto.Account.AccountConfiguration conf = (AccountsProto.Account.AccountConfiguration) RestProtoUtil.GET(Accounts.getAccountConfigurationURI(zaid_l, "auto_provision_id"));
			if (conf != null) {
				newpolVal = CSUtil.getRemovedSyncConfiguration(conf.getConfigValue(), String.valueOf(zaaid), serviceName, true);
				uri = Accounts.getAccountConfigurationURI(zaid, "auto_provision_id");
				message = AccountsProto.Account.AccountConfiguration.newBuilder().setConfigName("auto_provision_id").setConfigValue(newpolVal).build();
			}
		}
		else if (AccountsConstants.OrgType.isAppAccountType(zidType)) {
			AppAccount syncAcc = Util.appAccountVOAPI.getAppAccount(zidType, zid);
			if (syncAcc == null) {
				throw new IAMException(IAMException.IAMErrorCode.AA103);
			}
			// The source app account must belong to the same org as the target, otherwise AA111 is
			// thrown.
			if(zaid_l != syncAcc.getZOID()) {
				throw new IAMException(IAMException.IAMErrorCode.AA111);
			}

			AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration conf = (AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration) RestProtoUtil.GET(Accounts.getAppAccountConfigurationURI(zaid_l, zid, zidType, "auto_provision_id"));
			if (conf != null) {
				newpolVal = CSUtil.getRemovedSyncConfiguration(conf.getConfigValue(), String.valueOf(zaaid), serviceName, true);
				uri = Accounts.getAppAccountConfigurationURI(zaid_l, zid, zidType, "auto_provision_id");
				message = AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration.newBuilder().setConfigName("auto_provision_id").setConfigValue(newpolVal).build();
			}
		}
		// A null result from getRemovedSyncConfiguration means zaaid had no sync entry in the
		// stored policy. A missing configuration leaves uri null. Both cases surface as AA114.
		if (uri == null || newpolVal == null) {
			throw new IAMException(IAMException.IAMErrorCode.AA114);	
		}
		// An empty remaining policy means no sync entry is left, so the whole auto_provision_id
		// configuration is deleted instead of being stored with an empty value.
		if (!newpolVal.isEmpty()) {
			RestProtoUtil.POSTonPUT(uri,message);
		}
		else { 
			RestProtoUtil.DELETE(uri);
			return false;
		}
		return false;
	}

	@Override
	public void removeAllAccountMemberSync(int orgType, long zaaid)throws IAMException {

		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		validateAppAccountStatus(appAcc);

		boolean isOrgSyncRemoved = false;
		boolean isAppAccSyncRemoved = false;
		AccountsProto.Account.AccountConfiguration orgConf = null;
		AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration[] appConfs = null;
		long zaid_l = appAcc.getZOID();
		String serviceName = ServiceOrgUtil.getServiceNameFromOrgType(orgType, true);
		if (Util.isDevelopmentSetup()) {
			serviceName = Util.getCurrentService() != null ? Util.getCurrentService().getServiceName(): serviceName;
		}
		orgConf = (AccountsProto.Account.AccountConfiguration) RestProtoUtil.GET(Accounts.getAccountConfigurationURI(zaid_l, "auto_provision_id"));
		if (orgConf != null) {
			String newpolVal = CSUtil.getRemovedSyncConfiguration(orgConf.getConfigValue(), String.valueOf(zaaid), serviceName, true);
			if (newpolVal != null) {
				isOrgSyncRemoved = true;
				if (!newpolVal.isEmpty()) {
					RestProtoUtil.POSTonPUT(Accounts.getAccountConfigurationURI(String.valueOf(zaid_l), "auto_provision_id"),AccountsProto.Account.AccountConfiguration.newBuilder().setConfigName("auto_provision_id").setConfigValue(newpolVal).build());
				}
				else { 
					RestProtoUtil.DELETE(Accounts.getAccountConfigurationURI(String.valueOf(zaid_l), "auto_provision_id"));
				}
			}
		}
		// The "_@DOUBLE_SLASH@" arguments stand in for the app account id and sub-service type, so
		// one GETS returns the auto_provision_id configuration of every app account under the org.
		// Each entry's parent then supplies the id and type used to rewrite or delete it.
		appConfs = (AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration[]) RestProtoUtil.GETS(Accounts.getAppAccountConfigurationURI(zaid_l, "_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", "auto_provision_id"));	

		if (appConfs != null) {
			for (AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration appConf: appConfs) {
				String newpolVal = CSUtil.getRemovedSyncConfiguration(appConf.getConfigValue(), String.valueOf(zaaid), serviceName, true);
				if (newpolVal != null) {
					isAppAccSyncRemoved = true;
					if (!newpolVal.isEmpty()) {
						RestProtoUtil.POSTonPUT(Accounts.getAppAccountConfigurationURI(String.valueOf(zaid_l), appConf.getParent().getZaaid(), appConf.getParent().getSubServiceType(), "auto_provision_id"),AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration.newBuilder().setConfigName("auto_provision_id").setConfigValue(newpolVal).build());
					}
					else { 
						RestProtoUtil.DELETE(Accounts.getAppAccountConfigurationURI(String.valueOf(zaid_l), appConf.getParent().getZaaid(), appConf.getParent().getSubServiceType(), "auto_provision_id"));
					}
				}
			}
		}
		// AA114 is thrown only when neither the org-level policy nor any app-account policy
		// referenced zaaid. Removing it from at least one counts as success.
		if (isAppAccSyncRemoved || isOrgSyncRemoved) {
			return;
		}
		throw new IAMException(IAMException.IAMErrorCode.AA114);	
	}

	/**
	 * Cache of org types already confirmed to exist in the service org type store, so addOrgType
	 * makes its remote GET at most once per type per JVM.
	 */
	private static List<Integer> populatedOrgTypes = new ArrayList<Integer>();
	
	/**
	 * Registers orgType in the service org type store if it is absent, using the service name from
	 * AccountsConstants.OrgType. The type is cached after a successful check or create. A failed
	 * POST throws before the cache is updated, so the next call tries again.
	 */
	private static void addOrgType(int orgType) throws IAMException {

		if (populatedOrgTypes.contains(orgType)) {
			return;
		}
		
		AccountsInternalProto.ServiceOrgType type = (AccountsInternalProto.ServiceOrgType) RestProtoUtil.GET(AccountsInternal.getServiceOrgTypeURI(orgType));
		if (type == null) {
			AccountsConstants.OrgType sot = AccountsConstants.OrgType.valueOf(orgType, false, true);
			RestProtoUtil.POST(AccountsInternal.getServiceOrgTypeURI()
					.addAttribute("__ORG_TYPE__", orgType),
					AccountsInternalProto.ServiceOrgType.newBuilder().setOrgType(orgType).setServiceName(sot.getServiceName()).build());
			LOGGER.log(Level.INFO, "New Org Type `{0} - {1}` has been populated", new Object[] { 
					orgType, sot
			});
		}
		
		populatedOrgTypes.add(orgType);
	}

	@Override
	public boolean addExternalMember(int orgType, long zaaid, long zuid, String zarid) throws IAMException {
		
		return addExternalMember(orgType, zaaid, zuid, new String[] { zarid });
	}
	
	public boolean addExternalMember(int orgType, long zaaid, long zuid, String[] zarids) throws IAMException {

		int orgOrgType = getParentOrgType(orgType);
		AppAccount currAppAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);	
		if (currAppAcc == null) {
			throw new IAMException(IAMException.IAMErrorCode.AA122);
		}
		// Every role is validated before any remote write, so one invalid zarid rejects the whole
		// call with AA105 and nothing is created.
		for (String zarid: zarids) {

			if (!ServiceOrgUtil.isValidRole(orgType, zarid)) {
				throw new IAMException(IAMException.IAMErrorCode.AA105);
			}
		}
		
		addOrgType(orgOrgType);

		AccountsInternalProto.ServiceOrgType.ServiceOrg sorg = null;
		try {
			sorg = (AccountsInternalProto.ServiceOrgType.ServiceOrg) AccountsInternal.getServiceOrgURI(orgOrgType, zaaid)
				.addSubResource(AccountsInternal.RESOURCE.SERVICEORGSUBSERVICE.table(),
								new Criteria(AccountsInternal.RESOURCE.SERVICEORGSUBSERVICE.SUB_ORG_TYPE, orgType))
				.GET();
		} catch (ResourceException e) {
			throw new IAMException(e.getErrorCodeObj().getErrorCode(), e.getErrorMessage());
		}
				
		// The service org is looked up with its sub-service filtered to orgType. A null result
		// takes the create path below.
		if (sorg == null) {
			AccountsInternalProto.ServiceOrgType.ServiceOrg.Builder serviceOrgB = AccountsInternalProto.ServiceOrgType.ServiceOrg.newBuilder();
			// If the exposed flag maps to no known exposed type, NORMAL_ORG is used.
			AccountsConstants.OrgExposedTypes exposedType = AccountsConstants.OrgExposedTypes.getOrgExposedTypes(currAppAcc.isExposed());
			if(exposedType == null) {
				exposedType = AccountsConstants.OrgExposedTypes.NORMAL_ORG;
			}
			int isExposed = exposedType.getType();
			int environment = AccountsConstants.Environment.getValidEnvironment(currAppAcc.getEnvironment());
			
			addOrgType(orgOrgType);
			
			serviceOrgB
					.setOrgName(currAppAcc.getOrgName())
					.setDescription(currAppAcc.getDescription())
					.setCreatedBy(String.valueOf(currAppAcc.getCreatedBy()))
					.setIsExposed(isExposed)
					.setEnvironment(environment);
					
			serviceOrgB.setZsoid(String.valueOf(zaaid));
			AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.Builder suborg = AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.newBuilder()
					.setSubOrgType(orgType);

			suborg.setDescription(currAppAcc.getDescription())
				  .setZuid(String.valueOf(currAppAcc.getCreatedBy()))
				  .setIsExposed(isExposed)
				  .setEnvironment(environment);
			// A new service org is created with its sub-service and first member in one POST, so
			// the member does not need a separate request.
			suborg.addServiceOrgMember(getAsSorgMember(zuid, zarids));
			serviceOrgB.addServiceOrgSubService(suborg);
			// The SERVICE_MIGRATION_MODE header is sent as "true" on this create. Success is
			// judged only by whether a resource instance id came back.
			String zsoid = RestProtoUtil.POST(AccountsInternal.getServiceOrgURI(orgOrgType).addHeader(AccountsConstants.Header.SERVICE_MIGRATION_MODE.getValue(),"true"), serviceOrgB.build()).getResourceInstance();
			return zsoid != null;
		}
		else {
			// The service org already exists for zaaid, so only the member is posted under the
			// existing sub-service for orgType.
			try {
				AccountsInternal
					.getServiceOrgMemberURI(orgOrgType, zaaid, orgType)
					.POST(getAsSorgMember(zuid, zarids));
			} catch (ResourceException e) {
				throw new IAMException(e.getErrorCodeObj().getErrorCode(), e.getErrorMessage());
			}
			return true;
		}
	}

	private AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember getAsSorgMember(long zuid, String[] zarids) throws IAMException {
		final String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
		AccountsProto.Account.User user = (AccountsProto.Account.User) RestProtoUtil.GET(Accounts.getUserURI(zaid, zuid));
		// A missing, status 2 or status 5 user is only logged. The member is still built and
		// added.
		if(user == null || user.getUserStatus()==2 || user.getUserStatus()==5){
			LOGGER.log(Level.INFO,"User with zuid - {0} is marked closed/spam with status- {1}", new Object[] {zuid, user == null ? null : user.getUserStatus()});
		}
		AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember.Builder memberB = AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember.newBuilder();
		memberB.setZuid(String.valueOf(zuid));
		memberB.setUserRole(5);
		memberB.setUserType(4);
		// Each zarid becomes one role on the member, in array order. An empty array yields a
		// member with no roles.
		for (String zarid: zarids) {
			memberB.addServiceOrgMemberRole(AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember.ServiceOrgMemberRole.newBuilder().setZarid(zarid));
		}
		return memberB.build();
	}

	@Override
	public List<AccountMember> getExternalMembers(int orgType, long zaaid, String zarid, int start, int limit) throws IAMException {
		int orgOrgType = getParentOrgType(orgType);
		AppAccount currAppAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		if (currAppAcc == null) {
			throw new IAMException(IAMException.IAMErrorCode.AA122);
		}
		AccountsInternal.ServiceOrgMemberURI uri = AccountsInternal.getServiceOrgMemberURI(orgOrgType, zaaid, orgType);
		AccountsInternal.ServiceOrgMemberURI.ServiceOrgMemberURIQueryString qs = uri.getQueryString();
		qs.setLimit(start, limit);
		qs.addSubResource(AccountsInternal.RESOURCE.SERVICEORGMEMBERROLE.table());
		
		AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember[] members = (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember[]) RestProtoUtil.GETS(uri);
		if (members == null) {
			return null;
		}
		List<AccountMember> serviceOrgList = new ArrayList<AccountMember>(members.length);
		for (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember member: members) {
			serviceOrgList.add(ProtoToZliteUtil.toAccountMember(member));
		}
		return serviceOrgList;
	}
	
	/**
	 * Returns the zaaids of every service org of this type in which zuid is a member of the
	 * orgType sub-service. Returns null when the org type has no external user support or no
	 * memberships are found.
	 */
	private List<Long> getExternalAppAccountIds(int orgType, long zuid) throws IAMException {
		int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType, true);
		
		AccountsConstants.OrgType oit = AccountsConstants.OrgType.valueOf(orgOrgType, false, true);
		AccountsInternalConst.OrgTypeDetail det = AccountsInternalConst.OrgTypeDetail.getOrgTypeDetailsbyServiceOrgType(oit);

		if (!det.isExternalUserSupportAdded()) {
			return null;
		}
		
		AccountsInternal.ServiceOrgMemberURI uri = AccountsInternal.getServiceOrgMemberURI(orgOrgType, "_@DOUBLE_SLASH@", orgType, zuid);
		AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember[] members = (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember[]) RestProtoUtil.GETS(uri);
		if (members == null) {
			return null;
		}
		List<Long> zaaids = new ArrayList<Long>();
		for (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember mem: members) {
			// The parent's zsoid is the app account id, matching how addExternalMember stores
			// zaaid as zsoid.
			zaaids.add(IAMUtil.getLong(mem.getParent().getZsoid()));
		}
		return zaaids;
	}

	/**
	 * Returns null, not an exception, when external users are unsupported for the type or zuid is
	 * not a member.
	 */
	private AccountMember getExternalMember(int orgType, long zaaid, long zuid) throws IAMException {
		int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType, true);
		
		AccountsConstants.OrgType oit = AccountsConstants.OrgType.valueOf(orgOrgType, false, true);
		AccountsInternalConst.OrgTypeDetail det = AccountsInternalConst.OrgTypeDetail.getOrgTypeDetailsbyServiceOrgType(oit);

		if (!det.isExternalUserSupportAdded()) {
			return null;
		}
		
		AccountsInternal.ServiceOrgMemberURI uri = (AccountsInternal.ServiceOrgMemberURI) AccountsInternal.getServiceOrgMemberURI(orgOrgType, zaaid, orgType, zuid)
				.getQueryString()
				.addSubResource(AccountsInternal.RESOURCE.SERVICEORGMEMBERROLE.table())
				.build();
		AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember member = (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember) RestProtoUtil.GET(uri);
		if (member == null) {
			return null;
		}
		return ProtoToZliteUtil.toAccountMember(member);
	}


	public boolean deleteExternalMember(int orgType, long zaaid, long zuid) throws IAMException {
		int orgOrgType = getParentOrgType(orgType);
		try {
			return AccountsInternal.getServiceOrgMemberURI(orgOrgType, zaaid, orgType, zuid) 
					.DELETE();
		} catch (ResourceException e) {
			throw new IAMException(e.getErrorCodeObj().getErrorCode(), e.getErrorMessage());
		}
	}

	/**
	 * Deletes the whole orgType sub-service under the service org, including its members. Returns
	 * true unless the delete throws.
	 */
	public boolean deleteExternalData(int orgType, long zaaid) throws IAMException {
		int orgOrgType = getParentOrgType(orgType);
		try {
			AccountsInternal
			.getServiceOrgSubServiceURI(orgOrgType, zaaid, orgType) 
			.DELETE();
			return true;
		} catch (ResourceException e) {
			throw new IAMException(e.getErrorCodeObj().getErrorCode(), e.getErrorMessage());
		}
	}

}

/*
 * Adapts the ServiceOrgAPI interface to a client portal store, in which a service org is kept as
 * an app account and a member as an AccountMember with a role id (zarid). Most writes first fetch
 * the org through Util.serviceOrgAPI. They throw SORG108 when it is missing and, for many of them,
 * SORG111 when it is disabled, and then hand off to the OrgModelPortalUtil field or to REST URIs
 * built by Accounts. Domains and linked ZAIDs are PortalMapping rows tagged "DOMAIN" or "ZAID",
 * and account names are PortalAccountMapping rows. A ResourceException from those calls is usually
 * rethrown as IAMException Z101. Org-to-org migration, association and KYC calls throw
 * UnsupportedOperationException.
 */
package com.zoho.iam2.rest;

import com.adventnet.iam.Address;
import com.adventnet.iam.AppAccount;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Invitation;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.ServiceOrgAPI;
import com.adventnet.iam.ServiceOrgDomain;
import com.adventnet.iam.ServiceOrgKYC;
import com.adventnet.iam.ServiceOrgKYCContact;
import com.adventnet.iam.ServiceOrgMember;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.VO;
import com.adventnet.iam.VOMap;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts.PortalAccountMappingURI;
import com.zoho.accounts.Accounts.PortalMappingURI;
import com.zoho.accounts.Accounts.RESOURCE;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.AccountMember;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.PortalAccountMapping;
import com.zoho.accounts.AccountsProto.Account.ClientPortalOrgType.PortalMapping;
import com.zoho.accounts.AccountsProto.Account.User.UserServiceDetails;
import com.zoho.accounts.AccountsProto.Account.User.UserServiceDetails.UserServicePreference;
import com.zoho.accounts.KYCDetails;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.photo.servlet.SavePhoto;
import com.zoho.resource.Criteria;
import com.zoho.resource.URI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ServiceOrgPortalAPIRestProtoImpl extends Cacheable implements ServiceOrgAPI
{
	/**
	 * Holds no per-org state. Almost every member, email, address and app-account operation below
	 * goes through this one helper instance, and so does the zaid lookup used to build portal
	 * URIs.
	 */
	private OrgModelPortalUtil util = new OrgModelPortalUtil();
	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(ServiceOrgPortalAPIRestProtoImpl.class.getName());
	
	/**
	 * Builds the AppAccount handed to OrgModelPortalUtil. It puts the zsoid under "ZAAID" into the
	 * map returned by getData, builds the account from that map, and then sets the org name on the
	 * account directly.
	 */
	private AppAccount getAppAccount(ServiceOrg serviceOrg)
	{
		Map<String, Object> data = serviceOrg.getData();
		data.put("ZAAID" , serviceOrg.getZsoid()); //No I18N
		AppAccount app = new AppAccount(data);
		app.setOrgName(serviceOrg.getOrgName());
		return app;
	}
	
	/**
	 * Maps a numeric role to a role name and resolves the zarid for the org type's service name. 2
	 * gives "SuperAdmin" and 1 gives "Admin". Any other value, including 0 or -1, falls through to
	 * "User". For example, role 1 becomes ProtoUtil.getZarid(appName, "Admin").
	 */
	private String checkAndGetZarid(int orgType,int role) throws IAMException
	{
		String appName = ServiceOrgUtil.getServiceNameFromOrgType(orgType , true, true);
		String roleName;
		if(role == 2)
		{
			roleName = "SuperAdmin";      //No I18N
		}
		else if(role == 1)
		{
			roleName = "Admin";           //No I18N
		}
		else
		{
			roleName = "User";            //No I18N
		}
		return ProtoUtil.getZarid(appName, roleName);
	}
	
	/**
	 * Converts a ServiceOrgMember into an AccountMember proto with the ZUID as a string, isActive
	 * 1 or 0, and exactly one role entry. The orgType given here decides which service's zarid is
	 * resolved.
	 */
	private AccountMember getAccountMember(int orgType,ServiceOrgMember sOrgMember) throws IAMException
	{
		int status = sOrgMember.isActive() ? 1 : 0;
		String zarid = checkAndGetZarid(orgType, sOrgMember.getUserRole());
		AccountMember.Builder memberB = AccountMember.newBuilder().setZid(String.valueOf(sOrgMember.getZUID())).setIsActive(status).addAccountMemberRole(AccountMemberRole.newBuilder().setZarid(zarid));
		// A user type of -1 means "not given", so the proto field stays unset instead of being
		// written as -1.
		if(sOrgMember.getUserType() != -1)
		{
			memberB.setUserType(sOrgMember.getUserType());
		}
		return memberB.build();
	}
	
	/**
	 * Builds a ServiceOrg from the loose fields and passes it, with orgType still unconverted, to
	 * the three-argument overload, where the members are resolved.
	 */
	public long addServiceOrg(int orgType, String orgName, long createdBy, List<ServiceOrgMember> members, int isExposedToUser, int environment) throws IAMException 
	{
		ServiceOrg sorg = new ServiceOrg();
		sorg.setOrgName(orgName).setExposed(isExposedToUser).setEnvironment(environment).setCreatedBy(createdBy);
		return addServiceOrg(orgType, sorg, members);
	}
	
	/**
	 * Fills in the production environment for callers that do not pass one.
	 */
	public long addServiceOrg(int orgType, String orgName, long createdBy, List<ServiceOrgMember> members, int isExposedToUser) throws IAMException {
		return addServiceOrg(orgType, orgName, createdBy, members, isExposedToUser, AccountsConstants.Environment.PRODUCTION.getasInt());
	}
	
	/**
	 * Fills in the normal exposure type. It then goes through the overload above, which adds the
	 * production environment.
	 */
	public long addServiceOrg(int orgType, String orgName, long createdBy, List<ServiceOrgMember> members) throws IAMException 
	{
		return addServiceOrg(orgType, orgName, createdBy, members, AccountsConstants.OrgExposedTypes.NORMAL_ORG.getType());
	}
	
	/**
	 * Converts orgType before passing null members on. The null-members branch of the overload
	 * below then sends this converted value to addAppAccount.
	 */
	public long addServiceOrg(int orgType, ServiceOrg serviceOrg) throws IAMException 
	{
		orgType =ServiceOrgUtil.getconvertedOrgType(orgType);
		return addServiceOrg(orgType, serviceOrg, null);
	}
	
	/**
	 * Creates the app account with an optional initial member list. With null members the account
	 * is created as given. Otherwise each member is converted and orgType is converted just before
	 * the create call.
	 */
	public long addServiceOrg(int orgType, ServiceOrg serviceOrg, List<ServiceOrgMember> members) throws IAMException 
	{
		AppAccount app = getAppAccount(serviceOrg);
		// Null and an empty list take different paths. Null skips member handling entirely, while
		// an empty list builds an empty AccountMember list and converts orgType before creating.
		if(members == null)
		{
			return util.addAppAccount(orgType, app, null);
		}
		List<AccountMember> accMembers = new ArrayList<AccountMember>(members.size());
		for(ServiceOrgMember member : members)
		{
			// Comparison is by ZUID against the org's createdBy. The role change is made on the
			// caller's own ServiceOrgMember object, so the caller sees role 2 afterwards. For
			// example, createdBy 100 with members [100 as User, 200 as Admin] yields 100 as
			// SuperAdmin and 200 as Admin.
			if(serviceOrg.getCreatedBy() == member.getZUID())
			{
				// the creator always becomes super admin
				member.setUserRole(2);
			}
			// The zarid is resolved with the orgType as passed in, because the conversion only
			// happens after this loop.
			accMembers.add(getAccountMember(orgType, member));
		}
		// Conversion happens once, after all members are built, so only the create call sees the
		// converted type.
		orgType =ServiceOrgUtil.getconvertedOrgType(orgType);
		return util.addAppAccount(orgType, app, accMembers);
	}
	
	/**
	 * Passes name, description, exposure and environment together. No existence or enabled check
	 * is made here, so those rules are left to OrgModelPortalUtil.
	 */
	public boolean updateServiceOrgInfo(int orgType, long zsoid, ServiceOrg serviceOrg) throws IAMException {
		return util.updateAppAccountInfo(orgType, zsoid, serviceOrg.getOrgName(), serviceOrg.getDescription(), serviceOrg.isExposed(), serviceOrg.getEnvironment());
	}
	
	/**
	 * Delegates straight to OrgModelPortalUtil with no existence check in this class.
	 */
	public boolean updateServiceOrgOwner(int orgType, long zsoid, long zuid) throws IAMException {
		return util.updateAppAccountOwner(orgType, zsoid, zuid);
	}
	
	/**
	 * Despite the name, this both enables and disables. enable=true writes status 1 and
	 * enable=false writes status 0. Only existence is checked, not the current state.
	 */
	public boolean disableServiceOrg(int orgType, long zsoid, boolean enable) throws IAMException 
	{
		ServiceOrg sorg = com.adventnet.iam.internal.Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (sorg == null) 
		{
			throw new IAMException(IAMException.IAMErrorCode.SORG108);
		}
		int status = enable ? 1 : 0;
		return util.changeAppAccountStatus(orgType, zsoid, status);
	}
	
	/**
	 * Closing needs the disable step to report success first. The value returned is the disable
	 * result; the closeAppAccount outcome is not returned.
	 */
	public boolean closeServiceOrg(int orgType, long zsoid) throws IAMException 
	{
		boolean disabled = disableServiceOrg(orgType, zsoid, false);
		if (disabled) 
		{
			util.closeAppAccount(orgType, zsoid);
		}
		return disabled;
	}
	
	public boolean addMember(int orgType, long zsoid, long zuid, int userRole) throws IAMException 
	{
		return addMember(orgType, zsoid, zuid, userRole, false);
	}
	
	/**
	 * Builds a member carrying only a role and a ZUID, so the active flag and user type come from
	 * ServiceOrgMember's own defaults, and routes it through the checked single-member add.
	 */
	public boolean addMember(int orgType, long zsoid, long zuid, int userRole, boolean addToUser) throws IAMException
	{
		ServiceOrgMember member = new ServiceOrgMember();
		member.setUserRole(userRole).setZUID(zuid);
		return addMember(orgType, zsoid, member);
	}
	
	@Override 
	public boolean addMember(int orgType, long zsoid, ServiceOrgMember member) throws IAMException 
	{
		ServiceOrg serviceOrg = com.adventnet.iam.internal.Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null) 
		{
			throw new IAMException(IAMException.IAMErrorCode.SORG108);
		}
		if (!serviceOrg.isEnabled()) 
		{
			throw new IAMException(IAMException.IAMErrorCode.SORG111);
		}
		if(member == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.SORG103);
		}
		// Conversion happens before getAccountMember here, so the role's zarid is resolved with
		// the converted org type.
		orgType = ServiceOrgUtil.getconvertedOrgType(orgType);
		return util.addMember(orgType, zsoid, getAccountMember(orgType, member));
	}
	
	@Override
	public boolean addMembers(int orgType, long zsoid, List<ServiceOrgMember> members) throws IAMException 
	{
		// Delegates with the extra flag set to false.
		return addMembers(orgType, zsoid, members, false);
	}
	
	/**
	 * A null or empty list returns false before any lookup, so no SORG error can come from it.
	 * Otherwise the org must exist and be enabled, and every member is converted before one bulk
	 * call.
	 */
	public boolean addMembers(int orgType, long zsoid, List<ServiceOrgMember> members, boolean addToUser) throws IAMException 
	{
		if(members == null || members.isEmpty())
		{
			return false;
		}
		ServiceOrg serviceOrg = com.adventnet.iam.internal.Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null) 
		{
			throw new IAMException(IAMException.IAMErrorCode.SORG108);
		}
		if (!serviceOrg.isEnabled()) 
		{
			throw new IAMException(IAMException.IAMErrorCode.SORG111);
		}
		List<AccountMember> accMembers = new ArrayList<AccountMember>(members.size());
		for(ServiceOrgMember member : members)
		{
			// orgType is not converted in this method, so both the zarid lookup and
			// util.addMembers get the caller's value.
			accMembers.add(getAccountMember(orgType, member));
		}
		return util.addMembers(orgType, zsoid, accMembers);
	}
	
	public boolean updateMemberRole(int orgType, long zsoid, long zuid, int userRole) throws IAMException 
	{
		// Wraps the single ZUID in a one-element array so the bulk path and its checks are reused.
		return updateMembersRole(orgType, zsoid, new Long[]{zuid}, userRole);
	}
	
	@Override 
	public boolean updateMembersRole(int orgType, long zsoid, Long[] zuids,int userRole) throws IAMException 
	{
		ServiceOrg serviceOrg =  com.adventnet.iam.internal.Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null) 
		{
			throw new IAMException(IAMException.IAMErrorCode.SORG108);
		}
		if(!serviceOrg.isEnabled()) 
		{
			throw new IAMException(IAMException.IAMErrorCode.SORG111);
		}
		String zarid = checkAndGetZarid(orgType, userRole);
		return util.updateMembersRole(orgType, zsoid, zuids, zarid);
	}
	
	public boolean updateMemberStatus(int orgType, long zsoid, long zuid, boolean active) throws IAMException
	{
		// Single-ZUID form of the bulk status update.
		return updateMembersStatus(orgType, zsoid, new Long[] {zuid}, active);
	}
	
	public boolean updateMemberType(int orgType, long zsoid, long zuid, int type) throws IAMException
	{
		// Single-ZUID form of the bulk type update. It is therefore subject to the same 500-entry
		// limit, which one entry never reaches.
		return updateMembersType(orgType, zsoid, new Long[] {zuid}, type);
	}
	
	/**
	 * zuids must be non-null, because its length is read before anything else. Up to 500 entries
	 * are accepted and 501 or more throws U122, before the org is even fetched.
	 */
	public boolean updateMembersType(int orgType, long zsoid, Long[] zuids, int type) throws IAMException 
	{
		if(zuids.length > 500)
		{
			throw new IAMException(IAMException.IAMErrorCode.U122);
		}
		ServiceOrg serviceOrg = com.adventnet.iam.internal.Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null) 
		{
			throw new IAMException(IAMException.IAMErrorCode.SORG108);
		}
		if (!serviceOrg.isEnabled()) 
		{
			throw new IAMException(IAMException.IAMErrorCode.SORG111);
		}
		orgType = ServiceOrgUtil.getconvertedOrgType(orgType);
		return util.updateMembersType(orgType, zsoid, zuids, type);
	}
	
	@Override 
	public boolean updateMembersStatus(int orgType, long zsoid, Long[] zuids, boolean active) throws IAMException 
	{
		ServiceOrg serviceOrg = com.adventnet.iam.internal.Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null) 
		{
			throw new IAMException(IAMException.IAMErrorCode.SORG108);
		}
		try {
			orgType = ServiceOrgUtil.getconvertedOrgType(orgType);
			return util.updateMembersStatus(orgType, zsoid, zuids, active);
		} catch (com.zoho.resource.ResourceException ex) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}
	
	public boolean deleteMember(int orgType, long zsoid, long zuid) throws IAMException
	{
		return deleteMembers(orgType, zsoid, new Long[] {zuid});
	}
	
	@Override
	public boolean deleteMembers(int orgType, long zsoid, Long[] zuids) throws IAMException 
	{
		if(zuids == null || zuids.length < 1)
		{
			return false;
		}
		ServiceOrg serviceOrg = com.adventnet.iam.internal.Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null) 
		{
			throw new IAMException(IAMException.IAMErrorCode.SORG108);
		}
		try {
			return util.deleteMembers(orgType, zsoid, zuids);
		} catch (com.zoho.resource.ResourceException e) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
	}
	
	/**
	 * Iteration over members is not offered by this implementation; callers must use the paged
	 * getMembers instead.
	 */
	@Override
	public Iterator<ServiceOrgMember> getMembersIterator(int orgType, long zsoid) throws IAMException 
	{
		throw new java.lang.UnsupportedOperationException("VOIterator is not Supported here.");
	}
	
	/**
	 * Same as the overload above, whatever role is passed.
	 */
	public Iterator<ServiceOrgMember> getMembersIterator(int orgType, long zsoid, int userRole) throws IAMException 
	{
		throw new java.lang.UnsupportedOperationException("VOIterator is not Supported here.");
	}
	
	/**
	 * The new name must pass isValidPortalName, which is a stricter test than the isValid used
	 * when reading an existing domain elsewhere. The mapping stores the domain as its key, the
	 * zsoid as ZAAID and isPrimary as the string "true" or "false".
	 */
	public boolean addDomain(int orgType, long zsoid, ServiceOrgDomain serviceOrgDomain) throws IAMException 
	{
		ServiceOrg serviceOrg = com.adventnet.iam.internal.Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null) 
		{
			throw new IAMException(IAMException.IAMErrorCode.SORG108);
		}
		if (!serviceOrg.isEnabled()) 
		{
			throw new IAMException(IAMException.IAMErrorCode.SORG111);
		}
		if (!IAMUtil.isValidPortalName(serviceOrgDomain.getDomain())) 
		{
			throw new IAMException(IAMException.IAMErrorCode.SORG104);
		}
		try {
			orgType = ServiceOrgUtil.getconvertedOrgType(orgType);
			PortalMapping mapping = PortalMapping.newBuilder().setMappingType("DOMAIN").setZaaid(String.valueOf(zsoid)).setMappingKey(serviceOrgDomain.getDomain()).setMappingValue(String.valueOf(serviceOrgDomain.isPrimary())).build();
			com.zoho.accounts.Accounts.getPortalMappingURI(util.getZaid(zsoid), orgType).POST(mapping);
		} catch (com.zoho.resource.ResourceException e) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
		// Reaching this line means the POST threw nothing; the POST's own result is not inspected.
		return true;
	}
	
	/**
	 * Only the new name must be a valid portal name. The old one just needs to be a valid string,
	 * so it can match entries created under older rules.
	 */
	public boolean updateDomain(int orgType, long zsoid, String oldDomain, String newDomain) throws IAMException 
	{
		ServiceOrg serviceOrg = com.adventnet.iam.internal.Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null) 
		{
			throw new IAMException(IAMException.IAMErrorCode.SORG108);
		}
		if (!serviceOrg.isEnabled()) 
		{
			throw new IAMException(IAMException.IAMErrorCode.SORG111);
		}
		if(!(IAMUtil.isValid(oldDomain) && IAMUtil.isValidPortalName(newDomain)))
		{
			throw new IAMException(IAMException.IAMErrorCode.SORG104);
		}
		
		try {
			// The replacement mapping carries only the new key; the fields not set are left out of
			// the PUT body.
			PortalMapping map = PortalMapping.newBuilder().setMappingKey(newDomain).build();
			orgType = ServiceOrgUtil.getconvertedOrgType(orgType);
			// The ZAAID criterion limits the PUT to the mapping row that belongs to this zsoid.
			// Without it, a row under the same key owned by another org could also be matched.
			com.zoho.accounts.Accounts.getPortalMappingURI(util.getZaid(zsoid), orgType, oldDomain).getQueryString().setCriteria(new Criteria(RESOURCE.PORTALMAPPING.ZAAID, zsoid)).build().PUT(map);
			return true;
		} catch (com.zoho.resource.ResourceException e) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
	}
	
	/**
	 * Changes only the primary flag of an existing domain, writing "true" or "false" as the
	 * mapping value under the same ZAAID restriction as updateDomain.
	 */
	public boolean updateDomainInfo(int orgType, long zsoid, String domain, boolean primary) throws IAMException
	{
		ServiceOrg serviceOrg = com.adventnet.iam.internal.Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null) 
		{
			throw new IAMException(IAMException.IAMErrorCode.SORG108);
		}
		if (!serviceOrg.isEnabled()) 
		{
			throw new IAMException(IAMException.IAMErrorCode.SORG111);
		}
		if (!IAMUtil.isValid(domain)) 
		{
			throw new IAMException(IAMException.IAMErrorCode.SORG104);
		}

		try {
			orgType = ServiceOrgUtil.getconvertedOrgType(orgType);
			PortalMapping map = PortalMapping.newBuilder().setMappingValue(String.valueOf(primary)).build();
			com.zoho.accounts.Accounts.getPortalMappingURI(util.getZaid(zsoid), orgType, domain).getQueryString().setCriteria(new Criteria(RESOURCE.PORTALMAPPING.ZAAID, zsoid)).build().PUT(map);
			return true;
		} catch (com.zoho.resource.ResourceException e) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
	}
	
	/**
	 * Only existence is checked, and the DELETE addresses the domain key without a ZAAID
	 * criterion. Its boolean result is returned to the caller.
	 */
	public boolean deleteDomain(int orgType, long zsoid, String domain) throws IAMException 
	{
		ServiceOrg serviceOrg = com.adventnet.iam.internal.Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null) 
		{
			throw new IAMException(IAMException.IAMErrorCode.SORG108);
		}
		try {
			orgType = ServiceOrgUtil.getconvertedOrgType(orgType);
			return com.zoho.accounts.Accounts.getPortalMappingURI(util.getZaid(zsoid), orgType, domain).DELETE();
		} catch (com.zoho.resource.ResourceException e) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
	}
	
	/**
	 * Requires an existing, enabled org before the property write is delegated.
	 */
	public boolean updateServiceOrgProperty(int orgType, long zsoid, String name, String value) throws IAMException 
	{
		ServiceOrg serviceOrg = com.adventnet.iam.internal.Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null) 
		{
			throw new IAMException(IAMException.IAMErrorCode.SORG108);
		}
		if (!serviceOrg.isEnabled()) 
		{
			throw new IAMException(IAMException.IAMErrorCode.SORG111);
		}
		return util.updateProperty(orgType, zsoid, name, value);
	}
	
	/**
	 * Unlike the update above, deletion only needs the org to exist, so properties can be removed
	 * from a disabled org.
	 */
	public boolean deleteServiceOrgProperty(int orgType, long zsoid, String name) throws IAMException 
	{
		ServiceOrg serviceOrg = com.adventnet.iam.internal.Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null) 
		{
			throw new IAMException(IAMException.IAMErrorCode.SORG108);
		}
		return util.deleteProperty(orgType, zsoid, name);
	}
	
	
	/**
	 * Links another zaid to this org as a "ZAID" mapping whose key is that zaid. A missing or
	 * disabled org returns false here instead of throwing.
	 */
	public boolean addServiceOrgZAID(int orgType, long zsoid, long zaid) throws IAMException 
	{
		try {
			ServiceOrg so = com.adventnet.iam.internal.Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
			if(so == null || !so.isEnabled())
			{
				return false;
			}
			orgType = ServiceOrgUtil.getconvertedOrgType(orgType);
			PortalMapping map = PortalMapping.newBuilder().setMappingType("ZAID").setZaaid(String.valueOf(zsoid)).setMappingKey(String.valueOf(zaid)).build();
			com.zoho.accounts.Accounts.getPortalMappingURI(util.getZaid(zsoid), orgType).POST(map);
			return true;
		} catch (com.zoho.resource.ResourceException e) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
	}
	
	public boolean deleteServiceOrgZAID(int orgType, long zsoid, long zaid) throws IAMException 
	{
		try 
		{
			// A converted type of -1 is treated as an unknown org type and rejected with AA115
			// before any URI is built.
			orgType = ServiceOrgUtil.getconvertedOrgType(orgType);
			if(orgType == -1)
			{
				throw new IAMException(IAMException.IAMErrorCode.AA115);
			}
			// Both criteria are needed: the type keeps DOMAIN rows out, and ZAAID limits deletion
			// to the link held by this org.
			com.zoho.accounts.Accounts.PortalMappingURI uri = com.zoho.accounts.Accounts.getPortalMappingURI(util.getZaid(zsoid), orgType, zaid).getQueryString().setCriteria(new Criteria(RESOURCE.PORTALMAPPING.MAPPING_TYPE, "ZAID").and(new Criteria(RESOURCE.PORTALMAPPING.ZAAID, zsoid))).build();
			return uri.DELETE();
		} catch (com.zoho.resource.ResourceException e) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
	}
	
	
	/**
	 * Org migration is not available for client portal orgs; all overloads of this family throw.
	 */
	@Override
	public List<Long> checkOrgMigrationConflictUsers(int orgType, long zsoid,long groupOwner) throws IAMException
	{
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
	}
	
	
	@Override
	public boolean migrateToOrg(int orgType, long zsoid,long groupOwner) throws IAMException
	{
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
	}
	
	public boolean createOrgFromZSOIDUsers(int orgType, long zsoid, long groupOwner,boolean excludeConflictUser,Long[] excludeZuids) throws IAMException
	{
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
	}

	public boolean migrateToOrg(int orgType, long zsoid,long groupOwner,long parentZaaid,int parentOrgType, String newUserRole) throws IAMException
	{
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
	}
	
	public boolean associateParentAccount(int orgType, long zsoid,long owner,long parentZaaid,int parentOrgType, int newUserRole) throws IAMException
	{
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
	}
	
	public boolean associateDirectoryAccount(int orgType, long zsoid,long owner,long parentZaaid,int newUserRole) throws IAMException
	{
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
	}

	
	public boolean disassociateFromOrg(int orgType, long zsoid) throws IAMException
	{
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
	}
	
	public boolean disassociateFromParentAccount(int orgType, long zsoid,long parentZaaid, boolean disassociateFromOrg) throws IAMException
	{
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
	}
	
	public boolean disassociateFromDirectoryAccount(int orgType, long zsoid,long directoryZaaid, boolean disassociateFromOrg) throws IAMException
	{
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
	}

	/**
	 * Same as the overload below with a null password.
	 */
	public boolean addServiceOrgEmail(int orgType, long zsoid, String email) throws IAMException 
	{
		return addServiceOrgEmail(orgType, zsoid, email, null);
	}
	
	/**
	 * After the org exists and is enabled checks, the email is added through the helper.
	 */
	public boolean addServiceOrgEmail(int orgType, long zsoid, String email,String password) throws IAMException {
		ServiceOrg so = com.adventnet.iam.internal.Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (so == null) {
			throw new IAMException(IAMException.IAMErrorCode.SORG108);
		}
		if (!so.isEnabled()) {
			throw new IAMException(IAMException.IAMErrorCode.SORG111);
		}
		try {
			return util.addAppAccountEmail(orgType, zsoid, email, password);
		} catch (com.zoho.resource.ResourceException e) {
			// An IAMException caught here is rethrown unchanged, so its specific error code
			// reaches the caller instead of being hidden behind Z101.
			if(e instanceof IAMException) {
				throw (IAMException)e;
			}
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
	}
	
	/**
	 * Delegates without the existence or enabled checks that the add path performs.
	 */
	public boolean deleteServiceOrgEmail(int orgType, long zsoid, String email) throws IAMException {
		return util.deleteAppAccountEmail(orgType, zsoid, email);
	}
	
	/**
	 * The password reset needs an existing, enabled org.
	 */
	public boolean resetServiceOrgPassword(int orgType, long soid, String password) throws IAMException {
		ServiceOrg serviceOrg = com.adventnet.iam.internal.Util.serviceOrgAPI.getServiceOrg(orgType, soid);
		if (serviceOrg == null) {
			throw new IAMException(IAMException.IAMErrorCode.SORG108);
		}
		if (!serviceOrg.isEnabled()) {
			throw new IAMException(IAMException.IAMErrorCode.SORG111);
		}
		return util.resetAppAccountPassword(orgType, soid, password);		
	}
	
	/**
	 * Deletes the stored logo identified by org type, the zsoid as a string, and the SERVICEORG
	 * photo type.
	 */
	public boolean deleteServiceOrgLogo(int orgType, long zsoid) throws IAMException {
		try {
			return SavePhoto.deleteFile(new PhotoUtil.PhotoRequestInfo(orgType, String.valueOf(zsoid), PhotoUtil.Type.SERVICEORG));
		}
		catch (com.zoho.resource.ResourceException ex) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}
	
	/**
	 * Any exception is logged at WARNING and turned into false. A false result therefore means
	 * either that nothing was deleted or that the call failed.
	 */
	public boolean deleteServiceOrgFavicon(int orgType, long zsoid) throws IAMException {
		try
		{
			return AccountsSetup.getInstance().deleteDFile(PhotoUtil.Size.FAVICON.getFileName(PhotoUtil.Type.SERVICEORG, String.valueOf(zsoid)));
		}
		catch (Exception e) {
			ServiceOrgPortalAPIRestProtoImpl.LOGGER.log(java.util.logging.Level.WARNING, null, e);
		}
		return false;
	}
	
	/**
	 * Kept as an alias: it sets the production default org for the user.
	 */
	public boolean changePreference(int orgType, long zsoid, long zuid) throws IAMException
	{
		return setDefaultSoid(orgType, zsoid, zuid);
	}
	
	/**
	 * Fetches the listed members after an existence check. A null result from the helper passes
	 * through as null, not an empty list.
	 */
	public List<ServiceOrgMember> getMembers(int type, long zsoid, Long[] zuids) throws IAMException {
		ServiceOrg serviceOrg = com.adventnet.iam.internal.Util.serviceOrgAPI.getServiceOrg(type, zsoid);
		if (serviceOrg == null) 
		{
			throw new IAMException(IAMException.IAMErrorCode.SORG108);
		}
		List<AccountMember> accMembers = util.getMembers(type, zsoid, zuids);
		if(accMembers == null)
		{
			return null;
		}
		List<ServiceOrgMember> members = new ArrayList<ServiceOrgMember>(accMembers.size());
		for(AccountMember member : accMembers)
		{
			members.add(ProtoToZliteUtil.toServiceOrgMember(member));
		}
		return members;
	}
	
	
	/**
	 * The arguments are validated before any lookup. accountType must be at least 1 and the name
	 * must pass isValid, so accountType 0 throws IllegalArgumentException rather than an
	 * IAMException.
	 */
	public boolean addAccountName(int orgType, long zsoid, int accountType, String accountName) throws IAMException
	{
		if(!(accountType >= 1 && IAMUtil.isValid(accountName)))
		{
			throw new IllegalArgumentException("Invalid property type or value");                            //No I18N
		}
		ServiceOrg serviceOrg = com.adventnet.iam.internal.Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null) 
		{
			throw new IAMException(IAMException.IAMErrorCode.SORG108);
		}
		if (!serviceOrg.isEnabled()) 
		{
			throw new IAMException(IAMException.IAMErrorCode.SORG111);
		}
		
		try 
		{
			orgType = ServiceOrgUtil.getconvertedOrgType(orgType);
			PortalAccountMapping mapping = PortalAccountMapping.newBuilder().setAccountName(accountName).setAccountType(accountType).build();
			com.zoho.accounts.Accounts.getPortalAccountMappingURI(util.getZaid(zsoid), zsoid, orgType).POST(mapping);
		} catch (com.zoho.resource.ResourceException e) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
		return true;
	}
	
	/**
	 * No org lookup is made. A converted type of -1 throws AA115, and both criteria must match for
	 * a row to be deleted, so the name alone is not enough.
	 */
	public boolean deleteAccountName(int orgType, long zsoid, int accountType, String accountName) throws IAMException
	{
		orgType = ServiceOrgUtil.getconvertedOrgType(orgType);
		if(orgType == -1)
		{
			throw new IAMException(IAMException.IAMErrorCode.AA115);
		}
		try 
		{
			Criteria criteria = new Criteria(RESOURCE.PORTALACCOUNTMAPPING.ACCOUNT_TYPE, accountType).and(RESOURCE.PORTALACCOUNTMAPPING.ACCOUNT_NAME, accountName);
			PortalAccountMappingURI uri = com.zoho.accounts.Accounts.getPortalAccountMappingURI(util.getZaid(zsoid), zsoid, orgType).getQueryString().setCriteria(criteria).build();
			return uri.DELETE();
		} catch (com.zoho.resource.ResourceException e) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
	}
	
	@Override 
	public boolean updateServiceOrgAddress(int orgType, long zsoid, int addressType, Address address) throws IAMException 
	{
		ServiceOrg serviceOrg = com.adventnet.iam.internal.Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null) 
		{
			throw new IAMException(IAMException.IAMErrorCode.SORG108);
		}
		if (!serviceOrg.isEnabled()) 
		{
			throw new IAMException(IAMException.IAMErrorCode.SORG111);
		}
		return util.updateAppAccountAddress(orgType, zsoid, addressType, address);
	}
	
	/**
	 * Bulk fetch by zsoid. A null result stays null, and disabled orgs are not filtered out.
	 */
	public List<ServiceOrg> _getServiceOrgs(int orgType,Long[] zsoids) throws IAMException
	{
		List<AccountsProto.Account.AppAccount> appAcc = util._getAppAccounts(orgType, zsoids);
		if(appAcc == null)
		{
			return null;
		}
		List<ServiceOrg> serviceOrgs = new ArrayList<ServiceOrg>(appAcc.size());
		for(AccountsProto.Account.AppAccount app : appAcc)
		{
			serviceOrgs.add(ProtoToZliteUtil.toServiceOrg(app));
		}
		return serviceOrgs;
	}
	
	@Override 
	public boolean setDefaultSoid(int type, long zsoid, long zuid) throws IAMException 
	{
		return setDefaultSoid(type, zsoid, zuid, AccountsConstants.Environment.PRODUCTION.getasInt());
	}
	
	@Override 
	public boolean setDefaultSoid(int type, long zsoid, long zuid, int environment) throws IAMException 
	{
		// The environment is normalised first, so both the migrated-details check and the
		// preference key below use the adjusted value.
		environment = AccountsConstants.Environment.getValidEnvironment(environment);
		if(zuid == -1)
		{
			throw new IAMException(IAMException.IAMErrorCode.U101);
		}
		// The user's zaid is needed to address their service details; a user with none is reported
		// as U101, just like zuid -1.
		String zaid = com.adventnet.iam.internal.Util.USERAPI.getZAIDFromZUID(String.valueOf(zuid));
		if(zaid == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.U101);
		}
		String appID = ServiceOrgUtil.getServiceAppID(type);
		if(appID == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.SORG108);
		}
		// The UserServiceDetails default app account is written only in production and only when
		// the configuration flag reads "true". Any other environment or flag value skips this
		// block.
		if(environment == AccountsConstants.Environment.PRODUCTION.getasInt() && "true".equals(AccountsConfiguration.getConfiguration("default.servicedetails.migrated" , "false"))) //No I18N
		{
			if(zsoid == -1L)
			{
				// Clearing writes an empty default only when details already exist, so no empty
				// details record is created for a user who never had one.
				UserServiceDetails used = (UserServiceDetails)RestProtoUtil.GET(com.zoho.accounts.Accounts.getUserServiceDetailsURI(zaid, zuid, appID));
				if(used != null)
				{
					RestProtoUtil.POSTonPUT(com.zoho.accounts.Accounts.getUserServiceDetailsURI(zaid, zuid, appID),UserServiceDetails.newBuilder().setAppId(appID).setDefaultAppAccount("").build());
				}
			}
			else
			{
				ServiceOrg serviceOrg = com.adventnet.iam.internal.Util.serviceOrgAPI.getServiceOrg(type, zsoid);
				if(serviceOrg == null)
				{
					throw new IAMException(IAMException.IAMErrorCode.SORG108);
				}
				RestProtoUtil.POSTonPUT(com.zoho.accounts.Accounts.getUserServiceDetailsURI(zaid, String.valueOf(zuid),appID), UserServiceDetails.newBuilder().setDefaultAppAccount(String.valueOf(zsoid)).build());
			}
		}
		// The key depends on the environment, so each environment keeps its own default for the
		// same user and service.
		String key = com.adventnet.iam.internal.Util.getDefaultOrgKey(environment);
		UserServicePreference pref = (UserServicePreference)RestProtoUtil.GET(com.zoho.accounts.Accounts.getUserServicePreferenceURI(zaid, zuid, appID, key));
		if(zsoid == -1L)
		{	
			// Clearing succeeds even when nothing was stored. When a preference exists, the DELETE
			// result is returned.
			if(pref != null)
			{
				return RestProtoUtil.DELETE(com.zoho.accounts.Accounts.getUserServicePreferenceURI(zaid, zuid, appID, key));
			}
			return true;
		}
		ServiceOrg serviceOrg = com.adventnet.iam.internal.Util.serviceOrgAPI.getServiceOrg(type, zsoid);
		if(serviceOrg == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.SORG108);
		}
		if(!serviceOrg.isEnabled())
		{
			throw new IAMException(IAMException.IAMErrorCode.SORG111);
		}
		if(pref != null)
		{
			// The stored value is compared with zsoid as a string, ignoring case. For example,
			// stored "123" with zsoid 123 returns false with no write, while zsoid 456 PUTs "456"
			// and returns true.
			if(pref.getPreferenceValue().equalsIgnoreCase(String.valueOf(zsoid)))
			{
				return false;
			}
			RestProtoUtil.PUT(com.zoho.accounts.Accounts.getUserServicePreferenceURI(zaid, String.valueOf(zuid), appID, key), UserServicePreference.newBuilder().setPreferenceKey(key).setPreferenceValue(String.valueOf(zsoid)).build());
			return true;
		}
		// With no preference yet, the write depends on whether the user has service details for
		// this app. If not, a new details record is created holding the preference; if so, only
		// the preference is added under it.
		UserServiceDetails usd = (UserServiceDetails)RestProtoUtil.GET(com.zoho.accounts.Accounts.getUserServiceDetailsURI(zaid, zuid, appID));
		if(usd == null)
		{
			UserServiceDetails.Builder usdb = UserServiceDetails.newBuilder().setAppId(appID);
			usdb.addUserServicePreference(UserServicePreference.newBuilder().setPreferenceKey(key).setPreferenceValue(String.valueOf(zsoid)));
			RestProtoUtil.POST(com.zoho.accounts.Accounts.getUserServiceDetailsURI(zaid, String.valueOf(zuid)), usdb.build());
		}
		else
		{
			RestProtoUtil.POST(com.zoho.accounts.Accounts.getUserServicePreferenceURI(zaid, String.valueOf(zuid), appID, key), UserServicePreference.newBuilder().setPreferenceKey(key).setPreferenceValue(String.valueOf(zsoid)).build());
		}
		return true;
	}
	
	/**
	 * Adds an app account for an existing org, which is fetched directly with a SERVICE_TYPE
	 * criterion instead of through Util.serviceOrgAPI. Any account status other than 1 counts as
	 * disabled.
	 */
	public boolean addServiceOrgForSoid(int orgType, long zsoid, long createdBy, List<ServiceOrgMember> members, int isExposedToUser, int environment) throws IAMException 
	{
		String zaid = util.getZaid(zsoid);
		AccountsProto.Account.AppAccount aap = (AccountsProto.Account.AppAccount)RestProtoUtil.GET(com.zoho.accounts.Accounts.getAppAccountURI(zaid, zsoid).getQueryString().setCriteria(new Criteria(RESOURCE.APPACCOUNT.SERVICE_TYPE, ServiceOrgUtil.getconvertedOrgType(orgType, true, true))).build());  
		if(aap == null) 
		{
			throw new IAMException(IAMException.IAMErrorCode.SORG108);
		}
		if(aap.getAccountStatus() != 1) 
		{
			throw new IAMException(IAMException.IAMErrorCode.SORG111);
		}
		if(members == null)
		{
			return util.addAppAccountForZaaid(orgType, zsoid, createdBy, null, isExposedToUser, environment);
		}
		List<AccountMember> accMembers = new ArrayList<AccountMember>(members.size());
		// Members are converted with the orgType as given, and, unlike addServiceOrg, the creator
		// is not promoted to SuperAdmin here.
		for(ServiceOrgMember member : members)
		{
			accMembers.add(getAccountMember(orgType, member));
		}
		return util.addAppAccountForZaaid(orgType, zsoid, createdBy, accMembers, isExposedToUser, environment);
	}
	
	/**
	 * Lists the app accounts under one zaaid and converts each; a null result is passed through.
	 */
	public List<ServiceOrg> getAllServiceOrgsForSoid(int type, long soid) throws IAMException 
	{
		List<AccountsProto.Account.AppAccount> appAcc = util.getAllAppAccountsForZaaid(type, soid);
		if(appAcc == null)
		{
			return null;
		}
		List<ServiceOrg> serviceOrgs = new ArrayList<ServiceOrg>(appAcc.size());
		for(AccountsProto.Account.AppAccount app : appAcc)
		{
			serviceOrgs.add(ProtoToZliteUtil.toServiceOrg(app));
		}
		return serviceOrgs;
	}
	
	/**
	 * KYC data is not available for client portal orgs.
	 */
	public ServiceOrgKYC getServiceOrgKYC(int orgType, long soid) throws IAMException
	{
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
	}
	
	/**
	 * KYC contacts are not available for client portal orgs.
	 */
	public ServiceOrgKYCContact getServiceOrgKYCContact(int orgType, long soid,long zuid) throws IAMException 
	{
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
	}
	
	@Override
	public List<ServiceOrg> getAllServiceOrgs(int type, long zuid) throws IAMException 
	{
		List<AccountsProto.Account.AppAccount> appAcc = util.getAllAppAccounts(type, zuid);
		if(appAcc == null)
		{
			return null;
		}
		List<ServiceOrg> serviceOrgs = new ArrayList<ServiceOrg>(appAcc.size());
		for(AccountsProto.Account.AppAccount app : appAcc)
		{
			serviceOrgs.add(ProtoToZliteUtil.toServiceOrg(app));
		}
		return serviceOrgs;
	}
	
	@Override
	public List<ServiceOrg> getServiceOrgs(int type, long zuid) throws IAMException 
	{
		List<ServiceOrg> serviceOrgs = com.adventnet.iam.internal.Util.serviceOrgAPI.getAllServiceOrgs(type, zuid);
		if(serviceOrgs == null)
		{
			return null;
		}
		Iterator<ServiceOrg> iterator = serviceOrgs.iterator();
		while(iterator.hasNext())
		{
			if(!iterator.next().isEnabled())
			{
				iterator.remove();
			}
		}
		return serviceOrgs;
	}
	
	/**
	 * The type is converted before checkAndGetZarid, so the role's zarid is resolved with the
	 * converted type, and only orgs where the user holds that role are returned.
	 */
	public List<ServiceOrg> getServiceOrgs(int type, long zuid, int userRole) throws IAMException 
	{
		type = ServiceOrgUtil.getconvertedOrgType(type);
		List<AccountsProto.Account.AppAccount> appAcc = util.getAppAccounts(type, zuid, checkAndGetZarid(type, userRole));
		if(appAcc == null)
		{
			return null;
		}
		List<ServiceOrg> serviceOrgs = new ArrayList<ServiceOrg>(appAcc.size());
		for(AccountsProto.Account.AppAccount app : appAcc)
		{
			serviceOrgs.add(ProtoToZliteUtil.toServiceOrg(app));
		}
		return serviceOrgs;
	}
	
	/**
	 * Resolves many domains in one query. Null or empty input returns null, and more than 1000
	 * domains throws U122; exactly 1000 is allowed.
	 */
	public VOMap<ServiceOrg> getServiceOrgs(int type, String[] domains) throws IAMException 
	{
		if(domains == null || domains.length < 1)
		{
			return null;
		}
		if(domains.length > 1000)
		{
			throw new IAMException(IAMException.IAMErrorCode.U122);
		}
		try {
			type = ServiceOrgUtil.getconvertedOrgType(type);
			String zaid = util.getZaid(-1L);
			// A single GETS with an IN criterion fetches every DOMAIN mapping whose key is in the
			// list, rather than making one request per domain.
			PortalMapping[] maps = com.zoho.accounts.Accounts.getPortalMappingURI(zaid, type).getQueryString().setCriteria(new Criteria(RESOURCE.PORTALMAPPING.MAPPING_TYPE, "DOMAIN").and(new Criteria(RESOURCE.PORTALMAPPING.MAPPING_KEY, Criteria.Comparator.IN, domains))).build().GETS();
			Map<String,Long> domainVsZaaid = new HashMap<String, Long>(domains.length);
			for(PortalMapping map : maps)
			{
				// Keys are lower-cased on both sides, so the match ignores case. If two mappings
				// lower-case to the same key, the later one wins.
				domainVsZaaid.put(map.getMappingKey().toLowerCase(), Util.getLong(map.getZaaid()));
			}
			VOMap<ServiceOrg> voMap = new VOMap<ServiceOrg>();
			for(String domain : domains)
			{
				// An unmatched domain has no ZAAID and is mapped to null without a lookup.
				Long zaaid = domainVsZaaid.get(domain.toLowerCase());
				// The result is keyed by the caller's original spelling. For example, input
				// ["Shop", "Other"] with one stored mapping "shop" to 55 yields {"Shop": org 55,
				// "Other": null}.
				voMap.put(domain, zaaid == null ? null : com.adventnet.iam.internal.Util.serviceOrgAPI.getServiceOrg(type, zaaid));
			}
			return voMap;
		} catch (com.zoho.resource.ResourceException e) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
	}
	
	/**
	 * Same bulk fetch as _getServiceOrgs.
	 */
	public List<ServiceOrg> getServiceOrgs(int type,Long[] zsoids) throws IAMException
	{
		return _getServiceOrgs(type, zsoids);
	}
	
	/**
	 * Builds the org from the helper's app account. It has no existence check, so whatever the
	 * helper returns for a missing account is converted as is.
	 */
	@Override
	public ServiceOrg getServiceOrg(int orgType, long zsoid) throws IAMException 
	{
		return ProtoToZliteUtil.toServiceOrg(util.getAppAccount(orgType, zsoid));
	}

	/**
	 * Uses the production environment.
	 */
	@Override
	public ServiceOrg getDefaultServiceOrg(int orgType, long zuid) throws IAMException 
	{
		return getDefaultServiceOrg(orgType, zuid, AccountsConstants.Environment.PRODUCTION.getasInt());
	}
	
	/**
	 * The helper returns -1 when the user has no default org, which becomes null. Otherwise the
	 * org is fetched through Util.serviceOrgAPI, so a default pointing at a missing org also
	 * yields null or an error from that lookup.
	 */
	@Override
	public ServiceOrg getDefaultServiceOrg(int orgType, long zuid,int environment) throws IAMException
	{
		Long zsoid = util.getDefaultAppAccount(orgType, zuid, environment);
		if(zsoid.longValue() == -1)
		{
			return null;
		}
		return com.adventnet.iam.internal.Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
	}

	/**
	 * Finds which org a zaid is linked to by looking up the "ZAID" mapping keyed by that zaid,
	 * then loads the org from the mapping's ZAAID. No mapping gives null.
	 */
	public ServiceOrg getServiceOrgByZAID(int orgType, long zaid) throws IAMException
	{
		try {
			orgType = ServiceOrgUtil.getconvertedOrgType(orgType);
			PortalMapping map = com.zoho.accounts.Accounts.getPortalMappingURI(util.getZaid(-1L), orgType, zaid).getQueryString().setCriteria(new Criteria(RESOURCE.PORTALMAPPING.MAPPING_TYPE, "ZAID")).build().GET();
			if(map == null)
			{
				return null;
			}
			return com.adventnet.iam.internal.Util.serviceOrgAPI.getServiceOrg(orgType, Util.getLong(map.getZaaid()));
		} catch (com.zoho.resource.ResourceException e) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
	}
	
	
	
	/**
	 * Delegates the per-ZUID listing of zsoids to the helper.
	 */
	public VOMap<List<Long>> getZSOIDs(int orgType, Long[] zuids) throws IAMException
	{
		return util.getZIDS(orgType, zuids);
	}
	
	
	/**
	 * Converts the helper's AccountMember; no existence check is made first.
	 */
	@Override
	public ServiceOrgMember getMember(int orgType, long zsoid, long zuid) throws IAMException 
	{
		return ProtoToZliteUtil.toServiceOrgMember(util.getMember(orgType, zsoid, zuid));
	}
	
	/**
	 * Role -1 means no role filter.
	 */
	public List<ServiceOrgMember> getMembers(int orgType, long zsoid, int start, int limit) throws IAMException
	{
		return getMembers(orgType, zsoid, -1, start, limit);
	}
	
	@Override
	public List<ServiceOrgMember> getMembers(int orgType, long zsoid, int userRole, int start, int limit) throws IAMException
	{
		// A null zarid is passed when userRole is -1, so that no role criterion is applied.
		String zarid = null;
		if(userRole != -1)
		{
			zarid = checkAndGetZarid(orgType, userRole);
		}
		List<AccountMember> accMembers = util.getMembers(orgType, zsoid, zarid, start, limit);
		if(accMembers == null)
		{
			return null;
		}
		List<ServiceOrgMember> members = new ArrayList<ServiceOrgMember>(accMembers.size());
		for(AccountMember member : accMembers)
		{
			members.add(ProtoToZliteUtil.toServiceOrgMember(member));
		}
		return members;
	}
	
	/**
	 * The -1 argument asks the helper for a count without a role filter.
	 */
	@Override
	public long getMemberCount(int orgType, long zsoid) throws IAMException 
	{
		return util.getMemberCount(orgType, zsoid, -1);
	}
	
	/**
	 * Looks a domain up by its key, limited to DOMAIN mappings so that a ZAID mapping with the
	 * same key is not returned.
	 */
	@Override 
	public ServiceOrgDomain getDomain(int orgType, String domain) throws IAMException 
	{
		try {
			orgType = ServiceOrgUtil.getconvertedOrgType(orgType);
			PortalMapping map = com.zoho.accounts.Accounts.getPortalMappingURI(util.getZaid(-1L), orgType, domain).getQueryString().setCriteria(new Criteria(RESOURCE.PORTALMAPPING.MAPPING_TYPE, "DOMAIN")).build().GET();
			return ProtoToZliteUtil.toServiceOrgDomain(map);
		} catch (com.zoho.resource.ResourceException e) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
	}
	
	/**
	 * Lists the domains of one org, filtered by type and ZAAID. An org with no domains returns
	 * null, not an empty list.
	 */
	public List<ServiceOrgDomain> getDomains(int orgType, long zsoid) throws IAMException 
	{
		try {
			orgType = ServiceOrgUtil.getconvertedOrgType(orgType);
			PortalMapping[] maps = com.zoho.accounts.Accounts.getPortalMappingURI(util.getZaid(zsoid), orgType).getQueryString().setCriteria(new Criteria(RESOURCE.PORTALMAPPING.MAPPING_TYPE, "DOMAIN").and(new Criteria(RESOURCE.PORTALMAPPING.ZAAID, zsoid))).build().GETS();	
			if(maps == null || maps.length < 1)
			{
				return null;
			}
			List<ServiceOrgDomain> domains = new ArrayList<ServiceOrgDomain>(maps.length);
			for(PortalMapping map : maps)
			{
				domains.add(ProtoToZliteUtil.toServiceOrgDomain(map));
			}
			return domains;
		} catch (com.zoho.resource.ResourceException e) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
	}
	
	/**
	 * Reads properties through the helper using the converted type, turning resource failures into
	 * Z101.
	 */
	public VO getServiceOrgProperties(int orgType, long zsoid) throws IAMException 
	{
		try {
			orgType = ServiceOrgUtil.getconvertedOrgType(orgType);
			return util.getServiceOrgProperties(orgType, zsoid);
		} catch (com.zoho.resource.ResourceException e) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
	}
	
	/**
	 * Reverses addServiceOrgZAID, which stores each linked zaid as the mapping key, so the keys
	 * are parsed back into longs.
	 */
	public List<Long> getServiceOrgZAIDs(int orgType, long zsoid) throws IAMException 
	{
		try {
			orgType = ServiceOrgUtil.getconvertedOrgType(orgType);
			PortalMappingURI uri = com.zoho.accounts.Accounts.getPortalMappingURI(util.getZaid(zsoid), orgType).getQueryString().setCriteria(new Criteria(RESOURCE.PORTALMAPPING.MAPPING_TYPE, "ZAID").and(new Criteria(RESOURCE.PORTALMAPPING.ZAAID, zsoid))).build();
			PortalMapping[] maps = (PortalMapping[]) RestProtoUtil.getAllMessages(uri);
			if(maps == null)
			{
				return null;
			}
			List<Long> zaaids = new ArrayList<Long>(maps.length);
			for(PortalMapping map : maps)
			{
				zaaids.add(Util.getLong(map.getMappingKey()));
			}
			return zaaids;
		} catch (com.zoho.resource.ResourceException e) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
	}
	
	/**
	 * Delegates the run-as check to the app account VO API.
	 */
	public boolean validateRunAsGroup(int orgType, long zsoid, long zuid) throws IAMException 
	{
		return com.adventnet.iam.internal.Util.appAccountVOAPI.validateRunAsAppAccount(orgType, zsoid, zuid);
	}
	
	/**
	 * The helper returns the zaid as a string, which is parsed into a long here.
	 */
	@Override
	public long getZAID(int orgType, long zsoid) throws IAMException
	{
		return Util.getLong(util.getZaid(zsoid));
	}

	/**
	 * Reads the org type of a run-as group zsoid, turning resource failures into Z101.
	 */
	@Override
	public int getRunAsGroupServiceOrgType(long zsoid) throws IAMException 
	{
		try {
			return util.getRunAsGroupServiceOrgType(zsoid);
		} catch (com.zoho.resource.ResourceException e) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
	}
	
	/**
	 * Lists account names of one type for an existing org. A null fetch gives null, and a disabled
	 * org is not rejected.
	 */
	public List<String> getAccountNames(int orgType, long zsoid, int accountType) throws IAMException
	{
		ServiceOrg serviceOrg = com.adventnet.iam.internal.Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null) 
		{
			throw new IAMException(IAMException.IAMErrorCode.SORG108);
		}
		try 
		{
			orgType = ServiceOrgUtil.getconvertedOrgType(orgType);
			PortalAccountMapping[] maps = (PortalAccountMapping[]) RestProtoUtil.getAllMessages(com.zoho.accounts.Accounts.getPortalAccountMappingURI(util.getZaid(zsoid), zsoid, orgType).getQueryString().setCriteria(new Criteria(RESOURCE.PORTALACCOUNTMAPPING.ACCOUNT_TYPE, accountType)).build());
			if(maps == null)
			{
				return null;
			}
			List<String> accountNames = new ArrayList<String>(maps.length);
			for(PortalAccountMapping map : maps)
			{
				accountNames.add(map.getAccountName());
			}
			return accountNames;
		} catch (com.zoho.resource.ResourceException e) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
	}

	/**
	 * Searches app account services by account type and name, then loads each match's org from its
	 * parent ZAAID. An entry is null wherever that lookup returns null.
	 */
	public List<ServiceOrg> getServiceOrgs(int orgType, int accountType, String accountName) throws IAMException
	{
		try 
		{
			orgType = ServiceOrgUtil.getconvertedOrgType(orgType);
			URI appAccUri = com.zoho.accounts.Accounts.getAppAccountServiceURI(util.getZaid(-1L), "_@DOUBLE_SLASH@", orgType);
			appAccUri.getQueryString().setCriteria(new Criteria(RESOURCE.PORTALACCOUNTMAPPING.ACCOUNT_TYPE, accountType).and(RESOURCE.PORTALACCOUNTMAPPING.ACCOUNT_NAME, accountName));
			AppAccountService[] apps = (AppAccountService[]) RestProtoUtil.getAllMessages(appAccUri);
			if(apps == null)
			{
				return null;
			}
			List<ServiceOrg> serviceOrgs = new ArrayList<ServiceOrg>(apps.length);
			for(AppAccountService app : apps)
			{
				serviceOrgs.add(com.adventnet.iam.internal.Util.serviceOrgAPI.getServiceOrg(orgType, Util.getLong(app.getParent().getZaaid())));
			}
			return serviceOrgs;
		} catch (com.zoho.resource.ResourceException e) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
	}
	
	/**
	 * Existence is decided by the shared org lookup returning a non-null org.
	 */
	@Override
	public boolean isServiceOrgExists(int orgType, long zsoid) throws IAMException 
	{
		return com.adventnet.iam.internal.Util.serviceOrgAPI.getServiceOrg(orgType, zsoid) != null;
	}
	
	/**
	 * Resolves the domain first and returns null when it has no mapping, so a missing domain does
	 * not raise SORG108.
	 */
	public ServiceOrg getServiceOrg(int orgType, String domain) throws IAMException 
	{
		ServiceOrgDomain sod = com.adventnet.iam.internal.Util.serviceOrgAPI.getDomain(orgType, domain);
		if(sod == null)
		{
			return null;
		}
		return com.adventnet.iam.internal.Util.serviceOrgAPI.getServiceOrg(orgType, sod.getZSOID());
	}
	
	/**
	 * Membership means the shared member lookup returned something.
	 */
	@Override
	public boolean isMember(int orgType, long zsoid, long zuid) throws IAMException 
	{
		return com.adventnet.iam.internal.Util.serviceOrgAPI.getMember(orgType, zsoid, zuid) != null;
	}
	
	/**
	 * A domain counts as existing when getDomain returns a non-null value.
	 */
	public boolean isDomainExists(int orgType, String domain) throws IAMException
	{
		return com.adventnet.iam.internal.Util.serviceOrgAPI.getDomain(orgType, domain) != null;
	}

	/**
	 * Reads emails by treating the zsoid as a user id in the user API.
	 */
	@Override
	public List<UserEmail> getServiceOrgEmails(int orgType, long zsoid) throws IAMException
	{
		return com.adventnet.iam.internal.Util.USERAPI.getUserEmail(zsoid);
	}
	
	/**
	 * Delegates the logo existence check to the helper.
	 */
	@Override
	public boolean isServiceOrgLogoExist(int orgType, long zsoid) throws IAMException 
	{
		return util.isAppAccountLogoExist(orgType, zsoid);
	}
	
	/**
	 * Delegates the logo metadata lookup to the helper.
	 */
	public VOMap<Object> getServiceOrgLogoInfo(int orgType, long zsoid) throws IAMException 
	{
		return util.getAppAccountLogoInfo(orgType, zsoid);
	}
	
	@Override
	public Address getServiceOrgAddress(int orgType, long zsoid, int addressType) throws IAMException 
	{
		ServiceOrg serviceOrg = com.adventnet.iam.internal.Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null) 
		{
			throw new IAMException(IAMException.IAMErrorCode.SORG108);
		}
		return util.getAddress(orgType, zsoid, addressType);
	}
	
	/**
	 * Passes the login id to the helper, so the returned org can reflect that login's view.
	 */
	public ServiceOrg getServiceOrg(int type, long zsoid, long loginid) throws IAMException 
	{
		return ProtoToZliteUtil.toServiceOrg(util.getAppAccount(type, zsoid, loginid));
	}
	
	/**
	 * Returns false when the org is missing or on any exception, which is logged at WARNING. true
	 * needs both an existing org and a stored favicon file.
	 */
	public boolean isServiceOrgFaviconExist(int orgType, long zsoid) throws IAMException{
		try {
			ServiceOrg serviceOrg = com.adventnet.iam.internal.Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
			if(serviceOrg == null)
			{
				return false;
			}
			return AccountsSetup.getInstance().isDFileExist(PhotoUtil.Size.FAVICON.getFileName(PhotoUtil.Type.SERVICEORG, String.valueOf(zsoid)));
		}
		catch (Exception e) {
			ServiceOrgPortalAPIRestProtoImpl.LOGGER.log(java.util.logging.Level.WARNING, null, e);
		}
		return false;
	}
	
	/**
	 * KYC details are not available for client portal orgs.
	 */
	@Override
	public KYCDetails getServiceOrgKYCDetails(int orgType, long zsoid) throws IAMException {
		throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
	}
	
	/**
	 * Invitation handling is passed to the app account VO API unchanged, with no org checks in
	 * this class.
	 */
	@Override
	public Invitation getInvitation(int orgType, long zsoid, String emailsId) throws IAMException 
	{
		return com.adventnet.iam.internal.Util.appAccountVOAPI.getAppAccountInvitation(orgType, zsoid, emailsId);
	}
	
	public List<Invitation> getInvitations(int orgType, long zsoid) throws IAMException 
	{
		return com.adventnet.iam.internal.Util.appAccountVOAPI.getAppAccountInvitations(orgType, zsoid);
	}
	
	public boolean deleteInvitation(int orgType, long zsoid, String emailID) throws IAMException 
	{
		return com.adventnet.iam.internal.Util.appAccountVOAPI.deleteInvitation(orgType, zsoid, emailID);
	}
	
	/**
	 * Delegates the re-invite, passing every argument through unchanged.
	 */
	public boolean reInviteUser(int orgType, long zsoid, String emailID, String firstName,	String lastName, String roleName, String ipAddress, String acceptURL, String rejectURL, int idp) throws IAMException {
		return  com.adventnet.iam.internal.Util.appAccountVOAPI.reInviteUserToAppAccount(orgType, zsoid, emailID, firstName, lastName, roleName, ipAddress, acceptURL, rejectURL, idp);
	}
	
	/**
	 * Same as above, with sendMail passed through.
	 */
	public boolean reInviteUser(int orgType, long zsoid, String emailID, String firstName,	String lastName, String roleName, String ipAddress, String acceptURL, String rejectURL, int idp, boolean sendMail) throws IAMException {
		return  com.adventnet.iam.internal.Util.appAccountVOAPI.reInviteUserToAppAccount(orgType, zsoid, emailID, firstName, lastName, roleName, ipAddress, acceptURL, rejectURL, idp, sendMail);
	}
	
	public List<Invitation> _getInvitations(int orgType, long zsoid, String[] emails) throws IAMException 
	{
		return  com.adventnet.iam.internal.Util.appAccountVOAPI._getAppAccountInvitations(orgType, zsoid, emails);
	}

	/**
	 * Delegates the single invite, passing every argument through unchanged.
	 */
	public boolean inviteUser(int type, Invitation invitation, String ipAddress, VOMap<Object> customParam, boolean sendMail) throws IAMException {
		return com.adventnet.iam.internal.Util.appAccountVOAPI.inviteUserToAppAccount(type, invitation, ipAddress, customParam, sendMail);
	}
	
	/**
	 * Bulk form: it returns nothing, so a failure can only surface as an exception from the
	 * delegate.
	 */
	public void inviteUser(int type, List<Invitation> invitations, String ipAddress, VOMap<VOMap<Object>> customParams, boolean sendMail) throws IAMException {
		com.adventnet.iam.internal.Util.appAccountVOAPI.inviteUserToAppAccount(type, invitations, ipAddress, customParams, sendMail);
	}
}

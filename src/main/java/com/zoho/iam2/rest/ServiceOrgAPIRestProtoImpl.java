/*
 * Implements the service org internal API by turning each call into REST requests on protobuf
 * resources and converting the responses back into IAM value objects. Almost every method first
 * maps the requested org type to a converted type with getconvertedOrgType: the org record, its
 * domains, properties and ZAID links are addressed under the converted type, while members,
 * invitations and per-type settings live in a sub service keyed by the requested type. Most writes
 * first re-read the org through Util.serviceOrgAPI and refuse a missing org (SORG108) or a
 * disabled one (SORG111) before sending anything. Migration methods copy an org's members into an
 * organization or a parent account after a conflict check, and the default-org methods keep a
 * per-user choice in user service details. Two static maps hold process-wide state: the org types
 * already registered and a zsoid-to-type cache.
 */
package com.zoho.iam2.rest;

import static com.zoho.accounts.Accounts.getAppAccountServiceURI;
import static com.zoho.accounts.Accounts.getAppAccountURI;
import static com.zoho.accounts.Accounts.getUserServiceDetailsURI;
import static com.zoho.accounts.Accounts.getUserServicePreferenceURI;
import static com.zoho.accounts.Accounts.getUserURI;
import static com.zoho.accounts.AccountsInternal.RESOURCE;
import static com.zoho.accounts.AccountsInternal.getServiceOrgAccountMappingURI;
import static com.zoho.accounts.AccountsInternal.getServiceOrgAddressURI;
import static com.zoho.accounts.AccountsInternal.getServiceOrgDomainURI;
import static com.zoho.accounts.AccountsInternal.getServiceOrgInvitationURI;
import static com.zoho.accounts.AccountsInternal.getServiceOrgKYCContactURI;
import static com.zoho.accounts.AccountsInternal.getServiceOrgKYCURI;
import static com.zoho.accounts.AccountsInternal.getServiceOrgLogoURI;
import static com.zoho.accounts.AccountsInternal.getServiceOrgMemberURI;
import static com.zoho.accounts.AccountsInternal.getServiceOrgPropertiesURI;
import static com.zoho.accounts.AccountsInternal.getServiceOrgSubServiceURI;
import static com.zoho.accounts.AccountsInternal.getServiceOrgURI;
import static com.zoho.accounts.AccountsInternal.getServiceOrgZAIDURI;
import static com.zoho.iam2.rest.ServiceOrgUtil.getServiceAppID;
import static com.zoho.iam2.rest.ServiceOrgUtil.getconvertedOrgType;

import com.adventnet.iam.AccountMember;
import com.adventnet.iam.Address;
import com.adventnet.iam.AppAccount;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Invitation;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.Service;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.ServiceOrgDomain;
import com.adventnet.iam.ServiceOrgKYC;
import com.adventnet.iam.ServiceOrgKYCContact;
import com.adventnet.iam.ServiceOrgMember;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.VO;
import com.adventnet.iam.VOMap;
import com.adventnet.iam.api.ServiceOrgInternalAPI;
import com.adventnet.iam.internal.ParentAccountUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.LRUCacheMap;
import com.adventnet.zoho.BeanProxy;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsInternal.ServiceOrgMemberURI;
import com.zoho.accounts.AccountsInternal.ServiceOrgSubServiceURI;
import com.zoho.accounts.AccountsInternalProto;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.KYCDetails;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.dispatcher.UserEmailConfirmationNotificationQueue;
import com.zoho.accounts.handler.ServiceOrgHandler;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.photo.servlet.SavePhoto;
import com.google.protobuf.Message;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;
import com.zoho.resource.util.RESTConstants.HTTPHeader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceOrgAPIRestProtoImpl extends Cacheable implements ServiceOrgInternalAPI
{

	private static final Logger LOGGER = Logger.getLogger(ServiceOrgAPIRestProtoImpl.class.getName());
	/**
	 * Org types already confirmed or created on the server by addOrgType; the list is static, so
	 * every instance shares it for the life of the class, and entries are never removed.
	 */
	private static List<Integer> populatedOrgTypes = new ArrayList();

	/**
	 * Makes sure a service org type record exists before orgs of that type are created. The
	 * in-memory list is checked first, so after one successful call per type the REST GET is not
	 * repeated in this process. A missing record is created with the service name that
	 * AccountsConstants.OrgType gives for the same number.
	 */
	private static void addOrgType(int orgType) throws IAMException
	{
		if (populatedOrgTypes.contains(orgType))
		{
			return;
		}

		// A null result means the server has no record for this type yet, which leads to the POST
		// below; the type number is sent both as the __ORG_TYPE__ attribute and in the body.
		AccountsInternalProto.ServiceOrgType solt = RestProtoUtil.GET(AccountsInternal.getServiceOrgTypeURI(orgType));
		if (solt == null)
		{
			AccountsConstants.OrgType sot = AccountsConstants.OrgType.valueOf(orgType, false, false);
			RestProtoUtil.POST(AccountsInternal.getServiceOrgTypeURI().addAttribute("__ORG_TYPE__", orgType), AccountsInternalProto.ServiceOrgType.newBuilder().setOrgType(orgType).setServiceName(sot.getServiceName()).build());
			LOGGER.log(Level.INFO, "New Org Type `{0} - {1}` has been populated", new Object[]
			{
				orgType, sot
			});
		}
		// The type is remembered only after the GET, and the POST if needed, returned without
		// throwing, so a failed attempt is tried again on the next call.
		populatedOrgTypes.add(orgType);
	}

	/**
	 * Creates the org in the production environment; the exposure value passed here is normalised
	 * later by the ServiceOrg-based overload.
	 */
	public long addServiceOrg(int orgType, String orgName, long createdBy, List<ServiceOrgMember> members, int isExposed) throws IAMException
	{
		return addServiceOrg(orgType, orgName, createdBy, members, isExposed, AccountsConstants.Environment.PRODUCTION.getasInt());
	}

	/**
	 * Builds a ServiceOrg value from the loose arguments. A createdBy of -1 means no creator: the
	 * spam check is skipped and setCreatedBy is not called.
	 */
	public long addServiceOrg(int orgType, String orgName, long createdBy, List<ServiceOrgMember> members, int isExposed, int environment) throws IAMException
	{
		ServiceOrg serviceOrg = new ServiceOrg();
		serviceOrg.setOrgName(orgName).setExposed(isExposed).setEnvironment(environment);
		if (createdBy != -1)
		{
			Util.checkUserSpamStatus(createdBy);
			serviceOrg.setCreatedBy(createdBy);
		}
		return addServiceOrg(orgType, serviceOrg, members);
	}

	/**
	 * Uses the NORMAL_ORG exposure type and, through the next overload, the production
	 * environment.
	 */
	public long addServiceOrg(int orgType, String orgName, long createdBy, List<ServiceOrgMember> members) throws IAMException
	{
		return addServiceOrg(orgType, orgName, createdBy, members, AccountsConstants.OrgExposedTypes.NORMAL_ORG.getType());
	}

	/**
	 * Creates the org without initial members; the null list makes the three-argument overload
	 * skip member conversion.
	 */
	public long addServiceOrg(int orgType, ServiceOrg serviceOrg) throws IAMException
	{
		return addServiceOrg(orgType, serviceOrg, null);
	}

	/**
	 * Creates a service org in a single POST: the org record under the converted type carries one
	 * sub service of the requested type, and that sub service carries the initial members. The
	 * server's reply names the new zsoid as its resource instance, which is parsed to a long. The
	 * spam check on the creator is done by the caller overloads, not here.
	 */
	public long addServiceOrg(int orgType, ServiceOrg serviceOrg, List<ServiceOrgMember> members) throws IAMException
	{
		AccountsInternalProto.ServiceOrgType.ServiceOrg.Builder serviceOrgB = AccountsInternalProto.ServiceOrgType.ServiceOrg.newBuilder();
		// An exposure value that OrgExposedTypes does not recognise yields null and falls back to
		// NORMAL_ORG; the org and its sub service both get the same resolved value.
		AccountsConstants.OrgExposedTypes exposedType = AccountsConstants.OrgExposedTypes.getOrgExposedTypes(serviceOrg.isExposed());
		if (exposedType == null)
		{
			exposedType = AccountsConstants.OrgExposedTypes.NORMAL_ORG;
		}
		int isExposed = exposedType.getType();

		// getValidEnvironment normalises the environment once so the same value goes to the org
		// and to the sub service.
		int environment = AccountsConstants.Environment.getValidEnvironment(serviceOrg.getEnvironment());

		// The org row and the type registration use this converted type, while the sub service
		// below records the requested orgType as its SUB_ORG_TYPE; when the two differ, one org
		// can hold sub services of several requested types.
		int orgOrgType = getconvertedOrgType(orgType);

		// The type record must exist before the org is posted; addOrgType creates it on first use.
		addOrgType(orgOrgType);

		// IDs travel as strings in the proto messages; the same createdBy string is also set as
		// the sub service zuid below.
		serviceOrgB.setOrgName(serviceOrg.getOrgName()).setDescription(serviceOrg.getDescription()).setCreatedBy(String.valueOf(serviceOrg.getCreatedBy())).setIsExposed(isExposed).setEnvironment(environment);

		// sub service entry of the requested type, carrying the initial members
		AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.Builder suborg = AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.newBuilder().setSubOrgType(orgType);
		suborg.setDescription(serviceOrg.getDescription()).setZuid(String.valueOf(serviceOrg.getCreatedBy())).setIsExposed(isExposed).setEnvironment(environment);

		// Each member is converted by convertToMemberProto, which costs a user lookup per member;
		// a null list creates the org without members.
		if (members != null)
		{
			List<AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember> newMembersList = convertToMemberProto(members);
			for (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember member : newMembersList)
			{
				suborg.addServiceOrgMember(member);
			}
		}
		serviceOrgB.addServiceOrgSubService(suborg);

		// getResourceInstance of the returned URI holds the id the server assigned to the new org.
		String zsoid = RestProtoUtil.POST(getServiceOrgURI(orgOrgType), serviceOrgB.build()).getResourceInstance();

		// The signup data is queued only for a valid id, only for orgs that are neither partner
		// orgs nor linked to a parent account (parentZaaid -1), and only when the service's
		// push.signup.data.to.crm.services setting is the string true; that setting defaults to
		// false.
		if (IAMUtil.isValid(zsoid) && !serviceOrg.getIsPartnersOrg() && serviceOrg.getParentZaaid() == -1)
		{
			AccountsConstants.OrgType sot = AccountsConstants.OrgType.valueOf(orgType, false, false);
			String serviceName = sot.getServiceName();
			if ("true".equals(AppConfiguration.getConfiguration(serviceName, "push.signup.data.to.crm.services", "false")))
			{
				UserEmailConfirmationNotificationQueue.pushServiceCreationDataQueue(zsoid, serviceName, String.valueOf(serviceOrg.getCreatedBy()), serviceOrg.getOrgName());
			}
		}

		// Long.parseLong throws NumberFormatException if the reply did not hold a numeric id.
		return Long.parseLong(zsoid);
	}

	/**
	 * Updates name, description, exposure and environment with two PUTs, one on the org record
	 * under the converted type and one on the sub service of the requested type, so description,
	 * exposure and environment match in both. The passed ServiceOrg must be non-null and enabled;
	 * enablement is read from the argument, not from the server.
	 */
	public boolean updateServiceOrgInfo(int orgType, long zsoid, ServiceOrg serviceOrg) throws IAMException
	{
		if (serviceOrg == null)
		{
			throw new IAMException(IAMErrorCode.SORG108);
		}

		if (!serviceOrg.isEnabled())
		{
			throw new IAMException(IAMErrorCode.SORG111);
		}

		AccountsConstants.OrgExposedTypes exposedType = AccountsConstants.OrgExposedTypes.getOrgExposedTypes(serviceOrg.isExposed());
		if (exposedType == null)
		{
			exposedType = AccountsConstants.OrgExposedTypes.NORMAL_ORG;
		}
		int isExposed = exposedType.getType();

		int environment = AccountsConstants.Environment.getValidEnvironment(serviceOrg.getEnvironment());

		int orgOrgType = getconvertedOrgType(orgType);

		// Only the org-level PUT carries the name; the sub service PUT gets the shared fields.
		RestProtoUtil.PUT(getServiceOrgURI(orgOrgType, zsoid), AccountsInternalProto.ServiceOrgType.ServiceOrg.newBuilder().setOrgName(serviceOrg.getOrgName()).setDescription(serviceOrg.getDescription()).setIsExposed(isExposed).setEnvironment(environment).build());
		RestProtoUtil.PUT(getServiceOrgSubServiceURI(orgOrgType, zsoid, orgType), AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.newBuilder().setDescription(serviceOrg.getDescription()).setIsExposed(isExposed).setEnvironment(environment).build());

		return true;
	}

	/**
	 * Moves ownership by writing the new zuid on the sub service of the requested type. The org
	 * must exist and be enabled, and the new owner must pass the spam check, which throws
	 * otherwise.
	 */
	public boolean updateServiceOrgOwner(int orgType, long zsoid, long zuid) throws IAMException
	{
		ServiceOrg serviceOrg = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null)
		{
			throw new IAMException(IAMErrorCode.SORG108);
		}

		if (!serviceOrg.isEnabled())
		{
			throw new IAMException(IAMErrorCode.SORG111);
		}

		Util.checkUserSpamStatus(zuid);

		int orgOrgType = getconvertedOrgType(orgType);

		RestProtoUtil.PUT(getServiceOrgSubServiceURI(orgOrgType, zsoid, orgType), AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.newBuilder().setZuid(String.valueOf(zuid)).build());

		return true;
	}

	/**
	 * Shared by disableServiceOrg and closeServiceOrg: writes the given status into the sub
	 * service of the requested type. The existence lookup filters sub services to the requested
	 * type with status 1 or 0, so a sub service already at status 2, the value closeServiceOrg
	 * writes, does not match that filter.
	 */
	private boolean changeServiceOrgStatus(int orgType, long zsoid, int status) throws IAMException
	{

		int orgOrgType = getconvertedOrgType(orgType);

		Criteria subSercriteria = new Criteria(RESOURCE.SERVICEORGSUBSERVICE.SUB_ORG_TYPE, orgType).and(new Criteria(RESOURCE.SERVICEORGSUBSERVICE.ACCOUNT_STATUS, 1).or(new Criteria(RESOURCE.SERVICEORGSUBSERVICE.ACCOUNT_STATUS, 0)));
		AccountsInternalProto.ServiceOrgType.ServiceOrg serviceOrg = RestProtoUtil.GET(getServiceOrgURI(orgOrgType, zsoid).getQueryString().setCriteria(subSercriteria).build());

		if (serviceOrg == null)
		{
			throw new IAMException(IAMErrorCode.SORG108);
		}

		RestProtoUtil.PUT(getServiceOrgSubServiceURI(orgOrgType, zsoid, orgType), AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.newBuilder().setAccountStatus(status).build());

		return true;
	}

	/**
	 * Maps the flag to the status that changeServiceOrgStatus writes: true gives 1 and false gives
	 * 0.
	 */
	public boolean disableServiceOrg(int orgType, long zsoid, boolean enable) throws IAMException
	{
		int status = enable ? 1 : 0;
		return changeServiceOrgStatus(orgType, zsoid, status);
	}

	/**
	 * Writes status 2; the lookup filter in changeServiceOrgStatus accepts only sub services at 1
	 * or 0.
	 */
	public boolean closeServiceOrg(int orgType, long zsoid) throws IAMException
	{
		return changeServiceOrgStatus(orgType, zsoid, 2);
	}

	/**
	 * Goes through Util.serviceOrgAPI rather than this instance, so whichever implementation is
	 * registered there answers; a null org gives false.
	 */
	@Override
	public boolean isServiceOrgExists(int orgType, long zsoid) throws IAMException
	{
		return Util.serviceOrgAPI.getServiceOrg(orgType, zsoid) != null;
	}

	/**
	 * Lists the orgs of the requested type in which the user is a member. It differs from
	 * getServiceOrgs(int, long) only by sending the IGNORE_DEFAULT_CRITERIA header set to true.
	 */
	@Override
	public List<ServiceOrg> getAllServiceOrgs(int orgType, long zuid) throws IAMException
	{
		// The usage validation for this type and user runs before any query; its result is not
		// used, so only a thrown exception stops the call.
		OrgModelPortalUtil.isValidServiceOrgAPIUsageForZUID(orgType, zuid);

		int orgOrgType = getconvertedOrgType(orgType);

		Criteria subSercriteria = new Criteria(RESOURCE.SERVICEORGSUBSERVICE.SUB_ORG_TYPE, orgType);

		Criteria criteria = new Criteria(RESOURCE.SERVICEORGMEMBER.ZUID, zuid);

		// The member zuid criterion and the sub service type criterion together select the orgs,
		// and the same sub service criterion is repeated on the sub resource so each result embeds
		// only the sub service of the requested type. A null response returns null rather than an
		// empty list.
		AccountsInternalProto.ServiceOrgType.ServiceOrg[] serviceOrgs = RestProtoUtil.GETS(getServiceOrgURI(orgOrgType).addHeader(HTTPHeader.IGNORE_DEFAULT_CRITERIA, "true").getQueryString().setCriteria(criteria.and(subSercriteria)).addSubResource(RESOURCE.SERVICEORGSUBSERVICE.table(), subSercriteria).build());
		if (serviceOrgs == null)
		{
			return null;
		}

		List<ServiceOrg> serviceOrgList = new ArrayList<>(serviceOrgs.length);
		for (AccountsInternalProto.ServiceOrgType.ServiceOrg serviceOrg : serviceOrgs)
		{
			serviceOrgList.add(ProtoToZliteUtil.toServiceOrg(serviceOrg));
		}
		return serviceOrgList;
	}

	/**
	 * Same member query without the header; a null response gives null, otherwise one ServiceOrg
	 * per returned record in the order received.
	 */
	@Override
	public List<ServiceOrg> getServiceOrgs(int orgType, long zuid) throws IAMException
	{
		OrgModelPortalUtil.isValidServiceOrgAPIUsageForZUID(orgType, zuid);

		int orgOrgType = getconvertedOrgType(orgType);

		Criteria subSercriteria = new Criteria(RESOURCE.SERVICEORGSUBSERVICE.SUB_ORG_TYPE, orgType);

		AccountsInternalProto.ServiceOrgType.ServiceOrg[] serviceOrgs = RestProtoUtil.GETS(getServiceOrgURI(orgOrgType).getQueryString().setCriteria(new Criteria(RESOURCE.SERVICEORGMEMBER.ZUID, zuid).and(subSercriteria)).addSubResource(RESOURCE.SERVICEORGSUBSERVICE.table(), subSercriteria).build());
		if (serviceOrgs == null)
		{
			return null;
		}

		List<ServiceOrg> serviceOrgList = new ArrayList<>(serviceOrgs.length);
		for (AccountsInternalProto.ServiceOrgType.ServiceOrg serviceOrg : serviceOrgs)
		{
			serviceOrgList.add(ProtoToZliteUtil.toServiceOrg(serviceOrg));
		}
		return serviceOrgList;
	}

	/**
	 * A role of -1 returns null before any query, so this overload has no all-roles form;
	 * otherwise the member criterion also requires USER_ROLE to equal the given role.
	 */
	public List<ServiceOrg> getServiceOrgs(int orgType, long zuid, int userRole) throws IAMException
	{
		OrgModelPortalUtil.isValidServiceOrgAPIUsageForZUID(orgType, zuid);

		if (userRole == -1)
		{
			return null;
		}

		int orgOrgType = getconvertedOrgType(orgType);

		Criteria subSercriteria = new Criteria(RESOURCE.SERVICEORGSUBSERVICE.SUB_ORG_TYPE, orgType);
		Criteria criteria = new Criteria(RESOURCE.SERVICEORGMEMBER.ZUID, zuid).and(RESOURCE.SERVICEORGMEMBER.USER_ROLE, userRole);

		AccountsInternalProto.ServiceOrgType.ServiceOrg[] serviceOrgs = RestProtoUtil.GETS(getServiceOrgURI(orgOrgType).getQueryString().setCriteria(criteria.and(subSercriteria)).addSubResource(RESOURCE.SERVICEORGSUBSERVICE.table(), subSercriteria).build());

		if (serviceOrgs == null)
		{
			return null;
		}

		List<ServiceOrg> serviceOrgList = new ArrayList<>(serviceOrgs.length);
		for (AccountsInternalProto.ServiceOrgType.ServiceOrg serviceOrg : serviceOrgs)
		{
			serviceOrgList.add(ProtoToZliteUtil.toServiceOrg(serviceOrg));
		}
		return serviceOrgList;
	}

	/**
	 * Resolves orgs by domain in two requests: first the domain rows matching any given domain,
	 * then the orgs for their distinct zsoids. The result is keyed by the caller's domain strings.
	 * Null or empty input returns null, more than 1000 domains throws U122, and null also comes
	 * back when either query finds nothing.
	 */
	public VOMap<ServiceOrg> getServiceOrgs(int orgType, String[] domains) throws IAMException
	{

		if (domains == null || domains.length < 1)
		{
			return null;
		}

		if (domains.length > 1000)
		{
			throw new IAMException(IAMErrorCode.U122);
		}

		int orgOrgType = getconvertedOrgType(orgType);

		AccountsInternalProto.ServiceOrgType.ServiceOrgDomain[] sods = RestProtoUtil.GETS(getServiceOrgDomainURI(orgOrgType).getQueryString().setCriteria(new Criteria(RESOURCE.SERVICEORGDOMAIN.DOMAIN, Criteria.Comparator.IN, (Object[]) domains)).build());

		if (sods == null || sods.length < 1)
		{
			return null;
		}

		// domainVsZsoid is keyed by the domain as the server returned it; zsoids keeps each id
		// once even when one org owns several of the requested domains.
		Map<String, String> domainVsZsoid = new HashMap(sods.length);
		List<String> zsoids = new ArrayList(sods.length);

		for (AccountsInternalProto.ServiceOrgType.ServiceOrgDomain sod : sods)
		{
			// The contains check drops repeated zsoids so the IN criterion below names each org
			// once.
			if (!zsoids.contains(sod.getZsoid()))
			{
				zsoids.add(sod.getZsoid());
			}
			domainVsZsoid.put(sod.getDomain(), sod.getZsoid());
		}

		Criteria subSercriteria = new Criteria(RESOURCE.SERVICEORGSUBSERVICE.SUB_ORG_TYPE, orgType);
		// The IN criterion takes the de-duplicated list directly; the header and the sub resource
		// filter match the other list queries.
		AccountsInternalProto.ServiceOrgType.ServiceOrg[] serviceOrgs = RestProtoUtil.GETS(getServiceOrgURI(orgOrgType).addHeader(HTTPHeader.IGNORE_DEFAULT_CRITERIA, "true").getQueryString().setCriteria(new Criteria(RESOURCE.SERVICEORG.ZSOID, Criteria.Comparator.IN, zsoids).and(subSercriteria)).addSubResource(RESOURCE.SERVICEORGSUBSERVICE.table(), subSercriteria).build());

		if (serviceOrgs == null || serviceOrgs.length < 1)
		{
			LOGGER.log(Level.WARNING, "Service Orgs not found for the list of ZSOIDs : {0}", domainVsZsoid);
			return null;
		}

		Map<String, AccountsInternalProto.ServiceOrgType.ServiceOrg> zsoidVsServiceOrg = new HashMap(serviceOrgs.length);

		for (AccountsInternalProto.ServiceOrgType.ServiceOrg serviceOrg : serviceOrgs)
		{
			zsoidVsServiceOrg.put(serviceOrg.getZsoid(), serviceOrg);
		}

		VOMap<ServiceOrg> voMap = new VOMap();

		for (String domain : domains)
		{
			// The caller's domain is lowercased for the lookup, so a request for Example.COM finds
			// a row the server returned as example.com and is put in the map under Example.COM.
			// Domains with no row, or whose org was not returned, are left out.
			String zsoid = domainVsZsoid.get(domain.toLowerCase());
			if (zsoid != null)
			{
				AccountsInternalProto.ServiceOrgType.ServiceOrg serviceOrg = zsoidVsServiceOrg.get(zsoid);
				if (serviceOrg != null)
				{
					voMap.put(domain, ProtoToZliteUtil.toServiceOrg(serviceOrg));
				}
			}
		}

		return voMap;
	}

	/**
	 * Public entry that applies the 1000-id cap before delegating; null or empty input returns
	 * null.
	 */
	public List<ServiceOrg> getServiceOrgs(int orgType, Long[] zsoids) throws IAMException
	{

		if (zsoids == null || zsoids.length < 1)
		{
			return null;
		}

		if (zsoids.length > 1000)
		{
			throw new IAMException(IAMErrorCode.U122);
		}

		return _getServiceOrgs(orgType, zsoids);
	}

	/**
	 * Fetches the orgs of the requested type for the given ids in one IN query, without the size
	 * cap; each record carries only its sub service of the requested type. Ids without a matching
	 * org are absent from the list, and a null response gives null.
	 */
	public List<ServiceOrg> _getServiceOrgs(int orgType, Long[] zsoids) throws IAMException
	{

		if (zsoids == null || zsoids.length < 1)
		{
			return null;
		}
		int orgOrgType = getconvertedOrgType(orgType);

		Criteria subSercriteria = new Criteria(RESOURCE.SERVICEORGSUBSERVICE.SUB_ORG_TYPE, orgType);
		AccountsInternalProto.ServiceOrgType.ServiceOrg[] serviceOrgs = RestProtoUtil.GETS(getServiceOrgURI(orgOrgType).addHeader(HTTPHeader.IGNORE_DEFAULT_CRITERIA, "true").getQueryString().setCriteria(new Criteria(RESOURCE.SERVICEORG.ZSOID, Criteria.Comparator.IN, (Object[]) zsoids).and(subSercriteria)).addSubResource(RESOURCE.SERVICEORGSUBSERVICE.table(), subSercriteria).build());
		if (serviceOrgs == null)
		{
			return null;
		}

		List<ServiceOrg> sorgList = new ArrayList<>(serviceOrgs.length);
		for (AccountsInternalProto.ServiceOrgType.ServiceOrg sorg : serviceOrgs)
		{
			sorgList.add(ProtoToZliteUtil.toServiceOrg(sorg));
		}
		return sorgList;
	}

	/**
	 * Fetches one org with only the sub service of the requested type embedded. The usage
	 * validation runs first; the conversion receives the raw GET result, and callers in this class
	 * treat a null ServiceOrg as a missing org.
	 */
	@Override
	public ServiceOrg getServiceOrg(int orgType, long zsoid) throws IAMException
	{
		OrgModelPortalUtil.isValidServiceOrgAPIUsage(orgType, zsoid);
		int orgOrgType = getconvertedOrgType(orgType);

		Criteria subSercriteria = new Criteria(RESOURCE.SERVICEORGSUBSERVICE.SUB_ORG_TYPE, orgType);
		AccountsInternalProto.ServiceOrgType.ServiceOrg serviceOrg = RestProtoUtil.GET(getServiceOrgURI(orgOrgType, zsoid).getQueryString().setCriteria(subSercriteria).addSubResource(RESOURCE.SERVICEORGSUBSERVICE.table(), subSercriteria).build());

		return ProtoToZliteUtil.toServiceOrg(serviceOrg);
	}

	/**
	 * Two lookups through Util.serviceOrgAPI: the domain to its row, then that row's zsoid to the
	 * org; an unknown domain returns null.
	 */
	public ServiceOrg getServiceOrg(int orgType, String domain) throws IAMException
	{
		ServiceOrgDomain sod = Util.serviceOrgAPI.getDomain(orgType, domain);
		if (sod == null)
		{
			return null;
		}
		return Util.serviceOrgAPI.getServiceOrg(orgType, sod.getZSOID());
	}

	/**
	 * Reads the user's default org id from one of two stores, then loads that org. For production
	 * with default.servicedetails.migrated set to true, the id is the defaultAppAccount of the
	 * user's service details for this service's app id; otherwise it is the preference stored
	 * under the environment-specific key from Util.getDefaultOrgKey. An invalid or absent stored
	 * value returns null.
	 */
	@Override
	public ServiceOrg getDefaultServiceOrg(int orgType, long zuid, int environment) throws IAMException
	{
		// The zaid of the user's account is needed to build both user resource URIs below.
		String zaid = Util.USERAPI.getZAIDFromZUID(String.valueOf(zuid));
		String appID = getServiceAppID(orgType);

		String zsoid = null;

		if (environment == AccountsConstants.Environment.PRODUCTION.getasInt() && "true".equals(AccountsConfiguration.getConfiguration("default.servicedetails.migrated", "false")))
		{
			AccountsProto.Account.User.UserServiceDetails usd = RestProtoUtil.GET(getUserServiceDetailsURI(zaid, String.valueOf(zuid), appID));
			if (usd != null && usd.hasDefaultAppAccount() && Util.isValid(usd.getDefaultAppAccount()))
			{
				zsoid = usd.getDefaultAppAccount();
			}
		}
		else
		{
			String key = Util.getDefaultOrgKey(environment);
			AccountsProto.Account.User.UserServiceDetails.UserServicePreference pref = RestProtoUtil.GET(getUserServicePreferenceURI(zaid, String.valueOf(zuid), appID, key));

			if (pref != null && Util.isValid(pref.getPreferenceValue()))
			{
				zsoid = pref.getPreferenceValue();
			}
		}
		// The stored string becomes a long only here, and the org is then loaded through
		// Util.serviceOrgAPI, so the result is whatever that lookup returns for the stored id.
		if (zsoid != null)
		{
			return Util.serviceOrgAPI.getServiceOrg(orgType, IAMUtil.getLong(zsoid));
		}

		return null;
	}

	/**
	 * Production form, routed through Util.serviceOrgAPI.
	 */
	@Override
	public ServiceOrg getDefaultServiceOrg(int orgType, long zuid) throws IAMException
	{
		return Util.serviceOrgAPI.getDefaultServiceOrg(orgType, zuid, AccountsConstants.Environment.PRODUCTION.getasInt());
	}

	/**
	 * Finds the org of the requested type linked to the given zaid through the SERVICEORGZAID
	 * criterion; the IGNORE_DEFAULT_CRITERIA header is added to the URI after its query string is
	 * built.
	 */
	public ServiceOrg getServiceOrgByZAID(int orgType, long zaid) throws IAMException
	{
		int orgOrgType = getconvertedOrgType(orgType);
		Criteria subSercriteria = new Criteria(RESOURCE.SERVICEORGSUBSERVICE.SUB_ORG_TYPE, orgType);
		AccountsInternalProto.ServiceOrgType.ServiceOrg serviceOrg = RestProtoUtil.GET(getServiceOrgURI(orgOrgType).getQueryString().setCriteria(new Criteria(RESOURCE.SERVICEORGZAID.ZAID, zaid).and(subSercriteria)).addSubResource(RESOURCE.SERVICEORGSUBSERVICE.table(), subSercriteria).build().addHeader(HTTPHeader.IGNORE_DEFAULT_CRITERIA, "true"));

		return ProtoToZliteUtil.toServiceOrg(serviceOrg);
	}

	/**
	 * Maps each requested user to the ids of the orgs of the requested type that user belongs to,
	 * using one query on member rows. Null or empty input returns null, more than 1000 ids throws
	 * U122, and users with no membership are absent from the map.
	 */
	public VOMap<List<Long>> getZSOIDs(int orgType, Long[] zuids) throws IAMException
	{

		if (zuids == null || zuids.length < 1)
		{
			return null;
		}

		if (zuids.length > 1000)
		{
			throw new IAMException(IAMErrorCode.U122);
		}

		int orgOrgType = getconvertedOrgType(orgType);

		Criteria criteria = new Criteria(RESOURCE.SERVICEORGMEMBER.ZUID, Criteria.Comparator.IN, (Object[]) zuids);

		// members across all service orgs of the type
		AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember[] members = RestProtoUtil.GETS(getServiceOrgMemberURI(orgOrgType, "_@DOUBLE_SLASH@", orgType).getQueryString().setCriteria(criteria).build());

		if (members == null)
		{
			return null;
		}

		// Keys are the zuid strings from the member rows; each membership appends its org's zsoid,
		// so a user who is a member of two orgs maps to a list of two ids.
		VOMap<List<Long>> voMap = new VOMap();
		for (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember member : members)
		{
			String zuid = member.getZuid();
			List<Long> zsoids = voMap.get(zuid);
			if (zsoids == null)
			{
				zsoids = new ArrayList<>();
				voMap.put(zuid, zsoids);
			}

			// The org id comes from the member's parent record in the response, not from anything
			// in the query.
			zsoids.add(IAMUtil.getLong(member.getParent().getZsoid()));
		}

		return voMap;
	}

	/**
	 * Adds the member and sends add_member_to_user as true.
	 */
	public boolean addMember(int orgType, long zsoid, long zuid, int userRole) throws IAMException
	{
		return addMember(orgType, zsoid, zuid, userRole, true);
	}

	/**
	 * Adds one member with a role in a single POST. The org must exist and be enabled, and the
	 * user must pass the spam check, which throws. addToUser is forwarded as the
	 * add_member_to_user attribute; no active flag or user type is sent.
	 */
	public boolean addMember(int orgType, long zsoid, long zuid, int userRole, boolean addToUser) throws IAMException
	{

		ServiceOrg serviceOrg = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null)
		{
			throw new IAMException(IAMErrorCode.SORG108);
		}

		if (!serviceOrg.isEnabled())
		{
			throw new IAMException(IAMErrorCode.SORG111);
		}

		Util.checkUserSpamStatus(zuid);

		int orgOrgType = getconvertedOrgType(orgType);

		AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember.Builder memberB = AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember.newBuilder();

		memberB.setZuid(String.valueOf(zuid)).setUserRole(userRole);

		RestProtoUtil.POST(getServiceOrgMemberURI(orgOrgType, zsoid, orgType).addAttribute("add_member_to_user", addToUser), memberB.build());

		return true;
	}

	/**
	 * Adds a prepared member. The checks run in order: org exists, org enabled, member non-null,
	 * spam check on the member's zuid, so a null member for a missing org reports SORG108 first.
	 * Unlike the role overload, this sends the member's active flag and no add_member_to_user
	 * attribute.
	 */
	@Override
	public boolean addMember(int orgType, long zsoid, ServiceOrgMember member) throws IAMException
	{
		ServiceOrg serviceOrg = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null)
		{
			throw new IAMException(IAMErrorCode.SORG108);
		}

		if (!serviceOrg.isEnabled())
		{
			throw new IAMException(IAMErrorCode.SORG111);
		}

		if (member == null)
		{
			throw new IAMException(IAMErrorCode.SORG103);
		}

		Util.checkUserSpamStatus(member.getZUID());

		AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember.Builder memberB = AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember.newBuilder();

		memberB.setZuid(String.valueOf(member.getZUID())).setIsActive(member.isActive());
		// -1 marks an unset role or type; such fields are left off the proto.
		if (member.getUserRole() != -1)
		{
			memberB.setUserRole(member.getUserRole());
		}

		if (member.getUserType() != -1)
		{
			memberB.setUserType(member.getUserType());
		}
		int orgOrgType = getconvertedOrgType(orgType);
		RestProtoUtil.POST(getServiceOrgMemberURI(orgOrgType, zsoid, orgType), memberB.build());
		return true;
	}

	@Override
	public boolean addMembers(int orgType, long zsoid, List<ServiceOrgMember> members) throws IAMException
	{
		return addMembers(orgType, zsoid, members, true);
	}

	/**
	 * Adds several members in one POST. Members whose spam check throws are removed from the
	 * caller's list in place, so the list must support Iterator.remove and the caller sees it
	 * shortened afterwards. Returns false for null or empty input or when every member was
	 * removed, true after the POST.
	 */
	public boolean addMembers(int orgType, long zsoid, List<ServiceOrgMember> members, boolean addToUser) throws IAMException
	{
		if (members == null || members.isEmpty())
		{
			return false;
		}

		ServiceOrg serviceOrg = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null)
		{
			throw new IAMException(IAMErrorCode.SORG108);
		}

		if (!serviceOrg.isEnabled())
		{
			throw new IAMException(IAMErrorCode.SORG111);
		}

		//for spam check
		Iterator<ServiceOrgMember> itr = members.iterator();
		while (itr.hasNext())
		{
			ServiceOrgMember member = itr.next();
			try
			{
				Util.checkUserSpamStatus(member.getZUID());
			}
			catch (Exception e)
			{
				// Any exception from the check, not only a spam result, drops that member without
				// logging.
				itr.remove();
			}
		}

		if (!members.isEmpty())
		{
			List<AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember> newMembersList = convertToMemberProto(members);
			int orgOrgType = getconvertedOrgType(orgType);
			// All remaining members go in one POST as an array, with add_member_to_user taken from
			// addToUser.
			RestProtoUtil.POST(getServiceOrgMemberURI(orgOrgType, zsoid, orgType).addAttribute("add_member_to_user", addToUser), newMembersList.toArray(new AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember[newMembersList.size()]));

			return true;
		}
		return false;
	}

	/**
	 * Single-user form of updateMembersRole.
	 */
	public boolean updateMemberRole(int orgType, long zsoid, long zuid, int userRole) throws IAMException
	{
		return updateMembersRole(orgType, zsoid, new Long[]
		{
			zuid
		}, userRole);
	}

	/**
	 * Sets one role on many members with a single PUT whose criterion is ZUID IN the spam-filtered
	 * ids. More than 500 ids throws U122, and the org must exist and be enabled; ids dropped by
	 * Util.getSpamFilteredZuids keep their old role.
	 */
	@Override
	public boolean updateMembersRole(int orgType, long zsoid, Long[] zuids, int userRole) throws IAMException
	{
		if (zuids.length > 500)
		{
			throw new IAMException(IAMErrorCode.U122);
		}

		ServiceOrg serviceOrg = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null)
		{
			throw new IAMException(IAMErrorCode.SORG108);
		}

		if (!serviceOrg.isEnabled())
		{
			throw new IAMException(IAMErrorCode.SORG111);
		}
		ArrayList<Long> filteredZuids = Util.getSpamFilteredZuids(zuids);

		int orgOrgType = getconvertedOrgType(orgType);

		ServiceOrgMemberURI uri = getServiceOrgMemberURI(orgOrgType, zsoid, orgType);
		uri.getQueryString().setCriteria(new Criteria(RESOURCE.SERVICEORGMEMBER.ZUID, Criteria.Comparator.IN, (Object[]) filteredZuids.toArray()));
		RestProtoUtil.PUT(uri, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember.newBuilder().setUserRole(userRole).build());

		return true;
	}

	/**
	 * Single-user form of updateMembersStatus.
	 */
	public boolean updateMemberStatus(int orgType, long zsoid, long zuid, boolean active) throws IAMException
	{
		return updateMembersStatus(orgType, zsoid, new Long[]
		{
			zuid
		}, active);
	}

	/**
	 * Activates or deactivates members with a single PUT after the 500-id cap and the existence
	 * check. Only activation passes the ids through the spam filter, so deactivation reaches every
	 * listed id.
	 */
	@Override
	public boolean updateMembersStatus(int orgType, long zsoid, Long[] zuids, boolean active) throws IAMException
	{
		if (zuids.length > 500)
		{
			throw new IAMException(IAMErrorCode.U122);
		}

		ServiceOrg serviceOrg = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null)
		{
			throw new IAMException(IAMErrorCode.SORG108);
		}

		int orgOrgType = getconvertedOrgType(orgType);

		ServiceOrgMemberURI uri = getServiceOrgMemberURI(orgOrgType, zsoid, orgType);
		if (active)
		{
			ArrayList<Long> filteredZuids = Util.getSpamFilteredZuids(zuids);
			uri.getQueryString().setCriteria(new Criteria(RESOURCE.SERVICEORGMEMBER.ZUID, Criteria.Comparator.IN, (Object[]) filteredZuids.toArray()));
		}
		else
		{
			uri.getQueryString().setCriteria(new Criteria(RESOURCE.SERVICEORGMEMBER.ZUID, Criteria.Comparator.IN, (Object[]) zuids));
		}

		RestProtoUtil.PUT(uri, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember.newBuilder().setIsActive(active).build());
		return true;
	}

	/**
	 * Single-user form of updateMembersType.
	 */
	public boolean updateMemberType(int orgType, long zsoid, long zuid, int type) throws IAMException
	{
		return updateMembersType(orgType, zsoid, new Long[]
		{
			zuid
		}, type);
	}

	/**
	 * Same steps as updateMembersRole but writes the user type: a cap of 500 ids, existence and
	 * enabled checks, spam-filtered ids in the IN criterion, one PUT.
	 */
	public boolean updateMembersType(int orgType, long zsoid, Long[] zuids, int type) throws IAMException
	{
		if (zuids.length > 500)
		{
			throw new IAMException(IAMErrorCode.U122);
		}

		ServiceOrg serviceOrg = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null)
		{
			throw new IAMException(IAMErrorCode.SORG108);
		}

		if (!serviceOrg.isEnabled())
		{
			throw new IAMException(IAMErrorCode.SORG111);
		}

		ArrayList<Long> filteredZuids = Util.getSpamFilteredZuids(zuids);

		int orgOrgType = getconvertedOrgType(orgType);

		ServiceOrgMemberURI uri = getServiceOrgMemberURI(orgOrgType, zsoid, orgType);
		uri.getQueryString().setCriteria(new Criteria(RESOURCE.SERVICEORGMEMBER.ZUID, Criteria.Comparator.IN, (Object[]) filteredZuids.toArray()));
		RestProtoUtil.PUT(uri, AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember.newBuilder().setUserType(type).build());

		return true;
	}

	/**
	 * Deletes one member row addressed by zuid in the URI; the org must exist but may be disabled,
	 * and the result is what the DELETE reports.
	 */
	public boolean deleteMember(int orgType, long zsoid, long zuid) throws IAMException
	{
		ServiceOrg serviceOrg = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null)
		{
			throw new IAMException(IAMErrorCode.SORG108);
		}

		int orgOrgType = getconvertedOrgType(orgType);
		return RestProtoUtil.DELETE(getServiceOrgMemberURI(orgOrgType, zsoid, orgType, zuid));
	}

	/**
	 * Deletes many members with one DELETE filtered by ZUID IN the ids. Null or empty input
	 * returns false before the org is looked up; this method has no size cap.
	 */
	@Override
	public boolean deleteMembers(int orgType, long zsoid, Long[] zuids) throws IAMException
	{

		if (zuids == null || zuids.length < 1)
		{
			return false;
		}

		ServiceOrg serviceOrg = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null)
		{
			throw new IAMException(IAMErrorCode.SORG108);
		}

		int orgOrgType = getconvertedOrgType(orgType);
		ServiceOrgMemberURI uri = getServiceOrgMemberURI(orgOrgType, zsoid, orgType).getQueryString().setCriteria(new Criteria(RESOURCE.SERVICEORGMEMBER.ZUID, Criteria.Comparator.IN, (Object[]) zuids)).build();
		return RestProtoUtil.DELETE(uri);
	}

	/**
	 * True when Util.serviceOrgAPI.getMember returns a member.
	 */
	@Override
	public boolean isMember(int orgType, long zsoid, long zuid) throws IAMException
	{
		return Util.serviceOrgAPI.getMember(orgType, zsoid, zuid) != null;
	}

	/**
	 * Reads the member row addressed by zsoid, requested type and zuid after the usage validation
	 * for this user; the conversion receives the raw GET result.
	 */
	@Override
	public ServiceOrgMember getMember(int orgType, long zsoid, long zuid) throws IAMException
	{
		OrgModelPortalUtil.isValidServiceOrgAPIUsageForZUID(orgType, zuid);

		int orgOrgType = getconvertedOrgType(orgType);

		return ProtoToZliteUtil.toServiceOrgMember(RestProtoUtil.<AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember>GET(getServiceOrgMemberURI(orgOrgType, zsoid, orgType, zuid)));
	}

	/**
	 * Fetches the listed members of one org in a single IN query. An empty array returns null and
	 * more than 1000 ids throws U122; ids that are not members are absent from the list.
	 */
	public List<ServiceOrgMember> getMembers(int orgType, long zsoid, Long[] zuids) throws IAMException
	{

		if (zuids.length < 1)
		{
			return null;
		}

		if (zuids.length > 1000)
		{
			throw new IAMException(IAMErrorCode.U122);
		}

		int orgOrgType = getconvertedOrgType(orgType);
		ServiceOrgMemberURI uri = getServiceOrgMemberURI(orgOrgType, zsoid, orgType).getQueryString().setCriteria(new Criteria(RESOURCE.SERVICEORGMEMBER.ZUID, Criteria.Comparator.IN, (Object[]) zuids)).build();

		AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember[] members = RestProtoUtil.GETS(uri);

		if (members == null)
		{
			return null;
		}
		List<ServiceOrgMember> memberList = new ArrayList<>(members.length);

		for (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember member : members)
		{
			memberList.add(ProtoToZliteUtil.toServiceOrgMember(member));
		}

		return memberList;
	}

	/**
	 * Unfiltered page of members: role -1 is passed on, which the five-argument overload treats as
	 * no role filter.
	 */
	public List<ServiceOrgMember> getMembers(int orgType, long zsoid, int start, int limit) throws IAMException
	{
		return Util.serviceOrgAPI.getMembers(orgType, zsoid, -1, start, limit);
	}

	/**
	 * Reads one page of an org's members. A role of -1 sets no criterion; start and limit go
	 * unchanged to setLimit. A null response gives null.
	 */
	@Override
	public List<ServiceOrgMember> getMembers(int orgType, long zsoid, int userRole, int start, int limit) throws IAMException
	{

		int orgOrgType = getconvertedOrgType(orgType);
		ServiceOrgMemberURI uri = getServiceOrgMemberURI(orgOrgType, zsoid, orgType);
		ServiceOrgMemberURI.ServiceOrgMemberURIQueryString qs = uri.getQueryString();
		if (userRole != -1)
		{
			qs.setCriteria(new Criteria(RESOURCE.SERVICEORGMEMBER.USER_ROLE, userRole));
		}

		qs.setLimit(start, limit);
		AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember[] members = RestProtoUtil.GETS(uri);
		if (members == null)
		{
			return null;
		}
		List<ServiceOrgMember> serviceOrgList = new ArrayList<>(members.length);
		for (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember member : members)
		{
			serviceOrgList.add(ProtoToZliteUtil.toServiceOrgMember(member));
		}

		return serviceOrgList;
	}

	@Override
	public Iterator<ServiceOrgMember> getMembersIterator(int orgType, long zsoid) throws IAMException
	{
		// This implementation offers no member iterator; both overloads throw
		// UnsupportedOperationException on every call.
		throw new UnsupportedOperationException("VOIterator is not Supported here.");
	}

	public Iterator<ServiceOrgMember> getMembersIterator(int orgType, long zsoid, int userRole) throws IAMException
	{
		throw new UnsupportedOperationException("VOIterator is not Supported here.");
	}

	/**
	 * Counts the member rows of the requested type's sub service with a COUNT request;
	 * migrateToOrgInternal uses this count to decide whether there is anything to migrate.
	 */
	@Override
	public long getMemberCount(int orgType, long zsoid) throws IAMException
	{
		int orgOrgType = getconvertedOrgType(orgType);
		return RestProtoUtil.COUNT(getServiceOrgMemberURI(orgOrgType, zsoid, orgType));
	}

	/**
	 * True when Util.serviceOrgAPI.getDomain finds a row for the domain.
	 */
	public boolean isDomainExists(int orgType, String domain) throws IAMException
	{
		return Util.serviceOrgAPI.getDomain(orgType, domain) != null;
	}

	/**
	 * Adds a domain to an org. The domain must pass isValidPortalName (else SORG104) before the
	 * org is fetched; then the org must exist and be enabled. The row is posted under the
	 * converted type with the zsoid and the primary flag.
	 */
	public boolean addDomain(int orgType, long zsoid, ServiceOrgDomain serviceOrgDomain) throws IAMException
	{
		if (!IAMUtil.isValidPortalName(serviceOrgDomain.getDomain()))
		{
			throw new IAMException(IAMErrorCode.SORG104);
		}

		ServiceOrg serviceOrg = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null)
		{
			throw new IAMException(IAMErrorCode.SORG108);
		}

		if (!serviceOrg.isEnabled())
		{
			throw new IAMException(IAMErrorCode.SORG111);
		}
		int orgOrgType = getconvertedOrgType(orgType);
		AccountsInternalProto.ServiceOrgType.ServiceOrgDomain.Builder domainB = AccountsInternalProto.ServiceOrgType.ServiceOrgDomain.newBuilder();

		domainB.setZsoid(String.valueOf(zsoid)).setDomain(serviceOrgDomain.getDomain()).setIsPrimary(serviceOrgDomain.isPrimary());

		RestProtoUtil.POST(getServiceOrgDomainURI(orgOrgType), domainB.build());
		return true;
	}

	/**
	 * Renames a domain. The org checks run before the domain validation, so a missing org reports
	 * SORG108 even when the domain is also bad. The PUT addresses the old domain and adds a ZSOID
	 * criterion, so only a row of this org is changed.
	 */
	public boolean updateDomain(int orgType, long zsoid, String oldDomain, String newDomain) throws IAMException
	{

		ServiceOrg serviceOrg = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null)
		{
			throw new IAMException(IAMErrorCode.SORG108);
		}

		if (!serviceOrg.isEnabled())
		{
			throw new IAMException(IAMErrorCode.SORG111);
		}

		if (!IAMUtil.isValid(oldDomain) || !IAMUtil.isValidPortalName(newDomain))
		{
			throw new IAMException(IAMErrorCode.SORG104);
		}

		AccountsInternalProto.ServiceOrgType.ServiceOrgDomain sod = AccountsInternalProto.ServiceOrgType.ServiceOrgDomain.newBuilder().setDomain(newDomain).build();

		int orgOrgType = getconvertedOrgType(orgType);

		RestProtoUtil.PUT(getServiceOrgDomainURI(orgOrgType, oldDomain).getQueryString().setCriteria(new Criteria(RESOURCE.SERVICEORGDOMAIN.ZSOID, zsoid)).build(), sod);
		return true;
	}

	/**
	 * Sets the primary flag of one domain of an org. Returns false when the thrown IAMException
	 * carries the resource error code A102; every other IAMException, including the org checks
	 * inside the try, is rethrown.
	 */
	public boolean updateDomainInfo(int orgType, long zsoid, String domain, boolean primary) throws IAMException
	{
		try
		{
			ServiceOrg serviceOrg = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
			if (serviceOrg == null)
			{
				throw new IAMException(IAMErrorCode.SORG108);
			}

			if (!serviceOrg.isEnabled())
			{
				throw new IAMException(IAMErrorCode.SORG111);
			}

			AccountsInternalProto.ServiceOrgType.ServiceOrgDomain.Builder domainB = AccountsInternalProto.ServiceOrgType.ServiceOrgDomain.newBuilder();

			domainB.setIsPrimary(primary);

			int orgOrgType = getconvertedOrgType(orgType);

			RestProtoUtil.PUT(getServiceOrgDomainURI(orgOrgType, domain).getQueryString().setCriteria(new Criteria(RESOURCE.SERVICEORGDOMAIN.ZSOID, zsoid)).build(), domainB.build());
		}
		catch (IAMException e)
		{
			if (ResourceException.ResourceErrorCode.A102.getErrorCode().equals(e.getErrorCodeObj().getErrorCode()))
			{
				return false;
			}

			throw e;
		}
		return true;
	}

	/**
	 * Deletes one domain, addressed by name and limited by the ZSOID criterion to rows of this
	 * org; the org must exist but may be disabled.
	 */
	public boolean deleteDomain(int orgType, long zsoid, String domain) throws IAMException
	{
		ServiceOrg serviceOrg = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null)
		{
			throw new IAMException(IAMErrorCode.SORG108);
		}
		int orgOrgType = getconvertedOrgType(orgType);
		return RestProtoUtil.DELETE(getServiceOrgDomainURI(orgOrgType, domain).getQueryString().setCriteria(new Criteria(RESOURCE.SERVICEORGDOMAIN.ZSOID, zsoid)).build());
	}

	/**
	 * Looks the domain up by name alone under the converted type, with no org filter.
	 */
	@Override
	public ServiceOrgDomain getDomain(int orgType, String domain) throws IAMException
	{
		int orgOrgType = getconvertedOrgType(orgType);
		return ProtoToZliteUtil.toServiceOrgDomain(RestProtoUtil.<AccountsInternalProto.ServiceOrgType.ServiceOrgDomain>GET(getServiceOrgDomainURI(orgOrgType, domain)));
	}

	/**
	 * Lists all domain rows of one org under the converted type; a null response gives null.
	 */
	public List<ServiceOrgDomain> getDomains(int orgType, long zsoid) throws IAMException
	{
		int orgOrgType = getconvertedOrgType(orgType);
		AccountsInternalProto.ServiceOrgType.ServiceOrgDomain[] domains = RestProtoUtil.GETS(getServiceOrgDomainURI(orgOrgType).getQueryString().setCriteria(new Criteria(RESOURCE.SERVICEORGDOMAIN.ZSOID, zsoid)).build());

		if (domains == null)
		{
			return null;
		}

		List<ServiceOrgDomain> domainList = new ArrayList<ServiceOrgDomain>(domains.length);
		for (AccountsInternalProto.ServiceOrgType.ServiceOrgDomain domain : domains)
		{
			domainList.add(ProtoToZliteUtil.toServiceOrgDomain(domain));
		}
		return domainList;
	}

	/**
	 * Stores a named property through POSTonPUT on the URI addressed by the property name; the org
	 * must exist and be enabled.
	 */
	public boolean updateServiceOrgProperty(int orgType, long zsoid, String name, String value) throws IAMException
	{
		ServiceOrg serviceOrg = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null)
		{
			throw new IAMException(IAMErrorCode.SORG108);
		}

		if (!serviceOrg.isEnabled())
		{
			throw new IAMException(IAMErrorCode.SORG111);
		}

		int orgOrgType = getconvertedOrgType(orgType);

		RestProtoUtil.POSTonPUT(getServiceOrgPropertiesURI(orgOrgType, zsoid, name), AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgProperties.newBuilder().setPropName(name).setPropValue(value).build());
		return true;
	}

	/**
	 * Deletes a property by name; the org must exist but may be disabled.
	 */
	public boolean deleteServiceOrgProperty(int orgType, long zsoid, String name) throws IAMException
	{
		ServiceOrg serviceOrg = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null)
		{
			throw new IAMException(IAMErrorCode.SORG108);
		}

		int orgOrgType = getconvertedOrgType(orgType);

		return RestProtoUtil.DELETE(getServiceOrgPropertiesURI(orgOrgType, zsoid, name));
	}

	/**
	 * Reads all properties of one org into a VO keyed by property name. A null response returns
	 * null; if two rows share a name, the later one in the response wins because HashMap.put
	 * overwrites.
	 */
	public VO getServiceOrgProperties(int orgType, long zsoid) throws IAMException
	{

		int orgOrgType = getconvertedOrgType(orgType);

		AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgProperties[] props = RestProtoUtil.GETS(getServiceOrgPropertiesURI(orgOrgType, zsoid));
		if (props == null)
		{
			return null;
		}

		Map<String, Object> map = new HashMap<>(props.length);
		for (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgProperties prop : props)
		{
			map.put(prop.getPropName(), prop.getPropValue());
		}
		return new VO(map);
	}

	/**
	 * Links an organization to an org. The organization must exist (O101) and have status 1
	 * (O123); these checks run first, and only then does a missing or disabled service org return
	 * false instead of throwing.
	 */
	public boolean addServiceOrgZAID(int orgType, long zsoid, long zaid) throws IAMException
	{
		int orgOrgType = getconvertedOrgType(orgType);

		Org org = Util.ORGAPI.getOrg(zaid);
		if (org == null)
		{
			throw new IAMException(IAMErrorCode.O101);
		}

		if (org.getOrgStatus() != 1)
		{
			throw new IAMException(IAMErrorCode.O123);
		}

		ServiceOrg so = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (so == null || !so.isEnabled())
		{
			return false;
		}

		RestProtoUtil.POST(getServiceOrgZAIDURI(orgOrgType, zsoid), AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgZAID.newBuilder().setZaid(String.valueOf(zaid)).build());
		return true;
	}

	/**
	 * Unlinks by deleting the ZAID row directly, without any org or organization check.
	 */
	public boolean deleteServiceOrgZAID(int orgType, long zsoid, long zaid) throws IAMException
	{
		int orgOrgType = getconvertedOrgType(orgType);
		return RestProtoUtil.DELETE(getServiceOrgZAIDURI(orgOrgType, zsoid, zaid));
	}

	/**
	 * Lists linked zaids as longs; Long.parseLong throws NumberFormatException for any zaid string
	 * that is not numeric.
	 */
	public List<Long> getServiceOrgZAIDs(int orgType, long zsoid) throws IAMException
	{
		int orgOrgType = getconvertedOrgType(orgType);
		AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgZAID[] zaids = RestProtoUtil.GETS(getServiceOrgZAIDURI(orgOrgType, zsoid));

		if (zaids == null)
		{
			return null;
		}

		List<Long> zaidList = new ArrayList<>(zaids.length);
		for (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgZAID zaid : zaids)
		{
			zaidList.add(Long.parseLong(zaid.getZaid()));
		}
		return zaidList;
	}

	/**
	 * Converts value members into proto members for the create and add calls. Each member costs
	 * two REST reads, its zaid and its user record, used only to log users that are missing or
	 * have status 2 or 5; those members are still converted and returned. Role and type are copied
	 * only when not -1.
	 */
	private List<AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember> convertToMemberProto(List<ServiceOrgMember> members) throws IAMException
	{

		List<AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember> newMembersList = new ArrayList<>(members.size());
		for (ServiceOrgMember member : members)
		{

			String zaid = RestProtoUtil.getZAIDFromZUID(member.getZUID());
			AccountsProto.Account.User user = RestProtoUtil.GET(getUserURI(zaid, member.getZUID()));
			if (user == null || user.getUserStatus() == 2 || user.getUserStatus() == 5)
			{
				LOGGER.log(Level.INFO, "User with zuid - {0} is marked closed/spam with status- {1}", new Object[]
				{
					member.getZUID(), user != null ? user.getUserStatus() : null
				});
			}

			AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember.Builder memberB = AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember.newBuilder();

			memberB.setZuid(String.valueOf(member.getZUID()));
			if (member.getUserRole() != -1)
			{
				memberB.setUserRole(member.getUserRole());
			}

			if (member.getUserType() != -1)
			{
				memberB.setUserType(member.getUserType());
			}

			newMembersList.add(memberB.build());
		}

		return newMembersList;
	}

	/**
	 * Finds members who belong to a different organization than the migration owner. The owner is
	 * groupOwner, or the org's creator when groupOwner is -1. A missing owner, or an owner who is
	 * an organization user but not its admin, throws SORG110 unless the owner's organization
	 * policy is a closed central org that supports this service. Returns the conflicting zuids, or
	 * null when there are none.
	 */
	@Override
	public List<Long> checkOrgMigrationConflictUsers(int orgType, long zsoid, long groupOwner) throws IAMException
	{
		ServiceOrg serviceOrg = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null)
		{
			throw new IAMException(IAMErrorCode.SORG108);
		}
		if (!serviceOrg.isEnabled())
		{
			throw new IAMException(IAMErrorCode.SORG111);
		}
		long ownerZUID = (groupOwner != -1) ? groupOwner : serviceOrg.getCreatedBy();
		User user = Util.USERAPI.getUser(ownerZUID);
		if (user == null || (user.isOrgUser() && !user.isOrgAdmin()))
		{
			boolean allowToMigrate = false;
			// When the owner is null, allowToMigrate stays false and the method throws, so the
			// later user.getZOID() runs only for a non-null owner.
			if (user != null)
			{
				OrgPolicy op = Util.ORGAPI.getOrgPolicy(user.getZOID());
				if (op.isClosedCentralOrg() && CSPersistenceAPIImpl.isServiceSupportedInCentralOrg(user.getZOID(), user.getZUID(), AccountsConstants.OrgType.valueOf(orgType, false, false).getServiceName()))
				{
					allowToMigrate = true;
				}
			}
			if (!allowToMigrate)
			{
				throw new IAMException(IAMErrorCode.SORG110);
			}
		}

		List<Long> conflictUsers = new ArrayList<Long>();
		Iterator<ServiceOrgMember> membersIterator = serviceOrg.getMembersIterator();
		if (membersIterator != null)
		{
			List<Long> memberZuids = new ArrayList<Long>();
			long ownerZoid = user.getZOID();

			while (membersIterator.hasNext())
			{
				ServiceOrgMember member = membersIterator.next();
				// The owner and members with user type 5 are never counted as conflicts.
				if (member.getZUID() == ownerZUID || member.getUserType() == 5)
				{
					continue;
				}
				memberZuids.add(member.getZUID());
			}

			if (!memberZuids.isEmpty())
			{
				// Util.splitValues divides the ids using Util.getUsersThreshold, and each part is
				// read with one getUsers call.
				List<List<Long>> splitedZuids = Util.splitValues(memberZuids, Util.getUsersThreshold());
				for (List<Long> zuids : splitedZuids)
				{
					List<User> users = Util.USERAPI.getUsers(zuids.toArray(new Long[zuids.size()]));
					if (users != null)
					{
						for (User mUser : users)
						{
							// Users whose zoid is -1 are not conflicts; any other zoid that
							// differs from the owner's is.
							if (mUser.getZOID() != -1l && mUser.getZOID() != ownerZoid)
							{
								conflictUsers.add(mUser.getZUID());
							}
						}
					}
				}
			}
		}

		return (!conflictUsers.isEmpty()) ? conflictUsers : null;
	}

	/**
	 * Builds an organization from the org's members without a parent account: parentZaaid -1, no
	 * role name, mapOrgDetails false, and excludeConflictUsers acting as skipConflictUsers.
	 * excludeZuids feed the skipped list inside migrateToOrgInternal.
	 */
	public boolean createOrgFromZSOIDUsers(int orgType, long zsoid, long groupOwner, boolean excludeConflictUsers, Long[] excludeZuids) throws IAMException
	{
		return migrateToOrgInternal(orgType, zsoid, groupOwner, -1, -1, null, excludeConflictUsers, null, false, excludeZuids, false);
	}

	@Override
	public boolean migrateToOrg(int orgType, long zsoid, long groupOwner) throws IAMException
	{
		// Migrates into the owner's organization with no parent account and no role name.
		return migrateToOrg(orgType, zsoid, groupOwner, -1, null);
	}

	@Override
	public boolean migrateToOrg(int orgType, long zsoid, long groupOwner, long parentZaaid, String newUserRole) throws IAMException
	{
		// The parent app account's service type is read only when a parent is given; otherwise
		// both the account and the type stay empty, with -1 for the type.
		AccountsProto.Account.AppAccount app = parentZaaid != -1 ? Util.appAccountAPI.getAppAccountInternal(parentZaaid) : null;
		int type = app != null ? app.getServiceType() : -1;
		return migrateToOrg(orgType, zsoid, groupOwner, parentZaaid, type, newUserRole);
	}

	public boolean migrateToOrg(int orgType, long zsoid, long groupOwner, long parentZaaid, int parentOrgType, String newUserRole) throws IAMException
	{
		// Public form that is never a directory account.
		return migrateToOrg(orgType, zsoid, groupOwner, parentZaaid, parentOrgType, newUserRole, false);
	}

	/**
	 * Validates the org and the optional parent app account, then hands off to
	 * migrateToOrgInternal with mapOrgDetails true. A parent lookup that fails for the DEFAULT
	 * type is retried with CSUtil.getAppAccountSkippedType, and the found account's own type
	 * replaces parentOrgType. A parent that is missing or not at account status 1 throws SORG117.
	 */
	private boolean migrateToOrg(int orgType, long zsoid, long groupOwner, long parentZaaid, int parentOrgType, String newUserRole, boolean isDirectoryAccount) throws IAMException
	{
		ServiceOrg serviceOrg = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null)
		{
			throw new IAMException(IAMErrorCode.SORG108);
		}

		if (!serviceOrg.isEnabled())
		{
			throw new IAMException(IAMErrorCode.SORG111);
		}

		AppAccount parentAA = null;
		if (parentZaaid != -1)
		{
			parentAA = Util.appAccountVOAPI.getAppAccount(parentOrgType, parentZaaid);
			if (parentAA == null && parentOrgType == AccountsConstants.OrgType.DEFAULT.getType())
			{
				parentAA = CSUtil.getAppAccountSkippedType(parentZaaid);
				if (parentAA != null)
				{
					parentOrgType = parentAA.getOrgType();
				}
			}
			if (parentAA == null || parentAA.getAccountStatus() != 1)
			{
				throw new IAMException(IAMErrorCode.SORG117);
			}
		}

		// With a parent, ParentAccountUtil decides from its zaid and zaaid whether conflicting
		// users may be skipped instead of failing; without one it is false. parentAA is non-null
		// here whenever parentZaaid is not -1, because the block above throws otherwise.
		boolean skipConflictUsers = parentZaaid != -1 ? ParentAccountUtil.canSkipConflictUsers(parentAA.getZaid(), parentAA.getZaaid()) : false;

		return migrateToOrgInternal(orgType, zsoid, groupOwner, parentZaaid, parentOrgType, newUserRole, skipConflictUsers, parentAA, true, null, isDirectoryAccount);
	}

	/**
	 * Carries out a migration: checks, conflict handling, creation of an organization or app
	 * account where needed, a user-limit raise, member copying, and finally the link fields on the
	 * sub service. parentZaaid -1 means migrating into an organization; otherwise members go to
	 * the parent account. Returns false when the org has no members, and false when any member add
	 * failed, although the link fields are still written in that case.
	 */
	private boolean migrateToOrgInternal(int orgType, long zsoid, long groupOwner, long parentZaaid, int parentZaaidType, String newUserRole, boolean skipConflictUsers, AppAccount parentAA, boolean mapOrgDetails, Long[] excludeUserList, boolean isDirectoryAccount) throws IAMException
	{
		ServiceOrg serviceOrg = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null)
		{
			throw new IAMException(IAMErrorCode.SORG108);
		}

		if (!serviceOrg.isEnabled())
		{
			throw new IAMException(IAMErrorCode.SORG111);
		}

		// A plain organization migration needs Util.isMigrateToOrgSupported for this type, else
		// SORG124.
		boolean isMigrateToOrg = parentZaaid == -1;
		if (isMigrateToOrg && !Util.isMigrateToOrgSupported(orgType))
		{
			throw new IAMException(IAMErrorCode.SORG124);
		}

		// For a directory account the existing link is read from directoryZaaid instead of
		// parentZaaid.
		long associatedParentID = serviceOrg.getParentZaaid();
		if (isDirectoryAccount)
		{
			associatedParentID = serviceOrg.getDirectoryZaaid();
		}
		// Rejects repeats: an org already migrated cannot be migrated again without a parent
		// (SORG116), and an org already linked cannot take another parent (SORG120).
		if ((serviceOrg.isMigratedToOrg() && parentZaaid == -1) || (associatedParentID != -1 && parentZaaid != -1))
		{
			throw new IAMException(parentZaaid != -1 ? IAMErrorCode.SORG120 : IAMErrorCode.SORG116);
		}
		boolean conflictUserPresent = false;
		List<Long> skippedUserList = new ArrayList<Long>();
		// The conflict check validates the owner again and may throw SORG110 before anything is
		// written.
		List<Long> conflictUsers = Util.serviceOrgAPI.checkOrgMigrationConflictUsers(orgType, zsoid, groupOwner);
		if (conflictUsers != null && conflictUsers.size() > 0)
		{
			skippedUserList.addAll(conflictUsers);
			List<Long> excludeUsersInConflictList = new ArrayList<Long>();
			// Excluded ids are split: each one that is a conflict goes once into
			// excludeUsersInConflictList, all others join the skipped list. For example, conflicts
			// [A, B] with exclusions [A, C] give skipped [A, B, C] and one excluded conflict; 1
			// differs from 2, so conflicts remain.
			if (excludeUserList != null && excludeUserList.length > 0)
			{
				for (Long euZuid : excludeUserList)
				{
					if (conflictUsers.contains(euZuid) && !excludeUsersInConflictList.contains(euZuid))
					{
						excludeUsersInConflictList.add(euZuid);
					}
					else
					{
						skippedUserList.add(euZuid);
					}
				}
			}
			// Conflicts count as resolved only when every conflicting user was named in the
			// exclusion list.
			if (excludeUsersInConflictList.size() != conflictUsers.size())
			{
				conflictUserPresent = true;
			}

		}
		else if (excludeUserList != null && excludeUserList.length > 0)
		{
			skippedUserList.addAll(Arrays.asList(excludeUserList));
		}

		// Unresolved conflicts fail the call with SORG109 unless skipping was allowed; the message
		// lists all conflicting ids.
		if (conflictUserPresent && !skipConflictUsers)
		{
			String message = new StringBuilder("Conflicting user data - ").append(conflictUsers.toString()).toString();
			throw new IAMException(IAMErrorCode.SORG109, message);
		}

		// With no remaining conflicts the link fields are written at the end even when the caller
		// passed mapOrgDetails false, as createOrgFromZSOIDUsers does.
		if (!conflictUserPresent)
		{
			mapOrgDetails = true;
		}

		// An org without members migrates nothing; the method then returns false without creating
		// anything.
		if (Util.serviceOrgAPI.getMemberCount(orgType, zsoid) > 0)
		{
			long ownerZUID = (groupOwner != -1) ? groupOwner : serviceOrg.getCreatedBy();
			User ownerUser = Util.USERAPI.getUser(ownerZUID);
			long zoid = ownerUser.getZOID();

			// An org already migrated that is now given a parent must be linked to the owner's
			// organization, else SORG118.
			if (serviceOrg.isMigratedToOrg() && parentZaaid != -1)
			{
				long zaid = Util.serviceOrgAPI.getZAID(orgType, zsoid);
				if (zaid != zoid)
				{
					throw new IAMException(IAMErrorCode.SORG118);
				}
			}

			// The parent app account must belong to the owner's organization too; an owner whose
			// zoid is -1 is refused with SORG118.
			if (parentAA != null && (IAMUtil.getLong(parentAA.getZaid()) != zoid || zoid == -1))
			{
				throw new IAMException(IAMErrorCode.SORG118);
			}

			boolean cloneAsAppAccount = isMigrateToOrg;
			// An owner outside any organization gets a new one named after the org, and zoid
			// switches to it; every later step uses that zoid.
			if (!ownerUser.isOrgUser())
			{
				zoid = Util.ORGAPI.addOrg(serviceOrg.getOrgName(), serviceOrg.getOrgName(), ownerZUID);
			}

			// The app account created below reuses the org's id as its zaaid.
			String zaaid = String.valueOf(serviceOrg.getZSOID());

			if (cloneAsAppAccount)
			{
				try
				{
					int orgOrgType = getconvertedOrgType(orgType);
					String appName = AccountsConstants.OrgType.valueOf(orgType, false, false).getServiceName();
					// The screen name is built from the current time in milliseconds.
					String screenName = "mig" + System.currentTimeMillis();

					AccountsProto.Account.AppAccount.AppAccountService appservice = AccountsProto.Account.AppAccount.AppAccountService.newBuilder()
							.setSubServiceType(orgType)
							.setAppName(appName)
							.setDescription(serviceOrg.getDescription())
							.setAccountStatus(serviceOrg.isEnabled() ? 1 : 0)
							.setZuid(String.valueOf(ownerZUID))
							.setIsExposed(serviceOrg.isExposed())
							.setEnvironment(serviceOrg.getEnvironment())
							.build();
					// If the organization already has an app account at this id, only the service
					// entry of this type is sent to it with POSTONPUT; otherwise the app account
					// is created with that service inside. Both requests set the user migration
					// mode header.
					if (getAppAccountURI(zoid, zsoid).GET() == null)
					{
						AccountsProto.Account.AppAccount.Builder builder = AccountsProto.Account.AppAccount.newBuilder()
								.setZaaid(zaaid)
								.setServiceType(orgOrgType)
								.setAppName(appName)
								.setScreenName(screenName)
								.setDisplayName(serviceOrg.getOrgName())
								.setDescription(serviceOrg.getDescription())
								.setAccountStatus(serviceOrg.isEnabled() ? 1 : 0)
								.setZuid(String.valueOf(ownerZUID));
						builder.addAppAccountService(appservice);
						RestProtoUtil.POST(getAppAccountURI(zoid, zsoid).addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(), "true"), builder.build());
					}
					else
					{
						getAppAccountServiceURI(zoid, zsoid, orgType).addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(), "true").POSTONPUT(appservice);
					}
				}
				catch (ResourceException re)
				{
					// IAMExceptions pass through unchanged; any other ResourceException is wrapped
					// as Z101.
					if (re instanceof IAMException)
					{
						throw (IAMException) re;
					}
					throw new IAMException(IAMErrorCode.Z101, re);
				}
			}

			// The parent account's current members are collected so those users are treated as
			// already added further down.
			List<Long> parentAppAccountMembers = null;
			if (parentAA != null)
			{
				Iterator<AccountMember> aamIt = Util.appAccountVOAPI.getMembersIterator(parentZaaidType, parentZaaid);
				if (aamIt != null)
				{
					parentAppAccountMembers = new ArrayList<Long>();
					while (aamIt.hasNext())
					{
						AccountMember member = aamIt.next();
						if (member != null)
						{
							parentAppAccountMembers.add(member.getZUID());
						}
					}
				}
			}

			boolean returnVal = true;
			String parentZaaidStr = String.valueOf(parentZaaid);
			String zoidStr = String.valueOf(zoid);
			boolean ignoreGroupUsers = ServiceOrgHandler.skipGroupUsersForParentAccount(orgType);
			// Members are keyed by zuid string, which removes repeated rows, and user type 5 is
			// skipped as in the conflict check.
			Iterator<ServiceOrgMember> membersIterator = serviceOrg.getMembersIterator();
			
			Map<String,ServiceOrgMember> newUsersMap = new HashMap<String, ServiceOrgMember>();
			
			while (membersIterator.hasNext())
			{
				ServiceOrgMember member = membersIterator.next();
				if (member.getUserType() == 5)
				{
					continue;
				}

				newUsersMap.put(String.valueOf(member.getZUID()), member);
			}
			
			int newUsersCount = 0;
			// One bulk user read serves two purposes: group users are dropped from the map when
			// the handler says to skip them for this type, and users not already in the target
			// organization are counted as newcomers.
			List<User> users = Util.USERAPI.getUsersInternal(new ArrayList<String>(newUsersMap.keySet()));
			if(users != null) {
				for(User user: users) {
					if (ignoreGroupUsers && user.isGroup())
					{
						newUsersMap.remove(String.valueOf(user.getZUID()));
						continue;
					}
					
					if(user.getZOID() != zoid) {
						newUsersCount++;
					}
				}
			}
			
			// raise the org's user limit by 10% when the migrated users would reach it
			OrgPolicy orgPolicy = Util.ORGAPI.getOrgPolicy(zoid);
			long orgUsersCount = Util.ORGAPI.getOrgUsersCount(zoid);
			long totalAllowedUsersCount = orgUsersCount + newUsersCount;
			int maxAllowedUsers = orgPolicy.getMaxAllowedUsers();
			// When the total reaches the policy limit, the limit becomes the total plus a tenth by
			// integer division: 95 existing and 10 new users with a limit of 100 give 105, raised
			// to 115; a total of 9 would gain nothing.
			if(totalAllowedUsersCount >= maxAllowedUsers) {
				totalAllowedUsersCount += (totalAllowedUsersCount/10);
				Util.ORGAPI.updateOrgPolicy(zoid, OrgPolicy.Policy.MAX_USERS.getName(), String.valueOf(totalAllowedUsersCount));
			}
			
			Collection<ServiceOrgMember> membersList = newUsersMap.values();
			
			for (ServiceOrgMember member : membersList)
			{
				long memberZuid = member.getZUID();
				// Listed users are left out only when skipping is allowed; with no conflicts the
				// skipped list holds just the excluded ids.
				if (skipConflictUsers && skippedUserList != null && skippedUserList.contains(memberZuid))
				{
					continue;
				}

				// Admins and moderators get role 1, others 0, and the group owner 2.
				int role = (member.isAdmin() || member.isModerator()) ? 1 : 0;
				if(member.getZUID() == groupOwner) {
					role = 2;
				}
				boolean isAdded = false;
				// Three cases: a plain migration adds the member to the new app account; a user
				// already in the parent account counts as added; anyone else is added to the
				// parent account with the optional role name.
				if (cloneAsAppAccount)
				{
					isAdded = CSPersistenceAPIImpl.addMemberInAppAccount(zoidStr, zaaid, memberZuid, role, true, null, true, orgType);
				}
				else if (parentAppAccountMembers != null && parentAppAccountMembers.contains(memberZuid))
				{
					isAdded = true;
				}
				else
				{
					isAdded = CSPersistenceAPIImpl.addMemberInAppAccount(zoidStr, parentZaaidStr, memberZuid, role, false, newUserRole, true, orgType);
				}
				// A failed add does not stop the loop; it only makes the final result false.
				if (!isAdded)
				{
					returnVal = false;
				}
			}

			// The link marks a plain migration with migratedToOrg, and a parent migration with
			// either directoryZaaid or parentZaaid plus its type.
			if (mapOrgDetails)
			{
				AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.Builder sorgB = AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.newBuilder();

				if (isMigrateToOrg)
				{
					sorgB.setMigratedToOrg(true);
				}

				if (parentZaaid != -1)
				{
					if (isDirectoryAccount)
					{
						sorgB.setDirectoryZaaid(String.valueOf(parentZaaid));
					}
					else
					{
						sorgB.setParentZaaid(parentZaaidStr).setParentOrgType(parentZaaidType);
					}
				}
				int orgOrgType = getconvertedOrgType(orgType);
				RestProtoUtil.PUT(getServiceOrgSubServiceURI(orgOrgType, zsoid, orgType), sorgB.build());
			}
			return returnVal;
		}
		return false;
	}

	/**
	 * Undoes a plain migration by clearing migratedToOrg on the sub service. The org must exist,
	 * be enabled and already be migrated (SORG112); the PUT also carries the
	 * sorg.disassociate.org.delete.aa attribute.
	 */
	public boolean disassociateFromOrg(int orgType, long zsoid) throws IAMException
	{
		ServiceOrg serviceOrg = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null)
		{
			throw new IAMException(IAMErrorCode.SORG108);
		}

		if (!serviceOrg.isEnabled())
		{
			throw new IAMException(IAMErrorCode.SORG111);
		}

		if (!serviceOrg.isMigratedToOrg())
		{
			throw new IAMException(IAMErrorCode.SORG112);
		}
		int orgOrgType = getconvertedOrgType(orgType);
		ServiceOrgSubServiceURI sorgURI = getServiceOrgSubServiceURI(orgOrgType, zsoid, orgType);
		sorgURI.addAttribute("sorg.disassociate.org.delete.aa", "true");
		AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.Builder serviceOrgBuilder = AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.newBuilder().setMigratedToOrg(false);
		RestProtoUtil.PUT(sorgURI, serviceOrgBuilder.build());
		return true;
	}

	/**
	 * Removes the parent link by writing parentZaaid -1 and parentOrgType -1. The org must have a
	 * parent (SORG122) equal to the given id (SORG117); clearing migratedToOrg too is allowed only
	 * when the parent type is an app account type (SORG123).
	 */
	public boolean disassociateFromParentAccount(int orgType, long zsoid, long parentZaaid, boolean disassociateFromOrg) throws IAMException
	{
		ServiceOrg serviceOrg = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null)
		{
			throw new IAMException(IAMErrorCode.SORG108);
		}

		if (serviceOrg.getParentZaaid() == -1)
		{
			throw new IAMException(IAMErrorCode.SORG122);
		}

		if (serviceOrg.getParentZaaid() != parentZaaid)
		{
			throw new IAMException(IAMErrorCode.SORG117);
		}

		if (disassociateFromOrg && !AccountsConstants.OrgType.isAppAccountType(serviceOrg.getParentOrgType()))
		{
			throw new IAMException(IAMErrorCode.SORG123);
		}

		int orgOrgType = getconvertedOrgType(orgType);
		ServiceOrgSubServiceURI sorgURI = getServiceOrgSubServiceURI(orgOrgType, zsoid, orgType);
		sorgURI.addAttribute("sorg.disassociate.parentappaccount", "true");
		AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.Builder sorgB = AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.newBuilder()
				.setParentZaaid("-1")
				.setParentOrgType(-1);
		if (disassociateFromOrg)
		{
			sorgB.setMigratedToOrg(false);
		}
		RestProtoUtil.PUT(sorgURI, sorgB.build());

		return true;
	}

	/**
	 * Directory form of disassociateFromParentAccount: it checks and clears directoryZaaid
	 * instead, with no type condition on clearing migratedToOrg, and sends the same disassociation
	 * attribute.
	 */
	public boolean disassociateFromDirectoryAccount(int orgType, long zsoid, long directoryZaaid, boolean disassociateFromOrg) throws IAMException
	{
		ServiceOrg serviceOrg = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null)
		{
			throw new IAMException(IAMErrorCode.SORG108);
		}

		if (serviceOrg.getDirectoryZaaid() == -1)
		{
			throw new IAMException(IAMErrorCode.SORG122);
		}

		if (serviceOrg.getDirectoryZaaid() != directoryZaaid)
		{
			throw new IAMException(IAMErrorCode.SORG117);
		}

		int orgOrgType = getconvertedOrgType(orgType);
		ServiceOrgSubServiceURI sorgURI = getServiceOrgSubServiceURI(orgOrgType, zsoid, orgType);
		sorgURI.addAttribute("sorg.disassociate.parentappaccount", "true");
		AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.Builder sorgB = AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.newBuilder().setDirectoryZaaid("-1");
		if (disassociateFromOrg)
		{
			sorgB.setMigratedToOrg(false);
		}
		RestProtoUtil.PUT(sorgURI, sorgB.build());

		return true;
	}

	/**
	 * Links the org to a parent account and copies its users there, as a regular parent and not a
	 * directory account.
	 */
	public boolean associateParentAccount(int orgType, long zsoid, long owner, long parentZaaid, int parentOrgType, int newUserRole) throws IAMException
	{
		return associateAndSyncUsersToParentAccount(orgType, zsoid, owner, parentZaaid, parentOrgType, newUserRole, false);
	}

	/**
	 * Both paths end with the org linked to the parent. For an app account parent the work is done
	 * by migrateToOrg with a role name; for a service org parent, members missing there are added
	 * with _addMembers, inactive ones are then deactivated, and the link is written on the sub
	 * service. A parent id or type of -1 throws, SORG123 for a -1 type and SORG117 otherwise.
	 */
	private boolean associateAndSyncUsersToParentAccount(int orgType, long zsoid, long owner, long parentZaaid, int parentOrgType, int newUserRole, boolean isDirectoryAccount) throws IAMException
	{
		if (parentZaaid == -1 || parentOrgType == -1)
		{
			throw new IAMException(parentOrgType == -1 ? IAMErrorCode.SORG123 : IAMErrorCode.SORG117);
		}

		// Calls this instance's getServiceOrg directly, not Util.serviceOrgAPI.
		ServiceOrg serviceOrg = getServiceOrg(orgType, zsoid);

		if (AccountsConstants.OrgType.isAppAccountType(parentOrgType))
		{
			if (isDirectoryAccount && serviceOrg.getDirectoryZaaid() != -1)
			{
				throw new IAMException(IAMErrorCode.SORG120);
			}
			String newUserRoleName = null;
			if (newUserRole != -1)
			{
				// Numeric roles map to names: 2 to SuperAdmin, 1 to Admin, any other value to
				// User; -1 leaves the name null so the migration passes no role.
				if (newUserRole == 2)
				{
					newUserRoleName = "SuperAdmin";
				}
				else if (newUserRole == 1)
				{
					newUserRoleName = "Admin";
				}
				else
				{
					newUserRoleName = "User";
				}
			}
			return migrateToOrg(orgType, zsoid, owner, parentZaaid, parentOrgType, newUserRoleName, isDirectoryAccount);
		}
		else
		{
			// A service org parent is refused if the org already has a parent (SORG120) or the
			// parent org cannot be loaded (SORG117).
			if (serviceOrg.getParentZaaid() != -1)
			{
				throw new IAMException(IAMErrorCode.SORG120);
			}

			ServiceOrg parentAccount = getServiceOrg(parentOrgType, parentZaaid);
			if (parentAccount == null)
			{
				throw new IAMException(IAMErrorCode.SORG117);
			}

			List<Long> parentAccountMembers = null;
			Iterator<ServiceOrgMember> pMemIt = Util.serviceOrgAPI.getMembersIterator(parentOrgType, parentZaaid);
			if (pMemIt != null)
			{
				parentAccountMembers = new ArrayList<Long>();
				while (pMemIt.hasNext())
				{
					ServiceOrgMember member = pMemIt.next();
					if (member != null)
					{
						parentAccountMembers.add(member.getZUID());
					}
				}
			}

			List<ServiceOrgMember> newMembersToParentAccount = new ArrayList<ServiceOrgMember>();
			List<Long> inactiveMembersLists = new ArrayList<Long>();
			Iterator<ServiceOrgMember> it = serviceOrg.getMembersIterator();
			boolean ignoreGroupUsers = ServiceOrgHandler.skipGroupUsersForParentAccount(orgType);

			while (it.hasNext())
			{
				ServiceOrgMember member = it.next();
				if (member == null)
				{
					continue;
				}
				long memberZuid = member.getZUID();
				// Only users not yet in the parent are copied, with newUserRole or, when that is
				// -1, the member's own role; inactive ones are remembered so their status can be
				// set after the add.
				if (parentAccountMembers == null || !parentAccountMembers.contains(memberZuid))
				{
					int role = (newUserRole != -1) ? newUserRole : member.getUserRole();
					ServiceOrgMember newSOM = new ServiceOrgMember(memberZuid, role);
					newMembersToParentAccount.add(newSOM);
					if (!member.isActive())
					{
						inactiveMembersLists.add(memberZuid);
					}
				}
			}
			if (!newMembersToParentAccount.isEmpty())
			{
				// Group users are found with one bulk lookup of all new zuids; List.remove
				// compares with equals, and the objects removed are the same instances the list
				// holds.
				if (ignoreGroupUsers)
				{
					Map<String, ServiceOrgMember> newUsersMap = new HashMap<String, ServiceOrgMember>(newMembersToParentAccount.size());
					for (ServiceOrgMember som : newMembersToParentAccount)
					{
						newUsersMap.put(String.valueOf(som.getZUID()), som);
					}
					List<User> users = Util.USERAPI.getUsersInternal(new ArrayList<String>(newUsersMap.keySet()));
					if (users != null)
					{
						for (User user : users)
						{
							if (user.isGroup())
							{
								ServiceOrgMember som = newUsersMap.get(String.valueOf(user.getZUID()));
								newMembersToParentAccount.remove(som);
							}
						}
					}
				}
				// _addMembers receives a fresh copy and sends every member with add_member_to_user
				// true, without spam filtering.
				_addMembers(parentOrgType, parentZaaid, new ArrayList<ServiceOrgMember>(newMembersToParentAccount));
			}
			if (!inactiveMembersLists.isEmpty())
			{
				// The inactive list was built before group filtering, so its ids are deactivated
				// whether or not they were added.
				Util.serviceOrgAPI.updateMembersStatus(parentOrgType, parentZaaid, inactiveMembersLists.toArray(new Long[inactiveMembersLists.size()]), false);
			}

			AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.Builder sorgB = AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.newBuilder();
			sorgB.setParentZaaid(String.valueOf(parentZaaid)).setParentOrgType(parentOrgType);

			int orgOrgType = getconvertedOrgType(orgType);
			RestProtoUtil.PUT(getServiceOrgSubServiceURI(orgOrgType, zsoid, orgType), sorgB.build());
		}
		return true;
	}

	/**
	 * Adds an email without a password.
	 */
	public boolean addServiceOrgEmail(int orgType, long zsoid, String email) throws IAMException
	{
		return addServiceOrgEmail(orgType, zsoid, email, null);
	}

	/**
	 * Gives the org a login email through a user whose zuid is the org's zsoid. The email must be
	 * valid (U104) and unused (U106), and the org must exist and be enabled. A missing user is
	 * created as a group user holding the email and optional password; an existing one must be a
	 * group (else SORG108), a given password must verify (U110), and the email is added to it.
	 */
	public boolean addServiceOrgEmail(int orgType, long zsoid, String email, String password) throws IAMException
	{

		if (!IAMUtil.isValidEmailId(email))
		{
			throw new IAMException(IAMErrorCode.U104);
		}

		if (Util.USERAPI.isEmailExist(email))
		{
			throw new IAMException(IAMErrorCode.U106);
		}

		ServiceOrg so = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (so == null)
		{
			throw new IAMException(IAMErrorCode.SORG108);
		}

		if (!so.isEnabled())
		{
			throw new IAMException(IAMErrorCode.SORG111);
		}

		AccountsProto.Account.User.UserEmail ue = AccountsProto.Account.User.UserEmail.newBuilder().setEmailId(email).build();

		// The user is looked up by the org's id, matching the zuid that the create branch assigns.
		User user = Util.USERAPI.getUser(so.getZSOID());
		int orgOrgType = getconvertedOrgType(orgType);
		AccountsConstants.OrgType sot = AccountsConstants.OrgType.valueOf(orgOrgType, false, false);
		String referrer = null;

		// The zaid that holds the user comes from the org type details of the converted type; the
		// referrer is the service's web URL, or the IAM URL when the service is unknown.
		String zaid = AccountsInternalConst.OrgTypeDetail.getOrgTypeDetailsbyServiceOrgType(sot).getZaid();

		Service service = Util.SERVICEAPI.getService(sot.getServiceName());
		if (service != null)
		{
			referrer = service.getWebUrl();
		}
		else
		{
			referrer = Util.getIAMURL();
		}

		// the service org is backed by a group user with the zsoid as its zuid
		if (user == null)
		{
			// The new user takes the org name as display and first name, user status 3 and user
			// type group; the about text records the org type.
			AccountsProto.Account.User.Builder uB = AccountsProto.Account.User.newBuilder().setZuid(String.valueOf(zsoid)).setDisplayName(so.getOrgName()).setFirstName(so.getOrgName()).setAboutMe("Type : " + so.getOrgType()).setUserStatus(3).setUserType("group")
					.setReferrer(referrer).addUserEmail(ue);

			if (password != null)
			{
				AccountsProto.Account.User.Password p = AccountsProto.Account.User.Password.newBuilder().setPassword(password).build();
				uB.setPassword(p);
			}

			RestProtoUtil.POST(getUserURI(zaid), uB.build());
		}
		else
		{
			if (!user.isGroup())
			{
				throw new IAMException(IAMErrorCode.SORG108);
			}

			if (password != null && !ProtoUtil.verifyPassword(user.getZaid(), user.getZUID(), password))
			{
				throw new IAMException(IAMErrorCode.U110);
			}

			RestProtoUtil.POST(Accounts.getUserEmailURI(zaid, user.getZUID()), ue);
		}
		return true;
	}

	/**
	 * Deletes the email only after confirming it belongs to the org; the && short-circuits, so an
	 * email of someone else returns false without a delete.
	 */
	public boolean deleteServiceOrgEmail(int orgType, long zsoid, String email) throws IAMException
	{
		if (!IAMUtil.isValidEmailId(email))
		{
			throw new IAMException(IAMErrorCode.U104);
		}
		return isServiceOrgEmail(orgType, zsoid, email) && Util.USERAPI.deleteEmail(email);
	}

	/**
	 * Matches case-insensitively against the emails of the org's user; a null or empty list gives
	 * false.
	 */
	private boolean isServiceOrgEmail(int orgType, long zsoid, String email) throws IAMException
	{
		List<UserEmail> emails = Util.serviceOrgAPI.getServiceOrgEmails(orgType, zsoid);
		if (emails == null || emails.isEmpty())
		{
			return false;
		}
		Iterator<UserEmail> emailItem = emails.iterator();
		while (emailItem.hasNext())
		{
			UserEmail ue = emailItem.next();
			if (ue != null && email.equalsIgnoreCase(ue.getEmailId()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the emails of the user whose zuid equals zsoid.
	 */
	@Override
	public List<UserEmail> getServiceOrgEmails(int orgType, long zsoid) throws IAMException
	{
		return Util.USERAPI.getUserEmail(zsoid);
	}

	/**
	 * Resets the password of the org's user. A blank password throws U110 before the org checks
	 * run.
	 */
	public boolean resetServiceOrgPassword(int orgType, long zsoid, String password) throws IAMException
	{
		if (!IAMUtil.isValid(password))
		{
			throw new IAMException(IAMErrorCode.U110);
		}

		ServiceOrg serviceOrg = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null)
		{
			throw new IAMException(IAMErrorCode.SORG108);
		}

		if (!serviceOrg.isEnabled())
		{
			throw new IAMException(IAMErrorCode.SORG111);
		}

		return CSPersistenceAPIImpl.resetPassword(zsoid, password);

	}

	/**
	 * Checks that a user may act as this org. App account types are answered by the app account
	 * API; otherwise the member row for the user is read with a criterion of sub service status 1,
	 * and any result means true.
	 */
	public boolean validateRunAsGroup(int orgType, long zsoid, long zuid) throws IAMException
	{

		if (AccountsConstants.OrgType.isAppAccountType(orgType))
		{
			return Util.appAccountVOAPI.validateRunAsAppAccount(orgType, zsoid, zuid);
		}

		Criteria criteria = new Criteria(RESOURCE.SERVICEORGSUBSERVICE.ACCOUNT_STATUS, 1);
		int orgOrgType = getconvertedOrgType(orgType);
		Message message = RestProtoUtil.GET(getServiceOrgMemberURI(orgOrgType, zsoid, orgType, zuid).getQueryString().setCriteria(criteria).build());
		return message != null;
	}

	/**
	 * True when a logo record exists under the converted type.
	 */
	@Override
	public boolean isServiceOrgLogoExist(int orgType, long zsoid) throws IAMException
	{
		int orgOrgType = getconvertedOrgType(orgType);
		return RestProtoUtil.GET(getServiceOrgLogoURI(orgOrgType, zsoid)) != null;
	}

	/**
	 * Checks for the favicon file named from the org id. A missing org returns false, and every
	 * exception is logged as a warning and turned into false.
	 */
	public boolean isServiceOrgFaviconExist(int orgType, long zsoid) throws IAMException
	{
		try
		{
			ServiceOrg serviceOrg = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
			if (serviceOrg == null)
			{
				return false;
			}
			return AccountsSetup.getInstance().isDFileExist(PhotoUtil.Size.FAVICON.getFileName(PhotoUtil.Type.SERVICEORG, String.valueOf(zsoid)));
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, null, e);
		}
		return false;
	}

	/**
	 * Deletes the favicon file without an org check; exceptions are logged and reported as false.
	 */
	public boolean deleteServiceOrgFavicon(int orgType, long zsoid) throws IAMException
	{
		try
		{
			return AccountsSetup.getInstance().deleteDFile(PhotoUtil.Size.FAVICON.getFileName(PhotoUtil.Type.SERVICEORG, String.valueOf(zsoid)));
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, null, e);
		}
		return false;
	}

	/**
	 * Returns logo metadata under three keys. Missing fields fall back to the public permission
	 * value and to -1 times; a missing logo returns null.
	 */
	public VOMap<Object> getServiceOrgLogoInfo(int orgType, long zsoid) throws IAMException
	{
		int orgOrgType = getconvertedOrgType(orgType);
		AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgLogo logo = RestProtoUtil.GET(getServiceOrgLogoURI(orgOrgType, zsoid));
		if (logo == null)
		{
			return null;
		}
		VOMap<Object> vomap = new VOMap<Object>();

		vomap.put("view_permission", (logo.hasViewPermission()) ? String.valueOf(logo.getViewPermission()) : String.valueOf(PhotoUtil.Permission.PUBLIC.value));
		vomap.put("modified_time", (logo.hasModifiedTime()) ? logo.getModifiedTime() : -1l);
		vomap.put("created_time", (logo.hasCreatedTime()) ? logo.getCreatedTime() : -1l);
		return vomap;
	}

	/**
	 * Deletes the stored logo file for the converted type; a ResourceException is wrapped as Z101.
	 */
	public boolean deleteServiceOrgLogo(int orgType, long zsoid) throws IAMException
	{
		try
		{
			int orgOrgType = getconvertedOrgType(orgType);
			return SavePhoto.deleteFile(new PhotoUtil.PhotoRequestInfo(orgOrgType, String.valueOf(zsoid), PhotoUtil.Type.SERVICEORG));
		}
		catch (ResourceException ex)
		{
			throw new IAMException(IAMErrorCode.Z101, ex);
		}
	}

	/**
	 * Form of setDefaultSoid that returns true whatever setDefaultSoid returned.
	 */
	public boolean changePreference(int orgType, long zsoid, long zuid) throws IAMException
	{
		setDefaultSoid(orgType, zsoid, zuid);
		return true;
	}

	@Override
	public boolean setDefaultSoid(int orgType, long zsoid, long zuid) throws IAMException
	{
		// Production form, routed through Util.serviceOrgAPI.
		return Util.serviceOrgAPI.setDefaultSoid(orgType, zsoid, zuid, AccountsConstants.Environment.PRODUCTION.getasInt());
	}

	/**
	 * Stores or clears the user's default org of this type. For production with
	 * default.servicedetails.migrated set to true, the defaultAppAccount in user service details
	 * is written first; then, in every environment, the preference under the environment's key is
	 * written or deleted. A zsoid of -1 clears; any other id must name an existing, enabled org in
	 * which the user is a member.
	 */
	@Override
	public boolean setDefaultSoid(int orgType, long zsoid, long zuid, int environment) throws IAMException
	{
		environment = AccountsConstants.Environment.getValidEnvironment(environment);
		Util.checkUserSpamStatus(zuid);

		String zaid = Util.USERAPI.getZAIDFromZUID(String.valueOf(zuid));

		if (zaid == null)
		{
			throw new IAMException(IAMErrorCode.U101);
		}

		String appID = getServiceAppID(orgType);
		if (appID == null)
		{
			throw new IAMException(IAMErrorCode.SORG108);
		}

		if (environment == AccountsConstants.Environment.PRODUCTION.getasInt() && "true".equals(AccountsConfiguration.getConfiguration("default.servicedetails.migrated", "false")))
		{
			// Clearing writes an empty defaultAppAccount, and only when service details already
			// exist.
			if (zsoid == -1)
			{
				AccountsProto.Account.User.UserServiceDetails used = RestProtoUtil.GET(getUserServiceDetailsURI(zaid, zuid, appID));
				if (used != null)
				{
					RestProtoUtil.POSTonPUT(getUserServiceDetailsURI(zaid, zuid, appID), AccountsProto.Account.User.UserServiceDetails.newBuilder().setAppId(appID).setDefaultAppAccount("").build());
				}
			}
			else
			{
				ServiceOrg serviceOrg = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
				if (serviceOrg == null)
				{
					throw new IAMException(IAMErrorCode.SORG108);
				}

				if (!serviceOrg.isEnabled())
				{
					throw new IAMException(IAMErrorCode.SORG111);
				}

				ServiceOrgMember member = Util.serviceOrgAPI.getMember(orgType, zsoid, zuid);
				if (member == null)
				{
					throw new IAMException(IAMErrorCode.SORG103);
				}

				RestProtoUtil.POSTonPUT(getUserServiceDetailsURI(zaid, String.valueOf(zuid), appID), AccountsProto.Account.User.UserServiceDetails.newBuilder().setDefaultAppAccount(String.valueOf(zsoid)).build());
			}
		}

		// The preference store is updated whatever happened above, so in migrated mode both places
		// hold the same choice.
		String key = Util.getDefaultOrgKey(environment);
		AccountsProto.Account.User.UserServiceDetails.UserServicePreference pref = RestProtoUtil.GET(getUserServicePreferenceURI(zaid, zuid, appID, key));

		// Clearing deletes a stored preference; with nothing stored the result is false.
		if (zsoid == -1)
		{
			if (pref != null)
			{
				return RestProtoUtil.DELETE(getUserServicePreferenceURI(zaid, zuid, appID, key));
			}
			return false;
		}

		ServiceOrg serviceOrg = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null)
		{
			throw new IAMException(IAMErrorCode.SORG108);
		}

		if (!serviceOrg.isEnabled())
		{
			throw new IAMException(IAMErrorCode.SORG111);
		}

		ServiceOrgMember member = Util.serviceOrgAPI.getMember(orgType, zsoid, zuid);
		if (member == null)
		{
			throw new IAMException(IAMErrorCode.SORG103);
		}

		if (pref != null)
		{
			// The same id, compared without case, means no change and returns false; a different
			// one is replaced with a PUT.
			if (pref.getPreferenceValue().equalsIgnoreCase(String.valueOf(zsoid)))
			{
				return false;
			}
			return RestProtoUtil.PUT(getUserServicePreferenceURI(zaid, String.valueOf(zuid), appID, key), AccountsProto.Account.User.UserServiceDetails.UserServicePreference.newBuilder().setPreferenceKey(key).setPreferenceValue(String.valueOf(zsoid)).build()) != null;
		}

		// With no preference stored, missing service details are created with the preference
		// inside them; existing details get the preference by its own POST.
		AccountsProto.Account.User.UserServiceDetails usd = RestProtoUtil.GET(getUserServiceDetailsURI(zaid, zuid, appID));
		if (usd == null)
		{
			AccountsProto.Account.User.UserServiceDetails.Builder usdb = AccountsProto.Account.User.UserServiceDetails.newBuilder().setAppId(appID);
			usdb.addUserServicePreference(AccountsProto.Account.User.UserServiceDetails.UserServicePreference.newBuilder().setPreferenceKey(key).setPreferenceValue(String.valueOf(zsoid)));
			return RestProtoUtil.POST(getUserServiceDetailsURI(zaid, String.valueOf(zuid)), usdb.build()) != null;
		}
		return RestProtoUtil.POST(getUserServicePreferenceURI(zaid, String.valueOf(zuid), appID, key), AccountsProto.Account.User.UserServiceDetails.UserServicePreference.newBuilder().setPreferenceKey(key).setPreferenceValue(String.valueOf(zsoid)).build()) != null;
	}

	/**
	 * Returns the organization id linked to a migrated org. A missing org throws SORG108 and an
	 * unmigrated one SORG112; when the ZAAID lookup by zsoid finds nothing, -1 is returned.
	 */
	@Override
	public long getZAID(int orgType, long zsoid) throws IAMException
	{
		ServiceOrg serviceOrg = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null)
		{
			throw new IAMException(IAMErrorCode.SORG108);
		}
		if (!serviceOrg.isMigratedToOrg())
		{
			throw new IAMException(IAMErrorCode.SORG112);
		}

		AgentResourceProto.ZAID.ZAAID zaaid = RestProtoUtil.GET(AgentResource.getZAAIDURI("_@DOUBLE_SLASH@", zsoid));
		if (zaaid != null)
		{
			return IAMUtil.getLong(zaaid.getZaid());
		}
		return -1;
	}

	/**
	 * Process-wide zsoid-to-type cache, read only when BeanProxy caching is off.
	 */
	private static LRUCacheMap<Long, Integer> zsoidVsOrgTypeMap = new LRUCacheMap<Long, Integer>(50000, 500, 30, TimeUnit.MINUTES);

	/**
	 * Returns the org type for an id, and -1 for -1. Without BeanProxy caching the local LRU map
	 * is used and filled on a miss with whatever getOrgTypeFromDB returned; with caching on, every
	 * call reads through getOrgTypeFromDB directly.
	 */
	@Override
	public int getRunAsGroupServiceOrgType(long zsoid) throws IAMException
	{
		if (zsoid == -1)
		{
			return -1;
		}

		if (!BeanProxy.isCacheEnabled())
		{
			Integer orgType = zsoidVsOrgTypeMap.get(zsoid);
			if (orgType == null)
			{
				orgType = ServiceOrgUtil.getOrgTypeFromDB(zsoid);
				zsoidVsOrgTypeMap.put(zsoid, orgType);
			}
			return orgType;
		}
		return ServiceOrgUtil.getOrgTypeFromDB(zsoid);
	}

	/**
	 * Maps an account name of a given type to the org. A type below 1 or an invalid name throws
	 * IllegalArgumentException before any lookup; the org must exist and be enabled.
	 */
	public boolean addAccountName(int orgType, long zsoid, int accountType, String accountName) throws IAMException
	{
		if (accountType < 1 || !IAMUtil.isValid(accountName))
		{
			throw new IllegalArgumentException("Invalid property type or value");
		}

		ServiceOrg serviceOrg = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null)
		{
			throw new IAMException(IAMErrorCode.SORG108);
		}

		if (!serviceOrg.isEnabled())
		{
			throw new IAMException(IAMErrorCode.SORG111);
		}

		int orgOrgType = getconvertedOrgType(orgType);
		RestProtoUtil.POST(getServiceOrgAccountMappingURI(orgOrgType, zsoid), AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgAccountMapping.newBuilder().setAccountType(accountType).setAccountName(accountName).build());
		return true;
	}

	/**
	 * Deletes the mapping rows of this org that match both type and name, without an org check.
	 */
	public boolean deleteAccountName(int orgType, long zsoid, int accountType, String accountName) throws IAMException
	{
		Criteria criteria = new Criteria(RESOURCE.SERVICEORGACCOUNTMAPPING.ACCOUNT_TYPE, accountType).and(RESOURCE.SERVICEORGACCOUNTMAPPING.ACCOUNT_NAME, accountName);
		int orgOrgType = getconvertedOrgType(orgType);
		URI uri = getServiceOrgAccountMappingURI(orgOrgType, zsoid).getQueryString().setCriteria(criteria).build();
		return RestProtoUtil.DELETE(uri);
	}

	/**
	 * Lists the names of one account type for an org through getAllMessages; a null response gives
	 * null.
	 */
	public List<String> getAccountNames(int orgType, long zsoid, int accountType) throws IAMException
	{

		int orgOrgType = getconvertedOrgType(orgType);
		URI uri = getServiceOrgAccountMappingURI(orgOrgType, zsoid);
		uri.getQueryString().setCriteria(new Criteria(RESOURCE.SERVICEORGACCOUNTMAPPING.ACCOUNT_TYPE, accountType));

		AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgAccountMapping[] accountMappings = RestProtoUtil.getAllMessages(uri);
		if (accountMappings == null)
		{
			return null;
		}
		List<String> accountNames = new ArrayList<>(accountMappings.length);
		for (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgAccountMapping soam : accountMappings)
		{
			accountNames.add(soam.getAccountName());
		}
		return accountNames;
	}

	/**
	 * Finds orgs of the requested type holding an account mapping with this type and name; each
	 * result embeds only the requested sub service.
	 */
	public List<ServiceOrg> getServiceOrgs(int orgType, int accountType, String accountName) throws IAMException
	{
		int orgOrgType = getconvertedOrgType(orgType);
		URI sorgURI = getServiceOrgURI(orgOrgType);
		sorgURI.getQueryString()
				.setCriteria(new Criteria(RESOURCE.SERVICEORGACCOUNTMAPPING.ACCOUNT_TYPE, accountType).and(RESOURCE.SERVICEORGACCOUNTMAPPING.ACCOUNT_NAME, accountName));

		Criteria subSercriteria = new Criteria(RESOURCE.SERVICEORGSUBSERVICE.SUB_ORG_TYPE, orgType);
		sorgURI.addSubResource(RESOURCE.SERVICEORGSUBSERVICE.table(), subSercriteria);

		AccountsInternalProto.ServiceOrgType.ServiceOrg[] serviceOrgs = RestProtoUtil.getAllMessages(sorgURI);

		if (serviceOrgs == null)
		{
			return null;
		}
		List<ServiceOrg> serviceOrgList = new ArrayList<>(serviceOrgs.length);
		for (AccountsInternalProto.ServiceOrgType.ServiceOrg serviceOrg : serviceOrgs)
		{
			serviceOrgList.add(ProtoToZliteUtil.toServiceOrg(serviceOrg));
		}
		return serviceOrgList;
	}

	/**
	 * Writes or clears one address slot: a non-null address is converted and sent with POSTonPUT
	 * to the slot for addressType, and null deletes that slot. The method returns true in both
	 * cases.
	 */
	@Override
	public boolean updateServiceOrgAddress(int orgType, long zsoid, int addressType, Address address) throws IAMException
	{
		int orgOrgType = getconvertedOrgType(orgType);
		if (address != null)
		{
			AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgAddress sorgAddress = ProtoToZliteUtil.toServiceOrgAddress(addressType, address);
			RestProtoUtil.POSTonPUT(getServiceOrgAddressURI(orgOrgType, zsoid, addressType), sorgAddress);
		}
		else
		{
			RestProtoUtil.DELETE(getServiceOrgAddressURI(orgOrgType, zsoid, addressType));
		}
		return true;
	}

	/**
	 * Reads one address slot and converts it; the conversion receives the raw GET result.
	 */
	@Override
	public Address getServiceOrgAddress(int orgType, long zsoid, int addressType) throws IAMException
	{
		int orgOrgType = getconvertedOrgType(orgType);
		AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgAddress sorgAddress = RestProtoUtil.GET(getServiceOrgAddressURI(orgOrgType, zsoid, addressType));
		return ProtoToZliteUtil.toAddress(sorgAddress);
	}

	/**
	 * Loads the org only if the given user is a member, through the member zuid criterion, with
	 * the requested sub service embedded.
	 */
	public ServiceOrg getServiceOrg(int orgType, long zsoid, long zuid) throws IAMException
	{
		int orgOrgType = getconvertedOrgType(orgType);
		Criteria subSercriteria = new Criteria(RESOURCE.SERVICEORGSUBSERVICE.SUB_ORG_TYPE, orgType);
		AccountsInternalProto.ServiceOrgType.ServiceOrg sOrg = RestProtoUtil.GET(getServiceOrgURI(orgOrgType, zsoid).getQueryString()
				.setCriteria(new Criteria(RESOURCE.SERVICEORGMEMBER.ZUID, zuid).and(subSercriteria))
				.addSubResource(RESOURCE.SERVICEORGSUBSERVICE.table(), subSercriteria).build());
		return ProtoToZliteUtil.toServiceOrg(sOrg);
	}

	/**
	 * Links to a directory account, always passing the DIRECTORY type as the parent type.
	 */
	public boolean associateDirectoryAccount(int orgType, long zsoid, long owner, long directoryZaaid, int newUserRole) throws IAMException
	{
		return associateAndSyncUsersToParentAccount(orgType, zsoid, owner, directoryZaaid, AccountsConstants.OrgType.DIRECTORY.getType(), newUserRole, true);
	}

	/**
	 * Adds a sub service of a requested type to an org that already exists under the converted
	 * type. The org must exist (SORG108); exposure and environment are normalised as in
	 * addServiceOrg. The type record is ensured only when the converted type differs from the
	 * requested one, and members are converted as on creation.
	 */
	public boolean addServiceOrgForSoid(int orgType, long zsoid, long createdBy, List<ServiceOrgMember> members, int isExposedToUser, int environment) throws IAMException
	{
		int orgOrgType = getconvertedOrgType(orgType);

		AccountsInternalProto.ServiceOrgType.ServiceOrg sorg = RestProtoUtil.GET(getServiceOrgURI(orgOrgType, zsoid));

		if (sorg == null)
		{
			throw new IAMException(IAMErrorCode.SORG108);
		}

		AccountsConstants.OrgExposedTypes exposedType = AccountsConstants.OrgExposedTypes.getOrgExposedTypes(isExposedToUser);
		if (exposedType == null)
		{
			exposedType = AccountsConstants.OrgExposedTypes.NORMAL_ORG;
		}
		int isExposed = exposedType.getType();

		environment = AccountsConstants.Environment.getValidEnvironment(environment);

		if (orgOrgType != orgType)
		{
			addOrgType(orgOrgType);
		}

		AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.Builder suborg = AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.newBuilder();

		suborg.setZuid(String.valueOf(createdBy)).setIsExposed(isExposed).setEnvironment(environment).setSubOrgType(orgType);

		if (members != null)
		{
			List<AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember> newMembersList = convertToMemberProto(members);
			for (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember member : newMembersList)
			{
				suborg.addServiceOrgMember(member);
			}
		}

		// The POST goes to the sub service collection of the existing org; the returned instance
		// is read but not used, and the method returns true.
		RestProtoUtil.POST(getServiceOrgSubServiceURI(orgOrgType, zsoid), suborg.build()).getResourceInstance();

		return true;

	}

	/**
	 * Returns one ServiceOrg per sub service the org holds, of any type, since no sub service
	 * filter is given; null when the org is missing or has no sub services.
	 */
	public List<ServiceOrg> getAllServiceOrgsForSoid(int orgType, long zsoid) throws IAMException
	{

		int orgOrgType = getconvertedOrgType(orgType);

		AccountsInternalProto.ServiceOrgType.ServiceOrg serviceOrgs = RestProtoUtil.GET(getServiceOrgURI(orgOrgType, zsoid).addHeader(HTTPHeader.IGNORE_DEFAULT_CRITERIA, "true").getQueryString().addSubResource(RESOURCE.SERVICEORGSUBSERVICE.table()).build());

		if (serviceOrgs == null)
		{
			return null;
		}

		if (serviceOrgs.getServiceOrgSubServiceCount() > 0)
		{
			List<ServiceOrg> serviceOrgList = new ArrayList<>(serviceOrgs.getServiceOrgSubServiceCount());
			for (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService serviceOrg : serviceOrgs.getServiceOrgSubServiceList())
			{
				serviceOrgList.add(ProtoToZliteUtil.toServiceOrg(serviceOrgs, serviceOrg));
			}
			return serviceOrgList;
		}
		return null;
	}

	/**
	 * Returns the KYC data of the service org, or null when none is stored.
	 *
	 * @param orgType the service org type
	 * @param zsoid the service org id
	 * @return ServiceOrgKYC object or null
	 * @throws IAMException when the service org does not exist
	 */
	public ServiceOrgKYC getServiceOrgKYC(int orgType, long zsoid) throws IAMException
	{

		// The org must exist under the converted type before its KYC record is read.
		int sorgType = ServiceOrgUtil.getconvertedOrgType(orgType);

		AccountsInternalProto.ServiceOrgType.ServiceOrg sorg = RestProtoUtil.GET(getServiceOrgURI(sorgType, zsoid));

		if (sorg == null)
		{
			throw new IAMException(IAMErrorCode.SORG108);
		}

		AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC sorgkyc = RestProtoUtil.GET(getServiceOrgKYCURI(sorgType, zsoid));

		if (sorgkyc == null)
		{
			return null;
		}

		return ProtoToZliteUtil.toServiceOrgKYC(sorgkyc);
	}

	/**
	 * Returns the KYC contact of a super admin member of the service org,
	 * or null when no contact is stored.
	 *
	 * @param orgType the service org type
	 * @param zsoid the service org id
	 * @param zuid the super admin member's zuid
	 * @return ServiceOrgKYCContact or null
	 * @throws IAMException when the org, member or KYC data is missing, or the member is not a super admin
	 */
	public ServiceOrgKYCContact getServiceOrgKYCContact(int orgType, long zsoid, long zuid) throws IAMException
	{

		// The checks run in order: org exists (SORG108), user is a member (SORG103), member role
		// is 2 (SORG129), KYC record for the user exists (SORG128); only then is the contact read.
		int orgOrgType = getconvertedOrgType(orgType);

		AccountsInternalProto.ServiceOrgType.ServiceOrg sorg = RestProtoUtil.GET(getServiceOrgURI(orgOrgType, zsoid));

		if (sorg == null)
		{
			throw new IAMException(IAMErrorCode.SORG108);
		}

		// The requested type is passed here, like the other member lookups.
		ServiceOrgMember member = Util.serviceOrgAPI.getMember(orgType, zsoid, zuid);
		if (member == null)
		{
			throw new IAMException(IAMErrorCode.SORG103);
		}

		if (member.getUserRole() != 2)
		{
			throw new IAMException(IAMErrorCode.SORG129);
		}

		AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC sorgkyc = RestProtoUtil.GET(getServiceOrgKYCURI(orgOrgType, zsoid, zuid));

		if (sorgkyc == null)
		{
			throw new IAMException(IAMErrorCode.SORG128);
		}

		AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC.ServiceOrgKYCContact sKycCon = RestProtoUtil.GET(getServiceOrgKYCContactURI(orgOrgType, zsoid, zuid));

		if (sKycCon == null)
		{
			return null;
		}
		return ProtoToZliteUtil.toServiceOrgKYCContact1(sKycCon);

	}

	/**
	 * Builds KYC details from the org with its addresses and the KYC record with its contacts. A
	 * missing org throws SORG108; a missing KYC record returns null.
	 */
	@Override
	public KYCDetails getServiceOrgKYCDetails(int orgType, long zsoid) throws IAMException
	{
		int sorgType = ServiceOrgUtil.getconvertedOrgType(orgType);

		AccountsInternalProto.ServiceOrgType.ServiceOrg sorg = RestProtoUtil.GET(getServiceOrgURI(sorgType, zsoid).addSubResource(RESOURCE.SERVICEORGADDRESS.table()));

		if (sorg == null)
		{
			throw new IAMException(IAMErrorCode.SORG108);
		}

		AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgKYC sorgkyc = RestProtoUtil.GET(getServiceOrgKYCURI(sorgType, zsoid).addSubResource(RESOURCE.SERVICEORGKYCCONTACT.table()));

		if (sorgkyc == null)
		{
			return null;
		}

		AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgAddress address = null;

		// address type 8 holds the KYC address
		for (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgAddress addr : sorg.getServiceOrgAddressList())
		{
			if (addr.getAddressType() == 8)
			{
				address = addr;
				break;
			}

		}
		// Without a matching address row, null is passed on to toAddress.
		return ProtoToZliteUtil.toServiceOrgKYCDetails(sorgkyc, ProtoToZliteUtil.toAddress(address));

	}

	/**
	 * Adds members without spam filtering and always with add_member_to_user true;
	 * associateAndSyncUsersToParentAccount uses it. Null or empty input gives false; otherwise the
	 * org must exist and be enabled.
	 */
	@Override
	public boolean _addMembers(int orgType, long zsoid, List<ServiceOrgMember> members) throws IAMException
	{

		if (members == null || members.isEmpty())
		{
			return false;
		}

		ServiceOrg serviceOrg = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (serviceOrg == null)
		{
			throw new IAMException(IAMErrorCode.SORG108);
		}
		if (!serviceOrg.isEnabled())
		{
			throw new IAMException(IAMErrorCode.SORG111);
		}
		List<AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember> newMembersList = convertToMemberProto(members);
		int orgOrgType = getconvertedOrgType(orgType);
		RestProtoUtil.POST(getServiceOrgMemberURI(orgOrgType, zsoid, orgType).addAttribute("add_member_to_user", true), newMembersList.toArray(new AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember[newMembersList.size()]));

		return true;

	}

	/**
	 * Deletes the invitation for one email; a missing org and a disabled one both throw SORG111.
	 */
	public boolean deleteInvitation(int orgType, long zsoid, String emailID) throws IAMException
	{
		ServiceOrg sorg = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (sorg == null || !sorg.isEnabled())
		{
			throw new IAMException(IAMErrorCode.SORG111);
		}

		int sorgType = ServiceOrgUtil.getconvertedOrgType(orgType);

		return RestProtoUtil.DELETE(getServiceOrgInvitationURI(sorgType, zsoid, orgType, emailID));

	}

	public boolean reInviteUser(int orgType, long zsoid, String emailID, String firstName, String lastName, String roleName, String ipAddress, String acceptURL, String rejectURL, int idp) throws IAMException
	{
		// Re-invites with the invitation mail sent.
		return reInviteUser(orgType, zsoid, emailID, firstName, lastName, roleName, ipAddress, acceptURL, rejectURL, idp, true);
	}

	/**
	 * Resends an existing invitation, updating only fields that changed. Role names map to ids
	 * ignoring case: admin 1, superadmin 2, anything else or null 0. The status is reset to 0, the
	 * PUT carries allow.restrict and send.mail, and true means the response named a resource
	 * instance. A missing invitation throws A102.
	 */
	public boolean reInviteUser(int orgType, long zsoid, String emailID, String firstName, String lastName, String roleName, String ipAddress, String acceptURL, String rejectURL, int idp, boolean sendMail) throws IAMException
	{
		ServiceOrg sorg = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (sorg == null || !sorg.isEnabled())
		{
			throw new IAMException(IAMErrorCode.SORG111);
		}

		Invitation inv = Util.serviceOrgAPI.getInvitation(orgType, zsoid, emailID);

		if (inv == null)
		{
			throw new IAMException(IAMErrorCode.A102);
		}

		int roleid = 0;
		if (roleName != null && "admin".equalsIgnoreCase(roleName))
		{
			roleid = 1;
		}
		else if (roleName != null && "superadmin".equalsIgnoreCase(roleName))
		{
			roleid = 2;
		}

		AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgInvitation.Builder invDetails = AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgInvitation.newBuilder();

		invDetails.setStatus(0);

		if (idp == -1)
		{
			invDetails.setIdp(idp);
		}
		// The role is sent only when the mapped id differs from the stored one; for example, a
		// stored role 1 with roleName Admin sends no role.
		if (roleid != inv.getOrgRole())
		{
			invDetails.setUserRole(roleid);
		}

		// Names change only for non-null values that differ ignoring case, as decided by
		// isChangeinValue.
		if (isChangeinValue(firstName, inv.getFirstName()))
		{
			invDetails.setFirstName(firstName);
		}
		if (isChangeinValue(lastName, inv.getLastName()))
		{
			invDetails.setLastName(lastName);
		}
		// A URL changes only when the new one is valid and differs, ignoring case, from the stored
		// one.
		if (Util.isValid(acceptURL) && !(inv.getAcceptUrl().equalsIgnoreCase(acceptURL)))
		{
			invDetails.setAcceptUrl(acceptURL);
		}
		if (Util.isValid(rejectURL) && !(inv.getRejectUrl().equalsIgnoreCase(rejectURL)))
		{
			invDetails.setRejectUrl(rejectURL);
		}

		int sorgType = ServiceOrgUtil.getconvertedOrgType(orgType);
		URI invu = RestProtoUtil.PUT(getServiceOrgInvitationURI(sorgType, zsoid, orgType, emailID).addAttribute("allow.restrict", "true").addAttribute("send.mail", sendMail ? "true" : "false"), invDetails.build());
		String email = invu.getResourceInstance();
		if (email != null)
		{
			return true;
		}
		return false;

	}

	/**
	 * Reads the invitations of one org for the listed emails in one IN query; a null response
	 * gives null. The org must exist and be enabled (SORG111).
	 */
	public List<Invitation> _getInvitations(int orgType, long zsoid, String[] emails) throws IAMException
	{
		ServiceOrg sorg = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (sorg == null || !sorg.isEnabled())
		{
			throw new IAMException(IAMErrorCode.SORG111);
		}

		int sorgType = ServiceOrgUtil.getconvertedOrgType(orgType);

		AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgInvitation[] invs = RestProtoUtil.GETS(getServiceOrgInvitationURI(sorgType, zsoid, orgType).getQueryString().setCriteria(new Criteria(RESOURCE.SERVICEORGINVITATION.EMAIL_ID, Criteria.Comparator.IN, (Object[]) emails)).build());

		if (invs != null)
		{
			ArrayList<Invitation> inv = new ArrayList<Invitation>(invs.length);
			for (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgInvitation in : invs)
			{
				inv.add(ProtoToZliteUtil.toInvitation(in));
			}
			return inv;
		}

		return null;
	}

	/**
	 * Creates one invitation in the org named by invitation.getZID(), with send.mail taken from
	 * the flag; true when the POST returns a URI.
	 */
	public boolean inviteUser(int type, Invitation invitation, String ipAddress, VOMap<Object> customParam, boolean sendMail) throws IAMException
	{

		ServiceOrg sorg = Util.serviceOrgAPI.getServiceOrg(type, invitation.getZID());
		if (sorg == null || !sorg.isEnabled())
		{
			throw new IAMException(IAMErrorCode.SORG111);
		}

		int sorgType = ServiceOrgUtil.getconvertedOrgType(type);

		AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgInvitation inv = toServiceOrgInvitation(invitation, ipAddress);
		URI msg = RestProtoUtil.POST(getServiceOrgInvitationURI(sorgType, invitation.getZID(), type).addAttribute("send.mail", sendMail ? "true" : "false"), inv);

		return msg != null;
	}

	/**
	 * Posts invitations one by one. The org check uses the first invitation's id, so the list must
	 * not be empty; each POST goes to that invitation's own org id.
	 */
	public void inviteUser(int type, List<Invitation> invitations, String ipAddress, VOMap<VOMap<Object>> customParams, boolean sendMail) throws IAMException
	{
		ServiceOrg sorg = Util.serviceOrgAPI.getServiceOrg(type, invitations.get(0).getZID());
		if (sorg == null || !sorg.isEnabled())
		{
			throw new IAMException(IAMErrorCode.SORG111);
		}

		int sorgType = ServiceOrgUtil.getconvertedOrgType(type);

		for (Invitation invitation : invitations)
		{
			AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgInvitation inv = toServiceOrgInvitation(invitation, ipAddress);
			RestProtoUtil.POST(getServiceOrgInvitationURI(sorgType, invitation.getZID(), type).addAttribute("send.mail", sendMail ? "true" : "false"), inv);
		}
	}

	/**
	 * Reads one invitation by email after the org checks; the conversion receives the raw GET
	 * result.
	 */
	@Override
	public Invitation getInvitation(int orgType, long zsoid, String emailId) throws IAMException
	{
		ServiceOrg sorg = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (sorg == null || !sorg.isEnabled())
		{
			throw new IAMException(IAMErrorCode.SORG111);
		}

		int sorgType = ServiceOrgUtil.getconvertedOrgType(orgType);

		AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgInvitation inv = RestProtoUtil.GET(getServiceOrgInvitationURI(sorgType, zsoid, orgType, emailId));
		return ProtoToZliteUtil.toInvitation(inv);
	}

	/**
	 * Lists every invitation of the requested sub service; a null response gives null.
	 */
	public List<Invitation> getInvitations(int orgType, long zsoid) throws IAMException
	{

		ServiceOrg sorg = Util.serviceOrgAPI.getServiceOrg(orgType, zsoid);
		if (sorg == null || !sorg.isEnabled())
		{
			throw new IAMException(IAMErrorCode.SORG111);
		}
		int sorgType = ServiceOrgUtil.getconvertedOrgType(orgType);

		AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgInvitation[] invs = RestProtoUtil.GETS(getServiceOrgInvitationURI(sorgType, zsoid, orgType));

		if (invs != null)
		{
			ArrayList<Invitation> inv = new ArrayList<Invitation>(invs.length);
			for (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgInvitation in : invs)
			{
				inv.add(ProtoToZliteUtil.toInvitation(in));
			}
			return inv;
		}

		return null;
	}

	/**
	 * Decides whether a new value should be sent: a null new value never counts, a null old value
	 * with a new one always counts, otherwise only a case-insensitive difference counts. For
	 * example, north against North is no change.
	 */
	private boolean isChangeinValue(String newValue, String oldValue)
	{
		if (newValue == null)
		{
			return false;
		}
		if (oldValue == null)
		{
			return true;
		}

		return !oldValue.equalsIgnoreCase(newValue);
	}

	/**
	 * Builds a new pending invitation with status 0 from the value object. An IDP of -1 becomes
	 * the ZOHO identity provider value; names and URLs are set only when non-null.
	 */
	private AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgInvitation toServiceOrgInvitation(Invitation invitation, String ipAddress)
	{
		AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgInvitation.Builder inv = AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgInvitation.newBuilder()
				.setEmailId(invitation.getEmailId())
				.setUserType(invitation.getUserType())
				.setUserRole(invitation.getOrgRole())
				.setStatus(0);
		if (invitation.getIDP() == -1)
		{
			inv.setIdp(AccountsConstants.IdentityProvider.ZOHO.dbValue());
		}
		else
		{
			inv.setIdp(invitation.getIDP());
		}
		if (invitation.getFirstName() != null)
		{
			inv.setFirstName(invitation.getFirstName());
		}
		if (invitation.getLastName() != null)
		{
			inv.setLastName(invitation.getLastName());
		}
		if (invitation.getAcceptUrl() != null)
		{
			inv.setAcceptUrl(invitation.getAcceptUrl());
		}
		if (invitation.getRejectUrl() != null)
		{
			inv.setRejectUrl(invitation.getRejectUrl());
		}
		return inv.build();
	}

}

package com.zoho.iam2.rest;

import com.adventnet.iam.AccountMember;
import com.adventnet.iam.AppAccount;
import com.adventnet.iam.AppAccountVOAPI;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ServiceOrgDomain;
import com.adventnet.iam.VOMap;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsInternalProto;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Adapts app-account calls to the REST proto resources. Member and account reads go through
 * Util.appAccountVOAPI, while domain operations act on the parent org type, which must support
 * external users.
 */
public class AppAccountVOAPIRestProtoImpl extends Cacheable implements AppAccountVOAPI{
    
    public static final Logger LOGGER = Logger.getLogger(AppAccountVOAPIRestProtoImpl.class.getName());

    /**
     * type selects the member source: 1 means org members only, 2 means external members only, and
     * 0 means org members followed by external members as one paged list. Any other type returns
     * null.
     */
    public List<AccountMember> getMembers(int orgType, long zaaid, String zarid, int type, int from, int limit) throws IAMException
    {
    	if (type == 1) {
        	return Util.appAccountVOAPI.getMembers(orgType, zaaid,zarid, from, limit);
        }
        else if (type == 2) {
        	return Util.appAccountVOAPI.getExternalMembers(orgType, zaaid,zarid, from, limit);
        }
        else if (type == 0){
        	// In the combined listing, the org-member count decides how the window [from,
        	// from+limit) is split between the two sources.
        	int count = (int) getMemberCount(orgType, zaaid);
        	// The whole window lies inside the org members, so no external query is made.
        	if(count >= (from+limit))
        	{
        	    //Get from only org members
        	    return Util.appAccountVOAPI.getMembers(orgType, zaaid,zarid, from, limit);
        	}
        	else
        	{
        	    //Get from external members
        	    if(count < from)
        	    {
        	    	// The window starts past all org members, so the offset is moved into the
        	    	// external list. For example, count 10 and from 12 read external members from
        	    	// 2.
        	    	from = from - count;
        	    	return Util.appAccountVOAPI.getExternalMembers(orgType, zaaid,zarid, from, limit);
        	    }
        	    else
        	    {
	                if(from != 0) // shift a non-zero offset back by one for the org members query
	                {
	                    from = from - 1;
	                }
	                // The window straddles both lists. For example, count 10, from 8 and limit 5:
	                // from becomes 7, appacount is 3, org members are read from 7, and 2 external
	                // members are read from 0.
	                int appacount = count - from; 
        	        List<AccountMember> allmem = new ArrayList<AccountMember>();
        	        // When appacount is 0 or less, no org members are read and the offset is moved
        	        // into the external list instead.
        	        if(appacount > 0)
        	        {
	        	        List<AccountMember> ormem = Util.appAccountVOAPI.getMembers(orgType, zaaid,zarid, from, appacount);
	        	        // A null page from either source counts as empty, so the merged list is
	        	        // never null in this branch.
	        	        if(ormem != null)
	        	        {
	                        allmem.addAll(ormem);
	        	        }
	        	        //external members are then read from the start
	        	        from = 0;
	        	        //remaining limit for external members
	        	        limit = limit - appacount;
        	        }
        	        else
        	        {
        	        	from = from - count;
        	        }
        	        // Skips the external query once the org members have used up the whole limit.
        	        if(limit > 0)
        	        {
		        	    List<AccountMember> extmem = Util.appAccountVOAPI.getExternalMembers(orgType, zaaid,zarid, from, limit);
		        	    if(extmem != null)
		        	    {
		                    allmem.addAll(extmem);
		        	    }
        	        }
        	        return allmem;
        	    }
        	}
        }
    	else
    	{
    		return null;
    	}
    }

    /**
     * Iterators are not offered by this implementation; callers must page with getMembers.
     */
    public Iterator<AccountMember> getMembersIterator(int orgType, long zaaid, String zarid, int userType) throws IAMException
    {
        throw new UnsupportedOperationException("VOIterator is not Supported here.");
    }
    
    public Iterator<AccountMember> getExternalMembersIterator(int orgType, long zaaid, String zarid) throws IAMException
    {
        throw new UnsupportedOperationException("VOIterator is not Supported here.");
    }
    
    /**
     * Throws AA103 for an unknown account and AA111 for a disabled one before counting. A valid
     * zarid limits the count to members holding that role.
     */
    public long getMemberCount(int orgType, long zaaid, String zarid) throws IAMException{
    	
    	AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        if(appAcc == null)
        {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        if(!appAcc.isEnabled())
        {
            throw new IAMException(IAMException.IAMErrorCode.AA111);
        }
        // Members are addressed under the account's ZOID, so the app account must be loaded first.
        Accounts.AccountMemberURI accURI = Accounts.getAccountMemberURI(Long.valueOf(appAcc.getZOID()), zaaid, orgType);
        if (Util.isValid(zarid))
        {
        	accURI = (Accounts.AccountMemberURI) accURI.getQueryString()
        	.setCriteria(new Criteria(Accounts.RESOURCE.ACCOUNTMEMBERROLE.ZARID, zarid))
            .addSubResource(Accounts.RESOURCE.ACCOUNTMEMBERROLE.table())
            .build();
        }
    	return RestProtoUtil.COUNT(accURI);

    }
    
    public List<AccountMember> getAccountMembers(int orgType, long zaaid, Long[] userIds) throws IAMException
    {
        return Util.appAccountVOAPI._getMembers(orgType, zaaid, userIds);
    }
    
    public List<Long> getExternalZAAIDsForUser(int orgType, long zuid) throws IAMException
    {	
    	// External app accounts exist only under a parent org type that supports external users.
    	// Otherwise null is returned, not an empty list.
    	int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType, true);
    	AccountsConstants.OrgType oit = AccountsConstants.OrgType.valueOf(orgOrgType, false, true);
    	AccountsInternalConst.OrgTypeDetail det = AccountsInternalConst.OrgTypeDetail.getOrgTypeDetailsbyServiceOrgType(oit);
        if (!det.isExternalUserSupportAdded())
        {
        	return null;
        }
        // The same sub-org-type criteria are used both to filter the orgs and to limit the
        // attached sub-service rows.
        Criteria subSercriteria = new Criteria(AccountsInternal.RESOURCE.SERVICEORGSUBSERVICE.SUB_ORG_TYPE, orgType);
        Criteria memberCriteria = new Criteria(AccountsInternal.RESOURCE.SERVICEORGMEMBER.ZUID, zuid);
        // The service org is requested with a placeholder segment, so the criteria alone select
        // the orgs.
        AccountsInternal.ServiceOrgURI sorgUri = (AccountsInternal.ServiceOrgURI) AccountsInternal.getServiceOrgURI(orgOrgType, "_@DOUBLE_SLASH@")
        		.getQueryString()
        		.setCriteria(memberCriteria.and(subSercriteria))
        		.addSubResource(AccountsInternal.RESOURCE.SERVICEORGSUBSERVICE.table(), subSercriteria)
        		.build();
        // Any failure while fetching or paging is logged and turned into null. Callers cannot tell
        // an error apart from having no accounts.
        try
        {
        	AccountsInternalProto.ServiceOrgType.ServiceOrg[] serviceOrgs = sorgUri.GETS();
        	if (serviceOrgs == null || serviceOrgs.length == 0)
        	{
        		return null;
        	}
        	List<Long> zaaids = new ArrayList<Long> ();
        	// Each service org's zsoid is taken as a ZAAID.
        	for (AccountsInternalProto.ServiceOrgType.ServiceOrg sorg : serviceOrgs)
        	{
        		zaaids.add(Long.valueOf(sorg.getZsoid()));
        	}
        	// The first GETS returns only the first page, and later pages are pulled with next()
        	// until hasNext() is false.
        	if(sorgUri.hasNext())
        	{
        		while(sorgUri.hasNext())
        		{
        			serviceOrgs = sorgUri.next();
                	for (AccountsInternalProto.ServiceOrgType.ServiceOrg sorg : serviceOrgs)
                	{
                		zaaids.add(Long.valueOf(sorg.getZsoid()));
                	}
        		}
        	}
        	return zaaids;
        }
        catch (Exception e)
        {
        	LOGGER.log(Level.INFO, "Exception while fetching external appaccounts for {0} - {1}", new Object[]{zuid, e});
        	return null;
        }
    }
    
    
    /**
     * An invalid license value fails with L105 before any lookup. An account with no ZAID fails
     * with AA103. The value is written with POSTONPUT to the NO_OF_USERS license attribute.
     */
    public void setAppAccountUserLicense(int type, long zaaid, String licValue) throws IAMException, ResourceException
    {
        if (!IAMUtil.isValid(licValue))
        {
            throw new IAMException(IAMException.IAMErrorCode.L105);
        }
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if (!IAMUtil.isValid(zaid))
        {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        validateAppAccountStatus(type, zaaid);
        Accounts.getAppAccountLicenseURI(zaid, zaaid, type, AccountsConstants.LicenseAttributes.NO_OF_USERS.dbValue()).POSTONPUT(AccountsProto.Account.AppAccount.AppAccountService.AppAccountLicense.newBuilder().setLicenseAttributeValue(licValue).build());
    }
    
    
    /**
     * Returns null when no valid license record exists for NO_OF_USERS.
     */
    public String getAppAccountUserLicense(int type, long zaaid) throws IAMException, ResourceException
    {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if (!IAMUtil.isValid(zaid))
        {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        validateAppAccountStatus(type, zaaid);
        AccountsProto.Account.AppAccount.AppAccountService.AppAccountLicense lic = Accounts.getAppAccountLicenseURI(zaid, zaaid, type, AccountsConstants.LicenseAttributes.NO_OF_USERS.dbValue()).GET();
        if (IAMUtil.isValid(lic))
        {
            return lic.getLicenseAttributeValue();
        }
        return null;
    }
    
    /**
     * Maps a sub org type to its parent org type. Throws AA121 when the parent does not support
     * external users, so every domain method below fails early for those types.
     */
    private int getParentOrgType(int orgType) throws IAMException
    {
        int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType, true);
        AccountsConstants.OrgType oit = AccountsConstants.OrgType.valueOf(orgOrgType, false, true);
        AccountsInternalConst.OrgTypeDetail det = AccountsInternalConst.OrgTypeDetail.getOrgTypeDetailsbyServiceOrgType(oit);
        if (!det.isExternalUserSupportAdded())
        {
            throw new IAMException(IAMException.IAMErrorCode.AA121);
        }
        
        return orgOrgType;
    }
    
    @Override
    public ServiceOrgDomain getDomain(int orgType, String domain) throws IAMException
    {
        int orgOrgType = getParentOrgType(orgType);
        return ProtoToZliteUtil.toServiceOrgDomain((AccountsInternalProto.ServiceOrgType.ServiceOrgDomain) RestProtoUtil.GET(AccountsInternal.getServiceOrgDomainURI(orgOrgType, domain)));
    }
    
    public List<ServiceOrgDomain> getDomains(int orgType, long zsoid) throws IAMException
    {
        AccountsInternalProto.ServiceOrgType.ServiceOrgDomain[] domains = null; 
        int orgOrgType = getParentOrgType(orgType);
        domains = (AccountsInternalProto.ServiceOrgType.ServiceOrgDomain[]) RestProtoUtil.GETS(AccountsInternal.getServiceOrgDomainURI(orgOrgType)
            .getQueryString().setCriteria(new Criteria(AccountsInternal.RESOURCE.SERVICEORGDOMAIN.ZSOID, zsoid))
            .build());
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
     * Returns null when the domain is not registered.
     */
    public AppAccount getAppAccount(int type, String domain) throws IAMException {
        ServiceOrgDomain sod = Util.appAccountVOAPI.getDomain(type, domain);
        if(sod == null)
        {
            return null;
        }
        return Util.appAccountVOAPI.getAppAccount(type, sod.getZSOID());
    }
    
    public boolean isDomainExists(int orgType, String domain) throws IAMException {
        return Util.appAccountVOAPI.getDomain(orgType, domain) !=null;
    }
    
    /**
     * Returns null for null or empty input and also when nothing matches. More than 1000 domains
     * is refused with U122 so the IN query stays bounded.
     */
    public VOMap<AppAccount> getAppAccounts(int type, String[] domains) throws IAMException {
        int orgOrgType = getParentOrgType(type);
        if(domains == null || domains.length < 1)
        {
            return null;
        }
        if(domains.length > 1000)
        {
            throw new IAMException(IAMException.IAMErrorCode.U122);
        }
        AccountsInternalProto.ServiceOrgType.ServiceOrgDomain[] sods = (AccountsInternalProto.ServiceOrgType.ServiceOrgDomain[]) RestProtoUtil.GETS(AccountsInternal.getServiceOrgDomainURI(orgOrgType)
            .getQueryString().setCriteria(new Criteria(AccountsInternal.RESOURCE.SERVICEORGDOMAIN.DOMAIN, Criteria.Comparator.IN, (Object[]) domains))
            .build());
        if (sods == null || sods.length < 1)
        {
            return null;
        }
        // Several domains can point to one account, so ZAAIDs are de-duplicated before the bulk
        // account fetch.
        Map<String, String> domainVsZaaid = new HashMap<String, String>(sods.length);
        List<Long> zaaids = new ArrayList<Long>(sods.length);
        for (AccountsInternalProto.ServiceOrgType.ServiceOrgDomain sod : sods)
        {
            Long zaaid = IAMUtil.getLong(sod.getZsoid());
            if (!zaaids.contains(zaaid))
            {
                zaaids.add(zaaid);
            }
            domainVsZaaid.put(sod.getDomain(), sod.getZsoid());
        }
        
        List<AppAccount> appAccounts = Util.appAccountVOAPI.getAppAccounts(type, zaaids.toArray(new Long[zaaids.size()]));
        if (appAccounts == null || appAccounts.size() < 1)
        {
            LOGGER.log(Level.WARNING, "AppAccounts not found for the list of ZAAIDs : {0}", domainVsZaaid);
            return null;
        }
        
        VOMap<AppAccount> voMap = new VOMap<AppAccount>();
        Map<String, AppAccount> zaaidVsAppAccount = new HashMap<String, AppAccount>(appAccounts.size());
        for (AppAccount app : appAccounts)
        {
            zaaidVsAppAccount.put(app.getZaaid(), app);
        }
        
        for (String domain : domains)
        {
            // Input is lowercased to match the stored domain keys. The result is still keyed by
            // the caller's original spelling, and domains that have no matching account are left
            // out.
            String zaaid = domainVsZaaid.get(domain.toLowerCase());
            if (zaaid != null)
            {
                AppAccount app = zaaidVsAppAccount.get(zaaid);
                if (app != null)
                {
                    voMap.put(domain, app);
                }
            }
        }
        return voMap;
    }
    
    /**
     * Creates the parent service org on first use, copying name, description, creator, exposure
     * and environment from the app account, and then attaches the domain. The domain must pass the
     * portal-name check, otherwise SORG104 is thrown.
     */
    public boolean addDomain(int orgType, long zaaid, ServiceOrgDomain domain) throws IAMException {

        int orgOrgType = getParentOrgType(orgType);
        AppAccount currAppAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        validateAppAccountStatus(currAppAcc);
        if (domain == null || !IAMUtil.isValidPortalName(domain.getDomain()))
        {
            throw new IAMException(IAMException.IAMErrorCode.SORG104);
        }
        addOrgType(orgOrgType);
        
        AccountsInternalProto.ServiceOrgType.ServiceOrg sorg = null;
        try {
            // Only the sub-service row for this orgType is attached, so an existing org is reused.
            sorg =  (AccountsInternalProto.ServiceOrgType.ServiceOrg) AccountsInternal.getServiceOrgURI(orgOrgType, zaaid)
                    .addSubResource(AccountsInternal.RESOURCE.SERVICEORGSUBSERVICE.table(), new Criteria(AccountsInternal.RESOURCE.SERVICEORGSUBSERVICE.SUB_ORG_TYPE, orgType))
                    .GET();
        } catch (ResourceException e) {
            throw new IAMException(e.getErrorCodeObj().getErrorCode(), e.getErrorMessage());
        }
        String zsoid = null;
        if (sorg == null)
        {
            AccountsInternalProto.ServiceOrgType.ServiceOrg.Builder serviceOrgB = AccountsInternalProto.ServiceOrgType.ServiceOrg.newBuilder();
            // An exposure value with no matching type falls back to NORMAL_ORG.
            AccountsConstants.OrgExposedTypes exposedType = AccountsConstants.OrgExposedTypes.getOrgExposedTypes(currAppAcc.isExposed());
            if (exposedType == null)
            {
                exposedType = AccountsConstants.OrgExposedTypes.NORMAL_ORG;
            }
            int isExposed = exposedType.getType();
            int environment = AccountsConstants.Environment.getValidEnvironment(currAppAcc.getEnvironment());
            addOrgType(orgOrgType);
            serviceOrgB.setOrgName(currAppAcc.getOrgName()).setDescription(currAppAcc.getDescription())
                            .setCreatedBy(String.valueOf(currAppAcc.getCreatedBy())).setIsExposed(isExposed).setEnvironment(environment);
            
            // The service org id is set equal to the ZAAID, which keeps the ZSOID-to-ZAAID mapping
            // used by the lookups above.
            serviceOrgB.setZsoid(Long.toString(zaaid));

            AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.Builder suborg = AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.newBuilder()
                            .setSubOrgType(orgType);
            suborg.setDescription(currAppAcc.getDescription()).setZuid(String.valueOf(currAppAcc.getCreatedBy()))
                            .setIsExposed(isExposed).setEnvironment(environment);
            serviceOrgB.addServiceOrgSubService(suborg);

            // Migration mode is sent so the POST keeps the given zsoid.
            zsoid = RestProtoUtil.POST(AccountsInternal.getServiceOrgURI(orgOrgType).addHeader(AccountsConstants.Header.SERVICE_MIGRATION_MODE.getValue(), "true"),
                            serviceOrgB.build()).getResourceInstance();
        }
        else
        {
            zsoid = sorg.getZsoid();
        }
        
        // The domain is posted only when an org id was found or created, otherwise false is
        // returned.
        if (zsoid != null)
        {
            AccountsInternalProto.ServiceOrgType.ServiceOrgDomain.Builder domainB = AccountsInternalProto.ServiceOrgType.ServiceOrgDomain.newBuilder();
            domainB.setZsoid(zsoid).setDomain(domain.getDomain()).setIsPrimary(domain.isPrimary());
            RestProtoUtil.POST(AccountsInternal.getServiceOrgDomainURI(orgOrgType), domainB.build());
            return true;
        }
        return false;
    }

    /**
     * The rename is limited to the given account through the ZSOID criteria. Resource error A102
     * yields false, and other errors are rethrown.
     */
    public boolean updateDomain(int orgType, long zaaid, String oldDomain, String newDomain) throws IAMException {

        int orgOrgType = getParentOrgType(orgType);
        validateAppAccountStatus(orgType, zaaid);
        if (!IAMUtil.isValid(oldDomain) || !IAMUtil.isValidPortalName(newDomain))
        {
            throw new IAMException(IAMException.IAMErrorCode.SORG104);
        }
        try
        {
            AccountsInternalProto.ServiceOrgType.ServiceOrgDomain sod = AccountsInternalProto.ServiceOrgType.ServiceOrgDomain.newBuilder().setDomain(newDomain).build();
            RestProtoUtil
            .PUT(AccountsInternal.getServiceOrgDomainURI(orgOrgType, oldDomain)
            .getQueryString().setCriteria(new Criteria(AccountsInternal.RESOURCE.SERVICEORGDOMAIN.ZSOID, zaaid))
            .build(), sod);
            return true;
        }
        catch (IAMException e)
        {
            if (ResourceException.ResourceErrorCode.A102.getErrorCode().equals(e.getErrorCodeObj().getErrorCode()))
            {
                return false;
            }
            throw e;
        }
        
    }
    
    /**
     * Only the primary flag is sent. A102 yields false, and other errors are rethrown.
     */
    public boolean updateDomainInfo(int orgType, long zaaid, String domain, boolean primary) throws IAMException
    {
        int orgOrgType = getParentOrgType(orgType);
        validateAppAccountStatus(orgType, zaaid);
        
        try
        {
            AccountsInternalProto.ServiceOrgType.ServiceOrgDomain.Builder domainB = AccountsInternalProto.ServiceOrgType.ServiceOrgDomain.newBuilder().setIsPrimary(primary);
            RestProtoUtil.PUT(AccountsInternal.getServiceOrgDomainURI(orgOrgType, domain)
                                        .getQueryString()
                                        .setCriteria(new Criteria(AccountsInternal.RESOURCE.SERVICEORGDOMAIN.ZSOID, zaaid)).build(),
                                        domainB.build());
            return true;
        }
        catch (IAMException e)
        {
            if (ResourceException.ResourceErrorCode.A102.getErrorCode().equals(e.getErrorCodeObj().getErrorCode()))
            {
                return false;
            }
            throw e;
        }
    }

    /**
     * Requires the app account to exist but does not check whether it is enabled, unlike the
     * update methods.
     */
    public boolean deleteDomain(int orgType, long zaaid, String domain) throws IAMException
    {
        int orgOrgType = getParentOrgType(orgType);
        AppAccount app = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        if (app == null)
        {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        
        return RestProtoUtil.DELETE(AccountsInternal.getServiceOrgDomainURI(orgOrgType, domain)
                        .getQueryString()
                        .setCriteria(new Criteria(AccountsInternal.RESOURCE.SERVICEORGDOMAIN.ZSOID, zaaid)).build());
    }
}

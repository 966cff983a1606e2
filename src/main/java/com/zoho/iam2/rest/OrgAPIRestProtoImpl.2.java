package com.zoho.iam2.rest;

import com.adventnet.iam.Address;
import com.adventnet.iam.Group;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.OrgLocation;
import com.adventnet.iam.User;
import com.adventnet.iam.api.OrgInternalAPI;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.PhotoUtil;
import com.zoho.photo.servlet.SavePhoto;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OrgAPIRestProtoImpl extends Cacheable implements OrgInternalAPI
{   
    public boolean deleteOrgLocation(long ZOID, String locationName) throws IAMException
    {
        if(ZOID == -1L){ return false;}
        Accounts.AccountURI auri = Accounts.getAccountURI(ZOID);
        AccountsProto.Account acc = (AccountsProto.Account)RestProtoUtil.GET(auri);
        if(acc == null || !acc.getIsEnabled())
        {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        String locationPermaLink = AccountsUtil.computeAutoPermaLink(locationName);   
        return RestProtoUtil.DELETE (Accounts.getLocationURI(RestProtoUtil.getZAIDFromZOID(ZOID),locationPermaLink));
    }

    public boolean deleteOrgLogo(long ZOID) throws IAMException
    {
        try
        {
            return SavePhoto.deleteFile(new PhotoUtil.PhotoRequestInfo(String.valueOf(ZOID), PhotoUtil.Type.ACCOUNT));
        }
        catch(ResourceException ex)
        {
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    @Override
    public List<OrgDomain> getAllOrgDomain(long ZOID) throws IAMException
    {
        if(ZOID == -1L)
        {
            throw new IAMException(IAMException.IAMErrorCode.O101,"Org ID cannot be -1");
        }
        try
        {
            Accounts.DomainURI duri = Accounts.getDomainURI(RestProtoUtil.getZAIDFromZOID(ZOID));
            AccountsProto.Account.Domain[] ds = (AccountsProto.Account.Domain[])RestProtoUtil.getAllMessages(duri);
            if(ds == null)
            {
                return null;
            }
            List<OrgDomain> orgDmnList = new ArrayList<OrgDomain>(ds.length);
            for(AccountsProto.Account.Domain d:ds)
            {
                orgDmnList.add(ProtoToZliteUtil.toOrgDomain(d));
            }
            return orgDmnList;
        }
        catch(Exception ex)
        {
            if(ex instanceof IAMException)
            {
                throw (IAMException)ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }
    
    @Override
    public List<Group> getAllOrgGroups(long ZOID) throws IAMException
    {
        return Util.ORGAPI.internalGetOrgGroups(ZOID, 0, Util.getProxyAPIResultsThreshold());
    }
    
    @Override
    public List<OrgLocation> getAllOrgLocation(long ZOID) throws IAMException
    {
        if(ZOID == -1L)
        {
            throw new IAMException(IAMException.IAMErrorCode.O101,"Org ID cannot be -1");
        }
        try
        {
            Accounts.LocationURI luri = Accounts.getLocationURI(RestProtoUtil.getZAIDFromZOID(ZOID));
            AccountsProto.Account.Location[] ls = (AccountsProto.Account.Location[])RestProtoUtil.GETS(luri);
            if(ls == null)
            {
                return null;
            }
            List<OrgLocation> lList = new ArrayList<OrgLocation>(ls.length);
            for(AccountsProto.Account.Location l:ls)
            {
                lList.add(ProtoToZliteUtil.toOrgLocation(ZOID,l));
            }
            return lList;
        }
        catch(Exception ex)
        {
            if(ex instanceof IAMException)
            {
                throw (IAMException)ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }
    
    
    @Override
    public Org getOrg(long ZOID) throws IAMException
    {        
        try
        {
            if(ZOID == -1L)
            {
                return null;
            }
            Accounts.AccountURI uri = Accounts.getAccountURI(RestProtoUtil.getZAIDFromZOID(ZOID));
            uri = (Accounts.AccountURI)uri.addSubResource
                            (
                                Accounts.RESOURCE.DOMAIN.table(),
                                new Criteria(Accounts.RESOURCE.DOMAIN.IS_PRIMARY,1)
                            );
            return (Org)ProtoToZliteUtil.toOrg(uri);
        }
        catch(Exception ex)
        {
            if(ex instanceof IAMException)
            {
                throw (IAMException)ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }
    
    @Override
    public AccountsProto.Account.AuthDomain.Saml getSaml(String ZOID, String authDomain) throws IAMException
    {
        try
        {
            if(Util.isValid(ZOID) && Util.isValid(authDomain))
            {
                AccountsProto.Account.AuthDomain.Saml saml = 
                        (AccountsProto.Account.AuthDomain.Saml)RestProtoUtil.GET(Accounts.getSamlURI(ZOID, authDomain));
                return saml;
            }
            return null;
        }
        catch(IAMException ex)
        {
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }
    
    public AccountsProto.Account.AuthDomain.Saml getSaml(String ZOID) throws IAMException
    {
        return Util.ORGAPI.getSaml(ZOID, "saml");
    }
    
    @Override
    public Org getOrg(String screenName) throws IAMException
    {
        try
        {
            URI uri = Accounts.setPath
                                (
                                    new Object[]
                                    { 
                                        Accounts.RESOURCE.ACCOUNT.table() + "." + Accounts.RESOURCE.DOMAIN.table(), 
                                        screenName
                                    }
                                );
            uri = uri.addSubResource
                            (
                                Accounts.RESOURCE.DOMAIN.table(),
                                new Criteria(Accounts.RESOURCE.DOMAIN.DOMAIN,screenName)
                            );
            return (Org)ProtoToZliteUtil.toOrg(uri);
        }
        catch(Exception ex)
        {
            if(ex instanceof IAMException)
            {
                throw (IAMException)ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
        
    } 
    
    @Override
    public OrgDomain getOrgDomain(String orgdomain) throws IAMException
    {
        try
        {
            if(!Util.isValid(orgdomain))
            {
                return null;
            }
            AccountsProto.Account.Domain o = (AccountsProto.Account.Domain)RestProtoUtil.GET
                                                                                            (
                                                                                                Accounts.setPath(new Object[]{ Accounts.RESOURCE.ACCOUNT.table() + "." + Accounts.RESOURCE.DOMAIN.table(), orgdomain, Accounts.RESOURCE.DOMAIN.table(), orgdomain})
                                                                                            );
            return ProtoToZliteUtil.toOrgDomain(o);
        }
        catch(Exception ex)
        {
            if(ex instanceof IAMException)
            {
                throw (IAMException)ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    @Override
    public long getOrgGroupsCount(long ZOID) throws IAMException
    {
        return RestProtoUtil.COUNT
                            (
                                Accounts.getGroupURI(RestProtoUtil.getZAIDFromZOID(ZOID))
                                        .getQueryString()
                                            .setCriteria
                                                        (
                                                            new Criteria
                                                                (
                                                                    Accounts.RESOURCE.GROUP.GROUP_TYPE, 
                                                                    AccountsConstants.GroupType.IAM.getType()
                                                                )
                                                                .or
                                                                    (
                                                                        Accounts.RESOURCE.GROUP.GROUP_TYPE, 
                                                                        AccountsConstants.GroupType.DEPARTMENT.getType()
                                                                    )
                                                        )
                                            .build()
                            );
    }

    @Override
    public long getOrgUsersCount(long ZOID) throws IAMException
    {
        return Util.ORGAPI.getOrgUsersCount(ZOID, -1);
    }

    @Override
    public long getOrgUsersCount(long ZOID, int userStatus) throws IAMException
    {
        Accounts.UserURI uuri = Accounts.getUserURI(RestProtoUtil.getZAIDFromZOID(ZOID));
        if(userStatus != -1)
        {
            Criteria statusCri = new Criteria(Accounts.RESOURCE.USER.USER_STATUS, userStatus);
            if(userStatus == 0)
            {
                statusCri = statusCri.or(Accounts.RESOURCE.USER.USER_STATUS, 5).or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 7)).or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 6));
            }
            uuri = uuri.getQueryString()
                        .setCriteria(statusCri)
                        .build();
        }
        else
        {
            Criteria cri = new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 1)
                                .or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 0))
                                .or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 5)).or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 7)).or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 6));
            uuri = uuri.getQueryString().setCriteria(cri).build();
        }
        return RestProtoUtil.COUNT(uuri);
    }

    public OrgLocation getOrgLocation (long ZOID, String locationName) throws IAMException
    {
        try
        {
            String locationPermaLink = AccountsUtil.computeAutoPermaLink(locationName);
            Accounts.LocationURI luri = Accounts.getLocationURI(RestProtoUtil.getZAIDFromZOID(ZOID),locationPermaLink);
            AccountsProto.Account.Location l = (AccountsProto.Account.Location)RestProtoUtil.GET(luri);
            
            if(l == null)
            {
                return null;
            }
            return ProtoToZliteUtil.toOrgLocation(ZOID,l);
        }
        catch(Exception ex)
        {
            if(ex instanceof IAMException)
            {
                throw (IAMException)ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }
    
    @Override
    public Collection<User> getOrgUsers(long ZOID) throws IAMException
    {
        return Util.ORGAPI.getOrgUsers(ZOID, -1);
    } 
    
    @Override
    public Collection<User> getOrgUsers(long ZOID, int userStatus) throws IAMException
    {
        return Util.ORGAPI.internalGetOrgUsers(ZOID, userStatus, 0, Util.getProxyAPIResultsThreshold());
    } 
    
    public boolean isOrgDomainExist(String orgdomain)  throws IAMException
    {
        return Util.ORGAPI.getOrgDomain(orgdomain) != null;
    } 
    
    public boolean isOrgScreenNameExist(String screenName) throws IAMException
    {
        return Util.ORGAPI.getOrg(screenName) != null;
    } 
    
    @Override
    public boolean isOrgLogoExist(long ZOID) throws IAMException
    {
        return ZOID == -1L ? false : RestProtoUtil.GET(Accounts.getLogoURI(RestProtoUtil.getZAIDFromZOID(ZOID))) != null;
    } 
    
    public boolean setAsPrimaryDomain (String domainName, boolean isPrimary) throws IAMException
    {
        if(!IAMUtil.isValidDomainName(domainName))
        {
            return false;
        }
        String zaid = RestProtoUtil.getZAIDFromAccountName(domainName);
        AccountsProto.Account.Domain d = AccountsProto.Account.Domain.newBuilder().setIsPrimary(ProtoConverterUtil.toInt(isPrimary)).build();
        RestProtoUtil.PUT(Accounts.getDomainURI(zaid,domainName), d);
        return true;
    }

    public boolean updateDomainVerification(String domainName, boolean isVerified, long verifiedByZUID) throws IAMException 
    {
        if(!IAMUtil.isValidDomainName(domainName))
        {
            return false;
        }
        else if(IAMUtil.getCurrentUser() == null || (IAMUtil.getCurrentUser().getZUID() != verifiedByZUID))
        {
            throw new IAMException(IAMException.IAMErrorCode.PH107);
        }
        String zaid = RestProtoUtil.getZAIDFromAccountName(domainName);        
        String [] roles = {"IAMAdmininistrator","IAMDomainAdmin","IAMSupportAdmin"};
        if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(), IAMUtil.getLong(zaid), true, roles))
        {
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }
        Accounts.DomainURI duri = Accounts.getDomainURI(zaid, domainName);
        AccountsProto.Account.Domain d = (AccountsProto.Account.Domain)RestProtoUtil.GET(duri);
        if(d == null)
        {
            return false;
        }
        d = AccountsProto.Account.Domain.newBuilder().mergeFrom(d).setIsVerified(isVerified).setVerifiedBy(String.valueOf(verifiedByZUID)).build();
        RestProtoUtil.PUT(duri, d);
        return true;
    }

    @Override
    public boolean updateOrgContact(long ZOID, long ZUID) throws IAMException {
        validateCurrentUserRoleForAPIAccess(ZOID,"updateOrgContact",true,true);
        
        String zaid = String.valueOf(ZOID);
        String zuid = String.valueOf(ZUID);
        Accounts.AccountURI auri = Accounts.getAccountURI(zaid)
                                            .getQueryString()
                                                .setCriteria(new Criteria(Accounts.RESOURCE.USER.ZUID, zuid))
                                                .build();
        
        AccountsProto.Account account = (AccountsProto.Account) RestProtoUtil.GET(auri);
        if (account != null) {
            // Set this user as org owner.
            RestProtoUtil.PUT(auri, AccountsProto.Account.newBuilder().setCreatedBy(zuid).build());

            if (IAMUtil.isValid(account.getCreatedBy()) && !account.getCreatedBy().equals(zuid))
            {
                int oldOwnerRole = 1;
                AccountsConstants.AccountType at = AccountsConstants.AccountType.getAccountType(account.getAccountType());
                if (at == AccountsConstants.AccountType.CENTRALORG) {
                    oldOwnerRole = 2;
                }

                // demote old org owner
                Util.USERAPI.changeUserRole(Long.parseLong(account.getCreatedBy()), oldOwnerRole);
            }
            
            // promote the new user to be owner
            Util.USERAPI.changeUserRole(ZUID, 2);
                
            return true;
        }
        return false;
    }
    
    public boolean updateOrgDisplayName(long ZOID,String displayName) throws IAMException  
    {    
        if(ZOID == -1L){ return false;}
        validateCurrentUserRoleForAPIAccess(ZOID,"updateOrgDisplayName",true);
        Accounts.AccountURI auri = Accounts.getAccountURI(ZOID);
        
        AccountsProto.Account acc = (AccountsProto.Account)RestProtoUtil.GET(auri);
        if(acc == null || !acc.getIsEnabled())
        {
            return false;
        }
        RestProtoUtil.PUT(auri, AccountsProto.Account.newBuilder().setDisplayName(displayName).build());
        
        return true;
    }
    
    public boolean updateOrg(long ZOID, String screenName, String orgName,String displayName, long contactZUID) throws IAMException  
    {    
        if(ZOID == -1L){ return false;}
        validateCurrentUserRoleForAPIAccess(ZOID,"updateOrg",false);
        AccountsProto.Account a = null;
        Accounts.AccountURI auri = Accounts.getAccountURI(ZOID);
        a = (AccountsProto.Account)RestProtoUtil.GET(auri);
        if(a == null || !AccountsConstants.AccountType.getAccountType(a.getAccountType()).isOrg())
        {
            return false;
        }
        if(contactZUID == -1L)
        {
            AccountsProto.Account a1 = AccountsProto.Account.newBuilder().setAccountName(orgName).setDisplayName(displayName).build();
            RestProtoUtil.PUT(auri, a1);
        }
        else
        {
            User user = IAMProxy.getInstance().getUserAPI().getUser(contactZUID);
            if(user != null)
            {
                if(user.getZOID() == ZOID)
                {
                    AccountsProto.Account a1 = AccountsProto.Account.newBuilder().setAccountName(orgName).setDisplayName(displayName).setCreatedBy(String.valueOf(contactZUID)).build();
                    RestProtoUtil.PUT(auri, a1);
                    long currentOrgContact = Util.getLong(a.getCreatedBy());
                    if(currentOrgContact != -1L && currentOrgContact != contactZUID)
                    {
                        Util.USERAPI.changeUserRole(currentOrgContact, 1);
                    }
                    Util.USERAPI.changeUserRole(contactZUID, 2);
                }
            } 
        }    
        if(IAMUtil.isValid(screenName))
        {
            return updateOrgScreenName(ZOID,screenName);
        }
        return true;
    }
    
    public boolean updateOrgScreenName(long ZOID, String screenName) throws IAMException  
    {
        validateCurrentUserRoleForAPIAccess(ZOID,"updateOrgScreenName",false);
        if(!IAMUtil.isValidScreenName(screenName))
        {
            throw new IAMException(IAMException.IAMErrorCode.O102);            
        }
        Accounts.DomainURI domainURI = Accounts.getDomainURI(ZOID);
        
        // edit the primary domain verifed by __SN__
        Criteria c = new Criteria(Accounts.RESOURCE.DOMAIN.IS_PRIMARY, "1");
            c.and( new Criteria(Accounts.RESOURCE.DOMAIN.VERIFICATION_CODE,"__SN__") );
            c.and(new Criteria(Accounts.RESOURCE.DOMAIN.IS_REGISTERED_BY_ZOHO, "1"));
        RestProtoUtil.PUT
                            (
                                domainURI.getQueryString().setCriteria(c).build(),
                                AccountsProto.Account.Domain.newBuilder().setDomain(screenName).build()
                            );
        return true;
    }

    public boolean updateOrgLocation (long ZOID, String locationName, Address address) throws IAMException  
    {
        if(ZOID == -1L){ return false;}
        validateCurrentUserRoleForAPIAccess(ZOID,"updateOrgLocation",true);
        Accounts.AccountURI auri = Accounts.getAccountURI(ZOID);
        AccountsProto.Account acc = (AccountsProto.Account)RestProtoUtil.GET(auri);
        if(acc == null || !acc.getIsEnabled())
        {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        String locationPermaLink = AccountsUtil.computeAutoPermaLink(locationName);
        Accounts.LocationURI luri = Accounts.getLocationURI(RestProtoUtil.getZAIDFromZOID(ZOID),locationPermaLink);
        AccountsProto.Account.Location.Builder lb = AccountsProto.Account.Location.newBuilder();
        if(IAMUtil.isValid(address.getPoBox()))
        {
            lb.setPostBox(address.getPoBox());
        }
        if(IAMUtil.isValid(address.getStreetAddr()))
        {
            lb.setStreetAddress(address.getStreetAddr());
        }
        if(IAMUtil.isValid(address.getCity()))
        {
            lb.setCity(address.getCity());
        }
        if(IAMUtil.isValid(address.getState()))
        {
            lb.setState(address.getState());
        }
        if(IAMUtil.isValid(address.getCountry()))
        {
            lb.setCountry(address.getCountry());
        }
        if(IAMUtil.isValid(address.getPostalCode()))
        {
            lb.setPostalCode(address.getPostalCode()).setPhone(address.getPhone());
        }
        if(IAMUtil.isValid(address.getMobile()))
        {
            lb.setMobile(address.getMobile());
        }
        if(IAMUtil.isValid(address.getFax()))
        {
            lb.setFax(address.getFax());
        }
        if(IAMUtil.isValid(address.getBlogUrl()))
        {
            lb.setBlogUrl(address.getBlogUrl());
        }
        if(IAMUtil.isValid(address.getDeliciousUrl()))
        {
            lb.setDeliciousUrl(address.getDeliciousUrl());
        }
        if(IAMUtil.isValid(address.getFlickrUrl()))
        {
            lb.setFlickrUrl(address.getFlickrUrl());
        }
        if(IAMUtil.isValid(address.getLinkedinUrl()))
        {
            lb.setLinkedinUrl(address.getLinkedinUrl());
        }
        if(IAMUtil.isValid(address.getWebsiteUrl()))
        {
            lb.setWebsiteUrl(address.getWebsiteUrl());
        }
        if(IAMUtil.isValid(address.getAmazonUrl()))
        {
            lb.setAmazonUrl(address.getAmazonUrl());
        }
        if(IAMUtil.isValid(address.getLanguage()))
        {
            lb.setLanguage(address.getLanguage());
        }
        if(IAMUtil.isValid(address.getTimezone()))
        {
            lb.setTimezone(address.getTimezone());
        }
        RestProtoUtil.POSTonPUT(luri, lb.build());
        return true;
    }
    
    
    public boolean updateOrgLocationName(long ZOID, String oldLocationName ,String newLocationName) throws IAMException
    {
        if(ZOID == -1L){ return false;}
        validateCurrentUserRoleForAPIAccess(ZOID,"updateOrgLocationName",true);
        Accounts.AccountURI auri = Accounts.getAccountURI(ZOID);
        AccountsProto.Account acc = (AccountsProto.Account)RestProtoUtil.GET(auri);
        if(acc == null || !acc.getIsEnabled())
        {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        newLocationName = newLocationName.replaceAll("\\$"," ");
        String oldLocationNamePermaLink = AccountsUtil.computeAutoPermaLink(oldLocationName);
        Accounts.LocationURI luri = Accounts.getLocationURI(RestProtoUtil.getZAIDFromZOID(ZOID),oldLocationNamePermaLink);
        AccountsProto.Account.Location l = AccountsProto.Account.Location.newBuilder().setLocationName(newLocationName).build();
        RestProtoUtil.PUT(luri,l);
        return true;
    }
}

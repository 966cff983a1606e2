package com.zoho.iam2.rest;

import com.adventnet.iam.Address;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.iam.api.OrgInternalAPI;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.internal.AccountsDigestQueue;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.messaging.RedisMessageInterface;
import com.zoho.resource.Criteria;
import com.zoho.resource.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OrgAPIRestProtoImpl extends Cacheable implements OrgInternalAPI {

    private static final Logger LOGGER = Logger.getLogger(OrgAPIRestProtoImpl.class.getName());

    public static final String SCREEN_NAME_IDENTIFIER = "__SN__";

    /**
     * Activate or deactivate org users
     *
     * @param ZOID Org id.
     * @param status Active or inactive
     * @return status
     *
     * @throws IAMException Exception
     */
    @Override
    public boolean activateOrgUsers(long ZOID, boolean status) throws IAMException {
        if (ZOID == -1) {
            throw new IAMException(IAMException.IAMErrorCode.O101, "Org ID cannot be -1");
        }

        Accounts.AccountURI auri = Accounts.getAccountURI(RestProtoUtil.getZAIDFromZOID(ZOID));
        AccountsProto.Account account = RestProtoUtil.GET(auri);
        if (account != null && AccountsConstants.AccountType.getAccountType(account.getAccountType()).isOrg()) {
            Criteria statusCri = null;
            if (status) {
                statusCri =
                    new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 0).or(Accounts.RESOURCE.USER.USER_STATUS,
                        5).or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 7)).or(new Criteria(
                            Accounts.RESOURCE.USER.USER_STATUS, 6));
            }
            else {
                statusCri = new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 1);
            }
            RestProtoUtil
                .PUT(Accounts.getUserURI(String.valueOf(ZOID)).getQueryString().setCriteria(statusCri).build(), AccountsProto.Account.User
                    .newBuilder().setUserStatus(ProtoConverterUtil.booleanToInt(status)).build());
            return true;
        }
        return false;
    }

    /**
     * Add an organization.
     * 
     * @param orgName Organization name.
     * @param displayName Display name.
     * @param screenName Screen name.
     * @throws IAMException when adding org failed.
     * @return Org ID.
     */
    public long addOrg(String orgName, String displayName, String screenName) throws IAMException {
        if (screenName != null && !IAMUtil.isValidScreenName(screenName)) {
            throw new IAMException(IAMException.IAMErrorCode.O102);
        }

        AccountsProto.Account.Builder ab =
            AccountsProto.Account.newBuilder().setAccountName(orgName).setDisplayName(displayName)
                .setAccountType(AccountsConstants.AccountType.ORG.name()).setIsEnabled(true);

        if (IAMUtil.isValidDomainName(screenName)) {
            AccountsProto.Account.Domain d =
                AccountsProto.Account.Domain.newBuilder().setDomain(screenName).setIsRegisteredByZoho(1).setVerificationCode(
                    SCREEN_NAME_IDENTIFIER).setIsPrimary(1).build();
            ab.addDomain(d);
        }

        URI ouri = RestProtoUtil.POST(Accounts.getAccountURI(), ab.build());
        return Long.valueOf(ouri.getResourceInstance());
    }

    public long addOrg(String orgName, String displayName, String screenName, String hipDigest, String hipImageText)
        throws IAMException {
        LOGGER.log(Level.FINE, "Check HIP {0} text {1} ", new Object[]
        { hipDigest, hipImageText });
        if (Util.isValid(hipDigest) && Util.isValid(hipImageText) && Util.AUTHAPI.verifyCAPTCHA(hipDigest, hipImageText)) {
            return addOrg(orgName, displayName, screenName);
        }
        throw new IAMException(IAMException.IAMErrorCode.HIP01);
    }

    @Override
    public long addOrg(String orgName, String displayName, long contactZUID) throws IAMException {
        User contactUser = Util.USERAPI.getUser(contactZUID);
        if (contactUser == null) {
            throw new IAMException(IAMException.IAMErrorCode.U101);
        }

        if (contactUser.isOrgUser()) {
            throw new IAMException(IAMException.IAMErrorCode.O113);
        }

        if (!contactUser.isActive()) {
            throw new IAMException(IAMException.IAMErrorCode.U120);
        }

        long zoid = -1;
        boolean isUserCacheCleared = false;
        String zuid = String.valueOf(contactZUID), zaid = RestProtoUtil.getZAIDFromZUID(zuid);
        if (zaid != null && !AccountsConstants.CLOSED_ACCOUNT.equalsIgnoreCase(zaid)) {
            AccountsProto.Account account = RestProtoUtil.GET(Accounts.getAccountURI(zaid));
            // okay, the personal user chooses to convert the account to ORG and name it
            if (account != null && RestProtoUtil.COUNT(Accounts.getUserURI(zaid)) == 1) {
                RestProtoUtil.PUT(Accounts.getAccountURI(zaid).addAttribute("ignore.rac", "true"), AccountsProto.Account.newBuilder()
                    .mergeFrom(account).setAccountName(orgName).setDisplayName(displayName).setAccountType(
                        AccountsConstants.AccountType.ORG.toString()).setCreatedBy(zuid).setIsEnabled(true).build());
                RestProtoUtil.PUT(Accounts.getUserURI(zaid, zuid), AccountsProto.Account.User.newBuilder().setUserRole(
                    2).build());
                zoid = IAMUtil.getLong(account.getZaid());
                TicketManager.clearCurrentUserCache();
            }
        }

        if (zoid == -1) {
            AccountsProto.Account newAccount =
                AccountsProto.Account.newBuilder().setAccountName(orgName).setDisplayName(displayName).setAccountType(
                    AccountsConstants.AccountType.ORG.toString()).setCreatedBy(zuid).setIsEnabled(true).build();
            zaid = RestProtoUtil.POST(Accounts.getAccountURI(), newAccount).getResourceInstance();
            if (zaid != null) {
                zoid = Long.parseLong(zaid);
                isUserCacheCleared = Util.USERAPI.assignUserToOrg(contactZUID, zoid, 2, false);
            }
        }

        if (!isUserCacheCleared) {
            try {
                AccountsSetup.getInstance().notifyLanguageChange(zuid, "");
                RedisMessageInterface.notifyUserTicketClear(zuid);
            }
            catch (Exception ex) {
                LOGGER.log(Level.FINE, null, ex);
            }
        }

        return zoid;
    }

    public long addOrg(String orgName, String displayName, long contactZUID, String hipDigest, String hipImageText)
        throws IAMException {
        LOGGER.log(Level.FINE, "Check HIP {0} text {1} ", new Object[]
        { hipDigest, hipImageText });
        if (hipDigest != null && hipImageText != null && Util.AUTHAPI.verifyCAPTCHA(hipDigest, hipImageText)) {
            return addOrg(orgName, displayName, contactZUID);
        }
        throw new IAMException(IAMException.IAMErrorCode.HIP01);
    }

    /**
     * Add a domain to an existing organization; the domain is marked verified when it is registered by the service
     */
    @Override
    public boolean addOrgDomain(long ZOID, String orgDomain, boolean isPrimary, boolean isRegisteredByZoho)
        throws IAMException {
        Org org = Util.ORGAPI.getOrg(ZOID);
        if (org != null && org.getOrgStatus() != 0) {
            if (!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(), ZOID, true, null)) {
                if ("false".equals(AccountsConfiguration.getConfiguration("exclude.throw.exception", "true"))) {
                    throw new IAMException(IAMException.IAMErrorCode.ACL01);
                }
                LOGGER.log(Level.WARNING, "domain addition done without user calling service :{0}", com.adventnet.iam.internal.Util
                    .getCurrentService().getServiceName());
            }
            if (Util.isValid(orgDomain) && IAMUtil.isValidExternalDomainName(orgDomain)) {
                // Reject the domain when one of its parent domains is verified by another org that restricts it
                int lastindex = orgDomain.lastIndexOf('.');
                while (lastindex > 0) {

                    lastindex = orgDomain.lastIndexOf('.', lastindex - 1);
                    if (lastindex > 0) {
                        String domain = orgDomain.substring(lastindex + 1);
                        OrgDomain orgdomain = Util.ORGAPI.getOrgDomain(domain);

                        if (orgdomain != null && orgdomain.getZOID() != ZOID) {
                            if (orgdomain.isVerified()) {
                                OrgPolicy orgpolicy = Util.ORGAPI.getOrgPolicy(orgdomain.getZOID());
                                if (orgpolicy != null && orgpolicy.isRestricteOrgDomain()) {
                                    throw new IAMException(IAMException.IAMErrorCode.OP112);
                                }
                            }
                        }
                    }
                }

                AccountsProto.Account.Domain.Builder d =
                    AccountsProto.Account.Domain.newBuilder().setDomain(orgDomain).setIsVerified(isRegisteredByZoho).setIsPrimary(
                        isPrimary ? 1 : 0).setIsRegisteredByZoho(isRegisteredByZoho ? 1 : 0);
                RestProtoUtil.POST(Accounts.getDomainURI(ZOID), d.build());
                return true;
            }
            throw new IAMException(IAMException.IAMErrorCode.O104);
        }
        return false;
    }

    /**
     * Add an aliased domain to a verified domain
     */
    public boolean addOrgAliasedDomain(long ZOID, String parentDomain, String aliasedDomain, boolean isRegisteredByZoho)
        throws IAMException {
        if (!Util.isValid(parentDomain)) {
            throw new IAMException(IAMException.IAMErrorCode.O119);
        }

        String zaid = RestProtoUtil.getZAIDFromZOID(ZOID);

        if (!Util.isValid(aliasedDomain)) {
            throw new IAMException(IAMException.IAMErrorCode.O104);
        }

        if (aliasedDomain.endsWith(".projects.apps.example") || aliasedDomain.endsWith(".business.apps.example")) {
            throw new IAMException(IAMException.IAMErrorCode.O104);
        }

        if (!IAMUtil.isValidExternalDomainName(aliasedDomain)) {
            throw new IAMException(IAMException.IAMErrorCode.O104);
        }

        if (!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(), ZOID, false, null)) {
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }

        String verCode = Util.generateDashFreeUUID();
        AccountsProto.Account.Domain d =
            AccountsProto.Account.Domain.newBuilder().setDomain(aliasedDomain).setParentDomain(parentDomain).setIsVerified(isRegisteredByZoho)
                .setIsPrimary(0).setIsRegisteredByZoho(isRegisteredByZoho ? 1 : 0).setVerificationCode(verCode).build();
        RestProtoUtil.POST(Accounts.getDomainURI(zaid), d);
        return true;
    }

    /**
     * Add an organization address.
     */
    public boolean addOrgLocation(long ZOID, String locationName, Address address) throws IAMException {
        return addOrgLocation(ZOID, locationName, address, false);
    }

    /**
     * Add an organization address with preferred location.
     */
    public boolean addOrgLocation(long ZOID, String locationName, Address address, boolean isPrimary)
        throws IAMException {
        if (ZOID == -1) {
            return false;
        }
        Accounts.AccountURI auri = Accounts.getAccountURI(ZOID);
        AccountsProto.Account acc = RestProtoUtil.GET(auri);

        if ((acc != null) && (acc.getIsEnabled())) {
            AccountsProto.Account.Location.Builder lb = AccountsProto.Account.Location.newBuilder();
            if (locationName != null) {
                locationName = locationName.replaceAll("\\$", " ");
                lb.setLocationName(locationName);
            }

            if (IAMUtil.isValid(address.getPoBox())) {
                lb.setPostBox(address.getPoBox());
            }
            if (IAMUtil.isValid(address.getState())) {
                lb.setState(address.getState());
            }
            if (IAMUtil.isValid(address.getStreetAddr())) {
                lb.setStreetAddress(address.getStreetAddr());
            }
            if (IAMUtil.isValid(address.getCity())) {
                lb.setCity(address.getCity());
            }
            if (IAMUtil.isValid(address.getCountry())) {
                lb.setCountry(address.getCountry());
            }
            if (IAMUtil.isValid(address.getPostalCode())) {
                lb.setPostalCode(address.getPostalCode());
            }
            if (IAMUtil.isValid(address.getPhone())) {
                lb.setPhone(address.getPhone());
            }

            if (IAMUtil.isValid(address.getMobile())) {
                lb.setMobile(address.getMobile());
            }

            if (IAMUtil.isValid(address.getFax())) {
                lb.setFax(address.getFax());
            }

            if (IAMUtil.isValid(address.getBlogUrl())) {
                lb.setBlogUrl(address.getBlogUrl());
            }

            if (IAMUtil.isValid(address.getDeliciousUrl())) {
                lb.setDeliciousUrl(address.getDeliciousUrl());
            }

            if (IAMUtil.isValid(address.getFlickrUrl())) {
                lb.setFlickrUrl(address.getFlickrUrl());
            }

            if (IAMUtil.isValid(address.getLinkedinUrl())) {
                lb.setLinkedinUrl(address.getLinkedinUrl());
            }

            if (IAMUtil.isValid(address.getWebsiteUrl())) {
                lb.setWebsiteUrl(address.getWebsiteUrl());
            }

            if (IAMUtil.isValid(address.getAmazonUrl())) {
                lb.setAmazonUrl(address.getAmazonUrl());
            }

            if (IAMUtil.isValid(address.getLanguage())) {
                lb.setLanguage(address.getLanguage());
            }

            if (IAMUtil.isValid(address.getTimezone())) {
                lb.setTimezone(address.getTimezone());
            }

            int is_Primary = isPrimary ? 1 : 0;
            lb.setIsPrimary(is_Primary);

            RestProtoUtil.POST(Accounts.getLocationURI(RestProtoUtil.getZAIDFromZOID(ZOID)), lb.build());

            return true;
        }
        throw new IAMException(IAMException.IAMErrorCode.O101);
    }

    @Override
    public boolean deleteOrg(long ZOID) throws IAMException {
        return deleteOrg(ZOID, false);
    }

    /**
     * delete Org Specific to support
     *
     * @param skipACLCheck skips the role validation of the current user
     */
    @Override
    public boolean deleteOrg(long ZOID, boolean skipACLCheck) throws IAMException {
        if (ZOID == -1) {
            throw new IAMException(IAMException.IAMErrorCode.O111);
        }
        if (!skipACLCheck) {
            validateCurrentUserRoleForAPIAccess(ZOID, "deleteOrg", false, true);
        }

        String zaid = String.valueOf(ZOID);
        AgentResourceProto.ZAID zAID = RestProtoUtil.GET(AgentResource.getZAIDURI(zaid));
        if (zAID == null) {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        if (Util.isOrgInPaidSubscription(zAID.getZaid())) {
            throw new IAMException(IAMException.IAMErrorCode.O124);
        }
        String bundleServices = null;
        if ((bundleServices = com.adventnet.iam.internal.Util.getBundleAppAccountData(zaid, "deleteorg")) != null) {
            throw new IAMException(IAMException.IAMErrorCode.O128, "Organization has bundled services:" + bundleServices);
        }

        // Closed users are moved to the closed account space
        AccountsProto.Account.User[] closedusrs =
            ProtoToZliteUtil.toUsersWithAllSubResources(Accounts.getUserURI(zaid).getQueryString().setCriteria(
                new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 2)).build());
        if (closedusrs != null && closedusrs.length > 0) {
            try {
                Accounts.UserURI usrURI =
                    (Accounts.UserURI) Accounts.getUserURI(AccountsConstants.CLOSED_ACCOUNT).addHeader(
                        AccountsConstants.Header.USER_MIGRATION_MODE.getValue(), "true");
                RestProtoUtil.POST(usrURI, closedusrs);
            }
            catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while posting user to closed account space", e);
            }
        }
        AccountsProto.Account.User[] usrs =
            ProtoToZliteUtil.toUsersWithAllSubResources(Accounts.getUserURI(zaid).getQueryString().setCriteria(
                new Criteria(Accounts.RESOURCE.USER.USER_STATUS, Criteria.Comparator.NOT_EQUALS, 6).and(new Criteria(
                    Accounts.RESOURCE.USER.USER_STATUS, Criteria.Comparator.NOT_EQUALS, 7)).and(new Criteria(
                        Accounts.RESOURCE.USER.USER_STATUS, Criteria.Comparator.NOT_EQUALS, 2))).build());

        AccountsProto.Account acc =
            RestProtoUtil.GET(Accounts.getAccountURI(zaid).addSubResource(Accounts.RESOURCE.APPACCOUNT.table()).addSubResource(
                Accounts.RESOURCE.APPACCOUNTSERVICE.table()));
        RestProtoUtil.DELETE(Accounts.getAccountURI(zaid).addHeader(
            AccountsConstants.Header.USER_MIGRATION_MODE.getValue(), "true"));
        // Remaining users either get removed or are moved into new personal accounts
        if (usrs != null && usrs.length > 0) {
            for (AccountsProto.Account.User usr : usrs) {
                if (usr.getUserStatus() == 3) {
                    RestProtoUtil.DELETE(AgentResource.getZUIDURI(zaid, usr.getZuid()));
                } else {
                    Accounts.AccountURI accUri =
                        (Accounts.AccountURI) Accounts.getAccountURI().addHeader(
                            AccountsConstants.Header.USER_MIGRATION_MODE.getValue(), "true");
                    AccountsProto.Account.Builder accB =
                        AccountsProto.Account.newBuilder().setAccountName(usr.getFirstName()).setIsEnabled(true).setCreatedTime(acc
                            .getCreatedTime()).setModifiedTime(System.currentTimeMillis()).addUser(usr).setAccountType(
                                AccountsConstants.AccountType.PERSONAL.toString());
                    RestProtoUtil.POST(accUri, accB.build());
                    try {
                        AccountsSetup.getInstance().notifyLanguageChange(usr.getZuid(), "");
                        RedisMessageInterface.notifyUserTicketClear(usr.getZuid());
                    }
                    catch (Exception ex) {
                        LOGGER.log(Level.FINE, null, ex);
                    }
                }

            }
            TicketManager.clearCurrentUserCache();
        }
        deleteOrgLogo(ZOID);
        CSPersistenceAPIImpl.deleteAllOrgUPAuthToken(ZOID);
        boolean result = RestProtoUtil.DELETE(AgentResource.getZAIDURI(zAID.getZaid()));
        // Record the org as a disabled account with its app accounts marked deleted
        AccountsProto.Account.Builder builder = AccountsProto.Account.newBuilder().setZaid(zaid).setIsEnabled(false).setAccountType(acc.getAccountType()).setAccountName(acc.getAccountName());

        if (acc.getAppAccountList() != null && acc.getAppAccountList().size() > 0) {
            for (AccountsProto.Account.AppAccount app : acc.getAppAccountList()) {
                AccountsProto.Account.AppAccount.Builder appBuilder = AccountsProto.Account.AppAccount.newBuilder().setAppName(app.getAppName()).setZaaid(app.getZaaid()).setAccountStatus(2).setZuid(app.getZuid());
                for (AccountsProto.Account.AppAccount.AppAccountService appService : app.getAppAccountServiceList()) {
                    AccountsProto.Account.AppAccount.AppAccountService.Builder appServiceBuilder = AccountsProto.Account.AppAccount.AppAccountService.newBuilder().setAppName(appService.getAppName()).setZuid(appService.getZuid()).setAccountStatus(2);
                    appBuilder.addAppAccountService(appServiceBuilder);
                }
                builder.addAppAccount(appBuilder);
            }
        }
        RestProtoUtil.POST(Accounts.getAccountURI().addHeader(AccountsConstants.Header.CLOSE_ACCOUNT_MIGRATION_MODE.getValue(), "true"), builder.build());

        if (result) {
            try {
                AccountsDigestQueue.enQ(5, ZOID);
            }
            catch (Exception e) {
                LOGGER.log(Level.FINE, "IAM INFOOO - Org invitation digest removal initiated in queue for the ZOID {0}", ZOID);
            }
        }
        return result;
    }

    @Override
    public boolean deleteOrgDomain(String domainName) throws IAMException {
        String ZOID = RestProtoUtil.getZAIDFromAccountName(domainName);
        if (ZOID != null) {
            return deleteOrgDomain(Long.parseLong(ZOID), domainName);
        }
        return false;
    }

    public boolean deleteOrgDomain(long ZOID, String domainName) throws IAMException {

        if (IAMUtil.isValid(domainName) && ZOID != -1) {
            OrgDomain domain = Util.ORGAPI.getOrgDomain(domainName);
            if (domain != null) {
                if (!domain.isVerified()) {
                    return RestProtoUtil.DELETE(Accounts.getDomainURI(domain.getZOID(), domainName));
                }
                else {
                    if (!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(), ZOID, true, null)) {
                        LOGGER.log(Level.WARNING, "domain deletion done without user calling service :{0}", com.adventnet.iam.internal.Util
                            .getCurrentService().getServiceName());
                        throw new IAMException(IAMException.IAMErrorCode.ACL01);
                    }
                    if (domain != null && domain.isVerified()) {
                        if (Util.isDomainHostedWithZoho(domainName)) {
                            throw new IAMException(IAMException.IAMErrorCode.O127.getErrorCode());
                        }
                    }
                    return RestProtoUtil.DELETE(Accounts.getDomainURI(ZOID, domainName));
                }

            }
        }
        return false;
    }

}

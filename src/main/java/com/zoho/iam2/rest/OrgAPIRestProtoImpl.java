/*
 * Implements the organization API on top of a REST resource layer. Methods check their arguments
 * and, for many writes, the caller's rights, then build protobuf messages or query criteria and
 * send them through RestProtoUtil GET, POST, PUT and DELETE calls on URIs from Accounts,
 * AgentResource and AccountsInternal. The calls cover org creation and deletion, domains,
 * locations, policies, IP ranges, password and SAML settings, invitations, partner links and SAML
 * apps. Many methods call back through Util.ORGAPI or Util.USERAPI instead of this instance, so
 * chained overloads go through whatever implementation those fields hold.
 */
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
import com.adventnet.iam.Group;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.OrgLocation;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.PhotoUtil;
import com.zoho.photo.servlet.SavePhoto;
import com.zoho.resource.ResourceException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import com.adventnet.iam.UserEmail;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.resource.RedisMessageProto;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import com.adventnet.iam.IPRange;
import com.adventnet.iam.IPUtil;
import com.adventnet.iam.OrgIPRange;
import com.adventnet.iam.PasswordPolicy;
import java.util.concurrent.TimeUnit;
import com.adventnet.iam.UserLite;
import com.zoho.resource.QueryString;
import java.util.regex.Pattern;
import com.adventnet.iam.CentralOrgData;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.ServiceOrgData;
import com.adventnet.iam.internal.CentralOrgUtil;
import com.zoho.accounts.mail.SendMail;
import java.util.Date;
import java.util.Iterator;
import com.adventnet.iam.SamlIssuerDetails;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsInternalProto;
import com.zoho.accounts.internal.saml.SamlProviderUtil;
import java.util.Arrays;
import com.adventnet.iam.OrgInvitation;
import com.adventnet.iam.PartnerAccount;
import com.adventnet.iam.VOMap;
import com.adventnet.iam.internal.PartnerAccountUtil;
import java.util.Set;
import org.json.JSONException;

/**
 * Implements OrgInternalAPI. Every method works on remote resources, so all state lives behind
 * RestProtoUtil and the URI builders, not in instance fields. Org ids (ZOID) double as account ids
 * (ZAID) in most URIs, and -1 is the id this class treats as no org.
 */
public class OrgAPIRestProtoImpl extends Cacheable implements OrgInternalAPI {

    private static final Logger LOGGER = Logger.getLogger(OrgAPIRestProtoImpl.class.getName());

    /**
     * addOrg stores this text as the verification code of a screen-name domain.
     * updateOrgScreenName matches the same text written out literally, so the two must change
     * together.
     */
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
        // -1 is rejected with O101 before any lookup is made.
        if (ZOID == -1) {
            throw new IAMException(IAMException.IAMErrorCode.O101, "Org ID cannot be -1");
        }

        // The account is read through the ZAID mapped from the ZOID. Only an account whose type
        // reports isOrg is updated, so a personal account returns false without any write.
        Accounts.AccountURI auri = Accounts.getAccountURI(RestProtoUtil.getZAIDFromZOID(ZOID));
        AccountsProto.Account account = RestProtoUtil.GET(auri);
        if (account != null && AccountsConstants.AccountType.getAccountType(account.getAccountType()).isOrg()) {
            Criteria statusCri = null;
            // With status true the update selects users whose status is 0, 5, 7 or 6. With false
            // it selects users with status 1. A single PUT with that criteria writes
            // ProtoConverterUtil.booleanToInt(status) into every matching user.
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
            // true only means the request was sent. It does not report how many users matched the
            // criteria.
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
        // A null screen name skips this check. An invalid one fails with O102 before anything is
        // built or written.
        if (screenName != null && !IAMUtil.isValidScreenName(screenName)) {
            throw new IAMException(IAMException.IAMErrorCode.O102);
        }

        AccountsProto.Account.Builder ab =
            AccountsProto.Account.newBuilder().setAccountName(orgName).setDisplayName(displayName)
                .setAccountType(AccountsConstants.AccountType.ORG.name()).setIsEnabled(true);

        // When the screen name is also a valid domain name, it becomes the org's primary domain
        // with the registered-by flag set to 1 and SCREEN_NAME_IDENTIFIER as its verification
        // code. Those are the three markers updateOrgScreenName later uses to find this row.
        if (IAMUtil.isValidDomainName(screenName)) {
            AccountsProto.Account.Domain d =
                AccountsProto.Account.Domain.newBuilder().setDomain(screenName).setIsRegisteredByZoho(1).setVerificationCode(
                    SCREEN_NAME_IDENTIFIER).setIsPrimary(1).build();
            ab.addDomain(d);
        }

        // The new org id is the resource instance of the URI returned by the POST, parsed as a
        // long.
        URI ouri = RestProtoUtil.POST(Accounts.getAccountURI(), ab.build());
        return Long.valueOf(ouri.getResourceInstance());
    }

    public long addOrg(String orgName, String displayName, String screenName, String hipDigest, String hipImageText)
        throws IAMException {
        LOGGER.log(Level.FINE, "Check HIP {0} text {1} ", new Object[]
        { hipDigest, hipImageText });
        // The CAPTCHA must verify before the three-argument addOrg runs. A digest or text that
        // Util.isValid rejects fails with HIP01 without calling verifyCAPTCHA.
        if (Util.isValid(hipDigest) && Util.isValid(hipImageText) && Util.AUTHAPI.verifyCAPTCHA(hipDigest, hipImageText)) {
            return addOrg(orgName, displayName, screenName);
        }
        throw new IAMException(IAMException.IAMErrorCode.HIP01);
    }

    @Override
    public long addOrg(String orgName, String displayName, long contactZUID) throws IAMException {
        // The contact must exist (U101), must not already be an org user (O113) and must be active
        // (U120). The checks run in that order, so the first failing one decides the error code.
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
        // The contact's current ZAID is tried for conversion. A null ZAID, or one equal to
        // AccountsConstants.CLOSED_ACCOUNT compared without case, skips conversion and a new
        // account is created below.
        String zuid = String.valueOf(contactZUID), zaid = RestProtoUtil.getZAIDFromZUID(zuid);
        if (zaid != null && !AccountsConstants.CLOSED_ACCOUNT.equalsIgnoreCase(zaid)) {
            AccountsProto.Account account = RestProtoUtil.GET(Accounts.getAccountURI(zaid));
            // okay, the personal user chooses to convert the account to ORG and name it
            if (account != null && RestProtoUtil.COUNT(Accounts.getUserURI(zaid)) == 1) {
                // The conversion happens in place. The account keeps its ZAID but gets the new
                // names, the ORG type, this user as creator and enabled true, with ignore.rac set
                // on the PUT. The single user then gets role 2, the same role assignUserToOrg
                // receives on the other path, and the account's ZAID becomes the returned ZOID.
                RestProtoUtil.PUT(Accounts.getAccountURI(zaid).addAttribute("ignore.rac", "true"), AccountsProto.Account.newBuilder()
                    .mergeFrom(account).setAccountName(orgName).setDisplayName(displayName).setAccountType(
                        AccountsConstants.AccountType.ORG.toString()).setCreatedBy(zuid).setIsEnabled(true).build());
                RestProtoUtil.PUT(Accounts.getUserURI(zaid, zuid), AccountsProto.Account.User.newBuilder().setUserRole(
                    2).build());
                zoid = IAMUtil.getLong(account.getZaid());
                // Cached data for the current user is cleared after the conversion.
                // isUserCacheCleared stays false on this path, so the notifications below still
                // run.
                TicketManager.clearCurrentUserCache();
            }
        }

        // This branch runs when the user had no convertible account or shared it with other users.
        // A fresh ORG account is posted with the user as creator, and the user is then moved into
        // it with role 2.
        if (zoid == -1) {
            AccountsProto.Account newAccount =
                AccountsProto.Account.newBuilder().setAccountName(orgName).setDisplayName(displayName).setAccountType(
                    AccountsConstants.AccountType.ORG.toString()).setCreatedBy(zuid).setIsEnabled(true).build();
            zaid = RestProtoUtil.POST(Accounts.getAccountURI(), newAccount).getResourceInstance();
            if (zaid != null) {
                zoid = Long.parseLong(zaid);
                // assignUserToOrg reports whether it already cleared the user's caches. When it
                // did, the notifications below are skipped.
                isUserCacheCleared = Util.USERAPI.assignUserToOrg(contactZUID, zoid, 2, false);
            }
        }

        // Otherwise a language-change notification with an empty value and a ticket-clear message
        // are sent for the user. A failure is logged at FINE and does not undo the org creation.
        if (!isUserCacheCleared) {
            try {
                AccountsSetup.getInstance().notifyLanguageChange(zuid, "");
                RedisMessageInterface.notifyUserTicketClear(zuid);
            }
            catch (Exception ex) {
                LOGGER.log(Level.FINE, null, ex);
            }
        }

        // -1 comes back only when the POST yields a null resource instance. Any earlier failure
        // throws instead.
        return zoid;
    }

    public long addOrg(String orgName, String displayName, long contactZUID, String hipDigest, String hipImageText)
        throws IAMException {
        LOGGER.log(Level.FINE, "Check HIP {0} text {1} ", new Object[]
        { hipDigest, hipImageText });
        // Unlike the screen-name overload, this one only checks the digest and text for null
        // before verifying the CAPTCHA, so empty strings still reach verifyCAPTCHA.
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
        // A missing org, or one whose status is 0, returns false with no request made.
        Org org = Util.ORGAPI.getOrg(ZOID);
        if (org != null && org.getOrgStatus() != 0) {
            // A caller without rights is rejected with ACL01 only when exclude.throw.exception is
            // configured as false. With the default true, the call is logged at WARNING with the
            // calling service's name and then continues.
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

                        // A parent owned by this same org never blocks. A parent owned by another
                        // org blocks only when it is verified and that org's policy reports
                        // isRestricteOrgDomain, which gives OP112.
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

                // isVerified copies the registered-by flag, so a registered-by domain is stored as
                // verified at once while others wait for verification. Both flags are also stored
                // as 1 or 0 ints.
                AccountsProto.Account.Domain.Builder d =
                    AccountsProto.Account.Domain.newBuilder().setDomain(orgDomain).setIsVerified(isRegisteredByZoho).setIsPrimary(
                        isPrimary ? 1 : 0).setIsRegisteredByZoho(isRegisteredByZoho ? 1 : 0);
                RestProtoUtil.POST(Accounts.getDomainURI(ZOID), d.build());
                return true;
            }
            // This is reached when the domain is blank or not a valid external domain name.
            throw new IAMException(IAMException.IAMErrorCode.O104);
        }
        return false;
    }

    /**
     * Add an aliased domain to a verified domain
     */
    public boolean addOrgAliasedDomain(long ZOID, String parentDomain, String aliasedDomain, boolean isRegisteredByZoho)
        throws IAMException {
        // The arguments are checked before the caller's rights. A blank parent gives O119. A blank
        // alias, one ending in either reserved suffix, or one that is not a valid external domain
        // name gives O104.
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

        // The third argument to the rights check is false here, where addOrgDomain passes true. A
        // denial here always throws ACL01, with no configuration switch.
        if (!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(), ZOID, false, null)) {
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }

        // Each alias gets a fresh dash-free UUID as its verification code. It is never primary,
        // and it is verified at once only when registered-by is true.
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
        // Delegates with isPrimary false, so locations added this way are never primary.
        return addOrgLocation(ZOID, locationName, address, false);
    }

    /**
     * Add an organization address with preferred location.
     */
    public boolean addOrgLocation(long ZOID, String locationName, Address address, boolean isPrimary)
        throws IAMException {
        // -1 returns false without a request. A missing or disabled account throws O101 at the end
        // of the method.
        if (ZOID == -1) {
            return false;
        }
        Accounts.AccountURI auri = Accounts.getAccountURI(ZOID);
        AccountsProto.Account acc = RestProtoUtil.GET(auri);

        if ((acc != null) && (acc.getIsEnabled())) {
            AccountsProto.Account.Location.Builder lb = AccountsProto.Account.Location.newBuilder();
            if (locationName != null) {
                // Every '$' in the name becomes a space, so HQ$East is stored as HQ East. The
                // regex needs the escaped dollar because a bare $ means end of input.
                locationName = locationName.replaceAll("\\$", " ");
                lb.setLocationName(locationName);
            }

            // Only address fields that IAMUtil.isValid accepts are copied, so blank fields stay
            // unset in the posted location. The address object itself must not be null.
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

            // The location is posted under the ZAID derived from the ZOID. Later get, update and
            // delete calls find it by the permalink that AccountsUtil.computeAutoPermaLink builds
            // from its name.
            RestProtoUtil.POST(Accounts.getLocationURI(RestProtoUtil.getZAIDFromZOID(ZOID)), lb.build());

            return true;
        }
        throw new IAMException(IAMException.IAMErrorCode.O101);
    }

    @Override
    public boolean deleteOrg(long ZOID) throws IAMException {
        // Delegates with the role check enabled.
        return deleteOrg(ZOID, false);
    }

    /**
     * delete Org Specific to support
     *
     * @param skipACLCheck skips the role validation of the current user
     */
    @Override
    public boolean deleteOrg(long ZOID, boolean skipACLCheck) throws IAMException {
        // -1 throws O111 before the caller's rights are checked.
        if (ZOID == -1) {
            throw new IAMException(IAMException.IAMErrorCode.O111);
        }
        if (!skipACLCheck) {
            // Unless skipped, the caller must pass the role check with partner admins refused and
            // support admins accepted.
            validateCurrentUserRoleForAPIAccess(ZOID, "deleteOrg", false, true);
        }

        String zaid = String.valueOf(ZOID);
        // The org must still have its ZAID agent record (O101). It must not be in a paid
        // subscription (O124) or hold bundled services (O128, which lists them in the message).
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
        // Users with status 2 are copied, with all sub-resources, into the CLOSED_ACCOUNT space in
        // migration mode before the org is touched. A failure here aborts with Z101 while nothing
        // has been deleted yet.
        if (closedusrs != null && closedusrs.length > 0) {
            try {
                Accounts.UserURI usrURI =
                    (Accounts.UserURI) Accounts.getUserURI(AccountsConstants.CLOSED_ACCOUNT).addHeader(
                        AccountsConstants.Header.USER_MIGRATION_MODE.getValue(), "true");
                RestProtoUtil.POST(usrURI, closedusrs);
            }
            catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while posting user to closed account space", e);
                throw new IAMException(IAMException.IAMErrorCode.Z101, e);
            }
        }
        // The remaining users are every user whose status is not 6, 7 or 2. They are read with
        // sub-resources before the delete, so they can be rebuilt in new accounts afterwards.
        AccountsProto.Account.User[] usrs =
            ProtoToZliteUtil.toUsersWithAllSubResources(Accounts.getUserURI(zaid).getQueryString().setCriteria(
                new Criteria(Accounts.RESOURCE.USER.USER_STATUS, Criteria.Comparator.NOT_EQUALS, 6).and(new Criteria(
                    Accounts.RESOURCE.USER.USER_STATUS, Criteria.Comparator.NOT_EQUALS, 7)).and(new Criteria(
                        Accounts.RESOURCE.USER.USER_STATUS, Criteria.Comparator.NOT_EQUALS, 2))).build());

        // The account is read with its app accounts and their services before it is deleted. The
        // closing record posted near the end copies the name, type, created time and app accounts
        // from this copy.
        AccountsProto.Account acc =
            RestProtoUtil.GET(Accounts.getAccountURI(zaid).addSubResource(Accounts.RESOURCE.APPACCOUNT.table()).addSubResource(
                Accounts.RESOURCE.APPACCOUNTSERVICE.table()));
        // The account is deleted in migration mode. From here on, each user read above must be
        // re-homed or removed.
        RestProtoUtil.DELETE(Accounts.getAccountURI(zaid).addHeader(
            AccountsConstants.Header.USER_MIGRATION_MODE.getValue(), "true"));
        // Remaining users either get removed or are moved into new personal accounts
        if (usrs != null && usrs.length > 0) {
            for (AccountsProto.Account.User usr : usrs) {
                // A user with status 3 only loses the ZUID agent record under the old ZAID. Every
                // other user gets a new PERSONAL account named after the user's first name,
                // carrying the org's created time and the full user message.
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
                    // Each moved user is notified in turn. A failed notification is logged at FINE
                    // and does not stop the loop.
                    try {
                        AccountsSetup.getInstance().notifyLanguageChange(usr.getZuid(), "");
                        RedisMessageInterface.notifyUserTicketClear(usr.getZuid());
                    }
                    catch (Exception ex) {
                        LOGGER.log(Level.FINE, null, ex);
                    }
                }

            }
            // The current user's cache is cleared once, after the loop, and only when there were
            // users to move.
            TicketManager.clearCurrentUserCache();
        }
        // The logo and the org's stored UP auth tokens are removed next, then the ZAID agent
        // record. The boolean from that last DELETE becomes the method's result.
        deleteOrgLogo(ZOID);
        CSPersistenceAPIImpl.deleteAllOrgUPAuthToken(ZOID);
        boolean result = RestProtoUtil.DELETE(AgentResource.getZAIDURI(zAID.getZaid()));
        // Record the org as a disabled account with its app accounts marked deleted
        AccountsProto.Account.Builder builder = AccountsProto.Account.newBuilder().setZaid(zaid).setIsEnabled(false).setAccountType(acc.getAccountType()).setAccountName(acc.getAccountName());

        // Each app account, and each service within it, is copied with account status 2, keeping
        // its name, ZAAID and ZUID. The closing record is posted in close-account migration mode
        // even when the ZAID delete returned false.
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

        // AccountsDigestQueue.enQ is called with 5 and the ZOID only when the ZAID delete
        // succeeded. A queueing failure is logged at FINE and does not change the result.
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
        // The owning ZAID is found from the domain name through getZAIDFromAccountName. An unknown
        // domain returns false.
        String ZOID = RestProtoUtil.getZAIDFromAccountName(domainName);
        if (ZOID != null) {
            return deleteOrgDomain(Long.parseLong(ZOID), domainName);
        }
        return false;
    }

    public boolean deleteOrgDomain(long ZOID, String domainName) throws IAMException {

        // A blank name or a -1 id returns false, as does a domain that Util.ORGAPI.getOrgDomain
        // cannot find.
        if (IAMUtil.isValid(domainName) && ZOID != -1) {
            OrgDomain domain = Util.ORGAPI.getOrgDomain(domainName);
            if (domain != null) {
                // An unverified domain is deleted without a rights check.
                if (!domain.isVerified()) {
                    return RestProtoUtil.DELETE(Accounts.getDomainURI(ZOID, domainName));
                }
                else {
                    // A verified domain needs org rights. A denied caller is logged at WARNING
                    // with the calling service name and gets ACL01.
                    if (!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(), ZOID, true, null)) {
                        LOGGER.log(Level.WARNING, "domain deletion done without user calling service :{0}", com.adventnet.iam.internal.Util
                            .getCurrentService().getServiceName());
                        throw new IAMException(IAMException.IAMErrorCode.ACL01);
                    }
                    if (domain != null && domain.isVerified()) {
                        // A verified domain that passes the hosted-domain check cannot be deleted.
                        // The O127 error is thrown using its error-code text.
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
    public boolean deleteOrgLocation(long ZOID, String locationName) throws IAMException
    {
        // -1 returns false, and a missing or disabled account throws O101. The location is
        // addressed by the permalink of the given name, so the name must yield the same permalink
        // it was created under.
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
            // The org logo is stored as an ACCOUNT-type photo keyed by the ZOID.
            // SavePhoto.deleteFile's result is returned as is, and a ResourceException is wrapped
            // as Z101.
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
        // -1 throws O101 here, where getOrg returns null for the same input.
        if(ZOID == -1L)
        {
            throw new IAMException(IAMException.IAMErrorCode.O101,"Org ID cannot be -1");
        }
        try
        {
            Accounts.DomainURI duri = Accounts.getDomainURI(RestProtoUtil.getZAIDFromZOID(ZOID));
            // A null result from the resource layer gives null, not an empty list.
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
            // IAMExceptions pass through unchanged. Any other exception, including runtime ones
            // thrown while converting, is wrapped as Z101. Most read methods below follow the same
            // pattern.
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
        // The call is delegated through Util.ORGAPI from offset 0 up to the proxy results
        // threshold, so an org with more groups gets a list cut at that threshold.
        return Util.ORGAPI.internalGetOrgGroups(ZOID, 0, Util.getProxyAPIResultsThreshold());
    }
    
    @Override
    public List<OrgLocation> getAllOrgLocation(long ZOID) throws IAMException
    {
        // -1 throws O101, and a null location array gives null.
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
                // Each location is converted together with the ZOID, because the proto record does
                // not pass the org id on to toOrgLocation.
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
            // -1 returns null here instead of throwing.
            if(ZOID == -1L)
            {
                return null;
            }
            Accounts.AccountURI uri = Accounts.getAccountURI(RestProtoUtil.getZAIDFromZOID(ZOID));
            // Only primary domain rows are attached as a sub-resource, so toOrg sees the primary
            // domain and not the others.
            uri = (Accounts.AccountURI)uri.addSubResource
                            (
                                Accounts.RESOURCE.DOMAIN.table(),
                                new Criteria(Accounts.RESOURCE.DOMAIN.IS_PRIMARY,1)
                            );
            return ProtoToZliteUtil.toOrg(uri);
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
            // A blank ZOID or auth domain returns null with no request. An IAMException from the
            // GET is rewrapped as Z101, so callers never see the original code.
            if(Util.isValid(ZOID) && Util.isValid(authDomain))
            {
                return (AccountsProto.Account.AuthDomain.Saml)RestProtoUtil.GET(Accounts.getSamlURI(ZOID, authDomain));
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
        // The single-argument form always reads the auth domain named saml, going through
        // Util.ORGAPI.
        return Util.ORGAPI.getSaml(ZOID, "saml");
    }
    
    @Override
    public Org getOrg(String screenName) throws IAMException
    {
        try
        {
            // The account is found through the account-domain path keyed by the screen name. The
            // domain sub-resource is narrowed to the row equal to it, so screen names and domain
            // names share one lookup.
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
            return ProtoToZliteUtil.toOrg(uri);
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
            // A blank name returns null without a request.
            if(!Util.isValid(orgdomain))
            {
                return null;
            }
            // Uses the same account-domain path as getOrg(String), then selects the domain row
            // with the same name under it.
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
        // Only groups of the IAM and DEPARTMENT types are counted. Other group types in the
        // account are excluded.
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
        // -1 selects the default status set of the two-argument form.
        return Util.ORGAPI.getOrgUsersCount(ZOID, -1);
    }

    @Override
    public long getOrgUsersCount(long ZOID, int userStatus) throws IAMException
    {
        Accounts.UserURI uuri = Accounts.getUserURI(RestProtoUtil.getZAIDFromZOID(ZOID));
        // userStatus 0 widens to statuses 0, 5, 7 or 6, and any other value counts only that
        // status. -1 counts statuses 1, 0, 5, 7 and 6. For example, a user with status 7 is
        // counted for 0 and for -1, while a user with status 2 is counted only when 2 is asked
        // for.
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
            // The location is found by the permalink of its name. A missing location gives null.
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
        // Delegates with status -1, so the default status set applies.
        return Util.ORGAPI.getOrgUsers(ZOID, -1);
    } 
    
    @Override
    public Collection<User> getOrgUsers(long ZOID, int userStatus) throws IAMException
    {
        // The call is delegated from offset 0 up to the proxy results threshold, which caps the
        // returned users.
        return Util.ORGAPI.internalGetOrgUsers(ZOID, userStatus, 0, Util.getProxyAPIResultsThreshold());
    } 
    
    public boolean isOrgDomainExist(String orgdomain)  throws IAMException
    {
        // Existence is derived from a full lookup, so the same exceptions as getOrgDomain can be
        // thrown.
        return Util.ORGAPI.getOrgDomain(orgdomain) != null;
    } 
    
    public boolean isOrgScreenNameExist(String screenName) throws IAMException
    {
        return Util.ORGAPI.getOrg(screenName) != null;
    } 
    
    @Override
    public boolean isOrgLogoExist(long ZOID) throws IAMException
    {
        // -1 returns false without a request. Otherwise a logo exists when the logo GET returns
        // anything non-null.
        return ZOID == -1L ? false : RestProtoUtil.GET(Accounts.getLogoURI(RestProtoUtil.getZAIDFromZOID(ZOID))) != null;
    } 
    
    public boolean setAsPrimaryDomain (String domainName, boolean isPrimary) throws IAMException
    {
        // An invalid domain name returns false. Otherwise the owning ZAID is found from the
        // domain, and only the primary flag, as 1 or 0, goes into the PUT.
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
        // An invalid name returns false before any check. The current user must exist and be the
        // ZUID named as verifier, otherwise PH107.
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
        // The rights check is given three IAM role names together with the ZAID found from the
        // domain. A denied caller gets ACL01.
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
        // The stored domain is merged into the new message, so its other fields stay as read and
        // only the verified flag and the verifier ZUID change. A missing domain returns false.
        d = AccountsProto.Account.Domain.newBuilder().mergeFrom(d).setIsVerified(isVerified).setVerifiedBy(String.valueOf(verifiedByZUID)).build();
        RestProtoUtil.PUT(duri, d);
        return true;
    }

    @Override
    public boolean updateOrgContact(long ZOID, long ZUID) throws IAMException {
        // Partner admins and support admins both pass this check.
        validateCurrentUserRoleForAPIAccess(ZOID,"updateOrgContact",true,true);
        
        String zaid = String.valueOf(ZOID);
        String zuid = String.valueOf(ZUID);
        // The account is read with a criteria on the new contact's ZUID. A null result returns
        // false with no change.
        Accounts.AccountURI auri = Accounts.getAccountURI(zaid)
                                            .getQueryString()
                                                .setCriteria(new Criteria(Accounts.RESOURCE.USER.ZUID, zuid))
                                                .build();
        
        AccountsProto.Account account = (AccountsProto.Account) RestProtoUtil.GET(auri);
        if (account != null) {
            // Set this user as org owner.
            RestProtoUtil.PUT(auri, AccountsProto.Account.newBuilder().setCreatedBy(zuid).build());

            // The previous creator comes from the account read before the PUT. When set and
            // different from the new one, that user is demoted to role 1, or role 2 when the
            // account type is CENTRALORG. Reassigning the current creator skips the demotion, but
            // the role-2 update still runs.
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
        // -1 returns false before the role check. A missing or disabled account returns false
        // after it instead of throwing.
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
        // -1 returns false. The account must exist and its type must report isOrg, otherwise
        // false.
        if(ZOID == -1L){ return false;}
        validateCurrentUserRoleForAPIAccess(ZOID,"updateOrg",false);
        AccountsProto.Account a = null;
        Accounts.AccountURI auri = Accounts.getAccountURI(ZOID);
        a = (AccountsProto.Account)RestProtoUtil.GET(auri);
        if(a == null || !AccountsConstants.AccountType.getAccountType(a.getAccountType()).isOrg())
        {
            return false;
        }
        // With contactZUID -1 only the name and display name change. Otherwise the contact must be
        // a user of this same org. If not, nothing is written, but the method still goes on to the
        // screen name and can return true.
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
                    // The previous creator, when set and different, is demoted to role 1 before
                    // the new contact gets role 2. Unlike updateOrgContact, no CENTRALORG case is
                    // checked here.
                    long currentOrgContact = Util.getLong(a.getCreatedBy());
                    if(currentOrgContact != -1L && currentOrgContact != contactZUID)
                    {
                        Util.USERAPI.changeUserRole(currentOrgContact, 1);
                    }
                    Util.USERAPI.changeUserRole(contactZUID, 2);
                }
            } 
        }    
        // A valid screen name is applied last, and its result becomes the return value.
        if(IAMUtil.isValid(screenName))
        {
            return updateOrgScreenName(ZOID,screenName);
        }
        return true;
    }
    
    public boolean updateOrgScreenName(long ZOID, String screenName) throws IAMException  
    {
        // Partner admins are refused, and an invalid screen name gives O102.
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
        // The PUT renames the domain row that is primary, registered-by and carries the __SN__
        // verification code, the markers addOrg sets on screen-name domains. The method returns
        // true whenever the PUT does not throw.
        RestProtoUtil.PUT
                            (
                                domainURI.getQueryString().setCriteria(c).build(),
                                AccountsProto.Account.Domain.newBuilder().setDomain(screenName).build()
                            );
        return true;
    }

    public boolean updateOrgLocation (long ZOID, String locationName, Address address) throws IAMException  
    {
        // -1 returns false. Partner admins pass, and a missing or disabled account throws O101.
        if(ZOID == -1L){ return false;}
        validateCurrentUserRoleForAPIAccess(ZOID,"updateOrgLocation",true);
        Accounts.AccountURI auri = Accounts.getAccountURI(ZOID);
        AccountsProto.Account acc = (AccountsProto.Account)RestProtoUtil.GET(auri);
        if(acc == null || !acc.getIsEnabled())
        {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        // locationName only selects the record through its permalink. It is not rewritten, and
        // only address fields that pass isValid go into the message.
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
        // POSTonPUT sends the partial location built above to the URI found by permalink.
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
        // '$' becomes a space, as in addOrgLocation. The old name is turned into the permalink
        // that finds the record, and the PUT carries only the new name.
        newLocationName = newLocationName.replaceAll("\\$"," ");
        String oldLocationNamePermaLink = AccountsUtil.computeAutoPermaLink(oldLocationName);
        Accounts.LocationURI luri = Accounts.getLocationURI(RestProtoUtil.getZAIDFromZOID(ZOID),oldLocationNamePermaLink);
        AccountsProto.Account.Location l = AccountsProto.Account.Location.newBuilder().setLocationName(newLocationName).build();
        RestProtoUtil.PUT(luri,l);
        return true;
    }

    public boolean updateOrgLocationPrimary(long ZOID, String locationName, boolean isPrimary) throws IAMException {
        if (ZOID == -1) {
            return false;
        }
        // The location is found by the permalink of its name, and only the primary flag, as 1 or
        // 0, is sent.
        validateCurrentUserRoleForAPIAccess(ZOID, "updateOrgLocationName", true);
        Accounts.AccountURI auri = Accounts.getAccountURI(ZOID);
        AccountsProto.Account acc = (AccountsProto.Account) RestProtoUtil.GET(auri);
        if (acc == null || acc.getIsEnabled() == false) {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        String locationNamePermaLink = AccountsUtil.computeAutoPermaLink(locationName);
        Accounts.LocationURI luri = Accounts.getLocationURI(RestProtoUtil.getZAIDFromZOID(ZOID), locationNamePermaLink);
        int is_Primary = isPrimary ? 1 : 0;
        AccountsProto.Account.Location l = AccountsProto.Account.Location.newBuilder()
                            .setIsPrimary(is_Primary)
                            .build();
        RestProtoUtil.PUT(luri, l);
        return true;
    }

    @Override
    public boolean updateOrgStatus(long ZOID, int status) throws IAMException {
        if (ZOID == -1) {
            throw new IAMException(IAMException.IAMErrorCode.O101, "Org ID cannot be -1");
        }
        // The status is converted with intToBoolean. The PUT is sent only when the enabled flag
        // would change, yet true is returned in both cases. false comes back only for a missing or
        // non-org account.
        boolean active = ProtoConverterUtil.intToBoolean(status);
        Accounts.AccountURI auri = Accounts.getAccountURI(RestProtoUtil.getZAIDFromZOID(ZOID));
        AccountsProto.Account account = (AccountsProto.Account)RestProtoUtil.GET(auri);
        if (account == null || !AccountsConstants.AccountType.getAccountType(account.getAccountType()).isOrg()) {
            return false;
        }
        if((!account.getIsEnabled() && active) || (account.getIsEnabled() && !active)) {
            AccountsProto.Account updateAccount = AccountsProto.Account.newBuilder()
                                            .setIsEnabled(active)
                                            .build();
            RestProtoUtil.PUT(auri, updateAccount);
        }
        return true;
    }

    @Override
    public void inviteUser(long ZOID, String emailId, boolean sendMail, String fromurl , String ipAddress) throws IAMException {
        // -1 and a missing or disabled account both throw O101. Partner admins pass the role
        // check.
        if (ZOID == -1) {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        validateCurrentUserRoleForAPIAccess(ZOID, "inviteUser", true);
        AccountsProto.Account acc = (AccountsProto.Account)RestProtoUtil.GET(Accounts.getAccountURI(ZOID));
        if(acc != null && acc.getIsEnabled()) {
            // An address with no user yet must be a valid email (U104) and not on a blocked email
            // domain (U112). An existing user who is already in this org gives O114.
            com.adventnet.iam.User user = com.adventnet.iam.internal.Util.USERAPI.getUser(emailId);
            if (user == null) {
                if (!IAMUtil.isValidEmailId(emailId)) {
                    throw new IAMException(IAMException.IAMErrorCode.U104);
                }
                if(IAMUtil.isEmailHavingBlockedEmailDomain(emailId) || DCLUtil.isBlockedEmailDomain(emailId)) {
                    throw new IAMException(IAMException.IAMErrorCode.U112, IAMUtil.getBlockedEmailDomainsPattern() + " mail id cannot be added");
                }
            }
            else {
                if (user.isOrgUser() && user.getZOID() == ZOID) {
                    throw new IAMException(IAMException.IAMErrorCode.O114);
                }
            }
            // An earlier invitation is looked up by ZUID for known users and by address otherwise.
            com.adventnet.iam.OrgInvitation invitation = user != null ?  com.adventnet.iam.internal.Util.ORGAPI.getUserInvitation(ZOID, user.getZUID()): com.adventnet.iam.internal.Util.ORGAPI.getUserInvitation(ZOID, emailId);
            String serviceDispName = null;
            // A fromurl without an http or https prefix is taken as a service name. A known
            // service supplies its web URL and display name, and an unknown one falls back to the
            // IAM URL. Full URLs pass through unchanged.
            if (Util.isValid(fromurl) && !fromurl.startsWith("http://") && !fromurl.startsWith("https://")) {
                com.adventnet.iam.Service service = com.adventnet.iam.internal.Util.SERVICEAPI.getService(fromurl);
                if (service == null) {
                    fromurl = Util.getIAMURL();
                }
                else {
                    fromurl = service.getWebUrl();
                    serviceDispName = service.getDisplayName();
                }
            }
            // A new invitation gets status 0 and carries send.mail only when sendMail is true. An
            // existing one is reset to status 0 through changeInvitationStatus, which passes the
            // same sendMail.
            if(invitation == null) {
                URI inviteUri = Accounts.getInvitationURI(ZOID);
                AccountsProto.Account.Invitation.Builder invBuilder = AccountsProto.Account.Invitation.newBuilder().setEmailId(emailId).setInviteStatus(0).setSendMail(sendMail);
                if (ipAddress != null) {
                    invBuilder.setIpAddress(ipAddress);
                }
                if (Util.isValid(fromurl)) {
                    invBuilder.setFromUrl(fromurl);
                }
                if(sendMail) {
                    inviteUri = inviteUri.addAttribute("send.mail", "true");
                }
                RestProtoUtil.POST(inviteUri, invBuilder.build());
            }
            else {
                this.changeInvitationStatus(ZOID, emailId, 0, sendMail);
            }
        }
        else {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
    }

    public void inviteUsers(long ZOID, String[] emailIds, boolean sendMail, String fromurl , String ipAddress) throws IAMException {
        // Addresses are invited one at a time. An exception on one address stops the loop, and the
        // invitations already sent stay in place.
        for(String email : emailIds){
            this.inviteUser(ZOID, email, sendMail,fromurl,ipAddress);
        }
    }

    @Override
    public List<com.adventnet.iam.OrgInvitation> getUserInvitations(long ZOID) throws IAMException {
        Accounts.InvitationURI inviteUri = Accounts.getInvitationURI(RestProtoUtil.getZAIDFromZOID(ZOID));
        Criteria criteria = new Criteria(Accounts.RESOURCE.INVITATION.INVITE_STATUS, 0);
        inviteUri.getQueryString().setCriteria(criteria);
        AccountsProto.Account.Invitation[] invitations = (AccountsProto.Account.Invitation[])RestProtoUtil.GETS(inviteUri);
        // No pending invitations gives null, not an empty list.
        if (invitations == null || invitations.length == 0) {
            return null;
        }
        try {
            List<com.adventnet.iam.OrgInvitation> inviteList = new ArrayList<>(invitations.length);
            for (AccountsProto.Account.Invitation invite : invitations) {
                inviteList.add(ProtoToZliteUtil._toOrgInvitation(String.valueOf(ZOID), invite));
            }
            return inviteList;
        }
        catch (Exception ex) {
            if (ex instanceof IAMException) {
                throw (IAMException) ex;
            }
            LOGGER.log(Level.SEVERE, null, ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    @Override
    public com.adventnet.iam.OrgInvitation getUserInvitation(long ZOID, String emailId) throws IAMException {
        // -1 returns null. Otherwise the invitation is read only when the org exists and is
        // enabled.
        if(ZOID == -1) {
            return null;
        }
        AccountsProto.Account acc = (AccountsProto.Account)RestProtoUtil.GET(Accounts.getAccountURI(ZOID));
        if (acc != null && acc.getIsEnabled()) {
            AccountsProto.Account.Invitation inv = (AccountsProto.Account.Invitation)RestProtoUtil.GET(Accounts.getInvitationURI(ZOID, emailId));
            return ProtoToZliteUtil._toOrgInvitation(String.valueOf(ZOID), inv);
        }
        // orgs deleted will still have invitations but api will not expose them
        return null;
    }

    @Override
    public com.adventnet.iam.OrgInvitation getUserInvitation(long ZOID, long ZUID) throws IAMException {
        // -1 for either id throws, with O101 for the org and U101 for the user.
        if (ZOID == -1) {
            throw new IAMException(IAMException.IAMErrorCode.O101, "Org ID cannot be -1");
        }
        if (ZUID == -1) {
            throw new IAMException(IAMException.IAMErrorCode.U101, "ZUID cannot be -1");
        }
        String zuid = String.valueOf(ZUID);
        // Each email address of the user is tried in turn, and the first invitation found is
        // returned.
        AgentResourceProto.ZAID.ZUID.Email[] emails = (AgentResourceProto.ZAID.ZUID.Email[])RestProtoUtil.GETS(AgentResource.getEmailURI("_@DOUBLE_SLASH@", zuid));
        if (emails != null && emails.length > 0) {
            for(AgentResourceProto.ZAID.ZUID.Email email: emails) {
                com.adventnet.iam.OrgInvitation invitation = com.adventnet.iam.internal.Util.ORGAPI.getUserInvitation(ZOID,email.getEmailId());
                if (invitation != null) {
                    return invitation;
                }
            }
        }
        AgentResourceProto.ZAID.ZUID.UserName userName = (AgentResourceProto.ZAID.ZUID.UserName)RestProtoUtil.GET(AgentResource.getUserNameURI("_@DOUBLE_SLASH@", zuid));
        if (userName != null) {
            // As a last try, the user name followed by the suffix from getBlockedEmailDomain forms
            // an address to look up.
            String userNameEmail = userName.getUserName() + com.adventnet.iam.internal.Util.getBlockedEmailDomain();
            return com.adventnet.iam.internal.Util.ORGAPI.getUserInvitation(ZOID,userNameEmail);
        }
        return null;
    }

    @Override
    public void acceptInvitation(long ZOID, String emailId) throws IAMException {
        // The user must exist (U101) and belong to no org or to this org (O113). The org must
        // exist (O101).
        com.adventnet.iam.User u = com.adventnet.iam.internal.Util.USERAPI.getUser(emailId);
        if (u == null) {
            throw new IAMException(IAMException.IAMErrorCode.U101);
        }
        if (u.getZOID() != -1 && u.getZOID() != ZOID) {
            throw new IAMException(IAMException.IAMErrorCode.O113);
        }
        com.adventnet.iam.Org org = com.adventnet.iam.internal.Util.ORGAPI.getOrg(ZOID);
        if (org == null) {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        // The invitation is searched by ZUID first, then by the given address. None found gives
        // Z101.
        com.adventnet.iam.OrgInvitation invitation = com.adventnet.iam.internal.Util.ORGAPI.getUserInvitation(ZOID, u.getZUID());
        if (invitation == null) {
            invitation = com.adventnet.iam.internal.Util.ORGAPI.getUserInvitation(ZOID, emailId);
        }
        if (invitation == null) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, "No `such invitation");
        }
        // A user not yet in the org is assigned with role 0. The invitation is then deleted under
        // the address it was stored with, which can differ from emailId when it was found by ZUID.
        if (ZOID != u.getZOID()) {
            com.adventnet.iam.internal.Util.USERAPI.assignUserToOrg(u.getZUID(), ZOID, 0, false);
        }
        RestProtoUtil.DELETE(Accounts.getInvitationURI(String.valueOf(ZOID), invitation.getEmailId()));
    }

    @Override
    public void rejectInvitation(long ZOID, String emailId) throws IAMException {
        // Rejection is stored as status 2, and no mail is requested.
        this.changeInvitationStatus(ZOID, emailId, 2);
    }

    @Override
    public void changeInvitationStatus(long ZOID, String emailId, int status) throws IAMException {
        this.changeInvitationStatus(ZOID, emailId, status,false);
    }

    /**
     * The invitation is found by address, or else by the ZUID that owns that address. The PUT
     * targets the stored address and sets only the status, with send.mail when asked.
     */
    private void changeInvitationStatus(long ZOID, String emailId, int status, boolean sendMail) throws IAMException {
        com.adventnet.iam.Org org = com.adventnet.iam.internal.Util.ORGAPI.getOrg(ZOID);
        if (org == null) {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        com.adventnet.iam.OrgInvitation invitation = com.adventnet.iam.internal.Util.ORGAPI.getUserInvitation(ZOID, emailId);
        if (invitation == null) {
            UserEmail um = com.adventnet.iam.internal.Util.USERAPI.getEmail(emailId);
            invitation = um != null ? com.adventnet.iam.internal.Util.ORGAPI.getUserInvitation(ZOID, um.getZUID()) : null;
        }
        if (invitation == null) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, "No such invitation");
        }
        URI inviteUri = Accounts.getInvitationURI(RestProtoUtil.getZAIDFromZOID(ZOID), invitation.getEmailId());
        if (sendMail) {
            inviteUri = inviteUri.addAttribute("send.mail", "true");
        }
        RestProtoUtil.PUT(inviteUri, AccountsProto.Account.Invitation.newBuilder().setInviteStatus(status).build());
    }

    public void deleteInvitation(long ZOID, String emailId) throws IAMException {
        // Deletes by the given address with no rights or existence checks.
        Accounts.InvitationURI inviteUri = Accounts.getInvitationURI(RestProtoUtil.getZAIDFromZOID(ZOID), emailId);
        RestProtoUtil.DELETE(inviteUri);
    }

    public void removeUserFromOrg(long ZUID,long ZOID) throws IAMException {
        try {
            // -1 throws O111. Support admins pass the role check, but partner admins do not.
            if (ZOID == -1) {
                throw new IAMException(IAMException.IAMErrorCode.O111);
            }
            
            validateCurrentUserRoleForAPIAccess(ZOID, "removeUserFromOrg", true, true);
            com.adventnet.iam.User u = Util.USERAPI.getUser(ZUID);
            if (u == null) {
                throw new IAMException(IAMException.IAMErrorCode.U101);
            }
            // The user must be in this org (O111 with a message) and must not be its contact
            // (O112).
            if (u.getZOID() != ZOID) {
                throw new IAMException(IAMException.IAMErrorCode.O111, "The User is not part of the organization");
            }
            com.adventnet.iam.Org exOrg = com.adventnet.iam.internal.Util.ORGAPI.getOrg(u.getZOID());
            // we cannot detach the org contact
            if (exOrg != null && exOrg.getOrgContact() == ZUID) {
                throw new IAMException(IAMException.IAMErrorCode.O112);
            }
            
            
            // read the user with all sub resources before it is removed, so it can be copied into a new personal account
            String zaid = String.valueOf(ZOID);
            // The user is read with all sub-resources before it is removed, so it can be copied
            // into a new account. If the user is missing or the DELETE returns false, no personal
            // account is created, but the notifications below still run.
            String zuid = String.valueOf(ZUID);
            AccountsProto.Account.User usr = ProtoToZliteUtil.toUserWithAllSubResources(Accounts.getUserURI(zaid, zuid));
            if (usr != null) {
                if (RestProtoUtil.DELETE(Accounts.getUserURI(RestProtoUtil.getZAIDFromZOID(ZOID), String.valueOf(ZUID)).addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(), "true"))) {
                    // The new PERSONAL account is named after the user's first name and carries
                    // the full user message read before the delete.
                    AccountsProto.Account.Builder aB = AccountsProto.Account.newBuilder()
                                                            .setAccountName(usr.getFirstName())
                                                            .setIsEnabled(true)
                                                            .addUser(usr)
                                                            .setAccountType(AccountsConstants.AccountType.PERSONAL.toString());

                    // The new ZAID from the POST addresses the user's system properties, where
                    // mailboxExist is stored as false.
                    URI newAccountURI = URI.class.cast(RestProtoUtil.POST(Accounts.getAccountURI().addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(), "true"), aB.build()));
                    String newZaid = newAccountURI.getResourceInstance();

                    // the new personal account starts without a mailbox
                    Accounts.getUserSystemPropertiesURI(newZaid, ZUID).POSTONPUT(AccountsProto.Account.User.UserSystemProperties.newBuilder().setMailboxExist(false).build());
                }
                
            }
            // A language-change notice, a ticket clear and a GLOBAL message for
            // handleRemoveUserFromOrg follow. The message is a JSON object with keys ZUID and
            // OLD_ZOID, for example ZUID 42 and OLD_ZOID 7. Any failure here is logged at FINE,
            // and the removal still stands.
            try {
                AccountsSetup.getInstance().notifyLanguageChange(String.valueOf(ZUID), "");
                RedisMessageInterface.notifyUserTicketClear(String.valueOf(ZUID));
                RedisMessageProto.IAMNotification.Builder builder = RedisMessageProto.IAMNotification.newBuilder();
                builder.setCreatedtime(System.currentTimeMillis());
                builder.setHandler("com.zoho.accounts.messaging.RedisMessageHandler");
                builder.setMethod("handleRemoveUserFromOrg");
                builder.setSource(IAMProxy.getServiceName());
                builder.setDestination("GLOBAL");
                JSONObject jobj = new JSONObject();
                jobj.put("ZUID", ZUID);
                jobj.put("OLD_ZOID", ZOID);
                builder.setMessage(jobj.toString());
                RedisMessageInterface.sendMessageHelper(builder.getDestination(), builder.build());            
            }
            catch (Exception ex) {
                LOGGER.log(Level.FINE, null, ex);
            }
        }
        catch (IAMException ex) {
            // An IAMException is logged at WARNING and rethrown as is. Any other exception is
            // logged and wrapped as Z101.
            LOGGER.log(Level.WARNING, null, ex);
            throw ex;
        }
        catch (Exception ex) {
            LOGGER.log(Level.WARNING, null, ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    @Override
    public boolean updateOrgPolicy(long ZOID, OrgPolicy orgPolicy) throws IAMException {
        // -1 returns false. Rights are checked before the account state (ACL01, then O101 for a
        // missing or disabled account), and a null data map returns false without writes.
        if (ZOID == -1) {
            return false;
        }
        if (!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(), ZOID, true, null)) {
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }
        Accounts.AccountURI auri = Accounts.getAccountURI(ZOID);
        AccountsProto.Account acc = (AccountsProto.Account) RestProtoUtil.GET(auri);
        if (acc == null || acc.getIsEnabled() == false) {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        Map<String, Object> map = orgPolicy.getData();
        String zaid = RestProtoUtil.getZAIDFromZOID(ZOID);
        if (map == null) {
            return false;
        }
        try {
            // Each entry except ZOID becomes one policy row. A valid value is written with
            // POSTonPUT as its string form, and an invalid or blank value deletes the row. A
            // failure mid-loop leaves the keys already handled written.
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if ("ZOID".equalsIgnoreCase(entry.getKey())) {
                    continue;
                }
                Accounts.PolicyURI puri = Accounts.getPolicyURI(zaid, entry.getKey());
                if (IAMUtil.isValid(entry.getValue())) {
                    RestProtoUtil.POSTonPUT(puri, AccountsProto.Account.Policy.newBuilder().setPolicyKey(entry.getKey()).setPolicyValue(entry.getValue().toString()).build());
                }
                else {
                    RestProtoUtil.DELETE(puri);
                }
            }
            // the tfa setting is kept both in the policy table and in the MFA policy
            if (map.containsKey(OrgPolicy.Policy.ENABLE_TFA_PREF_FOR_ORG.getName())) {
                // the MFA policy needs the default auth domain, so create it if it is missing
                AccountsProto.Account.AuthDomain authDomain = Accounts.getAuthDomainURI(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).GET();
                // The auth domain is posted with ignore.rac and only its name set.
                if(authDomain == null) {
                    Accounts.getAuthDomainURI(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).addAttribute("ignore.rac","true").POST(AccountsProto.Account.AuthDomain.newBuilder().setDomainName(AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).build());
                }
                // The MFA enable flag is 1 when the value's text parses as true and 0 otherwise.
                // Boolean.parseBoolean ignores case, so TRUE gives 1 and yes gives 0.
                RestProtoUtil.POSTonPUT(Accounts.getMFAPolicyURI(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).addAttribute("ignore.rac","true"), AccountsProto.Account.AuthDomain.MFAPolicy.newBuilder().setEnable(!Boolean.parseBoolean(map.get(OrgPolicy.Policy.ENABLE_TFA_PREF_FOR_ORG.getName()).toString()) ? 0 : 1).build());
            }
            return true;
        }
        catch (Exception ex) {
            if (ex instanceof IAMException) {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    /**
     * Builds a map from each policy key to its string value. An org with no policy rows at all
     * gives null instead of an empty map.
     */
    public Map<String, String> getOrgPolicyMap(long ZOID) throws Exception {
        String zaid = RestProtoUtil.getZAIDFromZOID(ZOID);
        AccountsProto.Account.Policy[] policies = (AccountsProto.Account.Policy[])RestProtoUtil.GETS(Accounts.getPolicyURI(zaid));
        if (policies != null) {
            Map<String, String> map = new HashMap<>(policies.length);
            for (AccountsProto.Account.Policy policy : policies) {
                // the tfa setting is read from the MFA policy when one exists
                if (policy.getPolicyKey().equals(OrgPolicy.Policy.ENABLE_TFA_PREF_FOR_ORG.getName())) {
                    // For the tfa key, an existing MFA policy overrides the stored row: enable 1
                    // maps to true and any other number to false. Without an MFA policy, the row's
                    // own value is kept.
                    AccountsProto.Account.AuthDomain.MFAPolicy mfa = com.adventnet.iam.internal.Util.authDomainAPI.getMFAPolicy(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME);
                    if(mfa != null) {
                        String value = "1".equals(String.valueOf(mfa.getEnable())) ? "true" : "false";
                        map.put(policy.getPolicyKey(), value);
                    }
                    else {
                        map.put(policy.getPolicyKey(), policy.getPolicyValue());
                    }
                }
                else {
                    map.put(policy.getPolicyKey(), policy.getPolicyValue());
                }
            }
            return map;
        }
        return null;
    }

    @Override
    public OrgPolicy getOrgPolicy(long ZOID) throws IAMException {
        // -1 or a missing account gives null. A disabled account, or policies that convert to
        // null, give an empty OrgPolicy instead.
        if (ZOID == -1) {
            return null;
        }
        String zaid = String.valueOf(ZOID);
        OrgPolicy op = null;
        AccountsProto.Account acc = (AccountsProto.Account) RestProtoUtil.GET(Accounts.getAccountURI(zaid));
        if (acc == null) {
            return null;
        }
        if (acc.getIsEnabled()) {
            AccountsProto.Account.Policy[] ps = (AccountsProto.Account.Policy[])RestProtoUtil.GETS(Accounts.getPolicyURI(zaid));
            op = ProtoToZliteUtil.toOrgPolicy(zaid, ps);
        }
        return op == null ? new OrgPolicy() : op;
    }

    @Override
    public com.adventnet.iam.OrgDomain getPrimaryOrgDomain(long ZOID) throws IAMException {
        try {
            // Only the row flagged primary is requested. No primary domain gives null.
            Accounts.DomainURI duri = Accounts.getDomainURI(RestProtoUtil.getZAIDFromZOID(ZOID)).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.DOMAIN.IS_PRIMARY, 1)).build();
        
            AccountsProto.Account.Domain d = (AccountsProto.Account.Domain)RestProtoUtil.GET(duri);
            if (d == null) {
                return null;
            }
            return ProtoToZliteUtil.toOrgDomain(d);
        }
        catch(Exception ex) {
            if (ex instanceof IAMException) {
                throw (IAMException)ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    @Override
    public boolean isAdminUser(long adminZUID, long userZUID) throws IAMException {
        // Both users must exist, belong to an org and belong to the same org. The admin then
        // qualifies with role 2 or 1. For example, an admin with role 1 in the same ZOID gives
        // true, while role 0 gives false.
        com.adventnet.iam.User admin = com.adventnet.iam.internal.Util.USERAPI.getUser(adminZUID);
        com.adventnet.iam.User user = com.adventnet.iam.internal.Util.USERAPI.getUser(userZUID);
        if (admin == null || user == null || admin.getZOID() == -1 || user.getZOID() == -1) {
            return false;
        }
        if (admin.getZOID() != user.getZOID()) {
            return false;
        }
        if(admin.getUserRole() != 2 && admin.getUserRole() != 1) {
            return false;
        }
        return true;
    }

  public boolean isUserInDomain(long ZUID, String domainName) throws IAMException {
    return IAMUtil.isUserInDomain(String.valueOf(ZUID), domainName);
  }

  public boolean addAllowedIP(long ZOID, String ipAddress) throws IAMException {
    // A single IP is stored as a range with no end, for the org-wide role id -1.
    return addAllowedIPRange(ZOID, -1, ipAddress, null);
  }

  public boolean addAllowedIPRange(long ZOID, String fromIpRange, String toIpRange) throws IAMException {
    return addAllowedIPRange(ZOID, -1, fromIpRange, toIpRange);
  }

  public boolean addAllowedIP(long ZOID, int roleId, String ipAddress) throws IAMException {
    return addAllowedIPRange(ZOID, roleId, ipAddress, null);
  }

  public boolean addAllowedIPRange(long ZOID, int roleId, String fromIpRange, String toIpRange) throws IAMException {
    // Partner admins are refused. A missing or disabled account, or a role id with no role name,
    // returns false.
    validateCurrentUserRoleForAPIAccess(ZOID, "addAllowedIPRange", false);
    String zaid = RestProtoUtil.getZAIDFromZOID(ZOID);
    final AccountsProto.Account acc = (AccountsProto.Account) RestProtoUtil.GET(Accounts.getAccountURI(zaid));
    if(acc == null || !acc.getIsEnabled()) {
			return false;
    }
    // The role name also serves as the name of the auth domain that holds the ranges.
    final String userRole = ProtoConverterUtil.getUserRole(roleId);
    if(userRole == null) {
      return false;
    }
    // Both ends are parsed into numbers through IPUtil. Without a valid end, the range is just the
    // start address. A start numerically above the end fails with IP102.
    long fromIpRangeInLong = IPUtil.IP_LONG(fromIpRange);
    long toIpRangeInLong = Util.isValid(toIpRange) ? IPUtil.IP_LONG(toIpRange) : -1L;
    if(toIpRangeInLong != -1 && fromIpRangeInLong > toIpRangeInLong) {
      throw new IAMException(IAMException.IAMErrorCode.IP102, "Invalid start range IP");
    }
    // Storing IP_STRING of the parsed value writes the address in IPUtil's own format rather than
    // as typed.
    fromIpRange = IPUtil.IP_STRING(fromIpRangeInLong);
    AccountsProto.Account.AuthDomain.AuthorizedIp.Builder aipBuilder = AccountsProto.Account.AuthDomain.AuthorizedIp.newBuilder().setFromIp(fromIpRange);
    if(toIpRangeInLong != -1) {
      toIpRange = IPUtil.IP_STRING(toIpRangeInLong);
      aipBuilder.setToIp(toIpRange);
    }
    // If the role's auth domain exists, the range is added under it. Otherwise the auth domain is
    // created with this range as its first entry.
    AccountsProto.Account.AuthDomain ad = (AccountsProto.Account.AuthDomain) RestProtoUtil.GET(Accounts.getAuthDomainURI(zaid, userRole));
    if(ad != null) {
      RestProtoUtil.POST(Accounts.getAuthorizedIpURI(zaid, userRole), aipBuilder.build());      
    }
    else {
      ad = AccountsProto.Account.AuthDomain.newBuilder().setDomainName(userRole).addAuthorizedIp(aipBuilder.build()).build();
      RestProtoUtil.POST(Accounts.getAuthDomainURI(zaid), ad);
    }
    return true;
  }

  @Override
  public List<OrgIPRange> getAllowedIPsForOrg(long ZOID) throws IAMException {
    try {
      final Org o = Util.ORGAPI.getOrg(ZOID);
      // Only an org with status 1 is served. A missing org or any other status gives null.
      if(o == null || o.getOrgStatus() != 1) {
        return null;
      }
      String zoidStr = String.valueOf(ZOID);
      // Authorized IP sub-resources are fetched for the auth domains named in
      // AccountsConstants.AuthDomain.names(). Each auth domain found becomes one OrgIPRange.
      URI uri = Accounts.getAuthDomainURI(Long.valueOf(ZOID)).addSubResource(Accounts.RESOURCE.AUTHORIZEDIP.table());
      uri.getQueryString().setCriteria(
          new Criteria(
            Accounts.RESOURCE.AUTHDOMAIN.DOMAIN_NAME, 
            Criteria.Comparator.IN, 
            AccountsConstants.AuthDomain.names()
          )
      );
      AccountsProto.Account.AuthDomain[] ads = (AccountsProto.Account.AuthDomain[]) RestProtoUtil.GETS(uri);
      
      ArrayList<OrgIPRange> ipList = null;
      if(ads != null && ads.length > 0) {
        ipList = new ArrayList<>(ads.length);
        for(AccountsProto.Account.AuthDomain ad : ads) {
          ipList.add(ProtoToZliteUtil.toOrgIPRange(zoidStr, ad.getDomainName(), ad.getAuthorizedIpList()));
        }
      }
      //null - means default for the org
      if(ipList == null) {
        // With no ranges found, the list holds a single OrgIPRange with a null role name and null
        // ranges, so callers get one entry instead of null.
        ipList = new ArrayList<>(1);
        ipList.add(ProtoToZliteUtil.toOrgIPRange(zoidStr, null, null));
      }
      return ipList;
    }
    catch(Exception ex) {
      if(ex instanceof IAMException) {
        throw (IAMException)ex;
      }
      throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
    }
  }

  @Override
  public List<IPRange> getAllowedIPsForOrgRole(long ZOID, int roleId) throws IAMException {
    List<OrgIPRange> orgIPRanges = Util.ORGAPI.getAllowedIPsForOrg(ZOID);
    ArrayList<IPRange> ipRange = null;
    if(orgIPRanges != null) {
      for(OrgIPRange range : orgIPRanges) {
        // Ranges match when their role equals roleId, and org-wide ranges (role -1) are added for
        // any specific role. For roleId 1 the result joins the role-1 and role -1 ranges, while
        // roleId -1 gets only the role -1 ranges.
        if(range.getRoleId() == roleId || (roleId != -1 && range.getRoleId() == -1)) {
          if(range.getIPRanges() != null &&  range.getIPRanges().size() > 0) {
            if(ipRange == null) {
              ipRange = new ArrayList<>();
            }
            ipRange.addAll(range.getIPRanges());
          }
        }
      }
    }
    // Returns null when nothing matched or every matching range list was empty.
    return ipRange;     
  }

  public boolean addPasswordPolicy(long ZOID, PasswordPolicy pp) throws IAMException {
    // -1 returns false. Partner admins are refused, and a missing or disabled account gives O101.
    if(ZOID == -1) {
      return false;
    }
    validateCurrentUserRoleForAPIAccess(ZOID, "addPasswordPolicy", false);
    Accounts.AccountURI auri = Accounts.getAccountURI(Long.valueOf(ZOID));
    final AccountsProto.Account acc = (AccountsProto.Account) RestProtoUtil.GET(auri);
    if (acc == null || !acc.getIsEnabled()) {
      throw new IAMException(IAMException.IAMErrorCode.O101);
    }
    // When enable.defaultpassword.len_validation is true, the lengths are pulled into the default
    // range. A minimum of 4 under a default minimum of 8 becomes 8, and a maximum above the
    // default maximum is lowered to it. The caller's PasswordPolicy object is changed in place.
    if("true".equals(AccountsConfiguration.getConfiguration("enable.defaultpassword.len_validation","false")))
    {
      int defaultPasswordMinLength = Util.getUserPasswordDefaultMinLength();
      int defaultPasswordMaxLength = Util.getUserPasswordDefaultMaxLength();
      if(pp.getMinimumPasswordLength() < defaultPasswordMinLength)
      {
        pp.setMinimumPasswordLength(defaultPasswordMinLength);
      }
      if(pp.getMaximumPasswordLength() > defaultPasswordMaxLength)
      {
        pp.setMaximumPasswordLength(defaultPasswordMaxLength);
      }
    }
    final AccountsProto.Account.AuthDomain.PasswordPolicy.Builder pb = AccountsProto.Account.AuthDomain.PasswordPolicy.newBuilder();
    pb.setMaxLen(pp.getMaximumPasswordLength()).setMinLen(pp.getMinimumPasswordLength());
    pb.setMinNumericChars(pp.getMinimumNumericChars()).setMinSpecialChars(pp.getMinimumSpecialChars());
    pb.setPassExpiry(pp.getPasswordExpiryDays()).setMixedCase(ProtoConverterUtil.booleanToInt(pp.isMixedCaseEnforced()));
    pb.setPasswordHistory(pp.getNumberOfPasswordsToRember());
    // The minimum age, in milliseconds, may not exceed maximum.password.age.value (default
    // 2592000000 ms, thirty days), else PP118. An expiry other than -1 must exceed the minimum age
    // in whole days: expiry 10 with 864000000 ms (ten days) fails with PP117, and expiry 11
    // passes.
    if(pp.getPasswordMinAge() > Long.parseLong(AccountsConfiguration.getConfiguration("maximum.password.age.value", "2592000000")))
    {
        throw new IAMException(IAMException.IAMErrorCode.PP118);
    }
    if(pp.getPasswordExpiryDays() != -1 && pp.getPasswordExpiryDays() <= TimeUnit.MILLISECONDS.toDays(pp.getPasswordMinAge()))
    {
        throw new IAMException(IAMException.IAMErrorCode.PP117);
    }
    pb.setPasswordMinimumAge(pp.getPasswordMinAge());
    
    // The failed-login limit and lock period belong to the default auth domain itself, so that
    // record is written first. The password policy is then written under it.
    final AccountsProto.Account.AuthDomain.Builder adb = AccountsProto.Account.AuthDomain.newBuilder()
        .setAllowedFailedLoginAttempts(pp.getMaxInvalidLoginAttempts())
        .setLockPeriod(pp.getAccountLockPeriod());
    
    RestProtoUtil.POSTonPUT(Accounts.getAuthDomainURI(Long.valueOf(ZOID), AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME), adb.build());
    
    RestProtoUtil.POSTonPUT(
        Accounts.getPasswordPolicyURI(RestProtoUtil.getZAIDFromZOID(ZOID), AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME), 
        pb.build()
    );
    return true;
  }

  @Override
  public PasswordPolicy getPasswordPolicy(long ZOID) throws IAMException {
    // -1 gives null, and so does a default auth domain without a password policy.
    String zaid = ZOID != -1L ? String.valueOf(ZOID) : null;
    if(zaid == null) {
      return null;
    }
    final AccountsProto.Account.AuthDomain ad = ProtoToZliteUtil.toAuthDomain(
        Accounts.getAuthDomainURI(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME)
    );
    return (ad != null && ad.hasPasswordPolicy()) ? 
        ProtoToZliteUtil.toPasswordPolicy(zaid, ad)
          : null;
  }

  public boolean isPasswordPolicyExists(long ZOID) throws IAMException {
    return Util.ORGAPI.getPasswordPolicy(ZOID) != null;
  }
  
  public boolean deletePasswordPolicy(long ZOID) throws IAMException {
    // Partner admins are refused. The DELETE's result is returned directly.
    validateCurrentUserRoleForAPIAccess(ZOID, "deletePasswordPolicy", false);
    return RestProtoUtil.DELETE(
        Accounts.getPasswordPolicyURI(
            RestProtoUtil.getZAIDFromZOID(ZOID), "_@DOUBLE_SLASH@"
        )
    );
  }

  @Override
  public Collection<User> getOrgUsersByName(long ZOID, boolean ascending) throws IAMException {
    try {
      // -1 gives null. Users are sorted by first name, with no status filter, and -1, -1 is passed
      // as the range to toUsers.
      if(ZOID == -1) {
        return null;
      }
      String zaid = String.valueOf(ZOID);
      Accounts.UserURI uuri = (Accounts.UserURI) Accounts.getUserURI(zaid)
          .getQueryString()
          .setOrderBy(Accounts.RESOURCE.USER.FIRST_NAME.column(), ascending)
          .build();
      return ProtoToZliteUtil.toUsers(ZOID, uuri, -1, -1);
    }
    catch(Exception ex) {
      if(ex instanceof IAMException) {
        throw (IAMException)ex;
      }
      throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
    }
  }

  @Override
  public Collection<User> getOrgUsersByEmail(long ZOID, boolean ascending) throws IAMException {
    try {
      // Email rows are read sorted by address, and their ZUIDs are passed in that order to
      // getUsersInternal. A user with several addresses adds one ZUID per address.
      AgentResource.EmailURI euri = (AgentResource.EmailURI) AgentResource.getEmailURI(Long.valueOf(ZOID), "_@DOUBLE_SLASH@")
          .getQueryString()
          .setOrderBy(AgentResource.RESOURCE.EMAIL.EMAIL_ID.column(), ascending)
          .build();
      AgentResourceProto.ZAID.ZUID.Email[] emailObj = (AgentResourceProto.ZAID.ZUID.Email[]) RestProtoUtil.getAllMessages(euri);
      String zaid = String.valueOf(ZOID);
      if(emailObj == null) {
        return null;
      }
      List<String> zuids = new ArrayList<>(emailObj.length);
      for(AgentResourceProto.ZAID.ZUID.Email e : emailObj) {
        zuids.add(e.getZuid());
      }
      return Util.USERAPI.getUsersInternal(zaid, zuids);
    }
    catch(Exception ex) {
      if(ex instanceof IAMException) {
        throw (IAMException)ex;
      }
      throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
    }
  }

  public boolean deleteAllAllowedIPRangeForOrg(long ZOID) throws IAMException {
    // -1 returns false. Rights are checked before the account state, and a missing or disabled
    // account gives O101.
    if(ZOID == -1) {
      return false;
    }
    if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(), ZOID, false,null)) {
      throw new IAMException(IAMException.IAMErrorCode.ACL01);
    }
    Accounts.AccountURI auri = Accounts.getAccountURI(Long.valueOf(ZOID));
    final AccountsProto.Account acc = (AccountsProto.Account) RestProtoUtil.GET(auri);
    if (acc == null || !acc.getIsEnabled()) {
      throw new IAMException(IAMException.IAMErrorCode.O101);
    }
    return RestProtoUtil.DELETE(Accounts.getAuthorizedIpURI(Long.valueOf(ZOID), "_@DOUBLE_SLASH@"));
  }

  public boolean deleteAllAllowedIPRangeForOrgUserRole(long ZOID, int roleId) throws IAMException {
    if(ZOID == -1) {
      return false;
    }
    if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(), ZOID, false,null)) {
      throw new IAMException(IAMException.IAMErrorCode.ACL01);
    }
    // Only ranges under the auth domain named for this role are deleted. An unknown role id
    // returns false.
    final String userRole = ProtoConverterUtil.getUserRole(roleId);
    if(userRole == null) {
      return false;
    }
    return RestProtoUtil.DELETE(Accounts.getAuthorizedIpURI(Long.valueOf(ZOID), userRole));
  }

  public boolean deleteAllowedIPRange(long zoid, long ipid, Long fromIpRange, Long toIpRange) throws IAMException {
    // zoid -1 returns false. The range is addressed by its start address. When an end is given
    // (not null or -1), the DELETE also filters on that end address and on ipid.
    if(zoid != -1L) {
      if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(), zoid, false,null)) {
        throw new IAMException(IAMException.IAMErrorCode.ACL01);
      }
      Accounts.AuthorizedIpURI uaipuri = Accounts.getAuthorizedIpURI(String.valueOf(zoid), "_@DOUBLE_SLASH@", IPUtil.IP_STRING(fromIpRange.longValue()));
      if (toIpRange != null && toIpRange.longValue() != -1L){
        uaipuri = (Accounts.AuthorizedIpURI) uaipuri.getQueryString()
                .setCriteria(
                        new Criteria(
                                Accounts.RESOURCE.AUTHORIZEDIP.TO_IP,
                                IPUtil.IP_STRING(toIpRange.longValue())
                        ).and(
                                new Criteria(
                                        Accounts.RESOURCE.AUTHORIZEDIP.IPID,
                                        Long.valueOf(ipid)
                                )
                        )
                )
                .build();
      }
      return RestProtoUtil.DELETE(uaipuri);
    }
    return false;
  }

  @Override
  public boolean addOrgSAMLAuth(long ZOID, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm) throws IAMException
  {
    // New SAML settings start with logout off, SAML enabled and domainless off.
    return updateOrgSAMLAuth(ZOID, samlLoginURL, samlLogoutURL, changePasswordURL, publicKey, algorithm, false, true, false);
  }
  
  public boolean addOrgSAMLAuth(long ZOID, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm, boolean isSamlLogoutEnabled) throws IAMException
  {
    return updateOrgSAMLAuth(ZOID, samlLoginURL, samlLogoutURL, changePasswordURL, publicKey, algorithm, isSamlLogoutEnabled, true, false);
  }
  
  @Override
  public boolean updateOrgSAMLAuth(long ZOID, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm) throws IAMException
  {
    // Flags that are not passed are carried over from the current Org. With no org, logout false,
    // SAML enabled true and domainless false are used.
    Org org = Util.ORGAPI.getOrg(ZOID);
    boolean isSamlLogoutEnabled = org != null ? org.getIsSamlLogoutEnabled() : false;
    boolean isSamlEnabled = org != null ? org.getIsSamlEnabled() : true;
    boolean isDomainless = org != null ? org.getIsDomainless() : false;
    return updateOrgSAMLAuth(ZOID, samlLoginURL, samlLogoutURL, changePasswordURL, publicKey, algorithm, isSamlLogoutEnabled, isSamlEnabled, isDomainless);
  }
  
  @Override
  public boolean updateOrgSAMLAuth(long ZOID, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm, boolean isSamlLogoutEnabled) throws IAMException
  {
    // Same carry-over as above for the two flags this overload lacks.
    Org org = Util.ORGAPI.getOrg(ZOID);
    boolean isSamlEnabled = org != null ? org.getIsSamlEnabled() : true;
    boolean isDomainless = org != null ? org.getIsDomainless() : false;
    return updateOrgSAMLAuth(ZOID, samlLoginURL, samlLogoutURL, changePasswordURL, publicKey, algorithm, isSamlLogoutEnabled, isSamlEnabled, isDomainless);
  }
  
  @Override
  public boolean updateOrgSAMLAuth(long ZOID, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm, boolean isSamlLogoutEnabled, boolean isSamlEnabled) throws IAMException
  {
    Org org = Util.ORGAPI.getOrg(ZOID);
    boolean isDomainless = org != null ? org.getIsDomainless() : false;
    return updateOrgSAMLAuth(ZOID, samlLoginURL, samlLogoutURL, changePasswordURL, publicKey, algorithm, isSamlLogoutEnabled, isSamlEnabled, isDomainless);
  }
  
  public boolean updateOrgSAMLAuth(long ZOID, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm, boolean isSamlLogoutEnabled, boolean isSamlEnabled, boolean isDomainless) throws IAMException
  {
    Org org = Util.ORGAPI.getOrg(ZOID);
    // The SAML service name comes from the current Org, or null when there is none.
    String servicename = org != null ? org.getSamlService() : null;
    return updateOrgSAMLAuth(ZOID, samlLoginURL, samlLogoutURL, changePasswordURL, publicKey, algorithm, isSamlLogoutEnabled, isSamlEnabled, isDomainless, servicename);
  }
  
  @Override
  public boolean updateOrgSAMLAuth(long ZOID, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm, boolean isSamlLogoutEnabled, boolean isSamlEnabled, boolean isDomainless, String servicename) throws IAMException
  {
    // The issuer is taken from the stored saml auth domain, or null when none is stored.
    AccountsProto.Account.AuthDomain.Saml saml = Util.ORGAPI.getSaml(String.valueOf(ZOID), "saml");
    String issuer = saml != null ? saml.getIssuer() : null;
    return updateOrgSAMLAuth(ZOID, samlLoginURL, samlLogoutURL, changePasswordURL, publicKey, algorithm, isSamlLogoutEnabled, isSamlEnabled, isDomainless, servicename, issuer);
  }
  
  public boolean updateOrgSAMLAuth(long ZOID, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm, boolean isSamlLogoutEnabled, boolean isSamlEnabled, boolean isDomainless, String servicename, String issuer) throws IAMException
  {
    // Every org-level overload ends on the auth domain named saml.
    return updateOrgSAMLAuth(ZOID, "saml", samlLoginURL, samlLogoutURL, changePasswordURL, publicKey, algorithm, isSamlLogoutEnabled, isSamlEnabled, isDomainless, servicename, issuer);
  }

  public boolean updateOrgSAMLAuth(long ZOID, String authDomain, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm, String issuer) throws IAMException
  {
    // For a named auth domain, the missing flags and service come from that domain's own Saml
    // record rather than from the Org.
    AccountsProto.Account.AuthDomain.Saml saml = Util.ORGAPI.getSaml(String.valueOf(ZOID), authDomain);
    boolean isSamlLogoutEnabled = saml != null ? saml.getIsSamlLogoutEnabled() : false;
    boolean isSamlEnabled = saml != null ? saml.getIsSamlEnabled() : true;
    boolean isDomainless = saml != null ? saml.getIsDomainless() : false;
    String servicename = saml != null ? saml.getSamlService() : null;
    return updateOrgSAMLAuth(ZOID, authDomain, samlLoginURL, samlLogoutURL, changePasswordURL, publicKey, algorithm, isSamlLogoutEnabled, isSamlEnabled, isDomainless, servicename, issuer);
  }
  
  @Override
  public boolean updateOrgSAMLAuth(long ZOID, String authDomain, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm, boolean isSamlLogoutEnabled, boolean isSamlEnabled, boolean isDomainless, String servicename, String issuer) throws IAMException
  {
    // No JIT attributes are sent by this overload.
    return updateOrgSAMLAuth(ZOID, authDomain, samlLoginURL, samlLogoutURL, changePasswordURL, publicKey, algorithm, isSamlLogoutEnabled, isSamlEnabled, isDomainless, servicename, issuer, null);
  }



    @Override
    public boolean updateOrgSAMLAuth(long ZOID, String authDomain,String samlLoginURL,String samlLogoutURL,String changePasswordURL,String publicKey,String algorithm,boolean isSamlLogoutEnabled, boolean isSamlEnabled, boolean isDomainless, String servicename, String issuer, JSONObject jitattributes) throws IAMException
    {
        // Partner admins pass. Both adding and updating log the invoker name addOrgSAMLAuth on
        // denial.
        validateCurrentUserRoleForAPIAccess(ZOID,"addOrgSAMLAuth",true);
        // A blank change-password URL falls back to the login URL.
        AccountsProto.Account.AuthDomain.Saml.Builder s = AccountsProto.Account.AuthDomain.Saml.newBuilder()
            .setAlgorithm(algorithm) 
            .setSamlLoginUrl(samlLoginURL)
            .setSamlPasswordUrl( IAMUtil.isValid(changePasswordURL)?changePasswordURL:samlLoginURL)
            .setPublicKey(publicKey)
            .setIsSamlLogoutEnabled(isSamlLogoutEnabled)
            .setIsSamlEnabled(isSamlEnabled)
            .setIsDomainless(isDomainless)
            ;
        // the logout URL, service and issuer are set only when given (a message field takes no null)
        if(samlLogoutURL != null) { s.setSamlLogoutUrl(samlLogoutURL); }
        if(servicename != null) { s.setSamlService(servicename); }
        if(issuer != null) { s.setIssuer(issuer); }
        // JIT attributes are stored as JSON text when Util.isValid accepts the object.
        if(Util.isValid(jitattributes))
        {
            s.setJitAttributes(jitattributes.toString());
        }
        // The auth domain is read with its SAML sub-resource to learn whether SAML already exists.
        // An auth domain without SAML marks the config as new before POSTonPUT.
        AccountsProto.Account.AuthDomain ad = (AccountsProto.Account.AuthDomain) RestProtoUtil.GET(Accounts.getAuthDomainURI(ZOID,authDomain).addSubResource(Accounts.RESOURCE.SAML.table()));
        if(ad != null)
        {
            if(!ad.hasSaml())
            {
                s.setIsNewSamlConfig(true);
            }
            RestProtoUtil.POSTonPUT(Accounts.getSamlURI(ZOID,authDomain),s.build());
        }
        else
        {
            s.setIsNewSamlConfig(true);
            // A missing auth domain is created with SAML as its only allowed login type and the
            // SAML config inside it, also marked new.
            RestProtoUtil.POST(Accounts.getAuthDomainURI(ZOID),AccountsProto.Account.AuthDomain.newBuilder()
                .setDomainName(authDomain)
                .setAllowedAuthTypes( AccountsUtil.getAllowedLoginTypes( 0, new AccountsConstants.AuthType[]{ AccountsConstants.AuthType.SAML}))
                .setSaml(s.build())
                .build()
                );
        }
        return true;
    }

    @Override
    public boolean deleteOrgSAMLAuth(long ZOID )throws IAMException
    {
        return deleteOrgSAMLAuth( ZOID , "saml" );
    }

    public boolean deleteOrgSAMLAuth(long ZOID,String authdomain )throws IAMException
    {
        // Partner admins pass. Only the SAML record under the auth domain is deleted, and the auth
        // domain itself stays.
        validateCurrentUserRoleForAPIAccess(ZOID,"deleteOrgSAMLAuth",true);
        return RestProtoUtil.DELETE(Accounts.getSamlURI( RestProtoUtil.getZAIDFromZOID(ZOID), authdomain));
    }
    public boolean updateOrgSAMLAuth(long ZOID,String samlLoginURL,String samlLogoutURL,String changePasswordURL,String publicKey,String algorithm,String issuer) throws IAMException
    {
        Org org = Util.ORGAPI.getOrg(ZOID);
        boolean isSamlLogoutEnabled = ( org != null)?org.getIsSamlLogoutEnabled():false;
        boolean isSamlEnabled = ( org != null)?org.getIsSamlEnabled():true;
        boolean isDomainless = ( org != null)?org.getIsDomainless():false;
        String serviceName = ( org != null)?org.getSamlService():null;
        // A blank issuer becomes null, so the builder leaves the issuer unset. Flags and service
        // come from the current Org with the same defaults as above.
        issuer = ( Util.isValid(issuer) )?(issuer):null;
        return this.updateOrgSAMLAuth(ZOID, samlLoginURL, samlLogoutURL, changePasswordURL, publicKey, algorithm, isSamlLogoutEnabled, isSamlEnabled, isDomainless, serviceName, issuer);
    }
    
    
    /**
     * Allows 1 to 62 characters of letters, digits, underscore, whitespace, dot or hyphen, matched
     * against the whole string. So acme corp.in matches, while acme* and a 63-character string do
     * not.
     */
    private static final Pattern SEARCHDOMAINPATTERN = Pattern.compile("[a-zA-Z0-9_\\s\\.-]{1,62}");
    public List<Org> getPartnersOrgs(long partnerZOID,String domainString,int startIndx,int limit) throws IAMException{
         
        // A search string outside the pattern gives O104. A null one lists every child.
        if(domainString != null && !(SEARCHDOMAINPATTERN.matcher(domainString).matches()) ){
            throw new IAMException(IAMException.IAMErrorCode.O104);
        }
        
        // api.partnerorg.limt caps limit at a default of 25, and -1 turns the cap off. Under the
        // default, limit 30 fails with O120 while 25 passes.
        int maximumreturnOrg = IAMUtil.getInt(AccountsConfiguration.getConfiguration("api.partnerorg.limt","25"));
        if( maximumreturnOrg != -1 ){
            if( limit > maximumreturnOrg ){
                throw new IAMException(IAMException.IAMErrorCode.O120);
            }
        }
        
        String parentzaid=String.valueOf(partnerZOID);
        List<Org> childOrg=new ArrayList<Org>();
        // Children are ZAID records whose parent ZAID equals the partner. A search string adds a
        // LIKE on the account name wrapped in *, so sales finds acme-sales-east.
        Criteria criteria=new Criteria(AgentResource.RESOURCE.PARENTZAID.PARENT_ZAID,parentzaid);
        
        if(domainString != null){
            criteria.and(new Criteria(AgentResource.RESOURCE.ACCOUNTNAME.ACCOUNT_NAME,Criteria.Comparator.LIKE,"*"+domainString+"*"));
        }
        
        try{
            // Results are sorted by account name, ascending, and paged by startIndx and limit
            // before each child is loaded as an Org.
            AgentResourceProto.ZAID childZaids[] = (AgentResourceProto.ZAID[])AgentResource.getZAIDURI().getQueryString()
                                .setOrderBy(AgentResource.RESOURCE.ACCOUNTNAME.table(),AgentResource.RESOURCE.ACCOUNTNAME.ACCOUNT_NAME.column(),true)
                                .addSubResource(AgentResource.RESOURCE.ACCOUNTNAME.table())
                                .setCriteria(criteria).setLimit(startIndx,limit)
                                                                        .build().GETS();
            if(childZaids == null){
               return null; 
            }
            for(AgentResourceProto.ZAID zaid : childZaids){
                long zoidsv=  IAMUtil.getLong(zaid.getZaid());
                Org or=Util.ORGAPI.getOrg(zoidsv);
                // A child that cannot be loaded is logged at INFO and skipped, so the list can be
                // shorter than limit.
                if(or != null){
                    childOrg.add(or);
                }
                else {
                    LOGGER.log(Level.INFO,"Child Org is Null"+zaid.getZaid());
                }
            }
            return childOrg;
        }
        catch(ResourceException e){
            LOGGER.log(Level.WARNING,"Exception while getting child zaid",e);
            // A ResourceException is logged at WARNING and rethrown as Z101 with its error
            // message.
            throw new IAMException( IAMException.IAMErrorCode.Z101,e.getErrorMessage());
        }
        
    }
    
    public List<OrgDomain> getPartnersOrgDomains(long partnerZOID,String domainString,int startIndx,int limit) throws IAMException{
         
        // Uses the same pattern check, limit cap and paged child search as getPartnersOrgs.
        if(domainString != null && !(SEARCHDOMAINPATTERN.matcher(domainString).matches()) ){
            throw new IAMException(IAMException.IAMErrorCode.O104);
        }
        
        int maximumreturnOrg = IAMUtil.getInt(AccountsConfiguration.getConfiguration("api.partnerorg.limt","25"));
        if( maximumreturnOrg != -1 ){
            if( limit > maximumreturnOrg ){
                throw new IAMException(IAMException.IAMErrorCode.O120);
            }
        }
    
        String parentzaid=String.valueOf(partnerZOID);
        List<OrgDomain> childOrg=new ArrayList<OrgDomain>();
        Criteria criteria=new Criteria(AgentResource.RESOURCE.PARENTZAID.PARENT_ZAID,parentzaid);
        
        if(domainString != null){
            criteria.and(new Criteria(AgentResource.RESOURCE.ACCOUNTNAME.ACCOUNT_NAME,Criteria.Comparator.LIKE,"*"+domainString+"*"));
        }
        
        QueryString zaidURi = AgentResource.getZAIDURI().getQueryString().setCriteria(criteria)
                              .setOrderBy(AgentResource.RESOURCE.ACCOUNTNAME.table(),AgentResource.RESOURCE.ACCOUNTNAME.ACCOUNT_NAME.column(),true)
                              .addSubResource(AgentResource.RESOURCE.ACCOUNTNAME.table())
                              .setLimit(startIndx,limit);
        try
        {
            AgentResourceProto.ZAID[] childZaids = (AgentResourceProto.ZAID[])zaidURi.build().GETS();
            if(childZaids == null)
            {
                return null; 
            }
            for( AgentResourceProto.ZAID zaid : childZaids )
            {
                Accounts.DomainURI duri = Accounts.getDomainURI(zaid.getZaid());
                // The search string also filters each child's domains by a LIKE on the domain
                // name, so a child whose account name matched may still add no domains.
                if(domainString != null){
                Criteria accCriteria = new Criteria(Accounts.RESOURCE.DOMAIN.DOMAIN,Criteria.Comparator.LIKE,"*"+domainString+"*");
                 duri =  duri.getQueryString().setCriteria(accCriteria).build();
                }
                AccountsProto.Account.Domain[] domains = (AccountsProto.Account.Domain[])duri.GETS();
                if(domains != null)
                {
                    for( AccountsProto.Account.Domain dom : domains )
                    {
                        // Each domain is converted. A null conversion is logged at INFO and left
                        // out.
                        OrgDomain ord = ProtoToZliteUtil.toOrgDomain(dom);
                        if(ord != null)
                        {
                            childOrg.add(ord);
                        }
                        else 
                        {
                            LOGGER.log(Level.INFO,"Child Org domain is Null"+zaid.getZaid());
                        }
                    }
                }
            }
            return childOrg;
        }
        catch(ResourceException e)
        {
            LOGGER.log(Level.WARNING,"Exception while getting child zaid",e);
            throw new IAMException( IAMException.IAMErrorCode.Z101,e.getErrorMessage());
        }
    }
    
    public boolean updatePartnersOrgEmail(long orgZAID,String newUserEmailId) throws IAMException{
       
       Org partnerOrg=getOrg(orgZAID);
       // The org's parent ZAID names the partner whose admins may change the contact's email.
       long partnerZAID=partnerOrg.getParentZAID();
       
       User currentUser=IAMUtil.getCurrentUser();
       // In effect, the current user must exist, be a partner admin and belong to that partner
       // org. Anyone else gets ACL01.
       if(currentUser != null && (currentUser == null || currentUser.isPartnerAdmin() && currentUser.getZOID() == partnerZAID)){
           // The new address must be valid (U104) and unused (U106, checked in lower case). Its
           // domain must not be one of this org's own domains (U133).
           if(newUserEmailId == null || !IAMUtil.isValidEmailId(newUserEmailId) ){
               throw new IAMException(IAMException.IAMErrorCode.U104);
           }
           if(Util.USERAPI.isEmailExist(newUserEmailId.toLowerCase())){
               throw new IAMException(IAMException.IAMErrorCode.U106);
           }
           
           String domain =  IAMUtil.getDomainFromEmail(newUserEmailId);
           OrgDomain od = Util.ORGAPI.getOrgDomain(domain);
           if(od != null)
           {
               long zoid = od.getZOID();
               if(zoid == orgZAID)
               {
                   throw new IAMException(IAMException.IAMErrorCode.U133);
               }
           }
           
           newUserEmailId=newUserEmailId.toLowerCase();
           // The org contact must exist and must not be confirmed (U134). The contact's email rows
           // are deleted, and the lower-cased address is posted as the primary, unverified email
           // with send.mail set.
           long zuid=partnerOrg.getOrgContact();
           User usr=Util.USERAPI.getUser(zuid);
           try{
               if(usr == null) {
                    throw new IAMException("Invalid user");
               }
               if(usr.isConfirmed()){
                   throw new IAMException(IAMException.IAMErrorCode.U134);
               }
               RestProtoUtil.DELETE(Accounts.getUserEmailURI(usr.getZaid(),zuid) );
               AccountsProto.Account.User.UserEmail userEmail = AccountsProto.Account.User.UserEmail.newBuilder()
                                     .setEmailId(newUserEmailId)
                                     .setIsPrimary(true)
                                     .setIsVerified(false).build();
               Accounts.getUserEmailURI(usr.getZaid(),zuid).addAttribute("send.mail", "true").POST(userEmail);      
               return true;
           }
           catch (ResourceException e) 
           {
               LOGGER.log(Level.WARNING,"Exception while Updating EmailAddress", e);
               throw new IAMException(IAMException.IAMErrorCode.Z101, e.getMessage());
           }
       }
       else{
           throw new IAMException(IAMException.IAMErrorCode.ACL01);
       }
    }

    public long addPartnersOrg(long partnerZOID,String orgName,String orgDisplayName,String domain,String userEmailId,String firstName,String lastName) throws IAMException{
        // Without a password, the one-time flag is false.
        return addPartnersOrg(partnerZOID, orgName, orgDisplayName, domain, userEmailId, null, firstName, lastName,false);
    }
    public long addPartnersOrg(long partnerZOID,String orgName,String orgDisplayName,String domain,String userEmailId,String password,String firstName,String lastName , boolean isOnetimePassword) throws IAMException{
          
        User currentUser=IAMUtil.getCurrentUser();
    // Same permission rule as updatePartnersOrgEmail: a partner admin of partnerZOID, otherwise
    // ACL01.
    if(currentUser != null && (currentUser == null || currentUser.isPartnerAdmin() && currentUser.getZOID() == partnerZOID)){
            if(domain == null)
            {
                throw new IAMException(IAMException.IAMErrorCode.O104);
            }
            
            String emailDomain = IAMUtil.getDomainFromEmail(userEmailId);
            // The contact's email domain may not equal the org domain, ignoring case (U133).
            if(emailDomain.equalsIgnoreCase(domain ))
            {
                throw new IAMException(IAMException.IAMErrorCode.U133);
            }

            // A domain ending in .projects.vendor.example is accepted as is. For
            // .business.vendor.example, only the part before that suffix is checked as a
            // sub-domain name, so acme.business.vendor.example checks acme. Any other domain must
            // be a valid external domain name.
            if (!domain.endsWith(".projects.vendor.example")) {
                if (domain.endsWith(".business.vendor.example")) {
                    if (!IAMUtil.isValidSubDomainName(domain.replaceAll(".business.vendor.example", ""))) {
                        throw new IAMException(IAMException.IAMErrorCode.O104);
                    }
                } else if (!IAMUtil.isValidExternalDomainName(domain)) {
                    throw new IAMException(IAMException.IAMErrorCode.O104);
                }
            }
            if(userEmailId == null || !IAMUtil.isValidEmailId(userEmailId) ){
                throw new IAMException(IAMException.IAMErrorCode.U104);
            }
             userEmailId = userEmailId.toLowerCase();
        // An address on a blocked email domain falls to the else branch and fails with U112. An
        // address already in use gives U106.
        if( !IAMUtil.isEmailHavingBlockedEmailDomain( userEmailId ) && !DCLUtil.isBlockedEmailDomain(userEmailId) ){
            
            if(Util.USERAPI.isEmailExist(userEmailId.toLowerCase()))
            {
               throw new IAMException(IAMException.IAMErrorCode.U106);
            }
            // The first user is created with status 1 and role 2, with the address as a primary,
            // unverified email.
            AccountsProto.Account.User.Builder userBuilder = AccountsProto.Account.User.newBuilder()
                    .setUserStatus( 1 )
                    .setUserRole( 2 )
                    ;
            AccountsProto.Account.User.UserEmail userEmail = AccountsProto.Account.User.UserEmail.newBuilder()
                    .setEmailId( userEmailId )
                    .setIsPrimary(true)
                    .setIsVerified(false).build();
            userBuilder.addUserEmail(userEmail);
            if(IAMUtil.isValid(firstName))
            {
                userBuilder.setFirstName(firstName);
            }
            if(IAMUtil.isValid(lastName))
            {
                userBuilder.setLastName(lastName);
            }
            if(Util.isValid(password))
            {
                // A supplied password must satisfy the partner org's password policy (PP100). It
                // is stored with the one-time flag.
                if(!CSPersistenceAPIImpl.isPasswordPolicyMatches(partnerZOID,password)){
                    throw new IAMException(IAMException.IAMErrorCode.PP100);
                }
                AccountsProto.Account.User.Password userPass = AccountsProto.Account.User.Password.newBuilder()
                        .setPassword(password)
                        .setIsOneTimePassword(isOnetimePassword)
                        .build();
                userBuilder.setPassword(userPass);        
            }
            String partnerZAID=String.valueOf(partnerZOID);
            // The org is an ORG-type account with the partner as its parent ZAID. Its domain is
            // primary, not registered-by, and carries a fresh UUID verification code.
            AccountsProto.Account.Builder ab = AccountsProto.Account.newBuilder()
                    .setAccountName(orgName)
                    .setDisplayName(orgDisplayName)
                    .setAccountType(AccountsConstants.AccountType.ORG.name())
                    .setIsEnabled(true)
                    .setParentZaid(partnerZAID)
                    ;
            if(domain != null)
            {
                String verCode = Util.generateDashFreeUUID();
                AccountsProto.Account.Domain d = AccountsProto.Account.Domain.newBuilder().setDomain(domain)
                        .setIsRegisteredByZoho(0)
                        .setVerificationCode(verCode)
                        .setIsPrimary(1)
                        .build();
                ab.addDomain(d);
            }
            ab.addUser(userBuilder);
            try 
            {
                // One POST with send.mail creates the account, domain and user together. The new
                // ZAID is returned as the org id.
                URI ouri = Accounts.getAccountURI().addAttribute("send.mail", "true").POST(ab.build());
                return Long.valueOf(ouri.getResourceInstance());
             }
            catch (ResourceException e) 
            {
                LOGGER.log(Level.WARNING, "Exception while adding  partner Org", e);
                throw new IAMException(IAMException.IAMErrorCode.Z101, e.getMessage());
            }
        }
        else{
            throw new IAMException(IAMException.IAMErrorCode.U112,IAMUtil.getBlockedEmailDomainsPattern()+" mail id cannot be added");
        }
    }
        else{
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }
    }
    public Collection<User> getOrgUsers(long ZOID, int start, int limit) throws IAMException {
        return Util.ORGAPI.getOrgUsers(ZOID, -1, start, limit);
    }

    @Override
    public Collection<User> getOrgUsers(long ZOID, int userStatus, int start, int limit) throws IAMException 
    {
        // start must be 0 or more, and limit must lie between 1 and the iterator threshold,
        // otherwise U122.
        if( start < 0 || limit <= 0 || ( limit > IAMUtil.getIteratorThreshold() ) )
        {
            throw new IAMException(IAMException.IAMErrorCode.U122);
        }
        return Util.ORGAPI.internalGetOrgUsers(ZOID, userStatus, start, limit);
    }

    @Override
    public Collection<User> internalGetOrgUsers(long ZOID, int userStatus, int start, int limit) throws IAMException
    {
        try
        {
            // -1 gives null. Status filtering follows getOrgUsersCount: 0 widens to 0, 5, 7 and 6,
            // and -1 selects 1, 0, 5, 7 and 6.
            if(ZOID == -1) return null;
            String zaid = String.valueOf(ZOID);
            Accounts.UserURI userUri = Accounts.getUserURI(zaid);
            if(userStatus != -1)
            {
                Criteria statusCri = new Criteria(Accounts.RESOURCE.USER.USER_STATUS,userStatus);
                if(userStatus == 0) {
                   statusCri = statusCri.or(Accounts.RESOURCE.USER.USER_STATUS, 5).
                           or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 7)).
                           or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 6));
                }
                userUri = userUri.getQueryString().setCriteria(statusCri).build();
            }
            else{
            Criteria cri = new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 1).
                    or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 0)).
                    or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 5)).
                    or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 7)).
                    or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 6));
                        
                 userUri = userUri.getQueryString().setCriteria(cri).build();
            }
            return ProtoToZliteUtil.toUsers(ZOID,userUri, start, limit);
        }
        catch(Exception ex)
        {
            if(ex instanceof IAMException)
            {
                throw (IAMException) ex;
            }
            else
            {
                throw new IAMException(IAMException.IAMErrorCode.Z101,ex);
            }
        } 
    }

    public Collection<UserLite> getOrgUserLites(long zoid, int start, int limit) throws IAMException {
        return Util.ORGAPI.getOrgUserLites(zoid, -1, start, limit);
    }

    @Override
    public Collection<UserLite> getOrgUserLites(long zoid, int userStatus, int start, int limit) throws IAMException {
        try
        {
            if(zoid == -1) return null;
            // The paging limits are the same as getOrgUsers, checked after the -1 test.
            if( start < 0 || limit <= 0 || limit > IAMUtil.getIteratorThreshold())
            {
               throw new IAMException(IAMException.IAMErrorCode.U122);
            }
            Accounts.UserURI userUri = Accounts.getUserURI( zoid );
            if(userStatus != -1){
                Criteria statusCri = new Criteria(Accounts.RESOURCE.USER.USER_STATUS,userStatus);
                if(userStatus == 0 ){
                   statusCri = statusCri.or(Accounts.RESOURCE.USER.USER_STATUS,5).
                           or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS,7)).
                           or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS,6));
                }
                userUri = userUri.getQueryString().setCriteria(statusCri).build();
            }
            else{
            Criteria cri = new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 1).
                    or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 0)).
                    or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 5)).
                    or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 7)).
                    or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 6));
                        
                userUri = userUri.getQueryString().setCriteria(cri).build();
            }
            
            userUri.addSubResource(Accounts.RESOURCE.USEREMAIL.table(),new Criteria(Accounts.RESOURCE.USEREMAIL.IS_PRIMARY,true));
            // Users come back with only their primary email, and each is converted to a UserLite
            // with the zoid. No rows gives null.
            AccountsProto.Account.User[] users = (AccountsProto.Account.User[]) RestProtoUtil.getAllMessages( userUri , start , limit);
            if(users == null || users.length <= 0){
                return null;
            }
            Collection<UserLite> userLites = new ArrayList<UserLite>(users.length);
                    
            for(AccountsProto.Account.User user : users)
            {
                UserLite u = ProtoToZliteUtil.toUserLite(zoid,user);
                userLites.add(u);
            }
            return userLites;
        }
        catch(Exception ex)
        {
            if(ex instanceof IAMException){
                throw (IAMException) ex;
            }else{
                throw new IAMException(IAMException.IAMErrorCode.Z101,ex);
            }
        }
        
    }
    
    @Override
    public Iterator<UserLite> getOrgUserLitesIterator(long zoid) throws IAMException {
        // Delegates with status -1 through Util.ORGAPI.
        return Util.ORGAPI.getOrgUserLitesIterator(zoid, -1);
    }

    @Override
    public Iterator<UserLite> getOrgUserLitesIterator(long zoid, int userSatus) throws IAMException {
        // Always throws. Callers of this class use the paged getOrgUserLites instead.
        throw new UnsupportedOperationException("VOIterator is not Supported here.");
    }

    public Iterator<Group> getOrgGroupsIterator(long ZOID) throws IAMException {
        throw new UnsupportedOperationException("VOIterator is not Supported here.");
    }

    public List<Group> getOrgGroups(long ZOID, int start, int limit) throws IAMException {
        // The same start and limit rule as getOrgUsers, else U122.
        if (start < 0 || limit <= 0 || limit > IAMUtil.getIteratorThreshold()) {
            throw new IAMException(IAMException.IAMErrorCode.U122);
        }
        return Util.ORGAPI.internalGetOrgGroups(ZOID, start, limit);
    }

    @Override
    public List<Group> internalGetOrgGroups(long ZOID, int start, int limit) throws IAMException {
        // -1 throws O101. Only IAM and DEPARTMENT groups are read, with sub-resources attached by
        // toOrgGroupURIWithSubResources.
        if (ZOID == -1) {
            throw new IAMException(IAMException.IAMErrorCode.O101, "Org ID cannot be -1");
        }
        try {
            Accounts.GroupURI guri = ProtoToZliteUtil.toOrgGroupURIWithSubResources(Accounts.getGroupURI(ZOID).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.GROUP.GROUP_TYPE, AccountsConstants.GroupType.IAM.getType()).or(Accounts.RESOURCE.GROUP.GROUP_TYPE, AccountsConstants.GroupType.DEPARTMENT.getType())).build());
            AccountsProto.Account.Group[] gs;
            // Paging applies only when both start and limit differ from -1. Otherwise all groups
            // are read in one call.
            if (start != -1 && limit != -1) {
                gs = RestProtoUtil.getAllMessages(guri, start, limit);
            } else {
                gs = RestProtoUtil.getAllMessages(guri);
            }
            if (gs == null) {
                return null;
            }
            List<Group> gList = new ArrayList<Group>(gs.length);
            for (AccountsProto.Account.Group g : gs) {
                gList.add(ProtoToZliteUtil.toGroup(g));
            }
            return gList;
        } catch (Exception ex) {
            if (ex instanceof IAMException) {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    public Iterator<User> getOrgUsersIterator(long zoid) throws IAMException {
        return Util.ORGAPI.getOrgUsersIterator(zoid, -1);
    }

    @Override
    public Iterator<User> getOrgUsersIterator(long zoid, int userSatus) throws IAMException {
        throw new UnsupportedOperationException("VOIterator is not Supported here.");
    }

    public Collection<UserLite> _getOrgUserLites(long zoid, Long[] zuids) throws IAMException {
        try {
            if (zoid == -1) {
                return null;
            }

            // Only the listed ZUIDs are read, each with its primary email. -1 or no matches give
            // null.
            Accounts.UserURI userUri = Accounts.getUserURI(zoid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USER.ZUID, Criteria.Comparator.IN, (Object[]) zuids)).build();
            userUri.addSubResource(Accounts.RESOURCE.USEREMAIL.table(), new Criteria(Accounts.RESOURCE.USEREMAIL.IS_PRIMARY, true));
            AccountsProto.Account.User[] users = RestProtoUtil.getAllMessages(userUri);

            if (users != null && users.length > 0) {
                Collection<UserLite> userLites = new ArrayList<>(users.length);
                for (AccountsProto.Account.User user : users) {
                    UserLite u = ProtoToZliteUtil.toUserLite(zoid, user);
                    userLites.add(u);
                }
                return userLites;
            }

        } catch (Exception ex) {
            if (ex instanceof IAMException) {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
        return null;
    }
    
    public boolean assignAsPartnerOrg(long zoid) throws IAMException {
        // -1 gives O101. Only IAMPartnerAdmin or IAMAdmininistrator may call, otherwise ACL01.
        if(zoid == -1) {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        User currentUser = IAMUtil.getCurrentUser();
        String[] roles = {"IAMPartnerAdmin","IAMAdmininistrator"};
        if(!Util.isUserinIAMRole(currentUser,roles)){
            throw new IAMException(IAMException.IAMErrorCode.ACL01); 
        }
        AccountsProto.Account acc = RestProtoUtil.GET(Accounts.getAccountURI(zoid));
        if(acc != null && acc.getIsEnabled()){
            // An org already under a partner cannot become one and returns false.
            if(Util.isValid(acc.getParentZaid())){
                return false;
            }
            // Both addresses default to the text an Unknown IP when there is no request. The
            // request's remote address and the remote user's IP are kept apart for the
            // notification mail.
            String ipAddress = "an Unknown IP";
            String remoteIp = "an Unknown IP";
            if(IAMUtil.getCurrentRequest()!=null){
               remoteIp = IAMUtil.getRemoteUserIPAddress(IAMUtil.getCurrentRequest()); 
               ipAddress = IAMUtil.getCurrentRequest().getRemoteAddr();
            }
            try {
                // The current type, lower-cased, must not be listed in PARTNER_ACCOUNT_TYPES, and
                // checkPersonalAccount must not return -1. Then the type becomes PARTNER and a
                // notification mail is sent. Failing the check logs at INFO and returns false.
                if(acc != null && !AccountsConfiguration.PARTNER_ACCOUNT_TYPES.checkCommaSpearatedList(acc.getAccountType().toLowerCase(),false) && RestProtoUtil.checkPersonalAccount(acc)!=-1L){
            
                    Accounts.getAccountURI(zoid + "").PUT(AccountsProto.Account.newBuilder().setAccountType(AccountsConstants.AccountType.PARTNER.name()).build());
                    sendAddPartnerOrgNotifyMail(currentUser, zoid, acc.getAccountName(), acc.getDisplayName(), ipAddress, remoteIp);
                    return true;
                }
                else {
                    LOGGER.log(Level.INFO,"ERROR - Unable to assign as partner . ZOID is {0}, acc Type is {1}, currentUser is {2}",new Object[]{zoid,acc!=null?acc.getAccountType():"NULL",currentUser});
                }
            } catch (ResourceException e) {
                throw new IAMException(IAMException.IAMErrorCode.Z101, e.getErrorMessage());
            }
        }
        return false;
    }
    
    public boolean removePartnerOrg(long partnerzoid) throws IAMException {
        if(partnerzoid == -1) {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        
        // 01. validate role
        User currentUser = IAMUtil.getCurrentUser();
        // Any of the three partner or admin roles may call, otherwise ACL01.
        String[] roles = {"IAMPartnerAdmin", "IAMAdmininistrator", "IAMPartnerModerator"};
        if (!Util.isUserinIAMRole(currentUser, roles)) {
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }
        
        // 02. validate if user is partner org
        AccountsProto.Account acc = RestProtoUtil.GET(Accounts.getAccountURI(partnerzoid));
        // The account must exist and have exactly the type PARTNER, otherwise ZP102.
        if (acc == null || !acc.getAccountType().equals(AccountsConstants.AccountType.PARTNER.name())) {
            throw new IAMException(IAMException.IAMErrorCode.ZP102);
        }
            
        try {
            // 03. remove parentzaid from child orgs
            AgentResourceProto.ZAID.ParentZAID parent[] = AgentResource.getParentZAIDURI("_@DOUBLE_SLASH@", partnerzoid).GETS();
            // Each child is unlinked through removeOrgFromPartner, which runs its own permission
            // check for each child. An exception stops before the type is reset, leaving only the
            // children handled so far unlinked.
            if (parent != null && parent.length > 0 ) {
                for (AgentResourceProto.ZAID.ParentZAID ZAID1 : parent) {
                    removeOrgFromPartner(partnerzoid, Util.getLong(ZAID1.getZaid()));
                }
            }

            // 04. reset as org
            Accounts.getAccountURI(partnerzoid).PUT(AccountsProto.Account.newBuilder().setAccountType(AccountsConstants.AccountType.ORG.name()).build());
        } catch (ResourceException re) {
            LOGGER.log(Level.WARNING, "Could not remove partner org " + partnerzoid, re);
            throw new IAMException(IAMException.IAMErrorCode.Z101, re.getErrorMessage());
        }

        return true;
    }

    public boolean assignOrgUnderPartner(long partnerZoid, long userZoid) throws IAMException {

        // -1 for either id gives O101.
        if (partnerZoid == -1 || userZoid == -1) {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        User currentUser = IAMUtil.getCurrentUser();
        String[] iamAdminRole = {"IAMAdmininistrator"};
        String[] roles = {"IAMPartnerAdmin","IAMPartnerModerator"};
        // Partner admins and moderators pass when their own org differs from the partner.
        // IAMAdmininistrator always passes, and anyone else gets ACL01.
        if ((Util.isUserinIAMRole(currentUser, roles) && currentUser != null && (currentUser.getZOID() != partnerZoid))
                || Util.isUserinIAMRole(currentUser, iamAdminRole)) {
            String userZaid = String.valueOf(userZoid), partnerZaid = String.valueOf(partnerZoid);
            AccountsProto.Account acc = RestProtoUtil.GET(Accounts.getAccountURI(userZaid));
            AccountsProto.Account partnerAcc = null;
            if (acc != null && acc.getIsEnabled()) {
                partnerAcc = RestProtoUtil.GET(Accounts.getAccountURI(partnerZaid));
                if (partnerAcc != null && partnerAcc.getIsEnabled()) {
                    try {
                        // Both accounts must be enabled. The partner's type must be listed in
                        // PARTNER_ACCOUNT_TYPES, the org's must not, and checkPersonalAccount must
                        // not return -1. An org that already has a parent returns false instead of
                        // being moved.
                        if (AccountsConfiguration.PARTNER_ACCOUNT_TYPES.checkCommaSpearatedList(partnerAcc.getAccountType().toLowerCase(), false) && !AccountsConfiguration.PARTNER_ACCOUNT_TYPES.checkCommaSpearatedList(acc.getAccountType().toLowerCase(), false) && RestProtoUtil.checkPersonalAccount(acc) != -1L) {
                            if (Util.isValid(acc.getParentZaid())) {
                                return false;
                            }
                            Accounts.getAccountURI(userZaid).PUT(AccountsProto.Account.newBuilder().setParentZaid(partnerZaid).build());
                            return true;
                        }
                    } catch (ResourceException e) {
                        throw new IAMException(IAMException.IAMErrorCode.Z101, e.getErrorMessage());
                    }
                }
            }

            return false;
        }
        throw new IAMException(IAMException.IAMErrorCode.ACL01);
    }

    public boolean removeOrgFromPartner(long partnerZoid, long userZoid) throws IAMException {
        User currentUser = IAMUtil.getCurrentUser();
        // Partner admins of this partner and org admins of the child pass directly. Anyone else
        // needs one of the three IAM roles, otherwise ACL01.
        if ((currentUser == null || (!(currentUser.isPartnerAdmin() && currentUser.getZOID() == partnerZoid)) && !(currentUser.isOrgAdmin() && currentUser.getZOID() == userZoid))) {
            String[] roles = {"IAMPartnerAdmin","IAMPartnerModerator", "IAMAdmininistrator"};
            if (!Util.isUserinIAMRole(currentUser, roles)) {
                throw new IAMException(IAMException.IAMErrorCode.ACL01); 
            }
        }
        try {
            String userZaid = String.valueOf(userZoid);
            String partnerZaid = String.valueOf(partnerZoid);
            AccountsProto.Account acc = Accounts.getAccountURI(userZaid).GET();
            AccountsProto.Account partnerAcc = Accounts.getAccountURI(partnerZaid).GET();
            // The link is cleared by writing an empty parent ZAID, and only when the partner has a
            // listed partner type and the child's parent is exactly this partner. Otherwise false.
            if (acc != null && AccountsConfiguration.PARTNER_ACCOUNT_TYPES.checkCommaSpearatedList(partnerAcc.getAccountType().toLowerCase(),false)) {
                if (Util.isValid(acc.getParentZaid()) && acc.getParentZaid().equals(partnerZaid)) {
                    Accounts.getAccountURI(userZaid).PUT(AccountsProto.Account.newBuilder().setParentZaid("").build());
                    return true;
                }
            }
        } catch (ResourceException e) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, e.getErrorMessage());
        }

        return false;
    }
    
    @Override
    public long getChildOrgCount(long partnerZoid) throws IAMException {
        // Counts ZAID records whose parent ZAID is the partner.
        Criteria c = new Criteria(AgentResource.RESOURCE.PARENTZAID.PARENT_ZAID, (Object) partnerZoid);
        QueryString zaidURi = AgentResource.getZAIDURI().getQueryString().setCriteria(c);
        return RestProtoUtil.COUNT(zaidURi.build());
    }
    
    private void sendAddPartnerOrgNotifyMail(User currentUser,long zoid,String orgName,String orgDispName,String ipAddress, String remoteIP) throws IAMException {
        try{
            // Nothing is sent unless enable.adminoperation.notify.email is true. The mail goes
            // from the admin address to NOTIFY_EMAIL, and any failure is logged at WARNING and
            // never thrown.
            if (!"true".equals(AccountsConfiguration.getConfiguration("enable.adminoperation.notify.email", "false"))) {
                return;
            }
            String toAddress = (String)AccountsConfiguration.NOTIFY_EMAIL.getValue();
            String subject = "New partner partner ORG added in "+Util.getIAMURL();
            Org org = Util.ORGAPI.getOrg(zoid);
            User user = Util.USERAPI.getUser(org.getOrgContact());
            String contactEmail = (user!=null)?user.getPrimaryEmail():"Org Contact Null";
            

            // ipAddress is the address the request came from directly, remoteIP the remote user's address
            String message = "Hi,<br><br><b>"+escapeHtml(currentUser.getPrimaryEmail())+"</b> has added an new partner ORG in "+Util.getIAMURL()+" from "+escapeHtml(remoteIP)+" via "+escapeHtml(ipAddress)+" on "+(new Date())+".<br><br>";
            message+="Org Contact Email : <b>"+escapeHtml(contactEmail)+"</b>("+org.getOrgContact()+")";
            message+="<br>Org Name : <b>"+escapeHtml(orgName)+"</b>("+zoid+")";
            message+="<br> Org Display Name : <b>"+escapeHtml(orgDispName)+"</b>";

            message += "<br><br> Thanks,<br>Zoho Accounts Team.<br><br>This e-mail is generated from Zoho Accounts.";

            SendMail.sendMAIL(Util.getAdminEmailId(), toAddress, subject, message);
         } catch (Exception e) {
            LOGGER.log(Level.WARNING, null, e);
        }
    }

    /**
     * String.valueOf turns null into the text "null" so the method never throws; quotes are
     * escaped too, making the result usable in attribute values as well as text. For example, a<b
     * becomes a&lt;b.
     */
    private static String escapeHtml(String value) {
        // For example, Tom & "Jerry" becomes Tom &amp; &quot;Jerry&quot;. The builder starts at
        // the input's length and grows as entities are added.
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }


    private void validateCurrentUserRoleForAPIAccess(long ZOID, String invokerMethod, boolean isPartnerAdminAllowed) throws IAMException {
        // This shorter form never accepts IAMSupportAdmin.
        validateCurrentUserRoleForAPIAccess(ZOID, invokerMethod, isPartnerAdminAllowed, false/*isSupportAdminCheckNeeded*/);
    }

    /**
     * Check whether current user has either OrgAdmin or IAMAdmin role to call a
     * API Method.
     *
     * @param ZOID the org being accessed
     * @param invokerMethod Method or Function name who calls the API
     * @param isPartnerAdminAllowed set to true if partner admin is allowed
     * @param isSupportAdminCheckNeeded set to true if support admin role is required 
     * @throws IAMException
     */
    private void validateCurrentUserRoleForAPIAccess(long ZOID, String invokerMethod, boolean isPartnerAdminAllowed, boolean isSupportAdminCheckNeeded) throws IAMException {
        User currentUser = IAMUtil.getCurrentUser();
        // An org admin of the requested org passes at once. Otherwise, when partner admins are
        // allowed, a partner admin passes if the org's parent ZAID is the admin's own org.
        if (currentUser == null || (!(currentUser.isOrgAdmin() && currentUser.getZOID() == ZOID))) {
            boolean result = false;
            Org apiOrg = null;
            if (isPartnerAdminAllowed) {
                apiOrg = Util.ORGAPI.getOrg(ZOID);
                result = (currentUser != null && (currentUser.isPartnerAdmin()) && apiOrg.getParentZAID() == currentUser.getZOID());
            }

            if (!result) {
                apiOrg = isPartnerAdminAllowed ? apiOrg : Util.ORGAPI.getOrg(ZOID);
                // An org whose contact is -1 lets the caller pass this check.
                if (apiOrg != null && apiOrg.getOrgContact() == -1) {
                    result = true;
                }
            }

            // Finally the caller must hold IAMAdmininistrator, or IAMSupportAdmin as well when
            // requested. Otherwise the denial is logged with the invoker name and ZOID, and ACL01
            // is thrown.
            String[] roles = {"IAMAdmininistrator"};
            if (isSupportAdminCheckNeeded) {
                roles = "IAMAdmininistrator,IAMSupportAdmin".split(",");
            }
            if (!result && !Util.isUserinIAMRole(currentUser, roles)) {
                // this is unrecoverable exception
                LOGGER.log(Level.INFO, "ERROR - API Access Denied for current user role. InvokerMethod is {0}, RequestedZOID is {1}, currentUser is {2}", new Object[]{invokerMethod, ZOID, currentUser});
                throw new IAMException(IAMException.IAMErrorCode.ACL01);
            }
        }
    }
    
    /**
     * Collects service-org membership data for a user. For a non-org user it covers the user's own
     * service orgs. For an org super admin it covers every service org of every user in the org.
     */
    public CentralOrgData getOrgConflictData(long zuid) throws IAMException {
        long start = System.currentTimeMillis();
        User user = Util.USERAPI.getUser(zuid);
        if (user == null) {
            throw new IAMException(IAMException.IAMErrorCode.U101);
        }
        CentralOrgData cod = new CentralOrgData(user.getZUID(), user.getZOID());
        // One cache map is shared by all loadMembersZOIDs calls in this run, so ZUID-to-ZOID
        // results are reused across service orgs.
        Map<Long, Long> zuidZoidCacheMap = new HashMap<Long, Long>();
        if (!user.isOrgUser()) {
            List<ServiceOrg> sorgs = ServiceOrgUtil.getUserServiceOrgs(zuid);
            // A non-org user with no service orgs gives null instead of empty data.
            if (sorgs == null) {
                return null;
            }
            LOGGER.log(Level.FINE, "{0} user part of {1} no of zsoids", new Object[]{zuid, sorgs.size()});
            LOGGER.log(Level.FINER, "All ServiceOrgs of an User. ZUID : {0}, ServiceOrgs : {1}", new Object[]{zuid, sorgs});
            for (ServiceOrg sorg : sorgs) {
                ServiceOrgData sod = new ServiceOrgData(sorg);
                cod.addServiceOrgData(CentralOrgUtil.loadMembersZOIDs(sod, zuidZoidCacheMap));
            }
        } else {
            long zoid = user.getZOID();
            // A user who is not an org super admin gets CORG102. An org with more users than
            // CENTRALORG_CONFLICT_FINDER_USERS_THRESHOLD gets CORG103 before any service org is
            // read.
            if (!user.isOrgSuperAdmin()) {
                LOGGER.log(Level.FINE, "Non Org SuperAdmin tries to convert Central Org. ZUID: {0}, Role : {1}", new Object[]{zuid, user.getUserRole()});
                throw new IAMException(IAMException.IAMErrorCode.CORG102);
            }
            long usersCount = Util.ORGAPI.getOrgUsersCount(zoid);
            if (usersCount > AccountsConfiguration.CENTRALORG_CONFLICT_FINDER_USERS_THRESHOLD.toIntValue()) {
                LOGGER.log(Level.FINE, "Org has more no of users to find conflicts: {0}", usersCount);
                throw new IAMException(IAMException.IAMErrorCode.CORG103);
            }
            LOGGER.log(Level.FINE, "Gonna check conflict in user''s ServiceOrg for {0} users. ZOID : {1}", new Object[]{usersCount, zoid});
            List<Long> validatedZsoids = new ArrayList<Long>();
            Iterator<UserLite> orgUsers = Util.ORGAPI.getOrgUserLitesIterator(zoid);
            while (orgUsers.hasNext()) {
                UserLite u = orgUsers.next();
                List<ServiceOrg> sorgs = ServiceOrgUtil.getUserServiceOrgs(u.getZuid());
                if (sorgs != null) {
                    for (ServiceOrg sorg : sorgs) {
                        // A service org shared by several users is processed only once, tracked by
                        // ZSOID in validatedZsoids.
                        if (validatedZsoids.contains(sorg.getZSOID())) {
                            continue;
                        }
                        validatedZsoids.add(sorg.getZSOID());
                        ServiceOrgData sod = new ServiceOrgData(sorg);
                        cod.addServiceOrgData(CentralOrgUtil.loadMembersZOIDs(sod, zuidZoidCacheMap));
                    }
                } else {
                    LOGGER.log(Level.FINE, "No ServiceOrgs found for User : {0}", u.getZuid());
                }
            }
        }
        LOGGER.log(Level.FINE, "Total time taken to check conflicts : {0}ms. ZUID : {1}, ZOID : {2}", new Object[]{System.currentTimeMillis() - start, zuid, user.getZOID()});
        return cod;
    }
    
    public boolean isAllowedToCreateAppAccount(long zuid, String serviceName, int orgType) throws IAMException {
        User user = IAMProxy.getInstance().getUserAPI().getUser(zuid);
        String origServiceName = serviceName;
        // Only users of a closed central org are restricted. Everyone else gets true.
        if (user.isCentralOrgUser()) {
            OrgPolicy op = IAMProxy.getInstance().getOrgAPI().getOrgPolicy(user.getZOID());
            if(op != null && op.isClosedCentralOrg()){
                // Super admins are allowed. For others, orgType is mapped to a service name when
                // OrgType knows it, and creation is allowed only when that service is not
                // supported in the central org. A refusal is logged with the original service
                // name.
                boolean isAllowed = user.isOrgSuperAdmin();
                if (!isAllowed) {
                    AccountsConstants.OrgType sot = AccountsConstants.OrgType.valueOf(orgType, true, false);
                    if (sot != null) {
                        serviceName = sot.getServiceName();
                    }
                    boolean isSupportedService = CSPersistenceAPIImpl.isServiceSupportedInCentralOrg(user.getZOID(), zuid, serviceName);
                    if (!isSupportedService) {
                        isAllowed = true;
                    }
                }
                if (!isAllowed) {
                    LOGGER.log(Level.WARNING, "Not allowed to directly create AppAccount. ZOID : {0}, ZUID : {1}, Service Name : {2}, Org Type : {3}", new Object[]{user.getZOID(), user.getZUID(), origServiceName, orgType});
                }
                return isAllowed;
            }
        }
        return true;
    }
    
    public boolean associateServiceOrgToOrg(int orgType, long zsoid, int orgAdminZuid) throws IAMException {
        User user = IAMProxy.getInstance().getUserAPI().getUser(orgAdminZuid);
        // CORG104 is thrown only when the user is neither a central-org user nor an org super
        // admin. The migration itself is delegated to the service-org API.
        if (!user.isCentralOrgUser() && !user.isOrgSuperAdmin()) {
            throw new IAMException(IAMException.IAMErrorCode.CORG104);
        }
        return IAMProxy.getInstance().getServiceOrgAPI().migrateToOrg(orgType, zsoid, orgAdminZuid);
    }

    public List<Long> getEmailIDInvitedOrgs(String emailId, int org_type) throws IAMException {
        List<Long> orgIDs = new ArrayList<>();
        AccountsInternalProto.InvitedUserDetails[] invitedUserDetails_orgtype;
        // A blank address gives null. Rows matching both address and org type are read, and each
        // org id string is parsed into the list. No rows, or a ResourceException logged at
        // WARNING, give null.
        if (!Util.isValid(emailId)) {
            return null;
        }

        try {

            Criteria invitedUserOrgcriteria = new Criteria(AccountsInternal.RESOURCE.INVITEDUSERDETAILS.EMAIL_ID, Criteria.Comparator.EQUALS, emailId).and(AccountsInternal.RESOURCE.INVITEDUSERDETAILS.ORG_TYPE, Criteria.Comparator.EQUALS,
                    org_type);

            invitedUserDetails_orgtype = AccountsInternal.getInvitedUserDetailsURI().
                    getQueryString().setCriteria(invitedUserOrgcriteria)
                    .build()
                    .GETS();

            if (invitedUserDetails_orgtype == null || invitedUserDetails_orgtype.length <= 0) {
                return null;
            }

            for (AccountsInternalProto.InvitedUserDetails invitedUserOrg : invitedUserDetails_orgtype) {
                orgIDs.add(Long.valueOf(invitedUserOrg.getOrgId()));
            }

            return orgIDs;

        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception occured while getting the  user invited orgs" + emailId, e);

        }

        return null;

    }

    public boolean addInvitedEmailId(String emailId, long orgId, int orgType) throws IAMException {
        // Delegates with status -1, which addInvitedUserDetail stores as 1, and with no extra
        // data.
        return addInvitedUserDetail(orgType, orgId, emailId, -1, null);
    }

    public boolean deleteInviteEmailIdOrg(String emailId, long orgId) throws IAMException {
        // Needs a valid address and an id other than -1. Every row with that address and org id is
        // deleted, whatever its org type.
        if (IAMUtil.isValidEmailId(emailId) && orgId != -1) {
            Criteria criteria = new Criteria(AccountsInternal.RESOURCE.INVITEDUSERDETAILS.EMAIL_ID, Criteria.Comparator.EQUALS, emailId).and(AccountsInternal.RESOURCE.INVITEDUSERDETAILS.ORG_ID, Criteria.Comparator.EQUALS, orgId);
            AccountsInternal.InvitedUserDetailsURI deleteuri = AccountsInternal.getInvitedUserDetailsURI().getQueryString().setCriteria(criteria).build();
            return RestProtoUtil.DELETE(deleteuri);
        }
        return false;
    }

    public boolean addInvitedUserDetail(int orgType, long orgId, String emailId, int status, String argsData) throws IAMException {

        // Needs a valid address and an org type other than -1, otherwise false.
        if (!(IAMUtil.isValidEmailId(emailId) && orgType != -1)) {
            return false;
        }

        AccountsInternal.InvitedUserDetailsURI uri = AccountsInternal.getInvitedUserDetailsURI();

        AccountsInternalProto.InvitedUserDetails.Builder invitedUsersB = AccountsInternalProto.InvitedUserDetails.newBuilder().setEmailId(emailId).setOrgId(String.valueOf(orgId)).setOrgType(orgType).setInvitationTime(System.currentTimeMillis());
        // Status -1 or anything above 1 is stored as 1. So 0 stays 0, 1 stays 1, and 2 or -1
        // become 1. The invitation time is the current clock.
        invitedUsersB.setStatus((status != -1 && status <= 1) ? status : 1);

        if (Util.isValid(argsData)) {
            invitedUsersB.setArgsData(argsData);
        }

        RestProtoUtil.POST(uri, invitedUsersB.build());

        return true;
    }

    public boolean updateInvitedUserDetail(int orgType, long orgId, String emailId, int status, String argsData) throws IAMException {

        // Needs a valid address, plus a status other than -1 or non-null data. Only the fields
        // given are written, to every row matching the address and org id.
        if (IAMUtil.isValidEmailId(emailId) && (status != -1 || argsData != null)) {

            AccountsInternalProto.InvitedUserDetails.Builder invitedUsersB = AccountsInternalProto.InvitedUserDetails.newBuilder();

            if (status != -1) {
                invitedUsersB.setStatus(status);
            }
            if (argsData != null) {
                invitedUsersB.setArgsData(argsData);
            }
            Criteria criteria = new Criteria(AccountsInternal.RESOURCE.INVITEDUSERDETAILS.EMAIL_ID, emailId).and(AccountsInternal.RESOURCE.INVITEDUSERDETAILS.ORG_ID, orgId);
            URI uri = AccountsInternal.getInvitedUserDetailsURI().getQueryString().setCriteria(criteria).build();
            RestProtoUtil.PUT(uri, invitedUsersB.build());

            return true;
        }

        return false;
    }

    public AccountsProto.Account.Invitation getInvitedUserDetails(int orgType, long orgId, String emailId) throws IAMException {

        // A blank address or a -1 id gives null. The one row matching org id, type and address is
        // converted to an Invitation.
        if (!Util.isValid(emailId) || orgId == -1) {
            return null;
        }
        Criteria criteria = new Criteria(AccountsInternal.RESOURCE.INVITEDUSERDETAILS.ORG_ID, orgId).and(AccountsInternal.RESOURCE.INVITEDUSERDETAILS.ORG_TYPE, orgType).and(AccountsInternal.RESOURCE.INVITEDUSERDETAILS.EMAIL_ID, emailId);

        AccountsInternal.InvitedUserDetailsURI uri = AccountsInternal.getInvitedUserDetailsURI().getQueryString().setCriteria(criteria).build();
        AccountsInternalProto.InvitedUserDetails invDetails = (AccountsInternalProto.InvitedUserDetails) RestProtoUtil.GET(uri);

        return ProtoToZliteUtil.toInvitation(invDetails);
    }

    public List<AccountsProto.Account.Invitation> getInvitedUserDetails(int orgType, long orgId, String[] emailIds) throws IAMException {
        return _getInvitedUserDetails(orgType, orgId, emailIds);
    }

    public List<AccountsProto.Account.Invitation> _getInvitedUserDetails(int orgType, long orgId, String[] emailIds) throws IAMException {
        // A null or empty array gives null. Rows for the org and type whose address is in the
        // array are converted in the order returned.
        if (emailIds == null || emailIds.length < 1) {
            return null;
        }
        Criteria criteria = new Criteria(AccountsInternal.RESOURCE.INVITEDUSERDETAILS.ORG_ID, orgId).and(AccountsInternal.RESOURCE.INVITEDUSERDETAILS.ORG_TYPE, orgType);
        criteria.and(AccountsInternal.RESOURCE.INVITEDUSERDETAILS.EMAIL_ID, Criteria.Comparator.IN, emailIds);
        AccountsInternal.InvitedUserDetailsURI uri = AccountsInternal.getInvitedUserDetailsURI().getQueryString().setCriteria(criteria).build();
        AccountsInternalProto.InvitedUserDetails[] invDetails = (AccountsInternalProto.InvitedUserDetails[]) RestProtoUtil.getAllMessages(uri);

        if (invDetails == null) {
            return null;
        }

        List<AccountsProto.Account.Invitation> invList = new ArrayList<AccountsProto.Account.Invitation>(invDetails.length);

        for (AccountsInternalProto.InvitedUserDetails invDet : invDetails) {
            invList.add(ProtoToZliteUtil.toInvitation(invDet));
        }

        return invList;
    }

    public List<AccountsProto.Account.Invitation> getAllInvitedUserDetails(int orgType, long orgId) throws IAMException {

        return getAllInvitedUserDetails(orgType, orgId, -1);
    }

    public List<AccountsProto.Account.Invitation> getAllInvitedUserDetails(int orgType, long orgId, int status) throws IAMException {
        // Status -1 leaves out the status filter, so every row for the org and type is returned.
        Criteria criteria = new Criteria(AccountsInternal.RESOURCE.INVITEDUSERDETAILS.ORG_ID, orgId).and(AccountsInternal.RESOURCE.INVITEDUSERDETAILS.ORG_TYPE, orgType);

        if (status != -1) {
            criteria.and(AccountsInternal.RESOURCE.INVITEDUSERDETAILS.STATUS, status);
        }
        AccountsInternal.InvitedUserDetailsURI uri = AccountsInternal.getInvitedUserDetailsURI().getQueryString().setCriteria(criteria).build();
        AccountsInternalProto.InvitedUserDetails[] invDetails = (AccountsInternalProto.InvitedUserDetails[]) RestProtoUtil.getAllMessages(uri);

        if (invDetails == null) {
            return null;
        }

        List<AccountsProto.Account.Invitation> invList = new ArrayList<AccountsProto.Account.Invitation>(invDetails.length);

        for (AccountsInternalProto.InvitedUserDetails invDet : invDetails) {
            invList.add(ProtoToZliteUtil.toInvitation(invDet));
        }

        return invList;
    }

    public boolean restoreDeletedUsers(int orgType, long zid, String serviceName, Long[] zuids, boolean skipIfMemberNotPresent) throws IAMException {
        LOGGER.log(Level.INFO, "Gonna restore completely deleted users from DB when the deleted user present in AppAccount / ServiceOrg.");
        LOGGER.log(Level.INFO, "Gonna validate and add the users which are all deleted completely. ORG TYPE ::: {0}, ZID ::: {1}, ZUIDS ::: {2}", new Object[] {orgType, zid, zuids != null ? Arrays.asList(zuids) : "~NULL~"});
        // Returns false for no ZUIDs, an org type of -1, or an app-account type without a service
        // name.
        if (zuids == null || zuids.length == 0 || orgType == -1 || (AccountsConstants.OrgType.isAppAccountType(orgType) && serviceName == null)) {
            return false;
        }

        // App-account types find the ZAID from the ZAAID. Other types restore into CLOSED_ACCOUNT.
        String zaid = AccountsConstants.OrgType.isAppAccountType(orgType) ? RestProtoUtil.getZAIDFromZAAID(zid) : AccountsConstants.CLOSED_ACCOUNT;
        List<Long> zuidList = new ArrayList<>(zuids.length);

        // Members are read from the app account or from the service org, limited to the given
        // ZUIDs.
        if (AccountsConstants.OrgType.isAppAccountType(orgType)) {
            Accounts.AccountMemberURI accMemUri = Accounts.getAccountMemberURI(zaid, zid, orgType).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.ZID, Criteria.Comparator.IN, (Object[]) zuids)).build();
            AccountsProto.Account.AppAccount.AppAccountService.AccountMember[] accMembers = (AccountsProto.Account.AppAccount.AppAccountService.AccountMember[]) RestProtoUtil.getAllMessages(accMemUri);
            if (accMembers != null) {
                for (AccountsProto.Account.AppAccount.AppAccountService.AccountMember accMember : accMembers) {
                    long memberZuid = IAMUtil.getLong(accMember.getZid());
                    zuidList.add(memberZuid);
                }
            }
        } else {
            int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType);
            AccountsInternal.ServiceOrgMemberURI servOrgMemUri = AccountsInternal.getServiceOrgMemberURI(orgOrgType, zid, orgType).getQueryString().setCriteria(new Criteria(AccountsInternal.RESOURCE.SERVICEORGMEMBER.ZUID, Criteria.Comparator.IN, (Object[]) zuids)).build();
            AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember[] serviceOrgMembers = (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember[]) RestProtoUtil.getAllMessages(servOrgMemUri);
            if (serviceOrgMembers != null) {
                for (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember serviceOrgMember : serviceOrgMembers) {
                    long memberZuid = IAMUtil.getLong(serviceOrgMember.getZuid());
                    zuidList.add(memberZuid);
                }
            }
        }

        // Unless skipping, every given ZUID must be a member. For ZUIDs 11, 12 and 13 with members
        // 11 and 12, the sizes differ and A102 is thrown.
        if (!skipIfMemberNotPresent && (zuids.length != zuidList.size())) {
            throw new IAMException(IAMException.IAMErrorCode.A102);
        }
        if (zuidList.isEmpty()) {
            return true;
        }

        // Users that still exist are taken off the list, leaving only members with no user record.
        // With 11 existing, only 12 is restored.
        List<User> users = IAMProxy.getInstance().getUserAPI().getUsers(zuidList.toArray(new Long[zuidList.size()]));

        // Keep only the members whose user record no longer exists
        if (users != null) {
            for (User user : users) {
                long memberZuid = user.getZUID();
                zuidList.remove(Long.valueOf(memberZuid));
            }
        }

        if(!zuidList.isEmpty()) {
            for (Long zuid : zuidList) {
                try {
                    String memberZuid = String.valueOf(zuid);
                    // Each such member gets a ZUID record and a user named Closed User with status
                    // 2, both written in migration mode. A failure for one member is logged at
                    // WARNING and the rest continue, and the method still returns true.
                    AgentResource.getZUIDURI(zaid, memberZuid).addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(), "true").POSTONPUT(AgentResourceProto.ZAID.ZUID.newBuilder().setZuid(memberZuid).build());
                    Accounts.getUserURI(zaid).addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(), "true").POST(AccountsProto.Account.User.newBuilder().setFirstName("Closed User").setZuid(memberZuid).setUserStatus(2).build());
                } catch (Exception ex) {
                    LOGGER.log(Level.WARNING, "Error occurred while restoring user. User ZUID ::: " + zuid, ex);
                }
            }
            LOGGER.log(Level.INFO, "Successfully restored deleted users. Restored Users List ::: {0}", zuidList);
        }
        return true;
    }
    
    @Override
    public String addSamlApp(String zaid, String appName, String acsUrl, String issuer, String nameId, String signinUrl, boolean isIdp_supported, String description, String allowedZID, String defaultRelayState,
            boolean enableLogout, String logoutUrl) throws IAMException {
        String cert = null;
        String key = null;
        // The generated list holds the certificate at index 0 and the key at index 1. An empty
        // list leaves both null.
        List<String> certKey = Util.generateCertificate();

        if (!certKey.isEmpty()) {
            cert = certKey.get(0);
            key = certKey.get(1);
        }
        return SamlProviderUtil.addApp(zaid, appName, acsUrl, issuer, nameId, signinUrl, isIdp_supported, description, key, cert, allowedZID, defaultRelayState, enableLogout, logoutUrl);

    }

    @Override
    public boolean updateSamlApp(String zaid, String appid, String appName, String acsUrl, String issuer, String nameId, String signinUrl, boolean isIdp_supported, String description, String allowedZID, String defaultRelayState,
            boolean enableLogout, String logoutUrl) throws IAMException {

        // SamlProviderUtil.updateApp takes isIdp_supported after enableLogout, which is a
        // different order from this method's parameters.
        return SamlProviderUtil.updateApp(zaid, appid, appName, acsUrl, issuer, nameId, signinUrl, description, allowedZID, defaultRelayState, enableLogout, isIdp_supported, logoutUrl);
    }

    @Override
    public boolean updateSamlAppStatus(String zaid, String appid, boolean isEnabled) throws IAMException {
        return SamlProviderUtil.updateAppStatus(zaid, appid, isEnabled);
    }

    @Override
    public boolean deleteSamlApp(String zaid, String appid) throws IAMException {
        return SamlProviderUtil.deleteApp(zaid, appid);
    }

    @Override
    public AccountsProto.Account.SAMLApp getSamlApp(String zaid, String appid) throws IAMException {
        return SamlProviderUtil.getSamlAppid(zaid, appid);
    }

    @Override
    public List<AccountsProto.Account.SAMLApp> getAllSamlApp(String zaid) throws IAMException {
        // No apps gives null. Otherwise the array is copied into a new list.
        AccountsProto.Account.SAMLApp[] apps=(AccountsProto.Account.SAMLApp[])RestProtoUtil.GETS(Accounts.getSAMLAppURI(zaid));
        if (apps == null) {
            return null;
        }
        List<AccountsProto.Account.SAMLApp> appList = new ArrayList<AccountsProto.Account.SAMLApp>();
        for(AccountsProto.Account.SAMLApp app:apps){
            appList.add(app);
        }
        return appList;
    }

    @Override
    public List<AccountsProto.Account.SAMLApp.SAMLUser> getSamlUsers(String zoid, String appid) throws IAMException {
        // SAML users of all apps in the org are queried with a criteria on the app id.
        Accounts.SAMLUserURI uri = Accounts.getSAMLUserURI(zoid, "_@DOUBLE_SLASH@");
        uri = uri.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.SAMLAPP.APP_ID, appid)).build();
        AccountsProto.Account.SAMLApp.SAMLUser[] users = (AccountsProto.Account.SAMLApp.SAMLUser[]) RestProtoUtil.getAllMessages(uri);
        if (users == null) {
            return null;
        }
        List<AccountsProto.Account.SAMLApp.SAMLUser> userList = new ArrayList<AccountsProto.Account.SAMLApp.SAMLUser>(users.length);
        for (AccountsProto.Account.SAMLApp.SAMLUser user : users) {
            userList.add(user);
        }

        return userList;
    }

    @Override
    public List<AccountsProto.Account.SAMLApp> getSamlAppsofUser(String zuid) throws IAMException {

        // The user's ZAID is found from the ZUID. Apps are filtered to those where this user is an
        // enabled SAML user.
        String zaid = Util.USERAPI.getZAIDFromZUID(zuid);
        Criteria criteria = new Criteria(Accounts.RESOURCE.SAMLUSER.ZID, zuid).and(new Criteria(Accounts.RESOURCE.SAMLUSER.IS_ENABLED, true));
        Accounts.SAMLAppURI uri = Accounts.getSAMLAppURI(zaid).getQueryString().setCriteria(criteria).build();

        AccountsProto.Account.SAMLApp[] apps = (AccountsProto.Account.SAMLApp[]) RestProtoUtil.GETS(uri);

        if (apps == null) {
            return null;
        }
        List<AccountsProto.Account.SAMLApp> appList = new ArrayList<AccountsProto.Account.SAMLApp>(apps.length);
        for (AccountsProto.Account.SAMLApp app : apps) {
            appList.add(app);
        }
        return appList;
    }

    @Override
    public boolean deleteSamlAppLogo(String zaid, long zid) throws IAMException {
        try {
            // The logo is stored as a SAMLORG photo keyed by zid within zaid. A ResourceException
            // is wrapped as Z101.
            return SavePhoto.deleteFile(new PhotoUtil.PhotoRequestInfo(String.valueOf(zid), PhotoUtil.Type.SAMLORG, zaid));
        } catch (ResourceException ex) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    @Override
    public boolean isSamlAppLogoExist(String ZOID, long zsaid) throws IAMException {
        Accounts.SAMLAppLogoURI sauri = Accounts.getSAMLAppLogoURI(ZOID, zsaid);
        return RestProtoUtil.GET(sauri) != null;
    }

    @Override
    public boolean addUserstoSamlApp(Long zoid, String appid, String[] zids) throws IAMException {
        // The app is fetched first, and its stored id builds the URI. Every zid is added as
        // enabled. One user is posted as a single message and several as an array in one POST.
        AccountsProto.Account.SAMLApp app = SamlProviderUtil.getSamlAppid(Long.toString(zoid), appid);
        List<AccountsProto.Account.SAMLApp.SAMLUser> samluserlist = new ArrayList<>(zids.length);
        for (String zid : zids) {
            samluserlist.add(AccountsProto.Account.SAMLApp.SAMLUser.newBuilder().setZid(zid).setIsEnabled(true).build());
        }
        Accounts.SAMLUserURI uri = Accounts.getSAMLUserURI(zoid, app.getAppId());
        if (samluserlist.size() == 1) {
            RestProtoUtil.POST(uri, samluserlist.get(0));
        } else {
            RestProtoUtil.POST(uri, samluserlist.toArray(new AccountsProto.Account.SAMLApp.SAMLUser[samluserlist.size()]));
        }
       
        return true;

    }

    @Override
    public boolean updateUsertoSamlApp(Long zoid, String appid, String zid, boolean isEnabled) throws IAMException {
        SamlProviderUtil.getSamlAppid(Long.toString(zoid), appid);
        AccountsProto.Account.SAMLApp.SAMLUser samluser = (AccountsProto.Account.SAMLApp.SAMLUser) RestProtoUtil.GET(Accounts.getSAMLUserURI(zoid, appid, zid));
        // A missing SAML user gives SAML102.
        if (samluser == null) {
            throw new IAMException(IAMException.IAMErrorCode.SAML102);
        }
        boolean isModified = false;
        AccountsProto.Account.SAMLApp.SAMLUser.Builder samlUserbuildr = AccountsProto.Account.SAMLApp.SAMLUser.newBuilder();
        // Writes only when the requested flag differs from the stored one. With stored true and
        // requested false, !false equals true and the PUT runs. The same value returns false
        // without a request.
        if (!isEnabled == samluser.getIsEnabled()) {
            samlUserbuildr.setIsEnabled(isEnabled);
            isModified = true;
        }
        if (isModified)

        {
            RestProtoUtil.PUT(Accounts.getSAMLUserURI(zoid, appid, zid), samlUserbuildr.build());
            return true;
        }

        return false;
    }


    @Override
    public SamlIssuerDetails getSamlIssuerDetails(Long zoid, String appid) throws IAMException {
        AccountsProto.Account.SAMLApp app = SamlProviderUtil.getSamlAppid(Long.toString(zoid), appid);
        // The IdP login URL and the issuer are the same string, the IAM URL plus /saml2/idp/ and
        // the app id. The fingerprint is always null.
        String samlidpLoginURL = Util.getIAMURL() + "/saml2/idp/" + app.getAppId();
        String Issuer = Util.getIAMURL() + "/saml2/idp/" + app.getAppId();
        String publicKey = app.getPublicKey();
        String logoutUrl = Util.getIAMURL() + "/samlSPNotify/" + app.getAppId();
        String fingerPrint = null;
        return new SamlIssuerDetails(samlidpLoginURL, Issuer, publicKey, logoutUrl, fingerPrint);
    }

	@Override
	public boolean updateSAMLAppAttribute(String zaid, String appid, String attributename, String oldattributename,
			String attributevalue) throws IAMException {
		return SamlProviderUtil.updateAttribute(zaid, appid, attributename, oldattributename, attributevalue);
	}

	@Override
	public boolean deleteSAMLAppAttribute(String zaid, String appid, String attributename) throws IAMException {
		return SamlProviderUtil.deleteAttribute(zaid, appid, attributename);
	}
	
	@Override
	public String addSAMLAppUsingMetaData(String zaid, String metadata, String appName) throws IAMException {
		// A blank zaid gives O102 and a blank app name SAML107. Metadata that cannot be parsed
		// gives SAML109.
		if(!Util.isValid(zaid)) {
			throw new IAMException(IAMException.IAMErrorCode.O102);
		}
		if(!Util.isValid(appName)) {
			throw new IAMException(IAMException.IAMErrorCode.SAML107);
		}
		com.zoho.accounts.AccountsProto.Account.SAMLApp appbuilder = SamlProviderUtil.parseMetaDataValuesForSAMLApp(metadata);
		String nameID = null;
		if(appbuilder==null) {
			throw new IAMException(IAMException.IAMErrorCode.SAML109);
		}
		// Metadata with a name-id field uses EMAIL_ID as name id, allows the zaid itself, and
		// enables logout only when a valid logout URL is present. Without that field, SAML106 is
		// thrown.
		if(appbuilder.getNameIdField()!=-1) {
			nameID="EMAIL_ID";
			return addSamlApp(zaid, appName, appbuilder.getAcsUrl(), appbuilder.getIdentifier(), nameID, null, true, null, zaid, null, IAMUtil.isValid(appbuilder.getLogoutUrl()), appbuilder.getLogoutUrl());
		}
		else {
			throw new IAMException(IAMException.IAMErrorCode.SAML106);
		}
	}


	@Override
	public boolean updateSAMLAppUsingMetaData(String zaid, String appid, String metadata) throws IAMException {
		// The existing app keeps its name, sign-in URL, IdP mode, description and default relay
		// state. The metadata replaces the ACS URL, identifier and logout URL.
		if(!Util.isValid(zaid)) {
			throw new IAMException(IAMException.IAMErrorCode.O101);
		}
		if(!Util.isValid(appid)) {
			throw new IAMException(IAMException.IAMErrorCode.SAML102);
		}
		com.zoho.accounts.AccountsProto.Account.SAMLApp samlapp = getSamlApp(zaid, appid);
		if(!Util.isValid(samlapp)) {
			throw new IAMException(IAMException.IAMErrorCode.SAML108);
		}
		com.zoho.accounts.AccountsProto.Account.SAMLApp appbuilder = SamlProviderUtil.parseMetaDataValuesForSAMLApp(metadata);
		String nameID = null;
		if(appbuilder==null) {
			throw new IAMException(IAMException.IAMErrorCode.SAML109);
		}
		if(appbuilder.getNameIdField()!=-1) {
			nameID="EMAIL_ID";
			return updateSamlApp(zaid, appid, samlapp.getAppName(), appbuilder.getAcsUrl(), appbuilder.getIdentifier(), nameID, samlapp.getSignInUrl(), samlapp.getIdpModeSupported(), samlapp.getDescription(), zaid, samlapp.getDefaultRelayState(), IAMUtil.isValid(appbuilder.getLogoutUrl()), appbuilder.getLogoutUrl());
		}
		else {
			throw new IAMException(IAMException.IAMErrorCode.SAML106);
		}
	}
	
	@Override
	public List<AccountsProto.Account.SAMLApp.SAMLAttribute> getSAMLAttributes(String zaid, String appid) throws IAMException {
		AccountsProto.Account.SAMLApp.SAMLAttribute sa[] = (AccountsProto.Account.SAMLApp.SAMLAttribute[]) RestProtoUtil.GETS(Accounts.getSAMLAttributeURI(zaid, appid));
		// No attributes gives null.
		if(sa==null)
			return null;
		final List<AccountsProto.Account.SAMLApp.SAMLAttribute> attList = new ArrayList<AccountsProto.Account.SAMLApp.SAMLAttribute>();
		for(AccountsProto.Account.SAMLApp.SAMLAttribute att:sa) {
			attList.add(att);
		}
		return attList;
	}
	
	public boolean hasUserDomainsforSAML(String zoid) throws IAMException {
		long count = 0;
		try {
			// Counts auth domains that have SAML enabled and an excluded user domain. Any count
			// above zero gives true.
			count = Accounts.getAuthDomainURI(zoid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.SAML.IS_SAML_ENABLED, true).and(Accounts.RESOURCE.USERDOMAIN.IS_EXCLUDED, true)).build().COUNT();
			return count > 0;
		} catch (ResourceException e) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, e.getErrorMessage());
		}
	}

	public void inviteOrg(Long invitingZoid, Long inviteZoid, List<String> ccEmails, boolean sendMail, String notifyUrl, String ipAddress, VOMap<Object> customData) throws IAMException {
		// Both ids must differ from -1 and from each other (O121). The invited org must exist
		// (O121) and have an existing contact user (U101).
		if(invitingZoid == -1 || inviteZoid == -1 || (invitingZoid.longValue() == inviteZoid.longValue())) {
			throw new IAMException(IAMException.IAMErrorCode.O121);
		}
		Org inviteOrg = Util.ORGAPI.getOrg(inviteZoid);
		if(inviteOrg == null) {
			throw new IAMException(IAMException.IAMErrorCode.O121);
		}
		Long inviteZuid = inviteOrg.getOrgContact();
		User user = Util.USERAPI.getUser(inviteZuid.longValue());
		if(user == null) {
			throw new IAMException(IAMException.IAMErrorCode.U101);
		}
		// Org-merge invitations are stored with the invited ZOID as their email id, so looking up
		// that string finds an earlier one.
		final OrgInvitation invitation = Util.ORGAPI.getUserInvitation(invitingZoid, String.valueOf(inviteZoid));
		// Only http or https URLs are kept. Anything else, including blank, becomes the IAM URL.
		if(!Util.isValid(notifyUrl) || (Util.isValid(notifyUrl) && !notifyUrl.startsWith("http://") && !notifyUrl.startsWith("https://"))) {
			notifyUrl = Util.getIAMURL();
		}
		JSONObject argsJson = new JSONObject();
		try {
			if(ccEmails != null) {
				StringBuilder data = new StringBuilder();
				for(String d : ccEmails) {
					if(data.length()>0) {
						data.append(",");
					}
					data=data.append(d);
				}
				argsJson.put("Cc", data.toString());
			}
			// The args always carry the org-merge flag and the contact's primary email, stored as
			// JSON text on the invitation.
			argsJson.put(AccountsConstants.DigestParams.IS_ORG_MERGE.dbValue(), "true");
			argsJson.put(AccountsConstants.DigestParams.EMAIL_ID.dbValue(), user.getPrimaryEmail());
			JSONObject customDataJson = null;
			// Custom data is copied key by key. A failure is logged at WARNING, and the invitation
			// goes on without it.
			if(customData != null) {
				try {
					Set<String> keys = customData.keySet();
					customDataJson = new JSONObject();
					for(String key:keys) {
						customDataJson.put(key, customData.get(key));
					}
				}
				catch(Exception e) {
					LOGGER.log(Level.WARNING,"Invalid param map", e);
				}
			}
			if(customDataJson != null && customDataJson.length() > 0){
				argsJson.put("customdata", customData.toString());
			}
			// invite status 3 marks an org merge invitation
			AccountsProto.Account.Invitation.Builder invBuilder = AccountsProto.Account.Invitation.newBuilder()
					.setInviteStatus(3)
					.setSendMail(sendMail);
			if(argsJson != null) {
				invBuilder.setArgsData(argsJson.toString());
			}
			if(ipAddress != null) {
				invBuilder.setIpAddress(ipAddress);
			}
			if(Util.isValid(notifyUrl)) {
				invBuilder.setFromUrl(notifyUrl);
			}
			// With no earlier invitation, a new one is posted under the invited ZOID. Otherwise
			// the existing one is replaced with a PUT. Both carry X-Org-Merge, plus send.mail when
			// sendMail is true.
			if(invitation == null) {
				invBuilder.setEmailId(String.valueOf(inviteZoid));
				URI invitationUri = com.zoho.accounts.Accounts.getInvitationURI(RestProtoUtil.getZAIDFromZOID(invitingZoid));
				if(sendMail) {
					invitationUri = invitationUri.addAttribute("send.mail", "true");
				}
				invitationUri = invitationUri.addAttribute("X-Org-Merge", "true");
				RestProtoUtil.POST(invitationUri, invBuilder.build());
			}
			else {
				URI invitationUri = com.zoho.accounts.Accounts.getInvitationURI(RestProtoUtil.getZAIDFromZOID(invitingZoid), String.valueOf(inviteZoid));
				if(sendMail) {
					invitationUri = invitationUri.addAttribute("send.mail", "true");
				}
				invitationUri = invitationUri.addAttribute("X-Org-Merge", "true");
				RestProtoUtil.PUT(invitationUri, invBuilder.build());
			}
		}
		catch(JSONException e) {
			LOGGER.log(Level.WARNING,"JSONException while inviting org " + inviteZoid, e);
		}
	}

	public List<AccountsProto.Account.Invitation> getAllOrgMergeInvitations(Long ZOID) throws IAMException {
		// Only status 3 invitations are returned. None gives null.
		if(!Util.isValid(ZOID)) {
			throw new IAMException(IAMException.IAMErrorCode.O121);
		}
		Accounts.InvitationURI uri = Accounts.getInvitationURI(ZOID).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.INVITATION.INVITE_STATUS, 3)).build();
		AccountsProto.Account.Invitation[] invitations = (AccountsProto.Account.Invitation[]) RestProtoUtil.getAllMessages(uri);
		if(invitations == null) {
			return null;
		}
		List<AccountsProto.Account.Invitation> invList = new ArrayList<AccountsProto.Account.Invitation>(invitations.length);
		for(AccountsProto.Account.Invitation invitation : invitations) {
			invList.add(invitation);
		}
		return invList;	
	}

	public List<VOMap<Object>> getUsersMigratedInOrgMerge(Long invitingZoid) throws IAMException {
		throw new UnsupportedOperationException("Database operation is not supported for this api");
	}

	public Iterator<OrgInvitation> getOrgInvitationIterator(long zoid) throws IAMException {
		throw new UnsupportedOperationException("VOIterator is not Supported here.");
	}

	public Iterator<OrgInvitation> getOrgInvitationIterator(long zoid, int inviteStatus) throws IAMException {
		throw new UnsupportedOperationException("VOIterator is not Supported here.");
	}

	public Collection<OrgInvitation> getOrgInvitations(long zoid, int start, int limit) throws IAMException {
		// Delegates with invite status 0.
		return Util.ORGAPI.getOrgInvitations(zoid, 0, start, limit);
	}

	@Override
	public Collection<OrgInvitation> getOrgInvitations(long zoid, int inviteStatus, int start, int limit) throws IAMException {
		try {
			if(zoid == -1) {
				return null;
			}
			// The paging limits are the same as getOrgUsers. Status -1 selects invitations with
			// status 1, 3, 0 or 2.
			if(start < 0 || limit <= 0 || limit > IAMUtil.getIteratorThreshold()) {
				throw new IAMException(IAMException.IAMErrorCode.U122);
			}
			com.zoho.accounts.Accounts.InvitationURI inviteUri = com.zoho.accounts.Accounts.getInvitationURI(RestProtoUtil.getZAIDFromZOID(zoid));
			Criteria statusCri = null;
			if(inviteStatus != -1) {
				statusCri = new Criteria(Accounts.RESOURCE.INVITATION.INVITE_STATUS,inviteStatus);
				inviteUri = inviteUri.getQueryString().setCriteria(statusCri).build();
			}
			else {
				Criteria cri = new Criteria(Accounts.RESOURCE.INVITATION.INVITE_STATUS,1);
				cri=cri.or(new Criteria(Accounts.RESOURCE.INVITATION.INVITE_STATUS,3))
						.or(new Criteria(Accounts.RESOURCE.INVITATION.INVITE_STATUS,0))
						.or(new Criteria(Accounts.RESOURCE.INVITATION.INVITE_STATUS,2));
				inviteUri = inviteUri.getQueryString().setCriteria(cri).build();
			}
			AccountsProto.Account.Invitation[] invites = (AccountsProto.Account.Invitation[]) RestProtoUtil.getAllMessages(inviteUri, start, limit);
			if(invites == null || invites.length <= 0) {
				return null;
			}
			Collection<OrgInvitation> orgInvites = new ArrayList<OrgInvitation>(invites.length);
			for(AccountsProto.Account.Invitation invite:invites) {
				OrgInvitation oi = ProtoToZliteUtil._toOrgInvitation(zoid+"", invite);
				orgInvites.add(oi);
			}
			return orgInvites;
		} catch(Exception ex) {
			if(ex instanceof IAMException) {
				throw (IAMException)ex;
			}
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}
	
	public Collection<OrgInvitation> _getOrgInvitations(long zoid, String[] emailIds) throws IAMException {
		try {
			if(zoid == -1) {
				return null;
			}
			// Invitations whose address is in emailIds are fetched. The ZAID used for conversion
			// is resolved after the fetch, and a null or empty one gives null.
			com.zoho.accounts.Accounts.InvitationURI inviteUri = com.zoho.accounts.Accounts.getInvitationURI(Long.valueOf(zoid)).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.INVITATION.EMAIL_ID, Criteria.Comparator.IN, (Object[]) emailIds)).build();
			AccountsProto.Account.Invitation[] invites = (AccountsProto.Account.Invitation[]) RestProtoUtil.getAllMessages(inviteUri);
			String zaid = RestProtoUtil.getZAIDFromZOID(zoid);
			if(zaid == null || zaid.isEmpty()) {
				return null;
			}
			if(invites == null || invites.length <= 0) {
				return null;
			}
			List<OrgInvitation> orgInvites = new ArrayList<OrgInvitation>(invites.length);
			for(AccountsProto.Account.Invitation invite:invites) {
				OrgInvitation u = ProtoToZliteUtil._toOrgInvitation(zaid, invite);
				orgInvites.add(u);
			}
			return orgInvites;
		} catch(Exception ex) {
			if(ex instanceof IAMException) {
				throw (IAMException)ex;
			}
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}

	public boolean updateTimeZoneForAllOrgUsers(long ZOID, String timeZone) throws IAMException {
		// Rights are checked first, then the org's existence (O101). One PUT updates only users
		// whose timezone differs and whose status is 1 or 0, with profile_data_sync_disable set on
		// the request.
		if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(), ZOID, false, null)) {
			throw new IAMException(IAMException.IAMErrorCode.ACL01);
		}
		Org org = Util.ORGAPI.getOrg(ZOID);
		if(org == null) {
			throw new IAMException(IAMException.IAMErrorCode.O101);
		}
		Criteria criteria = new Criteria(Accounts.RESOURCE.USER.TIMEZONE, Criteria.Comparator.NOT_EQUALS, timeZone).and(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 1).or(Accounts.RESOURCE.USER.USER_STATUS, 0));
		AccountsProto.Account.User userBuilder = AccountsProto.Account.User.newBuilder().setTimezone(timeZone).build();
		RestProtoUtil.PUT(
				com.zoho.accounts.Accounts.getUserURI(String.valueOf(ZOID)).addAttribute("profile_data_sync_disable", "true").getQueryString().setCriteria(criteria).build()
				,userBuilder);	
		return true;
	}

	@Override
	public boolean updateOrgPolicy(long zoid, String policyKey, String policyValue) throws IAMException {
		// -1 returns false. A missing or disabled account gives O101, and an unknown key gives
		// O130.
		if(zoid == -1) {
			return false;
		}
		Accounts.AccountURI auri = Accounts.getAccountURI(Long.valueOf(zoid));
		AccountsProto.Account acc = (AccountsProto.Account) RestProtoUtil.GET(auri);
		if(acc == null || !acc.getIsEnabled()) {
			throw new IAMException(IAMException.IAMErrorCode.O101);		
		}
		OrgPolicy.Policy policy = OrgPolicy.Policy.getPolicy(policyKey);
		if(policy == null) {
			throw new IAMException(IAMException.IAMErrorCode.O130);
		}
		String zaid = RestProtoUtil.getZAIDFromZOID(zoid);
		try {
			com.zoho.accounts.Accounts.PolicyURI puri = com.zoho.accounts.Accounts.getPolicyURI(zaid, policy.getName());
			// A valid value must match the policy's own rule (O133). For the invite domain
			// restriction, the org must have a domain list; a null list returns false without
			// writing.
			if(IAMUtil.isValid(policyValue)) {
				if(!policy.matches(policyValue)) {
					throw new IAMException(IAMException.IAMErrorCode.O133);
				}
				if(OrgPolicy.Policy.ENABLE_DOMAIN_RESTRICTION_FOR_INVITE_USERS == policy) {
					List<OrgDomain> orgDomain = Util.ORGAPI.getAllOrgDomain(zoid);
					if(orgDomain == null) {
						return false;
					}
				}
				RestProtoUtil.POSTonPUT(puri,
						AccountsProto.Account.Policy.newBuilder().setPolicyKey(policy.getName()).setPolicyValue(policyValue).build());
				
				
				// For the tfa key, the default auth domain is created if missing, and its MFA
				// enable is set to 1 for text that parses as true, otherwise 0.
				if(OrgPolicy.Policy.ENABLE_TFA_PREF_FOR_ORG == policy) {
					AccountsProto.Account.AuthDomain authDomain = com.zoho.accounts.Accounts.getAuthDomainURI(zaid,AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).GET();
					if(authDomain == null) {
						com.zoho.accounts.Accounts.getAuthDomainURI(zaid,AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME)
						.addAttribute("ignore.rac", "true")
						.POST(AccountsProto.Account.AuthDomain.newBuilder().setDomainName(AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).build());
					}
					RestProtoUtil.POSTonPUT(com.zoho.accounts.Accounts.getMFAPolicyURI(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME)
							.addAttribute("ignore.rac", "true")
							,com.zoho.accounts.AccountsProto.Account.AuthDomain.MFAPolicy.newBuilder().setEnable(Boolean.parseBoolean(policyValue)?1:0).build());				
				}
			}
			else {
				// A blank value deletes the policy row.
				RestProtoUtil.DELETE(puri);
			}
			return true;
		} catch(Exception ex) {
			if(ex instanceof com.adventnet.iam.IAMException) {
				throw (com.adventnet.iam.IAMException)ex;
			}
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}

	public void dissociateUserFromOrg(long zoid, long zuid, boolean forceDissociate) throws IAMException {
		// -1 gives O111. Any verified org domain blocks the removal unless it is forced (O131).
		if(zoid == -1) {
			throw new IAMException(IAMException.IAMErrorCode.O111);
		}
		List<OrgDomain> domains = Util.ORGAPI.getAllOrgDomain(zoid);
		if(domains != null) {
			for(OrgDomain domain : domains) {
				if(domain.isVerified() && !forceDissociate) {
					throw new IAMException(IAMException.IAMErrorCode.O131);	
				}
			}
		}
		try {
			List<AccountsProto.Account.AppAccount> apps = Util.appAccountAPI.getAppAccounts(zuid);
			AccountsProto.Account.AccountConfiguration config = Accounts.getAccountConfigurationURI(Long.valueOf(zoid), "auto_provision_id").GET();
			// each entry is "<zaaid>--<...>"; only the zaaid part is compared
			ArrayList<String> zaaids = new ArrayList<String>();
			// The configured value is a comma list of entries, and only the part before -- in each
			// is kept. For A1--x,A2--y, the kept ZAAIDs are A1 and A2.
			if(config != null) {
				String confs[] = config.getConfigValue().split(",");
				for(String conf : confs) {
					zaaids.add(conf.split("--")[0]);
				}
			}
			// Every app account of the user must appear in that list, otherwise O132. With no
			// configuration, any app account blocks the removal.
			for(AccountsProto.Account.AppAccount app : apps) {
				if(!zaaids.contains(app.getZaaid())) {
					throw new IAMException(IAMException.IAMErrorCode.O132);
				}
			}
		}
		catch(ResourceException e) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
		// Only after both checks pass is the user removed through removeUserFromOrg, which applies
		// its own role, membership and contact checks.
		removeUserFromOrg(zuid, zoid);		
	}
	
	public AccountsProto.Account.Logo getOrgAccountLogo(String zaid) throws IAMException {
		return (AccountsProto.Account.Logo) RestProtoUtil.GET(Accounts.getLogoURI(zaid));
	}
	
	@Override
	public OrgDomain addOrgDomain(String ZOID, String orgDomain, boolean isPrimary, boolean isRegisteredByZoho) throws IAMException {
		// On success the stored domain is read back by ZOID and name. false from the long-id form
		// gives null.
		if(addOrgDomain(IAMUtil.getLong(ZOID), orgDomain, isPrimary, isRegisteredByZoho)) {
			return ProtoToZliteUtil.toOrgDomain((AccountsProto.Account.Domain) RestProtoUtil.GET(Accounts.getDomainURI(ZOID, orgDomain)));
		}
		return null;
	}
	
	@Override
	public boolean verifyOrgDomain(String orgDomain, int verificationType, String verifiedBy) throws IAMException {
		// An unknown domain gives O134. The domain URI uses the owning ZOID found from the lookup.
		OrgDomain domain = Util.ORGAPI.getOrgDomain(orgDomain);
		if(domain == null) {
			throw new IAMException(IAMException.IAMErrorCode.O134);	
		}
		com.zoho.accounts.Accounts.DomainURI domainUri = com.zoho.accounts.Accounts.getDomainURI(Long.valueOf(domain.getZOID()), domain.getDomainName());
		boolean isVerified = false;
		// 0: HTML file, 1: CNAME record, 2: TXT record
		switch(verificationType) {
			case 0:
				if(com.zoho.accounts.internal.util.Util.verifyOrgDomainByHTML(domain)) {
					isVerified = true;
				}
				break;
			case 1:	
				if(com.zoho.accounts.internal.util.Util.verifyOrgDomainByCNAME(domain)) {
					isVerified = true;
				}
				break;
			case 2:
				if(com.zoho.accounts.internal.util.Util.verifyOrgDomainByTxt(domain)) {
					isVerified = true;
				}
				break;
			// Any other type leaves isVerified false, so the method returns false without writing.
			default:
				break;
		}
		if(isVerified) {
			// The domain is marked verified, recording the verifier and the verification mode as
			// the type number that succeeded.
			RestProtoUtil.PUT(domainUri, com.zoho.accounts.AccountsProto.Account.Domain.newBuilder().setIsVerified(true).setVerifiedBy(verifiedBy).setVerificationMode(verificationType).build());
			return true;
		}
		return false;
	}	
	
	public PartnerAccount getOrgPartnerAccount(String domainNameOrPartnerID) { 
		// Delegates the lookup, by domain name or partner id, to PartnerAccountUtil.
		return PartnerAccountUtil.getPartnerAccount(domainNameOrPartnerID);
	}
}

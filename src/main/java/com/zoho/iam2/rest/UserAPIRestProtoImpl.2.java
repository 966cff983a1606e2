package com.zoho.iam2.rest;

import com.adventnet.iam.Address;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.Service;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.api.UserInternalAPI;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto.Account;
import com.zoho.accounts.AccountsProto.Account.Location;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.messaging.RedisMessageInterface;
import com.zoho.resource.AuthHeader;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserAPIRestProtoImpl extends Cacheable implements UserInternalAPI {

    private static final Logger LOGGER = Logger.getLogger(UserAPIRestProtoImpl.class.getName());

    /**
     * This overload enables the user check and keeps the closed-user check. It is the same as
     * calling assignUserToOrg(ZUID, ZOID, userRole, true, false).
     */
    public boolean assignUserToOrg(long ZUID, long ZOID, int userRole) throws IAMException {
        return assignUserToOrg(ZUID, ZOID, userRole, true);
    }
    
    @Override
    public boolean assignUserToOrg(long ZUID, long ZOID, int userRole, boolean userCheckNeeded) throws IAMException {
        return assignUserToOrg(ZUID, ZOID, userRole, userCheckNeeded, false);
    }

    @Override
    public boolean assignUserToOrg(long ZUID, long ZOID, int userRole, boolean userCheckNeeded, boolean skipClosedUserCheck) throws IAMException {

        // The value -1 is rejected explicitly for both ids before any lookup is made.
        if (ZOID == -1) {
            throw new IAMException(IAMErrorCode.O111);
        }

        if (ZUID == -1) {
            throw new IAMException(IAMErrorCode.U101);
        }

        Org org = Util.ORGAPI.getOrg(ZOID);
        if (org == null) {
            throw new IAMException(IAMErrorCode.O101);
        }

        if (org.getOrgStatus() != 1) {
            throw new IAMException(IAMErrorCode.O123);
        }
        
        String zuid = String.valueOf(ZUID);
        
        Account.User userProto = RestProtoUtil.getUserByZUID(zuid);
        // With skipClosedUserCheck set, users whose status is 5 or 2 are still assigned. The zaid
        // below is then read from userProto, so a user record must exist.
        if(!skipClosedUserCheck && (userProto == null || userProto.getUserStatus() == 5 || userProto.getUserStatus() == 2)) {
            LOGGER.log(Level.WARNING, "user with {0} is inactive API UserAPI.assignUserToOrg", new Object[]{ZUID});
            throw new IAMException(IAMErrorCode.U120);
        }
        
        String zaid = userProto.getParent().getZaid();

        long oldZoid = IAMUtil.getLong(zaid);
        boolean result = false;
        // The user's current account id is parsed from the parent zaid. When it already equals the
        // target ZOID, only the role is updated in place, and none of the membership, capacity or
        // domain checks below run.
        if (oldZoid == ZOID) {
            RestProtoUtil.PUT(Accounts.getUserURI(zaid, zuid), Account.User.newBuilder().setUserRole(userRole).build());
            result = true;
        } else {

            User assignUser = Util.USERAPI.getUser(ZUID);
            if (assignUser == null) {
                throw new IAMException(IAMErrorCode.U101);
            }
            
            if (assignUser.isOrgUser()) {
                throw new IAMException(IAMErrorCode.O113);
            }
            
            if(!skipClosedUserCheck && assignUser.isClosed()) {
                throw new IAMException(IAMErrorCode.U127);
            }

            OrgPolicy policy = Util.ORGAPI.getOrgPolicy(ZOID);
            long count = Util.ORGAPI.getOrgUsersCount(ZOID, 1);
            // The count comes from getOrgUsersCount with 1 as its second argument. Assignment is
            // refused once that count reaches the policy limit. For example, with a limit of 10
            // and a count of 10, the call is rejected.
            if (policy.getMaxAllowedUsers() <= count) {
                throw new IAMException(IAMErrorCode.O116);
            }

            if (userCheckNeeded) {
                boolean isDomainConfirmed = false;
                List<UserEmail> emails = assignUser.getEmails();
                for (UserEmail e : emails) {
                    if (e.isEmailId() && e.isConfirmed()) {
                        // Addresses that do not split into exactly two parts at "@" are ignored
                        // rather than treated as errors.
                        String[] splitedMail = e.getEmailId().split("@");
                        if (splitedMail.length != 2) {
                            continue;
                        }
                        String domain = splitedMail[1];
                        OrgDomain dom = Util.ORGAPI.getOrgDomain(domain);
                        if (dom != null && dom.getZOID() == ZOID && dom.isVerified()) {
                            isDomainConfirmed = true;
                            break;
                        }
                    }
                }
                // The domain check is skipped entirely when none of the user's confirmed emails is
                // on a domain that is verified and owned by this ZOID, and the configuration flag
                // is anything other than the exact string "true". A missing flag defaults to
                // "true". When the check does run, only callers holding one of the listed roles
                // may bypass it.
                if (!isDomainConfirmed && "true".equals(AccountsConfiguration.getConfiguration("assignuser.domaincheck.enabled", "true"))) {
                    User currentUser = IAMUtil.getCurrentUser();
                    String[] roles = {"IAMAdmininistrator", "IAMSupportAdmin"};
                    if (!Util.isUserinIAMRole(currentUser, roles)) {
                        throw new IAMException(IAMErrorCode.U126);
                    }
                }
            }

            // The full user, with all of its sub-resources, is read before the delete, because
            // this copy is the only source for re-creating the user under the new account.
            Account.User user = ProtoToZliteUtil.toUserWithAllSubResources(Accounts.getUserURI(zaid, zuid));

            if (user != null) {
                String newZaid = String.valueOf(ZOID);
                // The new record is a copy of the old one with only the role replaced. Every other
                // field and sub-resource carries over unchanged.
                Account.User.Builder builder  = Account.User.newBuilder().mergeFrom(user).setUserRole(userRole);
                
                // The user is removed from the old account before being re-created under the
                // target one, so a user never exists in both accounts at once. Both calls carry
                // the migration-mode header, which sets these requests apart from ordinary delete
                // and create calls. If the POST fails after the DELETE, the user stays removed
                // from the old account.
                RestProtoUtil.DELETE(Accounts.getUserURI(zaid, zuid).addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(), "true"));
                RestProtoUtil.POST(Accounts.getUserURI(newZaid).addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(), "true"), builder.build());
                TicketManager.clearCurrentUserCache();
                result = true;
            }
        }
        // Language and ticket-clear notifications are best effort. A failure is logged at FINE and
        // does not change the returned result.
        if (result) {
            try {
                AccountsSetup.getInstance().notifyLanguageChange(String.valueOf(ZUID), "");
                RedisMessageInterface.notifyUserTicketClear(String.valueOf(ZUID));
            } catch (Exception ex) {
                LOGGER.log(Level.FINE, null, ex);
            }
        }
        return result;
    }

    @Override
    public boolean changeAccountStatus(long ZUID, int serviceId, int status) throws IAMException {

        String zuidStr = String.valueOf(ZUID);

        Account.User userProto = RestProtoUtil.getUserByZUID(zuidStr);
        // Users with status 5 or 2, and unknown users, return false before any ACL check runs.
        if(userProto == null || userProto.getUserStatus() == 5 || userProto.getUserStatus() == 2) {
            return false;
        }

        String[] roles = {"IAMAdmininistrator", "IAMOperator", "SupportAdmin", "IAMSupportAdmin"};
        User user = Util.USERAPI.getUser(ZUID);
        
        boolean isAclExcluded = false;

        Service service = Util.getCurrentService();
        // The ACL check is skipped only when the current service's name is exactly
        // "VirtualOffice".
        if (service != null && service.getServiceName().equals("VirtualOffice")) {
            isAclExcluded = true;
        }

        if (!isAclExcluded && !CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(), user, false, true, roles)) {
            throw new IAMException(IAMErrorCode.ACL01);
        }

        String zaid = user.getZaid();

        // Existing service details are updated with the new status. Otherwise, an account is
        // created for that service with the given status.
        Account.User.UserServiceDetails usd = RestProtoUtil.getAccounts(zaid, zuidStr, String.valueOf(serviceId));
        if (usd != null) {
            Accounts.UserServiceDetailsURI usduri = Accounts.getUserServiceDetailsURI(zaid, zuidStr, serviceId);
            RestProtoUtil.PUT(usduri, Account.User.UserServiceDetails.newBuilder().setIsActive(status).build());
        } else {
            createAccount(ZUID, serviceId, status);
        }
        try {
            AccountsSetup.getInstance().notifyLanguageChange(zuidStr, "");
            RedisMessageInterface.notifyUserTicketClear(zuidStr);
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, null, ex);
        }
        return true;

    }

    /**
     * This writes the address as type 2 and the work address as type 1. Null fields are left
     * unset, so each POSTonPUT carries only the values that were supplied. A null argument skips
     * that write. The method returns false only when the user is missing or inactive.
     */
    public boolean changeAddress(long ZUID, Address address, Address workAddress) throws IAMException {

        User user = Util.USERAPI.getUser(ZUID);
        if (user == null || !user.isActive()) {
            return false;
        }

        String zaid = user.getZaid();

        if (address != null) {
            Accounts.AddressURI addruri = Accounts.getAddressURI(zaid, ZUID, 2);
            Account.User.Address.Builder addrBuilder = Account.User.Address.newBuilder();
            addrBuilder.setAddressType(2);
            if (address.getPoBox() != null) {
                addrBuilder.setPostBox(address.getPoBox());
            }
            if (address.getStreetAddr() != null) {
                addrBuilder.setStreetAddress(address.getStreetAddr());
            }
            if (address.getState() != null) {
                addrBuilder.setState(address.getState());
            }
            if (address.getCity() != null) {
                addrBuilder.setCity(address.getCity());
            }
            if (address.getCountry() != null) {
                addrBuilder.setCountry(address.getCountry());
            }
            if (address.getPostalCode() != null) {
                addrBuilder.setPostalCode(address.getPostalCode());
            }
            if (address.getPhone() != null) {
                addrBuilder.setPhone(address.getPhone());
            }
            if (address.getMobile() != null) {
                addrBuilder.setMobile(address.getMobile());
            }
            if (address.getFax() != null) {
                addrBuilder.setFax(address.getFax());
            }
            if (address.getBlogUrl() != null) {
                addrBuilder.setBlogUrl(address.getBlogUrl());
            }
            if (address.getDeliciousUrl() != null) {
                addrBuilder.setDeliciousUrl(address.getDeliciousUrl());
            }
            if (address.getLinkedinUrl() != null) {
                addrBuilder.setLinkedinUrl(address.getLinkedinUrl());
            }
            if (address.getFlickrUrl() != null) {
                addrBuilder.setFlickrUrl(address.getFlickrUrl());
            }
            if (address.getAmazonUrl() != null) {
                addrBuilder.setAmazonUrl(address.getAmazonUrl());
            }
            if (address.getWebsiteUrl() != null) {
                addrBuilder.setWebsiteUrl(address.getWebsiteUrl());
            }
            if (address.getCompanyName() != null) {
                addrBuilder.setCompanyName(address.getCompanyName());
            }
            if (address.getLanguage() != null) {
                addrBuilder.setLanguage(address.getLanguage());
            }
            if (address.getTimezone() != null) {
                addrBuilder.setTimezone(address.getTimezone());
            }
            if (address.getJobTitle() != null) {
                addrBuilder.setJobTitle(address.getJobTitle());
            }
            RestProtoUtil.POSTonPUT(addruri, addrBuilder.build());
        }

        if (workAddress != null) {
            // When both addresses are given and their string forms are equal, the method returns
            // before the work address is written. Only the type 2 address is stored in that case.
            if (address != null && address.toString().equals(workAddress.toString())) {
                return true;
            }
            Accounts.AddressURI addruri = Accounts.getAddressURI(zaid, ZUID, 1);
            Account.User.Address.Builder addrBuilder = Account.User.Address.newBuilder();
            addrBuilder.setAddressType(1);
            if (workAddress.getPoBox() != null) {
                addrBuilder.setPostBox(workAddress.getPoBox());
            }
            if (workAddress.getStreetAddr() != null) {
                addrBuilder.setStreetAddress(workAddress.getStreetAddr());
            }
            if (workAddress.getState() != null) {
                addrBuilder.setState(workAddress.getState());
            }
            if (workAddress.getCity() != null) {
                addrBuilder.setCity(workAddress.getCity());
            }
            if (workAddress.getCountry() != null) {
                addrBuilder.setCountry(workAddress.getCountry());
            }
            if (workAddress.getPostalCode() != null) {
                addrBuilder.setPostalCode(workAddress.getPostalCode());
            }
            if (workAddress.getPhone() != null) {
                addrBuilder.setPhone(workAddress.getPhone());
            }
            if (workAddress.getMobile() != null) {
                addrBuilder.setMobile(workAddress.getMobile());
            }
            if (workAddress.getFax() != null) {
                addrBuilder.setFax(workAddress.getFax());
            }
            if (workAddress.getBlogUrl() != null) {
                addrBuilder.setBlogUrl(workAddress.getBlogUrl());
            }
            if (workAddress.getDeliciousUrl() != null) {
                addrBuilder.setDeliciousUrl(workAddress.getDeliciousUrl());
            }
            if (workAddress.getLinkedinUrl() != null) {
                addrBuilder.setLinkedinUrl(workAddress.getLinkedinUrl());
            }
            if (workAddress.getFlickrUrl() != null) {
                addrBuilder.setFlickrUrl(workAddress.getFlickrUrl());
            }
            if (workAddress.getAmazonUrl() != null) {
                addrBuilder.setAmazonUrl(workAddress.getAmazonUrl());
            }
            if (workAddress.getWebsiteUrl() != null) {
                addrBuilder.setWebsiteUrl(workAddress.getWebsiteUrl());
            }
            if (workAddress.getCompanyName() != null) {
                addrBuilder.setCompanyName(workAddress.getCompanyName());
            }
            if (workAddress.getLanguage() != null) {
                addrBuilder.setLanguage(workAddress.getLanguage());
            }
            if (workAddress.getTimezone() != null) {
                addrBuilder.setTimezone(workAddress.getTimezone());
            }
            if (workAddress.getJobTitle() != null) {
                addrBuilder.setJobTitle(workAddress.getJobTitle());
            }
            RestProtoUtil.POSTonPUT(addruri, addrBuilder.build());
        }

        return true;
    }

    /**
     * This returns true if either the location or the address was written, and false when neither
     * was given or the user is not an active org user.
     */
    public boolean changeOrgUserAddress(long ZUID, Address address, String orgLocationName) throws IAMException {

        String zuidStr = String.valueOf(ZUID);
        boolean ret = false;

        User user = Util.USERAPI.getUser(ZUID);
        if (user == null || !user.isActive() || !user.isOrgUser()) {
            return false;
        }

        if (CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true) == false) { //throw exception if role is not allowed to call API
            throw new IAMException(IAMErrorCode.ACL01);
        }

        String zaid = user.getZaid();

        if (Util.isValid(orgLocationName)) {
            int workAddrType = 1;
            // Any existing user-location link is deleted first, so the user ends up with at most
            // the single link set below.
            RestProtoUtil.DELETE(Accounts.getUserLocationURI(zaid, zuidStr));
       
            // The location is looked up by its auto permalink, not by the raw name. The name is
            // kept as plain text in the work address only when no such location exists.
            String orgLocationNameAPl = AccountsUtil.computeAutoPermaLink(orgLocationName);
            Location location = (Location) RestProtoUtil.GET(Accounts.getLocationURI(zaid, orgLocationNameAPl));

            if (location != null) {
                RestProtoUtil.POST(Accounts.getUserLocationURI(zaid, zuidStr), Account.User.UserLocation.newBuilder().setZuid(zuidStr).setLocationNameApl(orgLocationNameAPl).build());
            } else {
                Account.User.Address workAddr = Account.User.Address.newBuilder().setAddressType(workAddrType).setLocationName(orgLocationName).build();
                RestProtoUtil.POSTonPUT(Accounts.getAddressURI(zaid, zuidStr, workAddrType), workAddr);
            }
            ret = true;
        }

        if (address != null) {
            int addrType = 2;
            Account.User.Address.Builder addrBuilder = Account.User.Address.newBuilder().setAddressType(addrType);
            // Unlike changeAddress, every field is set here without a null check.
            addrBuilder.setPostBox(address.getPoBox());
            addrBuilder.setStreetAddress(address.getStreetAddr());
            addrBuilder.setState(address.getState());
            addrBuilder.setCity(address.getCity());
            addrBuilder.setCountry(address.getCountry());
            addrBuilder.setPostalCode(address.getPostalCode());
            addrBuilder.setPhone(address.getPhone());
            addrBuilder.setMobile(address.getMobile());
            addrBuilder.setFax(address.getFax());
            addrBuilder.setBlogUrl(address.getBlogUrl());
            addrBuilder.setDeliciousUrl(address.getDeliciousUrl());
            addrBuilder.setLinkedinUrl(address.getLinkedinUrl());
            addrBuilder.setFlickrUrl(address.getFlickrUrl());
            addrBuilder.setAmazonUrl(address.getAmazonUrl());
            addrBuilder.setWebsiteUrl(address.getWebsiteUrl());
            addrBuilder.setCompanyName(address.getCompanyName());
            addrBuilder.setLanguage(address.getLanguage());
            addrBuilder.setTimezone(address.getTimezone());
            addrBuilder.setJobTitle(address.getJobTitle());
            RestProtoUtil.POSTonPUT(Accounts.getAddressURI(zaid, zuidStr, addrType), addrBuilder.build());
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean changeLocale(long ZUID, String country, String language, String timeZone) throws IAMException {
        int locale = changeLocale1(ZUID, country, language, timeZone);
        // Any non-negative result from changeLocale1 counts as success. That includes 1, which
        // means nothing changed.
        if (locale >= 0) {
            return true;
        }
        return false;
    }
    
    /**
     * The result is -1 when the user is missing or inactive, 1 when the locale is unchanged and
     * nothing is written, and 0 after an update.
     */
    public int changeLocale1(long ZUID, String country, String language, String timeZone) throws IAMException {
        
        String zuidStr = String.valueOf(ZUID);

        User user = Util.USERAPI.getUser(ZUID);
        if (user == null || (!user.isActive() && !user.isActiveGroup())) {
            return -1;
        }

        if (CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true) == false) {
            throw new IAMException(IAMErrorCode.ACL01);
        }
        
        // The timezone policy is checked only when the timezone actually differs from the user's
        // current one.
        if(timeZone != null && !timeZone.equals(user.getTimezone())) {
            if(!IAMUtil.isCurrentUserAllowed(OrgPolicy.Policy.CHANGE_TIMEZONE.getName())) {
                throw new IAMException(IAMErrorCode.U146);
            }
        }
        
        if(!isLocaleChanged(user, country, language, timeZone)) {
            return 1;
        }

        String zaid = user.getZaid();

        Accounts.UserURI uuri = Accounts.getUserURI(zaid, ZUID);
        Account.User.Builder ubuilder = Account.User.newBuilder();
        // Country and language are stored in lower case. Invalid or empty values are left out of
        // the PUT, so the existing values stay as they are.
        if (IAMUtil.isValid(country)) {
            ubuilder.setCountryCode(country.toLowerCase());
        }

        if (IAMUtil.isValid(language)) {
            ubuilder.setLanguageCode(language.toLowerCase());
        }

        if (IAMUtil.isValid(timeZone)) {
            ubuilder.setTimezone(timeZone);
        }

        RestProtoUtil.PUT(uuri, ubuilder.build());
        try {
            // A language-change notification is sent only when the new language, trimmed, differs
            // from the current one. The ticket clear is always sent.
            if(IAMUtil.isValid(language) && !compare(user.getLanguage(), language.trim())){
                AccountsSetup.getInstance().notifyLanguageChange(zuidStr, language);
            }
            RedisMessageInterface.notifyUserTicketClear(zuidStr);
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, null, ex);
        }
        return 0;
    }

    @Override
    public boolean changeUserPreference(long ZUID, UserPreference pref) throws IAMException {

        User user = Util.USERAPI.getUser(ZUID);
        if (user == null || !user.isActive()) {
            return false;
        }

        if (CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true) == false) {    //throw exception if role is not allowed to call API
            throw new IAMException(IAMErrorCode.ACL01);
        }

        String zaid = user.getZaid();

        Accounts.PreferenceURI prefuri = Accounts.getPreferenceURI(zaid, ZUID);
        Account.User.Preference.Builder pbuilder = Account.User.Preference.newBuilder()
                .setNewsLetterSubscription(pref.getNewsLetterSubscription())
                .setPasswordExpiryNotification(pref.isPasswordExpiryNotificationEnabled());
        if (IAMUtil.isValid(pref.getTheme())) {
            pbuilder.setTheme(pref.getTheme());
        }
        if (IAMUtil.isValid(pref.getDateFormat())) {
            // The instance is discarded. Constructing it makes an invalid pattern throw
            // IllegalArgumentException before anything is saved.
            new SimpleDateFormat(pref.getDateFormat());//Just to check date format validity.
            pbuilder.setDateFormat(pref.getDateFormat());
        }
        if (IAMUtil.isValid(pref.getUserFonts())) {
            pbuilder.setFont(pref.getUserFonts());
        }
        RestProtoUtil.POSTonPUT(prefuri, pbuilder.build());

        Accounts.UserPhotoURI userPhotoURI = Accounts.getUserPhotoURI(zaid, ZUID);
        // The photo record is always rewritten, even when the preference only touched other
        // fields.
        Account.User.UserPhoto upBuilder = Account.User.UserPhoto.newBuilder()
                .setViewPermission(ProtoConverterUtil.convertViewPermission(pref.getPhotoViewPermission(), true))
                .setIsPhotoExists(pref.isUserPhotoExist()).build();
        RestProtoUtil.POSTonPUT(userPhotoURI, upBuilder);

        try {
            AccountsSetup.getInstance().notifyLanguageChange(String.valueOf(ZUID), "");
            RedisMessageInterface.notifyUserTicketClear(String.valueOf(ZUID));
            TicketManager.clearCurrentUserCache();
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, null, ex);
        }
        return true;

    }

    @Override
    public boolean changePassphrase(long ZUID, String password, String phrase, String answer) throws IAMException {
        User user = Util.USERAPI.getUser(ZUID);
        if(user != null && user.isActive()) {
            if(CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true) == false) {
                throw new IAMException(IAMException.IAMErrorCode.ACL01);
            }

            if(authenticateUser(user, password)) {

                // A '|' in either the phrase or the answer is rejected, as is an invalid answer.
                // These cases report Z101 rather than a password error.
                if(Util.isValid(answer) && phrase.indexOf('|') == -1 && answer.indexOf('|') == -1) {
                        String zaid = user.getZaid();
                    try {
                      Accounts.SecurityQAURI sqauri = Accounts.getSecurityQAURI(zaid, ZUID); 
                      // The existing question and answer are deleted, with the user's own password
                      // attached as auth. The new pair is then posted to the same URI. If the POST
                      // fails, the old pair is already gone.
                      sqauri.setAuthHeader(new AuthHeader().setZuid(String.valueOf(ZUID)).setPassword(password));
                      sqauri.DELETE();
                      Account.User.SecurityQA.Builder sqabuilder = Account.User.SecurityQA.newBuilder();
                      sqabuilder = sqabuilder.setQuestion(phrase).setAnswer(answer).setModifiedTime(System.currentTimeMillis());
                      RestProtoUtil.POST(sqauri, sqabuilder.build());
                      return true;
                    } catch(Exception ex) {
                        // IAMExceptions are rethrown unchanged. Any other failure is wrapped as
                        // Z101 with the cause kept.
                        if(ex instanceof IAMException) {
                           throw (IAMException)ex;
                        }
                        throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
                    }

                } else {
                    throw new IAMException(IAMException.IAMErrorCode.Z101, "Invalid character found");
                }
            } else {
                throw new IAMException(IAMException.IAMErrorCode.U110);
            }
        }
                
        // A missing or inactive user gives false. Failed authentication throws U110 instead.
        return false;
    }

}

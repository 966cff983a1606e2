/*
 * Serves org operations for a client-portal account over a REST resource layer that carries
 * protobuf messages. Supported methods first read the account id from an OrgModelPortalUtil and
 * confirm through Util.ORGAPI that the org exists. They then build AccountsProto messages and send
 * them with RestProtoUtil GET, PUT, POST, POSTonPUT or DELETE on Accounts URIs, and reads are
 * turned into IAM value objects by ProtoToZliteUtil. Most working methods ignore the ZOID they
 * receive and act on the util's account id, so that field is the state every call depends on. A
 * large part of the interface is stubbed to throw UnsupportedOperationException, and a few calls
 * are forwarded to OrgAPIRestProtoImpl or back through Util.ORGAPI.
 */
package com.zoho.iam2.rest;

import com.adventnet.iam.Address;
import com.adventnet.iam.CentralOrgData;
import com.adventnet.iam.Group;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.IPRange;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.OrgIPRange;
import com.adventnet.iam.OrgInvitation;
import com.adventnet.iam.OrgLocation;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.PartnerAccount;
import com.adventnet.iam.PasswordPolicy;
import com.adventnet.iam.SamlIssuerDetails;
import com.adventnet.iam.User;
import com.adventnet.iam.UserLite;
import com.adventnet.iam.VOMap;
import com.adventnet.iam.api.OrgInternalAPI;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Extends Cacheable and implements OrgInternalAPI. The only instance state is the util field, so
 * each supported method works out the account id again on every call instead of holding it between
 * calls.
 */
public class OrgPortalAPIRestProtoImpl extends Cacheable implements OrgInternalAPI {

    /**
     * Used only by the two deleteOrg overloads, updateOrgPolicy, addOrgDomain and verifyOrgDomain.
     * In those methods a logged failure is either swallowed into a false or null return, or
     * rethrown as IAMException Z101.
     */
    private static final Logger LOGGER = Logger.getLogger(OrgPortalAPIRestProtoImpl.class.getName());
    /**
     * Supplies the account id as a string through getZaid(). Most methods parse it with
     * IAMUtil.getLong and use it in place of their ZOID parameter, so the org acted on is whatever
     * this util resolves, not what the caller passed.
     */
    private OrgModelPortalUtil util;

    /**
     * Each instance gets its own OrgModelPortalUtil and no other setup, so the object can be used
     * as soon as it is constructed.
     */
    public OrgPortalAPIRestProtoImpl() {
        this.util = new OrgModelPortalUtil();
    }

    /**
     * Creates an enabled CLIENT account with only the account name and display name set.
     * screenName, hipDigest and hipImageText are not put into the message, and no createdBy value
     * is recorded.
     */
    public long addOrg(String orgName, String displayName, String screenName, String hipDigest, String hipImageText) throws IAMException {
        AccountsProto.Account.Builder ab = AccountsProto.Account.newBuilder()
                .setAccountName(orgName)
                .setDisplayName(displayName)
                .setAccountType(AccountsConstants.AccountType.CLIENT.name())
                .setIsEnabled(true);
        // RestProtoUtil.POST returns the URI of the created resource, and the new account id is
        // taken from that URI rather than from the message that was sent.
        URI ouri = RestProtoUtil.POST(Accounts.getAccountURI(),
                ab.build());
        // The resource instance is parsed with Long.valueOf, so a non-numeric instance fails with
        // NumberFormatException instead of returning an id.
        return Long.valueOf(ouri.getResourceInstance());
    }

    /**
     * Same as the five-argument form, except that contactZUID is stored as the account's createdBy
     * in decimal form. This is the same field that updateOrgContact and updateOrg overwrite later
     * when the contact changes.
     */
    @Override
    public long addOrg(String orgName, String displayName, long contactZUID) throws IAMException {
        AccountsProto.Account.Builder ab = AccountsProto.Account.newBuilder()
                .setAccountName(orgName)
                .setCreatedBy(String.valueOf(contactZUID))
                .setDisplayName(displayName)
                .setAccountType(AccountsConstants.AccountType.CLIENT.name())
                .setIsEnabled(true);
        URI ouri = RestProtoUtil.POST(Accounts.getAccountURI(),
                ab.build());
        return Long.valueOf(ouri.getResourceInstance());
    }

    /**
     * Method is Not Supported in Client Portal
     */
    @Override
    public boolean updateOrgPolicy(long ZOID, OrgPolicy orgPolicy) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Forwards to the screen-name form with a null screen name. That form never sets createdBy, so
     * an account created here has no contact recorded, unlike one created through the
     * three-argument addOrg.
     */
    public long addOrg(String orgName, String displayName, long contactZUID, String hipDigest, String hipImageText) throws IAMException {
        // contactZUID is not used here
        return addOrg(orgName, displayName, null, hipDigest, hipImageText);
    }

    /**
     * This long-ZOID domain form always throws. addOrgDomain(String, ...) further down is the
     * working path, which validates the domain and creates the record.
     */
    @Override
    public boolean addOrgDomain(long ZOID, String orgDomain, boolean isPrimary, boolean isRegisteredByZoho) throws IAMException {
        throw new UnsupportedOperationException("Method is Deprecated");
    }

    /**
     * Throws UnsupportedOperationException
     */
    public boolean addOrgAliasedDomain(long ZOID, String primarydomain, String aliasedDomain, boolean isRegisteredByZoho)
            throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    public boolean addOrgLocation(long ZOID, String locationName, Address address, boolean isPrimary) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    public boolean addOrgLocation(long ZOID, String locationName, Address address) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Deletes the Org
     */
    @Override
    public boolean deleteOrg(long ZOID) throws IAMException {
        // The org check runs before the try block, so an invalid org escapes as IAMException O101.
        // deleteOrg(long, boolean) makes the same check inside its try and reports it as a false
        // return instead.
        long zaid = IAMUtil.getLong(util.getZaid());
        if (!IAMUtil.isValid(Util.ORGAPI.getOrg(zaid))) {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        try {
            // The steps run in a fixed order. First, one PUT on the user collection URI sets every
            // user under the account to status 2. Then the account is disabled, and finally
            // mobile, mobile screen-name and email records are deleted. Nothing is rolled back, so
            // a failure part way leaves the earlier steps applied while the catch logs and returns
            // false.
            AccountsProto.Account.User.Builder uB = AccountsProto.Account.User.newBuilder()
                    .setUserStatus(2);
            RestProtoUtil.PUT(Accounts.getUserURI(zaid), uB.build());
            RestProtoUtil.PUT(Accounts.getAccountURI(zaid), AccountsProto.Account.newBuilder().setIsEnabled(false).build());
            AccountsProto.Account.User.UserMobile[] ums = Accounts.getUserMobileURI(zaid, "_@DOUBLE_SLASH@").GETS();
            Accounts.getMobileScreenNameURI(zaid, "_@DOUBLE_SLASH@").GETS();
            // Both mobile deletes depend on the mobile fetch alone. deleteOrg(long, boolean)
            // checks the mobile list and the screen-name list separately.
            if (ums != null) {
                RestProtoUtil.DELETE(Accounts.getUserMobileURI(zaid, "_@DOUBLE_SLASH@"));
                RestProtoUtil.DELETE(Accounts.getMobileScreenNameURI(zaid, "_@DOUBLE_SLASH@"));
            }
            // Email deletion always runs as the last step. An exception from any step, including
            // this one, is logged and turned into a false return.
            RestProtoUtil.DELETE(Accounts.getUserEmailURI(zaid, "_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@"));
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception occured", e);
            return false;
        }
    }

    /**
     * Deletes the OrgDomain
     */
    public boolean deleteOrgDomain(long ZOID, String domainName) throws IAMException {
        // The ZOID argument is not read; the domain is looked up under the util account id after
        // the usual O101 org check.
        long zaid = IAMUtil.getLong(util.getZaid());
        if (!IAMUtil.isValid(Util.ORGAPI.getOrg(zaid))) {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        // A name that IAMUtil.isValid rejects returns false without a remote call. Otherwise the
        // result is whatever RestProtoUtil.DELETE reports for that domain.
        if (!IAMUtil.isValid(domainName)) {
            return false;
        }
        if (domainName != null) {
            return RestProtoUtil.DELETE(Accounts.getDomainURI(zaid, domainName));
        }
        return false;
    }

    /**
     * Throws UnsupportedOperationException
     */
    public boolean deleteOrgLocation(long ZOID, String locationName) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    public boolean deleteOrgLogo(long ZOID) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Updates the isPrimary field to true or false based on isPrimary value provided to the method
     */
    public boolean setAsPrimaryDomain(String domainName, boolean isPrimary) throws IAMException {
        // A malformed domain name returns false before any remote call. Unlike most methods here,
        // no org-existence check is made, and the account id string goes straight to getDomainURI
        // without being parsed to a long.
        if (!IAMUtil.isValidDomainName(domainName)) {
            return false;
        }
        String zaid = util.getZaid();
        // Only isPrimary is sent, converted by ProtoConverterUtil.toInt. The method returns true
        // once the PUT call returns, without reading the stored record back.
        AccountsProto.Account.Domain d = AccountsProto.Account.Domain.newBuilder().setIsPrimary(ProtoConverterUtil.toInt(isPrimary)).build();
        RestProtoUtil.PUT(Accounts.getDomainURI(zaid, domainName), d);
        return true;

    }

    /**
     * Sets isVerified to true or false based on isVerified value provided to the method
     */
    public boolean updateDomainVerification(String domainName, boolean isVerified, long verifiedByZUID) throws IAMException {
        // Domain syntax is checked first and no org-existence check follows; the ids come from the
        // util account.
        if (!IAMUtil.isValidDomainName(domainName)) {
            return false;
        }
        long zaid = IAMUtil.getLong(util.getZaid());
        Accounts.DomainURI duri = Accounts.getDomainURI(zaid, domainName);
        // The current record is read first. A missing domain returns false with nothing written.
        AccountsProto.Account.Domain d = RestProtoUtil.GET(duri);
        if (d == null) {
            return false;
        }
        // Merging the fetched record into a new builder makes the PUT carry the full record with
        // only isVerified and verifiedBy changed; setAsPrimaryDomain sends a single field instead.
        // verifiedByZUID is stored as its decimal string, for example 1001 becomes "1001".
        d = AccountsProto.Account.Domain.newBuilder().mergeFrom(d).setIsVerified(isVerified).setVerifiedBy(String.valueOf(verifiedByZUID)).build();
        RestProtoUtil.PUT(duri, d);
        return true;
    }

    /**
     * Updates the Org ContactZUID with the specified ZUID
     */
    @Override
    public boolean updateOrgContact(long ZOID, long ZUID) throws IAMException {
        // Changes the contact by writing ZUID into createdBy. The ZUID is not checked against the
        // org here, whereas updateOrg accepts a contact only when that user belongs to the same
        // account.
        long zaid = IAMUtil.getLong(util.getZaid());
        if (!IAMUtil.isValid(Util.ORGAPI.getOrg(zaid))) {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        URI auri = Accounts.getAccountURI(zaid);
        AccountsProto.Account acc = RestProtoUtil.GET(auri);
        // The write happens only while the account is enabled. A disabled account returns false
        // and is left unchanged.
        if (acc.getIsEnabled()) {
            RestProtoUtil.PUT(auri, AccountsProto.Account.newBuilder().setCreatedBy(String.valueOf(ZUID)).build());
            return true;
        }
        return false;
    }

    /**
     * Updates the Org with the specified DisplayName
     */
    public boolean updateOrgDisplayName(long ZOID, String displayName) throws IAMException {
        // Uses the same enabled-account guard as updateOrgContact, but a null account is also
        // handled here and returns false.
        long zaid = IAMUtil.getLong(util.getZaid());
        if (!IAMUtil.isValid(Util.ORGAPI.getOrg(zaid))) {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        Accounts.AccountURI auri = Accounts.getAccountURI(zaid);
        AccountsProto.Account acc = RestProtoUtil.GET(auri);
        if (acc == null || !acc.getIsEnabled()) {
            return false;
        }
        // The PUT message holds only displayName; no other account field is set in it.
        RestProtoUtil.PUT(auri, AccountsProto.Account.newBuilder().setDisplayName(displayName).build());
        return true;
    }

    /**
     * Updates the Org name, DisplayName and, when given, the contact ZUID
     */
    public boolean updateOrg(long ZOID, String screenName, String fullName, String displayName, long contactZUID) throws IAMException {
        // screenName is not written, and accountName takes fullName. After the O101 org check, the
        // current account is read, and a missing account returns false before any write.
        long zaid = IAMUtil.getLong(util.getZaid());
        if (!IAMUtil.isValid(Util.ORGAPI.getOrg(zaid))) {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        Accounts.AccountURI auri = Accounts.getAccountURI(zaid);
        AccountsProto.Account a = RestProtoUtil.GET(auri);
        if (a == null) {
            return false;
        }
        // A contactZUID of -1 means the contact is left alone, so only the account name and
        // display name are PUT.
        if (contactZUID == -1) {
            AccountsProto.Account a1 = AccountsProto.Account.newBuilder().setAccountName(fullName).setDisplayName(displayName).build();
            RestProtoUtil.PUT(auri, a1);
            return true;
        } else {
            // Any other contactZUID is looked up through the user API and accepted only when that
            // user's ZOID equals the util account id. For example, contactZUID 42 belonging to
            // another org gives false and nothing is written.
            User u = IAMProxy.getInstance().getUserAPI().getUser(contactZUID);
            if (u != null && u.getZOID() == zaid) {
                AccountsProto.Account a1 = AccountsProto.Account.newBuilder().setAccountName(fullName).setDisplayName(displayName).setCreatedBy(String.valueOf(contactZUID)).build();
                RestProtoUtil.PUT(auri, a1);
                return true;
            }
        }
        return false;
    }

    /**
     * Throws UnsupportedOperationException
     */
    public boolean updateOrgScreenName(long ZOID, String screenName) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    public boolean updateOrgLocationPrimary(long ZOID, String locationName, boolean isprimary) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    public boolean updateOrgLocation(long ZOID, String locationName, Address address) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    public boolean updateOrgLocationName(long ZOID, String oldLocationName, String newLocationName) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    @Override
    public void inviteUser(long ZOID, String emailId, boolean sendMail, String notifyUrl, String ipAddress) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    public void inviteUsers(long ZOID, String[] emailids, boolean sendMail, String notifyUrl, String ipAddress) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    public void deleteInvitation(long ZOID, String emailId) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    public void removeUserFromOrg(long ZUID, long ZOID) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    public boolean addAllowedIP(long ZOID, String ipAddress) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    public boolean addAllowedIPRange(long ZOID, String fromIpRange, String toIpRange) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    public boolean addAllowedIP(long ZOID, int roleId, String ipAddress) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    public boolean addAllowedIPRange(long ZOID, int roleId, String fromIpRange, String toIpRange) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Add PasswordPolicy for the Org
     */
    public boolean addPasswordPolicy(long ZOID, PasswordPolicy passwordPolicy) throws IAMException {
        // Everything runs inside the try, including the O101 thrown for a missing org. Callers
        // therefore see every failure, that one included, as Z101 carrying the original message.
        try {
            long zaid = IAMUtil.getLong(util.getZaid());
            if (!IAMUtil.isValid(Util.ORGAPI.getOrg(zaid))) {
                throw new IAMException(IAMException.IAMErrorCode.O101);

            }
            
            // Length, numeric and special-character minimums, expiry and history go into the
            // PasswordPolicy message. Mixed case is sent as an int through
            // ProtoConverterUtil.booleanToInt.
            AccountsProto.Account.AuthDomain.PasswordPolicy.Builder pb=AccountsProto.Account.AuthDomain.PasswordPolicy.newBuilder();
            pb.setMaxLen(passwordPolicy.getMaximumPasswordLength()).setMinLen(passwordPolicy.getMinimumPasswordLength());
            pb.setMinNumericChars(passwordPolicy.getMinimumNumericChars()).setMinSpecialChars(passwordPolicy.getMinimumSpecialChars());
            pb.setPassExpiry(passwordPolicy.getPasswordExpiryDays()).setMixedCase(ProtoConverterUtil.booleanToInt(passwordPolicy.isMixedCaseEnforced()));
            pb.setPasswordHistory(passwordPolicy.getNumberOfPasswordsToRember());
            
            // The failed-login limit and lock period belong to the auth domain, not to the
            // password policy, so one PasswordPolicy input feeds two separate messages.
            AccountsProto.Account.AuthDomain.Builder adb=         AccountsProto.Account.AuthDomain.newBuilder()
                    .setAllowedFailedLoginAttempts(passwordPolicy.getMaxInvalidLoginAttempts()).setLockPeriod(passwordPolicy.getAccountLockPeriod());
            // Both writes use POSTonPUT on the default auth domain name. The auth domain goes
            // first, so the password policy is written under an auth domain this call has just
            // created or updated. If the second write fails, the first stays applied.
            RestProtoUtil.POSTonPUT(Accounts.getAuthDomainURI(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME),
                    adb.build());
            RestProtoUtil.POSTonPUT(Accounts.getPasswordPolicyURI(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME),
                    pb.build());
            return true;
        } catch (Exception e) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, e.getMessage());
        }
    }

    /**
     * Throws UnsupportedOperationException
     */
    public AccountsProto.Account.Logo getOrgAccountLogo(String zaid) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Deletes the Passwordpolicy from the Org 
     */
    public boolean deletePasswordPolicy(long ZOID) throws IAMException {
        // Removes only the password policy under the default auth domain. The failed-login and
        // lock settings that addPasswordPolicy writes to the auth domain itself are not touched by
        // this call.
        long zaid = IAMUtil.getLong(util.getZaid());
        if (!IAMUtil.isValid(Util.ORGAPI.getOrg(zaid))) {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        return RestProtoUtil.DELETE(Accounts.getPasswordPolicyURI(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME));
    }

    /**
     * Throws UnsupportedOperationException
     */
    public boolean deleteAllAllowedIPRangeForOrg(long ZOID) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    public boolean deleteAllAllowedIPRangeForOrgUserRole(long ZOID, int roleId) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    public boolean deleteAllowedIPRange(long ZOID, long IPID, Long fromIpRange, Long toIpRange) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    @Override
    public boolean addOrgSAMLAuth(long ZOID, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    public boolean addOrgSAMLAuth(long ZOID, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm, boolean isSamlLogoutEnabled) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    @Override
    public boolean updateOrgSAMLAuth(long ZOID, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    @Override
    public boolean updateOrgSAMLAuth(long ZOID, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm, boolean isSamlLogoutEnabled) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    @Override
    public boolean updateOrgSAMLAuth(long ZOID, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm, boolean isSamlLogoutEnabled, boolean isSamlEnabled) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Like the documented SAML stubs, this one throws at once, before util or any remote resource
     * is touched.
     */
    public boolean updateOrgSAMLAuth(long ZOID, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm, boolean isSamlLogoutEnabled, boolean isSamlEnabled, boolean isDomainless) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    public boolean updateOrgSAMLAuth(long ZOID, String authDomain, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm, String issuer) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    @Override
    public boolean deleteOrgSAMLAuth(long ZOID) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    public boolean deleteOrgSAMLAuth(long ZOID, String authdomain) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    public boolean updateOrgSAMLAuth(long ZOID, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm, String issuer) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * The partner-org listing, creation and email methods are stubs of the same kind. None of them
     * read the account id or make a request.
     */
    public List<Org> getPartnersOrgs(long partnerZOID, String domainString, int startIndx, int limit)
            throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    public List<OrgDomain> getPartnersOrgDomains(long partnerZOID, String domainString, int startIndx, int limit) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    public boolean updatePartnersOrgEmail(long orgZAID, String newUserEmailId) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    public long addPartnersOrg(long partnerZOID, String orgName, String orgDisplayName, String domain, String userEmailId, String firstName, String lastName) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }
    
    public long addPartnersOrg(long partnerZOID, String orgName, String orgDisplayName, String domain, String userEmailId, String userpassword ,String firstName , String lastName, boolean isOnetimePassword) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * The iterator methods throw with their own message rather than the client-portal one. They
     * make no remote call and never read util.
     */
    public Iterator<User> getOrgUsersIterator(long zoid) throws IAMException {
        throw new UnsupportedOperationException("VOIterator is not Supported here.");
    }

    @Override
    public Iterator<User> getOrgUsersIterator(long zoid, int userSatus) throws IAMException {
        throw new UnsupportedOperationException("VOIterator is not Supported here.");
    }

    @Override
    public Iterator<UserLite> getOrgUserLitesIterator(long zoid) throws IAMException {
        throw new UnsupportedOperationException("VOIterator is not Supported here.");
    }

    @Override
    public Iterator<UserLite> getOrgUserLitesIterator(long zoid, int userSatus) throws IAMException {
        throw new UnsupportedOperationException("VOIterator is not Supported here.");
    }

    public Iterator<Group> getOrgGroupsIterator(long zoid) throws IAMException {
        throw new UnsupportedOperationException("VOIterator is not Supported here.");
    }

    /**
     * zoid is not read; after the O101 check the org comes from util. All requested users are
     * fetched in a single query.
     */
    public Collection<UserLite> _getOrgUserLites(long zoid, Long[] zuids) throws IAMException {
        try {
            long zaid = IAMUtil.getLong(util.getZaid());
            if (!IAMUtil.isValid(Util.ORGAPI.getOrg(zaid))) {
                throw new IAMException(IAMException.IAMErrorCode.O101);
            }
            // The cap is checked before any remote call: 500 ids pass and 501 throw U122. A null
            // array fails at .length and, once caught below, surfaces as Z101.
            if (zuids.length > 500) { //At most 500 users can be fetched at once
                throw new IAMException(IAMException.IAMErrorCode.U122);
            }
            // The user URI is filtered with ZUID IN zuids, and the USEREMAIL sub-resource limited
            // to primary addresses is requested alongside. Each UserLite can therefore be built
            // from the one response.
            Accounts.UserURI userUri = Accounts.getUserURI(zaid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USER.ZUID, Criteria.Comparator.IN, (Object[]) zuids)).build();
            userUri.addSubResource(Accounts.RESOURCE.USEREMAIL.table(), new Criteria(Accounts.RESOURCE.USEREMAIL.IS_PRIMARY, true));
            AccountsProto.Account.User[] users = RestProtoUtil.getAllMessages(userUri);
            // An empty or missing result returns null, not an empty collection, so callers must
            // handle null.
            if(users == null || users.length <= 0) {
                return null;
            }
            Collection<UserLite> userLites = new ArrayList<>(users.length);
            for (AccountsProto.Account.User user : users) {
                UserLite u = ProtoToZliteUtil.toUserLite(zaid, user);
                userLites.add(u);
            }
            return userLites;
        } catch (Exception ex) {
            // IAMExceptions raised above, such as O101 and U122, pass through unchanged. Anything
            // else is wrapped as Z101 with the cause attached.
            if (ex instanceof IAMException) {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    /**
     * Throws UnsupportedOperationException
     */
    public boolean assignAsPartnerOrg(long zoid) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    public boolean removePartnerOrg(long partnerzoid) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    public boolean assignOrgUnderPartner(long parterZoid, long userZoid) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    public boolean removeOrgFromPartner(long parterZoid, long userZoid) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    @Override
    public long getChildOrgCount(long partnerZoid) throws IAMException {
        // Delegates to a freshly constructed OrgAPIRestProtoImpl on each call. partnerZoid is
        // passed through as given, and this class's util plays no part.
        return (new OrgAPIRestProtoImpl()).getChildOrgCount(partnerZoid);
    }

    public CentralOrgData getOrgConflictData(long zuid) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    public boolean isAllowedToCreateAppAccount(long zuid, String serviceName, int orgType) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    public boolean associateServiceOrgToOrg(int orgType, long zsoid, int orgAdminZuid) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    public boolean addInvitedEmailId(String emailId, long orgId, int orgType) throws IAMException {
        // Forwards to addInvitedUserDetail with status -1 and null argsData. That method throws
        // UnsupportedOperationException in this class, so this call ends the same way.
        return addInvitedUserDetail(orgType, orgId, emailId, -1, null);
    }

    public boolean deleteInviteEmailIdOrg(String emailId, long orgId) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    public boolean addInvitedUserDetail(int orgType, long orgId, String emailId, int status, String argsData) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    public boolean updateInvitedUserDetail(int orgType, long orgId, String emailId, int status, String argsData) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    public List<AccountsProto.Account.Invitation> _getInvitedUserDetails(int orgType, long orgId, String[] emailIds) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    public boolean restoreDeletedUsers(int orgType, long zid, String serviceName, Long[] zuids, boolean skipIfMemberNotPresent) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    @Override
    public String addSamlApp(String zaid, String appName, String acsUrl, String issuer, String nameId, String signinUrl, boolean isIdp_supported, String description, String allowedZID, String defaultRelayState, boolean enableLogout, String logoutUrl) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    @Override
     public boolean updateSamlApp(String zaid, String appid, String appName, String acsUrl, String issuer, String nameId, String signinUrl, boolean isIdp_supported, String description, String allowedZID, String defaultRelayState, boolean enableLogout, String logoutUrl) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    @Override
    public boolean updateSamlAppStatus(String zaid, String appid, boolean isEnabled) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    @Override
    public boolean deleteSamlApp(String zaid, String appid) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    @Override
    public boolean deleteSamlAppLogo(String zaid, long zsaid) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    @Override
    public boolean addUserstoSamlApp(Long zoid, String appid, String[] zid) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    @Override
    public boolean updateUsertoSamlApp(Long zoid, String appid, String zid, boolean isenabled) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    @Override
    public List<AccountsProto.Account.SAMLApp.SAMLUser> getSamlUsers(String zoid, String appid) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    @Override
    public List<AccountsProto.Account.SAMLApp> getSamlAppsofUser(String zuid) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    @Override
    public SamlIssuerDetails getSamlIssuerDetails(Long zoid, String appid) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    @Override
    public boolean updateSAMLAppAttribute(String zaid, String appid, String attributename, String oldattributename, String attributevalue) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    @Override
    public boolean deleteSAMLAppAttribute(String zaid, String appid, String attributename) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }
    
    /**
     * Throws UnsupportedOperationException
     */
    @Override
    public String addSAMLAppUsingMetaData(String zaid, String metadata, String appName) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }
    

    /**
     * Throws UnsupportedOperationException
     */
    @Override
    public boolean updateSAMLAppUsingMetaData(String zaid, String appid, String metadata) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    public void inviteOrg(Long invitingZoid, Long inviteZoid, List<String> ccEmails, boolean sendMail, String notifyUrl, String ipAddress,VOMap<Object> customData) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    public Iterator<OrgInvitation> getOrgInvitationIterator(long zoid) throws IAMException {
        throw new UnsupportedOperationException("VOIterator is not Supported here.");
    }

    public Iterator<OrgInvitation> getOrgInvitationIterator(long zoid, int inviteStatus) throws IAMException {
        throw new UnsupportedOperationException("VOIterator is not Supported here.");
    }

    public Collection<OrgInvitation> _getOrgInvitations(long zoid, String[] emailIds) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    public boolean updateTimeZoneForAllOrgUsers(long ZOID, String timeZone) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    @Override
    public boolean updateOrgPolicy(long zoid,String policyKey, String policyValue) throws IAMException {
        // policyValue is parsed with Integer.valueOf inside the loop. A non-numeric value
        // therefore throws NumberFormatException as soon as the loop runs, and the
        // ResourceException catch below does not intercept it; a null policyKey fails at
        // equalsIgnoreCase in the same way.
        long zaid = IAMUtil.getLong(util.getZaid());
        if (!IAMUtil.isValid(Util.ORGAPI.getOrg(zaid))) {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        boolean isAllowedPolicy = false;
        try {
            for (AccountsInternalConst.AllowedPolicies ap : AccountsInternalConst.AllowedPolicies.values()) {
                // Keys match regardless of case, and each allowed entry's getValue() acts as an
                // upper bound. For example, with an entry whose value is 10, policyValue "12"
                // returns false with nothing written, while "8" is written and the method returns
                // true after the loop.
                if (policyKey.equalsIgnoreCase(ap.name()) && Integer.valueOf(policyValue) > ap.getValue()) {
                    return false;
                }
                if (policyKey.equalsIgnoreCase(ap.name()) && Integer.valueOf(policyValue) <= ap.getValue()) {
                    isAllowedPolicy = true;
                    // The write uses POSTONPUT on the policy URI keyed by policyKey as the caller
                    // passed it, so the stored key keeps the caller's casing.
                    Accounts.getPolicyURI(zaid, policyKey).POSTONPUT(AccountsProto.Account.Policy.newBuilder().setPolicyKey(policyKey).setPolicyValue(policyValue.toString()).build());
                }
            }
            // When no allowed-policy entry matched, the same write is issued anyway. That happens
            // for an unknown key; a known key whose value is over the limit has already returned false.
            if (!isAllowedPolicy) {
                Accounts.getPolicyURI(zaid, policyKey).POSTONPUT(AccountsProto.Account.Policy.newBuilder().setPolicyKey(policyKey).setPolicyValue(policyValue.toString()).build());
            }
            return true;
        } catch (ResourceException e) {
            // Only a ResourceException is logged at SEVERE and rewrapped as Z101. The O101 from
            // the org check above propagates as it is.
            LOGGER.log(Level.SEVERE, "Exception while adding policy ", e);
            throw new IAMException(IAMException.IAMErrorCode.Z101, e);
        }
    }

    public void dissociateUserFromOrg(long zoid, long zuid, boolean forceDissociate) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }
    
    @Override
    public OrgDomain addOrgDomain(String ZOID, String orgDomain, boolean isPrimary, boolean isRegisteredByZoho) throws IAMException {
        // The domain string is validated before the org is checked, so an invalid domain gives
        // O104 even when the org is missing. The ZOID string is not read.
        if (!Util.isValid(orgDomain)) {
            throw new IAMException(IAMException.IAMErrorCode.O104);
        }
        long zaid = IAMUtil.getLong(util.getZaid());
        if (!IAMUtil.isValid(Util.ORGAPI.getOrg(zaid))) {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        try {
            // isVerified is taken from the registered flag, so a domain created with that flag
            // true is stored as already verified. isPrimary and the registered flag are both
            // stored as 1 or 0.
            AccountsProto.Account.Domain d = AccountsProto.Account.Domain.newBuilder().setDomain(orgDomain)
                    .setIsVerified(isRegisteredByZoho).setIsPrimary(isPrimary ? 1 : 0).
                    setIsRegisteredByZoho(isRegisteredByZoho ? 1 : 0).build();
            // A null from POST means nothing was created, and null is returned. On success the
            // record is fetched back with GET, so the returned OrgDomain reflects what the server
            // stored rather than the message that was sent.
            if (RestProtoUtil.POST(Accounts.getDomainURI(zaid, orgDomain), d) == null) {
                return null;
            }
            return ProtoToZliteUtil.toOrgDomain(Accounts.getDomainURI(zaid, orgDomain).GET());
        } catch (ResourceException e) {
            // A ResourceException is logged with the domain name only and returned as null, which
            // callers cannot tell apart from a POST that created nothing.
            LOGGER.log(Level.WARNING, "Exception while adding OrgDomain {0}", orgDomain);
            return null;
        }
    }
    
        @Override
    public boolean verifyOrgDomain(String orgDomain, int verificationType, String verifiedBy) throws IAMException {
        // The domain is fetched before the org check, so a missing domain throws O134 even when
        // the org itself is invalid.
        long zaid = IAMUtil.getLong(util.getZaid());
        OrgDomain domain = null;
        try {
            domain = ProtoToZliteUtil.toOrgDomain(Accounts.getDomainURI(zaid, orgDomain).GET());
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception while fetching OrgDomain {0}", orgDomain);
        }
        // A failed fetch was only logged above, so it also ends here as O134 because domain is
        // still null.
        if (domain == null) {
            throw new IAMException(IAMException.IAMErrorCode.O134);
        }
        if (!IAMUtil.isValid(Util.ORGAPI.getOrg(zaid))) {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        Accounts.DomainURI domainUri = Accounts.getDomainURI(zaid, orgDomain);
        boolean isVerified = false;
        // verificationType selects the check: 0 by HTML, 1 by CNAME, 2 by TXT record. Any other
        // number leaves isVerified false, so nothing is written and false is returned.
        switch (verificationType) {
            case 0:
                if (com.zoho.accounts.internal.util.Util.verifyOrgDomainByHTML(domain)) {
                    isVerified = true;
                }
                break;
            case 1:
                if (com.zoho.accounts.internal.util.Util.verifyOrgDomainByCNAME(domain)) {
                    isVerified = true;
                }
                break;
            case 2:
                if (com.zoho.accounts.internal.util.Util.verifyOrgDomainByTxt(domain)) {
                    isVerified = true;
                }
                break;
        }
        if (isVerified) {
            // On success only isVerified, verifiedBy and verificationMode are sent. The stored
            // mode is the number passed in, for example 2 after a TXT check.
            RestProtoUtil.PUT(domainUri, AccountsProto.Account.Domain.newBuilder().setIsVerified(true).setVerifiedBy(verifiedBy).setVerificationMode(verificationType).build());
            return true;
        }
        return false;
    }

    @Override
    public List<OrgDomain> getAllOrgDomain(long ZOID) throws IAMException {
        // Fetches every domain under the util account id in one call after the O101 check; ZOID is
        // not read.
        long zaid = IAMUtil.getLong(util.getZaid());
        if (!IAMUtil.isValid(Util.ORGAPI.getOrg(zaid))) {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        try {
            Accounts.DomainURI duri = Accounts.getDomainURI(zaid);
            AccountsProto.Account.Domain[] ds = (AccountsProto.Account.Domain[]) RestProtoUtil.getAllMessages(duri);
            // A null result returns null rather than an empty list, while an empty array produces
            // an empty list. Failures other than IAMException become Z101.
            if (ds == null) {
                return null;
            }
            List<OrgDomain> orgDmnList = new ArrayList<OrgDomain>(ds.length);
            for (AccountsProto.Account.Domain d : ds) {
                orgDmnList.add(ProtoToZliteUtil.toOrgDomain(d));
            }
            return orgDmnList;
        } catch (Exception ex) {
            if (ex instanceof IAMException) {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    /**
     * Throws UnsupportedOperationException
     */
    @Override
    public List<OrgLocation> getAllOrgLocation(long ZOID) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    @Override
    public Org getOrg(long ZOID) throws IAMException {
        try {
            // -1 is the only ZOID value this method reads, and it returns null before any remote
            // call. Any other value is ignored, and the org is built from the util account id.
            if (ZOID == -1) {
                return null;
            }
            long zaid = IAMUtil.getLong(util.getZaid());
            // The DOMAIN sub-resource is filtered to rows with IS_PRIMARY 1, so the Org that
            // ProtoToZliteUtil builds is given the primary domain rows.
            Accounts.AccountURI uri = (Accounts.AccountURI) Accounts.getAccountURI(zaid).addSubResource(Accounts.RESOURCE.DOMAIN.table(), new Criteria(Accounts.RESOURCE.DOMAIN.IS_PRIMARY, 1));
            return ProtoToZliteUtil.toOrg(uri);
        } catch (Exception ex) {
            if (ex instanceof IAMException) {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    /**
     * Throws UnsupportedOperationException
     */
    @Override
    public Org getOrg(String screenName) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Returns null for every input without any lookup, so this method cannot be used to test
     * whether a domain exists.
     */
    @Override
    public OrgDomain getOrgDomain(String orgdomain) throws IAMException {
        return null;
    }

    /**
     * Throws UnsupportedOperationException
     */
    @Override
    public long getOrgGroupsCount(long ZOID) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    @Override
    public long getOrgUsersCount(long ZOID) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    @Override
    public long getOrgUsersCount(long ZOID, int userStatus) throws IAMException {
        // Forwards ZOID and userStatus to a new OrgAPIRestProtoImpl. Unlike most methods here, the
        // ZOID passed by the caller is the one that gets counted.
        return new OrgAPIRestProtoImpl().getOrgUsersCount(ZOID, userStatus);
    }

    public OrgLocation getOrgLocation(long ZOID, String locationName) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    public boolean isOrgDomainExist(String orgdomain) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    public boolean isOrgScreenNameExist(String screenName) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    @Override
    public OrgPolicy getOrgPolicy(long ZOID) throws IAMException {
        // No org-existence check is made. All policies under the account are fetched in one GETS
        // and converted together.
        String zaidstr = util.getZaid();
        OrgPolicy op = null;
        AccountsProto.Account.Policy[] ps = RestProtoUtil.GETS(Accounts.getPolicyURI(zaidstr));
        op = ProtoToZliteUtil.toOrgPolicy(zaidstr, ps);
        // When the converter returns null, a new default OrgPolicy is returned, so this method
        // never hands null to its caller.
        return op == null ? new OrgPolicy() : op;
    }

    @Override
    public OrgDomain getPrimaryOrgDomain(long ZOID) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    @Override
    public List<OrgIPRange> getAllowedIPsForOrg(long ZOID) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    @Override
    public PasswordPolicy getPasswordPolicy(long ZOID) throws IAMException {
        // After the O101 check, the policy is read from the default auth domain of the util
        // account.
        long zaid = IAMUtil.getLong(util.getZaid());
        if (!IAMUtil.isValid(Util.ORGAPI.getOrg(zaid))) {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        AccountsProto.Account.AuthDomain ad = ProtoToZliteUtil.toAuthDomain(Accounts.getAuthDomainURI(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME));
        // null comes back when that auth domain is absent or has no password policy, so an auth
        // domain holding only lock settings still yields null.
        return ad != null && ad.hasPasswordPolicy() ? ProtoToZliteUtil.toPasswordPolicy(String.valueOf(zaid), ad) : null;
    }

    public boolean isPasswordPolicyExists(long ZOID) throws IAMException {
        long zaid = IAMUtil.getLong(util.getZaid());
        if (!IAMUtil.isValid(Util.ORGAPI.getOrg(zaid))) {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        // Existence is decided by calling getPasswordPolicy through Util.ORGAPI, not through this
        // instance directly, and comes down to a null check on the result.
        return Util.ORGAPI.getPasswordPolicy(zaid) != null;
    }

    public Collection<User> getOrgUsers(long zoid, int start, int limit) throws IAMException {
        // Passes status -1, the value that internalGetOrgUsers below treats as the combined set 1,
        // 0, 5, 7 and 6. No org check or paging check is made here.
        return Util.ORGAPI.getOrgUsers(zoid, -1, start, limit);
    }

    @Override
    public Collection<User> getOrgUsers(long zoid, int userStatus, int start, int limit) throws IAMException {
        long zaid = IAMUtil.getLong(util.getZaid());
        if (!IAMUtil.isValid(Util.ORGAPI.getOrg(zaid))) {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        // Paging bounds are checked before any fetch: start must be 0 or more, and limit must be
        // from 1 up to IAMUtil.getIteratorThreshold(). For example, start 0 with limit 0 throws
        // U122.
        if (start < 0 || limit <= 0 || limit > IAMUtil.getIteratorThreshold()) {
            throw new IAMException(IAMException.IAMErrorCode.U122);
        }
        // The caller's zoid is replaced by the util account id before delegating through
        // Util.ORGAPI.
        return Util.ORGAPI.internalGetOrgUsers(zaid, userStatus, start, limit);
    }

    /**
     * Throws UnsupportedOperationException
     */
    public Collection<UserLite> getOrgUserLites(long zoid, int start, int limit) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    @Override
    public Collection<UserLite> getOrgUserLites(long zoid, int userStatus, int start, int limit) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    public List<Group> getOrgGroups(long zoid, int start, int limit) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    @Override
    public boolean isOrgLogoExist(long ZOID) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    @Override
    public List<OrgInvitation> getUserInvitations(long ZOID) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    @Override
    public OrgInvitation getUserInvitation(long ZOID, String emailId) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    public boolean isUserInDomain(long ZUID, String domainName) throws IAMException {
        return IAMUtil.isUserInDomain(String.valueOf(ZUID), domainName);
    }

    public List<Long> getEmailIDInvitedOrgs(String emailId, int org_type) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    public List<AccountsProto.Account.Invitation> getAllInvitedUserDetails(int orgType, long orgId) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    public List<AccountsProto.Account.Invitation> getAllInvitedUserDetails(int orgType, long orgId, int status) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    public List<AccountsProto.Account.Invitation> getInvitedUserDetails(int orgType, long orgId, String[] emailIds) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    public AccountsProto.Account.Invitation getInvitedUserDetails(int orgType, long orgId, String emailId) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    @Override
    public AccountsProto.Account.SAMLApp getSamlApp(String zaid, String appid) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    @Override
    public List<AccountsProto.Account.SAMLApp> getAllSamlApp(String zaid) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    @Override
    public List<AccountsProto.Account.SAMLApp.SAMLAttribute> getSAMLAttributes(String zaid, String appid) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    @Override
    public boolean isSamlAppLogoExist(String ZOID, long zsaid) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    public List<AccountsProto.Account.Invitation> getAllOrgMergeInvitations(Long zoid) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    public List<VOMap<Object>> getUsersMigratedInOrgMerge(Long invitingZoid) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    public Collection<OrgInvitation> getOrgInvitations(long zoid, int start, int limit) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    @Override
    public Collection<OrgInvitation> getOrgInvitations(long zoid, int inviteStatus, int start, int limit) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    public boolean hasUserDomainsforSAML(String ZOID) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Updates the Users of the Org with the specified status
     */
    @Override
    public boolean activateOrgUsers(long ZOID, boolean status) throws IAMException {
        // Only CLIENT accounts are changed. A missing account or one of another type returns false
        // with nothing written.
        long zaid = IAMUtil.getLong(util.getZaid());
        if (!IAMUtil.isValid(Util.ORGAPI.getOrg(zaid))) {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        Accounts.AccountURI auri = Accounts.getAccountURI(zaid);
        AccountsProto.Account account = RestProtoUtil.GET(auri);
        if ((account == null) || !AccountsConstants.AccountType.CLIENT.name().equalsIgnoreCase(account.getAccountType())) {
            return false;
        }
        // The update is a single PUT on the user collection, filtered by current status.
        // Activating selects users at status 0 or 5, and deactivating selects status 1. Users at
        // any other status, such as 2 after deleteOrg, are left as they are.
        Criteria statusCri;
        if (status) {
            statusCri = new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 0).or(Accounts.RESOURCE.USER.USER_STATUS, 5);
        } else {
            statusCri = new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 1);
        }
        Accounts.UserURI ub = Accounts.getUserURI(zaid).getQueryString().setCriteria(statusCri).build();
        // Every selected user receives booleanToInt(status) as the new status, and true is
        // returned once the PUT returns.
        RestProtoUtil.PUT(ub, AccountsProto.Account.User.newBuilder().setUserStatus(ProtoConverterUtil.booleanToInt(status)).build());
        return true;
    }

    /**
     * Throws UnsupportedOperationException
     */
    @Override
    public void acceptInvitation(long ZOID, String emailId) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    @Override
    public void rejectInvitation(long ZOID, String emailId) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    @Override
    public void changeInvitationStatus(long ZOID, String emailId, int status) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    @Override
    public Collection<User> getOrgUsers(long ZOID) throws IAMException {
        // Validates the org, then goes through Util.ORGAPI with status -1 and the util account id,
        // with no start or limit.
        long zaid = IAMUtil.getLong(util.getZaid());
        if (!IAMUtil.isValid(Util.ORGAPI.getOrg(zaid))) {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        return Util.ORGAPI.getOrgUsers(zaid, -1);
    }

    @Override
    public Collection<User> getOrgUsers(long ZOID, int userStatus) throws IAMException {
        // Unlike its siblings, this passes the caller's ZOID rather than the util account id. It
        // requests users from index 0 up to Util.getProxyAPIResultsThreshold(), with no org check
        // here.
        return Util.ORGAPI.internalGetOrgUsers(ZOID, userStatus, 0, Util.getProxyAPIResultsThreshold());
    }

    /**
     * Throws UnsupportedOperationException
     */
    @Override
    public List<Group> getAllOrgGroups(long ZOID) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    @Override
    public Collection<User> getOrgUsersByName(long ZOID, boolean ascending) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported");
    }

    @Override
    public Collection<User> getOrgUsersByEmail(long ZOID, boolean ascending) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported");
    }

    @Override
    public Collection<User> internalGetOrgUsers(long ZOID, int userStatus, int start, int limit) throws IAMException {
        try {
            // The org comes from util, and ZOID is not read.
            long zaid = IAMUtil.getLong(util.getZaid());
            if (!IAMUtil.isValid(Util.ORGAPI.getOrg(zaid))) {
                throw new IAMException(IAMException.IAMErrorCode.O101);
            }
            Accounts.UserURI userUri = Accounts.getUserURI(zaid);
            // The status becomes a USER_STATUS criteria: -1 matches 1, 0, 5, 7 and 6; 0 widens to
            // 0, 5, 7 and 6; any other value matches only itself. For example, userStatus 2
            // returns only status-2 users, while -1 never includes them.
            if (userStatus != -1) {
                Criteria statusCri = (new Criteria(Accounts.RESOURCE.USER.USER_STATUS, userStatus));
                if (userStatus == 0) {
                    statusCri = statusCri.or(Accounts.RESOURCE.USER.USER_STATUS, 5).or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 7)).or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 6));
                }
                userUri = userUri.getQueryString().setCriteria(statusCri).build();
            } else {
                Criteria cri = new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 1)
                        .or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 0))
                        .or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 5))
                        .or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 7))
                        .or(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 6));
                userUri = userUri.getQueryString().setCriteria(cri).build();

            }
            // start and limit go to ProtoToZliteUtil.toUsers without checks here; the
            // four-argument getOrgUsers is where they are bounded.
            return ProtoToZliteUtil.toUsers(zaid, userUri, start, limit);
        } catch (Exception ex) {
            // O101 and other IAMExceptions pass through unchanged, and everything else is wrapped
            // as Z101.
            if (ex instanceof IAMException) {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    /**
     * Throws UnsupportedOperationException
     */
    @Override
    public List<Group> internalGetOrgGroups(long ZOID, int start, int limit) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    @Override
    public OrgInvitation getUserInvitation(long ZOID, long ZUID) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    @Override
    public boolean isAdminUser(long adminZUID, long userZUID) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    @Override
    public List<IPRange> getAllowedIPsForOrgRole(long ZOID, int roleId) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    /**
     * Throws UnsupportedOperationException
     */
    @Override
    public boolean updateOrgSAMLAuth(long ZOID, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm, boolean isSamlLogoutEnabled, boolean isSamlEnabled, boolean isDomainless, String servicename) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }

    @Override
    public boolean updateOrgSAMLAuth(long ZOID, String authDomain, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm, boolean isSamlLogoutEnabled, boolean isSamlEnabled, boolean isDomainless, String servicename, String issuer) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }
    
    @Override
    public boolean updateOrgSAMLAuth(long ZOID, String authDomain, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm, boolean isSamlLogoutEnabled, boolean isSamlEnabled, boolean isDomainless, String servicename, String issuer,JSONObject jitattributes) throws IAMException {
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }
    @Override
    public AccountsProto.Account.AuthDomain.Saml getSaml(String ZOID, String authdomain) throws IAMException {
        try {
            // An invalid ZOID or auth domain returns null before any request. The ZOID string is
            // used directly as the account id here, not the util value.
            if (!Util.isValid(ZOID) || !Util.isValid(authdomain)) {
                return null;
            }
            return RestProtoUtil.GET(Accounts.getSamlURI(ZOID, authdomain));
        } catch (IAMException ex) {
            // Only an IAMException from the GET is wrapped, as Z101 with the original as its
            // cause. Unchecked exceptions pass out unwrapped.
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    @Override
    public boolean deleteOrgDomain(String domainName) throws IAMException {
        // The org is checked here and then again inside deleteOrgDomain(long, String).
        long zaid = IAMUtil.getLong(util.getZaid());
        if (!IAMUtil.isValid(Util.ORGAPI.getOrg(zaid))) {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        // That method reads the account id from util again, so the zaid passed as its ZOID does
        // not decide which account is used.
        return deleteOrgDomain(zaid, domainName);
    }

    @Override
    public boolean updateOrgStatus(long ZOID, int status) throws IAMException {
        // status is converted to a boolean by ProtoConverterUtil.intToBoolean. Only CLIENT
        // accounts go further; other types and missing accounts return false.
        long zaid = IAMUtil.getLong(util.getZaid());
        if (!IAMUtil.isValid(Util.ORGAPI.getOrg(zaid))) {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        boolean active = ProtoConverterUtil.intToBoolean(status);
        Accounts.AccountURI auri = Accounts.getAccountURI(zaid);
        AccountsProto.Account account = RestProtoUtil.GET(auri);
        if ((account == null) || !AccountsConstants.AccountType.CLIENT.name().equalsIgnoreCase(account.getAccountType())) {
            return false;
        }
        // A PUT is sent only when the enabled state would change: an enabled account with active
        // false is disabled, and a disabled one with active true is enabled. When both already
        // agree, for example disabled with active false, nothing is written and true is still
        // returned.
        if (account.getIsEnabled() || active) {
            if (!account.getIsEnabled() || !active) {
                RestProtoUtil.PUT(auri, AccountsProto.Account.newBuilder().setIsEnabled(active).build());
            }
        }
        return true;
    }

    @Override
    public boolean deleteOrg(long ZOID, boolean skipACLCheck) throws IAMException {
        // skipACLCheck is not read. The org check sits inside the try, so a missing org is logged
        // and returned as false rather than thrown as O101, unlike deleteOrg(long).
        try {
            long zaid = IAMUtil.getLong(util.getZaid());
            if (!IAMUtil.isValid(Util.ORGAPI.getOrg(zaid))) {
                throw new IAMException(IAMException.IAMErrorCode.O101);
            }
            AccountsProto.Account.User.Builder uB = AccountsProto.Account.User.newBuilder()
                    .setUserStatus(2);
            RestProtoUtil.PUT(Accounts.getUserURI(zaid), uB.build());
            RestProtoUtil.PUT(Accounts.getAccountURI(zaid), AccountsProto.Account.newBuilder().setIsEnabled(false).build());
            AccountsProto.Account.User.UserMobile[] ums = Accounts.getUserMobileURI(zaid, "_@DOUBLE_SLASH@").GETS();
            AccountsProto.Account.User.MobileScreenName[] sc = Accounts.getMobileScreenNameURI(zaid, "_@DOUBLE_SLASH@").GETS();
            // Mobile numbers and mobile screen names are each deleted only when their own fetch
            // returned a non-null array. Email deletion follows unconditionally.
            if (ums != null) {
                RestProtoUtil.DELETE(Accounts.getUserMobileURI(zaid, "_@DOUBLE_SLASH@"));
            }
            if (sc != null) {
                RestProtoUtil.DELETE(Accounts.getMobileScreenNameURI(zaid, "_@DOUBLE_SLASH@"));
            }
            RestProtoUtil.DELETE(Accounts.getUserEmailURI(zaid, "_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@"));
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception occured", e);
            return false;
        }
    }

    /**
     * Looks up SAML settings under the fixed auth domain name "saml" through Util.ORGAPI, passing
     * ZOID as given.
     */
    public AccountsProto.Account.AuthDomain.Saml getSaml(String ZOID) throws IAMException {
        return Util.ORGAPI.getSaml(ZOID, "saml");
    }
    
    public PartnerAccount getOrgPartnerAccount(String domainOrPartnerId) throws IAMException{
        throw new UnsupportedOperationException("Method is Not Supported in Client Portal");
    }
}

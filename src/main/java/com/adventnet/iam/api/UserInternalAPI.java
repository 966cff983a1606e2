/*
 * Extends UserAPI with user-account methods keyed by a long user id, an email or an org id. Many
 * methods carry AccessControlMetaData annotations, several are marked
 * IAMProxy.ProxyThreadLocalStore, and the three group-list getters carry VOIterator.UseVOIterator,
 * which names an iterator class or cache method as a string. Overloads are common:
 * closeUserAccount, createAccount, addUserToOrg, assignUserToOrg, sendResetPasswordEmail,
 * addAllowedIPForUser, getDisplayNames and getISCTicketUser each come in two or more forms.
 * getUserAnnouncementStatus declares ResourceException instead of IAMException, and
 * getUsersFromMobileNumber and _validateTOTPWithUsedTOTP declare no checked exception.
 */
package com.adventnet.iam.api;

import com.adventnet.iam.AccessControlMetaData;
import com.adventnet.iam.Group;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.ISCTicket;
import com.adventnet.iam.LoginRecord;
import com.adventnet.iam.PasswordPolicy;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAPI;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.VO;
import com.adventnet.iam.VOMap;
import com.adventnet.iam.iterators.VOIterator;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.IAMAPIAccessHandler;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.resource.ResourceException;

import java.util.ArrayList;
import java.util.List;

public interface UserInternalAPI extends UserAPI
{    
    public List<User> getUsersInternal(List<String> users) throws IAMException;

    /**
     * Same as the form above but with a leading service name; both take identifiers as Strings in
     * a List and return a List of User.
     */
    public List<User> getUsersInternal(String serviceName, List<String> users) throws IAMException;
    
    public boolean closeUserAccount(long userId, String email, String message) throws IAMException;
    
    /**
     * Adds a notifyConfigsToCATM flag to the three-argument form.
     */
    public boolean closeUserAccount(long userId, String email, String message, boolean notifyConfigsToCATM) throws IAMException;
    
    public List<AccountsProto.Account.User.TrustedDomain> getAllTrustedDomains(long userId)throws IAMException;
    
    public boolean changeIdentityProvider(long userId, int identityProvider) throws IAMException;
    
    /**
     * First of three createAccount overloads, all annotated useradmin: this one takes account
     * type, name and emails, and the other two take a user id with mfaType, the last also taking
     * an int status.
     */
    @AccessControlMetaData.useradmin(args={4})
    public boolean createAccount(String accountType, String accountName, String[] emails, boolean isActive) throws IAMException;
    
    @AccessControlMetaData.useradmin
    public boolean createAccount(long userId, int mfaType) throws IAMException;
    
    @AccessControlMetaData.useradmin
    public boolean createAccount(long userId, int status, int mfaType) throws IAMException;
    
    /**
     * The active flag narrows the returned ticket list; getISCTicketUser further down instead
     * resolves one ticket string to a User.
     */
    public List<ISCTicket> getAllISCTickets(long userId, boolean active) throws IAMException;
    
    /**
     * Takes the password as a plain String; isPasswordPolicyExists further down takes a password
     * but no user id.
     */
    @IAMProxy.ProxyThreadLocalStore
    public boolean isPasswordPolicyMatches(long userId, String password) throws IAMException;
    @IAMProxy.ProxyThreadLocalStore
    public int getRemainingDaysOfPasswordExpiry(long userId) throws IAMException;
    
    public boolean addPasswordHistory(long userId,String password) throws IAMException;
    @AccessControlMetaData.usercustom(args={3})
    public boolean addEmail(UserEmail userEmail) throws IAMException;
    @AccessControlMetaData.iamadmin
    public boolean deleteUserName(long userId, String username) throws IAMException;
    @AccessControlMetaData.useradmin(args={4})
    public boolean changeEmailStatusInternal(String emailID, int emailStatus) throws IAMException;
    
    /**
     * First of four addUserToOrg overloads. The second adds skipInvitation, the third puts a
     * String verifyEmail in that slot, and the fourth takes orgId first with email, to and an
     * invite flag. Because the lists are mostly Strings, a misplaced argument still compiles.
     */
    @AccessControlMetaData.useradmin(args={-1,-1,2})
    public String addUserToOrg(String email, String password, long orgId, String firstName, String lastName, String countryCode, String mobileNumber, String role, String phoneStatus, String to, String randomPassword) throws IAMException;
    
    @AccessControlMetaData.useradmin(args={-1,-1,2})
    public String addUserToOrg(String email, String password, long orgId, String firstName, String lastName, String countryCode, String mobileNumber, String role, String phoneStatus, String to, String randomPassword, boolean  skipInvitation) throws IAMException;
    
    /**
     * Unlike the other addUserToOrg overloads, this one has no AccessControlMetaData annotation.
     */
    public String addUserToOrg(String email, String password, long orgId, String firstName, String lastName, String countryCode, String mobileNumber, String role, String phoneStatus, String to, String randomPassword, String verifyEmail) throws IAMException;
    
    @AccessControlMetaData.useradmin(args={2})
    public String addUserToOrg(long orgId, String email, String to, boolean invite) throws IAMException;
    
    /**
     * Uses type "class" naming UGIterator, whereas getOrgGroups and getPersonalGroups use type
     * "method" with UserAPIAgentCache targets.
     */
    @VOIterator.UseVOIterator(type = "class", name = "com.adventnet.iam.iterators.UGIterator")
    public List<Group> getUserGroups(long userId)throws IAMException;
    
    @VOIterator.UseVOIterator(type = "method", name = "com.adventnet.iam.UserAPIAgentCache.getUserOrgGroups")
    public List<Group> getOrgGroups(long userId)throws IAMException;

    @VOIterator.UseVOIterator(type = "method", name = "com.adventnet.iam.UserAPIAgentCache.getUserPersonalGroups")
    public List<Group> getPersonalGroups(long userId)throws IAMException;
    
    /**
     * Paged with start and limit, whereas the org-side paged getters in OrgInternalAPI take offset
     * and count.
     */
    public List<Group> internalGetUserPersonalGroups(long userId, int start, int limit) throws IAMException;
    public List<Group> internalGetUserOrgGroups(long userId, int start, int limit) throws IAMException;
    
    /**
     * getDisplayNames accepts boxed Long ids here or email strings below; both return a single VO
     * and both are marked skipaccesscheck.
     */
    @AccessControlMetaData.skipaccesscheck
    public VO getDisplayNames(Long[] userIds) throws IAMException;
    @AccessControlMetaData.skipaccesscheck
    public VO getDisplayNames(String[] userEmails) throws IAMException;
    
    @AccessControlMetaData.skipaccesscheck
    @IAMProxy.ProxyThreadLocalStore
    public String getOpenIDEmail(long identifier, int idp) throws IAMException;
    
    @IAMProxy.ProxyThreadLocalStore
    public SystemResourceProto.UserAnnouncementStatus getUserAnnouncementStatus(long userId, String announcementId) throws ResourceException;
    
    @IAMProxy.ProxyThreadLocalStore
    public String getZAIDFromZUID(String zuid) throws IAMException;
    
    /**
     * The five-argument form below adds an updateStatus flag; both take the role as a raw int.
     */
    public boolean assignUserToOrg(long orgId, long userId, int role, boolean inviteStatus) throws IAMException;
    
    @IAMProxy.ProxyThreadLocalStore
    public boolean isPasswordPolicyExists(String password) throws IAMException;
    @IAMProxy.ProxyThreadLocalStore
    public PasswordPolicy getPasswordPolicy(String policyName) throws IAMException;
    @IAMProxy.ProxyThreadLocalStore
    public boolean isTFAPrefOptionEnabled(long userId) throws IAMException;
    
    public boolean assignUserToOrg(long orgId, long userId, int role, boolean inviteStatus, boolean updateStatus) throws IAMException;

    public boolean changeAlwaysSecure(long userId, boolean isSecure) throws IAMException;
    public List<User> importUsersToOrg(long orgId, List<User> users) throws IAMException;

    public boolean addAllowedIPForUser(long userId, String allowedIP) throws IAMException;

    @IAMProxy.ProxyThreadLocalStore
    public UserPhone getPrimaryMobile(long userId) throws IAMException;
    
    public List<UserPhone> getAllMobileNumbersForUser(long userId) throws IAMException;
    
    /**
     * Takes a concrete ArrayList rather than a List, declares no checked exception and returns a
     * VOMap of Object.
     */
    public VOMap<Object> getUsersFromMobileNumber(ArrayList<String> mobileNumbers);

    /**
     * Keyed by org id rather than user id, and takes old and new passphrases plus a password.
     */
    public boolean changePassphrase(long orgId, String oldPassphrase, String newPassphrase, String password) throws IAMException;
    /**
     * Both sendResetPasswordEmail forms take only Strings, in different orders, and are told apart
     * only by argument count, so a swapped argument compiles.
     */
    public boolean sendResetPasswordEmail(String email, String serviceName, String locale, String callBackUrl, String userAgent, String template) throws IAMException;
    public boolean sendResetPasswordEmail(String loginId, String redirectUrl, String serviceName, String locale, String userAgent, String clientId, String template) throws IAMException;
    /**
     * verifyCode below takes the same userId and purpose pair along with the code to check;
     * channel is a raw int.
     */
    public String sendVerificationCode(long userId, String username, String purpose, String templateName, int channel,
                               String templateMessage) throws IAMException;
    public boolean verifyCode(long userId, String code, String purpose) throws IAMException;

    public boolean addAllowedIPForUser(long userId, String allowedIP, String description) throws IAMException;
    /**
     * The range form takes start and end IPs as separate Strings alongside the description.
     */
    public boolean addAllowedIPRangeForUser(long userId, String startIP, String endIP, String description) throws IAMException;
    /**
     * The userId parameter carries the IAMAPIAccessHandler.zuidOrgHierarchySelfAllowedValidation
     * annotation, as it does on changeProfile.
     */
    @Deprecated
    public List<LoginRecord> getLoginHistory(@IAMAPIAccessHandler.zuidOrgHierarchySelfAllowedValidation long userId,int offset, int limit, int days)throws IAMException;

    /**
     * Takes two TOTP strings and an int resolution and returns a boolean, with no throws clause.
     */
    public boolean _validateTOTPWithUsedTOTP(String totp, String usedTOTP, int resolution);

    public String getFederatedSigninCredentials(String serviceName, String userId, AccountsConstants.IdentityProvider saas)throws IAMException;
    /**
     * Takes an array of emails and returns a VOMap of User, whereas getUsersInternal takes a List
     * and returns a List.
     */
    public VOMap<User> _getUsersInternal(String [] emailIds)throws IAMException;

    /**
     * These failure-audit methods and resetFailureAttempts share the accountId and serviceName
     * String keys.
     */
    public long getFailureAuditCount(String accountId, String serviceName, String activity, String action)throws IAMException;
    public String getLastFailedAuditTime(String accountId, String serviceName)throws IAMException;
    /**
     * The date is passed as a String, so its format is not fixed by this signature.
     */
    public void addLastFailureAudit(String accountId, String action, String currentDateString, long userId)throws IAMException;
    @Deprecated
    public boolean addTrustedDomain(long userId, String domain) throws IAMException;
    @Deprecated
    public boolean addTrustedDomain(long userId, String domain, String url) throws IAMException;
    @Deprecated
    public boolean changeProfile(@IAMAPIAccessHandler.zuidOrgHierarchySelfAllowedValidation long userId, String firstName, String lastName, String dob, int type) throws IAMException;
    
    @AccessControlMetaData.skipaccesscheck
    public User getISCTicketUser(String ticket, long orgId, String requestId) throws IAMException;
    
    /**
     * Adds ignoreUserStatus to the form above; both are marked skipaccesscheck and take orgId and
     * requestId alongside the ticket.
     */
    @AccessControlMetaData.skipaccesscheck
    public User getISCTicketUser(String ticket, long orgId, String requestId, boolean ignoreUserStatus) throws IAMException;

    public void resetFailureAttempts(String accountId, String serviceName) throws IAMException;
    
}

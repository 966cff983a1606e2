/*
 * Declares the write and admin side of the user API on top of the lookups it inherits from
 * UserAPIAgentCache, covering users, emails, passwords, allowed IPs, sessions, two-factor status
 * and org membership. Methods are declarations only. Annotations attach access metadata to a
 * method and to the parameter that names its target (zuid, zaid, zoid, login name or email). Many
 * operations exist twice, once keyed by numeric id and once by login name; the login-name forms
 * near the end share a USER_MANAGEMENT RoleConfig. The three group iterator methods are routed by
 * VOIterator annotations to a class or to a paging method of UserAPIAgentCache.
 */
package com.adventnet.iam;

import com.adventnet.iam.iterators.VOIterator;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.IAMAPIAccessHandler;

import java.util.Iterator;
import java.util.List;

/**
 * Extends UserAPIAgentCache, so any implementation must also supply every lookup declared there;
 * the type-level userdefault marker sits beside the per-method annotations below.
 */
@AccessControlMetaData.userdefault
public interface UserAPI extends UserAPIAgentCache
{
    //user activate
    @IAMAPIAccessHandler.RoleConfig
    public boolean activateUser(@IAMAPIAccessHandler.zuidOrgHierarchyValidation long zuid, boolean isVerified) throws IAMException;
    
    //user add
    @IAMAPIAccessHandler.RoleConfig(allowedOrgRoles="1,2")
    public boolean addEmail(@IAMAPIAccessHandler.zuidValidation long zuid, String emailAddress, boolean isPrimary, boolean forceUsed) throws IAMException; 
    
    /**
     * Bulk counterpart of addUserToOrg. It takes a whole list for one zoid and returns a list of
     * User, but it has no RoleConfig or parameter validation annotation, so none of that metadata
     * is attached to it.
     */
    public List<User> importUsersToOrg(int operation, long zoid, List<User> usersList) throws IAMException;
    
    /**
     * This overload and the next differ only by the trailing int role; both return a String and
     * validate the zaid parameter.
     */
    @IAMAPIAccessHandler.RoleConfig
    public String addUserToOrg(@IAMAPIAccessHandler.zaidValidation long zaid, String emailAddress, String firstName, boolean isSendMail, boolean isVerified) throws IAMException;
    
    @IAMAPIAccessHandler.RoleConfig
    public String addUserToOrg(@IAMAPIAccessHandler.zaidValidation long zaid, String emailAddress, String firstName, boolean isSendMail, boolean isVerified, int role) throws IAMException;
    
    /**
     * Org and profile fields are passed as separate Strings, and the role is given as the String
     * orgRole rather than an int.
     */
    @IAMAPIAccessHandler.RoleConfig
    public String addUserToOrg(String operation, @IAMAPIAccessHandler.zaidValidation long zaid, String emailAddress, String firstName, String lastName, String displayName, String orgRole, String orgName, String orgDomain, String zipcode, boolean isVerified) throws IAMException;
    
    /**
     * Uses the older AccessControlMetaData.useradmin marker with args {1, 2} instead of
     * RoleConfig, and neither zuid nor zoid carries a validation annotation.
     */
    @AccessControlMetaData.useradmin(args={1, 2})
    public boolean assignUserToOrg(long zuid, long zoid, int role) throws IAMException;
    
    /**
     * Argument order is (userName, zuid), while the login-name overload further down takes
     * (loginName, userName); with two Strings there, swapped arguments still compile.
     */
    @IAMAPIAccessHandler.RoleConfig
    public boolean addUserName(String userName, @IAMAPIAccessHandler.zuidOrgHierarchySelfAllowedValidation long zuid) throws IAMException;
    
    /**
     * Has no access or validation annotation, unlike addUserName and addUserProperty around it.
     */
    public boolean addScreenName(long zuid, String screenName) throws IAMException;
    
    @IAMAPIAccessHandler.RoleConfig
    public boolean addUserProperty(@IAMAPIAccessHandler.zuidOrgHierarchySelfAllowedValidation long zuid, String key, String value) throws IAMException;
    
    //user change
    @IAMAPIAccessHandler.RoleConfig
    public boolean changeAccountStatus(@IAMAPIAccessHandler.zuidOrgHierarchyValidation long zuid, int serviceId, int status) throws IAMException;
    
    /**
     * Takes both the old and the new Address, whereas changeOrgUserAddress takes only the new one
     * plus an orgId String.
     */
    @IAMAPIAccessHandler.RoleConfig
    public boolean changeAddress(@IAMAPIAccessHandler.zuidOrgHierarchySelfAllowedValidation long zuid, Address oldAddress, Address newAddress) throws IAMException;
    
	@IAMAPIAccessHandler.RoleConfig
    public boolean changeOrgUserAddress(@IAMAPIAccessHandler.zuidOrgHierarchyValidation long zuid, Address newAddress, String orgId) throws IAMException;
	
    @IAMAPIAccessHandler.RoleConfig
    public boolean changeLocale(@IAMAPIAccessHandler.zuidOrgHierarchySelfAllowedValidation long zuid, String locale, String country, String timeZone) throws IAMException;
    
    @IAMAPIAccessHandler.RoleConfig
    public boolean changeUserPreference(@IAMAPIAccessHandler.zuidOrgHierarchySelfAllowedValidation long zuid,UserPreference userPreference) throws IAMException;
    
    public boolean changePassword(@IAMAPIAccessHandler.zuidSelfUserOnlyValidation long zuid, String currentPassword, String newPassword) throws IAMException;
    
    /**
     * Both changeProfile overloads put a String in the sixth position: orgName here and phone in
     * the next one. The next overload also adds a trailing zoid, so a positional caller must check
     * which overload it binds.
     */
    @IAMAPIAccessHandler.RoleConfig
    public boolean changeProfile(@IAMAPIAccessHandler.zuidOrgHierarchySelfAllowedValidation long zuid, String firstName, String lastName, String displayName, String orgName, int gender) throws IAMException;
    
    @IAMAPIAccessHandler.RoleConfig
    public boolean changeProfile(@IAMAPIAccessHandler.zuidOrgHierarchySelfAllowedValidation long zuid, String firstName, String lastName, String displayName, String phone, int gender, long zoid) throws IAMException;
    
    /**
     * Restricted by allowedOrgRoles "1,2"; the login-name overload further down uses the
     * USER_MANAGEMENT operation instead.
     */
    @IAMAPIAccessHandler.RoleConfig(allowedOrgRoles="1,2")
    public boolean changeUserRole(@IAMAPIAccessHandler.zuidOrgHierarchyValidation long zuid, int role) throws IAMException; 
    
    /**
     * The zoid parameter carries zaidValidation, the same marker the addUserToOrg overloads put on
     * zaid. The one role is applied to every id in zuids.
     */
    @IAMAPIAccessHandler.RoleConfig(allowedOrgRoles="1,2")
    public boolean changeUsersRole(@IAMAPIAccessHandler.zaidValidation long zoid, Long[] zuids, int role) throws IAMException;
    
    /**
     * The org-hierarchy validation marker is placed on a String email address rather than a zuid,
     * and the method has no RoleConfig.
     */
    public boolean changeEmailStatus(@IAMAPIAccessHandler.zuidOrgHierarchySelfAllowedValidation String emailAddress, int status) throws IAMException;
    
    @IAMAPIAccessHandler.RoleConfig(allowedOrgRoles="1,2")
    public boolean confirmEmailAddress(@IAMAPIAccessHandler.zuidValidation long zuid, String emailAddress) throws IAMException;
    
    @IAMAPIAccessHandler.RoleConfig(allowedOrgRoles="1,2")
    public boolean changePrimaryEmail(@IAMAPIAccessHandler.zuidValidation long zuid, String emailAddress) throws IAMException;
    
    /**
     * Takes the range as boxed Long values and only allows the user's own zuid. The add forms take
     * String IPs and carry org-hierarchy validation.
     */
    @IAMAPIAccessHandler.RoleConfig
    public boolean deleteAllowedIPRangeForUser(@IAMAPIAccessHandler.zuidSelfUserOnlyValidation long zuid, Long startIp, Long endIp) throws IAMException;
    
    //user delete
    @IAMAPIAccessHandler.RoleConfig(allowedOrgRoles="1,2")
    public boolean deleteEmail(@IAMAPIAccessHandler.zuidValidation String emailAddress) throws IAMException;
    
    /**
     * Numeric-id form; the login-name form further down has its own USER_MANAGEMENT RoleConfig.
     */
    @IAMAPIAccessHandler.RoleConfig
    public boolean deleteUser(@IAMAPIAccessHandler.zuidOrgHierarchyValidation long zuid) throws IAMException;
    
	/**
	 * Neither this nor deleteUserProperty carries RoleConfig, although addUserProperty does.
	 */
	public boolean deleteUserPhoto(@IAMAPIAccessHandler.zuidOrgHierarchySelfAllowedValidation long zuid) throws IAMException;
	
    public boolean deleteUserProperty(@IAMAPIAccessHandler.zuidOrgHierarchySelfAllowedValidation long zuid, String key) throws IAMException;
    
    //user password
    @IAMAPIAccessHandler.RoleConfig(allowedOrgRoles="1,2")
    public boolean resetPassword(@IAMAPIAccessHandler.zuidValidation long zuid, String password) throws IAMException;
    
    /**
     * The resetPassword overloads each extend the previous one. The fourth parameter is either
     * String cause or boolean createPassword, and the last overload takes both.
     */
    @IAMAPIAccessHandler.RoleConfig(allowedOrgRoles="1,2")
	public boolean resetPassword(@IAMAPIAccessHandler.zuidValidation long zuid, String password, boolean skipNotify) throws IAMException;
	
	@IAMAPIAccessHandler.RoleConfig(allowedOrgRoles="1,2")
	public boolean resetPassword(@IAMAPIAccessHandler.zuidValidation long zuid, String password, boolean skipNotify, String cause) throws IAMException;
    
    @IAMAPIAccessHandler.RoleConfig(allowedOrgRoles="1,2")
    public boolean resetPassword(@IAMAPIAccessHandler.zuidValidation long zuid, String password, boolean skipNotify, boolean createPassword) throws IAMException;
    
    @IAMAPIAccessHandler.RoleConfig(allowedOrgRoles="1,2")
    public boolean resetPassword(@IAMAPIAccessHandler.zuidValidation long zuid, String password, boolean skipNotify, String cause, boolean createPassword) throws IAMException;
        
    //user
    @AccessControlMetaData.usercustom(args=4)
    public boolean resendConfirmation(String emailAddress, String userAgent) throws IAMException;
    
    //user allowed ip
    public boolean addAllowedIPForUser(@IAMAPIAccessHandler.zuidOrgHierarchySelfAllowedValidation long zuid, String ipAddress) throws IAMException;
    
    /**
     * Same as the two-argument form plus a reason String.
     */
    public boolean addAllowedIPForUser(@IAMAPIAccessHandler.zuidOrgHierarchySelfAllowedValidation long zuid, String ipAddress, String reason) throws IAMException;
    
    /**
     * Only this range overload carries RoleConfig; the one with a reason does not.
     */
    @IAMAPIAccessHandler.RoleConfig
    public boolean addAllowedIPRangeForUser(@IAMAPIAccessHandler.zuidOrgHierarchySelfAllowedValidation long zuid, String startIP, String endIP) throws IAMException;
    
    public boolean addAllowedIPRangeForUser(@IAMAPIAccessHandler.zuidOrgHierarchySelfAllowedValidation long zuid, String startIP, String endIP, String reason) throws IAMException;
    
    /**
     * Has no access or validation annotation.
     */
    public boolean deleteTrustedDomain(long zuid, String domain) throws IAMException;
    
    //user session close
    @IAMAPIAccessHandler.RoleConfig(allowedOrgRoles="1,2")
    public boolean closeAllSessions(@IAMAPIAccessHandler.zuidValidation long zuid) throws IAMException;
    
    /**
     * Takes the current session id in addition to zuid, unlike closeAllSessions, which takes only
     * zuid.
     */
    @IAMAPIAccessHandler.RoleConfig
    public boolean closeOtherSessions(@IAMAPIAccessHandler.zuidOrgHierarchySelfAllowedValidation long zuid, String currentSessionId) throws IAMException;
    
    /**
     * The count argument sets how many suggestions are wanted; the shorter overload drops
     * lastName.
     */
    public List<String> suggestUserName(String firstName, String lastName, boolean isTaken, int count) throws IAMException;

    public List<String> suggestUserName(String firstName, boolean isTaken, int count) throws IAMException;
    
    /**
     * Keyed by zuid and a service String; the login-name overload further down takes only a
     * status.
     */
    @IAMAPIAccessHandler.RoleConfig(allowedOrgRoles="1,2")
    public boolean changeUserTFAStatus(@IAMAPIAccessHandler.zuidValidation long zuid, String service, int status) throws IAMException;
    
    @IAMAPIAccessHandler.RoleConfig(allowedOrgRoles="1,2")
    public boolean resetTFAByAdmin(@IAMAPIAccessHandler.zuidValidation long zuid, String service) throws IAMException;
    
    //------------------------------------Iterators------------------------------------------------
    
    @IAMAPIAccessHandler.IAMAgentAPI
    public List<User> _getUsers(Long[] aZuids) throws IAMException;
    
    /**
     * Iteration is delegated to the named iterator class rather than to a method.
     */
    @VOIterator.UseVOIterator(type="class",name="com.adventnet.iam.iterators.UGIterator")
    public Iterator<Group> getUserGroupsIterator(long zuid) throws IAMException;    
    
    /**
     * Points at getUserPersonalGroups in UserAPIAgentCache, which takes (zuid, limit, offset),
     * while this method takes only zuid.
     */
    @VOIterator.UseVOIterator(type="method",name="com.adventnet.iam.UserAPIAgentCache.getUserPersonalGroups")
    public Iterator<Group> getUserPersonalGroupsIterator(long zuid) throws IAMException;
    
    /**
     * Same arrangement as above, using getUserOrgGroups(zuid, limit, offset).
     */
    @VOIterator.UseVOIterator(type="method",name="com.adventnet.iam.UserAPIAgentCache.getUserOrgGroups")
    public Iterator<Group> getUserOrgGroupsIterator(long zuid) throws IAMException;
    
    @IAMAPIAccessHandler.IAMAgentAPI
    public String _updateAndGetPrimaryEmail(String emailAddress, long zuid) throws IAMException;
     
    /**
     * Adds inFrom and emp_count to the earlier String overload and moves zipcode to the last
     * position, so arguments cannot be reused positionally between the two.
     */
    @IAMAPIAccessHandler.RoleConfig
    public String addUserToOrg(String operation, String inFrom, @IAMAPIAccessHandler.zaidValidation long zaid, String emailAddress, String firstName, String lastName, String displayName, String orgRole, String orgName, String orgDomain, String emp_count, boolean isVerified, String zipcode) throws IAMException;
    
    public boolean isOpenIDExists(String openid,boolean checkDomain) throws IAMException;
    
    /**
     * Returns the new user's id as a long. The provider is passed as an IdentityProvider under the
     * parameter name statusCode.
     */
    public long addNewOpenidUser(String emailAddress,String openid,String firstName,String lastName,AccountsConstants.IdentityProvider statusCode,String profileImageUrl) throws IAMException;
    
    /**
     * Looked up by login name, not zuid.
     */
    @IAMProxy.ProxyThreadLocalStore
    public long getPasswordLastModifiedTime(String loginName) throws IAMException;
    
    /**
     * This and the following login-name methods share the USER_MANAGEMENT "restrict" RoleConfig
     * and validate the login name against the org hierarchy.
     */
    @IAMAPIAccessHandler.RoleConfig(operation=AccountsConstants.AppRoleOperation.USER_MANAGEMENT, value="restrict")
    public boolean resetUserPassword(@IAMAPIAccessHandler.zuidOrgHierarchyValidation String loginName, String password, boolean isCaptcha) throws IAMException;
    
    @IAMAPIAccessHandler.RoleConfig(operation=AccountsConstants.AppRoleOperation.USER_MANAGEMENT, value="restrict")
    public boolean changeUserProfile(@IAMAPIAccessHandler.zuidOrgHierarchyValidation String loginName, String firstName, String lastName, String displayName, int gender, Address address, VOMap<Object> extraAttribute) throws IAMException;
    
    @IAMAPIAccessHandler.RoleConfig(operation=AccountsConstants.AppRoleOperation.USER_MANAGEMENT, value="restrict")
    public boolean changeUserLocale(@IAMAPIAccessHandler.zuidOrgHierarchyValidation String loginName, String locale, String country, String timeZone) throws IAMException;
    
    @IAMAPIAccessHandler.RoleConfig(operation=AccountsConstants.AppRoleOperation.USER_MANAGEMENT, value="restrict")
    public boolean changeUserRole(@IAMAPIAccessHandler.zuidOrgHierarchyValidation String loginName, int role) throws IAMException;
    
    @IAMAPIAccessHandler.RoleConfig(operation=AccountsConstants.AppRoleOperation.USER_MANAGEMENT, value="restrict")
    public boolean addUserName(@IAMAPIAccessHandler.zuidOrgHierarchyValidation String loginName, String userName) throws IAMException;
    
    @IAMAPIAccessHandler.RoleConfig(operation=AccountsConstants.AppRoleOperation.USER_MANAGEMENT, value="restrict")
    public boolean changeUserTFAStatus(@IAMAPIAccessHandler.zuidOrgHierarchyValidation String loginName, int status) throws IAMException;
    
    @IAMAPIAccessHandler.RoleConfig(operation=AccountsConstants.AppRoleOperation.USER_MANAGEMENT, value="restrict")
    public boolean updateUserExpiryDays(@IAMAPIAccessHandler.zuidOrgHierarchyValidation String loginName, int expiryDays) throws IAMException;
    
    @IAMAPIAccessHandler.RoleConfig(operation=AccountsConstants.AppRoleOperation.USER_MANAGEMENT, value="restrict")
    public boolean deleteUser(@IAMAPIAccessHandler.zuidOrgHierarchyValidation String loginName) throws IAMException;
    
    /**
     * Sets value "restrict" without the USER_MANAGEMENT operation that its neighbours name.
     */
    @IAMAPIAccessHandler.RoleConfig(value="restrict")
    public boolean addCustomField(@IAMAPIAccessHandler.zuidOrgHierarchyValidation String loginName, VOMap<Object> fields) throws IAMException;

    /**
     * Returns nothing and is the only method here that declares no IAMException.
     */
    public void updateReAuthAttributeInTokenPairDetails(String iamTicket);
    
    public boolean updateUserExtendedInfo(String loginName,AccountsProto.Account.User.UserExtendedInfo extendedInfo) throws IAMException;

    /**
     * One shared extendedInfo is applied to every login name in the list.
     */
    public boolean updateUsersExtendedInfo(List<String> loginNames, AccountsProto.Account.User.UserExtendedInfo extendedInfo) throws IAMException;
    
    /**
     * Has the same signature as getUsersExtendedInfo in UserAPIAgentCache.
     */
    @Deprecated
    public VOMap<AccountsProto.Account.User.UserExtendedInfo> _getUsersExtendedInfo(List<String> loginNames) throws IAMException;
    
    /**
     * Filters by a list of service ids; getAccounts in UserAPIAgentCache takes only zuid.
     */
    public List<UserAccount> _getAccounts(long zuid, List<Integer> serviceId) throws IAMException;
    
    /**
     * Mirrors getUsers(String[]) in UserAPIAgentCache but carries none of its annotations.
     */
    public List<User> _getUsers(String[] loginNames) throws IAMException;
    
    /**
     * Combines the "restrict" value with allowedOrgRoles "1,2" and returns nothing.
     */
    @IAMAPIAccessHandler.RoleConfig(value="restrict",allowedOrgRoles="1,2")
    public void releaseSigninFailureLock(@IAMAPIAccessHandler.zuidOrgHierarchyValidation String loginName) throws IAMException;
}

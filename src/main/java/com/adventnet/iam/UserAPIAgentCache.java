/*
 * Declares methods that return user data keyed by zuid, login name, email, ticket or client id:
 * profile, emails, role, org, groups, accounts, sessions, IP ranges, trusted domains and extended
 * info. It is the supertype of UserAPI, so every UserAPI implementation provides these too.
 * UserAPI's personal and org group iterators name the paging methods getUserPersonalGroups and
 * getUserOrgGroups defined here. Methods are tagged with ProxyThreadLocalStore, IAMAgentAPI,
 * skipaccesscheck or usercustom metadata. Failures are reported as IAMException, and
 * getUserLastLoginTime can also throw ResourceException.
 */
package com.adventnet.iam;

import com.adventnet.iam.iterators.VOIterator;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.IAMAPIAccessHandler;
import com.zoho.resource.ResourceException;

import java.util.List;

public interface UserAPIAgentCache
{
    @IAMProxy.ProxyThreadLocalStore
    @IAMAPIAccessHandler.IAMAgentAPI
    public User getUser(long zuid) throws IAMException;
    
    /**
     * The String overload carries usercustom metadata instead of ProxyThreadLocalStore, so the two
     * getUser forms are annotated differently.
     */
    @AccessControlMetaData.usercustom(args=4)
    @IAMAPIAccessHandler.IAMAgentAPI
    public User getUser(String userName) throws IAMException;
    
    @IAMProxy.ProxyThreadLocalStore
    public UserEmail getPrimaryEmail(long zuid) throws IAMException;
    
    @IAMProxy.ProxyThreadLocalStore
    public String getUserName(long zuid) throws IAMException;
    
    @IAMAPIAccessHandler.IAMAgentAPI
    public List<UserEmail> getUserEmail(long zuid) throws IAMException;
    
    @IAMProxy.ProxyThreadLocalStore
    @IAMAPIAccessHandler.IAMAgentAPI
    public UserPreference getUserPreference(long zuid) throws IAMException;
    
    /**
     * The role is returned as an int, the same type UserAPI's changeUserRole accepts.
     */
    @IAMProxy.ProxyThreadLocalStore
    public int getUserRole(long zuid, long zaid) throws IAMException;
    
    @IAMProxy.ProxyThreadLocalStore
    @IAMAPIAccessHandler.IAMAgentAPI
    public long getZOID(long zuid) throws IAMException;
    
    @IAMProxy.ProxyThreadLocalStore
    @AccessControlMetaData.usercustom(args=4)
    public boolean isEmailExist(String emailAddress) throws IAMException;
    
    @IAMProxy.ProxyThreadLocalStore
    @IAMAPIAccessHandler.IAMAgentAPI
    public boolean hasVerifiedMobile(String mobileNumber) throws IAMException;
    
    @IAMProxy.ProxyThreadLocalStore
    public boolean isOrgUser(long zuid) throws IAMException;
    
    @IAMProxy.ProxyThreadLocalStore
    public boolean isValidZUID(long zuid) throws IAMException;
    
    @IAMProxy.ProxyThreadLocalStore
    @AccessControlMetaData.usercustom(args=4)
    public UserEmail getEmail(String emailAddress) throws IAMException;
    
    /**
     * Has no annotation at all.
     */
    public List<Group> getInvitedGroups(long zuid) throws IAMException;
    
    /**
     * Skips the access check, so it carries no per-caller restriction metadata.
     */
    @IAMProxy.ProxyThreadLocalStore
    @AccessControlMetaData.skipaccesscheck
    @IAMAPIAccessHandler.IAMAgentAPI
    public User getTicketUser(String ticket) throws IAMException;
    
    @IAMProxy.ProxyThreadLocalStore
    public int getUserGroupsCount(long zuid)throws IAMException;
    
    /**
     * This and the two getUsers batch methods take arrays and skip the access check, and all three
     * carry UseVOIterator.
     */
    @AccessControlMetaData.skipaccesscheck
    @VOIterator.UseVOIterator(type="method",name="")
    public List<UserEmail> getLoginNames(Long[] aZuids) throws IAMException;
    
    @AccessControlMetaData.skipaccesscheck
    @VOIterator.UseVOIterator(type="method",name="")
    @IAMAPIAccessHandler.IAMAgentAPI
    public List<User> getUsers(Long[] aZuids) throws IAMException;
    
    @AccessControlMetaData.skipaccesscheck
    @VOIterator.UseVOIterator(type="method",name="")
    public List<User> getUsers(String[] aLoginNames) throws IAMException;
    
    /**
     * Batch form of getPrimaryEmail, but without UseVOIterator.
     */
    @AccessControlMetaData.skipaccesscheck
    public List<UserEmail> getPrimaryEmails(Long[] aZuids) throws IAMException;
    
    @IAMProxy.ProxyThreadLocalStore
    @AccessControlMetaData.usercustom(args=4)
    public boolean isUserExist(String loginName) throws IAMException;
    
    @IAMAPIAccessHandler.IAMAgentAPI
    public List<IPRange> getAllowedIPRanges(long zuid) throws IAMException;
    
    @IAMProxy.ProxyThreadLocalStore
    @IAMAPIAccessHandler.IAMAgentAPI
    public Address getUserAddress(long zuid) throws IAMException;
    
    @IAMProxy.ProxyThreadLocalStore
    @IAMAPIAccessHandler.IAMAgentAPI
    public OrgLocation getUserWorkAddress(long zuid) throws IAMException;
    
    /**
     * limit and offset page the result; UserAPI's getUserOrgGroupsIterator names this method.
     */
    public List<Group> getUserOrgGroups(long zuid, int limit, int offset) throws IAMException;
    /**
     * Paging counterpart used by UserAPI's getUserPersonalGroupsIterator.
     */
    public List<Group> getUserPersonalGroups(long zuid, int limit, int offset) throws IAMException;
    
    /**
     * Unlike the org and personal id lists below, this one is not marked IAMAgentAPI.
     */
    public List<Long> getUserGroupIds(long zuid) throws IAMException;
    @IAMAPIAccessHandler.IAMAgentAPI
    public List<Long> getOrgGroupIds(long zuid) throws IAMException;
    @IAMAPIAccessHandler.IAMAgentAPI
    public List<Long> getPersonalGroupIds(long zuid) throws IAMException;
    
    @IAMAPIAccessHandler.IAMAgentAPI
    public List<String> getTrustedDomains(long zuid) throws IAMException;
    
    public List<String> getScreenNames(long zuid ) throws IAMException;
    
    public List<UserAccount> getUsedAccounts(long zuid ) throws IAMException;
    
    /**
     * Selects the account by a service String, while getAccount selects by an int serviceId.
     */
    public UserAccount getUsedAccount(long zuid ,String service) throws IAMException;
    
    @IAMProxy.ProxyThreadLocalStore
    @IAMAPIAccessHandler.IAMAgentAPI
    public UserAccount getAccount(long zuid, int serviceId) throws IAMException;
    
    public List<UserAccount> getAccounts(long zuid) throws IAMException;
    
    public List<UserSession> getAllSessions(long zuid) throws IAMException;
    
    //API to get logged in user info from ISC ticket
    @AccessControlMetaData.skipaccesscheck
    @IAMProxy.ProxyThreadLocalStore
    public User getISCTicketUser(String ticket, long zuid, String clientId, int ticketType, boolean isUserRegister) throws IAMException;
    
    @IAMProxy.ProxyThreadLocalStore
    public ISCTicket getISCTicket(String ticket, boolean isUserRegister) throws IAMException;
    
    @AccessControlMetaData.skipaccesscheck
    @IAMProxy.ProxyThreadLocalStore
    public long getPartnerZUID(String clientId) throws IAMException;
    
    /**
     * Takes a boxed Long, unlike the primitive long ids elsewhere, so a null can be passed.
     */
    @AccessControlMetaData.skipaccesscheck
    @IAMProxy.ProxyThreadLocalStore
    public String getPartnerDomain(Long partnerZuid) throws IAMException;
    
    @IAMProxy.ProxyThreadLocalStore
    public boolean isUserPhotoExist(long zuid) throws IAMException;
    
    /**
     * The provider is an int code here but an IdentityProvider enum in getZuidFromOpenID and
     * getFederatedSigninProviderResponse.
     */
    @AccessControlMetaData.skipaccesscheck
    public List<String> getOpenIDEmailList(long zuid,int providerStatusCode) throws IAMException;
    
    @IAMProxy.ProxyThreadLocalStore 
    @IAMAPIAccessHandler.IAMAgentAPI
    public boolean isCaptchaEnteredUser(long zuid) throws IAMException;
    
    @IAMAPIAccessHandler.IAMAgentAPI
    public List<AccountsProto.Account.User.Properties> getUserProperties(long zuid) throws IAMException;
    
    /**
     * Returns a raw VOMap with no element type.
     */
    public VOMap getFederatedSigninProviderResponse(String code,String state,AccountsConstants.IdentityProvider provider) throws IAMException;
    
    public boolean isTrustedDomain(long zuid,String domain) throws IAMException;
    
    @IAMAPIAccessHandler.IAMAgentAPI
    @IAMProxy.ProxyThreadLocalStore
    public boolean isTFAEnabled(long zuid) throws IAMException;
    
    @IAMProxy.ProxyThreadLocalStore
	public String getZuidFromOpenID(String openID,AccountsConstants.IdentityProvider provider) throws IAMException;

	/**
	 * The only method that also declares ResourceException.
	 */
	@IAMProxy.ProxyThreadLocalStore
	public long getUserLastLoginTime(String loginName) throws IAMException, ResourceException;

	@IAMAPIAccessHandler.IAMAgentAPI
	public VOMap<String> getCustomFields(String loginName) throws IAMException;
	
	@IAMProxy.ProxyThreadLocalStore
	@IAMAPIAccessHandler.IAMAgentAPI
	public User getUserFromZUID(String userDetailsTicket) throws IAMException;
	
	@IAMAPIAccessHandler.IAMAgentAPI
	public UserInfo _getUserInfo(String authTicket) throws IAMException;
	
	public AccountsProto.Account.User.UserPhoto getUserLogo(String loginName, String size) throws IAMException;
	
	public AccountsProto.Account.User.UserExtendedInfo getUserExtendedInfo(String loginName) throws IAMException;
	
	/**
	 * Same signature as UserAPI's deprecated _getUsersExtendedInfo.
	 */
	public VOMap<AccountsProto.Account.User.UserExtendedInfo> getUsersExtendedInfo(List<String> loginNames) throws IAMException;
	
	public long getUserExpiryTimeInMillis(String iamTicket) throws IAMException;
}
